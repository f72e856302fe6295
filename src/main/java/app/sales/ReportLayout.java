/*
 * Derives shared page geometry and styles from the current record of a notice query, reading
 * format options, letterhead, logo, margins and footer texts. The constructor fixes the style
 * boxes and the header table. It then stacks the letterhead and header box, header table, footer
 * and optional notes into a body area, and builds firstPage from that stack. ReportPageSource
 * later reads headerStyle, headerTable, footerStyle, clientName, observations, deliveryNote and
 * duplexPage. It creates pages through newPage and newInnerPage.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

/** Creates and sets up all elements needed for the layout of the report. */
class ReportLayout {
    Bounds firstPage;
    PageBox duplexPage;
    BorderedBox headerStyle;
    BorderedBox footerStyle;
    KeyValueTable headerTable;
    String clientName;
    String observations;
    boolean deliveryNote;
    boolean originalColor;
    boolean copyColor;
    TextBlock copyLabel;
    private Dimension printableSize;
    private Insets margins;
    final NoticeSpec owner;
    
    /**
     * loadOptions must come before createBodyLayout, which reads deliveryNote. initFooter must
     * precede initCopyLabel, which uses the footer box's frame after the stack is laid out and
     * built.
     */
    ReportLayout(NoticeSpec b, Rectangle bounds, SQLQuery q) {
        owner = b;
        loadOptions(q);
        initHeader();
        initHeaderTable(q);
        initFooter();
        StackBox right = new StackBox(false);
        right.add(createLetterhead(q), -1); right.addGap();
        right.add(headerStyle, -1);
        StackBox pageLayout = createBodyLayout(bounds, q);
        pageLayout.add(right, 90); pageLayout.addGap();
        // For a row height of 12 this reserves 1 + 24 = 25 units for the header table.
        pageLayout.add(headerTable, 1 + (headerTable.getRowHeight() * 2));
        pageLayout.add(footerStyle, -1);
        addFooterNotes(pageLayout, q);
        pageLayout.layout(); firstPage = (Bounds) pageLayout.build();
        initCopyLabel(q);
        initDuplex(q);
    }

    
    private void loadOptions(SQLQuery q) {
        // The constant-first comparison yields false when the column is null.
        deliveryNote = "D".equals(q.getString(ColumnPrefixes.FORMAT + "TIPO"));
        originalColor = q.getBoolean(ColumnPrefixes.FORMAT + "COLORORG");
        copyColor = q.getBoolean(ColumnPrefixes.FORMAT + "COLORCOP");
        clientName = q.getString(ColumnPrefixes.FORMAT + "CLIENTE");
        observations = q.getString(ColumnPrefixes.FORMAT + "OBSERV");
    }
    
    private LayoutBox createLetterhead(SQLQuery q) {
        byte[] data = (byte[]) q.get(ColumnPrefixes.LOGO + "IMAGEN");
        // With no logo bytes, the letterhead gets a null image.
        ImageData image = (data == null) ? null : new ImageData(data);
        String name = q.getString(ColumnPrefixes.LETTERHEAD + "MEMBRETN");
        String address = q.getString(ColumnPrefixes.LETTERHEAD + "MEMBRETR");
        return new Letterhead(name, address, image);
    }
    
    private void initHeader() {
        headerStyle = new BorderedBox();
        headerStyle.setBorder(2, 2, 2, 2);
        headerStyle.setMargin(4, 7, 4, 7);
        headerStyle.setCorner(10, 10);
        headerStyle.setFont(Fonts.boxFont());
    }
    
    private void initHeaderTable(SQLQuery q) {
        headerTable = new KeyValueTable();
        headerTable.addColumn("NUMERO", q.getString(ColumnPrefixes.FORMAT + "AVISO"), "1234567",
                Alignment.CENTER, VerticalAlignment.CENTER);
        headerTable.addColumn("FECHA", q.getString(ColumnPrefixes.FORMAT + "FECHA"), "31--12--2007",
                Alignment.CENTER, VerticalAlignment.CENTER);
        headerTable.setRowValue("FECHA", new DateFormatter(q.getString(ColumnPrefixes.FORMAT + "FFECHA"),
                q.getString(ColumnPrefixes.FORMAT + "LENGUAJE")));
        // The USUARIO column exists only when XUSUARIO is true. addDocumentInfo sets it through
        // setOptionalValue.
        if (q.getBoolean(ColumnPrefixes.FORMAT + "XUSUARIO"))
            headerTable.addFlexColumn("USUARIO", q.getString(ColumnPrefixes.FORMAT + "USUARIO"), -1,
                Alignment.CENTER, VerticalAlignment.CENTER);
        headerTable.addFlexColumn("OPERARIO", q.getString(ColumnPrefixes.FORMAT + "OPERARIO"), -2,
                Alignment.CENTER, VerticalAlignment.CENTER);
        headerTable.addFlexColumn("TELEFONO", q.getString(ColumnPrefixes.FORMAT + "TELEFONO"), -2,
                Alignment.CENTER, VerticalAlignment.CENTER);
    }

    private void initFooter() {
        footerStyle = new BorderedBox();
        footerStyle.setFont(FontStyle.FOOTER);
        footerStyle.setMargin(1, 5, 3, 5);
    }
    
    /**
     * Page and printable sizes start equal, and TIPO cannot be both "R" and "D", so at most one
     * halving applies. Example: bounds 600x800, TIPO "D" and every margin scaling to 20 give
     * pageSize 600x800 and printable 600x400, reduced to 560x360. The Insets order is top, left,
     * bottom, right.
     */
    private StackBox createBodyLayout(Rectangle bounds, SQLQuery q) {
        pageSize = new Dimension(bounds.width, bounds.height);
        if ("R".equals(q.getString(ColumnPrefixes.FORMAT + "TIPO")))
            pageSize.height /= 2;
        printableSize = new Dimension(pageSize.width, pageSize.height);
        if (deliveryNote)
            printableSize.height /= 2;
        margins = new Insets(
            Fonts.scale(q.getInt(ColumnPrefixes.FORMAT + "PAGMARSUP")), Fonts.scale(q.getInt(ColumnPrefixes.FORMAT + "PAGMARIZQ")),
            Fonts.scale(q.getInt(ColumnPrefixes.FORMAT + "PAGMARINF")), Fonts.scale(q.getInt(ColumnPrefixes.FORMAT + "PAGMARDER")));
        printableSize.width -= margins.left + margins.right;
        printableSize.height -= margins.top + margins.bottom;
        Rectangle area = new Rectangle(printableSize);
        return new StackBox(area, true);
    }
    
    /**
     * Each footer note is added only when its column is non-null, with a spacer before it and a
     * height of 19. The second note also gets the note font.
     */
    private void addFooterNotes(StackBox pageLayout, SQLQuery q) {
        String note1 = q.getString(ColumnPrefixes.FORMAT + "PIE1");
        if (note1 != null) {
            TextBlock b1 = new TextBlock(note1, FontStyle.NOTE);
            pageLayout.addSpacer(1); pageLayout.add(b1, 19);
        }
        String note2 = q.getString(ColumnPrefixes.FORMAT + "PIE2");
        if (note2 != null) {
            TextBlock b2 = new TextBlock(note2, FontStyle.NOTE, Fonts.noteFont());
            pageLayout.addSpacer(1); pageLayout.add(b2, 19);
        }
    }
    
    private void initCopyLabel(SQLQuery q) {
        copyLabel = ReportBase.createLabel(footerStyle.getFrame(), q.getString(ColumnPrefixes.FORMAT + "COPIA"), FontStyle.COPY);
    }
    
    /**
     * The duplex page is an empty page made once, which pageAt hands back for every even index.
     */
    private void initDuplex(SQLQuery q) {
        if (q.getBoolean(ColumnPrefixes.FORMAT + "DUPLEX"))
            duplexPage = newPage();
    }

    /**
     * Full page size with the margins. pageSize is set in createBodyLayout.
     */
    final PageBox newPage() {
        return new PageBox(pageSize, margins);
    }

    /**
     * Printable size without margins; a delivery note places two of these on one page.
     */
    final PageBox newInnerPage() {
        return new PageBox(printableSize);
    }

    private Dimension pageSize;
}
