/*
 * Writes purchase orders from imported records, one record per run call. A 7-field record inserts
 * a header into COMPEDIDOS, and any other record adds a line to COMPEDLIN. The header sets shared
 * state that the following lines use: year, series, assigned order number, warehouse, family
 * scale, exchange rate and the supplier's VAT flag. For that reason, lines must come after their
 * header. After a header, nextRow hands out a row holding the new NUMERO once.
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

import lib.util.XArray;
import lib.util.XDate;

/**
 * Imports purchase orders. A record of 7 fields is an order header;
 * any other record is a line of the last header written.
 */

public class PurchaseOrderImporter extends TypedConnection {
  /**
   * Prepared on first use and reused across records. close resets them to null, so a later record
   * prepares them again.
   */
  private PreparedStatement
    supplierStatement,familyStatement;

  private PurchaseOrderHeader orderWriter;
  private PurchaseOrderLine lineWriter;
  private ArticlePricing priceCalculator;
  private ArticleImporter articleValidator;

  /**
   * Set by writeHeader and read by writeLine for every line until the next header.
   */
  private Integer year,orderNumber,warehouse;
  private String series,familyCode;
  /** Escala (ESCALAC) de la familia. */
  private int scaleFactor;
  /** Tasa de cambio con respecto a la divisa principal. */
  private BigDecimal exchangeRate;

  /** Indica si el proveedor lleva IVA. */
  private boolean vatIncluded;
  /** Indica si se ha procesado la cabecera del documento. */
  private boolean hasPendingRow;
  /**
   * This instance field can use the static rowType declared below it because class initialisation,
   * including the static block that adds NUMERO, finishes before any instance exists.
   */
  private final SQLRow pendingRow=newRowOf(rowType);

  private final static SQLRowType rowType=new SQLRowType();

  static {
    rowType.add("NUMERO",Types.INTEGER);
  }

  /**
   * prepareWriters runs before every record and clears hasPendingRow, so the flag is true only
   * after a header record.
   */
  @Override
  public void run(XArray args)throws SQLException {
    assert args.size()==1;

    XArray fields=(XArray)args.get(0);
    prepareWriters();

    if (fields.size()==7)
      writeHeader(fields);
     else
      writeLine(fields);
  }

  /**
   * The writers are created once, but reloadLines runs on them for every record.
   */
  private void prepareWriters()throws SQLException {
    if (orderWriter==null)
      (orderWriter=new PurchaseOrderHeader()).copyFrom(this);

    if (lineWriter==null)
      (lineWriter=new PurchaseOrderLine()).copyFrom(this);

    orderWriter.reloadLines("COMPEDIDOS");
    lineWriter.reloadLines("COMPEDLIN");
    hasPendingRow=false;
  }

  private void writeHeader(XArray fields)throws SQLException {
    int index=0;
    year=(Integer)fields.get(index++);
    series=(String)fields.get(index++);

    XDate orderDate=XDate.get(fields.get(index++));
    Integer num=(Integer)fields.get(index++);
    String ref=(String)fields.get(index++);

    familyCode=(String)fields.get(index++);
    scaleFactor=loadScaleFactor();

    warehouse=(Integer)fields.get(index++);
    assert fields.size()==index;

    // The supplier ResultSet comes back positioned on its row and is passed as it is to row.set
    // for FORMAPAGO, DTOCOM, DTOESP, DTOPPAG and TPORTES.
    ResultSet supplier=querySupplier(num);
    exchangeRate=loadExchangeRate((Integer)supplier.getObject("MONEDA"),orderDate);
    vatIncluded=supplier.getBoolean("IVA");

    SQLRow row=orderWriter.getRow();
    row.set("ANYO",year);
    row.set("SERIE",series);
    row.setNull("NUMERO");
    row.set("SERVIDO",false);
    row.set("PROVEEDOR",num);
    row.set("FPEDIDO",orderDate);
    row.set("REFERENCIA",ref);
    row.set("FORMAPAGO",supplier);
    row.set("DTOCOM",supplier);
    row.set("DTOESP",supplier);
    row.set("DTOPPAG",supplier);
    row.set("TPORTES",supplier);
    row.set("CAMBIO",exchangeRate);
    row.set("TOTPEDIDO",Numbers.ZERO);
    row.set("TOTPENDIENTE",Numbers.ZERO);
    row.set("TOTSERVIDO",Numbers.ZERO);
    row.set("TOTANULADO",Numbers.ZERO);

    orderWriter.insert();
    // The number left in the row by insert becomes orderNumber for the following lines and the
    // NUMERO that nextRow returns.
    orderNumber=row.getInteger("NUMERO");

    pendingRow.set("NUMERO",orderNumber);
    hasPendingRow=true;
  }

  private int loadScaleFactor()throws SQLException {
    if (familyStatement==null)
      familyStatement=prepareStatement2(
        "SELECT ESCALAC FROM FAMILIAS WHERE CODIGO=?");

    familyStatement.setObject(1,familyCode);
    ResultSet family=familyStatement.executeQuery();

    if (!family.next())
      throw new SQLException("No existe la familia '"+familyCode+"'.");

    return family.getInt("ESCALAC");
  }

  private ResultSet querySupplier(Integer num)throws SQLException {
    if (supplierStatement==null)
      supplierStatement=prepareStatement2(
        "SELECT CODIGO,IVA,MONEDA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES"+
        " FROM PROVEEDORES WHERE CODIGO=?");

    supplierStatement.setObject(1,num);
    ResultSet supplier=supplierStatement.executeQuery();

    if (!supplier.next())
      throw new SQLException("No existe el proveedor "+num+".");

    return supplier;
  }

  private BigDecimal loadExchangeRate(Integer currency,XDate date)
    throws SQLException {
    if (priceCalculator==null)
      (priceCalculator=new ArticlePricing()).copyFrom(this);

    return priceCalculator.getExchangeRate(currency,date);
  }

  private void writeLine(XArray fields)throws SQLException {
    int index=0;
    String code=(String)fields.get(index++);
    String barcode=(String)fields.get(index++);
    String desc=(String)fields.get(index++);
    String attrSeries=(String)fields.get(index++);
    String attributes=(String)fields.get(index++);
    BigDecimal units=(BigDecimal)fields.get(index++);
    BigDecimal price=(BigDecimal)fields.get(index++);
    BigDecimal dto=(BigDecimal)fields.get(index++);
    Integer tax=(Integer)fields.get(index++);

    // Null, zero or negative units are rejected before the article is resolved.
    if (units==null || units.compareTo(Numbers.ZERO)<=0)
      throw new SQLException("La cantidad debe ser positiva.");

    code=resolveArticle(code,barcode,desc,tax,price);

    SQLRow row=lineWriter.getRow();
    row.setNulls();
    row.set("ANYO",year);
    row.set("SERIE",series);
    row.set("NUMERO",orderNumber);

    row.set("SERVIDO",false);
    row.set("ARTICULO",code);
    row.set("ALMACEN",warehouse);
    row.set("ARTSERIE",attrSeries);
    row.set("UNIDADES",units);
    // A missing price or discount becomes zero, and the discount goes to both DESCUENTO and DTO1.
    row.set("PRECIO",price==null ? Numbers.ZERO : price);
    row.set("DESCUENTO",dto==null ? Numbers.ZERO : dto);
    row.set("DTO1",dto==null ? Numbers.ZERO : dto);
    row.set("TIPOIVA",vatIncluded ? tax : null);
    row.set("UNISERVIDO",Numbers.ZERO);
    row.set("UNIANULADO",Numbers.ZERO);

    lineWriter.setAttributes(XArray.valueOf(attributes));
    lineWriter.prepareInsert();
  }

  /**
   * When code is null, the barcode becomes the code and is no longer passed as a barcode. If both
   * are null, it throws. The price is scaled with the header's exchangeRate and scaleFactor before
   * the article is handed to ArticleImporter, and the resulting code is returned for the line.
   */
  private String resolveArticle(
    String code,String barcode,String name,
    Integer taxType,BigDecimal grossPrice)
    throws SQLException {
    if (code==null) {
      code=barcode;
      barcode=null;

      if (code==null)
        throw new SQLException(
          "No se ha indicado el código del artículo ni su código de barras.");
    }

    BigDecimal netPrice=
      ArticlePricing.scalePrice(grossPrice,exchangeRate,scaleFactor);

    if (articleValidator==null)
      (articleValidator=new ArticleImporter()).copyFrom(this);

    articleValidator.addArticle(code,name,familyCode,barcode,taxType,netPrice);
    return code;
  }

  /**
   * Returns pendingRow only on the first call after a header, because the flag is cleared here and
   * every later call gets null.
   */
  @Override
  public SQLRow nextRow() {
    boolean p=hasPendingRow;
    hasPendingRow=false;
    return p ? pendingRow : null;
  }

  @Override
  public void close()throws SQLException {
    closeResource(supplierStatement);
    supplierStatement=null;
    closeResource(familyStatement);
    familyStatement=null;
    closeResource(orderWriter);
    closeResource(lineWriter);
    closeResource(priceCalculator);
    closeResource(articleValidator);
  }
}
