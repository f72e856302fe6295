package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.ObjectHolder;

/**
 * Ficha de un tercero (proveedor...): sus datos de contacto (CONTACTOS) y los de su propia tabla
 * (PROVEEDORES...), ligados por el tipo y el código. Each kind of party adds its own fields, tabs
 * and header.
 */
public class PartyEditor extends BaseForm {

	final PartyForm window;
	/** Contact type: the first letter of the party's table. */
	protected final ObjectHolder type;

	protected TextField code;
	protected TextField fiscalName = new TextField(40);
	protected TextField tradeName = new TextField(40);
	protected TextField address = new TextField(40);
	protected TextField postalCode = new TextField(8, true);
	protected TextField city = new TextField(40);
	protected TextField province = new TextField(40);
	protected TextField country = new TextField(40);
	protected TextField phone = new TextField(15);
	protected TextField email = new TextField(40);
	protected NifField taxId = new NifField();
	/** Accounting account of the party; null without accounting. */
	protected TextField account;
	protected CheckBox vat = new CheckBox("IVA");
	protected TextField paymentMethod = new NumberField(2);
	protected TextField paymentMethodName = new TextField(30);
	protected DecimalField pendingPayments = new DecimalField(9, 2);
	protected TextAreaPanel notesArea = new TextAreaPanel();
	protected TabbedPane tabs = new TabbedPane();

	/** Fields of the general panels after which the focus goes on to the fields of the subclass. */
	protected JComponent nextAfterTradeName;
	protected JComponent fieldBeforeVat;
	protected JComponent fieldBeforePortes;
	protected JComponent altFieldBeforePortes;
	protected JComponent lastFieldBeforePortes;

	protected PartyEditor(PartyForm window, boolean build) {
		super(window, window.table, window.table.charAt(0) + window.table.substring(1).toLowerCase());
		this.window = window;
		type = new ConstantValueHolder(window.table.substring(0, 1));
		code = new NumberField(window.session.getCodeLength());
		if (Session.hasAccounting())
			account = new AccountField(window.session);
		nextAfterTradeName = address;
		fieldBeforeVat = taxId;
		fieldBeforePortes = paymentMethod;
		altFieldBeforePortes = paymentMethodName;
		lastFieldBeforePortes = pendingPayments;
		if (build)
			setupFields();
	}

	/** Binds the party's columns and its contact data. */
	protected void setupFields() {
		FieldMap fields = getFieldMap();
		addEditorFields(fields);
		setKeyFields("CODIGO");
		FieldMap contact = new FieldMap();
		contact.bind("TIPO", type);
		contact.bind("CODIGO", code);
		contact.bind("NOMBREF", fiscalName);
		contact.bind("NOMBREC", tradeName);
		contact.bind("DOMICILIO", address);
		contact.bind("CPOSTAL", postalCode);
		contact.bind("POBLACION", city);
		contact.bind("PROVINCIA", province);
		contact.bind("PAIS", country);
		contact.bind("TELEFONO1", phone);
		contact.bind("EMAIL", email);
		contact.bind("DNICIF", taxId);
		contact.bind("OBSERV", notesArea);
		addDetailTable("TIPO,CODIGO", contact, "CONTACTOS");
		setRequired(fiscalName, "Nombre fiscal");
		addNameLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
		setFieldEnabled(pendingPayments, false);
		initExtras();
	}

	/** The parts that a kind of party adds after its fields. */
	protected void initExtras() {
	}

	/** The columns of the party's own table. */
	protected void addEditorFields(FieldMap fields) {
		fields.add("CODIGO", code);
		fields.add("TIPO", type);
		fields.add("IVA", vat);
		fields.add("FORMAPAGO", paymentMethod);
		fields.add("PAGOSPDT", pendingPayments);
		if (account != null)
			fields.add("CONTRAP", account);
	}

	protected void buildLayout() {
		tabs.addTab("General", buildGeneralPanel());
		tabs.addTab("Económico", buildEconomicPanel(false));
		tabs.addTab("Otros", buildOtherPanel());
		tabs.addTab("Observ.", notesArea);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buildHeader(), BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		getContentPanel().add(panel);
	}

	protected JComponent buildHeader() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Código:", code);
		form.addRow("Nombre fiscal:", fiscalName);
		form.addRow("''  Comercial:", tradeName);
		return form;
	}

	protected JComponent buildGeneralPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Domicilio:", address);
		form.addRow("Cód. postal:", postalCode);
		form.addRow("Población:", city);
		form.addRow("Provincia:", province);
		form.addRow("País:", country);
		form.addRow("Teléfono:", phone);
		form.addRow("E-mail:", email);
		form.addRow("NIF:", taxId);
		return form;
	}

	/** @param withCollections whether the collection settings of the party are shown */
	protected JComponent buildEconomicPanel(boolean withCollections) {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("", vat);
		form.addRow("Forma de pago:", paymentMethod, paymentMethodName);
		if (account != null)
			form.addRow("Cuenta:", account);
		return form;
	}

	protected JComponent buildOtherPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Pagos pendientes:", pendingPayments);
		return form;
	}

	/**
	 * Deletes the party with his documents (DOCCONTACTOS), read before his contact row takes them with it, all of it or
	 * nothing, and then their files, as a prospect's go with him (OperatorClientForm).
	 */
	@Override
	public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if (isNewRecord())
			return;
		java.util.List[] files = new java.util.List[1];
		try (BlobFileTable documents = new BlobFileTable()) {
			documents.setConnection(getConnection());
			runTransaction(() -> {
				files[0] = documents.removeMatching("CONTACTOS", "TIPO,CODIGO", getSavedRecord().get("TIPO"), getSavedRecord().get("CODIGO"));
				PartyEditor.super.delete();
			});
			documents.deleteFiles(files[0]);
		}
	}

	/** The key of the party shown, for the windows opened from its menu. */
	protected FieldMap selectedKey() {
		FieldMap key = new FieldMap("CODIGO");
		key.setValue("CODIGO", code.getObject());
		return key;
	}
}
