/*
 * Holds an article's serial number, checks it against the database through the ARTSERIES_COMPROBAR
 * procedure, and shows by text colour whether it is valid. One attach overload must be called once
 * before use. It keeps the connection weakly, stores the article, state and optional warehouse,
 * stock and price holders, listens for article changes, registers a lookup that writes back
 * through serialSelector, and binds the field to setValue. serialExists keeps the last checked
 * text in cachedValue and its result in valid, so checking the same text again sends no query.
 * When the serial is found, querySerial copies price, stock and any addField columns into their
 * holders. setEnabled passes the enabled state on to every registered dependent.
 */
package app.sales;

import java.awt.Color;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Text field for the serial number of an article. The serial is checked
 * against the database and shown in the error colour while it is not valid.
 */
public class SerialField extends TextField {

  /**
   * Error output handed to runSafely when a serial query is run.
   */
  private PrintStream log;
  /**
   * Weak reference to the session connection, so connection() returns null once the connection has
   * been collected.
   */
  private WeakReference connectionRef;

  private lib.util.ObjectHolder article;
  private lib.util.ObjectHolder state;
  private lib.util.ObjectHolder warehouse;
  /**
   * Created only when attach receives an originalQty holder; querySerial fills it from the
   * STOCKUNI column.
   */
  private lib.util.ObjectHolder stockField;
  /**
   * Filled from the PRECIO column, but only when that column is not null, so a null price leaves
   * the earlier value in place.
   */
  private lib.util.ObjectHolder priceField;
  /**
   * Maps a column name to the holder that applyRow fills; it stays null until the first
   * addField(String, ObjectHolder).
   */
  private HashMap extraFields;

  /**
   * Components whose enabled state follows this field; created on the first addDependent.
   */
  private ArrayList dependents;

  /**
   * When true, an empty serial in state A, T or M makes validateSerial fail, and the view attach
   * fills in a default serial.
   */
  private boolean required = true;
  /**
   * Set only by the BindingHost attach; sent as the fifth procedure argument.
   */
  private boolean fixed;
  /**
   * Sent as the fourth procedure argument; without a warehouse it also selects the lookup-only
   * ARTSERIES configuration.
   */
  private boolean serialOnly;
  /**
   * Turns an empty required serial into the "*" placeholder and lets validateSerial accept serials
   * the procedure does not find.
   */
  private boolean allowUnknown;

  // State --------------------------------------------------

  private Object value;

  // Ensure we do not send two equal successive queries
  private boolean valid;
  /**
   * Last serial text that was set or checked; serialExists compares against it to skip a repeated
   * query.
   */
  private Object cachedValue;

  /**
   * Reflect the validity in the color of the contents.
   */
  final void updateColor() {
    // The look-and-feel default foreground is used for valid text and the error colour otherwise;
    // setValue and focus loss both call this.
    if (valid)
      setForeground((Color) UIManager.get("TextField.foreground"));
    else
      setForeground(FormUtils.ERROR_COLOR);
  }

  /**
   * Placed under "SERIE" in every lookup map, so a serial picked in a lookup is written back into
   * this field.
   */
  private OwnerTextField serialSelector;

  public SerialField() {
    // Width of 15 columns; the boolean is passed through to TextField unchanged.
    super(15, true);
    serialSelector = new OwnerTextField(this);
  }

  // Lookup support

  @Override
  public void setValue(Object x) {
    // The superclass and the cache are updated only when the new value differs by isEqual;
    // validity and colour are recomputed every time.
    if (!lib.util.ObjectEquality.isEqual(super.getObject(), x)) {
      super.setValue(x);
      cachedValue = x;
    }
    // A value counts as valid only if it is non-null and does not end in "*". For example "*" and
    // "AB*" are invalid and "AB1" is valid, with no query run. A non-String value fails the cast.
    valid = x != null && !((String) x).endsWith("*");
    updateColor();
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  /* Attach */

  public void attach(AppSession view, lib.util.ObjectHolder article, lib.util.ObjectHolder state,
      boolean allowUnknown) {
    // Delegates with no originalQty, so no stock field is created.
    attach(view, article, state, null, null, allowUnknown, null, null, null);
  }

  public void attach(AppSession view, lib.util.ObjectHolder article, lib.util.ObjectHolder state,
      lib.util.ObjectHolder warehouse, boolean allowUnknown) {
    attach(view, article, state, null, warehouse, allowUnknown, null, null, null);
  }

  public void attach(AppSession view, lib.util.ObjectHolder article, lib.util.ObjectHolder state,
      lib.util.ObjectHolder warehouse, boolean allowUnknown, boolean serialOnly, lib.util.ObjectHolder price) {
    this.serialOnly = serialOnly;
    // serialOnly is set before delegating so that the lookup chosen there can see it.
    attach(view, article, state, null, warehouse, allowUnknown, null, null, price);
  }

  public void attach(AppSession view, lib.util.ObjectHolder article, lib.util.ObjectHolder state,
      lib.util.ObjectHolder originalQty, lib.util.ObjectHolder warehouse, boolean allowUnknown,
      DecimalField decimalField, NumberField numberField, lib.util.ObjectHolder price) {
    // A field may be attached only once; a second attach trips this assert when assertions are
    // enabled.
    assert connectionRef == null;
    connectionRef = new WeakReference(view.getConnection());

    this.log = view.getLogStream();
    this.article = article;
    this.state = state;
    this.warehouse = warehouse;
    this.allowUnknown = allowUnknown;
    // The stock holder is wrapped in ConditionalField2 gated by view::isEnabled, and is created
    // only when originalQty is given.
    if (originalQty != null)
      stockField = new ConditionalField2(view::isEnabled, originalQty, decimalField, numberField);
    this.priceField = price;

    // Needs this.article already assigned, because the validator is installed on that holder.
    bindArticleListener();

    view.addChangeListener(article, () -> {
      // The current article is recorded as the baseline that the article validator compares
      // against.
      value = getArticle();

      // With no state the field is marked invalid in the view and cleared, and no default serial
      // is applied.
      if (getState() == null) {
        view.setValid(this, false);
        setValue(null);
        return;
      }
      view.setValid(this, true);

      // For a required, empty serial with an article in an enabled view: states A and T get "*"
      // when unknown serials are allowed and null otherwise, M gets null, and any other non-null
      // state raises an AssertionError.
      if (required && view.isEnabled() && getArticle() != null && getSerial() == null) {
        if ("A".equals(getState()) || "T".equals(getState()))
          setValue(this.allowUnknown ? "*" : null);
        else if ("M".equals(getState()))
          setValue(null); // no serial
        else
          throw new AssertionError(getState());
      }
    });

    // A warehouse takes precedence: with a warehouse the lookup uses ARTSERALM with FECHAENT;
    // without one, serialOnly selects a lookup-only ARTSERIES; otherwise ArtSerAlmStock with an
    // unbound ALMACEN entry is used.
    if (warehouse != null) {
      FieldMap map = new FieldMap();
      map.put("CEROUNI", new lib.util.ConstantValueHolder(Boolean.FALSE));
      map.put("ARTICULO", article);
      map.put("ALMACEN", warehouse);
      map.put("SERIE", serialSelector);
      map.put("FECHAENT");
      view.addLookup("SERIE", map, "ARTSERALM", false);
    } else if (serialOnly) {
      FieldMap map = new FieldMap();
      map.put("ARTICULO", article);
      map.put("SERIE", serialSelector);
      view.addLookupOnly("SERIE", map, "ARTSERIES");
    } else {
      FieldMap map = new FieldMap();
      map.put("CEROUNI", new lib.util.ConstantValueHolder(Boolean.FALSE));
      map.put("ARTICULO", article);
      map.put("SERIE", serialSelector);
      map.put("ALMACEN");
      view.addLookup("SERIE", map, "ArtSerAlmStock", true);
    }

    // Binding through setValue keeps valid and the colour in step with values that the view
    // writes.
    view.bindField(this, this::setValue);
    addFocusListener(new SerialFieldFocusListener(this));
  }

  public void attach(BindingHost host, lib.util.ObjectHolder article, lib.util.ObjectHolder state,
      lib.util.ObjectHolder warehouse, boolean allowUnknown) {
    attach(host, article, state, null, null, warehouse, allowUnknown, null, null, null);
  }

  /**
   * Like the view attach, but the lookup is always ARTSERALM, fixed is set to true, and a null
   * state disables the field instead of reporting it invalid.
   */
  public void attach(BindingHost host, lib.util.ObjectHolder article, lib.util.ObjectHolder state,
      lib.util.ObjectHolder originalQty, lib.util.ObjectHolder dependent, lib.util.ObjectHolder warehouse,
      boolean allowUnknown, DecimalField decimalField, NumberField numberField, DecimalField price) {
    assert connectionRef == null;
    connectionRef = new WeakReference(host.getConnection());

    this.log = host.getLogStream();
    this.article = article;
    this.state = state;
    this.warehouse = warehouse;
    this.allowUnknown = allowUnknown;
    if (originalQty != null)
      stockField = new ConditionalField2(dependent, originalQty, decimalField, numberField);
    this.priceField = price;

    // Must be set before any query, because prepareCheck sends it to the procedure.
    fixed = true;
    bindArticleListener();

    host.addChangeListener(article, () -> {
      value = getArticle();

      if (getState() == null) {
        // Goes through the setEnabled override, so every dependent is disabled as well.
        setEnabled(false);
        setValue(null);
      } else
        setEnabled(true);
    });

    FieldMap map = new FieldMap();
    map.put("CEROUNI", new lib.util.ConstantValueHolder(Boolean.FALSE));
    map.put("ARTICULO", article);
    map.put("ALMACEN", warehouse);
    map.put("SERIE", serialSelector);
    map.put("FECHAENT");
    host.addLookup("SERIE", map, "ARTSERALM", false);

    host.bindField(this, this::setValue);
    addFocusListener(new OwnerFocusHandler(this));
  }

  /**
   * Validate the article/serial.
   */
  public void validateSerial() {
    // Any error, including the checked SQLException built here, is rethrown without being wrapped,
    // through sneakyThrow.
    try {
      // An empty serial is an error only if required is set and the state is A, T or M; any other
      // state is expected to be null.
      if (getSerial() == null) {
        if ("A".equals(getState()) || "T".equals(getState()) || "M".equals(getState())) {
          if (required)
            throw new SQLException("Es necesario introducir la serie.");
        } else
          assert getState() == null;
        return;
      }

      // Check if given serial is valid for given article

      if (getState() == null) {
        // A serial left over after the state was cleared is removed rather than checked.
        setValue(null);
        return;
      }

      assert "A".equals(getState()) || "T".equals(getState()) || "M".equals(getState());

      // The message is raised only when the serial is not found and unknown serials are not
      // allowed; serialExists also refreshes the cache.
      if (!serialExists() && !allowUnknown)
        throw new SQLException("No existe la serie '" + getSerial() + "'.");
    } catch (Throwable x) {
      throw sneakyThrow(x);
    }
  }

  /**
   * Both article and serial must be present; otherwise the cache is reset and the result is false.
   */
  private boolean serialExists() {
    String a = getArticle();
    String s = (String) super.getObject();
    if (a == null || s == null) {
      cachedValue = null;
      valid = false;
      return false;
    }
    // A placeholder such as "*" or "AB*" is cached as invalid without any query.
    if (s.endsWith("*")) {
      cachedValue = s;
      valid = false;
      return false;
    }
    // A repeated check of the same text returns the stored result.
    if (s.equals(cachedValue))
      return valid;
    try {
      // valid and cachedValue are assigned together only after querySerial returns. If it throws,
      // both keep their earlier values, the error is shown, and the earlier valid is returned.
      lib.util.SystemUtil.runSafely(log, () -> {
        valid = querySerial(a, s);
        cachedValue = s;
      });
    } catch (AssertionError | Exception e) {
      FormUtils.showError(this, e);
    }
    return valid;
  }

  /**
   * The serial exists exactly when the procedure returns a row, and only the first row is read.
   * Price, stock and extra columns are copied only on a hit.
   */
  private boolean querySerial(String a, String s) {
    try {
      try (PreparedStatement stmt = prepareCheck(a, s)) {
        ResultSet rs = stmt.executeQuery();
        boolean exists = rs.next();
        if (exists) {
          if (priceField != null) {
            Object price = rs.getObject("PRECIO");
            if (price != null)
              priceField.setObject(price);
          }
          if (stockField != null)
            stockField.setObject(rs.getObject("STOCKUNI"));

          if (extraFields != null)
            applyRow(rs);
        }
        return exists;
      }
    } catch (Throwable x) {
      throw sneakyThrow(x);
    }
  }

  /**
   * Fills only the addField holders from the procedure row, without touching valid or the cache.
   * It does nothing when no columns are registered or either argument is null.
   */
  public void fillFromQuery(String a, String s) throws SQLException {
    if (extraFields == null || a == null || s == null)
      return;
    try (PreparedStatement stmt = prepareCheck(a, s)) {
      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        applyRow(rs);
    }
  }

  /**
   * Each registered column is read from the current row into its holder; a name missing from the
   * result raises SQLException.
   */
  private void applyRow(ResultSet rs) throws SQLException {
    Map.Entry entry;
    Iterator it = extraFields.entrySet().iterator();
    while (it.hasNext()) {
      entry = (Map.Entry) it.next();
      ((lib.util.ObjectHolder) entry.getValue()).setObject(rs.getObject((String) entry.getKey()));
    }
  }

  /**
   * Parameters in order are article, serial, warehouse (null when there is no warehouse holder),
   * serialOnly and fixed. The caller closes the statement.
   */
  private PreparedStatement prepareCheck(String a, String s) throws SQLException {
    PreparedStatement stmt = connection().prepareStatement("CALL ARTSERIES_COMPROBAR (?,?,?,?,?)");
    int p = 1;
    stmt.setObject(p++, a);
    stmt.setObject(p++, s);
    stmt.setObject(p++, getWarehouse());
    stmt.setObject(p++, serialOnly);
    stmt.setObject(p++, fixed);
    return stmt;
  }

  private Connection connection() {
    return (Connection) connectionRef.get();
  }

  private String getState() {
    return (String) state.getObject();
  }

  private String getSerial() {
    return (String) super.getObject();
  }

  private String getArticle() {
    return (String) article.getObject();
  }

  private Integer getWarehouse() {
    return warehouse == null ? null : (Integer) warehouse.getObject();
  }

  /**
   * Register a holder that is filled from the column of the given name when
   * the serial is found.
   */
  public void addField(String name, lib.util.ObjectHolder field) {
    // Registering the same name again replaces the earlier holder.
    if (extraFields == null)
      extraFields = new HashMap();
    extraFields.put(name, field);
  }

  public void addDependent(JComponent component) {
    if (dependents == null)
      dependents = new ArrayList();
    dependents.add(component);
  }

  /**
   * Register a field without a column: it is enabled and disabled with this field.
   */
  public void addField(JComponent field) {
    addDependent(field);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Dependents follow in the order they were added.
    super.setEnabled(enabled);
    if (dependents != null) {
      JComponent component;
      Iterator it = dependents.iterator();
      while (it.hasNext()) {
        component = (JComponent) it.next();
        component.setEnabled(enabled);
      }
    }
  }

  /**
   * Add a validator to the article field that clears the serial number if the
   * article has changed.
   */
  private void bindArticleListener() {
    // Installed only when the article holder is a TextField. The validator clears the serial when
    // the article differs from the last-seen value, and it always returns true, so it never blocks
    // the article.
    if (article instanceof TextField)
      ((TextField) article).addValidator((Function<Boolean, Boolean>) ok -> {
        if (!lib.util.ObjectEquality.isEqual(value, getArticle()))
          setValue(null);
        return true;
      });
  }

  /**
   * Set the article last seen, against which article changes are detected.
   */
  public void setLastArticle(String s) {
    // After this call, a later article validation clears the serial only if the article differs
    // from s.
    value = s;
  }

  /**
   * Rethrow any throwable, checked ones included, without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown unchanged. The RuntimeException
    // return type lets callers write "throw sneakyThrow(x)".
    throw (T) thrown;
  }
}
