/*
 * A procedure that creates a sales order, inserting one header into VENPEDIDOS and one row per
 * line into VENPEDLIN, and filling defaults and looked-up values before each insert. run checks
 * the two arguments and fixes the order date and its ANYO through the number sequencer. It then
 * inserts the header to get its NUMERO and stamps every line with ANYO, SERIE and NUMERO before
 * inserting it. Prepared statements and helper tables are created on first use and reused until
 * close releases them. The new order number is returned as a single-row result by nextRow.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;
import lib.util.XTime;

/**
 * Procedimiento almacenado para la creación de pedidos de venta.<br>
 * <p>
 * 
 * Arg0: la cabecera del pedido en un XMap.<br>
 * 
 * <pre>
 * FPEDIDO   == NULL => fecha actual.
 * FORMAPAGO == NULL o 1 => se toma la del cliente.
 * </pre>
 * 
 * Arg1: List&lt;Map&gt;, las líneas del pedido en una lista de XMap:<br> 
 * 
 * <pre>
 * TIPOIVA  se deducirá del artículo.
 * DTO1..3  == NULL, 0
 * </pre>
 * 
 * @see lib.util.XMap
 * @see lib.util.XArray
 */
public class SalesOrderCreator extends TypedConnection {

	/**
	 * Set at the end of a successful run and cleared by nextRow, so the result row is handed out
	 * only once.
	 */
	private boolean done;
	/**
	 * The static initialiser has already added NUMERO to resultRowType before any instance builds
	 * this row.
	 */
	private final SQLRow resultRow = newRowOf(resultRowType);
	private static final SQLRowType resultRowType = new SQLRowType();
	static {
		resultRowType.add("NUMERO",Types.INTEGER);
	}

	private PreparedStatement ivaStatement,paymentStatement,commissionStatement;
	private NumberSequencer yearSequence;
	private PurchaseOrderHeader salesOrderTable;
	private PurchaseOrderLine salesLineTable;

	@Override
	public void run(XArray args) throws SQLException {
		if (args.size() != 2) {
			throw new SQLException("XNEW_VENPEDIDO sólo admite 2 parámetros, el primero debe ser un 'Map' con los datos de cabecera del pedido, y el segundo un 'List' de 'Map' con las líneas del pedido.");
		}
		XMap mapa = (XMap) args.get(0);
		XArray lines = (XArray) args.get(1);
		// When XDate.get yields null for FPEDIDO, the current date is used.
		XDate fecha = XDate.get(mapa.get("FPEDIDO"));
		if (fecha==null) fecha=new XDate();
		Integer año = nextYear(fecha);
		String serie = (String) mapa.get("SERIE");
		// ANYO and the normalised date are written back into the header map, so the header insert
		// and the lines use the same values.
		mapa.put("ANYO",año);
		mapa.put("FPEDIDO",fecha);
		// The header must be inserted before any line, because each line needs the NUMERO that
		// this insert produces.
		Integer número = insertHeader(mapa);
		// Every element of the second argument must be an XMap, or the cast throws
		// ClassCastException.
		for(XMap m : (Iterable<XMap>) lines) {
			insertLine(año, serie, número, m);
		}
		resultRow.set("NUMERO",número);
		done = true;
	}

	private Integer insertHeader(XMap mapa) throws SQLException {
		// SERVIDO is forced to false whatever the caller sent, and the service date and time are
		// passed through XDate.get and XTime.get.
		mapa.put("SERVIDO",false);
		mapa.put("FSERVICIO",XDate.get(mapa.get("FSERVICIO")));
		mapa.put("HSERVICIO",XTime.get(mapa.get("HSERVICIO")));
		if (mapa.get("REPRESENTANTE")==null) {
			// without an agent, use zeros
			setDefault(mapa,"COMISION",Numbers.ZERO);
			setDefault(mapa,"COMISIONJ",Numbers.ZERO);
		} else {
			// With an agent, the rates come from one query row. COMISION takes the
			// customer-specific rate, falling back to the agent's own. JEFEZONA comes from the
			// agent, and COMISIONJ from the zone chief, or 0. Values already in the map are kept,
			// since setDefault only fills nulls.
			ResultSet rs = queryAgentRates(mapa);
			// replace null com/comJ with agent's
			setDefault(mapa,"COMISION",readCommission(rs));
			// also set JEFEZONA
			setDefault(mapa,"JEFEZONA",rs.getObject("JEFEZONA"));
			setDefault(mapa,"COMISIONJ",readChiefCommission(rs));
		}
		// take FORMAPAGO from the customer if it is missing or 1
		applyPaymentTerms(mapa);
		// defaults
		setDefault(mapa,"DTOCOM",Numbers.ZERO);
		setDefault(mapa,"DTOESP",Numbers.ZERO);
		setDefault(mapa,"DTOPPAG",Numbers.ZERO);
		setDefault(mapa,"PORTES",Numbers.ZERO);
		setDefault(mapa,"EMBALAJES",Numbers.ZERO);
		setDefault(mapa,"CAMBIO",Numbers.ONE);
		// The four totals are always reset to zero, overriding any input.
		mapa.put("TOTPEDIDO",Numbers.ZERO);
		mapa.put("TOTPENDIENTE",Numbers.ZERO);
		mapa.put("TOTSERVIDO",Numbers.ZERO);
		mapa.put("TOTANULADO",Numbers.ZERO);
		// The command array holds the operation name followed by the row map.
		XArray ps = new XArray(2);
		ps.add("INSERT");
		ps.add(mapa);
		if (salesOrderTable==null) {
			salesOrderTable=new PurchaseOrderHeader();
			salesOrderTable.attach(this);
		}
		salesOrderTable.reloadLines("VENPEDIDOS");
		salesOrderTable.execute(ps);
		// NUMERO is read from the table's row after the insert, not from the input map.
		return salesOrderTable.getRow().getInteger("NUMERO");
	}

	private void insertLine(Integer año, String serie, Integer número, XMap m) throws SQLException {
		m.put("ANYO",año);
		m.put("SERIE",serie);
		m.put("NUMERO",número);
		m.put("SERVIDO",false);
		// TIPOIVA always comes from the article, replacing any value the caller sent, and an
		// unknown article throws.
		m.put("TIPOIVA",lookupTaxType((String) m.get("ARTICULO")));
		m.put("UNISERVIDO",Numbers.ZERO);
		m.put("UNIANULADO",Numbers.ZERO);
		setDefault(m,"DTO1",Numbers.ZERO);
		setDefault(m,"DTO2",Numbers.ZERO);
		setDefault(m,"DTO3",Numbers.ZERO);
		// Runs after the defaults, so none of the three discounts is null; each must be a
		// BigDecimal or the cast fails.
		m.put("DESCUENTO",ArticlePricing.combineDiscounts(new BigDecimal[] {
				(BigDecimal)m.get("DTO1"),
				(BigDecimal)m.get("DTO2"),
				(BigDecimal)m.get("DTO3")
		}));
		XArray ps = new XArray(2);
		ps.add("INSERT");
		ps.add(m);
		// create salesLineTable only if necessary
		if (salesLineTable==null) {
			salesLineTable= new PurchaseOrderLine();
			salesLineTable.attach(this);
		}
		salesLineTable.fetchLines("VENPEDLIN");
		salesLineTable.execute(ps);
	}

	private void setDefault(XMap m, String col, Object value) {
		// Only absent or null keys are filled, so an explicit 0 from the caller is kept.
		if (m.get(col)==null) m.put(col,value);
	}

	private void applyPaymentTerms(XMap mapa) throws SQLException {
		Integer formaPago = mapa.getInteger("FORMAPAGO");
		// Null or 1 is replaced by the customer's terms, e.g. FORMAPAGO 1 for a customer whose
		// FORMAPAGO is 3 becomes 3; an unknown customer throws.
		if (formaPago==null || formaPago.intValue()==1) {
			if (paymentStatement==null) {
				paymentStatement = prepareStatement2("SELECT FORMAPAGO FROM CLIENTES WHERE CODIGO=?");
			}
			Integer cliente = mapa.getInteger("CLIENTE");
			paymentStatement.setObject(1,cliente);
			ResultSet rs = paymentStatement.executeQuery();
			if (!rs.next()) {
				throw new SQLException("No se ha encontrado el cliente "+cliente+".");
			}
			mapa.put("FORMAPAGO",rs.getObject("FORMAPAGO"));
		}
	}

	private Integer nextYear(XDate fecha) throws SQLException {
		if (yearSequence==null) {
			yearSequence= new NumberSequencer();
			yearSequence.copyFrom(this);
		}
		return yearSequence.yearOf(fecha);
	}

	private Integer lookupTaxType(String articulo) throws SQLException {
		if (ivaStatement==null) {
			ivaStatement = prepareStatement2("SELECT TIPOIVA FROM ARTICULOS WHERE CODIGO=?");
		}
		ivaStatement.setObject(1,articulo);
		ResultSet rs = ivaStatement.executeQuery();
		if (!rs.next()) {
			throw new SQLException("No existe el artículo: "+articulo);
		}
		return (Integer) rs.getObject("TIPOIVA");
	}

	private ResultSet queryAgentRates(XMap mapa) throws SQLException {
		if (commissionStatement==null) {
			// The *= conditions are outer joins, so a customer-specific REPCOMISIONES row is
			// optional and R.COMISION is null when it is missing.
			commissionStatement = prepareStatement2(
				"SELECT " +
					"COMISION," +
					"JEFEZONA," +
					"J.COMISIONJ," +
					"R.COMISION " +
				"FROM " +
					"REPRESENTANTES," +
					"REPRESENTANTES J," +
					"REPCOMISIONES R " +
				"WHERE CODIGO=? " +
					"AND JEFEZONA=J.CODIGO " +
					"AND CODIGO*=R.REPRESENTANTE " +
					"AND ?*=R.CLIENTE " // agent=? AND customer=?
			);
		}
		Integer agente = mapa.getInteger("REPRESENTANTE");
		commissionStatement.setObject(1,agente);
		commissionStatement.setObject(2,mapa.getInteger("CLIENTE"));
		ResultSet rs = commissionStatement.executeQuery();
		if (!rs.next()) {
			throw new SQLException("No se ha encontrado el representante "+agente+".");
		}
		// The result set is returned still positioned on its first row, and the caller reads its
		// columns from there.
		return rs;
	}

	private BigDecimal readCommission(ResultSet rs) throws SQLException {
		BigDecimal com = rs.getBigDecimal("R.COMISION"); // may return null
		// For example, R.COMISION 2.5 gives 2.5, and a null R.COMISION gives the agent's COMISION.
		if (com==null) com = rs.getBigDecimal("COMISION");
		return com;
	}

	private BigDecimal readChiefCommission(ResultSet rs) throws SQLException {
		BigDecimal comj = rs.getBigDecimal("J.COMISIONJ"); // is nullable
		// A null zone-chief rate becomes ZERO, so COMISIONJ is never left null by this path.
		return comj == null ? Numbers.ZERO : comj;
	}

	@Override
	public SQLRow nextRow() {
		// The first call after run returns the row, and later calls return null, which ends the
		// result.
		boolean r = done;
		done = false;
		return r?resultRow:null;
	}

	@Override
	public void close() throws SQLException {
		closeResource(ivaStatement);
		// Each field is nulled after closing so that a later run recreates it on first use.
		ivaStatement = null;
		closeResource(paymentStatement);
		paymentStatement = null;
		closeResource(commissionStatement);
		commissionStatement = null;
		closeResource(yearSequence);
		yearSequence = null;
		closeResource(salesOrderTable);
		salesOrderTable = null;
		closeResource(salesLineTable);
		salesLineTable = null;
	}
}
