package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

/**
 * Formulario de consulta de contactos.
 */
public class ContactEditor extends BaseForm
{
    // Campos comunes a todos los contactos.
    ObjectHolder tipo;
    TextField codigo;
    private TextField nombreFiscal;
    private TextField nombreComercial;
    private TextField domicilio;
    private TextField domicilio2;
    private TextField codigoPostal;
    private TextField poblacion;
    private TextField provincia;
    private TextField pais;
    private TextField telefono1;
    private TextField telefono2;
    private TextField fax;
    private TextField email;
    private TextField web;
    private TextField contacto;
    private TextField fechaAlta;
    private TextField fechaBaja;
    private NifField dnicif;
    private TextField codigoPais;
    private TaxIdTypeField tipoNif;
    private TextAreaPanel observaciones;

    // Datos de facturacion.
    private CheckBox iva;
    private CheckBox recargoEquivalencia;
    private TextField moneda;
    private TextField monedaNombre;
    private TextField formaPago;
    private TextField formaPagoNombre;
    private TextField diasFijos1;
    private TextField diasFijos2;
    private TextField banco;
    private TextField bancoNombre;
    protected DecimalField pagosPendientes;
    // The supplier or creditor type (TIPOG), which the window does not show.
    private MutableValueHolder tipoGrupo = new MutableValueHolder();

    // Modulo de esta ventana.
    final CreditorsWindow window;

    /////////////////////////////////////////////////////////////////

    protected ContactEditor ( CreditorsWindow window )
    {
        // The form title comes from the window's table name in lower case.
        super (window, "CONTACTOS", "Consulta de " + window.tableName.toLowerCase());

        this.window = window;

        // Datos comunes de todos los contactos.
        codigo = new NumberField (window.source.codeLength());
        nombreFiscal = new TextField (40);
        nombreComercial = new TextField (40);
        domicilio = new TextField (40);
        domicilio2 = new TextField (40);
        codigoPostal = new TextField (8, true);
        poblacion = new TextField (40);
        provincia = new TextField (40);
        pais = new TextField (40);
        telefono1 = new TextField (15);
        telefono2 = new TextField (15);
        fax = new TextField (15);
        email = new TextField (40);
        web = new TextField (40);
        contacto = new TextField (40);
        fechaAlta = new DateField();
        fechaBaja = new DateField();
        dnicif = new NifField();
        codigoPais = new TextField (2, true);
        tipoNif = TaxIdPairField.createTypeField();
        observaciones = new TextAreaPanel();


        // Datos de facturacion.
        iva = new CheckBox ("IVA");
        recargoEquivalencia = new CheckBox ("RECC");
        moneda = new NumberField (2);
        monedaNombre = new TextField (20);
        formaPago = new NumberField (2);
        formaPagoNombre = new TextField (30);
        diasFijos1 = new NumberField (2);
        diasFijos2 = new NumberField (2);
        // Bank codes use the same field length as contact codes.
        banco = new NumberField (window.source.codeLength());
        bancoNombre = new TextField (40);
        pagosPendientes = new DecimalField (9, 2);


        // The contact type is the first letter of the table name; for example, "PROVEEDORES" gives
        // "P". The table name must not be empty.
        tipo = new ConstantValueHolder (window.tableName.substring (0, 1));

        setFormKey ("FRM_PERSONAL");
        setDeleteEnabled (false);
        setLoadEnabled (false);
        // Without modify rights, the check below also turns off saving.
        setSqlInsertEnabled (true);

        // Si el usuario no tiene permitido modificar este
        // tipo de contacto, deshabilitar la grabacion.

        if (!app().rights().canModify (window.tableName))
            setSaveEnabled (false);
    }

    protected void setupForm()
    {
        // Claves.
        FieldMap key = fields();
        putFields (key);
        // Contacts are keyed by type and code. This matches the TIPO and CODIGO bindings in
        // putFields.
        setKeyColumns ("TIPO,CODIGO");


        // Campos de la tabla de detalles.
        FieldMap data = new FieldMap();
        // The detail map also binds TIPO and CODIGO, so details share the contact's key.
        putDetails (data);


        // Enlazar todo.
        setSearchColumns ("CODIGO,NOMBREF,NOMBREC", window.tableName);
        setRequired (nombreFiscal, "Nombre fiscal");
        // A new contact gets what Mantenimiento gives it: Spanish (CONTACTOS.CODPAIS may not be
        // empty), of type 1, with VAT, payment method 1 and currency 1.
        setDefault (codigoPais, "ES");
        setDefault (tipoGrupo, Integer.valueOf (1));
        setDefault (iva, Boolean.TRUE);
        setDefault (formaPago, Integer.valueOf (1));
        setDefault (moneda, Integer.valueOf (1));
        // The detail rows live in the table named after the window and are linked by CODIGO.
        addDetailTable ("CODIGO", data,
           window.tableName);

        // Estos campos no se pueden escribir manualmente.
        JComponent[] camposProtegidos =
        { fechaAlta, tipoNif, dnicif, iva, recargoEquivalencia, diasFijos1, diasFijos2, formaPago, moneda
          , pagosPendientes };
        // These fields are filled from other sources and are shown read-only.
        for (JComponent comp : camposProtegidos)
            setEditable (comp, false);

        // Enlazar nombre de forma de pago con su codigo.
        setEditable (formaPago, false);
        // Shows the payment method name for the code held in formaPago.
        addNameLookup (formaPago, formaPagoNombre, "FORMASPAGO");
        addNameLookup (moneda, monedaNombre, "MONEDAS");

        // Enlazar campos del banco con la tabla de bancos.
        BindingHelper.bindLookup (this, banco, bancoNombre, "BANCOS", "Banco");
    }

    /**
     * Binds the CONTACTOS columns to the form fields.
     */
    private void putFields (FieldMap fields)
    {
        fields.bind ("TIPO", tipo);
        fields.bind ("CODIGO", codigo);
        fields.bind ("NOMBREF", nombreFiscal);
        fields.bind ("NOMBREC", nombreComercial);
        fields.bind ("DOMICILIO", domicilio);
        fields.bind ("DOMICILIO2", domicilio2);
        fields.bind ("CPOSTAL", codigoPostal);
        fields.bind ("POBLACION", poblacion);
        fields.bind ("PROVINCIA", provincia);
        fields.bind ("PAIS", pais);
        fields.bind ("CODPAIS", codigoPais);
        fields.bind ("TIPONIF", tipoNif);
        fields.bind ("DNICIF", dnicif);
        fields.bind ("TELEFONO1", telefono1);
        fields.bind ("TELEFONO2", telefono2);
        fields.bind ("FAX", fax);
        fields.bind ("EMAIL", email);
        fields.bind ("WEB", web);
        fields.bind ("CONTACTO", contacto);
        fields.bind ("FALTA", fechaAlta);
        fields.bind ("FBAJA", fechaBaja);
        fields.bind ("OBSERV", observaciones);
    }

    /**
     * Binds the billing columns stored in the window's own detail table.
     */
    protected void putDetails (FieldMap fields)
    {
        fields.bind ("TIPO", tipo);
        fields.bind ("CODIGO", codigo);
        fields.bind ("IVA", iva);
        fields.bind ("RECC", recargoEquivalencia);
        fields.bind ("MONEDA", moneda);
        fields.bind ("FORMAPAGO", formaPago);
        fields.bind ("DFPAGO1", diasFijos1);
        fields.bind ("DFPAGO2", diasFijos2);
        fields.bind ("BANCO", banco);
        fields.bind ("PAGOSPDT", pagosPendientes);
        fields.bind ("TIPOG", tipoGrupo);
    }

    /////////////////////////////////////////////////////////////////

    final void layoutHeader()
    {
        // Colocar la cabecera del formulario.
        contentPanel().add (
            buildHeaderPanel(), BorderLayout.NORTH);

        // Rellenar el cuerpo del formulario.
        contentPanel().add (
            buildMainTabs(), BorderLayout.CENTER);
    }

    /** Construye el panel con los datos de la cabecera. */
    private JComponent buildHeaderPanel()
    {
        // Cabecera.
        FormPanel header = new FormPanel();
        header.setBorder (new FormBorder());

        // Codigo del contacto.
        header.addRow (
            "Cód:", codigo);

        // Nombre fiscal.
        header.addRow (
            "Nombre fiscal:", nombreFiscal);

        // Nombre comercial.
        header.addRow (
            "Nombre comercial:", nombreComercial);
        return header;
    }

    /*
     * Construye las pestañas de la pestaña 'Datos'.
     */

    protected JComponent buildTabs()
    {
        TabbedPane tabs = new TabbedPane();
        tabs.addTab ("General", buildGeneralTab());
        tabs.addTab ("Facturación", buildBillingTab());
        // These tabs are built by the window's pages, which must exist before this runs.
        tabs.addTab ("Clasificación", window.contactsPage.buildPanel());
        tabs.addTab ("Seguimiento", window.detailPage.createSummaryPanel());
        tabs.addTab ("Documentos", window.summaryPage.buildDocumentsPanel());
        return tabs;
    }

    /** Construye la pestaña 'General' con los datos del contacto. */
    private JComponent buildGeneralTab()
    {
        // Datos del contacto.
        FormPanel2 left = new FormPanel2();
        left.setBorder (new FormBorder());

        // NIF.
        left.addPairRow (
            "NIF:",
            new LinkedField (tipoNif, dnicif, false), new LinkedField (dnicif, tipoNif, false));

        // Datos personales del contacto.
        left.addRow (
            "Domicilio:", domicilio);

        // A label with no text of its own, used as a second address line.
        left.addRow ("'' :", domicilio2);

        left.addRow (
            "Código postal:", codigoPostal);

        left.addRow (
            "Población:", poblacion);

        left.addRow (
            "Provincia:", provincia);

        left.addPairRow (
            "País:", codigoPais, pais);

        left.addPairRow (
            "Teléfonos:", telefono1, telefono2);
        left.addRow ("Fax:", fax);
        left.addRow ("e-mail:", email);
        left.addRow ("web:", web);
        left.addRow ("Contacto:", contacto);
        left.addRowWithLabel ("Fecha de alta:", fechaAlta, "  Baja:");
        left.append (fechaBaja);

        // Opciones de IVA.
        FormPanel2 opcionesIva = new FormPanel2();
        opcionesIva.setBorder (new FormBorder());
        opcionesIva.addWideRow (iva);
        opcionesIva.addWideRow (recargoEquivalencia);

        JPanel right = new JPanel (new BorderLayout());
        right.add (opcionesIva, BorderLayout.NORTH);
        right.add (buildPaymentsPanel(), BorderLayout.CENTER);

        JPanel general = new JPanel (new BorderLayout());
        general.add (left, BorderLayout.WEST);

        general.add (right, BorderLayout.CENTER);

        return general;
    }

    protected FormPanel2 buildPaymentsPanel()
    {
        FormPanel2 right = new FormPanel2();
        right.setBorder (new FormBorder());
        right.addRow (
            "Pagos pendientes:", pagosPendientes);
        return right;
    }

    /** Construye la pestaña 'Facturacion'. */
    private JComponent buildBillingTab()
    {
        // Pestaña 'Facturacion'.
        FormPanel2 facturacion = new FormPanel2();
        facturacion.setBorder (new FormBorder());

        // Moneda y forma de pago.
        facturacion.addPairRow (
            "Moneda:", moneda, monedaNombre);
        facturacion.addPairRow (
            "Forma de pago:", formaPago, formaPagoNombre);
        facturacion.addPairRow (
            "Días fijos de pago:", diasFijos1, diasFijos2);

        facturacion.addSpacer (6);

        // Campos adicionales de las subclases.
        addBillingFields (facturacion);

        // Banco.
        facturacion.addPairRow (
            "Banco:", banco, bancoNombre);

        return facturacion;
    }

    /** Campos adicionales en la pestaña de datos de facturacion. */
    protected void addBillingFields (FormPanel2 facturacion)
    {
    }

    /*
     * Construye las pestañas de la seccion de pagos.
     */

    private JComponent buildPaymentsTabs()
    {
        // Pestaña de pagos.
        TabbedPane pagos = new TabbedPane();
        // The payment tabs show the grids that the window builds for pending payments and payment
        // history.
        pagos.addTab ("Pagos pendientes", window.notesPage.grid());
        pagos.addTab ("Todos los pagos", window.historyPage.grid());
        return pagos;
    }

    /** Construye las pestañas principales: datos, pagos, IVA y observaciones. */
    private JComponent buildMainTabs()
    {
        // Pestaña general.
        TabbedPane tabs = new TabbedPane();
        // The "Datos" tab holds the nested tabs from buildTabs.
        tabs.addTab ("Datos", buildTabs());

        // Pestaña 'Pagos'.
        tabs.addTab ("Pagos", buildPaymentsTabs());

        // Pestaña 'IVA'.
        tabs.addTab (" IVA ", window.vatPage.grid());

        // Pestañas adicionales de las subclases.
        addExtraTabs (tabs);

        // Pestaña 'Observaciones'.
        tabs.addTab ("Observaciones", observaciones);

        return tabs;
    }

    /** Pestañas adicionales. */
    protected void addExtraTabs (TabbedPane tabs)
    {
    }

    /////////////////////////////////////////////////////////////////


    @Override
    public void goToRecord()
    {
        // Abrir el contacto en la ventana de su tabla.
        FieldMap key = new FieldMap ("CODIGO");
        key.put ("CODIGO", codigo.getObject());
        // Opens the contact by code only, in the window for its own table.
        app().openRecord (window.tableName, key);
    }
}
