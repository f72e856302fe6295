package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XDate;

/**
 * The options window of a report. A subclass builds its fields in the content pane and binds
 * them by name in the filter FieldMap; "Aceptar" checks the required fields, the code lookups
 * and the checks added, then runs the report with those values and the destination chosen,
 * leaving the window open for another run. Defaults are set each time the window is opened,
 * except for values the report remembers from the last run.
 */
@SuppressWarnings("serial")
public class FilterDialog extends JDialog {

    /** A piece of work whose errors are shown to the user. */
    public interface Task { void run() throws Exception; }

    protected final ReportBase report;
    private final FieldMap fields = new FieldMap();
    private final Map<ObjectHolder, Object> defaults = new LinkedHashMap<>();
    private final Map<ObjectHolder, String> required = new LinkedHashMap<>();
    private final Map<ObjectHolder, String> labels = new HashMap<>();
    private final List<String[]> checks = new ArrayList<>();
    private final List<Task> validators = new ArrayList<>();
    private final List<ObjectHolder> remembered = new ArrayList<>();
    private static final Map<String, Object> memory = new HashMap<>();
    private final JButton okButton = new JButton("Aceptar");
    private boolean wrapped;
    private boolean printFailed;
    boolean ownButtons;

    public FilterDialog(ReportBase report) {
        super(activeWindow(), report.getTitle());
        this.report = report;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { close(); }
        });
        okButton.addActionListener(e -> ok());
        report.setFilterDialog(this);
    }

    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    ReportBase getReport() { return report; }

    // ---- the filter values

    FieldMap getFieldMap() { return fields; }
    FieldMap getParams() { return fields; }
    FieldMap getFields() { return fields; }
    FieldMap getParameters() { return fields; }
    FieldMap fieldMap() { return fields; }
    FieldMap params() { return fields; }
    FieldMap parameters() { return fields; }
    FieldMap getFilter() { return fields; }
    FieldMap getFilterParams() { return fields; }
    FieldMap getParameterMap() { return fields; }
    FieldMap getFilterMap() { return fields; }
    FieldMap getRecord() { return fields; }
    FieldMap createParams() { return fields; }
    FieldMap newFieldMap() { return fields; }
    FieldMap fields() { return fields; }

    /** Empties every filter value. */
    void clear() { fields.clear(); }
    void clearFields() { clear(); }

    /** Puts the defaults in the fields, before they are filled from another window. */
    void startEdit() { for (ObjectHolder f : defaults.keySet()) restoreDefault(f); }

    AppContext getContext() { return report.getContext(); }
    AppContext getApplication() { return report.getContext(); }
    Connection getConnection() { return report.getConnection(); }
    Connection connection() { return report.getConnection(); }

    // ---- defaults, remembered values, required fields and checks

    /**
     * The value the field takes each time the window opens; a holder gives it at that time. It is
     * put in the field then, so the listeners that the subclass adds after this call see it.
     */
    void setDefault(ObjectHolder field, Object value) {
        defaults.put(field, value);
    }

    private static Object valueOf(Object value) {
        return value instanceof ObjectHolder ? ((ObjectHolder) value).getObject() : value;
    }

    void setDefault(ObjectHolder field, int value) { setDefault(field, (Object) Integer.valueOf(value)); }
    void setDefault(ObjectHolder field, boolean value) { setDefault(field, (Object) Boolean.valueOf(value)); }
    void setDefaultValue(ObjectHolder field, Object value) { setDefault(field, value); }
    void setDefaultState(ObjectHolder field, boolean value) { setDefault(field, value); }
    void setDefaultColor(ObjectHolder field, Integer rgb) { setDefault(field, rgb); }
    void bindDefault(ObjectHolder field, Object value) { setDefault(field, value); }
    void bindDefault(ObjectHolder field, boolean value) { setDefault(field, value); }
    void setInitialValue(ObjectHolder field, Object value) { setDefault(field, value); }
    void setInitialValue(ObjectHolder field, boolean value) { setDefault(field, value); }
    void setInitial(ObjectHolder field, XDate value) { setDefault(field, value); }
    void setChecked(ObjectHolder field, boolean value) { setDefault(field, value); }
    void bind(ObjectHolder field, Object value) { setDefault(field, value); }
    void bindFlag(ObjectHolder field, Boolean value) { setDefault(field, value); }
    void bindField(ObjectHolder field, Boolean value) { setDefault(field, value); }
    void bindValue(ObjectHolder field, Object value) { setDefault(field, value); }
    void setValue(ObjectHolder field, Object value) { setDefault(field, value); }

    /** Puts the field back to its default value. */
    void restoreDefault(ObjectHolder field) { field.setObject(valueOf(defaults.get(field))); }
    void resetField(ObjectHolder field) { restoreDefault(field); }

    /** The field keeps its value from one run of this report to the next. */
    void rememberValue(ObjectHolder field) { remembered.add(field); }

    private String memoryKey(ObjectHolder field) {
        return report.getClass().getName() + "#" + report.getReportName() + "#" + remembered.indexOf(field);
    }

    /** A double click on the field chooses its value, an RGB colour, from a colour chooser. */
    void useColorEditor(ObjectHolder field) {
        if (!(field instanceof Component)) return;
        ((Component) field).addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() < 2) return;
                Object v = field.getObject();
                Color c = JColorChooser.showDialog((Component) field, getTitle(), v instanceof Number ? new Color(((Number) v).intValue()) : Color.white);
                if (c != null) field.setObject(Integer.valueOf(c.getRGB()));
            }
        });
    }

    void setRequired(ObjectHolder field, String label) { required.put(field, label); labels.put(field, label); }
    void setRequired(ObjectHolder field) { setRequired(field, labels.getOrDefault(field, "Campo")); }
    void addRequired(ObjectHolder field, String label) { setRequired(field, label); }
    void addRequiredDate(ObjectHolder field, String label) { setRequired(field, label); }
    void addField(ObjectHolder field, String label) { setRequired(field, label); }
    /** The name of a field that must be given (as BaseForm.setLabel). */
    void setLabel(ObjectHolder field, String label) { setRequired(field, label); }
    void setFieldLabel(ObjectHolder field, String label) { setLabel(field, label); }

    void addValidator(Task check) { validators.add(check); }
    void addValidator(ObjectHolder field, Task check) { validators.add(check); }
    void addValidator(ObjectHolder field, String label) { setRequired(field, label); }
    void addValidation(ObjectHolder field, Task check) { validators.add(check); }
    void setValidator(ObjectHolder field, Task check) { validators.add(check); }
    void addFieldHandler(ObjectHolder field, ThrowingRunnable check) { validators.add(check::run); }
    void addListener(Task check) { validators.add(check); }

    /** Runs the action each time the field's value is entered. */
    void onChange(TextField field, Task action) {
        field.addChangeListener(advance -> {
            try { action.run(); return true; }
            catch (Exception e) { showError(e); return false; }
        });
    }

    void addChangeAction(TextField field, Task action) { onChange(field, action); }

    // ---- code lookups: the name field shows the name of the code entered

    /** Shows in name the NOMBRE of the row of table whose CODIGO is the code entered; F4 or a double click opens the table's list. */
    void bindLookup(TextField code, TextField name, String table, String label) {
        labels.put(code, label);
        checks.add(new String[] { null, table, label });
        checkFields.add(code);
        onList("CODIGO", new FieldMap().put("CODIGO", code), table, () -> name.setObject(lookupName(table, code.getObject())));
        code.addChangeListener(advance -> {
            try {
                Object value = code.getObject();
                String found = value == null ? null : lookupName(table, value);
                if (value != null && found == null) {
                    showError(new ValidationException(label + " inexistente"));
                    return false;
                }
                name.setObject(found);
                return true;
            } catch (SQLException e) {
                showError(e);
                return false;
            }
        });
    }

    private final List<ObjectHolder> checkFields = new ArrayList<>();

    void bindLookup(TextField code, TextField name, String table) { bindLookup(code, name, table, "Código"); }
    void addLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bind(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bindCodeName(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void linkLookup(TextField code, TextField name, String table) { bindLookup(code, name, table); }
    void linkLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void addPairLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void setLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bindCodeLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bindCode(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void addCodeLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bindRangeLookup(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bindField(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }
    void bindCodeField(TextField code, TextField name, String table, String label) { bindLookup(code, name, table, label); }

    /** A range of codes of table: the first may not be above the second. */
    void addRange(TextField from, TextField to, String table, String label) {
        validators.add(() -> checkRange(from.getObject(), to.getObject(), label));
    }

    void bindRange(TextField from, TextField to, String table, String label) { addRange(from, to, table, label); }

    /** Refuses a range whose start is above its end. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void checkRange(Object from, Object to, String label) throws ValidationException {
        if (from instanceof Comparable && to != null && ((Comparable) from).compareTo(to) > 0)
            throw new ValidationException(label + ": el inicio es posterior al fin");
    }

    /**
     * The values of map under the key columns named (comma separated), when all given, must be a row of table. F4 or a double
     * click on the last of them opens the table's list (none where there is none) at its value, over the rows that hold the
     * map's values of the list's other keys; the row chosen gives its keys to the map, and its other names as Aceptar does.
     */
    void addLookup(String name, FieldMap map, String table, String label) {
        checks.add(new String[] { name, table, label }); checkMaps.add(map);
        String[] keys = name.replace(" ", "").split(",");
        onList(keys[keys.length - 1], map, table, () -> exists(table, name, map));
        // A value entered in the last of them, all given, gives the map its row's other names at once, or is refused.
        if (map.getField(keys[keys.length - 1]) instanceof TextField)
            ((TextField) map.getField(keys[keys.length - 1])).addChangeListener(advance -> {
                try {
                    for (String k : keys) if (map.get(k) == null || "".equals(map.get(k))) return true;
                    if (exists(table, name, map)) return true;
                    showError(new ValidationException(label + " inexistente"));
                } catch (SQLException e) {
                    showError(e);
                }
                return false;
            });
    }

    /**
     * F4 or a double click on the map's field of the column opens the list that findListing gives for table (none where there
     * is none) at its value, over the rows that hold the map's values of the list's other keys; the row chosen gives its keys
     * to the map, then chosen runs, and the field's change actions, as for a value typed.
     */
    private void onList(String column, FieldMap map, String table, Task chosen) {
        new FormSupport(this, getContext()).onList(map.getField(column), false, () -> {
            FormDescriptor list = getContext().findListing(table);
            if (list == null) return false;
            FieldMap values = new FieldMap().put(column, map.get(column));
            for (String k : list.keys()) values.put(k, map.get(k));
            list.search(column, values, true);
            for (String k : list.keys()) if (list.wasAccepted() && map.containsKey(k)) map.put(k, list.getSelected().get(k));
            if (!list.wasAccepted()) return true;
            chosen.run();
            if (map.getField(column) instanceof TextField) ((TextField) map.getField(column)).fireValueChanged(true);
            return true;
        });
    }
    void addLookup(String name, FieldMap map, String table) { addLookup(name, map, table, name); }

    private final List<FieldMap> checkMaps = new ArrayList<>();
    /** The key values whose row last gave each map its other names. */
    private final Map<FieldMap, List<Object>> given = new java.util.IdentityHashMap<>();

    void bindLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void addFilteredLookup(String name, FieldMap map, String table) { addGrid(name, map, table); }

    /** The code entered, when given, must be a CODIGO of table. */
    void addLookup(TextField code, String table, String label) {
        labels.put(code, label);
        checks.add(new String[] { null, table, label });
        checkFields.add(code);
    }
    void addValidation(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addKeyLookup(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addKeyLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void bindCompositeLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void bindCompositeKey(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addExistenceCheck(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addRecordLookup(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addSearch(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addSearch(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    /**
     * The search list of the field (a listing such as ContactosPorTipo, not a table): nothing to check. F4 or a double click on
     * it opens the list, as addLookup's; the row chosen gives its keys to the map, and its other names as the map's checks do.
     */
    void addGrid(String name, FieldMap map, String table) {
        onList(name, map, table, () -> {
            for (int i = 0, named = 0; i < checks.size(); i++)
                if (checks.get(i)[0] != null && checkMaps.get(named++) == map) exists(checks.get(i)[1], checks.get(i)[0], map);
        });
    }
    void addCodeSearch(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void addLinkedLookup(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addLabeledLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void addSelector(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void bindKey(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addTitledLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void addFill(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addLink(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void bindLookupFilter(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void bindRecordLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void bindRecordKey(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void bindSecondaryKey(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addAutoLookup(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addDependentLookup(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addMultiLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void addFilter(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void addQueryLookup(String name, FieldMap map, String table, boolean required) { addGrid(name, map, table); }
    void addCompositeLookup(String name, FieldMap map, String table, String label) { addLookup(name, map, table, label); }
    void bindLookupKey(String name, FieldMap map, String table) { addLookup(name, map, table); }
    void linkSubLookup(String name, FieldMap map, String table) { addLookup(name, map, table); }

    /** Contact type of the tables whose names are kept in CONTACTOS. */
    private static String contactType(String table) {
        switch (table) {
            case "CLIENTES": return "C";
            case "PROVEEDORES": return "P";
            case "ACREEDORES": return "A";
            case "REPRESENTANTES": return "R";
            case "BANCOS": return "B";
            default: return null;
        }
    }

    /**
     * The name of the row of table with the given CODIGO, or null when there is none: NOMBRE of
     * the table, or NOMBREF of CONTACTOS for the tables of contacts.
     */
    String lookupName(String table, Object code) throws SQLException {
        String type = contactType(table);
        String sql = type == null ? "SELECT NOMBRE FROM " + table + " WHERE CODIGO=?" : "SELECT NOMBREF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?";
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            int i = 1;
            if (type != null) ps.setObject(i++, type);
            ps.setObject(i, code);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        }
    }

    /**
     * Whether table has a row whose key columns (comma separated) hold the values; the map's other
     * names that the row has take its values, as picking the row copies them: not the key columns
     * of the map's checks, nor constants.
     */
    private boolean exists(String table, String keys, Object[] values, FieldMap map) throws SQLException {
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT * FROM " + table + " WHERE " + keys.replace(",", "=? AND ") + "=?")) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return false;
                if (map != null) given.put(map, java.util.Arrays.asList(values));
                String fixed = ",";
                for (int i = 0, named = 0; map != null && i < checks.size(); i++)
                    if (checks.get(i)[0] != null && checkMaps.get(named++) == map) fixed += checks.get(i)[0] + ",";
                java.sql.ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; map != null && i <= md.getColumnCount(); i++) {
                    String column = md.getColumnLabel(i).toUpperCase();
                    ObjectHolder h = map.getEntry(column);
                    if (h != null && !(h instanceof lib.util.ConstantValueHolder) && !fixed.contains("," + column + ","))
                        h.setObject(rs.getObject(i));
                }
                return true;
            }
        }
    }

    /** Whether table has a row whose key columns hold the map's values under them, as above. */
    private boolean exists(String table, String keys, FieldMap map) throws SQLException {
        String[] names = keys.split(",");
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) values[i] = map.get(names[i].trim());
        return exists(table, keys, values, map);
    }

    /** Checks the required fields, the codes and the added checks. */
    void validateFields() throws Exception {
        for (Map.Entry<ObjectHolder, String> e : required.entrySet()) {
            Object v = e.getKey().getObject();
            if (v == null || "".equals(v)) throw new ValidationException(e.getValue() + ": dato obligatorio");
        }
        int lookup = 0, named = 0;
        for (String[] c : checks) {
            // A code field is a CODIGO; a map gives the values of the key columns named, checked once all are given.
            String keys = c[0] == null ? "CODIGO" : c[0];
            FieldMap map = c[0] == null ? null : checkMaps.get(named++);
            String[] names = keys.split(",");
            Object[] values = new Object[names.length];
            boolean given = true;
            for (int i = 0; i < names.length; i++) {
                values[i] = map == null ? checkFields.get(lookup++).getObject() : map.get(names[i].trim());
                given &= values[i] != null && !"".equals(values[i]);
            }
            // A row already given for these values gives them no more: what was typed after it stays (Nº copias).
            if (given && !exists(c[1], keys, values, map != null && java.util.Arrays.asList(values).equals(this.given.get(map)) ? null : map))
                throw new ValidationException(c[2] + " inexistente");
        }
        for (Task v : validators) v.run();
    }

    // ---- the output panel and buttons

    /** Disables or enables running the report. */
    void setPrintEnabled(boolean enabled) { okButton.setEnabled(enabled); }
    void setPrintable(boolean enabled) { setPrintEnabled(enabled); }
    void enablePrinting(boolean enabled) { setPrintEnabled(enabled); }
    void enableOptions(boolean enabled) { setPrintEnabled(enabled); }
    void setDestinationEnabled(boolean enabled) { report.getDestinationChoice().setEnabled(enabled); }

    private final JPanel extra = new JPanel(new FlowLayout(FlowLayout.LEFT));

    /** Shows the box beside the buttons. */
    void addCheckBox(CheckBox box) { extra.add(box); }

    /** The buttons of the window, with the destination when asked for. */
    JPanel createButtons(boolean withDestination, boolean withPreview) {
        ownButtons = true;
        JPanel panel = new JPanel(new BorderLayout());
        if (withDestination) {
            JPanel d = new JPanel(new FlowLayout(FlowLayout.LEFT));
            d.add(new javax.swing.JLabel("Destino:"));
            d.add(report.getDestinationChoice());
            panel.add(d, BorderLayout.WEST);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(extra);
        buttons.add(okButton);
        JButton cancel = new JButton("Cancelar");
        cancel.addActionListener(e -> close());
        buttons.add(cancel);
        panel.add(buttons, BorderLayout.EAST);
        return panel;
    }

    // ---- opening, running and closing

    /** Opens the window with the defaults and the remembered values. */
    void open() {
        try {
            if (!wrapped) {
                wrapped = true;
                if (!ownButtons) {
                    JPanel root = new JPanel(new BorderLayout());
                    root.add(getContentPane(), BorderLayout.CENTER);
                    root.add(createButtons(false, false), BorderLayout.SOUTH);
                    setContentPane(root);
                }
                getRootPane().setDefaultButton(okButton);
            }
            restoreDefaults();
            for (ObjectHolder f : remembered) if (memory.containsKey(memoryKey(f))) f.setObject(memory.get(memoryKey(f)));
            // The rows of the codes shown give their maps' other names now, as a code typed does (a format its name and
            // copies), so that what is typed after them stays; the values remembered stay theirs. Aceptar reports a failure.
            for (int i = 0, named = 0; i < checks.size(); i++)
                if (checks.get(i)[0] != null) {
                    try {
                        exists(checks.get(i)[1], checks.get(i)[0], checkMaps.get(named++));
                    } catch (SQLException e) {
                        // checked again by Aceptar
                    }
                }
            for (ObjectHolder f : remembered) if (memory.containsKey(memoryKey(f))) f.setObject(memory.get(memoryKey(f)));
            refreshOnShow();
            pack();
            setLocationRelativeTo(getOwner());
            setVisible(true);
            JComponent focus = getFocusComponent();
            if (focus != null) focus.requestFocusInWindow();
        } catch (Exception e) {
            showError(e);
        }
    }

    void showDialog() { open(); }

    /** "Aceptar": checks the values and runs the report. */
    void ok() {
        try {
            if (!isComplete()) return;
            validateFields();
            accept();
            printFailed = false;
            generate();
            if (printFailed) return;
            for (ObjectHolder f : remembered) memory.put(memoryKey(f), f.getObject());
            finish();
        } catch (Throwable e) {
            showError(e);
        }
    }

    /** Closes the window when the subclass allows it. */
    void close() {
        if (canClose() && canLeave() && confirmClose()) dispose();
    }

    // The steps of a subclass, under the names they give them. Opening runs the first group;
    // "Aceptar" runs accept, then generate, which runs the report through the chain that the
    // steps below it form (an override that calls super goes on with the next), then finish.

    void refreshOnShow() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { onOpen(); }
    void onOpen() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { onLoad(); }
    void onLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { init(); }
    void init() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { refresh(); }
    void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { reload(); }
    void reload() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { try { refreshControls(); } catch (SQLException e) { throw wrap(e); } }
    void refreshControls() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {  }

    void restoreDefaults() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { reset(); }
    void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { resetFields(); }
    void resetFields() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { for (ObjectHolder f : defaults.keySet()) restoreDefault(f); }

    void accept() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { commit(); }
    void commit() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { confirm(); }
    void confirm() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { onOk(); }
    void onOk() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { validateFilters(); }
    void validateFilters() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { applyFilter(); }
    void applyFilter() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { prepare(); }
    void prepare() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { prepareSearch(); }
    void prepareSearch() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { saveSettings(); }
    void saveSettings() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { try { onAccept(); } catch (SQLException e) { throw wrap(e); } }
    void onAccept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { validateAndConfirm(); }
    void validateAndConfirm() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {  }

    void generate() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { run(); }
    void run() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { execute(); }
    void execute() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { generateReport(); }
    void generateReport() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { onSave(); }
    void onSave() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { try { print(); } catch (SQLException e) { throw wrap(e); } }
    void print() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { search(); }
    void search() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { printAll(); }
    void printAll() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { runPrint(); }
    void runPrint() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException { showPreview(); }
    void showPreview()  { try { report.print(fields); } catch (Exception e) { printFailed = true; showError(e); } }

    void finish() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { confirmAndPrint(); }
    void confirmAndPrint() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { confirmPrinted(); }
    void confirmPrinted() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { confirmMarkPrinted(); }
    void confirmMarkPrinted() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { confirmPending(); }
    void confirmPending() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException { refreshPending(); }
    void refreshPending()  {  }

    private static ValidationException wrap(SQLException e) {
        ValidationException v = new ValidationException(e.getMessage());
        v.initCause(e);
        return v;
    }

    boolean isComplete() { return true; }
    boolean canClose() { return true; }
    boolean canLeave() { return true; }
    boolean confirmClose() { return true; }

    /** The field that takes the focus when the window opens. */
    JComponent getFocusComponent() { return null; }

    // ---- running work and showing errors

    void runTask(Task task) {
        try { task.run(); }
        catch (Throwable e) { showError(e); }
    }

    void runJob(Task task) { runTask(task); }
    void runAction(Task task) { runTask(task); }
    void execute(Task task) { runTask(task); }

    void showError(Throwable e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        if (!(e instanceof ValidationException)) e.printStackTrace();
        JOptionPane.showMessageDialog(isShowing() ? this : null, Dialogs.wrap(message), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
