/*
 * Prints the order-needs report in up to three sections, each turned on by a parameter: orders
 * (P., DETPED), ordered articles (E., DETENT) and raw materials (S., DETSAL). The constructor
 * builds a template ReportTable whose columns also depend on VALORADO (amounts) and STOCKSRV
 * (stock detail), then takes its rows from owner.queryOrderNeeds. Each pageAt call fills a fresh
 * table from that template, using owner.rowPrefix to tell which section the current row belongs
 * to; a prefix change closes the old section with totals and opens the next. Family and section
 * totals live in fields, so they carry over between pageAt calls.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class OrderReport extends PageSource {

  private SQLQuery query;
  private ReportTable builder;

  /**
   * Heading rows taken right after each section's columns are added; printHeader prints them
   * whenever that section starts on a page.
   */
  private ArrayList orderRows;
  private ArrayList articleRows;
  private ArrayList materialRows;

  private boolean valued;
  private boolean withStock;

  /**
   * Running totals; null means nothing has been added since the last reset, which is how the print
   * methods decide to print nothing.
   */
  private BigDecimal familyQty, familyAmount;
  private BigDecimal sectionQty, sectionAmount;

  final OrderNeedsReport owner;

  //---------------------------------------------------------------------------

  OrderReport(OrderNeedsReport owner, Rectangle box, 
              Connection conn, FieldMap params) {
    super(box);

    this.owner = owner;

    configureColumns(params);

    // The query is run before any page is requested; pageAt reads it through hasNext, get and
    // next.
    query = owner.queryOrderNeeds(conn, params);
  }

  //---------------------------------------------------------------------------

  // Secciones: "P." pedidos, "E." artículos pedidos, "S." materias primas.

  private void configureColumns(FieldMap params) {
    valued = params.getBoolean("VALORADO");
    withStock = params.getBoolean("STOCKSRV");

    builder = new ReportTable(getSize(), withStock ? FontStyle.COMPACT : FontStyle.NORMAL);

    FontStyle rfont = withStock ? FontStyle.COMPACT_CODE : FontStyle.CODE;
    AmountFormatter intFormat = ScaledNumberField.newScaledField(7, owner.options);
    AmountFormatter amountFormat = new AmountFormatter(9, 2);

    // printHeader fills TITULO with each section's title.
    builder.addField("TITULO", FontStyle.TITLE);
    builder.endRow();

    if (params.getBoolean("DETPED")) {
      builder.addColumn("P.CLIENTE", FontStyle.LIST, "Cliente", new IntegerFormat(owner.options.codeLength()));
      builder.addGap();
      builder.addColumn("P.NOMBRE", FontStyle.LIST, "Nombre", -4);
      builder.addGap();
      builder.addColumn("P.PEDIDO", FontStyle.LIST, "Número", new IntegerFormat(6));
      builder.addGap();
      builder.addColumn("P.FPEDIDO", FontStyle.LIST, "Fecha", new DateFormatter());
      builder.addGap();
      builder.addColumn("P.REFERENCIA", FontStyle.LIST, "Referencia", -3);
      builder.addGap();
      builder.addColumn("P.FSERVICIO", FontStyle.LIST, "F. servicio", new DateFormatter());
      
      if (valued) {
        builder.addGap();
        builder.addColumn("P.PDTSERV", FontStyle.LIST, "Importe pdte.", amountFormat);
      }
      orderRows = builder.takeHeadings();
      builder.endRow();
      
      if (valued) {
        // The Total: label is right-aligned to the end of the F. servicio column, so it ends
        // beside the Importe pdte. column where printSectionTotal puts the amount.
        Rectangle pos = builder.bounds("P.FSERVICIO");
        builder.addField("P.TOTAL", FontStyle.LIST,
                        0, pos.x + pos.width, Alignment.RIGHT);
      }
    }

    if (params.getBoolean("DETENT")) {
      builder.addColumn("E.ARTICULO", rfont, "Código", new TextFormat(15));
      builder.addGap();
      builder.addColumn("E.NOMBRE", "Descripción");
      builder.addGap();
      if (withStock) {
        builder.addColumn("E.PDTSERV", "Pdte. servir", intFormat);
        builder.addGap();
        builder.addColumn("E.STOCKUNI", "Stock", intFormat);
        builder.addGap();
        builder.addColumn("E.PDTREC", "Pdte. recibir", intFormat);
        builder.addGap();
        builder.addColumn("E.NECESARIO", "Necesario", intFormat);
      } else
        builder.addColumn("E.NECESARIO", "Unidades", intFormat);
      if (valued) {
        builder.addGap();
        builder.addColumn("E.PRECIO", "Precio", new AmountFormatter(6));
        builder.addGap();
        builder.addColumn("E.IMPORTE", "Importe", amountFormat);
      }
      articleRows = builder.takeHeadings();
      builder.endRow();

      // The total label ends where the column just before NECESARIO ends, PDTREC in stock mode and
      // NOMBRE otherwise, so Total familia: sits next to the quantity.
      Rectangle pos = builder.bounds("E." + (withStock ? "PDTREC" : "NOMBRE"));
      builder.addField("E.TOTAL", 0, pos.x + pos.width, Alignment.RIGHT);
      
      // The family heading starts at the x of the description column.
      builder.setIndent(builder.bounds("E.NOMBRE").x);
      builder.addField("E.FAMILIA", FontStyle.TITLE);
      builder.endRow();
    }

    if (params.getBoolean("DETSAL")) {
      builder.addColumn("S.MATPRIMA", rfont, "Código", new TextFormat(15));
      builder.addGap();
      builder.addColumn("S.NOMBRE", "Descripción");
      builder.addGap();
      if (withStock) {
        builder.addColumn("S.UNIDADES", "Unidades", intFormat);
        builder.addGap();
        builder.addColumn("S.STOCKUNI", "Stock", intFormat);
        builder.addGap();
        builder.addColumn("S.PDTREC", "Pdte. recibir", intFormat);
        builder.addGap();
        builder.addColumn("S.PDTSERV", "Pdte. servir", intFormat);
        builder.addGap();
        builder.addColumn("S.NECESARIO", "Necesario", intFormat);
      } else
        builder.addColumn("S.NECESARIO", "Unidades", intFormat);
      if (valued) {
        builder.addGap();
        builder.addColumn("S.PRECIO", "Precio", new AmountFormatter(6));
        builder.addGap();
        builder.addColumn("S.IMPORTE", "Importe", amountFormat);
      }
      materialRows = builder.takeHeadings();
      builder.endRow();
      
      // Same placement as for articles; in stock mode PDTSERV is the column just before NECESARIO.
      Rectangle pos = builder.bounds("S." + (withStock ? "PDTSERV" : "NOMBRE"));
      builder.addField("S.TOTAL", 0, pos.x + pos.width, Alignment.RIGHT);
      
      builder.setIndent(builder.bounds("S.NOMBRE").x);
      builder.addField("S.FAMILIA", FontStyle.TITLE);
      builder.endRow();
    }
  }

  //---------------------------------------------------------------------------

  @Override
  public PageBox pageAt(int page) throws SQLException {
    // No page once the query has no current row.
    if (!query.hasNext())
      return null;

    PageBox pbox = toPageBox();

    // Every page gets a table built from the template configured in configureColumns.
    ReportTable page_table = new ReportTable(builder);
    pbox.add(page_table);

    // rprefix is the section of the first row on this page; its header is printed again on each
    // page the section spans.
    String rprefix = owner.rowPrefix(query);

    // Cabecera de sección:

    printHeader(page_table, rprefix);

    // Filas:

    while (query.hasNext() && page_table.linesLeft() > 4) {
    
      // A row with another prefix closes the current section, family total first, because
      // printSectionTotal also clears the family totals.
      if (!rprefix.equals(owner.rowPrefix(query))) {

        // Cerrar sección:

        printFamilyTotal(page_table, rprefix);
        printSectionTotal(page_table, rprefix);

        // With fewer than 8 lines left the new section is left for the next page, where pageAt
        // prints its header; the closing block after the loop then prints nothing, since the
        // totals were just reset to null.
        if (page_table.linesLeft() < 8)
          break;
        else
          page_table.nextLine();

        // Abrir nueva sección:

        rprefix = owner.rowPrefix(query);

        printHeader(page_table, rprefix);
      }

      // Checked again because closing and opening a section consume lines after the loop test
      // passed.
      if (page_table.linesLeft() < 5)
        break;

      addRow(page_table, rprefix);

      // Advance only after the row is printed, so hasNext and rowPrefix then look at the next row.
      query.next();
    }

    // Cerrar sección:

    if (!query.hasNext() || !rprefix.equals(owner.rowPrefix(query))) {
      // Totals are printed once the query is exhausted or the next row opens another section; a
      // section cut by a page break carries its running totals over to the next page.
      printFamilyTotal(page_table, rprefix);
      printSectionTotal(page_table, rprefix);
    }

    return pbox;
  }

  //---------------------------------------------------------------------------

  // Cabecera de sección:

  private void printHeader(ReportTable rb, String rprefix) 
      throws SQLException {

    // A prefix other than P., E. or S. ends with an SQLException.
    if ("P.".equals(rprefix)) {
      rb.set("TITULO", (Object) "Pedidos seleccionados");
      rb.printHeading("TITULO", "TITULO");
      rb.printHeadings(orderRows);

    } else if ("E.".equals(rprefix)) {
      rb.set("TITULO", (Object) "Artículos pedidos");
      rb.printHeading("TITULO", "TITULO");
      rb.printHeadings(articleRows);
    
    } else if ("S.".equals(rprefix)) {
      rb.set("TITULO", (Object) "Materias primas y semiacabados");
      rb.printHeading("TITULO", "TITULO");
      rb.printHeadings(materialRows);
    
    } else
      throw new SQLException();
  }

  //---------------------------------------------------------------------------

  private void addRow(ReportTable rb, String rprefix) throws SQLException {
    // Both stay null unless set below: P. rows set only amount, and only when valued, so they
    // never add to the quantity totals.
    BigDecimal qty = null, amount = null;

    if ("P.".equals(rprefix)) {

      rb.set("P.CLIENTE", query.get("CLIENTE"));
      rb.set("P.NOMBRE", query.get("NOMBRE"));
      rb.set("P.PEDIDO", query.get("PEDIDO"));
      rb.set("P.FPEDIDO", query.get("FPEDIDO"));
      rb.set("P.REFERENCIA", query.get("REFERENCIA"));
      rb.set("P.FSERVICIO", query.get("FSERVICIO"));
      if (valued) {
        amount = query.getBigDecimal("PDTSERV");
        rb.set("P.PDTSERV", amount);
        rb.printRange("P.CLIENTE", "P.PDTSERV");
      } else
        rb.printRange("P.CLIENTE", "P.FSERVICIO");

    } else {
      // Nueva familia:

      String family = query.getString("FAMILIA");
      // A non-null FAMILIA marks the first row of a new family: the previous family's total is
      // printed before the new family heading is set.
      if (family != null) {
        printFamilyTotal(rb, rprefix);
        rb.set(rprefix + "FAMILIA", (Object) ("Familia:  " + family));
        rb.nextLine();
      }

      if ("E.".equals(rprefix)) {
        BigDecimal pdtserver = query.getBigDecimal("PDTSERV");
        BigDecimal stockuni = query.getBigDecimal("STOCKUNI");
        BigDecimal pdtreceiv = query.getBigDecimal("PDTREC");
        // Needed units are pending to serve minus pending to receive minus stock, floored at zero:
        // 10 − 3 − 4 gives 3, while 5 − 3 − 4 gives −2 and is printed as 0.
        qty = pdtserver.subtract(pdtreceiv).subtract(stockuni);
        if (qty.signum() < 0) qty = Numbers.ZERO;

        rb.set("E.ARTICULO", query.get("ARTICULO"));
        rb.set("E.NOMBRE", query.get("NOMBRE"));
        if (withStock) {
          rb.set("E.PDTSERV", pdtserver);
          rb.set("E.STOCKUNI", stockuni);
          rb.set("E.PDTREC", pdtreceiv);
        }
        rb.set("E.NECESARIO", qty);
        if (valued) {
          BigDecimal price =  query.getBigDecimal("PRECIO");
          // With qty 3 and price 2.50 the amount is 7.50.
          amount = qty.multiply(price);
          rb.set("E.PRECIO", price);
          rb.set("E.IMPORTE", amount);
          rb.printRange("E.ARTICULO", "E.IMPORTE");
        } else
          rb.printRange("E.ARTICULO", "E.NECESARIO");

      } else if ("S.".equals(rprefix)) {
        BigDecimal begunits = query.getBigDecimal("UNIDADES");
        BigDecimal pdtserver = query.getBigDecimal("PDTSERV");
        BigDecimal stockunits = query.getBigDecimal("STOCKUNI");
        BigDecimal pdtreceiv = query.getBigDecimal("PDTREC");
        // Needed units are UNIDADES plus pending to serve, minus stock and pending to receive,
        // floored at zero: 8 + 2 − 5 − 1 gives 4.
        qty = begunits.add(pdtserver).subtract(stockunits).subtract(pdtreceiv);
        if (qty.signum() < 0) qty = Numbers.ZERO;

        rb.set("S.MATPRIMA", query.get("MATPRIMA"));
        rb.set("S.NOMBRE", query.get("NOMBRE"));
        if (withStock) {
          rb.set("S.UNIDADES", begunits);
          rb.set("S.STOCKUNI", stockunits);
          rb.set("S.PDTREC", pdtreceiv);
          rb.set("S.PDTSERV", pdtserver);
        }
        rb.set("S.NECESARIO", qty);
        if (valued) {
          BigDecimal price =  query.getBigDecimal("PRECIO");
          amount = qty.multiply(price);
          rb.set("S.PRECIO", price);
          rb.set("S.IMPORTE", amount);
          rb.printRange("S.MATPRIMA", "S.IMPORTE");
        } else
          rb.printRange("S.MATPRIMA", "S.NECESARIO");

      } else
        throw new SQLException();
    }

    // All four running totals take this row's values; a null qty or amount leaves its totals
    // unchanged.
    familyQty = addAmounts(familyQty, qty);
    sectionQty = addAmounts(sectionQty, qty);
    familyAmount = addAmounts(familyAmount, amount);
    sectionAmount = addAmounts(sectionAmount, amount);
  }
  
  //---------------------------------------------------------------------------
  
  private BigDecimal addAmounts(BigDecimal total, BigDecimal value) {
    // A null value is skipped, leaving the total as it was.
    if (value == null)
      return total;
    // The first non-null value starts the total: null then 3 gives 3, then 4 gives 7.
    return total == null ? value : total.add(value);
  }
  
  //---------------------------------------------------------------------------
  
  private void printFamilyTotal(ReportTable rb, String rprefix) {
    // Prints nothing when no quantity has been added since the last reset, as in the P. section.
    if (familyQty != null) {
      rb.set(rprefix + "TOTAL", (Object) "Total familia:");
      rb.set(rprefix + "NECESARIO", familyQty);
      if (valued) {
        rb.set(rprefix + "IMPORTE", familyAmount);
        rb.printRange(rprefix + "NECESARIO", rprefix + "IMPORTE");
      } else
        rb.printRange(rprefix + "NECESARIO", rprefix + "NECESARIO");
    
      // Reset so the next family starts from null.
      familyAmount = null;
      familyQty = null;
    }
  }
  
  //---------------------------------------------------------------------------
  
  private void printSectionTotal(ReportTable rb, String rprefix)
      throws SQLException {
    
    String stotal = null;
    
    // Orders have no quantity total; their section total is the pending amount, printed only when
    // valued and some amount was added.
    if ("P.".equals(rprefix)) {
      if (valued && sectionAmount != null) {
        rb.nextLine();
        rb.set(rprefix + "TOTAL", (Object) "Total:");
        rb.set(rprefix + "PDTSERV", sectionAmount);
        rb.printRange(rprefix + "PDTSERV", rprefix + "PDTSERV");
      }

    } else if (sectionQty != null) {
      rb.nextLine();
  
      if ("E.".equals(rprefix))
        stotal = "Total artículos pedidos:";
      else if ("S.".equals(rprefix))
        stotal = "Total materias primas y semiacabados:";
      else
        throw new SQLException();
      
      rb.set(rprefix + "TOTAL", (Object) stotal);
      rb.set(rprefix + "NECESARIO", sectionQty);
      if (valued) {
        rb.set(rprefix + "IMPORTE", sectionAmount);
        rb.printRange(rprefix + "NECESARIO", rprefix + "IMPORTE");
      } else
        rb.printRange(rprefix + "NECESARIO", rprefix + "NECESARIO");
    }

    // All four totals are cleared on every path, so a second call for the same section prints
    // nothing.
    sectionAmount = null;
    sectionQty = null;
    familyAmount = null;
    familyQty = null;
  }
}
