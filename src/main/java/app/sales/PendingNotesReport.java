package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * A listing of pending notes, produced either as pages or as exported rows from the same query.
 */
public class PendingNotesReport extends ReportBase {
  Session session;

  public PendingNotesReport(AppContext context, Session session) {
    super(context, "Listado de notas pendientes");
    this.session = session;
    new PendingNotesParams(this);
  }

  @Override
  public PageSource createPages(Rectangle rectangle, Connection connection, FieldMap params) {
    return new PendingNotesPage(this, rectangle, connection, params);
  }

  @Override
  public ReportRows createRows(ReportOutput output, Connection connection, FieldMap params) throws IOException {
    return new PendingNotesRows(this, output, connection, params);
  }

  /**
   * Builds and runs the query. Filter values are inserted into the SQL text as they are given, not
   * bound as parameters.
   */
  SQLQuery buildPendingQuery(Connection connection, FieldMap params) {
    StringBuilder builder = new StringBuilder();
    // Añadimos las columnas generales de las notas:
    builder.append("SELECT ALMACEN,CAJA,NUMERO,FECHA,");
    // Añadimos el identificador y el nombre del cliente, así como el total y el importe 
    // entregado de cada nota:
    builder.append("CLIENTE,C.NOMBREF,TOTAL,ENTREGADO ");
    builder.append("FROM TICKETS,CONTACTOS C ");
    // Enlazamos cada nota con el contacto de tipo cliente que le corresponde:
    builder.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO");
    // Si se ha definido algún almacén restringimos la consulta a sus notas:
    if (!params.isNull("ALMACEN"))
      builder.append(" AND ALMACEN=" + params.get("ALMACEN"));
    // Si se ha definido alguna caja la restringimos:
    if (!params.isNull("CAJA"))
      builder.append(" AND CAJA=" + params.get("CAJA"));
    // Si se ha definido algún cliente restringimos la consulta a sus notas:
    if (!params.isNull("CLIENTE"))
      builder.append(" AND CLIENTE=" + params.get("CLIENTE"));
    // Ordenamos los datos por estado (pendiente o entregada), tipo y el valor de la
    // ordenación, que puede ser la fecha a la que se generó la nota o el cliente:
    builder.append(" ORDER BY PENDIENTE,TIPO,");
    // ORDEN must be FECHA or CLIENTE, and any other value fails. A null ORDEN raises a
    // NullPointerException.
    if (params.get("ORDEN").equals("FECHA"))
      builder.append("FECHA,CODIGO ");
    else if (params.get("ORDEN").equals("CLIENTE"))
      builder.append("CLIENTE,CODIGO ");
    else
      throw new AssertionError();
    // Restringimos la selección para retornar solo notas pendientes y añadimos la condición
    // del cliente para optimizar el filtrado:
    builder.append(" INDEX PENDIENTE=TRUE,TIPO='N'");
    // The client key is added to the index hint only when the sort is by client.
    if (params.get("ORDEN").equals("CLIENTE") && !params.isNull("CLIENTE"))
      builder.append(",CLIENTE=" + params.get("CLIENTE"));
    // Ejecutamos la consulta y retornamos el resultado:
    SQLQuery query = new SQLQuery(connection, builder.toString());
    query.run();
    return query;
  }
}
