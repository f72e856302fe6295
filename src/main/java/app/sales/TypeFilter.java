package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import lib.util.XArray;

/**
 * The classification tab of a report's options: the types of a type table (CODIGO, NOMBRE, for
 * example TIPOSART or TIPOSCLI), each ticked or not, whether the ticked ones are included or
 * excluded. A report passes the mode and the ticked codes
 * to its query, in one of the pairs of getters below (null codes when none is ticked, meaning
 * no filter). The selection is kept for the next opening once the report saves it.
 */
@SuppressWarnings("serial")
public class TypeFilter extends JPanel {

    private static final Map<String, Object[]> saved = new HashMap<>();

    private final AppContext context;
    private java.sql.Connection connection;
    private String table;
    private final JRadioButton include;
    private final JRadioButton exclude;
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "", "Código", "Nombre" }, 0) {
        @Override public Class<?> getColumnClass(int c) { return c == 0 ? Boolean.class : String.class; }
        @Override public boolean isCellEditable(int r, int c) { return c == 0; }
    };
    private final JTable list = new JTable(model);
    private boolean loaded;
    private int levels, option, group;

    public TypeFilter(AppContext context) { this(context, null, 2, 15, "Incluir", "Excluir"); }

    /** A filter that reads its types on the given connection. */
    public TypeFilter(java.sql.Connection connection) { this((AppContext) null); this.connection = connection; }

    public TypeFilter(AppContext context, String title) { this(context, title, 2, 15, "Incluir", "Excluir"); }

    public TypeFilter(AppContext context, String title, int columns, int rows, String includeLabel, String excludeLabel) {
        super(new BorderLayout());
        this.context = context;
        include = new JRadioButton(includeLabel, true);
        exclude = new JRadioButton(excludeLabel);
        ButtonGroup modes = new ButtonGroup();
        modes.add(include);
        modes.add(exclude);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(include);
        top.add(exclude);
        list.getColumnModel().getColumn(0).setMaxWidth(24);
        list.setPreferredScrollableViewportSize(new java.awt.Dimension(300, Math.max(4, rows) * 16));
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        if (title != null) setBorder(BorderFactory.createTitledBorder(title.trim()));
    }

    // ---- the type table

    /** The table the types are read from; the types are read again (now, when the filter is shown). */
    public void setTable(String table) { this.table = table; loaded = false; if (isDisplayable()) reload(); }
    public void setTypeTable(String table) { setTable(table); }
    public void setSourceTable(String table) { setTable(table); }
    public void setSource(String table) { setTable(table); }
    public void setTableName(String table) { setTable(table); }
    public void setKey(String table) { setTable(table); }
    public void setParam(String table) { setTable(table); }
    public void setFilterCode(String table) { setTable(table); }
    public void setField(String table) { setTable(table); }
    public void init(String table) { setTable(table); }
    public void load(String table) { setTable(table); reload(); }

    /** Reads the types of the table again, keeping the ticks of the codes still there. */
    public void reload() {
        List<Object> ticked = checked();
        boolean first = !loaded;
        model.setRowCount(0);
        loaded = true;
        if (table == null) return;
        try (PreparedStatement ps = (context != null ? context.getConnection() : connection).prepareStatement("SELECT CODIGO,NOMBRE FROM " + table + " ORDER BY CODIGO");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object code = rs.getObject(1);
                model.addRow(new Object[] { ticked.contains(code), code, rs.getString(2) });
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        if (first) restoreSaved();
    }

    public void refresh() { reload(); }
    public void load() { reload(); }
    public void update() { reload(); }

    @Override
    public void addNotify() {
        super.addNotify();
        if (!loaded) reload();
    }

    // ---- layout settings
    public void setVisibleRows(int rows) { list.setPreferredScrollableViewportSize(new java.awt.Dimension(300, rows * 16)); }
    public void setRows(int rows) { setVisibleRows(rows); }
    public void setSize(int rows) { setVisibleRows(rows); }
    public void setWidth(int width) { list.getColumnModel().getColumn(1).setPreferredWidth(width * 10); }
    public void setCodeLength(int width) { setWidth(width); }
    public void setLevels(int levels) { this.levels = levels; }
    public void setTypeCount(int levels) { setLevels(levels); }
    public void setLevel(int levels) { setLevels(levels); }
    public void setGroup(int group) { this.group = group; }
    public void setOptions(int option) { this.option = option; }
    public void setOption(int option) { setOptions(option); }
    public void setFilterType(int option) { setOptions(option); }

    /** Selects including (0) or excluding (any other) the ticked types. */
    public void setMode(int mode) { (mode == 0 ? include : exclude).setSelected(true); }

    // ---- the selection

    /** The codes ticked, in table order. */
    public XArray getSelected() {
        List<Object> ticked = checked();
        if (ticked.isEmpty()) return null;
        XArray codes = new XArray();
        for (Object c : ticked) codes.add(c);
        return codes;
    }

    private List<Object> checked() {
        List<Object> codes = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++)
            if (Boolean.TRUE.equals(model.getValueAt(i, 0))) codes.add(model.getValueAt(i, 1));
        return codes;
    }

    /** Ticks the given codes only. */
    public void select(List<?> codes) {
        for (int i = 0; i < model.getRowCount(); i++) model.setValueAt(codes != null && codes.contains(model.getValueAt(i, 1)), i, 0);
    }

    /** True when the ticked types are included, false when they are excluded. */
    public Boolean getMode() { return include.isSelected(); }

    public boolean isMatchAll() { return getMode(); }
    public boolean isAll() { return getSelected() == null; }

    /** Whether the ticked codes are included (the first of the two values the procedures read). */
    public Boolean getIncluded() { return getMode(); }

    /** The ticked codes, included or excluded as getIncluded says, or null (the second value). */
    public XArray getExcluded() { return getSelected(); }

    // The same two values under the names of the reports that read them as a pair.
    public Boolean getFrom() { return getMode(); }
    public XArray getTo() { return getSelected(); }

    // The mode and the codes under the names the reports give them.
    public Boolean getFilterMode() { return getMode(); }
    public Boolean getSelectionMode() { return getMode(); }
    public Boolean getMatchMode() { return getMode(); }
    public Boolean bitsValue() { return getMode(); }
    public Boolean bitFlagValue() { return getMode(); }
    public Boolean bitFlagParam() { return getMode(); }
    public Boolean getFlag() { return getMode(); }
    public Boolean firstParam() { return getMode(); }
    public Boolean getFirstParam() { return getMode(); }
    public Boolean getFirstValue() { return getMode(); }
    public Boolean getKind() { return getMode(); }
    public Boolean getGroup() { return getMode(); }
    public Boolean getOrder() { return getMode(); }
    public Boolean getAllTypes() { return getMode(); }
    public Boolean getCode() { return getMode(); }
    public Boolean getBits() { return getMode(); }
    public XArray getSelection() { return getSelected(); }
    public XArray getValues() { return getSelected(); }
    public XArray getSelectedTypes() { return getSelected(); }
    public XArray getFilterTypes() { return getSelected(); }
    public XArray getTypes() { return getSelected(); }
    public XArray codesValue() { return getSelected(); }
    public XArray typeIdsValue() { return getSelected(); }
    public XArray typeIdsParam() { return getSelected(); }
    public XArray getValue() { return getSelected(); }
    public XArray secondParam() { return getSelected(); }
    public XArray getSecondParam() { return getSelected(); }
    public XArray getLastValue() { return getSelected(); }
    public XArray getCriteria() { return getSelected(); }
    public XArray getList() { return getSelected(); }
    public XArray getCodes() { return getSelected(); }
    public Boolean includedCodes() { return getIncluded(); }
    public XArray excludedCodes() { return getExcluded(); }
    public Boolean getIncludedCodes() { return getIncluded(); }
    public XArray getExcludedCodes() { return getExcluded(); }
    public Boolean getFromCode() { return getFrom(); }
    public XArray getToCode() { return getTo(); }

    /** Holders of the mode and of the codes, to bind in a filter FieldMap. */
    public lib.util.ObjectHolder bitsField() { return this::getMode; }
    public lib.util.ObjectHolder codesField() { return this::getSelected; }
    public lib.util.ObjectHolder getBitsField() { return bitsField(); }
    public lib.util.ObjectHolder getListField() { return codesField(); }
    // Bound as report parameters: read when the report runs.
    public lib.util.ObjectHolder bitMask() { return bitsField(); }
    public lib.util.ObjectHolder selectedTypes() { return codesField(); }

    /** A line that tells the selection, such as "Tipos de artículos incluidos: A, B", or null. */
    public String describe(String plural) {
        XArray codes = getSelected();
        if (codes == null) return null;
        StringBuilder b = new StringBuilder("Tipos de ").append(plural).append(getMode() ? " incluidos: " : " excluidos: ");
        for (int i = 0; i < codes.size(); i++) b.append(i > 0 ? ", " : "").append(codes.get(i));
        return b.toString();
    }

    // ---- keeping the selection

    /** Keeps the selection for the next time the report is opened. */
    public void save() { if (table != null) saved.put(table, new Object[] { getMode(), checked() }); }
    public void store() { save(); }
    public void saveSelection() { save(); }
    public void commit() { save(); }
    public void apply() { save(); }
    public void applySelection() { save(); }

    private void restoreSaved() {
        Object[] s = table == null ? null : saved.get(table);
        if (s == null) return;
        (Boolean.TRUE.equals(s[0]) ? include : exclude).setSelected(true);
        select((List<?>) s[1]);
    }

    /** Unticks every type. */
    public void reset() {
        select(null);
        include.setSelected(true);
    }

    public void restoreDefaults() { reset(); }
}
