/*
 * Builds the selection dialog for the client-sales-by-representative report. It creates the input
 * fields, fills the choice lists, binds each field to a named parameter with its default, and
 * arranges everything in three tabs. The four type filters belong to the report and are only shown
 * here, as a tab and as panels. commit stores the bound parameters first and then each filter.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Diálogo de selección del listado de ventas de clientes por representante.
 */

class SalesByRepDialog extends FilterDialog {
    /**
     * Report whose code length, title, destination field and filters this dialog uses.
     */
    final SalesByRepReport2 report;
    /**
     * FECHAINI and FECHAFIN bound the sale dates; FACFECHAINI and FACFECHAFIN bound the invoice
     * dates.
     */
    private DateField dateFrom = new DateField(), dateTo = new DateField();
    private DateField invoiceDateFrom = new DateField(), invoiceDateTo = new DateField();
    private TextField repCombo, repNameField, clientCombo, clientNameField, titleField;
    private ChoiceField situationCombo, repOrderCombo, clientOrderCombo;
    private CheckBox albaranesCheck, ticketsCheck, jobsCheck, grossCheck, detailCheck, noRepCheck, separatePageCheck,
                    selectionCheck;

    SalesByRepDialog(SalesByRepReport2 report) {
        super(report);
        this.report = report;
        // Code fields are sized from the session's code length; the name fields take 40 and the
        // title 60.
        repCombo = new NumberField(report.params.getCodeLength());
        repNameField = new TextField(40);
        clientCombo = new NumberField(report.params.getCodeLength());
        clientNameField = new TextField(40);
        titleField = new TextField(60);

        situationCombo = new ChoiceField(true);
        repOrderCombo = new ChoiceField(true);
        clientOrderCombo = new ChoiceField(true);
        albaranesCheck = new CheckBox("Albaranes");
        ticketsCheck = new CheckBox("Tickets");
        jobsCheck = new CheckBox("Trabajos");
        grossCheck = new CheckBox("Calcular importes brutos");
        detailCheck = new CheckBox("Detallar clientes");
        noRepCheck = new CheckBox("Incluir ventas sin representante");
        separatePageCheck = new CheckBox("Separar página por representante");
        selectionCheck = new CheckBox("Incluir selección en listado");
        setResizable(true);

        // Options are added before registerParams so the default F for the situation is already
        // among them; all fields exist before buildLayout places them.
        loadComboOptions();
        registerParams();
        buildLayout();
    }

    private void loadComboOptions() {
        situationCombo.addOption("Pendientes", "P");
        situationCombo.addOption("Facturados", "F");
        repOrderCombo.addEmptyOption();
        repOrderCombo.addOption("Código", "C");
        repOrderCombo.addOption("Nombre", "N");
        repOrderCombo.addOption("ABC importes", "I");
        clientOrderCombo.addEmptyOption();
        clientOrderCombo.addOption("Código", "C");
        clientOrderCombo.addOption("Nombre", "N");
        clientOrderCombo.addOption("ABC importes", "I");
    }

    private void registerParams() {
        FieldMap params = getFieldMap();
        // buildQuery passes the values bound up to TRABAJOS by their position in the map, so
        // inserting or moving a bind ahead of TRABAJOS shifts the procedure's arguments.
        params.bind("FECHAINI", dateFrom);
        params.bind("FECHAFIN", dateTo);
        params.bind("FACFECHAINI", invoiceDateFrom);
        params.bind("FACFECHAFIN", invoiceDateTo);
        params.bind("REPRESENTANTE", repCombo);
        params.bind("CLIENTE", clientCombo);
        params.bind("SITUACION", situationCombo);
        params.bind("DETALLAR", detailCheck);
        params.bind("ORDENREP", repOrderCombo);
        params.bind("ORDENCLI", clientOrderCombo);
        params.bind("IMPBRUTOS", grossCheck);
        params.bind("INVENSINR", noRepCheck);
        params.bind("ALBARANES", albaranesCheck);
        params.bind("TICKETS", ticketsCheck);
        params.bind("TRABAJOS", jobsCheck);
        params.bind("SEPPAGREP", separatePageCheck);
        params.bind("SELECCION", selectionCheck);

        // The name and title fields are bound after TRABAJOS, outside the positional arguments.
        params.bind("REPRESENTANTE_NOM", repNameField);
        params.bind("CLIENTE_NOM", clientNameField);
        params.bind("TITULO", titleField);

        // Each lookup ties a code field to its name field against REPRESENTANTES or CLIENTES.
        BindingHelper.bindLookup(this, repCombo, repNameField, "REPRESENTANTES", "Representante");
        BindingHelper.bindLookup(this, clientCombo, clientNameField, "CLIENTES", "Cliente");
        // Defaults turn on the invoiced situation, all three document kinds, client detail, sales
        // without representative and the selection summary, and fill in the report title. Gross
        // amounts, separate pages and the orders get no default here.
        setDefault(titleField, report.getTitle());
        setDefault(situationCombo, "F");
        setDefault(albaranesCheck, true);
        setDefault(ticketsCheck, true);
        setDefault(jobsCheck, true);
        setDefault(detailCheck, true);
        setDefault(noRepCheck, true);
        setDefault(selectionCheck, true);
    }

    /**
     * The first tab stacks the date and code rows, the document kinds with situation, invoice
     * dates and order lists, and the option checks with title and destination. The second tab
     * holds the client classification filter and the third the three series filters.
     */
    private void buildLayout() {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addRow("Fecha inicio:", dateFrom);
        panel.append(" Fin:");
        panel.append(dateTo);
        panel.addField("Representante:", repCombo, repNameField);
        panel.addField("Cliente:", clientCombo, clientNameField);

        FormPanel2 panelL = new FormPanel2();
        panelL.setBorder(new FormBorder());
        panelL.addRow(ticketsCheck);
        panelL.addRow(albaranesCheck);
        panelL.addRow(jobsCheck);
        panelL.addGap(2);
        panelL.addRow("Situación albaranes");
        panelL.addRow(situationCombo);

        FormPanel2 panelI = new FormPanel2();
        panelI.setBorder(new FormBorder());
        panelI.addRow("Factura");
        panelI.addRow("Fecha inicio:");
        panelI.addRow(invoiceDateFrom);
        panelI.addRow("Fecha fin:");
        panelI.addRow(invoiceDateTo);

        JPanel panelRepOrder = new JPanel(new BorderLayout());
        panelRepOrder.setBorder(new FormBorder());
        panelRepOrder.add(new JLabel("Orden representantes"), BorderLayout.NORTH);
        panelRepOrder.add(repOrderCombo, BorderLayout.CENTER);
        JPanel panelCliOrder = new JPanel(new BorderLayout());
        panelCliOrder.setBorder(new FormBorder());
        panelCliOrder.add(new JLabel("Orden clientes"), BorderLayout.NORTH);
        panelCliOrder.add(clientOrderCombo, BorderLayout.CENTER);

        SplitPanel leftRight = new SplitPanel(false);
        leftRight.add(panelL);
        leftRight.add(panelI);
        leftRight.add(panelRepOrder);
        leftRight.add(panelCliOrder, 1);

        FormPanel2 panelR = new FormPanel2();
        panelR.setBorder(new FormBorder());
        panelR.addLabeled("", grossCheck);
        panelR.addRow(noRepCheck);
        panelR.addLabeled("", detailCheck);
        panelR.addRow(separatePageCheck);
        panelR.addField("", selectionCheck, "  ");
        panelR.addGap(6);
        panelR.addField("Título:", titleField, 2);
        panelR.addGap(2);
        panelR.addField("Destino:", report.getDestinationField(true), 2);

        SplitPanel upper = new SplitPanel(true);
        upper.add(panel);
        upper.add(leftRight);
        upper.add(panelR, 1);

        SplitPanel lower = new SplitPanel(false);
        lower.add(report.albaranSeries, 1);
        lower.add(report.departments, 1);
        lower.add(report.invoiceSeries, 1);

        TabbedPane tabbed = new TabbedPane();
        tabbed.addTab("Datos", upper);
        tabbed.addTab("Clasificación de clientes", report.clientTypes);
        tabbed.addTab("Series y departamentos", lower);

        getContentPane().add(tabbed);
    }

    /**
     * If super.commit throws, for instance with ValidationException, no filter is stored;
     * otherwise all four are stored after the bound fields.
     */
    @Override
    public void commit() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
                    UnsupportedEncodingException, SocketException {
        super.commit();
        report.clientTypes.store();
        report.albaranSeries.store();
        report.departments.store();
        report.invoiceSeries.store();
    }
}
