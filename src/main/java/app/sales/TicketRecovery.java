/*
 * Recovers an existing sales ticket into the current open cash register session. After checks on
 * the store, the register and the ticket, one of two paths runs. A ticket that points to a note
 * through ACTNOTA has its total subtracted from that note's delivered amount and is then
 * cancelled. Any other ticket has its lines re-dated and re-priced, its stock movements moved to
 * the register date, and its header renumbered as type 'A' with a recomputed total. The result row
 * carries the total, returned once by nextRow.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class TicketRecovery extends TypedConnection {

	/**
	 * Single-column result: the ticket total, either as passed in or as recomputed by copyLines.
	 */
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("TOTAL", Types.DECIMAL);
	}
	private final SQLRow row = newRowOf(rowType);
	/**
	 * Set at the end of a successful run and cleared by nextRow.
	 */
	private boolean recovered;

	private PreparedStatement stmtCheckDeposits;
	private PreparedStatement stmtSelectSourceTicket, stmtUpdateSourceTicket, stmtUpdateTicketHeader;
	private PreparedStatement stmtSelectLines, stmtUpdateLine;
	/**
	 * Created lazily and shared by every run; it performs the register check, ticket verification,
	 * cancellation, numbering, VAT rates and stock movements.
	 */
	private SaleDocumentService ticketWriter;

	@Override
	public void run(XArray parameters) throws SQLException {
		// Positional parameters: ticket code, store, register, series, date, customer, operator
		// and total of the ticket, then actNota, the register and the date of the current session.
		Iterator i = parameters.iterator();
		Integer ticketNumber = (Integer)i.next();
		Integer storeNumber = (Integer)i.next();
		Integer cashRegisterNumber = (Integer)i.next();
		String series = (String)i.next();
		XDate date = XDate.get(i.next());
		Integer customerNumber = (Integer)i.next();
		Integer operatorNumber = (Integer)i.next();
		BigDecimal total = (BigDecimal)i.next();
		Integer actNota = (Integer)i.next();
		Integer actNotaCajaNumero = (Integer)i.next();
		XDate actNotaFecha = XDate.get(i.next());
		assert !i.hasNext();

		assert actNota != null && actNotaCajaNumero != null && actNotaFecha != null;
		// The ticket's store must equal actNota; any other value is rejected before anything is
		// written.
		if (!storeNumber.equals(actNota))
			throw new SQLException("No se puede recuperar documentos de otro almacén.");
		assert series.equals("N") ? true : (cashRegisterNumber.equals(actNotaCajaNumero) && date.equals(actNotaFecha));

		if (ticketWriter == null) {
			ticketWriter = new SaleDocumentService();
			ticketWriter.copyFrom(this);
		}

		// All checks run before the first write: the session's register, the ticket being
		// unchanged from the given values, and no deposits against it.
		ticketWriter.checkCashRegister(storeNumber, actNotaCajaNumero, actNotaFecha);
		ticketWriter.verifyTicketUnchanged(
				ticketNumber, storeNumber, cashRegisterNumber, series, date,
				customerNumber, operatorNumber, total);
		checkNoDeposits(ticketNumber);

		// Preset for the cancel path; on the copy path updateTicketHeader overwrites it with the
		// recomputed total.
		row.set("TOTAL", total);
		// loadSourceTicket decides the path and, when it returns true, has already adjusted the
		// note the ticket points to.
		if (loadSourceTicket(ticketNumber))
			ticketWriter.cancelTicket(ticketNumber);
		else {
			copyLines(ticketNumber, storeNumber, actNotaCajaNumero, actNotaFecha, date);
		}
		recovered = true;
	}

	private void checkNoDeposits(Integer ticketNumber) throws SQLException {
		// Any ticket whose ACTNOTA equals this ticket's code blocks recovery; only one row is
		// fetched because its existence is enough.
		if (stmtCheckDeposits == null) {
			stmtCheckDeposits = prepareStatement2(
				"SELECT ACTNOTA FROM TICKETS ORDER BY ACTNOTA INDEX ACTNOTA=?");
			stmtCheckDeposits.setFetchSize(1);
		}
		stmtCheckDeposits.setObject(1, ticketNumber);
		ResultSet rs = stmtCheckDeposits.executeQuery();
		if (rs.next())
			throw new SQLException("No se puede recuperar la nota porque tiene entregas a cuenta.");
	}

	/**
	 * Si el ticket tiene nota asociada (ACTNOTA), descuenta su total de lo
	 * entregado en la nota y devuelve true.
	 */
	private boolean loadSourceTicket(Integer originTicketNumber) throws SQLException {
		if (stmtSelectSourceTicket == null)
			stmtSelectSourceTicket = prepareStatement2(
				"SELECT TIPO,TOTAL,ACTNOTA,N.TOTAL,N.ENTREGADO,C.RECUPERFIN " +
				"FROM TICKETS,TICKETS N,CAJASPV C " +
				"WHERE CODIGO=? AND ACTNOTA=N.CODIGO AND ALMACEN=C.ALMACEN AND CAJA=C.NUMERO");
		stmtSelectSourceTicket.setObject(1, originTicketNumber);
		ResultSet rs = stmtSelectSourceTicket.executeQuery();
		rs.next();
		Integer sourceTicketNumber = (Integer)rs.getObject("ACTNOTA");
		// A ticket without a note can be recovered on this path, but types T and F only when the
		// register has RECUPERFIN set.
		if (sourceTicketNumber == null) {
			String tipo = rs.getString("TIPO");
			if (!rs.getBoolean("C.RECUPERFIN") && ("T".equals(tipo) || "F".equals(tipo)))
				throw new SQLException("No está permitido recuperar tickets en esta caja.");
			return false;
		}
		// Example: ticket TOTAL 30, note N.TOTAL 100 and N.ENTREGADO 100 gives a new delivered
		// amount of 70. That differs from 100, so the note is marked pending; it would be marked
		// not pending only if the two matched exactly.
		BigDecimal total = rs.getBigDecimal("TOTAL");
		BigDecimal nTotal = rs.getBigDecimal("N.TOTAL");
		BigDecimal nEntregado = rs.getBigDecimal("N.ENTREGADO").subtract(total);
		boolean pendiente = nTotal.compareTo(nEntregado) != 0;
		if (stmtUpdateSourceTicket == null)
			stmtUpdateSourceTicket = prepareStatement2(
				"UPDATE TICKETS SET ENTREGADO=?,PENDIENTE=? WHERE CODIGO=?");
		int param = 1;
		stmtUpdateSourceTicket.setObject(param++, nEntregado);
		stmtUpdateSourceTicket.setObject(param++, pendiente);
		stmtUpdateSourceTicket.setObject(param++, sourceTicketNumber);
		if (stmtUpdateSourceTicket.executeUpdate() == 0)
			throw new SQLException(); // Assertion
		return true;
	}

	/**
	 * Actualiza fecha y precios de las líneas del ticket con la fecha de la caja
	 * y después la cabecera del ticket con el nuevo total.
	 */
	private void copyLines(Integer number, Integer storeNumber, Integer cashRegisterNumber, XDate cashRegisterDate, XDate currentDate) throws SQLException {
		// Recomputes the total line by line from the discounted price and updates each line before
		// the header, because the header needs the final total.
		ResultSet rs = selectLines(number);
		BigDecimal total = Numbers.ZERO;
		while (rs.next()) {
			Integer item = (Integer)rs.getObject("LINEA");
			Integer taxTypeCode = (Integer)rs.getObject("TIPOIVA");
			Integer decimals = (Integer)rs.getObject("A.ESCALAV");
			String articleCode = rs.getString("ARTICULO");
			String serialNumber = rs.getString("ARTSERIE");
			BigDecimal units = rs.getBigDecimal("UNIDADES");
			Integer boxes = (Integer)rs.getObject("CAJAS");
			// The discounted price is stored as PRECIOFIN and used for the total; price may then
			// have VAT removed for PRECIO.
			BigDecimal nominalPrice = ArticlePricing.applyDiscount(rs.getBigDecimal("PRECIOINI"), rs.getBigDecimal("DESCUENTO"));
			BigDecimal price = nominalPrice;
			// Each line is rounded to 2 decimals HALF_UP before summing. Example: 3 units at 1.335
			// gives 4.005, which adds 4.01.
			total = total.add(units.multiply(nominalPrice).setScale(2, RoundingMode.HALF_UP));
			if (taxTypeCode != null) {
				// Articles without ESCALAV default to 2 decimals for the price without VAT.
				if (decimals == null)
					decimals = 2;
				price = ArticlePricing.removeVat(price, ticketWriter.taxRate(taxTypeCode), decimals);
			}
			updateLine(number, item, cashRegisterDate, nominalPrice, price, articleCode, serialNumber, storeNumber, currentDate, units, boxes);
		}
		updateTicketHeader(number, storeNumber, cashRegisterNumber, cashRegisterDate, total);
	}

	private ResultSet selectLines(Integer number) throws SQLException {
		if (stmtSelectLines == null)
			stmtSelectLines = prepareStatement2(
				"SELECT LINEA,UNIDADES,CAJAS,PRECIOINI,DESCUENTO,TIPOIVA,A.ESCALAV,ARTICULO,ARTSERIE " +
				"FROM TICKETSLIN,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY TICKET,LINEA INDEX TICKET=?");
		stmtSelectLines.setObject(1, number);
		return stmtSelectLines.executeQuery();
	}

	private void updateLine(Integer ticketNumber, Integer item, XDate documentDate, BigDecimal nominalPrice, BigDecimal price, String articleCode, String serialNumber, Integer storeNumber, XDate currentDate, BigDecimal units, Integer boxes) throws SQLException {
		if (stmtUpdateLine == null)
			stmtUpdateLine = prepareStatement2(
				"UPDATE TICKETSLIN SET FECHA=?,PRECIOFIN=?,PRECIO=? WHERE TICKET=? AND LINEA=?");
		// Lines without an article have no stock to move. When the dates differ, the units and
		// boxes leave the current date and are booked on the document date, so the net stock is
		// unchanged.
		if (articleCode != null)
			if (!documentDate.equals(currentDate)) {
				// El movimiento del artículo pasa de la fecha actual a la del documento.
				ticketWriter.recordStockMovement(articleCode, serialNumber, storeNumber, currentDate, units.negate(), -boxes, false);
				ticketWriter.recordStockMovement(articleCode, serialNumber, storeNumber, documentDate, units, boxes, false);
			}
		// Placeholders follow SET (date, PRECIOFIN, PRECIO) and then WHERE (ticket, line).
		int p = 1;
		stmtUpdateLine.setObject(p++, documentDate);
		stmtUpdateLine.setObject(p++, nominalPrice);
		stmtUpdateLine.setObject(p++, price);
		stmtUpdateLine.setObject(p++, ticketNumber);
		stmtUpdateLine.setObject(p++, item);
		if (stmtUpdateLine.executeUpdate() == 0)
			throw new SQLException(); // Assertion
	}

	/** Actualiza año, caja, tipo, número, fecha, hora y total del ticket. */
	private void updateTicketHeader(Integer ticketNumber, Integer storeNumber, Integer cashRegisterNumber, XDate cashRegisterDate, BigDecimal total) throws SQLException {
		if (stmtUpdateTicketHeader == null)
			stmtUpdateTicketHeader = prepareStatement2(
				"UPDATE TICKETS SET ANYO=?,CAJA=?,TIPO='A',NUMERO=?,FECHA=?,HORA=?,TOTAL=? WHERE CODIGO=?");
		// A new number is taken in the type 'A' sequence for this store, register and date, so the
		// recovered ticket is numbered like a new one.
		Integer number = ticketWriter.nextFreeNumber(storeNumber, cashRegisterNumber, "A", cashRegisterDate);
		int p = 1;
		// ANYO takes the value ticketWriter.nextTicketNumber returns for the register date.
		stmtUpdateTicketHeader.setObject(p++, ticketWriter.nextTicketNumber(cashRegisterDate));
		stmtUpdateTicketHeader.setObject(p++, cashRegisterNumber);
		stmtUpdateTicketHeader.setObject(p++, number);
		stmtUpdateTicketHeader.setObject(p++, cashRegisterDate);
		stmtUpdateTicketHeader.setObject(p++, new XTime());
		stmtUpdateTicketHeader.setObject(p++, total);
		stmtUpdateTicketHeader.setObject(p++, ticketNumber);
		if (stmtUpdateTicketHeader.executeUpdate() == 0)
			throw new SQLException(); // Assertion
		// The recomputed total replaces the one set in run, so nextRow reports the stored value.
		row.set("TOTAL", total);
	}

	@Override
	public SQLRow nextRow() {
		// Returns the row once after each successful run, then null.
		boolean b = recovered;
		recovered = false;
		return b ? row : null;
	}

	@Override
	public void close() throws SQLException {
		// Closes every statement, each nulled so it is prepared again on the next run, and the
		// ticket writer.
		closeResource(stmtCheckDeposits);
		stmtCheckDeposits = null;
		closeResource(stmtSelectSourceTicket);
		stmtSelectSourceTicket = null;
		closeResource(stmtSelectLines);
		stmtSelectLines = null;
		closeResource(stmtUpdateSourceTicket);
		stmtUpdateSourceTicket = null;
		closeResource(stmtUpdateTicketHeader);
		stmtUpdateTicketHeader = null;
		closeResource(stmtUpdateLine);
		stmtUpdateLine = null;
		closeResource(ticketWriter);
	}

}
