/*
 * Lets the user pick pending delivery-note lines and pack them into a bulto: a new one when
 * bultoNumber is null, otherwise the bulto it names. The grid lists VENALBLIN lines joined to
 * PACKING_LIST that still have pending units. Checking a row reaches handleSelection through
 * BultoLinesGrid, which fills the series, bulto count and units fields under the grid. Accept
 * either records the units for the current line or saves every checked line through
 * VENALBPACK_REGISTRAR with the INSERT action. refresh sets the title from bultoNumber and reloads
 * the lines for the list panel's saved record.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.TextUtils;
import lib.util.XArray;
import lombok.SneakyThrows;

class BultoLinesDialog extends BaseDialog {

	private JLabel titleLabel = new JLabel(" ");
	private TextField serieField = new TextField(15);
	private NumberField bultoField = new NumberField(4, false);
	/**
	 * Built in the constructor rather than here because it needs owner.config.
	 */
	private DecimalField unitsField;

	private ColumnSet linesGrid;
	/**
	 * Null while a new bulto is being inserted, otherwise the bulto that articles are added to.
	 * While it is set, setControlsEnabled keeps the bulto count field disabled.
	 */
	Integer bultoNumber;
	final PackingListForm owner;

	BultoLinesDialog(PackingListForm owner) {
		super(owner.getWindow(), "Packing list - Selección Líneas Pendientes");
		this.owner = owner;

		unitsField = new ScaledNumberField(6, owner.config, false);

		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		setResizable(true);
		// The dialog stays open after each accept so several lines can be packed in turn. It
		// closes itself only once the grid has no pending rows left.
		setCloseOnAccept(false);
		buildGrid();
		buildLayout();
		// Display only: the row-change action fills it from ARTSERIE.
		serieField.setEnabled(false);
		unitsField.setEnabled(false);
	}

	private void buildGrid() {
		String tableKeys = "ANYO,SERIE,NUMERO,LINEA";

		// The grid is two rows shorter than the detail grid, with a floor of 7. For example, 12
		// visible rows give 10, and 5 give 7.
		int rows = owner.detailPanel.getGrid().getVisibleRowCount() - 2;
		if (rows < 7) {
			rows = 7;
		}
		linesGrid = new BultoLinesGrid(this, rows, getConnection(), "VENALBLIN", tableKeys, 3, true);

		linesGrid.setEditable(false);
		linesGrid.addKeyColumn("LINEA", " Línea ", 4, tableKeys);
		linesGrid.addTextColumn("ARTICULO", "Artículo", 15);
		linesGrid.addHiddenColumn("ARTSERIE");
		linesGrid.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
		linesGrid.addHiddenColumn("A.NOMBRE");
		linesGrid.addHiddenColumn("NOMBRE");
		// Shows the article master name when the join found one, else the line's own NOMBRE.
		linesGrid.addComputedColumn("Descripción", 40, row -> {
			Object com = row.get("A.NOMBRE");
			return com == null ? row.get("NOMBRE") : com;
		});
		linesGrid.addJoinTable("PACKING_LIST (ANYO,SERIE,NUMERO,LINEA) P");
		ScaledNumberField.addTableColumn(linesGrid, "P.UNIDADES", " Unidades ", 6, owner.config);
		// Only lines with units still pending in PACKING_LIST are listed, so fully packed lines
		// drop out on reload.
		linesGrid.addCondition("P.UNIDADES>0");
		// Working column for the units chosen for a line. It is set when a row is selected, and a
		// non-null value is what the row-change action treats as edit mode.
		linesGrid.addHiddenColumn("#UNIDADES");

		linesGrid.buildColumns();
		// On each row change, the fields show the row's chosen units and are enabled, or are
		// cleared and disabled when the row has none.
		linesGrid.setRowChangeAction(() -> {
			FieldMap line = linesGrid.getCurrentRow();
			boolean editMode = !line.isNull("#UNIDADES");
			if (editMode) {
				fillUnits(line);
			} else {
				unitsField.setValue((Object) null);
			}
			serieField.setValue(line.get("ARTSERIE"));
			setControlsEnabled(editMode);
		});
	}

	private void buildLayout() {
		// Panel superior: título.
		FormPanel2 topPanel = new FormPanel2();
		{
			topPanel.setBorder(new FormBorder());
			topPanel.addLine(titleLabel);
		}
		// Panel inferior: campos de datos.
		FormPanel2 bottomPanel = new FormPanel2(FormPanel2.HORIZONTAL);
		{
			bottomPanel.setBorder(new FormBorder());
			bottomPanel.addLine("Serie:", serieField);
			bottomPanel.append("    Bultos:", bultoField);
			bottomPanel.append(" x ");
			bottomPanel.append("Unidades:", unitsField);
			bottomPanel.append(AppIcons.UNITS);
			setFocusField(unitsField);
		}
		// Panel total.
		JPanel totalPanel = new JPanel(new BorderLayout());
		totalPanel.add(topPanel, BorderLayout.NORTH);
		totalPanel.add(linesGrid, BorderLayout.CENTER);
		totalPanel.add(bottomPanel, BorderLayout.SOUTH);
		getContentPane().add(totalPanel);

		// The size is read before pack so that a size already set is restored afterwards. The
		// minimum width is the packed width, and the minimum height is the grid's minimum plus the
		// room the top and bottom panels take. For example, packed at 600x400 with a 250-high grid
		// whose minimum is 100, the minimum becomes 600x250.
		Dimension dim = getSize();
		pack();
		// Definir dimensiones mínimas.
		Dimension minSize = linesGrid.getMinimumSize();
		minSize.width = getWidth();
		minSize.height += getHeight() - linesGrid.getHeight();
		setMinimumSize(minSize);
		if (dim.width > 0 && dim.height > 0) {
			setSize(dim.width, dim.height);
		}
	}

	@Override
	public boolean canClose() {
		// Closing from the bottom fields while rows remain only sends focus back to the table. A
		// second close from the table really closes.
		if (!linesGrid.hasTableFocus()) {
			if (linesGrid.hasRows()) {
				linesGrid.focusTable();
				return false;
			}
		}
		return true;
	}

	@Override
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		Integer bultos = bultoField.getInteger();
		// With focus in the fields and a bulto count that is empty or 1, accept only settles the
		// units of the current line. An empty units field counts as zero. Zero unchecks the line.
		// Units at or above the pending amount are capped to it: with 10 pending, 12 typed gives
		// 10 and focus moves to the next row. With 4 typed, 4 is kept and focus goes back to the
		// table.
		if (!linesGrid.hasTableFocus() && (bultos == null || bultos.intValue() <= 1)) {
			if (linesGrid.hasRows()) {
				BigDecimal units = readUnits(unitsField);
				FieldMap line = linesGrid.getCurrentRow();
				BigDecimal totalUnits = line.getDecimal("P.UNIDADES");
				if (units.signum() == 0) {
					linesGrid.setCurrentChecked(false);
					linesGrid.focusNextRow();
				} else if (units.compareTo(totalUnits) >= 0) {
					line.set("#UNIDADES", totalUnits);
					linesGrid.focusNextRow();
				} else {
					line.set("#UNIDADES", units);
					linesGrid.focusTable();
				}
			}
		} else {
			// Insertar.
			owner.showPanel(owner.detailPanel);
			// After the base accept, the units field is cleared and the grid reloaded, so packed
			// lines vanish through the P.UNIDADES>0 condition. When nothing is left, closing is
			// queued to run after this call returns.
			super.accept();
			unitsField.setEnabled(false);
			unitsField.setValue((Object) null);
			linesGrid.reload();
			if (linesGrid.hasRows()) {
				linesGrid.focusFirstRow();
			} else {
				EventQueue.invokeLater(this::close);
			}
		}
	}

	@Override
	@SneakyThrows
	public void save() {
		// At least one checked line is required. The SQLException is rethrown unchecked through
		// SneakyThrows.
		ArrayList<FieldMap> list = linesGrid.getCheckedRows();
		if (list.isEmpty()) {
			throw new SQLException("No se ha seleccionado ninguna línea.");
		}
		Integer bultos = bultoField.getInteger();
		// Several bultos are only allowed for a single line, since setControlsEnabled disables the
		// count otherwise. The units are per bulto, so 3 bultos of 4 units make 12, which fails
		// when 10 are pending.
		if (bultos != null && bultos.intValue() > 1) {
			assert list.size() == 1;
			BigDecimal units = unitsField.getDecimal();
			if (units == null) {
				throw new SQLException("No se han indicado las unidades.");
			}
			FieldMap line = list.get(0);
			line.set("#UNIDADES", units);

			BigDecimal maxUnits = line.getDecimal("P.UNIDADES");
			BigDecimal totalUnits = units.multiply(BigDecimal.valueOf(bultos.intValue()));
			if (totalUnits.compareTo(maxUnits) > 0) {
				throw new SQLException("Las " + TextUtils.toDisplayString(totalUnits) + " unidades superan lo pendiente: " + TextUtils.toDisplayString(maxUnits));
			}
		}
		// Each line is sent as [LINEA, ARTICULO, #UNIDADES], in that order.
		XArray jarrLin = new XArray();
		for (FieldMap line : list) {
			XArray jarr = new XArray();
			jarr.add(line.get("LINEA"));
			jarr.add(line.get("ARTICULO"));
			jarr.add(line.get("#UNIDADES"));
			jarrLin.add(jarr);
		}

		FieldMap owner = this.owner.listPanel.getRecord();
		// Header values are the note key, bultoNumber (null for a new bulto), the bulto count (1
		// when empty) and the lines array.
		XArray jarr = new XArray();
		jarr.add(owner.get("ANYO"));
		jarr.add(owner.get("SERIE"));
		jarr.add(owner.get("NUMERO"));
		jarr.add(bultoNumber);
		jarr.add(bultos == null ? Integer.valueOf(1) : bultos);
		jarr.add(jarrLin);

		try (PreparedStatement ps = getConnection().prepareStatement("CALL VENALBPACK_REGISTRAR (?,?)")) {
			ps.setObject(1, "INSERT");
			ps.setObject(2, jarr);
			ResultSet rs = ps.executeQuery();
			// The procedure's result row carries the new totals and bulto, which the list panel
			// applies to its header and bulto grid.
			this.owner.listPanel.applyResult(rs);
		}
	}

	@Override
	public void reset() {
		linesGrid.uncheckAll();
		linesGrid.focusTable();
	}

	@Override
	@SneakyThrows
	public void refresh() {
		// The title tells inserting a new bulto from adding to an existing one. Both fields start
		// disabled and empty until a line is selected.
		if (bultoNumber == null) {
			titleLabel.setText("Inserción de un nuevo bulto.");
		} else {
			titleLabel.setText("Adición de artículos al bulto " + bultoNumber + ".");
		}
		bultoField.setEnabled(false);
		bultoField.setValue((Object) null);
		unitsField.setEnabled(false);
		unitsField.setValue((Object) null);

		linesGrid.clearRows();
		linesGrid.load(owner.listPanel.getSavedRecord());
		// The base refresh runs only when there are pending lines to pick.
		if (linesGrid.hasRows()) {
			linesGrid.focusTable();
			super.refresh();
		}
	}

	/**
	 * Called by the grid on each check change, and returns its answer to the grid. Selecting a
	 * line resets its units to the full pending amount and fills the fields. Focus jumps to units
	 * only when not onlyOne. Deselecting with onlyOne disables the fields and returns true;
	 * otherwise the fields stay enabled, units get focus, and false is returned.
	 */
	boolean handleSelection(FieldMap line, boolean selected, boolean onlyOne) {
		if (selected) {
			resetUnits(line);
			fillUnits(line);
			setControlsEnabled(true);
			if (!onlyOne) {
				FormUtils.focus(unitsField);
			}
			return true;
		}
		if (onlyOne) {
			setControlsEnabled(false);
			return true;
		}
		setControlsEnabled(true);
		FormUtils.focus(unitsField);
		return false;
	}

	private void resetUnits(FieldMap line) {
		line.set("#UNIDADES", line.getDecimal("P.UNIDADES"));
	}

	private void setControlsEnabled(boolean b) {
		ArrayList<FieldMap> list = linesGrid.getCheckedRows();
		int line = linesGrid.getCurrentRow().getInt("LINEA");
		// The bulto count is editable only for a new bulto, and only when no line is checked or
		// the one checked line is the current one.
		bultoField.setEnabled(b && bultoNumber == null && (list.isEmpty() || list.size() == 1 && list.get(0).getInt("LINEA") == line));
		unitsField.setEnabled(b);
		if (!b) {
			bultoField.setValue((Object) null);
			unitsField.setValue((Object) null);
		}
	}

	private void fillUnits(FieldMap line) {
		// Every fill resets the bulto count to 1.
		bultoField.setValue((Object) Integer.valueOf(1));
		unitsField.setValue((Object) line.getDecimal("#UNIDADES"));
	}

	private BigDecimal readUnits(DecimalField unitsField) {
		BigDecimal units = unitsField.getDecimal();
		// An empty field is read as zero.
		return units == null ? Numbers.ZERO : units;
	}
}
