/*
 * Keeps customer records in CLIENTES consistent around the inherited save and delete steps. After
 * an update it moves pending amounts to a changed billing customer, then throws if other customers
 * still name this one as their billing customer. After an insert or update it stores a digest of
 * any web password received. Before a delete it collects linked documents, and it removes their
 * files only after the delete. Statements are prepared on first use and released in close.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import lib.util.Md5Util;

public class CustomerForm2 extends BaseDocument
{
	private PreparedStatement balanceUpdate;
	/**
	 * Finds customers whose CFACTURAR points at the current customer; only existence matters, so
	 * one row is fetched.
	 */
	private PreparedStatement billingCheck;
	private PreparedStatement passwordUpdate;
	private BlobFileTable documents;

	@Override
	public void insertRecord() throws SQLException {
		super.insertRecord();
		syncWebPassword();
	}

	@Override
	public void updateRecord() throws SQLException {
		super.updateRecord();
		syncBilling();
		syncWebPassword();
	}

	@Override
	public void delete() throws SQLException {
		// Linked rows are gathered while the original CODIGO is still readable; if super.delete
		// throws, deleteFiles never runs and the files stay.
		List files = loadDocuments();
		super.delete();
		documents.deleteFiles(files);
	}

	/** The client's documents (DOCCONTACTOS), deleted with him; their files go once he is gone. */
	private List loadDocuments() throws SQLException {
		if (documents == null) {
			documents = new BlobFileTable();
			documents.attach(this);
		}
		// Matches on type "C" plus the CODIGO from the original row, not the edited one.
		return documents.removeMatching("CONTACTOS", "TIPO,CODIGO", new Object[] { "C", getOriginalRow().get("CODIGO") });
	}

	/**
	 * Traspasa los importes pendientes al nuevo cliente a facturar
	 * cuando este cambia.
	 */
	private void syncBilling() throws SQLException
	{
		SQLRow head = currentRow("CLIENTES");
		Integer billTo = head.getInteger("CFACTURAR");
		Integer prevBill = previousRow("CLIENTES").getInteger("CFACTURAR");
		// When the billing customer is unchanged, no balance moves and the reference check is
		// skipped.
		if (sameValue(billTo, prevBill))
			return;
		
		BigDecimal deliveryNotes = head.getBigDecimal("PDTFACT");
		BigDecimal invoices = head.getBigDecimal("PDTSERV");
		// Example: PDTFACT 100 and PDTSERV 20, with CFACTURAR going from 5 to 7. Customer 7 gains
		// 100 and 20, and customer 5 loses them. A null side is skipped, so going from null to 7
		// only adds.
		if (billTo!=null)
			updateBalances(
				billTo, deliveryNotes, invoices);
		if (prevBill!=null)
			updateBalances(prevBill,
				deliveryNotes.negate(),
				invoices.negate());
		checkBillingReferences();
	}

	private void checkBillingReferences() throws SQLException
	{
		if (billingCheck==null) {
			billingCheck = getConnection().prepareStatement(
				"SELECT CODIGO FROM CLIENTES ORDER BY CFACTURAR INDEX CFACTURAR=?");
			billingCheck.setFetchSize(1);
		}
		
		billingCheck.setObject(1,
			currentRow().get("CODIGO"));
		if (billingCheck.executeQuery().next()) throw new SQLException(
			"El cliente actual est\u00e1 definido como el cliente a facturar en otros clientes.");
	}

	private void updateBalances(
		Integer billTo, BigDecimal deliveryNotes,
		BigDecimal invoices)
		throws SQLException
	{
		if (balanceUpdate==null) balanceUpdate = prepare(
			"UPDATE CLIENTES SET PDTFACT=PDTFACT+?,PDTSERV=PDTSERV+? WHERE CODIGO=?");
		
		int col = 1;
		balanceUpdate.setObject(col++, deliveryNotes);
		balanceUpdate.setObject(col++, invoices);
		balanceUpdate.setObject(col++, billTo);
		// Zero rows updated means no customer has that code, so this throws rather than losing the
		// amount.
		if (balanceUpdate.executeUpdate()==0) throw
			new SQLException("No se ha podido actualizar el cliente a facturar");
	}

	/**
	 * Guarda el resumen de la contraseña web si se ha recibido una.
	 */
	private void syncWebPassword()
		throws SQLException
	{
		// The stored digest is left untouched unless WEBPASS came in as input.
		if (hasInput("WEBPASS")==false)
			return;
		
		if (passwordUpdate==null) passwordUpdate =
			prepare("UPDATE CLIENTES SET WEBPASS=? WHERE CODIGO=?");
		
		String plainPassword = (String)getInput("WEBPASS");
		SQLRow head = currentRow("CLIENTES");
		// Only the Md5Util digest of the plain text is written, never the text itself.
		passwordUpdate.setObject(1,
			Md5Util.digestString(plainPassword));
		passwordUpdate.setObject(2, head.get("CODIGO"));
		if (passwordUpdate.executeUpdate()==0)
			throw new SQLException();
	}

	@Override
	public void close() throws SQLException {
		// Each statement is nulled after closing, so a later call prepares it again.
		super.close();
		closeResource(balanceUpdate);
		balanceUpdate = null;
		closeResource(billingCheck);
		billingCheck = null;
		closeResource(passwordUpdate);
		passwordUpdate = null;
		closeResource(documents);
		documents = null;
	}

}
