/*
 * Builds a stock-by-expiry report in two passes. getRowType uses the first-pass row type when the
 * single parameter list is non-empty. In that pass setParameters reads the filters, and loadStock
 * fills the temporary table #CADUCIDADES with one unit total per article and serie. A later call
 * with an empty list runs a query over that table joined with article names, and nextRow streams
 * its rows.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ExpiryStockReport extends data.jdbc.PhasedReport {

	/*DOCS--------------------------------------------------------*
	 * PRIVATE FIELDS                                             *
	 *------------------------------------------------------------*/

	private PreparedStatement selectStatement;
	private PreparedStatement insertStatement;
	private SQLQuery resultQuery;
	private final SQLRow currentRow = new SQLRow(rowType);

	private static final SQLRowType rowType;

	static {
		rowType = new SQLRowType();
		rowType.add("ARTICULO", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("SERIE", Types.CHAR);
		rowType.add("CADUCIDAD", Types.DATE);
		rowType.add("UNIDADES", Types.DECIMAL);
	}

	@Override
	public SQLRowType getRowType(XArray params) {
		return ((XArray)params.get(0)).size() > 0 ? FIRST_PASS_ROW_TYPE : rowType;
	}

	@Override
	public void setParameters(XArray params) throws SQLException {
		assert params.size() == 1;
		final Iterator i = ((XArray)params.get(0)).iterator();
		close();
		// In the first pass the list must hold, in order, the expiry cutoff date, article code,
		// family code and store code; in the second pass it must be empty.
		if (isFirstPass()) {
			final XDate date = XDate.get(i.next());
			final String art = (String)i.next();
			final String fam = (String)i.next();
			final Integer alm = (Integer)i.next();
			loadStock(date, art, fam, alm);
		} else {
			assert !i.hasNext();
			runReport();
		}
	}

	/*DOCS--------------------------------------------------------*
	 * PRIVATE METHODS                                            *
	 *------------------------------------------------------------*/

	private void loadStock(XDate date, String art,
		String fam, Integer alm) throws SQLException {
		BigDecimal unidades;
		createTempTable();
		final ResultSet res =
			prepareStockQuery(date, art, fam, alm);
		int num = 1;
		String serie = null;
		BigDecimal total = Numbers.ZERO;
		XDate caducidad = null;
		// The query orders by article, serie and store, so rows of one article and serie are
		// adjacent. For example, rows (A1,S1,5), (A1,S1,3) and (A1,S2,2) insert A1/S1 with 8 and
		// then A1/S2 with 2. serie starts null, so the first row always opens a new group, and
		// art, the filter argument, is reused to hold the current article.
		while (res.next()) {
			final String articulo = res.getString("ARTICULO");
			final String s = res.getString("SERIE");
			unidades = res.getBigDecimal("STOCKUNI");
			progress(articulo, num);
			// Rows of the same article and serie are added up into one entry
			if (articulo.equals(art) && s.equals(serie)) {
				total = total.add(unidades);
				num++;
				continue;
			}
			if (serie != null) {
				insertExpiry(art, serie, caducidad, total);
			}
			art = articulo;
			serie = s;
			// The expiry date is taken from the first row of each group.
			caducidad = (XDate)res.getObject("S.CADUCIDAD");
			total = unidades;
			num = 1;
		}
		// Writes the last group, which the loop never writes; with no rows, nothing is inserted.
		if (serie != null) {
			insertExpiry(art, serie, caducidad, total);
		}
	}

	private void createTempTable() throws SQLException {
		try (final Statement st = createStatement()) {
			st.executeUpdate("CREATE TABLE #CADUCIDADES (" +
				"ARTICULO  CHAR(15) NOT NULL," +
				"SERIE     NCHAR(15) NOT NULL," +
				"CADUCIDAD DATE NOT NULL," +
				"UNIDADES  DECIMAL(3) NOT NULL," +
				"PRIMARY KEY (ARTICULO,SERIE,CADUCIDAD))");
		}
	}

	private void insertExpiry(String art, String cl,
		XDate caducidad, BigDecimal unidades) throws SQLException {
		// Prepared on the first insert and reused for every group until close releases it.
		if (insertStatement == null) {
			insertStatement = prepareInsert("#CADUCIDADES",
				"ARTICULO", "SERIE", "CADUCIDAD", "UNIDADES");
		}
		int num = 1;
		insertStatement.setObject(num++, art);
		insertStatement.setObject(num++, cl);
		insertStatement.setObject(num++, caducidad);
		insertStatement.setObject(num++, unidades);
		insertStatement.executeUpdate();
	}

	/**
	 * Obtener las unidades en stock por artículo y serie con fecha de caducidad.
	 * @param date Fecha límite de caducidad de las series.
	 * @param art código de artículo o null (todos).
	 * @param fam código de familia o null (todos).
	 * @param alm código de almacén o null (todos).
	 * @return Un ResultSet
	 */
	private ResultSet prepareStockQuery(XDate date,
		String art, String fam, Integer alm) throws SQLException {
		final StringBuilder buf = new StringBuilder();
		buf.append("SELECT ARTICULO,SERIE,S.CADUCIDAD,STOCKUNI,STOCKCAJ ");
		buf.append("FROM ARTSERALM,ARTSERIES S");
		if (fam != null) {
			buf.append(",ARTICULOS A");
		}
		buf.append(" WHERE ARTICULO=S.ARTICULO AND SERIE=S.SERIE");
		if (fam != null) {
			buf.append(" AND ARTICULO=A.CODIGO");
		}
		buf.append(" AND S.CADUCIDAD<>NULL");
		buf.append(" AND S.CADUCIDAD<='" + date + "'");
		if (alm != null) {
			buf.append(" AND ALMACEN=" + alm);
		}
		if (fam != null) {
			buf.append(" AND A.FAMILIA=?");
		}
		buf.append(" ORDER BY CEROUNI,ARTICULO,SERIE,ALMACEN");
		buf.append(" INDEX CEROUNI=FALSE");
		if (art != null) {
			buf.append(",ARTICULO=?");
		}
		selectStatement = prepare(buf.toString());
		// The family placeholder comes before the article one in the SQL text, so fam is bound
		// before art; date and store are written into the text rather than bound.
		int num = 1;
		if (fam != null) {
			selectStatement.setObject(num++, fam);
		}
		if (art != null) {
			selectStatement.setObject(num++, art);
		}
		return selectStatement.executeQuery();
	}

	private void runReport() {
		resultQuery = createQuery(
			"SELECT ARTICULO,A.NOMBRE,SERIE,CADUCIDAD,UNIDADES FROM " +
			"#CADUCIDADES,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY " +
			"ARTICULO,SERIE,CADUCIDAD");
		resultQuery.run();
	}

	@Override
	public SQLRow nextRow() {
		if (!resultQuery.hasNext()) {
			return null;
		}
		// Copies columns by position, so the SELECT order in runReport must match rowType:
		// article, name, serie, expiry, units. The same currentRow is returned on every call.
		for (int i = 1; i <= rowType.getColumnCount(); ++i) {
			currentRow.set(i, resultQuery.get(i));
		}
		resultQuery.next();
		return currentRow;
	}

	@Override
	public void close() throws SQLException {
		// Resetting to null lets the next pass prepare fresh statements.
		release(selectStatement);
		selectStatement = null;
		release(insertStatement);
		insertStatement = null;
		release(resultQuery);
		resultQuery = null;
	}

}

// End of class ExpiryStockReport
