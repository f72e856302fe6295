/*
 * Moves the lines of one delivery note, in whole or in part, into an invoice document, then
 * removes the note's pack rows and its header. When invoice is true, run builds a new header from
 * the delivery header; otherwise it uses the caller's invoice number. It then sorts the given
 * lines and, for each one, checks it against the stored line, shrinks or deletes that line, and
 * inserts the part taken under the invoice key. The DeliveryNote and DeliveryNoteLine helpers hold
 * the locked header and lines and share this connection through copyFrom. close runs before and
 * after the work, so every statement and helper is rebuilt on each run.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class DeliveryNoteInvoicer
	extends ConnectionBase {
    private PreparedStatement	loadDeliveryStatement;
    private PreparedStatement	   loadLinesStatement;
    private PreparedStatement   deleteDeliveryStatement;
    private PreparedStatement	  deletePackStatement;
    private DeliveryNote		  deliveryLocker;
    private DeliveryNoteLine  lineWriter;

    @Override
    public void run(XArray args) throws SQLException
	 {
	// There are ten arguments in a fixed order, and invoiceYear and invoiceSeries are used for
	// every inserted line. invoiceNUMERO must be null when invoice is true, because createInvoice
	// supplies it. Each entry of lines is itself an XArray of line number, article, units, boxes,
	// part and fraction.
	Iterator it = args.iterator();
	final Integer	   deliveryYear = (Integer) it.next();
	final String    deliverySeries = (String)  it.next();
	       Integer  deliveryNUMERO = (Integer) it.next();
	final Integer	  clientNUMERO = (Integer) it.next();
	final boolean	  invoice = (Boolean) it.next();
	       Integer   invoiceYear = (Integer) it.next();
	final String   invoiceSeries = (String)  it.next();
	       Integer invoiceNUMERO = (Integer) it.next();
	final XDate	      date = (XDate) it.next();
	final XArray	     lines = (XArray) it.next();
		   assert !it.hasNext();
		   assert !lines.isEmpty();

	// Closing first drops anything left from an earlier run, so deliveryLocker is created and
	// lockHeader is called afresh.
	close();

	lockDelivery	(deliveryYear, deliverySeries, deliveryNUMERO,
				       clientNUMERO);
	ResultSet rset = loadSeries(invoiceSeries, clientNUMERO);
	// S.EXENTO of the invoice series decides whether the moved lines keep their TIPOIVA or get
	// null.
	boolean       taxes = !rset.getBoolean("S.EXENTO");
	resetLines();

	if (invoice)
	    {
	    assert invoiceNUMERO == null;
	    invoiceNUMERO = createInvoice	(invoiceYear, invoiceSeries,
						       date, clientNUMERO, rset); }
	sortLines  (lines);
	for (int i = lines.size(); --i >= 0; )
	    insertLine (deliveryYear, deliverySeries, deliveryNUMERO,
			invoiceYear, invoiceSeries, invoiceNUMERO,
			       date, taxes, (XArray) lines.get(i));
	// Pack rows are deleted before the header. deleteDelivery swallows its own failures, so a
	// header delete that fails or removes nothing does not stop the run.
	deletePack  (deliveryYear, deliverySeries, deliveryNUMERO);
	deleteDelivery     (deliveryYear, deliverySeries, deliveryNUMERO);

	close(); }

    private void lockDelivery(Integer deliveryYear, String  deliverySeries,
			      Integer deliveryNUMERO, Integer clientNUMERO)
		 throws SQLException
	 {
	// On first use the header helper is created and locked. Each call then seeks the header,
	// clears FECHAPACK and writes it back, and only then checks that the stored CLIENTE still
	// equals clientNUMERO; if it does not, the call throws.
	if (deliveryLocker == null)
	    {
	    (deliveryLocker = new DeliveryNote()).copyFrom(this);
					    deliveryLocker.lockHeader(); }
	deliveryLocker.seek(deliveryYear, deliverySeries, deliveryNUMERO);
	SQLRow rset = deliveryLocker.row();
	rset.setNull("FECHAPACK"); deliveryLocker.updateHeader();

	if (!rset.get("CLIENTE").equals(clientNUMERO))
	    throw new SQLException("El albarán ha sido modificado."); }

    private ResultSet loadSeries(String series, Integer client)
		throws SQLException
	 {
	// Reads the series flags and the client's payment terms for that series. The *= outer joins
	// keep the row when the client (G) or its billing client CFACTURAR (F) has no CLIVENSER entry
	// for the series, and those columns are then null. The cursor is returned on its first row.
	if (loadDeliveryStatement == null)
	    loadDeliveryStatement = prepareStatement2
		("SELECT NOFACTURAR,CONTADO,S.EXENTO,F.FORMAPAGO,F.DTOCOM,F.DTOESP," +
				    "F.DTOPPAG,G.FORMAPAGO,G.DTOCOM,G.DTOESP,G.DTOPPAG" +
		 " FROM VENSERIES,IVASREP S,CLIENTES C,CLIVENSER G,CLIVENSER F" +
		 " WHERE CODIGO=? AND IVASERIE=S.CODIGO AND ?=C.CODIGO" +
		   " AND C.CODIGO*=G.CLIENTE     AND CODIGO*=G.VENSERIE" +
		   " AND C.CFACTURAR*=F.CLIENTE  AND CODIGO*=F.VENSERIE");
	loadDeliveryStatement.setObject(1, series);
	loadDeliveryStatement.setObject(2, client);

	ResultSet rset = loadDeliveryStatement.executeQuery();
				  rset.next();
	return rset; }

    private void resetLines() throws SQLException
	 {
	// The line helper is created once per run, but lockLines runs on every call because only the
	// creation is under the if.
	if (lineWriter == null)
	   (lineWriter = new DeliveryNoteLine()).copyFrom(this);
					  lineWriter.lockLines(); }

    private Integer createInvoice(Integer invoiceYear, String invoiceSeries,
				  XDate date,
				  Integer clientNUMERO, ResultSet rset)
		 throws SQLException
	 {
	// rset2 is a copy of the delivery header taken before any change, so it keeps the original
	// SERIE and payment terms. rset1 is the helper's live row, rewritten in place into the new
	// invoice header.
	SQLRow rset2 = new SQLRow(deliveryLocker.row()), rset1 = deliveryLocker.row();

	// Eliminar referencias a la factura
	String fields[] = { "NUMERO", "FACANYO", "FACSERIE", "FACNUMERO",
				      "FECHAPACK","VOLUMEN"  };
	for (String field : fields)
		    rset1.setNull(field);

	// Modificar año, serie, fecha, cliente, total
	    rset1.set("ANYO"   , invoiceYear );
	    rset1.set("SERIE"  , invoiceSeries);
	    rset1.set("FECHA"  , date);
	    rset1.set("CLIENTE", clientNUMERO);
	    rset1.set("TOTALBARAN" , Numbers.ZERO);
	    rset1.set("IMPRIMIR", Boolean.valueOf(false));

	    // NOFACTURAR según la serie
	    rset1.set("NOFACTURAR", rset);

	    // Borrar portes
	    rset1.set("PORTES"    , Numbers.ZERO);
	    rset1.set("EMBALAJES" , Numbers.ZERO);
	    rset1.set("BULTOS"    , Integer.valueOf(0));
	    rset1.set("PESO"	, Numbers.ZERO);

	// Payment terms default to the delivery header's own. They are replaced only when the invoice
	// series differs from the delivery series. The billing client's terms for the series (F) come
	// first, then the client's (G). Failing both, a cash series sets FORMAPAGO 1 and all three
	// discounts to zero; a non-cash series keeps the original terms.
	Object formaPago = rset2.get("FORMAPAGO"),
	       dtoCom   = rset2.get("DTOCOM"   ),
	       dtoEsp   = rset2.get("DTOESP"   ),
	       dtoPpag  = rset2.get("DTOPPAG"  );
	// Si serie diferente, cargar campos necesarios
	if (!rset2.get("SERIE").equals(rset1.get("SERIE")))
	       if (rset	     .getObject("F.FORMAPAGO") != null ||
		   rset	     .getObject("G.FORMAPAGO") != null)
		    {
		    String prefix =
				    (rset.getObject("F.FORMAPAGO") != null) ? "F." : "G.";
		    formaPago = rset.getObject(prefix + "FORMAPAGO");
		    dtoCom    = rset.getObject(prefix + "DTOCOM"   );
		    dtoEsp    = rset.getObject(prefix + "DTOESP"   );
		    dtoPpag   = rset.getObject(prefix + "DTOPPAG"  ); }
	       else if (rset.getBoolean ("CONTADO"))
			{ formaPago = Integer.valueOf(1);
			  BigDecimal zeroValue = Numbers.ZERO;
			    dtoCom     =
			    dtoEsp     =
			    dtoPpag    = zeroValue;
		}
	rset1.set("FORMAPAGO", formaPago);
	rset1.set("DTOCOM"   , dtoCom   );
	rset1.set("DTOESP"   , dtoEsp   );
	rset1.set("DTOPPAG"  , dtoPpag  );

	// insertHeader writes rset1 as a new header; the delivery header it was copied from is removed
	// later by deleteDelivery.
	deliveryLocker.insertHeader();

	// Obtener NUMERO generado
	return (Integer) rset1.get("NUMERO"); }

    private void insertLine(Integer deliveryYear, String  deliverySeries,
			    Integer deliveryNUMERO,
			    Integer invoiceYear,  String  invoiceSeries,
			    Integer invoiceNUMERO,
			    XDate date, boolean taxes, XArray line) throws SQLException
	 {
	// Subtracts the part units and the fraction boxes from the stored line. Example: 10 units and
	// 2 boxes, with part 4 and fraction 2, leave 6 units and 0 boxes, so the line is updated. Part
	// 10 with fraction 2 leaves both at zero, so the line is deleted. A negative remainder in
	// either one throws before anything is written.
	Iterator it = line.iterator();
	Integer lineNUMERO = (Integer)	  it.next();
	String	article = (String)   it.next();
	BigDecimal	units = (BigDecimal) it.next();
	Integer     packages = (Integer)  it.next();
	BigDecimal	  part = (BigDecimal) it.next();
	Integer    fraction  = (Integer)   it.next();
			assert !it.hasNext();

	ResultSet     lineStruct =
			loadLine		(deliveryYear, deliverySeries,
						        deliveryNUMERO, lineNUMERO,
							article, units, packages);
	BigDecimal	nextUnits = units	 .subtract (part    );
	Integer	 nextPackages = packages.intValue()-fraction.intValue();
	if (nextUnits.signum() < 0)
	    throw new SQLException("La fracción no puede superar a las unidades.");
	if (nextPackages	.intValue () < 0)
	    throw new SQLException("La fracción no puede superar a las cajas.");
	// The fetched line is loaded into the helper's other row before deleteLine or updateLine runs.
	lineWriter.getOtherRow().set(lineStruct);
	if (nextUnits.signum() == 0 &&
		   nextPackages.intValue ()   == 0)
	    lineWriter.deleteLine();
	else	  {
		  SQLRow rset1 = lineWriter.row();
		    rset1.set   (lineStruct);
		    rset1.set   ("UNIDADES", nextUnits	   );
		    rset1.set   ("CAJAS"   , nextPackages);
		lineWriter.updateLine ();				 }

	// The moved part becomes a new line under the invoice key with LINEA 1. It carries the fetched
	// columns except the key, the date and the quantities. TIPOIVA also becomes null when the
	// invoice series is exempt.
	SQLRow rset2 = lineWriter.row();
	    rset2.set   (lineStruct);
	    rset2.set   ("ANYO"	, invoiceYear );
	    rset2.set   ("SERIE"	, invoiceSeries);
	    rset2.set   ("NUMERO"	, invoiceNUMERO);
	    rset2.set   ("FECHA"	      , date);
	    rset2.set   ("LINEA"	      , Integer.valueOf(1));
	    rset2.set   ("UNIDADES"	      ,	 part);
	    rset2.set   ("CAJAS"	      , fraction);
	    rset2.set   ("TIPOIVA"	      , 
		       !taxes ? null :
					  lineStruct.getObject("TIPOIVA"));
	lineWriter.insertLine(); }

    private ResultSet loadLine(Integer deliveryYear, String  deliverySeries,
			     Integer deliveryNUMERO, Integer lineNUMERO,
			     String   article, BigDecimal   units,
						  Integer packages)
		 throws SQLException
	 {
	if (loadLinesStatement == null)
	    loadLinesStatement =
		prepareStatement2("SELECT EXCLUSIVE * FROM VENALBLIN" +
					     " WHERE ANYO=? AND SERIE=? AND NUMERO=?" +
					       " AND LINEA=?");
	// Fetches the stored line and compares ARTICULO, UNIDADES and CAJAS with the values the caller
	// passed. A missing row or any difference throws the same "modified" error.
	int i = 1;
	loadLinesStatement.setObject(i++, deliveryYear	  );
	loadLinesStatement.setObject(i++, deliverySeries);
	loadLinesStatement.setObject(i++, deliveryNUMERO);
	loadLinesStatement.setObject(i++, lineNUMERO);

	ResultSet	  rset = loadLinesStatement.executeQuery();
	if (!rset.next ())
	     throw new SQLException("El albarán ha sido modificado.");

	if (valuesEqual(article,  rset.getObject("ARTICULO")) &&
	    valuesEqual(units  ,  rset.getObject("UNIDADES")) &&
	    valuesEqual(packages, rset.getObject("CAJAS"   )) )
	    return rset;
	throw new SQLException("El albarán ha sido modificado."); }

    private void deleteDelivery(Integer deliveryYear,  String  deliverySeries,
				Integer deliveryNUMERO) throws SQLException
	 {
	if (deleteDeliveryStatement == null)
	    deleteDeliveryStatement = prepareStatement2
		("DELETE FROM VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	int i = 1;
	deleteDeliveryStatement.setObject(i++, deliveryYear	   );
	deleteDeliveryStatement.setObject(i++, deliverySeries );
	deleteDeliveryStatement.setObject(i++, deliveryNUMERO );

	// Los errores al borrar la cabecera se ignoran.
	try {
	    if (deleteDeliveryStatement.executeUpdate()== 0)
			throw new SQLException(); }
	catch (SQLException exc) {}}

    private void deletePack(Integer deliveryYear,  String  deliverySeries,
			    Integer deliveryNUMERO) throws SQLException
	 {
	if (deletePackStatement == null)
	    deletePackStatement = prepareStatement2
		("DELETE FROM VENALBPACK WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	int i = 1;
	deletePackStatement.setObject(i++, deliveryYear	  );
	deletePackStatement.setObject(i++, deliverySeries );
	deletePackStatement.setObject(i++, deliveryNUMERO );

	deletePackStatement.executeUpdate(); }

    private void sortLines(XArray lines)
	 {
	// Sorts the line arrays in place by their first element, the line number, ascending.
	Collections.sort(lines, (o1, o2) ->
		 ( ((Integer) ((XArray) o1).get(0)).intValue() -
		   ((Integer) ((XArray) o2).get(0)).intValue() ));
	}

    @Override
    public void close() throws SQLException
	 {
	// Every field is set to null after closing, so the next run prepares the statements again and
	// recreates both helpers.
	closeResource (loadDeliveryStatement);
		       loadDeliveryStatement = null;
	closeResource(		loadLinesStatement);
		      loadLinesStatement  = null;
	closeResource(	 deleteDeliveryStatement);
	      deleteDeliveryStatement  = null;
	closeResource(	  deletePackStatement);
	      deletePackStatement  = null;
	closeResource(	    deliveryLocker  );
		      deliveryLocker  = null;
	closeResource(          lineWriter  );
		      lineWriter  = null; }
}
