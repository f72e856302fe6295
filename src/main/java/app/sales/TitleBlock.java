package app.sales;

import java.awt.Rectangle;

import lib.util.XDate;

/**
 * The heading drawn over each page of a listing: the report's heading and the page number on the
 * first line, the title typed in the options and the report date on the second, and a rule under
 * them. Pages are numbered from the first page given in the options; the left margin given there
 * moves the heading right. The report sets the page count once the pages are made.
 */
public class TitleBlock extends PageSource {

    /** Height the heading takes at the top of the page. */
    public static final int HEIGHT = 36;

    private final String header;
    private final String title;
    private final XDate date;
    private final int firstPage;
    private final int leftMargin;
    private int pageCount;

    public TitleBlock(Rectangle area, Object header, String title) { this(area, header, title, null, 1, 0); }

    public TitleBlock(Rectangle area, Object header, String title, XDate date) { this(area, header, title, date, 1, 0); }

    public TitleBlock(Rectangle area, Object header, String title, XDate date, Integer firstPage, Integer leftMargin) {
        super(area);
        // A report may hand its window for the heading: the window's title is printed.
        this.header = header == null ? "" : header instanceof java.awt.Frame ? ((java.awt.Frame) header).getTitle() : header.toString();
        this.title = title;
        this.date = date;
        this.firstPage = firstPage == null || firstPage.intValue() < 1 ? 1 : firstPage.intValue();
        this.leftMargin = leftMargin == null ? 0 : leftMargin.intValue();
    }

    public void setPageCount(int pageCount) { this.pageCount = pageCount; }

    /** Number of pages of the report. */
    public int pageCount() { return pageCount; }

    /** Number printed on the page at the given one-based index. */
    public int localPageNumber(int index) { return index + firstPage - 1; }

    /** Page count printed beside the number; 0 prints none. */
    public int localPageCount(int index) { return pageCount == 0 ? 0 : pageCount + firstPage - 1; }

    @Override
    public PageBox pageAt(int index) {
        PageBox page = toPageBox();
        Rectangle r = getBounds();
        int x = leftMargin, w = r.width - leftMargin, h = HEIGHT / 3;
        int count = localPageCount(index);
        String number = "Página " + localPageNumber(index) + (count > 0 ? " de " + count : "");
        page.add(text(x, 0, w, h, header, FontStyle.BOLD, Alignment.LEFT));
        page.add(text(x, 0, w, h, number, FontStyle.DEFAULT, Alignment.RIGHT));
        if (title != null) page.add(text(x, h, w, h, title, FontStyle.DEFAULT, Alignment.LEFT));
        if (date != null) page.add(text(x, h, w, h, date.getDMY(), FontStyle.DEFAULT, Alignment.RIGHT));
        page.add(new HorizontalLine(x, 2 * h, w, h / 2));
        return page;
    }

    private static TextBlock text(int x, int y, int w, int h, String s, FontStyle style, Alignment alignment) {
        TextBlock block = new TextBlock(x, y, w, h, s, style);
        block.setAlignment(alignment);
        return block;
    }
}
