package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import lib.util.TextUtils;
import lib.util.XArray;

import lombok.SneakyThrows;

/**
 * Line editor for delivery-note lines; the note header comes from parent.model and supplies
 * client, date, IVA series type and billed state.
 */
public class SalesNoteLineForm extends DeliveryLineEditor {

    protected TextField commissionPct = new DecimalField(4, 2, false);
    protected TextField jefeZonaCommissionPct = new DecimalField(4, 2, false);
    final DeliveryNoteMaster parent;
    private Spacer stockWarningLabel = new Spacer(" ");
    private PopupMenu menu;
    private ListingWindow lastSalesView;

    protected SalesNoteLineForm(DeliveryNoteMaster parent, boolean async) {
        super(parent);
        this.parent = parent;
        setSelectable(true);
        setProcedure("FRM_VENALBLIN");
        // The client is read from the header each time it is needed, so a line always follows the
        // header's current client.
        supplier = parent.model.partyCodeField::getObject;
        netCombo = new ChoiceField(false);
        netCombo.clear();
        netCombo.addOption("Normal", "N");
        netCombo.addOption("Invisible", "I");
        netCombo.addOption("Visible", "V");
        stockWarningLabel.setForeground(FormUtils.WARNING_COLOR);
        // When async is false, initialize() is not called here and must be run by whoever builds
        // the form.
        if (async) {
            initialize();
        }
    }

    @Override
    protected void addLineFields(FieldMap f) {
        f.add("ANYO");
        f.add("SERIE");
        f.add("NUMERO");
        f.put("ARTICULO", articleCode);
        f.put("LINEA", lineNumber);
        f.put("CLIENTE", supplier);
        f.put("FECHA", parent.model.issueDateField::getObject);
        f.put("NOMBRE", description);
        f.put("ALMACEN", warehouse);
        f.put("ARTSERIE", stockHelper);
        f.put("UNIDADES", unitQuantity);
        f.put("CAJAS", boxQuantity);
        f.put("PRECIO", priceField);
        f.put("DESCUENTO", discountField);
        f.put("DTO1", discount1Field);
        f.put("DTO2", discount2Field);
        f.put("DTO3", discount3Field);
        f.put("PCOSTE", sumField);
        f.put("TIPOIVA", ivaCombo);
        f.put("PEDANYO", fromOrder);
        f.put("PEDSERIE", orderSeries);
        f.put("PEDNUMERO", orderNumber);
        f.put("PEDLINEA", orderLine);
        f.put("TIPOLIN", netCombo);
        f.add("CANON");
        f.put("COMISION", commissionPct);
        f.put("COMISIONJ", jefeZonaCommissionPct);
        f.put("OBSERV", observations);
    }

    @Override
    protected void defineColumns() {
        setOrderBy("ANYO,SERIE,NUMERO,LINEA");
        // Registramos como fuente del formulario al mantenimiento de albaranes
        setSource(parent.model);
        // Construir los campos clave para un posterior enlace con la base de datos
        FieldMap keyFields = new FieldMap();
        keyFields.put("ANYO", getFields().getStored("ANYO"));
        keyFields.put("SERIE", getFields().getStored("SERIE"));
        keyFields.put("NUMERO", getFields().getStored("NUMERO"));
        // El cliente se toma de la cabecera del albarán
        keyFields.put("CLIENTE", supplier);
        // Lines join to VENALBARANES on ANYO,SERIE,NUMERO; CLIENTE is filled from the header, not
        // from the line row.
        addLink("ANYO,SERIE,NUMERO", keyFields, "VENALBARANES");
        setInitialValue(netCombo, "N");
        super.defineColumns();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Escuchar cambios en los campos, para actuar en base a los nuevos valores
        onChange(boxQuantity, () -> checkQuantity("cajas", boxQuantity.getValue()));
        onChange(unitQuantity, () -> checkQuantity("unidades", unitQuantity.getValue()));
        // Al entrar en las unidades, actualizar el aviso de stock bajo mínimos
        unitQuantity.setFocusHandler(enter -> {
            if (enter) updateIvaCombo();
            return true;
        });
        // A line of an article stores no name of its own (NOMBRE): the article's is shown.
        addLoadListener(() -> {
            if (articleCode.getObject() != null) description.setObject(articleName.getObject());
        });
    }

    /**
     * Raises an error through sneakyThrow when the header's IVA series type does not allow this
     * quantity; series types other than R, X, T, N and D hit the AssertionError.
     */
    private void checkQuantity(String unit, Object quantityValue) {
        try {
            String seriesType = (String) parent.model.invoiceType.getObject();
            if ("R".equals(seriesType)) {
                // Only the sign matters: for a BigDecimal it is signum, otherwise a non-null value is
                // cast to int, so 3 boxes and 0.5 units both count as positive.
                int value = (quantityValue instanceof BigDecimal) ? ((BigDecimal) quantityValue).signum()
                        : quantityValue == null ? 0 : (int) quantityValue;
                if (value > 0) {
                    throw new SQLException("El número de " + unit + " debe ser menor o igual que cero porque " +
                            "la serie de IVA es de tipo 'rectificativa'.");
                }
            } else if ("X".equals(seriesType)) {
                throw new SQLException("No se permite introducir líneas de albarán si la serie de IVA es de tipo 'rectificada'.");
            } else if ("T".equals(seriesType)) {
                throw new SQLException("No se permite introducir líneas de albarán si la serie de IVA es de tipo 'tickets'.");
            } else if ("N".equals(seriesType) || "D".equals(seriesType)) {
                // series normal o bipartita
            } else {
                throw new AssertionError();
            }
        } catch (Throwable cause) {
            // The change action cannot declare checked exceptions, so the SQLException is rethrown
            // unchecked with its type kept.
            throw sneakyThrow(cause);
        }
    }

    /**
     * The warning shows when stock minus the quantity falls below the minimum; with stock 10,
     * quantity 8 and minimum 5 the remaining 2 is shown. Any null value hides it.
     */
    private void updateIvaCombo() {
        BigDecimal qty = (BigDecimal) unitQuantity.getObject(), stockQty = (BigDecimal) stockUnits.getObject(),
            stockMin = (BigDecimal) minStock.getObject();
        if (qty == null || stockQty == null || stockMin == null ||
                stockQty.subtract(qty).compareTo(stockMin) >= 0) stockWarningLabel.setText(" ");
        else stockWarningLabel.setText("Stock bajo mínimos:  " + TextUtils.toDisplayString(stockQty.subtract(qty)));
    }

    @Override
    protected void setupLines() {
        ColumnSet col = createColumnSet(7);
        col.addColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
        col.addKeyColumn("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,ARTICULO,LINEA");
        String codDescription = keyOf(articleName);
        col.addComputedText("Descripción", 30, f ->
            f.getValue(codDescription) != null ? f.getValue(codDescription) : f.getValue("NOMBRE"));
        // For normal lines the flag column shows the CANON value; for other types it shows the
        // type letter in lower case.
        col.addComputedFlag("T", 1, f -> {
            String flag = f.getString("TIPOLIN").toLowerCase();
            return "n".equals(flag) ? f.getString("CANON") : flag;
        });
        ScaledNumberField.addTableColumn(col, "UNIDADES", " Unidades ", 6, parent.params);
        col.addComputedDecimal("Neto", 8, 2, f ->
            ArticlePricing.applyDiscount(f.getDecimal("PRECIO"), f.getDecimal("DESCUENTO")));
        col.addComputedDecimal("Total", 9, 2, f -> {
            return ArticlePricing.applyDiscountTotal(f.getDecimal("UNIDADES"), f.getDecimal("PRECIO"),
                f.getDecimal("DESCUENTO"));

        });
        // Flags lines that do not come from an order, meaning PEDANYO is empty.
        col.addComputed("P", f -> !f.hasValue("PEDANYO"));
    }

    @Override
    public void loadDefaults() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        super.loadDefaults();
        Object warehouseValue = parent.model.customerWarehouse.getObject();
        // The header warehouse comes first; the data source configuration is used only when the
        // header has none.
        if (warehouseValue == null) warehouseValue = parent.params.getSalesParams().getWarehouse();
        warehouse.setObject(warehouseValue);
    }

    private boolean hasCanons;

    @Override
    protected boolean hasCanons() {
        return hasCanons;
    }

    /**
     * Article codes are allowed only on 'N' and 'I' lines; on a 'V' line the code is cleared in
     * both current and original fields, so the clearing does not count as a change, and then a
     * warning is shown.
     */
    @Override
    public void validateArticle() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        if ("V".equals(netCombo.getObject()) && articleCode.getObject() != null) {
            getFields().put("ARTICULO", (Object) null); // limpiamos el código
            getOriginalFields().put("ARTICULO", (Object) null);
            Dialogs.showWarning(parent, parent.getTitle(), "Sólo se puede indicar un artículo cuando la línea es " +
                            "'Normal' o 'Invisible'", "Aceptar", Dialogs.WARNING);
        }
        super.validateArticle();
    }

    /**
     * On a billed note, any changed field other than warehouse and the two commissions is refused
     * before the parent checks run.
     */
    @Override
    public void checkBilledChanges() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        try {
            if (parent.model.invoiceYear.getObject() != null) { // en albaranes facturados sólo se permiten cambios que no afecten a la factura
                // Copied into a new set so the removals below do not touch the diff that diffKeys
                // returned.
                Set<String> modifiedFields = new HashSet<>(getFields().diffKeys(getOriginalFields()));
                modifiedFields.remove("ALMACEN"); // el almacén y las comisiones se pueden modificar
                modifiedFields.remove("COMISION");
                modifiedFields.remove("COMISIONJ");
                if (!modifiedFields.isEmpty())
                    throw new SQLException("En los albaranes facturados sólo se permite modificar datos que no afecten a la factura.");
            }
            super.checkBilledChanges();
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    /**
     * Despite the name, this only looks up the packing-list package that uses this line; it
     * returns null if there is none.
     */
    private Integer updateNetTotal() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        final Integer[] bulto = new Integer[1];
        runStatement(() -> {
            String sql = "SELECT BULTO FROM VENALBPACK ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?,LINEA=?";
            try (PreparedStatement st = getConnection().prepareStatement(sql)) {
                st.setFetchSize(1);
                st.setObject(1, getFields().getValue("ANYO"));
                st.setObject(2, getFields().getValue("SERIE"));
                st.setObject(3, getFields().getValue("NUMERO"));
                st.setObject(4, getFields().getValue("LINEA"));
                ResultSet rs = st.executeQuery();
                // The bulto value is put in a one-item array because the lambda cannot assign a
                // local variable.
                if (rs.next()) bulto[0] = (Integer) rs.getObject("BULTO");
            } catch (Throwable cause) {
                throw sneakyThrow(cause);
            }
        });
        return bulto[0];
    }

    @Override
    public boolean confirmDelete() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        Integer bulto = updateNetTotal();
        // Lines used in a packing list need an explicit yes from the user; other lines use the
        // normal delete confirmation.
        return bulto == null ? super.confirmDelete() : Dialogs.confirm(parent, getTitle(), "ATENCION - La línea " +
                "que intenta borrar se utiliza en el bulto nº " + bulto + " del packing list.\n¿Desea borrar esta línea " +
                "de albarán?", "Sí", "No", Dialogs.QUESTION);
    }

    @Override
    protected void loadRecord(ResultSet rs, String timestamp) throws EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        // The procedure's row also carries header totals and the canon flag, so each loaded line
        // refreshes the note's total and available risk.
        super.loadRecord(rs, timestamp);
        parent.model.totalField.setObject((Object) rs.getBigDecimal("TOTALBARAN"));
        parent.model.documentsPanel.setObject((Object) rs.getBigDecimal("RIESGODISP"));
        hasCanons = rs.getBoolean("CANONES");
    }

    @Override
    protected Boolean getIvaEnabled() {
        // A note pending invoice always locks the IVA field; a null pending flag counts as not
        // pending.
        Boolean pendingInvoice = (Boolean)parent.model.vatExempt.getObject();
        if (pendingInvoice != null && pendingInvoice)
            return false;
        // en otro caso, estará habilitado si el albarán es modificable
        return (Boolean)parent.model.supplierField.getObject();
    }

    @Override
    public void saveLine() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        super.saveLine();
        // After saving, the minimum stock and the warning are cleared so a stale alert does not
        // carry over to the next line.
        minStock.setObject(null);
        stockWarningLabel.setText(" ");
    }

    @Override
    public void validateBeforeSave() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        super.validateBeforeSave();
        minStock.setObject(null);
        stockWarningLabel.setText(" ");
    }

    @Override
    public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        // The menu is built once and reused; only the last-sales entry is re-enabled each time,
        // based on whether an article is set.
        if (menu == null) {
            menu = new PopupMenu(getContext(), parent.getTitle() + " - Menú");
            fillMenu(menu);
        }
        menu.setItemEnabled("Consultar últimas ventas", articleCode.getObject() != null);
        runMenuAction((String) menu.select());
    }

    protected void fillMenu(PopupMenu menu) {
        menu.addItem("Recalcular los cánones del albarán");
        menu.addItem("Asignar tarifa al albarán");
        menu.addItem("Consultar últimas ventas");
    }

    @SneakyThrows
    protected void runMenuAction(String action) throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        // Actions are matched by their menu text, so renaming an item in fillMenu needs the same
        // change here.
        if ("Recalcular los cánones del albarán".equals(action)) recalculateCanons();
        else if ("Asignar tarifa al albarán".equals(action)) parent.model.assignRate();
        else if ("Consultar últimas ventas".equals(action)) showLastSales();
    }

    private void recalculateCanons() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
        runStatement(() -> {
            // Recalculates canons for the whole note, keyed by the header year, series and number,
            // then reloads the lines to show the new results.
            try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_VENALBLIN('CANONES',?)")) {
                XArray key = new XArray();
                key.add(parent.model.year.getObject());
                key.add(parent.model.series.getObject());
                key.add(parent.model.number.getObject());
                st.setObject(1, key);
                st.executeUpdate();
            } catch (Throwable cause) {
                throw sneakyThrow(cause);
            }
        });
        reload();
    }

    private void showLastSales() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {
        // The dialog is created lazily and kept for later calls.
        if (lastSalesView == null) lastSalesView = new ListingWindow(getContext(), parent.params, true);
        Integer vta = parent.model.partyCodeField.getValue();
        lastSalesView.showSale(vta, articleCode, priceField, discount1Field, discount2Field, discount3Field);
    }

    @Override
    protected void addExtraFields(FormPanel2 form) {
        form.addLabel("  Almacén:");
        form.addField(warehouse);
        if (parent.showCommissions()) {
            form.addLabel("  Comisión:");
            form.addField(commissionPct);
            form.addLabel("%");
            form.addLabel("  Jefe zona:");
            form.addField(jefeZonaCommissionPct);
            form.addLabel("%");
        }
        form.addLabel("  Pedido:");
        form.addField(fromOrder);
        form.addField(orderSeries);
        form.addField(orderNumber);
        form.addField(orderLine);
    }

    @Override
    protected void configureLineForm(FormPanel2 form, boolean alternate) {
        if (alternate) {
            form.setColumns(2);
            form.addLabeledSpanning("Tipo:", netCombo, 4);
        } else {
            form.addLabel("  Tipo:");
            form.addField(netCombo);
        }
        form.addField(AppIcons.ROW_END);
        parent.registerEditors(netCombo);
        form.addLabel("  ");
        form.addField(stockWarningLabel);
    }

    // Relanza cualquier excepción sin declararla
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked throwable escape without being declared; callers
        // write "throw sneakyThrow(x)" so the compiler sees the method end.
        throw (T) thrown;
    }
}
