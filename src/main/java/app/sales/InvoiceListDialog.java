/*
 * Builds the filter dialog for the invoice listing. It creates the date, client and payment-form
 * fields, an ordering choice and two check boxes, then registers them under the parameter names
 * the report reads. The fields have to exist before initValues binds them and buildLayout places
 * them. The layout puts these fields on a "Datos" tab, next to the report's client-type and
 * invoice-series filters.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class InvoiceListDialog extends FilterDialog
{
    private TextField fromDate;
    private TextField toDate;
    private TextField clientCode;
    private TextField clientName;
    private TextField paymentFormCode;
    private TextField paymentFormName;
    private CheckBox breakdownOption;
    private CheckBox selectionOption;

    private ChoiceField orderSelector;

    final InvoiceListReport report;

    InvoiceListDialog(InvoiceListReport report)
    {
        super(report);
        this.report = report;

        this.fromDate = new DateField();
        this.toDate = new DateField();
        // The client code field's width comes from the session's code length.
        this.clientCode = new NumberField(report.filter.codeLength());
        this.clientName = new TextField(40);
        this.paymentFormCode = new NumberField(2);
        this.paymentFormName = new TextField(30);
        this.breakdownOption = new CheckBox("Desglosar albaranes");
        this.selectionOption = new CheckBox("Incluir seleccion en listado");
        // Each ordering option's value is a column list passed as ORDEN. Every list ends with
        // ANYO,SERIE,NUMERO, so ties are broken by invoice identity.
        this.orderSelector = new ChoiceField(false);

        setResizable(true);

        orderSelector.clear();
        orderSelector.addOption("Cliente", "CLIENTE,ANYO,SERIE,NUMERO");
        orderSelector.addOption("Factura", "ANYO,SERIE,NUMERO");
        orderSelector.addOption("Fecha", "FECHA,ANYO,SERIE,NUMERO");

        initValues();
        buildLayout();
    }

    private void initValues()
    {
        // FECHAINI, FECHAFIN, CLIENTE, FORMAPAGO, DESGLOSAR and ORDEN are the keys runQuery passes
        // to the procedure, and DESGLOSAR also switches the breakdown columns in the row output.
        FieldMap p = createParams();
    
        p.put("FECHAINI", fromDate);
        p.put("FECHAFIN", toDate);
        p.put("CLIENTE", clientCode);
        p.put("C.NOMBRE", clientName);
        p.put("FORMAPAGO", paymentFormCode);
        p.put("F.NOMBRE", paymentFormName);
        p.put("DESGLOSAR", breakdownOption);
        p.put("ORDEN", orderSelector);
        p.put("SELECCION", selectionOption);

        // The code and name fields are linked to their lookup tables, so either field can fill in
        // the other.
        BindingHelper.bindLookup(this, clientCode, clientName, "CLIENTES", "Cliente");
        bindField(paymentFormCode, paymentFormName, "FORMASPAGO", "Forma de pago");
        bindField(selectionOption, Boolean.TRUE);
    }

    private void buildLayout()
    {
        FormPanel2 f = new FormPanel2();
        f.setBorder(new FormBorder());

        f.addRow("Fecha inicio:", fromDate);
        f.addLabel(" Fin:");
        f.addField(toDate);
        f.addRow("Cliente:", clientCode, clientName);
        f.addRow("Forma de pago:", paymentFormCode, paymentFormName);
        f.addSpacing(4);
        f.addRow("Ordenación:", orderSelector);
        f.addRow("", breakdownOption);
        f.addRow("", selectionOption);

        f.addSpacing(4);
        // The destination field comes from the report rather than from this dialog.
        f.addRow("Destino:", report.destinationField(true));

        TabbedPane tabs = new TabbedPane();

        tabs.addTab("Datos", f);
        tabs.addTab("Clasificación Clientes", report.clientFilter);
        tabs.addTab("Series Facturas", report.seriesFilter);

        getContentPane().add(tabs);
    }

    @Override
    public void reset() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
    {
        // The two type filters belong to the report rather than to this dialog's fields, so they
        // need their own reset.
        super.reset();
        report.clientFilter.reset();
        report.seriesFilter.reset();
    }
}
