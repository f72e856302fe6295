/*
 * Defines the contract tracking report on top of the INF_SEGUIMIENTO procedure. It adds a contract
 * filter field with a lookup and builds the contract selection text passed to the procedure. It
 * also describes the contract columns, the printed filter line and the export headings. The
 * constructor opens the parameter dialog immediately.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import lib.util.XArray;

public class ContractTrackingReport extends ProcedureReport {

  private NumberField contractField = new NumberField(8);

  public ContractTrackingReport(AppContext con, Session ses) {
    super(con, ses, "INF_SEGUIMIENTO", "Seguimiento de contratos");
    showParamDialog();
  }

  @Override
  protected XArray buildArguments(FieldMap params) {
    Integer contract = params.getInteger("CONTRATO");
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO,REFERENCIA,CLIENTE,C.NOMBREF,FECHAFIRMA ");
    sb.append("FROM CONTRATOS,CONTACTOS C WHERE ");
    // With contract 123 the text reads "... WHERE CODIGO=123 AND 'C'=C.TIPO AND CLIENTE=C.CODIGO "
    // with no ORDER BY. With no contract, the CODIGO condition is dropped and rows are ordered by
    // CODIGO.
    if (contract != null) sb.append("CODIGO=" + contract + " AND ");
    sb.append("'C'=C.TIPO AND CLIENTE=C.CODIGO ");
    if (contract == null) sb.append("ORDER BY CODIGO");
    // The base class arguments come first. The selection text, the CTOSSEGUI name and the index
    // clause are appended after them, in that order.
    XArray args = super.buildArguments(params);
    args.add(sb.toString());
    args.add("CTOSSEGUI");
    args.add("CONTRATO,FECHA,LINEA INDEX CONTRATO=?");
    return args;
  }

  @Override
  protected void addFilterFields(FormPanel2 form) {
    form.addField("Contrato:", contractField);
    super.addFilterFields(form);
  }

  @Override
  protected void loadFields(FieldMap params) {
    params.put("CONTRATO", contractField);
  }

  @Override
  protected void beforeOpen() {
    getFilterDialog().addLookup(contractField, "CONTRATOS", "Contrato");
  }

  @Override
  protected void processRow(ReportTable table, FieldMap params) {
    table.addColumn("CODIGO", "Contrato", new IntegerFormat(8));
    table.addSpace();
    table.addColumn("REFERENCIA", "Referencia", -3);
    table.addSpace();
    table.addColumn("CLIENTE", "", new IntegerFormat(context.getCompanyCode()));
    table.addSpace();
    table.addColumn("C.NOMBREF", "Cliente", -4);
    table.addSpace();
    table.addColumn("FECHAFIRMA", "F. firma", new DateFormatter());
  }

  @Override
  protected void applyRow(AddressLines lines) {
    lines.addLine("Contrato", contractField.getObject());
  }

  @Override
  protected boolean validateQuery(SQLQuery query) {
    // Rows without a CODIGO are rejected.
    return query.get("CODIGO") != null;
  }

  @Override
  protected void writeOutput(ReportRows rows) throws IOException {
    rows.addValue("Contrato");
    rows.addValue("Referencia");
    rows.addValue("Cliente");
    rows.addValue("Nombre fiscal");
    // The five headings follow the five columns selected in buildArguments.
    rows.addValue("Fecha firma");
  }

}
