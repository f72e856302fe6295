/*
 * Lays out one page of sales totals per period from the report's query. The page holds a table row
 * per period, a totals row, three coloured bars, three bar charts on a shared scale and two text
 * lines in the table's last rows. The constructor reads the colours and detail level, builds the
 * column layout and runs the query. pageAt then reads the query once and collects the per-period
 * series that the charts draw, so the data rows must be filled before the charts.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XMap;

class RollSummaryPage
extends PageSource {

   final PeriodSalesReport2 report;
   private ReportTable table;

   private ArrayList headerLines = new ArrayList();
   private Color docColor, unitColor, ticketColor;
   private ArrayList periods = new ArrayList();
   private ArrayList documentCounts = new ArrayList();
   private ArrayList unitAmounts = new ArrayList();
   private ArrayList ticketAmounts = new ArrayList();

   RollSummaryPage (PeriodSalesReport2 report,Rectangle rect,XMap param) {
      super(rect);
      this.report = report;
      // Each colour is an integer RGB value from the parameters. The same colour marks both a
      // column's bar and its chart.
      docColor = new Color(param.getInteger("COLORDOC").intValue());
      unitColor = new Color(param.getInteger("COLORUDS").intValue());
      ticketColor = new Color(param.getInteger("COLORTIC").intValue());
      defineColumns(param);
      addHeaderLines(param);
      SQLQuery query = report.getQuery();
      // Parameter 1 gets a fresh XArray before the query runs. The results are read later, by
      // addDataRows.
      query.set(1,new XArray());
      query.run();
   }

   private void defineColumns (XMap param) {

      String title;
      String tag = param.getString("DETALLE");
      // DETALLE only picks the period column title: H and D each give their own heading, and any
      // other value stops with AssertionError.
      if ("H".equals(tag)) {
         title = "Hora";
      }
      else if ("D".equals(tag)) {
         title = "Día";
      }
      else {
         throw new AssertionError();
      }

      AmountFormatter amountFormat =
         new AmountFormatter(12,2);
      table = new ReportTable(this.getSize(),FontStyle.DEFAULT);
      table.addFiller(-1);
      table.addColumn("PERIODO",title,
         new TextFormat("MiércolesW"),Alignment.RIGHT);
      table.addColumnGap();

      table.addColumn("DOCUMENTOS","Documentos",
         new AmountFormatter(12,0));
      table.addColumnGap();
      table.addColumn("UNIDADES","Unidades",amountFormat);
      table.addColumnGap();
      table.addColumn("TICKETS","Importe tickets",
         amountFormat);
      table.addColumnGap();
      table.addColumn("ALBARANES","Importe albaranes",
         amountFormat);
      

      table.addFiller(-1);
      // The second line repeats the first line's columns and adds TOTAL over the exact bounds of
      // PERIODO, so the total label prints where the period labels do.
      ArrayList list = table.getLineColumns();
      table.newLine();
      table.addColumns(list);
      Rectangle rect = table.getColumnBounds("PERIODO");
      table.addColumn("TOTAL",rect.x,rect.width,Alignment.RIGHT);

      // líneas de texto de la cabecera
      table.addColumn("TEXTO",FontStyle.TEXT);
      table.newLine();
   }

   private void addHeaderLines (XMap param) {

      String period = ( param.getBoolean("NOTAS").booleanValue() )
         ? "incluidas" : "no incluidas";

      headerLines.add (
         "Desde " + param.getDate("FECHAINI").getDMY() +
         "   Almacén " + param.get("ALMACEN") + ": " + param.get("A.NOMBRE")
      );

      headerLines.add ( 
         "Hasta " + param.getDate("FECHAFIN").getDMY() +
         "      Caja " + param.get("CAJA") + ": " + param.get("C.NOMBRE") +
         "   Notas " + period
      );
   }

   /**
    * Skips rows until exactly as many remain as there are header lines. The two texts then fill
    * the table's last rows.
    */
   private void addHeaderRows() {

      // eliminar las líneas de la tabla no usadas en la cabecera
      while ( table.remainingRows() > headerLines.size() ) {
         table.nextRow();
      }

      Iterator iter = headerLines.iterator();
      while ( iter.hasNext() ) {
         table.setValue("TEXTO",iter.next());
         table.nextRow();
      }
   }

   /**
    * Reads the query from its current row to the end. For each period it writes one row, draws a
    * line across the row and adds to the running totals. Example: two rows with 3 and 5 documents
    * give a DOCUMENTOS total of 8. An empty result leaves all four totals at zero.
    */
   private void addDataRows (PageBox box) {

      box.add(table);
      BigDecimal docTotal = Numbers.ZERO;
      BigDecimal unitTotal = Numbers.ZERO;
      BigDecimal ticketTotal = Numbers.ZERO;
      BigDecimal albaranTotal = Numbers.ZERO;

      SQLQuery query = report.getQuery();
      while ( query.hasNext() ) {
         // periodLabel turns the numeric period into the text shown in the table and used as the
         // chart category.
         String period = report.periodLabel(query.getInt("PERIODO"));
         BigDecimal docs = BigDecimal.valueOf(query.getInt("DOCUMENTOS"));
         BigDecimal units = query.getBigDecimal("UNIDADES");
         BigDecimal tickets = query.getBigDecimal("TICKETS");
         BigDecimal albaranes = query.getBigDecimal("ALBARANES");
         
         table.setValue("PERIODO",period);
         table.setValue("DOCUMENTOS",docs);
         table.setValue("UNIDADES",units);
         table.setValue("TICKETS",tickets);
         table.setValue("ALBARANES",albaranes);
         table.drawLine("PERIODO","ALBARANES");

         docTotal = docTotal.add(docs);
         unitTotal = unitTotal.add(units);
         ticketTotal = ticketTotal.add(tickets);
         albaranTotal = albaranTotal.add(albaranes);

         // para las gráficas
         periods.add(period);
         // ALBARANES is totalled but not collected, so only three series reach the charts.
         documentCounts.add(docs);
         unitAmounts.add(units);
         ticketAmounts.add(tickets);

         query.next();
      }

      // The totals go on the following row, with the label in TOTAL rather than PERIODO.
      table.nextRow();
      table.setValue("TOTAL","Total:");
      table.setValue("DOCUMENTOS",docTotal);
      table.setValue("UNIDADES",unitTotal);
      table.setValue("TICKETS",ticketTotal);
      table.setValue("ALBARANES",albaranTotal);
      table.nextRow();
   }

   private void addBars (PageBox box) {

      // Centres the 6-unit bar using the gap between font height and ascent. Example: height 12
      // and ascent 9 give an offset of (12-9)/2 = 1 in integer division.
      int y1 = table.getRowY("PERIODO") + 
         (FontStyle.DEFAULT.getHeight() - FontStyle.DEFAULT.getAscent()) / 2;
      addBar(box,y1,"DOCUMENTOS",docColor);
      addBar(box,y1,"UNIDADES",unitColor);
      addBar(box,y1,"TICKETS",ticketColor);
      // addSeriesCharts starts at getBottomY, so these row advances must come first.
      table.nextRow();
      table.nextRow();
   }

   private void addBar (PageBox box,int y1,
                        String colId,Color color) {

      Rectangle rect = table.getColumnBounds(colId);
      BarShape bar =
         new BarShape(rect.x,y1,rect.width,6,
                      color,Color.black);
      bar.setLineWidth(0.5f);
      box.add(bar);
   }

   private void addSeriesCharts (PageBox box) {

      Rectangle r = table.getBounds();
      int w, h, x, y;
      x = r.x + 70;
      y = table.getBottomY();
      w = r.width-140;
      // Splits the space left below the table into three chart heights after reserving six text
      // lines. Example: r.height 800, r.y 0, y 300 and line height 10 give (800-0-300-60)/3 = 146.
      h = (r.height-r.y-y - FontStyle.DEFAULT.getHeight()*6 )/3;
      
      BarChart docChart = new BarChart(x,y,w,h,
         docColor,periods,documentCounts);
      box.add(docChart);
      
      y += h + FontStyle.DEFAULT.getHeight();
      BarChart unitChart = new BarChart(x,y,w,h,
         unitColor,periods,unitAmounts);
      box.add(unitChart);

      y += h + FontStyle.DEFAULT.getHeight();
      BarChart ticketChart = new BarChart(x,y,w,h,
         ticketColor,periods,ticketAmounts);
      box.add(ticketChart);

      // The largest maximum of the three charts is applied to all of them, so bar heights compare
      // across charts.
      int max = 
         Math.max(
            Math.max(docChart.getMaxValue(), unitChart.getMaxValue()),
            ticketChart.getMaxValue()
         );
      docChart.setMaxValue(max);
      unitChart.setMaxValue(max);
      ticketChart.setMaxValue(max);
   }

   @Override
   public PageBox pageAt (int page) {

      // Only page 1 exists; any other number returns null.
      if (page != 1) {
         return null;
      }

      // The data rows must come before the bars and charts, which use the collected series and the
      // table's final row. The header rows go last so they fill whatever rows remain.
      PageBox box = this.toPageBox();
      addDataRows(box);
      addBars(box);
      addSeriesCharts(box);
      addHeaderRows();
      return box;
   }

}

// end of file
