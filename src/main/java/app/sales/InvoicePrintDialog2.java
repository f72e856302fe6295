/*
 * Builds the filter dialog for printing sales invoices and binds each field, under a parameter
 * name, to the map the report query reads. A chain of lookups goes from series to its format and
 * from format to printer. Listeners keep the "only pending" box, the ordering choice, the number
 * range and the date range consistent with each other. init must run after construction; it wires
 * listeners and handlers first, then lays out the form. After printing, the owner frame's
 * pending-invoice set drives confirmMarkPrinted and canClose, which can call a MULTI_UPDATE
 * procedure on VENFACTURAS for those invoices and then clear the set.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ThrowingRunnable;
import lib.util.XDate;
import lombok.SneakyThrows;

//////////////////////////////////////////////////////////////////////

public class InvoicePrintDialog2 extends FilterDialog {
    
    //////////////////////////////////////////////////////////////////////
	
	private NumberField year = new NumberField(4);
    private TextField serie = new TextField(2);
    private TextField serieName = new TextField(30);
    private TextField numberFrom = new NumberField(6);
    private TextField numberTo = new NumberField(6);
    
    // Opciones
    private TextField client, clientName;
    private TextField representative, representativeName;
    private TextField paymentMethod;
    private TextField paymentMethodName;
    private DateField dateFrom, dateTo;
    private CheckBox onlyPending;
    private ChoiceField obtainOption, orderOption;
    private ChoiceField destination;
    
    /**
     * Frame that owns the pending-invoice set and the destination and printer selectors; the
     * dialog reads and clears that shared state through it.
     */
    final SalesInvoicePrintFrame owner;
    
    //////////////////////////////////////////////////////////////////////
    
    protected InvoicePrintDialog2(SalesInvoicePrintFrame parent,
                                  boolean init) {
        super(parent);
        this.owner = parent;
        
        // Client and representative fields take their constructor argument from the company code
        // in the owner's context, unlike the fixed sizes given to the other fields.
        client = new NumberField(owner.context.getCompanyCode());
        clientName = new TextField(40);
        representative = new NumberField(owner.context.getCompanyCode());
        representativeName = new TextField(40);
        paymentMethod = new NumberField(2);
        paymentMethodName = new TextField(30);
        dateFrom = new DateField();
        dateTo = new DateField();
        onlyPending = new CheckBox("Sólo pendientes de imprimir");
        obtainOption = new ChoiceField(false);
        orderOption = new ChoiceField(false);
        // The destination choice is the owner's own component, so a selection made here is the
        // frame's selection.
        destination = owner.getDestinationChoice();
        
        enablePrinting(true);
        // Printing is enabled and the printer destination is preselected before any field has a
        // value.
        parent.selectDestination("Impresora");
        
        obtainOption.add("Todo", null);
        obtainOption.addChoice("Originales");
        obtainOption.addChoice("Copias");
        
        // Ordering starts disabled because onlyPending defaults to true, and while it is ticked
        // the listener below forces the order to NUMERO.
        orderOption.addEmptyChoice();
        orderOption.addKeyedChoice("Año, serie y número", "NUMERO");
        orderOption.addKeyedChoice("Fecha de factura", "FECHA");
        orderOption.setEnabled(false);
        
        // With false the caller must call init itself; until then there are no bindings, handlers
        // or layout.
        if (init)  init();
    }
    
    protected void init() {
        // Listeners go first, so the validation handlers on year and serie are registered before
        // layoutForm adds the number-field refresh handlers to the same fields.
        setupListeners();
        layoutForm();
    }
    
    //////////////////////////////////////////////////////////////////////
    
    private void setupListeners() {
        FieldMap help;
        
        // Keys bound here are the parameter names the report query receives.
        FieldMap map = getParameterMap();
        
        map.bind("FACPRN", onlyPending);
        // FACMAIL is a constant, so this dialog always sends false for it whatever the user picks.
        map.bind("FACMAIL", new ConstantValueHolder(Boolean.valueOf(false)));
        map.bind("ANYO", year);
        map.bind("SERIE", serie);
        map.bind("NUMINI", numberFrom);
        map.bind("NUMFIN", numberTo);
        map.bind("CLIENTE", client);
        map.bind("REPRESENTANTE", representative);
        map.bind("FORMAPAGO", paymentMethod);
        map.bind("FECHAINI", dateFrom);
        map.bind("FECHAFIN", dateTo);
        map.bind("OBTENER",  obtainOption);
        map.bind("ORDEN", orderOption);
        
        // The holder links two lookups: the series lookup on IVASREP writes FORMATO into it, and
        // the dependent lookup on FORVENFAC reads it as CODIGO to set the owner's printer
        // selector.
        MutableValueHolder format = new MutableValueHolder();
        help = new FieldMap();
        help.bind("CODIGO", serie);
        help.bind("NOMBRE", serieName);
        help.bind("FORMATO", format);
        addLookup("CODIGO", help, "IVASREP", "Serie");
        
        help = new FieldMap();
        help.bind("CODIGO", format);
        help.bind("IMPRESORA", owner.getPrinterSelector());
        addDependentLookup("CODIGO", help, "FORVENFAC");
        
        // Both ends of the number range get their own record lookup on VENFACTURAS, keyed by the
        // same year and series.
        help = new FieldMap();
        help.bind("ANYO", year);
        help.bind("SERIE", serie);
        help.bind("NUMERO", numberFrom);
        addRecordLookup("NUMERO", help, "VENFACTURAS");
        
        help = new FieldMap();
        help.bind("ANYO", year);
        help.bind("SERIE", serie);
        help.bind("NUMERO", numberTo);
        addRecordLookup("NUMERO", help, "VENFACTURAS");
        
        // validate
        addFieldHandler(year, () -> {
            // Year is required only when the user is not restricted to pending invoices.
            if (! onlyPending.isSelected() && year.getObject() == null)
                throw new ValidationException("Año");
        });
        addFieldHandler(serie, () -> {
            // A series without a year is rejected, because series and number only identify an
            // invoice within a year.
            if (year.getObject() == null && serie.getObject() != null)
                throw new ValidationException(
                    "Para indicar una serie es necesario introducir el año.");
        });
        
        // bindings
        BindingHelper.bindEntity(
            this, client, clientName, "CLIENTES", "Cliente");
        BindingHelper.bindEntity(
            this, representative, representativeName, "REPRESENTANTES", "Representante");
        bindCodeField(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
        
        // control behavior
        
        setDefaultValue(onlyPending, Boolean.valueOf(true));
        // Ticking the box clears year and range and fixes the order to NUMERO; unticking it fills
        // an empty year with the context's default id and lets the user choose the order.
        onlyPending.addItemListener(e -> {
            if (onlyPending.isSelected()) {
                year.setObject(null);
                numberFrom.setObject(null);
                numberTo.setObject(null);
                orderOption.setObject("NUMERO");
                orderOption.setEnabled(false);
            } else {
                if (year.getObject() == null)
                    year.setObject(owner.context.getDefaultId());
                orderOption.setEnabled(true);
            }
        });
        
        // Each date must fall in the selected year; a date is also required when ordering by FECHA
        // (see checkDateInYear).
        addFieldHandler(dateFrom, () -> checkDateInYear(dateFrom, "Fecha inicio"));
        addFieldHandler(dateTo, () -> checkDateInYear(dateTo, "Fecha fin"));
        
        // When the order switches to FECHA, empty date fields are filled with the accounting
        // period of the selected year.
        orderOption.addValueChangeListener(e -> {
            if ("FECHA".equals(orderOption.getObject())) {
                Session params = owner.context.getGeneralParams();
                XDate dateStart = params.getPeriodDate(0);
                XDate dateEnd = params.getPeriodDate(12);
                Integer year1 = year.getInteger();
                // An empty year is set to the params year, so yearDiff is 0 and the period dates
                // are used unchanged.
                if (year1 == null)
                    year.setObject((year1 = Integer.valueOf(params.getYear())));
                int yearDiff = year1.intValue() - params.getYear();
                // The start date is shifted by the year difference, and the end is one year after
                // that start minus a day; for example, yearDiff 1 moves a period that starts on
                // day D of year Y to D of Y+1 through the day before D of Y+2.
                if (yearDiff != 0) {
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime(dateStart);
                    gc.add(Calendar.YEAR, yearDiff);
                    dateStart = new XDate(gc);
                    gc.add(Calendar.YEAR, 1);
                    gc.add(Calendar.DATE, -1);
                    dateEnd = new XDate(gc);
                }
                // Only empty fields are filled, so dates the user typed are kept.
                if (dateFrom.getDate() == null)
                    dateFrom.setObject(dateStart);
                if (dateTo.getObject() == null)
                    dateTo.setObject(dateEnd);
            }
        });
    }
    
    /**
     * With no date the check passes unless ordering is FECHA; with no year a date is accepted as
     * is; otherwise getYearOf maps the date to its year, which must equal the year field.
     */
    @SneakyThrows
    private void checkDateInYear(DateField date, String fieldName)
      throws ValidationException {
        Integer year1 = year.getInteger();
        XDate nationalDate = date.getDate();
        if (nationalDate != null) {
            if (year1 == null)
                return;
            int realYear = owner.context.getGeneralParams().getYearOf(nationalDate);
            if (realYear != year1.intValue())
                throw new ValidationException(
                    "No se corresponde con el año: " + fieldName);
        } else if ("FECHA".equals(orderOption.getObject()))
            throw new ValidationException(fieldName);
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected void addHeader(FormPanel2 form) {}
    
    private void layoutForm() {
        // The first call sets the initial enabled state; later calls run on each change to year or
        // serie.
        updateNumberFields();
        ThrowingRunnable updateNF = this::updateNumberFields;
        addFieldHandler(year, updateNF);
        addFieldHandler(serie, updateNF);
        
        FormPanel2 form = new FormPanel2();
        form.addRow("", onlyPending);
        addHeader(form);
        form.addRow("Año:", year);
        form.addPairRow("Serie:", serie, serieName);
        form.addRow("Número inicio:", numberFrom);
        // Label and component are added without a new row, so "Fin" sits beside the start number.
        form.addLabel("  Fin:");  form.addComponent(numberTo);
        form.addPairRow("Cliente:", client, clientName);
        form.addPairRow("Representante:", representative, representativeName);
        form.addPairRow("Forma de pago:", paymentMethod, paymentMethodName);
        form.addRow("Fecha inicio:", dateFrom);
        form.addLabel("  Fin:");  form.addComponent(dateTo);
        form.addSpace(4);
        form.addRow("Obtener:", obtainOption);
        form.addSpace(4);
        form.addRow("Ordenación:", orderOption);
        form.addSpace(4);
        form.addRow("Destino:", destination);
        
        getContentPane().add(form);
    }
    
    /**
     * The number range is editable only when year and series are both set; otherwise it is emptied
     * so no stale numbers reach NUMINI or NUMFIN.
     */
    private void updateNumberFields() {
        boolean indexSet =
            year.getObject() != null && serie.getObject() != null;
        numberFrom.setEnabled(indexSet);
        numberTo.setEnabled(indexSet);
        if (! indexSet) {
            numberFrom.setObject(null);
            numberTo.setObject(null);
        }
    }
    
    /**
     * Sends the pending keys as one array parameter, then commits and clears the set; if the
     * update throws, the commit and clear are skipped and the set stays pending.
     */
    @SneakyThrows
    private void markInvoicesPrinted() {
        System.out.println("Actualizando...");
        
        try (PreparedStatement st = getConnection().prepareStatement(
                 "CALL MULTI_UPDATE" +
                 " ('VENFACTURAS','IMPRIMIR=ENVIAR'," +
                 "'ANYO,SERIE,NUMERO',?)")) {
            st.setObject(1, owner.getPendingRows());
            st.executeUpdate();
            getConnection().commit();
            owner.clearPending();
        }
    }
    
    /**
     * After a reset the range is disabled directly rather than through updateNumberFields.
     */
    @Override
    public void resetFields() throws ValidationException, EOFException,
                              FileNotFoundException, InterruptedIOException,
                              UnsupportedEncodingException, SocketException {
        super.resetFields();
        numberFrom.setEnabled(false);
        numberTo.setEnabled(false);
    }
    
    /**
     * With nothing pending only an info message is shown; "Sí" marks the invoices through
     * runAction, "No" just forgets them, and "Cancelar" or any other answer leaves the set
     * untouched.
     */
    @Override
    public void confirmMarkPrinted() throws ValidationException, EOFException,
                                     FileNotFoundException, InterruptedIOException,
                                     UnsupportedEncodingException, SocketException {
        if (! owner.hasPending()) {
            Dialogs.showMessage(
                this, getTitle(), "No se han impreso facturas pendientes de imprimir.",
                "Aceptar", Dialogs.INFO);
            return;
        }
        String yes = "Sí", no = "No";
        String[] opts = { yes, no, "Cancelar" };
        String ans = Dialogs.showOptions(
            this, getTitle(),
            "¿Desea que las facturas impresas ya no estén pendientes de imprimir?",
            opts, Dialogs.QUESTION);
        if (yes.equals(ans))
            runAction(this::markInvoicesPrinted);
        else if (no.equals(ans))
            owner.clearPending();
    }
    
    /**
     * Closing is allowed only when the pending set is empty after the prompt, so "Cancelar" or a
     * failed update keeps the dialog open; errors are shown, not rethrown.
     */
    @Override
    public boolean canClose() {
        boolean unsaved = owner.hasPending();
        if (unsaved) {
            try {
                confirmMarkPrinted();
            } catch (AssertionError e) {
                showError(e);
            } catch (Exception e) {
                showError(e);
            }
            unsaved = owner.hasPending();
        }
        return ! unsaved;
    }
    
} // InvoicePrintDialog2
