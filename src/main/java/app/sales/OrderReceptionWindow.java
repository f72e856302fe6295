/*
 * Shows a dialog that records the reception of selected purchase order lines by calling a stored
 * procedure. receiveLines turns each line map into a value row and binds header fields, delivery
 * note fields, warehouse and the rows to a nine-parameter CALL. After the call, a one-line
 * reception keeps that line's values in the instance fields, and a multi-line reception clears
 * them. Edited "#" columns are read in place of the original columns when they hold a value.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

public class OrderReceptionWindow extends BaseDialog3
{
  Session application;
  ManagementParams model;

  private String procedureName;

  PurchaseReceipt headerPanel;
  DeliveryNoteFrame detailPanel;
  


  TextField orderField = new NumberField(4);
  TextField supplierField = new TextField(2);
  TextField deliveryField = new NumberField(6);
  


  XDate receptionDate;
  String deliveryNote;
  String articleCode;
  String serialNumber;
  BigDecimal servedUnits;
  BigDecimal pendingUnits;
  BigDecimal unitPrice;
  BigDecimal discount1;
  BigDecimal discount2;
  BigDecimal discount3;
  Integer warehouseCode;
  Boolean netFlag;
  



  public OrderReceptionWindow(AppContext context, ManagementParams parameters)
  {
    // Uses the default procedure name; the three-argument constructor lets callers pass a
    // different one.
    this(context, parameters, "COMPEDIDOS_RECIBIR");
  }
  
  public OrderReceptionWindow(AppContext context, ManagementParams parameters, String procedure) {
    super(context, "Compras - Recepción de pedidos");
    
    application = parameters.getGeneralParams();
    model = parameters;
    procedureName = procedure;
    
    // creates the header and detail panels of this window
    new PurchaseReceipt(this);
    
    new DeliveryNoteFrame(this, getContext());
  }
  


  @SneakyThrows
  void receiveLines(Connection conn, ArrayList lines)
  {
    System.out.println("Recibiendo las líneas seleccionadas...");
    
    // One row per selected line, in the list's iteration order.
    XArray detail = new XArray(lines.size());
    for (Iterator i = lines.iterator(); i.hasNext();) {
      FieldMap line = (FieldMap)i.next();
      
      XArray row = new XArray(10);
      addLineValues(row, line);
      detail.add(row);
    }
    
    // The procedure name is joined into the SQL text, while every value is bound as one of the
    // nine parameters in the order set below.
    try (PreparedStatement call = conn.prepareStatement("CALL " + procedureName + " (?,?,?,?,?,?,?,?,?)")) {
      int index = 1;
      
      call.setObject(index++, headerPanel.supplier.getObject());
      call.setObject(index++, orderField.getObject());
      call.setObject(index++, supplierField.getObject());
      call.setObject(index++, deliveryField.getObject());
      
      call.setObject(index++, detailPanel.newNote.getObject());
      call.setObject(index++, detailPanel.date.getObject());
      call.setObject(index++, detailPanel.number.getText());
      
      call.setObject(index++, headerPanel.warehouse.getObject());
      // The nested rows go in as the last parameter, so the procedure gets all lines in one call.
      call.setObject(index++, detail);
      
      call.executeUpdate();
    }
    
    // The line's values are kept only for a single-line reception; with zero or several lines they
    // are set to null.
    if (lines.size() == 1) {
      FieldMap line = (FieldMap)lines.get(0);
      receptionDate = ((XDate)detailPanel.date.getObject());
      deliveryNote = detailPanel.number.getText();
      articleCode = line.getString("ARTICULO");
      serialNumber = line.getString("#ARTSERIE");
      servedUnits = line.getDecimal("#UNISERVIDO");
      unitPrice = line.getDecimal("#PRECIO");
      discount1 = line.getDecimal("#DTO1");
      discount2 = line.getDecimal("#DTO2");
      discount3 = line.getDecimal("#DTO3");
      warehouseCode = line.getInteger("#ALMPEDIDO");
      netFlag = line.getBoolean("#NETO");
    }
    else {
      clearLineState();
    }
  }
  



  final void clearLineState()
  {
    receptionDate = null;
    deliveryNote = null;
    articleCode = null;
    serialNumber = null;
    servedUnits = null;
    unitPrice = null;
    discount1 = null;
    discount2 = null;
    discount3 = null;
    warehouseCode = null;
    netFlag = null;
  }
  



  private void addLineValues(XArray row, FieldMap line)
  {
    row.add(line.getValue("LINEA"));
    row.add(line.getValue("ARTICULO"));
    row.add(line.getValue("#ARTSERIE"));
    row.add(line.getValue("#CADUCIDAD"));
    row.add(line.getValue("#UBICACION"));
    // Pending units are ordered minus served minus cancelled, for example 10 - 4 - 1 = 5.
    row.add(line.getDecimal("UNIDADES").subtract(line.getDecimal("UNISERVIDO")).subtract(line.getDecimal("UNIANULADO")));
    row.add(line.getValue("#UNISERVIDO"));
    row.add(line.getValue("#CAJSERVIDO"));
    row.add(line.getValue("#ALMPEDIDO"));
    // Price and discounts prefer the edited values through getFieldValue.
    row.add(getFieldValue(line, "PRECIO"));
    // The combined discount is added before the three single discounts, so the procedure sees it
    // in that slot.
    row.add(combinedDiscount(line));
    row.add(getFieldValue(line, "DTO1"));
    row.add(getFieldValue(line, "DTO2"));
    row.add(getFieldValue(line, "DTO3"));
    row.add(getFieldValue(line, "NETO"));
    row.add(line.getValue("OBSERV"));
    row.add(line.getValue("#ANULARRESTO"));
  }
  
  BigDecimal combinedDiscount(FieldMap line) {
    BigDecimal d1 = getDecimalValue(line, "DTO1");
    BigDecimal d2 = getDecimalValue(line, "DTO2");
    BigDecimal d3 = getDecimalValue(line, "DTO3");
    // All three discounts are resolved the same way as the price, so an edited discount replaces
    // the original one in the combination.
    return ArticlePricing.combineDiscounts(new BigDecimal[] { d1, d2, d3 });
  }
  
  BigDecimal getDecimalValue(FieldMap line, String columnName)
  {
    // Casts the result, so the column must hold a BigDecimal or be null.
    return (BigDecimal)getFieldValue(line, columnName);
  }
  


  // the edited "#" column takes precedence over the original one
  final Object getFieldValue(FieldMap line, String columnName)
  {
    Object value = line.getValue("#" + columnName);
    // An edited column that is present but null falls back to the original column, for example a
    // null "#PRECIO" returns "PRECIO".
    return value == null ? line.getValue(columnName) : value;
  }
}
