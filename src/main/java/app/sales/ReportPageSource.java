/*
 * Supplies filled pages for printing a notice. The constructor stores the copy count in
 * owner.pageCount, runs and prepares the query, and builds a ReportLayout only when a first record
 * exists. pageAt returns null once the records run out, which also keeps a missing layout from
 * being touched. For even indexes of a duplex print it returns the shared duplex page. Otherwise
 * it fills a new page, or two stacked halves for a delivery note, with recipient, document info
 * and observations. The query advances only when owner.columnIndex(n) equals pageCount.
 */
package app.sales;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XMap;

/** Creates pages as needed for iteration and display. */
public class ReportPageSource extends PageSource {

    protected ReportPageSource(NoticeSpec b, Rectangle bounds, XMap p) {
        super(bounds);
        (owner = b).pageCount = p.getInteger("NUMCOPIAS");
        owner.query = owner.runQuery(p);
        owner.prepare(owner.query);
        if (owner.query.hasNext()) owner.layout = new ReportLayout(owner, bounds, owner.query);
    }
    
    /**
     * The left box gets one line per non-null client field, with postal code and town joined on a
     * single line. For example, "12345" and "Town" give "12345  Town", and if both are null no
     * line is added. The right box shows the client code, prefixed with "clientName: " when that
     * label is set.
     */
    private void addRecipient(PageBox page) {
        TextBox b1 = owner.layout.headerStyle.toTextBox();
        String s;
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "NOMBREF")) != null) b1.addLine((Object) s);
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "NOMBREC")) != null) b1.addLine((Object) s);
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "DOMICILIO")) != null) b1.addLine((Object) s);
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "DOMICILIO2")) != null) b1.addLine((Object) s);
        {
            StringBuilder b2 = new StringBuilder();
            if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "CPOSTAL")) != null) b2.append(s + "  ");
            if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "POBLACION")) != null) b2.append(s);
            if (b2.length() > 0) b1.addLine((Object) b2.toString());
        }
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "PROVINCIA")) != null) b1.addLine((Object) s);
        TextBox b2 = owner.layout.headerStyle.toTextBox();
        b2.setAlignment(Alignment.RIGHT, VerticalAlignment.BOTTOM);
        b2.addLine((owner.layout.clientName == null ? "" : owner.layout.clientName + ": ") + owner.query.get("CLIENTE"));
        page.add(b1); page.add(b2);
    }
        
    /**
     * OPERARIO shows the operator number and name. When the operator is null it shows the
     * department code and name instead. Phones are joined by ",  " only when both exist, so a lone
     * second phone appears alone.
     */
    private void addDocumentInfo(PageBox page) {
        ReportTable t = owner.layout.headerTable.toTable();
        page.add(t); String[] keys = new String[] { "NUMERO", "FECHA", "USUARIO" };
        for (String s : keys) t.setOptionalValue(s, owner.query.get(s));
        Integer i = owner.query.getInteger("OPERARIO");
        if (i == null)
            t.setValue("OPERARIO", (Object) (owner.query.get("DEPARTAMENTO") + "  :  " +
                owner.query.get(ColumnPrefixes.DEPARTMENT + "NOMBRE")));
        else t.setValue("OPERARIO", (Object) (i + "  :  " + owner.query.get(ColumnPrefixes.OPERATOR + "NOMBREF")));
        StringBuilder b = new StringBuilder(); String s; 
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "TELEFONO1")) != null) b.append(s);
        if ((s = owner.query.getString(ColumnPrefixes.CLIENT + "TELEFONO2")) != null) {
            if (b.length() > 0) b.append(",  "); b.append(s);
        }
        t.setValue("TELEFONO", (Object) b.toString());
    }
    
    /** Fills the box with the notice's observations, blank lines and the layout's observations; cut text ends in dots. */
    private void addObservations(PageBox page) {
        TextBox b = owner.layout.footerStyle.toTextBox();
        // lines is the box's capacity. The arithmetic below always fills exactly that many lines.
        int lines = b.getLineCount(); page.add(b);
        LinkedList lQuery = b.splitLines(owner.query.getString("OBSERV"));
        LinkedList lLayout = b.splitLines(owner.layout.observations);
        int qLines = lQuery.size(), sLines = lLayout.size();
        int empty = 0;
        if (sLines > lines - 2) {
            sLines = lines - 2; qLines = 0;
        } else {
            int req = qLines + sLines + 1;
            empty = (lines < req) ? 0 : 1 + lines - req;
            if (lines < req) qLines -= req - lines;
        }
        Iterator i = lQuery.iterator();
        for (int n = 0; n < qLines; n++) b.addLine(i.next());
        if (empty == 0) b.addLine((Object) "\u00B7\u00B7\u00B7");
        else while (empty-- > 0) b.addEmptyLine();
        Iterator j = lLayout.iterator();
        for (int n = 0; n < sLines; n++) b.addLine(j.next());
        if (sLines < lLayout.size()) b.addLine((Object) "\u00B7\u00B7\u00B7");
    }
    
    /**
     * The recipient, document info and observations are added to the page in that order.
     */
    private void fillPage(PageBox page) {
        addRecipient(page); addDocumentInfo(page); addObservations(page);
    }
    
    @Override
    public PageBox pageAt(int n) {
        if (!owner.query.hasNext()) return null;
        // Even pages of a duplex print reuse the same page.
        if (owner.layout.duplexPage != null && n % 2 == 0) return owner.layout.duplexPage;
        PageBox page = owner.layout.newPage();
        if (owner.layout.deliveryNote) {
            // Both halves are filled from the same current record, so a delivery note prints that
            // record twice.
            PageBox b1 = owner.layout.newInnerPage(), b2 = owner.layout.newInnerPage();
            page.add(b1); page.add(b2);
            page.placeBelow(b2); fillPage(b1); fillPage(b2);
        } else fillPage(page);
        // Until this condition holds, later calls render the same record again.
        if (owner.columnIndex(n) == owner.pageCount) owner.query.next();
        return page;
    }

    /**
     * The NoticeSpec shares pageCount, query and layout with this source.
     */
    final NoticeSpec owner;
}
