package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

/**
 * Options of a document sent by e-mail: the document's key and format (the fields each kind of
 * document adds), the subject, the message and whether the document goes digitally signed.
 * Linked tables fill holders from the document's row and from rows chained to it (the client,
 * the contact, the format): each link reads the row of its table whose key columns hold the
 * values of its map, in the order the links were added. Accepting fills the mail form through the
 * {@link #onAccept()} and {@link #onSave()} steps of each kind.
 */
public class SignDialog extends BaseDialog {

  private static final class TableLink {
    final String[] keys;
    final FieldMap map;
    final String table;

    TableLink(String keys, FieldMap map, String table) {
      this.keys = keys.split(",");
      this.map = map;
      this.table = table;
    }
  }

  /** Subject of the mail. */
  final TextField subjectField = new TextField(60);
  /** Text of the mail. */
  final TextAreaPanel messageArea = new TextAreaPanel(8, 60);
  /** Whether the document is sent digitally signed. */
  final CheckBox signCheck = new CheckBox("Enviar con firma digital");
  /**
   * The format's mail text: it fills the message only when it changes, so the same format read
   * again leaves the message that the user typed.
   */
  final MutableValueHolder formatText = new MutableValueHolder() {
    @Override
    public void setObject(Object value) {
      if (!Objects.equals(value, getObject()))
        messageArea.setObject(value);
      super.setObject(value);
    }
  };

  private final List<TableLink> links = new ArrayList<>();
  private final Map<ObjectHolder, Object> defaults = new LinkedHashMap<>();
  private final List<ObjectHolder> persistent = new ArrayList<>();
  private final Map<ObjectHolder, String> labels = new LinkedHashMap<>();
  private Component initialFocus;
  private boolean built, shown;
  /** The values that the addresses and the subject were last filled from. */
  private List<Object> filledFrom;

  public SignDialog(Object owner) {
    super(owner, "Opciones del e-mail");
    subjectField.setUppercase(false);
    subjectField.setLimitLength(false);
  }

  // Links ---------------------------------------------------------------------

  public void linkTable(String keys, FieldMap map, String table) {
    links.add(new TableLink(keys, map, table));
    // A typed key reads its rows again.
    for (String k : keys.split(",")) {
      ObjectHolder h = map.getField(k.trim());
      if (h instanceof TextField)
        ((TextField) h).addValidator(advance -> {
          refreshLinks();
          return true;
        });
    }
  }

  public void addLookup(String keys, FieldMap map, String table) {
    linkTable(keys, map, table);
  }

  /** A link whose key field the user may also pick from the table, named by the label. */
  public void linkSelectableTable(String keys, FieldMap map, String table, String label) {
    linkTable(keys, map, table);
    ObjectHolder key = map.getField(keys.split(",")[0].trim());
    if (key != null)
      labels.put(key, label);
  }

  public void addSearchLookup(String keys, FieldMap map, String table, String label) {
    linkSelectableTable(keys, map, table, label);
  }

  public void addLookupWithLabel(String keys, FieldMap map, String table, String label) {
    linkSelectableTable(keys, map, table, label);
  }

  /** Reads every linked row; a link whose key is incomplete or finds no row empties its values. */
  void refreshLinks() {
    Connection c = getConnection();
    if (c == null)
      return;
    try {
      for (TableLink l : links)
        refresh(c, l);
    } catch (SQLException x) {
      showError(x);
    }
  }

  private static void refresh(Connection c, TableLink l) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT * FROM ").append(l.table).append(" WHERE ");
    Object[] values = new Object[l.keys.length];
    boolean complete = true;
    for (int i = 0; i < l.keys.length; i++) {
      sql.append(i > 0 ? " AND " : "").append(l.keys[i].trim()).append("=?");
      values[i] = l.map.get(l.keys[i].trim());
      complete &= values[i] != null;
    }
    boolean found = false;
    if (complete)
      try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
        for (int i = 0; i < values.length; i++)
          ps.setObject(i + 1, values[i]);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            l.map.load(rs);
            found = true;
          }
        }
      }
    if (!found)
      for (String name : l.map.getColumnNames())
        if (!isKey(l, name))
          l.map.getField(name).setObject(null);
  }

  private static boolean isKey(TableLink l, String name) {
    for (String k : l.keys)
      if (k.trim().equals(name))
        return true;
    return false;
  }

  // Values --------------------------------------------------------------------

  /** The value a field takes each time the dialog opens (only the first time if kept). */
  public void setDefaultValue(ObjectHolder field, Object value) {
    defaults.put(field, value);
  }

  public void setInitialValue(ObjectHolder field, Object value) {
    defaults.put(field, value);
  }

  /** A field whose value is kept from one opening of the dialog to the next. */
  public void addPersistentField(ObjectHolder field) {
    persistent.add(field);
  }

  public void addHolder(ObjectHolder field) {
    addPersistentField(field);
  }

  public void setFieldEnabled(ObjectHolder field, Boolean enabled) {
    if (field instanceof Component)
      ((Component) field).setEnabled(enabled);
  }

  public void setInitialFocus(Component c) {
    initialFocus = c;
  }

  /**
   * Whether these values, that the addresses and the subject are filled from, differ from those they
   * were last filled from (and keeps them): the same rows read again leave what the user typed.
   */
  boolean changed(Object... from) {
    List<Object> values = Arrays.asList(from);
    if (values.equals(filledFrom))
      return false;
    filledFrom = values;
    return true;
  }

  // Layout and steps ------------------------------------------------------------

  /** The fields of each kind of document, above the subject. */
  protected void addExtraFields(FormPanel2 form) {
  }

  private void build() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder("Documento"));
    addExtraFields(form);
    form.addField("", signCheck);
    form.addField("Asunto:", subjectField);
    JPanel message = new JPanel(new BorderLayout());
    message.setBorder(new FormBorder("Mensaje"));
    message.add(messageArea, BorderLayout.CENTER);
    getContentPane().add(form, BorderLayout.NORTH);
    getContentPane().add(message, BorderLayout.CENTER);
    built = true;
  }

  /** Each time the dialog is about to be shown: lays it out once, sets the values and reads the links. */
  @Override
  public void addNotify() {
    if (!built)
      build();
    for (Map.Entry<ObjectHolder, Object> e : defaults.entrySet())
      if (!shown || !persistent.contains(e.getKey()))
        e.getKey().setObject(e.getValue());
    shown = true;
    refreshLinks();
    if (initialFocus != null)
      EventQueue.invokeLater(initialFocus::requestFocusInWindow);
    super.addNotify();
  }

  /** Reads the links again and runs the accept and save steps. */
  public void accept() {
    refreshLinks();
    onAccept();
    onSave();
  }

  /** Step of the kinds that fill the mail form when the options are accepted. */
  public void onAccept() {
  }

  /** Step of the kinds that fill the mail form before the options are kept. */
  public void onSave() {
  }
}
