package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XDate;

class CashRegisterSalesPage extends PageSource {
	private ReportTable table;
	private SQLQuery query;
	private BigDecimal sellerTickets = Numbers.ZERO;
	private BigDecimal totalTickets = Numbers.ZERO;
	private BigDecimal sellerFacturas = Numbers.ZERO;
	private BigDecimal totalFacturas = Numbers.ZERO;
	private BigDecimal sellerAlbaranes = Numbers.ZERO;
	private BigDecimal totalAlbaranes = Numbers.ZERO;
	private BigDecimal sellerCash = Numbers.ZERO;
	private BigDecimal totalCash = Numbers.ZERO;
	private BigDecimal sellerCard = Numbers.ZERO;
	private BigDecimal totalCard = Numbers.ZERO;
		
	final SalesReport owner;

	/**
	 * Constructor.
	 * @param ownerp Propietario.
	 * @param bounds Límites.
	 * @param con    Conexión.
	 * @param filter Filtro.
	 */
	CashRegisterSalesPage(final SalesReport ownerp, final Rectangle bounds,
			final Connection con, final FieldMap filter) {
		super(bounds);
		owner = ownerp;
		buildLayout(filter);
    query = owner.buildQuery(con, filter);
	}

	/**
	 * Crea la definición del contenido de la página.
	 * @param filter Filtro.
	 */
	private void buildLayout(final FieldMap filter) {
    table = new ReportTable(getPageArea(), FontStyle.DEFAULT);
    final AmountFormatter amtFmt = new AmountFormatter(9, 2);

    // column labels and positions
    table.setIndent(-1);
    table.addColumn("CAJA", "Caja", "123.12");
    table.nextColumn();
    table.addColumn("FECHA", "Fecha", new DateFormatter(false));

    table.nextColumn();
    table.addColumn("TICKETTOT", "Tickets", amtFmt);
    table.nextColumn();
    table.addColumn("FACTURATOT", "Facturas", amtFmt);
    table.nextColumn();
    table.addColumn("ALBTOT", "Albaranes", amtFmt);

    table.nextColumn();
    table.addColumn("EFECTIVO", "Efectivo", amtFmt);
    table.nextColumn();
    table.addColumn("TARJETA", "Tarjeta", amtFmt);
    table.nextColumn();
    table.addColumn("CAJASCPV", "Varios", "X", Alignment.CENTER);
    table.nextColumn();
    table.addColumn("CAJASCOB", "Cobros", "X", Alignment.CENTER);

    // compute header and footer rows
    table.setIndent(-1);
    final ArrayList headerRows = table.takeLines();
    table.beginLine();
    table.setIndent(table.getColumnBounds("CAJA").x);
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
	 * Decide si ha cambiado la caja.
	 * @return {@code true} cambió la caja; de lo contrario, {@code false}.
	 * @throws SQLException Si ocurre un error en la base de datos.
	 */
  private boolean sellerChanged() throws SQLException {
    return !query.hasNext2()
           || (!query.get("ALMACEN").equals(query.get2("ALMACEN")))
           || (!query.get("NUMERO").equals(query.get2("NUMERO")));
  }

  /**
   * Calcula las líneas que ocupa la fila actual.
   * @param sold {@code true} si hay que escribir los totales de la caja.
   * @param soldDateEnd {@code true} si es la última fila.
   * @return Número de líneas.
   */
  private int groupLevels(final boolean sold, final boolean soldDateEnd) {
    int levels = 1;	// print soldDate
    if (sold) {
      ++levels;					// print register totals
    }
    if (soldDateEnd) {
      ++levels;					// print blank line
      ++levels;					// print overall totals
    }
    return levels;
  }

  /**
   * Acumula totales de caja y general.
   * @param sumTickets  Tickets.
   * @param sumFacturas Facturas.
   * @param sumAlbaranes Albaranes.
   * @param efectivo Efectivo.
   * @param tarjeta Tarjeta.
   */
  private void accumulate(final BigDecimal sumTickets,
  		final BigDecimal sumFacturas, final BigDecimal sumAlbaranes,
  		final BigDecimal efectivo, final BigDecimal tarjeta) {
    sellerTickets = sellerTickets.add(sumTickets);
    totalTickets = totalTickets.add(sumTickets);
    sellerFacturas = sellerFacturas.add(sumFacturas);
    totalFacturas = totalFacturas.add(sumFacturas);
    sellerAlbaranes = sellerAlbaranes.add(sumAlbaranes);
    totalAlbaranes = totalAlbaranes.add(sumAlbaranes);
    sellerCash = sellerCash.add(efectivo);
    totalCash = totalCash.add(efectivo);
    sellerCard = sellerCard.add(tarjeta);
    totalCard = totalCard.add(tarjeta);
  }

  /**
   * Escribe los totales por caja.
   * @param rows Tabla.
   * @throws SQLException Si ocurre error en base de datos.
   */
  private void writeSellerTotals(final ReportTable rows) throws SQLException {
    rows.setValue("TOTAL", (Object) "Total:");
    rows.setValue("TICKETTOT", sellerTickets);
    rows.setValue("FACTURATOT", sellerFacturas);
    rows.setValue("ALBTOT", sellerAlbaranes);
    rows.setValue("EFECTIVO", sellerCash);
    rows.setValue("TARJETA", sellerCard);
    // Print the totals line
    rows.printColumns("TICKETTOT", "TARJETA");
    sellerCard = sellerCash = sellerAlbaranes = sellerFacturas =
        sellerTickets = Numbers.ZERO;
    if (rows.remainingLines() > 0 && query.hasNext2()) {
      rows.newLine();
    }
  }

  /**
   * Escribe los totales generales.
   * @param rows Tabla.
   */
  private void writeGeneralTotals(final ReportTable rows) {
    // print overall totals
    rows.newLine();
    rows.setValue("TOTAL", (Object) "Total General:");
    rows.setValue("TICKETTOT", totalTickets);
    rows.setValue("FACTURATOT", totalFacturas);
    rows.setValue("ALBTOT", totalAlbaranes);
    rows.setValue("EFECTIVO", totalCash);
    rows.setValue("TARJETA", totalCard);
    // Print the totals line
    rows.printColumns("TICKETTOT", "TARJETA");
  }

	@Override
	public PageBox pageAt(final int pagenum) throws SQLException {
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
    	// acumular totales caja y general
    	final BigDecimal sumTickets = query.getBigDecimal("S.TICKETTOT");
    	final BigDecimal sumFacturas = query.getBigDecimal("S.FACTURATOT");
    	final BigDecimal sumAlbaranes = query.getBigDecimal("S.ALBTOT");
    	final BigDecimal tarjeta = query.getBigDecimal("S.COBROSTARJETA");
    	final BigDecimal efectivo = query.getBigDecimal("S.COBROSEFECTIVO")
    			.subtract(query.getBigDecimal("S.PAGOSEFECTIVO"));
    	accumulate(sumTickets, sumFacturas, sumAlbaranes, efectivo, tarjeta);
    	rows.setValue("CAJA", (Object) (query.get("ALMACEN") + "." + query.get("NUMERO")));
      rows.setValue("FECHA", query.get("FECHA"));
      rows.setValue("TICKETTOT", sumTickets);
      rows.setValue("FACTURATOT", sumFacturas);
      rows.setValue("ALBTOT", sumAlbaranes);
      rows.setValue("EFECTIVO", efectivo);
      rows.setValue("TARJETA", tarjeta);
      rows.setValue("CAJASCPV", query.getBoolean("S.CAJASCPV") ? "X" : (Object) null);
      rows.setValue("CAJASCOB", query.getBoolean("S.CAJASCOB") ? "X" : (Object) null);
      rows.printColumns("CAJA", "CAJASCOB");
      if (sold) {
      	// Imprimir totales por caja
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
