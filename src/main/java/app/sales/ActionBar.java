package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The "Documentos" tab of a form: the documents kept for the form's current record, the rows of
 * DOC + the form's table whose key columns hold the record's key, with the name each file has
 * in FILES. The list is read again whenever the tab is shown, the form reads another record or a new
 * one while it shows, or "Actualizar" is pressed; a window may add its own actions on the selected document.
 */
public class ActionBar {

  private static final String[] COLUMNS = { "Documento", "Fecha", "Observaciones" };

  private final Object owner;
  private final BaseForm form;
  private final String keyColumns;
  private final List<FieldMap> rows = new ArrayList<>();
  private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }
  };
  private final JTable table = new JTable(model);
  private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
  private JPanel panel;

  public ActionBar(Object owner, BaseForm form) {
    this(owner, form, null);
  }

  /**
   * @param keyColumns the key columns of the documents table, when they are not the form's (in the order of the form's key)
   */
  public ActionBar(Object owner, BaseForm form, String keyColumns) {
    this.owner = owner;
    this.form = form;
    this.keyColumns = keyColumns;
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JButton refresh = new JButton("Actualizar");
    refresh.addActionListener(e -> refresh());
    buttons.add(refresh);
    // The list shown follows the record the form reads (Siguiente, Anterior, Último) or starts (Nuevo).
    lib.util.ThrowingRunnable follow = () -> {
      if (panel != null && panel.isShowing())
        refresh();
    };
    form.addLoadListener(follow);
    form.newListeners.add(follow);
  }

  /** Adds a button that runs the action on the selected document. */
  public void addAction(String label, Runnable action) {
    JButton b = new JButton(label);
    b.addActionListener(e -> {
      if (fields() != null)
        action.run();
    });
    buttons.add(b);
  }

  /** The columns of the selected document, null when none is selected. */
  public FieldMap fields() {
    int i = table.getSelectedRow();
    return i < 0 ? null : rows.get(i);
  }

  private String[] keys() {
    return form.formSupport.keyColumns.toArray(new String[0]);
  }

  /** Reads the documents of the current record. */
  void refresh() {
    rows.clear();
    model.setRowCount(0);
    // The documents table's own key columns, when named, take the form's key values in order (a purchase note's FECHA in ALBFECHA).
    String[] keys = keys(), columns = keyColumns != null ? keyColumns.split(",") : keys;
    String table = "DOC" + form.getTableName();
    // A purchase invoice keeps its documents under its VAT record (PurchaseInvoiceWriter archives them in DOCIVASOP).
    if (table.equals("DOCCOMFACTURAS")) {
      table = "DOCIVASOP";
      keys = new String[] { "IVAANYO", "IVASERIE", "IVANUMERO" };
      columns = new String[] { "ANYO", "SERIE", "NUMERO" };
    }
    // A sales invoice keeps its documents under its own key (InvoiceDocumentGenerator archives them in DOCIVAREP).
    if (table.equals("DOCVENFACTURAS"))
      table = "DOCIVAREP";
    // A client, supplier, creditor or seller keeps its documents under its contact (ClientInsert files them in DOCCONTACTOS).
    if (FormSupport.CONTACT_TABLES.contains(form.getTableName())) {
      table = "DOCCONTACTOS";
      keys = columns = new String[] { "TIPO", "CODIGO" };
    }
    Object[] values = new Object[keys.length];
    for (int i = 0; i < keys.length; i++) {
      values[i] = form.getFields().get(keys[i].trim());
      if (values[i] == null)
        return;
    }
    StringBuilder sql = new StringBuilder("SELECT D.*,F.NAME FROM ").append(table)
        .append(" D,FILES F WHERE D.FILE=F.CODE");
    for (String k : columns)
      sql.append(" AND D.").append(k.trim()).append("=?");
    sql.append(" ORDER BY D.FILE");
    Connection c = form.getConnection();
    if (c == null)
      return;
    try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          FieldMap row = new FieldMap("FILE", "NOMBRE", "FECHA", "OBSERV", "NAME");
          row.load(rs);
          rows.add(row);
          Object name = row.get("NOMBRE") != null ? row.get("NOMBRE") : row.get("NAME");
          model.addRow(new Object[] { name, row.get("FECHA"), row.get("OBSERV") });
        }
      }
    } catch (SQLException x) {
      Dialogs.showError(owner, x);
    }
  }

  /** The tab with the list and the buttons. */
  public JComponent buildDocumentsPanel() {
    if (panel == null) {
      panel = new JPanel(new BorderLayout());
      panel.add(new JScrollPane(table), BorderLayout.CENTER);
      panel.add(buttons, BorderLayout.SOUTH);
      panel.addHierarchyListener(e -> {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && panel.isShowing())
          refresh();
      });
    }
    return panel;
  }

  public JComponent buildPanel() {
    return buildDocumentsPanel();
  }

  public JComponent createPanel() {
    return buildDocumentsPanel();
  }

  public JComponent buildGrid() {
    return buildDocumentsPanel();
  }

  public JComponent getTablePanel() {
    return buildDocumentsPanel();
  }

  public JComponent documentsPanel() {
    return buildDocumentsPanel();
  }

  public JComponent getPanel() {
    return buildDocumentsPanel();
  }

  public JComponent getComponent() {
    return buildDocumentsPanel();
  }
}
