/*
 * Report entry for offers: a record that already carries a format, copies and the valuation flag
 * prints at once, and any other record opens the print dialog prefilled with its year and number.
 * Output goes through an OfferPrintModel built on the connection.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

public class OfferReport extends ReportBase {

	private ManagementParams connection;
	private OfferPrintDialog dialog;

	public OfferReport(AppContext context, ManagementParams connection) {
		this(context, connection, true);
	}

	public OfferReport(AppContext context, ManagementParams connection, boolean withDialog) {
		super(context, "Ofertas de compra");
		this.connection = connection;
		initialize();
		if (withDialog)
			createDialog();
	}

	protected void createDialog() {
		dialog = new OfferPrintDialog(this);
	}

	@Override
	public void printRecord(FieldMap each) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// All three values must be positive to print directly; otherwise the dialog is created on
		// first need, covering instances built without one.
		if (each.getInt("FORMATO") > 0 && each.getInt("NUMCOPIAS") > 0 && each.getInt("VALORAR") > 0)
			super.printRecord(each);
		else {
			if (dialog == null)
				createDialog();
			dialog.applyRecord(each);
		}
	}

	@Override
	public ExportFormat createFormat() {
		return new OfferPrintModel(connection);
	}
}
