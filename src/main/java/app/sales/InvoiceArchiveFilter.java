/*
 * Collects the criteria for archiving sales invoices: year, series, number range and date range.
 * The value fields are package-visible because InvoiceArchiveJob reads them straight from this
 * panel. The number range is enabled only while both year and series are filled, and each date is
 * checked against the year when it changes. After confirm, execute closes the panel and starts the
 * archive job.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.MutableValueHolder;
import lib.util.ThrowingRunnable;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Panel de selección de facturas.
 */

@SuppressWarnings("serial")
class InvoiceArchiveFilter extends BaseWindow2 {
	
	NumberField yearField = new NumberField(4);
	TextField seriesField = new TextField(2);
	private TextField seriesNameField = new TextField(30);
	TextField numberFromField = new NumberField(6);
	TextField numberToField = new NumberField(6);
	DateField dateFromField = new DateField();
	DateField dateToField = new DateField();
	
	final InvoiceArchiveWindow parent;
	
	InvoiceArchiveFilter(InvoiceArchiveWindow parent) {
		super(parent);
		this.parent = parent;
		setupBindings();
		buildLayout();
	}
	
	private void setupBindings() {
		// Bindings de campos simples
		FieldMap map1 = getFieldMap();
		map1.setValue("ANYO",yearField);
		map1.setValue("SERIE",seriesField);
		map1.setValue("NUMINI",numberFromField);
		map1.setValue("NUMFIN",numberToField);
		map1.setValue("FECHAINI",dateFromField);
		map1.setValue("FECHAFIN",dateToField);
		// Bindings de referencias
		MutableValueHolder format = new MutableValueHolder();
		FieldMap map2 = new FieldMap();
		map2.setValue("CODIGO",seriesField);
		map2.setValue("NOMBRE",seriesNameField);
		map2.setValue("FORMATO",format);
		addCodeLookup("CODIGO",map2,"IVASREP","Serie");
		// Each range end is checked as an existing VENFACTURAS number within the chosen year and
		// series.
		FieldMap map3 = new FieldMap();
		map3.setValue("ANYO",yearField);
		map3.setValue("SERIE",seriesField);
		map3.setValue("NUMERO",numberFromField);
		addReference("NUMERO",map3,"VENFACTURAS");
		FieldMap map4 = new FieldMap();
		map4.setValue("ANYO",yearField);
		map4.setValue("SERIE",seriesField);
		map4.setValue("NUMERO",numberToField);
		addReference("NUMERO",map4,"VENFACTURAS");
		// Otros bindings
		setDefault(yearField,Integer.valueOf(parent.source.getCurrentYear()));
		addChangeAction(dateFromField,() -> {
			validateYear(dateFromField,"Fecha inicio");
		});
		addChangeAction(dateToField,() -> {
			validateYear(dateToField,"Fecha fin");
		});
	}
	
	@SneakyThrows
	private void validateYear(DateField dateField, String label) {
		Integer year = yearField.getInteger();
		XDate date = dateField.getDate();
		if (date != null) {
			if (year == null) {
				// Se omite el chequeo.
			} else if (parent.source.getYear(date) != year.intValue()) {
				// Fecha incorrecta.
				throw new SQLException("No se corresponde con el año: "+label);
			}
		}
	}
	
	private void buildLayout() {
		// Layout del panel
		updateNumberFieldsEnabled();
		ThrowingRunnable updateNumberFields = this::updateNumberFieldsEnabled;
		addChangeAction(yearField,updateNumberFields);
		addChangeAction(seriesField,updateNumberFields);
		FormPanel2 panel = new FormPanel2();
		panel.addRow("Año:",yearField);
		panel.addRow("Serie:",seriesField,seriesNameField);
		panel.addRow("Número inicio:",numberFromField);
		panel.append("  Fin:");
		panel.append(numberToField);
		panel.addRow("Fecha inicio:",dateFromField);
		panel.append("  Fin:");
		panel.append(dateToField);
		getContentPane().add(panel);
	}
	
	private void updateNumberFieldsEnabled() {
		// Clearing the numbers when disabled keeps a stale range from reaching the archive call.
		boolean enabled = yearField.getObject() != null && seriesField.getObject() != null;
		numberFromField.setEnabled(enabled);
		numberToField.setEnabled(enabled);
		if (! enabled) {
			numberFromField.setValue((Object) null);
			numberToField.setValue((Object) null);
		}
	}
	
	@Override
	public void reset() throws
		ValidationException,
		EOFException,
		FileNotFoundException,
		InterruptedIOException,
		UnsupportedEncodingException,
		SocketException
	{
		super.reset();
		// The number range starts disabled after a reset, as when year or series is missing.
		numberFromField.setEnabled(false);
		numberToField.setEnabled(false);
	}
	
	@Override public boolean confirm() {
		return Dialogs.confirm(
			this,
			parent.getCaption(),
			"¿Desea archivar las facturas que cumplan la selección?",
			"Sí","No",
			Dialogs.QUESTION
		);
	}
	
	@Override public void execute() {
		// The panel closes before the job starts; the job reads the field values through
		// parent.filterPanel.
		close();
		new InvoiceArchiveJob(parent);
	}
	
}
