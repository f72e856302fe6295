package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Implementación de la escritura de datos para el informe de artículos pendientes.
 */
class PendingArticlesSheet extends ReportRows {

    /**
     * Referencia a la clase propietaria de los datos del informe.
     */
    final PendingArticlesReport owner;
    
    /**
     * Datos a incluir en el informe (obtenidos con la llamada al procedimiento correspondiente en la base de datos).
     */
    private SQLQuery cursor;

    private boolean valued;

    /**
     * Crea la fuente de datos para el listado.
     * @param owner Clase que describe el informe y proporciona acceso a los datos de configuración de la aplicación.
     * @param o Destino para la generación de datos.
     * @param con Conexión de la aplicación con la base de datos.
     * @param par Parámetros de filtrado de datos.
     * @throws IOException Si ocurre un error al escribir datos.
     */
    PendingArticlesSheet(PendingArticlesReport owner, 
           ReportOutput o, Connection con, FieldMap par) throws IOException {
        super(o);
        this.owner = owner;
        valued = par.getBoolean("VALORAR");
        cursor = owner.pendingQuery(con);
        addCell("Cliente"); addCell("Nombre cliente"); addCell("Número");
        addCell("Fecha pedido"); addCell("Artículo"); addCell("Descripción");
        addCell("Fecha servicio"); addCell("Unidades");
        if (valued) {
            addCell("Precio");
            addCell("% Descuento"); addCell("Importe");
        }
        endRow();
    }

    @Override
    public boolean nextRow() throws IOException {
        if (!cursor.hasNext())
            return false;
        int length = cursor.getColumnCount();
        // When not valued, the last three query columns, assumed to be price, discount and amount,
        // are dropped to match the header written in the constructor.
        if (!valued) length -= 3;
        for (int j = 1; j <= length; j++)
            addCell(cursor.get(j));
        endRow();
        // Advance only after the row is written; returning false ends the sheet.
        cursor.next();
        return true;
    }

}
