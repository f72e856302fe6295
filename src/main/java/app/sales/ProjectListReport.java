/*
 * Project list report: the constructor opens its filter dialog, and createPage builds a
 * ProjectSummaryReport. The detail page is a title block naming the chosen project, and
 * runProcedure runs the INF_PROYECTOS call whose rows that summary pages through.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

public class ProjectListReport extends ReportBase {


    public ProjectListReport(AppContext context) {
        super(context, "Listado de proyectos");
        new ProjectListFilter(this);
    }



    @Override
    public PageSource createPage(Rectangle size, Connection connection, 
                                 FieldMap fields) {
        return new ProjectSummaryReport(this, size, connection, fields);
    }



    @Override
    public PageSource createDetailPage(Rectangle size, Connection connection,
                                       FieldMap fields) {
        return new TitleBlock
                (size, getTitle(), 
                 "Proyecto " + fields.getValue("PROYECTO") + ": " + fields.getValue("NOMBRE"));
    }



    /**
     * Binds the filter values in the order of the CALL placeholders, the project code and then the
     * three detail flags; n steps through positions 1 to 4.
     */
    SQLQuery runProcedure(Connection connection, FieldMap fields) {
        SQLQuery q = new SQLQuery(connection, "CALL INF_PROYECTOS (?,?,?,?)");
        int n = 1;
        q.set(n++, fields.getValue("PROYECTO"));
        q.set(n++, fields.getValue("OBSERV"));
        q.set(n++, fields.getValue("GASTOS"));
        q.set(n++, fields.getValue("RENTABILIDAD"));
        q.run();
        return q;
    }



} // Fin de la clase ProjectListReport
