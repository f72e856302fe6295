/*
 * Export format for offers: it holds the field lists, the style and page state shared with its
 * page sources. It hands out an OfferPrinter for the front and an OfferContinuationPage for the
 * back, and takes its mailer from the session services.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.SQLException;

import lib.util.IntSparseSet;
import lib.util.SmtpMailer;
import lib.util.XMap;

public class OfferPrintModel extends ExportFormat {

	FieldMap contactFields = new FieldMap("CONTACTO", "REFERENCIA", "TPORTES", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG");
	FieldMap lineFields = new FieldMap("TITULO", "LINEA", "SUREFERENCIA", "NOMBRE", "ARTICULO", "CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE", "TIPOIVA");
	ManagementParams session;
	boolean showSummary;
	boolean showFooter;
	OfferReport2 style;
	/**
	 * Page index from which the continuation page colours as copy; at Integer.MAX_VALUE every page
	 * counts as original.
	 */
	int pageLimit = Integer.MAX_VALUE;
	/**
	 * Page indexes that OfferContinuationPage leaves without a back.
	 */
	IntSparseSet pageCounter = new IntSparseSet();

	public OfferPrintModel() {
		this(null);
	}

	protected OfferPrintModel(ManagementParams session) {
		initFields();
		this.session = session;
	}

	@Override
	public PageSource createMainSource(Rectangle rectangle, XMap map) throws SQLException {
		return new OfferPrinter(this, rectangle, map);
	}

	@Override
	public PageSource createBackSource(Rectangle rectangle, XMap map) {
		return new OfferContinuationPage(this, rectangle);
	}

	@Override
	public SmtpMailer mailer() {
		return session.services().smtpMailer();
	}
}
