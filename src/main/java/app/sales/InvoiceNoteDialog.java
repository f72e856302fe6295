/*
 * Dialog that finishes a point-of-sale sale as a note with payment. It binds the seller and client
 * codes to lookups and shows the total read-only, next to a discount and an amount to collect that
 * the owner's setupPayment validates and keeps in step. loadFromParent copies the sale's state
 * from the owner's panel. save rejects a blocked client and runs the owner's finishing statement
 * with option "N" as an update. If printing is checked, it then queues the ticket print for the
 * panel's current ticket.
 */
package app.sales;

import java.sql.PreparedStatement;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lombok.SneakyThrows;

class InvoiceNoteDialog extends ToolPanelDialog {
	private TextField vendorSearch;
	private TextField vendorName;
	private TextField clientCode;
	private TextField clientName;
	private MutableValueHolder blockedFlag;
	private TextAreaPanel clientNotes;

	/**
	 * The three amounts are wired by owner.setupPayment: a discount edit recomputes cobroField
	 * from totalField, and cobroField is checked against the total's sign.
	 */
	private DecimalField totalField;
	private DecimalField discountField;
	private DecimalField cobroField;

	private CheckBox printCheck;
	private TextAreaPanel noteObs;
	private TabbedPane tabs;

	final PosWindow owner;

	InvoiceNoteDialog(PosWindow parent) {
		super(parent.getWindow(), "Finalizar venta - Nota");
		owner = parent;

		vendorSearch = new NumberField(owner.context.getCodeLength());
		vendorName = new TextField(40);
		clientCode = new NumberField(owner.context.getCodeLength());
		clientName = new TextField(40);
		blockedFlag = new MutableValueHolder();
		clientNotes = new TextAreaPanel();

		totalField = new DecimalField(8, 2);
		discountField = new DecimalField(4, 2);
		cobroField = new DecimalField(8, 2);
		printCheck = new CheckBox("Imprimir nota");
		noteObs = new TextAreaPanel();

		tabs = new TabbedPane();

		buildFields();
		buildTabs();
	}

	private void buildFields() {
		BindingHelper.bindLookup(this, vendorSearch, vendorName, "REPRESENTANTES", "Vendedor");

		// The constant "C" is shared by both maps, so the CONTACTOS row is looked up with the type
		// fixed and the current client code.
		ConstantValueHolder tipo = new ConstantValueHolder("C");
		FieldMap args = new FieldMap();
		args.setValue("CODIGO", clientCode);
		args.setValue("TIPO", tipo);
		args.setValue("BLOQUEADO", blockedFlag);
		addLookup("CODIGO", args, "CLIENTES", "Cliente");

		FieldMap extra = new FieldMap();
		extra.setValue("TIPO", tipo);
		extra.setValue("CODIGO", clientCode);
		extra.setValue("NOMBREF", clientName);
		extra.setValue("OBSERV", clientNotes);
		addDetailLookup("TIPO,CODIGO", extra, "CONTACTOS");
		addLinkedTable("CODIGO", extra, "CLIENTES");

		// The total is only shown; the amount collected is what save passes on.
		totalField.setEnabled(false);

		registerField((ObjectHolder) vendorSearch);
		registerField((ObjectHolder) clientCode);
		setRequired(vendorSearch, "Vendedor");
		setRequired(clientCode, "Cliente");

		// Runs after all fields exist, so the discount minimum, the cobro validator and the
		// discount change handler are in place before the dialog first opens.
		owner.setupPayment(this, totalField, discountField, cobroField);
	}

	private void buildTabs() {
		FormPanel2 datos = new FormPanel2();
		datos.setBorder(new FormBorder());

		datos.addRow("Vendedor:", vendorSearch, vendorName);
		datos.addRow("Cliente:", clientCode, clientName);
		datos.addWideRow("Total:", totalField);

		datos.addLabel("  Dto:");
		datos.addComponent(discountField);
		datos.addLabel("%");
		datos.addLabel("  Importe cobro:");
		datos.addComponent(cobroField);

		datos.addGap(4);
		datos.addWideRow("", printCheck);

		tabs.addTab(" Datos ", datos);
		tabs.addTab("Observ. nota", noteObs);
		tabs.addTab("Observ. cliente", clientNotes);

		contentPanel.add(tabs);
		getContentPane().add(contentPanel);
	}

	@Override
	public void loadFromParent() {
		vendorSearch.setObject(owner.panel.vendedorField.getObject());
		vendorName.setObject(owner.panel.vendedorCodigoField.getObject());
		clientCode.setObject(owner.panel.clienteField.getObject());
		clientName.setObject(owner.panel.clienteNombreField.getObject());
		blockedFlag.setObject(owner.panel.bloqueadoField.getObject());
		clientNotes.setObject(owner.panel.observacionesField.getObject());

		totalField.setObject(owner.panel.totalField.getObject());
		// Each opening starts with no discount and the full total as the amount to collect; for
		// example, a total of 25.00 gives cobro 25.00.
		discountField.setObject((Object) Numbers.ZERO);
		cobroField.setObject(owner.panel.totalField.getObject());
		printCheck.setSelected(true);
		// The note observations start from the panel's observacionesTicket string, which
		// PosWindow.load assigns.
		noteObs.setObject((Object) owner.panel.observacionesTicket);

		tabs.setSelectedIndex(0);
		FormUtils.focusLater(2, vendorSearch);
		setEditMode(owner.isCashOpen());

		super.loadFromParent();
	}

	@Override
	@SneakyThrows
	public void save() {
		owner.checkClientBlocked(blockedFlag);

		// Seller, client, amount collected and note observations, in this order, form the
		// finishing call's last parameter.
		XArray args = new XArray();
		args.add(vendorSearch.getObject());
		args.add(clientCode.getObject());
		args.add(cobroField.getObject());
		args.add(noteObs.getObject());

		try (PreparedStatement stm = owner.prepareFinalStatement("N", args)) {
			stm.executeUpdate();
		}
		// The ticket number is read from the panel after the update, and printTicket runs the
		// print later on the event thread.
		if (printCheck.isSelected()) {
			Integer id = owner.getTicketSeries();
			owner.printTicket(id, "N");
		}
	}
}
