/*
 * Manages purchase delivery note headers in COMALBARANES, keyed by supplier, date and number, and
 * drives their COMALBLIN lines through a DeliveryNoteLine2 helper. Every line operation reads the
 * note's lines with queryLines. It first calls ensureLines, which attaches the helper, opens it
 * and turns recalculation off before each use. A change to the discounts or exchange rate pushes
 * new costs into each line. Deleting removes the lines one by one before the header, and the
 * linked files after it. Actions print labels for lines or copy a note, with its lines, under a
 * new key.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Lógica para la
 * administración de albaranes de compra.
 *
 */
public class PurchaseDeliveryNote extends RecordForm {
	
	/**
	 * One line query shared by every operation; it is prepared once and rebound on each call.
	 */
	private PreparedStatement lineQuery;
	private DeliveryNoteLine2 lines;
	private BlobFileTable linkManager;
	
	@Override
	public void handleAction(XArray arguments) throws SQLException {
		// "ARTICETIQ" takes the note key. "DUPLICAR" takes the source key, the target key and a
		// flag to negate units. Anything else goes to the inherited handling.
		String command = (String)arguments.get(0);
		if (command.equals("ARTICETIQ")) {
			assert arguments.size()==2;
			applyLabels((XArray)arguments.get(1));
		} else if (command.equals("DUPLICAR")) {
			assert arguments.size()==2;
			duplicateDelivery((XArray)arguments.get(1));
		} else {
			super.handleAction(arguments);
		}
	}
	
	@Override
	public void defineKeys() throws SQLException {
		setTable("COMALBARANES",
			"PROVEEDOR,FECHA,NUMERO");
	}
	
	/**
	 * Actualiza el cabecero, controla si se han modificado los
	 * descuentos o el cambio. En ese caso actualiza las líneas.
	 */
	@Override
	public void updateRecord() throws SQLException {
		super.updateRecord();
		SQLRow head = currentRow();
		SQLRow prev = previousRow();
		BigDecimal comDiscount = head.getBigDecimal("DTOCOM");
		BigDecimal expDiscount = head.getBigDecimal("DTOESP");
		BigDecimal fastDiscount = head.getBigDecimal("DTOPPAG");
		BigDecimal exchange = head.getBigDecimal("CAMBIO");
		// Lines are recosted only when a commercial, special or prompt-payment discount or the
		// exchange rate differs from the stored value.
		if (sameValue(comDiscount, prev.getBigDecimal("DTOCOM")) &&
			sameValue(expDiscount, prev.getBigDecimal("DTOESP")) &&
			sameValue(fastDiscount, prev.getBigDecimal("DTOPPAG")) &&
			sameValue(exchange, prev.getBigDecimal("CAMBIO"))) return;
		
		ensureLines();
		ResultSet cursor = queryLines(head.getInteger("PROVEEDOR"),
			head.getDate("FECHA"), head.getString("NUMERO"));
		while (cursor.next()) {
			// Both helper rows are loaded from the same cursor row, so the helper starts from a
			// line whose old and new values match.
			lines.currentRow().set(cursor);
			lines.previousRow().set(cursor);
			lines.updateCosts(comDiscount,
				expDiscount, fastDiscount, exchange);
		}
	}
	
	/**
	 * Elimina las líneas y el albarán.
	 * También se eliminan los archivos asociados.
	 */
	@Override
	public void deleteRecord() throws SQLException {
		SQLRow prev = previousRow();
		Integer supplier = prev.getInteger("PROVEEDOR");
		XDate date = prev.getDate("FECHA");
		String documentId = prev.getString("NUMERO");
		// Lines are deleted first, using the key taken from the stored row, while the header still
		// exists.
		refreshLines(supplier, date, documentId);
		
		// Linked rows are collected before the header goes; files are deleted only if the header
		// delete returns normally.
		List linked = loadLinks(supplier, date, documentId);
		super.deleteRecord();
		linkManager.deleteFiles(linked);
	}
	
	private List loadLinks(Integer supplier,
		XDate date, String documentId)
		throws SQLException
	{
		if (linkManager==null) {
			linkManager = new BlobFileTable();
			linkManager.attach(this);
		}
		
		// The link rows hold the date under ALBFECHA, not FECHA.
		return linkManager.removeMatching(getTableName(),
			"PROVEEDOR,ALBFECHA,NUMERO",
			new Object[] { supplier, date, documentId });
	}
	
	private void refreshLines(Integer supplier,
		XDate date, String documentId)
		throws SQLException
	{
		ensureLines();
		SQLRow line = lines.previousRow();
		ResultSet cursor = queryLines(supplier,
			date, documentId);
		while (cursor.next()) {
			line.set(cursor);
			// Each line is deleted with its rules: its stock and the supplier's pending amount go back.
			lines.delete();
		}
	}
	
	private void applyLabels(XArray keys) throws SQLException {
		Iterator i = keys.iterator();
		// Keys must be exactly supplier, date (converted by XDate.get) and number, in that order.
		Integer supplier = (Integer)i.next();
		XDate date = XDate.get(i.next());
		String documentId = (String)i.next();
		assert i.hasNext()==false;
		
		ensureLines();
		SQLRow head = lines.currentRow();
		SQLRow line = lines.previousRow();
		ResultSet cursor = queryLines(supplier,
			date, documentId);
		while (cursor.next()) {
			// Both helper rows get the line so createLabels works on a complete, unchanged line.
			head.set(cursor);
			line.set(cursor);
			lines.createLabels();
		}
	}
	
	private void duplicateDelivery(XArray keys) throws SQLException {
		Iterator i = keys.iterator();
		Integer fromSupplier = (Integer)i.next();
		XDate fromDate = XDate.get(i.next());
		String fromDocumentId = (String)i.next();
		Integer intoSupplier = (Integer)i.next();
		XDate intoDate = XDate.get(i.next());
		String intoDocumentId = (String)i.next();
		boolean negativeUnits = (Boolean)i.next();
		assert i.hasNext()==false;
		
		// Resets the table and key so the load below reads the source header.
		defineKeys();
		loadRecord(new Object[] {
			fromSupplier, fromDate, fromDocumentId
		});
		SQLRow head = currentRow();
		head.set("PROVEEDOR", intoSupplier);
		head.set("FECHA", intoDate);
		head.set("NUMERO", intoDocumentId);
		// The invoice reference is cleared and the total set to zero, so the copy starts
		// uninvoiced.
		head.setNull("FACFECHA");
		head.setNull("FACNUMERO");
		head.set("TOTALBARAN", Numbers.ZERO);
		insertRecord();
		
		ensureLines();
		SQLRow line = lines.currentRow();
		ResultSet cursor = queryLines(fromSupplier,
			fromDate, fromDocumentId);
		while (cursor.next()) {
			line.set(cursor);
			line.set("PROVEEDOR", intoSupplier);
			line.set("FECHA", intoDate);
			line.set("NUMERO", intoDocumentId);
			// Order links and the label are cleared so copied lines don't point at the source
			// note's order lines or labels.
			line.setNull("PEDANYO");
			line.setNull("PEDSERIE");
			line.setNull("PEDNUMERO");
			line.setNull("PEDLINEA");
			line.setNull("ETIQUETA");
			// With the flag set, 5 units become -5 before the insert.
			if (negativeUnits)
				line.set("UNIDADES", line.getBigDecimal("UNIDADES").negate());
			// Each line goes in with its rules: its amount adds to the note's total and its stock enters.
			lines.insert();
		}
	}
	
	private ResultSet queryLines(Integer supplier,
		XDate date, String documentId)
		throws SQLException
	{
		// Binds the three header key columns and returns that note's lines in LINEA order.
		if (lineQuery==null) lineQuery = prepareStatement2(
			"SELECT EXCLUSIVE * FROM COMALBLIN ORDER BY " +
			"PROVEEDOR,FECHA,NUMERO,LINEA INDEX "+
			"PROVEEDOR=?,FECHA=?,NUMERO=?");
		
		int col = 1;
		lineQuery.setObject(col++, supplier);
		lineQuery.setObject(col++, date);
		lineQuery.setObject(col++, documentId);
		return lineQuery.executeQuery();
	}
	
	private void ensureLines() throws SQLException {
		if (lines==null) {
			lines = new DeliveryNoteLine2();
			lines.attach(this);
		}
		
		// Runs on every call, not only the first, so each operation starts the helper in the same
		// state.
		lines.openByKey();
		lines.setRecalc(false);
	}
	
	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(lineQuery); lineQuery = null;
		closeResource(lines);
		closeResource(linkManager);
	}

}
