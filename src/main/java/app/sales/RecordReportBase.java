package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.XArray;
import lib.util.XMap;

/**
 * The procedure behind the record reports ("fichas") of contacts: one row for each contact of
 * the entity table (suppliers here, creditors, clients and sales representatives in the
 * subclasses) with its name and address from CONTACTOS, the economic data of suppliers and
 * creditors and the fields that the subclass adds, each followed by
 * the detail rows the subclass gives for it (detail queries opened with openDetail, read one
 * row at a time through nextRow(table) and closed by one last row, or rows added whole), their
 * TABLA column naming the detail table. Its
 * only argument is the map of the report's options: INICIO and FIN bound the codes,
 * ALFABETICO orders by name and TIPTIPOS, when given, are the classification types that the
 * records have (TIPTODOS true) or lack (false).
 */
public class RecordReportBase extends TypedConnection {

	private static final String[] CONTACT = { "DNICIF", "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION",
		"PROVINCIA", "PAIS", "CODPAIS", "TELEFONO1", "TELEFONO2", "FAX", "EMAIL", "WEB", "CONTACTO", "OBSERV" };

	private final String table;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, Integer> types = new LinkedHashMap<>();
	/** The columns of the detail rows, after those of the contact. */
	protected final SQLRowType detailFields = new SQLRowType();
	private final Deque<SQLRow> pending = new ArrayDeque<>();
	private final Deque<Object[]> details = new ArrayDeque<>();
	private SQLQuery main;
	private boolean economic;

	public RecordReportBase() {
		this("PROVEEDORES");
		addEconomicFields();
	}

	protected RecordReportBase(String table) {
		this.table = table;
		addField("CODIGO", Types.INTEGER);
		for (String c : CONTACT) addAliasedField("X." + c, c, c.equals("OBSERV") ? Types.LONGVARCHAR : Types.CHAR);
	}

	/**
	 * The economic data of suppliers and creditors (the "Datos económicos" of SupplierVatPanel),
	 * with the names of the currency, the payment method and the bank.
	 */
	protected void addEconomicFields() {
		addField("IVA", Types.BIT);
		addField("MONEDA", Types.INTEGER);
		addAliasedField("MO.NOMBRE", "MONEDA_NOM", Types.CHAR);
		addField("FORMAPAGO", Types.INTEGER);
		addAliasedField("FP.NOMBRE", "FORMAPAGO_NOM", Types.CHAR);
		addField("BANCO", Types.INTEGER);
		addAliasedField("BA.NOMBRE", "BANCO_NOM", Types.CHAR);
		addField("DFPAGO1", Types.INTEGER);
		addField("DFPAGO2", Types.INTEGER);
		addField("RETCUENTA", Types.CHAR);
		addField("RETENCION", Types.DECIMAL);
		economic = true;
	}

	/** A column of the entity table, under its own name; the type is a java.sql.Types code. */
	protected void addField(String column, int type) { addAliasedField(column, column, type); }

	/** A column of the query under another name in the rows. */
	protected void addAliasedField(String column, String name, int type) {
		fields.put(name, column);
		types.put(name, type);
	}

	@Override
	public void run(XArray args) throws SQLException {
		XMap options = args.isEmpty() || !(args.get(0) instanceof XMap) ? new XMap() : (XMap) args.get(0);
		SQLRowType type = new SQLRowType();
		// TABLA names the detail table of a detail row; it is empty on the contact's own row.
		type.add("TABLA", Types.CHAR);
		for (Map.Entry<String, Integer> e : types.entrySet()) type.add(e.getKey(), e.getValue());
		for (int i = 1; i <= detailFields.getColumnCount(); i++) type.add(detailFields.getName(i), detailFields.getType(i));
		setRowType(type);
		prepareCommissions(args);
		loadData(options);
		StringBuilder select = new StringBuilder(), from = new StringBuilder(), where = new StringBuilder();
		buildQuery(options, select, from, where);
		main = newQuery("SELECT " + select + " FROM " + from + " WHERE " + where
			+ (options.getBoolean("ALFABETICO") ? " ORDER BY X.NOMBREF,CODIGO" : " ORDER BY CODIGO"));
		int i = 1;
		if (options.get("TIPTIPOS") != null) {
			main.set(i++, options.get("TIPTODOS"));
			main.set(i++, options.get("TIPTIPOS"));
		}
		if (options.get("INICIO") != null) main.set(i++, options.get("INICIO"));
		if (options.get("FIN") != null) main.set(i++, options.get("FIN"));
		main.run();
	}

	/** The columns, tables and conditions of the query of contacts; subclasses add theirs. */
	protected void buildQuery(XMap options, StringBuilder select, StringBuilder from, StringBuilder where) {
		for (String column : fields.values()) select.append(select.length() == 0 ? "" : ",").append(column);
		from.append(table).append(",CONTACTOS X");
		where.append("TIPO=X.TIPO AND CODIGO=X.CODIGO");
		if (economic) {
			from.append(",MONEDAS MO,FORMASPAGO FP,BANCOS BA");
			where.append(" AND MONEDA*=MO.CODIGO AND FORMAPAGO*=FP.CODIGO AND BANCO*=BA.CODIGO");
		}
		// The classification types of a record are rows of the table named after its first three
		// letters, keyed by its singular: PROTIPOS.PROVEEDOR, ACRTIPOS.ACREEDOR, CLITIPOS.CLIENTE.
		if (options.get("TIPTIPOS") != null) {
			from.append(",TIPOS_COMPROBAR ('").append(table, 0, 3).append("TIPOS','")
				.append(table, 0, table.length() - (table.endsWith("RES") ? 2 : 1)).append("',CODIGO,?,?)");
			where.append(" AND TIPOS_COMPROBAR");
		}
		if (options.get("INICIO") != null) where.append(" AND CODIGO>=?");
		if (options.get("FIN") != null) where.append(" AND CODIGO<=?");
	}

	/** Prepares what the subclass reads for each contact, from the options. */
	protected void loadData(XMap options) { }

	/** Prepares the commissions of the sales representatives, from the arguments. */
	public void prepareCommissions(XArray options) throws SQLException { }

	/** Adds the detail rows of the contact at the current row of the query. */
	protected void fillRows(SQLQuery q) { }

	/** Reads the detail rows of a table from a query that has been run, one a call to nextRow(table). */
	protected void openDetail(String name, SQLQuery query) { details.add(new Object[] { name, query }); }

	/** Adds a whole detail row, of the table its first detail column is named after. */
	protected void addDetailRow(SQLRow row) {
		String first = detailFields.getColumnCount() > 0 ? detailFields.getName(1) : "";
		row.set("TABLA", first.contains("_") ? first.substring(0, first.indexOf('_')) : first);
		pending.add(row);
	}

	/** The detail row of a table at the current row of its query, or, past the last, its closing row. */
	protected SQLRow nextRow(String name) throws SQLException { return null; }

	@Override
	public SQLRow nextRow() throws SQLException {
		while (true) {
			if (!pending.isEmpty()) return pending.poll();
			if (!details.isEmpty()) {
				Object[] d = details.peek();
				SQLQuery q = (SQLQuery) d[1];
				boolean more = q.hasNext();
				SQLRow row = nextRow((String) d[0]);
				if (more) q.next();
				else details.poll();
				if (row != null) {
					row.set("TABLA", d[0]);
					return row;
				}
				continue;
			}
			if (main == null || !main.hasNext()) return null;
			SQLRow row = newRow();
			for (String name : fields.keySet()) row.set(name, main.get(fields.get(name)));
			fillRows(main);
			main.next();
			return row;
		}
	}

	@Override
	public void close() throws SQLException {
		closeResource(main);
		main = null;
		pending.clear();
		details.clear();
	}
}
