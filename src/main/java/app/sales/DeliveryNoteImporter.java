/*
 * Imports a supplier delivery note from an input array into COMALBARANES and its lines, checking
 * every value against the purchase order it refers to. run unpacks the header fields in a fixed
 * order, calls insertHeader once and then insertLine for each element of the lines array.
 * insertHeader either creates the note header from the order or checks an existing header,
 * depending on orderRequired. insertLine checks each line against its COMPEDLIN order line before
 * filling a DeliveryNoteLine2 row. Statements are prepared on first use and cached in fields until
 * close, which run calls both before and after the import.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.ObjectEquality;
import lib.util.XArray;
import lib.util.XDate;

public class DeliveryNoteImporter extends ConnectionBase {

	/**
	 * Each cached statement is null until first use, and close sets it back to null, so every run
	 * prepares it again.
	 */
	private PreparedStatement findDeliveryStmt;
	private PreparedStatement insertDeliveryStmt;
	
	private PreparedStatement findOrderStmt;
	private PreparedStatement findOrderLineStmt;

	/**
	 * Created once by prepareEditor and reused for every line and every later run; close releases
	 * its resources but keeps the reference.
	 */
	private DeliveryNoteLine2 editor;
	
	/**
	 * Called only when prepareEditor has no editor yet, so a subclass can return a different line
	 * editor.
	 */
	protected DeliveryNoteLine2 createEditor() {
		return new DeliveryNoteLine2();
	}

	@Override
	public void run(XArray input) throws SQLException {
		
		// The input order is fixed: supplier, order year, series, number, orderRequired, date,
		// note number, default warehouse, then the lines array; a shorter array throws
		// NoSuchElementException and a wrong element type throws ClassCastException.
		Iterator i = input.iterator();
		Integer supplierCode = (Integer)i.next();
		Integer orderYear = (Integer)i.next();
		String orderSerie = (String)i.next();
		Integer orderNumber = (Integer)i.next();
		boolean orderRequired = ((Boolean)i.next()).booleanValue();
		XDate date = (XDate)i.next();
		String noteNumber = (String)i.next();
		Integer warehouseCode = (Integer)i.next();
		XArray lines = (XArray)i.next();
		assert !i.hasNext();
		
		// Discards statements cached by an earlier run before this one starts.
		close();
		
		// The header goes first so that its existence and VAT-series checks fail before any line
		// is written.
		insertHeader(supplierCode, orderYear, orderSerie, orderNumber,
				orderRequired, date, noteNumber);
		
		// Each element is itself an XArray with one line's 17 fields, and insertLine receives the
		// header keys so it can copy them onto every line row.
		for (Iterator iter = lines.iterator(); iter.hasNext();) {
			XArray line = (XArray)iter.next();
			insertLine(supplierCode, orderYear, orderSerie, orderNumber,
					date, noteNumber, warehouseCode, line);
		}
		
		close();

	}

	/**
	 * One query settles four cases. If the note exists and orderRequired is set, it throws
	 * "already exists". If it exists and the flag is clear, the two IVASERIE values are compared.
	 * If it is missing and the flag is clear, it throws "does not exist". If it is missing and the
	 * flag is set, a new header is inserted from the order.
	 */
	private void insertHeader(Integer supplierCode, Integer orderYear,
			String orderSerie, Integer orderNumber, boolean orderRequired,
			XDate date, String noteNumber) throws SQLException {
		
		// Joining COMPEDSER on the order series code returns the note's IVASERIE and the series'
		// IVASERIE in one row, so they can be compared.
		if (findDeliveryStmt==null)
			findDeliveryStmt = prepareStatement2(
				"SELECT EXCLUSIVE IVASERIE,S.IVASERIE FROM COMALBARANES,COMPEDSER S"+
				" WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=? AND ?=S.CODIGO");
		
		// The index counts up in placeholder order, so each setObject must stay in the same order
		// as the ? marks in the SQL.
		int i=1;
		findDeliveryStmt.setObject(i++, supplierCode);
		findDeliveryStmt.setObject(i++, date);
		findDeliveryStmt.setObject(i++, noteNumber);
		findDeliveryStmt.setObject(i++, orderSerie);
		
		ResultSet rs = findDeliveryStmt.executeQuery();
		if (rs.next()) {
			if (orderRequired)
				throw new SQLException("El albarán ya existe.");
			else if (!valuesEqual(
					rs.getString("IVASERIE"),
					rs.getString("S.IVASERIE")))
				throw new SQLException("La serie de IVA no coincide en el pedido y en el albarán.");
		} else {
			if (!orderRequired)
				throw new SQLException("El albarán no existe.");
		}
		
		if (orderRequired) {
			// Reads the order's PRESANYO through CAMBIO together with its series' IVASERIE, which
			// become the new header's values.
			if (findOrderStmt==null)
				findOrderStmt = prepareStatement2(
					"SELECT PRESANYO,PRESSERIE,PRESNUMERO,PROYECTO,FORMAPAGO,DTOCOM,DTOESP,"+
					"DTOPPAG,TPORTES,CAMBIO,S.IVASERIE FROM COMPEDIDOS,COMPEDSER S"+
					" WHERE ANYO=? AND SERIE=? AND NUMERO=?"+
					" AND SERIE=S.CODIGO");
			
			i=1;
			findOrderStmt.setObject(i++, orderYear);
			findOrderStmt.setObject(i++, orderSerie);
			findOrderStmt.setObject(i++, orderNumber);

			rs = findOrderStmt.executeQuery();
			rs.next();
			
			// TOTALBARAN, PORTES and EMBALAJES start at 0 in the SQL itself, which leaves 14
			// placeholders bound below.
			if (insertDeliveryStmt==null)
				insertDeliveryStmt = prepareStatement2(
					"INSERT INTO COMALBARANES"+
					" (PROVEEDOR,FECHA,NUMERO,PRESANYO,PRESSERIE,PRESNUMERO,PROYECTO,"+
					"FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TPORTES,CAMBIO,IVASERIE,"+
					"TOTALBARAN,PORTES,EMBALAJES) VALUES"+
					" (?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,0,0)");
			
			i=1;
			insertDeliveryStmt.setObject(i++, supplierCode);
			insertDeliveryStmt.setObject(i++, date);
			insertDeliveryStmt.setObject(i++, noteNumber);

			// Order columns are copied by name; their binding order must match the INSERT column
			// list, from PRESANYO through IVASERIE.
			insertDeliveryStmt.setObject(i++, rs.getObject("PRESANYO"));
			insertDeliveryStmt.setObject(i++, rs.getObject("PRESSERIE"));
			insertDeliveryStmt.setObject(i++, rs.getObject("PRESNUMERO"));
			insertDeliveryStmt.setObject(i++, rs.getObject("PROYECTO"));
			insertDeliveryStmt.setObject(i++, rs.getObject("FORMAPAGO"));
			insertDeliveryStmt.setObject(i++, rs.getObject("DTOCOM"));
			insertDeliveryStmt.setObject(i++, rs.getObject("DTOESP"));
			insertDeliveryStmt.setObject(i++, rs.getObject("DTOPPAG"));
			insertDeliveryStmt.setObject(i++, rs.getObject("TPORTES"));
			insertDeliveryStmt.setObject(i++, rs.getObject("CAMBIO"));
			insertDeliveryStmt.setObject(i++, rs.getObject("S.IVASERIE"));
			
			insertDeliveryStmt.executeUpdate();
			
		}
	
	}

	/**
	 * The line array holds 17 fields in a fixed order. The order line's pending units, article and
	 * combined discount must all match before the row is filled and handed to the editor's insert
	 * step.
	 */
	private void insertLine(Integer supplierCode, Integer orderYear,
			String orderSerie, Integer orderNumber, XDate date,
			String noteNumber, Integer warehouseCode, XArray line)
			throws SQLException {
		
		Iterator iter = line.iterator();
		Integer orderLine = (Integer)iter.next();
		String articleCode = (String)iter.next();
		String serialCode = (String)iter.next();
		XDate expiryDate = (XDate)iter.next();
		String place = (String)iter.next();
		BigDecimal available = (BigDecimal)iter.next();
		BigDecimal supplyUnits = (BigDecimal)iter.next();
		Integer boxes = (Integer)iter.next();
		Integer warehouse = (Integer)iter.next();
		BigDecimal price = (BigDecimal)iter.next();
		BigDecimal discount = (BigDecimal)iter.next();
		BigDecimal dto1 = (BigDecimal)iter.next();
		BigDecimal dto2 = (BigDecimal)iter.next();
		BigDecimal dto3 = (BigDecimal)iter.next();
		Boolean net = (Boolean)iter.next();
		String obsInt = (String)iter.next();
		Boolean cancelRest = (Boolean)iter.next();
		assert !iter.hasNext();

		ResultSet rs = findOrderLine(orderYear, orderSerie, orderNumber, orderLine);
		// UNIDADES-UNISERVIDO-UNIANULADO,ARTICULO,NOMBRE,TIPOIVA
		
		if (available.compareTo(rs.getBigDecimal(1))!=0)
			throw new SQLException("Las líneas del pedido han sido modificadas por otro usuario.");
		// Compares values with compareTo, so 5 and 5.00 units count as equal. Any other difference
		// means the order line changed after the caller read it.
		if (!ObjectEquality.isEqual(articleCode, rs.getString("ARTICULO")))
			throw new SQLException("Las líneas del pedido han sido modificadas por otro usuario.");
		// The combined discount sent must equal what ArticlePricing.combineDiscounts derives from
		// dto1, dto2 and dto3; a mismatch throws an SQLException with no message.
		if (discount.compareTo(ArticlePricing.combineDiscounts(new BigDecimal[]{dto1, dto2, dto3}))!=0)
			throw new SQLException();
		
		// Starts a fresh row before getRow, so values from the previous line are not carried over.
		prepareEditor();

		// Expiry date, location and the cancel-rest flag go to the editor as parameters, not as
		// row columns.
		editor.setParameter("CADUCIDAD", expiryDate);
		editor.setParameter("UBICACION", (Object)place);
		editor.setParameter("ANULARRESTO", cancelRest);

		SQLRow row = editor.getRow();
		
		row.set("PROVEEDOR", supplierCode);
		row.set("FECHA", date);
		row.set("NUMERO", noteNumber);
		row.set("ARTICULO", articleCode);
		// NOMBRE and TIPOIVA come from the order line, not from the input.
		row.set("NOMBRE", rs.getObject("NOMBRE"));
		// A line-level warehouse wins: warehouse 3 with default 1 stores 3, and null stores 1.
		row.set("ALMACEN", warehouse==null ? warehouseCode : warehouse);
		row.set("ARTSERIE", serialCode);
		row.set("UNIDADES", supplyUnits);
		row.set("CAJAS", boxes);
		row.set("PRECIO", price);
		row.set("DESCUENTO", discount);
		row.set("DTO1", dto1);
		row.set("DTO2", dto2);
		row.set("DTO3", dto3);
		row.set("NETO", net);
		row.set("TIPOIVA", rs.getObject("TIPOIVA"));

		// These four keys link the delivery line back to the order line it serves.
		row.set("PEDANYO", orderYear);
		row.set("PEDSERIE", orderSerie);
		row.set("PEDNUMERO", orderNumber);
		row.set("PEDLINEA", orderLine);
		row.set("OBSERV", obsInt);

		editor.prepareInsert();
		
	}

	/**
	 * Only the first call creates the editor and copies this connection's state into it with
	 * copyFrom; every call starts a new row.
	 */
	private void prepareEditor() throws SQLException {
		if (editor==null)
			(this.editor = createEditor()).copyFrom(this);
		editor.newRow();
	}

	/**
	 * Returns the result set already positioned on the matching order line. If there is none, it
	 * throws a message with the key written as year.series.number.line.
	 */
	private ResultSet findOrderLine(Integer orderYear, String orderSerie,
			Integer orderNumber, Integer orderLine) throws SQLException {
		
		if (findOrderLineStmt==null)
			findOrderLineStmt = prepareStatement2(
				"SELECT EXCLUSIVE UNIDADES-UNISERVIDO-UNIANULADO,ARTICULO,NOMBRE,TIPOIVA"+
				" FROM COMPEDLIN WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
		
		int i=1;
		findOrderLineStmt.setObject(i++, orderYear);
		findOrderLineStmt.setObject(i++, orderSerie);
		findOrderLineStmt.setObject(i++, orderNumber);
		findOrderLineStmt.setObject(i++, orderLine);
		
		ResultSet rs = findOrderLineStmt.executeQuery();
		if (!rs.next())
			throw new SQLException("No se ha encontrado la línea de pedido: "+
				orderYear+"."+orderSerie+"."+orderNumber+"."+orderLine);
		
		return rs;
		
	}

	/**
	 * Statements are nulled so the next use re-prepares them. The editor is closed but kept, so
	 * prepareEditor reuses that same object instead of calling createEditor.
	 */
	@Override
	public void close() throws SQLException {
		
		closeResource(findDeliveryStmt);
		findDeliveryStmt = null;

		closeResource(insertDeliveryStmt);
		insertDeliveryStmt = null;

		closeResource(findOrderStmt);
		findOrderStmt = null;

		closeResource(findOrderLineStmt);
		findOrderLineStmt = null;

		closeResource(editor);
		
	}

}
