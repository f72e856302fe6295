/*
 * Turns one stored budget, identified by year, series and number, into other records. It can
 * create a contact, a purchase order or purchase delivery note, a sales order or sales delivery
 * note, a job or a stock transfer, and it can also duplicate a budget, reprice its lines or copy
 * in lines from another budget. run reads an action name and an argument list, stores the budget
 * key in fields and calls one handler. Most handlers load the budget header, write a new target
 * header when no target number is given, and then insert one target line per budget line: every
 * line, or only the selected keys. Prepared statements and writer helpers are created on first
 * use, kept in fields and released by close, which run calls before each action. Most conversions,
 * and duplication, put the resulting key in budgetRow and set changed, so the next nextRow call
 * returns that row once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

import static app.sales.Numbers.ONE;
import static app.sales.Numbers.ZERO;

/**
 * Runs one action per run call. Afterwards, nextRow reports the key of the document that action
 * produced, if it set one.
 */
public class BudgetConverter extends TypedConnection {
    /**
     * Budget header query, prepared on first use by queryBudget and rebound for each lookup. close
     * releases it and sets it to null, so the next use prepares it again.
     */
    private PreparedStatement budgetQuery;
    /**
     * Status update used by markBudgetClosed. It has the same lazy lifecycle as budgetQuery.
     */
    private PreparedStatement budgetStatusUpdate;
    /**
     * Line query cached by queryLines. Its SQL text is fixed by the arguments of the call that
     * first prepares it; later calls only bind new parameter values.
     */
    private PreparedStatement budgetLinesQuery;
    /**
     * Supplier terms query used by querySupplierTerms, prepared once and reused until close.
     */
    private PreparedStatement supplierTermsQuery;

    /**
     * Each helper below is built on first use, bound to this connection through setOwner or
     * copyFrom, and reused for every later row. close passes each of them to closeResource.
     */
    private ClientInserter customerOrderWriter;
    /**
     * Shared by purchase and sales orders. Each header insert first calls reloadLines with the
     * target table name, COMPEDIDOS or VENPEDIDOS.
     */
    private PurchaseOrderHeader orderWriter;
    /**
     * Also shared between both order kinds: fetchLines is called with COMPEDLIN or VENPEDLIN
     * before each line is written.
     */
    private PurchaseOrderLine orderLineWriter;
    private PurchaseDeliveryNote deliveryWriter;
    private DeliveryNoteLine2 deliveryLineWriter;
    private DeliveryNote salesDeliveryWriter;
    private DeliveryNoteLine salesDeliveryLineWriter;
    private WorkHeaderTable jobWriter;
    private WorkMaterialTable jobLineWriter;
    private TransferHeader transferWriter;
    private TransferLines2 transferLineWriter;
    /**
     * Writes the header copy made by duplicateBudget.
     */
    private QuoteCurrencyEditor budgetCopyWriter;
    /**
     * Budget line editor. It writes duplicated lines, repriced lines through update, and lines
     * copied from another budget; openLineManager creates and loads it.
     */
    private QuoteLineEditor lineCopyWriter;
    /**
     * Pricing helper used by priceLine for purchase lines and for repricing.
     */
    private ArticleRowLoader linePricer;
    private ArticlePricing exchangeRateCalculator;
    /**
     * Supplies the year value that duplicateBudget gives the copy.
     */
    private NumberSequencer numberSequencer;

    /**
     * Key of the budget the current action works on. run sets it from the first three arguments,
     * and every query that takes no explicit key uses it.
     */
    private Integer budgetYear;
    private Integer budgetNumber;
    private String budgetSeries;
    /**
     * Set by a handler that filled budgetRow; nextRow clears it after reporting.
     */
    private boolean changed;

    /**
     * Result row with the four columns of rowType. close calls setNulls on it, so any column a
     * handler does not fill stays null.
     */
    private final SQLRow budgetRow = newRowOf(rowType);

    // ANYO DEPARTAMENTO NUMERO SERIE
    private static final SQLRowType rowType = new SQLRowType();
    static {
        // The order of these columns defines the layout of budgetRow; handlers always set its
        // columns by name.
        rowType.add("ANYO", Types.INTEGER);
        rowType.add("SERIE", Types.CHAR);
        rowType.add("NUMERO", Types.INTEGER);
        rowType.add("DEPARTAMENTO", Types.CHAR);
    }

    /**
     * Expects conversions to hold exactly two elements: the action name and an XArray of
     * arguments. The first three arguments are the budget year, series and number; each handler
     * then reads the rest from the same iterator in its own fixed order. close runs first, so no
     * statement, result row or changed flag carries over from the previous action.
     */
    @Override
    public void run(XArray conversions) throws SQLException {
        Iterator r = conversions.iterator();
        String type = (String) r.next();

        Iterator args = ((XArray) r.next()).iterator();
        // Checked only when assertions are enabled; otherwise extra elements are ignored.
        assert !r.hasNext();
        close();

        budgetYear = (Integer) args.next();
        budgetSeries = (String) args.next();
        budgetNumber = (Integer) args.next();

        switch (type) {
        case "CLIENTES":
            convertToCustomerOrder(args);
            break;

        case "COMPEDIDOS":
            convertToPurchaseOrder(args);
            break;

        case "COMALBARANES":
            convertToPurchaseDelivery(args);
            break;

        case "VENPEDIDOS":
            convertToSalesOrder(args);
            break;

        case "VENALBARANES":
            convertToSalesDelivery(args);
            break;

        case "TRABAJOS":
            convertToJobs(args);
            break;

        case "TRASPASOS":
            convertToTransfers(args);
            break;

        case "DUPLICAR":
            duplicateBudget(args);
            break;

        case "PRECIOS":
            updatePrices(args);
            break;

        case "COPIAR":
            copyLines(args);
            break;

        // An unknown action name fails with an SQLException that has no message.
        default:
            throw new SQLException();
        }
    }

    /**
     * Reads the contact fields in this exact order and inserts them as a contact dated today with
     * the given sales rep. It then points the budget at the resulting code. It does not set
     * changed, so nextRow returns null after this action.
     */
    private void convertToCustomerOrder(Iterator r) throws SQLException {
        Integer customerId = (Integer) r.next();
        String customerName = (String) r.next();
        String tradeName = (String) r.next();
        String address = (String) r.next();
        String address2 = (String) r.next();
        String postalCode = (String) r.next();
        String city = (String) r.next();
        String province = (String) r.next();
        String country = (String) r.next();
        String phone1 = (String) r.next();
        String phone2 = (String) r.next();
        Integer vatKind = (Integer) r.next();
        String vatNumber = (String) r.next();
        String countryCode = (String) r.next();
        String email = (String) r.next();
        String web = (String) r.next();
        String contactName = (String) r.next();
        Integer salesRep = (Integer) r.next();
        assert !r.hasNext();

        if (customerOrderWriter == null) {
            customerOrderWriter = new ClientInserter();
            customerOrderWriter.copyFrom(this);
        }
        XDate currentDate = new XDate();
        // The code returned by insertContact, not the argument, is the value the budget receives.
        customerId = customerOrderWriter.insertContact(customerId, customerName, tradeName, address, address2, postalCode, city, province, country, phone1, phone2, vatKind, vatNumber, countryCode, email, web, contactName, currentDate, null, salesRep);

        resetBudgetCustomer(customerId);
    }

    /**
     * Sets CLIENTE and clears the budget's inline name, address, phone, tax and contact columns,
     * resetting TIPONIF to 1. An update that matches no budget row raises SQLException.
     */
    private void resetBudgetCustomer(Integer customerId) throws SQLException {
        try (PreparedStatement stat = prepareStatement2("UPDATE PRESUPUESTOS SET CLIENTE=?,NOMBREF=NULL,NOMBREC=NULL,DOMICILIO=NULL,DOMICILIO2=NULL,CPOSTAL=NULL,POBLACION=NULL,PROVINCIA=NULL,PAIS=NULL,TELEFONO=NULL,FAX=NULL,DNICIF=NULL,CODPAIS=NULL,TIPONIF=1,EMAIL=NULL,WEB=NULL,CONTACTO=NULL WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
            int column = 1;
            stat.setObject(column++, customerId);
            stat.setObject(column++, budgetYear);
            stat.setObject(column++, budgetSeries);
            stat.setObject(column++, budgetNumber);

            if (stat.executeUpdate() == 0)
                throw new SQLException();
        }
    }

    /**
     * Binds the supplier code, executes the query and moves to the first row before returning, so
     * callers can read columns such as MONEDA directly. The ResultSet belongs to the cached
     * statement, and running that statement again closes it.
     */
    private ResultSet querySupplierTerms(Integer providerCode) throws SQLException {
        if (supplierTermsQuery == null)
            supplierTermsQuery = prepareStatement2("SELECT FORMAPAGO,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,MONEDA FROM PROVEEDORES WHERE CODIGO=?");

        int column = 1;
        supplierTermsQuery.setObject(column++, providerCode);

        ResultSet result = supplierTermsQuery.executeQuery();
        result.next();
        return result;
    }

    /**
     * Delegates to getExchangeRate for the currency and date, creating the helper once per
     * instance.
     */
    private BigDecimal exchangeRate(Integer currencyCode, XDate documentDate) throws SQLException {
        if (exchangeRateCalculator == null) {
            exchangeRateCalculator = new ArticlePricing();
            exchangeRateCalculator.copyFrom(this);
        }
        return exchangeRateCalculator.getExchangeRate(currencyCode, documentDate);
    }

    /**
     * Arguments are the target year, series, number (null to create a new order), supplier code,
     * order date and the selected line keys. The supplier's MONEDA and the order date give the
     * exchange rate used to price every line.
     */
    private void convertToPurchaseOrder(Iterator r) throws SQLException {
        Integer orderYear = (Integer) r.next();
        String series = (String) r.next();
        Integer orderNumber = (Integer) r.next();
        Integer providerCode = (Integer) r.next();
        XDate orderDate = (XDate) r.next();
        XArray selectedLines = (XArray) r.next();
        assert !r.hasNext();

        ResultSet budget = loadBudget();
        ResultSet provider = querySupplierTerms(providerCode);
        BigDecimal exchangeRate = exchangeRate((Integer) provider.getObject("MONEDA"), orderDate);

        // When a number is given, no header is written and the lines are added under that order
        // key.
        if (orderNumber == null) // nuevo documento
            orderNumber = insertPurchaseOrder(budget, provider, providerCode, orderYear, series, orderDate, exchangeRate);

        // An empty selection converts every budget line. Passing true adds the UNIDADES>=0
        // condition only if this call is the one that prepares the line query.
        if (selectedLines.isEmpty()) { // todos los artículos
            for (ResultSet line = queryBudgetLines(true); line.next();)
                insertPurchaseOrderLine(line, orderYear, series, orderNumber, providerCode, exchangeRate);

        } else {
            for (Object id : selectedLines) { // línea seleccionada
                // A key is either an Integer line number or a "line:series" text. Only the line
                // number is used to find the row, and orders do not receive the series part.
                ResultSet line = queryLineByKey(id);
                line.next();
                insertPurchaseOrderLine(line, orderYear, series, orderNumber, providerCode, exchangeRate);
            }
        }

        // The result row holds the order key. markBudgetClosed then updates the budget's SITUACION
        // unless it is already 2 or 3.
        budgetRow.set("ANYO", orderYear);
        budgetRow.set("SERIE", series);
        budgetRow.set("NUMERO", orderNumber);
        markBudgetClosed(budget);
        changed = true;
    }

    /**
     * Writes a header with NUMERO null and reads NUMERO back after saveRow, which is how the saved
     * number reaches the caller. Payment terms and discounts come from the supplier row; project,
     * reference and remarks come from the budget row. All totals start at zero.
     */
    private Integer insertPurchaseOrder(ResultSet budget, ResultSet provider, Integer providerCode, Integer orderYear, String series, XDate orderDate, BigDecimal exchangeRate) throws SQLException {
        if (orderWriter == null) {
            orderWriter = new PurchaseOrderHeader();
            orderWriter.setOwner(this);
        }
        orderWriter.reloadLines("COMPEDIDOS");

        SQLRow header = orderWriter.newRow();
        header.set("ANYO", orderYear);
        header.set("SERIE", series);
        header.setNull("NUMERO");
        header.set("SERVIDO", false);

        header.set("PROVEEDOR", providerCode);
        header.set("FPEDIDO", orderDate);
        header.set("PRESANYO", budgetYear);
        header.set("PRESSERIE", budgetSeries);
        header.set("PRESNUMERO", budgetNumber);
        header.set("PROYECTO", budget);
        header.set("REFERENCIA", budget);
        header.set("FORMAPAGO", provider);
        header.set("DTOCOM", provider);
        header.set("DTOESP", provider);
        header.set("DTOPPAG", provider);
        header.set("CAMBIO", exchangeRate);
        header.set("TOTPEDIDO", ZERO);
        header.set("TOTPENDIENTE", ZERO);
        header.set("TOTSERVIDO", ZERO);
        header.set("TOTANULADO", ZERO);
        header.set("OBSERV", budget);
        header.set("OBSINT", budget);
        orderWriter.saveRow();
        return header.getInteger("NUMERO");
    }

    /**
     * Prices the line with priceLine of kind P for the supplier. A line without ARTICULO gets zero
     * price and discounts and keeps its own TIPOIVA. NETO is set to true, served and cancelled
     * units start at zero, and prepareInsert writes the row.
     */
    private void insertPurchaseOrderLine(ResultSet budgetLine, Integer orderYear, String series, Integer orderNumber, Integer providerCode, BigDecimal exchangeRate) throws SQLException {
        String article = budgetLine.getString("ARTICULO");
        SQLRow price = (article == null) ? null : priceLine(article, "P", providerCode, exchangeRate);
        if (orderLineWriter == null) {
            orderLineWriter = new PurchaseOrderLine();
            orderLineWriter.setOwner(this);
        }
        // Called before every line because the same writer also serves sales order lines.
        orderLineWriter.fetchLines("COMPEDLIN");

        SQLRow line = orderLineWriter.newRow();
        line.set("ANYO", orderYear);
        line.set("SERIE", series);
        line.set("NUMERO", orderNumber);
        line.setNull("LINEA");
        line.set("SERVIDO", false);

        line.set("ARTICULO", budgetLine);
        line.set("NOMBRE", budgetLine);
        line.set("UNIDADES", budgetLine);
        line.set("PRECIO", (price == null) ? ZERO : price.get("PRECIO"));
        line.set("DESCUENTO", (price == null) ? ZERO : price.get("DESCUENTO"));
        line.set("DTO1", (price == null) ? ZERO : price.get("DTO1"));
        line.set("DTO2", (price == null) ? ZERO : price.get("DTO2"));
        line.set("DTO3", (price == null) ? ZERO : price.get("DTO3"));
        line.set("NETO", true);
        line.set("TIPOIVA", (price == null) ? budgetLine.getObject("TIPOIVA") : price.get("TIPOIVA"));
        line.set("UNISERVIDO", ZERO);
        line.set("UNIANULADO", ZERO);
        line.set("OBSERV", budgetLine);
        line.set("OBSINT", budgetLine);
        orderLineWriter.prepareInsert();
    }

    /**
     * Arguments are the supplier, the date, a series text that is written into NUMERO, whether to
     * write a header, and the selected line keys. Unlike the order conversions, this handler
     * neither fills budgetRow nor marks the budget, so nextRow reports nothing.
     */
    private void convertToPurchaseDelivery(Iterator r) throws SQLException {
        Integer providerCode = (Integer) r.next();
        XDate deliveryDate = XDate.get(r.next());
        String series = (String) r.next();
        // When this is false, no header is written and the lines are keyed only by the given
        // supplier, date and number.
        boolean writeHeader = (Boolean) r.next();

        XArray selectedLines = (XArray) r.next();
        assert !r.hasNext();

        // Every line goes to the warehouse stored in PARCOMPRAS row 1.
        Integer warehouse = purchaseWarehouse();
        ResultSet budget = loadBudget();
        ResultSet provider = querySupplierTerms(providerCode);
        BigDecimal exchangeRate = exchangeRate((Integer) provider.getObject("MONEDA"), deliveryDate);

        if (writeHeader)
            insertPurchaseDelivery(budget, provider, providerCode, deliveryDate, series, exchangeRate);

        if (selectedLines.isEmpty()) { // todos los artículos
            // All-lines mode passes a null series for each line, so checkSeries stops the
            // conversion at the first series-controlled article.
            for (ResultSet line = queryBudgetLines(false); line.next();)
                insertPurchaseDeliveryLine(line, null, providerCode, deliveryDate, series, warehouse, exchangeRate);

        } else {
            for (Object id : selectedLines) { // línea seleccionada
                ResultSet line = queryLineByKey(id);
                line.next();
                // For a selected key such as "7:AB", the text after the colon is stored in
                // ARTSERIE.
                insertPurchaseDeliveryLine(line, lineSeriesOf(id), providerCode, deliveryDate, series, warehouse, exchangeRate);
            }
        }
    }

    /**
     * Reads ALMACEN from PARCOMPRAS row 1. The value is taken before try-with-resources closes the
     * statement, because closing it also closes its result set.
     */
    private Integer purchaseWarehouse() throws SQLException {
        try (Statement stat = createStatement2()) {
            ResultSet result = stat.executeQuery("SELECT ALMACEN FROM PARCOMPRAS WHERE CODIGO=1");
            result.next();
            return (Integer) result.getObject("ALMACEN");
        }
    }

    /**
     * Writes the purchase delivery header. NUMERO takes the series text passed in, and the rate is
     * looked up again for the supplier's currency and the delivery date.
     */
    private void insertPurchaseDelivery(ResultSet budget, ResultSet provider, Integer providerCode, XDate deliveryDate, String series, BigDecimal exchangeRate) throws SQLException {
        Integer currencyCode = (Integer) provider.getObject("MONEDA");
        if (deliveryWriter == null) {
            deliveryWriter = new PurchaseDeliveryNote();
            deliveryWriter.setOwner(this);
        }
        deliveryWriter.defineKeys();

        SQLRow header = deliveryWriter.newRow();
        header.set("PROVEEDOR", providerCode);
        header.set("FECHA", deliveryDate);
        header.set("NUMERO", series);
        header.set("PROYECTO", budget);
        header.set("FORMAPAGO", provider);
        header.set("DTOCOM", provider);
        header.set("DTOESP", provider);
        header.set("DTOPPAG", provider);
        header.set("CAMBIO", exchangeRate(currencyCode, deliveryDate));
        header.set("TOTALBARAN", ZERO);
        header.set("PORTES", ZERO);
        header.set("EMBALAJES", ZERO);
        header.set("PRESANYO", budgetYear);
        header.set("PRESSERIE", budgetSeries);
        header.set("PRESNUMERO", budgetNumber);
        header.set("OBSERV", budget);
        deliveryWriter.saveRow();
    }

    /**
     * Uses the same pricing rule as purchase order lines, and also fills ARTSERIE, the warehouse,
     * boxes and CANON. insertLine writes the row.
     */
    private void insertPurchaseDeliveryLine(ResultSet budgetLine, String lineSeries, Integer providerCode, XDate deliveryDate, String series, Integer warehouse, BigDecimal exchangeRate) throws SQLException {
        String article = budgetLine.getString("ARTICULO");
        SQLRow price = (article == null) ? null : priceLine(article, "P", providerCode, exchangeRate);
        if (deliveryLineWriter == null) {
            deliveryLineWriter = new DeliveryNoteLine2();
            deliveryLineWriter.setOwner(this);
        }
        deliveryLineWriter.refreshLines();
        // Runs before the row is built, so a missing series aborts before anything for this line
        // is written.
        checkSeries(budgetLine, lineSeries);

        SQLRow line = deliveryLineWriter.newRow();
        line.set("PROVEEDOR", providerCode);
        line.set("FECHA", deliveryDate);
        line.set("NUMERO", series);
        line.setNull("LINEA");

        line.set("ARTICULO", article);
        line.set("ARTSERIE", lineSeries);
        line.set("NOMBRE", budgetLine);
        line.set("ALMACEN", warehouse);
        line.set("UNIDADES", budgetLine);
        line.set("CAJAS", budgetLine);
        line.set("PRECIO", (price == null) ? ZERO : price.get("PRECIO"));
        line.set("DESCUENTO", (price == null) ? ZERO : price.get("DESCUENTO"));
        line.set("DTO1", (price == null) ? ZERO : price.get("DTO1"));
        line.set("DTO2", (price == null) ? ZERO : price.get("DTO2"));
        line.set("DTO3", (price == null) ? ZERO : price.get("DTO3"));
        line.set("NETO", true);
        line.set("TIPOIVA", (price == null) ? budgetLine.getObject("TIPOIVA") : price.get("TIPOIVA"));
        line.set("CANON", budgetLine);
        line.set("OBSERV", budgetLine);
        deliveryLineWriter.insertLine();
    }

    /**
     * The first argument is written to ANYO of both the new order and budgetRow. The remaining
     * arguments are series, number (null for a new order), date and selected keys. Lines keep the
     * budget's own prices and discounts; no repricing is done.
     */
    private void convertToSalesOrder(Iterator r) throws SQLException {
        Integer customerId = (Integer) r.next();
        String series = (String) r.next();
        Integer orderNumber = (Integer) r.next();
        XDate orderDate = (XDate) r.next();

        XArray selectedLines = (XArray) r.next();
        assert !r.hasNext();

        ResultSet budget = loadBudget();
        if (orderNumber == null) // nuevo documento
            orderNumber = insertSalesOrder(budget, customerId, series, orderDate);

        if (selectedLines.isEmpty()) { // todos los artículos
            for (ResultSet line = queryBudgetLines(true); line.next();)
                insertSalesOrderLine(line, customerId, series, orderNumber);

        } else {
            for (Object id : selectedLines) { // línea seleccionada
                ResultSet line = queryLineByKey(id);
                line.next();
                insertSalesOrderLine(line, customerId, series, orderNumber);
            }
        }

        // ANYO receives the first argument, the same value the order itself uses as its year.
        budgetRow.set("ANYO", customerId);
        budgetRow.set("SERIE", series);
        budgetRow.set("NUMERO", orderNumber);
        markBudgetClosed(budget);
        changed = true;
    }

    /**
     * Tariff, freight, packaging, terms and exchange rate all come from the budget row. COMISIONJ
     * is the zone head's commission from the J join in queryBudget, or zero when null; JEFEZONA is
     * taken from the R.JEFEZONA column.
     */
    private Integer insertSalesOrder(ResultSet budget, Integer customerId, String series, XDate orderDate) throws SQLException {
        BigDecimal commissionS = budget.getBigDecimal("J.COMISIONJ");
        if (orderWriter == null) {
            orderWriter = new PurchaseOrderHeader();
            orderWriter.setOwner(this);
        }
        orderWriter.reloadLines("VENPEDIDOS");

        SQLRow header = orderWriter.newRow();
        header.set("ANYO", customerId);
        header.set("SERIE", series);
        header.setNull("NUMERO");
        header.set("SERVIDO", false);

        header.set("CLIENTE", budget);
        header.set("FPEDIDO", orderDate);
        header.set("REPRESENTANTE", budget);
        header.set("COMISION", budget);
        header.set("JEFEZONA", budget, "R.JEFEZONA");
        header.set("COMISIONJ", (commissionS == null) ? ZERO : commissionS);
        header.set("PRESANYO", budgetYear);
        header.set("PRESSERIE", budgetSeries);
        header.set("PRESNUMERO", budgetNumber);
        header.set("PROYECTO", budget);
        header.set("REFERENCIA", budget);
        header.set("FORMAPAGO", budget);
        header.set("DTOCOM", budget);
        header.set("DTOESP", budget);
        header.set("DTOPPAG", budget);
        header.set("TARIFA", budget);
        header.set("DESCUENTO", budget);
        header.set("TARIFACLI", budget);
        header.set("PORTES", budget);
        header.set("EMBALAJES", budget);
        header.set("CAMBIO", budget);
        header.set("TOTPEDIDO", ZERO);
        header.set("TOTPENDIENTE", ZERO);
        header.set("TOTSERVIDO", ZERO);
        header.set("TOTANULADO", ZERO);
        header.set("OBSERV", budget);
        header.set("OBSINT", budget);
        orderWriter.saveRow();
        return header.getInteger("NUMERO");
    }

    /**
     * Copies the budget line's article, units, price, discounts and VAT type unchanged. The
     * parameter named orderYear fills ANYO.
     */
    private void insertSalesOrderLine(ResultSet budgetLine, Integer orderYear, String series, Integer orderNumber) throws SQLException {
        if (orderLineWriter == null) {
            orderLineWriter = new PurchaseOrderLine();
            orderLineWriter.setOwner(this);
        }
        orderLineWriter.fetchLines("VENPEDLIN");

        SQLRow line = orderLineWriter.newRow();
        line.set("ANYO", orderYear);
        line.set("SERIE", series);
        line.set("NUMERO", orderNumber);
        line.setNull("LINEA");

        line.set("ARTICULO", budgetLine);
        line.set("NOMBRE", budgetLine);
        line.set("UNIDADES", budgetLine);
        line.set("PRECIO", budgetLine);
        line.set("DESCUENTO", budgetLine);
        line.set("DTO1", budgetLine);
        line.set("DTO2", budgetLine);
        line.set("DTO3", budgetLine);
        line.set("TIPOIVA", budgetLine);
        line.set("UNISERVIDO", ZERO);
        line.set("UNIANULADO", ZERO);
        line.set("OBSERV", budgetLine);
        line.set("OBSINT", budgetLine);
        orderLineWriter.prepareInsert();
    }

    /**
     * Arguments are the value for ANYO, series, number (null for a new note), date and selected
     * keys. The series settings are read before the budget is loaded.
     */
    private void convertToSalesDelivery(Iterator r) throws SQLException {
        Integer customerId = (Integer) r.next();
        String series = (String) r.next();
        Integer deliveryNumber = (Integer) r.next();
        XDate deliveryDate = (XDate) r.next();

        XArray selectedLines = (XArray) r.next();
        assert !r.hasNext();

        Boolean billable = null;
        Integer warehouse;
        boolean exempt;
        // The join reads the series row, the EXENTO flag of its VAT group and sales parameters row
        // 1. NOFACTURAR is copied unchanged into the new header.
        try (PreparedStatement stat2 = prepareStatement2("SELECT ALMACEN,NOFACTURAR,S.EXENTO,P.ALMACEN FROM VENSERIES,IVASREP S,PARVENTAS P WHERE CODIGO=? AND IVASERIE=S.CODIGO AND 1=P.CODIGO")) {
            stat2.setObject(1, series);

            ResultSet result = stat2.executeQuery();
            result.next();
            warehouse = warehouseOf(result);
            billable = (Boolean) result.getObject("NOFACTURAR");
            exempt = result.getBoolean("S.EXENTO");
        }
        ResultSet budget = loadBudget();
        // Lines carry the budget's CLIENTE, which does not depend on the first argument.
        Integer customerCode = (Integer) budget.getObject("CLIENTE");
        if (deliveryNumber == null) // nuevo documento
            deliveryNumber = insertSalesDelivery(budget, customerId, series, deliveryDate, billable);

        if (selectedLines.isEmpty()) { // todos los artículos
            for (ResultSet line = queryBudgetLines(false); line.next();)
                insertSalesDeliveryLine(line, null, customerId, series, deliveryNumber, deliveryDate, customerCode, warehouse, exempt);

        } else {
            for (Object id : selectedLines) { // línea seleccionada
                ResultSet line = queryLineByKey(id);
                line.next();
                insertSalesDeliveryLine(line, lineSeriesOf(id), customerId, series, deliveryNumber, deliveryDate, customerCode, warehouse, exempt);
            }
        }

        budgetRow.set("ANYO", customerId);
        budgetRow.set("SERIE", series);
        budgetRow.set("NUMERO", deliveryNumber);
        markBudgetClosed(budget);
        changed = true;
    }

    /**
     * Writes the sales delivery header through insert after lockHeader. Packages start at 0,
     * weight and total at zero and IMPRIMIR at false; commissions follow the sales order rules.
     */
    private Integer insertSalesDelivery(ResultSet budget, Integer customerId, String series, XDate deliveryDate, Boolean billable) throws SQLException {
        Integer customer = (Integer) budget.getObject("CLIENTE");
        BigDecimal commission = budget.getBigDecimal("J.COMISIONJ");
        if (salesDeliveryWriter == null) {
            salesDeliveryWriter = new DeliveryNote();
            salesDeliveryWriter.setOwner(this);
        }
        // Called on every header insert, before newRow.
        salesDeliveryWriter.lockHeader();
        SQLRow header = salesDeliveryWriter.newRow();
        header.set("ANYO", customerId);
        header.set("SERIE", series);
        header.setNull("NUMERO");

        header.set("CLIENTE", customer);
        header.set("FECHA", deliveryDate);
        header.set("PROYECTO", budget);
        header.set("REFERENCIA", budget);
        header.set("FORMAPAGO", budget);
        header.set("DTOCOM", budget);
        header.set("DTOESP", budget);
        header.set("DTOPPAG", budget);
        header.set("TARIFA", budget);
        header.set("DESCUENTO", budget);
        header.set("TARIFACLI", budget);
        header.set("CAMBIO", budget);
        header.set("TOTALBARAN", ZERO);
        header.set("PORTES", budget);
        header.set("EMBALAJES", budget);
        header.set("NOFACTURAR", billable);
        header.set("BULTOS", 0);
        header.set("PESO", ZERO);
        header.set("REPRESENTANTE", budget);
        header.set("COMISION", budget);
        header.set("JEFEZONA", budget, "R.JEFEZONA");
        header.set("COMISIONJ", (commission == null) ? ZERO : commission);
        header.set("PRESANYO", budgetYear);
        header.set("PRESSERIE", budgetSeries);
        header.set("PRESNUMERO", budgetNumber);
        header.set("IMPRIMIR", false);
        header.set("OBSERV", budget);
        salesDeliveryWriter.insert();
        return header.getInteger("NUMERO");
    }

    /**
     * Cost example: COSTEBRUTO 12.50 and COSTEFIJO 1.50 give PCOSTE 14.00, and if either is null
     * PCOSTE is null. An exempt series writes a null TIPOIVA.
     */
    private void insertSalesDeliveryLine(ResultSet budgetLine, String lineSeries, Integer customerId, String series, Integer deliveryNumber, XDate deliveryDate, Integer customerCode, Integer warehouse, boolean exempt) throws SQLException {
        if (salesDeliveryLineWriter == null) {
            salesDeliveryLineWriter = new DeliveryNoteLine();
            salesDeliveryLineWriter.setOwner(this);
        }
        salesDeliveryLineWriter.lockLines();
        checkSeries(budgetLine, lineSeries);
        BigDecimal fixedCost;
        BigDecimal totalCost = budgetLine.getBigDecimal("A.COSTEBRUTO");
        // fixedCost is read only when totalCost is not null, because the || operator
        // short-circuits.
        if (totalCost == null || (fixedCost = budgetLine.getBigDecimal("A.COSTEFIJO")) == null) {
            totalCost = null;
        } else
            totalCost = totalCost.add(fixedCost);

        SQLRow line = salesDeliveryLineWriter.newRow();
        line.set("ANYO", customerId);
        line.set("SERIE", series);
        line.set("NUMERO", deliveryNumber);
        line.setNull("LINEA");

        line.set("CLIENTE", customerCode);
        line.set("FECHA", deliveryDate);
        line.set("ARTICULO", budgetLine);
        line.set("ARTSERIE", lineSeries);
        line.set("NOMBRE", budgetLine);
        line.set("ALMACEN", warehouse);
        line.set("UNIDADES", budgetLine);
        line.set("CAJAS", budgetLine);
        line.set("PRECIO", budgetLine);
        line.set("DESCUENTO", budgetLine);
        line.set("DTO1", budgetLine);
        line.set("DTO2", budgetLine);
        line.set("DTO3", budgetLine);
        line.set("PCOSTE", totalCost);
        line.set("TIPOIVA", exempt ? null : budgetLine.getObject("TIPOIVA"));
        // An INVISIBLE line becomes line type I; every other line becomes N.
        line.set("TIPOLIN", budgetLine.getBoolean("INVISIBLE") ? "I" : "N");
        line.set("CANON", budgetLine);
        // Commissions come from the article columns A.COMISION and A.COMISIONJ of the line query.
        line.set("COMISION", budgetLine, "A.COMISION");
        line.set("COMISIONJ", budgetLine, "A.COMISIONJ");
        line.set("OBSERV", budgetLine);
        salesDeliveryLineWriter.insertLine();
    }

    /**
     * Jobs use DEPARTAMENTO where other documents use SERIE. The header is written before the
     * department lookup, and a labour line is added only when the job is new.
     */
    private void convertToJobs(Iterator r) throws SQLException {
        Integer customerId = (Integer) r.next();
        String series = (String) r.next();
        Integer workNumber = (Integer) r.next();
        XDate workDate = (XDate) r.next();
        XArray selectedLines = (XArray) r.next();
        assert !r.hasNext();

        ResultSet budget = loadBudget();
        Integer customerCode = (Integer) budget.getObject("CLIENTE");
        BigDecimal laborPrice = budget.getBigDecimal("TOTALMOB");
        boolean newJob = (workNumber == null);
        if (newJob)
            workNumber = insertJob(budget, customerId, series, workDate, customerCode);

        Integer warehouse;
        boolean exempt;
        // Same lookup as for sales delivery, but on DEPARTAMENTOS and without the billing flag;
        // warehouseOf again falls back to the parameters warehouse.
        try (PreparedStatement stat2 = prepareStatement2("SELECT ALMACEN,S.EXENTO,P.ALMACEN FROM DEPARTAMENTOS,IVASREP S,PARVENTAS P WHERE CODIGO=? AND IVASERIE=S.CODIGO AND 1=P.CODIGO")) {
            stat2.setObject(1, series);
            ResultSet result = stat2.executeQuery();
            result.next();
            warehouse = warehouseOf(result);
            exempt = result.getBoolean("S.EXENTO");
        }
        if (selectedLines.isEmpty()) { // todos los artículos
            for (ResultSet line = queryBudgetLines(false); line.next();)
                insertJobLine(line, null, customerId, series, workNumber, workDate, customerCode, warehouse, exempt);

        } else {
            for (Object id : selectedLines) { // línea seleccionada
                ResultSet line = queryLineByKey(id);
                line.next();
                insertJobLine(line, lineSeriesOf(id), customerId, series, workNumber, workDate, customerCode, warehouse, exempt);
            }
        }

        if (newJob) {
            // Example: TOTALMOB 150.00 adds one line of 1 unit at 150.00. A zero or negative total
            // adds none, and adding lines to an existing job never adds one.
            if (laborPrice.signum() > 0) {
                insertLaborLine(customerId, series, workNumber, workDate, laborPrice, customerCode, warehouse, exempt);
            }
        }

        budgetRow.set("ANYO", customerId);
        // The job key goes into DEPARTAMENTO, so SERIE stays null after close.
        budgetRow.set("DEPARTAMENTO", series);
        budgetRow.set("NUMERO", workNumber);
        markBudgetClosed(budget);
        changed = true;
    }

    /**
     * Writes a new job header with SITUACION "0" and material and labour totals at zero. Other
     * terms come from the budget, and the number is read back after saveRow.
     */
    private Integer insertJob(ResultSet budget, Integer customerId, String series, XDate workDate, Integer customerCode) throws SQLException {
        BigDecimal commissionS = budget.getBigDecimal("J.COMISIONJ");
        if (jobWriter == null) {
            jobWriter = new WorkHeaderTable();
            jobWriter.setOwner(this);
        }
        // open is called before every header, just as the line writers are reloaded before every
        // line.
        jobWriter.open();

        SQLRow header = jobWriter.newRow();
        header.set("ANYO", customerId);
        header.set("DEPARTAMENTO", series);
        header.setNull("NUMERO");

        header.set("FECHA", workDate);
        header.set("CLIENTE", customerCode);
        header.set("SITUACION", "0");
        header.set("PROYECTO", budget);
        header.set("REFERENCIA", budget);
        header.set("FORMAPAGO", budget);
        header.set("DTOCOM", budget);
        header.set("DTOESP", budget);
        header.set("DTOPPAG", budget);
        header.set("TARIFA", budget);
        header.set("DESCUENTO", budget);
        header.set("TARIFACLI", budget);
        header.set("CAMBIO", budget);
        header.set("TOTALMAT", ZERO);
        header.set("TOTALMOB", ZERO);
        header.set("REPRESENTANTE", budget);
        header.set("COMISION", budget);
        header.set("JEFEZONA", budget, "R.JEFEZONA");
        header.set("COMISIONJ", (commissionS == null) ? ZERO : commissionS);
        header.set("PRESANYO", budgetYear);
        header.set("PRESSERIE", budgetSeries);
        header.set("PRESNUMERO", budgetNumber);
        header.set("OBSERV", budget);
        jobWriter.saveRow();
        return header.getInteger("NUMERO");
    }

    /**
     * Protected, so subclasses can override it. Cost and VAT follow the sales delivery rules, but
     * DTO1 to DTO3 and the commissions are not copied, and INVISIBLE is kept as a column of its
     * own.
     */
    protected void insertJobLine(ResultSet budgetLine, String lineSeries, Integer customerId, String series, Integer workNumber, XDate workDate, Integer customerCode, Integer warehouse, boolean exempt) throws SQLException {
        if (jobLineWriter == null) {
            jobLineWriter = new WorkMaterialTable();
            jobLineWriter.setOwner(this);
        }
        jobLineWriter.loadMaterialLines();
        checkSeries(budgetLine, lineSeries);
        BigDecimal fixedCost;
        BigDecimal totalCost = budgetLine.getBigDecimal("A.COSTEBRUTO");
        if (totalCost == null || (fixedCost = budgetLine.getBigDecimal("A.COSTEFIJO")) == null) {
            totalCost = null;
        } else
            totalCost = totalCost.add(fixedCost);

        SQLRow line = jobLineWriter.newRow();
        line.set("ANYO", customerId);
        line.set("DEPARTAMENTO", series);
        line.set("NUMERO", workNumber);
        line.setNull("LINEA");

        line.set("CLIENTE", customerCode);
        line.set("FECHA", workDate);
        line.set("ARTICULO", budgetLine);
        line.set("ARTSERIE", lineSeries);
        line.set("NOMBRE", budgetLine);
        line.set("ALMACEN", warehouse);
        line.set("UNIDADES", budgetLine);
        line.set("CAJAS", budgetLine);
        line.set("PRECIO", budgetLine);
        line.set("DESCUENTO", budgetLine);
        line.set("PCOSTE", totalCost);
        line.set("TIPOIVA", exempt ? null : budgetLine.getObject("TIPOIVA"));
        line.set("CANON", budgetLine);
        line.set("INVISIBLE", budgetLine);
        line.set("OBSERV", budgetLine);
        jobLineWriter.insert();
    }

    /** Inserta la línea de mano de obra del trabajo. */
    protected void insertLaborLine(Integer customerId, String series, Integer workNumber, XDate workDate, BigDecimal laborPrice, Integer customerCode, Integer warehouse, boolean exempt) throws SQLException {
        // Needed when the loop above wrote no material line and so never created the writer.
        if (jobLineWriter == null) {
            jobLineWriter = new WorkMaterialTable();
            jobLineWriter.setOwner(this);
        }
        jobLineWriter.loadMaterialLines();

        SQLRow line = jobLineWriter.newRow();
        line.set("ANYO", customerId);
        line.set("DEPARTAMENTO", series);
        line.set("NUMERO", workNumber);
        line.setNull("LINEA");

        line.set("CLIENTE", customerCode);
        line.set("FECHA", workDate);
        // The labour line has no article or series. Its VAT type is the PARGEST default unless the
        // department is exempt.
        line.set("NOMBRE", "Mano de obra");
        line.set("ALMACEN", warehouse);
        line.set("UNIDADES", ONE);
        line.set("CAJAS", 0);
        line.set("PRECIO", laborPrice);
        line.set("DESCUENTO", ZERO);
        line.set("PCOSTE", ZERO);
        line.set("TIPOIVA", exempt ? null : defaultVatType());
        line.set("INVISIBLE", false);
        jobLineWriter.insert();
    }

    /**
     * Arguments are the value for ANYO, the number (null for a new transfer), date, source and
     * destination warehouses, and selected keys. Transfer lines carry only article, series,
     * warehouses, units and boxes.
     */
    private void convertToTransfers(Iterator r) throws SQLException {
        Integer customerId = (Integer) r.next();
        Integer transferNumber = (Integer) r.next();
        XDate transferDate = (XDate) r.next();
        Integer sourceWarehouse = (Integer) r.next();
        Integer destWarehouse = (Integer) r.next();
        XArray selectedLines = (XArray) r.next();
        assert !r.hasNext();

        ResultSet budget = loadBudget();
        if (transferNumber == null) // nuevo documento
            transferNumber = insertTransfer(budget, customerId, transferDate, sourceWarehouse, destWarehouse);

        if (selectedLines.isEmpty()) { // todos los artículos
            for (ResultSet line = queryBudgetLines(false); line.next();)
                insertTransferLine(line, null, customerId, transferNumber, transferDate, sourceWarehouse, destWarehouse);

        } else {
            for (Object id : selectedLines) { // línea seleccionada
                ResultSet line = queryLineByKey(id);
                line.next();
                insertTransferLine(line, lineSeriesOf(id), customerId, transferNumber, transferDate, sourceWarehouse, destWarehouse);
            }
        }

        // Transfers have no series, so SERIE stays null in the result row.
        budgetRow.set("ANYO", customerId);
        budgetRow.set("NUMERO", transferNumber);
        markBudgetClosed(budget);
        changed = true;
    }

    /**
     * Writes a header with ALMSAL as the source and ALMENT as the destination, linked to the
     * budget through PRESANYO, PRESSERIE and PRESNUMERO.
     */
    private Integer insertTransfer(ResultSet budget, Integer customerId, XDate transferDate, Integer sourceWarehouse, Integer destWarehouse) throws SQLException {
        if (transferWriter == null) {
            transferWriter = new TransferHeader();
            transferWriter.setOwner(this);
        }
        transferWriter.open();

        SQLRow header = transferWriter.newRow();
        header.set("ANYO", customerId);
        header.setNull("NUMERO");

        header.set("FECHA", transferDate);
        header.set("ALMSAL", sourceWarehouse);
        header.set("ALMENT", destWarehouse);
        header.set("PRESANYO", budgetYear);
        header.set("PRESSERIE", budgetSeries);
        header.set("PRESNUMERO", budgetNumber);
        header.set("OBSERV", budget);
        transferWriter.saveRow();
        return header.getInteger("NUMERO");
    }

    private void insertTransferLine(ResultSet budgetLine, String lineSeries, Integer customerId, Integer transferNumber, XDate transferDate, Integer sourceWarehouse, Integer destWarehouse) throws SQLException {
        if (transferLineWriter == null) {
            transferLineWriter = new TransferLines2();
            transferLineWriter.setOwner(this);
        }
        // open is called before each line, as the other writers are.
        transferLineWriter.open();
        checkSeries(budgetLine, lineSeries);

        SQLRow line = transferLineWriter.newRow();
        line.set("ANYO", customerId);
        line.set("NUMERO", transferNumber);
        line.setNull("LINEA");

        line.set("FECHA", transferDate);
        line.set("ARTICULO", budgetLine);
        line.set("ARTSERIE", lineSeries);
        line.set("ALMSAL", sourceWarehouse);
        line.set("ALMENT", destWarehouse);
        line.set("UNIDADES", budgetLine);
        line.set("CAJAS", budgetLine);
        transferLineWriter.insert();
    }

    /**
     * Copies the current budget header and all its lines under a new key. The locals budgetYear
     * and budgetNumber shadow the fields: the this. forms name the source budget, and the bare
     * names name the copy.
     */
    private void duplicateBudget(Iterator r) throws SQLException {
        String series = (String) r.next();
        XDate budgetDate = XDate.get(r.next());
        // ANYO of the copy is whatever nextBudgetNumber derives from the date.
        Integer budgetYear = nextBudgetNumber(budgetDate);
        assert !r.hasNext();

        if (budgetCopyWriter == null) {
            budgetCopyWriter = new QuoteCurrencyEditor();
            budgetCopyWriter.setOwner(this);
        }
        budgetCopyWriter.load();
        // The row comes from newRow after seek on the source budget. Only NUMERO, ANYO, SERIE,
        // FECHA, TOTAL and SITUACION are set here.
        budgetCopyWriter.seek(this.budgetYear, budgetSeries, this.budgetNumber);

        SQLRow header = budgetCopyWriter.newRow();
        header.setNull("NUMERO");
        header.set("ANYO", budgetYear);
        header.set("SERIE", series);
        header.set("FECHA", budgetDate);
        header.set("TOTAL", ZERO);
        header.set("SITUACION", "0");
        budgetCopyWriter.saveRow();
        Integer budgetNumber = header.getInteger("NUMERO");

        if (lineCopyWriter == null) {
            lineCopyWriter = new QuoteLineEditor();
            lineCopyWriter.setOwner(this);
        }
        lineCopyWriter.load();
        // One row object is reused for every line: each pass fills it from the source line and
        // then sets the new key. Unlike copyLines, LINEA is not cleared here.
        SQLRow line = lineCopyWriter.newRow();

        // The fields still hold the source key, so this call reads the source budget's lines.
        for (ResultSet source = queryBudgetLines(false); source.next();) {
            line.set(source);
            line.set("ANYO", budgetYear);
            line.set("SERIE", series);
            line.set("NUMERO", budgetNumber);
            lineCopyWriter.saveRow();
        }

        budgetRow.set("ANYO", budgetYear);
        budgetRow.set("SERIE", series);
        budgetRow.set("NUMERO", budgetNumber);
        changed = true;
    }

    /**
     * Reads TIPOIVA from PARGEST row 1, the VAT type used for labour lines.
     */
    protected Integer defaultVatType() throws SQLException {
        try (Statement stat = createStatement2()) {
            ResultSet result = stat.executeQuery("SELECT TIPOIVA FROM PARGEST WHERE CODIGO=1");
            result.next();
            return (Integer) result.getObject("TIPOIVA");
        }
    }

    /**
     * Loads the current budget header with its cursor on the first row.
     */
    private ResultSet loadBudget() throws SQLException {
        return queryBudget(budgetYear, budgetSeries, budgetNumber);
    }

    /**
     * Joins the budget to its representative R and to R's zone head J, so R.JEFEZONA and
     * J.COMISIONJ are available to the header writers. Because these are inner joins, a budget
     * with no matching representative or zone head yields no row.
     */
    private ResultSet queryBudget(Integer byear, String series, Integer bnumber) throws SQLException {
        if (budgetQuery == null)
            budgetQuery = prepareStatement2("SELECT EXCLUSIVE CLIENTE,SITUACION,FECHAPRES,FECHAFIN,PROYECTO,REFERENCIA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TARIFA,DESCUENTO,TARIFACLI,PORTES,EMBALAJES,REPRESENTANTE,COMISION,R.JEFEZONA,J.COMISIONJ,CAMBIO,TOTALMOB,TOTAL,OBSERV,OBSINT FROM PRESUPUESTOS,REPRESENTANTES R,REPRESENTANTES J WHERE ANYO=? AND SERIE=? AND NUMERO=? AND REPRESENTANTE=R.CODIGO AND R.JEFEZONA=J.CODIGO");

        int column = 1;
        budgetQuery.setObject(column++, byear);
        budgetQuery.setObject(column++, series);
        budgetQuery.setObject(column++, bnumber);

        ResultSet result = budgetQuery.executeQuery();
        result.next();
        return result;
    }

    /**
     * positiveQuantities matters only for the call that first prepares the shared statement.
     */
    private ResultSet queryBudgetLines(boolean positiveQuantities) throws SQLException {
        return queryLines(budgetYear, budgetSeries, budgetNumber, null, positiveQuantities);
    }

    /**
     * Reads the lines of any budget, not just the current one; copyLines uses it for the source
     * budget.
     */
    private ResultSet queryBudgetLinesOf(Integer budgetYear, String series, Integer number) throws SQLException {
        return queryLines(budgetYear, series, number, null, false);
    }

    /**
     * Builds the SQL once. With a line number, it filters on all four key columns; without one, it
     * orders by the key and puts year, series and number in the trailing INDEX clause. In both
     * shapes the first three placeholders are year, series and number, so the binding order is the
     * same.
     */
    private ResultSet queryLines(Integer order, String series, Integer number, Integer line, boolean positiveQuantities) throws SQLException {
        if (budgetLinesQuery == null) {
            StringBuilder text = new StringBuilder();
            text.append("SELECT ANYO,SERIE,NUMERO,LINEA,");
            text.append("ARTICULO,NOMBRE,A.SERTIP,");
            text.append("A.COSTEBRUTO,A.COSTEFIJO,A.COMISION,A.COMISIONJ,");
            text.append("UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,");
            text.append("TIPOIVA,CANON,INVISIBLE,OBSERV,OBSINT ");
            text.append("FROM PRESUPLIN,ARTICULOS A WHERE ");
            if (line != null)
                text.append("ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=? AND ");
            text.append("ARTICULO=A.CODIGO AND NULL=CANON ");
            if (positiveQuantities)
                text.append("AND UNIDADES>=0 ");
            if (line == null)
                text.append("ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
            budgetLinesQuery = prepareStatement2(text.toString());
        }

        int column = 1;
        budgetLinesQuery.setObject(column++, order);
        budgetLinesQuery.setObject(column++, series);
        budgetLinesQuery.setObject(column++, number);
        if (line != null) {
            budgetLinesQuery.setObject(column++, line);
        }
        return budgetLinesQuery.executeQuery();
    }

    // La clave es el número de línea o un texto "línea:serie"
    private ResultSet queryLineByKey(Object key) throws SQLException {
        if (!(key instanceof Integer)) {
            String text = (String) key;
            int colon = text.indexOf(':');
            assert colon != -1;
            key = Integer.parseInt(text.substring(0, colon));
        }
        return queryLines(budgetYear, budgetSeries, budgetNumber, (Integer) key, false);
    }

    /**
     * Returns the text after the first colon, so "7:AB" gives "AB". An Integer key returns null,
     * which checkSeries treats as no series given.
     */
    private String lineSeriesOf(Object key) {
        if (key instanceof Integer)
            return null;
        String text = (String) key;
        int colon = text.indexOf(':');
        assert colon != -1;
        return text.substring(colon + 1);
    }

    /**
     * Rejects a line whose article has a non-null A.SERTIP when no series was supplied. A series
     * supplied for an article without A.SERTIP is accepted.
     */
    private void checkSeries(ResultSet budgetLine, String lineSeries) throws SQLException {
        if (lineSeries == null && budgetLine.getObject("A.SERTIP") != null)
            throw new SQLException("El artículo " + budgetLine.getString("ARTICULO") + " tiene control por series.\nEs necesario indicar su serie.");
    }

    /**
     * Reprices every budget line that has an article, using priceLine of kind C with the budget's
     * customer and exchange rate, and writes the result through update. Lines without an article
     * are skipped. The action takes no arguments beyond the budget key and leaves nextRow empty.
     */
    private void updatePrices(Iterator r) throws SQLException {
        assert !r.hasNext();
        ResultSet budget = loadBudget();
        ResultSet line = queryBudgetLines(false);

        Integer customerCode = (Integer) budget.getObject("CLIENTE");
        BigDecimal exchangeRate = budget.getBigDecimal("CAMBIO");

        openLineManager();

        // in and out are both filled from the stored line; only out then receives the new PRECIO
        // before update.
        SQLRow in = lineCopyWriter.previousRow();
        SQLRow out = lineCopyWriter.newRow();
        while (line.next()) {
            String article = line.getString("ARTICULO");
            if (article != null) {
                SQLRow price = priceLine(article, "C", customerCode, exchangeRate);
                in.set(line);
                out.set(line);
                out.set("PRECIO", price);
                lineCopyWriter.update();
            }
        }
    }

    /**
     * Looks up pricing for an article. Kind P with a supplier code is used for purchases, and kind
     * C with the budget customer for repricing; callers read PRECIO, discounts and TIPOIVA from
     * the returned row.
     */
    private SQLRow priceLine(String article, String kind, Integer customerCode, BigDecimal exchangeRate) throws SQLException {
        if (linePricer == null) {
            linePricer = new ArticleRowLoader();
            linePricer.copyFrom(this);
        }
        return linePricer.findArticle(article, kind, customerCode, exchangeRate);
    }

    /**
     * Appends another budget's lines to the current one, converting each price: new price = price
     * × source CAMBIO ÷ current CAMBIO, rounded half up to 4 decimals. Example: a price of 10 at a
     * source rate of 1.2, copied into a budget at 1.5, gives 12 ÷ 1.5 = 8.0000.
     */
    private void copyLines(Iterator r) throws SQLException {
        Integer orderYear = (Integer) r.next();
        String series = (String) r.next();
        Integer orderNumber = (Integer) r.next();
        assert !r.hasNext();

        // Copying a budget onto itself is refused with an SQLException.
        if (!budgetYear.equals(orderYear) || !budgetSeries.equals(series) || !budgetNumber.equals(orderNumber)) {
            BigDecimal exchangeRate = loadBudget().getBigDecimal("CAMBIO");
            ResultSet budget = queryBudget(orderYear, series, orderNumber);
            BigDecimal sourceRate = budget.getBigDecimal("CAMBIO");
            ResultSet line = queryBudgetLinesOf(orderYear, series, orderNumber);

            openLineManager();
            SQLRow out = lineCopyWriter.newRow();
            while (line.next()) {
                BigDecimal infoLinePrice = line.getBigDecimal("PRECIO");
                BigDecimal salesLinePrice = infoLinePrice.multiply(sourceRate);
                salesLinePrice = salesLinePrice.divide(exchangeRate, 4, RoundingMode.HALF_UP);

                out.set(line);
                out.set("ANYO", budgetYear);
                out.set("SERIE", budgetSeries);
                out.set("NUMERO", budgetNumber);
                // LINEA is set to null so the source budget's LINEA values are not reused under
                // the current key.
                out.setNull("LINEA");
                out.set("PRECIO", salesLinePrice);
                lineCopyWriter.saveRow();
            }
        } else
            throw new SQLException("No se puede copiar líneas sobre sí mismo.");
    }

    /**
     * Example: ALMACEN null and P.ALMACEN 3 give 3. A non-null series or department warehouse
     * always takes priority.
     */
    private Integer warehouseOf(ResultSet result) throws SQLException {
        Integer warehouse = (Integer) result.getObject("ALMACEN");
        return (warehouse == null) ? (Integer) result.getObject("P.ALMACEN") : warehouse;
    }

    /**
     * Creates the line editor once and calls load on every use.
     */
    private void openLineManager() throws SQLException {
        if (lineCopyWriter == null) {
            lineCopyWriter = new QuoteLineEditor();
            lineCopyWriter.setOwner(this);
        }
        lineCopyWriter.load();
    }

    /**
     * Changes only a budget whose SITUACION is neither 2 nor 3: it is set to 2, a null FECHAPRES
     * or FECHAFIN is filled with today, and existing dates are kept. The update targets the budget
     * key in the fields; the row passed in only supplies the current values. An update that
     * matches no row raises SQLException.
     */
    private void markBudgetClosed(ResultSet budget) throws SQLException {
        String situation = budget.getString("SITUACION");
        if (!"2".equals(situation) && !"3".equals(situation)) {
            XDate orderDate = (XDate) budget.getObject("FECHAPRES");
            XDate endDate = (XDate) budget.getObject("FECHAFIN");
            if (budgetStatusUpdate == null)
                budgetStatusUpdate = prepareStatement2("UPDATE PRESUPUESTOS SET SITUACION=?,FECHAPRES=?,FECHAFIN=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");

            int column = 1;
            budgetStatusUpdate.setObject(column++, "2");
            budgetStatusUpdate.setObject(column++, (orderDate == null) ? new XDate() : orderDate);
            budgetStatusUpdate.setObject(column++, (endDate == null) ? new XDate() : endDate);
            budgetStatusUpdate.setObject(column++, budgetYear);
            budgetStatusUpdate.setObject(column++, budgetSeries);
            budgetStatusUpdate.setObject(column++, budgetNumber);
            if (budgetStatusUpdate.executeUpdate() == 0)
                throw new SQLException();
        }
    }

    /**
     * Returns numberSequencer.yearOf for the date; duplicateBudget stores it as ANYO of the copy.
     */
    private Integer nextBudgetNumber(XDate budgetDate) throws SQLException {
        if (numberSequencer == null) {
            numberSequencer = new NumberSequencer();
            numberSequencer.copyFrom(this);
        }
        return numberSequencer.yearOf(budgetDate);
    }

    /**
     * Returns budgetRow once after a handler sets changed, and null on every other call. The flag
     * is cleared before returning, so a second call gets null.
     */
    @Override
    public SQLRow nextRow() {
        boolean changed = this.changed;
        this.changed = false;
        return changed ? budgetRow : null;
    }

    /**
     * Clears the result state and releases the cached statements, setting them to null so they are
     * prepared again. The helper fields are passed to closeResource but not set to null, so later
     * calls reuse the same objects.
     */
    @Override
    public void close() throws SQLException {
        changed = false;
        budgetRow.setNulls();
        closeResource(budgetQuery); budgetQuery = null;
        closeResource(budgetStatusUpdate); budgetStatusUpdate = null;
        closeResource(budgetLinesQuery); budgetLinesQuery = null;
        closeResource(supplierTermsQuery); supplierTermsQuery = null;
        closeResource(customerOrderWriter);
        closeResource(orderWriter);
        closeResource(orderLineWriter);
        closeResource(deliveryWriter);
        closeResource(deliveryLineWriter);
        closeResource(salesDeliveryWriter);
        closeResource(salesDeliveryLineWriter);
        closeResource(jobWriter);
        closeResource(jobLineWriter);
        closeResource(transferWriter);
        closeResource(transferLineWriter);
        closeResource(budgetCopyWriter);
        closeResource(lineCopyWriter);
        closeResource(linePricer);
        closeResource(exchangeRateCalculator);
        closeResource(numberSequencer);
    }
}
