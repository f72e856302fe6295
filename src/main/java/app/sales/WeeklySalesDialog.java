/*
 * Collects the weekly sales parameters: a date range, a representative, a client, options and a
 * title. It also shows the owner's client-type, series and department filters on extra tabs. Field
 * keys match what WeeklySalesData and WeeklySalesSection read from params. A validator checks the
 * dates before use. Two listeners keep the zone-manager and no-consumption options from both being
 * checked, and they keep the default title in step with the zone-manager option.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.event.ChangeEvent;

import lib.util.XDate;

class WeeklySalesDialog extends FilterDialog {
	final WeeklySalesByRepresentative owner;
	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	private TextField salesRep;
	private TextField repName;
	private TextField client;
	private TextField clientName;
	private TextField title;
	private CheckBox zoneManagerOnly;
	private CheckBox noConsumoOnly;
	private CheckBox grossAmounts;
	private CheckBox selectionOnly;

	WeeklySalesDialog(WeeklySalesByRepresentative owner) {
		super(owner);
		this.owner = owner;
		// Code fields are sized from the session's code length, the same width used to print
		// client codes.
		salesRep = new NumberField(owner.session.getCodeLength());
		repName = new TextField(40);
		client = new NumberField(owner.session.getCodeLength());
		clientName = new TextField(40);
		title = new TextField(60);
		zoneManagerOnly = new CheckBox("Ventas como jefe de zona");
		noConsumoOnly = new CheckBox("Incluir clientes sin consumo");
		grossAmounts = new CheckBox("Calcular importes brutos");
		selectionOnly = new CheckBox("Incluir selecci\u00f3n en listado");

		setResizable(true);
		bindFields();
		buildLayout();
	}

	private void bindFields() {
		FieldMap fields = getFieldMap();
		fields.bind("FECHAINI", startDate);
		fields.bind("FECHAFIN", endDate);
		fields.bind("REPRESENTANTE", salesRep);
		fields.bind("JEFEZONA", zoneManagerOnly);
		fields.bind("CLIENTE", client);
		fields.bind("SINCONSUMO", noConsumoOnly);
		fields.bind("IMPBRUTOS", grossAmounts);
		fields.bind("TITULO", title);
		fields.bind("SELECCION", selectionOnly);
		// The looked-up names are bound too, so WeeklySalesSection can print them in the selection
		// notes.
		fields.bind("R.NOMBRE", repName);
		fields.bind("C.NOMBRE", clientName);
		BindingHelper.bindLookup(this, salesRep, repName, "REPRESENTANTES", "Representante");
		BindingHelper.bindLookup(this, client, clientName, "CLIENTES", "Cliente");
		setLabel(startDate, "Fecha inicio");
		setLabel(endDate, "Fecha fin");
		setRequired(startDate);
		setRequired(endDate);
		// validateDates runs as an extra check on top of the required-field rules.
		addValidator(this::validateDates);
		setDefault(title, "Ventas semanales por representante");
		setDefault(noConsumoOnly, Boolean.valueOf(true));
		setDefault(selectionOnly, Boolean.valueOf(true));
		// Checking zone manager clears no-consumption. The title switches between the two default
		// texts only when it still holds one of them, so a title the user typed is kept.
		zoneManagerOnly.addChangeListener((ChangeEvent event) -> {
			if (zoneManagerOnly.isSelected()) {
				noConsumoOnly.setSelected(false);
				if ("Ventas semanales por representante".equals(title.getStringValue())) title.setStringValue("Ventas semanales por jefe de zona");
			} else if ("Ventas semanales por jefe de zona".equals(title.getStringValue())) title.setStringValue(
					"Ventas semanales por representante");
		});
		// Clearing zone manager here fires its listener with the box unchecked, which only touches
		// the title. The pair therefore settles with at most one of the two options checked.
		noConsumoOnly.addChangeListener((ChangeEvent event) -> {
			if (noConsumoOnly.isSelected()) zoneManagerOnly.setSelected(false);
		});
	}

	/**
	 * Rejects a range that runs backwards, a range that spans two calendar years, or a range over
	 * the week limit. Each error is raised as a checked SQLException through sneakyThrow.
	 */
	private void validateDates() {
		try {
			XDate date0 = startDate.getDate();
			XDate date1 = endDate.getDate();
			if (date0.compareTo(date1) > 0) throw new SQLException("La fecha de inicio debe ser anterior o igual a la "
					+ "fecha de fin.");
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date0);
			int year0 = cal.get(Calendar.YEAR);
			cal.setTime(date1);
			int year1 = cal.get(Calendar.YEAR);
			// For example, 28 December to 3 January fails because the years differ, even though
			// the range is one week long.
			if (year0 != year1) throw new SQLException("Las fechas de inicio y fin deben ser del mismo a\u00f1o.");
			final int MAX_WEEKS = 23;
			// The 23-week limit is checked only when the output type is anything other than
			// "Excel". weeksBetween is the same count that WeeklySalesSection uses to size its
			// columns.
			if (!"Excel".equals(owner.getOutputType())) if (owner.weeksBetween(date0, date1) > MAX_WEEKS) throw new SQLException(
					"No se puede abarcar m\u00e1s de " + MAX_WEEKS + " semanas en Excel.");
		} catch (Throwable thrown) {
			// Checked exceptions pass through unchanged to the validator's caller.
			throw sneakyThrow(thrown);
		}
	}

	private void buildLayout() {
		FormPanel2 filterPanel = new FormPanel2();
		filterPanel.setBorder(new FormBorder());
		filterPanel.addRow("Fecha inicio:", startDate);
		filterPanel.addInline(" Fin:", endDate);
		filterPanel.addGap(6);
		filterPanel.addPairRow("Representante:", salesRep, repName);
		filterPanel.addRow("", zoneManagerOnly);
		filterPanel.addGap(6);
		filterPanel.addPairRow("Cliente:", client, clientName);
		filterPanel.addGap(6);
		filterPanel.addRow("", noConsumoOnly);
		filterPanel.addRow("", grossAmounts);
		filterPanel.addRow("", selectionOnly);
		filterPanel.addGap(6);
		filterPanel.addRow("Titulo:", title);
		filterPanel.addGap(2);
		filterPanel.addRow("Destino:", owner.getDestinationField(true));
		// Series and departments share one tab, split into equal halves.
		SplitPanel seriesAndDepartmentsPanel = new SplitPanel(false);
		seriesAndDepartmentsPanel.add(owner.seriesFilter, 1);
		seriesAndDepartmentsPanel.add(owner.departmentFilter, 1);
		TabbedPane tabbedPanel = new TabbedPane();
		tabbedPanel.addTab("Datos", filterPanel);
		tabbedPanel.addTab("Clasificaci\u00f3n de clientes", owner.clientTypeFilter);
		tabbedPanel.addTab("Series y departamentos", seriesAndDepartmentsPanel);
		getContentPane().add(tabbedPanel);
	}

	@Override
	public void restoreDefaults() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// The base call resets the bound fields, and the three filters outside the field map are
		// reset one by one.
		super.restoreDefaults();
		owner.clientTypeFilter.restoreDefaults();
		owner.seriesFilter.restoreDefaults();
		owner.departmentFilter.restoreDefaults();
	}

	/**
	 * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown without
	 * being declared. The RuntimeException return type lets callers write throw sneakyThrow(...)
	 * so the compiler sees that the block ends.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
