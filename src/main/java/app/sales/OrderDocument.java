/*
 * Writes an imported sales document as a customer order: a header row whose served, pending and
 * cancelled totals start at zero, one line per article, and an optional shipping-cost line.
 * readHeader creates the header and line helpers once, copies this object's settings into them and
 * calls reloadLines and fetchLines with the order table names; the same calls are repeated before
 * every new row. writeLine must run before writeLineRow for a document, because each line takes
 * NUMERO from the header helper's current row. Unlike the delivery note, these lines carry no
 * warehouse, customer or date.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;

public class OrderDocument
  extends SalesDocumentImport
{
  private PurchaseOrderHeader orderHeader;
  private PurchaseOrderLine lines;
  
  @Override
  protected void readHeader(XArray args)
    throws SQLException
  {
    super.readHeader(args);
    
    if (this.orderHeader == null)
    {
      this.orderHeader = new PurchaseOrderHeader();
      this.orderHeader.copyFrom(this);
    }
    
    if (this.lines == null)
    {
      this.lines = new PurchaseOrderLine();
      this.lines.copyFrom(this);
    }
    
    // Runs for every header, and again before each newRow below, with the header and line table
    // names.
    this.orderHeader.reloadLines("VENPEDIDOS");
    this.lines.fetchLines("VENPEDLIN");
  }
  
  @Override
  protected void writeLine(Integer paymentMethod, Integer transportType, BigDecimal shippingCost, String addrName, String addrCompany, String addrAddress, String addrAddress2, String addrPostalCode, String addrCity, String addrState, String addrCountry, String addrPhone, String addrEmail)
    throws SQLException
  {
    this.orderHeader.reloadLines("VENPEDIDOS");
    SQLRow row = this.orderHeader.newRow();
    row.set("ANYO", this.lineNumber);
    row.set("SERIE", this.documentReference);
    // NUMERO starts null; the shipping line reads it back from this row after insertRow.
    row.setNull("NUMERO");
    // A new order starts unserved, and every total below is set to zero.
    row.set("SERVIDO", Boolean.valueOf(false));
    row.set("CLIENTE", this.header.get("CODIGO"));
    row.set("FPEDIDO", this.documentDate);
    row.set("REPRESENTANTE", this.header.get("REPRESENTANTE"));
    row.set("COMISION", this.header.get("COMISION"));
    row.set("JEFEZONA", this.header.get("JEFEZONA"));
    row.set("COMISIONJ", this.header.get("COMISIONJ"));
    row.set("REFERENCIA", this.customerKey);
    row.set("FORMAPAGO", paymentMethod);
    row.set("DTOCOM", this.header.get("DTOCOM"));
    row.set("DTOESP", this.header.get("DTOESP"));
    row.set("DTOPPAG", this.header.get("DTOPPAG"));
    row.set("TPORTES", this.header.get("TPORTES"));
    row.set("PORTES", Numbers.ZERO);
    row.set("EMBALAJES", Numbers.ZERO);
    row.set("CAMBIO", this.exchangeRate);
    row.set("TOTPEDIDO", Numbers.ZERO);
    row.set("TOTPENDIENTE", Numbers.ZERO);
    row.set("TOTSERVIDO", Numbers.ZERO);
    row.set("TOTANULADO", Numbers.ZERO);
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
    
    this.orderHeader.insertRow();
    
    // A line is added only for a nonzero cost: 0 adds none, while 7.50 adds one unit priced at
    // 7.50 with all discounts at zero.
    if ((shippingCost != null) && (shippingCost.signum() != 0))
    {
      this.lines.fetchLines("VENPEDLIN");
      SQLRow row1 = this.lines.newRow();
      row1.set("ANYO", this.lineNumber);
      row1.set("SERIE", this.documentReference);
      row1.set("NUMERO", row.getInteger("NUMERO"));
      row1.setNull("LINEA");
      row1.setNull("ARTICULO");
      row1.set("NOMBRE", "Gastos de envío");
      row1.set("UNIDADES", Numbers.ONE);
      row1.set("PRECIO", shippingCost);
      row1.set("DESCUENTO", Numbers.ZERO);
      row1.set("DTO1", Numbers.ZERO);
      row1.set("DTO2", Numbers.ZERO);
      row1.set("DTO3", Numbers.ZERO);
      // The tax type is taken from the articleRow field rather than from any article of the order.
      row1.set("TIPOIVA", getTaxType(this.articleRow));
      // Served and cancelled units start at zero, matching the unserved header.
      row1.set("UNISERVIDO", Numbers.ZERO);
      row1.set("UNIANULADO", Numbers.ZERO);
      
      // Each line row ends with prepareInsert, where the header uses insertRow.
      this.lines.prepareInsert();
    }
  }
  

  @Override
  protected void writeLineRow(SQLRow articleRow, BigDecimal quantity, BigDecimal unitPrice)
    throws SQLException
  {
    this.lines.fetchLines("VENPEDLIN");
    SQLRow row = this.lines.newRow();
    row.set("ANYO", this.lineNumber);
    row.set("SERIE", this.documentReference);
    // The number comes from the header row left by the most recent writeLine.
    row.set("NUMERO", this.orderHeader.getRow().getInteger("NUMERO"));
    row.setNull("LINEA");
    row.set("ARTICULO", articleRow.get("CODIGO"));
    row.setNull("NOMBRE");
    row.set("UNIDADES", quantity);
    row.set("PRECIO", unitPrice);
    row.set("DESCUENTO", Numbers.ZERO);
    row.set("DTO1", Numbers.ZERO);
    row.set("DTO2", Numbers.ZERO);
    row.set("DTO3", Numbers.ZERO);
    row.set("TIPOIVA", getTaxType(articleRow));
    row.set("UNISERVIDO", Numbers.ZERO);
    row.set("UNIANULADO", Numbers.ZERO);
    
    this.lines.prepareInsert();
  }
  
  @Override
  public void close()
    throws SQLException
  {
    // The base class is closed first, then both helpers.
    super.close();
    
    closeResource(this.orderHeader);
    closeResource(this.lines);
  }
}
