package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

/**
 * Implementación del informe de artículos pendientes por cliente o por proveedor.
 */
public class PendingArticlesReport extends ReportBase {

    /**
     * Clase que proporciona datos de configuración del gestor.
     */
    ManagementParams source;

    /**
     * Filtrado por categorías para los sujetos (clientes o proveedores) incluidos en el informe.
     */
    TypeFilter subjectTypes;

    /**
     * Filtrado por categorías para los artículos incluidos en el informe.
     */
    TypeFilter articleTypes;

    /**
     * Only "PROVEEDOR" or "CLIENTE" are accepted; any other value throws in the constructor.
     */
    private String kind;
    String pluralKey;
    String label;
    String labelPlural;

    /**
     * Crea la clase de solicitud del informe.
     * @param context Contexto de la aplicación.
     * @param params Acceso a la configuración del gestor.
     * @param kind Tipo de artículos pendientes:
     * PROVEEDOR para pendientes de recibir y CLIENTE para pendientes de servir.
     */
    public PendingArticlesReport(AppContext context, ManagementParams params, String kind) {
        // describe runs before the super call completes and rejects an unknown kind before
        // anything else is built.
        super(context, "Artículos pendientes de " + describe(kind));
        this.source = params;
        this.kind = kind;

        if ("PROVEEDOR".equals(kind)) {
            pluralKey = "PROVEEDORES";
            label = "Proveedor";
            labelPlural = "Proveedores";
        }
        else if ("CLIENTE".equals(kind)) {
            pluralKey = "CLIENTES";
            label = "Cliente";
            labelPlural = "Clientes";
        }
        else {
            throw new AssertionError();
        }

        subjectTypes = new TypeFilter(context);
        subjectTypes.setVisibleRows(7);
        // The types table name comes from the first three letters of kind, e.g. "CLIENTE" gives
        // "TIPOSCLI".
        subjectTypes.setTable("TIPOS" + kind.substring(0, 3));
        articleTypes = new TypeFilter(context);
        articleTypes.setVisibleRows(7);
        articleTypes.setTable("TIPOSART");
        // The dialog registers itself with this report through its constructor, so the result is
        // not kept.
        new PendingArticlesParams(this);
    }

    private static String describe(String kind) {
        if ("CLIENTE".equals(kind)) return "servir por cliente";
        if ("PROVEEDOR".equals(kind)) return "recibir por proveedor";
        throw new AssertionError();
    }

    @Override
    public SQLQuery buildQuery(Connection con, FieldMap par) {
        XArray params = new XArray();

        // Se incluyen los filtros indicados como parámetros:

        params.add(kind);
        // Filter parameters 1 to 8 are passed by position; the procedure relies on this order,
        // followed by the included and excluded type lists.
        for (int j = 1; j <= 8; j++)
            params.add(par.getParameter(j));
        params.add(subjectTypes.getIncluded());
        params.add(subjectTypes.getExcluded());
        params.add(articleTypes.getIncluded());
        params.add(articleTypes.getExcluded());

        // Se genera la sentencia SQL utilizando estos filtros:

        SQLQuery q = new SQLQuery(con, "CALL INF_ARTICULOS_PDTES_SUJETO (?)");
        q.set(1, params);
        return q;
    }

    /**
     * Passes only kind, unlike buildQuery, so the rows are not narrowed by the dialog filters.
     */
    SQLQuery pendingQuery(Connection con) {
        XArray params = new XArray();
        params.add(kind);
        SQLQuery q = new SQLQuery(con, "CALL INF_ARTICULOS_PDTES_SUJETO (?)");
        q.set(1, params); q.run();
        return q;
    }

    @Override
    public PageSource createReport(Rectangle b, Connection con, FieldMap par) {
        return new PendingArticlesPage(this, b, con, par);
    }

    @Override
    public ReportRows createSink(
            ReportOutput o, Connection con, FieldMap par) throws IOException {
        return new PendingArticlesSheet(this, o, con, par);
    }

}
