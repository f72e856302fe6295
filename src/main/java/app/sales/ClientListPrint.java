/*
 * Drives the client listing: the constructor stores the session, configures a client-type filter
 * and opens the parameter dialog, createPage and createExport choose the paged or row output, and
 * buildQuery turns the dialog's parameters into one SQL query. ClientListWriter gets its rows from
 * buildQuery, and the type filter is shared with the dialog, which shows it as a tab and saves its
 * selection on accept.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XArray;

public class ClientListPrint extends ReportBase {

  Session config;

  TypeFilter clientTypeFilter;

  //---------------------------------------------------------------------------

  public ClientListPrint(AppContext parent, Session se) {
    super(parent, "Listado de posibles clientes");

    config = se;

    clientTypeFilter = new TypeFilter(parent);
    clientTypeFilter.setGroup(5);
    clientTypeFilter.setTable("TIPOSCLI");

    // Created only after config and clientTypeFilter are set, because the dialog reads the code
    // length and adds the filter as a tab.
    new ClientListDialog(this);
  }

  //---------------------------------------------------------------------------

  @Override
  public PageSource createPage(Rectangle area, 
                               Connection conn, FieldMap params) {

    return new OperatorCard(this, area, conn, params);
  }

  //---------------------------------------------------------------------------

  @Override
  public ReportRows createExport(ReportOutput destination, 
                                 Connection conn, FieldMap params) 
        throws IOException {

    return new ClientListWriter(this, destination, conn, params);
  }

  //---------------------------------------------------------------------------

  SQLQuery buildQuery(Connection conn, FieldMap params) {
    StringBuilder buffer = new StringBuilder();
    // X.NOMBREF comes from the CONTACTOS rows with TIPO 'O' joined on OPERARIO; the writer outputs
    // it as the operator name.
    buffer.append("SELECT CODIGO,OPERARIO,X.NOMBREF,NOMBREF,NOMBREC,");
    buffer.append("DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,");
    buffer.append("CODPAIS,PAIS,DNICIF,TELEFONO,FAX,EMAIL,WEB,");
    buffer.append("CONTACTO,FALTA");
    if (params.getBoolean("OBSERV"))
      buffer.append(",OBSERV");

    buffer.append(" FROM OPERCLIENTES,CONTACTOS X");
    // A null selection means no type restriction, so both the TIPOS_COMPROBAR join and its
    // condition are left out.
    XArray clientTypes = clientTypeFilter.getSelected();
    if (clientTypes != null) {
      buffer.append(",TIPOS_COMPROBAR (");
      buffer.append("'OPERCLITIPOS','CLIENTE',CODIGO,?,?)");
    }
    buffer.append(" WHERE 'O'=X.TIPO AND OPERARIO=X.CODIGO");

    // Los valores de los filtros se pasan como parámetros de la consulta.

    ArrayList<Object> values = new ArrayList<Object>();

    // values collects each optional parameter in the same order its ? is appended, so the binding
    // loop below matches them one to one.
    Object dstart;
    if ((dstart = params.get("ALTAINI")) != null) {
      buffer.append(" AND FALTA>=?");
      values.add(dstart);
    }

    Object dend;
    if ((dend = params.get("ALTAFIN")) != null) {
      buffer.append(" AND FALTA<=?");
      values.add(dend);
    }

    Object cpstart;
    if ((cpstart = params.get("CPINI")) != null) {
      buffer.append(" AND CPOSTAL>=?");
      values.add(cpstart);
    }
      
    Object cpend;  
    if ((cpend = params.get("CPFIN")) != null) {
      buffer.append(" AND CPOSTAL<=?");
      values.add(cpend);
    }

    if (clientTypes != null) {
      buffer.append(" AND TIPOS_COMPROBAR");
    }

    // ORDEN holds the column list of the option chosen in the dialog.
    buffer.append(" ORDER BY " + params.getString("ORDEN"));

    Object agent;
    // INDEX OPERARIO=? comes after ORDER BY, so its value is added last, keeping values in
    // placeholder order.
    if ((agent = params.get("OPERARIO")) != null) {
      buffer.append(" INDEX OPERARIO=?");
      values.add(agent);
    }

    SQLQuery query = new SQLQuery(conn, buffer.toString());

    // Placeholders are numbered from 1 and bound in text order, so the two TIPOS_COMPROBAR ones in
    // FROM come first; with types selected and ALTAINI and OPERARIO set: 1 group, 2 types, 3 start
    // date, 4 operator.
    int index = 1;
    if (clientTypes != null) {
      query.set(index++, clientTypeFilter.getGroup());
      query.set(index++, clientTypes);      
    }

    for (Object value : values)
      query.set(index++, value);

    query.run();

    return query;
  }
}
