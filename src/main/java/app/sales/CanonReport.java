/*
 * Renders the canon listing page by page from the query that CanonListing.buildQuery runs in the
 * constructor. Rows are grouped by the sort key: when the key changes, a header shows the key and
 * its name, and detail rows show the other columns with the key left out. Each page starts with
 * the criteria lines drawn from addrFilter and the column titles. prevOrder persists across calls,
 * so a group that spans pages gets no second header.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Informe de cánones.
 */
public class CanonReport extends PageSource {

    // Consulta y definiciones iniciales.
    private String orderKey, prevOrder;
    private SQLQuery q;
    private ReportTable layout;
    private ArrayList coFoot, coHead, coDetail;
    private AddressLines addrFilter = new AddressLines();

    final CanonListing parent;

    /**
     * Construye el informe.
     */
    CanonReport(CanonListing parent, Rectangle size, Connection c,
                FieldMap fields) {
        super(size);

        this.parent = parent;
        orderKey = fields.getString("ORDEN");
        buildColumns(fields);
        buildCriteria(fields);
        q = parent.buildQuery(c,fields);
    }

    /**
     * Construye las distintas columnas.
     */
    private void buildColumns(FieldMap fields) {
        String orderKey = fields.getString("ORDEN");

        // Definición de las columnas.
        ReportTable rt = layout = new ReportTable(
                getSize(),FontStyle.LISTING);
        // The sort key column comes first. With CANON the detail rows show the article and
        // A.NOMBRE, while the canon's C.NOMBRE goes in the group header.
        if (orderKey.equals("CANON")) { // Ordenar por cánones.
            rt.addColumn("CANON",FontStyle.CODE,"Canon",
                    new TextFormat(15)); rt.nextColumn();
            rt.addColumn("ARTICULO",FontStyle.CODE,
                    "Artículo",new TextFormat(15)); rt.nextColumn();
            rt.addDefaultColumn("A.NOMBRE","Nombre"); rt.nextColumn();
        } else if (orderKey.equals("ARTICULO")) {
            // Ordenar por artículos.
            assert orderKey.equals("ARTICULO");
            rt.addColumn("ARTICULO",FontStyle.CODE,
                  "Artículo",new TextFormat(15)); rt.nextColumn();
            rt.addColumn("CANON",FontStyle.CODE,"Canon",
                    new TextFormat(15)); rt.nextColumn();
            rt.addDefaultColumn("C.NOMBRE","Nombre"); rt.nextColumn();
        }
        rt.addFormattedColumn("TIPO","Tipo",new CanonTypeFormatter(this));
        rt.nextColumn();
        rt.addFormattedColumn("FACTOR","Factor",new AmountFormatter(5,3));
        rt.nextColumn();
        rt.addAlignedColumn("COMPRA","Compra",new PriceFormat(),
                Alignment.CENTER); rt.nextColumn();
        rt.addAlignedColumn("VENTA","Venta",new PriceFormat(),
                Alignment.CENTER);
        coFoot = rt.columnNames();
        // coHead drops the sort key, so detail rows leave that column blank and the key is printed
        // only in the group header.
        coHead = rt.columnNames(); coHead.remove(orderKey);

        // Información adicional.
        rt.newRow();
        // The second row is indented by the key column's width and holds the name line, for
        // example C.NOMBRE for CANON. coDetail then adds the key itself.
        rt.addSpace(rt.bounds(orderKey).width); rt.nextColumn();
        rt.addLine(orderKey.charAt(0) + "." + "NOMBRE",FontStyle.NORMAL); coDetail = rt.columnNames();
        coDetail.add(orderKey); rt.newRow();
        rt.addLine("TEXTO",FontStyle.NOTE); rt.newRow();
    }

    /**
     * Complementa el pie de la página con los criterios de selección.
     */
    private void buildCriteria(FieldMap fields) {
        AddressLines al = addrFilter;
        al.addCode("Desde artículo",fields.get("ARTINI"),
                fields.get("INI_NOM"));
        al.addCode("Hasta artículo",fields.get("ARTFIN"),
                fields.get("FIN_NOM"));
        al.addCode("Familia",fields.get("FAMILIA"),
                fields.get("FAM_NOM"));
        al.addTypes(parent.filterPanel,"artículos");
        al.complete();
    }

    /**
     * Rellena el pie de página.
     */
    private void writeFooter(ReportTable rt) {
        while (!addrFilter.isDone()) {
            rt.setValue("TEXTO",(Object) addrFilter.nextLine());
            rt.printRow();
        }
        rt.printTitles(coFoot);
    }

    /**
     * Lee y devuelve el siguiente trozo del informe.
     */
    @Override
    public PageBox pageAt(int pageno) {
        PageBox box = toPageBox();
        ReportTable rt = new ReportTable(layout);
        writeFooter(rt);
        // startRemain is taken after the footer and titles, so the page counts as written only
        // when data rows follow them.
        int startRemain = rt.remaining();
        box.add(rt);
        while (q.hasNext() && rt.remaining() > 0) {
            String currentOrder = q.getString(orderKey);
            if (!currentOrder.equals(prevOrder)) {
                // A new group needs at least three free rows. With fewer, the loop stops and the
                // same query row starts the next page.
                if (rt.remaining() < 3)
                    break;
                prevOrder = currentOrder; rt.printRow();
                ReportBase.printColumns(q,coDetail,rt);
            }
            ReportBase.printColumns(q,coHead,rt);
            q.next();
        }

        // Devuelve la hoja sólo si se escribió algo en ella.
        return (rt.remaining() < startRemain ? box : null);
    }
}
