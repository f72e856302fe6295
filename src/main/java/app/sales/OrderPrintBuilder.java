/*
 * Builds the printable layout of one purchase-order form from a single database row. The
 * constructor queries the form definition by its code, joined to the logo, letterhead and
 * signature-logo rows, and passes the result set through the builder steps. readHeaderFields runs
 * first and fills the flag and text fields that later steps read; commaDecimal in particular must
 * be set before any number formatter is created. The sections are then stacked into a body area,
 * laid out and built into bodyDocument, and signatureDocument grows from the body bounds with the
 * signature row and its frames. Most columns and fields appear only when the matching X-prefixed
 * flag in the row is true.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class OrderPrintBuilder {

    /**
     * Set in createBodyArea from the caller's rectangle; createBackPage reuses it, so it is null
     * until buildPage has run.
     */
    private Dimension pageSize;
    /**
     * Page margins in points, converted from the PAGMARSUP, PAGMARIZQ, PAGMARINF and PAGMARDER
     * columns in Insets order: top, left, bottom, right.
     */
    Insets margins;

    /**
     * Height given to the signature row: 80 when a totals block exists, otherwise 60.
     */
    int bodyHeight;

    /**
     * reference and serial are filled only when their X flag is on and their Y flag is off; with
     * both flags on, addLineTable shows the value as a line-table column instead, so each value
     * lands in only one place.
     */
    String reference;
    String serial;
    String discount;
    String sumAndFollow;
    String total;
    String shipAddress;
    private String observationFont;
    String observations;
    /**
     * Each of the three discounts stays null unless its own X flag (XDTOCOM, XDTOESP, XDTOPPAG) is
     * true.
     */
    String commercialDiscount;
    String specialDiscount;
    String paymentDiscount;
    String language;
    String copyType;

    KeyValueTable supplierSection;
    KeyValueTable orderSection;
    KeyValueTable lineTable;
    FieldSource contactBlock;
    BorderedBox totalCell;

    /**
     * smallFormat has width 4, 2 decimals and no grouping; largeFormat has width 9, 2 decimals and
     * grouping; both take commaDecimal.
     */
    AmountFormatter smallFormat;
    AmountFormatter largeFormat;

    boolean saveInk;
    boolean vatIncluded;
    boolean colorOriginal;
    boolean colorCopy;
    boolean commaDecimal;

    /**
     * bodyDocument holds the built body area; signatureDocument starts from the body area's bounds
     * and collects the signature row, frames, captions and the signature image.
     */
    Bounds bodyDocument;
    Bounds signatureDocument;
    /**
     * Stays null unless the row's DUPLEX flag is true.
     */
    PageBox backPage;

    /**
     * Supplies the prepared statement, the session used for unit and measure widths, and the
     * detailed and withNotes flags that control the VAT column.
     */
    final PedidoReportDefinition report;

    /**
     * rowId is bound to the single query parameter; the joins mean the form's logo, letterhead and
     * signature-logo codes must each match a row for the query to return anything.
     */
    OrderPrintBuilder(PedidoReportDefinition rs, Rectangle rectangle, Integer rowId) throws SQLException {
        report = rs;
        
        // Every read of the result set happens inside this block, because closing a JDBC statement
        // also closes its current result set.
        try (PreparedStatement ps = rs.prepareStatement(
                "SELECT PROVEEDOR,PEDIDO,FECHAP,FECHAS,TELEFONO,FAX,PAGINA,LINEA,SUREFERENCIA,CONCEPTO,ARTICULO,ARTSERIE,FSERVICIO,"
                + "CAJAS,UNIDADES,MEDIDA,PRECIO,DESCUENTO,IMPORTE,IVAPOR,SUMAYSIGUE,TOTAL,TOTPEDIDO,IVAINCL,DIRENVIO,CONTACTO,"
                + "REFERENCIA,TPORTES,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,FIRMA,F.IMAGEN,CONFORME,XCONFORME,XFECHAS,XTELEFONO,"
                + "XFAX,XSUREFERENCIA,YSUREFERENCIA,XARTICULO,XARTSERIE,YARTSERIE,XCAJAS,XUNIDADES,XMEDIDA,XPRECIO,XDESCUENTO,"
                + "XIMPORTE,XIVAPOR,XCONTACTO,XLINEA,XREFERENCIA,XFSERVICIO,XTPORTES,XFORMAPAGO,XDTOCOM,XDTOESP,XDTOPPAG,TITULO,"
                + "XTITULO,PAUTADO,AHORRAR,COPIA,ARTIDIOMA,LENGUAJE,FFECHAP,FFECHAS,COMADECIMAL,FONTOBSERV,OBSERV,PIE1,PIE2,"
                + "PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,COLORCOP,DUPLEX,L.IMAGEN,M.MEMBRETN,M.MEMBRETR "
                + "FROM FORCOMPED,LOGOTIPOS L,MEMBRETES M,LOGOTIPOS F WHERE CODIGO=? AND LOGOTIPO=L.CODIGO "
                + "AND MEMBRETE=M.CODIGO AND LOGOFIRMA=F.CODIGO")) {
            
            ps.setObject(1, rowId);
            ResultSet resultSet = ps.executeQuery();
            // Moves the cursor onto the first row; every later getter reads that row.
            resultSet.next();
            
            // buildPage must run before addDuplexBack, since createBackPage reads the pageSize and
            // margins that buildPage sets.
            buildPage(rectangle, resultSet);
            addDuplexBack(resultSet);
        }
    }

    private void buildPage(Rectangle rectangle, ResultSet resultSet) throws SQLException {
        // Runs first so that commaDecimal is known before addLineTable and createTotals build
        // their formatters.
        readHeaderFields(resultSet);
        addSupplierSection(resultSet);
        addOrderSection(resultSet);
        addLineTable(resultSet);
        addContactSection(resultSet);

        // The signature box, and the conforme box when XCONFORME is true, receive their bounds
        // from the page-block layout; the frames are drawn into them only after that layout.
        LayoutBox signatureBox = new LayoutBox();
        LayoutBox conformeBox = null;

        if (resultSet.getBoolean("XCONFORME")) {
            conformeBox = new LayoutBox();
        }

        // Null when the form shows neither the PRECIO nor the IMPORTE column, and then the right
        // block holds only the contact fields.
        StackBox totals = createTotals(resultSet);

        StackBox headerRow = new StackBox(false);
        headerRow.add(createHeaderBlock(resultSet), -1);
        headerRow.addGap();
        headerRow.add(supplierSection, -1);

        StackBox rightBlock = new StackBox(true);

        if (totals != null) {
            rightBlock.add(totals, 20);
        }

        rightBlock.add(contactBlock, -1);

        StackBox bodyArea = createBodyArea(rectangle, resultSet);
        bodyArea.add(headerRow, 110);
        bodyArea.addGap();
        // The order section gets twice its row height plus one: with a row height of 12 that is
        // 25.
        bodyArea.add(orderSection, 1 + orderSection.getRowHeight() * 2);
        bodyArea.addGap();
        bodyArea.add(lineTable, -1);

        addFooterLines(bodyArea, resultSet);

        // The font parsed from FONTOBSERV is applied to the line table between layout and build.
        bodyArea.layout();
        ReportBase.applyStyle(lineTable, BaseForm2.parseFont(observationFont));
        bodyDocument = (Bounds) bodyArea.build();

        StackBox signatureRow = new StackBox(false);

        // With no conforme box the signature row splits into two parts (-4, -5); with one it
        // splits into three (-3, -3, -4).
        if (conformeBox == null) {
            signatureRow.add(signatureBox, -4);
            signatureRow.add(rightBlock, -5);
        } else {
            signatureRow.add(signatureBox, -3);
            signatureRow.add(conformeBox, -3);
            signatureRow.add(rightBlock, -4);
        }

        bodyHeight = totals == null ? 60 : 80;

        // The page block is sized to the line table's width, and a spacer is placed ahead of the
        // signature row.
        StackBox pageBlock = new StackBox(lineTable.getWidth(), true);
        pageBlock.addSpacer(-1);
        pageBlock.add(signatureRow, bodyHeight);
        pageBlock.layout();

        // signatureDocument must exist before addSignature and addConformeSignature run, because
        // both add their frames and captions to it.
        signatureDocument = new Bounds(bodyArea.getBounds());
        signatureDocument.add(pageBlock.build());

        addSignature(signatureBox, resultSet);

        if (conformeBox != null) {
            addConformeSignature(conformeBox, resultSet);
        }
    }

    /**
     * The body area is the page minus the margins: a 595 by 842 page with 20 on every side gives a
     * 555 by 802 rectangle at the origin.
     */
    private StackBox createBodyArea(Rectangle rectangle, ResultSet resultSet) throws SQLException {
        pageSize = new Dimension(rectangle.width, rectangle.height);
        margins = new Insets(
                Fonts.toPoints(resultSet.getInt("PAGMARSUP")),
                Fonts.toPoints(resultSet.getInt("PAGMARIZQ")),
                Fonts.toPoints(resultSet.getInt("PAGMARINF")),
                Fonts.toPoints(resultSet.getInt("PAGMARDER")));

        Rectangle bodyRect = new Rectangle(pageSize);
        bodyRect.width -= margins.left + margins.right;
        bodyRect.height -= margins.top + margins.bottom;

        return new StackBox(bodyRect, true);
    }

    private void readHeaderFields(ResultSet resultSet) throws SQLException {
        saveInk = resultSet.getBoolean("AHORRAR");
        commaDecimal = resultSet.getBoolean("COMADECIMAL");

        // A serial or reference is read here only for the header case (X on, Y off); addLineTable
        // handles the case where both flags are on.
        if (resultSet.getBoolean("XARTSERIE") && !resultSet.getBoolean("YARTSERIE")) {
            serial = resultSet.getString("ARTSERIE");
        }

        if (resultSet.getBoolean("XSUREFERENCIA") && !resultSet.getBoolean("YSUREFERENCIA")) {
            reference = resultSet.getString("SUREFERENCIA");
        }

        if (resultSet.getBoolean("XDESCUENTO")) {
            discount = resultSet.getString("DESCUENTO");
        }

        // The text fields are read as stored; a null column leaves the field null.
        sumAndFollow = resultSet.getString("SUMAYSIGUE");
        total = resultSet.getString("TOTAL");
        vatIncluded = resultSet.getBoolean("IVAINCL");
        shipAddress = resultSet.getString("DIRENVIO");
        observationFont = resultSet.getString("FONTOBSERV");
        observations = resultSet.getString("OBSERV");

        if (resultSet.getBoolean("XDTOCOM")) {
            commercialDiscount = resultSet.getString("DTOCOM");
        }

        if (resultSet.getBoolean("XDTOESP")) {
            specialDiscount = resultSet.getString("DTOESP");
        }

        if (resultSet.getBoolean("XDTOPPAG")) {
            paymentDiscount = resultSet.getString("DTOPPAG");
        }

        // The formatters are created after commaDecimal was read at the top of this method, so
        // they pick up the decimal-comma setting.
        smallFormat = createNumberFormat(4, 2, false);
        largeFormat = createNumberFormat(9, 2, true);
        colorOriginal = resultSet.getBoolean("COLORORG");
        colorCopy = resultSet.getBoolean("COLORCOP");
        language = resultSet.getString("ARTIDIOMA");
        copyType = resultSet.getString("COPIA");
    }

    /**
     * The logo image is created only when L.IMAGEN is not null and the title only when XTITULO is
     * true; otherwise null is passed to the letterhead.
     */
    private LayoutBox createHeaderBlock(ResultSet resultSet) throws SQLException {
        ImageData image = null;
        byte[] logoBytes = (byte[]) resultSet.getObject("L.IMAGEN");

        if (logoBytes != null) {
            image = new ImageData(logoBytes);
        }

        String titleText = null;

        if (resultSet.getBoolean("XTITULO")) {
            titleText = resultSet.getString("TITULO");
        }

        String membreteN = resultSet.getString("M.MEMBRETN");
        String membreteR = resultSet.getString("M.MEMBRETR");

        return new Letterhead(membreteN, membreteR, image, titleText);
    }

    /**
     * A single headerless column carrying the PROVEEDOR text.
     */
    private void addSupplierSection(ResultSet resultSet) throws SQLException {
        supplierSection = new KeyValueTable();
        supplierSection.setHeaderVisible(false);
        supplierSection.addColumn(
                "TEXTO", resultSet.getString("PROVEEDOR"), -1);
    }

    private void addOrderSection(ResultSet resultSet) throws SQLException {
        // This local value from LENGUAJE shadows the language field, which comes from ARTIDIOMA,
        // and it only drives the date formatters here.
        String language = resultSet.getString("LENGUAJE");

        orderSection = new KeyValueTable();
        orderSection.addColumn(
                "PEDIDO", resultSet.getString("PEDIDO"),
                "1234.WW.123456",
                Alignment.CENTER,
                VerticalAlignment.CENTER);
        orderSection.addColumn(
                "FECHAP", resultSet.getString("FECHAP"), -1,
                Alignment.CENTER,
                VerticalAlignment.CENTER);
        // A second call with the same name, FECHAP, passes a DateFormatter built from the FFECHAP
        // value and the language; FECHAS below follows the same pattern.
        orderSection.addColumn(
                "FECHAP",
                new DateFormatter(resultSet.getString("FFECHAP"), language));

        if (resultSet.getBoolean("XFECHAS")) {
            orderSection.addColumn(
                    "FECHAS", resultSet.getString("FECHAS"), -1,
                    Alignment.CENTER,
                    VerticalAlignment.CENTER);
            orderSection.addColumn(
                    "FECHAS",
                    new DateFormatter(resultSet.getString("FFECHAS"), language));
        }
        if (resultSet.getBoolean("XTELEFONO")) {
            orderSection.addColumn(
                    "TELEFONO", resultSet.getString("TELEFONO"),
                    "123456789012345", Alignment.CENTER, VerticalAlignment.CENTER);
        }
        if (resultSet.getBoolean("XFAX")) {
            orderSection.addColumn(
                    "FAX", resultSet.getString("FAX"),
                    "123456789012345", Alignment.CENTER, VerticalAlignment.CENTER);
        }
        // PAGINA is added on every form, unlike the date, phone and fax columns.
        orderSection.addColumn(
                "PAGINA", resultSet.getString("PAGINA"),
                "123  /  123", Alignment.CENTER, VerticalAlignment.CENTER);
    }

    /**
     * The header row's visibility follows PAUTADO, NOMBRE is always added, and every other column
     * depends on its flags.
     */
    private void addLineTable(ResultSet resultSet) throws SQLException {
        lineTable = new KeyValueTable(FontStyle.TABLE_BODY);
        lineTable.setHeaderVisible(resultSet.getBoolean("PAUTADO"));
        addOptionalLine(resultSet, "LINEA", new IntegerFormat(4));

        if (resultSet.getBoolean("XSUREFERENCIA")
                && resultSet.getBoolean("YSUREFERENCIA")) {
            lineTable.addColumn(
                    "SUREFERENCIA", FontStyle.CODE_COLUMN,
                    resultSet.getString("SUREFERENCIA"),
                    new TextFormat(15));
        }

        lineTable.addColumn(
                "NOMBRE", resultSet.getString("CONCEPTO"), -1);

        if (resultSet.getBoolean("XARTICULO")) {
            lineTable.addColumn(
                    "ARTICULO", FontStyle.CODE_COLUMN,
                    resultSet.getString("ARTICULO"),
                    new TextFormat(15));
        }

        if (resultSet.getBoolean("XARTSERIE")
                && resultSet.getBoolean("YARTSERIE")) {
            lineTable.addColumn(
                    "ARTSERIE", FontStyle.CODE_COLUMN,
                    resultSet.getString("ARTSERIE"),
                    new TextFormat(15));
        }

        addOptionalLine(
                resultSet, "FSERVICIO",
                new DateFormatter(false));
        addOptionalLine(
                resultSet, "CAJAS", new IntegerFormat(6));
        addOptionalLine(
                resultSet, "UNIDADES", createUnitFormat());

        // MEDIDA needs both XUNIDADES and XMEDIDA, and its text width comes from the session's
        // maximum length.
        if (resultSet.getBoolean("XUNIDADES")
                && resultSet.getBoolean("XMEDIDA")) {
            lineTable.addColumn(
                    "MEDIDA", FontStyle.CODE_COLUMN,
                    resultSet.getString("MEDIDA"),
                    new TextFormat(report.session.getMaxLength()));
        }

        addOptionalLine(
                resultSet, "PRECIO", createNumberFormat(6, -1, true));

        if (resultSet.getBoolean("XDESCUENTO")) {
            lineTable.addColumn(
                    "DESCUENTO", resultSet.getString("DESCUENTO"),
                    "10+20+30", Alignment.RIGHT);
        }

        addOptionalLine(
                resultSet, "IMPORTE", createNumberFormat(8, 2, true));

        // IVAPOR appears only when the report is detailed and XIVAPOR is true; withNotes then
        // selects a text column sized to a sample instead of a 4-wide, 2-decimal grouped number.
        if (report.detailed) {
            if (resultSet.getBoolean("XIVAPOR")) {
                if (report.withNotes) {
                    lineTable.addColumn(
                            "IVAPOR", resultSet.getString("IVAPOR"),
                            "12,34+12,34", Alignment.RIGHT);
                } else {
                    lineTable.addColumn(
                            "IVAPOR", resultSet.getString("IVAPOR"),
                            createNumberFormat(4, 2, true));
                }
            }
        }
    }

    /**
     * The flag column is "X" followed by the field name: "CAJAS" checks XCAJAS and then reads
     * CAJAS.
     */
    private void addOptionalLine(
            ResultSet resultSet, String fieldName, ColumnFormat format)
            throws SQLException {
        if (resultSet.getBoolean("X" + fieldName)) {
            lineTable.addColumn(fieldName, resultSet.getString(fieldName), format);
        }
    }

    /**
     * Adds up to four contact fields, each one only when its X flag is true.
     */
    private void addContactSection(ResultSet resultSet) throws SQLException {
        contactBlock = new FieldSource(FontStyle.TABLE_BODY);
        addOptionalContact(resultSet, contactBlock, "CONTACTO");
        addOptionalContact(resultSet, contactBlock, "REFERENCIA");
        addOptionalContact(resultSet, contactBlock, "TPORTES");
        addOptionalContact(resultSet, contactBlock, "FORMAPAGO");
    }

    private void addOptionalContact(ResultSet resultSet, FieldSource source, String fieldName) throws SQLException {
        if (resultSet.getBoolean("X" + fieldName)) {
            source.addField(fieldName, caption(resultSet, fieldName, ":"));
        }
    }

    /** A caption of the format with its colon; a caption left empty prints nothing. */
    private static String caption(ResultSet resultSet, String column, String colon) throws SQLException {
        String text = resultSet.getString(column);
        // Only null yields an empty string; an empty stored caption still returns the colon alone,
        // and "Contact" with ":" gives "Contact:".
        return text == null ? "" : text + colon;
    }

    /**
     * Draws a bordered frame over the laid-out signature box, adds the frame and then the FIRMA
     * caption cell to signatureDocument, and places the F.IMAGEN picture under the caption when
     * one is stored.
     */
    private void addSignature(LayoutBox box, ResultSet resultSet) throws SQLException {
        BorderedBox frame = new BorderedBox(box.getBounds());
        frame.setMargin(1, 5, 3, 3);

        Cell cell = frame.toTextBox();
        cell.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
        cell.setText(caption(resultSet, "FIRMA", ":"));
        
        signatureDocument.add(frame.build());
        signatureDocument.add(cell);
        
        byte[] signatureBytes = (byte[]) resultSet.getObject("F.IMAGEN");

        if (signatureBytes != null) {
            // Leave room for the caption line above the signature image
            Rectangle rectangle = frame.getInnerBounds();
            // With a line height of 12, an inner area at y 100 with height 60 becomes y 112 with
            // height 48.
            rectangle.y += FontStyle.standard.lineHeight();
            rectangle.height -= FontStyle.standard.lineHeight();

            ImageData image = new ImageData(signatureBytes);
            BackgroundImage backgroundImage = new BackgroundImage(rectangle, image);
            signatureDocument.add(backgroundImage);
        }
    }

    /**
     * Same frame and caption as addSignature, with the CONFORME caption and no image.
     */
    private void addConformeSignature(LayoutBox box, ResultSet resultSet) throws SQLException {
        BorderedBox frame = new BorderedBox(box.getBounds());
        frame.setMargin(1, 5, 3, 3);

        Cell cell = frame.toTextBox();
        cell.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
        cell.setText(caption(resultSet, "CONFORME", ":"));
        
        signatureDocument.add(frame.build());
        signatureDocument.add(cell);
    }

    private StackBox createTotals(ResultSet resultSet) throws SQLException {
        // Returns null when both XPRECIO and XIMPORTE are false, and buildPage reads null as
        // having no totals block.
        if (!resultSet.getBoolean("XPRECIO") && !resultSet.getBoolean("XIMPORTE")) {
            return null;
        }

        // The TOTPEDIDO caption gets a colon and a trailing space, unlike the other captions.
        TextBlock label = new TextBlock(caption(resultSet, "TOTPEDIDO", ": "),
                FontStyle.standard, Fonts.regular(), Color.black, Fonts.caption());
        
        label.setAlignment(Alignment.RIGHT);
        
        // The total cell is kept in a field after the block is built.
        totalCell = new BorderedBox();
        totalCell.setAlignment(Alignment.CENTER, VerticalAlignment.CENTER);
        totalCell.setFont(FontStyle.emphasis);
        
        StackBox block = new StackBox(false);
        block.add(label, -1);
        block.add(totalCell, -1);
        
        return block;
    }

    /**
     * Each non-null footer adds a spacer of 1 and then a 19-high text line; PIE2 also passes
     * Fonts.regular().
     */
    private void addFooterLines(StackBox block, ResultSet resultSet) throws SQLException {
        String footer1 = resultSet.getString("PIE1");
        
        if (footer1 != null) {
            TextBlock line = new TextBlock(footer1, FontStyle.standard);
            block.addSpacer(1);
            block.add(line, 19);
        }

        String footer2 = resultSet.getString("PIE2");
        
        if (footer2 != null) {
            TextBlock line = new TextBlock(footer2, FontStyle.standard, Fonts.regular());
            block.addSpacer(1);
            block.add(line, 19);
        }
    }

    private AmountFormatter createNumberFormat(
            int width, int decimals, boolean grouped) {
        // commaDecimal is copied when the formatter is created, so a formatter made before
        // readHeaderFields would not get the setting.
        AmountFormatter formatter = new AmountFormatter(width, decimals, grouped);
        formatter.setCommaDecimal(commaDecimal);
        return formatter;
    }

    private AmountFormatter createUnitFormat() {
        // The units format is a scaled field of width 6 taken from the session, with the same
        // decimal-comma setting.
        AmountFormatter formatter = ScaledNumberField.newScaledField(6, report.session);
        formatter.setCommaDecimal(commaDecimal);
        return formatter;
    }

    private void addDuplexBack(ResultSet resultSet) throws SQLException {
        if (resultSet.getBoolean("DUPLEX")) {
            backPage = createBackPage();
        }
    }

    /**
     * Creates a page with the same size and margins as the front page; it needs buildPage to have
     * set pageSize and margins.
     */
    final PageBox createBackPage() {
        return new PageBox(pageSize, margins);
    }
}
