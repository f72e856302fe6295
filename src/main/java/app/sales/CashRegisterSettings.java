/*
 * Edits one cash-register record, keyed by warehouse and register number. The constructor creates
 * the widgets and then runs three steps in order: bindFields ties widgets to record columns,
 * configureFields adds lookups, required checks, cross-field validators, defaults and a listener,
 * and buildLayout places everything in a header and two tabs. The three account fields are bound,
 * wired to account selectors and shown only when Session.isAccountingEnabled() is true. runAction
 * copies the customer display's current bounds from the open TPV window into the four display
 * fields. FixedVatToggle reads fixedVatType and changes applyClientTariffs through its owner
 * reference, which is why both fields are package-private.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;

class CashRegisterSettings extends BaseForm {

    /**
     * Supplies the session for code length, account fields and VAT rates, and is the parent of the
     * runAction confirmation dialog.
     */
    final PosCashForm module;

    private TextField warehouse = new NumberField(3);
    private TextField warehouseName = new TextField(40);
    private TextField number = new NumberField(2);
    private TextField name = new TextField(30);
    private TextField ticketVatSeries = new TextField(2);
    private TextField ticketVatSeriesName = new TextField(30);
    /**
     * Not bound to the record; the ticket VAT series lookup fills it from the series' TBAI column,
     * and only the invoice-series validator reads it.
     */
    private MutableValueHolder ticketTbai = new MutableValueHolder();
    private TextField invoiceVatSeries = new TextField(2);
    private TextField invoiceVatSeriesName = new TextField(30);
    /**
     * Filled by the invoice VAT series lookup from its TBAI column and compared with ticketTbai by
     * the invoice-series validator.
     */
    private MutableValueHolder invoiceTbai = new MutableValueHolder();
    private TextField salesNoteSeries = new TextField(2);
    private TextField salesNoteSeriesName = new TextField(30);
    private TextField orderSeries = new TextField(2);
    private TextField orderSeriesName = new TextField(30);
    private TextField ticketFormat = new NumberField(2);
    private TextField ticketFormatName = new TextField(40);
    private TextField rollFormat = new NumberField(2);
    private TextField rollFormatName = new TextField(40);
    private TextField invoiceFormat = new NumberField(2);
    private TextField invoiceFormatName = new TextField(40);
    private TextField salesNoteFormat = new NumberField(2);
    private TextField salesNoteFormatName = new TextField(40);
    private TextField copies = new NumberField(2, false);
    private TextField touchScreen = new NumberField(2);
    private TextField touchScreenName = new TextField(40);
    /**
     * Created in the constructor because its width comes from the session's code length.
     */
    private TextField defaultClient;
    private TextField defaultClientName;
    /**
     * Package-private because FixedVatToggle enables, disables and checks it.
     */
    CheckBox applyClientTariffs;
    VatRateField fixedVatType;
    private TextField cashAccount;
    private TextField cashAccountName;
    private TextField cashDifferenceAccount;
    private TextField cashDifferenceAccountName;
    private TextField miscCollectionAccount;
    private TextField miscCollectionAccountName;
    private CheckBox allowChangeSeries;
    private CheckBox saveAfterBarcode;
    private CheckBox cashCollection;
    private CheckBox recalculatePrices;
    private CheckBox directPrint;
    private CheckBox openCashDrawer;
    private CheckBox recoverFinished;
    private CheckBox customerDisplay;
    private NumberField displayX;
    private NumberField displayY;
    private NumberField displayWidth;
    private NumberField displayHeight;

    /**
     * Field initialisers cannot reach the constructor parameter, so every widget that needs the
     * session is created here. Binding runs before configuration, and configuration runs before
     * layout.
     */
    CashRegisterSettings(PosCashForm module) {
        super(module, "CAJASPV", "Cajas TPV");
        this.module = module;
        defaultClient = new NumberField(module.session.codeLength());
        defaultClientName = new TextField(40);
        applyClientTariffs = new CheckBox("Aplicar al cliente por defecto sus tarifas");
        // applyClientTariffs is created on the line above because FixedVatToggle.refreshRate
        // changes it through this owner; taxRate is passed as the function that turns a VAT type
        // number into its percentage.
        fixedVatType = new FixedVatToggle(this, this::taxRate);
        cashAccount = new AccountField(module.session);
        cashAccountName = new TextField(40);
        cashDifferenceAccount = new AccountField(module.session);
        cashDifferenceAccountName = new TextField(40);
        miscCollectionAccount = new AccountField(module.session);
        miscCollectionAccountName = new TextField(40);
        allowChangeSeries = new CheckBox("Permitir cambiar la serie de albaranes");
        saveAfterBarcode = new CheckBox("Guardar después de leer el código de barras");
        cashCollection = new CheckBox("Realizar cobros por caja");
        recalculatePrices = new CheckBox("Recalcular los precios en albaranes");
        directPrint = new CheckBox("Imprimir los tickets directos");
        openCashDrawer = new CheckBox("Abrir cajón portamonedas");
        recoverFinished = new CheckBox("Permitir recuperar los tickets finalizados");
        customerDisplay = new CheckBox("Visor para el cliente");
        displayX = new NumberField(5);
        displayY = new NumberField(5);
        displayWidth = new NumberField(5);
        displayHeight = new NumberField(5);
        // Enables the form action, which runs runAction to capture the display position.
        setActionEnabled(true);
        bindFields(fields());
        configureFields();
        contentPanel().add(buildLayout());
    }

    /**
     * Only code widgets are bound to columns; the matching name fields are filled by the lookups
     * set up in configureFields.
     */
    private void bindFields(FieldMap map) {
        map.bind("ALMACEN", warehouse);
        map.bind("NUMERO", number);
        map.bind("NOMBRE", name);
        map.bind("IVASTIC", ticketVatSeries);
        map.bind("IVASFAC", invoiceVatSeries);
        map.bind("VENSERIE", salesNoteSeries);
        map.bind("XVENSERIE", allowChangeSeries);
        map.bind("PEDSERIE", orderSeries);
        map.bind("FORTICKET", ticketFormat);
        map.bind("FORROLLO", rollFormat);
        map.bind("FORVENFAC", invoiceFormat);
        map.bind("FORVENALB", salesNoteFormat);
        map.bind("TACTIL", touchScreen);
        map.bind("CLIENTE", defaultClient);
        map.bind("TARIFACLI", applyClientTariffs);
        map.bind("IVAFIJO", fixedVatType);
        map.bind("CBGUARDAR", saveAfterBarcode);
        map.bind("CAJASCOB", cashCollection);
        map.bind("RECALCULAR", recalculatePrices);
        map.bind("PRNDIRECTO", directPrint);
        map.bind("ABRIRCAJON", openCashDrawer);
        map.bind("NUMCOPIAS", copies);
        map.bind("RECUPERFIN", recoverFinished);
        // When accounting is off, the three account widgets stay unbound, and buildLayout does not
        // show them.
        if (Session.isAccountingEnabled()) {
            map.bind("CUENTACAJA", cashAccount);
            map.bind("CUDFCAJA", cashDifferenceAccount);
            map.bind("CUENTACPV", miscCollectionAccount);
        }
        map.bind("VISOR", customerDisplay);
        map.bind("VISORX", displayX);
        map.bind("VISORY", displayY);
        map.bind("VISORW", displayWidth);
        map.bind("VISORH", displayHeight);
    }

    private void configureFields() {
        // The record key is warehouse plus register number, and the selection list shows number
        // and name.
        setKeyColumns("ALMACEN,NUMERO");
        setListColumns("NUMERO,NOMBRE");
        setRequired(name, "Nombre");
        addLinkedLookup("CODIGO", new FieldMap(warehouse, warehouseName), "ALMACENES", "ALMACEN", "Almacén");
        String label = "Serie de IVA para tickets";
        // Binding TBAI as well as code and name makes the lookup copy the series' TBAI value into
        // ticketTbai for the consistency check below.
        FieldMap ticketSeriesMap = new FieldMap();
        ticketSeriesMap.bind("CODIGO", ticketVatSeries);
        ticketSeriesMap.bind("NOMBRE", ticketVatSeriesName);
        ticketSeriesMap.bind("TBAI", ticketTbai);
        addLookup("CODIGO", ticketSeriesMap, "IVASREP", label);
        // The ticket series is required; the invoice series below is optional, and its rules are
        // enforced only by the validators.
        setRequired(ticketVatSeries, label);
        FieldMap invoiceSeriesMap = new FieldMap();
        invoiceSeriesMap.bind("CODIGO", invoiceVatSeries);
        invoiceSeriesMap.bind("NOMBRE", invoiceVatSeriesName);
        invoiceSeriesMap.bind("TBAI", invoiceTbai);
        addLookup("CODIGO", invoiceSeriesMap, "IVASREP", "Serie de IVA para facturas");
        addCodeLookup(salesNoteSeries, salesNoteSeriesName, "VENSERIES", "Serie de albaranes");
        addCodeLookup(orderSeries, orderSeriesName, "VENPEDSER", "Serie de pedidos para servir");
        label = "Formato de tickets";
        addCodeLookup(ticketFormat, ticketFormatName, "FORTICKETS", label);
        setRequired(ticketFormat, label);
        String rollLabel = "Formato de rollo";
        addCodeLookup(rollFormat, rollFormatName, "FORTICKETS", rollLabel);
        setRequired(rollFormat, rollLabel);
        addCodeLookup(invoiceFormat, invoiceFormatName, "FORVENFAC", "Formato de factura");
        // With an invoice series set, its TBAI value must equal the ticket series' value. For
        // example, if one series is marked for TicketBAI and the other is not, the record is
        // rejected. With no invoice series, nothing is checked.
        addValidator(invoiceVatSeries, () -> {
            try {
                if (invoiceVatSeries.getObject() != null && !ObjectEquality.isEqual(ticketTbai.getObject(), invoiceTbai.getObject())) {
                    throw new SQLException("La marca 'registrar ventas en TicketBAI' no coindide en las series de IVA para tickets y para facturas.");
                }
            } catch (Throwable thrown) {
                // The same SQLException is passed on unchanged, so the user sees its message and
                // not a wrapper.
                throw sneakyThrow(thrown);
            }
        });
        addValidator(invoiceFormat, () -> {
            try {
                // An invoice format is required only when an invoice series is given; a format
                // without a series is accepted.
                if (invoiceVatSeries.getObject() != null && invoiceFormat.getObject() == null) {
                    throw new SQLException("Si se indica una serie de IVA para facturas, también hay que indicar un formato.");
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        });
        addCodeLookup(salesNoteFormat, salesNoteFormatName, "FORVENALB", "Formato de albarán");
        addValidator(salesNoteFormat, () -> {
            try {
                // The same rule applies to sales notes: a series with no format is rejected, and a
                // format alone is allowed.
                if (salesNoteSeries.getObject() != null && salesNoteFormat.getObject() == null) {
                    throw new SQLException("Si se indica una serie de albaranes, también hay que indicar un formato.");
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        });
        addCodeLookup(touchScreen, touchScreenName, "PVTACTIL", "TPV táctil");
        String clientLabel = "Cliente por defecto";
        BindingHelper.linkLabeled(this, defaultClient, defaultClientName, "CLIENTES", clientLabel);
        setRequired(defaultClient, clientLabel);
        // New records start with direct printing on, the drawer opening on, zero copies and
        // recovery of finished tickets on.
        setDefaultChecked(directPrint, true);
        setDefaultChecked(openCashDrawer, true);
        setDefaultValue(copies, 0);
        setDefaultChecked(recoverFinished, true);
        if (Session.isAccountingEnabled()) {
            AccountSelector.attach(this, cashAccount, cashAccountName, "Cuenta de caja");
            AccountSelector.attach(this, cashDifferenceAccount, cashDifferenceAccountName, "Cuenta de diferencias de caja");
            AccountSelector.attach(this, miscCollectionAccount, miscCollectionAccountName, "Cuenta de cobros y pagos varios");
        }
        // The customer display defaults to an 800×600 area at the origin until runAction captures
        // real bounds.
        setDefaultValue(displayX, 0);
        setDefaultValue(displayY, 0);
        setDefaultValue(displayWidth, 800);
        setDefaultValue(displayHeight, 600);
        // Printing tickets directly always opens the cash drawer.
        directPrint.addChangeListener(actionEvent -> {
            boolean isSelected = directPrint.isSelected();
            // Unchecking direct printing re-enables the drawer box but leaves it checked; the user
            // must clear it by hand.
            openCashDrawer.setEnabled(!isSelected);
            if (isSelected) {
                openCashDrawer.setSelected(true);
            }
        });
    }

    /**
     * The header holds warehouse, number and name. The "Datos" tab splits the ticket data from the
     * option and display panels. The "Otros" tab holds the invoice, sales-note and order series,
     * with the accounts added under them when accounting is on.
     */
    private JComponent buildLayout() {
        FormPanel2 headerPanel = new FormPanel2();
        headerPanel.setBorder(new FormBorder());
        headerPanel.addCodeRow("Almacén:", warehouse, warehouseName);
        headerPanel.addRowWithText("Número:", number, "  Nombre:");
        headerPanel.appendField(name);

        FormPanel2 dataPanel = new FormPanel2();
        dataPanel.setBorder(new FormBorder());
        dataPanel.addCodeRow("Serie de IVA para tickets:", ticketVatSeries, ticketVatSeriesName);
        dataPanel.addCodeRow("Formato de tickets:", ticketFormat, ticketFormatName);
        dataPanel.addCodeRow("Formato del rollo:", rollFormat, rollFormatName);
        dataPanel.addCodeRow("TPV táctil:", touchScreen, touchScreenName);
        dataPanel.addGap(6);
        dataPanel.addCodeRow("Cliente por defecto:", defaultClient, defaultClientName);
        dataPanel.addInline("", applyClientTariffs);
        dataPanel.addGap(6);
        dataPanel.addRowWithText("Tipo de IVA único:", fixedVatType, "%");

        FormPanel2 checksPanel = new FormPanel2();
        checksPanel.setBorder(new FormBorder());
        checksPanel.addCheckRow(saveAfterBarcode);
        checksPanel.addCheckRow(cashCollection);
        checksPanel.addCheckRow(recalculatePrices);
        checksPanel.addCheckRow(recoverFinished);
        checksPanel.addCheckRow(directPrint);
        // Indented so the copies count reads as a sub-option of direct printing, the row just
        // above it.
        checksPanel.addRow("    Nº de copias:", copies);
        checksPanel.addCheckRow(openCashDrawer);

        FormPanel2 displayPanel = new FormPanel2();
        displayPanel.setBorder(new FormBorder());
        displayPanel.addSpanning(customerDisplay, 2);
        displayPanel.addGap(2);
        displayPanel.addInline("Coordenada X:", displayX);
        displayPanel.addInline("''  Y:", displayY);
        displayPanel.addInline("Ancho:", displayWidth);
        displayPanel.addInline("Alto:", displayHeight);

        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.add(checksPanel, "West");
        optionsPanel.add(displayPanel, "Center");

        SplitPanel splitPanel = new SplitPanel(true);
        splitPanel.add(dataPanel);
        splitPanel.add(optionsPanel, 1);

        TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab("Datos", splitPanel);

        FormPanel2 seriesPanel = new FormPanel2();
        seriesPanel.setBorder(new FormBorder());
        seriesPanel.addCodeRow("Serie de facturas:", invoiceVatSeries, invoiceVatSeriesName);
        seriesPanel.addCodeRow("Formato de facturas:", invoiceFormat, invoiceFormatName);
        seriesPanel.addGap(6);
        seriesPanel.addCodeRow("Serie de albaranes:", salesNoteSeries, salesNoteSeriesName);
        seriesPanel.addCodeRow("Formato de albaranes:", salesNoteFormat, salesNoteFormatName);
        seriesPanel.addInline("", allowChangeSeries);
        seriesPanel.addGap(6);
        seriesPanel.addCodeRow("Serie de pedidos para servir:", orderSeries, orderSeriesName);
        JComponent otherTab = seriesPanel;
        // Without accounting, the "Otros" tab is the series panel alone; with it, series sit at
        // the top and accounts fill the rest.
        if (Session.isAccountingEnabled()) {
            FormPanel2 accountsPanel = new FormPanel2();
            accountsPanel.setBorder(new FormBorder("Cuentas"));
            accountsPanel.addCodeRow("Caja:", cashAccount, cashAccountName);
            accountsPanel.addCodeRow("Diferencias de caja:", cashDifferenceAccount, cashDifferenceAccountName);
            accountsPanel.addCodeRow("Cobros y pagos varios:", miscCollectionAccount, miscCollectionAccountName);
            JPanel otherContent = new JPanel(new BorderLayout());
            otherContent.add(seriesPanel, "North");
            otherContent.add(accountsPanel, "Center");
            otherTab = otherContent;
        }
        tabbedPane.addTab("Otros", otherTab);

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(headerPanel, "North");
        contentPane.add(tabbedPane, "Center");
        return contentPane;
    }

    @Override
    public void runAction() throws SQLException {
        // Answering "No" returns without touching any field.
        if (!Dialogs.confirm(module, "Cajas TPV - Menú", "¿Desea obtener la posición actual del visor del cliente?", "Sí", "No", Dialogs.QUESTION)) {
            return;
        }
        // Looks up the open window registered as "TPV" and reads its viewer bounds. For example,
        // bounds of x=100, y=50, 1024×768 set the four fields to 100, 50, 1024 and 768.
        Rectangle rectangle = ((PosWindow) windowManager().find("TPV")).getViewerBounds();
        displayX.setValue(rectangle.x);
        displayY.setValue(rectangle.y);
        displayWidth.setValue(rectangle.width);
        displayHeight.setValue(rectangle.height);
    }

    /**
     * Finds VAT type i among the session's VAT rates and returns its percentage; FixedVatToggle
     * calls this through an IntFunction.
     */
    private BigDecimal taxRate(int i) {
        return module.session.vatRates().find(i).percentage();
    }

    // Rethrows a checked exception from a callback that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
