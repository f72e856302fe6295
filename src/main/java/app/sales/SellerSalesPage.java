package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

class SellerSalesPage extends PageSource 	{
  private ReportTable table;
  private SQLQuery query;
  private BigDecimal sellerTickets = Numbers.ZERO;
  private BigDecimal totalTickets = Numbers.ZERO;
  private BigDecimal sellerFacturas = Numbers.ZERO;
  private BigDecimal totalFacturas = Numbers.ZERO;
  private BigDecimal sellerAlbaranes = Numbers.ZERO;
  private BigDecimal totalAlbaranes = Numbers.ZERO;

  final SellerSalesReport owner;

  /**
   * Constructor.
   * @param ownerp Propietario.
   * @param bounds Límites.
   * @param con    Conexión.
   * @param filter Filtro.
   */
  SellerSalesPage(final SellerSalesReport ownerp, final Rectangle bounds,
      					  final Connection con, final FieldMap filter)	{
    super(bounds);
    owner = ownerp;
    buildLayout(filter);
    query = owner.querySales(con, filter);
  }

  /**
   * Crea la definición del contenido de la página.
   * @param filter Filtro.
   */
  private void buildLayout(final FieldMap filter) {
    table = new ReportTable(getPageArea(), FontStyle.DEFAULT);
    final AmountFormatter amtFmt = new AmountFormatter(10, 2);

    // column labels and positions
    table.addColumn("VENDEDOR", "", new IntegerFormat(owner.seller.getLength()));
    table.nextColumn();
    table.addColumn("NOMBRE", "Vendedor");
    table.nextColumn();
    table.addColumn("FECHA", "Fecha", new DateFormatter());
    table.nextColumn();
    table.addColumn("TICKETTOT", "Tickets", amtFmt);
    table.nextColumn();
    table.addColumn("FACTURATOT", "Facturas", amtFmt);
    table.nextColumn();
    table.addColumn("ALBTOT", "Albaranes", amtFmt);

    // compute header and footer rows
    final ArrayList headerRows = table.takeLines();
    table.beginLine();
    table.addWideField("FECHAS", FontStyle.SUBTITLE);
    table.beginLine();
    final Rectangle xfecha = table.getColumnBounds("FECHA");
    table.addField("TOTAL", 0, xfecha.x + xfecha.width, Alignment.RIGHT);
    final XDate sdate = filter.getDate("FECHAINI");
    final XDate edate = filter.getDate("FECHAFIN");
    if (sdate != null) {
      table.appendText("FECHAS", "Desde  " + sdate.getDMY() + "  ");
    }
    if (edate != null) {
      table.appendText("FECHAS", "Hasta  " + edate.getDMY());
    }
    if (sdate != null || edate != null) {
      table.newLine();
      table.newLine();
    }
    table.addLines(headerRows);
  }

  /**
   * Decide si ha cambiado el vendedor.
   * @return {@code true} cambió el vendedor; de lo contrario, {@code false}.
   * @throws SQLException Si ocurre un error en la base de datos.
   */
  private boolean sellerChanged() throws SQLException {
    return !query.hasNext2()
           || !query.get("VENDEDOR").equals(query.get2("VENDEDOR"));
  }

  /**
   * Calcula las líneas que ocupa la fila actual.
   * @param sold        {@code true} si hay que escribir los totales del vendedor.
   * @param soldDateEnd {@code true} si es la última fila.
   * @return Número de líneas.
   */
  private int groupLevels(final boolean sold, final boolean soldDateEnd) {
    int levels = 1;
    // print soldDate

    if (sold) {
      // print seller totals
      ++levels;
    }
    if (soldDateEnd) {
      // print blank line
      ++levels;
      // print overall totals
      ++levels;
    }
    return levels;
  }

  /**
   * Acumula totales de vendedor y general.
   * @param sumTickets BigDecimal Tickets.
   * @param sumFacturas BigDecimal Facturas.
   * @param sumAlbaranes BigDecimal Albaranes.
   */
  private void accumulate(final BigDecimal sumTickets,
      final BigDecimal sumFacturas,
      final BigDecimal sumAlbaranes) {
    sellerTickets = sellerTickets.add(sumTickets);
    totalTickets = totalTickets.add(sumTickets);

    sellerFacturas = sellerFacturas.add(sumFacturas);
    totalFacturas = totalFacturas.add(sumFacturas);

    sellerAlbaranes = sellerAlbaranes.add(sumAlbaranes);
    totalAlbaranes = totalAlbaranes.add(sumAlbaranes);
  }

  /**
   * Escribe los totales por vendedor.
   * @param rows ReportTable Tabla.
   * @throws SQLException Si ocurre error en base de datos.
   */
  private void writeSellerTotals(final ReportTable rows) throws SQLException {
    rows.setValue("TOTAL", (Object) "Total:");
    rows.setValue("TICKETTOT", sellerTickets);
    rows.setValue("FACTURATOT", sellerFacturas);
    rows.setValue("ALBTOT", sellerAlbaranes);

    // Print the totals line
    rows.printColumns("TICKETTOT", "ALBTOT");
    sellerTickets = sellerFacturas = sellerAlbaranes = Numbers.ZERO;
    if (rows.remainingLines() > 0 && query.hasNext2()) {
      rows.newLine();
    }
  }

  /**
   * Escribe los totales generales.
   * @param rows ReportTable Tabla.
   */
  private void writeGeneralTotals(final ReportTable rows) {
    // print overall totals
    rows.newLine();
    rows.setValue("TOTAL", (Object) "Total General:");
    rows.setValue("TICKETTOT", totalTickets);
    rows.setValue("FACTURATOT", totalFacturas);
    rows.setValue("ALBTOT", totalAlbaranes);

    // Print the totals line
    rows.printColumns("TICKETTOT", "ALBTOT");
  }

  /**
   * Construye la siguiente página.
   * @param pagenum Número de página.
   * @return Página, o null si no hay más páginas.
   * @throws SQLException if an error occurs
   */
  @Override
  public PageBox pageAt(final int pagenum) throws SQLException	{
    final PageBox result = toPageBox();
    final ReportTable rows = new ReportTable(table);
    final int initialCount = rows.remainingLines();
    result.addTable(rows);
    boolean sold, solda;
    while (rows.remainingLines() > 1 && query.hasNext()) {
    	sold = sellerChanged();
    	solda = !query.hasNext2();
    	final int levels = groupLevels(sold, solda);
    	if (rows.remainingLines() < levels) {
    		break;
    	}
    	// acumular totales vendedor y general
    	final BigDecimal sumTickets = query.getBigDecimal("TICKETTOT");
    	final BigDecimal sumFacturas = query.getBigDecimal("FACTURATOT");
    	final BigDecimal sumAlbaranes = query.getBigDecimal("ALBTOT");
    	accumulate(sumTickets, sumFacturas, sumAlbaranes);

    	rows.setValue("VENDEDOR", query.get("VENDEDOR"));
    	rows.setValue("NOMBRE", query.get("NOMBRE"));
      rows.setValue("FECHA", query.get("FECHA"));
      rows.setValue("TICKETTOT", sumTickets);
      rows.setValue("FACTURATOT", sumFacturas);
      rows.setValue("ALBTOT", sumAlbaranes);
      rows.printColumns("VENDEDOR", "ALBTOT");
      if (sold) {
      	// Imprimir totales por vendedor
        writeSellerTotals(rows);
      }
      if (solda) {
        // Imprimir totales generales
        writeGeneralTotals(rows);
      }
      query.next();
    }
  	if (initialCount == rows.remainingLines()) {
  		return null;
  	}
  	else {
  		return result;
  	}
  }

}
