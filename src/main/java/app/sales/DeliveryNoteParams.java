/*
 * Builds the filter dialog for the delivery-note listing and publishes each control in the
 * dialog's FieldMap under the key that DeliveryNoteReport.runQuery and DeliveryNoteRows read. The
 * constructor creates the controls and fills the choice options. It then calls registerParams to
 * map keys and attach lookups, and buildLayout to place a selection tab beside the owner's shared
 * filter form. refresh reloads that shared form after the dialog's own refresh.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

class DeliveryNoteParams extends FilterDialog {

    /**
     * Only the series and date fields can be built here; the other code fields depend on the owner
     * and are created in the constructor.
     */
    private TextField
            serieField = new TextField(2),
            serieNameField = new TextField(30),
            dateFromField = new DateField(),
            dateToField = new DateField(),
            clientField, clientNameField,
            repField, repNameField,
            routeField, routeNameField,
            paymentField, paymentNameField,
            projectField, projectNameField;

    /**
     * Each choice receives two labelled options bound to true and false in the constructor.
     */
    private ChoiceField
            statusChoice, signedChoice, orderChoice, invoiceableChoice;

    /**
     * Read as flags through params.getFlag: breakdown and detail change both the procedure call
     * and the output columns, and the series box adds one line column.
     */
    private CheckBox
            breakdownCheck, includeSeriesCheck, detailCheck, riskCheck;

    final DeliveryNoteReport owner;

    DeliveryNoteParams(DeliveryNoteReport report) {
        super(report);
        this.owner = report;

        // These fields are built in the constructor body rather than as field initializers because
        // their width reads owner.company, which is set only at the previous step.
        clientField = new NumberField(owner.company.getCompanyCode());
        clientNameField = new TextField(40);

        repField = new NumberField(owner.company.getCompanyCode());
        repNameField = new TextField(40);

        routeField = new NumberField(2);
        routeNameField = new TextField(30);

        paymentField = new NumberField(2);
        paymentNameField = new TextField(30);

        projectField = new NumberField(6);
        projectNameField = new TextField(40);

        statusChoice = new ChoiceField("Situación");
        signedChoice = new ChoiceField("Firmados");
        orderChoice = new ChoiceField("Ordenación");
        invoiceableChoice = new ChoiceField("Facturables");

        breakdownCheck = new CheckBox("Desglosar líneas");
        includeSeriesCheck = new CheckBox("Incluir series de artículos");
        detailCheck = new CheckBox("Listado detallado");
        riskCheck = new CheckBox("Incluir riesgo de clientes");

        this.setResizable(true);

        // runQuery forwards the PENDIENTES, FIRMADOS, ORDENALB and FACTURABLES values to the
        // stored procedure, so the true/false value given to each label here is what reaches it.
        statusChoice.addOption("Pendientes", true);
        statusChoice.addOption("Facturados", false);

        signedChoice.addOption("Sí", true);
        signedChoice.addOption("No", false);

        orderChoice.addOption("Nº albarán", true);
        orderChoice.addOption("Fecha", false);
        // Of the four choices, only the ordering choice is preselected here, on its first option.
        orderChoice.selectFirst();

        invoiceableChoice.addOption("Sí", true);
        invoiceableChoice.addOption("No", false);

        registerParams();
        buildLayout();
    }

    private void registerParams() {
        // Keys here must match the names used by runQuery and DeliveryNoteRows; renaming a key
        // here without changing the readers detaches the control from the query.
        FieldMap params = getParams();

        params.put("SERIE", serieField);
        params.put("SERIE_NOM", serieNameField);
        params.put("FECHAINI", dateFromField);
        params.put("FECHAFIN", dateToField);
        params.put("CLIENTE", clientField);
        params.put("CLIENTE_NOM", clientNameField);
        params.put("REPRESENTANTE", repField);
        // The representative name is registered as R.NOMBRE, unlike the _NOM suffix of the other
        // name fields.
        params.put("R.NOMBRE", repNameField);
        params.put("RUTA", routeField);
        params.put("RUTA_NOM", routeNameField);
        params.put("FORMAPAGO", paymentField);
        params.put("FORMAPAGO_NOM", paymentNameField);
        params.put("PROYECTO", projectField);
        params.put("PROYECTO_NOM", projectNameField);

        params.put("PENDIENTES", statusChoice);
        params.put("FIRMADOS", signedChoice);
        params.put("ORDENALB", orderChoice);
        params.put("FACTURABLES", invoiceableChoice);
        params.put("DESGLOSAR", breakdownCheck);
        // The series check box is stored under ARTSERIE; DeliveryNoteRows reads this flag to add a
        // series column to each line.
        params.put("ARTSERIE", includeSeriesCheck);
        params.put("DETALLAR", detailCheck);
        params.put("RIESGODISP", riskCheck);

        // Each lookup ties a code field to its name field and a table; client and representative
        // go through BindingHelper.bind instead of bindLookup.
        bindLookup(serieField, serieNameField, "VENSERIES", "Serie");
        bindLookup(routeField, routeNameField, "CLIRUTAS", "Ruta");
        bindLookup(projectField, projectNameField, "PROYECTOS", "Proyecto");
        bindLookup(paymentField, paymentNameField, "FORMASPAGO", "Forma de pago");

        BindingHelper.bind(this, clientField, clientNameField, "CLIENTES", "Cliente");
        BindingHelper.bind(this, repField, repNameField, "REPRESENTANTES", "Representante");

        bindDefault(statusChoice, true);
        bindDefault(orderChoice, true);
        bindDefault(invoiceableChoice, true);
        bindDefault(breakdownCheck, true);
    }

    private void buildLayout() {
        // Code fields sit beside their name fields in pairs, and the start and end dates share one
        // line.
        FormPanel2 filters = new FormPanel2();
        filters.setBorder(new FormBorder());

        filters.addPair("Serie:", serieField, serieNameField);
        filters.addField("Fecha inicio:", dateFromField);
        filters.addLabel(" Fin:");
        filters.addWide(dateToField);
        filters.addPair("Cliente:", clientField, clientNameField);
        filters.addPair("Representante:", repField, repNameField);
        filters.addPair("Ruta:", routeField, routeNameField);
        filters.addPair("Forma de pago:", paymentField, paymentNameField);
        filters.addPair("Proyecto:", projectField, projectNameField);

        FormPanel2 checks = new FormPanel2();
        checks.setBorder(new FormBorder());

        checks.addComponent(breakdownCheck);
        checks.addComponent(includeSeriesCheck);
        checks.addComponent(detailCheck);
        checks.addComponent(riskCheck);

        SplitPanel split = new SplitPanel(false);
        split.add(statusChoice);
        split.add(signedChoice);
        split.add(orderChoice);
        split.add(invoiceableChoice);
        split.add(checks, 1);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(filters, BorderLayout.NORTH);
        panel.add(split, BorderLayout.CENTER);
        panel.add(owner.createButtonPanel(true), BorderLayout.SOUTH);

        TabbedPane tabs = new TabbedPane();
        tabs.add("Selección", panel);
        // The second tab shows the owner's shared filter form, the same one whose mode and ticked
        // codes feed the query.
        tabs.add("Clasificación de clientes", owner.filterForm);

        this.getContentPane().add(tabs);
    }

    @Override
    public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
        // The dialog's own refresh runs first, then the shared filter form is reloaded, so the
        // second tab shows current data whenever the dialog refreshes.
        super.refresh();
        owner.filterForm.reload();
    }
}
