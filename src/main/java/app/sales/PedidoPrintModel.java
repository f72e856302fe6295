package app.sales;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.IntSparseSet;
import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * Export model of sales orders ("fichas de pedidos"). It holds what the order pages and the pages
 * under them share: the layout of the order's format, the header and line fields, the VAT rates
 * of the order, and which pages are blank backs and from which page on the copies begin.
 */
public class PedidoPrintModel extends ExportFormat {

	FieldMap headerFields = new FieldMap("CONTACTO", "REFERENCIA", "REPRESENTANTE", "TPORTES", "FORMAPAGO",
			"DTOCOM", "DTOESP", "DTOPPAG", "PORTES", "EMBALAJES");
	FieldMap lineFields = new FieldMap("TITULO", "SUREFERENCIA", "ARTICULO", "NOMBRE", "UBICACION", "ARTSERIE",
			"CAJAS", "UNICAJA", "UNIDADES", "MEDIDA", "PRECIO", "DESCUENTO", "NETO", "IMPORTE", "TIPOIVA");
	ManagementParams settings;
	OrderPrintLayout layout;
	// The order's VAT rates, by VAT type 1 to 4; a null rate is taken from the tax table.
	BigDecimal[] totals = new BigDecimal[4];
	boolean showTotals;
	boolean grouped;
	SmtpMailer dataSource;
	// Pages that only stand as the blank back of a duplex sheet.
	IntSparseSet rowFilter = new IntSparseSet();
	// The first page of the copies; none until the original is done.
	int breakRow = Integer.MAX_VALUE;

	public PedidoPrintModel() {
		this(null);
	}

	protected PedidoPrintModel(ManagementParams settings) {
		initFields();
		this.settings = settings;
	}

	@Override
	public PageSource createMainSource(Rectangle rectangle, XMap map) throws SQLException {
		return new OrderReport3(this, rectangle, map);
	}

	/**
	 * The order form under each page, in the colour of the original or of the copies; blank backs
	 * get none.
	 */
	@Override
	public PageSource createBackSource(Rectangle rectangle, XMap map) {
		return new PageSource(rectangle) {
			@Override
			public PageBox pageAt(int page) {
				if (rowFilter.contains(page))
					return null;
				PageBox box = layout.createDuplexPage();
				box.setColor(page < breakRow ? layout.colorOriginal : layout.colorCopy);
				box.add(layout.firstPage);
				return box;
			}
		};
	}

	@Override
	public SmtpMailer mailer() {
		return dataSource;
	}
}
