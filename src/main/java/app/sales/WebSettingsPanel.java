/*
 * Settings dialog for the PARWEB record that configures the web shop. It covers the site title and
 * header logo, outgoing mail, defaults for customers who sign up, order series and warehouse,
 * shipping charges, virtual POS data and page texts. The constructor fills the two choice lists,
 * binds controls to PARWEB columns with lookups, defaults and required rules, and then lays them
 * out in nested tabs. sendTestMail hands only the mail settings to a MailTest process, and save
 * stamps LASTMOD before the inherited save runs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;

class WebSettingsPanel extends BaseConfigDialog {

	/**
	 * Holds the LOGOTIPOS code of the header logo; it is bound both to PARWEB.LOGOTIPO and to
	 * LOGOTIPOS.CODIGO in the list binding, which ties logoName and logoPreview to the chosen
	 * logo.
	 */
	private TextField		logoHeaderField = new NumberField(2);
	private TextField		logoName = new TextField(40);
	private PhotoField		logoPreview = new PhotoField(0,150);
	private TextField 		linkName = new TextField(20);
	private TextField 		webTitle = new TextField(40);
	private TextField 		logoHeight = new NumberField(3); // 999 pixels
	/**
	 * Colours are kept as the int returned by Color.getRGB(), alpha included, so the white default
	 * is stored as -1 and the black one as -16777216.
	 */
	private AmountField 	backgroundColor = new AmountField();
	private AmountField 	foregroundColor = new AmountField();
	private TextField 		senderEmail = new EmailField(this,"e-mail remitente");
	private TextField 		bccEmail = new EmailField(this,"e-mail CCO");
	private TextField 		smtpServer = new TextField(40);
	private TextField 		smtpPort = new NumberField(5);
	private TextField 		mailUser = new TextField(40);
	private PasswordField 	mailPassword = new PasswordField(40);
	private ChoiceField 	mailSecurity = new ChoiceField(false);
	private CheckBox		verifyCertificate = new CheckBox("Verificar certificado");
	private TextField		clientType = new NumberField(3); // 999
	private TextField		clientTypeDescription = new TextField(30);
	private TextField		orderSeries = new TextField(2);
	private TextField		orderSeriesDescription = new TextField(30);
	private TextField		warehouse = new NumberField(3);
	private TextField		warehouseDescription = new TextField(40);
	private CheckBox 		pricesWithVat = new CheckBox("Precios con IVA incluido");
	private ChoiceField 	webPurchaseConfirm = new ChoiceField(false);
	private CheckBox 		storeOpen = new CheckBox("Tienda abierta");
	private CheckBox		allowSignup = new CheckBox("Permitir a los clientes darse de alta");
	private CheckBox		showPublicPrices = new CheckBox("Mostrar precios de venta al público (no clientes)");
	private CheckBox		cartWithoutUser = new CheckBox("Gestionar el carrito sin un usuario conectado");
	private CheckBox 		stockWarning = new CheckBox("Avisar si no hay stock (por defecto)");
	private TextField		shippingPrice = new DecimalField(6,2,false);
	private TextField		minShippingAmount = new DecimalField(6,2,false);
	private TextField		vatName = new TextField(5,true);
	private TextField		shopUrl = new TextField(40);
	private TextField		tpvMerchantId = new TextField(9);
	private TextField		tpvTerminal = new TextField(3);
	private PasswordField	tpvKey = new PasswordField(40);
	private TextAreaPanel	bankTransferPanel = new TextAreaPanel();
	private TextAreaPanel	mailSignature = new TextAreaPanel();
	private TextAreaPanel	webAddress = new TextAreaPanel(3,3);
	private TextAreaPanel	contactText = new TextAreaPanel();
	private TextAreaPanel	cookiesText = new TextAreaPanel();
	private TextAreaPanel	conditionsText = new TextAreaPanel();
	private TextAreaPanel	footerText = new TextAreaPanel();
	
	final WebParams params;

	WebSettingsPanel(WebParams params) {
		super(params,"PARWEB","Configuración de la web");
		this.params = params;
		setCompact(false);
		setClosable(true);
		logoPreview.setBorder(new EmptyBorder(6,2,2,2));
		// The shop URL is shown but cannot be edited here, while it stays bound to TPVURL.
		shopUrl.setEnabled(false);
		// The 'Ninguna' entry carries a null value, unlike the TLS and SSL codes T and S; the
		// default set in bindFormFields is T.
		mailSecurity.add("Ninguna",null);
		mailSecurity.addOption("TLS","T");
		mailSecurity.addOption("SSL","S");
		webPurchaseConfirm.clear();
		webPurchaseConfirm.addOption("Cobro inmediato","C");
		webPurchaseConfirm.addOption("Sólo realizar pedido","P");
		// Binding runs before buildTabs, which places the same control objects into the panels.
		bindFormFields();
		buildTabs();
	}

	private void bindFormFields() {
		FieldMap fields = getParams();
		// CODIGO and LASTMOD are columns with no control on screen; CODIGO is the record key, and
		// LASTMOD is set in save.
		fields.add("CODIGO");
		fields.add("LASTMOD");
		fields.put("NOMBRE",linkName);
		fields.put("TITULO",webTitle);
		fields.put("WEB",webAddress);
		fields.put("LOGOTIPO",logoHeaderField);
		fields.put("LOGOALTO",logoHeight);
		fields.put("LOGOFONDO",backgroundColor);
		fields.put("LOGOCOLOR",foregroundColor);
		fields.put("MAILFROM",senderEmail);
		fields.put("MAILBCC",bccEmail);
		fields.put("MAILSMTP",smtpServer);
		fields.put("MAILPORT",smtpPort);
		fields.put("MAILSECUR",mailSecurity);
		fields.put("MAILTRUST",verifyCertificate);
		fields.put("MAILUSER",mailUser);
		fields.put("MAILPASS",mailPassword);
		fields.put("MAILFIRMA",mailSignature);
		fields.put("TIPOCLI",clientType);
		fields.put("WEBIVAINCL",pricesWithVat);
		fields.put("WEBCOMPRA",webPurchaseConfirm);
		fields.put("PEDSERIE",orderSeries);
		fields.put("ABIERTA",storeOpen);
		fields.put("SIGNUP",allowSignup);
		fields.put("VERPVP",showPublicPrices);
		fields.put("CARRITO",cartWithoutUser);
		fields.put("STOCK",stockWarning);
		fields.put("ALMACEN",warehouse);
		fields.put("PORTESIMP",shippingPrice);
		fields.put("PORTESMIN",minShippingAmount);
		fields.put("IVANOMBRE",vatName);
		fields.put("TRANSBANC",bankTransferPanel);
		fields.put("TPVURL",shopUrl);
		fields.put("TPVFUC",tpvMerchantId);
		fields.put("TPVCLAVE",tpvKey);
		fields.put("TPVNUM",tpvTerminal);
		// TPVORDER likewise has no control, which is why its default of 0 is set by column name
		// further down.
		fields.add("TPVORDER");
		fields.put("CONTACTO",contactText);
		fields.put("CONDICIONES",conditionsText);
		fields.put("COOKIES",cookiesText);
		fields.put("PIE",footerText);
		setKeyFields("CODIGO");
		// Second map for the LOGOTIPOS list, keyed on CODIGO; logoHeaderField appears here too,
		// linking the PARWEB.LOGOTIPO value to the logo's name and image.
		FieldMap details = new FieldMap();
		details.put("CODIGO",logoHeaderField);
		details.put("NOMBRE",logoName);
		details.put("IMAGEN",logoPreview);
		bindList("CODIGO",details,"LOGOTIPOS","Logotipo");
		bindLookupField(warehouse,warehouseDescription,"ALMACENES","Almacén");
		setDefault(linkName,"TIENDA");
		setRequired(webTitle,"Título de la web");
		setRequired(logoHeaderField,"Logotipo cabecera");
		setDefault(logoHeight,96);
		// For new records the background defaults to opaque white and the foreground to opaque
		// black.
		setDefaultValue(backgroundColor,Color.white.getRGB());
		setDefaultValue(foregroundColor,Color.black.getRGB());
		setRequired(senderEmail,"e-mail remitente");
		setRequired(smtpServer,"Servidor SMTP");
		// Turns off upper-casing for the mail user, so its case is kept as typed.
		mailUser.setUppercase(false);
		setDefaultValue(mailSecurity,"T");
		setDefaultValue(verifyCertificate,true);
		setDefault(vatName,"IVA");
		setDefaultValue(storeOpen,true);
		setDefaultValue(allowSignup,true);
		setDefaultValue(showPublicPrices,true);
		setDefaultValue(cartWithoutUser,true);
		setDefaultValue(stockWarning,true);
		setDefaultValue("TPVORDER",0);
		// The client type is looked up in CLIENTEST, with clientTypeDescription as its description
		// field, and defaults to type 1 on the next line.
		bindLookupField(clientType,clientTypeDescription,"CLIENTEST","Tipo de cliente");
		setDefault(clientType,1);
		// The same label serves as the lookup title and as the name given to setRequired for the
		// order series.
		String seriesLabel = "Serie de pedidos";
		bindLookupField(orderSeries,orderSeriesDescription,"VENPEDSER",seriesLabel);
		setRequired(orderSeries,seriesLabel);
	}
	
	/**
	 * The four text areas sit in their own tab set, nested as the last tab of the main set, which
	 * is then added to the dialog's main tab container.
	 */
	private void buildTabs() {
		TabbedPane textTabs = new TabbedPane();
		textTabs.addTab("Contacto",contactText);
		textTabs.addTab("Condiciones",conditionsText);
		textTabs.addTab("Cookies",cookiesText);
		textTabs.addTab("Pie páginas",footerText);
		TabbedPane mainTabs = new TabbedPane();
		mainTabs.addTab("Datos",buildDataPanel());
		mainTabs.addTab("e-mail",buildMailPanel());
		mainTabs.addTab("Facturación",buildShopPanel());
		mainTabs.addTab("Textos",textTabs);
		getMainTabs().add(mainTabs);
	}

	/**
	 * The left side stacks the title and logo form above the logo preview; the right side holds
	 * the WEB text area, labelled as the web page.
	 */
	private JComponent buildDataPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Nombre del enlace:",linkName);
		form.addRow("Titulo de la web:",webTitle);
		form.addRow("Logotipo cabecera:",logoHeaderField,logoName);
		form.addRow("Altura '' :",logoHeight,"píxels");
		form.addField("   Fondo:",backgroundColor);
		form.addField("  Primer plano:",foregroundColor);
		JPanel left = new JPanel(new BorderLayout());
		left.add(form,BorderLayout.NORTH);
		left.add(logoPreview,BorderLayout.CENTER);
		JPanel right = new JPanel(new BorderLayout());
		right.add(new JLabel(" Página web:"),BorderLayout.NORTH);
		right.add(webAddress,BorderLayout.CENTER);
		SplitPane splitter = new SplitPane(true,left,right);
		splitter.setResizeWeight(1);
		return splitter;
	}

	/**
	 * Mail tab with the sender and BCC addresses, the SMTP server settings and login, and below
	 * them the signature text, which takes the remaining space.
	 */
	private JComponent buildMailPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("e-mail remitente:",senderEmail);
		form.addRow("e-mail CCO:",bccEmail);
		form.addSpacing(8);
		form.addRow("Servidor SMTP:",smtpServer);
		form.addRow("Puerto:",smtpPort);
		form.addNote("(en blanco equivale al predeterminado)");
		form.addRow("Seguridad:",mailSecurity," ");
		form.addRow(verifyCertificate);
		form.addSpacing(8);
		form.addRow("Usuario:",mailUser);
		form.addRow("Clave:",mailPassword);
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JLabel(" Firma en los mensajes:"),BorderLayout.NORTH);
		left.add(mailSignature,BorderLayout.CENTER);
		JPanel p = new JPanel(new BorderLayout());
		p.add(form,BorderLayout.NORTH);
		p.add(left,BorderLayout.CENTER);
		return p;
	}
	
	/**
	 * Shop tab with three sub-tabs: the new-customer defaults above the store controls, the
	 * bank-transfer text, and the virtual POS fields.
	 */
	private JComponent buildShopPanel() {
		FormPanel2 form = new FormPanel2();
		// Only this first form has a titled border, which marks its fields as defaults for new
		// customers.
		form.setBorder(new FormBorder("Datos por defecto para nuevos clientes"));
		form.addRow("",allowSignup);
		form.addSpacing(4);
		form.addRow("Tipo de cliente:",clientType,clientTypeDescription);
		form.addSpacing(4);
		form.addRow("",pricesWithVat);
		form.addRow("Confirmación de compra:",webPurchaseConfirm);
		FormPanel2 controls = new FormPanel2();
		controls.setBorder(new FormBorder());
		controls.addRow("Serie de pedidos:",orderSeries,orderSeriesDescription);
		controls.addRow("Almacén:",warehouse,warehouseDescription);
		controls.addSpacing(4);
		controls.addRow("",storeOpen);
		controls.addRow("",showPublicPrices);
		controls.addRow("",cartWithoutUser);
		controls.addRow("",stockWarning);
		controls.addSpacing(4);
		controls.addRow("Portes:",shippingPrice,"(IVA incluido)");
		controls.addRow("Importe mínimo '' :",minShippingAmount);
		controls.addNote("(IVA incluido para portes gratuitos)");
		controls.addRow("Denominación IVA:",vatName);		
		JPanel left = new JPanel(new BorderLayout());
		left.add(form,BorderLayout.NORTH);
		left.add(controls,BorderLayout.CENTER);
		FormPanel2 tpvPanel = new FormPanel2();
		tpvPanel.setBorder(new FormBorder());
		tpvPanel.addRow("URL de la tienda:",shopUrl);
		tpvPanel.addRow("ID del comercio:",tpvMerchantId,"(FUC)");
		tpvPanel.addRow("Clave de encriptación:",tpvKey);
		tpvPanel.addRow("Nº de terminal:",tpvTerminal);
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos",left);
		tabs.addTab("Transferencia bancaria",bankTransferPanel);
		tabs.addTab("TPV virtual",tpvPanel);
		return tabs;
	}
	
	/**
	 * Builds a separate map of only the eight mail controls under their PARWEB column names and
	 * passes it to the session's MailTest process, so no other field of the record is sent.
	 */
	@Override
	public void sendTestMail() {
		FieldMap fields = new FieldMap();
		fields.put("MAILFROM",senderEmail);
		fields.put("MAILBCC",bccEmail);
		fields.put("MAILSMTP",smtpServer);
		fields.put("MAILPORT",smtpPort);
		fields.put("MAILSECUR",mailSecurity);
		fields.put("MAILTRUST",verifyCertificate);
		fields.put("MAILUSER",mailUser);
		fields.put("MAILPASS",mailPassword);
		getSession().runProcess("MailTest",fields);
	}

	@SneakyThrows
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// LASTMOD receives epoch milliseconds right before super.save, so the stored record
		// carries the time of its latest save.
		getParams().put("LASTMOD",System.currentTimeMillis());
		super.save();
	}
}
