/*
 * Holds the shared editing form for orders, keyed by ANYO, SERIE and NUMERO, for subclasses that
 * add their own tabs through loadTabs and createContentPane. The constructor builds every field
 * and registers the form as the window's toolbar. initForm then binds the fields to columns and
 * sets up keys, joins, lookups, defaults and listeners. It finishes by creating the ActionBar that
 * getContentComponent returns, so initForm must run before that component is asked for. The series
 * code is resolved through two joins into four IVA rates, and a check box controls the shipping
 * address fields. A popup menu lists pending orders or cancels the rest of an order through
 * FRM_PEDIDOS, and deleteOrder removes a stored zero-total order directly before the inherited
 * deletion runs.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;

public abstract class OrderFormBase extends CurrencyForm {
    /**
     * First of the three key fields; initFields defaults it to the context's year for the current
     * date, and bindYear ties it to orderDate.
     */
    protected TextField year = new NumberField(4, false);

    protected TextField series = new TextField(2);

    protected TextField number = new NumberField(6, false);

    /**
     * Receives the IVASERIE of the chosen series from the first join and then acts as the key of
     * the second join, which fills ivaRateFields.
     */
    protected MutableValueHolder seriesCode = new MutableValueHolder();
    /**
     * Holders for IVAPOR1 to IVAPOR4; the array's length sets how many rate columns
     * initSeriesFields binds, and each slot stays null until that method runs.
     */
    protected MutableValueHolder[] ivaRateFields = new MutableValueHolder[4];

    /**
     * Bound to the column named by orderWindow.contactType, so the same form edits whichever
     * contact column the window declares.
     */
    protected TextField customerField;

    protected TextField addressField;

    /**
     * Given a null default in initFields, so a new record starts with no value here.
     */
    protected MutableValueHolder customerHolder;

    protected MutableValueHolder seriesHolder;
    protected MutableValueHolder fiscalHolder;
    protected MutableValueHolder warehouseHolder;
    protected MutableValueHolder priceHolder;
    protected MutableValueHolder orderHolder;
    /** The contact's VAT flag (IVA), filled in by the contact lookup of the subclass. */
    protected MutableValueHolder vatType = new MutableValueHolder();
    protected DateField orderDate;
    protected DateField serviceDate;
    protected TimeField serviceTime;
    protected TextField presYear;
    protected TextField presSeries;
    protected TextField presNumber;
    protected TextField presDate;
    protected TextField project;
    protected TextField projectName;
    protected TextField reference;
    protected TextField carriage;
    protected TextField carriageName;
    protected TextField paymentForm;
    protected TextField paymentFormName;
    protected DecimalField commercialDiscount;
    protected DecimalField specialDiscount;
    protected DecimalField ppagDiscount;
    protected DecimalField totalOrder;
    protected DecimalField totalPending;
    protected DecimalField totalServed;
    protected DecimalField totalCanceled;
    protected CheckBox shippingAddressCheck;
    protected TextField fiscalName;
    protected TextField clientName;
    protected TextField shipAddress;
    protected TextField shipAddress2;
    protected TextField shipPostalCode;
    protected TextField shipCity;
    protected TextField shipProvince;
    protected TextField shipCountry;
    protected TextField shipPhone;
    protected TextField shipEmail;
    protected TextAreaPanel notes;
    protected TextAreaPanel internalNotes;
    /**
     * Read-only; shown in the header beside the order date as the available risk.
     */
    protected TotalsField creditRisk;

    /**
     * Called from initFields after the totals are registered and before the budget and name
     * lookups are added.
     */
    protected abstract void loadTabs();

    /**
     * Called by buildLayout to fill the centre below the header panel.
     */
    protected abstract TabbedPane createContentPane();

    /**
     * Built on first use by getMenu and kept for the life of the form.
     */
    private PopupMenu menu;

    /**
     * Supplies the tables, title, context, contact label and permissions, and receives this form
     * as its toolbar and the ActionBar as its listModel.
     */
    final OrderWindow2 orderWindow;

    protected OrderFormBase(OrderWindow2 fp) {
        super(fp, fp.orderTable, fp.title, 0, false);
        orderWindow = fp;

        // The width of the customer field comes from the context's contact length.
        customerField = new NumberField(fp.context.getContactLength());
        addressField = new TextField(30);
        customerHolder = new MutableValueHolder();
        seriesHolder = new MutableValueHolder();
        fiscalHolder = new MutableValueHolder();
        warehouseHolder = new MutableValueHolder();
        priceHolder = new MutableValueHolder();
        orderHolder = new MutableValueHolder();

        orderDate = new DateField();
        serviceDate = new DateField();
        serviceTime = new TimeField();
        presYear = new NumberField(4);
        presSeries = new TextField(2);
        presNumber = new NumberField(6);
        presDate = new DateField();
        project = new NumberField(6);
        projectName = new TextField(23);
        reference = new TextField(30);
        carriage = new NumberField(2);
        carriageName = new TextField(26);
        paymentForm = new NumberField(2, false);
        paymentFormName = new TextField(26);
        commercialDiscount = new DecimalField(4, 2, false);
        specialDiscount = new DecimalField(4, 2, false);
        ppagDiscount = new DecimalField(4, 2, false);
        totalOrder = new DecimalField(9, 2);
        totalPending = new DecimalField(9, 2);
        totalServed = new DecimalField(9, 2);
        totalCanceled = new DecimalField(9, 2);
        shippingAddressCheck = new CheckBox("Especificar direcci\u00f3n de env\u00edo");
        fiscalName = new TextField(40);
        clientName = new TextField(40);
        shipAddress = new TextField(40);
        shipAddress2 = new TextField(40);
        shipPostalCode = new TextField(8, true);
        shipCity = new TextField(40);
        shipProvince = new TextField(40);
        shipCountry = new TextField(40);
        shipPhone = new TextField(15);
        shipEmail = new EmailField(this, "e-mail");
        notes = new TextAreaPanel();
        internalNotes = new TextAreaPanel();
        creditRisk = new TotalsField();
        setKeepOpen(true);

        // The window's toolbar is this form itself, so toolbar actions such as deleteOrder and
        // refreshMenuState reach the overrides below.
        fp.toolbar = this;
        setProcedure("FRM_PEDIDOS");
        setAutoSave(true);
    }

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------

    protected void initForm() {

        // bindParams must fill the field map before addDataFields reads it; if the order were
        // swapped, the bound fields would not be registered as data fields.
        bindParams(getFieldMap());
        addDataFields(getFieldMap());

        initFields();

        initListeners();

        // Created last because it receives this form after all fields and listeners exist;
        // getContentComponent returns its component.
        orderWindow.listModel = new ActionBar(this.orderWindow, this);

    }

    protected void bindParams(FieldMap params) {
        params.bind("ANYO", year);
        params.bind("SERIE", series);
        params.bind("NUMERO", number);
        // The column name is taken from the window rather than written as a literal.
        params.bind(orderWindow.contactType, customerField);
        params.bind("FPEDIDO", orderDate);
        params.bind("FSERVICIO", serviceDate);
        params.bind("HSERVICIO", serviceTime);
        params.bind("PRESANYO", presYear);
        params.bind("PRESSERIE", presSeries);
        params.bind("PRESNUMERO", presNumber);
        params.bind("PROYECTO", project);
        params.bind("REFERENCIA", reference);
        params.bind("FORMAPAGO", paymentForm);
        params.bind("DTOCOM", commercialDiscount);
        params.bind("DTOESP", specialDiscount);
        params.bind("DTOPPAG", ppagDiscount);
        params.bind("TPORTES", carriage);
        params.bind("CAMBIO", exchangeRate);
        params.bind("TOTPEDIDO", totalOrder);
        params.bind("TOTPENDIENTE", totalPending);
        params.bind("TOTSERVIDO", totalServed);
        params.bind("TOTANULADO", totalCanceled);
        params.bind("ENOMBREF", fiscalName);
        params.bind("ENOMBREC", clientName);
        params.bind("EDOMICILIO", shipAddress);
        params.bind("EDOMICILIO2", shipAddress2);
        params.bind("ECPOSTAL", shipPostalCode);
        params.bind("EPOBLACION", shipCity);
        params.bind("EPROVINCIA", shipProvince);
        params.bind("EPAIS", shipCountry);
        params.bind("ETELEFONO", shipPhone);
        params.bind("EEMAIL", shipEmail);
        params.bind("OBSERV", notes);
        params.bind("OBSINT", internalNotes);
        // SERVIDO has no widget; refreshMenuState reads it from the field map, and initFields
        // gives it a default of false.
        params.bindColumn("SERVIDO");
    }

    protected void initFields() {
        setKeyFields("ANYO,SERIE,NUMERO");
        // A new order takes the next number of its year and series, as FRM_PEDIDOS numbers its table.
        setAutoCode(true);
        // Searching uses year and number only, while the key also includes SERIE.
        setSearchFields("ANYO,NUMERO");

        // Must run before loadTabs so the series joins exist when the subclass adds its tabs.
        initSeriesFields();

        // Each total is registered under its column name; the same four fields are made
        // non-editable and default to zero further down.
        getTotals().addTotal("TOTPEDIDO", totalOrder);
        getTotals().addTotal("TOTPENDIENTE", totalPending);
        getTotals().addTotal("TOTSERVIDO", totalServed);
        getTotals().addTotal("TOTANULADO", totalCanceled);
        loadTabs();

        // The contact lookup gets both the customer field and the order date, so it has the date
        // available alongside the contact.
        bindContact((ObjectHolder) customerField, (ObjectHolder) orderDate);
        // Maps a budget's ANYO, SERIE, NUMERO and FECHA from PRESUPUESTOS into the pres* fields.
        // For example, choosing a budget fills presYear, presSeries, presNumber and presDate with
        // that row's key and date.
        FieldMap params = new FieldMap();
        params.bind("ANYO", presYear);
        params.bind("SERIE", presSeries);
        params.bind("NUMERO", presNumber);
        params.bind("FECHA", presDate);
        addLookup("ANYO,SERIE,NUMERO", params, "PRESUPUESTOS", "Presupuesto");
        addNameLookup(project, projectName, "PROYECTOS", "Proyecto");
        addNameLookup(carriage, carriageName, "TPORTES", "Tipo de portes");
        // The default year is the context's year for the current date, which may differ from the
        // calendar year if the context maps dates to years differently.
        setDefaultValue(year, Integer.valueOf(orderWindow.context.getYear(new XDate())));
        setDefaultValue(totalOrder, Numbers.ZERO);
        setDefaultValue(totalPending, Numbers.ZERO);
        setDefaultValue(totalServed, Numbers.ZERO);
        setDefaultValue(totalCanceled, Numbers.ZERO);
        // A new record starts with the box cleared, so updateShippingFields leaves the address
        // fields locked and empty.
        setDefaultValue(shippingAddressCheck, false);
        setDefaultValue((ObjectHolder) customerHolder, (Object) null);
        setColumnDefault("SERVIDO", false);
        setEditable(creditRisk, false);
        setEditable(totalOrder, false);
        setEditable(totalPending, false);
        setEditable(totalServed, false);
        setEditable(totalCanceled, false);
        setEditable(shippingAddressCheck, true);
        // The order date starts as XDate.CURRENT; setInitialValue is used here, while the totals
        // above use setDefaultValue.
        setInitialValue((ObjectHolder) orderDate, (Object) XDate.CURRENT);
        orderWindow.context.bindYear(this, year, orderDate);
        // Saving requires a payment form; the label names the field in the resulting message.
        setRequired(paymentForm, "Forma de pago");
        setInitialValue(commercialDiscount, Numbers.ZERO);
        setInitialValue(specialDiscount, Numbers.ZERO);
        setInitialValue(ppagDiscount, Numbers.ZERO);

        // Users without the conditions permission cannot edit the payment form or any of the three
        // discounts.
        if (!orderWindow.canChangeConditions()) {
            setEditable(paymentForm, false);
            setEditable(commercialDiscount, false);
            setEditable(specialDiscount, false);
            setEditable(ppagDiscount, false);
        }
    }

    private void initSeriesFields() {
        // Looks up the series field's CODIGO in the service table and copies its IVASERIE into
        // seriesCode; buildSeriesKeys supplies that mapping.
        addKeyedJoin("CODIGO", buildSeriesKeys(), orderWindow.serviceTable, "SERIE", "Serie de pedido");
        FieldMap params = new FieldMap();
        params.bind("CODIGO", seriesCode);
        // The loop runs once per slot. For example, i=1 binds IVAPOR1 to ivaRateFields[0], and i=4
        // binds IVAPOR4 to ivaRateFields[3].
        for (int i = 1; i <= ivaRateFields.length; i++) {
            String name = "IVAPOR" + i;
            ivaRateFields[i - 1] = new MutableValueHolder();
            params.bind(name, ivaRateFields[i - 1]);
        }
        // The second join keys the IVA table on seriesCode, so the rates follow whatever IVASERIE
        // the first join delivered.
        addJoin("CODIGO", params, orderWindow.ivaTable, "Serie de IVA");
    }

    /**
     * Protected so a subclass can return a map with more bindings; the map must keep CODIGO bound
     * to series, since that is the join key.
     */
    protected FieldMap buildSeriesKeys() {
        FieldMap params = new FieldMap();
        params.bind("CODIGO", series);
        params.bind("IVASERIE", seriesCode);
        return params;
    }

    protected void initListeners() {
        // After a record loads, the box reflects the stored data: it is ticked only when a fiscal
        // name was saved.
        addLoadListener(() -> {
            this.shippingAddressCheck.setSelected(this.fiscalName.getObject() != null);
        });
        // Clears the service time whenever the service date is empty, so a time is never kept
        // without a date.
        addValidator(serviceDate, () -> {
            if (serviceDate.getObject() == null) {
                serviceTime.setObject((Object) null);
            }
        });
        shippingAddressCheck.addItemListener(e -> {
            updateShippingFields();
        });
        // Called once directly so the fields' editability matches the box before any item event
        // occurs.
        updateShippingFields();
        // When the box is ticked, saving requires a fiscal name. The SQLException is checked and
        // the validator cannot declare it, so sneakyThrow rethrows it unchanged.
        addValidator(fiscalName, () -> {
            try {
                if (shippingAddressCheck.isSelected() && fiscalName.getObject() == null) {
                    throw new SQLException("Si se indica direcci\u00f3n de env\u00edo, es necesario introducir al menos el nombre fiscal.");
                }
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        });
    }

    /**
     * Every shipping field is editable exactly when the box is ticked.
     */
    protected void updateShippingFields() {
        boolean selected = shippingAddressCheck.isSelected();
        setEditable(fiscalName, selected);
        setEditable(clientName, selected);
        setEditable(shipAddress, selected);
        setEditable(shipAddress2, selected);
        setEditable(shipPostalCode, selected);
        setEditable(shipCity, selected);
        setEditable(shipProvince, selected);
        setEditable(shipCountry, selected);
        setEditable(shipPhone, selected);
        setEditable(shipEmail, selected);
        // Clearing the box erases every shipping field, so unticking it on a stored order drops
        // the saved address when the order is next saved.
        if (!selected) {
            fiscalName.setObject((Object) null);
            clientName.setObject((Object) null);
            shipAddress.setObject((Object) null);
            shipAddress2.setObject((Object) null);
            shipPostalCode.setObject((Object) null);
            shipCity.setObject((Object) null);
            shipProvince.setObject((Object) null);
            shipCountry.setObject((Object) null);
            shipPhone.setObject((Object) null);
            shipEmail.setObject((Object) null);
        }
    }

    protected void buildLayout() {
        FormPanel form = new FormPanel();
        form.setBorder(new FormBorder());
        form.addField("A\u00f1o:", year);
        form.addField("S:", series);
        form.addField("N\u00ba:", number);
        form.newLine();
        form.addFieldPair(orderWindow.contactLabel + ":", customerField, addressField);
        form.newLine();
        form.addField("Fecha:", orderDate);
        form.addField("Riesgo disp:", creditRisk);
        form.addField("Total pedido:", totalOrder);
        getContentPanel().add(form, BorderLayout.NORTH);
        // The subclass's content pane fills the centre, below the year, series, number, contact,
        // date, risk and total header.
        getContentPanel().add(createContentPane(), BorderLayout.CENTER);
    }

    /** The Datos tab's first rows: the service date and time, the project, the reference and the carriage. */
    protected FormPanel2 buildDataFields() {
        FormPanel2 data = new FormPanel2();
        data.setBorder(new FormBorder());
        // The order date and service date are linked before the service date is placed on the
        // panel.
        FormUtils.linkFields(orderDate, serviceDate);
        data.addField("Fecha servicio:", serviceDate);
        data.appendField("  Hora:", serviceTime);
        data.addRow("Proyecto:", project, projectName);
        data.addField("Referencia:", reference);
        data.addGap(6);
        data.addRow("Tipo de portes:", carriage, carriageName);
        return data;
    }

    /** The payment form, the three discounts and the totals served, cancelled and pending. */
    protected FormPanel2 buildConditionsPanel() {
        // Inside this method, series is the local panel and hides the series key field.
        FormPanel2 series = new FormPanel2();
        series.setBorder(new FormBorder());
        series.addGap(2);
        series.appendAlignedLabel("Forma de pago:", FormPanel2.RIGHT);
        series.append(paymentForm);
        series.append(paymentFormName);
        series.span(4);
        series.addGap(6);
        // Each of the following three rows pairs one discount with one of the served, cancelled
        // and pending totals.
        series.appendAlignedLabel("Dto. comercial:", FormPanel2.RIGHT);
        series.appendFilling(commercialDiscount);
        series.appendLabel("%");
        series.appendAlignedLabel("   Servido:", FormPanel2.RIGHT);
        series.appendFilling(totalServed);
        series.newLine();
        series.appendAlignedLabel("Dto. especial:", FormPanel2.RIGHT);
        series.appendFilling(specialDiscount);
        series.appendLabel("%");
        series.appendAlignedLabel("   Anulado:", FormPanel2.RIGHT);
        series.appendFilling(totalCanceled);
        series.newLine();
        series.appendAlignedLabel("Dto. pronto pago:", FormPanel2.RIGHT);
        series.appendFilling(ppagDiscount);
        series.appendLabel("% ");
        series.appendAlignedLabel("   Pdte:", FormPanel2.RIGHT);
        series.appendFilling(totalPending);
        series.newLine();
        return series;
    }

    /** The Dirección envío tab: the box and the delivery address that it makes editable. */
    protected JComponent buildShippingPanel() {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addField("", shippingAddressCheck);
        panel.addField("Nombre fiscal:", fiscalName);
        panel.addField("Nombre comercial:", clientName);
        panel.addField("Domicilio:", shipAddress);
        panel.addField("'' :", shipAddress2);
        panel.addField("Código postal:", shipPostalCode);
        panel.addField("Población:", shipCity);
        panel.addField("Provincia:", shipProvince);
        panel.addField("País:", shipCountry);
        panel.addField("Teléfono:", shipPhone);
        panel.addField("e-mail:", shipEmail);
        return panel;
    }

    @Override
    public void deleteOrder() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The key values are read before any deletion takes place; the lambda below uses these
        // captured copies.
        final Integer yearValue = (Integer) year.getObject();
        final String seriesValue = series.getString();
        final Integer numberValue = (Integer) number.getObject();
        // A stored order whose total is zero is removed
        if (yearValue != null) {
            if (numberValue != null) {
                if (!isNewRecord()) {
                    // Direct deletion needs a year, a number, a stored record and a total of
                    // exactly zero; in any other case only the inherited deleteOrder runs.
                    if (totalOrder.getDecimal().signum() == 0) {
                        runBusy(() -> {
                            try (PreparedStatement statement = getConnection().prepareStatement("DELETE FROM " + orderWindow.orderTable + " WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
                                // n++ sets the parameters in order 1, 2, 3 to match ANYO, SERIE
                                // and NUMERO in the statement.
                                int n = 1;
                                statement.setObject(n++, yearValue);
                                statement.setObject(n++, seriesValue);
                                statement.setObject(n++, numberValue);
                                statement.executeUpdate();
                                // The delete is committed and the form is marked deleted before
                                // the inherited deleteOrder runs.
                                getConnection().commit();
                                setDeleted(true);
                            } catch (SQLException ex) {
                                // runBusy's action cannot throw SQLException, so it is passed out
                                // unchecked.
                                throw sneakyThrow(ex);
                            }
                        });
                    }
                }
            }
        }
        // Runs in every case, including after a direct delete.
        super.deleteOrder();
    }

    protected PopupMenu getMenu() {
        if (menu == null) {
            menu = new PopupMenu(getMainFrame(), orderWindow.title + " - Menu");
            buildMenu(menu);
        }
        return menu;
    }

    @Override
    public void refreshMenuState() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Cancelling the rest is allowed only for a stored, writable order whose SERVIDO is false.
        boolean cancelarRestoEnabled = !isNewRecord() && !isReadOnly() && !getFieldMap().getBoolean("SERVIDO");
        PopupMenu popup = getMenu();
        popup.setItemEnabled("Anular el resto del pedido", cancelarRestoEnabled);
        // The menu is shown, and the chosen item's label is passed straight to onMenuAction.
        onMenuAction(popup.showMenu());
    }

    protected void onMenuAction(Object source) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // Items are matched by their label strings, so these must stay identical to the labels
        // that buildMenu adds.
        if ("Consultar pedidos pendientes".equals(source)) {
            openPendingOrders();
        } else if ("Anular el resto del pedido".equals(source)) {
            cancelRestOfOrder();
        } else {
            // Any value other than the two labels is expected to be null. With assertions enabled,
            // any other value raises an AssertionError; without them it is ignored.
            assert source == null;
        }
    }

    protected void buildMenu(PopupMenu popup) {
        popup.addItem("Consultar pedidos pendientes");
        popup.addItem("Anular el resto del pedido");
    }

    private void openPendingOrders() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // A VENTAS window uses VenPedidosPdtes filtered by CLIENTE; any other type uses
        // ComPedidosPdtes filtered by PROVEEDOR.
        boolean specializedContacts = "VENTAS".equals(orderWindow.type);
        String queryName = "VenPedidosPdtes";
        String contactField = "CLIENTE";
        if(!specializedContacts) {
            queryName = "ComPedidosPdtes";
            contactField = "PROVEEDOR";
        }
        FormDescriptor descriptor = getMainFrame().getForm(queryName);
        FieldMap params = new FieldMap();
        // Only rows with SERVIDO false are shown, and the current contact and key are passed as
        // filter values.
        params.bind("SERVIDO", new ConstantValueHolder(false));
        params.bind(contactField, customerField);
        params.bind("ANYO", year);
        params.bind("SERIE", series);
        params.bind("NUMERO", number);
        descriptor.showFiltered(contactField, params, true);
        FieldMap result = descriptor.getSelectedRow();
        // Only an accepted dialog with a selected row moves the form; findRecord then loads the
        // order whose key was just copied into the key fields.
        if(descriptor.isAccepted() && result != null) {
            year.setObject(result.get("ANYO"));
            series.setObject(result.get("SERIE"));
            number.setObject(result.get("NUMERO"));
            findRecord();
        }
    }

    private void cancelRestOfOrder() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        if (Dialogs.confirm(getMainFrame(), orderWindow.title, "\u00bf" + "Desea anular el resto del pedido?", "S\u00ed", "No", Dialogs.QUESTION)) {
            runBusy(() -> {
                // FRM_PEDIDOS receives the action name, the order table and the current key, in
                // that order.
                try (PreparedStatement call = getConnection().prepareStatement("CALL FRM_PEDIDOS ('ANULAR_RESTO',?,?,?,?)")) {
                    int n = 1;
                    call.setObject(n++, this.orderWindow.orderTable);
                    call.setObject(n++, this.year.getObject());
                    call.setObject(n++, this.series.getObject());
                    call.setObject(n++, this.number.getObject());
                    call.executeUpdate();
                } catch (Throwable undeclared) {
                    throw sneakyThrow(undeclared);
                }
            });
            // Reloads the record after the call so the form shows the totals and flags as the
            // procedure left them.
            refreshRecord();
        }
    }

    /**
     * listModel is null until initForm runs, so this method must not be called before then.
     */
    protected JComponent getContentComponent() {
        return this.orderWindow.listModel.getComponent();
    }

    // Rethrows a checked exception from a lambda without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at runtime and the original
        // exception propagates unchanged. The method never returns normally; its RuntimeException
        // return type only lets callers write throw sneakyThrow(x).
        throw (T) thrown;
    }
}
