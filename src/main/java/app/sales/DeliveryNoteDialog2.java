/*
 * Dialog that finishes a point-of-sale sale as a delivery note. The constructor creates the
 * fields, wires lookups from the seller, series and client codes to their names and settings, and
 * then lays out two tabs. loadFromParent copies the sale's current values out of the owner's panel
 * each time the dialog opens. save rejects a blocked client, calls the owner's finishing statement
 * with option "A" and reads back the note's year and number. It then optionally opens the note
 * form and queues a silent print on the event thread.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lombok.SneakyThrows;

class DeliveryNoteDialog2 extends ToolPanelDialog {
	private TextField vendorSearch;
	private TextField vendorName;
	private TextField serieCode;
	private TextField serieName;
	/**
	 * Filled by the series lookup and used as the key of the FORVENALB lookup, so choosing a
	 * series also sets the print format and, through it, printerName.
	 */
	private MutableValueHolder formatCode;
	private MutableValueHolder printerName;
	private TextField clientCode;
	private TextField clientName;
	/**
	 * Set by the CLIENTES lookup and by loadFromParent; save reads it through
	 * owner.checkClientBlocked.
	 */
	private MutableValueHolder blockedFlag;
	private MutableValueHolder deliveryValue;
	private MutableValueHolder copiesDelivery;
	private MutableValueHolder copiesInvoice;
	private TextAreaPanel clientNotes;

	private CheckBox recalcButton;
	private CheckBox showButton;
	private CheckBox printButton;
	private TabbedPane tabs;

	final PosWindow owner;

	DeliveryNoteDialog2(PosWindow parent) {
		super(parent.getWindow(), "Finalizar venta - Albarán");
		owner = parent;

		vendorSearch = new NumberField(owner.context.getCodeLength());
		vendorName = new TextField(40);
		serieCode = new TextField(2);
		serieName = new TextField(30);

		formatCode = new MutableValueHolder();
		printerName = new MutableValueHolder();

		clientCode = new NumberField(owner.context.getCodeLength());
		clientName = new TextField(40);
		blockedFlag = new MutableValueHolder();
		deliveryValue = new MutableValueHolder();
		copiesDelivery = new MutableValueHolder();
		copiesInvoice = new MutableValueHolder();
		clientNotes = new TextAreaPanel();

		recalcButton = new CheckBox("Recalcular precios");
		showButton = new CheckBox("Mostrar albarán");
		printButton = new CheckBox("Imprimir albarán");

		tabs = new TabbedPane();

		buildFields();
		buildTabs();
	}

	private void buildFields() {
		BindingHelper.bindLookup(this, vendorSearch, vendorName, "REPRESENTANTES", "Vendedor");

		// One constant holder "C" is shared by the CLIENTES lookup and the CONTACTOS detail
		// lookup, so the contact row is read with the type fixed to C and the current client code.
		ConstantValueHolder tipo = new ConstantValueHolder("C");
		FieldMap args = new FieldMap();
		args.setValue("CODIGO", clientCode);
		args.setValue("TIPO", tipo);
		args.setValue("BLOQUEADO", blockedFlag);
		args.setValue("ALBVALOR", deliveryValue);
		args.setValue("NCOPIASA", copiesDelivery);
		args.setValue("NCOPIASF", copiesInvoice);
		addLookup("CODIGO", args, "CLIENTES", "Cliente");

		FieldMap extra = new FieldMap();
		extra.setValue("TIPO", tipo);
		extra.setValue("CODIGO", clientCode);
		extra.setValue("NOMBREF", clientName);
		extra.setValue("OBSERV", clientNotes);
		// Keyed on the pair TIPO,CODIGO, so the client's name and notes come from the contact row
		// of type C whose code matches clientCode.
		addDetailLookup("TIPO,CODIGO", extra, "CONTACTOS");
		addLinkedTable("CODIGO", extra, "CLIENTES");

		FieldMap vendedorArgs = new FieldMap();
		vendedorArgs.setValue("CODIGO", serieCode);
		vendedorArgs.setValue("NOMBRE", serieName);
		vendedorArgs.setValue("FORMATO", formatCode);
		// This map binds the series code and name; its FORMATO column lands in formatCode, which
		// the FORVENALB lookup below uses as its key.
		addSecondaryLookup("CODIGO", vendedorArgs, "VENSERIES", "Serie");

		FieldMap formatoArgs = new FieldMap();
		formatoArgs.setValue("CODIGO", formatCode);
		formatoArgs.setValue("IMPRESORA", printerName);
		addDetailLookup("CODIGO", formatoArgs, "FORVENALB");

		// Only the three code fields are registered and required; the name fields and the settings
		// holders are filled by the lookups above.
		registerField((ObjectHolder) vendorSearch);
		registerField((ObjectHolder) clientCode);
		registerField((ObjectHolder) serieCode);
		setRequired(vendorSearch, "Vendedor");
		setRequired(serieCode, "Serie");
		setRequired(clientCode, "Cliente");
	}

	private void buildTabs() {
		FormPanel2 datos = new FormPanel2();
		datos.setBorder(new FormBorder());

		datos.addRow("Vendedor:", vendorSearch, vendorName);
		datos.addRow("Serie:", serieCode, serieName);
		datos.addRow("Cliente:", clientCode, clientName);
		datos.addGap(4);
		datos.addWideRow("", recalcButton);
		datos.addWideRow("", showButton);
		datos.addWideRow("", printButton);

		tabs.addTab(" Datos ", datos);
		tabs.addTab("Observaciones cliente", clientNotes);

		contentPanel.add(tabs);
		getContentPane().add(contentPanel);
	}

	@Override
	public void loadFromParent() {
		vendorSearch.setObject(owner.panel.vendedorField.getObject());
		vendorName.setObject(owner.panel.vendedorCodigoField.getObject());
		// The series field is editable only when the panel's xVenSerie flag allows it, but its
		// value comes from the panel either way.
		serieCode.setEnabled(owner.panel.xVenSerie);
		serieCode.setObject(owner.panel.serieVenta);
		serieName.setObject(owner.panel.nombreVendedorSerie);

		formatCode.setObject(owner.panel.forVentaAlbaran);
		printerName.setObject(owner.panel.impresoraAlbaran);

		clientCode.setObject(owner.panel.clienteField.getObject());
		clientName.setObject(owner.panel.clienteNombreField.getObject());
		blockedFlag.setObject(owner.panel.bloqueadoField.getObject());
		deliveryValue.setObject(owner.panel.albaranValoradoField.getObject());
		copiesDelivery.setObject(owner.panel.copiasAlbaranField.getObject());
		copiesInvoice.setObject(owner.panel.copiasFacturaField.getObject());
		clientNotes.setObject(owner.panel.observacionesField.getObject());

		// Recalculation follows the panel's setting and printing starts checked; showButton is not
		// set here, so it keeps its state from the dialog's previous use.
		recalcButton.setObject(owner.panel.recalcular);
		printButton.setSelected(true);

		tabs.setSelectedIndex(0);
		FormUtils.focusLater(2, vendorSearch);
		// Fields are editable only while owner.isCashOpen reports the cash register open.
		setEditMode(owner.isCashOpen());

		// The superclass call comes last, after every field holds the panel's values.
		super.loadFromParent();
	}

	@Override
	@SneakyThrows
	public void save() {
		// Runs first, so a blocked client stops the save with an SQLException before any statement
		// is prepared.
		owner.checkClientBlocked(blockedFlag);

		// These four values go into the finishing call's last parameter in this order: seller,
		// series, client and recalculate flag.
		XArray args = new XArray();
		args.add(vendorSearch.getObject());
		args.add(serieCode.getObject());
		args.add(clientCode.getObject());
		args.add(recalcButton.getObject());

		try (PreparedStatement stm = owner.prepareFinalStatement("A", args)) {
			ResultSet rs = stm.executeQuery();

			// Only the first row is read; its ANYO and NUMERO identify the delivery note for the
			// form and the print.
			rs.next();

			FieldMap activityArgs = new FieldMap("ANYO", "SERIE", "NUMERO", "ALBVALOR", "NUMCOPIAS", "FORMATO");
			activityArgs.setValue("ANYO", rs.getObject("ANYO"));
			// The series comes from the dialog field, not from the result set.
			activityArgs.setValue("SERIE", serieCode.getString());
			activityArgs.setValue("NUMERO", rs.getObject("NUMERO"));

			activityArgs.setValue("ALBVALOR", deliveryValue.getObject());
			activityArgs.setValue("NUMCOPIAS", copiesDelivery.getObject());
			activityArgs.setValue("FORMATO", formatCode.getObject());

			if (showButton.isSelected()) {
				getAppContext().openForm("VENALBARANES", activityArgs);
			}
			// Without printing, save ends here; a form opened above stays open.
			if (!printButton.isSelected()) {
				return;
			}

			// The print is queued on the event thread, so save returns first, and errors inside it
			// go to showError without reaching save's caller.
			EventQueue.invokeLater(() -> {
				ReportBase report = getAppContext().newReport("VenAlbPrn");
				try {
					report.setPrinterLabel("Impresora");
					report.setPrinterName((String) printerName.getObject());
					// Dialog and preview are turned off so the report prints straight to the
					// format's printer. They are turned back on only if print returns normally.
					report.setShowDialog(false);
					report.setShowPreview(false);
					report.print(activityArgs);
					report.setShowDialog(true);
					report.setShowPreview(true);
				} catch (Exception ex) {
					showError(ex);
				}
			});
		}
	}
}
