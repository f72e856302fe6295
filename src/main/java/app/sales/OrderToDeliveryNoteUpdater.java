/*
 * Adds selected sales order lines to a delivery note, either inserting a new note header or
 * updating an existing one. run parses fourteen positional arguments, reads the target series and
 * the order header, writes the header through writeHeader, then calls updateLine for each
 * requested line. Each line is checked against the current order line, filled from the order and
 * its article, and inserted through the line writer. run calls close before and after the work, so
 * statements are prepared anew on every run. Subclasses can change line handling through
 * createLineWriter, updateLine, fillLineDetails and getExtraColumns. The note number is exposed
 * once through nextRow.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;

public class OrderToDeliveryNoteUpdater extends TypedConnection
{
  /**
   * Each statement is prepared on first use within a run and released by close.
   */
  private PreparedStatement seriesQuery;
  private PreparedStatement orderHeaderQuery;
  private PreparedStatement orderLinesQuery;
  private PreparedStatement checkLinesQuery;
  private PreparedStatement articleCommissionQuery;
  private DeliveryNote deliveryHeaderWriter;
  private DeliveryNoteLine deliveryLineWriter;
  private boolean hasResult;
  private final SQLRow resultRow = newRowOf(resultRowType);
  private static final SQLRowType resultRowType = new SQLRowType();
  static
    { resultRowType.add("NUMERO", Types.INTEGER); }

  @Override
  public void run(XArray args) throws SQLException
    {
      // Fourteen positional arguments; a null in the Boolean slot throws NullPointerException on
      // unboxing.
      Iterator it = args.iterator();
      Integer pedidoAnyo = (Integer)it.next();
      String pedidoSerie = (String)it.next();
      Integer pedidoNumero = (Integer)it.next();
      boolean newDeliveryNote = (Boolean)it.next();
      Integer albaranAnyo = (Integer)it.next();
      String albaranSerie = (String)it.next();
      Integer albaranNumero = (Integer)it.next();
      XDate anyadeFecha = (XDate)it.next();
      Integer anyadeAlmacen = (Integer)it.next();
      Integer anyadeAtransporte = (Integer)it.next();
      Integer anyadeBultos = (Integer)it.next();
      BigDecimal anyadePeso = (BigDecimal)it.next();
      String anyadeVolumen = (String)it.next();
      // Each element is itself an XArray of the thirteen values that updateLine reads in order.
      XArray lineas = (XArray)it.next();
      assert !it.hasNext();
      // Releases statements left by an earlier run, so the queries below are prepared again.
      close();
      ResultSet rset = querySeries(albaranSerie);
      // NOFACTURAR is read as an object so a SQL NULL stays null, whereas getBoolean turns a null
      // S.EXENTO into false.
      Boolean noFacturar = (Boolean)rset.getObject("NOFACTURAR");
      boolean clienteExento = rset.getBoolean("S.EXENTO");
      rset = queryOrderHeader(pedidoAnyo, pedidoSerie, pedidoNumero);
      Integer clienteCodigo = (Integer)rset.getObject("CLIENTE");
      // Replaced by the number actually written, which is what the lines and the result use.
      albaranNumero = writeHeader(rset,
       newDeliveryNote, albaranAnyo, albaranSerie, albaranNumero,
       anyadeFecha, anyadeAtransporte, anyadeBultos, anyadePeso, anyadeVolumen,
       noFacturar);
      // Lines are processed in the given order; an exception on one line stops the remaining ones.
      for (XArray linea : (Iterable<XArray>)lineas)
        updateLine(pedidoAnyo, pedidoSerie, pedidoNumero, albaranAnyo,
         albaranSerie, albaranNumero, clienteCodigo, anyadeFecha, anyadeAlmacen,
         clienteExento, linea);
      close();
      resultRow.set("NUMERO", albaranNumero);
      hasResult = true;
    }

  /**
   * Hook for a subclass to supply its own line writer; it is called once, when the writer is first
   * needed.
   */
  protected DeliveryNoteLine createLineWriter()
    { return new DeliveryNoteLine(); }

  private ResultSet querySeries(String serie) throws SQLException
    {
      if (seriesQuery == null)
        seriesQuery = prepareStatement2("SELECT NOFACTURAR,S.EXENTO FROM " +
         "VENSERIES,IVASREP S WHERE CODIGO=? AND IVASERIE=S.CODIGO");
      seriesQuery.setObject(1, serie);
      ResultSet rset = seriesQuery.executeQuery();
      // Positions on the series row that run reads NOFACTURAR and S.EXENTO from.
      rset.next();
      return rset;
    }

  // Creates a new delivery note header, or updates the existing one
  private Integer writeHeader(ResultSet rset,
   boolean newDeliveryNote, Integer albAnyo, String albSerie, Integer
   albNumero, XDate anyadeFecha, Integer anyadeAtransporte, Integer
   anyadeBultos, BigDecimal anyadePeso, String anyadeVolumen, Boolean
   anyadeNoFacturar) throws SQLException
    {
      // The header writer is locked before either the insert or the update path runs.
      if (deliveryHeaderWriter == null)
        { deliveryHeaderWriter = new DeliveryNote();
          deliveryHeaderWriter.attach(this); }
      deliveryHeaderWriter.lockHeader();
      if (newDeliveryNote)
        albNumero = insertHeader(rset,
         albAnyo, albSerie, albNumero, anyadeFecha, anyadeAtransporte,
         anyadeBultos, anyadePeso, anyadeVolumen, anyadeNoFacturar);
      else
        updateHeader(rset,
         albAnyo, albSerie, albNumero, anyadeAtransporte, anyadeBultos,
         anyadePeso, anyadeVolumen);
      return albNumero;
    }

  private Integer insertHeader(ResultSet rset,
   Integer albAnyo, String albSerie, Integer albNumero, XDate anyadeFecha,
   Integer anyadeAtransporte, Integer anyadeBultos, BigDecimal anyadePeso,
   String anyadeVolumen, Boolean anyadeNoFacturar) throws SQLException
    {
      // The writer's current row is filled and inserted, and NUMERO is read back afterwards, so
      // the caller gets whatever the row holds after insertHeader.
      SQLRow cabRow = deliveryHeaderWriter.getCurrentRow();
      cabRow.set("ANYO", albAnyo);
      cabRow.set("SERIE", albSerie);
      cabRow.set("NUMERO", albNumero);
      cabRow.set("FECHA", anyadeFecha);
      cabRow.set("TOTALBARAN", Numbers.ZERO);
      cabRow.set("NOFACTURAR", anyadeNoFacturar);
      cabRow.set("ATRANSPORTE", anyadeAtransporte);
      cabRow.set("BULTOS", anyadeBultos);
      cabRow.set("PESO", anyadePeso);
      cabRow.set("VOLUMEN", anyadeVolumen);
      // These two come from the customer table, so the selected aliased label is named explicitly.
      cabRow.set("RUTA", rset, "C.RUTA");
      cabRow.set("TOBSERV", rset, "C.TOBSERV");
      cabRow.set("IMPRIMIR", false);
      cabRow.set("OBSERV", rset);
      // Every name here must be selected by queryOrderHeader, or the copy has no source column.
      String[] copyColNames =
       { "CLIENTE", "PRESANYO", "PRESSERIE","PRESNUMERO", "PROYECTO",
       "REFERENCIA", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "TARIFA",
       "DESCUENTO", "TARIFACLI", "CAMBIO", "TPORTES", "PORTES", "EMBALAJES",
       "REPRESENTANTE", "COMISION", "JEFEZONA", "COMISIONJ", "ENOMBREF",
       "ENOMBREC", "EDOMICILIO", "EDOMICILIO2", "ECPOSTAL", "EPOBLACION",
       "EPROVINCIA", "EPAIS", "ETELEFONO", "EEMAIL", "TNOMBREF", "TNOMBREC",
       "TDOMICILIO", "TDOMICILIO2", "TCPOSTAL", "TPOBLACION", "TPROVINCIA",
       "TPAIS", "TTELEFONO", "TEMAIL" };
      for (String cn : copyColNames)
        cabRow.set(cn, rset);
      deliveryHeaderWriter.insertHeader();
      return (Integer)cabRow.get("NUMERO");
    }

  private ResultSet queryOrderHeader(Integer pedAnyo, String pedSerie,
   Integer pedNum) throws SQLException
    {
      // A single order row joined with its customer; the selected columns cover every name read by
      // insertHeader and updateHeader.
      if (orderHeaderQuery == null)
        orderHeaderQuery = prepareStatement2("SELECT CLIENTE,C.RUTA," +
         "REPRESENTANTE,COMISION,JEFEZONA,COMISIONJ,PRESANYO,PRESSERIE," +
         "PRESNUMERO,PROYECTO,REFERENCIA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG," +
         "TARIFA,DESCUENTO,TARIFACLI,CAMBIO,TPORTES,PORTES,EMBALAJES," +
         "ENOMBREF,ENOMBREC,EDOMICILIO,EDOMICILIO2,ECPOSTAL,EPOBLACION," +
         "EPROVINCIA,EPAIS,ETELEFONO,EEMAIL,TNOMBREF,TNOMBREC,TDOMICILIO," +
         "TDOMICILIO2,TCPOSTAL,TPOBLACION,TPROVINCIA,TPAIS,TTELEFONO,TEMAIL," +
         "OBSERV,C.TOBSERV FROM VENPEDIDOS,CLIENTES C WHERE ANYO=? AND " +
         "SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO");
      int par = 1;
      orderHeaderQuery.setObject(par++, pedAnyo);
      orderHeaderQuery.setObject(par++, pedSerie);
      orderHeaderQuery.setObject(par++, pedNum);
      ResultSet rset = orderHeaderQuery.executeQuery();
      rset.next();
      return rset;
    }

  /**
   * Reports whether at least one line exists under the note's year, series and number; the fetch
   * size of 1 suits this single-row check.
   */
  private boolean hasDeliveryLines(SQLRow cabRow) throws SQLException
    {
      if (checkLinesQuery == null)
        {
          checkLinesQuery = prepareStatement2("SELECT ANYO FROM "+
           "VENALBLIN ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX "+
           "ANYO=?,SERIE=?,NUMERO=?");
          checkLinesQuery.setFetchSize(1);
        }
      checkLinesQuery.setObject(1, cabRow.get("ANYO"));
      checkLinesQuery.setObject(2, cabRow.get("SERIE"));
      checkLinesQuery.setObject(3, cabRow.get("NUMERO"));
      ResultSet rset = checkLinesQuery.executeQuery();
      return rset.next();
    }

  private void updateHeader(ResultSet rsetped,
   Integer albAnyo, String albSerie, Integer albNumero, Integer anyadeAtransporte, 
   Integer anyadeBultos, BigDecimal anyadePeso, String anyadeVolumen) throws SQLException
    {
      // Positions the writer on the existing note before its current row is checked and changed.
      deliveryHeaderWriter.seek(albAnyo, albSerie, albNumero);
      SQLRow cabRow = deliveryHeaderWriter.getCurrentRow();
      Integer clienteCodigo
       =(Integer)rsetped.getObject("CLIENTE");
      // The three checks throw before anything is written: customer mismatch, an invoiced note
      // (FACANYO set), or differing tariff fields.
      if (!clienteCodigo.equals(cabRow.get("CLIENTE")))
        throw new SQLException("El cliente del pedido no coincide "+
         "con el del albarán.");
      if (cabRow.get("FACANYO")!=null)
        throw new SQLException("En los albaranes facturados sólo se "+
         "permite modificar las observaciones.");
      if (!valuesEqual(rsetped.getObject("TARIFA"), cabRow.get("TARIFA")) ||
       !valuesEqual(rsetped.getObject("DESCUENTO"), cabRow.get("DESCUENTO")) ||
       !valuesEqual(rsetped.getObject("TARIFACLI"), cabRow.get("TARIFACLI")))
        throw new SQLException("El tipo de tarifa, el tipo de descuento "+
         "y la tarifa especial del pedido no coinciden en el albarán.");
      // Transport, packages, weight and volume are always overwritten, even on a note that already
      // has lines.
      cabRow.set("ATRANSPORTE", anyadeAtransporte);
      cabRow.set("BULTOS", anyadeBultos);
      cabRow.set("PESO", anyadePeso);
      cabRow.set("VOLUMEN", anyadeVolumen);
      // Only a note with no lines yet takes the order's commercial and address fields; once lines
      // exist, those fields stay as they are.
      if (!hasDeliveryLines(cabRow))
        {
          cabRow.set("RUTA", rsetped, "C.RUTA");
          cabRow.set("TOBSERV", rsetped, "C.TOBSERV");
          String[] copyColNames =
           { "CLIENTE", "REFERENCIA", "FORMAPAGO", "DTOCOM", "DTOESP", 
           "DTOPPAG", "CAMBIO", "TPORTES", "REPRESENTANTE", "COMISION", 
           "JEFEZONA", "COMISIONJ", "ENOMBREF", "ENOMBREC", "EDOMICILIO", 
           "EDOMICILIO2", "ECPOSTAL", "EPOBLACION", "EPROVINCIA", "EPAIS", 
           "ETELEFONO", "EEMAIL", "TNOMBREF", "TNOMBREC", "TDOMICILIO", 
           "TDOMICILIO2", "TCPOSTAL", "TPOBLACION", "TPROVINCIA", "TPAIS", 
           "TTELEFONO", "TEMAIL" };
          for (String cn : copyColNames)
            cabRow.set(cn, rsetped);
        }
      deliveryHeaderWriter.updateHeader();
    }

  protected void updateLine(Integer pedidoAnyo, String pedidoSerie,
   Integer pedidoNumero, Integer albaranAnyo, String albaranSerie,
   Integer albaranNumero, Integer clienteCodigo, XDate anyadeFecha,
   Integer anyadeAlmacen, boolean clienteExento, XArray linPedido)
   throws SQLException
    {
      // The thirteen values must come in this order.
      Iterator linit = linPedido.iterator();
      Integer pedLinea = (Integer)linit.next();
      String articulo = (String)linit.next();
      String anyadeSeriearticulo = (String)linit.next();
      BigDecimal unidPedidas = (BigDecimal)linit.next();
      BigDecimal anyadeUnidades = (BigDecimal)linit.next();
      Integer anyadeCajas = (Integer)linit.next();
      BigDecimal anyadePrecio = (BigDecimal)linit.next();
      BigDecimal anyadeDescuento = (BigDecimal)linit.next();
      BigDecimal anyadeDto1 = (BigDecimal)linit.next();
      BigDecimal anyadeDto2 = (BigDecimal)linit.next();
      BigDecimal anyadeDto3 = (BigDecimal)linit.next();
      String anyadeObservaciones = (String)linit.next();
      Boolean anularResto = (Boolean)linit.next();
      assert !linit.hasNext();
      ResultSet rsetped = queryOrderLine(pedidoAnyo,
       pedidoSerie, pedidoNumero, pedLinea);
      ResultSet rsetart = queryArticleCommission(articulo);
      // Column 1 is the order line's pending units (UNIDADES-UNISERVIDO-UNIANULADO). For example,
      // 10 ordered, 4 served and 0 cancelled gives 6, and a caller that passed 6 proceeds while
      // one that passed 5 fails. compareTo treats 6 and 6.00 as equal.
      if (unidPedidas.compareTo(rsetped.getBigDecimal(1))!=0
       || !ObjectEquality.isEqual(articulo, rsetped.getString("ARTICULO")))
        throw new SQLException("Las líneas del pedido han sido modificadas "+
         "por otro usuario.");
      if (deliveryLineWriter == null)
        { deliveryLineWriter = createLineWriter();
          deliveryLineWriter.attach(this); }
      // The lines are locked for every line inserted, before the shared current row is filled.
      deliveryLineWriter.lockLines();
      SQLRow linRow = deliveryLineWriter.getCurrentRow();
      linRow.set("ANYO", albaranAnyo);
      linRow.set("SERIE", albaranSerie);
      linRow.set("NUMERO", albaranNumero);
      linRow.set("CLIENTE", clienteCodigo);
      linRow.set("FECHA", anyadeFecha);
      linRow.set("ARTICULO", articulo);
      linRow.set("ALMACEN", anyadeAlmacen);
      linRow.set("ARTSERIE", anyadeSeriearticulo);
      linRow.set("UNIDADES", anyadeUnidades);
      linRow.set("CAJAS", anyadeCajas);
      linRow.set("PRECIO", anyadePrecio);
      linRow.set("DESCUENTO", anyadeDescuento);
      linRow.set("DTO1", anyadeDto1);
      linRow.set("DTO2", anyadeDto2);
      linRow.set("DTO3", anyadeDto3);
      linRow.set("PEDANYO", pedidoAnyo);
      linRow.set("PEDSERIE", pedidoSerie);
      linRow.set("PEDNUMERO", pedidoNumero);
      linRow.set("PEDLINEA", pedLinea);
      linRow.set("TIPOLIN", "N");
      linRow.set("OBSERV", anyadeObservaciones);
      // Commissions are copied from the article only when an article code was given, since
      // queryArticleCommission returns null otherwise.
      if (rsetart!=null)
        {
          linRow.set("COMISION", rsetart);
          linRow.set("COMISIONJ", rsetart);
        }
      // Called after the common fields, so an override can add or replace columns for a subclass.
      fillLineDetails(rsetped, linRow, clienteExento);
      // The line's Anular resto (ServeOrderFrame's #ANULARRESTO) goes with this line's insert only: DeliveryNoteLine.addRow
      // hands it to the order line, whose rest is cancelled when it is set.
      deliveryLineWriter.setInsertOption(anularResto);
      deliveryLineWriter.insertLine();
    }

  protected void fillLineDetails(ResultSet rsetped, SQLRow linRow,
   boolean clienteExento) throws SQLException
    {
      // The cost price is the article's gross cost plus its fixed cost
      BigDecimal costeBruto =  rsetped.getBigDecimal("A.COSTEBRUTO");
      BigDecimal costeFijo =  rsetped.getBigDecimal("A.COSTEFIJO");
      // Stays null when either part is null; for example, 12.50 + 1.25 gives 13.75.
      BigDecimal costeConGastos = null;
      if (costeBruto != null && costeFijo != null) {
        costeConGastos = costeBruto.add(costeFijo);
      }
      linRow.set("NOMBRE", rsetped.getObject("NOMBRE"));
      linRow.set("PCOSTE", costeConGastos); 
      // Exempt customers get a null TIPOIVA instead of the order line's value.
      linRow.set("TIPOIVA",
       (clienteExento ? null : rsetped.getObject("TIPOIVA")));
    }

  /**
   * Hook for extra order-line columns; a non-empty value such as "X,Y" is appended as ",X,Y" to
   * the SELECT list.
   */
  protected String getExtraColumns()
    { return ""; }

  private ResultSet queryOrderLine(Integer pedAnyo, String pedSerie,
   Integer pedNumero, Integer pedLinea) throws SQLException
    {
      if (orderLinesQuery == null)
        {
          // Read only when the statement is prepared, which happens on each run because close
          // nulls the statement.
          String extras = getExtraColumns();
          if (extras.length() > 0)
            extras = "," + extras;
          // The pending-units expression is left unnamed, which is why updateLine reads it by
          // index 1.
          orderLinesQuery = prepareStatement2("SELECT EXCLUSIVE UNIDADES-" +
           "UNISERVIDO-UNIANULADO,NOMBRE,TIPOIVA,ARTICULO,A.COSTEBRUTO,A.COSTEFIJO"+extras +
           " FROM VENPEDLIN,ARTICULOS A WHERE ANYO=? AND SERIE=? AND " +
           "NUMERO=? AND LINEA=? AND ARTICULO=A.CODIGO");
        }
      int par = 1;
      orderLinesQuery.setObject(par++, pedAnyo);
      orderLinesQuery.setObject(par++, pedSerie);
      orderLinesQuery.setObject(par++, pedNumero);
      orderLinesQuery.setObject(par++, pedLinea);
      ResultSet rset = orderLinesQuery.executeQuery();
      rset.next();
      return rset;
    }

  private ResultSet queryArticleCommission(String articulo) throws SQLException
    {
      // A null article skips the query, and the caller then leaves the commissions unset.
      if (articulo == null)
        return null;
      if (articleCommissionQuery == null)
        articleCommissionQuery = prepareStatement2("SELECT COMISION,COMISIONJ " +
         "FROM ARTICULOS WHERE CODIGO=?");
      articleCommissionQuery.setObject(1, articulo);
      ResultSet rset = articleCommissionQuery.executeQuery();
      rset.next();
      return rset;
    }

  @Override
  public SQLRow nextRow()
    {
      // Returns the result row once per run and null on later calls.
      boolean has = hasResult;
      hasResult = false;
      return has ? resultRow : null;
    }

  @Override
  public void close() throws SQLException
    {
      // Statements are nulled so they are prepared again on the next use.
      closeResource(seriesQuery); seriesQuery = null;
      closeResource(orderHeaderQuery); orderHeaderQuery = null;
      closeResource(orderLinesQuery); orderLinesQuery = null;
      closeResource(checkLinesQuery); checkLinesQuery = null;
      closeResource(articleCommissionQuery); articleCommissionQuery = null;
      closeResource(deliveryHeaderWriter);
      closeResource(deliveryLineWriter);
    }
}
