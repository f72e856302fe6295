/*
 * Filter dialog that collects the date, carrier, format and copy count for printing pickup orders,
 * then asks whether the printed orders should stop being pending. Its fields are registered as
 * query parameters and linked to carrier and format lookups. Preview opens one lazily created
 * PickupOrderWindow that is kept on the owner and reused. On close, canClose checks the owner's
 * pending set. If orders remain, it offers to mark them printed through the owner's markPrinted,
 * run inside execute, or just to forget them, and it refuses to close while any stay pending.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.DefaultChainedValueHolder;
import lib.util.XArray;

public class PickupPrintDialog extends FilterDialog {
	private TextField date;
	private TextField carrierField;
	private TextField carrierNameField;
	private TextField formatField;
	private TextField formatNameField;
	private TextField copiesField;
	final PickupOrdersWindow owner;
	
	PickupPrintDialog(PickupOrdersWindow owner) {
		super(owner);
		this.date = new DateField();
		this.owner = owner;
		// The carrier code field is as wide as the session's configured code length.
		this.carrierField = new NumberField(owner.config.getCodeLength());
		this.carrierNameField = new TextField(40);
		this.formatField = new NumberField(2);
		this.formatNameField = new TextField(40);
		this.copiesField = new NumberField(2);
		owner.usePrinter("Impresora");
		this.owner.setAutoPrint(true);
		populateFields();
		buildLayout();
	}

	private void populateFields() {
		FieldMap pageQueryParams = this.getParams();
		pageQueryParams.put("FECHA", this.date);
		pageQueryParams.put("ATRANSPORTE", this.carrierField);
		pageQueryParams.put("FORMATO", this.formatField);
		pageQueryParams.put("NUMCOPIAS", this.copiesField);
		TransportAgencyWindow.linkAgency(
				this, this.carrierField,
				this.carrierNameField, "Agencia transporte");
		FieldMap agenciasInitFilter = new FieldMap();
		agenciasInitFilter.put("CODIGO", this.carrierField);
		agenciasInitFilter.put("FORATORD", new DefaultChainedValueHolder(this.formatField, null));
		this.addValidation("CODIGO", agenciasInitFilter, "ATRANSPORTES");
		FieldMap formatsInitFilter = new FieldMap();
		formatsInitFilter.put("CODIGO", this.formatField);
		formatsInitFilter.put("NOMBRE", this.formatNameField);
		formatsInitFilter.put("IMPRESORA", this.owner.getPrinterField());
		this.addLookup("CODIGO", formatsInitFilter,
				"FORATORDENES", "Formato");
		this.setDefault(this.copiesField, Integer.valueOf(1));
	}
	
	private void buildLayout() {
		FormPanel2 form = new FormPanel2();
		form.addField("Fecha:", this.date);
		form.addFieldPair("Agencia:", this.carrierField, this.carrierNameField);
		form.addFieldPair("Formato:", this.formatField, this.formatNameField);
		form.addField("N\u00BA copias:", this.copiesField);
		form.addField("Destino:", this.owner.getDestinationField());
		this.getContentPane().add(form);
	}
	
	private void printOrders(XArray ordenes)
			throws ValidationException,
				EOFException, FileNotFoundException,
				InterruptedIOException, UnsupportedEncodingException,
				SocketException {
		System.out.println("Actualizando...");
		this.execute(() -> {
			this.owner.markPrinted(ordenes, getConnection());
		});
		// The pending set is cleared after the update, so the close check sees nothing left.
		this.owner.clearPending();
	}

	@Override
	public void showPreview() {
		if (this.owner.printDialog == null)
			this.owner.printDialog = new PickupOrderWindow(this.owner);
		this.owner.printDialog.open();
	}
	
	private void confirmOrdersPrinted()
				throws ValidationException,
					EOFException, FileNotFoundException,
					InterruptedIOException, UnsupportedEncodingException,
					SocketException {
		if (!this.owner.hasPending()) {
			Dialogs.message(this, this.getTitle(),
					"No se han impreso ordenes pendientes de imprimir.",
					"Aceptar", Dialogs.INFO);
		} else {
			String si, no; String[] opt = {si = "S\u00ED", no = "No", "Cancelar"};
			final String resp;
			resp = Dialogs.choose(this, this.getTitle(),
					"\u00BFDesea que las \u00F3rdenes impresas ya no est\u00E9n pendientes de imprimir?",
					opt, Dialogs.QUESTION);
			// Yes updates the database and clears the set. No only clears the set. Cancel, or
			// dismissing the dialog, leaves the set intact, so closing is refused.
			if (si.equals(resp))
				this.printOrders(this.owner.pendingOrders());
			else if (no.equals(resp))
				this.owner.clearPending();
		}
	}
	
	@Override
	public boolean canClose() {
		boolean pending = this.owner.hasPending();
		if (pending) {
			try {
				confirmOrdersPrinted();
			} catch (AssertionError | Exception e) {
				showError(e);
			}
			pending = this.owner.hasPending();
		}
		return !pending;
	}
}
