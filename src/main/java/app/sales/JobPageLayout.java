package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

// Computes the geometry of a job report page and builds its fixed parts:
// letterhead, header fields, totals, footer lines and copy label.
// The newer format (TIPO "N") uses a header table and a signature/totals
// block; the older one uses field rectangles and half the page height.
class JobPageLayout {
// .......... Instance variables ...............................................
    // === Page geometry ===
    private Dimension	pageSize;	// page size; half height in the older format
    private Insets		margins;	// page margins from the report settings

    // === Display options read from the report settings ===
    boolean economyMode;
    boolean newFormat;		// true = newer header-table format
    boolean originalColor;
    boolean copyColor;
    boolean showAmount;

    // === Box styles ===
    BorderedBox headerStyle;	// box below the letterhead
    BorderedBox totalRowStyle;	// box beside the total label (newer format)
    BorderedBox signatureStyle;	// signature box (newer format)

    // === Tables ===
    KeyValueTable headerTable;	// header fields (newer format)
    KeyValueTable totalsTable;	// totals breakdown (newer format)

    // === Texts from the report settings ===
    String job;
    String date;
    String phone;
    String pageNumber;
    String totalMobile;
    String totalMaterial;
    String vatAmount;
    String total;
    String notes;

    // === Region rectangles computed by the stack layout ===
    Rectangle headerRect;
    Rectangle footerRect;
    Rectangle totalsRect;
    Rectangle signatureRect;
    Rectangle bodyRect;
    Rectangle colRect1;
    Rectangle colRect2;
    Rectangle colRect3;
    Rectangle colRect4;

    TextBlock copyLabel;	// copy label over the body area
    Bounds pageContent;	// built page content

    DrawItem letterhead;
    DrawItem footer;	// footer lines, when configured

    // === Formatters (decimal separator from the report settings) ===
    AmountFormatter smallAmountFormat;
    AmountFormatter vatFormat;
    AmountFormatter amountFormat;
    AmountFormatter unitFormat;
    AmountFormatter boxFormat;
    DateFormatter dateFormat;	// date format for lines

    // === Duplex mode support ===
    PageBox duplexPage;	// extra page for duplex printing

    // === Back reference ===
    final JobReport report;

// .......... Constructor ......................................................
    JobPageLayout(JobReport report, Rectangle rect, SQLQuery result) {
        this.report = report;

        // Read settings.
        readSettings(result);

        // Set style by default
        initStyles();

        // Exception to style by default, depending on format options
        StackBox headerSection = null;
        LayoutBox letterheadBox = new LayoutBox();
        LayoutBox headerBox = null;
        LayoutBox footerBox = null;
        LayoutBox totalsBox = null;
        LayoutBox signatureBox = null;
        LayoutBox colBox1 = null;
        LayoutBox colBox2 = null;
        LayoutBox colBox3 = null;
        LayoutBox colBox4 = null;
        if (newFormat) {
            // Add line of fields
            addHeaderRows(result);
        } else {
            // The older format uses a horizontal header split into four proportional parts,
            // 15/15/25/10. The saved rectangles come from it.
            headerSection = new StackBox(false);
            // Add sections for older format
            headerSection.add(headerBox = new LayoutBox(), -15);
            headerSection.add(footerBox = new LayoutBox(), -15);
            headerSection.add(totalsBox = new LayoutBox(), -25);
            headerSection.add(signatureBox = new LayoutBox(), -10);
        }

        // Letterhead area with the box below it
        StackBox bannerStack = new StackBox(false);
        bannerStack.add(letterheadBox, -1);
        bannerStack.addGap();
        bannerStack.add(headerStyle, -1);

        // Create layout for the body
        LayoutBox body = new LayoutBox();
        LayoutBox totalsBox_aux = null; 

        StackBox bottomStack = new StackBox(false);
        if (newFormat) {
            // Newer format
            bottomStack.add(signatureStyle = createBoxStyle(), -4);
            bottomStack.add(totalsBox_aux = new LayoutBox(), -5);
        } else {
            // Older format
            bottomStack.add(colBox1 = new LayoutBox(), -1);
            bottomStack.add(colBox2 = new LayoutBox(), -1);
            bottomStack.add(colBox3 = new LayoutBox(), -1);
            bottomStack.add(colBox4 = new LayoutBox(), -1);
        }

        // Stack them together
        StackBox pageStack = createBodyLayout(rect, result);
        // Letterhead area
        pageStack.add(bannerStack, newFormat ? 110 : 90);
        pageStack.addGap();
        // Add header fields
        if (newFormat) {
            // One extra unit is added to the height of two header rows, which holds the field
            // labels and their values.
            pageStack.add(headerTable, 1 + headerTable.getRowHeight() * 2);
        } else {
            pageStack.add(headerSection, KeyValueTable.rowHeight(FontStyle.NORMAL));
        }
        // Body takes the remaining space
        pageStack.add(body, -1);
        // Bottom block, fixed height
        if (newFormat) {
            pageStack.add(bottomStack, 60);
        } else {
            pageStack.add(bottomStack, KeyValueTable.rowHeight(FontStyle.NORMAL));
        }

        // Create box for footer
        LayoutBox footerArea = new LayoutBox();
        // Add footer strings
        StackBox footerSection = addFooter(pageStack, footerArea, result);

        // Make layout
        pageStack.layout();
        if (footerSection != null) {
            // Place box
            footerSection.setBounds(footerArea.getBounds());

            // Layout assets
            footerSection.layout();

            // Build asset
            footer = footerSection.build();
        }

        // Join items of page
        pageContent = (Bounds) pageStack.build();

        // Letterhead
        addLetterhead(result, letterheadBox.getBounds());

        // Body area
        bodyRect = body.getBounds();

        // Frame it
        pageContent.add(new BarShape(bodyRect, null, Fonts.frameColor()));

        if (newFormat) {
            // Signature box
            Cell assets = signatureStyle.toTextBox();
            assets.setValue((Object) result.getString(PrintJobReport.formatPrefix+"FIRMA"));

            // Add signature
            pageContent.add(assets);

            // Add totals
            addTotals(result, totalsBox_aux.getBounds());

        } else {
            // Save rectangles for boxes
            headerRect = headerBox.getBounds();
            footerRect = footerBox.getBounds();
            totalsRect = totalsBox.getBounds();
            signatureRect = signatureBox.getBounds();
            bodyRect = body.getBounds();
            colRect1 = colBox1.getBounds();
            colRect2 = colBox2.getBounds();
            colRect3 = colBox3.getBounds();
            colRect4 = colBox4.getBounds();
        }
        // Add label attached to body
        addCopyLabel(result);

        // Add duplex page
        addDuplex(result);
    }

// .......... fun--- --- readSettings ..........................................
    private void readSettings(SQLQuery result) {
        // Main format
        newFormat = result.getString(PrintJobReport.formatPrefix+"TIPO").equals("N");

        job = result.getString(PrintJobReport.formatPrefix+"TRABAJO");
        date = result.getString(PrintJobReport.formatPrefix+"FECHA");
        phone = result.getString(PrintJobReport.formatPrefix+"TELEFONO");
        pageNumber = result.getString(PrintJobReport.formatPrefix+"PAGINA");
        totalMobile = result.getString(PrintJobReport.formatPrefix+"TOTALMOB");
        totalMaterial = result.getString(PrintJobReport.formatPrefix+"TOTALMAT");
        vatAmount = result.getString(PrintJobReport.formatPrefix+"IVAIMP");
        total = result.getString(PrintJobReport.formatPrefix+"TOTAL");
        notes = result.getString(PrintJobReport.formatPrefix+"OBSERV");

        // Basic options
        originalColor = result.getBoolean(PrintJobReport.formatPrefix+"COLORORG");
        copyColor = result.getBoolean(PrintJobReport.formatPrefix+"COLORCOP");
        economyMode = result.getBoolean(PrintJobReport.formatPrefix+"AHORRAR");
        showAmount = result.getBoolean(PrintJobReport.formatPrefix+"XIMPORTE");

        // Localize formats.
        boolean decimalComma = result.getBoolean(PrintJobReport.formatPrefix+"COMADECIMAL");
        smallAmountFormat = new AmountFormatter(4, 2, false);
        vatFormat = new AmountFormatter(8, 2);
        amountFormat = new AmountFormatter(9, 2);
        unitFormat = new AmountFormatter(6);
        boxFormat = ScaledNumberField.newScaledField(6, report.database);

        // Apply decimal separator
        smallAmountFormat.setDecimalComma(decimalComma);
        vatFormat.setDecimalComma(decimalComma);
        amountFormat.setDecimalComma(decimalComma);
        unitFormat.setDecimalComma(decimalComma);
        boxFormat.setDecimalComma(decimalComma);

        // Date format
        dateFormat = new DateFormatter(result.getString(PrintJobReport.formatPrefix+"FFECHALIN"), result.getString(PrintJobReport.formatPrefix+"LENGUAJE"));
    }

    // ===
    // Builds the letterhead from the MEMBRETN/MEMBRETR texts, the logo
    // image and, in the newer format, an optional title.
    private void addLetterhead(SQLQuery result, Rectangle rect) {
        String headerStyle = result.getString(PrintJobReport.machinePrefix+"MEMBRETN");
        String headerInfo = result.getString(PrintJobReport.machinePrefix+"MEMBRETR");
        // Create image
        byte[] rawImage = (byte[])result.get(PrintJobReport.linePrefix+"IMAGEN");
        ImageData image = (rawImage == null) ? null : new ImageData(rawImage);

        // Optional title
        String headerTitle = null;
        if (newFormat && result.getBoolean(PrintJobReport.formatPrefix+"XTITULO")) {
            headerTitle = result.getString(PrintJobReport.formatPrefix+"TITULO");
        }

        // Letterhead assets
        Letterhead logo = new Letterhead(headerStyle, headerInfo, image, headerTitle);

        // Place box
        logo.setBounds(rect);

        // Layout things and build asset
        logo.layout();

        // Extract the asset
        letterhead = logo.build();
    }

    // ===
    // Style of the box below the letterhead.
    private void initStyles() {
        headerStyle = new BorderedBox();
        headerStyle.setBorder(2, 2, 2, 2);
        headerStyle.setMargin(4, 7, 4, 7);
        headerStyle.setCorner(10, 10);
        headerStyle.setBackground(Fonts.bannerColor());
    }

    // ===
    // Header field table of the newer format. AVISO, REFERENCIA and DNICIF
    // are added only when enabled in the report settings.
    private void addHeaderRows(SQLQuery result) {
        // Create a table
        headerTable = new KeyValueTable(FontStyle.DEFAULT);
        // Add columns 
        headerTable.addColumn("TRABAJO", FontStyle.NORMAL, result.getString(PrintJobReport.formatPrefix+"TRABAJO"), "1234-WW.123456", Alignment.CENTER, VerticalAlignment.CENTER);
        headerTable.addColumn("FECHA", FontStyle.NORMAL, result.getString(PrintJobReport.formatPrefix+"FECHA"), "31-12-2007-", Alignment.CENTER, VerticalAlignment.CENTER);
        // Modify the format
        headerTable.setRowValue("FECHA", new DateFormatter(result.getString(PrintJobReport.formatPrefix+"FFECHA"), result.getString(PrintJobReport.formatPrefix+"LENGUAJE")));

        if (result.getBoolean(PrintJobReport.formatPrefix+"XAVISO")) {
            headerTable.addColumn("AVISO", result.getString(PrintJobReport.formatPrefix+"AVISO"), "1234-123456", Alignment.CENTER, VerticalAlignment.CENTER);
        }
        if (result.getBoolean(PrintJobReport.formatPrefix+"XREFERENCIA")) {
            headerTable.addColumn("REFERENCIA", result.getString(PrintJobReport.formatPrefix+"REFERENCIA"), -5, Alignment.CENTER, VerticalAlignment.CENTER);
        }
        if (result.getBoolean(PrintJobReport.formatPrefix+"XDNICIF")) {
            headerTable.addColumn("DNICIF", result.getString(PrintJobReport.formatPrefix+"DNICIF"), "12.345.678-WW", Alignment.CENTER, VerticalAlignment.CENTER);
        }
        headerTable.addColumn("TELEFONO", result.getString(PrintJobReport.formatPrefix+"TELEFONO"), "123 45 67 89, 123 45 67 89", Alignment.CENTER, VerticalAlignment.CENTER);
        headerTable.addColumn("PAGINA", result.getString(PrintJobReport.formatPrefix+"PAGINA"), "12  /  12", Alignment.CENTER, VerticalAlignment.CENTER);
    }

    // ===
    // Creates the signature box style (newer format).
    private BorderedBox createBoxStyle() {
        BorderedBox box = new BorderedBox();
        box.setMargin(1, 5, 3 ,3);
        box.setBackground(Fonts.bannerColor());
        return box;
    }

    // ===
    // Outer vertical stack inside the page margins. The older format
    // uses half the page height.
    private StackBox createBodyLayout(Rectangle rect, SQLQuery result) {
        pageSize = new Dimension(rect.width, rect.height);

        if (!newFormat) {
            // The older format uses half the page height. For example, a page height of 1000 gives
            // a pageSize height of 500, before margins.
            pageSize.height = pageSize.height / 2;
        }

        // Page limits
        margins = new Insets(
                    Fonts.scale(result.getInt(PrintJobReport.formatPrefix+"PAGMARSUP")),
                    Fonts.scale(result.getInt(PrintJobReport.formatPrefix+"PAGMARIZQ")),
                    Fonts.scale(result.getInt(PrintJobReport.formatPrefix+"PAGMARINF")),
                    Fonts.scale(result.getInt(PrintJobReport.formatPrefix+"PAGMARDER")));

        // Add page limits to size
        Rectangle bounds = new Rectangle(pageSize);
        // The stack gets the page size minus the margins. Its origin stays at 0,0, and createPage
        // passes the margins separately.
        bounds.width -= (margins.left + margins.right);
        bounds.height -= (margins.top + margins.bottom);

        return new StackBox(bounds, true);
    }

    // ===
    // Builds the optional footer lines (PIE1 / PIE2). Each present line
    // adds 20 to the height reserved for the footer box in the parent
    // stack. Returns null if both strings are absent.
    private StackBox addFooter(StackBox stack, LayoutBox box, SQLQuery result) {
        int size = 0;
        StackBox footer = null;

        // Add first line
        String txt;
        if ((txt = result.getString(PrintJobReport.formatPrefix+"PIE1")) != null) {
            footer = new StackBox(true);
            TextBlock assets = new TextBlock(txt, FontStyle.NORMAL);
            // Each present line reserves 20: a spacer of 1 and text of 19. Both lines present
            // gives 40, and no lines means no footer box.
            size += 20;
            footer.addSpacer(1);
            footer.add(assets, 19);
        }

        // Add second line
        if ((txt = result.getString(PrintJobReport.formatPrefix+"PIE2")) != null) {
            if (footer == null) {
                footer = new StackBox(true);
            }

            TextBlock assets = new TextBlock(txt, FontStyle.NORMAL, Fonts.shadeColor());
            size += 20;
            footer.addSpacer(1);
            footer.add(assets, 19);
        }

        // Add gap
        if (size > 0) {
            stack.add(box, size);
        }

        return footer;
    }

    // ===
    // Builds the totals table and the total row below it (newer format).
    private void addTotals(SQLQuery result, Rectangle rect) { 
        // Build region
        int rx = rect.x;
        int ry = rect.y;
        int rw = rect.width;
        int rh = rect.height;

        // Create a table
        totalsTable = new KeyValueTable(rx, ry, rw, rh - 20);
        // Add internal columns
        totalsTable.addColumn("TOTALMOB", result.getString(PrintJobReport.formatPrefix+"TOTALMOB"), amountFormat);
        totalsTable.addColumn("TOTALMAT", result.getString(PrintJobReport.formatPrefix+"TOTALMAT"), amountFormat);
        totalsTable.addColumn("BASE", result.getString(PrintJobReport.formatPrefix+"BASE"), amountFormat);
        totalsTable.addColumn("IVAIMP", result.getString(PrintJobReport.formatPrefix+"IVAIMP"), vatFormat);
        // Layout the table
        totalsTable.layout();
        // Build and add the table
        pageContent.add(totalsTable.build());

        // Left edge of the BASE column
        int lastWidth = totalsTable.getCellBounds("BASE").x;

        // Total label
        Cell totalCell = new Cell(rx, ry + rh - 20, lastWidth, 20, FontStyle.NORMAL);
        totalCell.setAlignment(Alignment.RIGHT, VerticalAlignment.CENTER);
        // The label is the TOTAL setting followed by ":  ". A null setting would show "null:  ".
        totalCell.setValue((Object) (result.getString(PrintJobReport.formatPrefix+"TOTAL") + ":  "));

        // Box for the total value
        totalRowStyle = new BorderedBox(rx + lastWidth, ry + rh - 20, rw - lastWidth, 20);
        totalRowStyle.setAlignment(Alignment.CENTER, VerticalAlignment.CENTER);
        totalRowStyle.setBorderColor(Fonts.frameColor());
        totalRowStyle.setFont(FontStyle.TOTAL);

        // Shade the label area
        pageContent.add(new BarShape(totalCell.getBounds(), Fonts.shadeColor(), Fonts.frameColor()));
        // Add label and value box
        pageContent.add(totalCell);
        pageContent.add(totalRowStyle.build());
    }

    // ===
    // Copy label over the body area.
    private void addCopyLabel(SQLQuery result) {
        copyLabel = ReportBase.createCopyLabel(bodyRect, result.getString(PrintJobReport.formatPrefix+"COPIA"), FontStyle.COPY_LABEL);
    }

    // ===
    // Extra page for duplex printing, when enabled.
    private void addDuplex(SQLQuery result) {
        // Duplex printing
        if (result.getBoolean(PrintJobReport.formatPrefix+"DUPLEX")) {
            // Create page for duplex page
            duplexPage = createPage();
        }
    }

    // ===
    // Empty page with this layout's size and margins.
    final PageBox createPage() {
        // Uses the stored pageSize and margins, so it can only be called after the layout is
        // built.
        return new PageBox(pageSize, margins);
    }
}
