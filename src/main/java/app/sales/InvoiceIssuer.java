/*
 * Issues one invoice for a group of delivery notes at the current date and time, then reports its
 * key. run reads the PARIVA flags. insertInvoice takes a number for today from NumberSequencer and
 * then passes the notes to InvoiceGenerator. nextRow yields ANYO, SERIE, NUMERO and FECHA once.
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

public class InvoiceIssuer extends TypedConnection {
    private PreparedStatement	parIvaStatement;
    private NumberSequencer   	numberGenerator;
    private InvoiceGenerator     	invoiceRecorder;
    private boolean		done;

    private final SQLRow resultRow = newRowOf(rowType);

    private static final SQLRowType rowType = new SQLRowType();

    static { rowType.add("ANYO" , Types.INTEGER);
	     rowType.add("SERIE", Types.CHAR   );
	     rowType.add("NUMERO", Types.INTEGER);
	     rowType.add("FECHA" , Types.DATE   ); }

    @Override
    public void run(XArray args) throws SQLException
	 {
	// Two arguments: the delivery notes list and a flag that decides whether REGASIR is passed.
	// When the flag is false, null goes in its place; REGCOB is always passed.
	Iterator it = args.iterator();
	XArray   deliveryNotes = (XArray)   it.next();
	boolean     withRegister = (Boolean) it.next();
		     assert !it.hasNext();

	ResultSet rset = queryParIva();
	insertInvoice(deliveryNotes,
		      withRegister ? rset.getBoolean("REGASIR") : null,
				     rset.getBoolean("REGCOB")); }

    private ResultSet queryParIva() throws SQLException
	 {
	if (parIvaStatement == null)
	    parIvaStatement = prepareStatement2
		("SELECT REGASIR,REGCOB FROM PARIVA WHERE CODIGO=1");

	ResultSet rset = parIvaStatement.executeQuery();
	// Only the first row for CODIGO 1 is read.
	rset.next();
	return rset; }

    private void insertInvoice(XArray notes,
		 Boolean regAsiento, boolean regCobro) throws SQLException
	 {
	// The notes become the only batch, given in the second argument slot of createInvoice and
	// generateInvoice; DatedInvoiceIssuer uses the first slot.
	XArray  batches = new XArray(1);
	batches.add(notes);

	// Date and time are taken once, so the number lookup, the invoice and the reported FECHA all
	// use the same day.
	XDate today = new XDate();
	XTime   time = new XTime();

	final Integer invoiceNumber = generateNumber(today);
	if (invoiceRecorder == null)
	    (invoiceRecorder = new InvoiceGenerator()).copyFrom(this);
	invoiceRecorder.createInvoice   (null, batches);
	invoiceRecorder.generateInvoice (null, batches, invoiceNumber,
					 today, time,
					 null, regAsiento, regCobro);
	SQLRow struct = invoiceRecorder.nextRow();

	// ANYO, SERIE and NUMERO come from the row that invoiceRecorder.nextRow() returns.
	resultRow.set("ANYO"  , struct);
	resultRow.set("SERIE" , struct);
	resultRow.set("NUMERO", struct);
	resultRow.set("FECHA" , today );
	done = true; }

    private Integer generateNumber(XDate date) throws SQLException
	 {
	if (numberGenerator == null)
	    (numberGenerator = new NumberSequencer()).copyFrom(this);
	return numberGenerator.yearOf(date); }

    @Override
    public SQLRow nextRow()
	 {
	// The result is returned once per successful run, and null after that.
	boolean value = done;
		done = false;
		return value ? resultRow : null; }

    @Override
    public void close() throws SQLException
	 {
	closeResource(parIvaStatement  );
	      parIvaStatement  = null;
	closeResource(numberGenerator  );
	closeResource(invoiceRecorder    ); }
}
