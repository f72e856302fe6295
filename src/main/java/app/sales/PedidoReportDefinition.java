package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.IntSparseSet;
import lib.util.XMap;

/**
 * Print format of purchase orders ("fichas de pedidos de compra"): the order pages
 * (PurchaseOrderPage) over the order form of the format (ProveedorCeldasFicha). It holds what
 * both share: the layout of the order's format, its header and line values, its VAT rates and
 * the pages made so far.
 */
public class PedidoReportDefinition extends ExportFormat {

	/** The blank backs of duplex sheets that the order pages hand out: no form goes under those. */
	static final class PageCounter {
		private final IntSparseSet backs = new IntSparseSet();

		void setPage(int page) { backs.add(page); }

		boolean isFinished(int page) { return backs.contains(page); }
	}

	ManagementParams session;
	OrderPrintBuilder currentLine;
	final FieldMap headerParams = new FieldMap();
	final FieldMap lineParams = new FieldMap("LINEA", "TITULO", "SUREFERENCIA", "ARTICULO", "NOMBRE", "ARTSERIE", "FSERVICIO",
			"CAJAS", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "IMPORTE", "TIPOIVA");
	// The order's VAT rates, by VAT type 1 to 4; a null rate is taken from the settings.
	final BigDecimal[] totals = new BigDecimal[4];
	boolean withNotes;
	boolean detailed;
	// The first page of the copies; none until the original is done.
	int maxLines = Integer.MAX_VALUE;
	final PageCounter buffer = new PageCounter();

	public PedidoReportDefinition() {
		setTitle("Fichas de pedidos de compra");
	}

	@Override
	PageSource createMainSource(Rectangle area, XMap map) throws SQLException {
		return new PurchaseOrderPage(this, area, map);
	}

	@Override
	PageSource createBackSource(Rectangle area, XMap map) {
		return new ProveedorCeldasFicha(this, area);
	}

	/** The extra columns that a subclass reads from the order lines, each with a leading comma. */
	String extraColumns() { return ""; }

	/** Lets a subclass add values of its extra columns to a line. */
	void onRow(FieldMap line, SQLQuery query) { }
}
