/*
 * Guards contract dates and pushes date changes down to the contract's lines in CTOSLIN. An update
 * is checked against the billed-to date before it is stored. Changed dates are then copied to the
 * lines that still held the previous ones, and the FINALIZADO flag is recomputed from a billing
 * summary, with a second store only if it differs. Deleting a contract collects its attached
 * files, deletes the row, then removes those files.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import lib.util.XDate;

/**
 * Valida las fechas del contrato, las traslada a sus líneas cuando cambian
 * y mantiene al día el indicador de finalizado.
 */
public class Contract extends RecordForm {

  private PreparedStatement contractLinesQuery;
  private ContractBillingSummary contractLoader;
  private ContractLine contractLineWriter;
  private BlobFileTable listLoader;

  @Override
  protected void defineColumns(SQLRowType t) {
    super.defineColumns(t);
    t.add("FINALIZADO", Types.BIT);
    t.add("TOTAL", Types.DECIMAL);
  }

  @Override
  public void insertLine() throws SQLException {
    validateDates();
    super.insertLine();
  }

  @Override
  public void updateLine() throws SQLException {
    // The checks run before super.updateLine, so a refused change is never stored; propagation
    // needs the stored change and runs after it.
    checkBilledDates();
    super.updateLine();
    propagateDates();
    SQLRow line = currentRow();
    // The billing summary decides the flag; the row is stored again only when they disagree, e.g.
    // summary true and row false.
    boolean finished = loadBilledContract().getBoolean("FINALIZADO");
    if (finished != line.getBoolean("FINALIZADO")) {
      line.set("FINALIZADO", finished);
      super.updateLine();
    }
  }

  private SQLRow loadBilledContract() throws SQLException {
    if (contractLoader == null) {
      contractLoader = new ContractBillingSummary();
      contractLoader.copyFrom(this);
    }
    // Recomputes the summary for this contract code and returns its first row.
    contractLoader.calculate(currentRow().getInt("CODIGO"));
    return contractLoader.nextRow();
  }

  private void validateDates() throws SQLException {
    SQLRow line = currentRow();
    checkEndDate(line.getInt("CODIGO"),
        line.getDate("FECHAINI"), line.getDate("FECHABAJ"));
  }

  private void checkBilledDates() throws SQLException {
    SQLRow line = currentRow();
    Integer code = line.getInt("CODIGO");
    XDate startDate = line.getDate("FECHAINI");
    XDate oldstartDate = previousRow().getDate("FECHAINI");
    XDate endDate = line.getDate("FECHABAJ");
    // A null billed-to date means nothing is billed yet, so only the end-after-start rule applies.
    XDate billedTo = loadBilledContract().getDate("FACHASTA");
    checkEndDate(code, startDate, endDate);
    if (billedTo == null) {
      return;
    }
    if (startDate.compareTo(oldstartDate) != 0) {
      throw new SQLException("Contrato: " + code +
          ". No se puede modificar la fecha de inicio porque está facturado.");
    }
    // An end date equal to the billed-to date passes; only one strictly earlier is refused.
    if (endDate != null && endDate.compareTo(billedTo) < 0) {
      throw new SQLException("Contrato: " + code +
              ". La fecha de baja no puede ser menor a la fecha de facturado hasta.");
    }
  }

  private void checkEndDate(Integer code, XDate startDate,
      XDate endDate) throws SQLException {
    // The end date must be strictly later, so an end date on the same day as the start is refused;
    // a missing end date is accepted.
    if (endDate != null && endDate.compareTo(startDate) <= 0) {
      throw new SQLException("Contrato: " + code +
              ". La fecha de baja debe ser mayor que la fecha de inicio.");
    }
  }

  private void propagateDates() throws SQLException {
    SQLRow line = currentRow();
    SQLRow original = previousRow();
    Integer code = line.getInt("CODIGO");
    XDate startDate = line.getDate("FECHAINI");
    XDate oldStartDate = original.getDate("FECHAINI");
    XDate endDate = line.getDate("FECHABAJ");
    XDate oldEndDate = original.getDate("FECHABAJ");
    // Nothing to propagate when both dates match their stored values as judged by areEqual.
    if (areEqual(startDate, oldStartDate)
        && areEqual(endDate, oldEndDate)) {
      return;
    }
    if (contractLinesQuery == null) {
      String sql = "SELECT EXCLUSIVE LINEA,FECHAINI,FECHABAJ FROM CTOSLIN"
                 + " ORDER BY CONTRATO,LINEA INDEX CONTRATO=?";
      contractLinesQuery = prepareStatement2(sql);
    }
    contractLinesQuery.setObject(1, code);
    try (ResultSet rs = contractLinesQuery.executeQuery()) {
    while (rs.next()) {
      XDate linestartDate = (XDate) rs.getObject("FECHAINI");
      XDate lineendDate = (XDate) rs.getObject("FECHABAJ");
      // only lines that still carry the contract's previous dates follow it
      if (!areEqual(oldStartDate, linestartDate)
          && !areEqual(oldEndDate, lineendDate)) {
        continue;
      }
      if (contractLineWriter == null) {
        contractLineWriter = new ContractLine();
        contractLineWriter.copyFrom(this);
      }
      contractLineWriter.initKeys();
      contractLineWriter.seek(new Object[] { code, rs.getInt("LINEA") });
      if (areEqual(oldStartDate, linestartDate)) {
        contractLineWriter.currentRow().set("FECHAINI", startDate);
      }
      if (areEqual(oldEndDate, lineendDate)) {
        contractLineWriter.currentRow().set("FECHABAJ", endDate);
      }
      // Validation is switched off for these writes, and each date is replaced only where the line
      // held the contract's previous value, so a line with its own start date keeps it while its
      // end date may still follow.
      contractLineWriter.setValidate(false);
      contractLineWriter.updateLine();
    }
    }
  }

  @Override
  public void deleteLine() throws SQLException {
    // Files are gathered by this table's name and key columns, using the stored CODIGO, before the
    // row is deleted, and they are removed only after the delete returns.
    List files = loadLines();
    super.deleteLine();
    listLoader.deleteFiles(files);
  }

  private List loadLines() throws SQLException {
    if (listLoader == null) {
      listLoader = new BlobFileTable();
      listLoader.copyFrom(this);
    }
    return listLoader.removeMatching(getTableName(), getKeyColumns(),
        new Object[] { previousRow().get("CODIGO") });
  }

  @Override
  public void close() throws SQLException {
    super.close();
    closeResource(contractLinesQuery);
    contractLinesQuery = null;
    closeResource(contractLineWriter);
    closeResource(contractLoader);
    closeResource(listLoader);
  }

}
