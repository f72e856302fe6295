/*
 * Writes an imported sales document as a delivery note: one header row, one line row per article,
 * and an optional extra line for the shipping cost. readHeader lets the base class read the
 * header, creates the two table helpers once, copies this object's settings into them and calls
 * their lock methods. writeLine then inserts the header, and writeLineRow adds each article line
 * under that header's NUMERO. The warehouse found by writeLine is kept in a field for later
 * writeLineRow calls, so writeLine must run first for each document; close releases the helpers
 * and the cached warehouse statement.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class DeliveryNote2
  extends SalesDocumentImport
{
  /**
   * Header helper; after writeLine, its current row supplies NUMERO to writeLineRow.
   */
  private DeliveryNote deliveryNote;
  private DeliveryNoteLine lines;
  /**
   * Prepared on first use by queryWarehouse and reused until close.
   */
  private PreparedStatement warehouseStatement;
  /**
   * Set by writeLine and read by writeLineRow; null until writeLine has run.
   */
  private Integer warehouse;
  
  @Override
  protected void readHeader(XArray args)
    throws SQLException
  {
    super.readHeader(args);
    
    // The helpers are created only for the first header, so later documents reuse them; the lock
    // calls below still run for every header.
    if (this.deliveryNote == null)
    {
      this.deliveryNote = new DeliveryNote();
      this.deliveryNote.copyFrom(this);
    }
    
    if (this.lines == null)
    {
      this.lines = new DeliveryNoteLine();
      this.lines.copyFrom(this);
    }
    
    this.deliveryNote.lockHeader();
    this.lines.lockLines();
  }
  
  @Override
  protected void writeLine(Integer paymentMethod, Integer transportType, BigDecimal shippingCost, String addrName, String addrCompany, String addrAddress, String addrAddress2, String addrPostalCode, String addrCity, String addrState, String addrCountry, String addrPhone, String addrEmail)
    throws SQLException
  {
    // Looked up once per document header and stored, so every article line written after it gets
    // the same warehouse.
    this.warehouse = queryWarehouse();
    
    this.deliveryNote.lockHeader();
    SQLRow row = this.deliveryNote.newRow();
    row.set("ANYO", this.lineNumber);
    row.set("SERIE", this.documentReference);
    // NUMERO is left null here and read back from this same row after insertHeader, both by the
    // shipping line below and by writeLineRow.
    row.setNull("NUMERO");
    row.set("CLIENTE", this.header.get("CODIGO"));
    row.set("FECHA", this.documentDate);
    row.set("REFERENCIA", this.customerKey);
    row.set("FORMAPAGO", paymentMethod);
    row.set("DTOCOM", this.header.get("DTOCOM"));
    row.set("DTOESP", this.header.get("DTOESP"));
    row.set("DTOPPAG", this.header.get("DTOPPAG"));
    row.set("CAMBIO", this.exchangeRate);
    row.set("TOTALBARAN", Numbers.ZERO);
    row.set("TPORTES", this.header.get("TPORTES"));
    row.set("PORTES", Numbers.ZERO);
    row.set("EMBALAJES", Numbers.ZERO);
    row.set("NOFACTURAR", Boolean.valueOf(false));
    row.set("ATRANSPORTE", transportType);
    row.set("BULTOS", Integer.valueOf(0));
    row.set("PESO", Numbers.ZERO);
    row.set("REPRESENTANTE", this.header.get("REPRESENTANTE"));
    row.set("COMISION", this.header.get("COMISION"));
    row.set("JEFEZONA", this.header.get("JEFEZONA"));
    row.set("COMISIONJ", this.header.get("COMISIONJ"));
    row.set("ENOMBREF", addrName);
    row.set("ENOMBREC", addrCompany);
    row.set("EDOMICILIO", addrAddress);
    row.set("EDOMICILIO2", addrAddress2);
    row.set("ECPOSTAL", addrPostalCode);
    row.set("EPOBLACION", addrCity);
    row.set("EPROVINCIA", addrState);
    row.set("EPAIS", addrCountry);
    row.set("ETELEFONO", addrPhone);
    row.set("EEMAIL", addrEmail);
    
    this.deliveryNote.insertHeader();
    

    // A shipping line is added only for a nonzero cost: 0.00 has signum 0 and adds none, while
    // 4.95 or -2 adds one line of one unit at that price.
    if ((shippingCost != null) && (shippingCost.signum() != 0))
    {
      this.lines.lockLines();
      SQLRow row1 = this.lines.newRow();
      row1.set("ANYO", this.lineNumber);
      row1.set("SERIE", this.documentReference);
      row1.set("NUMERO", row.getInteger("NUMERO"));
      row1.setNull("LINEA");
      row1.set("CLIENTE", this.header.get("CODIGO"));
      row1.set("FECHA", this.documentDate);
      row1.setNull("ARTICULO");
      row1.set("NOMBRE", "Gastos de envío");
      row1.set("ALMACEN", this.warehouse);
      row1.set("UNIDADES", Numbers.ONE);
      row1.set("CAJAS", Integer.valueOf(0));
      row1.set("PRECIO", shippingCost);
      row1.set("DESCUENTO", Numbers.ZERO);
      row1.set("DTO1", Numbers.ZERO);
      row1.set("DTO2", Numbers.ZERO);
      row1.set("DTO3", Numbers.ZERO);
      // The tax type comes from the articleRow field, not from an article of this document's
      // lines.
      row1.set("TIPOIVA", getTaxType(this.articleRow));
      row1.set("TIPOLIN", "N");
      
      this.lines.insertLine();
    }
  }
  

  @Override
  protected void writeLineRow(SQLRow articleRow, BigDecimal quantity, BigDecimal unitPrice)
    throws SQLException
  {
    this.lines.lockLines();
    SQLRow row = this.lines.newRow();
    row.set("ANYO", this.lineNumber);
    row.set("SERIE", this.documentReference);
    // Takes the number from the header row inserted by the most recent writeLine.
    row.set("NUMERO", this.deliveryNote.getRow().getInteger("NUMERO"));
    row.setNull("LINEA");
    row.set("CLIENTE", this.header.get("CODIGO"));
    row.set("FECHA", this.documentDate);
    row.set("ARTICULO", articleRow.get("CODIGO"));
    row.setNull("NOMBRE");
    row.set("ALMACEN", this.warehouse);
    row.set("UNIDADES", quantity);
    row.set("CAJAS", Integer.valueOf(0));
    row.set("PRECIO", unitPrice);
    row.set("DESCUENTO", Numbers.ZERO);
    row.set("DTO1", Numbers.ZERO);
    row.set("DTO2", Numbers.ZERO);
    row.set("DTO3", Numbers.ZERO);
    row.set("TIPOIVA", getTaxType(articleRow));
    row.set("TIPOLIN", "N");
    
    this.lines.insertLine();
  }
  

  // Warehouse of the series, or the default one from the sales parameters when the series has none.
  private Integer queryWarehouse()
    throws SQLException
  {
    if (this.warehouseStatement == null) {
      this.warehouseStatement = prepareStatement2("SELECT ALMACEN,P.ALMACEN FROM VENSERIES,PARVENTAS P WHERE CODIGO=? AND 1=P.CODIGO");
    }
    this.warehouseStatement.setObject(1, this.documentReference);
    
    ResultSet rs = this.warehouseStatement.executeQuery();
    // No row comes back when the series code has no VENSERIES match or the PARVENTAS row with
    // CODIGO 1 is missing, and the import then fails with this message.
    if (!rs.next()) {
      throw new SQLException("No existe la serie '" + this.documentReference + "'.");
    }
    // Only the first row is read; a null series warehouse falls through to the parameters value,
    // which may itself be null.
    Integer result = (Integer)rs.getObject("ALMACEN");
    if (result == null) {
      result = (Integer)rs.getObject("P.ALMACEN");
    }
    return result;
  }
  
  @Override
  public void close()
    throws SQLException
  {
    super.close();
    
    closeResource(this.warehouseStatement);
    // Cleared so that a later queryWarehouse prepares a new statement instead of reusing the
    // closed one.
    this.warehouseStatement = null;
    closeResource(this.deliveryNote);
    closeResource(this.lines);
  }
}
