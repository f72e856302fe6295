/*
 * Edits the single sales settings row of PARVENTAS in three tabs: general data, outgoing mail and
 * TicketBAI URLs. The constructor creates the fields, fills the security choices, then calls
 * initListeners, bindFields and buildTabs in that order. bindFields ties the fields to PARVENTAS
 * columns, adds lookups and defaults, and registers the TicketBAI validators. buildTabs adds the
 * tabs in the positions the TicketBAI checkbox listener relies on. The account lookups and their
 * rows exist only when the session has accounting, and sendMailTest hands the mail fields' current
 * values to the MailTest process.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Diálogo de configuración de ventas (PARVENTAS), con pestañas de datos
 * generales, correo saliente y TicketBAI.
 */
class SalesConfigPanel extends BaseConfigDialog {
    // ── Campos ────────────────────────────────────────────────────────────────────
    private TextField warehouseField = new NumberField(3); // ALMACEN
    /**
     * Filled by the ALMACENES lookup in bindFields; it is not bound to a PARVENTAS column.
     */
    private TextField warehouseLabel = new TextField(40); // etiqueta auxiliar de almacen
    private TextField salesSeriesField = new TextField(2); // VENSERIE
    private TextField salesSeriesLabel = new TextField(30); // etiqueta auxiliar de serie de albaran
    private TextField quoteSeriesField = new TextField(2); // PRESUPSERIE
    private TextField quoteSeriesLabel = new TextField(30); // etiqueta auxiliar de serie de presupuesto
    private TextField carriageVatField = new NumberField(1); // IVAPORTES
    /**
     * Receives PORCENT from the IVATIPOS row whose CODIGO is typed in carriageVatField, through
     * the td1 map in bindFields.
     */
    private TextField carriageVatPercent = new DecimalField(4, 2); // % de IVA de portes (auxiliar)
    private TextField packagingVatField = new NumberField(1); // IVAEMBAL
    private TextField packagingVatPercent = new DecimalField(4, 2); // % de IVA de embalajes (auxiliar)
    /**
     * These fields are created in the constructor rather than here because the account fields need
     * the project of the owning dialog.
     */
    private TextField carriageAccountField; // CUPORTES
    private TextField carriageAccountLabel; // texto descriptivo de la cuenta de portes
    private TextField packagingAccountField; // CUEMBAL
    private TextField packagingAccountLabel; // texto descriptivo de la cuenta de embalajes
    private TextField billingPeriodField; // CTOSFACTXT
    private CheckBox confirmDueDatesCheck; // VENCONFIRM
    private CheckBox applyPromptPaymentCheck; // COMISPPAG
    private TextField mailFromField; // MAILFROM
    private TextField mailBccField; // MAILBCC
    private TextField mailSmtpField; // MAILSMTP
    private TextField mailPortField; // MAILPORT
    private TextField mailUserField; // MAILUSER
    private PasswordField mailPassField; // MAILPASS
    /**
     * Stores null for Ninguna, T for TLS and S for SSL, from the options added in the constructor.
     */
    private ChoiceField mailSecurityField; // MAILSECUR (Ninguna / TLS / SSL)
    private CheckBox verifyCertificateCheck; // MAILTRUST
    private CheckBox webMenuCheck; // MENUWEB
    /**
     * Checking it enables the TicketBAI tab and makes the three URL fields required.
     */
    private CheckBox ticketBaiCheck; // TBAI
    private TextAreaPanel ticketBaiIssueUrlField; // TBAIALTA
    private TextAreaPanel ticketBaiCancelUrlField; // TBAIBAJA
    private TextAreaPanel ticketBaiQrUrlField; // TBAIQR

    // ── Estructura visual ─────────────────────────────────────────────────────────
    private TabbedPane configTabs;

    /**
     * Owning settings dialog; its project is passed to both account fields.
     */
    final ProjectSettingsDialog salesParams;

    SalesConfigPanel(ProjectSettingsDialog applicationParams) {
        super(applicationParams, "PARVENTAS", "Configuraci\u00f3n de ventas");
        this.salesParams =applicationParams;
		// Created only after salesParams is assigned, since AccountField reads its project.
		carriageAccountField = new AccountField(salesParams.project);
		carriageAccountLabel = new TextField(40);
		packagingAccountField = new AccountField(salesParams.project);
		packagingAccountLabel = new TextField(40);
		billingPeriodField = new TextField(40);
		confirmDueDatesCheck = new CheckBox("Confirmar fechas de vencimiento");
		applyPromptPaymentCheck = new CheckBox("Aplicar descuento por pronto pago en comisiones");
		mailFromField = new EmailField(this, "e-mail remitente");
		mailBccField = new EmailField(this, "e-mail CCO");
        mailSmtpField = new TextField(40);
        mailPortField = new NumberField(5);
        mailUserField = new TextField(40);
        // Turns off upper-casing so the mail user name is kept as typed.
        mailUserField.setUppercase(false);
        mailPassField = new PasswordField(40);
        mailSecurityField = new ChoiceField(false);
        verifyCertificateCheck = new CheckBox("Verificar certificado");
        webMenuCheck = new CheckBox("Activar el men\u00fa de configuraci\u00f3n de la web");
        ticketBaiCheck = new CheckBox("Activar TicketBAI");
        ticketBaiIssueUrlField = new TextAreaPanel(2, 2);
        ticketBaiCancelUrlField = new TextAreaPanel(2, 2);
        ticketBaiQrUrlField = new TextAreaPanel(2, 2);

        // Must exist before initListeners, whose TicketBAI listener calls setEnabledAt on it.
        configTabs = new TabbedPane();

        // This makes the owning dialog resizable, not this panel.
        applicationParams.setResizable(true);
        this.setTestButton(true);
        // Marks the dialog as single-record; bindFields keys that record by CODIGO.
        this.setSingleRecord(true);
        // The options must exist before bindFields selects T as the initial value; Ninguna stores
        // null in MAILSECUR.
        mailSecurityField.addOption("Ninguna", null);
        mailSecurityField.addOption("TLS", "T");
        mailSecurityField.addOption("SSL", "S");

        // Order matters: the listener uses configTabs, bindFields uses the security options, and
        // buildTabs must add TicketBAI third for the listener's index 2.
        initListeners();
        bindFields();
        buildTabs();
    }

    /* ====== Listeners ====== */
    private void initListeners() {
        // La pestaña TicketBAI sólo está activa con TicketBAI marcado.
        ticketBaiCheck.addChangeListener(evt -> configTabs.setEnabledAt(2, ticketBaiCheck.isSelected()));
        // The three URL areas get the same caret and selection settings.
        ticketBaiIssueUrlField.setKeepCaret(false);
        ticketBaiIssueUrlField.onSelectionChanged(true);
        ticketBaiCancelUrlField.setKeepCaret(false);
        ticketBaiCancelUrlField.onSelectionChanged(true);
        ticketBaiQrUrlField.setKeepCaret(false);
        ticketBaiQrUrlField.onSelectionChanged(true);
    }

    /* ====== Bindings ====== */
    private void bindFields() {
        // fm is the dialog's own field map; td1 and td2 further down are separate maps used only
        // for the VAT lookups.
        final FieldMap fm = getFields();
        // CODIGO is the key of the single row, and no field is bound to it.
        fm.addKey("CODIGO");
        fm.bind("ALMACEN", warehouseField);
        fm.bind("VENCONFIRM", confirmDueDatesCheck);
        fm.bind("VENSERIE", salesSeriesField);
        fm.bind("PRESUPSERIE", quoteSeriesField);
        fm.bind("IVAPORTES", carriageVatField);
        fm.bind("IVAEMBAL", packagingVatField);
        // The account columns are bound whether or not accounting exists; only their lookups and
        // screen rows depend on it.
        fm.bind("CUPORTES", carriageAccountField);
        fm.bind("CUEMBAL", packagingAccountField);
        fm.bind("COMISPPAG", applyPromptPaymentCheck);
        fm.bind("CTOSFACTXT", billingPeriodField);
        fm.bind("MAILFROM", mailFromField);
        fm.bind("MAILBCC", mailBccField);
        fm.bind("MAILSMTP", mailSmtpField);
        fm.bind("MAILPORT", mailPortField);
        fm.bind("MAILUSER", mailUserField);
        fm.bind("MAILPASS", mailPassField);
        fm.bind("MAILSECUR", mailSecurityField);
        fm.bind("MAILTRUST", verifyCertificateCheck);
        fm.bind("MENUWEB", webMenuCheck);
        fm.bind("TBAI", ticketBaiCheck);
        fm.bind("TBAIALTA", ticketBaiIssueUrlField);
        fm.bind("TBAIBAJA", ticketBaiCancelUrlField);
        fm.bind("TBAIQR", ticketBaiQrUrlField);
        this.setKey("CODIGO");
        bindLookup(warehouseField, warehouseLabel, "ALMACENES", "Almac\u00e9n");
        setRequired(warehouseField, "Almac\u00e9n");
        // Default text for the contract billing period field.
        setDefault(billingPeriodField, "Periodo de facturaci\u00f3n");

        bindLookup(salesSeriesField, salesSeriesLabel, "VENSERIES", "Serie de albar\u00e1n");
        bindLookup(quoteSeriesField, quoteSeriesLabel, "PRESUPSERIES", "Serie de presupuesto");
        final FieldMap td1 = new FieldMap();
        td1.bind("CODIGO", carriageVatField);
        td1.bind("PORCENT", carriageVatPercent);
        // Looks up IVATIPOS by CODIGO and fills the percent next to the code: a code typed in
        // carriageVatField brings that VAT type's PORCENT into carriageVatPercent.
        bindTableLookup("CODIGO", td1, "IVATIPOS", "IVA de portes");
        final FieldMap td2 = new FieldMap();
        td2.bind("CODIGO", packagingVatField);
        td2.bind("PORCENT", packagingVatPercent);
        // Same table lookup for packaging, with its own map so the two percent fields never share
        // a binding.
        bindTableLookup("CODIGO", td2, "IVATIPOS", "IVA de embalajes");

        // Cuentas contables: sólo con contabilidad.
        if (Session.hasAccounting()) {
            // Same condition as the rows added in buildDataTab, so a lookup exists exactly when
            // its row is shown.
            AccountSelector.bindAccount(this, carriageAccountField, carriageAccountLabel, "Cuenta de portes");
            AccountSelector.bindAccount(this, packagingAccountField, packagingAccountLabel, "Cuenta de embalajes");
        }

        // Valores por defecto y validaciones.
        setInitialValue(mailSecurityField, "T");
        // New settings start with certificate checking on and TLS selected.
        this.setInitialValue(verifyCertificateCheck, true);
        // Each URL is required only while TicketBAI is checked; with TBAI unchecked, a null
        // TBAIALTA raises nothing, and with it checked the message names the missing URL.
        addValidator(ticketBaiIssueUrlField, () -> {
            if (ticketBaiCheck.isSelected() && ticketBaiIssueUrlField.getObject() == null) {
                throw new ValidationException("URL de alta en TicketBAI");
            }
        });
        addValidator(ticketBaiCancelUrlField, () -> {
            if (ticketBaiCheck.isSelected() && ticketBaiCancelUrlField.getObject() == null) {
                throw new ValidationException("URL de anulaci\u00f3n en TicketBAI");
            }
        });
        addValidator(ticketBaiQrUrlField, () -> {
            if (ticketBaiCheck.isSelected() && ticketBaiQrUrlField.getObject() == null) {
                throw new ValidationException("URL de lectura de QR");
            }
        });
    }

    private void buildTabs() {
        // Insertion order gives the tabs indexes 0, 1 and 2; the TicketBAI listener enables index
        // 2, so the TicketBAI tab must stay third.
        configTabs.addTab(" Datos ", buildDataTab());
        configTabs.addTab(" e-mail ", buildMailTab());
        configTabs.addTab("TicketBAI", buildTicketBaiTab());
        getMainPanel().add(configTabs);
    }

    /**
     * Construye la pestaña de datos generales (almacén, series, cuentas, IVA de
     * portes y embalajes y facturación de contratos).
     *
     * @return Componente visual con los datos generales.
     */
    private JComponent buildDataTab() {
        // p1 goes on top; below it p3 with the VAT rows sits west of p2 with the checkboxes, and
        // p4 fills the rest.
        final FormPanel2 p1 = new FormPanel2();
        p1.setBorder(new FormBorder());
        p1.addRow("Almac\u00e9n:", warehouseField, warehouseLabel);
        p1.addRow("Serie albar\u00e1n:", salesSeriesField, salesSeriesLabel);
        p1.addRow("Serie presupuesto:", quoteSeriesField, quoteSeriesLabel);
        // Matches the accounting check in bindFields, so the rows appear only when their lookups
        // were bound.
        if (Session.hasAccounting()) {
            p1.addRow("Cuenta portes:", carriageAccountField, carriageAccountLabel);
            p1.addRow("Cuenta embalajes:", packagingAccountField, packagingAccountLabel);
        }
        final FormPanel2 p2 = new FormPanel2();
        p2.setBorder(new FormBorder());
        p2.addLine(confirmDueDatesCheck);
        p2.addLine(applyPromptPaymentCheck);
        p2.addLine(webMenuCheck);
        p2.addLine(ticketBaiCheck);
        final FormPanel2 p3 = new FormPanel2();
        p3.setBorder(new FormBorder());
        p3.addRow("IVA portes:", carriageVatField, carriageVatPercent);
        // Places a percent sign after the looked-up VAT percentage.
        p3.addText("%");
        p3.addRow("IVA embalajes:", packagingVatField, packagingVatPercent);
        p3.addText("%");
        final FormPanel2 p4 = new FormPanel2();
        p4.setBorder(new FormBorder("Facturaci\u00f3n de contratos"));
        p4.addField("Texto del periodo de facturaci\u00f3n:", billingPeriodField);
        final JPanel splitPanel = new JPanel(new BorderLayout());
        splitPanel.add(p3, "West");
        splitPanel.add(p2, "Center");
        final JPanel splitPanel3 = new JPanel(new BorderLayout());
        splitPanel3.add(splitPanel, "North");
        splitPanel3.add(p4, "Center");
        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(p1, "North");
        mainPanel.add(splitPanel3, "Center");
        return mainPanel;
    }

    private JComponent buildMailTab() {
        final FormPanel2 p = new FormPanel2();
        p.setBorder(new FormBorder());
        p.addField("e-mail remitente:", mailFromField);
        p.addField("e-mail CCO:", mailBccField);
        p.addGap(8);
        p.addField("Servidor SMTP:", mailSmtpField);
        p.addField("Puerto:", mailPortField);
        p.addText("(en blanco equivale al predeterminado)");
        p.addRowWithNote("Seguridad:", mailSecurityField, " ");
        p.addComponent(verifyCertificateCheck);
        p.addGap(8);
        p.addField("Usuario:", mailUserField);
        p.addField("Clave:", mailPassField);
        return p;
    }

    /**
     * Construye la pestaña de TicketBAI (URLs de alta, anulación y lectura de QR).
     *
     * @return Componente visual con las URLs de TicketBAI.
     */
    private JComponent buildTicketBaiTab() {
        // Each label is followed by its URL area, in the same order as the three validators in
        // bindFields.
        final SplitPanel tabTicketBai = new SplitPanel(true);
        tabTicketBai.add(new JLabel(" URL de alta en TicketBAI:"));
        tabTicketBai.add(ticketBaiIssueUrlField, 1);
        tabTicketBai.add(new JLabel(" URL de anulación en TicketBAI:"));
        tabTicketBai.add(ticketBaiCancelUrlField, 1);
        tabTicketBai.add(new JLabel(" URL de lectura de QR:"));
        tabTicketBai.add(ticketBaiQrUrlField, 1);
        return tabTicketBai;
    }

    /**
     * Envía un correo de prueba con la configuración de correo introducida
     * ({@code MailTest}).
     */
    @Override
    public void sendMailTest() {
        // A new map with only the eight mail fields, so the test uses what is typed now, and no
        // other setting is passed to MailTest.
        final FieldMap fm = new FieldMap();
        fm.bind("MAILFROM", mailFromField);
        fm.bind("MAILBCC", mailBccField);
        fm.bind("MAILSMTP", mailSmtpField);
        fm.bind("MAILPORT", mailPortField);
        fm.bind("MAILSECUR", mailSecurityField);
        fm.bind("MAILTRUST", verifyCertificateCheck);
        fm.bind("MAILUSER", mailUserField);
        fm.bind("MAILPASS", mailPassField);
        getContext().runProcess("MailTest", fm);
    }
}
