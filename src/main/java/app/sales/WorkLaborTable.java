package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Work-order labor lines (TRABAMOB). Unlike materials, each change is stored and then posted
 * directly, with no tracker step.
 */
public class WorkLaborTable extends Table
{
  private PreparedStatement query;
  private PreparedStatement statusUpdate;
  private PreparedStatement operatorQuery;

  private WorkHeaderTable preInvoice;
  private BalanceUpdater pendingInvoice;

  private Integer clientId;
  private String status;
  private boolean invoiced;

  @Override
  protected void defineColumns(SQLRowType type)
  {
    super.defineColumns(type);
    type.add("TOTALMOB", Types.DECIMAL);
    type.add("SITUACION", Types.CHAR);
  }

  @Override
  public void openTable() throws SQLException
  {
    setKeyedTable("TRABAMOB", "ANYO,DEPARTAMENTO,NUMERO,LINEA", true);
  }

  @Override
  public void insert() throws SQLException
  {
    loadWorkOrder(getCurrentRow());
    // Only new lines check the operator. An update keeps the line even if its operator has since
    // become inactive.
    checkOperatorActive();
    super.insert();
    applyLaborLine(getCurrentRow());
  }

  @Override
  public void update() throws SQLException
  {
    loadWorkOrder(getOtherRow());
    super.update();
    // The old version's amount is subtracted and the new one added. For example, 2 h changed to 3
    // h at 10 with no discount gives -20 then +30, a net change of +10 to TOTALMOB.
    applyLaborLine(getOtherRow());
    applyLaborLine(getCurrentRow());
  }

  @Override
  public void delete() throws SQLException
  {
    loadWorkOrder(getOtherRow());
    super.delete();
    applyLaborLine(getOtherRow());
  }

  /**
   * Load the data in the work order whose key is supplied by the work labor line.
   *
   * @param workLine
   *          is from TRABAMOB.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void loadWorkOrder(SQLRow workLine) throws SQLException
  {
    if (query == null)
    {
      query = prepareStatement2("SELECT EXCLUSIVE CLIENTE,"
          + "SITUACION,IMPORTEFAC,TOTALMOB,PREFACTURA,FACANYO " + "FROM TRABAJOS "
          + "WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    }
    Integer year = workLine.getInteger("ANYO");
    String department = workLine.getString("DEPARTAMENTO");
    Integer number = workLine.getInteger("NUMERO");
    int col = 1;
    query.setObject(col++, year);
    query.setObject(col++, department);
    query.setObject(col++, number);
    ResultSet row = query.executeQuery();
    // The result of next() is not checked. A key with no matching order fails when the row is
    // read.
    row.next();
    clientId = (Integer) row.getObject("CLIENTE");
    status = row.getString("SITUACION");
    invoiced = row.getBigDecimal("IMPORTEFAC") != null;
    if (row.getObject("FACANYO") != null)
      throw new SQLException("El trabajo está facturado.");
    String preInvoiceState = row.getString("PREFACTURA");
    // PREFACTURA "A" deletes the pre-invoice and goes on, "X" refuses the change, and any other
    // non-null value is treated as impossible.
    if (preInvoiceState != null)
    {
      if (!"A".equals(preInvoiceState))
        if ("X".equals(preInvoiceState))
          throw new SQLException("El trabajo tiene prefactura.");
        else
          throw new AssertionError();
      else
        checkPreInvoice(year, department, number);
    }
    // Status "3" rejects the change after any "A" pre-invoice has already been deleted.
    if (status.equals("3"))
      throw new SQLException("El trabajo está anulado.");
    // Copy the current labor total into the header.
    getHeader().set("TOTALMOB", row);
  }

  /**
   * Delete the pre-invoice on the work order.
   *
   * @param year
   *          part of the order identifier.
   * @param deptId
   *          part of the order identifier.
   * @param number
   *          part of the order identifier.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void checkPreInvoice(Integer year, String deptId, Integer number) throws SQLException
  {
    if (preInvoice == null)
      (preInvoice = new WorkHeaderTable()).copyFrom(this);
    preInvoice.deletePreinvoice(year, deptId, number);
  }

  /**
   * Raise an exception when the operator of the current labor line is inactive.
   */
  private void checkOperatorActive() throws SQLException
  {
    if (operatorQuery == null)
      operatorQuery = prepareStatement2("SELECT ACTIVO " + "FROM OPERARIOS WHERE CODIGO=?");
    operatorQuery.setObject(1, getCurrentRow().get("OPERARIO"));
    ResultSet row = operatorQuery.executeQuery();
    // An unknown operator code fails here, because the result of next() is not checked.
    row.next();
    if (!row.getBoolean("ACTIVO"))
      throw new SQLException("El operario no está en activo.");
  }

  /**
   * Increase the labor total on the work order, and save the order.
   *
   * @param labor
   *          is the labor line from the work order.
   */
  private void applyLaborLine(SQLRow labor) throws SQLException
  {
    SQLRow wdata = getHeader();
    BigDecimal hours = labor.getBigDecimal("HORAS"), price = labor.getBigDecimal("PRECIO"),
        discount = labor.getBigDecimal("DESCUENTO");
    // Only the current row keeps its sign. The old row is negated, so posting both versions yields
    // the net difference.
    if (labor == getCurrentRow())
      ;
    else if (labor == getOtherRow())
      hours = hours.negate();
    else
      assert false;
    BigDecimal laborAmount = ArticlePricing.applyDiscountTotal(hours, price, discount);
    BigDecimal totalLabor = wdata.getBigDecimal("TOTALMOB").add(laborAmount);
    wdata.set("TOTALMOB", totalLabor);
    // Statement not prepared yet?
    if (statusUpdate == null)
      statusUpdate = prepareStatement2("UPDATE TRABAJOS SET SITUACION=?,"
          + "TOTALMOB=? WHERE ANYO=? AND DEPARTAMENTO=?" + " AND NUMERO=?");
    // Move a work order out of the initial state?
    String newStatus = "0".equals(status) ? "1" : status;
    wdata.set("SITUACION", newStatus);
    int col = 1;
    statusUpdate.setObject(col++, newStatus);
    statusUpdate.setObject(col++, totalLabor);
    statusUpdate.setObject(col++, labor.get("ANYO"));
    statusUpdate.setObject(col++, labor.get("DEPARTAMENTO"));
    statusUpdate.setObject(col++, labor.get("NUMERO"));
    if (statusUpdate.executeUpdate() == 0)
      throw new SQLException();
    // The pending invoice is adjusted only after the order row has been written, and only for
    // status "2" orders that have no invoice amount.
    updatePendingInvoice(laborAmount);
  }

  /**
   * Add the (difference in) work order labor amount to the open amount on the invoice.
   *
   * @param amount
   *          is the signed amount of the change.
   * @throws SQLException
   *           for any failure during the process.
   */
  private void updatePendingInvoice(BigDecimal amount) throws SQLException
  {
    // Is it already invoiced?
    if (!invoiced)
    if ("2".equals(status))
    {
      if (pendingInvoice == null)
        (pendingInvoice = new BalanceUpdater()).copyFrom(this);
      pendingInvoice.applyAmount("C", clientId, "PDTFACT", amount);
    }
  }

  @Override
  public void close() throws SQLException
  {
    super.close();
    closeResource(query);
    query = null;
    closeResource(statusUpdate);
    statusUpdate = null;
    closeResource(operatorQuery);
    operatorQuery = null;
    closeResource(preInvoice);
    preInvoice = null;
    closeResource(pendingInvoice);
    pendingInvoice = null;
  }
}
