/*
 * Serves the next pending sales order after a given one by turning its lines into a point-of-sale
 * ticket. run picks the order, sets a savepoint, marks the order as served and loads its customer
 * data into the result row. It then updates each line's served units and adds every line that has
 * no CANON value to a single ticket through SaleDocumentService. Finally it links the ticket to
 * the order and copies the order's note onto the ticket. If any SQLException occurs inside that
 * block, the work rolls back to the savepoint and the order is flagged with the error text
 * instead. One call to nextRow then returns the result row.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;

import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Sirve el siguiente pedido pendiente creando un ticket con sus líneas.
 */
public class OrderFulfillment extends TypedConnection {

	/**
	 * Result row: customer data from the order header, the ticket number and running total, the
	 * order note (TOBSERV), and ERROR, which is null when the order was served.
	 */
	private static final SQLRowType rowType = new SQLRowType();
	static {
		rowType.add("CLIENTE", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("BLOQUEADO", Types.BIT);
		rowType.add("ALBVALOR", Types.BIT);
		rowType.add("NCOPIASA", Types.INTEGER);
		rowType.add("NCOPIASF", Types.INTEGER);
		rowType.add("OBSERV", Types.CHAR);
		rowType.add("TICKET", Types.INTEGER);
		rowType.add("TOTAL", Types.DECIMAL);
		rowType.add("TOBSERV", Types.CHAR);
		// null significa que se ha servido.
		rowType.add("ERROR", Types.CHAR);
	}
	private final SQLRow row = newRowOf(rowType);
	/**
	 * Set at the end of run and cleared by nextRow, so each run yields the row exactly once.
	 */
	private boolean served;

	private PreparedStatement stmtSelectPendingOrder;
	private PreparedStatement stmtSelectOrderHeader;
	private PreparedStatement stmtUpdateOrderServed;
	private PreparedStatement stmtSelectOrderLines;
	private PreparedStatement stmtUpdateLineServed;
	private PreparedStatement stmtLinkTicket;
	private PreparedStatement stmtUpdateTicketNote;
	/**
	 * Created on the first ticket line and reused for every later line and run; it writes the
	 * ticket header and lines.
	 */
	private SaleDocumentService ticketWriter;

	@Override
	public void run(XArray parameters) throws SQLException {
		// Parameters are positional: ventana number, ventana register number, ventana date,
		// operator, then the order's year, series and the number to search after.
		int p = 0;
		Integer ventanaNumero		= (Integer)parameters.get(p++);
		Integer ventanaCajaNumero	= (Integer)parameters.get(p++);
		XDate ventanaFecha			= XDate.get(parameters.get(p++));
		Integer operatorNumber		= (Integer)parameters.get(p++);
		Integer year				= (Integer)parameters.get(p++);
		String series				= (String)parameters.get(p++);
		Integer number				= (Integer)parameters.get(p++);
		assert p == parameters.size();

		// The incoming number is only a starting point; from here on, number is the order actually
		// being served.
		number = nextPendingOrderNumber(year, series, number);
		// The savepoint is taken after the order is chosen, so a rollback undoes its marking, line
		// updates, ticket lines and link, but not the search.
		Savepoint savepoint = setSavepoint();
		// Marked served up front with no error; the catch block rewrites this flag when serving
		// fails.
		markOrderServed(year, series, number, null);
		loadOrderHeader(year, series, number);
		ResultSet rs = selectOrderLines(year, series, number);
		Integer ticketNumber = null;
		// Running ticket total, replaced by the TOTAL each ticket insert returns.
		BigDecimal total = Numbers.ZERO;
		try {
			while (rs.next()) {
				BigDecimal afterService = unservedQuantity(rs);
				updateLineServed(year, series, number, rs, afterService);
				// Every line has its served units updated, but only lines without a CANON value
				// become ticket lines.
				if (rs.getObject("CANON") == null) {
					// Las líneas de canon no se añaden al ticket.
					SQLRow ticket = buildTicketLine(
						ventanaNumero, ventanaCajaNumero, ventanaFecha, operatorNumber,
						ticketNumber, rs, afterService, total);
					// The first ticket line is written with a null ticket number and creates the
					// ticket; its number is kept so every later line joins the same ticket.
					if (ticketNumber == null)
						ticketNumber = ticket.getInteger("TICKET");
					total = ticket.getBigDecimal("TOTAL");
				}
			}
			// Runs even when no line reached the ticket, in which case the order is linked with a
			// null ticket.
			linkTicket(year, series, number, ticketNumber);

			updateTicketNote(ticketNumber);
		} catch (SQLException x) {
			// Undoes everything since the savepoint, then the order is flagged unserved with the
			// message in OBSINT and the same message goes to ERROR.
			rollbackTo(savepoint);
			String message = SystemUtil.messageOf(x);
			markOrderServed(year, series, number, message);
			row.set("ERROR", message);
		}
		row.set("TICKET", ticketNumber);
		row.set("TOTAL", total);
		served = true;
	}

	/**
	 * Finds the first order after the given number in the same year and series that is not served
	 * and has no linked ticket in VENPEDTPV, locking it with SELECT EXCLUSIVE. Fetch size is set
	 * once at prepare time because only the first row is read.
	 */
	private Integer nextPendingOrderNumber(Integer year, String series, Integer number) throws SQLException {
		if (stmtSelectPendingOrder == null) {
			stmtSelectPendingOrder = prepareStatement2(
				"SELECT EXCLUSIVE NUMERO FROM VENPEDIDOS,VENPEDTPV T " +
				"WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE AND NUMERO*=T.NUMERO AND NOT SERVIDO " +
				"AND T.TICKET=NULL ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO>?");
			stmtSelectPendingOrder.setFetchSize(1);
		}
		int p = 1;
		stmtSelectPendingOrder.setObject(p++, year);
		stmtSelectPendingOrder.setObject(p++, series);
		stmtSelectPendingOrder.setObject(p++, number);
		ResultSet rs = stmtSelectPendingOrder.executeQuery();
		if (!rs.next())
			throw new SQLException("No quedan pedidos pendientes de servir.");
		return (Integer)rs.getObject(1);
	}

	/**
	 * Actualiza el estado de servido del pedido.
	 * @param errorMessage el mensaje informado con el error.
	 */
	private void markOrderServed(Integer year, String series, Integer number, String errorMessage) throws SQLException {
		if (stmtUpdateOrderServed == null)
			stmtUpdateOrderServed = prepareStatement2(
				"UPDATE VENPEDIDOS SET SERVIDO=?,OBSINT=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		int p = 1;
		// SERVIDO becomes true only when there is no error, and OBSINT is cleared to null on
		// success.
		stmtUpdateOrderServed.setObject(p++, errorMessage == null);
		stmtUpdateOrderServed.setObject(p++, errorMessage);
		stmtUpdateOrderServed.setObject(p++, year);
		stmtUpdateOrderServed.setObject(p++, series);
		stmtUpdateOrderServed.setObject(p++, number);
		if (stmtUpdateOrderServed.executeUpdate() == 0)
			throw new SQLException("No se ha encontrado el pedido: " + year + "." + series + "." + number);
	}

	/**
	 * Copies the order's customer and note data into the result row and clears the per-run
	 * columns, so values from an earlier run cannot leak into this one.
	 */
	private void loadOrderHeader(Integer year, String series, Integer number) throws SQLException {
		if (stmtSelectOrderHeader == null)
			stmtSelectOrderHeader = prepareStatement2(
				"SELECT CLIENTE,X.NOMBREF,C.BLOQUEADO,C.ALBVALOR,C.NCOPIASA,C.NCOPIASF,X.OBSERV,OBSERV " +
				"FROM VENPEDIDOS,CLIENTES C,CONTACTOS X " +
				"WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO AND 'C'=X.TIPO AND CLIENTE=X.CODIGO");
		int p = 1;
		stmtSelectOrderHeader.setObject(p++, year);
		stmtSelectOrderHeader.setObject(p++, series);
		stmtSelectOrderHeader.setObject(p++, number);
		ResultSet rs = stmtSelectOrderHeader.executeQuery();
		rs.next();
		row.set("CLIENTE", rs);
		row.set("NOMBRE", rs, "X.NOMBREF");
		row.set("BLOQUEADO", rs, "C.BLOQUEADO");
		row.set("ALBVALOR", rs, "C.ALBVALOR");
		row.set("NCOPIASA", rs, "C.NCOPIASA");
		row.set("NCOPIASF", rs, "C.NCOPIASF");
		row.set("OBSERV", rs, "X.OBSERV");
		row.set("TOBSERV", rs, "OBSERV");
		row.setNull("TICKET");
		row.setNull("TOTAL");
		row.setNull("ERROR");
	}

	/**
	 * Returns the order's lines in LINEA order with the order's customer and the line's VAT
	 * percentage, which is null when the line has no matching VAT type.
	 */
	private ResultSet selectOrderLines(Integer year, String series, Integer number) throws SQLException {
		if (stmtSelectOrderLines == null)
			stmtSelectOrderLines = prepareStatement2(
				"SELECT LINEA,ARTICULO,NOMBRE,ARTSERIE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,CANON,UNISERVIDO,UNIANULADO,P.CLIENTE,I.PORCENT " +
				"FROM VENPEDLIN,VENPEDIDOS P,IVATIPOS I WHERE ANYO=P.ANYO AND SERIE=P.SERIE AND NUMERO=P.NUMERO AND TIPOIVA*=I.CODIGO " +
				"ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");
		int p = 1;
		stmtSelectOrderLines.setObject(p++, year);
		stmtSelectOrderLines.setObject(p++, series);
		stmtSelectOrderLines.setObject(p++, number);
		return stmtSelectOrderLines.executeQuery();
	}

	/**
	 * Units still to serve, never negative. Example: UNIDADES 10, UNISERVIDO 4, UNIANULADO 1 gives
	 * 5; UNIDADES 3, UNISERVIDO 4 gives -1, which is returned as zero.
	 */
	private BigDecimal unservedQuantity(ResultSet rs) throws SQLException {
		BigDecimal r = rs.getBigDecimal("UNIDADES").subtract(
				rs.getBigDecimal("UNISERVIDO")).subtract(
				rs.getBigDecimal("UNIANULADO"));
		return r.signum() > 0 ? r : Numbers.ZERO;
	}

	/**
	 * The ticket price includes VAT, added at 2 decimals when the line has a rate; without a rate
	 * the stored price is used unchanged.
	 */
	private BigDecimal unitPrice(ResultSet rs) throws SQLException {
		BigDecimal price = rs.getBigDecimal("PRECIO");
		BigDecimal taxRate = rs.getBigDecimal("I.PORCENT");
		if (taxRate != null)
			price = ArticlePricing.addVat(price, taxRate, 2);
		return price;
	}

	/**
	 * Actualiza la línea como servida y aumenta el total de unidades servidas.
	 * @param afterService resultado de unidades - servidas - anuladas.
	 */
	private void updateLineServed(Integer year, String series, Integer number, ResultSet rs, BigDecimal afterService) throws SQLException {
		if (stmtUpdateLineServed == null)
			stmtUpdateLineServed = prepareStatement2(
				"UPDATE VENPEDLIN SET " +
				"SERVIDO=TRUE,UNISERVIDO=UNISERVIDO+? " +
				"WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
		int p = 1;
		// Adds the remaining quantity to UNISERVIDO. Example: with 10 units, 4 served and 1
		// cancelled, 5 is added, so served plus cancelled then equals the 10 units.
		stmtUpdateLineServed.setObject(p++, afterService);
		stmtUpdateLineServed.setObject(p++, year);
		stmtUpdateLineServed.setObject(p++, series);
		stmtUpdateLineServed.setObject(p++, number);
		stmtUpdateLineServed.setObject(p++, rs.getObject("LINEA"));
		if (stmtUpdateLineServed.executeUpdate() == 0)
			throw new SQLException(); // assertion
	}

	private SQLRow buildTicketLine(Integer ventanaNumero, Integer ventanaCajaNumero, XDate ventanaFecha, Integer operatorNumber, Integer ticketNumber, ResultSet rs, BigDecimal quantity, BigDecimal total) throws SQLException {
		String articleCode = rs.getString("ARTICULO");
		String summary = rs.getString("NOMBRE");
		String serialNumber = rs.getString("ARTSERIE");
		// The record is read by position; inserting or reordering an entry shifts every later
		// value. It carries the ticket number (null for the first line) and the running total.
		XArray record = new XArray();
		record.add(ticketNumber);
		record.add(ventanaNumero);
		record.add(ventanaCajaNumero);
		record.add("A");
		record.add(ventanaFecha);
		record.add(operatorNumber);
		record.add(rs.getObject("P.CLIENTE"));
		record.add(total);
		record.add(false);
		record.add(null);
		record.add(quantity);
		record.add(articleCode);
		record.add(summary);
		record.add(serialNumber);
		record.add(0);
		record.add(unitPrice(rs));
		record.add(rs.getObject("DESCUENTO"));
		record.add(false);
		XArray parameters = new XArray(2);
		parameters.add("INSERT");
		parameters.add(record);
		if (ticketWriter == null) {
			ticketWriter = new SaleDocumentService();
			ticketWriter.copyFrom(this);
		}
		ticketWriter.run(parameters);
		// The row read back supplies the ticket number and the new running total to run.
		return ticketWriter.nextRow();
	}

	private void linkTicket(Integer year, String series, Integer number, Integer ticketNumber) throws SQLException {
		// Parameters are set in the order of the column names given here: ANYO, SERIE, NUMERO,
		// TICKET.
		if (stmtLinkTicket == null)
			stmtLinkTicket = prepareInsertOrUpdate("VENPEDTPV", "ANYO", "SERIE", "NUMERO", "TICKET");
		int p = 1;
		stmtLinkTicket.setObject(p++, year);
		stmtLinkTicket.setObject(p++, series);
		stmtLinkTicket.setObject(p++, number);
		stmtLinkTicket.setObject(p++, ticketNumber);
		stmtLinkTicket.executeUpdate();
	}

	private void updateTicketNote(Integer ticketNumber) throws SQLException {
		String note = row.getString("TOBSERV");
		// Nothing is written when the order has no note or when no line created a ticket.
		if (note == null || ticketNumber == null)
			return;
		if (stmtUpdateTicketNote == null)
			stmtUpdateTicketNote = prepareStatement2(
				"UPDATE TICKETS SET OBSERV=? WHERE CODIGO=?");
		stmtUpdateTicketNote.setObject(1, note);
		stmtUpdateTicketNote.setObject(2, ticketNumber);
		if (stmtUpdateTicketNote.executeUpdate() == 0)
			throw new AssertionError();
	}

	@Override
	public SQLRow nextRow() {
		// Returns the row once after each run, then null.
		boolean b = served;
		served = false;
		return b ? row : null;
	}

	@Override
	public void close() throws SQLException {
		// Closes every statement and the ticket writer, nulling each so a later run recreates it.
		closeResource(stmtSelectPendingOrder);
		stmtSelectPendingOrder = null;
		closeResource(stmtSelectOrderHeader);
		stmtSelectOrderHeader = null;
		closeResource(stmtUpdateOrderServed);
		stmtUpdateOrderServed = null;
		closeResource(stmtSelectOrderLines);
		stmtSelectOrderLines = null;
		closeResource(stmtUpdateLineServed);
		stmtUpdateLineServed = null;
		closeResource(stmtLinkTicket);
		stmtLinkTicket = null;
		closeResource(stmtUpdateTicketNote);
		stmtUpdateTicketNote = null;
		closeResource(ticketWriter);
		ticketWriter = null;
	}

}
