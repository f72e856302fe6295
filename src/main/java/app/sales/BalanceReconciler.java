/*
 * Recomputes stored totals, pending amounts and "served" flags from their detail rows and compares
 * them with the values held in order, delivery-note, customer, supplier and article tables.
 * execute picks which of these checks to run by subprocess name. Each check calls beginStage and
 * showStage, locks its tables in exclusive mode, then walks the header rows and reports every
 * mismatch through report. When isRepairEnabled() is true, it also writes the corrected value
 * back. Some checks subtract a computed residual from the stored column, while others overwrite
 * the column with the recomputed sum. sumPendingAmounts and the build* helpers supply the shared
 * per-key queries.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

public class BalanceReconciler extends ReconcileJob
{
  // Runs the named subprocess, or every subprocess when proceso is null.
  @Override
  public void execute(String proceso) throws SQLException
  {
    // forzado stays true only if no branch below matched, so an unknown name such as "XYZ" throws,
    // while "ARTICULOS" runs only checkArticles and a null name runs all five checks in this
    // order.
    boolean forzado = true;
    if (proceso == null || proceso.equals("PEDIDOS"))
    {
      checkOrders("COM");
      checkOrders("VEN");
      forzado = false;
    }
    if (proceso == null || proceso.equals("ALBARANES"))
    {
      checkDeliveryNotes("COM","PROVEEDOR","FECHA","NUMERO");
      checkDeliveryNotes("VEN","ANYO","SERIE","NUMERO");
      forzado = false;
    }
    if (proceso == null || proceso.equals("CLIENTES"))
    {
      checkCustomers();
      forzado = false;
    }
    if (proceso == null || proceso.equals("PROVEEDORES"))
    {
      checkSuppliers();
      forzado = false;
    }
    if (proceso == null || proceso.equals("ARTICULOS"))
    {
      checkArticles();
      forzado = false;
    }
    if (forzado)
      throw new SQLException("Subproceso erróneo: "+proceso);
  }

  /**
   * tp is used only as a table-name prefix, so "COM" checks COMPEDIDOS/COMPEDLIN and "VEN" checks
   * VENPEDIDOS/VENPEDLIN.
   */
  private void checkOrders(String tp) throws SQLException
  {
    beginStage();

    // The counter only feeds showProgress and starts at 1 for the first header row.
    int totLineas = 1;
    String proceso = "Comprobando "+tp+"PEDIDOS";
    showStage(proceso);

    try (
      Statement stc = createStatement2();
    )
    {
      // Both tables are locked before any of the statements below are prepared or run.
      String prefijo = "LOCK TABLE "+tp;
      stc.executeUpdate(prefijo+"PEDIDOS IN EXCLUSIVE MODE");
      stc.executeUpdate(prefijo+"PEDLIN  IN EXCLUSIVE MODE");
    }

    // psLinPed is parameterised by the INDEX clause, so each header's ANYO, SERIE and NUMERO are
    // bound as parameters 1 to 3 to fetch only that order's lines.
    try (
      PreparedStatement psLinPed = prepareStatement2(
          "SELECT LINEA,SERVIDO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO FROM "+tp+"PEDLIN "+
          "ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
      PreparedStatement psUpdLinPed = prepareStatement2(
          "UPDATE "+tp+"PEDLIN SET SERVIDO=? WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
      PreparedStatement psUpdCabPed = prepareStatement2(
          "UPDATE "+tp+"PEDIDOS SET TOTPEDIDO=TOTPEDIDO-?,TOTPENDIENTE=TOTPENDIENTE-?,TOTSERVIDO=TOTSERVIDO-?,TOTANULADO=TOTANULADO-?,SERVIDO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
      Statement stcCabPed = createStatement2();
    )
    {
      ResultSet rsCabPed = stcCabPed.executeQuery(
        "SELECT ANYO,SERIE,NUMERO,SERVIDO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO FROM "+tp+"PEDIDOS ORDER BY ANYO,SERIE,NUMERO");
      while (rsCabPed.next())
      {
        showProgress(proceso,totLineas++);
        Integer anyo = (Integer)rsCabPed.getObject("ANYO");
        String serie = rsCabPed.getString("SERIE");
        Integer numero = (Integer)rsCabPed.getObject("NUMERO");
        boolean servido = rsCabPed.getBoolean("SERVIDO");
        // Starts true, so an order with no lines is computed as served.
        boolean servidoT = true;
        // Each stored total is read here and then reduced by every line's recomputed amount,
        // leaving the residual between stored and computed values.
        BigDecimal totPedido = rsCabPed.getBigDecimal("TOTPEDIDO");
        BigDecimal totPendiente = rsCabPed.getBigDecimal("TOTPENDIENTE");
        BigDecimal totServido = rsCabPed.getBigDecimal("TOTSERVIDO");
        BigDecimal totAnulado = rsCabPed.getBigDecimal("TOTANULADO");
        int col = 1;
        psLinPed.setObject(col++,anyo);
        psLinPed.setObject(col++,serie);
        psLinPed.setObject(col++,numero);
        ResultSet rsLinPed = psLinPed.executeQuery();
        while (rsLinPed.next())
        {
          BigDecimal unidades = rsLinPed.getBigDecimal("UNIDADES");
          BigDecimal uniServido = rsLinPed.getBigDecimal("UNISERVIDO");
          BigDecimal uniAnulado = rsLinPed.getBigDecimal("UNIANULADO");
          BigDecimal precio = rsLinPed.getBigDecimal("PRECIO");
          BigDecimal descuento = rsLinPed.getBigDecimal("DESCUENTO");
          // Pending units are clamped at zero: with 10 units, 7 served and 5 cancelled, 10 - 12 =
          // -2 becomes 0.
          BigDecimal uniPendiente = unidades.subtract(uniServido.add(uniAnulado));
          if (uniPendiente.signum() < 0)
            uniPendiente = Numbers.ZERO;
          Integer linea = (Integer)rsLinPed.getObject("LINEA");
          boolean servidoL = rsLinPed.getBoolean("SERVIDO");
          boolean serv = servidoL;
          // A zero-unit line keeps its stored SERVIDO flag; any other line counts as served
          // exactly when nothing is pending.
          if (unidades.signum() != 0)
            serv = uniPendiente.signum() == 0;
          // The order is served only if every one of its lines is.
          servidoT = servidoT & serv;
          // Example: TOTPEDIDO 100 with lines totalling 90 leaves a residual of 10, and the header
          // UPDATE then sets TOTPEDIDO = 100 - 10 = 90.
          totPedido = totPedido.subtract(ArticlePricing.applyDiscountTotal(unidades,precio,descuento));
          totPendiente = totPendiente.subtract(ArticlePricing.applyDiscountTotal(uniPendiente,precio,descuento));
          totServido = totServido.subtract(ArticlePricing.applyDiscountTotal(uniServido,precio,descuento));
          totAnulado = totAnulado.subtract(ArticlePricing.applyDiscountTotal(uniAnulado,precio,descuento));
          if (serv != servidoL)
          {
            report(tp+"PEDLIN:  "+anyo+"."+serie+"."+numero+"."+linea+"  :  "+serv);
            if (isRepairEnabled())
            {
              col = 1;
              psUpdLinPed.setObject(col++,serv);
              psUpdLinPed.setObject(col++,anyo);
              psUpdLinPed.setObject(col++,serie);
              psUpdLinPed.setObject(col++,numero);
              psUpdLinPed.setObject(col++,linea);
              // An update that matches no row aborts the whole check with an SQLException.
              if (psUpdLinPed.executeUpdate() == 0)
                throw new SQLException();
            }
          }
        }
        // Any nonzero residual, or a served flag differing from the line-derived one, marks the
        // header as inconsistent.
        if (totPedido.signum() != 0 || totPendiente.signum() != 0 || totServido.signum() != 0 || totAnulado.signum() != 0 ||
            servidoT != servido)
        {
          report(tp+"PEDIDOS:  "+anyo+"."+serie+"."+numero+"  :  "+totPedido+"  "+totPendiente+"  "+totServido+"  "+totAnulado+"  "+servidoT);
          if (isRepairEnabled())
          {
            col = 1;
            // The residuals are bound as the subtrahends of TOTPEDIDO-? and the other totals, so
            // the stored totals become the recomputed ones.
            psUpdCabPed.setObject(col++,totPedido);
            psUpdCabPed.setObject(col++,totPendiente);
            psUpdCabPed.setObject(col++,totServido);
            psUpdCabPed.setObject(col++,totAnulado);
            psUpdCabPed.setObject(col++,servidoT);
            psUpdCabPed.setObject(col++,anyo);
            psUpdCabPed.setObject(col++,serie);
            psUpdCabPed.setObject(col++,numero);
            if (psUpdCabPed.executeUpdate() == 0)
              throw new SQLException();
          }
        }
      }
    }
  }

  /**
   * primaryKey must be non-empty and name the header's key columns in order; the builders place
   * them first in the select and in the same order in every WHERE or INDEX list, so positions 1..n
   * line up.
   */
  private void checkDeliveryNotes(String tp, String... primaryKey) throws SQLException
  {
    beginStage();

    String proceso = "Comprobando "+tp+"ALBARANES";
    showStage(proceso);

    try (
      Statement stc = createStatement2();
    )
    {
      String prefijo = "LOCK TABLE "+tp;
      stc.executeUpdate(prefijo+"ALBARANES IN EXCLUSIVE MODE");
      stc.executeUpdate(prefijo+"ALBLIN    IN EXCLUSIVE MODE");
    }

    // All three statements are built from the same tp and primaryKey so their parameter positions
    // match.
    try (
      PreparedStatement psCabAlb = buildDeliveryTotalsQuery(tp,primaryKey);
      PreparedStatement psUpdCabAlb = buildDeliveryNotesUpdate(tp,primaryKey);
      PreparedStatement psSumAlb = buildDeliveryLinesQuery(tp,primaryKey);
    )
    {
      ResultSet rsCabAlb = psCabAlb.executeQuery();
      while (rsCabAlb.next())
      {
        // Like the order totals, TOTALBARAN is reduced by each line's recomputed amount to leave a
        // residual.
        BigDecimal totalBarán = rsCabAlb.getBigDecimal("TOTALBARAN");
        // Copies the header's key values, which are the first primaryKey.length select columns,
        // into the line query's INDEX parameters.
        for (int i = 1; i <= primaryKey.length; ++i)
          psSumAlb.setObject(i,rsCabAlb.getObject(i));
        ResultSet rsSumAlb = psSumAlb.executeQuery();
        while (rsSumAlb.next())
        {
          BigDecimal unidades = rsSumAlb.getBigDecimal("UNIDADES");
          BigDecimal precio = rsSumAlb.getBigDecimal("PRECIO");
          BigDecimal descuento = rsSumAlb.getBigDecimal("DESCUENTO");
          totalBarán = totalBarán.subtract(ArticlePricing.applyDiscountTotal(unidades,precio,descuento));
        }
        if (totalBarán.signum() != 0)
        {
          StringBuilder sb = new StringBuilder();
          sb.append(tp+"ALBARANES:");
          for (int i = 1; i <= primaryKey.length; ++i)
            sb.append("  "+rsCabAlb.getObject(i));
          sb.append("  :  "+totalBarán);
          report(sb.toString());
          if (isRepairEnabled())
          {
            int col = 1;
            // Parameter 1 is the residual for TOTALBARAN-?, followed by the key values in WHERE
            // order.
            psUpdCabAlb.setObject(col++,totalBarán);
            for (int i = 1; i <= primaryKey.length; ++i)
              psUpdCabAlb.setObject(col++,rsCabAlb.getObject(i));
            if (psUpdCabAlb.executeUpdate() == 0)
              throw new SQLException();
          }
        }
      }
    }
  }

  @SneakyThrows
  private PreparedStatement buildDeliveryTotalsQuery(String tp, String[] primaryKey)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    for (String columna: primaryKey)
      sb.append(columna+",");
    sb.append("TOTALBARAN ");
    sb.append("FROM "+tp+"ALBARANES ");
    sb.append("ORDER BY ");
    for (String columna: primaryKey)
      sb.append(columna+",");
    // Removes the trailing comma, giving for "VEN" "SELECT ANYO,SERIE,NUMERO,TOTALBARAN FROM
    // VENALBARANES ORDER BY ANYO,SERIE,NUMERO".
    sb.setLength(sb.length()-1);
    return prepareStatement2(sb.toString());
  }

  @SneakyThrows
  private PreparedStatement buildDeliveryNotesUpdate(String tp, String[] primaryKey)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE "+tp+"ALBARANES ");
    sb.append("SET TOTALBARAN=TOTALBARAN-? ");
    // Produces "WHERE K1=? AND K2=? ..." with one placeholder per key column after the leading
    // TOTALBARAN placeholder.
    sb.append("WHERE "+primaryKey[0]+"=?");
    for (int i = 1; i < primaryKey.length; ++i)
      sb.append(" AND "+primaryKey[i]+"=?");
    return prepareStatement2(sb.toString());
  }

  @SneakyThrows
  private PreparedStatement buildDeliveryLinesQuery(String tp, String[] primaryKey)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT UNIDADES,PRECIO,DESCUENTO ");
    sb.append("FROM "+tp+"ALBLIN ");
    // Only "VEN" lines are filtered to exclude TIPOLIN 'I'; "COM" lines are all summed.
    if (tp.equals("VEN"))
      sb.append("WHERE TIPOLIN<>'I' ");
    else
    {
      assert(tp.equals("COM"));
    }
    sb.append("ORDER BY ");
    for (String columna: primaryKey)
      sb.append(columna+",");
    // For "COM" the result is "... ORDER BY PROVEEDOR,FECHA,NUMERO INDEX
    // PROVEEDOR=?,FECHA=?,NUMERO=?", and each setLength strips one trailing comma.
    sb.setLength(sb.length()-1);
    sb.append(" INDEX ");
    for (String columna: primaryKey)
      sb.append(columna+"=?,");
    sb.setLength(sb.length()-1);
    return prepareStatement2(sb.toString());
  }

  private void checkCustomers() throws SQLException
  {
    beginStage();

    String proceso = "Comprobando CLIENTES";
    showStage(proceso);

    try (
      Statement stc = createStatement2();
    )
    {
      stc.executeUpdate("LOCK TABLE CLIENTES     IN EXCLUSIVE MODE");
      stc.executeUpdate("LOCK TABLE VENPEDIDOS   IN EXCLUSIVE MODE");
      stc.executeUpdate("LOCK TABLE VENALBARANES IN EXCLUSIVE MODE");
    }

    // PDTSERV comes from positive TOTPENDIENTE values in VENPEDIDOS. PDTFACT comes from
    // VENALBARANES rows with null FACANYO that are not NOFACTURAR, plus TRABAJOS rows with null
    // FACANYO and SITUACION '2'.
    try (
      PreparedStatement psPedientesC = prepareStatement2("SELECT TOTPENDIENTE FROM VENPEDIDOS WHERE TOTPENDIENTE>0 ORDER BY CLIENTE INDEX CLIENTE=?");
      PreparedStatement psAlbaranesC = prepareStatement2("SELECT TOTALBARAN FROM VENALBARANES WHERE NOT NOFACTURAR ORDER BY FACANYO,CLIENTE INDEX FACANYO=NULL,CLIENTE=?");
      PreparedStatement psTrabajosC = prepareStatement2("SELECT IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB FROM TRABAJOS ORDER BY FACANYO,SITUACION,CLIENTE INDEX FACANYO=NULL,SITUACION='2',CLIENTE=?");
      PreparedStatement psCli = prepareStatement2("SELECT CODIGO,PDTSERV,PDTFACT FROM CLIENTES ORDER BY CODIGO");
      PreparedStatement psHijos = prepareStatement2("SELECT CODIGO FROM CLIENTES ORDER BY CFACTURAR INDEX CFACTURAR=?");
      PreparedStatement psUpdCli = prepareStatement2("UPDATE CLIENTES SET PDTSERV=?,PDTFACT=? WHERE CODIGO=?");
    )
    {
      ResultSet rsCli = psCli.executeQuery();
      while (rsCli.next())
      {
        Integer codigo = (Integer)rsCli.getObject("CODIGO");
        showProgress(proceso,codigo);
        BigDecimal pdtServ = sumPendingAmounts(psPedientesC,codigo);
        BigDecimal pdtFact = computeCustomerPending(psAlbaranesC,psTrabajosC,codigo);
        // Customers billed through this one add their own pending amounts
        psHijos.setObject(1,codigo);
        // The psHijos rows are the customers whose CFACTURAR equals this code; their amounts are
        // added to this customer's totals.
        ResultSet rsHijos = psHijos.executeQuery();
        while (rsHijos.next())
        {
          Integer hijo = (Integer)rsHijos.getObject("CODIGO");
          pdtServ = pdtServ.add(sumPendingAmounts(psPedientesC,hijo));
          pdtFact = pdtFact.add(computeCustomerPending(psAlbaranesC,psTrabajosC,hijo));
        }
        // compareTo ignores scale, so 5.0 and 5.00 do not count as a change.
        boolean changedPS = 0 != pdtServ.compareTo(rsCli.getBigDecimal("PDTSERV"));
        boolean changedPF = 0 != pdtFact.compareTo(rsCli.getBigDecimal("PDTFACT"));
        if (changedPS || changedPF)
        {
          report("CLIENTES: "+codigo);
          if (changedPS)
            report("CLIENTES.PDTSERV: "+pdtServ+" <> "+rsCli.getBigDecimal("PDTSERV"));
          if (changedPF)
            report("CLIENTES.PDTFACT: "+pdtFact+" <> "+rsCli.getBigDecimal("PDTFACT"));
          if (isRepairEnabled())
          {
            // Unlike the order checks, the recomputed values are written directly rather than
            // subtracted as a residual.
            psUpdCli.setObject(1,pdtServ);
            psUpdCli.setObject(2,pdtFact);
            psUpdCli.setObject(3,codigo);
            if (psUpdCli.executeUpdate() == 0)
              throw new SQLException();
          }
        }
      }
    }
  }

  /**
   * Delivery-note amounts are summed through sumPendingAmounts. The work query is rebound to the
   * same code, and each work row is then added.
   */
  private BigDecimal computeCustomerPending(PreparedStatement psAlbaranes,
      PreparedStatement psTrabajos, Integer codigo) throws SQLException
  {
    BigDecimal sum = sumPendingAmounts(psAlbaranes,codigo);
    psTrabajos.setObject(1,codigo);
    ResultSet rsTrabajos = psTrabajos.executeQuery();
    while (rsTrabajos.next())
    {
      BigDecimal importefac = rsTrabajos.getBigDecimal("IMPORTEFAC");
      // A work row without IMPORTEFAC uses PREFACMAT + PREFACMOB, or TOTALMAT + TOTALMOB when
      // those are null.
      if (importefac == null)
      {
        BigDecimal prefacmat = rsTrabajos.getBigDecimal("PREFACMAT");
        BigDecimal prefacmob = rsTrabajos.getBigDecimal("PREFACMOB");
        if (prefacmat == null || prefacmob == null)
        {
          // The fallback expects both PREFAC values to be null together, since a single null would
          // be replaced by the TOTAL pair as well.
          assert(prefacmat == null && prefacmob == null);
          prefacmat = rsTrabajos.getBigDecimal("TOTALMAT");
          prefacmob = rsTrabajos.getBigDecimal("TOTALMOB");
        }
        importefac = prefacmat.add(prefacmob);
      }
      sum = sum.add(importefac);
    }
    return sum;
  }

  /**
   * Works like checkCustomers, except that delivery notes are selected only by null FACFECHA and
   * there are neither dependent suppliers nor work rows.
   */
  private void checkSuppliers() throws SQLException
  {
    beginStage();

    String proceso = "Comprobando PROVEEDORES";
    showStage(proceso);

    try (
      Statement stc = createStatement2();
    )
    {
      stc.executeUpdate("LOCK TABLE PROVEEDORES  IN EXCLUSIVE MODE");
      stc.executeUpdate("LOCK TABLE COMPEDIDOS   IN EXCLUSIVE MODE");
      stc.executeUpdate("LOCK TABLE COMALBARANES IN EXCLUSIVE MODE");
    }

    // PDTSERV sums positive TOTPENDIENTE from COMPEDIDOS, and PDTFACT sums TOTALBARAN from
    // COMALBARANES rows with null FACFECHA.
    try (
      PreparedStatement psPedientes = prepareStatement2("SELECT TOTPENDIENTE FROM COMPEDIDOS WHERE TOTPENDIENTE>0 ORDER BY PROVEEDOR INDEX PROVEEDOR=?");
      PreparedStatement psAlbaranes = prepareStatement2("SELECT TOTALBARAN FROM COMALBARANES ORDER BY FACFECHA,PROVEEDOR INDEX FACFECHA=NULL,PROVEEDOR=?");
      PreparedStatement psPro = prepareStatement2("SELECT CODIGO,PDTSERV,PDTFACT FROM PROVEEDORES ORDER BY CODIGO");
      PreparedStatement psUpdPro = prepareStatement2("UPDATE PROVEEDORES SET PDTSERV=?,PDTFACT=? WHERE CODIGO=?");
    )
    {
      ResultSet rsPro = psPro.executeQuery();
      while (rsPro.next())
      {
        Integer codigo = (Integer)rsPro.getObject("CODIGO");
        showProgress(proceso,codigo);
        BigDecimal pdtServ = sumPendingAmounts(psPedientes,codigo);
        BigDecimal pdtFact = sumPendingAmounts(psAlbaranes,codigo);
        boolean changedPS = 0 != pdtServ.compareTo(rsPro.getBigDecimal("PDTSERV"));
        boolean changedPF = 0 != pdtFact.compareTo(rsPro.getBigDecimal("PDTFACT"));
        if (changedPS || changedPF)
        {
          report("PROVEEDORES: "+codigo);
          if (changedPS)
            report("PROVEEDORES.PDTSERV: "+pdtServ+" <> "+rsPro.getBigDecimal("PDTSERV"));
          if (changedPF)
            report("PROVEEDORES.PDTFACT: "+pdtFact+" <> "+rsPro.getBigDecimal("PDTFACT"));
          if (isRepairEnabled())
          {
            psUpdPro.setObject(1,pdtServ);
            psUpdPro.setObject(2,pdtFact);
            psUpdPro.setObject(3,codigo);
            if (psUpdPro.executeUpdate() == 0)
              throw new SQLException();
          }
        }
      }
    }
  }

  private void checkArticles() throws SQLException
  {
    beginStage();

    int totLineas = 1;
    String proceso = "Comprobando ARTICULOS";
    showStage(proceso);

    try (
      Statement stc = createStatement2();
    )
    {
      // Only ARTICULOS is locked here; the order line tables are read without a lock in this
      // check.
      stc.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
    }

    try (
      PreparedStatement psPedLinC = buildOrderLinesQuery("COM");
      PreparedStatement psPedLinV = buildOrderLinesQuery("VEN");
      PreparedStatement psUpdArt = prepareStatement2("UPDATE ARTICULOS SET PDTRECUNI=PDTRECUNI-?,PDTSERUNI=PDTSERUNI-? WHERE CODIGO=?");
      Statement stcArt = createStatement2();
    )
    {
      ResultSet rsArt = stcArt.executeQuery("SELECT CODIGO,PDTRECUNI,PDTSERUNI FROM ARTICULOS ORDER BY CODIGO");
      while (rsArt.next())
      {
        showProgress(proceso,totLineas++);
        String articulo = rsArt.getString("CODIGO");
        // Each value is the stored column minus the summed pending units of unserved lines: stored
        // 12 against lines pending 5 and 4 gives a residual of 3.
        BigDecimal pdtReaCalc = rsArt.getBigDecimal("PDTRECUNI").subtract(sumPendingAmounts(psPedLinC,articulo));
        BigDecimal pdtSerCalc = rsArt.getBigDecimal("PDTSERUNI").subtract(sumPendingAmounts(psPedLinV,articulo));
        if (pdtReaCalc.signum() != 0 || pdtSerCalc.signum() != 0)
        {
          report("ARTICULOS:  "+articulo+"  :  "+pdtReaCalc+"  "+pdtSerCalc);
          if (isRepairEnabled())
          {
            int col = 1;
            // Subtracting the residual sets PDTRECUNI and PDTSERUNI to the recomputed sums.
            psUpdArt.setObject(col++,pdtReaCalc);
            psUpdArt.setObject(col++,pdtSerCalc);
            psUpdArt.setObject(col++,articulo);
            if (psUpdArt.executeUpdate() == 0)
              throw new SQLException();
          }
        }
      }
    }
  }

  @SneakyThrows
  private PreparedStatement buildOrderLinesQuery(String tipo)
  {
    // Returns each unserved line's UNIDADES-UNISERVIDO-UNIANULADO for the article bound as
    // parameter 1, so that first column can be summed by sumPendingAmounts.
    return prepareStatement2("SELECT UNIDADES-UNISERVIDO-UNIANULADO FROM "+tipo+"PEDLIN ORDER BY SERVIDO,ARTICULO INDEX SERVIDO=FALSE,ARTICULO=?");
  }

  // Sums the first column of every row the statement returns for the given key
  private BigDecimal sumPendingAmounts(PreparedStatement ps, Object key) throws SQLException
  {
    // Starts from zero, so a key with no rows yields zero. Each call rebinds parameter 1, which
    // lets one statement serve many keys.
    BigDecimal result = Numbers.ZERO;
    ps.setObject(1,key);
    ResultSet rs = ps.executeQuery();
    while (rs.next())
    {
      result = result.add(rs.getBigDecimal(1));
    }
    return result;
  }
}
