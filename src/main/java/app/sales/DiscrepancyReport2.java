/*
 * Builds a two-pass report of purchase order lines whose served units differ from the ordered
 * units. When isFirstPass reports true, run reads five filter values and fills #TEMP: it walks an
 * order query over COMPEDIDOS and, for each order, a line query over COMPEDLIN. Otherwise run
 * opens a query that joins #TEMP to supplier and article names. nextRow walks that query and
 * yields a header row for each supplier, followed by one row per order line. The queries and the
 * insert statement live in shared fields, and close releases all of them.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.RowSource;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class DiscrepancyReport2 extends RowSource
{
	@Override
	public SQLRowType getRowType(XArray names)
	{
		// Only a request whose first name list is empty gets the report columns; any other request
		// gets EMPTY_ROW_TYPE.
		if (((XArray) names.get(0)).isEmpty())
		{
			return rowType;
		}

		else
		{
			return EMPTY_ROW_TYPE;
		}
	}

	@Override
	public void run(XArray selectedValues) throws SQLException
	{
		assert selectedValues.size() == 1;
		XArray values = (XArray) selectedValues.get(0);

		Iterator<Object> valuesIt = values.iterator();

		// Releases whatever an earlier call left in the query and statement fields before this
		// pass assigns new ones.
		close();

		if (isFirstPass())
		{
			// First-pass values come in this fixed order: series, supplier, start date, end date,
			// served filter. A null series or supplier drops that filter.
			String serie = (String) valuesIt.next();
			Integer proveedor = (Integer) valuesIt.next();

			XDate fechaDesde = XDate.get(valuesIt.next());
			XDate fechaHasta = XDate.get(valuesIt.next());

			String servidos = (String) valuesIt.next();

			assert !valuesIt.hasNext();

			loadOrders(serie, proveedor, fechaDesde, fechaHasta, servidos);
		}

		else
		{
			// The second pass takes no values; it reads back what the first pass stored in #TEMP.
			assert !valuesIt.hasNext();

			buildReportQuery();
		}
	}

	private void loadOrders(String serie, Integer proveedor, XDate fechaDesde,
			XDate fechaHasta, String servidos) throws SQLException
	{
		// Counts inserted lines for the progress message, starting at 1.
		int progress = 1;

		// The table must exist before prepareInsert can target it, and both queries must be built
		// before the loop runs them.
		createTempTable();

		buildOrderQuery(serie, proveedor, fechaDesde, fechaHasta);
		buildLineQuery(servidos);

		orderQuery.run();

		while (orderQuery.hasNext())
		{
			Integer pedAnyo = orderQuery.getInteger("ANYO");
			String pedSerie = orderQuery.getString("SERIE");
			Integer pedNumero = orderQuery.getInteger("NUMERO");

			// Positions 1 to 4 hold the order key and stay bound while all of its lines are
			// inserted; param ends at 5, where each line's columns start.
			int param = 1;

			tempStatement.setObject(param++, orderQuery.get("PROVEEDOR"));
			tempStatement.setObject(param++, pedAnyo);
			tempStatement.setObject(param++, pedSerie);
			tempStatement.setObject(param++, pedNumero);

			int lineQueryParam = 1;

			// Fills the line query's three INDEX placeholders with this order's key, so each run
			// returns only that order's lines.
			lineQuery.set(lineQueryParam++, pedAnyo);
			lineQuery.set(lineQueryParam++, pedSerie);
			lineQuery.set(lineQueryParam++, pedNumero);

			lineQuery.run();

			while (lineQuery.hasNext())
			{
				// Restarting from param for every line overwrites positions 5 to 8 and leaves the
				// order columns as they are.
				int lineParam = param;

				tempStatement.setObject(lineParam++, lineQuery.get("LINEA"));
				tempStatement.setObject(lineParam++, lineQuery.get("ARTICULO"));
				tempStatement.setObject(lineParam++, lineQuery.get("UNIDADES"));
				tempStatement.setObject(lineParam++, lineQuery.get("UNISERVIDO"));

				// One row per line; a repeated supplier, article, order and line violates the
				// primary key, and the insert throws SQLException.
				tempStatement.executeUpdate();
				showProgress("Buscando desfases", progress++);

				lineQuery.next();
			}

			orderQuery.next();
		}
	}

	private void createTempTable() throws SQLException
	{
		try (Statement statement = createStatement2())
		{
			statement
					.executeUpdate("CREATE TABLE #TEMP ("
							+ "PROVEEDOR  INTEGER    NOT NULL,"
							+ "PEDANYO    INTEGER    NOT NULL,"
							+ "PEDSERIE   CHAR(2)    NOT NULL,"
							+ "PEDNUMERO  INTEGER    NOT NULL,"
							+ "PEDLINEA   INTEGER    NOT NULL,"
							+ "ARTICULO   CHAR(15)   NOT NULL,"
							+ "UNIDADES   DECIMAL(3) NOT NULL,"
							+ "UNISERVIDO DECIMAL(3) NOT NULL,"
							+ "PRIMARY KEY (PROVEEDOR,ARTICULO,"
							+ "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA))");
		}

		// The column order must match the setObject positions in loadOrders: four order columns,
		// then line, article, units and served units.
		tempStatement = prepareInsert("#TEMP", "PROVEEDOR", "PEDANYO", "PEDSERIE",
				"PEDNUMERO", "PEDLINEA", "ARTICULO", "UNIDADES", "UNISERVIDO");
	}

	private void buildOrderQuery(String serie, Integer proveedor,
			XDate fechaDesde, XDate fechaHasta)
	{
		StringBuilder orderQueryText = new StringBuilder();
		boolean indexStarted = false;

		orderQueryText.append("SELECT ANYO,SERIE,NUMERO,PROVEEDOR ");
		orderQueryText.append("FROM COMPEDIDOS ");

		// Only the series is a bound parameter (position 1); the supplier and the dates are
		// written into the text.
		if (serie != null)
		{
			orderQueryText.append("WHERE SERIE=? ");
		}

		orderQueryText
				.append("ORDER BY PROVEEDOR,FPEDIDO,ANYO,SERIE,NUMERO ");

		if (proveedor != null)
		{
			orderQueryText.append("INDEX PROVEEDOR=" + proveedor);
			indexStarted = true;
		}

		// Example: no supplier with both dates set gives INDEX FPEDIDO>'from',FPEDIDO<'to', with
		// indexStarted supplying the comma.
		if (fechaDesde != null)
		{
			orderQueryText.append(indexStarted ? "," : "INDEX ");
			// An INDEX range includes its bounds, so orders on the boundary dates are kept.
			orderQueryText.append("FPEDIDO>'" + fechaDesde + "'");
			indexStarted = true;
		}

		if (fechaHasta != null)
		{
			orderQueryText.append(indexStarted ? "," : "INDEX ");
			orderQueryText.append("FPEDIDO<'" + fechaHasta + "'");
		}

		orderQuery = newQuery(orderQueryText.toString());

		if (serie != null)
		{
			orderQuery.set(1, serie);
		}
	}

	private void buildLineQuery(String servidos)
	{
		StringBuilder orderLinesQueryText = new StringBuilder();

		orderLinesQueryText.append("SELECT "
				+ "LINEA,ARTICULO,UNIDADES,UNISERVIDO ");
		orderLinesQueryText.append("FROM COMPEDLIN WHERE UNISERVIDO");

		// The operator between UNISERVIDO and UNIDADES selects the lines: null keeps any mismatch,
		// F keeps lines served short, and S keeps lines served over. Any other value raises
		// AssertionError.
		if (servidos == null)
		{
			orderLinesQueryText.append("<>");
		}

		else if ("F".equals(servidos))
		{
			orderLinesQueryText.append("<");
		}

		else if ("S".equals(servidos))
		{
			orderLinesQueryText.append(">");
		}

		else
		{
			throw new AssertionError();
		}

		orderLinesQueryText.append("UNIDADES ");
		orderLinesQueryText.append("ORDER BY ANYO,SERIE,NUMERO,"
				+ "SERVIDO,ARTICULO,LINEA ");
		orderLinesQueryText.append("INDEX ANYO=?,SERIE=?,NUMERO=?," +
				"SERVIDO=TRUE,ARTICULO>''");

		lineQuery = newQuery(orderLinesQueryText.toString());
	}

	private void buildReportQuery()
	{
		// The joins drop temp rows that have no contact of type P or no matching article; sorting
		// by supplier first keeps each supplier's lines together for nextRow.
		reportQuery = newQuery("SELECT "
				+ "PROVEEDOR,P.NOMBREF,ARTICULO,A.NOMBRE,"
				+ "PEDANYO,PEDSERIE,PEDNUMERO,UNIDADES,UNISERVIDO "
				+ "FROM #TEMP,CONTACTOS P,ARTICULOS A "
				+ "WHERE 'P'=P.TIPO "
				+ "AND PROVEEDOR=P.CODIGO "
				+ "AND ARTICULO=A.CODIGO "
				+ "ORDER BY PROVEEDOR,ARTICULO,"
				+ "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA");

		reportQuery.run();
	}

	@Override
	public SQLRow nextRow()
	{
		if (!reportQuery.hasNext())
		{
			return null;
		}

		// Comparing against lastProveedor unboxes it, so the null test must come first in the
		// condition below.
		int thisProveedor = reportQuery.getInt("PROVEEDOR");

		// A new supplier first yields a header row without advancing the query;
		// the following calls yield its order lines.
		if (lastProveedor == null || lastProveedor != thisProveedor)
		{
			lastProveedor = thisProveedor;

			// Clears the values left by the previous line row, so the header carries only the
			// supplier code and name.
			currentRow.setNulls();
			currentRow.set("PROVEEDOR", thisProveedor);
			currentRow.set("NOMBRE", reportQuery, "P.NOMBREF");
		}

		else
		{
			// The order key is joined with dots: year 24, series AB, number 15 gives 24.AB.15.
			String thisPedido =
					reportQuery.get("PEDANYO") + "." + reportQuery.get("PEDSERIE")
							+ "." + reportQuery.get("PEDNUMERO");

			currentRow.setNull("PROVEEDOR");
			currentRow.set("ARTICULO", reportQuery);
			currentRow.set("NOMBRE", reportQuery, "A.NOMBRE");
			currentRow.set("PEDIDO", thisPedido);
			currentRow.set("UNIDADES", reportQuery);
			currentRow.set("UNISERVIDO", reportQuery);

			// Only line rows advance the query, so the row that triggered a header is read again
			// as that supplier's first line.
			reportQuery.next();
		}

		// The same SQLRow object is returned on every call and is overwritten by the next one.
		return currentRow;
	}

	@Override
	public void close() throws SQLException
	{
		closeResource(orderQuery);
		orderQuery = null;
		closeResource(lineQuery);
		lineQuery = null;
		closeResource(reportQuery);
		reportQuery = null;
		closeResource(tempStatement);
		tempStatement = null;
	}

	/**
	 * orderQuery and lineQuery are set only during the first pass, and reportQuery only during the
	 * second.
	 */
	private SQLQuery orderQuery;
	private SQLQuery lineQuery;
	private SQLQuery reportQuery;
	private PreparedStatement tempStatement;
	private Integer lastProveedor;
	private final SQLRow currentRow = new SQLRow(rowType);
	/**
	 * Header rows use PROVEEDOR and NOMBRE for the supplier; line rows leave PROVEEDOR null and
	 * use NOMBRE for the article name.
	 */
	private static final SQLRowType rowType;
	static
	{
		rowType = new SQLRowType();
		rowType.add("PROVEEDOR", Types.INTEGER);
		rowType.add("ARTICULO", Types.CHAR);
		rowType.add("NOMBRE", Types.CHAR);
		rowType.add("PEDIDO", Types.CHAR);
		rowType.add("UNIDADES", Types.DECIMAL);
		rowType.add("UNISERVIDO", Types.DECIMAL);
	}
}
