/*
 * Record form for OPERCLIENTES, which holds prospective clients per operator, owned by an
 * OperatorClientsWindow. The constructor sizes the operator and code inputs from the window's
 * operator code length and creates every input. setupFields then binds each input to a column and
 * sets the key, lookup, required inputs, filter field and default date. buildLayout must be called
 * afterwards by the window, because it takes tab contents from the window's follow-up,
 * classification and documents panels. Switching edit mode also toggles the operator input, and
 * printing is handed to PotentialClientsForm.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.XDate;

class OperatorClientEditor extends BaseForm {
    private TextField operator;
    private TextField operatorCode;
    private TextField code;
    private TextField fiscalName;
    private TextField tradeName;
    private TextField address;
    private TextField address2;
    private TextField postalCode;
    private TextField city;
    private TextField province;
    private TextField country;
    private TextField phone;
    private TextField fax;
    private TextField email;
    private TextField web;
    private TextField contact;
    private TextField registrationDate;
    private NifField nif;
    private TextField countryCode;
    private TaxIdTypeField nifType;
    private TextAreaPanel notes;

    /**
     * Supplies the operator session and the follow-up, classification and documents panels used by
     * buildLayout.
     */
    final OperatorClientsWindow owner;

    OperatorClientEditor(final OperatorClientsWindow owner) {
        super(owner, "OPERCLIENTES", "Posibles clientes por operario");
        this.owner = owner;
        // Width comes from the operator session's code length; the client code input below uses
        // the same length.
        this.operator = new NumberField(owner.operator.getCodeLength());
        // Not bound to any column; it is tied to the operator input only through the OPERARIOS
        // lookup in setupFields.
        this.operatorCode = new TextField(38);
        this.code = new NumberField(owner.operator.getCodeLength());
        this.fiscalName = new TextField(40);
        this.tradeName = new TextField(40);
        this.address = new TextField(40);
        this.address2 = new TextField(40);
        this.postalCode = new TextField(8, true);
        this.city = new TextField(40);
        this.province = new TextField(40);
        this.country = new TextField(37);
        this.phone = new TextField(15);
        this.fax = new TextField(15);
        this.email = new TextField(40);
        this.web = new TextField(40);
        this.contact = new TextField(40);
        this.registrationDate = new DateField();
        this.nif = new NifField();
        this.countryCode = new TextField(2, true);
        this.nifType = TaxIdPairField.createTypeField();
        this.notes = new TextAreaPanel();
        setFormName("FRM_OPERCLIENTES");
        setAutoLoad(true);
        setupFields();
    }

    private void setupFields() {
        final FieldMap fields = getFields();

        // Each bind maps a table column to its input. operatorCode has no column of its own.
        fields.bind("OPERARIO", this.operator);
        fields.bind("CODIGO", this.code);
        fields.bind("NOMBREF", this.fiscalName);
        fields.bind("NOMBREC", this.tradeName);
        fields.bind("DOMICILIO", this.address);
        fields.bind("DOMICILIO2", this.address2);
        fields.bind("CPOSTAL", this.postalCode);
        fields.bind("POBLACION", this.city);
        fields.bind("PROVINCIA", this.province);
        fields.bind("PAIS", this.country);
        fields.bind("DNICIF", this.nif);
        fields.bind("CODPAIS", this.countryCode);
        fields.bind("TIPONIF", this.nifType);
        fields.bind("TELEFONO", this.phone);
        fields.bind("FAX", this.fax);
        fields.bind("EMAIL", this.email);
        fields.bind("WEB", this.web);
        fields.bind("CONTACTO", this.contact);
        fields.bind("FALTA", this.registrationDate);
        fields.bind("OBSERV", this.notes);

        // The record key is CODIGO alone. The lookup ClientesOper is given CODIGO and NOMBREF, and
        // OPERARIO is registered as the filter field.
        setKeyFields("CODIGO");
        setLookup("CODIGO,NOMBREF", "ClientesOper");
        // Fiscal name and operator are marked required, each with the label used to name it.
        setRequired(this.fiscalName, "Nombre fiscal");
        setRequired(this.operator, "Operario");
        setFilterField(this.operator);
        // The registration date defaults to XDate.CURRENT.
        setDefault(this.registrationDate, XDate.CURRENT);

        // Links the operator input with operatorCode through the OPERARIOS table, titled Operario.
        BindingHelper.bindLookup(this, this.operator, this.operatorCode, "OPERARIOS", "Operario");
    }

    @Override
    public void setEditMode(final boolean b) {
        // The base class sets the mode first, then the operator input is enabled or disabled to
        // match b, so this setting is the one that stays.
        super.setEditMode(b);
        enableField(this.operator, b);
    }

    @Override
    public void focusFirstField() {
        // In insert mode, focus goes to the operator input only when it is enabled and still
        // empty. Otherwise, and whenever not inserting, focus goes to the client code.
        if (isInsertMode()) {
            if (this.operator.isEnabled() && this.operator.getObject() == null)
                FormUtils.focusLater(2, this.operator);
            else
                FormUtils.focusLater(2, this.code);
        } else
            FormUtils.focusLater(2, this.code);
    }

    // GUI

    final void buildLayout() {
        // The owner must already have created followUpTab, classificationTab and documentsTab,
        // since three of the tabs are taken from them.
        final FormPanel2 formPanel = new FormPanel2();
        formPanel.setBorder(new FormBorder());
        formPanel.addPairRow("Operario:", this.operator, this.operatorCode);
        formPanel.addGap(4);
        formPanel.addRow("Código:", this.code);
        formPanel.addRow("Nombre fiscal:", this.fiscalName);
        formPanel.addRow("''  Comercial:", this.tradeName);

        // Aligns the width of tradeName with the tax-id type input.
        FormUtils.matchWidth(this.tradeName, new JComponent[]{this.nifType});

        final FormPanel2 clientForm = new FormPanel2();
        clientForm.setBorder(new FormBorder());
        // Two LinkedFields pair the type and number inputs, each referring to the other, to form
        // the NIF row.
        clientForm.addPairRow("NIF:", new LinkedField(this.nifType, this.nif, false),
            new LinkedField(this.nif, this.nifType, false));
        clientForm.addGap(4);
        clientForm.addRow("Domicilio:", this.address);
        clientForm.addRow("'' :", this.address2);
        clientForm.addGap(4);
        clientForm.addRow("Código postal:", this.postalCode);
        clientForm.addRow("Población:", this.city);
        clientForm.addRow("Provincia:", this.province);
        clientForm.addPairRow("País:", this.countryCode, this.country);
        // Phone and fax share one row: ' Fax:' is placed after phone, and appendToRow adds fax to
        // the same row.
        clientForm.addRowWithLabel("Teléfono:", this.phone, " Fax:");
        clientForm.appendToRow(this.fax);
        clientForm.addRow("e-mail:", this.email);
        clientForm.addRow("web:", this.web);
        clientForm.addRow("Contacto:", this.contact);
        clientForm.addRow("Fecha de alta:", this.registrationDate);

        final TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab("Datos", clientForm);
        tabbedPane.addTab("Seguimiento", this.owner.followUpTab.createEditor());
        tabbedPane.addTab("Clasificación", this.owner.classificationTab.createEditor());
        tabbedPane.addTab("Observ.", this.notes);
        tabbedPane.addTab("Documentos", this.owner.documentsTab.createPanel());
        // The operator, code and name inputs sit on top, and the tabbed details fill the centre.
        getContentPanel().add(formPanel, BorderLayout.NORTH);
        getContentPanel().add(tabbedPane, BorderLayout.CENTER);
    }

    @Override
    public void printDocument() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException
    {
        // Printing is delegated to PotentialClientsForm with this editor as input.
        PotentialClientsForm.printForm(this);
    }
} // class OperatorClientEditor
