/*
 * Implements a Swing data-entry form for job records: it builds the widgets, binds them to
 * columns, registers lookups and joins against clients, departments, notices, operators, agents,
 * invoices and budgets, and lays the widgets out in tabs. The constructor creates every widget,
 * then initForm fills the status choices, binds columns and wires lookups and change rules;
 * buildLayout is a separate step that places the widgets. Saving clears a half-filled notice key,
 * saves through the superclass, and may then offer to close the linked notice, using a flag that
 * readResult takes from the result set. A popup menu runs invoicing, prebill, department, tariff,
 * duplicate, e-mail and signing actions. After writing to the database, the invoicing and signing
 * actions also copy the new values into savedFields(), the saved copy that confirmChanges compares
 * against the current fields.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import lib.util.ChainedValueHolder;
import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * The currency, currencyName, exchangeRate and exchangeInfo widgets used below are not declared
 * here and come from the superclass chain.
 */
public class JobForm extends CurrencyForm {
    
    /// Claves
    protected NumberField year = new NumberField(4);
    /**
     * Year, department and number are the key columns, and they are also the WHERE of the
     * signature update in signWork.
     */
    protected NumberField number = new NumberField(6);
    protected TextField department = new TextField(2);
    
    /// Cliente
    protected TextField client, clientCodeField, date, noticeYear, noticeNumber;
    /**
     * Holds the four VAT percentages IVAPOR1 to IVAPOR4 read from IVASREP; getTariffPrice reads
     * slot index - 1.
     */
    private MutableValueHolder[] ivaRates;
    /**
     * Receives the CLIENTE column of the notice chosen through AVISOS; the notice refresher
     * compares it with the job's own client.
     */
    private MutableValueHolder clientFilter;
    /**
     * Receives the SITUACION column of the linked notice, through the AVISOS lookup map.
     */
    private MutableValueHolder statusFilter;
    
    /// Responsable
    NumberField operator;
    private TextField operatorName;
    /**
     * Filled with ACTIVO from the OPERARIOS lookup and read by the operator change rule.
     */
    private MutableValueHolder operatorActive;
    
    /// datos anulación
    private TextField endDate, cancelReason,
            cancelReasonName, task,
            taskName;
    
    /// Proyecto
    private TextField project, projectName;
    protected TextField reference;
    
    /// Cobro
    private TextField paymentMethod, paymentMethodName;
    private TextField commercialDiscount,
            specialDiscount,
            promptPayDiscount;
    /**
     * Built with getTariffPrice as its rate source, so it can show the department's VAT rates or
     * the fallback table.
     */
    VatRateField fixedVat;
    private DecimalField billingAmount;
    
    /// Calcular precios
    DecimalField hourlyPrice,
            totalMaterial, totalLabor;
    
    /// Pre-factura
    private DecimalField prebillMaterial,
            prebillLabor;
    private TextField invoiceYear, invoiceSeries,
            invoiceNumber, invoiceDate;
    
    protected ChoiceField status;
    protected TextAreaPanel notes;
    protected TextAreaPanel invoiceDescription;
    
    /// Comercial
    protected TextField agent, agentName,
            commission;
    private TextField zoneChief, zoneChiefName,
            zoneCommission,
            budgetYear, budgetSeries,
            budgetNumber, budgetDate;
    
    /// Tarifa
    TextField rateType, rateDiscount,
            clientRate;
    
    /// Datos sin interfaz
    protected MutableValueHolder departmentName,
            warehouse, cashPayment,
            ivaCode, chargeable,
            blocked, contactNameF;
    /**
     * A LinkedValueField bound to this form, filled with NOMBREC from the client contact lookup.
     */
    private MutableValueHolder nameField;
    private SignatureBox signature;
    private StatusLabel statusLabel;
    /**
     * Set from FINALIZAR_AVISO in readResult and reset before each save; when true,
     * finalizeNoticeIfNeeded offers to close the notice.
     */
    private boolean finalizeNotice;
    /**
     * The owning window, shared by all actions: it holds the data source, permission checks and
     * the lazily built dialogs and popup menu.
     */
    final JobWindow application;
    
    
    /// Constructor
    
    JobForm(JobWindow window) {
        this(window, true);
    }
    
    /**
     * Widgets are created here rather than at declaration because several widths depend on
     * application.source.codeSize(), and field initializers run before application is assigned.
     * With initialize false, the caller must run initForm itself, otherwise no column is bound and
     * no lookup exists.
     */
    protected JobForm(JobWindow window, boolean initialize) {
        super(window, "TRABAJOS", "Trabajos", 16, true);
        application = window;
        // Each code field and its name field share a fixed total width; with a code size of 6 the
        // client code takes 6 columns and clientCodeField 30, out of 36.
        client = new NumberField(application.source.codeSize());
        clientCodeField = new TextField(36 - application.source.codeSize());
        date = new DateField();
        noticeYear = new NumberField(4);
        noticeNumber = new NumberField(6);
        // Four slots, one per VAT rate column; addDepartments fills them.
        ivaRates = new MutableValueHolder[4];
        clientFilter = new MutableValueHolder();
        statusFilter = new MutableValueHolder();
        operator = new NumberField(application.source.codeSize());
        operatorName = new TextField(41 - application.source.codeSize());
        operatorActive = new MutableValueHolder();
        endDate = new DateField();
        cancelReason = new NumberField(2);
        cancelReasonName = new TextField(21);
        task = new TextField(10);
        taskName = new TextField(30);
        project = new NumberField(6);
        projectName = new TextField(32);
        reference = new TextField(30);
        paymentMethod = new NumberField(2);
        paymentMethodName = new TextField(30);
        commercialDiscount = new DecimalField(4, 2, false);
        specialDiscount = new DecimalField(4, 2, false);
        promptPayDiscount = new DecimalField(4, 2, false);
        // Passes a method reference, so the field asks getTariffPrice for a rate by index whenever
        // it needs one.
        fixedVat = new VatRateField(this::getTariffPrice);
        billingAmount = new DecimalField(9, 2);
        hourlyPrice = new DecimalField(5, 2, false);
        totalMaterial = new DecimalField(9, 2);
        totalLabor = new DecimalField(9, 2);
        prebillMaterial = new DecimalField(9, 2);
        prebillLabor = new DecimalField(9, 2);
        invoiceYear = new NumberField(4);
        invoiceSeries = new TextField(2);
        invoiceNumber = new NumberField(6);
        invoiceDate = new DateField();
        status = new ChoiceField(false);
        notes = new TextAreaPanel(2, 2);
        invoiceDescription = new TextAreaPanel();
        agent = new NumberField(application.source.codeSize());
        agentName = new TextField(40);
        commission = new DecimalField(4, 2, false);
        zoneChief = new NumberField(application.source.codeSize());
        zoneChiefName = new TextField(40);
        zoneCommission = new DecimalField(4, 2, false);
        budgetYear = new NumberField(4);
        budgetSeries = new TextField(2);
        budgetNumber = new NumberField(6);
        budgetDate = new DateField();
        rateType = new NumberField(1);
        rateDiscount = new NumberField(1);
        clientRate = new TextField(10);
        departmentName = new MutableValueHolder();
        warehouse = new MutableValueHolder();
        cashPayment = new MutableValueHolder();
        ivaCode = new MutableValueHolder();
        chargeable = new MutableValueHolder();
        blocked = new MutableValueHolder();
        contactNameF = new MutableValueHolder();
        nameField = new LinkedValueField(this);
        signature = new SignatureBox();
        statusLabel = new StatusLabel();
        // The same procedure name is later called directly with an action and the job key in
        // runPrefacturaAction.
        setProcedure("FRM_TRABAJOS");
        setUpdatable(true);
        if (initialize) {
            initForm();
        }
    }
    
    /**
     * The order matters: status options must exist before the status field is bound, and columns
     * must be bound before setupComponents copies entries out of fields().
     */
    protected void initForm() {
        initStatusOptions();
        bindFields(fields());
        setupComponents();
    }
    
    /**
     * The codes are what the rest of the class tests: "2" means finished and "3" cancelled, in
     * endDateRule, validateDescription and finalizeNoticeIfNeeded.
     */
    private void initStatusOptions() {
        // Clearing first lets the method run again without adding each option twice.
        status.clearOptions();
        status.addOption("Pendiente", "0");
        status.addOption("En curso", "1");
        status.addOption("Finalizado", "2");
        status.addOption("Anulado", "3");
        statusLabel.setForeground(new Color(144, 0, 0));
    }
    
    /**
     * Maps each table column to its widget; display-only names such as invoiceDate or operatorName
     * are not bound here and are filled by joins instead.
     */
    protected void bindFields(FieldMap fields) {
        fields.put("ANYO", year);
        fields.put("DEPARTAMENTO", department);
        fields.put("NUMERO", number);
        fields.put("CLIENTE", client);
        fields.put("FECHA", date);
        fields.put("AVIANYO", noticeYear);
        fields.put("AVINUMERO", noticeNumber);
        fields.put("RESPONSABLE", operator);
        fields.put("SITUACION", status);
        fields.put("FECHAFIN", endDate);
        fields.put("MOTIVANUL", cancelReason);
        fields.put("TAREA", task);
        fields.put("PROYECTO", project);
        fields.put("REFERENCIA", reference);
        fields.put("FORMAPAGO", paymentMethod);
        fields.put("DTOCOM", commercialDiscount);
        fields.put("DTOESP", specialDiscount);
        fields.put("DTOPPAG", promptPayDiscount);
        fields.put("CAMBIO", exchangeRate);
        fields.put("IVAFIJO", fixedVat);
        fields.put("IMPORTEFAC", billingAmount);
        fields.put("PRECIOHORA", hourlyPrice);
        fields.put("TOTALMAT", totalMaterial);
        fields.put("TOTALMOB", totalLabor);
        // PREFACTURA is a column with no widget, so its value is only reachable through
        // fields().getValue("PREFACTURA"), as showMenu and runPrefacturaAction do.
        fields.addColumn("PREFACTURA");
        fields.put("PREFACMAT", prebillMaterial);
        fields.put("PREFACMOB", prebillLabor);
        fields.put("FACANYO", invoiceYear);
        fields.put("FACSERIE", invoiceSeries);
        fields.put("FACNUMERO", invoiceNumber);
        fields.put("REPRESENTANTE", agent);
        fields.put("COMISION", commission);
        fields.put("JEFEZONA", zoneChief);
        fields.put("COMISIONJ", zoneCommission);
        fields.put("PRESANYO", budgetYear);
        fields.put("PRESSERIE", budgetSeries);
        fields.put("PRESNUMERO", budgetNumber);
        fields.put("TARIFA", rateType);
        fields.put("DESCUENTO", rateDiscount);
        fields.put("TARIFACLI", clientRate);
        fields.put("DESCRIP", invoiceDescription);
        fields.put("OBSERV", notes);
        fields.put("FIRMA", signature);
    }
    
    /**
     * Configura todos los campos formateados, sus valores predeterminados y las
     * asociaciones entre ventanas del formulario.
     */
    protected void setupComponents() {
        // The key must match the ANYO, DEPARTAMENTO, NUMERO triple used by invoiceWork,
        // runPrefacturaAction and the signature update.
        setKeyColumns("ANYO,DEPARTAMENTO,NUMERO");
        setSearchColumns("ANYO,NUMERO,REFERENCIA");
        FieldMap header = fields();
        FieldMap totalsFields = savedFields();
        // These eight columns are never edited by hand: totals and prebill fields are locked, and
        // the invoice numbers are set by actions. For each of them, the entry in savedFields() is
        // set to the corresponding entry in fields().
        for (String fieldName : new String[] {"TOTALMAT", "TOTALMOB", "PREFACMAT", "PREFACMOB",
            "PREFACTURA", "FACANYO", "FACSERIE", "FACNUMERO"}) {
            totalsFields.set(fieldName, header.getEntry(fieldName));
        }
        // Departments go first because their lookup feeds the IVA series join that fills ivaRates.
        addDepartments();
        addClients();
        // The notice lookup writes into the two notice key fields, and it also writes the notice's
        // client and status into holders that are not shown on screen.
        FieldMap noticeFields = new FieldMap();
        noticeFields.put("ANYO", noticeYear);
        noticeFields.put("NUMERO", noticeNumber);
        // The notice's client goes into a holder, not into client, so choosing a notice never
        // overwrites the job's client; it only changes the red status label.
        noticeFields.put("CLIENTE", clientFilter);
        noticeFields.put("SITUACION", statusFilter);
        // A notice's OBSERV flows into the job notes, which is why confirmChanges ignores OBSERV
        // when the notice changes.
        noticeFields.put("OBSERV", new DefaultChainedValueHolder(notes));
        // The lookup is optional, so a job may have no notice; saveRecord clears a notice key that
        // is only half filled.
        addOptionalLookup("ANYO,NUMERO", noticeFields, "AVISOS", "Aviso");
        // Registers date as a dependency of client.
        addDependency((ObjectHolder) client, (ObjectHolder) date);
        addCodeLookup(cancelReason, cancelReasonName, "MOTIVANUL", "Motivo");
        addCodeLookup(task, taskName, "TAREAS", "Tarea");
        // One constant "O" serves as TIPO for both the operator lookup and its contact join,
        // picking operator rows from shared tables.
        ConstantValueHolder operatorType = new ConstantValueHolder("O");
        FieldMap operatorFields = new FieldMap();
        operatorFields.put("CODIGO", operator);
        operatorFields.put("TIPO", operatorType);
        operatorFields.put("ACTIVO", operatorActive);
        addLookup("CODIGO", operatorFields, "OPERARIOS", "Responsable");
        FieldMap contactFields = new FieldMap();
        contactFields.put("TIPO", operatorType);
        contactFields.put("CODIGO", operator);
        contactFields.put("NOMBREF", operatorName);
        // Operator names come from the shared CONTACTOS table keyed by type and code, not from
        // OPERARIOS.
        addJoin("TIPO,CODIGO", contactFields, "CONTACTOS");
        addSearch("CODIGO", contactFields, "OPERARIOS");
        FieldMap invoiceFields = new FieldMap();
        invoiceFields.put("ANYO", invoiceYear);
        invoiceFields.put("SERIE", invoiceSeries);
        invoiceFields.put("NUMERO", invoiceNumber);
        invoiceFields.put("FECHA", invoiceDate);
        // The invoice date is shown only through this join, from the invoice key stored on the
        // job.
        addJoin("ANYO,SERIE,NUMERO", invoiceFields, "VENFACTURAS");
        addCodeLookup(project, projectName, "PROYECTOS",
          "Proyecto");
        FieldMap budgetFields = new FieldMap();
        budgetFields.put("ANYO", budgetYear);
        budgetFields.put("SERIE", budgetSeries);
        budgetFields.put("NUMERO", budgetNumber);
        budgetFields.put("FECHA", budgetDate);
        addOptionalLookup("ANYO,SERIE,NUMERO", budgetFields, "PRESUPUESTOS",
          "Presupuesto");
        // A new job's year defaults to the year that the data source computes for today.
        setDefaultValue(year, Integer.valueOf(application.source.yearOf(new XDate())));
        // An empty date is replaced by XDate.CURRENT.
        setEmptyValue((ObjectHolder) date, (Object) XDate.CURRENT);
        setEditable(totalLabor, false);
        setDefaultValue(totalLabor, Numbers.ZERO);
        setEditable(totalMaterial, false);
        setDefaultValue(totalMaterial, Numbers.ZERO);
        setEditable(prebillMaterial, false);
        setEditable(prebillLabor, false);
        setRequired(client, "Cliente");
        setRequired(paymentMethod, "Forma de Pago");
        setEmptyValue(commercialDiscount, Numbers.ZERO);
        setEmptyValue(specialDiscount, Numbers.ZERO);
        setEmptyValue(promptPayDiscount, Numbers.ZERO);
        keepValue(paymentMethod);
        keepValue(commercialDiscount);
        keepValue(specialDiscount);
        keepValue(promptPayDiscount);
        setEditable(rateType, false);
        setEditable(rateDiscount, false);
        setEditable(clientRate, false);
        // Without the right to change conditions, payment terms, discounts, billing amount and
        // hourly price become read-only; values still arrive from the client lookups.
        if (!application.canChangeConditions()) {
            setEditable(paymentMethod, false);
            setEditable(commercialDiscount, false);
            setEditable(specialDiscount, false);
            setEditable(promptPayDiscount, false);
            setEditable(billingAmount, false);
            setEditable(hourlyPrice, false);
        }
        // Commissions read as zero when left empty, matching the zero defaults in the agent
        // lookups.
        setEmptyValue(commission, Numbers.ZERO);
        setEmptyValue(zoneCommission, Numbers.ZERO);
        setEditable(invoiceYear, false);
        setEditable(invoiceSeries, false);
        setEditable(invoiceNumber, false);
        setEditable(invoiceDate, false);
        // Ties year to date through the data source, so the year can follow the date entered.
        application.source.linkYearToDate(this, year, date);
        // Shows the notice's client in the status label when it differs from the job's client. For
        // example, if the notice says client 1234 and the job says 1200, the label reads "1234
        // (en el aviso)". With no notice, or with the same client, the label is cleared.
        ThrowingRunnable noticeRefresher = () -> {
            Object noticeValue = clientFilter.getObject();
            if (noticeValue != null && !ObjectEquality.isEqual(client.getObject(), noticeValue)) {
                statusLabel.setText(noticeValue + "  (en el aviso)");
            } else {
                statusLabel.setText("");
            }
        };
        // Runs on client and notice year changes, and after notice number changes, so the label
        // stays right whichever of the three moves.
        onChange(client, noticeRefresher);
        onChange(noticeYear, noticeRefresher);
        afterChange(noticeNumber, noticeRefresher);
        // Warns about a missing invoice description as soon as the status is picked, not only at
        // save.
        status.addChangeHandler((ChangeListener) event -> {
            validateDescription();
        });
        // Keeps the end date consistent with the status. Any status other than finished or
        // cancelled clears it. Finished or cancelled keeps a date that was typed, or fills in
        // today when there is none.
        Runnable endDateRule = () -> {
            String statusValue = (String) status.getObject();
            if (!"2".equals(statusValue) && !"3".equals(statusValue)) {
                endDate.setObject((Object) null);
            } else if (endDate.getObject() == null) {
                endDate.setObject(new XDate());
            }
        };
        // The status is a set of radio buttons, left by no focus of its own: its rule runs on each
        // choice.
        status.addChangeHandler((ChangeListener) event -> endDateRule.run());
        // Running the rule again when the end date changes undoes edits that break it: a date
        // typed on a pending job is cleared, and clearing it on a finished job puts today back.
        onChange(endDate, endDateRule::run);
        // Only new jobs reject an inactive operator. An unknown activity (null) is accepted, and
        // existing jobs keep an operator who later became inactive.
        onChange(operator, () -> {
            Boolean activeValue = (Boolean) operatorActive.getObject();
            if ((activeValue != null && !activeValue) && isNewRecord()) {
                throw new SQLException("El operario no está en activo.");
            }
        });
    }
    
    /**
     * Chains two lookups: the department row supplies its name, warehouse, cash flag and an IVA
     * series code, and that code then keys IVASREP for the four VAT rates.
     */
    private void addDepartments() {
        MutableValueHolder ivaSerie = new MutableValueHolder();
        FieldMap departmentFields = new FieldMap();
        departmentFields.put("CODIGO", department);
        departmentFields.put("NOMBRE", departmentName);
        departmentFields.put("ALMACEN", warehouse);
        departmentFields.put("CONTADO", cashPayment);
        // ivaSerie is local and appears in both maps, so it passes the series from the department
        // lookup to the IVASREP join.
        departmentFields.put("IVASERIE", ivaSerie);
        addNamedLookup("CODIGO", departmentFields, "DEPARTAMENTOS", "DEPARTAMENTO", "Departamento");
        FieldMap ivaFields = new FieldMap();
        ivaFields.put("CODIGO", ivaSerie);
        // Loops over indexes 1 to 4, so IVAPOR1 lands in ivaRates[0] and IVAPOR4 in ivaRates[3].
        for (int index = 1; index <= 4; index++) {
            String name = "IVAPOR" + index;
            MutableValueHolder[] ivaRateArray = ivaRates;
            MutableValueHolder rate = new MutableValueHolder();
            ivaRateArray[index - 1] = rate;
            ivaFields.put(name, rate);
        }
        // Registered after the department lookup that fills ivaSerie, which is the key this join
        // reads.
        addJoin("CODIGO", ivaFields, "IVASREP");
    }
    
    /**
     * Only warns and never blocks: the status change stands even without a description.
     */
    protected void validateDescription() {
        String statusValue = (String) status.getObject();
        String currentStatus = savedFields().getString("SITUACION");
        // Fires only on a move into finished: the chosen status is "2", the saved status is not
        // "2", and the description is empty. Re-selecting "2" on a job already saved as finished
        // does not warn again.
        if ("2".equals(statusValue) && !"2".equals(currentStatus) && invoiceDescription.getObject() == null) {
            Dialogs.showMessage(getContext(), application.getTitle(),
                         "No se ha indicado la descripción de la factura.", "Aceptar",
                         Dialogs.WARNING);
        }
    }
    
    /**
     * Wires the client and its dependants: client conditions, contact names, the billed client's
     * conditions, payment method names, agent and zone chief with commissions, and client-specific
     * commissions.
     */
    private void addClients() {
        // Two separate chains on the payment method let the client lookup and the billed-client
        // join each feed their own FORMASPAGO name lookup.
        ChainedValueHolder paymentChainA = new ChainedValueHolder(paymentMethod);
        ChainedValueHolder paymentChainB = new ChainedValueHolder(paymentMethod);
        ChainedValueHolder paymentFormsHolder = new ChainedValueHolder(paymentMethodName);
        ConstantValueHolder clientType = new ConstantValueHolder("C");
        FieldMap clientFields = new FieldMap();
        clientFields.put("CODIGO", client);
        clientFields.put("TIPO", clientType);
        // The VAT code, blocked flag and CFACTURAR code are kept off screen; blocked is what
        // checkClientBlocked tests before each check.
        clientFields.put("IVA", ivaCode);
        clientFields.put("BLOQUEADO", blocked);
        clientFields.put("CFACTURAR", chargeable);
        clientFields.put("MONEDA", currency);
        // The client's agent is passed through a DefaultChainedValueHolder with a null default.
        clientFields.put("REPRESENTANTE", new DefaultChainedValueHolder(agent, null));
        // Each condition is wrapped in a ConditionalField together with application, with defaults
        // of payment method 1 and discounts of zero.
        clientFields.put("FORMAPAGO",
                             new ConditionalField(application, paymentChainA, Integer.valueOf(1)));
        clientFields.put("DTOCOM", new ConditionalField(application, commercialDiscount,
                                                            Numbers.ZERO));
        clientFields.put("DTOESP", new ConditionalField(application, specialDiscount,
                                                            Numbers.ZERO));
        clientFields.put("DTOPPAG", new ConditionalField(application, promptPayDiscount,
                                                             Numbers.ZERO));
        addLookup("CODIGO", clientFields, "CLIENTES", "Cliente");
        FieldMap clientContacts = new FieldMap();
        clientContacts.put("TIPO", clientType);
        clientContacts.put("CODIGO", client);
        clientContacts.put("NOMBREF", contactNameF);
        clientContacts.put("NOMBREC", nameField);
        addLookup("TIPO,CODIGO", clientContacts, "CONTACTOS", "Cliente");
        addSearchLookup("CODIGO", clientContacts, "CLIENTES", "CLIENTE");
        setEditable(clientCodeField, false);
        // A second CLIENTES join is keyed by chargeable, the CFACTURAR code, so the billed
        // client's payment terms and discounts are written through the same ConditionalField
        // wrappers.
        FieldMap clientFieldsAlt = new FieldMap();
        clientFieldsAlt.put("CODIGO", chargeable);
        clientFieldsAlt.put("FORMAPAGO",
                               new ConditionalField(application, paymentChainB, Integer.valueOf(1)));
        clientFieldsAlt.put("DTOCOM", new ConditionalField(application, commercialDiscount,
                                                               Numbers.ZERO));
        clientFieldsAlt.put("DTOESP", new ConditionalField(application, specialDiscount,
                                                               Numbers.ZERO));
        clientFieldsAlt.put("DTOPPAG", new ConditionalField(application, promptPayDiscount,
                                                                Numbers.ZERO));
        // Registered after the main client lookup, because the key it uses, chargeable, comes from
        // that lookup.
        addJoin("CODIGO", clientFieldsAlt, "CLIENTES");
        // Both payment chains share one name holder, so the name of whichever method was set last
        // is the one shown.
        addHolderLookup(paymentChainA, paymentFormsHolder, "FORMASPAGO");
        addHolderLookup(paymentChainB, paymentFormsHolder, "FORMASPAGO");
        addCodeLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de Pago");
        // The constant "R" selects agent rows, and it is shared by the agent and zone chief
        // lookups and their contact joins.
        ConstantValueHolder agentType = new ConstantValueHolder("R");
        FieldMap agentFields = new FieldMap();
        agentFields.put("CODIGO", agent);
        agentFields.put("TIPO", agentType);
        // Choosing an agent sets the commission, zero when none is stored, and the zone chief,
        // null when none is stored.
        agentFields.put("COMISION", new DefaultChainedValueHolder(commission, Numbers.ZERO));
        agentFields.put("JEFEZONA", new DefaultChainedValueHolder(zoneChief, null));
        addLookup("CODIGO", agentFields, "REPRESENTANTES", "Representante");
        FieldMap agentContacts = new FieldMap();
        agentContacts.put("TIPO", agentType);
        agentContacts.put("CODIGO", agent);
        agentContacts.put("NOMBREF", agentName);
        addJoin("TIPO,CODIGO", agentContacts, "CONTACTOS");
        addSearch("CODIGO", agentContacts, "REPRESENTANTES");
        FieldMap zoneFields = new FieldMap();
        zoneFields.put("CODIGO", zoneChief);
        zoneFields.put("TIPO", agentType);
        zoneFields.put("COMISIONJ",
                          new DefaultChainedValueHolder(zoneCommission, Numbers.ZERO));
        addLookup("CODIGO", zoneFields, "REPRESENTANTES", "Jefe de Zona");
        FieldMap zoneContacts = new FieldMap();
        zoneContacts.put("TIPO", agentType);
        zoneContacts.put("CODIGO", zoneChief);
        zoneContacts.put("NOMBREF", zoneChiefName);
        addJoin("TIPO,CODIGO", zoneContacts, "CONTACTOS");
        addSearch("CODIGO", zoneContacts, "REPRESENTANTES");
        // A per-client agent commission in REPCOMISIONES, keyed by client and agent, also writes
        // into commission.
        FieldMap commissionFields = new FieldMap();
        commissionFields.put("CLIENTE", client);
        commissionFields.put("REPRESENTANTE", agent);
        commissionFields.put("COMISION",
                                   new DefaultChainedValueHolder(commission));
        addJoin("CLIENTE,REPRESENTANTE", commissionFields, "REPCOMISIONES");
    }
    
    /**
     * Builds the screen only; it assumes initForm has run so the widgets have their bindings.
     */
    final void buildLayout() {
        // The top grid is one row of headers (year, department, number, client, the status label,
        // date, material, labor) and then one row with the matching fields, separated by spacer
        // labels.
        GridFormPanel mainForm = new GridFormPanel();
        mainForm.setBorder(new FormBorder());
        mainForm.addHeader("Año: ");
        mainForm.addHeader("D: ");
        mainForm.addHeader("Nº: ");
        mainForm.addHeader("Cliente:   ");
        mainForm.addCell(statusLabel);
        mainForm.addHeader("Fecha: ");
        mainForm.addHeader("Material: ");
        mainForm.addHeader("Mano de obra: ");
        mainForm.newRow();
        mainForm.addField(year);
        mainForm.addCell(new JLabel());
        mainForm.addField(department);
        mainForm.addCell(new JLabel());
        mainForm.addField(number);
        mainForm.addCell(new JLabel(" "));
        mainForm.addField(client);
        mainForm.addCell(clientCodeField);
        mainForm.addCell(new JLabel());
        mainForm.addField(date);
        mainForm.addCell(new JLabel());
        mainForm.addField(totalMaterial);
        mainForm.addCell(new JLabel());
        mainForm.addField(totalLabor);
        // After the date, focus jumps to the notice year instead of following the usual order.
        FormUtils.setNextFocus(date, new JComponent[] {noticeYear});
        GridFormPanel noticeForm = new GridFormPanel();
        noticeForm.setBorder(new FormBorder());
        noticeForm.addLabeledPair("Aviso:", noticeYear, noticeNumber);
        noticeForm.addLabeled(" ", signature);
        noticeForm.setSpan(2);
        noticeForm.addLabeledRow("Situación:", status);
        noticeForm.setSpan(2);
        noticeForm.addLabeledRow("Fecha fin:", endDate);
        noticeForm.addLabeled(" Motivo:", cancelReason);
        noticeForm.addCell(cancelReasonName);
        noticeForm.addLabeledPair("Responsable:", operator, operatorName);
        noticeForm.addLabeledPair("Tarea:", task, taskName);
        GridFormPanel projectForm = new GridFormPanel();
        projectForm.setBorder(new FormBorder());
        projectForm.addLabeledPair("Proyecto:", project, projectName);
        projectForm.addLabeledRow("Referencia:", reference);
        projectForm.addLabeledPair("Forma de pago:", paymentMethod, paymentMethodName);
        projectForm.addLabeledRow("% Dto. comercial:", commercialDiscount);
        projectForm.addLabeled(" Especial:", specialDiscount);
        projectForm.addLabeled(" Pronto pago:", promptPayDiscount);
        projectForm.addLabeledRow("Tipo de tarifa:", rateType);
        projectForm.addLabeled(" T. dto:", rateDiscount);
        projectForm.addLabeled(" Tarifa especial:", clientRate);
        GridFormPanel agentForm = new GridFormPanel();
        agentForm.setBorder(new FormBorder());
        agentForm.addLabeledPair("Representante:", agent, agentName);
        // The right is checked separately for each commission field, so without it neither
        // commission nor its "%" label is placed.
        if (application.canSeeCommissions()) {
            agentForm.addLabeled(" Comisión:", commission);
            agentForm.addText("%");
        }
        agentForm.addLabeledPair("Jefe de zona:", zoneChief, zoneChiefName);
        if (application.canSeeCommissions()) {
            agentForm.addLabeled(" Comisión:", zoneCommission);
            agentForm.addText("%");
        }
        agentForm.addLabeledPair("Presupuesto:", budgetYear, budgetSeries);
        agentForm.addCell(budgetNumber);
        agentForm.addCell(budgetDate);
        // The notice and project grids are stacked; an optional header panel goes above them.
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(noticeForm, BorderLayout.CENTER);
        topPanel.add(projectForm, BorderLayout.SOUTH);
        // Overridable hook; this class returns null, so no header panel is added here.
        JPanel headerPanel = createHeaderPanel();
        if (headerPanel != null) {
            topPanel.add(headerPanel, BorderLayout.NORTH);
        }
        GridFormPanel currencyForm = new GridFormPanel();
        currencyForm.setBorder(new FormBorder());
        currencyForm.addLabeledPair("Moneda:", currency, currencyName);
        currencyForm.addLabeledPair("Cambio:", exchangeRate, exchangeInfo);
        FormPanel ivaForm = new FormPanel();
        ivaForm.setBorder(new FormBorder());
        ivaForm.addLabeled("IVA fijo:", fixedVat);
        JPanel currencyPanel = new JPanel(new BorderLayout());
        currencyPanel.add(currencyForm, BorderLayout.WEST);
        currencyPanel.add(ivaForm, BorderLayout.CENTER);
        JPanel footerPanel = createFooterPanel();
        if (footerPanel != null) {
            currencyPanel.add(footerPanel, BorderLayout.NORTH);
        }
        // Prebill grid: a header row for material and labor, then prebill amounts, the invoice key
        // and date, the billing amount and the hourly price, with labels on the left.
        GridFormPanel prebillForm = new GridFormPanel();
        prebillForm.setBorder(new FormBorder());
        prebillForm.skipCell();
        prebillForm.addHeader("Material:");
        prebillForm.addHeader("Mano de obra:");
        prebillForm.newRow();
        prebillForm.addStyledText("Prefactura: ", GridFormPanel.HEADER_STYLE);
        prebillForm.addField(prebillMaterial);
        prebillForm.addField(prebillLabor);
        prebillForm.newRow();
        prebillForm.addStyledText("Factura: ", GridFormPanel.HEADER_STYLE);
        prebillForm.addSpanned(invoiceYear, 2);
        prebillForm.addCell(invoiceSeries);
        prebillForm.addCell(invoiceNumber);
        prebillForm.addCell(invoiceDate);
        prebillForm.newRow();
        prebillForm.addStyledTextSpan("Importe a facturar:", 2, GridFormPanel.HEADER_STYLE);
        prebillForm.addField(billingAmount);
        prebillForm.newRow();
        prebillForm.addStyledTextSpan("Precio fijo por hora:", 2, GridFormPanel.HEADER_STYLE);
        prebillForm.addField(hourlyPrice);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(currencyPanel, BorderLayout.NORTH);
        bottomPanel.add(prebillForm, BorderLayout.CENTER);
        JPanel dataWest = new JPanel(new BorderLayout());
        dataWest.add(topPanel, BorderLayout.WEST);
        dataWest.add(bottomPanel, BorderLayout.CENTER);
        JPanel dataPanel = new JPanel(new BorderLayout());
        dataPanel.add(dataWest, BorderLayout.NORTH);
        dataPanel.add(agentForm, BorderLayout.CENTER);
        // The tab order is Datos, then whatever tabs the window adds, then notes, invoice
        // description and documents.
        TabbedPane tabs = new TabbedPane();
        tabs.addTab("Datos", dataPanel);
        application.addTabs(tabs);
        tabs.addTab("Observaciones", notes);
        tabs.addTab("Descripción factura", invoiceDescription);
        tabs.addTab("Documentos", application.formDisplay.documentsPanel());
        contentPanel().add(mainForm, BorderLayout.NORTH);
        contentPanel().add(tabs, BorderLayout.CENTER);
    }
    
    /**
     * Hook for a panel above the notice data; null means nothing is added.
     */
    protected JPanel createHeaderPanel() {
        return null;
    }
    
    /**
     * Hook for a panel above the currency and VAT row; null means nothing is added.
     */
    protected JPanel createFooterPanel() {
        return null;
    }
    
    /// Actualizar BD
    
    @Override
    @SneakyThrows
    public void checkRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        // The blocked-client check runs before the superclass checks, so a blocked client stops
        // the save first.
        checkClientBlocked();
        super.checkRecord();
    }
    
    /**
     * SneakyThrows lets the SQLException leave a method that declares no checked exceptions.
     */
    @SneakyThrows
    protected void checkClientBlocked() {
        // blocked holds the BLOQUEADO column from the client lookup.
        if ((Boolean) blocked.getObject()) {
            throw new SQLException("El cliente está bloqueado");
        }
    }
    
    /**
     * Runs after a save: if the save reported FINALIZAR_AVISO and the user agrees, it marks the
     * linked notice as SITUACION '3' with the job's end date.
     */
    @SneakyThrows
    private void finalizeNoticeIfNeeded() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        // The flag is false unless the last result read asked for the notice to be closed.
        if (!finalizeNotice) {
            return;
        }
        String endWord;
        // Only finished ("2") and cancelled ("3") produce a word for the prompt; any other status
        // while the flag is set throws AssertionError.
        String statusValue = (String) status.getObject();
        Object endDateValue = null;
        if ("2".equals(statusValue)) {
            endWord = "finalizado";
        } else if ("3".equals(statusValue)) {
            endWord = "anulado";
        } else {
            throw new AssertionError();
        }
        // The notice key is read into locals before the dialog and used by the update, so the
        // values in the WHERE are the ones that were shown to the user.
        Integer noticeYearValue = (Integer) noticeYear.getObject();
        Integer noticeNumberValue = (Integer) noticeNumber.getObject();
        // updateView is called before the dialog opens.
        updateView();
        if (!Dialogs.confirm(application, application.getTitle(), "Se ha "
                                                                                  + endWord + " el único trabajo del aviso "
                                                                                  + noticeYearValue + "-" + noticeNumberValue
                                                                                  + ".\n\n¿Desea finalizar este aviso?",
                                                                    "Sí", "No", Dialogs.QUESTION)) {
            return;
        }
        // The update runs inside execute; the job's end date becomes the notice's FECHAFIN.
        execute(() -> {
            try (PreparedStatement statement = connection().prepareStatement("UPDATE AVISOS SET SITUACION='3',FECHAFIN=? WHERE ANYO=? AND NUMERO=?")) {
                statement.setObject(1, endDate.getObject());
                statement.setObject(2, noticeYearValue);
                statement.setObject(3, noticeNumberValue);
                // No matching notice row means the key points nowhere, so this is reported instead
                // of passing silently.
                if (statement.executeUpdate() == 0) {
                    throw new SQLException("No se ha encontrado el aviso.");
                }
            }
        });
    }
    
    /**
     * Clears the notice key, saves, then runs the notice step; each step depends on the one before
     * it.
     */
    @Override
    @SneakyThrows
    public void saveRecord() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        // XOR is true when exactly one of the two is filled, for example a year with no number;
        // then both are cleared so only a full key or none is saved.
        if ((noticeYear.getObject() == null) ^ (noticeNumber.getObject() == null)) {
            noticeYear.setObject((Object) null);
            noticeNumber.setObject((Object) null);
        }
        // The record is saved first, so the notice is only offered for closing once the job row is
        // written; finalizeNotice comes from the previous read of FINALIZAR_AVISO, which a save
        // that writes nothing (a change not confirmed) does not make.
        finalizeNotice = false;
        super.saveRecord();
        finalizeNoticeIfNeeded();
    }
    
    /**
     * Reads FINALIZAR_AVISO from every result that reaches this form, after the superclass has
     * read its own columns.
     */
    @Override
    protected void readResult(ResultSet resultSet, String name)
            throws EOFException, FileNotFoundException, InterruptedIOException,
                   UnsupportedEncodingException, SocketException, SQLException {
        super.readResult(resultSet, name);
        finalizeNotice = resultSet.getBoolean("FINALIZAR_AVISO");
    }
    
    /**
     * Builds or reuses the actions menu, enables items according to rights and invoice state, and
     * runs the chosen action.
     */
    @Override
    public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        // Actions work on the saved record, so the menu is not offered for new records or during
        // editing.
        if (isNewRecord() || isEditing()) {
            return;
        }
        // The popup is created once and kept on the window, so it is shared by every later call.
        if (application.documents == null) {
            application.documents = new PopupMenu(getContext(), "Trabajos - Menú");
            addMenuItems(application.documents);
        }
        // A job counts as invoiced when it has an invoice year. The remaining items are never
        // enabled or disabled here.
        boolean hasInvoice = invoiceYear.getObject() != null;
        UserRights rights = getContext().userRights();
        application.documents.setItemEnabled("Facturar el trabajo",
                                          rights.canAccess("VENFACTURAS") && !hasInvoice);
        // Create prefactura is enabled only with no prebill and no invoice; delete needs a prebill
        // and no invoice. Without the Prefacturas right, both are off.
        if (rights.canAccess("Prefacturas")) {
            boolean hasPrebill = fields().getValue("PREFACTURA") != null;
            application.documents.setItemEnabled("Crear prefactura", !hasPrebill && !hasInvoice);
            application.documents.setItemEnabled("Borrar prefactura", hasPrebill && !hasInvoice);
        } else {
            application.documents.setItemEnabled("Crear prefactura", false);
            application.documents.setItemEnabled("Borrar prefactura", false);
        }
        // choose() gives the label picked; handleMenuAction matches labels with equals, so a null
        // choice runs nothing.
        handleMenuAction((String) application.documents.choose());
    }
    
    /**
     * The labels double as action keys: handleMenuAction and the enable calls in showMenu compare
     * these exact strings.
     */
    protected void addMenuItems(PopupMenu menu) {
        menu.addItem("Facturar el trabajo");
        menu.addItem("Crear prefactura");
        menu.addItem("Borrar prefactura");
        menu.addItem("Cambiar departamento del trabajo");
        menu.addItem("Asignar tarifa al trabajo");
        menu.addItem("Duplicar trabajo");
        menu.addItem("Enviar el trabajo por e-mail");
        menu.addItem("Firmar el trabajo");
    }
    
    /// Menú
    
    @SneakyThrows
    protected void handleMenuAction(String action)
            throws EOFException, FileNotFoundException, InterruptedIOException,
                   UnsupportedEncodingException, SocketException, SQLException {
        // Dispatches on the label text; any change to a label in addMenuItems must be made here
        // and in showMenu too.
        if ("Facturar el trabajo".equals(action)) {
            invoiceWork();
        } else if ("Crear prefactura".equals(action)
                || "Borrar prefactura".equals(action)) {
            runPrefacturaAction(action);
        } else if ("Cambiar departamento del trabajo".equals(action)) {
            changeDepartment();
        } else if ("Asignar tarifa al trabajo".equals(action)) {
            assignTariff();
        } else if ("Duplicar trabajo".equals(action)) {
            duplicateWork();
        } else if ("Enviar el trabajo por e-mail".equals(action)) {
            // The e-mail action is handed to the MailTrabajos process, with recordParams() as its
            // input.
            getContext().runProcess("MailTrabajos", recordParams());
        } else if ("Firmar el trabajo".equals(action)) {
            signWork();
        }
    }
    
    /**
     * Asks for confirmation, invoices the job through a stored procedure, shows the new invoice
     * key on the form, and opens the invoice.
     */
    @SneakyThrows
    private void invoiceWork() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        if (!Dialogs.confirm(application, "Facturar Trabajo", "¿Desea facturar el trabajo?",
                                      "Sí", "No", Dialogs.QUESTION)) {
            return;
        }
        execute(() -> {
            // The procedure gets these fourteen values in this fixed order: key, client, payment
            // terms and discounts, VAT, billing amount, totals and prebill amounts. Reordering
            // them changes what the procedure reads.
            XArray invoiceArgs = new XArray();
            invoiceArgs.add(year.getObject());
            invoiceArgs.add(department.getObject());
            invoiceArgs.add(number.getObject());
            invoiceArgs.add(client.getObject());
            invoiceArgs.add(paymentMethod.getObject());
            invoiceArgs.add(commercialDiscount.getObject());
            invoiceArgs.add(specialDiscount.getObject());
            invoiceArgs.add(promptPayDiscount.getObject());
            invoiceArgs.add(fixedVat.getObject());
            invoiceArgs.add(billingAmount.getObject());
            invoiceArgs.add(totalMaterial.getObject());
            invoiceArgs.add(totalLabor.getObject());
            invoiceArgs.add(prebillMaterial.getObject());
            invoiceArgs.add(prebillLabor.getObject());
            try (PreparedStatement statement = connection().prepareStatement("CALL TRABAJOS_FACTURAR (?,?)")) {
                statement.setObject(1, invoiceArgs);
                // The second parameter tells the procedure whether accounting is enabled.
                statement.setObject(2, Boolean.valueOf(Session.hasAccounting()));
                ResultSet resultSet = statement.executeQuery();
                // Only the first row is read; it carries the new invoice's year, series, number
                // and date.
                resultSet.next();
                Integer invoiceYearValue = (Integer) resultSet.getObject("ANYO");
                String seriesValue = resultSet.getString("SERIE");
                Integer numberValue = (Integer) resultSet.getObject("NUMERO");
                XDate dateValue = (XDate) resultSet.getObject("FECHA");
                invoiceYear.setObject(invoiceYearValue);
                invoiceSeries.setObject(seriesValue);
                invoiceNumber.setObject(numberValue);
                invoiceDate.setObject(dateValue);
                // The invoice key is also written into savedFields(), so the new values do not
                // count as unsaved changes in confirmChanges.
                FieldMap formFields = savedFields();
                formFields.put("FACANYO", invoiceYearValue);
                formFields.put("FACSERIE", seriesValue);
                formFields.put("FACNUMERO", numberValue);
                // With no prebill, the totals are copied into the prebill fields, for example
                // 120.00 material and 80.00 labor, so the invoiced amounts appear in both places.
                if (prebillMaterial.getObject() == null) {
                    prebillMaterial.setObject(totalMaterial.getObject());
                    formFields.put("PREFACMAT", totalMaterial.getObject());
                    prebillLabor.setObject(totalLabor.getObject());
                    formFields.put("PREFACMOB", totalLabor.getObject());
                }
                FieldMap docKey = new FieldMap("ANYO", "SERIE", "NUMERO");
                docKey.put("ANYO", invoiceYearValue);
                docKey.put("SERIE", seriesValue);
                docKey.put("NUMERO", numberValue);
                // Opens the new invoice by its year, series and number.
                getContext().openRecord("VENFACTURAS", docKey);
            }
        });
    }
    
    /**
     * Creates or deletes a prebill through the FRM_TRABAJOS procedure, then reloads the job and
     * opens the prebill if one exists.
     */
    private void runPrefacturaAction(String action)
            throws EOFException, FileNotFoundException, InterruptedIOException,
                   UnsupportedEncodingException, SocketException, SQLException {
        // The label is lowercased for the prompt, for example "¿Desea crear prefactura?".
        if (!Dialogs.confirm(application, "Trabajos - Prefacturas", "¿Desea " + action.toLowerCase() + "?",
                                      "Sí", "No", Dialogs.QUESTION)) {
            return;
        }
        execute(() -> {
            XArray args = new XArray();
            args.add(year.getObject());
            args.add(department.getObject());
            args.add(number.getObject());
            // The uppercased label becomes the action code, for example "CREAR PREFACTURA", and is
            // passed with the job key packed in an XArray.
            try (PreparedStatement statement = connection().prepareStatement("CALL FRM_TRABAJOS (?,?)")) {
                statement.setObject(1, action.toUpperCase());
                statement.setObject(2, args);
                statement.executeUpdate();
            }
        });
        // Reloading refreshes PREFACTURA and the prebill amounts that the procedure changed,
        // before the check below.
        reload();
        // The prebill form opens only when the reloaded job has a prebill, which normally is not
        // the case after a delete.
        if (fields().getValue("PREFACTURA") != null) {
            getContext().openForm("Prefacturas", fields());
        }
    }
    
    /**
     * The department dialog is built on first use, kept on the window, and reloaded before each
     * opening.
     */
    private void changeDepartment() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        // Lazy creation: later calls reuse the same dialog instance.
        if (application.changeDepartmentDialog == null) {
            application.changeDepartmentDialog = new ChangeDepartmentDialog(application);
        }
        application.changeDepartmentDialog.load();
        application.changeDepartmentDialog.open();
    }
    
    private void assignTariff() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        // The rate dialog is stored in application.printer, built once from the window's form,
        // materials and environment, and reloaded on each use.
        if (application.printer == null) {
            application.printer = new RateAssignDialog(application.form, application.materials,
                                                                  application.environment, "Trabajos - Asignar tarifa");
        }
        application.printer.load();
        application.printer.open();
    }
    
    /**
     * The duplicate dialog is built once and reused; unlike the other dialogs, it is opened
     * without a load call.
     */
    private void duplicateWork() {
        if (application.duplicateDialog == null) {
            application.duplicateDialog = new DuplicateJobDialog(application);
        }
        application.duplicateDialog.open();
    }
    
    /**
     * Stores a signature from the FirmaManual window on the job row, and updates both the widget
     * and savedFields() so the change is not seen as pending.
     */
    @SneakyThrows
    private void signWork() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
            SocketException {
        AppContext context = getContext();
        // Replacing an existing signature needs an extra confirmation.
        if (application.form.signature.getObject() != null) {
            if (!Dialogs.confirm(context, "Trabajos",
                                          "El trabajo ya está firmado.\n\n¿Desea reemplazar la firma actual?",
                                          "Sí", "No", Dialogs.WARNING)) {
                return;
            }
        }
        // The window is fetched by name and cast; if the dialog reports it is not signed, nothing
        // is written.
        SignatureDialog signDialog = (SignatureDialog) context.getWindow("FirmaManual");
        signDialog.onOpen();
        if (!signDialog.isSigned()) {
            return;
        }
        // The value may be null, which clears the stored signature and changes the message shown
        // afterwards.
        String signatureValue = signDialog.getSignature();
        execute(() -> {
            // The update runs inside a Transaction wrapper on the form's connection, within
            // execute.
            try (data.jdbc.Transaction wrapper = new data.jdbc.Transaction(connection())) {
                try (PreparedStatement statement = connection().prepareStatement("UPDATE TRABAJOS SET FIRMA=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?")) {
                    int paramIndex = 1;
                    statement.setObject(paramIndex++, signatureValue);
                    statement.setObject(paramIndex++, application.form.year.getObject());
                    statement.setObject(paramIndex++, application.form.department.getObject());
                    statement.setObject(paramIndex++, application.form.number.getObject());
                    // Zero updated rows means the job key did not match, which is reported as an
                    // error.
                    if (statement.executeUpdate() == 0) {
                        throw new SQLException("No se ha actualizado la firma.");
                    }
                }
            }
        });
        // Both the widget and savedFields() receive the value, so after signing the form does not
        // count FIRMA as a change.
        application.form.signature.setObject(signatureValue);
        application.form.savedFields().put("FIRMA", signatureValue);
        String message = signatureValue == null
                ? "Se ha anulado la firma del trabajo."
                : "Se ha guardado la firma correctamente.";
        Dialogs.showMessage(getContext(), signDialog.getTitle(), message, "Aceptar",
                                     Dialogs.INFORMATION);
    }
    
    /**
     * New records use the superclass check. Existing records get a special prompt when the notice
     * changes and a general prompt for any other change.
     */
    @Override
    public boolean confirmChanges() throws IOException, SQLException {
        if (isNewRecord()) {
            return super.confirmChanges();
        }
        // Only the names of columns that differ between the current and saved fields are
        // collected.
        HashSet<String> changedFields = new HashSet<>(fields().differences(savedFields()));
        // Changing either notice key column needs its own confirmation; refusing cancels the save.
        if (!isNewRecord() && !changedFields.isEmpty()
                && (changedFields.contains("AVIANYO") || changedFields.contains("AVINUMERO"))) {
            if (!Dialogs.confirm(application, "Trabajos",
                                          "¿Está seguro de que quiere cambiar el aviso de este trabajo?",
                                          "Sí", "No", Dialogs.WARNING)) {
                return false;
            }
            // After that confirmation, the notice keys and OBSERV (which the notice lookup can
            // change) no longer count. If {AVINUMERO, OBSERV} changed, the set becomes empty and
            // no second prompt follows; if {AVINUMERO, REFERENCIA} changed, the general prompt
            // still appears.
            changedFields.remove("AVIANYO");
            changedFields.remove("AVINUMERO");
            changedFields.remove("OBSERV");
        }
        // Any remaining change, such as REFERENCIA, asks for the general confirmation.
        if (!isNewRecord() && !changedFields.isEmpty()
                && !Dialogs.confirm(getContext(), "Atención",
                                    "¿Está seguro de que desea modificar este registro?",
                                    "Sí", "No", Dialogs.QUESTION)) {
            return false;
        }
        // An existing record with no differences is accepted without any prompt.
        return true;
    }
    
    /**
     * The fixed VAT field is cleared after the superclass reset.
     */
    @Override
    public void resetFields() {
        super.resetFields();
        fixedVat.setValue(null);
    }
    
    /**
     * Index runs from 1 to 4. A rate from the department's IVA series wins; when that slot is
     * null, the data source's VAT table is used. For example, index 2 reads ivaRates[1] (IVAPOR2)
     * and falls back to vatTable().entry(2).
     */
    BigDecimal getTariffPrice(int index) {
        // An index outside 1 to 4 falls outside the four-slot array.
        BigDecimal price = (BigDecimal) ivaRates[index - 1].getObject();
        // A null slot means the department has no IVA series rate for this index.
        if (price == null) {
            price = application.source.vatTable().entry(index).percentage();
        }
        return price;
    }
}
