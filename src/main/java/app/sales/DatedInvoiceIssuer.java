/*
 * Issues one invoice for a single group of notes at a caller-given date and time, then reports the
 * invoice key. run reads the PARIVA flags; insertInvoice gets a number from NumberSequencer and
 * passes the notes to InvoiceGenerator. nextRow then yields one row with ANYO, SERIE, NUMERO and
 * FECHA. The prepared statement and both helpers are created on first use and share this
 * connection through copyFrom.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class DatedInvoiceIssuer extends TypedConnection {
    private PreparedStatement	  parIvaStatement;
    private NumberSequencer   	numberGenerator;
    private InvoiceGenerator     invoiceRecorder;
    private boolean		done;

    /**
     * One result row, reused across runs; done records whether nextRow should hand it out.
     */
    private final SQLRow resultRow = newRowOf(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static { rowType.add("ANYO" , Types.INTEGER);
	     rowType.add("SERIE", Types.CHAR   );
	     rowType.add("NUMERO", Types.INTEGER);
	     rowType.add("FECHA" , Types.DATE   ); }

    @Override
    public void run(XArray args) throws SQLException
	 {
	// The arguments come in a fixed order: notes list, date, time and detail flag. The date and
	// time go through XDate.get and XTime.get.
	Iterator it = args.iterator();
	XArray   notes = (XArray) it.next();
	XDate      date = XDate.get(it.next());
	XTime      time = XTime.get(it.next());
	boolean detailed = (Boolean) it.next();
			assert !it.hasNext();

	ResultSet rset = queryParIva();
	// REGASIR is passed only when detailed is true and is null otherwise; REGCOB is always passed.
	insertInvoice(notes, date, time,
		      detailed ? rset.getBoolean("REGASIR") : null,
				 rset.getBoolean("REGCOB")); }

    private ResultSet queryParIva() throws SQLException
	 {
	if (parIvaStatement == null)
	    parIvaStatement = prepareStatement2
		("SELECT REGASIR,REGCOB FROM PARIVA WHERE CODIGO=1");

	ResultSet rset = parIvaStatement.executeQuery();
	rset.next();
	return rset; }

    private void insertInvoice(XArray notes, XDate date, XTime time,
			       Boolean detailed, boolean register)
		 throws SQLException
	 {
	final Integer invoiceNumber = generateNumber(date);
	// The notes become the only batch of a one-element list, given in the first argument slot;
	// InvoiceIssuer uses the second slot instead.
	XArray  batches = new XArray(1);
	batches.add(notes);

	if (invoiceRecorder == null)
	    (invoiceRecorder = new InvoiceGenerator()).copyFrom(this);
	invoiceRecorder.createInvoice   (batches, null);
	invoiceRecorder.generateInvoice (batches, null,
					 invoiceNumber, date, time,
					 null, detailed, register);
	SQLRow struct = invoiceRecorder.nextRow();

	// ANYO, SERIE and NUMERO come from the row that invoiceRecorder.nextRow() returns, while FECHA
	// is the caller's date.
	resultRow.set("ANYO"  , struct);
	resultRow.set("SERIE" , struct);
	resultRow.set("NUMERO", struct);
	resultRow.set("FECHA" , date);
	done = true; }

    private Integer generateNumber(XDate date) throws SQLException
	 {
	if (numberGenerator == null)
	    (numberGenerator = new NumberSequencer()).copyFrom(this);
	return numberGenerator.yearOf(date); }

    @Override
    public SQLRow nextRow()
	 {
	// The row is returned once after a successful run and null on the next call, so a caller
	// reading until null sees exactly one row.
	boolean output = done;
		    done = false;
		    return output ? resultRow : null; }

    @Override
    public void close() throws SQLException
	 {
	closeResource(parIvaStatement  );
	      parIvaStatement  = null;
	closeResource(numberGenerator  );
	closeResource(invoiceRecorder    ); }
}
