package app.sales;

import static app.sales.Numbers.ZERO;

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

// BUSINESS RULE: a project summary consolidates the financial footprint of a
// project (PROYECTOS) from several sources: project expenses (PROYECGAS),
// purchase and sales deliveries and orders, quotes (PRESUPUESTOS), contracts
// (CONTRATOS_CALCULAR) and jobs (TRABAJOS) — together with their materials
// (TRABAMAT) and labor (TRABAMOB) costs.
public class ProjectSummary extends TypedConnection {

	private static final SQLRowType rowType = new SQLRowType();

	static {
		rowType.add("PROYECTO", Types.INTEGER);
		rowType.add("CLIENTE", Types.CHAR);
		rowType.add("OBSERV", Types.CHAR);
		rowType.add("G_FECHA", Types.DATE);
		rowType.add("G_CONCEPTO", Types.CHAR);
		rowType.add("G_IMPORTE", Types.DECIMAL);
		rowType.add("COMALBARANES", Types.DECIMAL);
		rowType.add("COMPEDIDOS", Types.DECIMAL);
		rowType.add("COMPED_SERV", Types.DECIMAL);
		rowType.add("COMPED_ANUL", Types.DECIMAL);
		rowType.add("COMPED_PDTE", Types.DECIMAL);
		rowType.add("VENALBARANES", Types.DECIMAL);
		rowType.add("VENPEDIDOS", Types.DECIMAL);
		rowType.add("VENPED_SERV", Types.DECIMAL);
		rowType.add("VENPED_ANUL", Types.DECIMAL);
		rowType.add("VENPED_PDTE", Types.DECIMAL);
		rowType.add("PRESUP_ACEP", Types.DECIMAL);
		rowType.add("PRESUP_ESTU", Types.DECIMAL);
		rowType.add("PRESUP_PRES", Types.DECIMAL);
		rowType.add("PRESUP_ANUL", Types.DECIMAL);
		rowType.add("CONTRATOS", Types.DECIMAL);
		rowType.add("TRABAJOS", Types.DECIMAL);
		rowType.add("TRABAMAT", Types.DECIMAL);
		rowType.add("TRABAMOB", Types.DECIMAL);
		rowType.add("TRABAGAS", Types.DECIMAL);
		rowType.add("VENTAS_MAT", Types.DECIMAL, ZERO);
		rowType.add("VENTAS_MOB", Types.DECIMAL, ZERO);
		rowType.add("VENTAS_OTR", Types.DECIMAL, ZERO);
		rowType.add("COSTES_MAT", Types.DECIMAL, ZERO);
		rowType.add("COSTES_MOB", Types.DECIMAL, ZERO);
		rowType.add("COSTES_GAS", Types.DECIMAL, ZERO);
		rowType.add("VENTAS", Types.DECIMAL, ZERO);
		rowType.add("COSTES", Types.DECIMAL, ZERO);
		rowType.add("BENEFICIO", Types.DECIMAL);
		rowType.add("PORCENT", Types.CHAR);
	}

	private SQLQuery projectQuery;
	private SQLQuery expenseQuery;

	private PreparedStatement purchaseDeliveryStmt;
	private PreparedStatement purchaseOrderStmt;
	private PreparedStatement salesDeliveryStmt;
	private PreparedStatement salesDeliveryLineStmt;
	private PreparedStatement salesOrderStmt;
	private PreparedStatement quoteStmt;
	private PreparedStatement contractStmt;
	private PreparedStatement jobStmt;
	private PreparedStatement jobMaterialStmt;
	private PreparedStatement jobLaborStmt;

	private Integer projectCode;
	private boolean withComments;
	private boolean withExpenseDetail;
	private boolean withCosts;
	private BigDecimal expenseTotal;
	private boolean active;

	private final SQLRow row = newRowOf(rowType);

	@Override
	public void run(XArray attrs) throws SQLException {

		// Expected arguments in order: project code, with comments, with expense detail, with
		// costs.
		Iterator i = attrs.iterator();
		projectCode = (Integer) i.next();
		withComments = (Boolean) i.next();
		withExpenseDetail = (Boolean) i.next();
		withCosts = (Boolean) i.next();
		assert !i.hasNext();

		// Resets expenseTotal to zero and releases the statements of a previous run, which the
		// loaders' null assertions depend on.
		close();

		// BUSINESS RULE: the project header (client, optional comments) comes
		// first; the project expenses follow, then the summary row.
		queryProject();
		queryExpenses();
		active = true;
	}

	private void queryProject() {

		StringBuilder stmt = new StringBuilder();

		stmt.append("SELECT CLIENTE,C.NOMBREF");
		if (withComments) stmt.append(",OBSERV");
		stmt.append(" FROM PROYECTOS,CONTACTOS C");
		stmt.append(" WHERE CODIGO=" + projectCode);

		// BUSINESS RULE: the client name comes from an outer join on the
		// contacts of type 'C' through the CLIENTE code.
		stmt.append(" AND 'C'*=C.TIPO AND CLIENTE*=C.CODIGO");

		projectQuery = newQuery(stmt.toString());
		projectQuery.run();
	}

	private SQLRow readProjectRow() {

		row.set("PROYECTO", projectCode);

		Object cliente = projectQuery.get("CLIENTE");
		// The client code and name are joined into one text; when the project has no client the
		// column keeps its default.
		if (cliente != null) row.set("CLIENTE", cliente + "  :  " + projectQuery.get("C.NOMBREF"));
		if (withComments) row.set("OBSERV", projectQuery);

		projectQuery.next();
		return row;
	}

	private void queryExpenses() {

		StringBuilder stmt = new StringBuilder();

		stmt.append("SELECT IMPORTE");
		if (withExpenseDetail) stmt.append(",FECHA,NOMBRE,OBSERV");
		stmt.append(" FROM PROYECGAS");
		stmt.append(" ORDER BY PROYECTO,FECHA,LINEA");

		// BUSINESS RULE: project expenses (PROYECGAS) are always added to the
		// expense total; with detail, each one is also returned as a row.
		stmt.append(" INDEX PROYECTO=" + projectCode);

		expenseQuery = newQuery(stmt.toString());
		expenseQuery.run();
	}

	private SQLRow readExpenseRow() {

		String concept = expenseQuery.getString("NOMBRE");
		String comment = expenseQuery.getString("OBSERV");
		// With detail, the comment is appended to the expense name on a new line.
		if (comment != null) concept += "\n" + comment;

		row.set("G_FECHA", expenseQuery, "FECHA");
		row.set("G_CONCEPTO", concept);
		row.set("G_IMPORTE", expenseQuery, "IMPORTE");

		addExpenseAmount();

		return row;
	}

	private void addExpenseAmount() {
		expenseTotal = expenseTotal.add(expenseQuery.getBigDecimal("IMPORTE"));
		expenseQuery.next();
	}

	private void drainExpenses() {
		while (expenseQuery.hasNext()) addExpenseAmount();
	}

	private void loadPurchaseDeliveries() throws SQLException {

		assert purchaseDeliveryStmt == null;

		String stmt = "SELECT SUM(TOTALBARAN) FROM COMALBARANES"
		+ " ORDER BY PROYECTO,PROVEEDOR,FECHA,NUMERO";

		// the sum yields a single record
		stmt += " INDEX PROYECTO=" + projectCode;

		purchaseDeliveryStmt = prepareStatement2(stmt);
		ResultSet r = purchaseDeliveryStmt.executeQuery();

		// An aggregate SELECT always returns one record, so next() is called once without checking
		// its result.
		r.next();
		row.set("COMALBARANES", r.getBigDecimal("TOTALBARAN"));
	}

	private void loadPurchaseOrders() throws SQLException {

		assert purchaseOrderStmt == null;

		String stmt = "SELECT SUM(TOTPEDIDO),SUM(TOTPENDIENTE),SUM(TOTSERVIDO),SUM(TOTANULADO)"
		+ " FROM COMPEDIDOS"
		+ " ORDER BY PROYECTO,ANYO,SERIE,NUMERO";

		stmt += " INDEX PROYECTO=" + projectCode;

		purchaseOrderStmt = prepareStatement2(stmt);
		ResultSet r = purchaseOrderStmt.executeQuery();

		r.next();
		row.set("COMPEDIDOS", r, "TOTPEDIDO");
		row.set("COMPED_SERV", r, "TOTSERVIDO");
		row.set("COMPED_ANUL", r, "TOTANULADO");
		row.set("COMPED_PDTE", r, "TOTPENDIENTE");
	}

	private void loadSalesDeliveries() throws SQLException {

		assert salesDeliveryStmt == null && salesDeliveryLineStmt == null;

		salesDeliveryStmt = prepareStatement2("SELECT ANYO,SERIE,NUMERO,TOTALBARAN,CAMBIO,DTOCOM,DTOESP,DTOPPAG"
		+ " FROM VENALBARANES"
		+ " ORDER BY PROYECTO,ANYO,SERIE,NUMERO"
		+ " INDEX PROYECTO=" + projectCode);

		// Lines of type 'V' and lines with no cost price are left out of the delivery costs.
		if (withCosts) salesDeliveryLineStmt = prepareStatement2("SELECT UNIDADES,PCOSTE FROM VENALBLIN"
		+ " WHERE TIPOLIN<>'V' AND PCOSTE<>NULL"
		+ " ORDER BY ANYO,SERIE,NUMERO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?");

		BigDecimal total = ZERO;

		ResultSet r = salesDeliveryStmt.executeQuery();
		while (r.next()) {
			BigDecimal totalbaranAmount = r.getBigDecimal("TOTALBARAN");
			total = total.add(totalbaranAmount);

			if (withCosts) {
				// Sales deliveries pass no custom amount, so their TOTALBARAN always counts as
				// material sales.
				addMaterialCosts(salesDeliveryLineStmt, r, totalbaranAmount, null);
			}
		}

		row.set("VENALBARANES", total);
	}

	private void loadSalesOrders() throws SQLException {

		assert salesOrderStmt == null;

		String stmt = "SELECT SUM(TOTPEDIDO),SUM(TOTPENDIENTE),SUM(TOTSERVIDO),SUM(TOTANULADO)"
		+ " FROM VENPEDIDOS"
		+ " ORDER BY PROYECTO,ANYO,SERIE,NUMERO";

		stmt += " INDEX PROYECTO=" + projectCode;

		salesOrderStmt = prepareStatement2(stmt);
		ResultSet r = salesOrderStmt.executeQuery();

		r.next();
		row.set("VENPEDIDOS", r, "TOTPEDIDO");
		row.set("VENPED_SERV", r, "TOTSERVIDO");
		row.set("VENPED_ANUL", r, "TOTANULADO");
		row.set("VENPED_PDTE", r, "TOTPENDIENTE");
	}

	private void loadQuotes() throws SQLException {

		assert quoteStmt == null;

		quoteStmt = prepareStatement2("SELECT SITUACION,TOTAL"
		+ " FROM PRESUPUESTOS"
		+ " ORDER BY PROYECTO,ANYO,SERIE,NUMERO"
		+ " INDEX PROYECTO=" + projectCode);

		ResultSet r = quoteStmt.executeQuery();

		// all quotes of this project are summed into the same row by situation,
		// so the totals start from zero
		row.set("PRESUP_ESTU", ZERO);
		row.set("PRESUP_PRES", ZERO);
		row.set("PRESUP_ACEP", ZERO);
		row.set("PRESUP_ANUL", ZERO);

		while (r.next()) {
			// A quote situation outside '0' to '3' aborts the whole summary with an SQLException.
			char situacion = r.getString("SITUACION").charAt(0);
			BigDecimal amount = r.getBigDecimal("TOTAL");

			// BUSINESS RULE: quote totals are bucketed by their situation code
			// '0'=estudio, '1'=presupuesto, '2'=aceptado, '3'=anulado.
			switch (situacion) {
			case '0': row.add("PRESUP_ESTU", amount); break;
			case '1': row.add("PRESUP_PRES", amount); break;
			case '2': row.add("PRESUP_ACEP", amount); break;
			case '3': row.add("PRESUP_ANUL", amount); break;
			default: throw new SQLException("Situación errónea: " + situacion);
			}
		}
	}

	private void loadContracts() throws SQLException {

		assert contractStmt == null;

		contractStmt = prepareStatement2("SELECT SUM(C.TOTAL) FROM CONTRATOS,CONTRATOS_CALCULAR(CODIGO) C"
		+ " ORDER BY PROYECTO,CODIGO"
		+ " INDEX PROYECTO=" + projectCode);

		// BUSINESS RULE: a contract total comes from CONTRATOS_CALCULAR.
		ResultSet r = contractStmt.executeQuery();

		r.next();
		row.set("CONTRATOS", r, "C.TOTAL");
	}

	private void loadJobs() throws SQLException {

		assert jobStmt == null;

		// BUSINESS RULE: the expenses of each job are summed from TRABAGAS by a
		// QUERY subselect joined as Q on the job key ANYO,DEPARTAMENTO,NUMERO.
		String column = "GASTOS";
		String codeOrder = "ANYO,DEPARTAMENTO,NUMERO";
		String expenseQuery = "SELECT SUM(IMPORTE) FROM TRABAGAS"
		+ " ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?";
		String source = "QUERY(" + "'" + column + " DECIMAL" + "','" + expenseQuery + "'," + codeOrder + ")";
		String stmt = "SELECT ANYO,DEPARTAMENTO,NUMERO,IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,Q." + column + ",CAMBIO,DTOCOM,DTOESP,DTOPPAG"
		+ " FROM TRABAJOS," + source + " Q"
		+ " ORDER BY PROYECTO,ANYO,DEPARTAMENTO,NUMERO";

		stmt += " INDEX PROYECTO=" + projectCode;

		jobStmt = prepareStatement2(stmt);

		if (withCosts) {
			jobMaterialStmt = prepareStatement2("SELECT UNIDADES,PCOSTE FROM TRABAMAT"
			+ " WHERE PCOSTE<>NULL ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");

			jobLaborStmt = prepareStatement2("SELECT HORAS,PCOSTE FROM TRABAMOB"
			+ " WHERE PCOSTE<>NULL ORDER BY ANYO,DEPARTAMENTO,NUMERO INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
		}

		ResultSet r = jobStmt.executeQuery();

		// all jobs of this project are summed into the same row, so the totals
		// start from zero
		row.set("TRABAJOS", ZERO);
		row.set("TRABAMAT", ZERO);
		row.set("TRABAMOB", ZERO);
		row.set("TRABAGAS", ZERO);

		while (r.next()) {
			BigDecimal importefac = r.getBigDecimal("IMPORTEFAC");
			BigDecimal prefacmat = r.getBigDecimal("PREFACMAT");
			BigDecimal prefacmob = r.getBigDecimal("PREFACMOB");
			BigDecimal gastos = r.getBigDecimal("Q." + column);

			// BUSINESS RULE: material and labor prices used for invoicing default
			// to the job item totals when no custom invoicing price was set.
			if (prefacmat == null) prefacmat = r.getBigDecimal("TOTALMAT");
			if (prefacmob == null) prefacmob = r.getBigDecimal("TOTALMOB");

			// the total is the custom invoicing amount when set, otherwise the sum
			// of the material and labor invoicing prices
			row.add("TRABAJOS", importefac != null ? importefac : prefacmat.add(prefacmob));
			row.add("TRABAMAT", prefacmat);
			row.add("TRABAMOB", prefacmob);
			row.add("TRABAGAS", gastos);
			// The job expenses join the project expenses in expenseTotal, which computeTotals
			// counts as costs and shows as COSTES_GAS.
			expenseTotal = expenseTotal.add(gastos);

			if (withCosts) {
				addMaterialCosts(jobMaterialStmt, r, prefacmat, importefac);
				// With a custom invoicing amount, the sales were already counted as other sales by
				// addMaterialCosts, so addLaborCosts adds only the labor cost and no labor sales.
				addLaborCosts(r, prefacmob, importefac);
			}
		}
	}

	private void addMaterialCosts(PreparedStatement lineStmt, ResultSet r, BigDecimal amount, BigDecimal salesAmount) throws SQLException {

		// Primero cargo los valores comunes a todas las líneas del documento
		BigDecimal exchangeRate = r.getBigDecimal("CAMBIO");
		BigDecimal dtocom = r.getBigDecimal("DTOCOM");
		BigDecimal dtoesp = r.getBigDecimal("DTOESP");
		BigDecimal dtoppag = r.getBigDecimal("DTOPPAG");

		// Después obtengo el sumatorio de los costes de sus líneas
		for (int i = 1; i <= 3; i++) lineStmt.setObject(i, r.getObject(i));
		ResultSet r2 = lineStmt.executeQuery();
		BigDecimal costAmount = ZERO;

		while (r2.next()) {
			BigDecimal uni = r2.getBigDecimal("UNIDADES");
			costAmount = costAmount.add(r2.getBigDecimal("PCOSTE").multiply(uni));
		}

		if (salesAmount != null) {
			// BUSINESS RULE: a custom invoicing amount is converted by CAMBIO,
			// discounted (DTOCOM, DTOESP, DTOPPAG) and counted as other sales.
			BigDecimal localAmount = salesAmount.multiply(exchangeRate).setScale(4, RoundingMode.HALF_UP);
			BigDecimal visitedOtrAmount = ArticlePricing.applyDiscountChain(localAmount, dtocom, dtoesp, dtoppag);
			row.add("VENTAS_OTR", visitedOtrAmount);
		} else {
			// BUSINESS RULE: otherwise the material amount is converted by CAMBIO,
			// discounted (DTOCOM, DTOESP, DTOPPAG) and counted as material sales.
			BigDecimal localAmount = amount.multiply(exchangeRate).setScale(4, RoundingMode.HALF_UP);
			BigDecimal visitedMatAmount = ArticlePricing.applyDiscountChain(localAmount, dtocom, dtoesp, dtoppag);
			row.add("VENTAS_MAT", visitedMatAmount);
		}

		// BUSINESS RULE: material costs are units times cost price (PCOSTE),
		// rounded to 2 decimals.
		row.add("COSTES_MAT", costAmount.setScale(2, RoundingMode.HALF_UP));
	}

	private void addLaborCosts(ResultSet r, BigDecimal amount, BigDecimal salesAmount) throws SQLException {

		// Primero cargo los valores comunes a todas las líneas del trabajo
		BigDecimal exchangeRate = r.getBigDecimal("CAMBIO");
		BigDecimal dtocom = r.getBigDecimal("DTOCOM");
		BigDecimal dtoesp = r.getBigDecimal("DTOESP");
		BigDecimal dtoppag = r.getBigDecimal("DTOPPAG");

		// Después obtengo el sumatorio de los costes de la mano de obra
		for (int i = 1; i <= 3; i++) jobLaborStmt.setObject(i, r.getObject(i));
		ResultSet r2 = jobLaborStmt.executeQuery();
		BigDecimal costAmount = ZERO;

		while (r2.next()) {
			BigDecimal hor = r2.getBigDecimal("HORAS");
			costAmount = costAmount.add(r2.getBigDecimal("PCOSTE").multiply(hor));
		}

		BigDecimal visitedMobAmount;
		// BUSINESS RULE: when no custom invoicing amount is set, the labor amount
		// is converted by CAMBIO, discounted (DTOCOM, DTOESP, DTOPPAG) and
		// counted as labor sales.
		if (salesAmount == null) {
			BigDecimal localAmount = amount.multiply(exchangeRate).setScale(4, RoundingMode.HALF_UP);
			visitedMobAmount = ArticlePricing.applyDiscountChain(localAmount, dtocom, dtoesp, dtoppag);
			row.add("VENTAS_MOB", visitedMobAmount);
		}

		// BUSINESS RULE: labor costs are hours times the hour cost price PCOSTE,
		// rounded to 2 decimals.
		row.add("COSTES_MOB", costAmount.setScale(2, RoundingMode.HALF_UP));
	}

	/**
	 * Example: sales 1000 and costs 800 give BENEFICIO 200; PORCENT is set only when computeMargin
	 * returns a value.
	 */
	private void computeTotals() {
		
		// BUSINESS RULE: profit (BENEFICIO) is sales minus costs; sales
		// (VENTAS) come from materials, labor and other invoiced amounts, and
		// costs (COSTES) from material and labor costs plus expenses.
		BigDecimal sales = row.getBigDecimal("VENTAS_MAT")
								.add(row.getBigDecimal("VENTAS_MOB"))
								.add(row.getBigDecimal("VENTAS_OTR"));

		BigDecimal costs = row.getBigDecimal("COSTES_MAT")
								.add(row.getBigDecimal("COSTES_MOB"))
								.add(expenseTotal);
		
		// BUSINESS RULE: profit margin is reported as a percentage.
		BigDecimal margin = ArticlePricing.computeMargin(true, costs, sales);
		
		row.set("COSTES_GAS", expenseTotal);
		row.set("VENTAS", sales);
		row.set("COSTES", costs);
		row.set("BENEFICIO", sales.subtract(costs));
		if (margin != null) row.set("PORCENT", valueToString(margin) + " %");
	}

	@Override
	public SQLRow nextRow() throws SQLException {

		// Returns null after the summary row, or before run has been called.
		if (!active) return null;

		// NOTE: every call starts from the column defaults; the project rows are
		// returned first, then the expense rows (with detail), and the last call
		// returns the summary row.
		row.setDefaults();

		// Each call returns at most one row: first the project rows, then the expense rows when
		// detail is on, and then the summary.
		if (projectQuery != null && projectQuery.hasNext()) return readProjectRow();

		if (expenseQuery != null && expenseQuery.hasNext()) {
			if (withExpenseDetail) return readExpenseRow();
			else drainExpenses();
		}

		// Reached only once the project and expense queries are exhausted, so expenseTotal already
		// holds every PROYECGAS amount before the jobs add their TRABAGAS expenses to it.
		loadPurchaseDeliveries();
		loadPurchaseOrders();
		loadSalesDeliveries();
		loadSalesOrders();
		loadQuotes();
		loadContracts();
		loadJobs();
		// The sales and cost columns are only filled by the withCosts branches, so without costs
		// the summary leaves VENTAS, COSTES, BENEFICIO and PORCENT at their defaults.
		if (withCosts) computeTotals();

		// Cleared before returning so the next call returns null; each loader asserts its
		// statement is still null, so the loaders must run at most once per run.
		active = false;
		return row;
	}

	@Override
	public void close() throws SQLException {

		active = false;
		expenseTotal = ZERO;

		closeResource(projectQuery); projectQuery = null;
		closeResource(expenseQuery); expenseQuery = null;

		closeResource(purchaseDeliveryStmt); purchaseDeliveryStmt = null;
		closeResource(purchaseOrderStmt); purchaseOrderStmt = null;
		closeResource(salesDeliveryStmt); salesDeliveryStmt = null;
		closeResource(salesDeliveryLineStmt); salesDeliveryLineStmt = null;
		closeResource(salesOrderStmt); salesOrderStmt = null;
		closeResource(quoteStmt); quoteStmt = null;
		closeResource(contractStmt); contractStmt = null;
		closeResource(jobStmt); jobStmt = null;
		closeResource(jobMaterialStmt); jobMaterialStmt = null;
		closeResource(jobLaborStmt); jobLaborStmt = null;
	}
}
