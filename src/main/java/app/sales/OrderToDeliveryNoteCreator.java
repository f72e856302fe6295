/*
 * Copies a sales order into a new document made of one header row and its lines, using the order
 * as the source of every copied value. run reads six positional arguments, calls insertHeader
 * first and then insertLines, because the lines need the number that the header insert leaves in
 * the header row. insertHeader reads the order header joined with its customer into a header row.
 * insertLines reads the order lines joined with their articles and inserts one line row per order
 * line. Statements and editors are created on first use and kept between runs until close. The new
 * number is exposed once through nextRow.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class OrderToDeliveryNoteCreator extends TypedConnection
{
  /**
   * Prepared on the first insertHeader call and reused by later runs until close nulls it.
   */
  private PreparedStatement orderHeaderQuery;
  private PreparedStatement orderLinesQuery;
  private QuoteCurrencyEditor headerWriter;
  private QuoteLineEditor lineWriter;
  /**
   * Set by run and cleared by the first nextRow call, so each run hands out its result row once.
   */
  private boolean hasResult;
  private final SQLRow resultRow = newRowOf(resultRowType);
  private static final SQLRowType resultRowType = new SQLRowType();
  static
    { resultRowType.add("NUMERO", Types.INTEGER); }
  @Override
  public void run(XArray args) throws SQLException
    {
      // Arguments are positional: order year, series and number, then target year, series and
      // date; too few throws NoSuchElementException and a wrong type throws ClassCastException.
      Iterator it = args.iterator();
      Integer pedidoAnyo = (Integer)it.next();
      String pedidoSerie = (String)it.next();
      Integer pedidoNumero = (Integer)it.next();
      Integer albaranAnyo = (Integer)it.next();
      String albaranSerie = (String)it.next();
      XDate albaranFecha = XDate.get(it.next());
      assert !it.hasNext();
      Integer albaranNumero = insertHeader(pedidoAnyo, pedidoSerie,
       pedidoNumero, albaranAnyo, albaranSerie, albaranFecha);
      insertLines(pedidoAnyo, pedidoSerie, pedidoNumero, albaranAnyo,
       albaranSerie, albaranNumero);
      resultRow.set("NUMERO", albaranNumero);
      hasResult = true;
    }
  private Integer insertHeader(Integer pedAnyo, String pedSerie,
   Integer pedNumero, Integer albAnyo, String albSerie, XDate albFecha)
   throws SQLException
    {
      if (orderHeaderQuery == null)
        orderHeaderQuery = prepareStatement2("SELECT CLIENTE,PROYECTO," +
         "REFERENCIA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES," +
         "C.MONEDA,CAMBIO,REPRESENTANTE,COMISION,OBSERV,OBSINT FROM " +
         "VENPEDIDOS,CLIENTES C WHERE ANYO=? AND SERIE=? AND NUMERO=? " +
         "AND CLIENTE=C.CODIGO");
      int par = 1;
      orderHeaderQuery.setObject(par++, pedAnyo);
      orderHeaderQuery.setObject(par++, pedSerie);
      orderHeaderQuery.setObject(par++, pedNumero);
      ResultSet rset = orderHeaderQuery.executeQuery();
      // Moves onto the single order row that the set(name, rset) calls below copy from.
      rset.next();
      if (headerWriter == null)
        { headerWriter = new QuoteCurrencyEditor(); headerWriter.attach(this); }
      headerWriter.load();
      SQLRow cabRow = headerWriter.getCurrentRow();
      cabRow.set("ANYO", albAnyo);
      cabRow.set("SERIE", albSerie);
      // NUMERO is cleared before insertRow and read back after it, so the returned number is
      // whatever the insert leaves in the row.
      cabRow.setNull("NUMERO");
      cabRow.set("FECHA", albFecha);
      cabRow.set("CLIENTE", rset);
      cabRow.set("SITUACION", "0");
      cabRow.set("PROYECTO", rset);
      cabRow.set("REFERENCIA", rset);
      cabRow.set("TIPONIF", 1);
      cabRow.set("FORMAPAGO", rset);
      cabRow.set("DTOCOM", rset);
      cabRow.set("DTOESP", rset);
      cabRow.set("DTOPPAG", rset);
      cabRow.set("PORTES", rset);
      cabRow.set("EMBALAJES", rset);
      cabRow.set("RETBASE", Numbers.ZERO);
      cabRow.set("RETPOR", Numbers.ZERO);
      cabRow.set("RETIMP", Numbers.ZERO);
      // The three-argument form names the selected label C.MONEDA, since the query takes the
      // currency from the customer table.
      cabRow.set("MONEDA", rset, "C.MONEDA");
      cabRow.set("CAMBIO", rset);
      cabRow.set("TOTALMOB", Numbers.ZERO);
      cabRow.set("TOTAL", Numbers.ZERO);
      cabRow.set("REPRESENTANTE", rset);
      cabRow.set("COMISION", rset);
      cabRow.set("OBSERV", rset);
      cabRow.set("OBSINT", rset);
      headerWriter.insertRow();
      return cabRow.getInteger("NUMERO");
    }
  private void insertLines(Integer pedAnyo, String pedSerie, Integer pedNumero,
   Integer albAnyo, String albSerie, Integer albNumero) throws SQLException
    {
      // These names build both the SELECT list and the copy loop, so any name added here must
      // exist in VENPEDLIN and in the line row.
      String[] colNames = { "ARTICULO","NOMBRE","UNIDADES","PRECIO","DESCUENTO",
       "DTO1","DTO2","DTO3","TIPOIVA","OBSERV","OBSINT" };
      if (orderLinesQuery == null)
        {
          StringBuilder buf = new StringBuilder();
          // A.UNICAJA comes first and is used only for the CAJAS value, not copied by name.
          buf.append("SELECT A.UNICAJA");
          for (String cn : colNames)
            buf.append("," + cn);
          buf.append(" FROM VENPEDLIN,ARTICULOS A");
          buf.append(" WHERE ARTICULO=A.CODIGO AND CANON=NULL");
          buf.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA");
          buf.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
          orderLinesQuery = prepareStatement2(buf.toString());
        }
      int par = 1;
      orderLinesQuery.setObject(par++, pedAnyo);
      orderLinesQuery.setObject(par++, pedSerie);
      orderLinesQuery.setObject(par++, pedNumero);
      ResultSet rset = orderLinesQuery.executeQuery();
      if (lineWriter == null)
        { lineWriter = new QuoteLineEditor(); lineWriter.attach(this); }
      lineWriter.load();
      // Key columns and INVISIBLE are set once; each loop pass then overwrites CAJAS and the
      // copied columns and clears LINEA before inserting.
      SQLRow linRow = lineWriter.getCurrentRow();
      linRow.set("ANYO", albAnyo);
      linRow.set("SERIE", albSerie);
      linRow.set("NUMERO", albNumero);
      linRow.set("INVISIBLE", false);
      while (rset.next())
        {
          Integer cajas = StockLookup.boxCountAbsOrZero(
           rset.getBigDecimal("UNIDADES"), rset.getBigDecimal("A.UNICAJA"),
           0);
          linRow.set("CAJAS", cajas);
          for (String cn : colNames)
            linRow.set(cn, rset);
          linRow.setNull("LINEA");
          lineWriter.insertRow();
        }
    }
  @Override
  public SQLRow nextRow()
    {
      // Returns the result row on the first call after run and null after that.
      boolean has = hasResult;
      hasResult = false;
      return has ? resultRow : null;
    }
  @Override
  public void close() throws SQLException
    {
      // Statements are nulled so the next run prepares them again.
      closeResource(orderHeaderQuery); orderHeaderQuery = null;
      closeResource(orderLinesQuery); orderLinesQuery = null;
      closeResource(headerWriter);
      closeResource(lineWriter);
    }
}
