/*
 * Writes the contract list as flat export rows. The constructor runs the procedure and writes a
 * heading row of 21 contract columns, plus 10 detail columns when DETALLAR is set. Each nextRow
 * call consumes one record. With details on, a contract's first detail line is appended to the
 * contract's own row, and later detail lines get 21 blank cells in front.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ContractListRowSource extends ReportRows {

  final ContractListReport owner;

  private boolean showDetail;
  /**
   * True while a contract row has been written but not yet ended, waiting for its first detail
   * line.
   */
  private boolean inContractBlock;
  private SQLQuery query;

  ContractListRowSource(ContractListReport owner, ReportOutput out, Connection db,
                        FieldMap params) throws IOException {
    super(out);
    this.owner = owner;
    showDetail = params.getBoolean("DETALLAR");
    inContractBlock = false;
    query = owner.runQuery(db, params);
    addValue("Cliente");
    addValue("Nombre");
    addValue("Contrato");
    addValue("Referencia");
    addValue("Fecha inicio");
    addValue("Fecha baja");
    addValue("Facturado hasta");
    addValue("Periodo");
    addValue("Total anual");
    addValue("Fecha firma");
    addValue("Proyecto");
    addValue("Duracion meses");
    addValue("Serie albarán");
    addValue("Forma de pago");
    addValue("% Dto. comerial");
    addValue("% Dto. especial");
    addValue("% Dto. pronto pago");
    addValue("Representante");
    addValue("% Comisión");
    addValue("Observaciones");
    addValue("Descripción factura");
    if (showDetail) {
      addValue("Artículo");
      addValue("Descripción");
      addValue("Unidades");
      addValue("Precio");
      addValue("Descuento");
      addValue("Fecha inicio");
      addValue("Fecha baja");
      addValue("Facturado hasta");
      addValue("Observaciones");
      addValue("Obs. Internas");
    }
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException {
    if (query.hasNext() == false) return false;
    if (query.get("CONTRATO") != null) {
      // A contract with no detail lines left its row open, so that row is ended here before the
      // next contract starts.
      if (inContractBlock && showDetail) endRow();
      for (int f=1; f<=21; f++) {
        // Contract fields are taken by position, so the procedure's first 21 result columns must
        // follow the heading order.
        addValue(query.get(f));
      }
      if (showDetail == false) endRow();
      inContractBlock = true;
    }
    else if (showDetail) {
      if (inContractBlock == false) {
        // Later detail lines fill the 21 contract cells with blanks, so their values fall under
        // the detail headings.
        for (int f=1; f<=21; f++) addBlank();
      }
      inContractBlock = false;
      addValue(query.getString("ARTICULO"));
      addValue(query.getString("NOMBRE"));
      addValue(query.getBigDecimal("UNIDADES"));
      addValue(query.getBigDecimal("PRECIO"));
      addValue(query.getBigDecimal("DESCUENTO"));
      addValue(query.getDate("FECHAINI"));
      addValue(query.getDate("FECHABAJ"));
      addValue(query.getDate("FACHASTA"));
      addValue(query.getString("OBSERV"));
      addValue(query.getString("DESCRIP"));
      endRow();
    }
    // When DETALLAR is off, detail records are skipped but still consumed, and the call still
    // returns true.
    query.next();
    return true;
  }

}
