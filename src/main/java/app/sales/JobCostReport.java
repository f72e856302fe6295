/*
 * Builds a job cost and margin report in two passes. On the first pass, run reads the jobs that
 * match the CashSummary filters, once for each situation code. For each job it works out material,
 * labor and expense cost, the discounted sale and the margin. It writes one row per job into the
 * temporary #TRABAJOS table and adds the job's figures to a second temporary table keyed by its
 * CLIENTE or DEPARTAMENTO value. On a later pass, run opens a cursor over the keys of a temporary
 * table and then a job detail query. Each nextRow call returns one job row, or a grouped material
 * or labor line that belongs to the job just returned. The methods share state through jobQuery's
 * current row and through statements created on first use, and close releases all of them.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;
import lib.util.XDate;

public class JobCostReport extends RowSource {

	private CashSummary summary;
	private ReportParams params;
	private Statement statement;
	/**
	 * 1-based number of the single SITUACION placeholder in jobQuery. buildJobQuery leaves it
	 * unbound, and loadJobs sets it again for each situation code.
	 */
	private int paramIndex;
	private SQLQuery keyQuery;
	private SQLQuery jobQuery;
	private SQLQuery materialQuery;
	private SQLQuery laborQuery;
	private SQLQuery expenseQuery;
	private PreparedStatement insertJobStatement;
	private PreparedStatement selectTotalsStatement;
	private PreparedStatement insertTotalsStatement;
	private PreparedStatement updateTotalsStatement;
	private NumberSequencer yearResolver;
	/**
	 * Values for the job query placeholders, in the order the placeholders appear in the SQL text.
	 * Entry i binds parameter i+1, and a null entry marks the situation slot.
	 */
	private final List<Object> jobQueryArgs = new ArrayList<>();
	/**
	 * The same row object is returned by every nextRow call, so a caller must read it before
	 * asking for the next one.
	 */
	private final SQLRow row = new SQLRow(rowType);

	/**
	 * Job rows fill the first nineteen columns. Detail rows fill ARTICULO or OPERARIO, NOMBRE, one
	 * cost and sale pair, BENEFICIO and PORCENT, and the rest stay null after setNulls.
	 */
	private static final SQLRowType rowType;

	static {
		rowType = new SQLRowType();
		rowType.add("ANYO", Types.INTEGER);
		rowType.add("DEPARTAMENTO", Types.CHAR);
		rowType.add("NUMERO", Types.INTEGER);
		rowType.add("D.NOMBRE", Types.CHAR);
		rowType.add("CLIENTE", Types.INTEGER);
		rowType.add("C.NOMBREF", Types.CHAR);
		rowType.add("FECHA", Types.DATE);
		rowType.add("FECHAFIN", Types.DATE);
		rowType.add("FACFECHA", Types.DATE);
		rowType.add("MATCOSTE", Types.DECIMAL);
		rowType.add("MATVENTA", Types.DECIMAL);
		rowType.add("MOBCOSTE", Types.DECIMAL);
		rowType.add("MOBVENTA", Types.DECIMAL);
		rowType.add("GASTOS", Types.DECIMAL);
		rowType.add("IMPORTE", Types.DECIMAL);
		rowType.add("IMPORTEFAC", Types.DECIMAL);
		rowType.add("BENEFICIO", Types.DECIMAL);
		rowType.add("PORCENT", Types.DECIMAL);
		rowType.add("OBSERV", Types.CHAR);
		rowType.add("ARTICULO", Types.CHAR);
		rowType.add("OPERARIO", Types.INTEGER);
		rowType.add("NOMBRE", Types.CHAR);
	}

	/**
	 * Uses the same first element of where that run reads. An order array with more than six
	 * entries gets EMPTY_ROW_TYPE; any other gets the full layout.
	 */
	@Override
	public SQLRowType getRowType(XArray where) {
		XArray order = (XArray) where.get(0);
		return(order.size() > 6)
			?  EMPTY_ROW_TYPE
			:  rowType
			;
	}

	/**
	 * The where array must hold exactly one element. close runs first, so nothing left from an
	 * earlier pass survives into this one, and every lazily created query is rebuilt for the
	 * current pass.
	 */
	@Override
	public void run(XArray where) throws SQLException {
		assert(where.size() == 1);
		XArray order = (XArray) where.get(0);
		close();
		if (isFirstPass()) {  // cashSummary
			summary = new CashSummary(order);
			loadJobs();
		} else {  // reportParams
			params = new ReportParams(order);
			openKeyCursor();
		}
	}

	/**
	 * The statement must exist before the two table builders use it, and both tables must exist
	 * before processJob inserts into them. The query is built once and rerun for each code
	 * character: opened plus audited gives "0123" and four runs. n counts jobs across all runs for
	 * the progress message. An empty code string runs no query at all.
	 */
	private void loadJobs() throws SQLException {
		int n = 1;
		statement = createStatement2();
		createTotalsTable();
		createJobsTable();
		buildJobQuery();
		String situationCodes = situationCodes();
		for (int i = 0; i < situationCodes.length(); i++) {
			jobQuery.set(paramIndex, situationCodes.substring(i, i + 1));
			jobQuery.run();
			while (jobQuery.hasNext()) {
				showProgress("Leyendo Trabajos...", n++);
				processJob();
				jobQuery.next();
			}
		}
	}

	/**
	 * CODIGO and NOMBRE take their types from storeName: CLIENTE gets an integer code and a
	 * 40-character name, and DEPARTAMENTO gets a two-character code and a 30-character name. The
	 * extra UNIQUE key is skipped when cashboxName is CODIGO, which the primary key already
	 * covers.
	 */
	private void createTotalsTable() throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE #" + summary.storeName + " (");
		if (summary.storeName.equals("CLIENTE")) {
			sql.append("CODIGO INTEGER  NOT NULL,");
			sql.append("NOMBRE CHAR(40) NOT NULL,");
		} else {
			assert(summary.storeName.equals("DEPARTAMENTO"));
			sql.append("CODIGO CHAR(2)  NOT NULL,");
			sql.append("NOMBRE CHAR(30) NOT NULL,");
		}
		sql.append("TOTALCOSTE DECIMAL(2),");
		sql.append("IMPORTEFAC DECIMAL(2),");
		sql.append("BENEFICIO  DECIMAL(2),");
		sql.append("PORCENT    DECIMAL(2),");
		sql.append("PRIMARY KEY (CODIGO)");
		if (!summary.cashboxName.equals("CODIGO"))
			sql.append(",UNIQUE (" + summary.cashboxName + ",CODIGO)");
		sql.append(")");
		statement.executeUpdate(sql.toString());
	}

	/**
	 * The UNIQUE key starts with storeName, adds cashboxName only when it ends in " DESC", then
	 * ends with the job key. For example, CLIENTE with "NOMBRE DESC" gives UNIQUE (CLIENTE,NOMBRE
	 * DESC,ANYO,DEPARTAMENTO,NUMERO).
	 */
	private void createJobsTable() throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE #TRABAJOS (");
		sql.append("ANYO         INTEGER NOT NULL,");
		sql.append("DEPARTAMENTO CHAR(2) NOT NULL,");
		sql.append("NUMERO       INTEGER NOT NULL,");
		sql.append("CLIENTE      INTEGER NOT NULL,");
		sql.append("FECHA        DATE NOT NULL,");
		sql.append("FECHAFIN     DATE,");
		sql.append("FACFECHA     DATE,");
		sql.append("MATCOSTE     DECIMAL(2),");
		sql.append("MATVENTA     DECIMAL(2),");
		sql.append("MOBCOSTE     DECIMAL(2),");
		sql.append("MOBVENTA     DECIMAL(2),");
		sql.append("GASTOS       DECIMAL(2),");
		sql.append("IMPORTE      DECIMAL(2),");
		sql.append("IMPORTEFAC   DECIMAL(2),");
		sql.append("BENEFICIO    DECIMAL(2),");
		sql.append("PORCENT      DECIMAL(2),");
		sql.append("PRIMARY KEY (ANYO,DEPARTAMENTO,NUMERO),");
		sql.append("UNIQUE (" + summary.storeName);
		if (summary.cashboxName.endsWith(" DESC"))
			sql.append("," + summary.cashboxName);
		sql.append(",ANYO,DEPARTAMENTO,NUMERO))");
		statement.executeUpdate(sql.toString());
	}

	/**
	 * Placeholders appear in the text in this order: the two in the FROM clause, then the WHERE
	 * filters, then the INDEX values. Arguments must be appended in that same order. Exactly one
	 * situation slot is reserved. The WHERE clause reserves it only when both invoice bounds are
	 * set, and that ORDER BY branch adds none. Every other branch reserves it inside INDEX.
	 */
	private void buildJobQuery() throws SQLException {
		StringBuilder sql = new StringBuilder();
		jobQueryArgs.clear();
		paramIndex = 0;
		sql.append("SELECT ANYO,DEPARTAMENTO,NUMERO,");
		sql.append("D.NOMBRE,CLIENTE,C.NOMBREF,");
		sql.append("FECHA,FECHAFIN,F.FECHA,");
		sql.append("CAMBIO,DTOCOM,DTOESP,DTOPPAG,");
		sql.append("TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,IMPORTEFAC ");
		sql.append("FROM TRABAJOS,DEPARTAMENTOS D,CONTACTOS C,");
		sql.append("VENFACTURAS F");
		// TIPOS_COMPROBAR is bound here with flagged and rows and then referenced in the WHERE
		// clause, so both parts hang on the same null check.
		if (summary.rows != null) {
			sql.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
			jobQueryArgs.add(summary.flagged);
			jobQueryArgs.add(summary.rows);
		}
		sql.append(" WHERE DEPARTAMENTO=D.CODIGO");
		sql.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		sql.append(" AND FACANYO=F.ANYO");
		sql.append(" AND FACSERIE=F.SERIE AND FACNUMERO=F.NUMERO");
		if (summary.rows != null)
			sql.append(" AND TIPOS_COMPROBAR");
		if (summary.storeCode != null) {
			sql.append(" AND CLIENTE=?");
			jobQueryArgs.add(summary.storeCode);
		}
		if (summary.cashboxCode != null) {
			sql.append(" AND PROYECTO=?");
			jobQueryArgs.add(summary.cashboxCode);
		}
		if (summary.cashierName != null) {
			sql.append(" AND DEPARTAMENTO=?");
			jobQueryArgs.add(summary.cashierName);
		}
		if (summary.ticketFirst != null) {
			sql.append(" AND RESPONSABLE=?");
			jobQueryArgs.add(summary.ticketFirst);
		}
		if (summary.ticketLast != null) {
			sql.append(" AND REPRESENTANTE=?");
			jobQueryArgs.add(summary.ticketLast);
		}
		if (summary.invoiceFirst != null && summary.invoiceLast != null) {
			sql.append(" AND SITUACION=?");
			addSituationParam();
		}
		if (summary.noteCount != null) {
			sql.append(" AND MOTIVANUL=?");
			jobQueryArgs.add(summary.noteCount);
		}
		if (!summary.opened && summary.closed && !summary.audited)
			sql.append(" AND FACANYO<>NULL");
		// All date filters are bound as strings made by toString.
		if (summary.openDate != null) {
			sql.append(" AND FECHA>=?");
			jobQueryArgs.add(summary.openDate.toString());
		}
		if (summary.openTime != null) {
			sql.append(" AND FECHA<=?");
			jobQueryArgs.add(summary.openTime.toString());
		}
		if (summary.closeDate != null) {
			sql.append(" AND FECHAFIN>=?");
			jobQueryArgs.add(summary.closeDate.toString());
		}
		if (summary.closeTime != null) {
			sql.append(" AND FECHAFIN<=?");
			jobQueryArgs.add(summary.closeTime.toString());
		}
		if (summary.reportDate != null) {
			sql.append(" AND F.FECHA>=?");
			jobQueryArgs.add(summary.reportDate.toString());
		}
		if (summary.lastUpdate != null) {
			sql.append(" AND F.FECHA<=?");
			jobQueryArgs.add(summary.lastUpdate.toString());
		}
		// The first branch that applies wins: the invoice pair, then storeCode, then ticketFirst,
		// and otherwise SITUACION alone.
		sql.append(" ORDER BY ");
		if (summary.invoiceFirst != null && summary.invoiceLast != null) {
			sql.append("AVIANYO,AVINUMERO,ANYO,DEPARTAMENTO,NUMERO INDEX ");
			sql.append("AVIANYO=?,AVINUMERO=?");
			jobQueryArgs.add(summary.invoiceFirst);
			jobQueryArgs.add(summary.invoiceLast);
			appendYearRange(sql);
		} else if (summary.storeCode != null) {
			// SITUACION=? comes before CLIENTE=? in the text here, so the slot is reserved before
			// storeCode is added. The else branch has the reverse order.
			if (summary.opened && !summary.closed) {
				sql.append("FACANYO,SITUACION,CLIENTE,");
				sql.append("ANYO,DEPARTAMENTO,NUMERO ");
				sql.append("INDEX FACANYO=NULL,SITUACION=?,");
				addSituationParam();
				sql.append("CLIENTE=?");
				jobQueryArgs.add(summary.storeCode);
			} else {
				sql.append("CLIENTE,SITUACION,ANYO,DEPARTAMENTO,NUMERO ");
				sql.append("INDEX CLIENTE=?,SITUACION=?");
				jobQueryArgs.add(summary.storeCode);
				addSituationParam();
			}
			appendYearRange(sql);
		} else if (summary.ticketFirst != null) {
			sql.append("RESPONSABLE,SITUACION,ANYO,DEPARTAMENTO,NUMERO ");
			sql.append("INDEX RESPONSABLE=?,SITUACION=?");
			jobQueryArgs.add(summary.ticketFirst);
			addSituationParam();
			appendYearRange(sql);
		} else {
			sql.append("SITUACION,");
			if (summary.opened && !summary.closed)
				sql.append("FACANYO,");
			sql.append("ANYO,DEPARTAMENTO,NUMERO ");
			sql.append("INDEX ");
			if (summary.opened && !summary.closed)
				sql.append("FACANYO=NULL,");
			sql.append("SITUACION=?");
			addSituationParam();
			appendYearRange(sql);
		}
		jobQuery = newQuery(sql.toString());
		// Binds every fixed argument once. The situation slot is skipped because loadJobs sets it
		// before each run.
		for (int i = 0; i < jobQueryArgs.size(); i++) {
			if (i + 1 != paramIndex)
				jobQuery.set(i + 1, jobQueryArgs.get(i));
		}
	}

	/**
	 * paramIndex becomes the list size after the null is added, which is the slot's parameter
	 * number. For example, with only storeCode set and opened false, the WHERE clause adds
	 * storeCode (1), the INDEX adds storeCode (2), and the slot becomes parameter 3.
	 */
	private void addSituationParam() {
		jobQueryArgs.add(null);
		paramIndex = jobQueryArgs.size();
	}

	/**
	 * The year bounds come from openDate and openTime. When both resolve to the same year,
	 * ANYO=year is written as a literal into INDEX, and it adds no argument. DEPARTAMENTO=?
	 * follows, with its argument, only when cashierName is set. Otherwise ANYO> and ANYO< are
	 * appended for whichever bound exists.
	 */
	private void appendYearRange(StringBuilder sql) throws SQLException {
		Integer minYear = (summary.openDate == null) ? null : resolveYear(summary.openDate);
		Integer maxYear = (summary.openTime == null) ? null : resolveYear(summary.openTime);
		if (minYear != null && maxYear != null && minYear.equals(maxYear)) {  // por índice
			sql.append(",ANYO=" + minYear);
			if (summary.cashierName != null) {
				sql.append(",DEPARTAMENTO=?");
				jobQueryArgs.add(summary.cashierName);
			}
		} else {
			if (minYear != null)
				sql.append(",ANYO>" + minYear);
			if (maxYear != null)
				sql.append(",ANYO<" + maxYear);
		}
	}

	/**
	 * The insert is prepared on first use. Its sixteen columns must stay in the same order as the
	 * setObject calls below.
	 */
	private void processJob() throws SQLException {

		if (insertJobStatement == null)
			insertJobStatement = prepareInsert("#TRABAJOS",
				"ANYO",
				"DEPARTAMENTO",
				"NUMERO",
				"CLIENTE",
				"FECHA",
				"FECHAFIN",
				"FACFECHA",
				"MATCOSTE",
				"MATVENTA",
				"MOBCOSTE",
				"MOBVENTA",
				"GASTOS",
				"IMPORTE" ,
				"IMPORTEFAC",
				"BENEFICIO",
				"PORCENT"
			);

		Integer year = jobQuery.getInteger("ANYO");
		String departmentCode = jobQuery.getString("DEPARTAMENTO");
		Integer number = jobQuery.getInteger("NUMERO");
		BigDecimal matCost = materialCost();
		BigDecimal matSale = discountedTotal("MAT");
		BigDecimal mobCost = laborCost();
		BigDecimal mobSale = discountedTotal("MOB");
		BigDecimal expTotal = expenseTotal(year, departmentCode, number);
		BigDecimal importe = null;
		BigDecimal importeFac = jobQuery.getBigDecimal("IMPORTEFAC");
		BigDecimal matMobCost = matCost.add(mobCost).add(expTotal);
		BigDecimal matMobSale = matSale.add(mobSale);
		// When the job carries no IMPORTEFAC, the computed sale becomes IMPORTEFAC and IMPORTE
		// stays null. Otherwise the invoiced amount is kept, and the computed sale goes to
		// IMPORTE.
		if (importeFac == null)
			importeFac = matMobSale;
		else
			importe = matMobSale;
		// Cost includes expenses. For example, material 100, labor 50 and expenses 10 give 160,
		// and against an IMPORTEFAC of 200 the profit is 40.
		BigDecimal beneficio = importeFac.subtract(matMobCost);
		BigDecimal porcent =
			ArticlePricing.computeMargin(summary.hasBankDeposit, matMobCost, importeFac);
		int n = 1;
		insertJobStatement.setObject(n++, year);
		insertJobStatement.setObject(n++, departmentCode);
		insertJobStatement.setObject(n++, number);
		insertJobStatement.setObject(n++, jobQuery.get("CLIENTE"));
		insertJobStatement.setObject(n++, jobQuery.get("FECHA"));
		insertJobStatement.setObject(n++, jobQuery.get("FECHAFIN"));
		insertJobStatement.setObject(n++, jobQuery.get("F.FECHA"));
		insertJobStatement.setObject(n++, matCost);
		insertJobStatement.setObject(n++, matSale);
		insertJobStatement.setObject(n++, mobCost);
		insertJobStatement.setObject(n++, mobSale);
		insertJobStatement.setObject(n++, expTotal);
		insertJobStatement.setObject(n++, importe);
		insertJobStatement.setObject(n++, importeFac);
		insertJobStatement.setObject(n++, beneficio);
		insertJobStatement.setObject(n++, porcent);
		insertJobStatement.executeUpdate();
		saveTotals(matMobCost, importeFac, beneficio, porcent);
	}

	/**
	 * The key is the current job's value in the storeName column. A key seen before is updated; a
	 * new key is inserted.
	 */
	private void saveTotals(BigDecimal matMobCost, BigDecimal importeFac,
							BigDecimal beneficio, BigDecimal porcent) throws SQLException {
		if (selectTotalsStatement == null)
			selectTotalsStatement = prepareStatement2("SELECT TOTALCOSTE,IMPORTEFAC FROM #" + summary.storeName + " WHERE CODIGO=?");
		Object key = jobQuery.get(summary.storeName);
		selectTotalsStatement.setObject(1, key);
		ResultSet rs = selectTotalsStatement.executeQuery();
		if (rs.next())
			updateTotals(matMobCost, importeFac, rs);
		else
			insertTotals(matMobCost, importeFac, beneficio, porcent);
	}

	/**
	 * BENEFICIO and PORCENT are recomputed from the running sums rather than added. For example,
	 * jobs of 160/200 and 90/100 give 250/300 and a profit of 50. The row was just read, so an
	 * update count of zero is treated as an error.
	 */
	private void updateTotals(BigDecimal matMobCost, BigDecimal importeFac, ResultSet rs)
			throws SQLException {
		if (updateTotalsStatement == null)
			updateTotalsStatement = prepareStatement2("UPDATE #" + summary.storeName + " SET TOTALCOSTE=?,IMPORTEFAC=?,BENEFICIO=?,PORCENT=? WHERE CODIGO=?");
		matMobCost = matMobCost.add(rs.getBigDecimal("TOTALCOSTE"));
		importeFac = importeFac.add(rs.getBigDecimal("IMPORTEFAC"));
		BigDecimal beneficio = importeFac.subtract(matMobCost);
		BigDecimal porcent =
			ArticlePricing.computeMargin(summary.hasBankDeposit, matMobCost, importeFac);
		int n = 1;
		updateTotalsStatement.setObject(n++, matMobCost);
		updateTotalsStatement.setObject(n++, importeFac);
		updateTotalsStatement.setObject(n++, beneficio);
		updateTotalsStatement.setObject(n++, porcent);
		updateTotalsStatement.setObject(n++, jobQuery.get(summary.storeName));
		if (updateTotalsStatement.executeUpdate() == 0)
			throw new SQLException();
	}

	/**
	 * NOMBRE comes from C.NOMBREF or D.NOMBRE, depending on storeName. Any other storeName throws
	 * AssertionError even when assertions are disabled.
	 */
	private void insertTotals(BigDecimal matMobCost, BigDecimal importeFac,
							  BigDecimal beneficio, BigDecimal porcent) throws SQLException {
		if (insertTotalsStatement == null)
			insertTotalsStatement = prepareInsert("#" + summary.storeName,
				"CODIGO",
				"NOMBRE",
				"TOTALCOSTE",
				"IMPORTEFAC",
				"BENEFICIO",
				"PORCENT"
			);
		String name;
		if (summary.storeName.equals("CLIENTE"))
			name = jobQuery.getString("C.NOMBREF");
		else {
			if (!summary.storeName.equals("DEPARTAMENTO"))
				throw new AssertionError();
			name = jobQuery.getString("D.NOMBRE");
		}
		int n = 1;
		insertTotalsStatement.setObject(n++, jobQuery.get(summary.storeName));
		insertTotalsStatement.setObject(n++, name);
		insertTotalsStatement.setObject(n++, matMobCost);
		insertTotalsStatement.setObject(n++, importeFac);
		insertTotalsStatement.setObject(n++, beneficio);
		insertTotalsStatement.setObject(n++, porcent);
		insertTotalsStatement.executeUpdate();
	}

	/**
	 * Adds up IMPORTE over every TRABAGAS line of the given job. A job with no lines gives zero.
	 */
	private BigDecimal expenseTotal(Integer year, String departmentCode, Integer number) {
		if (expenseQuery == null)
			expenseQuery = newQuery("SELECT IMPORTE FROM TRABAGAS ORDER BY ANYO,DEPARTAMENTO,NUMERO INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
		int n = 1;
		expenseQuery.set(n++, year);
		expenseQuery.set(n++, departmentCode);
		expenseQuery.set(n++, number);
		BigDecimal total = Numbers.ZERO;
		expenseQuery.run();
		while (expenseQuery.hasNext()) {
			total = total.add(expenseQuery.getBigDecimal(1));
			expenseQuery.next();
		}
		return(total);
	}

	/**
	 * Prefers the pre-invoice amount and falls back to the total: "MAT" reads PREFACMAT, then
	 * TOTALMAT.
	 */
	private BigDecimal discountedTotal(String postfix) {
		BigDecimal preSale = jobQuery.getBigDecimal("PREFAC" + postfix);
		if (preSale == null)
			preSale = jobQuery.getBigDecimal("TOTAL" + postfix);
		return(applyDiscounts(preSale));
	}

	/**
	 * TRABAMAT is read only when summary.balanced is set, and otherwise the cost is zero. The
	 * query is created and stored on first use inside the conditional expression.
	 */
	private BigDecimal materialCost() {
		return(
			summary.balanced
			?  sumResourceCost(materialQuery == null ?
					materialQuery = newQuery("SELECT UNIDADES,PCOSTE FROM TRABAMAT ORDER BY ANYO,DEPARTAMENTO,NUMERO INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?")
				:	materialQuery,
				"UNIDADES")
			:  Numbers.ZERO
		);
	}

	private BigDecimal laborCost() {
		return(
			summary.balanced
			?  sumResourceCost(laborQuery == null ?
					laborQuery = newQuery("SELECT HORAS,PCOSTE FROM TRABAMOB ORDER BY ANYO,DEPARTAMENTO,NUMERO INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?")
				:	laborQuery,
				"HORAS")
			:  Numbers.ZERO
		);
	}

	/**
	 * Each line is rounded to two decimals HALF_UP before it is added. For example, 3 × 1.255 =
	 * 3.765 becomes 3.77. Lines with a null or zero PCOSTE are skipped. The cursor is bound to the
	 * job that is current in jobQuery.
	 */
	private BigDecimal sumResourceCost(SQLQuery resourceQuery, String quantityColumn) {
		BigDecimal total = Numbers.ZERO;
		int n = 1;
		resourceQuery.set(n++, jobQuery.get("ANYO"));
		resourceQuery.set(n++, jobQuery.get("DEPARTAMENTO"));
		resourceQuery.set(n++, jobQuery.get("NUMERO"));
		resourceQuery.run();
		while (resourceQuery.hasNext()) {
			BigDecimal cost = resourceQuery.getBigDecimal("PCOSTE");
			if (cost != null && cost.signum() != 0)
				total = total.add(cost.multiply(resourceQuery.getBigDecimal(quantityColumn))
					.setScale(2, RoundingMode.HALF_UP));
			resourceQuery.next();
		}
		return(total);
	}

	/**
	 * The total is converted by CAMBIO and rounded first, so 120.00 × 0.5 gives 60.00. The
	 * discount chain runs only when hasCardSales is false.
	 */
	private BigDecimal applyDiscounts(BigDecimal total) {
		BigDecimal cambio = jobQuery.getBigDecimal("CAMBIO");
		BigDecimal dtoCom = jobQuery.getBigDecimal("DTOCOM");
		BigDecimal dtoEsp = jobQuery.getBigDecimal("DTOESP");
		BigDecimal dtoPPag = jobQuery.getBigDecimal("DTOPPAG");
		total = total.multiply(cambio).setScale(2, RoundingMode.HALF_UP);
		if (!summary.hasCardSales)
			total = ArticlePricing.applyDiscountChain(total, dtoCom, dtoEsp, dtoPPag);
		return(total);
	}

	/**
	 * "012" already includes 2, so closed adds nothing when opened is set. Closed alone gives "2",
	 * and audited appends "3".
	 */
	private String situationCodes() {
		StringBuilder sit = new StringBuilder();
		if (summary.opened) {
			sit.append("012");
		} else if (summary.closed)
			sit.append("2");
		if (summary.audited)
			sit.append("3");
		return(sit.toString());
	}

	/**
	 * The detail query is prepared here but not run. nextRow runs it once for each key read from
	 * #params.code, in the order set by description.
	 */
	private void openKeyCursor() {
		openDetailQuery();
		keyQuery = newQuery("SELECT CODIGO FROM #" + params.code + " ORDER BY " + params.description);
		keyQuery.run();
	}

	/**
	 * T.OBSERV and T.DESCRIP are selected only when isPriceBased is set, and observations reads
	 * them only in that case. The single INDEX placeholder is parameter 1, which nextRow binds to
	 * each key.
	 */
	private void openDetailQuery() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ANYO,DEPARTAMENTO,NUMERO,D.NOMBRE,");
		sql.append("CLIENTE,C.NOMBREF,FECHA,FECHAFIN,FACFECHA,");
		sql.append("MATCOSTE,MATVENTA,MOBCOSTE,MOBVENTA,GASTOS,");
		sql.append("IMPORTE,IMPORTEFAC,BENEFICIO,PORCENT,");
		sql.append("T.CAMBIO,T.DTOCOM,T.DTOESP,T.DTOPPAG");
		if (params.isPriceBased)
			sql.append(",T.OBSERV,T.DESCRIP");
		sql.append(" FROM #TRABAJOS,TRABAJOS T,DEPARTAMENTOS D,CONTACTOS C");
		sql.append(" WHERE ANYO=T.ANYO");
		sql.append(" AND DEPARTAMENTO=T.DEPARTAMENTO");
		sql.append(" AND NUMERO=T.NUMERO");
		sql.append(" AND DEPARTAMENTO=D.CODIGO");
		sql.append(" AND 'C'=C.TIPO AND CLIENTE=C.CODIGO");
		sql.append(" ORDER BY " + params.code);
		if (params.description.endsWith(" DESC"))
			sql.append("," + params.description);
		sql.append(" INDEX " + params.code + "=?");
		jobQuery = newQuery(sql.toString());
	}

	/**
	 * close has cleared materialQuery, so in this pass the field holds this item-level query.
	 * Ordering by ARTICULO keeps lines of the same article next to each other, which the grouping
	 * in fillDetailRow depends on.
	 */
	private void openMaterialDetail() {
		if (materialQuery == null)
			materialQuery = newQuery("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,DESCUENTO,PCOSTE FROM TRABAMAT,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,ARTICULO INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
		int n = 1;
		materialQuery.set(n++, jobQuery.get("ANYO"));
		materialQuery.set(n++, jobQuery.get("DEPARTAMENTO"));
		materialQuery.set(n++, jobQuery.get("NUMERO"));
		materialQuery.run();
	}

	/**
	 * Takes the operator's name from CONTACTOS rows of type 'O'. Ordering by OPERARIO keeps each
	 * operator's lines next to each other for grouping.
	 */
	private void openLaborDetail() {
		if (laborQuery == null)
			laborQuery = newQuery("SELECT OPERARIO,O.NOMBREF,HORAS,PRECIO,DESCUENTO,PCOSTE FROM TRABAMOB,CONTACTOS O WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,OPERARIO INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
		int n = 1;
		laborQuery.set(n++, jobQuery.get("ANYO"));
		laborQuery.set(n++, jobQuery.get("DEPARTAMENTO"));
		laborQuery.set(n++, jobQuery.get("NUMERO"));
		laborQuery.run();
	}

	/**
	 * The NumberSequencer is created once, copies its setup from this source, and is released by
	 * close.
	 */
	private Integer resolveYear(XDate date) throws SQLException {
		if (yearResolver == null)
			(yearResolver = new NumberSequencer()).copyFrom(this);
		return(yearResolver.yearOf(date));
	}

	/**
	 * A null PCOSTE counts as zero. Otherwise quantity × cost is rounded to two decimals HALF_UP.
	 */
	private BigDecimal unitCost(SQLQuery cursor, String quantityColumn) {
		BigDecimal cost = cursor.getBigDecimal("PCOSTE");
		if (cost == null)
			return(Numbers.ZERO);
		return(cost.multiply(cursor.getBigDecimal(quantityColumn)).setScale(2, RoundingMode.HALF_UP));
	}

	/**
	 * The price is scaled by params.exchangeRate to four decimals, then combined with quantity and
	 * the line DESCUENTO. The header discount chain is applied only when includeLines is false.
	 */
	private BigDecimal lineAmount(SQLQuery cursor, String quantityColumn) {
		BigDecimal quantity = cursor.getBigDecimal(quantityColumn);
		BigDecimal price = cursor.getBigDecimal("PRECIO");
		BigDecimal discount = cursor.getBigDecimal("DESCUENTO");
		BigDecimal importe =
			ArticlePricing.applyDiscountTotal(quantity, ArticlePricing.scalePrice(price, params.exchangeRate, 4), discount);
		if (!params.includeLines)
			importe = ArticlePricing.applyDiscountChain(importe, params.commercialDiscount, params.specialDiscount, params.paymentDiscount);
		return(importe);
	}

	String observations() {
		if (!params.isPriceBased)
			return(null);
		String observ = jobQuery.getString("T.OBSERV");
		if (observ == null)
			observ = jobQuery.getString("T.DESCRIP");
		return(observ);
	}

	/**
	 * Reads every consecutive cursor row with the same item id and leaves the cursor on the next
	 * item's first row. For example, two lines of one article with costs 3.00 and 4.50 give a
	 * single row with cost 7.50.
	 */
	private void fillDetailRow(SQLQuery cursor,
			String idColumn, String nameColumn, String quantityColumn,
			String costColumn, String saleColumn) {
		Object itemId = cursor.get(idColumn);
		String itemName = cursor.getString(nameColumn);
		BigDecimal cost = Numbers.ZERO;
		BigDecimal sales = Numbers.ZERO;
		// A null item id is only expected for material lines, and the name then comes from the
		// line's own NOMBRE.
		if (itemId == null) {
			assert(itemName == null && idColumn.equals("ARTICULO"));
			itemName = cursor.getString("NOMBRE");
		}
		// group consecutive lines of the same item
		while (cursor.hasNext() && valuesEqual(itemId, cursor.get(idColumn))) {
			cost = cost.add(unitCost(cursor, quantityColumn));
			sales = sales.add(lineAmount(cursor, quantityColumn));
			cursor.next();
		}
		BigDecimal profit = sales.subtract(cost);
		// The margin uses params.includeTotals, while the job rows used summary.hasBankDeposit.
		BigDecimal margin = ArticlePricing.computeMargin(params.includeTotals, cost, sales);
		row.set(idColumn, itemId);
		row.set("NOMBRE", itemName);
		row.set(costColumn, cost);
		row.set(saleColumn, sales);
		row.set("BENEFICIO", profit);
		row.set("PORCENT", margin);
	}

	/**
	 * Pending material lines come first, then labor lines, then the next job. When the current
	 * key's jobs run out, the next key is bound and the query is rerun. Null is returned once both
	 * keys and jobs are exhausted.
	 */
	@Override
	public SQLRow nextRow() {
		row.setNulls();
		if (materialQuery != null && materialQuery.hasNext()) {
			fillDetailRow(materialQuery, "ARTICULO", "A.NOMBRE", "UNIDADES", "MATCOSTE", "MATVENTA");
			return(row);
		}
		if (laborQuery != null && laborQuery.hasNext()) {
			fillDetailRow(laborQuery, "OPERARIO", "O.NOMBREF", "HORAS", "MOBCOSTE", "MOBVENTA");
			return(row);
		}
		if (keyQuery == null || jobQuery == null
				|| (!keyQuery.hasNext() && !jobQuery.hasNext())
		) {
			return(null);  // no más registros
		}
		if (!jobQuery.hasNext()) {
			jobQuery.set(1, keyQuery.get(1));
			keyQuery.next();
			jobQuery.run();
		}
		// The detail cursors are opened for the job being returned, and their grouped lines come
		// out on the following calls, before the next job.
		if (params.isInvoiced) {
			openMaterialDetail();
			openLaborDetail();
		}
		row.set("ANYO", jobQuery);
		row.set("DEPARTAMENTO", jobQuery);
		row.set("NUMERO", jobQuery);
		row.set("D.NOMBRE", jobQuery);
		row.set("CLIENTE", jobQuery);
		row.set("C.NOMBREF", jobQuery);
		row.set("FECHA", jobQuery);
		row.set("FECHAFIN", jobQuery);
		row.set("FACFECHA", jobQuery);
		row.set("MATCOSTE", jobQuery);
		row.set("MATVENTA", jobQuery);
		row.set("MOBCOSTE", jobQuery);
		row.set("MOBVENTA", jobQuery);
		row.set("GASTOS", jobQuery);
		row.set("IMPORTE", jobQuery);
		row.set("IMPORTEFAC", jobQuery);
		row.set("BENEFICIO", jobQuery);
		row.set("PORCENT", jobQuery);
		row.set("OBSERV", observations());
		// loadRates receives the job row while it is still current, before next() moves off it,
		// and the detail lines read later are priced through params fields.
		params.loadRates(jobQuery);
		jobQuery.next();
		return(row);
	}

	/**
	 * Every field is nulled as well as closed, so each lazy creator builds a fresh query or
	 * statement in the next pass.
	 */
	@Override
	public void close() throws SQLException {
		summary = null;
		params = null;
		closeResource(statement);
		statement = null;
		closeResource(jobQuery);
		jobQuery = null;
		closeResource(materialQuery);
		materialQuery = null;
		closeResource(laborQuery);
		laborQuery = null;
		closeResource(expenseQuery);
		expenseQuery = null;
		closeResource(insertJobStatement);
		insertJobStatement = null;
		closeResource(keyQuery);
		keyQuery = null;
		closeResource(selectTotalsStatement);
		selectTotalsStatement = null;
		closeResource(insertTotalsStatement);
		insertTotalsStatement = null;
		closeResource(updateTotalsStatement);
		updateTotalsStatement = null;
		closeResource(yearResolver);
		yearResolver = null;
	}
}
