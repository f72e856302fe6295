/*
 * Turns the label entries of a label form into printable label rows. execute reads whether the
 * form is specific, then runs one query that joins label entries with their article, series and
 * series type, filtered by form and ordered for the given warehouse. Each nextRow call copies the
 * current entry into a single shared output row. It adds a final price that includes the article's
 * sale canons, and takes stock figures from a purchase line or, failing that, from a manufacturing
 * entry. The helper statements are prepared on first use and reused for every row until close
 * releases them.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

public class LabelSource extends TypedConnection {

	/**
	 * Main cursor over label entries; every helper reads its current row, so nextRow moves it
	 * forward only after all of them have run.
	 */
	private SQLQuery labelQuery;
	private PreparedStatement forLabelStmt;
	/**
	 * Purchase, manufacturing and canon statements are prepared on first use and then only rebound
	 * per row.
	 */
	private PreparedStatement purchaseStmt;
	private PreparedStatement manufacturingStmt;
	private PreparedStatement canonStmt;

	@Override
	public void execute(XArray args) throws SQLException {
		Iterator param = args.iterator();
		Integer warehouse = (Integer) param.next();
		Integer labelFormCode = (Integer) param.next();
		assert !param.hasNext();
		// Releases everything from an earlier run, so the lazily prepared statements get created
		// again on this connection.
		close();
		boolean specific = readSpecificFlag(labelFormCode);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CODIGO,ARTICULO,SERIE,NUMERO,A.NOMBRE,");
		sb.append("A.PVENTAIVA,A.ETIQUETA,A.MEDIDA,A.UNICAJA,");
		sb.append("A.PVENTA1,A.PVENTA2,A.PVENTA3,A.PVENTA4,A.PVENTA5,");
		sb.append("S.PVENTAIVA,T.PRECIOSER,S.CADUCIDAD ");
		sb.append("FROM ARTICETIQ,ARTICULOS A,ARTSERIES S,ARTSERTIP T ");
		sb.append("WHERE ARTICULO=A.CODIGO ");
		// The *= conditions are outer joins, so entries whose article has no matching series row
		// still appear, with S columns null.
		sb.append("AND ARTICULO*=S.ARTICULO AND SERIE*=S.SERIE ");
		sb.append("AND A.SERTIP=T.CODIGO ");
		sb.append("AND (A.FORARTICETIQ=" + labelFormCode);
		// A non-specific form also takes articles that have no label form assigned.
		if (!specific) sb.append("OR A.FORARTICETIQ=NULL");
		// The INDEX clause selects rows for the given warehouse.
		sb.append(") ORDER BY ALMACEN,ARTICULO,SERIE INDEX ALMACEN=");
		sb.append(warehouse);
		labelQuery = newQuery(sb.toString());
		labelQuery.run();
	}

	private boolean readSpecificFlag(Integer labelFormCode) throws SQLException {
		String sql = "SELECT ESPECIFICO FROM FORARTICETIQ WHERE CODIGO=?";
		forLabelStmt = prepareStatement2(sql);
		forLabelStmt.setObject(1, labelFormCode);
		ResultSet rs = forLabelStmt.executeQuery();
		rs.next();
		return rs.getBoolean("ESPECIFICO");
	}

	/**
	 * Takes the first purchase line for the current label code. It returns false when there is
	 * none, so the caller can fall back to manufacturing.
	 */
	private boolean loadFromPurchases() throws SQLException {
		if (purchaseStmt==null) {
			String sql = "SELECT UNIDADES,CAJAS,FECHA FROM COMALBLIN "+
						  "ORDER BY ETIQUETA INDEX ETIQUETA=?";
			purchaseStmt = prepareStatement2(sql);
		}
		purchaseStmt.setObject(1, labelQuery.get("CODIGO"));
		ResultSet rs = purchaseStmt.executeQuery();
		boolean found = rs.next();
		if (found) applyStock(rs);
		return found;
	}

	private void loadFromManufacturing() throws SQLException {
		if (manufacturingStmt==null) {
			String sql = "SELECT UNIDADES,CAJAS,FECHA FROM FABRICENT "+
						  "ORDER BY ETIQUETA INDEX ETIQUETA=?";
			manufacturingStmt = prepareStatement2(sql);
		}
		manufacturingStmt.setObject(1, labelQuery.get("CODIGO"));
		ResultSet rs = manufacturingStmt.executeQuery();
		if (rs.next()) applyStock(rs);
		else {
			// outRow is reused, so these nulls stop a previous label's stock from carrying over
			// when neither source has data.
			outRow.set("UNIDADES", (BigDecimal) null);
			outRow.set("CAJAS", (BigDecimal) null);
			outRow.set("FECHA", (BigDecimal) null);
		}
	}

	private void applyStock(ResultSet rs) throws SQLException {
		BigDecimal units = rs.getBigDecimal("UNIDADES");
		BigDecimal unicaja = labelQuery.getBigDecimal("A.UNICAJA");
		Integer boxes = (Integer) rs.getObject("CAJAS");
		outRow.set("UNIDADES", units);
		outRow.set("CAJAS", StockLookup.boxCount(units, unicaja, boxes));
		// FECHA is copied straight from whichever purchase or manufacturing row was found.
		outRow.set("FECHA", rs);
	}

	private BigDecimal getArticlePrice() throws SQLException {
		// The series price is used only when the entry has a series and its series type marks
		// prices per series. Otherwise the article's price with tax is used.
		boolean hasSeries = labelQuery.get("SERIE")!=null;
		boolean seriesHavePrice = labelQuery.getBoolean("T.PRECIOSER");
		BigDecimal price = hasSeries && seriesHavePrice ?
				labelQuery.getBigDecimal("S.PVENTAIVA") :
				labelQuery.getBigDecimal("A.PVENTAIVA");
		return computeFinalPrice(labelQuery.getString("ARTICULO"), price);
	}

	/** Adds the sale canons of the article to the given price. */
	public BigDecimal computeFinalPrice(String articleCode, BigDecimal price)
		throws SQLException {
		// Each canon row links the article to a canon article C. Only canons flagged VENTA are
		// read.
		if (canonStmt==null) {
			String sql = "SELECT C.PVENTAIVA,C.ESCALAV,TIPO,FACTOR FROM CANONES,ARTICULOS C "+
						  "WHERE CANON=C.CODIGO AND VENTA ORDER BY ARTICULO,CANON INDEX ARTICULO=?";
			canonStmt = prepareStatement2(sql);
		}
		BigDecimal retval = price;
		canonStmt.setObject(1, articleCode);
		ResultSet rs = canonStmt.executeQuery();
		while(rs.next()) {
			int precision = rs.getInt("C.ESCALAV");
			String type = rs.getString("TIPO");
			BigDecimal amount = rs.getBigDecimal("FACTOR");
			BigDecimal n;
			if ("%".equals(type)) {
				// A percentage canon is applied to the base price, not to the running total. For
				// example, a price of 10.00 with FACTOR 4 and ESCALAV 2 adds 0.40.
				n = price.multiply(amount).divide(Numbers.HUNDRED, precision, RoundingMode.HALF_UP);
			} else if ("U".equals(type) || "A".equals(type)) {
				BigDecimal pcanon = rs.getBigDecimal("C.PVENTAIVA");
				// A per-unit canon is the canon article's price times FACTOR. For example, 0.05 ×
				// 3 at scale 3 adds 0.150. Any TIPO other than %, U or A stops with an
				// AssertionError.
				n = pcanon.multiply(amount).setScale(precision, RoundingMode.HALF_UP);
			} else throw new AssertionError();
			retval = retval.add(n);
		}
		// The sum is rounded half-up to 2 decimals only once, at the end.
		return retval.setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * One row object serves every nextRow call, so callers must read it before asking for the next
	 * row.
	 */
	private final SQLRow outRow = newRowOf(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("CODIGO", Types.INTEGER);
		ROW_TYPE.add("ARTICULO", Types.CHAR);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("SERIE", Types.CHAR);
		ROW_TYPE.add("PRECIO", Types.DECIMAL);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
		ROW_TYPE.add("CAJAS", Types.INTEGER);
		ROW_TYPE.add("UNIDADES", Types.DECIMAL);
		ROW_TYPE.add("MEDIDA", Types.CHAR);
		ROW_TYPE.add("FECHA", Types.DATE);
		ROW_TYPE.add("OBSERV", Types.CHAR);
		ROW_TYPE.add("PVENTA1", Types.DECIMAL);
		ROW_TYPE.add("PVENTA2", Types.DECIMAL);
		ROW_TYPE.add("PVENTA3", Types.DECIMAL);
		ROW_TYPE.add("PVENTA4", Types.DECIMAL);
		ROW_TYPE.add("PVENTA5", Types.DECIMAL);
		ROW_TYPE.add("PVENTAIVA", Types.DECIMAL);
		ROW_TYPE.add("CADUCIDAD", Types.DATE);
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// Returns null when the entries are exhausted, which marks the end of the data.
		if (!labelQuery.hasNext()) return null;
		outRow.set("CODIGO", labelQuery);
		outRow.set("ARTICULO", labelQuery);
		outRow.set("NOMBRE", labelQuery, "A.NOMBRE");
		outRow.set("SERIE", labelQuery);
		outRow.set("PRECIO", getArticlePrice());
		outRow.set("NUMERO", labelQuery);
		outRow.set("MEDIDA", labelQuery, "A.MEDIDA");
		outRow.set("CADUCIDAD", labelQuery, "S.CADUCIDAD");
		outRow.set("OBSERV", labelQuery, "A.ETIQUETA");
		// Sale prices are rounded half-up to 2 decimals for printing.
		outRow.set("PVENTA1", labelQuery.getBigDecimal("A.PVENTA1").setScale(2, RoundingMode.HALF_UP));
		outRow.set("PVENTA2", labelQuery.getBigDecimal("A.PVENTA2").setScale(2, RoundingMode.HALF_UP));
		outRow.set("PVENTA3", labelQuery.getBigDecimal("A.PVENTA3").setScale(2, RoundingMode.HALF_UP));
		outRow.set("PVENTA4", labelQuery.getBigDecimal("A.PVENTA4").setScale(2, RoundingMode.HALF_UP));
		outRow.set("PVENTA5", labelQuery.getBigDecimal("A.PVENTA5").setScale(2, RoundingMode.HALF_UP));
		outRow.set("PVENTAIVA", labelQuery.getBigDecimal("A.PVENTAIVA").setScale(2, RoundingMode.HALF_UP));
		// Stock data comes from purchases, or failing that from manufacturing
		if (!loadFromPurchases()) loadFromManufacturing();
		labelQuery.next();
		return outRow;
	}

	/**
	 * The result is the stock quantity times n divided by cantidad, truncated. With U, price acts
	 * as the quantity: 7 × 3 / 2 = 10.5 gives 10. With C, cajas is used and must not be null. A
	 * zero n or cantidad returns 0 before any division.
	 */
	public static int computeUnitCount(int n, int cantidad, String medidaCaja, BigDecimal price, Integer cajas) {
		if (n==0 || cantidad==0) return 0;
		assert medidaCaja.equals("U") || medidaCaja.equals("C");
		BigDecimal stock = medidaCaja.charAt(0)=='U' ? price : BigDecimal.valueOf(cajas.intValue());
		return stock.multiply(BigDecimal.valueOf(n)).divide(BigDecimal.valueOf(cantidad), 0, RoundingMode.DOWN).intValue();
	}

	@Override
	public void close() throws SQLException {
		// Each reference is set to null, so the next use prepares a fresh statement.
		closeResource(labelQuery);
		labelQuery = null;
		closeResource(forLabelStmt);
		forLabelStmt = null;
		closeResource(purchaseStmt);
		purchaseStmt = null;
		closeResource(manufacturingStmt);
		manufacturingStmt = null;
		closeResource(canonStmt);
		canonStmt = null;
	}

}
