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
import java.util.Iterator;
import java.util.Objects;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Builds a sales summary in two calls. A call with more than five options loads temporary total
 * tables. A call with five options reads those tables back as family, article and series rows.
 */
public abstract class SalesSummaryQuery extends RowSource {

	// Leídos en open(XArray)
	// ----------------------
	private String codeFrom;
	private String codeTo;
	private String familyFilter;
	protected Integer groupLevel;
	protected XDate periodStart;
	protected XDate periodEnd;
	protected XDate reportDateFrom;
	protected XDate reportDateTo;
	protected String filterText;
	protected boolean includeArticles;
	protected boolean includeSeries;
	protected boolean useNewFormat;
	private boolean skipLineDiscounts;
	private boolean byFamily;				// haremos total por familias
	private boolean byArticle;				// haremos total por artículos
	private boolean bySerie;				// haremos total por series
	private String familySort;
	private String articleSort;
	private Boolean typeFlag;
	private XArray typeCodes;

	// Consultas
	// ---------
	private Statement statement;
	private SQLQuery familyQuery;
	private SQLQuery articleQuery;
	private SQLQuery serieQuery;
	private SQLQuery deliveryQuery;
	private SQLQuery ticketQuery;
	private SQLQuery jobQuery;

	// Sentencias de actualización
	// ---------------------------
	private PreparedStatement insertFamilyStmt;
	private PreparedStatement insertArticleStmt;
	private PreparedStatement insertSerieStmt;
	private PreparedStatement updateFamilyStmt;
	private PreparedStatement updateArticleStmt;
	private PreparedStatement updateSerieStmt;

	// Totales
	// -------
	private BigDecimal totalAmount = Numbers.ZERO;
	private BigDecimal familyAmount = Numbers.ZERO;

	// Variables de salida
	// -------------------
	private BigDecimal boxUnits = null;
	private final SQLRow rowBuffer = new SQLRow(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("FAMILIA",Types.CHAR);
		ROW_TYPE.add("ARTICULO",Types.CHAR);
		ROW_TYPE.add("NOMBRE",Types.CHAR);
		ROW_TYPE.add("ARTSERIE",Types.CHAR);
		ROW_TYPE.add("UNIDADES",Types.DECIMAL);
		ROW_TYPE.add("CAJAS",Types.INTEGER);
		ROW_TYPE.add("IMPORTE",Types.DECIMAL);
		ROW_TYPE.add("PRECIO",Types.DECIMAL);
		ROW_TYPE.add("PORCENT",Types.DECIMAL);
	}

	// Agrupaciones
	//
	// Las tablas de totales se rellenan en el método open(),
	// y el método nextRow() solo muestra los datos.
	//
	// Si no hay que agrupar, las tablas no se crean.

	@Override
	public SQLRowType getRowType(XArray params) {
		// The option count picks the row type. Past five options it is the loading call, which
		// returns EMPTY_ROW_TYPE. Otherwise it is the reading call, which returns ROW_TYPE.
		if(((XArray)params.get(0)).size() > 5)
			return EMPTY_ROW_TYPE;
		return ROW_TYPE;
	}

	// Lee los parámetros adicionales de las subclases.
	protected void readExtraParams(Iterator itParams) { }

	// Consultas a albaranes.
	// Devuelve null si no se implementa.
	protected SQLQuery deliveryQueryFactory() throws SQLException {
		return null;
	}
	// Consultas a tickets.
	// Devuelve null si no se implementa.
	protected SQLQuery ticketQueryFactory() {
		return null;
	}
	// Consultas a trabajos.
	// Devuelve null si no se implementa.
	protected SQLQuery jobQueryFactory() throws SQLException {
		return null;
	}

	/**
	 * Expects exactly one parameter, the option list. Any other count throws SQLException before
	 * anything is closed or created.
	 */
	@Override
	public void run(XArray params) throws SQLException {

		// Verificar número de parámetros
		// ------------------------------
		final int nParams = params.size();
		if(nParams != 1)
			throw new SQLException();

		// Obtener parámetros
		// ------------------
		Iterator it = ((XArray)params.get(0)).iterator();

		// Cerrar objetos existentes
		// -------------------------
		close();

		// Crear la sentencia principal
		// ----------------------------
		statement = createStatement2();

		if(isFirstPass()) {

			// Obtener opciones
			// ----------------
			periodStart = XDate.get(it.next());
			periodEnd = XDate.get(it.next());
			reportDateFrom = XDate.get(it.next());
			reportDateTo = XDate.get(it.next());
			codeFrom = (String)it.next();
			codeTo = (String)it.next();
			familyFilter = (String)it.next();
			groupLevel = (Integer)it.next();
			filterText = (String)it.next();
			skipLineDiscounts = (Boolean)it.next();
			byFamily = (Boolean)it.next();
			byArticle = (Boolean)it.next();
			bySerie = (Boolean)it.next();
			familySort = (String)it.next();
			articleSort = (String)it.next();
			includeArticles = (Boolean)it.next();
			includeSeries = (Boolean)it.next();
			useNewFormat = (Boolean)it.next();
			typeFlag = (Boolean)it.next();
			typeCodes = (XArray)it.next();

			// The subclass must use up every remaining option. The assert below checks that none
			// are left.
			readExtraParams(it);

			assert(!it.hasNext());

			// Cargar tablas con resultados
			// ----------------------------
			loadRows();
		}
		else {

			// Obtener opciones que no depende del
			// intervalo seleccionado.
			// -----------------------------------
			byFamily = (Boolean)it.next();
			byArticle = (Boolean)it.next();
			bySerie = (Boolean)it.next();
			familySort = (String)it.next();
			articleSort = (String)it.next();

			assert(!it.hasNext());

			// Crear sentencias para obtener totales
			// -------------------------------------
			prepareQueries();
		}
	}

	/**
	 * Each insert and update into the total tables commits on its own.
	 */
	private void loadRows() throws SQLException {

		setAutoCommit(true);

		// Crear tablas intermedias
		// ------------------------
		createFamilyTable();
		createArticleTable();
		createSerieTable();
		createTotalTable();

		// Obtener consulta maestra
		// ------------------------
		buildMainQuery();

		// Consultar documentos
		// --------------------
		deliveryQuery = deliveryQueryFactory();
		ticketQuery = ticketQueryFactory();
		jobQuery = jobQueryFactory();

		// Obtener todos los artículos...
		// ------------------------------
		for(articleQuery.run(); articleQuery.hasNext(); articleQuery.next()) {
			accumulateLines(deliveryQuery,"Albaranes");
			accumulateLines(ticketQuery,"Tickets");
			accumulateLines(jobQuery,"Trabajos");
		}

		// Guardar total general
		// ---------------------
		saveTotal();
	}

	/**
	 * query must be one of the three document queries. Parameter 1 is set to the current article
	 * code.
	 */
	private void accumulateLines(SQLQuery query,String docType) throws SQLException {
		if(query == null)
			return;
		final String code = articleQuery.getString("CODIGO");
		final String progressPrefix = "Artículo  '" + code + "' - Líneas " + docType + "  ...  ";
		int lineNo = 1;
		showProgress(progressPrefix);
		query.set(1,code);
		query.run();
		while(query.hasNext()) {
			showProgress(progressPrefix + lineNo++);

			// Leer datos de la línea
			// ----------------------
			final String serie = query.getString("ARTSERIE");
			final BigDecimal units = query.getBigDecimal("UNIDADES");
			final Integer boxes = (Integer)query.get("CAJAS");
			BigDecimal grossPrice = query.getBigDecimal("PRECIO");
			BigDecimal discountPercent = Numbers.ZERO;
			BigDecimal commercialPercent = Numbers.ZERO;
			BigDecimal specialPercent = Numbers.ZERO;
			BigDecimal paymentPercent = Numbers.ZERO;

			// Only delivery and job lines carry discounts and an exchange rate. Ticket lines keep
			// a zero line discount and the unconverted price.
			if((query == deliveryQuery) || (query == jobQuery)) {

				// Referencia al albarán leída en su consulta
				// ------------------------------------------
				discountPercent = query.getBigDecimal("DESCUENTO");
				final BigDecimal exchangeRate = query.getBigDecimal("A.CAMBIO");
				commercialPercent = query.getBigDecimal("A.DTOCOM");
				specialPercent = query.getBigDecimal("A.DTOESP");
				paymentPercent = query.getBigDecimal("A.DTOPPAG");

				// Convertir precio según el cambio del documento
				// ----------------------------------------------
				grossPrice = ArticlePricing.scalePrice(grossPrice,exchangeRate,4);
			}

			// Calcular importe de la línea con su descuento
			// ---------------------------------------------
			final BigDecimal lineAmount0 =
				ArticlePricing.applyDiscountTotal(units,grossPrice,discountPercent);

			// Aplicar descuento por cliente (comercial, pronto pago, etc.)
			BigDecimal lineAmount = lineAmount0;
			// The customer discount chain applies on top of the line discount, and only when
			// skipLineDiscounts is off.
			if((query == deliveryQuery) || (query == jobQuery)) {
				if(!skipLineDiscounts)
					lineAmount = ArticlePricing.applyDiscountChain(
						lineAmount0,commercialPercent,specialPercent,paymentPercent);
			}

			// Acumular total general
			// ----------------------
			totalAmount = totalAmount.add(lineAmount);

			// Acumular totales de familia
			// ---------------------------
			updateFamilyTotals(units,lineAmount);

			// Acumular totales de artículo
			// ----------------------------
			updateArticleTotals(units,boxes,lineAmount);

			// Acumular totales por aquellos artículos con serie
			// -------------------------------------------------
			updateSerieTotals(serie,units,boxes,lineAmount);

			// Obtener siguiente línea
			// -----------------------
			query.next();
		}
	}

	private void prepareQueries() throws SQLException {

		// Leer importe total
		// ------------------
		ResultSet rs = statement.executeQuery(
			"SELECT IMPORTE FROM #TOTIMPORTE WHERE CODIGO=1");
		rs.next();
		totalAmount = rs.getBigDecimal("IMPORTE");

		// Crear consulta de familias
		// --------------------------
		if(byFamily) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM #FAMILIAS ORDER BY ");
			// Every order ends in CODIGO, so rows with the same name, units or amount still come
			// out in a fixed order.
			if(familySort.equals("N"))
				sb.append("NOMBRE,CODIGO");
			else if(familySort.equals("U"))
				sb.append("UNIDADES DESC,CODIGO");
			else if(familySort.equals("I"))
				sb.append("IMPORTE DESC,CODIGO");
			else if(familySort.equals("C"))
				sb.append("CODIGO");
			else throw new SQLException();
			familyQuery = newQuery(sb.toString());
			familyQuery.run();
		}

		// Crear consulta de artículos
		// ---------------------------
		if(byArticle) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM #ARTICULOS ORDER BY ");
			// With family grouping, articles come out sorted within their family. The INDEX
			// FAMILIA=? filter limits them to the family that nextRow binds, so the query is only
			// run there, family by family.
			if(byFamily)
				sb.append("FAMILIA,");
			if(articleSort.equals("N"))
				sb.append("NOMBRE,CODIGO");
			else if(articleSort.equals("U"))
				sb.append("UNIDADES DESC,CODIGO");
			else if(articleSort.equals("I"))
				sb.append("IMPORTE DESC,CODIGO");
			else if(articleSort.equals("C"))
				sb.append("CODIGO");
			else throw new SQLException();
			if(byFamily)
				sb.append(" INDEX FAMILIA=?");
			articleQuery = newQuery(sb.toString());
			if(!byFamily)
				articleQuery.run();
		}

		// Crear consulta de series
		// ------------------------
		if(bySerie)
			serieQuery = newQuery(
				"SELECT * FROM #ARTSERIES ORDER BY ARTICULO,SERIE INDEX ARTICULO=?");
	}

	/**
	 * The UNIQUE key repeats the ORDER BY that prepareQueries uses for the same sort code, so the
	 * two must be changed together.
	 */
	private void createFamilyTable() throws SQLException {
		if(!byFamily) return;
		showProgress("Creando tabla de familias...");
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE #FAMILIAS (");
		sb.append("CODIGO CHAR(10) NOT NULL,");
		sb.append("NOMBRE CHAR(30) NOT NULL,");
		sb.append("UNIDADES DECIMAL(3) NOT NULL,");
		sb.append("IMPORTE DECIMAL(2) NOT NULL,");
		sb.append("PRIMARY KEY (CODIGO)");
		if(familySort.equals("N"))
			sb.append(",UNIQUE (NOMBRE,CODIGO)");
		else if(familySort.equals("U"))
			sb.append(",UNIQUE (UNIDADES DESC,CODIGO)");
		else if(familySort.equals("I"))
			sb.append(",UNIQUE (IMPORTE DESC,CODIGO)");
		else if(!familySort.equals("C"))
			throw new SQLException();
		sb.append(")");
		statement.executeUpdate(sb.toString());
	}

	private void createArticleTable() throws SQLException {
		if(!byArticle) return;
		showProgress("Creando tabla de artículos...");
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE #ARTICULOS (");
		if(byFamily)
			sb.append("FAMILIA CHAR(10) NOT NULL,");
		sb.append("CODIGO   CHAR(15) NOT NULL,");
		sb.append("NOMBRE   CHAR(45) NOT NULL,");
		sb.append("UNICAJA  DECIMAL(3),");
		sb.append("UNIDADES DECIMAL(3) NOT NULL,");
		sb.append("CAJAS    INTEGER NOT NULL,");
		sb.append("IMPORTE DECIMAL(2) NOT NULL,");
		// With sort code C the primary key already gives the order, so the UNIQUE key is needed
		// only to put the family first.
		if(articleSort.equals("C")) {
			sb.append("PRIMARY KEY (CODIGO)");
			if(byFamily)
				sb.append(",UNIQUE (FAMILIA,CODIGO)");
		}
		else {
			sb.append("PRIMARY KEY (CODIGO)");
			sb.append(",UNIQUE (");
			if(byFamily)
				sb.append("FAMILIA,");
			if(articleSort.equals("N"))
				sb.append("NOMBRE,CODIGO");
			else if(articleSort.equals("U"))
				sb.append("UNIDADES DESC,CODIGO");
			else if(articleSort.equals("I"))
				sb.append("IMPORTE DESC,CODIGO");
			else throw new SQLException();
			sb.append(")");
		}
		sb.append(")");
		statement.executeUpdate(sb.toString());
	}

	private void createSerieTable() throws SQLException {
		if(!bySerie) return;
		showProgress("Creando tabla de series...");
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE #ARTSERIES (");
		sb.append("ARTICULO CHAR(15) NOT NULL,");
		sb.append("SERIE    NCHAR(15) NOT NULL,");
		sb.append("UNIDADES DECIMAL(3) NOT NULL,");
		sb.append("CAJAS    INTEGER NOT NULL,");
		sb.append("IMPORTE DECIMAL(2) NOT NULL,");
		sb.append("PRIMARY KEY (ARTICULO,SERIE))");
		statement.executeUpdate(sb.toString());
	}

	private void createTotalTable() throws SQLException {
		showProgress("Inicializando total importe...");
		statement.executeUpdate(
			"CREATE TABLE #TOTIMPORTE (CODIGO INTEGER NOT NULL," +
			"IMPORTE DECIMAL(2) NOT NULL,PRIMARY KEY (CODIGO))");
	}

	/**
	 * Reads ARTICULOS, joined to FAMILIAS when grouping by family. With type codes it also filters
	 * through TIPOS_COMPROBAR, taking typeFlag and typeCodes as parameters 1 and 2.
	 */
	private void buildMainQuery() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT CODIGO");
		if(byArticle)
			sb.append(",NOMBRE,UNICAJA");
		if(byFamily)
			sb.append(",FAMILIA,F.NOMBRE");
		sb.append(" FROM ARTICULOS");

		final ArrayList<String> filters = new ArrayList<>();

		if(byFamily) {
			sb.append(",FAMILIAS F");
			filters.add("FAMILIA=F.CODIGO");
		}

		if(typeCodes != null) {
			sb.append(",TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
			filters.add("TIPOS_COMPROBAR");
		}

		int n = 0;
		while(n < filters.size()) {
			sb.append((n == 0) ? " WHERE " : " AND ");
			sb.append(filters.get(n++));
		}

		sb.append(" ORDER BY ");
		filters.clear();

		// Las comillas de los valores se duplican para no romper el literal
		if(familyFilter != null) {
			sb.append("FAMILIA,");
			filters.add("FAMILIA='" + familyFilter.replace("'","''") + "'");
		}
		sb.append("CODIGO");
		// INDEX bounds are inclusive. An article whose code equals codeFrom or codeTo is kept.
		if(codeFrom != null) filters.add("CODIGO>'" + codeFrom.replace("'","''") + "'");
		if(codeTo != null) filters.add("CODIGO<'" + codeTo.replace("'","''") + "'");

		n = 0;
		// The family and code filters are added as INDEX conditions after the ORDER BY, matching
		// how the reading call filters #ARTICULOS.
		while(n < filters.size()) {
			sb.append((n == 0) ? " INDEX " : ",");
			sb.append(filters.get(n++));
		}
		articleQuery = newQuery(sb.toString());
		if(typeCodes != null) {
			articleQuery.set(1,typeFlag);
			articleQuery.set(2,typeCodes);
		}
	}

	/**
	 * Adds to the row when the family already exists, and inserts it otherwise. The first line for
	 * a family sets its starting units and amount.
	 */
	private void updateFamilyTotals(BigDecimal units,BigDecimal lineAmount)
		throws SQLException {

		// Obtener código de familia
		// -------------------------
		if(!byFamily) return;
		// An article without family is totalled under an empty family code and name
		final String fam = Objects.toString(articleQuery.getString("FAMILIA"),"");

		// Actualizar total de familia en la tabla
		// ---------------------------------------
		if(updateFamilyStmt == null)
			updateFamilyStmt = prepareStatement2("UPDATE #FAMILIAS" +
				" SET UNIDADES=UNIDADES+?,IMPORTE=IMPORTE+? WHERE CODIGO=?");
		int n = 1;
		updateFamilyStmt.setObject(n++,units);
		updateFamilyStmt.setObject(n++,lineAmount);
		updateFamilyStmt.setObject(n++,fam);
		if(updateFamilyStmt.executeUpdate() > 0) return;

		// No se ha encontrado actualizar, añadir valores
		// iniciales para esta familia.
		// ----------------------------------------------
		if(insertFamilyStmt == null)
			insertFamilyStmt = prepareStatement2("INSERT INTO #FAMILIAS" +
				" (CODIGO,NOMBRE,UNIDADES,IMPORTE)" +
				" VALUES (?,?,?,?)");
		n = 1;
		insertFamilyStmt.setObject(n++,fam);
		insertFamilyStmt.setObject(n++,Objects.toString(articleQuery.getString("F.NOMBRE"),""));
		insertFamilyStmt.setObject(n++,units);
		insertFamilyStmt.setObject(n++,lineAmount);
		insertFamilyStmt.executeUpdate();
	}

	private void updateArticleTotals(BigDecimal units,Integer boxes,BigDecimal lineAmount)
		throws SQLException {

		// Obtener código de artículo
		// --------------------------
		if(!byArticle) return;
		final String code = articleQuery.getString("CODIGO");

		// Actualizar total de artículo en la tabla
		// ----------------------------------------
		if(updateArticleStmt == null)
			updateArticleStmt = prepareStatement2("UPDATE #ARTICULOS SET" +
				" UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+?" +
				" WHERE CODIGO=?");
		int n = 1;
		updateArticleStmt.setObject(n++,units);
		updateArticleStmt.setObject(n++,boxes);
		updateArticleStmt.setObject(n++,lineAmount);
		updateArticleStmt.setObject(n++,code);
		if(updateArticleStmt.executeUpdate() > 0) return;

		// No se ha encontrado actualizar, añadir valores
		// iniciales para este artículo.
		// ----------------------------------------------
		if(insertArticleStmt == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO #ARTICULOS (CODIGO,NOMBRE,");
			if(byFamily)
				sb.append("FAMILIA,");
			sb.append("UNICAJA,UNIDADES,CAJAS,IMPORTE)");
			sb.append(" VALUES (");
			if(byFamily)
				sb.append("?,");
			sb.append("?,?,?,?,?,?)");
			insertArticleStmt = prepareStatement2(sb.toString());
		}
		n = 1;
		insertArticleStmt.setObject(n++,code);
		insertArticleStmt.setObject(n++,articleQuery.get("NOMBRE"));
		if(byFamily)
			insertArticleStmt.setObject(n++,Objects.toString(articleQuery.get("FAMILIA"),""));
		insertArticleStmt.setObject(n++,articleQuery.get("UNICAJA"));
		insertArticleStmt.setObject(n++,units);
		insertArticleStmt.setObject(n++,boxes);
		insertArticleStmt.setObject(n++,lineAmount);
		insertArticleStmt.executeUpdate();
	}

	/**
	 * Keyed on article and series together, so one series code can appear under several articles.
	 */
	private void updateSerieTotals(String serie,BigDecimal units,
		Integer boxes,BigDecimal lineAmount) throws SQLException {

		// Ignorar artículos no seriados
		// -----------------------------
		if(!bySerie || (serie == null))
			return;

		// Obtener referencia del artículo de la línea actual
		// --------------------------------------------------
		final String code = articleQuery.getString("CODIGO");

		// Actualizar total de serie en la tabla
		// -------------------------------------
		if(updateSerieStmt == null)
			updateSerieStmt = prepareStatement2("UPDATE #ARTSERIES SET" +
				" UNIDADES=UNIDADES+?,CAJAS=CAJAS+?,IMPORTE=IMPORTE+?" +
				" WHERE ARTICULO=? AND SERIE=?");
		int n = 1;
		updateSerieStmt.setObject(n++,units);
		updateSerieStmt.setObject(n++,boxes);
		updateSerieStmt.setObject(n++,lineAmount);
		updateSerieStmt.setObject(n++,code);
		updateSerieStmt.setObject(n++,serie);
		if(updateSerieStmt.executeUpdate() > 0) return;

		// No se ha encontrado actualizar, añadir valores
		// iniciales para este artículo.
		// ----------------------------------------------
		if(insertSerieStmt == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO #ARTSERIES (ARTICULO,SERIE,");
			sb.append("UNIDADES,CAJAS,IMPORTE) VALUES (?,?,?,?,?)");
			insertSerieStmt = prepareStatement2(sb.toString());
		}
		n = 1;
		insertSerieStmt.setObject(n++,code);
		insertSerieStmt.setObject(n++,serie);
		insertSerieStmt.setObject(n++,units);
		insertSerieStmt.setObject(n++,boxes);
		insertSerieStmt.setObject(n++,lineAmount);
		insertSerieStmt.executeUpdate();
	}

	/**
	 * Stores the grand total as the single row with code 1 that prepareQueries reads back.
	 */
	private void saveTotal() throws SQLException {
		PreparedStatement stmt = prepareStatement2("INSERT INTO #TOTIMPORTE (CODIGO,IMPORTE) VALUES (1,?)");
		stmt.setObject(1,totalAmount);
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Returns series rows first, then article rows, then family rows, so the output nests. A
	 * family row comes before its articles, and each article row comes before its series. Returns
	 * null when all three are used up.
	 */
	@Override
	public SQLRow nextRow() {
		SQLRow buf = rowBuffer;
		buf.setNulls();

		// Ver si queda alguna serie del artículo actual
		// ---------------------------------------------
		if((serieQuery != null) && serieQuery.hasNext()) {

			// Cantidades de esta serie
			// ------------------------
			final BigDecimal units = serieQuery.getBigDecimal("UNIDADES");
			final Integer boxes = serieQuery.getInteger("CAJAS");
			final BigDecimal amount = serieQuery.getBigDecimal("IMPORTE");
			BigDecimal price = Numbers.ZERO;

			// Obtener precio medio de venta de la serie
			// -----------------------------------------
			if(units.signum() != 0)
				price = amount.divide(units, 2, RoundingMode.HALF_UP);

			// Guardar datos de la serie en el registro
			// ----------------------------------------
			buf.set("ARTSERIE",serieQuery,"SERIE");
			// boxUnits still holds the UNICAJA of the article whose row was returned just before.
			buf.set("CAJAS",StockLookup.boxCount(units,boxUnits,boxes));
			buf.set("UNIDADES",units);
			buf.set("IMPORTE",amount);
			buf.set("PRECIO",price);

			// Obtener siguiente serie del artículo actual
			// -------------------------------------------
			serieQuery.next();
		}

		// Ver si queda algún artículo de la familia actual
		// ------------------------------------------------
		else if((articleQuery != null) && articleQuery.hasNext()) {

			// Obtener codigo de artículo
			// --------------------------
			final String artCode = articleQuery.getString("CODIGO");
			boxUnits = articleQuery.getBigDecimal("UNICAJA");

			// Leer totales de series de este artículo
			// ---------------------------------------
			if(serieQuery != null) {
				// Starting the series query here means the following calls return this article's
				// series before moving to the next article.
				serieQuery.set(1,artCode);
				serieQuery.run();
			}

			// Cantidades de este artículo
			// ---------------------------
			final BigDecimal units = articleQuery.getBigDecimal("UNIDADES");
			final Integer boxes = articleQuery.getInteger("CAJAS");
			final BigDecimal amount = articleQuery.getBigDecimal("IMPORTE");
			BigDecimal price = Numbers.ZERO;
			BigDecimal percent = Numbers.ZERO;

			// Obtener importe total del que calcularemos
			// en porcentaje, si códigos por familias, el
			// importe será el de esta familia; de lo contrario,
			// será el total
			// ------------------------------------------
			final BigDecimal baseAmount = byFamily ? familyAmount : totalAmount;

			// Obtener precio medio de venta del artículo
			// ------------------------------------------
			if(units.signum() != 0)
				price = amount.divide(units, 2, RoundingMode.HALF_UP);

			// Obtener porcentaje sobre el importe total
			// -----------------------------------------
			if(baseAmount.signum() != 0) {
				// The amount is multiplied by 100 before dividing, so 25.00 over 200.00 gives
				// 12.50. When the base is zero the percentage stays 0.
				percent = amount
					.multiply(Numbers.HUNDRED)
					.divide(baseAmount, 2, RoundingMode.HALF_UP);
			}

			// Guardar datos del artículo en el registro
			// -----------------------------------------
			buf.set("ARTICULO",artCode);
			buf.set("NOMBRE",articleQuery);
			buf.set("CAJAS",StockLookup.boxCount(units,boxUnits,boxes));
			buf.set("UNIDADES",units);
			buf.set("IMPORTE",amount);
			buf.set("PRECIO",price);
			buf.set("PORCENT",percent);

			// Obtener siguiente artículo
			// --------------------------
			articleQuery.next();
		}

		// Ver si queda alguna familia sin tratar
		// --------------------------------------
		else if((familyQuery != null) && familyQuery.hasNext()) {

			// Obtener information de la familia
			// ---------------------------------
			final String famCode = familyQuery.getString("CODIGO");

			// Leer totales de artículos de esta familia
			// -----------------------------------------
			if(articleQuery != null) {
				// Binds the INDEX FAMILIA=? filter, so the following calls list only this family's
				// articles.
				articleQuery.set(1,famCode);
				articleQuery.run();
			}

			// Cantidades de esta familia
			// --------------------------
			final BigDecimal units = familyQuery.getBigDecimal("UNIDADES");
			BigDecimal price = Numbers.ZERO;
			BigDecimal percent = Numbers.ZERO;
			// Kept in a field because the article rows that follow use it as their percentage
			// base.
			familyAmount = familyQuery.getBigDecimal("IMPORTE");

			// Obtener precio medio de venta de la familia
			// -------------------------------------------
			if(units.signum() != 0)
				price = familyAmount.divide(units, 2, RoundingMode.HALF_UP);

			// Obtener porcentaje sobre el importe total
			// -----------------------------------------
			if(totalAmount.signum() != 0) {
				percent = familyAmount
					.multiply(Numbers.HUNDRED)
					.divide(totalAmount, 2, RoundingMode.HALF_UP);
			}

			// Guardar datos de la familia en el registro
			// ------------------------------------------
			buf.set("FAMILIA",famCode);
			buf.set("NOMBRE",familyQuery);
			buf.set("UNIDADES",familyQuery);
			buf.set("IMPORTE",familyAmount);
			buf.set("PRECIO",price);
			buf.set("PORCENT",percent);

			// Obtener siguiente familia
			// -------------------------
			familyQuery.next();
		}
		else buf = null;

		return buf;
	}

	/**
	 * Every reference is set to null after closing, so calling close twice, or from open, does not
	 * close anything again.
	 */
	@Override
	public void close() throws SQLException {
		closeResource(statement);
		statement = null;
		// Cerrar consultas secundarias
		// ----------------------------
		closeResource(deliveryQuery);
		deliveryQuery = null;
		closeResource(ticketQuery);
		ticketQuery = null;
		closeResource(jobQuery);
		jobQuery = null;
		// Cerrar sentencias preparadas
		// ----------------------------
		closeResource(insertFamilyStmt);
		insertFamilyStmt = null;
		closeResource(updateFamilyStmt);
		updateFamilyStmt = null;
		closeResource(familyQuery);
		familyQuery = null;
		closeResource(insertArticleStmt);
		insertArticleStmt = null;
		closeResource(updateArticleStmt);
		updateArticleStmt = null;
		closeResource(articleQuery);
		articleQuery = null;
		closeResource(insertSerieStmt);
		insertSerieStmt = null;
		closeResource(updateSerieStmt);
		updateSerieStmt = null;
		closeResource(serieQuery);
		serieQuery = null;
	}
}
