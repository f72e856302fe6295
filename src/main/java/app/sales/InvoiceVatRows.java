/*
 * Turns purchase invoices into report rows with their VAT totals, each optionally followed by its
 * delivery notes. run reads the parameters, closes earlier queries, reads the surcharge setting
 * and opens the invoice query. Each nextRow call first drains pending delivery notes, then emits
 * the next invoice and binds the delivery query to it, so an invoice's notes follow straight after
 * it. Amounts are multiplied by the current invoice's CAMBIO rate and rounded to two decimals.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class InvoiceVatRows extends TypedConnection {
  /**
   * Column order fixes the row layout: invoice rows fill IVA through TOTAL, delivery-note rows
   * fill ALBARAN through TOTALBARAN, and the other columns stay null.
   */
  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("IVA",Types.CHAR);
    rowType.add("FACFECHA",Types.DATE);
    rowType.add("PROVEEDOR",Types.INTEGER);
    rowType.add("NOMBRE",Types.CHAR);
    rowType.add("FACTURA",Types.CHAR);
    rowType.add("BASE",Types.DECIMAL);
    rowType.add("IMPUESTOS",Types.DECIMAL);
    rowType.add("TOTAL",Types.DECIMAL);
    rowType.add("ALBARAN",Types.CHAR);
    rowType.add("FECHA",Types.DATE);
    rowType.add("PORTES",Types.DECIMAL);
    rowType.add("EMBALAJES",Types.DECIMAL);
    rowType.add("TOTALBARAN",Types.DECIMAL);
  }

  private XDate startDate;
  private XDate endDate;
  private Integer supplier;
  private boolean withDeliveryNotes;
  private String sortField;
  private Boolean typeCheck;
  private XArray typeFilters;
  private boolean notRequiv;

  private SQLQuery invoiceQuery;
  private SQLQuery deliveryQuery;
  private BigDecimal exchangeRate;
  /**
   * One row object is cleared and refilled on every nextRow call, so callers must read it before
   * asking for the next row.
   */
  private final SQLRow row = newRowOf(rowType);

  @Override
  public void run(XArray params) throws SQLException {
    // Expected order is start date, end date, supplier, delivery-notes flag, sort field, typeCheck
    // and typeFilters; an eighth value raises SQLException.
    Iterator it = params.iterator();
    startDate = XDate.get(it.next());
    endDate = XDate.get(it.next());
    supplier = (Integer)it.next();
    withDeliveryNotes = (boolean)it.next();
    sortField = (String)it.next();
    typeCheck = (Boolean)it.next();
    typeFilters = (XArray)it.next();
    if (it.hasNext()) throw new SQLException();

    // Releases queries left by an earlier run before new ones are built.
    close();
    loadIvaRequiv();
    buildInvoiceQuery();
    buildDeliveryQuery();
  }

  private void loadIvaRequiv() throws SQLException {
    try (
      PreparedStatement ps=prepareStatement2(
        "SELECT REQUIV FROM PARIVA WHERE CODIGO=1"
      )
    ) {
      ResultSet rs=ps.executeQuery();
      rs.next();
      // notRequiv is true when REQUIV is false, and then surcharge bases are added into BASE.
      notRequiv=!rs.getBoolean("REQUIV");
    }
  }

  private void buildInvoiceQuery() {
    ArrayList<String> where = new ArrayList<>();
    StringBuilder sb = new StringBuilder("SELECT IVAANYO,IVASERIE,IVANUMERO,");
    sb.append("FECHA,PROVEEDOR,X.NOMBREF,NUMERO,I.CAMBIO,I.BASEEX,I.GASTOSF");
    // Six columns per VAT slot for slots 1 to 4, which nextRow reads by the same names.
    for (int x = 1; x <= 4; ++x)
      sb.append(
        ",I.IVABIM"+x+",I.IVAPOR"+x+",I.IVAIMP"+x+
        ",I.RECBIM"+x+",I.RECPOR"+x+",I.RECIMP"+x
      );
    sb.append(" FROM COMFACTURAS,IVASOP I,PROVEEDORES P,CONTACTOS X");
    if (supplier!=null)
      where.add("PROVEEDOR="+supplier);
    if (startDate!=null)
      where.add("FECHA>='"+startDate+"'");
    if (endDate!=null)
      where.add("FECHA<='"+endDate+"'");
    // The filter adds TIPOS_COMPROBAR as a source with two placeholders and uses its name as a
    // condition, and typeCheck and typeFilters are bound to it after newQuery.
    if (typeFilters!=null) {
      sb.append(",TIPOS_COMPROBAR ('PROTIPOS',");
      sb.append("'PROVEEDOR',PROVEEDOR,?,?)");
      where.add("TIPOS_COMPROBAR");
    }
    sb.append(" WHERE IVAANYO=I.ANYO");
    sb.append(" AND IVASERIE=I.SERIE AND IVANUMERO=I.NUMERO");
    sb.append(" AND PROVEEDOR=P.CODIGO");
    sb.append(" AND P.TIPO=X.TIPO AND P.CODIGO=X.CODIGO");
    for (String s : where)
      sb.append(" AND "+s);
    // sortField is appended as given and also picks the INDEX clause; for example, a FECHA sort
    // with both dates set adds " INDEX FECHA>'start',FECHA<'end'".
    sb.append(" ORDER BY "+sortField);
    if (sortField.startsWith("PROVEEDOR")) {
      if (supplier!=null)
        sb.append(" INDEX PROVEEDOR="+supplier);
    }
    else if (sortField.startsWith("FECHA")) {
      if (startDate!=null || endDate!=null)
        sb.append(" INDEX ");
      if (startDate!=null) {
        sb.append("FECHA>'"+startDate+"'");
        if (endDate!=null) sb.append(",");
      }
      if (endDate!=null)
        sb.append("FECHA<'"+endDate+"'");
    }
    invoiceQuery=newQuery(sb.toString());
    if (typeFilters!=null) {
      invoiceQuery.set(1,typeCheck);
      invoiceQuery.set(2,typeFilters);
    }
    // Run now so that the first nextRow call can read the first invoice.
    invoiceQuery.run();
  }

  // Prepared only; it is bound and run per invoice in nextRow()
  private void buildDeliveryQuery() {
    // Without delivery notes deliveryQuery stays null and nextRow returns invoice rows only.
    if (!withDeliveryNotes) return;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT FECHA,NUMERO,PORTES,EMBALAJES,TOTALBARAN ");
    sb.append("FROM COMALBARANES ");
    sb.append("ORDER BY PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO ");
    // The three placeholders take the invoice's supplier, date and number.
    sb.append("INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?");
    deliveryQuery=newQuery(sb.toString());
  }

  @Override
  public SQLRow nextRow() {
    row.setNulls();
    // Delivery amounts use the rate of the invoice emitted just before them, because exchangeRate
    // is only reset when the next invoice is read.
    if (deliveryQuery!=null && deliveryQuery.hasNext()) {
      row.set("ALBARAN",deliveryQuery,"NUMERO");
      row.set("FECHA",deliveryQuery);
      row.set("PORTES",convertAmount(deliveryQuery,"PORTES"));
      row.set("EMBALAJES",convertAmount(deliveryQuery,"EMBALAJES"));
      row.set("TOTALBARAN",convertAmount(deliveryQuery,"TOTALBARAN"));
      deliveryQuery.next();
      return row;
    }
    if (invoiceQuery!=null && invoiceQuery.hasNext()) {
      String f="I.";
      Object fecha=invoiceQuery.get("FECHA");
      Object proveedor=invoiceQuery.get("PROVEEDOR");
      Object numero=invoiceQuery.get("NUMERO");
      Object anyo=invoiceQuery.get("IVAANYO");
      Object serie=invoiceQuery.get("IVASERIE");
      Object iva=invoiceQuery.get("IVANUMERO");
      exchangeRate=invoiceQuery.getBigDecimal(f+"CAMBIO");
      // An invoice saved in Facturas > Mantenimiento has no VAT record: its IVASOP columns are
      // NULL, so it is listed without amounts.
      if (exchangeRate==null) exchangeRate=Numbers.ONE;
      BigDecimal importeF;
      BigDecimal ivaF=Numbers.ZERO;
      BigDecimal recF=Numbers.ZERO;
      // Each term is converted and rounded on its own before it is summed.
      importeF=convertAmount(invoiceQuery,f+"BASEEX");
      importeF=importeF.add(convertAmount(invoiceQuery,f+"GASTOSF"));
      for (int x = 1; x <= 4; ++x) {
        importeF=importeF.add(convertAmount(invoiceQuery,f+"IVABIM"+x));
        if (notRequiv)
          importeF=importeF.add(convertAmount(invoiceQuery,f+"RECBIM"+x));
        ivaF=ivaF.add(
          taxAmount(invoiceQuery,f+"IVABIM"+x,f+"IVAPOR"+x,f+"IVAIMP"+x)
        );
        recF=recF.add(
          taxAmount(invoiceQuery,f+"RECBIM"+x,f+"RECPOR"+x,f+"RECIMP"+x)
        );
      }
      // Builds the VAT key as year-series-number, for example 24, A and 17 give "24-A-17", or null
      // when there is no VAT record.
      row.set("IVA",anyo==null ? null : anyo+"-"+serie+"-"+iva);
      row.set("FACFECHA",fecha);
      row.set("PROVEEDOR",proveedor);
      row.set("NOMBRE",invoiceQuery,"X.NOMBREF");
      row.set("FACTURA",numero);
      row.set("BASE",importeF);
      row.set("IMPUESTOS",ivaF.add(recF));
      // For example, a base of 100.00 with 21.00 VAT and 5.20 surcharge gives 126.20.
      row.set("TOTAL",importeF.add(ivaF).add(recF));
      // Bound before the invoice cursor advances, so the following calls return this invoice's
      // notes.
      if (deliveryQuery!=null) {
        int x=1;
        deliveryQuery.set(x++,proveedor);
        deliveryQuery.set(x++,fecha);
        deliveryQuery.set(x++,numero);
        deliveryQuery.run();
      }
      invoiceQuery.next();
      return row;
    }
    // A null return marks the end of the report.
    return null;
  }

  /**
   * A null column counts as zero; for example, 12.34 at rate 1.1 gives 13.574, which rounds
   * HALF_UP to 13.57.
   */
  private BigDecimal convertAmount(SQLQuery r, String column) {
    BigDecimal importe = r.getBigDecimal(column);
    if (importe==null) return Numbers.ZERO;
    importe = importe.multiply(exchangeRate);
    importe = importe.setScale(2,RoundingMode.HALF_UP);
    return importe;
  }

  // Without currency conversion the stored tax amount is used as is
  private BigDecimal taxAmount(
    SQLQuery r, String b, String p, String i
  ) {
    if (exchangeRate.compareTo(Numbers.ONE)==0) return convertAmount(r,i);
    // With a rate other than one, the tax is recomputed from the converted base; for example, a
    // base of 100 at rate 1.5 gives 150.00, and at 21 percent that is 3150.00/100 = 31.50.
    BigDecimal importe = convertAmount(r,b);
    importe = importe.multiply(r.getBigDecimal(p));
    return importe.divide(Numbers.HUNDRED,2,RoundingMode.HALF_UP);
  }

  @Override
  public void close() throws SQLException {
    // Nulling both queries makes nextRow return null after close and lets run build them again.
    closeResource(invoiceQuery);
    invoiceQuery = null;
    closeResource(deliveryQuery);
    deliveryQuery = null;
  }
}
