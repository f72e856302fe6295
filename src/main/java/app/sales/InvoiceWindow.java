package app.sales;

/**
 * Ventana de facturas de venta: la factura, los albaranes y trabajos que factura y sus documentos.
 */
public class InvoiceWindow extends BaseWindow {

	/** Data module and general parameters of the company. */
	final ManagementParams session;
	final Session settings;

	SalesInvoiceForm invoice;
	BaseAccessPanel deliveryNotesPanel;
	BaseAccessPanel jobsPanel;
	/** The "Documentos" tab of the invoice. */
	ActionBar ivaRepTable;

	public InvoiceWindow(AppContext context, ManagementParams params) {
		super(context);
		setResizable(true);
		session = params;
		settings = params.getGeneralParams();
		invoice = new SalesInvoiceForm(this);
		deliveryNotesPanel = documents("VENALBARANES", "Albaranes", "SERIE");
		jobsPanel = documents("TRABAJOS", "Trabajos", "DEPARTAMENTO");
		ivaRepTable = new ActionBar(this, invoice);
		invoice.buildLayout();
	}

	/** A read-only list of the documents of a table that the invoice shown invoices. */
	private BaseAccessPanel documents(String table, String title, String series) {
		BaseAccessPanel list = new BaseAccessPanel(this, table, title);
		list.setInsertAllowed(false);
		list.setDeleteAllowed(false);
		list.setUpdateAllowed(false);
		list.setCopyAllowed(false);
		list.setReadOnly(true);
		FieldMap fields = list.getFields();
		String order = "FACANYO,FACSERIE,FACNUMERO,ANYO," + series + ",NUMERO";
		for (String column : order.split(","))
			fields.addField(column);
		list.setOrder(order);
		list.linkMaster(invoice, "ANYO,SERIE,NUMERO");
		ColumnSet columns = list.getTable();
		columns.addNumberColumn("ANYO", "A\u00f1o", 4, order);
		columns.addTextColumn(series, series.equals("SERIE") ? "S" : "D", 2, order);
		columns.addNumberColumn("NUMERO", "N\u00ba", 6, order);
		columns.addDateColumn("FECHA", "Fecha");
		return list;
	}

	/** Formulario 'Ventas - Facturas'. */
	public static FormDescriptor listing(AppContext context, Session session) {
		String key = "ANYO,SERIE,NUMERO";
		FormDescriptor d = new FormDescriptor(context, "Ventas - Facturas", "VENFACTURAS", key);
		d.addNumberColumn("ANYO", "A\u00f1o", 4, key);
		d.addTextColumn("SERIE", "S", 2, key);
		d.addNumberColumn("NUMERO", "N\u00ba", 6, key);
		d.addNumberColumn("CLIENTE", "", session.getCustomerCodeWidth(), "CLIENTE,ANYO,SERIE,NUMERO");
		d.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		d.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		d.addColumn("X.NOMBREF", "Cliente", 30);
		d.addDateColumn("FECHA", "Fecha");
		return d;
	}
}
