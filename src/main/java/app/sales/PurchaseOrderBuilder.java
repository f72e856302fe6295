/*
 * Turns selected COMPREVISION entries into new lines of an existing purchase order and deletes
 * each entry it uses. run first checks the order header against the totals the caller saw. It then
 * handles each selected entry in turn: it re-reads and compares the entry, loads the article's
 * terms for the supplier, inserts a line through PurchaseOrderLine and deletes the entry. The
 * single output row holds the COMPEDMINIMO flag, which nextRow returns once after a run that
 * finished without an exception. Statements and helper objects are created on first use and reused
 * across runs until close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseOrderBuilder extends TypedConnection {

	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE
			.add("COMPEDMINIMO", Types.BIT);
	}
	/**
	 * One BIT column, COMPEDMINIMO, is set to TRUE when any inserted line has fewer units than the
	 * article's COMPEDMINIMO value.
	 */
	private final SQLRow outputRow = newRowOf(ROW_TYPE);

	private PreparedStatement orderStmt;
	private PreparedStatement revisionStmt;
	private PreparedStatement deleteStmt;
	
	private ArticleRowLoader articleFinder;

	/**
	 * A reused buffer that buildObservation empties at the start of each call.
	 */
	private StringBuilder obsBuilder = new StringBuilder();
	private PurchaseOrderLine lineEditor;
	/**
	 * Set only when run ends without an exception, and cleared by the first nextRow call.
	 */
	private boolean rowReady;

	@Override
	public void run(XArray input) throws SQLException {
		
		Iterator i = input.iterator();
		Integer orderYear = (Integer)i.next();
		String orderSerie = (String)i.next();
		Integer orderNumber = (Integer)i.next();
		Integer supplierCode = (Integer)i.next();
		BigDecimal currencyChange = (BigDecimal)i.next();
		BigDecimal totalOrder = (BigDecimal)i.next();
		BigDecimal totalPending = (BigDecimal)i.next();
		BigDecimal totalServed = (BigDecimal)i.next();
		BigDecimal totalCancelled = (BigDecimal)i.next();
		XArray suppliesArray = (XArray)i.next();
		assert !i.hasNext();
		
		// Runs before any line is inserted or any entry deleted, so a stale order aborts the whole
		// run first.
		verifyOrderTotals(
				orderYear, orderSerie, orderNumber, supplierCode,
				currencyChange, totalOrder, totalPending, totalServed, totalCancelled);
		
		insertOrderLines(
				orderYear, orderSerie, orderNumber, supplierCode, currencyChange, suppliesArray);
		
		rowReady = true;

	}

	/**
	 * Checks the supplier, exchange rate and four totals against the values the caller read;
	 * compareTo makes 10.0 and 10.00 equal.
	 */
	private void verifyOrderTotals(Integer orderYear, String orderSerie, Integer orderNumber,
			Integer supplierCode, BigDecimal currencyChange, BigDecimal totalOrder,
			BigDecimal totalPending, BigDecimal totalServed, BigDecimal totalCancelled)
			throws SQLException {
		
		if (orderStmt==null)
			orderStmt = prepareStatement2(
				"SELECT EXCLUSIVE PROVEEDOR,CAMBIO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO"+
				" FROM COMPEDIDOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
		
		int i=1;
		orderStmt.setObject(i++, orderYear);
		orderStmt.setObject(i++, orderSerie);
		orderStmt.setObject(i++, orderNumber);
		
		ResultSet rs = orderStmt.executeQuery();
		if (!rs.next())
			throw new SQLException("El pedido ha sido modificado por otro usuario.");
		
		// Throws NullPointerException when the order has no supplier.
		if (!rs.getObject("PROVEEDOR").equals(supplierCode))
			throw new SQLException("El proveedor del pedido no coincide.");
		if (rs.getBigDecimal("CAMBIO").compareTo(currencyChange)!=0
			|| rs.getBigDecimal("TOTPEDIDO").compareTo(totalOrder)!=0
			|| rs.getBigDecimal("TOTPENDIENTE").compareTo(totalPending)!=0
			|| rs.getBigDecimal("TOTSERVIDO").compareTo(totalServed)!=0
			|| rs.getBigDecimal("TOTANULADO").compareTo(totalCancelled)!=0)
			throw new SQLException("El pedido ha sido modificado por otro usuario.");
		
	}

	private void insertOrderLines(Integer orderYear, String orderSerie, Integer orderNumber,
			Integer supplierCode, BigDecimal currencyChange, XArray suppliesArray)
			throws SQLException {
		
		// The editor is bound to COMPEDLIN and its one row is reused for every line, so every
		// field is overwritten on each pass.
		if (lineEditor==null)
			(lineEditor = new PurchaseOrderLine()).copyFrom(this);
		
		lineEditor.fetchLines("COMPEDLIN");
		SQLRow row = lineEditor.getRow();
		
		// Reset on every run so that a TRUE from an earlier run does not carry over.
		outputRow.set("COMPEDMINIMO", Boolean.FALSE);
		
		for (Iterator it=suppliesArray.iterator(); it.hasNext();) {
			XArray supplies = (XArray)it.next();

			// Each element lists CODIGO, then ARTICULO, UNIDADES, USUARIO, FENTREGA and CLIENTE,
			// in the order findRevision reads them.
			ResultSet rs = findRevision(supplierCode, supplies);

			SQLRow articleRow = getArticleRow(rs.getString("ARTICULO"), supplierCode, currencyChange);
			
			// Procesar previsión.
			BigDecimal units = rs.getBigDecimal("UNIDADES");
			BigDecimal minusUnits = articleRow.getBigDecimal("COMPEDMINIMO");
			
			row.set("ANYO", orderYear);
			row.set("SERIE", orderSerie);
			row.set("NUMERO", orderNumber);
			// LINEA is set to null rather than to a line number here.
			row.setNull("LINEA");
			
			row.set("SERVIDO", Boolean.FALSE);
			row.set("ARTICULO", rs);
			row.set("UNIDADES", units);
			
			row.set("PRECIO", articleRow);
			row.set("DESCUENTO", articleRow);
			row.set("DTO1", articleRow);
			row.set("DTO2", articleRow);
			row.set("DTO3", articleRow);
			row.set("NETO", articleRow);
			row.set("TIPOIVA", articleRow);
			row.set("UNISERVIDO", Numbers.ZERO);
			row.set("UNIANULADO", Numbers.ZERO);
			row.set("OBSINT", buildObservation(rs));

			lineEditor.prepareInsert();

			// The entry is deleted after its line is queued; deleteRevision throws when no row was
			// removed.
			deleteRevision(rs.getObject("CODIGO"));
			
			// With 5 units and a COMPEDMINIMO of 12 the flag becomes TRUE, while 12 units or a
			// null COMPEDMINIMO leave it unchanged. Once TRUE, it stays TRUE for the rest of the
			// run.
			if (minusUnits!=null && units.compareTo(minusUnits)<0)
				outputRow.set("COMPEDMINIMO", Boolean.TRUE);
			
		}
		
	}

	private ResultSet findRevision(Integer supplierCode, XArray supplies) throws SQLException {
		
		// The *= outer joins to CONTACTOS still return a row for an entry without a customer;
		// C.NOMBREF is then null.
		if (revisionStmt==null)
			revisionStmt = prepareStatement2(
				"SELECT EXCLUSIVE CODIGO,PROVEEDOR,ARTICULO,UNIDADES,USUARIO,FENTREGA,CLIENTE,C.NOMBREF,OBSERV"+
				" FROM COMPREVISION,CONTACTOS C WHERE CODIGO=? AND 'C'*=C.TIPO AND CLIENTE*=C.CODIGO ");

		Iterator it = supplies.iterator();
		
		int i=0;
		revisionStmt.setObject((i+=1), it.next()); // CODIGO
		ResultSet rs = revisionStmt.executeQuery();
		if (!rs.next())
			throw new SQLException("Las previsiones seleccionadas han sido modificadas por otro usuario.");
		// The && chain stops at the first mismatch, so the remaining it.next() calls are skipped,
		// and the exception is thrown anyway.
		if (!(valuesEqual(rs.getObject("PROVEEDOR"), supplierCode)
				&& valuesEqual(rs.getObject("ARTICULO"), it.next())
				&& valuesEqual(rs.getObject("UNIDADES"), it.next())
				&& valuesEqual(rs.getObject("USUARIO"), it.next())
				&& valuesEqual(rs.getObject("FENTREGA"), it.next())
				&& valuesEqual(rs.getObject("CLIENTE"), it.next())))
			throw new SQLException("Las previsiones seleccionadas han sido modificadas por otro usuario.");

		return rs;

	}

	private SQLRow getArticleRow(String articleCode, Integer supplierCode, BigDecimal currencyChange)
			throws SQLException {
		// The loader is created once and copies this connection's state; only the first row of
		// each lookup is used.
		if (articleFinder==null)
			(articleFinder = new ArticleRowLoader()).copyFrom(this);
		articleFinder.findArticle(articleCode, "P", supplierCode, currencyChange);
		return articleFinder.nextRow();
	}

	/**
	 * Builds an optional "Cliente:" line, then the user with an optional delivery date in getDMY
	 * form, a newline, and then OBSERV when it is not null.
	 */
	private String buildObservation(ResultSet revision) throws SQLException {
		
		obsBuilder.setLength(0);
		
		if (revision.getObject("CLIENTE")!=null) {
			obsBuilder
				.append("Cliente:  ")
				.append(revision.getObject("CLIENTE"))
				.append(" : ")
				.append(revision.getString("C.NOMBREF"))
				.append('\n');
		}
		obsBuilder.append("Usuario:  "+revision.getString("USUARIO"));
		if (revision.getObject("FENTREGA")!=null) {
			obsBuilder
				.append("    Fecha Entrega:  ")
				.append(((XDate)revision.getObject("FENTREGA")).getDMY());
		}
		obsBuilder.append('\n');
		if (revision.getString("OBSERV")!=null)
			obsBuilder.append(revision.getString("OBSERV"));

		return obsBuilder.toString();
		
	}

	private void deleteRevision(Object code) throws SQLException {
		if (deleteStmt==null)
			deleteStmt = prepareStatement2("DELETE FROM COMPREVISION WHERE CODIGO=?");
		deleteStmt.setObject(1, code);
		// Zero deleted rows means the entry was removed elsewhere, so an SQLException with no
		// message aborts the run.
		if (deleteStmt.executeUpdate()==0)
			throw new SQLException();
	}

	/**
	 * Returns outputRow once per successful run and null on every later call.
	 */
	@Override
	public SQLRow nextRow() {
		boolean b = rowReady;
		rowReady = false;
		return b ? outputRow : null;
	}

	/**
	 * Statements are nulled so they are prepared again; the two helpers are closed but kept and
	 * reused.
	 */
	@Override
	public void close() throws SQLException {
		
		closeResource(orderStmt);
		orderStmt = null;
		
		closeResource(revisionStmt);
		revisionStmt = null;

		closeResource(deleteStmt);
		deleteStmt = null;

		closeResource(articleFinder);
		
		closeResource(lineEditor);
		
	}

}
