package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Purchase invoice printing: prints directly when format and copies are set, otherwise asks for
 * them.
 */
public class PurchaseInvoicePrint extends ReportBase
{
	protected ManagementParams service;
	private PrintOptionsDialog optionsDialog;

	public PurchaseInvoicePrint(AppContext appContext, ManagementParams userSession)
	{
		super(appContext, "Compras - Impresión de facturas");
		service = userSession;
		init();
		optionsDialog=new PrintOptionsDialog(this);
	}

	@Override
	public void print(FieldMap fields) throws EOFException,
						  FileNotFoundException,
						  InterruptedIOException,
						  UnsupportedEncodingException,
						  SocketException, SQLException {
		// Format or copies of zero opens the options dialog with the invoice key instead of
		// printing.
		if (fields.getInt("FORMATO") > 0 &&
			fields.getInt("NUMCOPIAS") > 0)
				super.print(fields);
		else
			optionsDialog.storeHeader(fields);
	}

	@Override
	public ExportFormat createReport()
	{ return new PurchaseInvoiceReport2(service); }

	@Override
	public String getFileName(FieldMap fm)
	{ return PurchaseInvoiceWindow.invoiceFileName(fm); }

}
