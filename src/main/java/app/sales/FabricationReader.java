/*
 * Lists manufacturing orders from FABRICACION together with their entry (FABRICENT) and exit
 * (FABRICSAL) article lines, merging lines per article key and pricing them. run unpacks a
 * fixed-order parameter array, executes the order query, and prepares two line statements that are
 * re-executed for each order. nextRow moves the order cursor one order at a time; loadRows runs
 * both line statements, accumulates lines into two sorted maps, and queues a header row followed
 * by the entry and exit rows. In grouped mode the maps are not cleared between orders and no
 * header is queued, so per-article totals over all orders come out only after the last order.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

public class FabricationReader extends TypedConnection {
	private PreparedStatement fabricationStmt;
	private PreparedStatement entryStmt;
	private PreparedStatement exitStmt;
	private ResultSet resultSet;
	private ArticleTypeFilter typeFilter;
	private boolean entryFilterOn;
	private boolean exitFilterOn;
	private XArray entryFilter;
	private XArray exitFilter;
	private boolean grouped;
	private boolean includeEntries;
	private boolean includeExits;
	private boolean detailed;
	private boolean withLocation;
	/**
	 * True when any entry restriction is set; an order with such a filter but no matching entry
	 * lines is then skipped.
	 */
	private boolean entryFiltered;
	private boolean exitFiltered;
	/**
	 * Line rows keyed by rowKey, sorted by key so entry rows come out in article order.
	 */
	private TreeMap entryRows;
	private TreeMap exitRows;
	/**
	 * Queue of finished rows that nextRow hands out before reading another order.
	 */
	private LinkedList pendingRows;
	/**
	 * Family, from-item and to-item; collect binds the non-null ones around the three order-key
	 * placeholders.
	 */
	private String[] entryParams;
	private String[] exitParams;
	/**
	 * Shared by every instance and set once in the static block.
	 */
	private static final SQLRowType ROW_TYPE;

	public FabricationReader() {
		entryRows = new TreeMap();
		exitRows = new TreeMap();
		pendingRows = new LinkedList();
		// All output rows, headers and lines alike, use the same static row type.
		setRowType(ROW_TYPE);
	}

	@Override   
	public void run(XArray array) throws SQLException {
		assert array.size() == 1;
		// Reads 29 positional values; the order of these next() calls must match the caller's
		// array layout, and the assert checks that nothing is left over.
		Iterator iterator = (XArray.class.cast(array.get(0))).iterator();
		Integer anyo = Integer.class.cast(iterator.next());
		String serie = String.class.cast(iterator.next());
		Integer numberFrom = Integer.class.cast(iterator.next());
		Integer numberTo = Integer.class.cast(iterator.next());
		XDate dateFrom = XDate.get(iterator.next());
		XDate dateTo = XDate.get(iterator.next());
		XDate expiryFrom = XDate.get(iterator.next());
		XDate expiryTo = XDate.get(iterator.next());
		boolean includeStatus0 = Boolean.class.cast(iterator.next()).booleanValue();
		boolean includeStatus1 = Boolean.class.cast(iterator.next()).booleanValue();
		boolean includeStatus2 = Boolean.class.cast(iterator.next()).booleanValue();
		// A single order given by year, series and equal numbers is listed whatever its dates or
		// status.
		if (anyo != null && serie != null && numberFrom != null && numberFrom.equals(numberTo)) {
			expiryTo = null;
			expiryFrom = null;
			dateTo = null;
			dateFrom = null;
			includeStatus2 = true;
			includeStatus1 = true;
			includeStatus0 = true;
		}
		includeEntries = Boolean.class.cast(iterator.next()).booleanValue();
		includeExits = Boolean.class.cast(iterator.next()).booleanValue();
		detailed = Boolean.class.cast(iterator.next()).booleanValue();
		withLocation = Boolean.class.cast(iterator.next()).booleanValue();
		grouped = Boolean.class.cast(iterator.next()).booleanValue();
		// Grouped mode forces non-detailed keys, so lines for the same article merge across every
		// order.
		if (grouped)
			detailed = false;
		String fromItem = String.class.cast(iterator.next());
		String toItem = String.class.cast(iterator.next());
		String family = String.class.cast(iterator.next());
		Integer warehouse = Integer.class.cast(iterator.next());
		String costMode = String.class.cast(iterator.next());
		String exitFromItem = String.class.cast(iterator.next());
		String exitToItem = String.class.cast(iterator.next());
		String exitFamily = String.class.cast(iterator.next());
		Integer exitWarehouse = Integer.class.cast(iterator.next());
		entryFilterOn = Boolean.class.cast(iterator.next()).booleanValue();
		entryFilter = XArray.class.cast(iterator.next());
		exitFilterOn = Boolean.class.cast(iterator.next()).booleanValue();
		exitFilter = XArray.class.cast(iterator.next());
		assert !iterator.hasNext();
		// close runs after the parameters are read and before new statements are built; it also
		// empties the row maps.
		close();
		buildFabricationQuery(anyo, serie, numberFrom, numberTo, dateFrom, dateTo, expiryFrom, expiryTo, includeStatus0, includeStatus1, includeStatus2);
		prepareEntries(fromItem, toItem, family, warehouse, costMode);
		prepareExits(exitFromItem, exitToItem, exitFamily, exitWarehouse);
	}

	private void buildFabricationQuery(Integer anyo, String serie, Integer numberFrom, Integer numberTo, XDate dateFrom, XDate dateTo, XDate expiryFrom,
			XDate expiryTo, boolean includeStatus0, boolean includeStatus1, boolean includeStatus2) throws SQLException {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ANYO,SERIE,NUMERO,");
		builder.append("FECHA,SITUACION,FECHAFIN,OBSERV ");
		builder.append("FROM FABRICACION ");
		ArrayList list = new ArrayList();
		ArrayList params = new ArrayList();
		// With a year, date bounds go into WHERE in getDMY form. Series goes into WHERE only when
		// there are no dates, and the year branch below also adds it to the index. Without a year,
		// series goes into WHERE only when dates are given, because then the index is on FECHA.
		if (anyo != null) {
			if (dateFrom != null)
				list.add("FECHA>='" + dateFrom.getDMY() + "'");
			if (dateTo != null)
				list.add("FECHA<='" + dateTo.getDMY() + "'");
			if (serie != null && dateFrom == null && dateTo == null) {
				list.add("SERIE=?");
				params.add(serie);
			}
		} else if (serie != null && (dateFrom != null || dateTo != null)) {
			list.add("SERIE=?");
			params.add(serie);
		}
		// Each excluded status adds one SITUACION<> condition.
		if (!includeStatus0)
			list.add("SITUACION<>'0'");
		if (!includeStatus1)
			list.add("SITUACION<>'1'");
		if (!includeStatus2)
			list.add("SITUACION<>'2'");
		// Orders with a null FECHAFIN pass both expiry bounds.
		if (expiryFrom != null)
			list.add("(FECHAFIN=NULL OR FECHAFIN>='" + expiryFrom + "')");
		if (expiryTo != null)
			list.add("(FECHAFIN=NULL OR FECHAFIN<='" + expiryTo + "')");
		if (list.size() > 0) {
			builder.append("WHERE " + (String)list.get(0) + " ");
			for (int i = 1; i < list.size(); i++)
				builder.append("AND " + (String)list.get(i) + " ");

		}
		// params receives series values in the same order as their placeholders, WHERE before
		// ORDER BY.
		if (anyo != null) {
			// In the INDEX clause the number bounds are included. For example, NUMERO>5,NUMERO<9
			// yields orders 5 to 9.
			builder.append((new StringBuilder("ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=")).append(anyo).toString());
			if (serie != null) {
				builder.append(",SERIE=?");
				params.add(serie);
				if (numberFrom != null)
					builder.append(",NUMERO>" + numberFrom);
				if (numberTo != null)
					builder.append(",NUMERO<" + numberTo);
			}
		} else
		if (dateFrom == null && dateTo == null) {
			if (serie != null) {
				builder.append("ORDER BY ANYO,SERIE,NUMERO INDEX SERIE=?");
				params.add(serie);
			} else
				builder.append("ORDER BY ANYO,SERIE,NUMERO");
		} else {
			// Without a year, date bounds become the FECHA index, written in XDate's default
			// string form.
			builder.append("ORDER BY FECHA,ANYO,SERIE,NUMERO INDEX ");
			if (dateFrom != null)
				builder.append("FECHA>'" + dateFrom + "'");
			if (dateTo != null) {
				if (dateFrom != null)
					builder.append(',');
				builder.append("FECHA<'" + dateTo + "'");
			}
		}
		fabricationStmt = prepareStatement2(builder.toString());
		for (int i = 0; i < params.size(); i++)
			fabricationStmt.setString(i + 1, (String)params.get(i));
		resultSet = fabricationStmt.executeQuery();
	}

	// Hook for subclasses to add extra select columns
	protected void appendColumns(String table, StringBuilder builder) {
	}

	// Hook for subclasses to add extra joined tables
	protected void appendJoins(String table, StringBuilder builder) {
	}

	/**
	 * The column order appended here must match the fixed indices in collect: M.UBICACION is
	 * column 9 and S.UBICACION is column 10. Warehouse is inlined as a number, while family and
	 * the article range are placeholders. The *= conditions outer-join the article series and,
	 * when locations are wanted, the warehouse location.
	 */
	private void appendEntryFilters(String table, String fromItem, String toItem, Integer warehouse, String family, StringBuilder builder) {
		if (withLocation) {
			builder.append(",M.UBICACION");
			if (!grouped && detailed)
				builder.append(",S.UBICACION");
		}
		appendColumns(table, builder);
		builder.append((new StringBuilder(" FROM ")).append(table).append(",ARTICULOS A,ARTSERIES S").toString());
		if (withLocation)
			builder.append(",ARTICALM M");
		appendJoins(table, builder);
		builder.append(" WHERE ARTICULO=A.CODIGO");
		builder.append(" AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE");
		if (withLocation)
			builder.append(" AND ARTICULO*=M.ARTICULO AND ALMACEN*=M.ALMACEN");
		if (family != null)
			builder.append(" AND A.FAMILIA=?");
		if (warehouse != null)
			builder.append((new StringBuilder(" AND ALMACEN=")).append(warehouse).toString());
		builder.append(" ORDER BY ANYO,SERIE,NUMERO,ARTICULO");
		// Placeholder order is family, then ANYO, SERIE and NUMERO, then from-item and to-item,
		// which is the order collect binds.
		builder.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
		if (fromItem != null)
			builder.append(",ARTICULO>?");
		if (toItem != null)
			builder.append(",ARTICULO<?");
	}

	private void prepareEntries(String fromItem, String toItem, String family, Integer warehouse, String costMode) throws SQLException {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ARTICULO,A.NOMBRE,");
		builder.append("ARTSERIE,FECHA,UNIDADES,UNIESTUDIO,");
		// A null or "C" cost mode prices lines at series cost, falling back to article gross plus
		// fixed cost; "V" prices them at sale prices; any other value throws.
		if (costMode == null || "C".equals(costMode)) {
			builder.append("S.PCOSTE,A.COSTEBRUTO+A.COSTEFIJO");
		} else
		if ("V".equals(costMode))
			builder.append("S.PVENTA,A.PVENTA1");
		else
			throw new SQLException();
		appendEntryFilters("FABRICENT", fromItem, toItem, warehouse, family, builder);
		entryStmt = prepareStatement2(builder.toString());
		entryParams = new String[] {family, fromItem, toItem};
		// entryFilter must already be set by run for this flag to count the article-type filter.
		entryFiltered = family != null || warehouse != null || fromItem != null || toItem != null || entryFilter != null;
	}

	@SneakyThrows
	private void prepareExits(String fromItem, String toItem, String family, Integer warehouse) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ARTICULO,A.NOMBRE,");
		builder.append("ARTSERIE,FECHA,UNIDADES,UNIESTUDIO,");
		// Exit lines are always priced at cost.
		builder.append("S.PCOSTE,A.COSTEBRUTO+A.COSTEFIJO");
		appendEntryFilters("FABRICSAL", fromItem, toItem, warehouse, family, builder);
		exitStmt = prepareStatement2(builder.toString());
		exitParams = new String[] {family, fromItem, toItem};
		exitFiltered = family != null || warehouse != null || fromItem != null || toItem != null || exitFilter != null;
	}

	/**
	 * Without a type list every article passes; the filter object is created once, on first use,
	 * and shares this connection.
	 */
	private boolean matchesType(String code, boolean filterOn, XArray types) throws SQLException {
		if (types == null)
			return true;
		if (typeFilter == null) {
			typeFilter = new ArticleTypeFilter();
			typeFilter.setConnection(this);
		}
		return typeFilter.matches("ARTTIPOS", "ARTICULO", code, filterOn, types);
	}

	private void loadRows() throws SQLException {
		collect(entryStmt, entryRows, entryFilterOn, entryFilter, includeEntries);
		collect(exitStmt, exitRows, exitFilterOn, exitFilter, includeExits);
		// A header is queued only in non-grouped mode and only when each side that has a filter
		// found lines; flushRows then appends that order's line rows after it.
		if (!grouped && (!entryFiltered || !entryRows.isEmpty()) && (!exitFiltered || !exitRows.isEmpty())) {
			SQLRow row = newRow();
			row.set("ANYO",     resultSet);
			row.set("NUMERO",   resultSet);
			row.set("FECHA",    resultSet);
			row.set("SERIE",    resultSet);
			// Status codes 0, 1 and 2 map to labels, and any other value throws.
			row.set("SITUACION",mapSituation());
			row.set("FECHAFIN", resultSet);
			row.set("OBSERV",   resultSet);
			pendingRows.add(row);
			flushRows();
		}
	}
        
	private String mapSituation() throws SQLException {
		String situation = resultSet.getString("SITUACION");
		if ("0".equals(situation))
			return "Est";
                if ("1".equals(situation))
                    return "Cur";
		if ("2".equals(situation))
			return "Fin";
		else
			throw new SQLException();
	}

	/**
	 * Runs one line statement for the current order and merges its lines into rows; non-grouped
	 * mode starts each order with an empty map.
	 */
	private void collect(PreparedStatement statement, TreeMap rows, boolean filterOn, XArray types, boolean include) throws SQLException {
		if (!grouped)
			rows.clear();
		// The statement's identity selects which saved parameter set to bind.
		String[] params = statement == entryStmt ? entryParams : exitParams;
		int next = 1;
		if (params[0] != null)
			statement.setString(next++, params[0]);
		statement.setObject(next++, resultSet.getObject("ANYO"));
		statement.setObject(next++, resultSet.getObject("SERIE"));
		statement.setObject(next++, resultSet.getObject("NUMERO"));
		if (params[1] != null)
			statement.setString(next++, params[1]);
		if (params[2] != null)
			statement.setString(next++, params[2]);
		ResultSet result = statement.executeQuery();
		// Positions are fixed by the SELECT built in the prepare methods: 1 to 8 always, 9 and 10
		// only with locations.
		int i1 = 1;
		int articleCol = i1++;
		int nameCol = i1++;
		int artserieCol = i1++;
		int dateCol = i1++;
		int unitsCol = i1++;
		int studyUnitsCol = i1++;
		int priceCol = i1++;
		int fallbackPriceCol = i1++;
		int articleLocationCol = i1++;
		int serieLocationCol = i1++;
		while (result.next()) {
			String articleCode = result.getString(articleCol);
			// When not detailed, serie and date stay null, so the key is just the article code and
			// every line for an article merges.
			String artSerie = detailed ? result.getString(artserieCol) : null;
			XDate date = detailed ? (XDate)result.getObject(dateCol) : null;
			if (!matchesType(articleCode, filterOn, types))
				continue;
			BigDecimal units = result.getBigDecimal(unitsCol);
			// Amount is units times price, using the fallback price when the first is null or
			// zero, rounded half-up to 2 decimals. For example, 3 units at cost 0 with a fallback
			// of 2.505 give 7.515, which rounds to 7.52.
			BigDecimal amount = units.multiply(firstNonZero(result, priceCol, fallbackPriceCol)).setScale(2, RoundingMode.HALF_UP);
			String key = rowKey(articleCode, artSerie, date);
			SQLRow row = (SQLRow)rows.get(key);
			if (row == null) {
				SQLRow newRow = newRow();
				rows.put(key, newRow);
				// For a side that is not included, the first matching line stores a zeroed row and
				// ends the scan. The map is then non-empty for the header checks, but flushRows
				// never emits it.
				if (!include) {
					newRow.set("UNIDADES", Numbers.ZERO);
					newRow.set("UNIESTUDIO", Numbers.ZERO);
					newRow.set("IMPORTE", Numbers.ZERO);
					return;
				}
				// Which column holds the article code shows whether the row is an entry or an
				// exit.
				if (statement == entryStmt) {
					newRow.set("FABRICENT", articleCode);
				} else
				if (statement == exitStmt)
					newRow.set("FABRICSAL", articleCode);
				else
					throw new SQLException();
				newRow.set("NOMBRE",  result.getString(nameCol));
				newRow.set("ARTSERIE",artSerie);
				newRow.set("UNIDADES",result.getBigDecimal(unitsCol));
				newRow.set("FECHALIN",date);
				newRow.set("UNIESTUDIO",result.getBigDecimal(studyUnitsCol));
				newRow.set("IMPORTE", amount);
				// In detailed mode the series location wins, and the article's warehouse location
				// fills in when that is null.
				if (withLocation) {
					if (!grouped && detailed)
						newRow.set("UBICACION", result.getString(serieLocationCol));
					if (newRow.isNull("UBICACION"))
						newRow.set("UBICACION", result.getString(articleLocationCol));
				}
				if (detailed)
					fillDetail(newRow, result);
				continue;
			}
			row.add("UNIDADES", units);
			row.add("UNIESTUDIO", result.getBigDecimal(studyUnitsCol));
			row.add("IMPORTE", amount);
		}
	}

	// Hook for subclasses to fill extra columns of a detailed row
	protected void fillDetail(SQLRow sqlrow, ResultSet resultset) {
	}

	/**
	 * The code is padded to 15 characters and the series to 30, so the sorted map orders by code,
	 * then series, then date. For example, code "A1" and series "L5" give "A1", 13 spaces, "L5",
	 * 13 spaces, then the date.
	 */
	private String rowKey(String code, String serie, XDate date) {
		if (serie == null)
			return code;
		StringBuilder builder = new StringBuilder(40);
		builder.append(code);
		while (builder.length() < 15)
			builder.append(' ');
		builder.append(serie);
		if (date != null) {
			while (builder.length() < 30)
				builder.append(' ');
			builder.append(date);
		}
		return builder.toString();
	}

	private BigDecimal firstNonZero(ResultSet result, int primary, int fallback) throws SQLException {
		BigDecimal value = result.getBigDecimal(primary);
		return value == null || value.signum() == 0 ? result.getBigDecimal(fallback) : value;
	}

	/**
	 * Each side's rows are emitted only when that side is included and either the mode is grouped
	 * or the other side is unfiltered or found lines; both maps are emptied afterwards.
	 */
	private void flushRows() {
		if (includeEntries && (grouped || !exitFiltered || !exitRows.isEmpty()))
			pendingRows.addAll(entryRows.values());
		if (includeExits && (grouped || !entryFiltered || !entryRows.isEmpty()))
			pendingRows.addAll(exitRows.values());
		entryRows.clear();
		exitRows.clear();
	}

	@Override   
	public SQLRow nextRow() throws SQLException {
		// Orders that queue nothing are skipped. At the end of the cursor, a last flush releases
		// any grouped totals, and null follows once the queue is empty.
		while (pendingRows.isEmpty()) {
			if (!resultSet.next()) {
				flushRows();
				if (pendingRows.isEmpty())
					return null;
				return (SQLRow)pendingRows.removeFirst();
			}
			loadRows();
		}
		return (SQLRow)pendingRows.removeFirst();
	}

	@Override   
	public void close() throws SQLException {
		// The result set is only nulled, because it belongs to fabricationStmt.
		closeResource(fabricationStmt);
		fabricationStmt = null;
		resultSet = null;
		closeResource(entryStmt);
		entryStmt = null;
		closeResource(exitStmt);
		exitStmt = null;
		closeResource(typeFilter);
		entryRows.clear();
		exitRows.clear();
		pendingRows.clear();
	}

	static {
		// Header columns come first, followed by the line columns filled by collect.
		ROW_TYPE = new SQLRowType();
		ROW_TYPE.add("ANYO", Types.INTEGER);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
		ROW_TYPE.add("FECHA", Types.DATE);
		ROW_TYPE.add("SERIE", Types.CHAR);
		ROW_TYPE.add("SITUACION", Types.CHAR);
		ROW_TYPE.add("FECHAFIN", Types.DATE);
		ROW_TYPE.add("OBSERV", Types.CHAR);
		ROW_TYPE.add("FABRICENT", Types.CHAR);
		ROW_TYPE.add("FABRICSAL", Types.CHAR);
		ROW_TYPE.add("NOMBRE", Types.CHAR);
		ROW_TYPE.add("ARTSERIE", Types.CHAR);
		ROW_TYPE.add("UBICACION", Types.CHAR);
		ROW_TYPE.add("FECHALIN", Types.DATE);
		ROW_TYPE.add("UNIDADES", Types.DECIMAL);
		ROW_TYPE.add("UNIESTUDIO", Types.DECIMAL);
		ROW_TYPE.add("IMPORTE", Types.DECIMAL);
	}
}
