/*
 * Defines the canon listing: the constructor sets up a five-level article-type filter and the
 * criteria dialog, createPreview hands page rendering to CanonReport, and buildQuery turns the
 * dialog's fields into one SQL query that joins each canon row to its article name and its canon
 * name.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Listado de cánones.
 */
public class CanonListing extends ReportBase {

    /** Selector de criterios por tipos de artículos. */
    TypeFilter filterPanel;

    /** Construye el informe. */
    public CanonListing(AppContext c) {
        super(c,"Listado de cánones");
        // The filter panel must exist before the dialog is built, because the dialog puts it in
        // its second tab.
        filterPanel = new TypeFilter(c);

        // Define el filtro.
        filterPanel.setLevels(5);
        filterPanel.setTypeTable("TIPOSART");
        new CanonListingDialog(this);
    }

    /**
     * Devuelve la interfaz con la vista previa del informe.
     */
    @Override
    public PageSource createPreview(Rectangle size, Connection c,
                                    FieldMap fields) {
        return new CanonReport(this,size,c,fields);
    }

    /**
     * Selecciona los cánones para el listado.
     */
    SQLQuery buildQuery(Connection c, FieldMap fields) {
        String orderKey = fields.getString("ORDEN");
        String begObj = fields.getString("ARTINI");
        String endObj = fields.getString("ARTFIN");
        String famCode = fields.getString("FAMILIA");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ARTICULO,A.NOMBRE,CANON,C.NOMBRE,");
        sb.append("TIPO,FACTOR,COMPRA,VENTA ");
        sb.append("FROM CANONES,ARTICULOS A,ARTICULOS C");
        // TIPOS_COMPROBAR takes its mode and selection through the two ? placeholders. The same
        // null check guards the join, the WHERE condition and the q.set calls, so the placeholder
        // count always matches the bound values.
        if (filterPanel.getSelection() != null) {
            sb.append(",TIPOS_COMPROBAR ('ARTTIPOS',");
            sb.append("'ARTICULO'," + orderKey + ",?,?)");
        }
        sb.append(" WHERE ARTICULO=A.CODIGO AND CANON=C.CODIGO");
        // The family condition takes its alias from the sort key's first letter: ORDEN CANON tests
        // C.FAMILIA and ORDEN ARTICULO tests A.FAMILIA.
        if (famCode != null)
            sb.append(" AND " + orderKey.charAt(0)
                    + ".FAMILIA='" + famCode.replace("'", "''") + "'");
        if (filterPanel.getSelection() != null)
            sb.append(" AND TIPOS_COMPROBAR");

        // Ordenación.
        sb.append(" ORDER BY " + orderKey);

        // Filtros de rango.
        if (begObj != null && endObj != null && begObj.equals(endObj))
            sb.append(" INDEX " + orderKey + "='" + begObj.replace("'", "''") + "'");
        else {
            // Each bound adds a comma-prefixed condition, and substring(1) drops the first comma.
            // For example, ARTINI A1 and ARTFIN B9 with ORDEN ARTICULO give INDEX
            // ARTICULO>'A1',ARTICULO<'B9'.
            StringBuilder b = new StringBuilder();
            if (begObj != null)
                b.append("," + orderKey + ">'" + begObj.replace("'", "''") + "'");
            if (endObj != null)
                b.append("," + orderKey + "<'" + endObj.replace("'", "''") + "'");
            if (b.length() > 0)
                sb.append(" INDEX " + b.substring(1));
        }

        // Ejecuta la consulta.
        SQLQuery q = new SQLQuery(c,sb.toString());
        if (filterPanel.getSelection() != null) {
            q.set(1,filterPanel.getMode());
            q.set(2,filterPanel.getSelection());
        }
        q.run();
        return q;
    }
}
