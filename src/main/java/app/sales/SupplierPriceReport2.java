/*
 * Builds the supplier price report by article and opens its dialog from the constructor.
 * buildQuery joins supplier prices, articles, suppliers, contacts and currencies, filtered by the
 * dialog parameters and the classification panel, and runs the query. The result goes to
 * SupplierPricePage for printing or to SupplierPriceRowSource for export. Ordering by article and
 * then supplier is what lets the page group prices under article headings.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

public class SupplierPriceReport2 extends ReportBase {

    Session owner;

    TypeFilter classPanel;

    public SupplierPriceReport2(AppContext context, Session owner) {
        super(context, "Tarifas de proveedores por artículo");
        this.owner = owner;

        classPanel = new TypeFilter(context);
        classPanel.setVisibleRows(4);
        classPanel.setTypeTable("TIPOSART");

        new SupplierPriceDialog(this);
    }

    @Override
    public PageSource createPage(Rectangle bounds
            , Connection channel, FieldMap parameters) {
        return new SupplierPricePage(this, bounds, channel, parameters);
    }

    @Override
    public ReportRows createRowSource(ReportOutput output
            , Connection channel, FieldMap parameters) throws IOException {
        return new SupplierPriceRowSource(this
                , output, channel, parameters);
    }

    SQLQuery buildQuery(Connection channel, FieldMap parameters) {
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT ARTICULO,A.NOMBRE,PROVEEDOR,C.NOMBREF,");
        builder.append("PRECIO,M.SIMBOLO,DESCUENTO,FECHA,REFERENCIA ");
        builder.append("FROM TARIFASPRO,ARTICULOS A,");
        builder.append("PROVEEDORES P,CONTACTOS C,MONEDAS M");
        // The classification check is added only when filter types are set. Its two placeholders
        // are then the only ones in the statement, which is why positions 1 and 2 are bound below
        // under the same test.
        if (classPanel.getFilterTypes() != null)
            builder.append(",TIPOS_COMPROBAR "
                    + "('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
        builder.append(" WHERE ARTICULO=A.CODIGO");
        builder.append(" AND PROVEEDOR=P.CODIGO");
        builder.append(" AND P.TIPO=C.TIPO AND P.CODIGO=C.CODIGO");
        builder.append(" AND P.MONEDA=M.CODIGO");
        if (!parameters.isNull("FAMILIA"))
            builder.append(" AND A.FAMILIA='"
                    + String.valueOf(parameters.getValue("FAMILIA")).replace("'", "''") + "'");
        builder.append(" AND NOT A.OCULTO");
        if (classPanel.getFilterTypes() != null)
            builder.append(" AND TIPOS_COMPROBAR");
        builder.append(" ORDER BY ARTICULO,PROVEEDOR");

        // Range limits go in an INDEX clause; both bounds are inclusive, so the start and end
        // articles themselves are included.
        ArrayList indexes = new ArrayList();
        if (!parameters.isNull("ARTINI"))
            indexes.add("ARTICULO>'"
                    + String.valueOf(parameters.getValue("ARTINI")).replace("'", "''") + "'");
        if (!parameters.isNull("ARTFIN"))
            indexes.add("ARTICULO<'"
                    + String.valueOf(parameters.getValue("ARTFIN")).replace("'", "''") + "'");
        // The first limit is prefixed with INDEX and each later one with a comma, so with both
        // limits set the clause reads INDEX start,end.
        for (int k = 0; k < indexes.size(); k++) {
            builder.append(k == 0 ? " INDEX " : ",");
            builder.append((String) indexes.get(k));
        }

        SQLQuery query = new SQLQuery(channel, builder.toString());
        if (classPanel.getFilterTypes() != null) {
            query.set(1, classPanel.getFilterMode());
            query.set(2, classPanel.getFilterTypes());
        }
        // The query is run here, so callers can start reading rows at once.
        query.run();

        return query;
    }

}
