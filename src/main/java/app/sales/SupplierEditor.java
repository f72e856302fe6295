/*
 * Supplier editor built on PartyEditor. It adds type, carriage type, discounts, financing charges,
 * pending amounts and risk limit, laid out under a header and six tabs. setupFields wires lookups,
 * defaults and a refresh action that recomputes the available risk, and addEditorFields binds the
 * fields to supplier columns. Deleting a supplier also deletes its TARIFASPRO rows. The menu opens
 * two other modules with the selected key.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SupplierEditor extends PartyEditor {
	
	private TextField typeCode = new NumberField(3);
	private TextField portesType = new NumberField(2);
	private TextField portesNotes = new TextField(30);
	private DecimalField commercialDiscount = new DecimalField(4, 2, false);
	private DecimalField specialDiscount = new DecimalField(4, 2, false);
	private DecimalField promptPaymentDiscount = new DecimalField(4, 2, false);
	private DecimalField financingCharges = new DecimalField(4, 2, false);
	private DecimalField pendingService = new DecimalField(9, 2);
	private DecimalField pendingInvoice = new DecimalField(9, 2);
	private DecimalField riskLimit = new DecimalField(9, 2);
	private DecimalField currentRisk = new DecimalField(9, 2);
	/**
	 * Built around currentRisk. The refresh action updates it from the limit and the pending
	 * amounts.
	 */
	private RiskField availableRisk = new RiskField(currentRisk);
	private PopupMenu menu;

	final SupplierForm parent;

	protected SupplierEditor(SupplierForm parent, boolean build) {
		// Passes false so the superclass does not build. This constructor runs setupFields itself
		// only when build is true.
		super(parent, false);
		this.parent = parent;
		setAuditable(true);
		if (build) setupFields();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		// Maps columns of the supplier-type table to editor fields, so choosing a type can fill
		// VAT, payment method, discounts and financing charges.
		FieldMap fields = new FieldMap();
		fields.add("CODIGO", typeCode);
		fields.add("IVA", vat);
		fields.add("FORMAPAGO", paymentMethod);
		fields.add("DTOCOM", commercialDiscount);
		fields.add("DTOESP", specialDiscount);
		fields.add("DTOPPAG", promptPaymentDiscount);
		fields.add("PGASFIN", financingCharges);
		addTypeLookup("CODIGO", fields, "PROVEEDOREST", "Tipo");
		addNameLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
		addNameLookup(portesType, portesNotes, "TPORTES", "Tipo portes");
		// New suppliers start with type 1, and a type is required.
		setDefault(typeCode, Integer.valueOf(1));
		setRequired(typeCode);
		setFieldName(commercialDiscount, "Descuento comercial");
		setFieldName(specialDiscount, "Descuento especial");
		setFieldName(promptPaymentDiscount, "Descuento pronto pago");
		setFieldName(financingCharges, "Gastos financieros");
		// Pending service and pending invoice default to zero and are read-only here.
		setDefault(pendingService, Numbers.ZERO);
		setDefault(pendingInvoice, Numbers.ZERO);
		setFieldEnabled(pendingService, false);
		setFieldEnabled(pendingInvoice, false);
		addRefreshAction(() -> {
			// Recomputed on every refresh from the risk limit, pending payments, pending service
			// and pending invoice.
			availableRisk.update(riskLimit, pendingPayments, pendingService, pendingInvoice);
		});
	}

	@Override
	protected void initExtras() {
	}

	/** A supplier deleted takes his prices (TARIFASPRO): the next supplier of his code is proposed none of them. */
	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The code is read before super.delete runs. A new record yields null, so nothing is
		// removed from TARIFASPRO.
		Object supplier = isNewRecord() ? null : getSavedRecord().get("CODIGO");
		super.delete();
		if (supplier != null)
			try (PreparedStatement st = getConnection().prepareStatement("DELETE FROM TARIFASPRO WHERE PROVEEDOR=?")) {
				st.setObject(1, supplier);
				st.executeUpdate();
			}
	}

	@Override
	protected void addEditorFields(FieldMap fields) {
		super.addEditorFields(fields);
		// The type code is stored in TIPOG, while the type lookup matches it on CODIGO.
		fields.add("TIPOG", typeCode);
		fields.add("DTOCOM", commercialDiscount);
		fields.add("DTOESP", specialDiscount);
		fields.add("DTOPPAG", promptPaymentDiscount);
		fields.add("TPORTES", portesType);
		fields.add("PGASFIN", financingCharges);
		fields.add("PDTSERV", pendingService);
		fields.add("PDTFACT", pendingInvoice);
		fields.add("RLIMITE", riskLimit);
	}

	@Override
	protected void buildLayout() {
		tabs.addTab("General", buildGeneralPanel());
		tabs.addTab("Económico", buildEconomicPanel(false));
		tabs.addTab("Otros", buildOtherPanel());
		tabs.addTab("Gestión", buildSettingsPanel());
		// parent.listHelper must already be set when this runs, or getPanel would be called on
		// null.
		tabs.addTab("Seguim.", parent.listHelper.getPanel());
		tabs.addTab("Observ.", notesArea);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildHeader(), BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		getContentPanel().add(panel);
		// These links keep tab order flowing into the VAT and carriage-type fields placed on other
		// panels.
		FormUtils.linkFocus(fieldBeforeVat, new JComponent[]{vat});
		FormUtils.chainFocus(fieldBeforePortes, altFieldBeforePortes, portesType);
		FormUtils.linkFocus(lastFieldBeforePortes, new JComponent[]{portesType});
	}
	
	@Override
	protected JComponent buildHeader() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Código:", code, "  Tipo:");
		FormUtils.linkFocus(code, new JComponent[]{fiscalName});
		form.addField(typeCode);
		// The account field appears only when it exists and the session has accounting.
		if (account != null && Session.hasAccounting()) {
			form.addLabel("  Cuenta:");
			form.addField(account);		
		}
		form.addRow("Nombre fiscal:", fiscalName);
		form.addRow("''  Comercial:", tradeName);
		FormUtils.linkFocus(tradeName, new JComponent[]{nextAfterTradeName});
		return form;
	}
	
	protected JComponent buildSettingsPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addLabel("Tipo de portes:", FormPanel2.LABEL_STYLE);
		form.addField(portesType, 3);
		form.addField(portesNotes);
		form.newLine();
		form.addGap(8);
		form.addPair("Pagos pdtes:", pendingPayments);
		form.addRow("   Riesgo actual:", currentRisk);
		form.addPair("Pdte. servir:", pendingService);
		form.addRow("   Riesgo límite:", riskLimit);
		form.addPair("Pdte. facturar:", pendingInvoice);
		form.addRow("   R. disponible:", availableRisk);
		FormPanel2 form1 = new FormPanel2();
		form1.setBorder(new FormBorder());
		form1.addRow("Descuento comercial:", commercialDiscount, "%");
		form1.addRow("Descuento especial:", specialDiscount, "%");
		form1.addRow("Descuento por pronto pago:", promptPaymentDiscount, "%");
		form1.addGap(8);
		form1.addRow("Gastos financieros:", financingCharges, "%");
		// Financing charges get a lock icon and are marked restricted through the parent form.
		form1.addIcon(AppIcons.LOCK);
		form1.addGap(8);
		parent.markRestricted(new JComponent[]{financingCharges});
		SplitPanel split = new SplitPanel(true);
		split.add(form);
		split.add(form1, 1);
		return split;
	}
	
	@Override
	public void showMenu() {
		// The menu does nothing while a record is being edited or inserted.
		if (isEditing() || isInserting()) return;
		String consultation = "Consulta de proveedores";
		String tariffs = "Tarifas de artículos por proveedor";
		if (menu == null) {
			menu = new PopupMenu(getApp(), "Proveedores - Menú");
			menu.addItem(consultation);
			menu.addItem(tariffs);
		}
		Object selected = menu.popup();
		// The chosen item is matched by its label and the module opens with the selected
		// supplier's key. Cancelling returns null, which matches neither item.
		if (consultation.equals(selected))
			getApp().openModule("ProveedoresConsulta", selectedKey());
		else if (tariffs.equals(selected))
			getApp().openModule("ProTarifas", selectedKey());
	}

}
