/*
 * Settles pending collections and, when an account is given, posts one journal entry for the whole
 * batch. Each item is read from COBROS, checked to be pending, and marked settled with the date,
 * plus the manager when one is given. It then gets two opposite lines in APUNTES through
 * LedgerLineWriter, under a single head written by AsientoReverser.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Settles collections (COBROS, each item's first element is the code) on a date, under the
 * manager given (type and code, when not null), and, when an account is given, posts the
 * settlement: the account against each client's account (CONTACTOS), with the concept given. A
 * collection is on the account's debit side; otherwise (a refund) on its credit side.
 */
public class AsientoPoster extends ConnectionBase
{
	public void post(String managerType, Integer manager, XDate date, boolean collection, Integer concept,
		String account, XArray items) throws SQLException
	{
		// The entry stays null until the first item that needs posting arrives. With a null
		// account, or no items, no head is ever written.
		AsientoReverser entry = null;
		LedgerLineWriter lines = new LedgerLineWriter();
		try
		{
			for (Object o : items)
			{
				Integer code = (Integer) ((XArray) o).get(0);
				Integer client;
				BigDecimal amount;
				String document;
				try (PreparedStatement ps = prepareStatement2("SELECT CLIENTE,IMPORTE,DOCUMENTO,SITUACION FROM COBROS WHERE CODIGO=?"))
				{
					ps.setObject(1, code);
					ResultSet rs = ps.executeQuery();
					if (!rs.next())
						throw new SQLException("No se ha encontrado el cobro " + code + ".");
					// Only situation '0' counts as pending. Throwing here stops the loop, and any
					// earlier items have already been updated by then.
					if (!"0".equals(rs.getString("SITUACION")))
						throw new SQLException("El cobro " + code + " ya no está pendiente.");
					client = (Integer) rs.getObject("CLIENTE");
					amount = rs.getBigDecimal("IMPORTE");
					document = rs.getString("DOCUMENTO");
				}
				try (PreparedStatement ps = prepareStatement2(managerType == null
					? "UPDATE COBROS SET SITUACION='1',FECHAVEN=? WHERE CODIGO=?"
					: "UPDATE COBROS SET SITUACION='1',FECHAVEN=?,GESTIPO=?,GESCODIGO=? WHERE CODIGO=?"))
				{
					// n tracks the placeholder position. With no manager, the date goes to 1 and
					// the code to 2. With a manager, they go date 1, type 2, manager 3, code 4.
					int n = 1;
					ps.setObject(n++, date);
					if (managerType != null)
					{
						ps.setObject(n++, managerType);
						ps.setObject(n++, manager);
					}
					ps.setObject(n, code);
					ps.executeUpdate();
				}
				if (account == null)
					continue;
				if (entry == null)
				{
					entry = new AsientoReverser();
					entry.attach(this);
					lines.attach(this);
					SQLRow head = entry.newRow();
					head.set("FECHA", date);
					// insertRecord gives the head the next free CODIGO and writes it back to the
					// row, and line() then reads that code.
					entry.insert();
				}
				String clientAccount = clientAccount(client);
				// Both lines carry the same amount on opposite sides, so the entry balances. For a
				// collection, the account is debited and the client's account is credited.
				line(lines, entry, date, account, clientAccount, concept, document, collection, amount);
				line(lines, entry, date, clientAccount, account, concept, document, !collection, amount);
			}
		}
		finally
		{
			closeResource(entry);
			closeResource(lines);
		}
	}

	private String clientAccount(Integer client) throws SQLException
	{
		try (PreparedStatement ps = prepareStatement2("SELECT CUENTA FROM CONTACTOS WHERE TIPO='C' AND CODIGO=?"))
		{
			ps.setObject(1, client);
			ResultSet rs = ps.executeQuery();
			// Both an unknown client and a client whose CUENTA is null give the same error.
			if (!rs.next() || rs.getString("CUENTA") == null)
				throw new SQLException("El cliente " + client + " no tiene cuenta contable.");
			return rs.getString("CUENTA");
		}
	}

	private static void line(LedgerLineWriter lines, AsientoReverser entry, XDate date, String account, String counterpart,
		Integer concept, String document, boolean debit, BigDecimal amount) throws SQLException
	{
		SQLRow l = lines.newRow();
		l.set("ASIENTO", entry.currentRow().get("CODIGO"));
		l.set("FECHA", date);
		l.set("CUENTA", account);
		l.set("CONTRAP", counterpart);
		l.set("CONCEP", concept);
		l.set("DOCUM", document);
		l.set("ESDEBE", debit);
		l.set("VALOR", amount);
		lines.insert();
	}
}
