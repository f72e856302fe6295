/*
 * Filter dialog for printing delivery notes: it binds its fields to named filter parameters, adds
 * lookups and existence checks against the sales tables, and validates year and series. It then
 * manages the report's selection of printed notes. When a selection remains, the user is asked
 * whether to clear the notes' print-pending flag. Yes runs markAsPrinted, No drops the selection,
 * and isComplete reports completion only once the selection is empty. The number range is enabled
 * only while both year and series hold values.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import lib.util.MutableValueHolder;
import lombok.SneakyThrows;

class DeliveryNotePrintDialog extends FilterDialog {
	/**
	 * Same object as the report passed to super; supplies the data source, the destination field,
	 * the printer value and the selection of printed notes.
	 */
	final DeliveryNotePrintReport context;
	private TextField yearField;
	private TextField seriesField;
	private TextField seriesNameField;
	private TextField numberFromField;
	private TextField numberToField;
	private TextField customerField;
	private TextField customerNameField;
	private TextField dateFromField;
	private TextField dateToField;
	private CheckBox pendingOnlyCheckBox;
	private CheckBox skipInvoicedCheckBox;
	private ChoiceField outputOptionField;
	private ChoiceField printerField;
	
	DeliveryNotePrintDialog(DeliveryNotePrintReport rep) {
		super(rep);
		context = rep;
		yearField = new NumberField(4);
		seriesField = new TextField(2);
		seriesNameField = new TextField(30);
		numberFromField = new NumberField(6);
		numberToField = new NumberField(6);
		// Customer code width follows the source's configured client code length instead of a
		// fixed size.
		customerField = new NumberField(context.source.clientCodeLength());
		customerNameField = new TextField(40);
		dateFromField = new DateField();
		dateToField = new DateField();
		pendingOnlyCheckBox = new CheckBox("Sólo pendientes de imprimir");
		skipInvoicedCheckBox = new CheckBox("No imprimir albaranes facturados");
		outputOptionField = new ChoiceField(false);
		printerField = context.getDestinationField();
		setPrintable(true);
		
		rep.setDestination("Impresora");
		
		outputOptionField.add("Todo", null);
		outputOptionField.addOption("Originales");
		outputOptionField.addOption("Copias");
		
		// initFields must run before buildLayout, which attaches the year/series change listeners
		// and then disables the number range.
		initFields();
		buildLayout();
	}
	
	private void initFields() {
		FieldMap m = getFilterParams();
		m.bind("ALBPRN", pendingOnlyCheckBox);
		m.bind("PDTFACT", skipInvoicedCheckBox);
		m.bind("ANYO", yearField);
		m.bind("SERIE", seriesField);
		m.bind("NUMINI", numberFromField);
		m.bind("NUMFIN", numberToField);
		m.bind("CLIENTE", customerField);
		m.bind("FECHAINI", dateFromField);
		m.bind("FECHAFIN", dateToField);
		m.bind("OBTENER", outputOptionField);

		// Carries the series' FORMATO from the series lookup into the second lookup, where it
		// becomes the CODIGO key that fills the report's printer value.
		MutableValueHolder format = new MutableValueHolder();
		
		FieldMap m2 = new FieldMap();
		m2.bind("CODIGO", seriesField);
		m2.bind("NOMBRE", seriesNameField);
		m2.bind("FORMATO", format);
		addLookup("CODIGO", m2, "VENSERIES", "Serie");
		
		// The series' format decides the default printer
		m2 = new FieldMap();
		m2.bind("CODIGO", format);
		m2.bind("IMPRESORA", context.getPrinterValue());
		addAutoLookup("CODIGO", m2, "FORVENALB");

		// Each end of the number range is checked for existence in VENALBARANES under the current
		// year and series.
		m2 = new FieldMap();
		m2.bind("ANYO", yearField);
		m2.bind("SERIE", seriesField);
		m2.bind("NUMERO", numberFromField);
		addExistenceCheck("NUMERO", m2, "VENALBARANES");

		m2 = new FieldMap();
		m2.bind("ANYO", yearField);
		m2.bind("SERIE", seriesField);
		m2.bind("NUMERO", numberToField);
		addExistenceCheck("NUMERO", m2, "VENALBARANES");
		
		// Year is required only when "pending only" is off: unchecked with an empty year throws,
		// checked with an empty year passes.
		addValidator(yearField, () -> {
			if (!pendingOnlyCheckBox.isSelected() && yearField.getObject() == null) throw new ValidationException("Año");
		});
		
		// A series without a year is rejected; a year without a series is allowed.
		addValidator(seriesField, () -> {
			if (yearField.getObject() == null && seriesField.getObject() != null) throw new ValidationException("Para indicar una serie es necesario introducir el año.");
		});
		
		BindingHelper.bindCodeName(this, customerField, customerNameField, "CLIENTES", "Cliente");
		
		// Pending-only starts selected, so a fresh dialog may have no year.
		setDefaultValue(pendingOnlyCheckBox, Boolean.valueOf(true));
		
		// Selecting pending-only clears year and the number range; unselecting it with an empty
		// year fills in the session's current year.
		pendingOnlyCheckBox.addItemListener(ev -> {
			if (pendingOnlyCheckBox.isSelected()) {
				yearField.setValue(null);
				numberFromField.setValue(null);
				numberToField.setValue(null);
			} else if (yearField.getObject() == null) {
				yearField.setValue(context.source.getSession().getCurrentYear());
			}
		});
	}
	
	private void buildLayout() {
		updateFieldState(yearField);
		updateFieldState(seriesField);

		// Starts disabled because the listeners from updateFieldState only react to later changes.
		numberFromField.setEnabled(false);
		numberToField.setEnabled(false);
		seriesField.setAutoSkip(false);
		
		FormPanel2 p = new FormPanel2();
		p.addRow("", pendingOnlyCheckBox);
		p.addRow("", skipInvoicedCheckBox);
		p.addRow("Año:", yearField);
		p.addRowPair("Serie:", seriesField, seriesNameField);
		p.addRow("Número inicio:", numberFromField);
		p.addLabel("  Fin:");
		p.addField(numberToField);
		p.addRowPair("Cliente:", customerField, customerNameField);
		p.addRow("Fecha inicio:", dateFromField);
		p.addLabel("  Fin:");
		p.addField(dateToField);
		p.addRow("Obtener:", outputOptionField);
		p.addRow("Destino:", printerField);
		
		getContentPane().add(p);
	}
	
	// Clears the "to print" flag of every printed delivery note
	@SneakyThrows
	private void markAsPrinted() {
		System.out.println("Actualizando...");
		// MULTI_UPDATE gets the collected selection as its only parameter; its literal arguments
		// set IMPRIMIR=FALSE on VENALBARANES rows keyed by ANYO, SERIE, NUMERO.
		try (PreparedStatement st = getConnection().prepareStatement("CALL MULTI_UPDATE ('VENALBARANES','IMPRIMIR=FALSE','ANYO,SERIE,NUMERO',?)")) {
			st.setObject(1, context.collectSelection());
			st.executeUpdate();
			// Commit comes before clearing the selection; if the update or commit throws,
			// SneakyThrows rethrows it and the selection is kept.
			getConnection().commit();
			context.clearSelection();
		}
	}

	@Override public void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// After the base reset the number range is disabled again, as in the initial layout.
		super.reset();
		numberFromField.setEnabled(false);
		numberToField.setEnabled(false);
	}
	
	@Override
	public void confirmAndPrint() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// With nothing selected there is nothing to mark, so the user is only informed.
		if (!context.hasSelection()) {
			Dialogs.showMessage(this, getTitle(), "No se han impreso albaranes pendientes de imprimir.", "Aceptar", Dialogs.INFORMATION);
			return;
		}
	    final String yes = "Sí", no = "No";
	    // Only the first two options act; Cancelar, or any other result, leaves the selection in
	    // place.
	    String res = Dialogs.showOptions(this, getTitle(), "¿Desea que los albaranes impresos ya no estén pendientes de imprimir?", new String[] {yes, no, "Cancelar"}, Dialogs.QUESTION);
	    if (yes.equals(res))
	        runTask(this::markAsPrinted);
	    else if (no.equals(res))
	    	context.clearSelection();
	}
	
	@Override
	public boolean isComplete() {
		// Only a pending selection blocks completion. The user is asked about it, any error
		// including AssertionError is shown, and the selection is checked again. If it is still
		// non-empty, false is returned.
		boolean b = context.hasSelection();
		if (b) {
			try {
				confirmAndPrint();
			} catch (AssertionError | Exception ex) {
				showError(ex);
			}
			b = context.hasSelection();
		}
		return !b;
	}
	
	// Number range is only editable once both year and series are given
	private void updateFieldState(TextField f) {
		// The listener always returns true. Valid when both year and series are non-null; a
		// changed series moves focus to the range start if valid. When invalid, the range is
		// emptied and focus moves to the customer field.
		f.addChangeListener(changed -> {
			boolean valid = yearField.getObject() != null && seriesField.getObject() != null;
			numberFromField.setEnabled(valid);
			numberToField.setEnabled(valid);
			if (valid) {
				if (changed && f == seriesField)
					FormUtils.focus(numberFromField);
			} else {
				numberFromField.setValue(null);
				numberToField.setValue(null);
				if (changed && f == seriesField)
					FormUtils.focus(customerField);
			}
			return true;
		});
	}
}
