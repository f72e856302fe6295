/*
 * Collects the filter for the purchase invoice report: a date range, a supplier, the sort order,
 * whether delivery notes are split out and whether the supplier classification selection is
 * printed. Each control is stored under the key the report pages read: FECHAINI, FECHAFIN,
 * PROVEEDOR, DESGLOSAR, ORDEN and SELECCION. A second tab shows the owner's classification list,
 * which onLoad reloads after the base class has loaded.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class SupplierDeliveryDialog extends FilterDialog
{
	private TextField dateFrom = new DateField();
	private TextField dateTo = new DateField();
	private TextField supplierField;
	private TextField supplierLength;
	private CheckBox splitDeliveryNotes;	
	private CheckBox includeSelection; // Incluir seleccion en listado
	private ChoiceField orderSelector;
	
	final PurchaseInvoiceReport owner;
	
	SupplierDeliveryDialog(final PurchaseInvoiceReport report)
	{
		super(report);
		owner = report;
		supplierField = new NumberField(owner.session.getCodeLength());
		supplierLength = new TextField(40);
		splitDeliveryNotes = new CheckBox("Desglosar albaranes");
		includeSelection = new CheckBox("Incluir seleccion en listado");
		orderSelector = new ChoiceField(false);
		setResizable(true);
		// Clearing first leaves exactly these two options.
		orderSelector.clear();
		// Option values are column lists, and VatSummaryPage groups by supplier only when the
		// value starts with PROVEEDOR.
		orderSelector.addOption("Proveedor", "PROVEEDOR,FECHA,NUMERO");
		orderSelector.addOption("Fecha", "FECHA,PROVEEDOR,NUMERO");
		configureFields();
		buildLayout();
	}
	
	private void configureFields()
	{
	    FieldMap map = getParams();
	    map.put("FECHAINI", dateFrom);
	    map.put("FECHAFIN", dateTo);
	    map.put("PROVEEDOR", supplierField);
	    map.put("DESGLOSAR", splitDeliveryNotes);
		map.put("ORDEN", orderSelector);
		map.put("SELECCION", includeSelection);
	    BindingHelper.bindLookup(this, supplierField, supplierLength, "PROVEEDORES", "Proveedor");
		// SELECCION starts checked, so the classification notes print unless the user unticks it.
		setInitialValue(includeSelection, Boolean.TRUE);
	}
	
	private void buildLayout()
	{
		FormPanel2 sel = new FormPanel2();
		sel.setBorder(new FormBorder());
		sel.addRow("Fecha inicio:", dateFrom);
		sel.addLabel(" Fin:");
		sel.addField(dateTo);
		sel.addRowPair("Proveedor:", supplierField, supplierLength);
		sel.addSpacing(4);
		sel.addRow("Ordenación:", orderSelector);
		sel.addRow("", splitDeliveryNotes);
		sel.addRow("", includeSelection);
		sel.addSpacing(4);
		sel.addRow("Destino:", owner.createDestinationField(true));
		TabbedPane tp = new TabbedPane();
		tp.addTab("Datos", sel);
		tp.addTab("Clasificación de proveedores", owner.typeList);
		getContentPane().add(tp);
	}
	
	@Override
	public void onLoad() throws ValidationException, EOFException, 
	FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
	{
		super.onLoad();
		owner.typeList.load();
	}
}
