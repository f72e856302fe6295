package app.sales;

import lib.util.ObjectHolder;

/**
 * Asks for copies and format for one purchase invoice whose key comes from the caller, or is
 * typed in the dialog when the menu opens it.
 */
class PrintOptionsDialog extends BaseDialog2
{
	final PurchaseInvoicePrint owner;
	private TextField copiesField = new NumberField(2);
	private TextField formatField= new NumberField(2);
	private TextField formatNameField = new TextField(40);
	private TextField supplierField = new NumberField(6);
	private TextField supplierNameField = new TextField(40);
	private DateField dateField = new DateField();
	private TextField numberField = new TextField(20);

	PrintOptionsDialog(PurchaseInvoicePrint owner)
	{
		super (owner);
		this.owner = owner;
		setTitle("Compras - Impresión de facturas");
		owner.usePrinter("Impresora");
		buildFields();
		buildLayout();
	}

	private void buildFields()
	{
		FieldMap m = getFields();
		m.bind("PROVEEDOR", supplierField);
		m.bind("FECHA", dateField);
		m.bind("NUMERO", numberField);
		addLookup(supplierField, supplierNameField, "PROVEEDORES", "Proveedor");
		setRequired(supplierField, "Proveedor");
		setRequired(dateField, "Fecha");
		setRequired(numberField, "Número");
		setMinimum(copiesField, 1);
		m.bind("NUMCOPIAS",copiesField);
		m.bind("FORMATO",formatField);
		FieldMap m4 = new FieldMap();
		m4.bind("CODIGO", formatField);
		m4.bind("NOMBRE",formatNameField);
		m4.bind("IMPRESORA",owner.getPrinterField());
		addLookup("CODIGO", m4, "FORCOMFAC", "Formato");
		// Copies default to 0, so printing needs the user to enter a number of copies.
		setDefault(copiesField, 0);
		setDefault(formatField,1);
		// The invoice key and options are kept with the dialog's stored values.
		saveKey("PROVEEDOR");
		saveKey("FECHA");
		saveKey("NUMERO");
		remember((ObjectHolder) copiesField);
		remember((ObjectHolder) formatField);
	}

	private void buildLayout(){
		FormPanel2 dataPanel= new FormPanel2();
		dataPanel.setBorder(new FormBorder());
		dataPanel.addFields("Proveedor:",supplierField,supplierNameField);
		dataPanel.addField("Fecha:",dateField);
		dataPanel.addField("Nº factura:",numberField);
		dataPanel.addField("Nº copias:",copiesField);
		dataPanel.addFields("Formato:",formatField,
				formatNameField);
		dataPanel.addField("Destino:",owner.getDestinationPanel());
		getContentPane().add(dataPanel);
	}

	/** Aceptar prints the invoice with the options. */
	@Override
	public void execute() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException
	{
		owner.print(getFields());
	}

	/**
	 * Copies the invoice key from the caller's fields and opens the dialog for it.
	 */
	void storeHeader(FieldMap fields)
	{
		getFields().put("PROVEEDOR",fields.get("PROVEEDOR"));
		getFields().put("FECHA",fields.get("FECHA"));
		getFields().put("NUMERO",fields.get("NUMERO"));
		super.open();
	}
}
