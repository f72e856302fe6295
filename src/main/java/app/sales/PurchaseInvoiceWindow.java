package app.sales;

import java.math.BigDecimal;

import lib.util.XDate;

/**
 * Ventana de facturas de compra: la factura, sus albaranes y sus documentos.
 */
public class PurchaseInvoiceWindow extends BaseWindow {

	/** General parameters of the company. */
	final Session company;

	PurchaseInvoicePanel invoice;
	DeliveryNoteList summary;
	/** The "Documentos" tab of the invoice. */
	ActionBar ivaGrid;

	public PurchaseInvoiceWindow(AppContext context, Session company) {
		super(context);
		setResizable(true);
		this.company = company;
		invoice = new PurchaseInvoicePanel(this);
		summary = new DeliveryNoteList(this);
		ivaGrid = new ActionBar(this, invoice);
		invoice.buildLayout();
	}

	/** Recalculates the cost prices of the articles of an invoice, asking for its expenses. */
	void updatePrices(Integer supplier, XDate date, String number) {
		CostPriceUpdateDialog dialog = (CostPriceUpdateDialog) getSession().newProcessObject("ComPreciosActualizar");
		dialog.startUpdate("FACTURA", supplier, date, number, null, Numbers.ZERO);
	}

	/**
	 * Shows an invoice that the reception of invoices has just made and, when asked, updates the
	 * prices of its articles with its miscellaneous expenses.
	 */
	void invoiceReceived(Integer supplier, XDate date, String number, BigDecimal expenses,
			boolean costPrices, boolean salePrices, boolean confirm) {
		runTask(() -> invoice.find(supplier, date, number));
		if (costPrices || salePrices) {
			CostPriceUpdateDialog dialog = (CostPriceUpdateDialog) getSession().newProcessObject("ComPreciosActualizar");
			dialog.startUpdateSilently("FACTURA", supplier, date, number, expenses, costPrices, salePrices, confirm);
		}
	}

	/** The name of the file of a printed invoice: its supplier, date and number. */
	static String invoiceFileName(FieldMap invoice) {
		XDate date = (XDate) invoice.get("FECHA");
		return "Factura_" + invoice.get("PROVEEDOR") + "-" + (date == null ? "" : date.toString().replace('/', '-')) + "-"
				+ String.valueOf(invoice.get("NUMERO")).trim().replace('/', '-');
	}

	/** Formulario 'Compras - Facturas'. */
	public static FormDescriptor listing(AppContext context, Session session) {
		String key = "PROVEEDOR,FECHA,NUMERO";
		FormDescriptor d = new FormDescriptor(context, "Compras - Facturas", "COMFACTURAS", key);
		d.addCodeColumn("PROVEEDOR", "", session.getCodeLength(), key);
		d.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
		d.addJoin("P.TIPO,PROVEEDOR", "TIPO,CODIGO", "CONTACTOS X");
		d.addColumn("X.NOMBREF", "Proveedor", 30);
		d.addDateColumn("FECHA", "Fecha", "FECHA,PROVEEDOR,NUMERO");
		d.addTextColumn("NUMERO", "Número", 15, key);
		return d;
	}
}
