/*
 * Loads the general management parameters from one database row. The constructor builds a SELECT
 * from selectColumns, fromTables and whereClause, each of which starts with the Session part, and
 * reads the first row. loadValues then fills the fields and builds the general Session and the
 * purchase and sales settings from that same result set, so the column list must include every
 * column those readers take. The three query builders are public static and can be reused without
 * an instance.
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;

/**
 * Parámetros generales de gestión.
 * Lee el registro de configuración de la base de datos.
 * Mantiene parámetros de empresa, compras, ventas, configuración de correo.
 */
public class ManagementParams extends UserSession implements Numbers {

	private int ivaTypeId;
	private BigDecimal ivaPercent;
	private int scaleCost;
	private int scaleSale;
	private int scaleUnit;
	private int measureWeight;
	private boolean searchByCode;
	private Session generalParams;
	private PurchaseSettings purchaseParams;
	private SalesParams salesParams;

	public ManagementParams(Connection conn) throws SQLException {
		// Loads the Session field map first, then reads the parameter row with it.
		this(conn, Session.load(conn));
	}

	public ManagementParams(Connection conn, FieldMap params) throws SQLException {
		System.out.println("Leyendo parámetros de gestión...");
		Session.setReading(true);
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(selectColumns());
		sql.append(" FROM ");
		sql.append(fromTables());
		sql.append(" WHERE ");
		sql.append(whereClause());
		// Closing the statement through try-with-resources also closes its result set, as JDBC
		// requires.
		try (Statement st = conn.createStatement()) {
			ResultSet rs = st.executeQuery(sql.toString());
			rs.next();
			loadValues(rs, params);
		}
	}

	private void loadValues(ResultSet rs, FieldMap params) throws SQLException {
		generalParams = new Session(rs, params);
		// Columns are read by table-qualified name, so renaming one here means renaming it in
		// selectColumns as well.
		ivaTypeId = rs.getInt("PARGEST.TIPOIVA");
		this.ivaPercent = rs.getBigDecimal("IVATIPOS.PORCENT");
		scaleCost = rs.getInt("PARGEST.ESCALAC");
		scaleSale = rs.getInt("PARGEST.ESCALAV");
		scaleUnit = rs.getInt("PARGEST.ESCALAU");
		measureWeight = rs.getInt("PARGEST.MEDIDAW");
		searchByCode = rs.getBoolean("PARGEST.BUSCODART");
		purchaseParams = new PurchaseSettings(rs);
		// SalesParams reads the PARVENTAS and VENSERIES columns from this same row.
		salesParams = new SalesParams(rs);
	}

	public static String selectColumns() {
		StringBuilder sql = new StringBuilder();
		// Session's own columns come first, and each appended fragment starts with a comma, so the
		// pieces join into one list.
		sql.append(Session.columns());
		sql.append(",PARGEST.TIPOIVA,IVATIPOS.PORCENT");
		sql.append(",PARGEST.ESCALAC,PARGEST.ESCALAV,PARGEST.ESCALAU");
		sql.append(",PARGEST.MEDIDAW,PARGEST.BUSCODART");
		sql.append(",PARCOMPRAS.ALMACEN,PARCOMPRAS.FACSERIE");
		sql.append(",PARCOMPRAS.APCOSTES,PARCOMPRAS.APVENTAS");
		sql.append(",PARCOMPRAS.APCONFIRM");
		sql.append(",PARCOMPRAS.VENCONFIRM,PARCOMPRAS.DESCONFIRM");
		sql.append(",PARCOMPRAS.IVAPORTES,PARCOMPRAS.IVAEMBAL");
		sql.append(",PARCOMPRAS.MAILFROM,PARCOMPRAS.MAILBCC");
		sql.append(",PARCOMPRAS.MAILSMTP,PARCOMPRAS.MAILPORT");
		sql.append(",PARCOMPRAS.MAILSECUR,PARCOMPRAS.MAILTRUST");
		sql.append(",PARCOMPRAS.MAILUSER,PARCOMPRAS.MAILPASS");
		sql.append(",PARVENTAS.ALMACEN,PARVENTAS.VENCONFIRM");
		sql.append(",PARVENTAS.VENSERIE,PARVENTAS.PRESUPSERIE");
		sql.append(",PARVENTAS.IVAPORTES,PARVENTAS.IVAEMBAL");
		sql.append(",PARVENTAS.MENUWEB,PARVENTAS.TBAI,PARVENTAS.TBAIQR");
		sql.append(",VENSERIES.IVASERIE");
		sql.append(",PARVENTAS.MAILFROM,PARVENTAS.MAILBCC");
		sql.append(",PARVENTAS.MAILSMTP,PARVENTAS.MAILPORT");
		sql.append(",PARVENTAS.MAILSECUR,PARVENTAS.MAILTRUST");
		sql.append(",PARVENTAS.MAILUSER,PARVENTAS.MAILPASS");
		return sql.toString();
	}

	public static String fromTables() {
		StringBuilder sql = new StringBuilder();
		sql.append(Session.tables());
		sql.append(",PARGEST,PARCOMPRAS,PARVENTAS,VENSERIES,IVATIPOS ");
		return sql.toString();
	}

	public static String whereClause() {
		StringBuilder sql = new StringBuilder();
		// Each parameter table is matched on CODIGO against the constant 1 with the *= operator,
		// and the default sales series and IVA type are joined to VENSERIES and IVATIPOS. The
		// Session condition comes first so that every later fragment can open with AND.
		sql.append(Session.joinCondition());
		sql.append(" AND 1*=PARGEST.CODIGO");
		sql.append(" AND 1*=PARCOMPRAS.CODIGO");
		sql.append(" AND 1*=PARVENTAS.CODIGO");
		sql.append(" AND PARVENTAS.VENSERIE=VENSERIES.CODIGO");
		sql.append(" AND PARGEST.TIPOIVA=IVATIPOS.CODIGO");
		return sql.toString();
	}

	public Session getGeneralParams() {
		return generalParams;
	}

	public int getCompanyCode() {
		return generalParams.getCodeLength();
	}

	/**
	 * Both period getters delegate to the general Session's getYear, one without a date and one
	 * with a date.
	 */
	public Integer getDefaultId() {
		return generalParams.getYear();
	}

	public Integer getPeriodId(XDate date) {
		return generalParams.getYear(date);
	}

	public int getIvaTypeId() {
		return ivaTypeId;
	}

	public BigDecimal getIvaPercent() {
		return ivaPercent;
	}

	public int getScaleCost() {
		return scaleCost;
	}

	public int getScaleSale() {
		return scaleSale;
	}

	/** The title of the clients window of this data module. */
	public String getTitle() {
		return "Clientes";
	}

	public int getScaleUnit() {
		return scaleUnit;
	}

	public int getMeasureWeight() {
		return measureWeight;
	}

	public boolean isSearchByCode() {
		return searchByCode;
	}

	public PurchaseSettings getPurchaseParams() {
		return purchaseParams;
	}

	public SalesParams getSalesParams() {
		return salesParams;
	}
}
