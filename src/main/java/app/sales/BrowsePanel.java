/*
 * Shows a window of at most windowSize database rows as a grid of cells, with first, previous,
 * next and last page buttons beside it. Callers declare columns through the add*Column methods,
 * and optionally extra tables, outer joins, filters and anchor or end keys. initialize then builds
 * the header row and one FieldMap of GridCells per grid row. seekField and reload run the
 * GET_WINDOW procedure to fill the window and open a QueryCursor on the same parameters, which the
 * paging and single-row handlers then read through. currentRow is a shared scratch map that every
 * load and cursor read overwrites, so loadCurrentRow and saveCurrentRow bracket its use. A
 * debounce timer fits the panel to its container and adds or drops grid rows.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import data.jdbc.Transaction;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.TextUtils;
import lib.util.ThrowingRunnable;
import lib.util.XArray;

public class BrowsePanel extends JPanel {
  
  /**
   * Row 0 of this grid holds the column headers and row r+1 holds window row r. Column spec i sits
   * at gridx i+1, so gridx 0 stays empty.
   */
  private JPanel cellPanel = new JPanel(new GridBagLayout());
  /**
   * firstButton and prevButton are switched together by setNavEnabled; nextButton and lastButton
   * by setNavEnabledEnd.
   */
  IconToggleButton firstButton = new IconToggleButton(this, AppIcons.FIRST);
  IconToggleButton prevButton = new IconToggleButton(this, AppIcons.PREVIOUS);
  IconToggleButton nextButton = new IconToggleButton(this, AppIcons.NEXT);
  IconToggleButton lastButton = new IconToggleButton(this, AppIcons.LAST);
  
  boolean active = true;
  private boolean enabled = true;
  /**
   * Set by focusCurrent and markSelection. Once true, loadWindow and resizeRows paint the
   * selection highlight again after they rebuild rows.
   */
  boolean refreshPending = false;
  /**
   * Number of grid rows and the most rows fetched at once; resizeRows resets it to rows.size()
   * when it adds or removes rows.
   */
  int windowSize;
  /**
   * Count of grid rows that hold data, 0..windowSize. Rows at or past it are cleared and disabled.
   */
  int rowCount = 0;
  /**
   * Index into keyFields where the anchor and end key values start; it is also passed to the
   * procedure and the cursor.
   */
  int keyStart;
  /**
   * Index into fields, not into columns. It stays -1 until a load or setEditColumn sets it.
   */
  int selectedRow = -1;
  int selectedColumn = -1;
  /**
   * Row last highlighted, so that markSelection can unmark it when the selection moves.
   */
  private int previousRow = -1;
  /**
   * Rows that getMinimumSize reserves space for; setVisibleRows keeps it at 4 or more.
   */
  private int visibleRows = 4;
  private Connection connection;
  private QueryCursor cursor;
  /**
   * Scratch map reused by the procedure and cursor reads; results keep copies of it, because each
   * read overwrites it.
   */
  private FieldMap currentRow = new FieldMap();
  private String tableNames;
  private String fieldList;
  /**
   * Names from fieldList, with any sort suffix after the first space cut off.
   */
  String[] keyFields;
  String whereClause;
  private String orderBy;
  /**
   * One FieldMap of cell holders per grid row. It is null until initialize, and several methods
   * test that.
   */
  private ArrayList rows;
  /**
   * Runs parallel to rows: entry r lists the LookupCells of grid row r. Every use is skipped while
   * it is null.
   */
  ArrayList rowCells;
  /**
   * Placed ahead of the key values in the procedure's parameter list.
   */
  private XArray filterValues;
  /**
   * Values of keyFields[keyStart..] taken from a row by setAnchorRow or setEndRow.
   */
  private XArray anchorKey;
  private XArray endKey;
  private ArrayList onClose;
  private ArrayList onLoad;
  private ArrayList onChange;
  /**
   * columns holds every column spec in display order; fields holds only the RowSpec ones, which
   * selectedColumn and getCell index.
   */
  ArrayList columns = new ArrayList();
  ArrayList fields = new ArrayList();
  /**
   * Maps a field name to the list of actions that fireFieldAction runs for it.
   */
  private HashMap fieldActions;
  Timer resizeTimer;
  
  /**
   * Taken from a throwaway JTextField, so highlighted rows use the look and feel's text selection
   * colours.
   */
  private static final Color selectionBackground = new JTextField().getSelectionColor();
  private static final Color selectionForeground = new JTextField().getSelectedTextColor();
  
  public BrowsePanel(String headerText, int windowSize, Connection connection,
      String tableNames, String fieldList, int usedFields)
  {
    super(new BorderLayout());
    FormUtils.setupComponent(this);
    this.windowSize = windowSize;
    this.connection = connection;
    this.cursor = new QueryCursor(connection);
    this.tableNames = tableNames;
    this.fieldList = fieldList;
    this.keyFields = TextUtils.splitCsv(fieldList);
    // An entry with a space after its first character becomes its trimmed text up to that space,
    // e.g. " NAME DESC" gives "NAME". Other entries are kept as split.
    for (int i = 0; i < keyFields.length; i++) {
      String key = keyFields[i].trim();
      int sp = key.indexOf(' ');
      if (sp > 0)
        keyFields[i] = key.substring(0, sp);
    }
    this.keyStart = usedFields;
    buildHeader(headerText);
    // Both button pairs start inactive until a window has been loaded.
    setNavEnabled(false);
    setNavEnabledEnd(false);
    initResizeTimer();
  }
  
  public BrowsePanel(int windowSize, Connection connection,
      String tableNames, String fieldList, int usedFields)
  {
    // Same as the main constructor, but without the header label above the grid.
    this(null, windowSize, connection, tableNames, fieldList, usedFields);
  }
  
  private void buildHeader(String headerText) {
    setBorder(new EmptyBorder(2, 2, 2, 2));
    cellPanel.setBorder(new MatteBorder(0, 0, 1, 1, FormUtils.borderColor));
    JPanel headerPanel = new JPanel(new BorderLayout());
    if (headerText != null) {
      JLabel header = new JLabel(headerText, SwingConstants.CENTER);
      header.setOpaque(true);
      header.setBackground(FormUtils.headerBackground);
      header.setFont(header.getFont().deriveFont(Font.BOLD));
      // No bottom edge, so the label joins the grid's own top border.
      header.setBorder(new MatteBorder(1, 1, 0, 1, FormUtils.borderColor));
      headerPanel.add(header, BorderLayout.NORTH);
    }
    headerPanel.add(cellPanel, BorderLayout.CENTER);
    headerPanel.add(buildNavigation(), BorderLayout.EAST);
    add(headerPanel, BorderLayout.NORTH);
  }
  
  private void initResizeTimer() {
    addComponentListener(new ResizeListener(this));
    // Repeats are off, so each start of the timer runs fitToParent once, 333 ms later.
    resizeTimer = new Timer(333, event -> fitToParent());
    resizeTimer.setInitialDelay(333);
    resizeTimer.setRepeats(false);
  }

  /**
   * Y of the first data row inside cellPanel, which is the header row's height. It is 0 while no
   * rows are built.
   */
  final int firstRowY() {
    // Before initialize there are no rows.
    GridCell cell = rows == null ? null : getCell(0, 0);
    return cell == null ? 0 : cell.getComponent().getY();
  }
  
  /**
   * Measured as the Y gap between the first cells of rows 0 and 1, so it includes any spacing
   * between rows.
   */
  int rowHeight() {
    GridCell cell = rows == null ? null : getCell(0, 1);
    return cell == null ? 0 : cell.getComponent().getY() - firstRowY();
  }
  
  public void setVisibleRows(int visibleRows) {
    // Values below 4 are rejected. resizeRows never keeps fewer than 4 rows either.
    if (visibleRows < 4)
      throw new IllegalArgumentException();
    this.visibleRows = visibleRows;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension size = super.getMinimumSize();
    if (rows != null) {
      Insets insets = getInsets();
      // Height is cellPanel's offset plus insets, plus 1 for the grid's bottom border, plus the
      // header row and visibleRows rows. Example: offset 20, insets 2+2, header 18, rows 22 and 4
      // visible gives 20+4+1+18+88 = 131.
      size.height = cellPanel.getY()
          + insets.top + insets.bottom + 1
          + firstRowY() + visibleRows * rowHeight();
    }
    return size;
  }
  
  private void setNavEnabled(boolean active) {
    firstButton.setActive(active);
    prevButton.setActive(active);
  }
  
  private void setNavEnabledEnd(boolean active) {
    nextButton.setActive(active);
    lastButton.setActive(active);
  }
  
  /**
   * Rows at or past rowCount are cleared, and their lookup cells emptied. Only cells of columns
   * with initialFocus are switched, and only while the panel is enabled or when the call activates
   * them.
   */
  private void setRowEnabled(int rn, boolean activate) {
    FieldMap row = (FieldMap) rows.get(rn);
    if (rn >= rowCount)
      row.clear();
    for (int i = 0; i < fields.size(); i++) {
      if ((enabled || activate) && ((RowSpec) fields.get(i)).initialFocus)
        ((GridCell) row.holderAt(i + 1))
            .setCellEnabled(activate);
    }
    if (rowCells != null && rn >= rowCount)
      for (LookupCell cell : (ArrayList<LookupCell>) rowCells.get(rn))
        cell.setObject(null);
  }
  
  /**
   * First entry of tableNames, e.g. "ORDERS, CUSTOMERS C" gives "ORDERS". addTable and
   * addOuterJoin only append, so the first entry stays fixed; updateRow writes to this table.
   */
  public String getTableName() {
    int idx = tableNames.indexOf(',');
    return idx == -1 ? tableNames : tableNames.substring(0, idx).trim();
  }
  
  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }
  
  public void addLoadListener(Runnable listener) {
    if (onLoad == null)
      onLoad = new ArrayList();
    onLoad.add(listener);
  }
  
  void loadCurrentRow(int index) {
    // Replaces the scratch map with a new map built from grid row index, so later reads into
    // currentRow go to that new map.
    currentRow = new FieldMap((FieldMap) rows.get(index));
  }
  
  private void setRow(int index, FieldMap newValues) {
    // The subclass hook sees the incoming values first, with an empty keys list. The grid row's
    // map is then updated between BatchUpdate begin and end, and the finally block ends the batch
    // even when assign fails.
    adjustRow(newValues, new ArrayList());
    BatchUpdate.begin();
    try {
      FieldMap currentValues = (FieldMap) rows.get(index);
      currentValues.assign(newValues);
      if (rowCells != null) {
        for (LookupCell cell : (ArrayList<LookupCell>) rowCells.get(index))
          cell.refreshValue();
      }
    } finally {
      BatchUpdate.end();
    }
  }
  
  /**
   * Copies one grid row's values and lookup objects onto another. The single-row scroll handlers
   * use it to shift rows.
   */
  private void copyRowData(int target, int source) {
    BatchUpdate.begin();
    try {
      FieldMap targetValues = (FieldMap) rows.get(target);
      targetValues.assign((FieldMap) rows.get(source));
      if (rowCells != null) {
        ArrayList targetCells = (ArrayList) rowCells.get(target);
        ArrayList sourceCells = (ArrayList) rowCells.get(source);
        for (int i = 0; i < targetCells.size(); i++)
          ((LookupCell) targetCells.get(i)).setObject(((LookupCell) sourceCells.get(i)).getObject());
      }
    } finally {
      BatchUpdate.end();
    }
  }
  
  public void fireLoaded() {
    // currentRow is loaded from the selected row first, so the listeners see that row. They run
    // only when the window holds rows.
    loadSelectedRow();
    if (onLoad != null && hasRows()) {
      for (Runnable r : ((ArrayList<Runnable>) onLoad))
        r.run();
    }
  }
  
  public void fireChanged() {
    if (onChange != null && hasRows()) {
      for (Runnable r : ((ArrayList<Runnable>) onChange))
        r.run();
    }
  }
  
  public void fireRefreshed() {
    // Runs the onClose listeners, and only when the window holds rows.
    if (onClose != null && hasRows()) {
      for (Runnable r : ((ArrayList<Runnable>) onClose))
        r.run();
    }
  }
  
  final void loadSelectedRow() {
    loadCurrentRow(selectedRow);
  }
  
  public void closeQuery() {
    try {
      // Errors are shown rather than thrown, so seekField goes on to load a new window after a
      // failed close.
      runGuarded(cursor::close);
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  public boolean hasRows() {
    return rowCount > 0;
  }
  
  public boolean isCurrentChecked() {
    // True only when the selected cell has focus; resizeRows uses this to decide whether to
    // activate the cell again after a reload.
    if (rowCount > 0)
      return getCell(selectedColumn, selectedRow)
          .isFocused();
    return false;
  }
  
  public void focusCurrent() {
    // Focuses the selected cell, highlights its row and notifies load listeners; with no rows it
    // does nothing.
    if (rowCount > 0) {
      refreshPending = true;
      FormUtils.focusComponent(getCell(selectedColumn, selectedRow).getComponent());
      markSelection();
      fireLoaded();
    }
  }

  /**
   * Difiere el foco y la carga de la columna que resulte activa al momento
   * de la ejecución.
   */
  public void requestFocusLater() {
    scheduleSelect(1);
  }
  
  public void scheduleSelect(int delay) {
    // The delay goes to FormUtils.schedule, and focusCurrent then acts on whatever row and column
    // are selected when it runs.
    FormUtils.schedule(delay, this::focusCurrent);
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    firstButton.setEnabled(enabled);
    prevButton.setEnabled(enabled);
    nextButton.setEnabled(enabled);
    lastButton.setEnabled(enabled);
    // this.enabled is only updated at the end, so these calls still read the previous state. For
    // example, enabling a disabled panel leaves the selected row unhighlighted, because
    // setRowSelected still sees enabled as false. Only rows below rowCount are switched.
    setRowSelected(selectedRow, enabled);
    for (int row = 0; row < rowCount; row++)
      setRowEnabled(row, enabled);
    this.enabled = enabled;
  }
  
  public String getSelectedField() {
    return ((RowSpec) fields.get(selectedColumn)).fieldName;
  }
  
  public FieldMap getCurrentRow() {
    // Returns the grid row's own map, not a copy, or null when the window is empty.
    return rowCount == 0 ? null : (FieldMap) rows.get(selectedRow);
  }
  
  GridCell getCell(int column, int row) {
    // FieldMap positions are 1-based, and the fields in each row map are in the same order as
    // fields, so column i is at position i+1.
    return (GridCell) ((FieldMap) rows.get(row)).holderAt(column + 1);
  }
  
  void setCellColors(JComponent comp, boolean marked) {
    comp.setForeground(marked ? selectionForeground : Color.black);
    // When unmarked, text fields go back to their base background (white for initialFocus columns,
    // set in addRow) and other widgets go to white.
    comp.setBackground(marked ? selectionBackground :
        comp instanceof TextField ? ((TextField) comp).getBaseBackground() : Color.white);
  }
  
  private void setRowSelected(int row, boolean marked) {
    // A row is highlighted only when that is asked for, the panel is enabled and the row holds
    // data.
    if (marked && enabled && row < rowCount)
      marked = true;
    else
      marked = false;
    // Out-of-range rows, such as -1 before anything is selected, are ignored.
    if (row >= 0 && row < windowSize) {
      for (int i = 0; i < fields.size(); i++)
        setCellColors(getCell(i, row).getComponent(), marked);
      if (rowCells != null) {
        for (LookupCell cell : (ArrayList<LookupCell>) rowCells.get(row))
          setCellColors(cell.getComponent(), marked);
      }
    }
  }
  
  final void markSelection() {
    refreshPending = true;
    // The old row is unmarked only when the selection moved, so the same row is never unmarked and
    // then marked again.
    if (previousRow != selectedRow) {
      setRowSelected(previousRow, false);
      previousRow = selectedRow;
    }
    setRowSelected(selectedRow, true);
  }

  /**
   * Fills the window around currentRow's key. row is the grid position where the procedure places
   * that key; column becomes the selected column; activate gives the selected cell the input
   * focus. Checked exceptions thrown inside the task pass through runGuarded to the caller.
   */
  private void loadWindow(int column, int row, boolean activate) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    ArrayList<FieldMap> results = new ArrayList<>();
    runGuarded(() -> {
      try {
        selectedColumn = column;
        selectedRow = 0;
        /* Crear la lista de parámetros del procedimiento. */
        XArray parms = new XArray();
        // Parameter list: the filter values, then currentRow's value for each fieldList entry,
        // with the name cut at its first space.
        if (filterValues != null)
          parms.addAll(filterValues);
        StringTokenizer st = new StringTokenizer(fieldList, ",");
        for (int eot = st.countTokens(); eot > 0; eot--) {
          String field = st.nextToken();
          int sp = field.indexOf(' ');
          if (sp > 0)
            field = field.substring(0, sp);
          parms.add(currentRow.get(field));
        }
        /*
         * Si los últimos parámetros de llave están vacíos, completarlos con la
         * llave ancla.
         */
        if (anchorKey != null) {
          // The anchor is used only when the last anchorKey.size() parameters are all null.
          // Example: [f, 10, null, null] with anchor [5, 7] becomes [f, 10, 5, 7], while [f, 10,
          // 3, null] is left as it is.
          boolean ok = true;
          int top = parms.size();
          int idx = top - anchorKey.size();
          for (; idx < top; idx++)
            if (parms.get(idx) != null) {
              ok = false;
              break;
            }
          if (ok)
            for (idx = top - anchorKey.size(); idx < top; idx++)
              parms.set(idx, anchorKey.get(idx
                  - (top - anchorKey.size())));
        }
        /* Ejecutar el procedimiento. */
        try (PreparedStatement stmt = connection
            .prepareStatement("CALL GET_WINDOW (?,?,?,?,?,?,?,?,?,?,?)")) {
          int idx = 1;
          stmt.setObject(idx++, windowSize);
          stmt.setObject(idx++, row);
          stmt.setObject(idx++, tableNames);
          stmt.setObject(idx++, currentRow.getFieldList());
          stmt.setObject(idx++, whereClause);
          stmt.setObject(idx++, orderBy);
          stmt.setObject(idx++, fieldList);
          stmt.setObject(idx++, keyStart);
          stmt.setObject(idx++, parms);
          stmt.setObject(idx++, anchorKey);
          stmt.setObject(idx++, endKey);
          // Rows are read until windowSize of them have been collected.
          stmt.setFetchSize(windowSize + 1);
          ResultSet rs = stmt.executeQuery();
          ResultSetMetaData md = rs.getMetaData();
          for (int fc = md.getColumnCount(),
              skipEmpty = 0; results.size() < windowSize && rs.next();) {
            // Until the first all-null row, each row read counts toward selectedRow. That marker
            // row is skipped, and later rows are neither checked nor counted. Example: A, B,
            // marker, C, D gives results A, B, C, D and selectedRow 2, so C is selected. With no
            // marker, selectedRow is clamped to the last row further down.
            if (skipEmpty == 0) {
              boolean empty = true;
              for (int i = 1; i <= fc; i++)
                if (rs.getObject(i) != null) {
                  empty = false;
                  break;
                }
              if (empty) {
                skipEmpty = 1;
                continue;
              }
              selectedRow++;
            }
            currentRow.load(rs);
            results.add(new FieldMap(currentRow));
          }
        }
        /* Abrir el cursor de navegación con los mismos parámetros. */
        cursor.open(tableNames, currentRow, keyStart, fieldList,
            whereClause, orderBy, filterValues, anchorKey, endKey);
      } catch (Throwable ex) {
        // Rethrows checked exceptions unchanged through the ThrowingRunnable.
        throw sneakyThrow(ex);
      }
    });
    /* Mostrar el bloque de resultados. */
    boolean healthy = results.size() == windowSize;
    setNavEnabled(healthy);
    setNavEnabledEnd(healthy);
    rowCount = Math.min(results.size(), windowSize);
    if (selectedRow >= rowCount && rowCount > 0)
      selectedRow = rowCount - 1;
    Iterator itt = results.iterator();
    for (int window = 0; window < rowCount; window++) {
      if (enabled)
        setRowEnabled(window, true);
      setRow(window, (FieldMap) itt.next());
    }
    // Grid rows left over after the results are cleared and disabled.
    for (int window = rowCount; window < windowSize; window++)
      setRowEnabled(window, false);
    if (rowCount > 0) {
      if (selectedRow >= 0) {
        if (activate)
          getCell(selectedColumn, selectedRow).activate();
        // currentRow is left holding a copy of the selected row, instead of the last row read.
        currentRow = new FieldMap(results.get(selectedRow));
      }
      if (refreshPending)
        markSelection();
    }
    cellPanel.repaint();
  }

  /**
   * Reads the first windowSize rows from the start of the cursor. The previous-page buttons go
   * off, and next stays on only if a full page came back.
   */
  private void goFirstPage(ActionEvent ev) {
    if (!cursor.isOpen())
      return;
    try {
      LinkedList results = new LinkedList();
      runGuarded(() -> {
        cursor.setPageSize(windowSize);
        cursor.beforeFirst();
        for (; results.size() < windowSize && cursor.next();) {
          cursor.read(currentRow);
          results.add(new FieldMap(currentRow));
        }
      });
      setNavEnabled(false);
      setNavEnabledEnd(results.size() == windowSize);
      Iterator itt = results.iterator();
      rowCount = results.size();
      for (int window = 0; window < rowCount; window++) {
        if (enabled)
          setRowEnabled(window, true);
        setRow(window, (FieldMap) itt.next());
      }
      for (int window = rowCount; window < windowSize; window++)
        setRowEnabled(window, false);
      if (results.size() > 0)
        getCell(selectedColumn, 0)
            .activate();
      markSelection();
      fireLoaded();
      cellPanel.repaint();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /**
   * Pages back so that the new window ends with the old top row. The row being edited is saved
   * first, because loadCurrentRow(0) replaces currentRow.
   */
  private void goPreviousPage(ActionEvent ev) {
    if (!cursor.isOpen())
      return;
    if (rowCount < 1)
      return;
    try {
      saveCurrentRow();
      LinkedList results = new LinkedList();
      runGuarded(() -> {
        /* Tomar la primera fila del bloque como fila actual. */
        loadCurrentRow(0);
        results.add(new FieldMap(currentRow));
        /* Leer obteniendo filas hacia atrás. */
        cursor.setPageSize(windowSize);
        // seekBefore positions the cursor on the row just before the old top row; previous() then
        // steps further back, and each row is put at the front so the list stays in ascending
        // order.
        if (cursor.seekBefore(currentRow)) {
          cursor.read(currentRow);
          results.add(0, new FieldMap(currentRow));
        }
        for (; results.size() < windowSize && cursor.previous();) {
          cursor.read(currentRow);
          results.add(0, new FieldMap(currentRow));
        }
      });
      // Values are read before any padding, so the previous buttons stay on only if the backward
      // read alone filled the window.
      if (results.size() > 1)
        setNavEnabledEnd(true);
      setNavEnabled(results.size() == windowSize);
      if (results.size() <= 1) {
        if (selectedRow != 0)
          getCell(selectedColumn, 0)
              .activate();
      } else {
        // When too few earlier rows exist, old rows 1.. are added after them to keep the window
        // full. Example: window 5 with two earlier rows gives [p2, p1, old0, old1, old2].
        for (int idx2 = 1; idx2 < rowCount; idx2++) {
          if (results.size() >= windowSize)
            break;
          results.add(new FieldMap((FieldMap) rows.get(idx2)));
        }
        Iterator itt = results.iterator();
        for (int idx3 = 0; idx3 < results.size(); idx3++)
          setRow(idx3, (FieldMap) itt.next());
        getCell(selectedColumn, selectedRow).activate();
      }
      fireLoaded();
      cellPanel.repaint();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /**
   * Scrolls the window up by one row. If a row exists before the top row, every row moves down one
   * (the bottom row drops off) and the new row goes into row 0.
   */
  void goPreviousRow(ActionEvent ev) {
    if (!cursor.isOpen())
      return;
    if (rowCount < 1)
      return;
    try {
      MutableValueHolder holder = new MutableValueHolder();
      runGuarded(() -> {
        // lastKey starts as a copy of currentRow so it has the same fields. The cursor fills it
        // with the found row; currentRow itself ends up holding row 0.
        FieldMap lastKey = new FieldMap(currentRow);
        cursor.setPageSize(windowSize);
        loadCurrentRow(0);
        if (cursor.seekBefore(currentRow)) {
          cursor.read(lastKey);
          holder.setObject(lastKey);
        }
      });
      if (holder.getObject() == null)
        setNavEnabled(false);
      else {
        setNavEnabled(true);
        setNavEnabledEnd(true);
      }
      FieldMap row = (FieldMap) holder.getObject();
      if (row != null) {
        // Copies run from the bottom up, so each row is read before it is overwritten.
        for (int idx = rowCount - 1; idx >= 1; idx--)
          copyRowData(idx, idx - 1);
        setRow(0, row);
      }
      if (rowCount > 0)
        getCell(selectedColumn, selectedRow)
            .activate();
      cellPanel.repaint();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /**
   * Scrolls the window down by one row. If a row exists after the last row, every row moves up one
   * (row 0 drops off) and the new row takes the last position.
   */
  void goNextRow(ActionEvent ev) {
    if (!cursor.isOpen())
      return;
    if (rowCount < 1)
      return;
    try {
      MutableValueHolder holder = new MutableValueHolder();
      runGuarded(() -> {
        FieldMap lastKey = new FieldMap(currentRow);
        cursor.setPageSize(windowSize);
        loadCurrentRow(rowCount - 1);
        if (cursor.seekAfter(currentRow)) {
          cursor.read(lastKey);
          holder.setObject(lastKey);
        }
      });
      if (holder.getObject() == null)
        setNavEnabledEnd(false);
      else {
        setNavEnabled(true);
        setNavEnabledEnd(true);
      }
      FieldMap row = (FieldMap) holder.getObject();
      if (row != null) {
        // Copies run from the top down, so each row is read before it is overwritten.
        for (int idx2 = 1; idx2 < rowCount; idx2++)
          copyRowData(idx2 - 1, idx2);
        setRow(rowCount - 1, row);
      }
      if (rowCount > 0)
        getCell(selectedColumn, selectedRow)
            .activate();
      cellPanel.repaint();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /**
   * Pages forward so that the new window starts with the old last row. The row being edited is
   * saved first, because loadCurrentRow replaces currentRow.
   */
  private void goNextPage(ActionEvent ev) {
    if (!cursor.isOpen())
      return;
    if (rowCount < 1)
      return;
    try {
      saveCurrentRow();
      LinkedList results = new LinkedList();
      runGuarded(() -> {
        /* Leer obteniendo filas hacia el final. */
        cursor.setPageSize(windowSize);
        loadCurrentRow(rowCount - 1);
        results.add(new FieldMap(currentRow));
        if (cursor.seekAfter(currentRow)) {
          cursor.read(currentRow);
          results.add(new FieldMap(currentRow));
        }
        for (; results.size() < windowSize && cursor.next();) {
          cursor.read(currentRow);
          results.add(new FieldMap(currentRow));
        }
      });
      if (results.size() > 1)
        setNavEnabled(true);
      setNavEnabledEnd(results.size() == windowSize);
      if (results.size() <= 1) {
        if (selectedRow != rowCount - 1)
          getCell(selectedColumn, rowCount - 1).activate();
      } else {
        // When too few later rows exist, old rows are put in front, from row rowCount-2 upward.
        // Example: window 5 with two later rows gives [old2, old3, old4, n1, n2].
        for (int idx2 = rowCount - 2; idx2 >= 0; idx2--) {
          if (results.size() >= windowSize)
            break;
          results.add(0, new FieldMap((FieldMap) rows.get(idx2)));
        }
        for (int idx3 = 0; idx3 < results.size(); idx3++)
          setRow(idx3, (FieldMap) results.get(idx3));
        getCell(selectedColumn, selectedRow).activate();
      }
      fireLoaded();
      cellPanel.repaint();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /**
   * Reads backward from after the last row, putting each row at the front so the page is in
   * ascending order. It then activates the last data row.
   */
  private void goLastPage(ActionEvent ev) {
    if (!cursor.isOpen())
      return;
    try {
      LinkedList results = new LinkedList();
      runGuarded(() -> {
        cursor.setPageSize(windowSize);
        cursor.afterLast();
        // Rows come back newest first, so each is put at the front of the list.
        for (; results.size() < windowSize && cursor.previous();) {
          cursor.read(currentRow);
          results.add(0, new FieldMap(currentRow));
        }
      });
      setNavEnabledEnd(false);
      setNavEnabled(results.size() == windowSize);
      Iterator itt = results.iterator();
      rowCount = results.size();
      for (int idx2 = 0; idx2 < rowCount; idx2++) {
        if (enabled)
          setRowEnabled(idx2, true);
        setRow(idx2, (FieldMap) itt.next());
      }
      for (int idx3 = results.size(); idx3 < windowSize; idx3++)
        setRowEnabled(idx3, false);
      if (results.size() > 0)
        getCell(selectedColumn, rowCount - 1)
            .activate();
      markSelection();
      fireLoaded();
      cellPanel.repaint();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  private JPanel buildNavigation() {
    firstButton.setToolTipText("Primero    Ctrl+Inicio");
    firstButton.addActionListener(this::goFirstPage);
    prevButton.setToolTipText("Página Anterior    RePág");
    prevButton.addActionListener(this::goPreviousPage);
    nextButton.setToolTipText("Página Siguiente    AvPág");
    nextButton.addActionListener(this::goNextPage);
    lastButton.setToolTipText("Último    Ctrl+Fin");
    lastButton.addActionListener(this::goLastPage);
    // The corner label sits above the first and previous buttons, at the same height as the grid's
    // header row.
    JLabel bevel = new HeightAdjustedLabel(this, AppIcons.CORNER);
    if (AppIcons.CORNER.getIconWidth() % 2 > 0)
      bevel.setBorder(new EmptyBorder(0, 0, 0, 1));
    JToolBar bar1 = new JToolBar(SwingConstants.VERTICAL);
    bar1.setFloatable(false);
    bar1.setBackground(null);
    bar1.setBorderPainted(true);
    bar1.setBorder(null);
    bar1.add(firstButton);
    bar1.add(prevButton);
    JPanel nav1 = new JPanel(new BorderLayout());
    nav1.add(bevel, BorderLayout.NORTH);
    nav1.add(bar1, BorderLayout.CENTER);
    JToolBar bar2 = new JToolBar(SwingConstants.VERTICAL);
    bar2.setFloatable(false);
    bar2.setBackground(null);
    bar2.setBorderPainted(true);
    bar2.setBorder(null);
    bar2.add(nextButton);
    bar2.add(lastButton);
    JPanel navPanel = new JPanel(new BorderLayout());
    navPanel.add(nav1, BorderLayout.NORTH);
    navPanel.add(bar2, BorderLayout.SOUTH);
    if (FormUtils.needsBorderPadding())
      navPanel.setBorder(new CompoundBorder(
          new MatteBorder(1, 0, 1, 1, FormUtils.borderColor),
          new EmptyBorder(0, 1, 0, 0)));
    else
      navPanel.setBorder(new MatteBorder(1, 0, 1, 1, FormUtils.borderColor));
    return navPanel;
  }
  
  /**
   * One header cell per column spec goes in grid row 0. Memo columns (column code 2) get weight
   * 1000, so they take nearly all the extra width.
   */
  private void buildHeaders() {
    GridBagLayout layout = (GridBagLayout) cellPanel.getLayout();
    GridBagConstraints constrs = new GridBagConstraints();
    constrs.gridx = 0;
    constrs.gridy = 0;
    constrs.gridwidth = 1;
    constrs.gridheight = 1;
    constrs.weighty = 0;
    constrs.anchor = GridBagConstraints.CENTER;
    constrs.fill = GridBagConstraints.BOTH;
    for (int idx = 0; idx < columns.size(); idx++) {
      FieldSpec def = (FieldSpec) columns.get(idx);
      constrs.gridx = idx + 1;
      constrs.weightx = def.column == 2 ? 1000 : 1.0;
      JComponent comp;
      // A label with line breaks becomes a stack of centered lines, e.g. "Unit\nPrice" gives two
      // rows; an empty label gives a blank JLabel.
      StringTokenizer st = new StringTokenizer(def.label, "\n");
      int eot = st.countTokens();
      if (eot == 0)
        comp = new JLabel();
      else {
        JPanel panel = new JPanel(new GridLayout(eot, 0));
        comp = panel;
        for (; st.hasMoreElements();)
          panel.add(new JLabel(st.nextToken(), SwingConstants.CENTER));
      }
      // Only top and left edges are drawn; cellPanel's own bottom and right border closes the
      // grid.
      comp.setBorder(new CompoundBorder(
          new MatteBorder(1, 1, 0, 0, FormUtils.borderColor),
          new EmptyBorder(1, 1, 1, 1)));
      layout.setConstraints(comp, constrs);
      cellPanel.add(comp);
    }
  }
  
  /**
   * Appends one grid row at gridy rows.size()+1. Its map is an empty copy of currentRow's
   * structure, and it gets one widget per column spec. Widgets start disabled, out of focus
   * traversal, and text fields start with edit mode off.
   */
  private void addRow() {
    int row = rows.size();
    GridBagLayout layout = (GridBagLayout) cellPanel.getLayout();
    GridBagConstraints constrs = new GridBagConstraints();
    constrs.gridx = 0;
    constrs.gridy = row + 1;
    constrs.gridwidth = 1;
    constrs.gridheight = 1;
    constrs.weighty = 0;
    constrs.anchor = GridBagConstraints.CENTER;
    constrs.fill = GridBagConstraints.BOTH;
    FieldMap record = currentRow.cloneStructure();
    rows.add(record);
    ArrayList rowCells = null;
    if (this.rowCells != null)
      this.rowCells.add(rowCells = new ArrayList());
    int idx2 = 0;
    for (int idx = 0; idx < columns.size(); idx++) {
      FieldSpec def = (FieldSpec) columns.get(idx);
      constrs.weightx = 1.0;
      JComponent comp;
      // def.column picks the widget type; an unknown code raises AssertionError.
      switch (def.column) {
        case 0 :
          comp = new ReducedHeightPanel(this, def.width);
        break;
        case 1 :
          comp = new ReducedHeightTextField(this, def.width);
        break;
        case 2 :
          constrs.weightx = 1000;
        ReducedHeightMemoField field2 = new ReducedHeightMemoField(this, def.width);
        field2.setAutoGrow(false);
        comp = field2;
        break;
        case 3 :
          CheckBox chk = new CheckBox();
        chk.setBorderPainted(true);
        chk.setHorizontalAlignment(SwingConstants.CENTER);
        comp = chk;
        break;
        case 4 :
          comp = new ReducedHeightIndicatorPanel(this);
        break;
        case 5 :
          comp = new ReducedHeightLabelPanel(this);
        break;
        case 6 :
          ReducedHeightWidget widget = new ReducedHeightWidget(this,
              def.width, def.maxLength, def.editable);
        comp = widget;
        break;
        default :
          throw new AssertionError();
      }
      if (comp instanceof TextField) {
        ((TextField) comp)
            .setCursor(FormUtils.cellCursor);
        ((TextField) comp).setEditMode(false);
      }
      if (comp instanceof StateListener) {
        ((StateListener) comp)
            .onSelectionChanged(false);
        ((StateListener) comp)
            .onVisibilityChanged(false);
      }
      comp.setEnabled(false);
      comp.setFocusTraversalKeysEnabled(false);
      constrs.gridx = idx + 1;
      layout.setConstraints(comp, constrs);
      cellPanel.add(comp);
      // idx2 counts only RowSpec columns, so a GridCell's column number matches its index in
      // fields. Lookup columns go into the row's LookupCell list instead.
      if (def instanceof RowSpec) {
        if (((RowSpec) def).initialFocus)
          ((TextField) comp).setBaseBackground(Color.white);
        record.put(((RowSpec) def).fieldName,
            new GridCell(this, idx2++, row,
                (ObjectHolder) comp));
      } else {
        if (!(def instanceof LookupColumnSpec))
          throw new AssertionError();
        rowCells.add(new LookupCell(this, row,
            (ObjectHolder) comp, record,
            ((LookupColumnSpec) def).formatter));
      }
    }
  }
  
  /**
   * May run only once: a second call throws. RowSpec fields are added to currentRow first, so
   * position i+1 matches fields index i, as getCell and seekField assume. Fields from addKeyField
   * follow, then any key field not yet present (indexOf returns 0 when a field is absent). The
   * grid rows are then built.
   */
  public void initialize() {
    if (rows != null)
      throw new IllegalArgumentException();
    FieldMap old = currentRow;
    currentRow = new FieldMap();
    for (Iterator itt = fields.iterator(); itt.hasNext();)
      currentRow.addField(((RowSpec) itt.next()).fieldName);
    for (int field = 1; field <= old.getFieldCount(); field++)
      currentRow.addField(old.getName(field));
    for (String nm : keyFields)
      if (currentRow.indexOf(nm) == 0)
        currentRow.addField(nm);
    buildHeaders();
    rows = new ArrayList();
    for (int row = 0; row < windowSize; row++)
      addRow();
    currentRow.clear();
  }

  public void addKeyField(String field) {
    // Before initialize these are the only fields in currentRow, so setEditColumn counts them.
    // initialize later moves them after the column fields.
    currentRow.addField(field);
  }

  public void addTextColumn(String label, String field, int width, boolean focus) {
    new RowSpec(this, label, field, 0, width, 0, false, focus);
  }

  public void addTextColumn(String label, String field, int width) {
    addTextColumn(label, field, width, false);
  }

  public void addCheckColumn(String label, String field, int width, boolean focus) {
    new RowSpec(this, label, field, 1, width, 0, false, focus);
  }
  
  public void addCheckColumn(String label, String field, int width) {
    addCheckColumn(label, field, width, false);
  }
  
  public void addComputedColumn(String label, int width, Function formatter) {
    // Its cells are LookupCells that receive the row's map and this formatter, and it has no field
    // of its own.
    new LookupColumnSpec(this, label, 1,
        width, 0, formatter);
  }
  
  public void addMemoColumn(String label, String field, int width, boolean focus) {
    new RowSpec(this, label, field, 2, width, 0, false, focus);
  }
  
  public void addMemoColumn(String label, String field, int width) {
    addMemoColumn(label, field, width, false);
  }
  
  public void addIndicatorColumn(String label, String field, boolean focus) {
    new RowSpec(this, label, field, 4, 0, 0, false, focus);
  }
  
  public void addIndicatorColumn(String label, String field) {
    addIndicatorColumn(label, field, false);
  }

  /** A read-only column of the field, shown as text with that header. */
  public void addColumn(String field, String label) {
    new RowSpec(this, field, label, 5, 0, 0, false, false);
  }

  /**
   * The column where input starts; the position counts the key fields (which callers add first)
   * and then the columns.
   */
  public void setEditColumn(int column) {
    // Example: with 2 key fields added, setEditColumn(3) picks columns.get(1) and stores its index
    // in fields. This must run before initialize, while currentRow holds only the key fields.
    selectedColumn = fields.indexOf(columns.get(column - currentRow.getFieldCount()));
  }

  public void addLookupColumn(String label, String field, int width, boolean editable, boolean focus) {
    addLookupColumn(label, field, width, -1, editable, focus);
  }

  public void addLookupColumn(String label, String field, int width, int maxLength, boolean editable, boolean focus) {
    new RowSpec(this, label, field, 6, width, maxLength, editable, focus);
  }

  public void addTable(String table) {
    // Appended with a comma, so getTableName still returns the first table.
    tableNames += "," + table;
  }

  public void addOuterJoin(String fields, String targetFields, String fk) {
    // Example: fields "A.ID, A.SUB", targets "ID, SUB" and fk "LINES L" add ",LINES L" to the
    // tables and "A.ID*=L.ID AND A.SUB*=L.SUB" to the where clause, using the *= outer-join
    // operator.
    String[] masterFields = TextUtils.splitCsv(fields);
    String[] slaveFields = TextUtils.splitCsv(targetFields);
    tableNames += "," + fk;
    String alias = fk.trim();
    int start = alias.indexOf(' ');
    // fk may hold at most one space. With none, both indexes are -1 and the whole fk becomes the
    // qualifier, e.g. "LINES" gives "LINES.".
    if (start != alias.lastIndexOf(' '))
      throw new IllegalArgumentException();
    alias = alias.substring(start + 1) + ".";
    if (masterFields.length != slaveFields.length)
      throw new IllegalArgumentException();
    StringBuilder sb = new StringBuilder();
    sb.append(masterFields[0]);
    sb.append("*=");
    sb.append(alias);
    sb.append(slaveFields[0]);
    for (int idx = 1; idx < masterFields.length; idx++) {
      sb.append(" AND ");
      sb.append(masterFields[idx]);
      sb.append("*=");
      sb.append(alias);
      sb.append(slaveFields[idx]);
    }
    if (whereClause == null)
      whereClause = sb.toString();
    else
      whereClause += " AND " + sb.toString();
  }

  public void addFieldAction(String field, ThrowingRunnable action) {
    // Several actions can be added for one field; they run in the order they were added.
    if (fieldActions == null)
      fieldActions = new HashMap();
    ArrayList handlers = (ArrayList) fieldActions.get(field);
    if (handlers == null)
      fieldActions.put(field, handlers = new ArrayList());
    handlers.add(action);
  }

  final void fireFieldAction() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    if (fieldActions == null)
      return;
    // selectedColumn and selectedRow must point at an existing cell here.
    GridCell cell = getCell(selectedColumn, selectedRow);
    // Actions run only when the selected cell is an enabled text field whose text changed.
    if (!cell.isCellEnabled() || !(cell.component instanceof TextField)
        || !((TextField) cell.component).isChanged())
      return;
    ArrayList handlers = (ArrayList) fieldActions
        .get(getSelectedField());
    if (handlers != null)
      runGuarded(() -> {
        for (ThrowingRunnable action : (ArrayList<ThrowingRunnable>) handlers)
          action.run();
      });
  }
  
  public void setFilterValues(XArray filters) {
    filterValues = filters;
  }

  public void setAnchorRow(FieldMap anchor) {
    if (anchor == null)
      anchorKey = null;
    else {
      anchorKey = new XArray();
      // Example: keyFields [BRANCH, NUM, LINE] with keyStart 1 stores [anchor's NUM, anchor's
      // LINE]. loadWindow uses them for blank trailing key parameters.
      for (int idx = keyStart; idx < keyFields.length; idx++)
        anchorKey.add(anchor.get(keyFields[idx]));
    }
  }
  
  public void setEndRow(FieldMap end) {
    if (end == null)
      endKey = null;
    else {
      endKey = new XArray();
      // Built in the same way as the anchor key; it is passed as the last procedure argument and
      // to cursor.open.
      for (int idx = keyStart; idx < keyFields.length; idx++)
        endKey.add(end.get(keyFields[idx]));
    }
  }
  
  public void reload() {
    // Reloads the window around the selected row's key, keeping the same column and row position.
    seekRow(null, false);
  }
  
  public void goToRow(FieldMap anchor) {
    seekRow(anchor, false);
  }

  /**
   * The column to keep is the selected one or, before any selection, the first column with
   * initialFocus. With neither, AssertionError reaches the caller, since this method does not
   * catch it.
   */
  public void seekRow(FieldMap anchor, boolean refresh) {
    String active = null;
    if (selectedColumn < 0) {
      for (Iterator itt = fields.iterator(); itt.hasNext();) {
        RowSpec c = (RowSpec) itt.next();
        if (c.initialFocus) {
          active = c.fieldName;
          break;
        }
      }
    } else
      active = ((RowSpec) fields.get(selectedColumn)).fieldName;
    if (active == null)
      throw new AssertionError();
    seekField(active, anchor, refresh);
  }

  public void seekField(String field, FieldMap anchor, boolean refresh) {
    try {
      // The grid is built the first time it is needed.
      if (rows == null)
        initialize();
      if (anchor == null) {
        // Without an anchor, the key is taken from the selected row, or is empty when no rows are
        // shown. selectedRow is passed on unchanged, -1 before the first load.
        FieldMap row = getCurrentRow();
        if (row == null)
          currentRow.clear();
        else
          currentRow.assign(row);
      } else {
        // An anchored row is aimed at the middle of the window, e.g. windowSize 9 gives row 4.
        selectedRow = windowSize / 2;
        currentRow.clear();
        currentRow.assign(anchor);
      }
      // Relies on initialize putting RowSpec fields first, so position minus 1 is the index in
      // fields.
      int column = currentRow.indexOf(field) - 1;
      if (column < 0)
        throw new SQLException("Columna actual errónea.");
      // The old cursor is closed before loadWindow opens a new one; a close error is shown and the
      // load goes ahead.
      closeQuery();
      loadWindow(column, selectedRow, refresh);
      // refresh also decides whether loadWindow activates the selected cell.
      if (refresh && hasRows())
        fireLoaded();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /**
   * Copies currentRow into the selected grid row's map.
   */
  final void saveCurrentRow() {
    ((FieldMap) rows.get(selectedRow)).assign(currentRow);
  }

  final void saveChanges() {
    try {
      runGuarded(() -> {
        // This local list of changed field names hides the fields list of column specs, which the
        // loop below reads through this.fields.
        ArrayList fields = currentRow.changedFields((FieldMap) rows
            .get(selectedRow));
        // The cells that only show a value may give it back in another type: they are no change.
        for (Object spec : this.fields)
          if (!((RowSpec) spec).initialFocus)
            fields.remove(((RowSpec) spec).fieldName);
        if (fields.isEmpty())
          return;
        // currentRow is replaced by the grid row, so updateRow writes the grid row's values. If
        // updateRow throws, the transaction is closed without commit and the error is shown.
        // Reloading afterwards makes both maps match, so a second call finds no changes.
        loadSelectedRow();
        try (Transaction tx = new Transaction(connection)) {
          updateRow(getCurrentRow(), fields);
          tx.commit();
        }
        loadSelectedRow();
      });
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  /** What a subclass changes in each row read before it is shown. */
  protected void adjustRow(FieldMap row, ArrayList keys) {
  }

  /**
   * Builds "UPDATE table SET f1=?,f2=? WHERE k1=? AND k2=?" and binds the changed values and then
   * the key values from current. Example: fields [QTY], keyFields [ID] gives "UPDATE ORDERS SET
   * QTY=? WHERE ID=?". fields must not be empty. A statement that matches no row raises an
   * SQLException, and every error is rethrown through sneakyThrow.
   */
  protected void updateRow(FieldMap current, ArrayList fields) {
    try {
      StringBuilder sql = new StringBuilder();
      sql.append("UPDATE ").append(getTableName()).append(" SET ")
          .append(fields.get(0)).append("=?");
      for (int eot = fields.size(), idx = 1; idx < eot; idx++)
        sql.append(",").append(fields.get(idx)).append("=?");
      sql.append(" WHERE ").append(keyFields[0]).append("=?");
      for (int eot = keyFields.length, idx = 1; idx < eot; idx++)
        sql.append(" AND ").append(keyFields[idx]).append("=?");
      try (PreparedStatement stmt = connection
          .prepareStatement(sql.toString())) {
        int idx = 1;
        for (Iterator itt = fields.iterator(); itt.hasNext();)
          stmt.setObject(idx++, current.get((String) itt.next()));
        for (int eot = keyFields.length, idx2 = 0; idx2 < eot; idx2++)
          stmt.setObject(idx++, current.get(keyFields[idx2]));
        if (stmt.executeUpdate() == 0)
          throw new SQLException("No se ha podido actualizar.");
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }
  
  /**
   * Fits the number of grid rows to the panel's height. It first grows the top-level window by any
   * shortfall against the minimum size. It then adds rows while one more fits and removes bottom
   * rows while they overflow, down to 4 rows. After any change it reloads the window to the new
   * size.
   */
  public void resizeRows() {
    try {
      // Nothing is done before two rows have been laid out.
      if (rowHeight() <= 0)
        return;
      boolean modified = false;
      boolean checked = isCurrentChecked();
      Insets insets = getInsets();
      Dimension size = getSize();
      Dimension min = getMinimumSize(), inc = new Dimension(0, 0);
      if (min.width > size.width) {
        inc.width = min.width - size.width;
      }
      if (min.height > size.height) {
        inc.height = min.height - size.height;
      }
      if (inc.width > 0 || inc.height > 0) {
        Component content = FormUtils.topLevelOf((Component) this);
        Dimension minSize = content.getSize();
        minSize.width += inc.width;
        minSize.height += inc.height;
        content.setSize(minSize);
        size.width += inc.width;
        size.height += inc.height;
      }
      int vSpace = size.height - insets.top - insets.bottom;
      int cp = cellPanel.getY();
      int fr = firstRowY();
      // Space used by cellPanel's offset, the border, the header and the current rows.
      int spTotal = cp + 1 + fr + rows.size() * rowHeight();
      setRowSelected(previousRow, false);
      setRowSelected(selectedRow, false);
      int column = selectedColumn;
      int row = selectedRow;
      // currentRow gets the selected row's key so that the reload keeps the same rows.
      if (row != -1)
        loadCurrentRow(row);
      // Example: vSpace 200, header 20, rows 20 high, 5 rows gives spTotal 121; rows are added at
      // 141, 161 and 181, and 201 no longer fits, so 8 rows result.
      for (; vSpace >= spTotal + rowHeight(); modified = true) {
        addRow();
        spTotal += rowHeight();
      }
      // The bottom row is removed while the grid overflows; index 4 is the last one taken, so at
      // least 4 rows remain. Only cell widgets are removed; header cells stay.
      for (int last = rows.size() - 1; last >= 4
          && vSpace < spTotal; last--, modified = true) {
        for (int col = 0; col < fields.size(); col++)
          cellPanel.remove((getCell(col, last))
              .getComponent());
        rows.remove(last);
        if (rowCells != null)
          for (LookupCell cell : (ArrayList<LookupCell>) rowCells
              .remove(last))
            cellPanel.remove(cell.getComponent());
        spTotal -= rowHeight();
      }
      boolean lostPos = false;
      if (modified) {
        windowSize = rows.size();
        // If the selected row no longer exists, the last row takes its place. The cell then gets
        // the focus again after the reload, if it had it before.
        if (row >= windowSize) {
          row = windowSize - 1;
          lostPos = true;
        }
        if (cursor.isOpen() && hasRows()) {
          loadWindow(column, row, checked && !lostPos);
          if (checked && lostPos)
            getCell(column, row).activate();
        }
      } else {
        if (refreshPending)
          setRowSelected(selectedRow, true);
        previousRow = selectedRow;
      }
      revalidate();
    } catch (AssertionError | Exception ex) {
      showError(ex);
    }
  }
  
  private void fitToParent() {
    // How much taller the panel is than it needs to be; negative when it is shorter.
    int sp = getSize().height
        - getPreferredSize().height;
    if (sp == 0)
      return;
    Component comp = this;
    // Walks up the ancestors. A vertical split pane can take up the difference through its
    // divider. A frame, tab pane or maximized internal frame cannot shrink, so rows are fitted
    // instead. A dialog or normal internal frame is shrunk. Other containers are passed over.
    while ((comp = comp.getParent()) != null) {
      if (comp instanceof JSplitPane) {
        JSplitPane split = (JSplitPane) comp;
        if (split.getOrientation() == JSplitPane.VERTICAL_SPLIT) {
          Component comp1 = split.getTopComponent();
          Component comp2 = split.getBottomComponent();
          Component side = SwingUtilities.isDescendingFrom(this, comp1) ? comp1
              : comp2;
          // The side holding this panel gives up no more than its spare height over its preferred
          // size; the divider moves up when that side is the top one.
          int space = side.getSize().height;
          int prefH = side.getPreferredSize().height;
          int delta = sp;
          if (space <= prefH)
            return;
          if (space - delta < prefH)
            delta = space - prefH;
          if (side == comp1)
            delta = -delta;
          int npos = split.getDividerLocation() + delta;
          // The divider is moved and the walk stops only when the new position equals the top
          // component's preferred height; otherwise the walk goes on.
          if (npos == comp1.getPreferredSize().height) {
            split.setDividerLocation(npos);
            return;
          }
        }
      }
      if (comp instanceof JInternalFrame && ((JInternalFrame) comp).isMaximum()
          || comp instanceof JFrame || comp instanceof JTabbedPane) {
        resizeRows();
        return;
      }
      if (!(comp instanceof JDialog) && !(comp instanceof JInternalFrame))
        continue;
      Dimension size = comp.getSize();
      int w = size.width;
      int h = size.height;
      int minH = comp.getPreferredSize().height;
      if (h <= minH)
        return;
      // The shrink stops at the container's preferred height. Example: h 400, preferred 350, sp 80
      // gives sp 50 and a new height of 350. A difference of exactly one row is handled by
      // resizeRows instead of resizing.
      if (h - sp < minH)
        sp = h - minH;
      if (sp == rowHeight())
        resizeRows();
      else
        comp.setSize(w, h - sp);
      return;
    }
  }

  ///////////
  // UTILS //
  ///////////

  private void runGuarded(ThrowingRunnable task) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    // The cursor and database steps of the load, paging, save and field-action methods run through
    // FormUtils.runTask, with this panel as the first argument.
    FormUtils.runTask(this, task);
  }
  
  void showError(Throwable ex) {
    // Handler errors are passed to FormUtils.showError with this panel rather than thrown to the
    // Swing event code.
    FormUtils.showError(this, ex);
  }

  // The current cell's editing state: cells are built with edit mode off, a double click turns it on.
  void openEditor() {
    setCellEditMode(true);
  }

  void stopEditing() {
    setCellEditMode(false);
  }

  private void setCellEditMode(boolean on) {
    // Only for a TextField cell while rows are shown; other widgets have no edit mode.
    if (rowCount > 0 && getCell(selectedColumn, selectedRow).component instanceof TextField)
      ((TextField) getCell(selectedColumn, selectedRow).component).setEditMode(on);
  }

  void scrollToCurrent() {
    if (rowCount > 0) {
      JComponent c = getCell(selectedColumn, selectedRow).getComponent();
      // The rectangle starts at the cell's own origin, so the whole cell is scrolled into view in
      // any enclosing viewport.
      c.scrollRectToVisible(new java.awt.Rectangle(c.getSize()));
    }
  }

  // Relanza cualquier excepción sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the throwable passes unchanged, checked or not. Callers write
    // "throw sneakyThrow(ex)" so that the compiler sees the path ends.
    throw (T) thrown;
  }
  
}
