package app.sales;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.XTime;

/**
 * Single-line input field holding a value. The text typed is filtered by the field's
 * {@link FieldDocument} and turned into the value when the field is committed (Enter or focus
 * lost, see {@link #checkValue(boolean)}); {@link #getObject()} also reads pending text.
 * Handlers are functions that receive whether the commit came from Enter or Tab (those of
 * {@link #onChange(Function)}: true) and return whether the field is accepted.
 */
public class TextField extends JTextField implements ObjectHolder {

  /** Input filtering of the document; off lets any text in. */
  boolean filterInput = true;

  protected Object value;
  private boolean modified;
  private boolean changed;
  private boolean setting;

  private boolean uppercase = true;
  private boolean codeMode;
  private boolean limitLength = true;
  private boolean required;
  private boolean autoAdvance = true;
  private boolean enterHandling = true;
  private boolean checkOnExit = true;
  private boolean selectOnFocus = true;
  private boolean editMode = true;
  private Color baseBackground;

  private final List<Function<Boolean, Boolean>> changeHandlers = new ArrayList<>();
  private final List<Function<Boolean, Boolean>> exitHandlers = new ArrayList<>();

  public TextField(int columns) {
    super(columns);
    if (getDocument() instanceof FieldDocument)
      ((FieldDocument) getDocument()).field = this;
    getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { edited(); }
      public void removeUpdate(DocumentEvent e) { edited(); }
      public void changedUpdate(DocumentEvent e) { }
    });
    addActionListener(e -> {
      if (enterHandling && commit(true) && autoAdvance)
        transferFocus();
    });
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (selectOnFocus && !e.isTemporary())
          selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
        // Tab moves forward as Enter does; a click elsewhere does not.
        if (checkOnExit && !e.isTemporary())
          commit(e.getCause() == FocusEvent.Cause.TRAVERSAL_FORWARD);
      }
    });
  }

  /**
   * @param code a code field: no spaces may be typed
   */
  public TextField(int columns, boolean code) {
    this(columns);
    codeMode = code;
  }

  @Override
  protected Document createDefaultModel() {
    return new FieldDocument();
  }

  private void edited() {
    if (!setting)
      modified = true;
  }

  // Value conversion, overridden by the typed fields ----------------------

  /**
   * Turns the text into the value; throws IllegalArgumentException with the message for the
   * user when the text is not valid.
   */
  protected Object parse(String text) {
    String s = text.trim();
    if (s.isEmpty()) {
      if (required)
        throw new IllegalArgumentException("Es necesario introducir un valor.");
      return null;
    }
    return s;
  }

  /** Turns a value given by code into the value type of the field. */
  protected Object convert(Object o) {
    return o == null ? null : o.toString();
  }

  /** Text shown for a value. */
  protected String format(Object v) {
    return v == null ? "" : v.toString();
  }

  /** Whether the whole text may stand in the field while typing. */
  protected boolean accepts(String text) {
    if (codeMode && text.indexOf(' ') >= 0)
      return false;
    return !limitLength || text.length() <= getColumns();
  }

  /** Called by the document before an insert; returns the text to insert, or null to refuse. */
  String filterInsert(String current, int offset, String str) {
    if (setting || !filterInput)
      return str;
    if (uppercase)
      str = str.toUpperCase();
    String result = current.substring(0, offset) + str + current.substring(offset);
    return accepts(result) ? str : null;
  }

  // Value ---------------------------------------------------------------

  @Override
  public Object getObject() {
    if (modified) {
      try {
        return parse(getText());
      } catch (IllegalArgumentException x) {
        return value;
      }
    }
    return value;
  }

  @Override
  public void setObject(Object o) {
    value = convert(o);
    showValue();
  }

  private void showValue() {
    setting = true;
    try {
      setText(format(value));
    } finally {
      setting = false;
    }
    modified = false;
    setForeground(UIManager.getColor("TextField.foreground"));
  }

  public void setValue(Object o) {
    setObject(o);
  }

  @SuppressWarnings("unchecked")
  public <V> V getValue() {
    return (V) getObject();
  }

  public final void setValue(XTime t) {
    setObject(t);
  }

  public void setFieldValue(Object o) {
    setObject(o);
  }

  public void setContent(Object o) {
    setObject(o);
  }

  public void setTextValue(String s) {
    setObject(s);
  }

  public void setStringValue(String s) {
    setObject(s);
  }

  /** The value as text, null when empty. */
  public String getString() {
    Object o = getObject();
    return o == null ? null : o instanceof String ? (String) o : format(o);
  }

  public String getStringValue() {
    return getString();
  }

  public String getTextValue() {
    return getString();
  }

  public String getDisplayText() {
    return getText();
  }

  public String getTrimmedText() {
    return getText().trim();
  }

  public boolean hasValue() {
    return value != null;
  }

  // Commit --------------------------------------------------------------

  /**
   * Commits the typed text: parses it, runs the change handlers when the value changed and then
   * the exit handlers. Returns false when the text is not valid or a handler refuses it.
   */
  public boolean checkValue(boolean advance) {
    if (modified) {
      Object v;
      try {
        v = parse(getText());
      } catch (IllegalArgumentException x) {
        setForeground(Color.RED);
        Toolkit.getDefaultToolkit().beep();
        return false;
      }
      boolean differs = !ObjectEquality.isEqual(v, value);
      Object previous = value;
      value = v;
      showValue();
      if (differs) {
        changed = true;
        if (!fireValueChanged(advance)) {
          value = previous;
          modified = true;
          return false;
        }
      }
    }
    for (Function<Boolean, Boolean> h : exitHandlers)
      if (!Boolean.TRUE.equals(h.apply(advance)))
        return false;
    return true;
  }

  private boolean commit(boolean advance) {
    try {
      return checkValue(advance);
    } catch (RuntimeException x) {
      Dialogs.showError(this, x);
      return false;
    }
  }

  /** Runs the change handlers; false when one of them refuses the value. */
  public boolean fireValueChanged(boolean advance) {
    for (Function<Boolean, Boolean> h : new ArrayList<>(changeHandlers))
      if (!Boolean.TRUE.equals(h.apply(advance)))
        return false;
    return true;
  }

  public void addValidator(Function<Boolean, Boolean> f) {
    changeHandlers.add(f);
  }

  public void setValidator(Function<Boolean, Boolean> f) {
    changeHandlers.add(f);
  }

  public void setChangeHandler(Function<Boolean, Boolean> f) {
    changeHandlers.add(f);
  }

  /** A change listener is told true: the value is committed, by Enter, Tab or a click elsewhere. */
  public void onChange(Function<Boolean, Boolean> f) {
    changeHandlers.add(advance -> f.apply(true));
  }

  public void addChangeListener(Function<Boolean, Boolean> f) {
    changeHandlers.add(f);
  }

  public void setCommitHandler(Function<Boolean, Boolean> f) {
    changeHandlers.add(f);
  }

  public void setExitHandler(Function<Boolean, Boolean> f) {
    exitHandlers.add(f);
  }

  public void setAdvanceHandler(Function<Boolean, Boolean> f) {
    exitHandlers.add(f);
  }

  public void setFocusHandler(Function<Boolean, Boolean> f) {
    exitHandlers.add(f);
  }

  public void setFocusListener(Function<Boolean, Boolean> f) {
    exitHandlers.add(f);
  }

  // State and options ---------------------------------------------------

  public boolean isChanged() {
    return changed;
  }

  public void setChanged(boolean b) {
    changed = b;
  }

  public void setModified(boolean b) {
    modified = b;
  }

  public void setRequired(boolean b) {
    required = b;
  }

  public void setOptional(boolean b) {
    required = !b;
  }

  public void setUppercase(boolean b) {
    uppercase = b;
  }

  public void setUpperCase(boolean b) {
    uppercase = b;
  }

  public void setCodeMode(boolean b) {
    codeMode = b;
  }

  public void setLimitLength(boolean b) {
    limitLength = b;
  }

  public void setStrict(boolean b) {
    filterInput = b;
  }

  public void setAutoAdvance(boolean b) {
    autoAdvance = b;
  }

  public void setAutoSkip(boolean b) {
    autoAdvance = b;
  }

  public void setAutoTransferFocus(boolean b) {
    autoAdvance = b;
  }

  public void setEnterHandling(boolean b) {
    enterHandling = b;
  }

  public void setAutoValidate(boolean b) {
    checkOnExit = b;
  }

  public void setExitCheck(boolean b) {
    checkOnExit = b;
  }

  public void setAutoSelect(boolean b) {
    selectOnFocus = b;
  }

  public void setSelectOnFocus(boolean b) {
    selectOnFocus = b;
  }

  /** A field out of edit mode shows its value but takes no typing (grid cells). */
  public void setEditMode(boolean b) {
    editMode = b;
    setEditable(b);
  }

  public boolean isEditing() {
    return editMode;
  }

  /** Takes the user to this field. */
  public void doClick() {
    requestFocusInWindow();
  }

  public void placeCaret() {
    setCaretPosition(getDocument().getLength());
  }

  public Color getBaseBackground() {
    return baseBackground != null ? baseBackground : UIManager.getColor("TextField.background");
  }

  public void setBaseBackground(Color c) {
    baseBackground = c;
    setBackground(c);
  }

  // Access for SerialField's lookup selector, which reads and writes the raw serial.
  static Object readValue(TextField f) {
    return f.getObject();
  }

  static void writeValue(TextField f, Object o) {
    f.setValue(o);
  }
}
