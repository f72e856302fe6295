package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import lib.util.ConstantValueHolder;

/**
 * Ventana de contactos: sus datos (CONTACTOS) de cualquier tipo, o de un tipo fijo (B, la de
 * bancos), y las pestañas que añade la subclase.
 */
public class TrackingBaseForm extends BaseWindow {

	final Session session;
	/** The contact type of every row (B for banks), or null when the window edits any type. */
	final String fixedType;
	/** The contact form, which the pages of the window follow. */
	protected BaseForm container;

	private final TextField code;
	/** Contact type: C cliente, P proveedor, A acreedor, B banco... */
	private final TextField type = new TextField(1, true);
	private final TextField fiscalName = new TextField(40), tradeName = new TextField(40);
	private final TextField address = new TextField(40), postalCode = new TextField(8, true);
	private final TextField city = new TextField(40), province = new TextField(40);
	private final TextField phone = new TextField(15), email = new TextField(40), iban = new TextField(34);
	private final TextAreaPanel notes = new TextAreaPanel();

	/**
	 * @param build whether the form is made and laid out now; a subclass with pages of its own
	 *            passes false and calls initComponents and setupLayout itself
	 */
	public TrackingBaseForm(AppContext appContext, Session session, boolean build) {
		this(appContext, session, null, build);
	}

	public TrackingBaseForm(AppContext appContext, Session session, String fixedType, boolean build) {
		super(appContext);
		setResizable(true);
		this.session = session;
		this.fixedType = fixedType;
		code = new NumberField(session.getCodeLength());
		if (build) {
			initComponents();
			setupLayout();
		}
	}

	protected void initComponents() {
		container = new BaseForm(this, "CONTACTOS", fixedType == null ? "Contactos" : "Bancos");
		FieldMap f = container.getFieldMap();
		f.bind("TIPO", fixedType == null ? type : new ConstantValueHolder(fixedType));
		f.bind("CODIGO", code);
		f.bind("NOMBREF", fiscalName);
		f.bind("NOMBREC", tradeName);
		f.bind("DOMICILIO", address);
		f.bind("CPOSTAL", postalCode);
		f.bind("POBLACION", city);
		f.bind("PROVINCIA", province);
		f.bind("TELEFONO1", phone);
		f.bind("EMAIL", email);
		f.bind("IBAN", iban);
		f.bind("OBSERV", notes);
		container.setKeyFields("TIPO,CODIGO");
		container.setRequired(fiscalName, "Nombre fiscal");
		if (fixedType != null) {
			// The bank's own row (BANCOS), which the lookups of the banks read, goes with its contact.
			FieldMap bank = new FieldMap();
			bank.bind("CODIGO", code);
			bank.bind("NOMBRE", fiscalName);
			bank.bind("TIPO", new ConstantValueHolder(fixedType));
			container.addDetailTable("CODIGO", bank, "BANCOS");
		}
		if (fixedType == null)
			container.setRequired(type, "Tipo");
	}

	protected void setupLayout() {
		FormPanel2 header = new FormPanel2();
		header.setBorder(new FormBorder());
		if (fixedType == null)
			header.addRow("Tipo:", type);
		header.addRow("Código:", code);
		header.addRow("Nombre fiscal:", fiscalName);
		header.addRow("''  Comercial:", tradeName);
		FormPanel2 general = new FormPanel2();
		general.setBorder(new FormBorder());
		general.addRow("Domicilio:", address);
		general.addRow("Cód. postal:", postalCode);
		general.addRow("Población:", city);
		general.addRow("Provincia:", province);
		general.addRow("Teléfono:", phone);
		general.addRow("E-mail:", email);
		general.addRow("IBAN:", iban);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("General", general);
		addExtraTabs(tabs);
		tabs.addTab("Observ.", notes);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(header, BorderLayout.NORTH);
		panel.add(tabs, BorderLayout.CENTER);
		container.getContentPanel().add(panel);
	}

	/** The tabs that a subclass adds after the general data. */
	protected void addExtraTabs(TabbedPane pane) {
	}
}
