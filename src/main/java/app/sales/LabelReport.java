/*
 * Drives article label printing. createLayout reads the chosen format's row from FORARTICETIQ into
 * a FieldMap and converts its page size and margins to layout units for a LabelPageLayout.
 * createSection here returns null, since LabelPageLayout supplies the label sections. The report
 * also keeps the set of codes printed so far: the renderer and the CSV export add to it, and the
 * setup dialog reads and clears it. Each access to that set locks it.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Set;
import java.util.TreeSet;

import lib.util.XArray;

public class LabelReport extends ReportBase {
	/**
	 * Holds the session currency symbol, which is shown after label prices.
	 */
	String				printerName;
	/**
	 * Because it is a TreeSet, each code is kept once in sorted order, and the stored codes must
	 * be mutually comparable.
	 */
	private final Set	printedCodes		= new TreeSet();

	static final FontStyle		nameFont	= FontStyle.LABEL_NAME;
	static final FontStyle		codeFont	= FontStyle.LABEL_CODE;
	static final FontStyle		priceFont	= FontStyle.LABEL_PRICE;
	/**
	 * Detail lines use the same font as the codes.
	 */
	static final FontStyle		articleFont	= FontStyle.LABEL_CODE;

	public LabelReport(AppContext context, Session session) {
		super(context, "Impresión de etiquetas de artículos");
		printerName = session.getCurrencySymbol();
		new LabelSetupDialog(this);
	}

	@Override
	public PageSource createSection(Rectangle rect, Connection sch, FieldMap params) {
		return null;
	}

	@Override
	public BaseDocument2 createLayout(FieldMap params)
	throws ValidationException, EOFException, FileNotFoundException,
	InterruptedIOException, UnsupportedEncodingException, SocketException {
		FieldMap page = new FieldMap();
		// The query runs inside execute, and checked exceptions leave the lambda unchanged through
		// rethrow.
		execute(() -> {
			try {
				try(PreparedStatement stmt = getContext().getConnection().prepareStatement("SELECT * FROM FORARTICETIQ WHERE CODIGO=?")) {
					stmt.setObject(1, params.get("FORMATO"));
					ResultSet result = stmt.executeQuery();
					// Only the first matching format row is read.
					result.next();
					ResultSetMetaData meta = result.getMetaData();
					int ncols = meta.getColumnCount();
					// Columns are declared first and then filled by position, so the FieldMap keys
					// are the table's column names.
					for(int i = 1; i <= ncols; i++) {
						page.addColumn(meta.getColumnName(i));
					}
					for(int i = 1; i <= ncols; i++) {
						page.setValue(i, result.getObject(i));
					}
				}
			} catch(Throwable e) {
				throw rethrow(e);
			}
		});
		// Page size and margins pass through Fonts.toUnits. The Insets arguments are in the order
		// top, left, bottom, right.
		Dimension size = new Dimension(Fonts.toUnits(page.getInt("PAGANCHURA")), Fonts.toUnits(page.getInt("PAGALTURA")));
		Insets margin = new Insets(Fonts.toUnits(page.getInt("PAGMARSUP")), Fonts.toUnits(page.getInt("PAGMARIZQ")), Fonts.toUnits(page.getInt("PAGMARINF")), Fonts.toUnits(page.getInt("PAGMARDER")));
		return new LabelPageLayout(this, params, size, margin, page);
	}

	void storePrinted(Object code) {
		synchronized(printedCodes) {
			printedCodes.add(code);
		}
	}

	final boolean hasPending() {
		synchronized(printedCodes) {
			return !printedCodes.isEmpty();
		}
	}

	final XArray pendingCodes() {
		synchronized(printedCodes) {
			return new XArray(printedCodes);
		}
	}

	final void clearPending() {
		synchronized(printedCodes) {
			printedCodes.clear();
		}
	}

	// Relanza la excepción sin necesidad de declararla.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast lets a checked exception be thrown without being declared. The
		// RuntimeException return type only lets callers write "throw rethrow(e)".
		throw (T)thrown;
	}
}
