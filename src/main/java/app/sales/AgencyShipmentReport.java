/*
 * Report entry point for the shipment listing by transport agency. The constructor creates the
 * filter dialog for this report, createPageSource builds the pager for a chosen filter, and
 * runQuery builds and runs the SQL that the pager reads.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XDate;

public class AgencyShipmentReport extends ReportBase {
    /**
     * Session whose codeDigits sets the width of the agency code field and of the customer column.
     */
    Session agencyList;

    public AgencyShipmentReport(AppContext database, Session session) {
        super(database, "Listado de envíos por agencia");
        agencyList = session;
        setPreview(false);
        new AgencyShipmentFilterPanel(this);
    }

    @Override
    public PageSource createPageSource(Rectangle bounds, Connection connection, FieldMap filter) {
        return new AgencyShipmentPages(this, bounds, connection, filter);
    }

    /**
     * The ORDER BY on agency, then date, is what lets AgencyShipmentPages find agency and date
     * breaks by comparing each row with the previous one.
     */
    SQLQuery runQuery(Connection connection, FieldMap filter) {
        Integer agency = filter.getInteger("ATRANSPORTE");
        XDate startDate = filter.getDate("FECHAINI");
        XDate endDate = filter.getDate("FECHAFIN");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ATRANSPORTE,A.NOMBREF,FECHA,ANYO,SERIE,NUMERO,");
        sql.append("BULTOS,PESO,VOLUMEN,ECPOSTAL,EPOBLACION,");
        sql.append("CLIENTE,C.ECPOSTAL,C.EPOBLACION,CC.NOMBREF ");
        sql.append("FROM VENALBARANES,CLIENTES C,CONTACTOS CC,CONTACTOS A ");
        sql.append("WHERE CLIENTE=C.CODIGO ");
        sql.append("AND C.TIPO=CC.TIPO AND C.CODIGO=CC.CODIGO ");
        // The agency name comes from the contact of type 'A' with the agency code; the customer
        // name comes from the contact matching the customer's own type and code.
        sql.append("AND 'A'=A.TIPO AND ATRANSPORTE=A.CODIGO ");
        sql.append("AND BULTOS>0 ");
        sql.append("ORDER BY ATRANSPORTE,FECHA,ANYO,SERIE,NUMERO");
        StringBuilder indexClause = new StringBuilder();
        // Filters go into an INDEX clause, comma separated; substring(1) drops the leading comma.
        // Date bounds are inclusive: an INDEX range includes its bounds.
        if (agency != null)
            indexClause.append(",ATRANSPORTE=" + agency);
        if (startDate != null)
            indexClause.append(",FECHA>'" + startDate + "'");
        if (endDate != null)
            indexClause.append(",FECHA<'" + endDate + "'");
        // Example: with agency 7 and only a start date, the builder holds
        // ",ATRANSPORTE=7,FECHA>'…'" and substring(1) drops the leading comma. With no filter
        // values, no INDEX clause is added.
        if (indexClause.length() > 0)
            sql.append(" INDEX " + indexClause.substring(1));
        SQLQuery query = new SQLQuery(connection, sql.toString());
        query.run();
        return query;
    }
}
