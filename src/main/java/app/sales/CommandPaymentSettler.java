/*
 * Settles a pending command. run reads nine positional values and checks that the command is still
 * pending and that its ticket is unchanged and unpaid. It then writes the delivered amount and
 * card data to the ticket and deletes the command from COMANPDTPAG. The check runs first, so a
 * stale or already paid command raises an SQLException before anything is written, and each write
 * throws when it affects no row. The three prepared statements are created on first use and kept
 * until close.
 */
package app.sales;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

/** Contains business logic for settling a command. */

public class CommandPaymentSettler extends ConnectionBase {
	private PreparedStatement selectCommandPaymentStmt;
	private PreparedStatement deleteCommandPaymentStmt;
	private PreparedStatement updateTicketPaymentStmt;

// ------------------------------------------------------------------------------------------------
	
	/** Settles the specified command.
	  * @throws SQLException If the command has been paid or modified by another user.
	  * @param array  Must contain:
	  *   <ol>
	  *     <li> Warehouse code.
	  *     <li> Zone code.
	  *     <li> Table code.
	  *     <li> Ticket code.
	  *     <li> Total. Used to detect modifications.
	  *     <li> Delivered.
	  *     <li> Card payment code.
	  *     <li> Card holder.
	  *     <li> Card autorization code.
	  *   </ol> */

	@Override public void run (XArray array) throws SQLException {
		int par = 0;
		// Values are read by index in the documented order and cast to their types, so a wrong
		// type fails in the cast; a size other than nine is caught only when assertions are
		// enabled.
		Integer warehouse = (Integer) array.get (par++);
		Integer zone      = (Integer) array.get (par++);
		Integer table     = (Integer) array.get (par++);
		Integer ticket    = (Integer) array.get (par++);
		BigDecimal total  = (BigDecimal) array.get (par++);
		BigDecimal delivered  = (BigDecimal) array.get (par++);
		Integer cardPayment = (Integer) array.get (par++);
		String cardOwner  = (String) array.get (par++);
		String cardAutorization = (String) array.get (par++);
		assert (par == array.size());

		verifyCommandPayment (warehouse, zone, table, ticket, total, delivered);
		updateTicketPayment (ticket, delivered, cardPayment, cardOwner, cardAutorization);
		deleteCommandPayment (warehouse, zone, table, ticket);
		}

// ------------------------------------------------------------------------------------------------
	
	/** If there's no command -or any of the query fields do not match-
	  * we throw an exception. */

	private void verifyCommandPayment (Integer warehouse, Integer zone, Integer table, Integer ticket,
		BigDecimal total, BigDecimal delivered)
		throws SQLException {

		if (selectCommandPaymentStmt == null)
			selectCommandPaymentStmt = prepareStatement2 (
				"SELECT EXCLUSIVE T.TOTAL,T.ENTREGADO,T.BANTARJETA FROM COMANPDTPAG,TICKETS T " +
				"WHERE ALMACEN=? AND ZONA=? AND MESA=? AND TICKET=? " +
				"AND TICKET=T.CODIGO");

		int par = 1;
		selectCommandPaymentStmt.setObject (par++, warehouse);
		selectCommandPaymentStmt.setObject (par++, zone);
		selectCommandPaymentStmt.setObject (par++, table);
		selectCommandPaymentStmt.setObject (par++, ticket);
		// The query joins the pending command to its ticket through TICKET=T.CODIGO, so a missing
		// command and a missing ticket both yield no row.
		ResultSet rs = selectCommandPaymentStmt.executeQuery();
		try {

		// No row is reported as the command already being paid, naming it as warehouse.zone.table
		// in the message.
		if (!rs.next())
			throw new SQLException ("Ya se ha pagado la comanda " + warehouse + '.' + zone + '.' + table);

		// The total must equal the caller's value under valuesEqual, and ENTREGADO and BANTARJETA
		// must still be null. For example, a ticket whose total went from 12.50 to 14.00 since the
		// caller read it, or that already has a card payment, is rejected.
		if (!valuesEqual (total, rs.getBigDecimal ("T.TOTAL"))
			|| rs.getObject ("T.ENTREGADO") != null
			|| rs.getObject ("T.BANTARJETA") != null)
			throw new SQLException ("La comanda ha sido modificada por otro usuario");
		} finally {
			// Closed in finally so the result set is released on both the normal and the throwing
			// path.
			rs.close();
			}
		}

// ------------------------------------------------------------------------------------------------

	private void updateTicketPayment (Integer ticket, BigDecimal delivered, Integer cardPayment,
		String cardOwner, String cardAutorization)
		throws SQLException {

		if (updateTicketPaymentStmt == null)
			updateTicketPaymentStmt = prepareStatement2 (
				"UPDATE TICKETS SET ENTREGADO=?,BANTARJETA=?,BANTITULAR=?,BANAUTORIZ=? WHERE CODIGO=?");

		int par = 1;
		updateTicketPaymentStmt.setObject (par++, delivered);
		updateTicketPaymentStmt.setObject (par++, cardPayment);
		updateTicketPaymentStmt.setObject (par++, cardOwner);
		updateTicketPaymentStmt.setObject (par++, cardAutorization);
		updateTicketPaymentStmt.setObject (par++, ticket);
		// Zero rows means no ticket has this code; throwing here stops run before the command is
		// deleted.
		if (updateTicketPaymentStmt.executeUpdate() == 0)
			throw new SQLException ("No se ha podido actualizar el ticket.");
		}

// ------------------------------------------------------------------------------------------------

	/** Borra la comanda en COMANPDTPAG. */

	private void deleteCommandPayment (Integer warehouse, Integer zone, Integer table, Integer ticket)
		throws SQLException {

		if (deleteCommandPaymentStmt == null)
			deleteCommandPaymentStmt = prepareStatement2 (
				"DELETE FROM COMANPDTPAG WHERE ALMACEN=? AND ZONA=? AND MESA=? AND TICKET=?");

		int par = 1;
		deleteCommandPaymentStmt.setObject (par++, warehouse);
		deleteCommandPaymentStmt.setObject (par++, zone);
		deleteCommandPaymentStmt.setObject (par++, table);
		deleteCommandPaymentStmt.setObject (par++, ticket);
		// The ticket has already been updated when this runs, so a failure here leaves that update
		// in place unless the caller rolls back.
		if (deleteCommandPaymentStmt.executeUpdate() == 0)
			throw new SQLException ();
		}

// ------------------------------------------------------------------------------------------------

	@Override public void close() throws SQLException {
		closeResource (selectCommandPaymentStmt);
		selectCommandPaymentStmt = null;
		closeResource (deleteCommandPaymentStmt);
		deleteCommandPaymentStmt = null;
		closeResource (updateTicketPaymentStmt);
		updateTicketPaymentStmt = null;
		}

// ------------------------------------------------------------------------------------------------
	}
