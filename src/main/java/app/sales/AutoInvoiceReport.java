/*
 * Prints a preview of the rows returned by the VENFACTURAS_AUTO procedure, page by page, and ends
 * with a grand total in the session currency. The constructor runs the call once with the form's
 * filters. pageAt then reads the same cursor across calls, so pages must be requested in order,
 * and the cursor and running total carry over from one page to the next. Rows with a null ANYO
 * fill the client columns of the first layout; the rest fill the invoice columns of the second.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

//--- Informe previo a la facturación automática ---
class AutoInvoiceReport extends PageSource {

  /**
   * Shared cursor that pageAt advances, so each row prints once across pages.
   */
  private SQLQuery query;
  private ReportTable grid;
  private XDate date;
  /**
   * Captured after the first and second column groups; addHeaderRow adds both to every page.
   */
  private ArrayList firstLayout, totalLayout;
  /**
   * Set to null once printed, so addGrandTotal emits it only once.
   */
  private BigDecimal grandTotal = Numbers.ZERO;
  final AutoInvoicePreview owner;

  AutoInvoiceReport(AutoInvoicePreview informe, Rectangle area, Connection db, FieldMap form) {
    super(area);
    // Must be set before buildLayout, which reads owner.settings for the client code width.
    owner = informe;
    date = form.getDate("FACFECHA");
    buildLayout();
    query = new SQLQuery(db, "CALL VENFACTURAS_AUTO (?,?,?,?,?,?,?,?,?,?,?)");

    // Parameters are positional: ten form values in this order, then the billing date, matching
    // the eleven placeholders.
    int k = 1;
    query.set(k++, form.get("CLIENTE"));
    query.set(k++, form.get("TIPO"));
    query.set(k++, form.get("FECHAFIN"));
    query.set(k++, form.get("FIRMADOS"));
    query.set(k++, form.get("REPRESENTANTE"));
    query.set(k++, form.get("ALBARANES"));
    query.set(k++, form.get("SERIE"));
    query.set(k++, form.get("RUTA"));
    query.set(k++, form.get("TRABAJOS"));
    query.set(k++, form.get("DEPARTAMENTO"));
    query.set(k++, date);
    query.run();
  }

  private void buildLayout() {
    FontStyle bodyFont = FontStyle.BODY;
    FormatCell idFormat = new FormatCell(owner.settings.clientCodeLength());
    DecimalColumn percentFormat = new DecimalColumn(4, 2);
    DecimalColumn amountFormat = new DecimalColumn(10, 2);
    ReportTable plantilla;
    Rectangle marco1, marco2;

    // Componente de datos:
    plantilla = grid = new ReportTable(getSize(), FontStyle.TABLE);
    plantilla.addColumn("TEXTO", FontStyle.TITLE);

    // Cabecera de cliente:
    plantilla.beginGroup();
    plantilla.addColumn("CFACTURAR", bodyFont, idFormat);
    plantilla.endGroup();
    plantilla.addColumn("FACNOMBRE", bodyFont, "Cliente", -3);
    plantilla.endGroup();
    plantilla.addColumn("IVASERIE", bodyFont, "S", "WW");
    plantilla.endGroup();
    plantilla.addColumn("FORMAPAGO", bodyFont, "", new FormatCell(2));
    plantilla.endGroup();
    plantilla.addColumn("F.NOMBRE", bodyFont, "Forma pago", -1);
    plantilla.endGroup();
    plantilla.addColumn("DTOCOM", bodyFont, "Comercial", percentFormat);
    plantilla.endGroup();
    plantilla.addColumn("DTOESP", bodyFont, "Especial", percentFormat);
    plantilla.endGroup();
    plantilla.addColumn("DTOPPAG", bodyFont, "Pronto pago", percentFormat);
    plantilla.endGroup();
    plantilla.addColumn("TOTAL", bodyFont, "Total factura",  amountFormat);
    plantilla.endGroup();
    plantilla.addColumn("MONEDA", FontStyle.CURRENCY, "", "WWW");

    firstLayout = plantilla.getLayout();

    // Cabecera de factura:
    plantilla.beginGroup();
    // E.g. DTOCOM at x=300 and DTOPPAG at x=400, 40 wide, give a discount caption 140 wide at
    // x=300.
    marco1 = plantilla.getBounds("DTOCOM");
    marco2 = plantilla.getBounds("DTOPPAG");
    plantilla.addColumn("DESCUENTO", marco1.x, marco2.x + marco2.width -
        marco1.x, Alignment.CENTER);
    plantilla.setOffset(plantilla.getBounds("FACNOMBRE").x);
    plantilla.addColumn("TIPO", "T", "W");
    plantilla.endGroup();

    plantilla.addColumn("ANYO", "Año", new FormatCell(4));
    plantilla.endGroup();
    plantilla.addColumn("SERIE", "S/D", "WW");
    plantilla.endGroup();
    plantilla.addColumn("NUMERO", "Número", new FormatCell(6));
    plantilla.endGroup();
    plantilla.addColumn("FECHA", "Fecha", new DateColumn());
    plantilla.endGroup();
    plantilla.addColumn("CLIENTE", "", idFormat);
    plantilla.endGroup();
    plantilla.addColumn("NOMBREF", "Cliente", -1);
    plantilla.endGroup();
    plantilla.addColumn("IMPORTE", "Importe", amountFormat);
    plantilla.endGroup();
    marco1 = plantilla.getBounds("MONEDA");
    // The offset is the distance from the left of TOTAL to the right edge of MONEDA.
    plantilla.setOffset(marco1.x + marco1.width - plantilla.getBounds("TOTAL").x);
    totalLayout = plantilla.getLayout();

    // Línea de total:
    plantilla.beginGroup();
    marco1 = plantilla.getBounds("DTOPPAG");
    plantilla.addColumn("TXTTOTAL", marco1.x + marco1.width, Alignment.RIGHT);
  }



  private void addHeaderRow(ReportTable table, int copy) {
    // The billing date line is added only when copy is 1.
    if (copy == 1) {
      table.setValue("TEXTO", "Fecha de facturación: " + date.getDMY());
      table.nextPage();
    }
    table.setValue("DESCUENTO", "% Descuentos");
    table.linkColumns("DESCUENTO", "DESCUENTO");
    table.addLayout(firstLayout);
    table.addLayout(totalLayout);
  }

  private void addInvoiceRow(ReportTable table) {
    // Each amount is converted with CAMBIO and rounded half-up to cents before it is added, e.g.
    // 10.00 × 1.23456 = 12.3456 adds 12.35; TOTAL itself is shown unconverted next to its own
    // MONEDA.
    BigDecimal total = query.getBigDecimal("TOTAL");
    BigDecimal quote = query.getBigDecimal("CAMBIO");
    grandTotal = grandTotal.add(total.multiply(quote).setScale(2,
        RoundingMode.HALF_UP));
    table.setValue("CFACTURAR", query.get("CLIENTE"));
    table.setValue("FACNOMBRE", query.get("C.NOMBREF"));
    table.setValue("IVASERIE", query.get("SERIE"));
    table.setValue("FORMAPAGO", query.get("FORMAPAGO"));
    table.setValue("F.NOMBRE", query.get("F.NOMBRE"));
    table.setValue("DTOCOM", query.get("DTOCOM"));
    table.setValue("DTOESP", query.get("DTOESP"));
    table.setValue("DTOPPAG", query.get("DTOPPAG"));
    table.setValue("TOTAL", total);
    table.setValue("MONEDA", query.get("MONEDA"));
    table.linkColumns("CFACTURAR", "MONEDA");
  }

  private void addSummaryRow(ReportTable table) {
    table.setValue("TIPO", query.get("TIPO"));
    table.setValue("ANYO", query.get("ANYO"));
    table.setValue("SERIE", query.get("SERIE"));
    table.setValue("NUMERO", query.get("NUMERO"));
    table.setValue("FECHA", query.get("FECHA"));
    table.setValue("CLIENTE", query.get("CLIENTE"));
    table.setValue("NOMBREF", query.get("C.NOMBREF"));
    table.setValue("IMPORTE", query.get("TOTAL"));
    table.linkColumns("TIPO", "IMPORTE");
  }

  private void addGrandTotal(ReportTable table) {
    // Prints only when the cursor is exhausted, the total has not been printed yet and more than
    // one row is still free; otherwise a later page tries again.
    if (!query.hasNext() && grandTotal != null && table.rowCount() > 1) {
      table.nextPage();
      table.setValue("TXTTOTAL", "Total facturación:");
      table.setValue("TOTAL", grandTotal);
      table.setValue("MONEDA", owner.settings.currencyCode());
      table.linkColumns("TOTAL", "MONEDA");
      grandTotal = null;
    }
  }

  @Override
  public PageBox pageAt(int copy) {
    PageBox content = toPageBox();
    ReportTable table = new ReportTable(grid);
    addHeaderRow(table, copy);

    // rowCount is used here as the number of rows still free: the loop stops at zero, and the page
    // counts as non-empty only if the count fell below this value.
    int pageRows = table.rowCount();
    content.addTable(table);

    // Cubre la impresión de líneas hasta rellenar la página actual:
    while (query.hasNext() && table.rowCount() > 0) {
      // A null ANYO marks a client line, which is preceded by table.nextPage(); other rows are
      // invoice lines added directly.
      if ((Integer) query.get("ANYO") == null) {
        table.nextPage();
        // Stops before query.next(), so a client line that did not fit is printed at the top of
        // the next page.
        if (table.rowCount() < 1) break;
        addInvoiceRow(table);
      } else {
        addSummaryRow(table);
      }
      query.next();
    }
    addGrandTotal(table);
    return table.rowCount() < pageRows ? content : null;
  }
}
