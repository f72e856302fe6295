package app.sales;

import java.math.BigDecimal;

/**
 * Query for retrieving pending lines of a order in context
 */
@SuppressWarnings("serial")
public class PendingLinesQuery extends FormDescriptor {

    /**
     * Constructor
     *
     * @param appContext Application context
     * @param type COMPRAS or VENTAS
     */
    protected PendingLinesQuery(AppContext appContext, String type) {

        // Titles and table names are computed by static helpers because they must be ready before
        // the superclass constructor runs.
        super(appContext, titlePrefix(type) + "Artículos pendientes de servir",
                lineTableName(type), "ANYO,SERIE,NUMERO,SERVIDO,ARTICULO,LINEA", 4);

        // Line ID and article
        addColumn("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,SERVIDO,LINEA");
        addCodeColumn("ARTICULO", "Artículo", 15,
                "ANYO,SERIE,NUMERO,SERVIDO,ARTICULO,LINEA");
        addJoin("ARTICULO", "CODIGO", "ARTICULOS A");

        // Description
        addExtraColumn("A.NOMBRE"); // Extra
        addExtraColumn("NOMBRE"); // Extra
        // Uses the article's name when the join finds one, otherwise the name stored on the line,
        // so lines with no matching article still get a description.
        addComputedColumn("Descripción", 40, p -> {
            String articleName = p.getString("A.NOMBRE");
            return articleName != null ? articleName : p.getString("NOMBRE");
        });

        // Extra cols: UNIDADES, UNISERVIDO, and UNIANULADO
        addExtraColumn("UNIDADES");
        addExtraColumn("UNISERVIDO");
        addExtraColumn("UNIANULADO");

        // Pending amount (unities - serviced - canceled)
        addComputedDecimalColumn("Pendiente", 9, 2, p -> {
            // Assumes all three quantity columns are non-null.
            BigDecimal pending = p.getDecimal("UNIDADES");
            pending = pending.subtract(p.getDecimal("UNISERVIDO"));
            pending = pending.subtract(p.getDecimal("UNIANULADO"));
            return pending.signum() < 0 ? Numbers.ZERO : pending;
        } );
    }

    /**
     * Get title prefix
     *
     * @param type COMPRAS or VENTAS
     * @return Title prefix ("Compras - " or "Ventas - ")
     */
    private static String titlePrefix(String type) {
        boolean purchase = type.equals("COMPRAS");
        assert purchase || type.equals("VENTAS");
        return purchase ? "Compras - " : "Ventas - ";
    }

    /**
     * Get name of orders lines table
     *
     * @param type "COMPRAS" or "VENTAS"
     * @return Table name (COMPEDLIN or VENPEDLIN)
     */
    private static String lineTableName(String type) {
        boolean purchase = type.equals("COMPRAS");
        assert purchase || type.equals("VENTAS");
        return purchase ? "COMPEDLIN" : "VENPEDLIN";
    }

}
