/*
 * Collects the criteria for automatic invoicing of delivery notes and jobs: client or client type,
 * cut-off date, signed filter, sales rep, series, route, department, invoice date and time,
 * imputation, and the journal and payment flags. Each criterion is registered in the form's field
 * map under a column-style key, and lookups fill in descriptions and hidden VAT data. Validators
 * reject a series or department whose linked VAT series is not of type 'N'. On execute the user
 * either starts an AutoInvoiceProcess after the window is hidden, or opens the preview report,
 * which receives this same field map.
 */
package app.sales;

import java.sql.SQLException;
import java.util.function.Function;

import lib.util.MutableValueHolder;
import lib.util.XDate;
import lib.util.XTime;

class AutoInvoiceFrame extends BaseWindow2 {

	/**
	 * Owning window; its source supplies the code length for the client and sales rep fields and
	 * the settings that seed the journal and payment flags.
	 */
	final AutoBillingWindow window;

	TextField client;
	private TextField clientDesc;

	TextField clientType;
	private TextField clientTypeDesc;

	TextField route;
	private TextField routeDesc;

	TextField salesRep;
	private TextField salesRepDesc;

	TextField series;
	private TextField seriesDesc;

	/**
	 * Hidden holders that the form never lays out: the series lookup stores the series' IVASERIE
	 * code in seriesVat, and a chained IVASREP reference keyed on that code fills seriesVatType
	 * for the series validator.
	 */
	private MutableValueHolder seriesVat;
	private MutableValueHolder seriesVatType;

	TextField department;
	private TextField departmentDesc;

	/**
	 * Same chain as the series holders, but fed by the department lookup and checked by the
	 * department validator.
	 */
	private MutableValueHolder departmentVat;
	private MutableValueHolder departmentVatType;

	/**
	 * Three states: Sí gives true, No gives false, and no selection leaves the filter open.
	 */
	ChoiceField signedOnly;

	TextField endDate;
	TextField invoiceDate;
	TextField invoiceTime;

	TextField accounting;
	private TextField accountingDesc;

	CheckBox invoiceDeliveryNotes;
	CheckBox invoiceJobs;

	CheckBox recordJournal;
	CheckBox recordPayments;

	/**
	 * Every field is created before initFields and layoutFields run, since both methods register
	 * or place each one.
	 */
	AutoInvoiceFrame(AutoBillingWindow window) {
		super(window);
		this.window = window;

		// Width follows the source's code length so typed codes fit the lookup tables.
		client     = new NumberField(window.source.getCodeLength());
		clientDesc = new TextField(40);

		clientType     = new NumberField(3);
		clientTypeDesc = new TextField(30);

		route = new NumberField(2);
		routeDesc = new TextField(30);

		salesRep     = new NumberField(window.source.getCodeLength());
		salesRepDesc = new TextField(40);

		series     = new TextField(2);
		seriesDesc = new TextField(30);

		seriesVat = new MutableValueHolder();
		seriesVatType = new MutableValueHolder();

		department     = new TextField(2);
		departmentDesc = new TextField(30);

		departmentVat = new MutableValueHolder();
		departmentVatType = new MutableValueHolder();

		signedOnly = new ChoiceField(false);

		endDate     = new DateField();
		invoiceDate = new DateField();
		invoiceTime = new TimeField();

		accounting     = new TextField(4);
		accountingDesc = new TextField(30);

		invoiceDeliveryNotes = new CheckBox("Facturar albaranes");
		invoiceJobs = new CheckBox("Facturar trabajos");

		recordJournal  = new CheckBox("Registrar asientos");
		recordPayments = new CheckBox("Registrar cobros");

		signedOnly.addOption("Sí", true);
		signedOnly.addOption("No",  false);
		// Neither is chosen at first: null invoices signed and unsigned documents alike.
		signedOnly.setSelectedIndex(-1);

		initFields();
		layoutFields();

		// Auto-advance is off because the handler moves focus itself when its argument is true.
		// Client type stays editable only while no client is entered.
		client.setAutoAdvance(false);
		client.setChangeHandler((Function<Boolean, Boolean>) t -> {
			clientType.setEnabled(client.getObject() == null);
			if (t)  client.transferFocus();
			return true;
		});
	}


	/**
	 * The keys put into getFields are the names the preview report receives in execute, so
	 * renaming a key changes what that report sees.
	 */
	private void initFields() {
		FieldMap fields;

		fields = getFields();
		fields.put("CLIENTE", client);
		fields.put("TIPO", clientType);
		fields.put("FECHAFIN", endDate);
		fields.put("FIRMADOS", signedOnly);
		fields.put("REPRESENTANTE", salesRep);
		fields.put("ALBARANES", invoiceDeliveryNotes);
		fields.put("SERIE", series);
		fields.put("RUTA", route);
		fields.put("TRABAJOS", invoiceJobs);
		fields.put("DEPARTAMENTO", department);
		fields.put("FACFECHA", invoiceDate);
		fields.put("HORA", invoiceTime);
		fields.put("IMPUTACION", accounting);
		fields.put("REGASIENTO", recordJournal);
		fields.put("REGCOBROS", recordPayments);

		BindingHelper.bindContactLookup(this, client, clientDesc, "CLIENTES", "Cliente");
		BindingHelper.bindContactLookup(this, salesRep, salesRepDesc, "REPRESENTANTES", "Representantes");

		bindLookup(clientType, clientTypeDesc, "CLIENTEST", "Tipo de cliente");
		bindLookup(route, routeDesc, "CLIRUTAS", "Ruta");

		// The series lookup fills code, name and the hidden VAT series code; the reference bound
		// next reads that code to fetch TIPOFAC.
		fields = new FieldMap();
		fields.put("CODIGO", series);
		fields.put("NOMBRE", seriesDesc);
		fields.put("IVASERIE", seriesVat);

		bindTableLookup("CODIGO", fields, "VENSERIES", "Serie de albarán");

		fields = new FieldMap();
		fields.put("CODIGO", seriesVat);
		fields.put("TIPOFAC", seriesVatType);

		bindReference("CODIGO", fields, "IVASREP");

		fields = new FieldMap();
		fields.put("CODIGO", department);
		fields.put("NOMBRE", departmentDesc);
		fields.put("IVASERIE", departmentVat);

		bindTableLookup("CODIGO", fields, "DEPARTAMENTOS", "Departamento");

		fields = new FieldMap();
		fields.put("CODIGO", departmentVat);
		fields.put("TIPOFAC", departmentVatType);

		bindReference("CODIGO", fields, "IVASREP");

		// The imputation lookup is bound only when accounting is enabled, matching layoutFields,
		// which shows that row only in the same case.
		if (Session.isAccountingEnabled()) {
			bindLookup(accounting, accountingDesc, "IMPUTACIONES", "Imputación");
		}

		setInitial(invoiceDeliveryNotes, true);

		setDefault(invoiceDate, XDate.CURRENT);
		setDefault(invoiceTime, XTime.CURRENT);
		
		Settings settings = window.source.getSettings();

		setInitial(recordJournal, settings.registersEntries());
		setInitial(recordPayments, settings.registersPayments());

		// The VAT series linked to the sales series and to the department must be of type 'N'.
		addValidator(series, () -> {
			Object series  = this.series.getObject();
			Object vatType = seriesVatType.getObject();
			if (series != null && vatType != null && !vatType.equals("N")) {
				throw new SQLException("La serie de IVA de la serie de ventas debe ser de tipo 'normal'.");
			}
		});

		addValidator(department, () -> {
			Object dept    = this.department.getObject();
			Object vatType = departmentVatType.getObject();
			if (dept != null && vatType != null && !vatType.equals("N")) {
				throw new SQLException("La serie de IVA del departamento debe ser de tipo 'normal'.");
			}
		});
	}


	/**
	 * Rows appear top to bottom in call order; addInline puts Firmados on the Hasta fecha line and
	 * Hora on the invoice date line.
	 */
	private void layoutFields() {
		FormPanel2 form = new FormPanel2(FormPanel2.STANDARD);
		form.addRow("Cliente:", client, clientDesc);
		form.addRow("Tipo de cliente:", clientType, clientTypeDesc);
		form.addLine("Hasta fecha:", endDate);
		form.addInline("  Firmados:", signedOnly);
		form.addRow("Representante:", salesRep, salesRepDesc);
		form.addGap(8);
		form.addLine("", invoiceDeliveryNotes);
		form.addRow("Serie de albarán:", series, seriesDesc);
		form.addRow("Ruta de albarán:", route, routeDesc);
		form.addGap(8);
		form.addLine("", invoiceJobs);
		form.addRow("Departamento:", department, departmentDesc);
		form.addGap(8);
		form.addLine("Fecha de facturación:", invoiceDate);
		form.addInline(" Hora:", invoiceTime);
		
		// The imputation row and the journal checkbox are shown only with accounting enabled,
		// while the payments checkbox is always shown.
		if (Session.isAccountingEnabled()) {
			form.addRow("Imputación:", accounting, accountingDesc);
			form.addLine("", recordJournal);
		}
		
		form.addLine("", recordPayments);

		getContentPane().add(form);
	}


	/**
	 * Asks whether to invoice, preview or cancel. Any answer other than the first two does
	 * nothing.
	 */
	@Override
	public void execute() {
		String cmd;
		String invoice = "Facturar";
		String report = "Informe previo";

		cmd = MessageBox.showOptions(this, "Ventas - Facturación automática",
			"Este proceso realiza la facturación automática de todos los" +
			"albaranes y trabajos que cumplan las condiciones indicadas.\n\n" +
			"Es aconsejable realizar un informe previo para asegurarse de que la selección es correcta.\n\n" +
			"Para que sea posible deshacer este proceso será necesario realizar antes " +
			"una copia de seguridad, porque si no, se tendrán que borrar manualmente las facturas generadas.",
			new String[] { invoice, report, "Cancelar" }, MessageBox.WARNING);

		if (invoice.equals(cmd))
		{
			// The window is hidden before the process starts; if the procedure call fails,
			// AutoInvoiceProcess calls showWindow on its window's billing panel.
			hideWindow();
			new AutoInvoiceProcess(window);
		}
		else if (report.equals(cmd))
		{
			// The report receives the field map built in initFields, so the preview applies the
			// same criteria as the real run.
			getApp().showReport("VenFacturasAuto", getFields());
		}
	}

}
