/*
 * Lists FABRICACION rows whose SITUACION is 1, filtered by series, date range and finished-goods
 * warehouse, and finalizes the rows the user selects. The window has two modes, switched by
 * setEditMode. In search mode the filter fields are enabled and the table is empty; in list mode
 * the fields are locked and the table is loaded and enabled. performAction and canClose both use
 * the enabled state of serieField to tell the modes apart, so accept first searches and then
 * finalizes, while close first returns to the filters. Finalizing sends the selected keys and the
 * finalize date to the procedure named by the parent window.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

@SuppressWarnings("serial")
class FinishManufacturingWindow extends BaseWindow2 {

	/**
	 * Only five of these fields are bound to column names in initBindings; the two description
	 * fields are filled through linkDescription from the series and warehouse codes.
	 */
	private TextField	serieField		= new TextField(2);
	private TextField	serieDescField		= new TextField(30);
	private TextField	dateFromField	= new DateField();
	private TextField	dateToField	= new DateField();
	private TextField	warehouseField	= new NumberField(3);
	private TextField	warehouseDescField = new TextField(40);
	private TextField	finalizeDateField	= new DateField();

	/**
	 * Built in initTable and used by initLayout and setEditMode, so it must exist before either
	 * runs.
	 */
	private ColumnSet	fabricationTable;

	final ManufacturingFinishWindow parent;


	FinishManufacturingWindow(ManufacturingFinishWindow parent) {

		super(parent);
		this.parent = parent;
		setResizable(true);
		// initTable must run before initLayout, which adds the table to the window, and before
		// setEditMode(true), which clears it and opens the window in search mode.
		initBindings();
		initTable();
		initLayout();
		setEditMode(true);

	}


	private void initBindings() {

		FieldMap fields = getFields();
		fields.addField("SERIE", serieField);
		fields.addField("FECHAINI", dateFromField);
		fields.addField("FECHAFIN", dateToField);
		fields.addField("ALMENT", warehouseField);
		fields.addField("FINALIZ", finalizeDateField);

		linkDescription(serieField, serieDescField, "FABSERIES", "Serie");
		linkDescription(warehouseField, warehouseDescField, "ALMACENES", "Almacén acabados");
		setDefaultValue(finalizeDateField, XDate.CURRENT);

	}


	private void initTable() {

		fabricationTable = new ColumnSet(9, getConnection(), "FABRICACION", "ANYO,SERIE,NUMERO", 1, true);
		String keyColumns = "SITUACION,ANYO,SERIE,NUMERO";
		fabricationTable.addSortableNumberColumn("ANYO", "Año", 4, keyColumns);
		fabricationTable.addSortableTextColumn("SERIE", "S", 2, keyColumns);
		fabricationTable.addSortableNumberColumn("NUMERO", " Número ", 6, keyColumns);
		fabricationTable.addDateColumn("FECHA", "Fecha");
		// The warehouse code column has an empty header, and the join on ALMACENES aliased as E
		// supplies the name shown in the next column.
		fabricationTable.addNumberColumn("ALMENT", "", 3);
		fabricationTable.addJoin("ALMENT", "CODIGO", "ALMACENES E");
		fabricationTable.addTextColumn("E.NOMBRE", "Almacén de acabados", 30);

		fabricationTable.build();

	}


	private void initLayout() {

		// Mostrar la condiciones de búsqueda.

		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Serie:", serieField, serieDescField);
		panel.addRowWithText("Fecha inicio:", dateFromField, "  Fin:");
		panel.appendField(dateToField);
		panel.addRow("Almacén de acabados:", warehouseField, warehouseDescField);
		panel.addRowWithIcon("Fecha finalización:", finalizeDateField, AppIcons.CALENDAR);
		keepValues(new JComponent[] {finalizeDateField});

		getContentPane().add(panel, "North");
		getContentPane().add(fabricationTable, "Center");

	}


	/**
	 * A close in list mode only returns to search mode and keeps the window open; the window
	 * closes only when the filters are already editable.
	 */
	@Override
	public boolean canClose() {

		// Salir.

		if (serieField.isEnabled()) {
			return true;
		}
		// Volver a a modo edición.
		setEditMode(true);
		return false;

	}


	@Override
	public void performAction() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {

		// Buscar las fabricaciones o finalizar las seleccionadas, según el modo.

		if (serieField.isEnabled()) {
			// Leaving edit mode also loads the table through setEditMode, so one accept runs the
			// search.
			setEditMode(false);
		}
		else {
			finalizeSelected();
		}

	}


	private void setEditMode (boolean editable) {

		// Gestiona el modo edición.

		TextField[] fields = { serieField, dateFromField, dateToField, warehouseField, finalizeDateField};
		for (TextField field : fields) {
			field.setEnabled(editable);
		}

		// The table is always enabled in the opposite state to the filter fields.
		fabricationTable.setEnabled(! editable);

		if (editable) {
			// Clearing on return to edit mode drops the old results and selection until the next
			// search reloads them.
			fabricationTable.clear();
			FormUtils.focus(serieField);
		}
		else {
			loadFabrications();
		}

	}


	private void loadFabrications() {

		// Cargar las fabricaciones según las condiciones dadas.

		FieldMap filter = new FieldMap("SITUACION");
		// This fixed SITUACION filter applies in addition to whatever conditions the user enters.
		filter.setValue("SITUACION", "1");

		String prefix = " AND ";
		StringBuilder builder = new StringBuilder();
		Object serie;
		if ((serie = serieField.getObject()) != null) {
			// Single quotes in the series are doubled so that the value stays inside its SQL
			// literal.
			builder.append(prefix + "SERIE='" + serie.toString().replace("'", "''") + "'");
		}
		Object dateFrom;
		if ((dateFrom = dateFromField.getObject()) != null) {
			builder.append(prefix + "FECHA>='" + dateFrom + "'");
		}
		Object dateTo;
		if ((dateTo = dateToField.getObject()) != null) {
			builder.append(prefix + "FECHA<='" + dateTo + "'");
		}
		Object warehouse;
		if ((warehouse = warehouseField.getObject()) != null) {
			builder.append(prefix + "ALMENT=" + warehouse);
		}
		// Each condition is appended with a leading AND, and substring removes the first one. For
		// example, series A and warehouse 3 build " AND SERIE='A' AND ALMENT=3", which is stored
		// as "SERIE='A' AND ALMENT=3". With no conditions the condition is null.
		fabricationTable.setCondition(builder.length() == 0 ? null : builder.substring(prefix.length()));
		fabricationTable.setFilter(filter);
		fabricationTable.reload();

	}


	private void finalizeSelected() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {

		// Pedir confirmación y en caso afirmativo, finalizar las fabricaciones seleccionadas.

		if (! fabricationTable.hasSelection()) {
			// The exception carries the message out through performAction when nothing is
			// selected.
			throw  new SQLException("No ha seleccionado ninguna fabricación.");
		}
		if (Dialogs.confirm(this, parent.getCaption(), "¿Desea finalizar las fabricaciones seleccionadas?", "Sí", "No", Dialogs.QUESTION)) {
			// After the procedure runs, the list is reloaded with the same conditions so that it
			// reflects the procedure's changes.
			runTask(this::executeFinalize);
			loadFabrications();
		}

	}


	/**
	 * SneakyThrows lets the checked SQLException from JDBC leave a method that takes no throws
	 * clause, as the method reference given to runTask requires.
	 */
	@SneakyThrows
	private void executeFinalize() {

		// Ejecutar el procedimiento que finaliza las fabricaciones.

		ArrayList selected = fabricationTable.getSelectedRows();
		// Each selected row becomes a three-element array holding year, series and number in that
		// order, so the procedure receives a list of order keys.
		XArray rows = new XArray(selected.size());
		for (FieldMap fab: (ArrayList<FieldMap>)selected) {
			XArray row = new XArray(3);
			row.add(fab.getValue("ANYO"));
			row.add(fab.getValue("SERIE"));
			row.add(fab.getValue("NUMERO"));
			rows.add(row);
		}
		
		// The procedure takes the finalize date and the key array, and its name comes from the
		// parent window; try-with-resources closes the statement even when the call fails.
		try (PreparedStatement statement = getConnection().prepareStatement("CALL " + parent.getProcedureName() + " (?,?)")) {
			
			statement.setObject(1, finalizeDateField.getObject());
			statement.setObject(2, rows);
			statement.executeUpdate();
		
		}

	}

}
