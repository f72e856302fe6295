/*
 * Project tracking report run through the INF_SEGUIMIENTO procedure. The dialog offers an optional
 * project code with a name lookup. buildArguments adds the project query text, the PROYECSEGUI
 * table name and a field and index spec to the base arguments. Each row shows code, description,
 * client code and fiscal name, and rows without CODIGO are rejected.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;

import lib.util.XArray;

public class ProjectTrackingReport extends ProcedureReport {
    private TextField projectCode = new NumberField(6);
    private TextField projectName = new TextField(40);


    public ProjectTrackingReport(AppContext context, Session session) {
        super(context, session, "INF_SEGUIMIENTO", "Seguimiento de proyectos");
        showParamDialog();
    }



    @Override
    protected XArray buildArguments(FieldMap f) {
        // The project code is optional, so pr may be null and decides both the filter and the
        // ordering below.
        Integer pr = f.getInteger("PROYECTO");
        StringBuilder where = new StringBuilder();
        where.append("SELECT CODIGO,NOMBRE,CLIENTE,C.NOMBREF ");
        where.append("FROM PROYECTOS,CONTACTOS C WHERE ");

        // With project 42 the query reads ...WHERE CODIGO=42 AND 'C'=C.TIPO...; without a project
        // every project is listed.
        if (pr != null) where.append("CODIGO=" + pr + " AND ");
        where.append("'C'=C.TIPO AND CLIENTE=C.CODIGO AND NOT OCULTO ");
        // Ordering is added only for the full list.
        if (pr == null) where.append("ORDER BY CODIGO");

        XArray p = super.buildArguments(f);
        p.add(where.toString());
        p.add("PROYECSEGUI");
        p.add("PROYECTO,FECHA,LINEA INDEX PROYECTO=?");
        return p;
    }



    @Override
    protected void addFilterFields(FormPanel2 p) {
        p.addRow("Proyecto:", projectCode, projectName);
        super.addFilterFields(p);
    }



    @Override
    protected void loadFields(FieldMap f) {
        f.bind("PROYECTO", projectCode);
    }



    @Override
    protected void beforeOpen() {
        getDialog().setLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
    }



    @Override
    protected void processRow(ReportTable t, FieldMap f) {
        t.addColumn("CODIGO", "Proyecto", new IntegerFormat(6));
        t.nextColumn();
        t.addColumn("NOMBRE", "Descripción");
        t.nextColumn();
        // The client code width follows the context's digit count instead of a fixed width.
        t.addColumn("CLIENTE", "", new IntegerFormat(context.codeDigits()));
        t.nextColumn();
        t.addColumn("C.NOMBREF", "Cliente");
    }



    @Override
    protected void applyRow(AddressLines r) {
        r.addFilter("Proyecto",
            projectCode.getObject(), projectName.getObject());
    }



    @Override
    protected boolean validateQuery(SQLQuery q) {
        return q.get("CODIGO") != null;
    }



    @Override
    protected void writeOutput(ReportRows out) throws IOException {
        out.write("Proyecto");
        out.write("Descripción");
        out.write("Cliente");
        out.write("Nombre fiscal");
    }



} // Fin de la clase ProjectTrackingReport
