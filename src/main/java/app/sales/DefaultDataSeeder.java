/*
 * Seeds a freshly created sales-management database with one working default setup. It first lets
 * the base DataSeeder run each seeding stage, then adds its own rows through JDBC. seedData writes
 * parameter records and the default customer, supplier and creditor types. seedTables adds series,
 * a family, an article, customer 1 and a cash register, and finishes by updating the parameter
 * rows that seedData inserted. Most rows are built as LinkedHashMaps and handed to the inherited
 * insertRecord. Rows point at each other through shared codes such as warehouse 1, series "V" and
 * "T", and format 1, so changing a code in one place means changing every row that names it.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;

/**
 * Extends base DataSeeder with the default management configuration.
 * Seeds common parameters, series, family, article, warehouse,
 * cash register and print formats.
 */
public class DefaultDataSeeder extends DataSeeder {

    /**
     * Supplies the path string that the base seeder asks subclasses for; this class does nothing
     * else with it.
     */
    @Override
    protected String getScriptPath() {
        return "/apl/gest/prog/secuencia.txt";
    }

    @Override
    protected void seedData(Connection connection) throws SQLException {
        // The base seeding runs first, so the rows below are added after whatever the parent class
        // writes at this stage.
        super.seedData(connection);

        showProgress("Parámetros de gestión...");

        // One Statement is shared by every fixed-value insert in this block, and
        // try-with-resources closes it after the ACREEDOREST row. The warehouse goes in first, so
        // warehouse code 1 exists before the PARCOMPRAS and PARVENTAS rows, which name ALMACEN 1,
        // are written.
        try (Statement stmt = connection.createStatement()) {
            // ALMACENES - Warehouse
            insertWarehouse(stmt);

            // AJUSTIPOS - Adjustment types
            stmt.executeUpdate(
                "INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES (1,'Actualización de Stocks')");

            // PARGEST - Common parameters
            stmt.executeUpdate("INSERT INTO PARGEST (CODIGO,TIPOIVA,ESCALAC,ESCALAV,"
                + "ESCALAU,MEDIDAW,BUSCODART)"
                + " VALUES (1,1,4,2,0,3,FALSE)");

            // Parámetros para compras
            stmt.executeUpdate("INSERT INTO PARCOMPRAS (CODIGO,ALMACEN,APCOSTES,"
                + "APVENTAS,APCONFIRM,VENCONFIRM,DESCONFIRM,IVAPORTES,IVAEMBAL,"
                + "MAILTRUST,MAILPASS)"
                + " VALUES (1,1,TRUE,TRUE,TRUE,TRUE,TRUE,1,1,TRUE,NULL)");

            // Parámetros para ventas
            stmt.executeUpdate("INSERT INTO PARVENTAS (CODIGO,ALMACEN,VENCONFIRM,"
                + "IVAPORTES,IVAEMBAL,COMISPPAG,CTOSFACTXT,MAILSECUR,MAILTRUST,MENUWEB,TBAI)"
                + " VALUES (1,1,TRUE,1,1,FALSE,'Periodo de facturación','T',TRUE,FALSE,FALSE)");

            // Parámetros para pdv
            stmt.executeUpdate("INSERT INTO PARTPV (CODIGO,CONEFECTIVO,CONTARJETA,"
                + "CONVARIOS,CONCIERRE)"
                + " VALUES (1,27,28,29,30)");

            // Parámetros para trabajos
            stmt.executeUpdate("INSERT INTO PARTRAB (CODIGO,SABADOFEST)"
                + " VALUES (1,true)");

            // Primer cliente
            stmt.executeUpdate("INSERT INTO CLIENTEST (CODIGO,NOMBRE,IVA,REQUIV,FORMAPAGO,TARIFA,"
                + "ALBVALOR,ALBAGRUP,ALBDESGL,FARTDESGL,FARTAGRUP,DTOCOM,DTOESP,DTOPPAG,PGASFIN)"
                + " VALUES (1,'Cliente por Defecto',TRUE,FALSE,1,1,TRUE,TRUE,TRUE,TRUE,FALSE,0,0,0,0)");

            // Primer proveedor
            stmt.executeUpdate("INSERT INTO PROVEEDOREST (CODIGO,NOMBRE,IVA,FORMAPAGO,"
                + "DTOCOM,DTOESP,DTOPPAG,PGASFIN)"
                + " VALUES (1,'Proveedor por Defecto',TRUE,1,0,0,0,0)");

            // Primer acreedor
            stmt.executeUpdate("INSERT INTO ACREEDOREST (CODIGO,NOMBRE,IVA,FORMAPAGO)"
                + " VALUES (1,'Acreedor por Defecto',TRUE,1)");
        }

        // PARCYP - Collection and payment parameters, read when a point-of-sale register closes
        LinkedHashMap cyp = new LinkedHashMap();
        // Only CODIGO is supplied for the PARCYP row; every other column is left out of the map.
        cyp.put("CODIGO", 1);
        // Runs outside the Statement block above, through the same insertRecord helper the
        // map-built rows use.
        insertRecord(connection, "PARCYP", cyp);

        // TPORTES - Transport types
        try (PreparedStatement pstmt = connection.prepareStatement(
            "INSERT INTO TPORTES (CODIGO,NOMBRE) VALUES (?,?)")) {
            // The array order fixes the codes: position i is stored as code i + 1, so "Pagados" is
            // 1, "Debidos" is 2 and "Cargados en Factura" is 3. Reordering the array renumbers the
            // transport types.
            String[] tportes = {"Pagados", "Debidos", "Cargados en Factura"};
            for (int i = 0; i < tportes.length; i++) {
                // Each call reuses the one PreparedStatement with a new code and name; the
                // statement is closed once after the loop.
                insertCarrier(pstmt, Integer.valueOf(i + 1), tportes[i]);
            }
        }
    }

    /**
     * Inserts warehouse record. Override in subclasses to change it.
     */
    protected void insertWarehouse(Statement stmt) throws SQLException {
        // The Statement is the shared one from seedData. An override must not close it, because
        // later inserts in that block still use it. An override should also keep code 1, since
        // other rows in this class refer to warehouse 1.
        stmt.executeUpdate(
            "INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (1,'Almacén Principal')");
    }

    @Override
    protected void seedTables(Connection connection) throws SQLException {
        // Base tables are seeded first, then this class's rows in dependency order.
        super.seedTables(connection);

        insertPedidosSeries(connection);
        insertSalesSeries(connection);
        // The family goes in before the article because the article's FAMILIA value "1" names this
        // family's code.
        insertFamilies(connection);
        insertArticles(connection);
        insertClients(connection);
        insertCashRegisters(connection);
        // Runs last because it updates the PARCOMPRAS and PARVENTAS rows from seedData and sets
        // VENSERIE to "V", the sales series inserted a few steps earlier.
        updateConfirmFlags(connection);
    }

    @Override
    protected void seedPrintFormats(Connection connection) throws SQLException {
        super.seedPrintFormats(connection);

        // Each format is written with CODIGO 1; the cash register row refers to these formats by
        // that code.
        insertAlbaranFormat(connection);
        insertInvoiceFormat(connection);
        insertTicketFormat(connection);
    }

    @Override
    protected void seedTaxReports(Connection connection) throws SQLException {
        super.seedTaxReports(connection);

        // Adds the tax-report series "T" after the base reports. Its code matches the IVASTIC
        // value of the cash register.
        LinkedHashMap row = buildTicketsSeries();
        insertRecord(connection, "IVASREP", row);
    }

    @Override
    protected LinkedHashMap getCommonDefaults() {
        // The parent's map is extended in place. Because put on an existing key replaces its value
        // but keeps its original position, FORMATO and TBAI override any base value without
        // changing key order.
        LinkedHashMap d = super.getCommonDefaults();
        d.put("FORMATO", 1);
        d.put("TBAI", true);
        return d;
    }

    private LinkedHashMap buildTicketsSeries() {
        LinkedHashMap m = new LinkedHashMap();
        m.put("CODIGO", "T");
        m.put("NOMBRE", "Tickets");
        // The counterpart value comes from the inherited getCounterpart; everything else in this
        // row is fixed here.
        m.put("CONTRAP", getCounterpart());
        m.put("TIPOFAC", "N");
        m.put("TIPOREG", "V");
        m.put("TIPOPER", "N");
        m.put("ISP", false);
        m.put("NSRLOC", false);
        m.put("REBU", false);
        m.put("EXENTO", false);
        m.put("SERVICIOS", false);
        m.put("SIIOK", false);
        m.put("ALMESPANYA", true);
        m.put("TBAI", true);
        return m;
    }

    @Override
    protected LinkedHashMap getSalesDefaults() {
        // Starts from the parent's defaults and overrides or adds the sales keys below.
        // insertClients merges the result into customer 1, so a change here also changes that
        // customer row.
        LinkedHashMap d = super.getSalesDefaults();
        d.put("TIPOG", 1);
        d.put("TARIFA", 1);
        d.put("ALBVALOR", true);
        d.put("ALBAGRUP", true);
        d.put("ALBDESGL", true);
        d.put("FARTDESGL", true);
        d.put("FARTAGRUP", false);
        d.put("FACAUTO", true);
        d.put("DTOCOM", Numbers.ZERO);
        d.put("DTOESP", Numbers.ZERO);
        d.put("DTOPPAG", Numbers.ZERO);
        d.put("PGASFIN", Numbers.ZERO);
        d.put("ENOMBREF", "Ventas contado");
        // TNOMBREF copies ENOMBREF's value at this point, so both hold "Ventas contado". Changing
        // ENOMBREF later in this method would not update it.
        d.put("TNOMBREF", d.get("ENOMBREF"));
        d.put("NCOPIASA", 1);
        d.put("NCOPIASF", 1);
        d.put("IMPORTEMINF", Numbers.ZERO);
        d.put("IMPORTEMING", Numbers.ZERO);
        d.put("PDTSERV", Numbers.ZERO);
        d.put("PDTFACT", Numbers.ZERO);
        d.put("BLOQUEADO", false);
        d.put("TRADESGL", true);
        d.put("MATDESGL", true);
        d.put("WEBIVAINCL", false);
        // Stored as a Character, not a String, unlike the one-letter codes elsewhere in this
        // class.
        d.put("WEBCOMPRA", 'P');
        return d;
    }

    @Override
    protected LinkedHashMap getPurchaseDefaults() {
        // Same pattern as the sales defaults: the parent map is extended with zero discounts and
        // TIPOG 1.
        LinkedHashMap d = super.getPurchaseDefaults();
        d.put("TIPOG", 1);
        d.put("DTOCOM", Numbers.ZERO);
        d.put("DTOESP", Numbers.ZERO);
        d.put("DTOPPAG", Numbers.ZERO);
        d.put("PGASFIN", Numbers.ZERO);
        d.put("PDTSERV", Numbers.ZERO);
        d.put("PDTFACT", Numbers.ZERO);
        return d;
    }

    @Override
    protected LinkedHashMap getDocumentDefaults() {
        // Only TIPOG is added; every other document default comes from the parent.
        LinkedHashMap d = super.getDocumentDefaults();
        d.put("TIPOG", 1);
        return d;
    }

    @Override
    protected LinkedHashMap getAgentDefaults() {
        // Commission values and MAILTRUST are added on top of the parent's agent defaults.
        LinkedHashMap d = super.getAgentDefaults();
        d.put("COMISION", Numbers.ZERO);
        d.put("COMISIONJ", Numbers.ZERO);
        d.put("MAILTRUST", false);
        return d;
    }

    /**
     * Inserts default albaran print format (FORVENALB).
     */
    private void insertAlbaranFormat(Connection connection) throws SQLException {
        // The map keeps insertion order, so any code that iterates it sees the columns in the
        // order they are put here. String values are printed labels, while the X- and Y-prefixed
        // keys hold booleans.
        LinkedHashMap r = new LinkedHashMap();
        r.put("CODIGO", 1);
        r.put("NOMBRE", "Formato");
        r.put("TIPO", "N");
        r.put("CLIENTE", "Cód");
        r.put("ALBARAN", "Nº albarán");
        r.put("FECHA", "Fecha de albarán");
        r.put("PROVEEDOR", "Nº proveedor");
        r.put("DNICIF", "DNI o CIF");
        r.put("TELEFONO", "Teléfono");
        r.put("PAGINA", "Página");

        r.put("DIRFISCAL", "Dirección fiscal");
        r.put("ARTICULO", "Código");
        r.put("ARTSERIE", "Nº Serie");
        r.put("CADUCIDAD", "Caducidad");
        r.put("CBARRAS", "Código barras");
        r.put("UBICACION", "Ubicación");
        r.put("CONCEPTO", "Concepto");
        r.put("SUREFERENCIA", "Su referencia");
        r.put("GRUPO", "Grupo");
        r.put("CAJAS", "Cajas");
        r.put("UNICAJA", "Uds/Caj");
        r.put("UNIDADES", "Unidades");
        r.put("PRECIO", "Precio");
        r.put("DESCUENTO", "% Dto");
        r.put("NETO", "Neto");
        r.put("IMPORTE", "Importe");
        r.put("PEDIDOS", "Pedido");
        r.put("PEDIDOSPOS", "L");
        r.put("PEDIDOSDES", "A");
        r.put("SUMAYSIGUE", "Suma y sigue");
        r.put("IVAINCL", false);
        r.put("SUMA", "Suma");
        r.put("DTOCOM", "Descuento comercial");
        r.put("DTOESP", "Descuento especial");
        r.put("DTOPPAG", "Descuento por pronto pago");
        r.put("PORTES", "Portes");
        r.put("EMBALAJES", "Embalajes");
        r.put("FORMAPAGO", "Forma de pago");
        r.put("REFERENCIA", "Referencia");
        r.put("REPRESENTANTE", "Representante");
        r.put("RUTA", "Ruta");
        r.put("AGENCIA", "Agencia");
        r.put("TPORTES", "Tipo de portes");
        r.put("BULTOS", "Bultos");
        r.put("PESO", "Kilos");
        r.put("VOLUMEN", "Volumen");
        r.put("BASE", "Base imponible");
        r.put("IVAPOR", "% IVA");
        r.put("IVAIMP", "Importe IVA");
        r.put("RECPOR", "% Rec");
        r.put("RECIMP", "Importe Rec");
        r.put("TOTALB", "Total albarán");
        r.put("RECIBIDO", "Recibí fecha");
        r.put("FIRMA", "Firma y/o sello");
        // The flags from here down mix booleans, codes and layout numbers in the same row as the
        // label texts above.
        r.put("PAUTADO", true);
        r.put("AHORRAR", false);
        r.put("XPROVEEDOR", false);
        r.put("XDNICIF", true);
        r.put("XTELEFONO", false);
        r.put("XDIRFISCAL", false);
        r.put("XARTICULO", true);
        r.put("XARTSERIE", true);
        r.put("YARTSERIE", false);
        r.put("XCADUCIDAD", false);
        r.put("XCBARRAS", false);
        r.put("XUBICACION", false);
        r.put("XSUREFERENCIA", false);
        r.put("YSUREFERENCIA", true);
        r.put("XGRUPO", false);
        r.put("XTOTGRUPO", false);
        r.put("XCAJAS", false);
        r.put("XTOTCAJAS", false);
        r.put("XUNICAJA", false);
        r.put("XUNIDADES", true);
        r.put("XTOTUNIDADES", false);
        r.put("XMEDIDA", false);
        r.put("XPRECIO", true);
        r.put("XDESCUENTO", true);
        r.put("XNETO", false);
        r.put("XIMPORTE", true);
        r.put("XIVAPOR", false);
        r.put("XFORMAPAGO", true);
        r.put("XFPOBSERV", true);
        r.put("XREFERENCIA", true);
        r.put("XPROYECTO", true);
        r.put("XREPRESENTANTE", true);
        r.put("XRUTA", true);
        r.put("XAGENCIA", true);
        r.put("XTPORTES", true);
        r.put("XBULTOS", true);
        r.put("XPESO", true);
        r.put("XVOLUMEN", true);
        // TITULO is the heading text; XTITULO is its boolean companion, set to true.
        r.put("TITULO", "ALBARÁN");
        r.put("XTITULO", true);
        r.put("LOGOTIPO", 1);
        r.put("MEMBRETE", 1);
        r.put("COPIA", "COPIA");
        r.put("LENGUAJE", "es");
        // Read as a java.text.SimpleDateFormat-style pattern, the quoted 'de' parts are literal
        // text, and a run of four or more M letters gives the full month name. FFECHACAD uses the
        // short numeric day-month-year form.
        r.put("FFECHA", "d 'de' MMMMMMMMMM 'de' yyyy");
        r.put("FFECHACAD", "dd-MM-yyyy");
        r.put("COMADECIMAL", true);
        r.put("FONTOBSERV", "1");
        // The margins are 15 at the top and bottom and 10 at the sides; the invoice format repeats
        // these numbers and the ticket format sets them all to 0.
        r.put("PAGMARSUP", 15);
        r.put("PAGMARIZQ", 10);
        r.put("PAGMARINF", 15);
        r.put("PAGMARDER", 10);
        r.put("COLORORG", true);
        r.put("COLORCOP", true);
        r.put("DUPLEX", false);
        insertRecord(connection, "FORVENALB", r);
    }

    /**
     * Inserts default factura print format (FORVENFAC).
     */
    private void insertInvoiceFormat(Connection connection) throws SQLException {
        // Built the same way as the albaran format, but for table FORVENFAC, with extra labels for
        // rectified invoices, jobs, due dates, withholding and the total to pay.
        LinkedHashMap r = new LinkedHashMap();
        r.put("CODIGO", 1);
        r.put("NOMBRE", "Formato");
        r.put("FACTURA", "Nº factura");
        r.put("FECHA", "Fecha factura");
        r.put("PROVEEDOR", "Nº proveedor");
        r.put("DNICIF", "DNI o CIF");
        r.put("PAGINA", "Página");

        r.put("RECTIFD", "Facturas rectificadas");
        r.put("RECTIFM", "Motivo de la rectificación");
        r.put("ARTICULO", "Código");
        r.put("ARTSERIE", "Nº serie");
        r.put("CADUCIDAD", "Caducidad");
        r.put("CONCEPTO", "Concepto");
        r.put("SUREFERENCIA", "Su referencia");
        r.put("GRUPO", "Grupo");
        r.put("CAJAS", "Cajas");
        r.put("UNICAJA", "Uds/Caj");
        r.put("UNIDADES", "Unidades");
        r.put("PRECIO", "Precio");
        r.put("DESCUENTO", "% Dto");
        r.put("NETO", "Neto");
        r.put("IMPORTE", "Importe");
        // ORDENALB holds a one-letter code, not a label.
        r.put("ORDENALB", "N");
        r.put("ALBARAN", "Albarán nº");
        r.put("ALBARANREF", "Referencia");
        r.put("PEDIDOS", "Pedido");
        r.put("TRABAJO", "Trabajo nº");
        r.put("TRABAJOFFIN", true);
        r.put("TRABAJOREF", "Referencia");
        r.put("TRABAJOMAT", "Material");
        r.put("TRABAJOMOB", "Mano de obra");
        r.put("TRABAJOTOT", "Total");
        r.put("VENCIMIENTO", "Vencimiento");
        r.put("SUMAYSIGUE", "Suma y sigue");
        r.put("VENSEGURO", "Operación asegurada en");
        r.put("SUMA", "Suma");
        r.put("DTOCOM", "Descuento comercial");
        r.put("DTOESP", "Descuento especial");
        r.put("DTOPPAG", "Descuento por pronto pago");
        r.put("GASTOSF", "Gastos financieros");
        r.put("PORTES", "Portes");
        r.put("EMBALAJES", "Embalajes");
        r.put("FORMAPAGO", "Forma de pago");
        r.put("DFPAGO", "Días fijos de pago");
        r.put("BANCO", "Domiciliación bancaria");
        r.put("REPRESENTANTE", "Representante");
        r.put("ATRANSPORTE", "Agencia transporte");
        r.put("BULTOS", "Bultos");
        r.put("BASE", "Base imponible");
        r.put("IVAPOR", "% IVA");
        r.put("IVAIMP", "Importe IVA");
        r.put("RECPOR", "% Rec");
        r.put("RECIMP", "Importe Rec");
        r.put("TOTALF", "Total factura");
        r.put("RETBASE", "Base retención");
        r.put("RETPOR", "% Ret");
        r.put("RETIMP", "Importe Ret");
        r.put("TOTPAG", "Total a pagar");

        // RESGUARDO is false, yet RESALTURA 40 and RESMARGEN 10 are still stored, so turning the
        // flag on later already has these values.
        r.put("RESGUARDO", false);
        r.put("RESALTURA", 40);
        r.put("RESMARGEN", 10);
        r.put("TELEFONO", "Teléfono");
        r.put("CLIENTE", "Cód. cliente");
        r.put("COMISION", "% Comisión");
        r.put("XPROVEEDOR", false);
        r.put("XDNICIF", true);
        r.put("XRECTIF", true);
        r.put("XARTICULO", true);
        r.put("XARTSERIE", true);
        r.put("YARTSERIE", false);
        r.put("XCADUCIDAD", false);
        r.put("XSUREFERENCIA", false);
        r.put("YSUREFERENCIA", true);
        r.put("XGRUPO", false);
        r.put("XTOTGRUPO", false);
        r.put("XCAJAS", false);
        r.put("XTOTCAJAS", false);
        r.put("XUNICAJA", false);
        r.put("XUNIDADES", true);
        r.put("XTOTUNIDADES", false);
        r.put("XMEDIDA", false);
        r.put("XPRECIO", true);
        r.put("XDESCUENTO", true);
        r.put("XNETO", false);
        r.put("XIVAPOR", true);
        r.put("XALBARAN", true);
        r.put("XALBARANREF", false);
        r.put("XALBARANPRO", false);
        r.put("XALBARANOBS", false);
        r.put("XTRABAJO", true);
        r.put("XTRABAJOREF", false);
        r.put("XTRABAJOPRO", false);
        r.put("XVENCIMIENTO", true);
        r.put("XVENSEGURO", true);
        r.put("XFORMAPAGO", true);
        r.put("XDFPAGO", true);
        r.put("XBANCO", true);
        r.put("XREPRESENTANTE", false);
        r.put("XATRANSPORTE", false);
        r.put("XBULTOS", false);
        r.put("XTELEFONO", false);
        r.put("XCLIENTE", false);
        r.put("XCOMISION", false);
        r.put("TITULO", "FACTURA");
        r.put("XTITULO", true);
        r.put("LOGOTIPO", 1);
        r.put("MEMBRETE", 1);
        r.put("PAUTADO", true);
        r.put("AHORRAR", false);
        r.put("COPIA", "COPIA");
        r.put("LENGUAJE", "es");
        r.put("FFECHA", "d 'de' MMMMMMMMMM 'de' yyyy");
        // Unlike FFECHA, the albaran, expiry and due-date patterns all use the numeric dd-MM-yyyy
        // form.
        r.put("FFECHALB", "dd-MM-yyyy");
        r.put("FFECHACAD", "dd-MM-yyyy");
        r.put("FFECHAVTO", "dd-MM-yyyy");
        r.put("COMADECIMAL", true);
        r.put("FONTOBSERV", "1");
        r.put("PAGMARSUP", 15);
        r.put("PAGMARIZQ", 10);
        r.put("PAGMARINF", 15);
        r.put("PAGMARDER", 10);
        r.put("COLORORG", true);
        r.put("COLORCOP", true);
        r.put("DUPLEX", false);
        // Written with CODIGO 1, which the cash register's FORVENFAC field names.
        insertRecord(connection, "FORVENFAC", r);
    }

    /**
     * Inserts default ticket print format (FORTICKETS).
     */
    private void insertTicketFormat(Connection connection) throws SQLException {
        // A smaller label set for the ticket table FORTICKETS. The currency sign is written into
        // the label strings themselves, for example "Total €".
        LinkedHashMap r = new LinkedHashMap();
        r.put("CODIGO", 1);
        r.put("NOMBRE", "Formato");
        r.put("TICKET", "Factura simplificada");
        r.put("NOTA", "NOTA");
        r.put("CLIENTE", "Cliente");
        r.put("TELEFONO", "Teléfono");
        r.put("OBSERV", "Observaciones");
        r.put("ARTSERIE", "S/N");
        r.put("PRECIO", "Precio");
        r.put("DESCUENTO", "%Dto");
        r.put("VENDEDOR", "Le atendió");
        r.put("MESA", "Mesa");
        r.put("TOTAL", "Total €");
        r.put("ACUENTA", "Entrega a cuenta");
        r.put("PENDIENTE", "Pendiente €");
        r.put("EFECTIVO", "** Pago efectivo **");
        r.put("ENTREGADO", "Entregado €");
        r.put("DEVUELTO", "Devuelto €");
        r.put("TARJETA", "** Pago tarjeta bancaria **");
        r.put("TITULAR", "Titular");
        r.put("NUMAUTORIZ", "Nº autorización");
        r.put("IVAPOR", "Tipo IVA");
        r.put("IVABIM", "Base imponible");
        r.put("IVAIMP", "Importe");
        r.put("XCAJA", false);
        r.put("XCLIENTE", false);
        r.put("XPRECIO", true);
        r.put("XVENDEDOR", true);
        r.put("XMESA", true);
        r.put("XIVAPOR", true);
        r.put("MEMBRETE", 1);
        r.put("FFECHA", "dd-MM-yyyy");
        r.put("COMADECIMAL", true);
        // Page width 70 and height 280 with all four margins at 0, unlike the 15/10 margins of the
        // albaran and invoice formats.
        r.put("PAGANCHURA", 70);
        r.put("PAGALTURA", 280);
        r.put("PAGMARSUP", 0);
        r.put("PAGMARIZQ", 0);
        r.put("PAGMARINF", 0);
        r.put("PAGMARDER", 0);
        r.put("XARTICULO", false);
        r.put("XARTSERIE", false);
        r.put("XDESCUENTO", false);
        // Written with CODIGO 1, which the cash register's FORTICKET field names.
        insertRecord(connection, "FORTICKETS", r);
    }

    /**
     * Inserts default pedidos series (VENPEDSER + COMPEDSER).
     */
    private void insertPedidosSeries(Connection connection) throws SQLException {
        // One map feeds both inserts, so the sales and purchase order series both get code "P" and
        // name "Pedidos"; an edit to this map changes both rows.
        LinkedHashMap r = new LinkedHashMap();
        r.put("CODIGO", "P");
        r.put("NOMBRE", "Pedidos");
        insertRecord(connection, "VENPEDSER", r);
        insertRecord(connection, "COMPEDSER", r);
    }

    /**
     * Inserts default sales series (VENSERIES).
     */
    private void insertSalesSeries(Connection connection) throws SQLException {
        LinkedHashMap r = new LinkedHashMap();
        r.put("CODIGO", "V");
        r.put("NOMBRE", "Ventas");
        // IVASERIE "V" is the same code the cash register uses for IVASFAC, and ALMACEN 1 is the
        // warehouse from seedData.
        r.put("IVASERIE", "V");
        r.put("ALMACEN", 1);
        r.put("FORMATO", 1);
        // Both flags are false, so this series is neither excluded from invoicing nor marked as
        // cash-only.
        r.put("NOFACTURAR", false);
        r.put("CONTADO", false);
        insertRecord(connection, "VENSERIES", r);
    }

    /**
     * Inserts default family (FAMILIAS).
     */
    private void insertFamilies(Connection connection) throws SQLException {
        LinkedHashMap r = new LinkedHashMap();
        // The family code is the String "1", not an integer, so the article's FAMILIA must also be
        // the String "1" to match.
        r.put("CODIGO", "1");
        r.put("NOMBRE", "Familia");
        r.put("TIPOIVA", 1);
        r.put("COSTEMANUAL", false);
        // The cost and sale scales 4 and 2 repeat the ESCALAC and ESCALAV values of the PARGEST
        // row in seedData.
        r.put("ESCALAC", 4);
        r.put("ESCALAV", 2);
        r.put("MARGENV", false);
        r.put("DESCUENTO1", Numbers.ZERO);
        r.put("DESCUENTO2", Numbers.ZERO);
        r.put("DESCUENTO3", Numbers.ZERO);
        r.put("DESCUENTO4", Numbers.ZERO);
        r.put("DESCUENTO5", Numbers.ZERO);
        r.put("FETIQN", 0);
        r.put("FETIQD", 0);
        r.put("FETIQT", 'U');
        r.put("REQUIV", true);
        r.put("PSTOCKN", true);
        insertRecord(connection, "FAMILIAS", r);
    }

    /**
     * Inserts default article (ARTICULOS).
     */
    private void insertArticles(Connection connection) throws SQLException {
        LinkedHashMap r = new LinkedHashMap();
        r.put("CODIGO", "1");
        r.put("NOMBRE", "Artículo");
        r.put("FAMILIA", "1");
        r.put("TIPOIVA", 1);
        // The prices below are derived from this cost but stored as literals. With a margin of 20,
        // the cost 10 gives PVENTA1 10 × 1.20 = 12.00, and PVENTAIVA is 12.00 × 1.16 = 13.92.
        // Nothing here recomputes them, so changing COSTEBRUTO or MARGEN1 means editing both
        // prices by hand.
        r.put("COSTEBRUTO", BigDecimal.valueOf(10L));
        r.put("COSTEFIJO", Numbers.ZERO);
        r.put("COSTEMANUAL", false);
        r.put("ESCALAC", 4);
        r.put("ESCALAV", 2);
        r.put("MARGENV", false);
        r.put("MARGEN1", new BigDecimal("20"));
        r.put("PVENTA1", new BigDecimal("12.00"));
        r.put("PVENTAIVA", new BigDecimal("13.92"));
        r.put("PVENTA2", Numbers.ZERO);
        r.put("PVENTA3", Numbers.ZERO);
        r.put("PVENTA4", Numbers.ZERO);
        r.put("PVENTA5", Numbers.ZERO);
        r.put("FETIQN", 1);
        r.put("FETIQD", 1);
        r.put("FETIQT", 'U');
        r.put("PESO", Numbers.ZERO);
        r.put("VOLUMEN", Numbers.ZERO);
        r.put("REQUIV", true);
        r.put("PSTOCKN", true);
        r.put("PDTRECUNI", Numbers.ZERO);
        r.put("PDTSERUNI", Numbers.ZERO);
        r.put("WSTOCK", true);
        r.put("OCULTO", false);
        insertRecord(connection, "ARTICULOS", r);
    }

    /**
     * Inserts the default customer 1 (CONTACTOS and CLIENTES), the one the cash register sells to.
     */
    private void insertClients(Connection connection) throws SQLException {
        // The CONTACTOS row and the CLIENTES row share TIPO "C" and CODIGO 1. The contact row is
        // written first, and this customer is the one the cash register names as CLIENTE 1.
        LinkedHashMap c = new LinkedHashMap();
        c.put("TIPO", "C");
        c.put("CODIGO", 1);
        c.put("NOMBREF", "Ventas contado");
        c.put("CODPAIS", "ES");
        insertRecord(connection, "CONTACTOS", c);
        // Client type 1 ("Cliente por Defecto") gives VAT, surcharge and payment method.
        LinkedHashMap r = new LinkedHashMap();
        r.put("TIPO", "C");
        r.put("CODIGO", 1);
        r.put("IVA", true);
        r.put("REQUIV", false);
        r.put("MONEDA", 1);
        r.put("FORMAPAGO", 1);
        r.put("PAGOSPDT", Numbers.ZERO);
        // putAll runs after the five fields above, so any key the defaults map shares with them
        // takes the defaults' value. getSalesDefaults is the overridable method, so a subclass
        // override also changes this customer row.
        r.putAll(getSalesDefaults());
        insertRecord(connection, "CLIENTES", r);
    }

    /**
     * Inserts default cash register (CAJASPV).
     */
    private void insertCashRegisters(Connection connection) throws SQLException {
        LinkedHashMap r = new LinkedHashMap();
        // Register number 1 in warehouse 1. IVASTIC "T" and IVASFAC "V" match the tax series
        // codes, and VENSERIE "V" matches the sales series.
        r.put("ALMACEN", 1);
        r.put("NUMERO", 1);
        r.put("NOMBRE", "Caja");
        r.put("IVASTIC", "T");
        r.put("IVASFAC", "V");
        r.put("VENSERIE", "V");
        r.put("XVENSERIE", false);
        // These fields point at the CODIGO 1 print formats; FORROLLO also uses 1.
        r.put("FORTICKET", 1);
        r.put("FORROLLO", 1);
        r.put("FORVENFAC", 1);
        r.put("FORVENALB", 1);
        // Ties the register to customer 1 inserted by insertClients, which runs just before this
        // method.
        r.put("CLIENTE", 1);
        r.put("TARIFACLI", false);
        r.put("CBGUARDAR", false);
        r.put("CAJASCOB", false);
        r.put("RECALCULAR", false);
        r.put("PRNDIRECTO", true);
        r.put("ABRIRCAJON", true);
        r.put("NUMCOPIAS", 0);
        r.put("RECUPERFIN", true);
        r.put("VISOR", false);
        r.put("VISORX", 0);
        r.put("VISORY", 0);
        // The viewer is off, but its position 0,0 and size 800 by 600 are still stored.
        r.put("VISORW", 800);
        r.put("VISORH", 600);
        insertRecord(connection, "CAJASPV", r);
    }

    /**
     * Updates confirm flags and default series on parameter records.
     */
    private void updateConfirmFlags(Connection connection) throws SQLException {
        // Both updates need the PARCOMPRAS and PARVENTAS rows with CODIGO 1 that seedData inserts.
        // If an update matches no row, executeUpdate returns 0 and a message-less SQLException is
        // thrown, so the seeding fails instead of leaving the flags unset.
        try (Statement stmt = connection.createStatement()) {
            // Sets DESCONFIRM back to FALSE after seedData inserted it as TRUE, and sets the
            // purchase invoice series to "C".
            if (0 == stmt.executeUpdate("UPDATE PARCOMPRAS SET DESCONFIRM=FALSE,FACSERIE='C' WHERE CODIGO=1")) {
                throw new SQLException();
            }
            // Points the sales parameters at series "V", which insertSalesSeries writes earlier in
            // seedTables.
            if (0 == stmt.executeUpdate("UPDATE PARVENTAS SET VENSERIE='V' WHERE CODIGO=1")) {
                throw new SQLException();
            }
        }
    }
}
