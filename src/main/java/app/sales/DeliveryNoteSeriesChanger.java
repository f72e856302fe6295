/*
 * Moves one delivery note that has not been invoiced to another series and gives it the next free
 * number there. changeSeries checks the note and reads the new series for the note's client. It
 * then rewrites the payment terms and clears the lines' tax types when the note moves into an
 * exempt series. renumberDelivery then changes SERIE and NUMERO. The header updates select by the
 * old series, so they must run before the renumbering. nextRow yields the new NUMERO once per run.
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

// Sustituye una serie de albarán por otra.
// Actualiza todos los campos que dependen de la serie.
public class DeliveryNoteSeriesChanger
     extends TypedConnection {
    private PreparedStatement	seriesStatement;
    private PreparedStatement	deliveryStatement;
    private PreparedStatement updateHeaderStatement;
    private PreparedStatement clearTaxStatement;
    private PreparedStatement renumberStatement;
    private NextNumberFinder    numberFinder;
    private		  boolean changed;

    private final SQLRow resultRow = newRowOf(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static {
	rowType.add("NUMERO", Types.INTEGER);
		}

    @Override
    public void run(XArray args) throws SQLException
	 {
	Iterator it = args.iterator();
	Integer  year      = (Integer) it.next();
	String   series    = (String)  it.next();
	Integer  NUMERO    = (Integer) it.next();
	String   newSeries = (String)  it.next();
			     assert !it.hasNext();

    	// Moving a note to its own series is refused before anything is read or written.
    	if (series.equals(newSeries))
	    throw new SQLException("No se ha cambiado la serie.");

	changeSeries(   year, series, NUMERO, newSeries);
	renumberDelivery(year, series, NUMERO, newSeries); }

    private void changeSeries(Integer year, String  series,
			      Integer delivery, String newSeries)
		 throws SQLException
	 {
	// Comprobación
	ResultSet    deliveryNote = loadDelivery(year, series, delivery);
	// The new series is looked up for the client stored on the note.
	ResultSet        rset = loadSeries (newSeries, (Integer) deliveryNote.getObject("CLIENTE"));
	// Actualización
	updateHeader	 (year, series, delivery,  deliveryNote, rset);
	// Both variables hold EXENTO. Lines lose TIPOIVA only when the old series is not exempt and
	// the new one is; a move from an exempt series to a taxed one leaves the lines unchanged.
	boolean previousTax = deliveryNote.getBoolean("I.EXENTO");
	boolean newTax      = rset.getBoolean("S.EXENTO");
	if (!previousTax &&
		 newTax)
	    clearTaxes(year, series, delivery); }

    private ResultSet loadDelivery(Integer year, String series, Integer delivery)
		throws SQLException
	 {
	// Reads the note together with its series' cash flag and exemption. A non-null FACANYO means
	// the note already belongs to an invoice, and the change stops.
	if (deliveryStatement == null)
	    deliveryStatement = prepareStatement2
		("SELECT EXCLUSIVE CLIENTE,FACANYO,V.CONTADO,I.EXENTO," +
		 "FORMAPAGO,DTOCOM,DTOESP,DTOPPAG FROM VENALBARANES," +
				   "VENSERIES V,IVASREP I" +
		 " WHERE ANYO=? AND SERIE=? AND NUMERO=?" +
		   " AND SERIE=V.CODIGO AND V.IVASERIE=I.CODIGO");

	int i = 1;
	deliveryStatement.setObject(i++, year);
	deliveryStatement.setObject(i++, series);
	deliveryStatement.setObject(i++, delivery);

	ResultSet  rset = deliveryStatement.executeQuery();
	rset.next();
	if (rset.getObject("FACANYO") != null)
	    throw new SQLException("El albarán está facturado.");
	return rset; }

    private ResultSet loadSeries(String newSeries, Object client)
		throws SQLException
	 {
	// Same query shape as in DeliveryNoteInvoicer but without NOFACTURAR: the series flags plus
	// the outer-joined per-series terms of the client (G) and of its billing client (F).
	if (seriesStatement == null)
	    seriesStatement = prepareStatement2
		("SELECT CONTADO,S.EXENTO,F.FORMAPAGO,F.DTOCOM,F.DTOESP," +
		 "F.DTOPPAG,G.FORMAPAGO,G.DTOCOM,G.DTOESP,G.DTOPPAG" +
		 " FROM VENSERIES,IVASREP S,CLIENTES C,CLIVENSER G,CLIVENSER F" +
		 " WHERE CODIGO=? AND IVASERIE=S.CODIGO AND ?=C.CODIGO" +
		   " AND C.CODIGO*=G.CLIENTE     AND CODIGO*=G.VENSERIE" +
		   " AND C.CFACTURAR*=F.CLIENTE  AND CODIGO*=F.VENSERIE");

	int i = 1;
	seriesStatement.setObject(i++, newSeries);
	seriesStatement.setObject(i++, client);

	ResultSet  rset = seriesStatement.executeQuery();
				rset.next();
	return rset; }

    private void updateHeader(Integer year,   String  series, Integer NUMERO,
			      ResultSet deliveryNote, ResultSet rset)
		 throws SQLException
	 {
	if (updateHeaderStatement == null)
	    updateHeaderStatement = prepareStatement2
		("UPDATE VENALBARANES" +
		 " SET FORMAPAGO=?,DTOCOM=?,DTOESP=?,DTOPPAG=?" +
		 " WHERE ANYO=? AND SERIE=? AND NUMERO=?");

	// Starts from the note's current terms. The billing client's terms for the new series win over
	// the client's own. With neither, a move from a non-cash series to a cash series sets
	// FORMAPAGO 1 and zero discounts; any other move keeps the current terms. Example: old CONTADO
	// false, new CONTADO true and no CLIVENSER rows give FORMAPAGO 1.
	Object formaPago = deliveryNote.getObject("FORMAPAGO");
	Object dtoCom    = deliveryNote.getObject("DTOCOM"   );
	Object dtoEsp    = deliveryNote.getObject("DTOESP"   );
	Object dtoPpag   = deliveryNote.getObject("DTOPPAG"  );
	if (rset.getObject("F.FORMAPAGO") != null ||
	    rset.getObject("G.FORMAPAGO") != null)
	    {
	    String prefix =
			  (rset.getObject("F.FORMAPAGO") != null) ? "F." : "G.";
	    formaPago = rset.getObject(prefix + "FORMAPAGO");
	    dtoCom    = rset.getObject(prefix + "DTOCOM"   );
	    dtoEsp    = rset.getObject(prefix + "DTOESP"   );
	    dtoPpag   = rset.getObject(prefix + "DTOPPAG"  ); }
	else	{
		boolean cash = deliveryNote.getBoolean("V.CONTADO"),
		      asCash = rset.getBoolean("CONTADO");
		if (!cash && asCash)
		    { formaPago = Integer.valueOf(1);
		      BigDecimal zeroValue = Numbers.ZERO;
			dtoCom     =
			dtoEsp	   =
			dtoPpag	   = zeroValue;
		} }

	int i = 1;
	updateHeaderStatement.setObject(i++, formaPago);
	updateHeaderStatement.setObject(i++, dtoCom   );
	updateHeaderStatement.setObject(i++, dtoEsp   );
	updateHeaderStatement.setObject(i++, dtoPpag  );
	updateHeaderStatement.setObject(i++, year     );
	updateHeaderStatement.setObject(i++, series   );
	updateHeaderStatement.setObject(i++, NUMERO   );

	// If no row matches the old key, the change stops before the renumbering.
	if (updateHeaderStatement.executeUpdate() == 0)
	    throw new SQLException(); }

    private void clearTaxes(Integer year, String  series, Integer NUMERO)
		throws SQLException
	 {
	if (clearTaxStatement == null)
	    clearTaxStatement = prepareStatement2
		("UPDATE VENALBLIN SET TIPOIVA=NULL" +
		 " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	int i = 1;
	clearTaxStatement.setObject(i++, year  );
	clearTaxStatement.setObject(i++, series);
	clearTaxStatement.setObject(i++, NUMERO);

	clearTaxStatement.executeUpdate(); }

    /**
     * The first parameter holds the note's year. It serves both as the lookup year for the next
     * number and as ANYO in the WHERE clause.
     */
    private void renumberDelivery(Integer NUEVO,     String  series,
				  Integer NUMERO, String newSeries)
		 throws SQLException
	 {
	// Actualiza el albarán
	final Integer newNUMERO = nextNumber(NUEVO, newSeries);

	// The note keeps its year; only SERIE and NUMERO change, and NUMERO comes from the new series'
	// sequence.
	if (renumberStatement == null)
	    renumberStatement = prepareStatement2
		("UPDATE CASCADE VENALBARANES SET SERIE=?,NUMERO=?" +
		 " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
	int i = 1;
	renumberStatement.setObject(i++, newSeries);
	renumberStatement.setObject(i++, newNUMERO);
	renumberStatement.setObject(i++, NUEVO );
	renumberStatement.setObject(i++, series   );
	renumberStatement.setObject(i++, NUMERO   );

	if (renumberStatement.executeUpdate() == 0)
	    throw new SQLException();

	resultRow.set("NUMERO", newNUMERO);
		changed = true; }

    private Integer nextNumber(Integer year, String series)
		throws SQLException
	 {
	if (numberFinder == null)
	    (numberFinder = new NextNumberFinder()).copyFrom(this);

	// The lookup values are year then series, matching the first two of the ANYO,SERIE,NUMERO
	// columns given to the finder.
	XArray value = new XArray();
	   value.add(year  );
	   value.add(series);
	return numberFinder.nextNumber(true, "VENALBARANES",
					"ANYO,SERIE,NUMERO",
					       value); }

    @Override
    public SQLRow nextRow()
	 { boolean value = changed;
		   changed = false;
		   return value ? resultRow : null; }

    @Override
    public void close() throws SQLException
	 {
	closeResource(seriesStatement	);
	      seriesStatement	= null;
	closeResource(deliveryStatement	);
	      deliveryStatement	= null;
	closeResource(updateHeaderStatement	);
	      updateHeaderStatement	= null;
	closeResource(clearTaxStatement	);
	      clearTaxStatement	= null;
	closeResource(renumberStatement	);
	      renumberStatement	= null;
	closeResource(numberFinder	); }
}
