/*
 * Keeps the lines of a purchase order (COMPEDLIN) or a sales order (VENPEDLIN) in step with the
 * figures that depend on them. Before each insert, update or delete, the order header is read into
 * the header row and into the party code and exchange-rate fields. The row methods then write the
 * line and push signed amounts into the order totals, the party's pending risk, the article's
 * pending units, article serial codes and the supplier tariff. SQL statements and helper forms are
 * created on first use, shared by these methods, and released in close. execute also runs extra
 * commands that position or build rows and then reuse the same insert and update path.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XMap;

import lombok.SneakyThrows;

public class PurchaseOrderLine extends RecordForm implements LineContext {

	/**
	 * Si el artículo no tiene tarifa en el proveedor, se crea una automáticamente con el
	 * precio 0, descuento 0, neto = true, y la referencia indicada.
	 */
	private PreparedStatement			insertPriceStmt;
	/**
	 * Reuses the ARTICULO and PROVEEDOR key of TARIFASPRO to set REFERENCIA; when no row matches,
	 * insertPriceStmt adds one.
	 */
	private PreparedStatement			updatePriceStmt;
	/**
	 * servedStmt, updatePendingStmt and the other statements whose SQL depends on tableName() are
	 * dropped by reloadLines when the table changes; articleSeriesStmt uses fixed SQL and is kept.
	 */
	private PreparedStatement			servedStmt, articleSeriesStmt, updatePendingStmt;
	private PreparedStatement			orderHeaderStmt;
	private PreparedStatement			updateOrderTotalsStmt;
	private PreparedStatement			lineQueryStmt;

	/**
	 * Helper forms are created on first use from this form with copyFrom and are closed in close.
	 */
	private BalanceUpdater				riskAccumulator;
	private CreditAvailability			riskReader;
	private DeliveryNoteLine2			purchaseLineSync;
	private DeliveryNoteLine			salesLineSync;

	private SerialWriter				articleSeries;
	private CanonLines					statusUpdater;

	/**
	 * Código del proveedor o cliente del pedido.
	 */
	private Integer						accountCode;
	/**
	 * Set by loadOrderHeader from the header's CAMBIO column and returned by getBaseAmount.
	 */
	private BigDecimal					exchangeRate;

	/**
	 * Atiende las órdenes CANONES, CLONAR, TALLACOL e IUPDATE; el resto pasa a la clase base.
	 */
	@Override
	public void execute(XArray arrayData) throws SQLException {

		// The first element is the command; each private handler reads the remaining elements in a
		// fixed order and asserts that none are left.
		switch ((String) arrayData.get(0)) {
			case "CANONES":
				updateFromKeys(arrayData);
				break;
			case "CLONAR":
				cloneLines(arrayData);
				break;
			case "TALLACOL":
				applySizeGrid(arrayData);
				break;
			case "IUPDATE":
				updateServed(arrayData);
				break;
			default:
				// The inherited path can reach prepareInsert, prepareUpdate or prepareDelete,
				// which dereference statusUpdater, so it must exist before the call.
				ensureStatusUpdater();
				super.execute(arrayData);
				break;
		}
	}

	@Override
	protected void defineColumns(SQLRowType rowDef) {
		super.defineColumns(rowDef);
		// These columns hold order-header and flag values that the row and header logic below read
		// and set by name.
		rowDef.add("SERVIDO", Types.BIT);
		rowDef.add("PEDSERVIDO", Types.BIT);
		rowDef.add("TOTPEDIDO", Types.DECIMAL);
		rowDef.add("TOTPENDIENTE", Types.DECIMAL);
		rowDef.add("TOTSERVIDO", Types.DECIMAL);
		rowDef.add("TOTANULADO", Types.DECIMAL);
		rowDef.add("RIESGODISP", Types.DECIMAL);
		rowDef.add("CANONES", Types.BIT);
	}

	/**
	 * @param recType
	 * @throws SQLException
	 */
	public void fetchLines(String recType) throws SQLException {
		// Only the two order-line tables are handled; the other table names make getOrderTable,
		// getPartyColumn and getTransactionType throw AssertionError.
		assert recType.equals("COMPEDLIN") || recType.equals("VENPEDLIN");
		String keyCols = "ANYO,SERIE,NUMERO,LINEA";
		loadTable(recType, keyCols, keyCols);

		// Lines loaded through this path must also have the status helper that the prepare methods
		// call.
		ensureStatusUpdater();
	}

	// ******************************************************************************
	// Procedimientos para mostrar, añadir, modificar y borrar registros
	// ******************************************************************************

	public void reloadLines(String recType) throws SQLException {
		assert recType.equals("COMPEDLIN") || recType.equals("VENPEDLIN");
		// The statements built for the other lines table are prepared again for this one.
		if (!recType.equals(tableName())) {
			closeResource(servedStmt);
			servedStmt = null;
			closeResource(orderHeaderStmt);
			orderHeaderStmt = null;
			closeResource(updateOrderTotalsStmt);
			updateOrderTotalsStmt = null;
			closeResource(updatePendingStmt);
			updatePendingStmt = null;
			closeResource(lineQueryStmt);
			lineQueryStmt = null;
		}
		reloadTable(recType, "ANYO,SERIE,NUMERO,LINEA", true);

		ensureStatusUpdater();
	}

	private void ensureStatusUpdater() {
		// Created only once, so later reloads keep the same helper.
		if (statusUpdater == null) {
			statusUpdater = new CanonLines();
			statusUpdater.copyFrom(this);
		}
	}

	/**
	 * @param args
	 * @throws SQLException
	 */

	private void cloneLines(XArray args) throws SQLException {
		// Expected arguments are op, source table, year, serie, number, line and copy count; with
		// a count of 0 the row is found but nothing is inserted.
		Iterator<Object> it = args.iterator();

		String op = (String) it.next();
		assert op.equals("CLONAR");
		String srcType = (String) it.next();
		Integer srcYear = (Integer) it.next();
		String srcSerie = (String) it.next();
		Integer srcNumber = (Integer) it.next();
		Integer srcLine = (Integer) it.next();
		int copies = (Integer) it.next();
		assert !it.hasNext();

		fetchLines(srcType);
		findRow(srcYear, srcSerie, srcNumber, srcLine);

		SQLRow curRow = getCurrentRow();
		// The same current row is reused on every pass, so each copy keeps the source's article,
		// units and prices. Only LINEA is cleared and the served units are set to zero.
		for (int index = 0; index < copies; index++) {
			curRow.setNull("LINEA");
			curRow.set("UNISERVIDO", Numbers.ZERO);
			prepareInsert();
		}
	}

	// ******************************************************************************
	// Sobreescribir los métodos prepare, add, update y delete
	// ******************************************************************************

	@Override
	public void prepareInsert() throws SQLException {
		// Loads the header so that accountCode and exchangeRate match this line's order before the
		// helper runs.
		loadOrderHeader(getCurrentRow());

		statusUpdater.insert(this);
	}

	@Override
	public void addRow() throws SQLException {
		SQLRow row = getCurrentRow();

		Integer year = row.getInteger("ANYO");

		String serie = row.getString("SERIE");
		Integer number = row.getInteger("NUMERO");
		String article = row.getString("ARTICULO");
		String artSeries = row.getString("ARTSERIE");
		BigDecimal orderUnits = row.getBigDecimal("UNIDADES");
		BigDecimal receivedUnits = row.getBigDecimal("UNISERVIDO");
		BigDecimal cancelledUnits = row.getBigDecimal("UNIANULADO");
		BigDecimal grossPrice = row.getBigDecimal("PRECIO");
		BigDecimal discount = row.getBigDecimal("DESCUENTO");

		// A line with zero units must have no article, which allows text-only lines.
		assert orderUnits.signum() != 0 || article == null;

		BigDecimal pendingUnits = calcPending(orderUnits, receivedUnits, cancelledUnits);
		// A new line counts as served only when nothing is pending and CANON has a value. For
		// example, 10 ordered, 10 received and 0 cancelled gives a pending of 0.
		row.set("SERVIDO", pendingUnits.signum() == 0 && !row.isNull("CANON"));

		// Runs before the row is written, so a discount mismatch aborts the insert without
		// touching any totals.
		checkDiscounts();

		// Si tiene SERTIP:

		row.set("ARTSERIE", nextSeriesCode(article, loadArticleSeries(article), artSeries));

		// Calls the base insert directly, not this class's prepareInsert override.
		super.prepareInsert();

		// accountCode was set by loadOrderHeader in prepareInsert.
		updateArticlePrice(accountCode);

		// Pendientes

		BigDecimal orderImport = ArticlePricing.applyDiscountTotal(orderUnits, grossPrice, discount);
		// Pending, received and cancelled amounts use the same gross price and discount as the
		// ordered amount. Only the units differ.
		BigDecimal pendingImport = ArticlePricing.applyDiscountTotal(pendingUnits, grossPrice, discount);
		BigDecimal receivedImport = ArticlePricing.applyDiscountTotal(receivedUnits, grossPrice, discount);
		BigDecimal cancelledImport = ArticlePricing.applyDiscountTotal(cancelledUnits, grossPrice, discount);

		// All amounts are positive deltas here; updateRow and deleteRow pass negated values
		// through the same call.
		applyLineTotals(year, serie, number, accountCode, article, pendingUnits, orderImport, pendingImport, receivedImport,
				cancelledImport);
	}

	@Override
	public void prepareUpdate() throws SQLException {
		loadOrderHeader(getCurrentRow());

		// The old and new rows must both be current when this runs, since updateRow reads
		// getOtherRow as the stored version.
		statusUpdater.update(this);
	}

	/**
	 * Descuenta los importes de la línea anterior, aplica los de la nueva y recalcula el riesgo.
	 */
	@Override
	public void updateRow() throws SQLException {
		SQLRow newRow = getCurrentRow();
		SQLRow oldRow = getOtherRow();

		Integer year = newRow.getInteger("ANYO");

		String serie = newRow.getString("SERIE");
		Integer number = newRow.getInteger("NUMERO");
		String article = newRow.getString("ARTICULO");
		String artSeries = newRow.getString("ARTSERIE");
		BigDecimal orderUnits = newRow.getBigDecimal("UNIDADES");
		BigDecimal receivedUnits = newRow.getBigDecimal("UNISERVIDO");
		BigDecimal cancelledUnits = newRow.getBigDecimal("UNIANULADO");
		BigDecimal grossPrice = newRow.getBigDecimal("PRECIO");
		BigDecimal discount = newRow.getBigDecimal("DESCUENTO");

		assert orderUnits.signum() != 0 || article == null;

		BigDecimal pendingUnits = calcPending(orderUnits, receivedUnits, cancelledUnits);

		// A blank line, with no article and zero units, keeps its SERVIDO flag unchanged.
		if (!(article == null && orderUnits.signum() == 0)) {
			newRow.set("SERVIDO", pendingUnits.signum() == 0);
		}
		// Rejects a change of article once the stored line has served units.
		checkArticleChange(article, false);

		// Eliminar el importe pendiente anterior.

		BigDecimal oldUnits = oldRow.getBigDecimal("UNIDADES");
		BigDecimal oldPrice = oldRow.getBigDecimal("PRECIO");
		BigDecimal oldDiscount = oldRow.getBigDecimal("DESCUENTO");
		BigDecimal oldReceived = oldRow.getBigDecimal("UNISERVIDO");
		BigDecimal oldCancelled = oldRow.getBigDecimal("UNIANULADO");
		// The old contribution is rebuilt from the stored row. For example, 10 units with 4
		// received gives a pending of 6, which is then subtracted.
		BigDecimal oldPending = calcPending(oldUnits, oldReceived, oldCancelled);

		BigDecimal orderImport = ArticlePricing.applyDiscountTotal(oldUnits, oldPrice, oldDiscount);
		BigDecimal pendingImport = ArticlePricing.applyDiscountTotal(oldPending, oldPrice, oldDiscount);
		BigDecimal receivedImport = ArticlePricing.applyDiscountTotal(oldReceived, oldPrice, oldDiscount);
		BigDecimal cancelledImport = ArticlePricing.applyDiscountTotal(oldCancelled, oldPrice, oldDiscount);

		// Uses the old article, so if the article changes its pending units are taken back from
		// the old article and added to the new one below.
		applyLineTotals(year, serie, number, accountCode, oldRow.getString("ARTICULO"), oldPending.negate(), //
				orderImport.negate(), pendingImport.negate(), receivedImport.negate(), cancelledImport.negate());

		// Operación de actualización.

		checkDiscounts();
		// Queried even when the article is unchanged; the result is used only when the article or
		// serial differs.
		ResultSet series = loadArticleSeries(article);

		// The serial code is regenerated only when the article or ARTSERIE changed, so an
		// unchanged line keeps its stored code.
		boolean changed = !equal(article, oldRow.get("ARTICULO")) || !equal(artSeries, oldRow.get("ARTSERIE"));
		if (changed) {
			newRow.set("ARTSERIE", nextSeriesCode(article, series, artSeries));
		}
		super.prepareUpdate();

		// Actualizar tarifa

		updateArticlePrice(accountCode);

		// Pendientes del pedido y riesgo

		orderImport = ArticlePricing.applyDiscountTotal(orderUnits, grossPrice, discount);
		pendingImport = ArticlePricing.applyDiscountTotal(pendingUnits, grossPrice, discount);
		receivedImport = ArticlePricing.applyDiscountTotal(receivedUnits, grossPrice, discount);
		cancelledImport = ArticlePricing.applyDiscountTotal(cancelledUnits, grossPrice, discount);

		// Adds the new line's amounts after the old ones were subtracted, so the order totals
		// change by the net difference. For example, 10 units raised to 12 at 5 each with no
		// discount nets +10.
		applyLineTotals(year, serie, number, accountCode, article, pendingUnits, orderImport, pendingImport, receivedImport,
				cancelledImport);

		// Runs last, after the order line is written, so the delivery-note lines receive the new
		// price.
		recalcIfPriceChanged();
	}

	@Override
	public void prepareDelete() throws SQLException {
		// On delete the key is read from the other row because that row holds the stored line
		// being removed.
		loadOrderHeader(getOtherRow());

		statusUpdater.delete(this);
	}

	@Override
	public void deleteRow() throws SQLException {
		SQLRow oldRow = getOtherRow();

		Integer year = oldRow.getInteger("ANYO");

		String serie = oldRow.getString("SERIE");
		Integer number = oldRow.getInteger("NUMERO");
		String article = oldRow.getString("ARTICULO");
		String artSeries = oldRow.getString("ARTSERIE");
		// Units are negated but price and discount are not, so every derived amount comes out
		// negative. For example, 10 ordered and 4 received become -10 and -4, and calcPending
		// returns -6, which removes the 6 pending units.
		BigDecimal orderUnits = oldRow.getBigDecimal("UNIDADES").negate();
		BigDecimal receivedUnits = oldRow.getBigDecimal("UNISERVIDO").negate();
		BigDecimal cancelledUnits = oldRow.getBigDecimal("UNIANULADO").negate();
		BigDecimal grossPrice = oldRow.getBigDecimal("PRECIO");
		BigDecimal discount = oldRow.getBigDecimal("DESCUENTO");

		// The line is deleted before the totals are reversed.
		super.prepareDelete();

		// Actualizar pedido y riesgo.
		BigDecimal pendingUnits = calcPending(orderUnits, receivedUnits, cancelledUnits);

		BigDecimal orderImport = ArticlePricing.applyDiscountTotal(orderUnits, grossPrice, discount);
		BigDecimal pendingImport = ArticlePricing.applyDiscountTotal(pendingUnits, grossPrice, discount);
		BigDecimal receivedImport = ArticlePricing.applyDiscountTotal(receivedUnits, grossPrice, discount);
		BigDecimal cancelledImport = ArticlePricing.applyDiscountTotal(cancelledUnits, grossPrice, discount);

		applyLineTotals(year, serie, number, accountCode, article, pendingUnits, orderImport, pendingImport, receivedImport,
				cancelledImport);

		// A line with a serial code also releases that code through the serial helper.
		if (artSeries != null) {
			if (articleSeries == null) {
				articleSeries = new SerialWriter();
				articleSeries.copyFrom(this);
			}
			articleSeries.delete(article, artSeries);
		}
	}

	/**
	 * Suma unidades servidas a una línea de pedido.
	 *
	 * @param arrayData
	 * @throws SQLException
	 */
	private void updateServed(XArray arrayData) throws SQLException {
		// Expected arguments are op, table, year, serie, number, line, article and served units,
		// followed by an optional Boolean flag.
		Iterator<Object> it = arrayData.iterator();

		String op = (String) it.next();
		assert op.equals("IUPDATE");
		String recType = (String) it.next();
		Integer year = (Integer) it.next();
		String serie = (String) it.next();
		Integer number = (Integer) it.next();
		Integer line = (Integer) it.next();
		String article = (String) it.next();
		BigDecimal servedUnits = (BigDecimal) it.next();
		Boolean served = null;
		if (it.hasNext()) {
			served = (Boolean) it.next();
		}
		assert !it.hasNext();

		fetchLines(recType);
		findRow(year, serie, number, line);
		// With currentServed true, any article different from the stored line is rejected.
		checkArticleChange(article, true);

		SQLRow curRow = getCurrentRow();
		BigDecimal orderUnits = curRow.getBigDecimal("UNIDADES");
		// The incoming units are added to those already served. For example, 3 served plus 4
		// incoming gives 7.
		servedUnits = curRow.getBigDecimal("UNISERVIDO").add(servedUnits);

		// SERVIDO is computed from the cancelled units stored before this call and is set only
		// when the optional flag was passed.
		curRow.set("SERVIDO", calcPending(orderUnits, servedUnits, curRow.getBigDecimal("UNIANULADO")).signum() == 0
				&& served != null);
		if (served != null && served) {
			// A true flag cancels whatever was not served. For example, 10 ordered and 7 served
			// sets UNIANULADO to 3.
			curRow.set("UNIANULADO", orderUnits.subtract(servedUnits));
		}

		curRow.set("UNISERVIDO", servedUnits);

		// Goes through the normal update path, so totals, risk and pending units are adjusted like
		// a user edit.
		prepareUpdate();
	}

	/**
	 * Aplica los importes de la línea al pedido, al riesgo y a las unidades pendientes del artículo.
	 */
	private void applyLineTotals(Integer orderYear, String orderSerie, Integer orderNumber, Integer clientCode, //
			String article, BigDecimal pendingUnits, BigDecimal orderImport, BigDecimal pendingImport, //
			BigDecimal receivedImport, BigDecimal cancelledImport) throws SQLException {
		// The order header is updated first; updateRisk then refreshes RIESGODISP on the same
		// header row.
		updateOrderTotals(orderYear, orderSerie, orderNumber, orderImport, pendingImport, receivedImport, cancelledImport);

		updateRisk(clientCode, pendingImport);

		// Text lines without an article skip the article's pending-unit count.
		if (article != null) {
			updatePendingUnits(article, pendingUnits);
		}
		setChanged(true);
	}

	// ****************************************************************************************************************************
	// Métodos auxiliares
	// ****************************************************************************************************************************

	/**
	 * Los descuentos deben de coincidir y el descuento neto debe de estar ajustado a su valor por defecto = true.
	 */
	private void checkDiscounts() throws SQLException {
		SQLRow curRow = getCurrentRow();

		// Forces the discount breakdown into a single first discount, with DTO2 and DTO3 at zero
		// and NETO set to true when that column exists.
		setValue("DTO1", curRow.get("DESCUENTO"));
		setValue("DTO2", Numbers.ZERO);
		setValue("DTO3", Numbers.ZERO);
		if (curRow.getType().contains("NETO")) {
			setValue("NETO", true);
		}

		BigDecimal totDisc = curRow.getBigDecimal("DESCUENTO");
		BigDecimal discount1 = curRow.getBigDecimal("DTO1");
		BigDecimal discount2 = curRow.getBigDecimal("DTO2");
		BigDecimal discount3 = curRow.getBigDecimal("DTO3");
		// The row is rejected with a message-less SQLException when DESCUENTO differs from the
		// combined value of the three partial discounts.
		if (totDisc.compareTo(ArticlePricing.combineDiscounts(new BigDecimal[] { discount1, discount2, discount3 })) != 0) {
			throw new SQLException();
		}
	}

	private String getCommandName() {
		XArray arrayData = getParams();
		// Returns null when no parameters were supplied; otherwise returns the first parameter.
		return arrayData == null ? null : (String) arrayData.get(0);
	}

	protected boolean hasFlagParam() {
		XArray dataArray = getParams();
		// The second parameter is read as a Boolean; a missing parameter list or a null value
		// yields false.
		return dataArray != null && dataArray.get(1) != null ? (Boolean) dataArray.get(1) : false;
	}

	// ****************************************************************************************************************************
	// Los importes de las líneas se recalculan si se ha modificado algún importe.
	// ****************************************************************************************************************************

	private void recalcIfPriceChanged() throws SQLException {
		// Price propagation runs only when the caller set the flag parameter.
		if (!hasFlagParam()) {
			return;
		}
		SQLRow curRow = getCurrentRow();
		SQLRow oldRow = getOtherRow();

		// Only PRECIO and DESCUENTO are compared; a change in units alone does not propagate.
		boolean unchanged = equal(curRow.get("PRECIO"), oldRow.get("PRECIO"))
				&& equal(curRow.get("DESCUENTO"), oldRow.get("DESCUENTO"));
		if (unchanged) {
			return;
		}

		// Must run before queryChangedLines, which builds its column list from the helper form
		// opened here.
		syncLines();

		// Copia el precio y los descuentos a las líneas de albarán sin facturar.
		ResultSet sublines = queryChangedLines();
		// Each unbilled delivery-note line tied to this order line is rewritten with the new price
		// and discounts.
		while (sublines.next()) {
			copyLineFrom(sublines);
		}
	}

	private void syncLines() throws SQLException {
		// Chooses the purchase helper for COMPEDLIN and the sales helper otherwise.
		boolean buying = "COMPEDLIN".equals(tableName());
		assert buying || "VENPEDLIN".equals(tableName());

		if (buying) {
			if (purchaseLineSync == null) {
				purchaseLineSync = new DeliveryNoteLine2();
				purchaseLineSync.copyFrom(this);
			}
			// open() is called on every propagation, while the helper itself is created only once.
			purchaseLineSync.open();
		} else {
			if (salesLineSync == null) {
				salesLineSync = new DeliveryNoteLine();
				salesLineSync.copyFrom(this);
			}
			salesLineSync.open();
		}
	}

	/**
	 * @return las líneas de albarán sin facturar enlazadas con la línea actual
	 * @throws SQLException
	 */
	private ResultSet queryChangedLines() throws SQLException {
		// Built once per table; reloadLines clears it when switching tables, because the joined
		// tables and the column list depend on purchase or sales.
		if (lineQueryStmt == null) {
			boolean isPurchase = "COMPEDLIN".equals(tableName());
			assert isPurchase || "VENPEDLIN".equals(tableName());

			StringBuilder statement = new StringBuilder();
			statement.append("SELECT EXCLUSIVE ");

			if (isPurchase) {
				appendColumns(statement, purchaseLineSync);
				statement.append(" FROM COMALBLIN,COMALBARANES A WHERE");
				// Purchase delivery notes are keyed by supplier, date and number, and only those
				// with no invoice date are selected.
				statement.append(" PROVEEDOR=A.PROVEEDOR AND FECHA=A.FECHA");
				statement.append(" AND NUMERO=A.NUMERO AND A.FACFECHA=NULL");

			} else {
				appendColumns(statement, salesLineSync);

				statement.append(" FROM VENALBLIN,VENALBARANES A WHERE");
				// Sales delivery notes are keyed by year, serie and number, and only those with no
				// invoice year are selected.
				statement.append(" ANYO=A.ANYO AND SERIE=A.SERIE");
				statement.append(" AND NUMERO=A.NUMERO AND A.FACANYO=NULL");
			}

			statement.append(" ORDER BY PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA");
			// The four placeholders of the INDEX clause are bound below to the current order
			// line's key.
			statement.append(" INDEX PEDANYO=?,PEDSERIE=?,PEDNUMERO=?,PEDLINEA=?");

			lineQueryStmt = prepareStatement2(statement.toString());
		}

		SQLRow curRow = getCurrentRow();
		int i = 1;
		lineQueryStmt.setObject(i++, curRow.get("ANYO"));
		lineQueryStmt.setObject(i++, curRow.get("SERIE"));
		lineQueryStmt.setObject(i++, curRow.get("NUMERO"));
		lineQueryStmt.setObject(i++, curRow.get("LINEA"));

		return lineQueryStmt.executeQuery();
	}

	@SneakyThrows
	private void appendColumns(StringBuilder statement, RecordForm record) {
		SQLRowType sqlType = record.getCurrentRow().getType();

		// Writes a comma-separated column list starting at column 1; for three columns A, B and C
		// the result is "A,B,C".
		statement.append(sqlType.getName(1));
		for (int i = 2; i <= sqlType.getColumnCount(); i++) {
			statement.append("," + sqlType.getName(i));
		}
	}

	/**
	 * @param sublines
	 * @throws SQLException
	 */

	private void copyLineFrom(ResultSet sublines) throws SQLException {
		boolean isPurchase = "COMPEDLIN".equals(tableName());
		assert isPurchase || "VENPEDLIN".equals(tableName());

		// Uses the same helper that syncLines opened and whose columns queryChangedLines selected.
		RecordForm sublineObj = isPurchase ? purchaseLineSync : salesLineSync;
		SQLRow curRow = getCurrentRow();

		SQLRow oldRow = sublineObj.getOtherRow();
		SQLRow subRow = sublineObj.getCurrentRow();
		// Both rows are filled from the result set, so the helper sees the stored version as the
		// old row; only the copied price columns differ.
		oldRow.set(sublines);
		subRow.set(sublines);
		subRow.set("PRECIO", curRow);
		subRow.set("DESCUENTO", curRow);
		subRow.set("DTO1", curRow);
		subRow.set("DTO2", curRow);
		subRow.set("DTO3", curRow);

		// Saves the delivery-note line through the helper's own update logic.
		sublineObj.prepareUpdate();
	}

	/**
	 * Actualiza la referencia en la tabla TARIFASPRO, o crea la tarifa si no existe.
	 * <p>
	 * El artículo es imprescindible, pues se busca la tabla TARIFASPRO por la clave.
	 * <p>
	 * El código del proveedor debe de estar declarado.
	 *
	 * @param partyCode
	 * @throws SQLException
	 */
	private void updateArticlePrice(Integer partyCode) throws SQLException {
		// The reference written to the tariff is the value returned by getCommandName.
		String article = getCurrentRow().getString("ARTICULO");

		String ref = getCommandName();
		if (article == null || ref == null) {
			return;
		}
		// Tariffs are kept only for purchase orders.
		if (!tableName().equals("COMPEDLIN")) {
			return;
		}

		if (updatePriceStmt == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("UPDATE TARIFASPRO ");
			builder.append("SET REFERENCIA=? ");
			builder.append("WHERE ARTICULO=? AND PROVEEDOR=?");

			updatePriceStmt = prepareStatement2(builder.toString());
		}

		int index = 1;
		updatePriceStmt.setObject(index++, ref);
		updatePriceStmt.setObject(index++, article);
		updatePriceStmt.setObject(index++, partyCode);

		// When no tariff row matches, a new one is inserted with zero price and discounts.
		if (updatePriceStmt.executeUpdate() == 0) {
			if (insertPriceStmt == null) {
				StringBuilder builder = new StringBuilder();
				builder.append("INSERT INTO TARIFASPRO ");
				builder.append("(REFERENCIA,ARTICULO,PROVEEDOR,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,NETO) ");
				builder.append("VALUES (?,?,?,0,0,0,0,0,TRUE)");

				insertPriceStmt = prepareStatement2(builder.toString());
			}

			index = 1;
			insertPriceStmt.setObject(index++, ref);
			insertPriceStmt.setObject(index++, article);
			insertPriceStmt.setObject(index++, partyCode);

			insertPriceStmt.executeUpdate();
		}
	}

	/**
	 * @return la tabla de cabeceras de pedido
	 */
	@SneakyThrows
	private String getOrderTable() {
		// Maps the line table to its order-header table.
		String name = null;

		switch (tableName()) {
			case "COMPEDLIN":
				name = "COMPEDIDOS";
				break;
			case "VENPEDLIN":
				name = "VENPEDIDOS";
				break;
			default:
				throw new AssertionError();
		}
		return name;
	}

	@SneakyThrows
	public String getPartyColumn() {
		String name = null;

		switch (tableName()) {
			case "COMPEDLIN":
				name = "PROVEEDOR";
				break;
			case "VENPEDLIN":
				name = "CLIENTE";
				break;
			default:
				throw new AssertionError();
		}

		return name;
	}

	/**
	 *
	 * @param article
	 * @param currentServed
	 * @throws SQLException
	 */

	private void checkArticleChange(String article, boolean currentServed) throws SQLException {
		SQLRow oldRow = getOtherRow();

		// currentServed marks calls coming from a served-units update; otherwise the check applies
		// only when the stored line already has served units.
		boolean articleChanged = currentServed || oldRow.getBigDecimal("UNISERVIDO").signum() != 0;
		if (articleChanged && !equal(article, oldRow.getString("ARTICULO"))) {
			// The message explains why the change was refused.
			String motivo = currentServed ? "proviene de un pedido." : "hay unidades servidas.";
			throw new SQLException("No se puede modificar el artículo porque " + motivo);
		}
	}

	/**
	 * Suma los importes a la cabecera del pedido, en la base de datos y en la fila de cabecera.
	 */
	private void updateOrderTotals(Integer orderYear, String orderSerie, Integer orderNumber, //
			BigDecimal orderImport, BigDecimal pendingImport, //
			BigDecimal receivedImport, BigDecimal cancelledImport) throws SQLException {
		boolean orderServed;

		// Reads the SERVIDO flag of the order's lines in SERVIDO order; only the first row is
		// fetched.
		if (servedStmt == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT SERVIDO ");
			builder.append("FROM " + tableName() + " ");
			builder.append("ORDER BY ANYO,SERIE,NUMERO,SERVIDO ");
			builder.append("INDEX ANYO=?,SERIE=?,NUMERO=?");

			servedStmt = prepareStatement2(builder.toString());
			servedStmt.setFetchSize(1);
		}
		int index = 1;
		servedStmt.setObject(index++, orderYear);
		servedStmt.setObject(index++, orderSerie);
		servedStmt.setObject(index++, orderNumber);

		ResultSet servedSet = servedStmt.executeQuery();
		// The order flag follows the first line in SERVIDO order; an order with no lines yields
		// false.
		orderServed = servedSet.next() && servedSet.getBoolean("SERVIDO");

		if (updateOrderTotalsStmt == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("UPDATE " + getOrderTable() + " ");
			// Totals are incremented in SQL by signed deltas, so inserts add and reversals
			// subtract. SERVIDO is overwritten with the flag just read.
			builder.append("SET TOTPEDIDO=TOTPEDIDO+?,TOTPENDIENTE=TOTPENDIENTE+?,TOTSERVIDO=TOTSERVIDO+?,TOTANULADO=TOTANULADO+?,SERVIDO=? ");
			builder.append("WHERE ANYO=? AND SERIE=? AND NUMERO=?");

			updateOrderTotalsStmt = prepareStatement2(builder.toString());
		}

		index = 1;
		updateOrderTotalsStmt.setObject(index++, orderImport);
		updateOrderTotalsStmt.setObject(index++, pendingImport);
		updateOrderTotalsStmt.setObject(index++, receivedImport);
		updateOrderTotalsStmt.setObject(index++, cancelledImport);
		updateOrderTotalsStmt.setObject(index++, orderServed);
		updateOrderTotalsStmt.setObject(index++, orderYear);
		updateOrderTotalsStmt.setObject(index++, orderSerie);
		updateOrderTotalsStmt.setObject(index++, orderNumber);

		int result = updateOrderTotalsStmt.executeUpdate();
		// Zero updated rows means the order header was not found, and the line change is aborted.
		if (result == 0) {
			throw new SQLException("No se ha podido actualizar el pedido");
		}
		SQLRow orderRow = getHeader();
		orderRow.set("PEDSERVIDO", orderServed);
		// The in-memory header is moved by the same deltas so that it matches the database without
		// a re-read.
		orderRow.set("TOTPEDIDO", orderRow.getBigDecimal("TOTPEDIDO").add(orderImport));
		orderRow.set("TOTPENDIENTE", orderRow.getBigDecimal("TOTPENDIENTE").add(pendingImport));
		orderRow.set("TOTSERVIDO", orderRow.getBigDecimal("TOTSERVIDO").add(receivedImport));
		orderRow.set("TOTANULADO", orderRow.getBigDecimal("TOTANULADO").add(cancelledImport));
	}

	/**
	 *
	 * @param partyCode
	 * @param pendingImport
	 * @throws SQLException
	 */
	public void updateRisk(Integer partyCode, BigDecimal pendingImport) throws SQLException {
		if (riskAccumulator == null) {
			riskAccumulator = new BalanceUpdater();
			riskAccumulator.copyFrom(this);
		}
		// The party key is the first letter of the party column: P for PROVEEDOR and C for
		// CLIENTE.
		String partyKey = getPartyColumn().substring(0, 1);
		// A zero pending amount leaves the balance untouched.
		if (pendingImport.signum() != 0) {
			riskAccumulator.applyAmount(partyKey, partyCode, "PDTSERV", pendingImport);
		}
		if (riskReader == null) {
			riskReader = new CreditAvailability();
			riskReader.copyFrom(this);
		}
		SQLRow orderRow = getHeader();
		// Available credit is refreshed on every call, including calls with a zero amount.
		orderRow.set("RIESGODISP", riskReader.availableCredit(partyKey, partyCode));
	}

	/**
	 * @param lineRow
	 * @throws SQLException
	 */
	private void loadOrderHeader(SQLRow lineRow) throws SQLException {

		Integer orderYear = lineRow.getInteger("ANYO");
		String orderSerie = lineRow.getString("SERIE");
		Integer orderNumber = lineRow.getInteger("NUMERO");

		if (orderHeaderStmt == null) {
			StringBuilder builder = new StringBuilder();
			// Builds the statement once with the party column of the current table; reloadLines
			// resets it when the table changes.
			builder.append("SELECT EXCLUSIVE " + getPartyColumn() + ",SERVIDO,CAMBIO,TOTPEDIDO,TOTPENDIENTE,TOTSERVIDO,TOTANULADO ");
			builder.append("FROM " + getOrderTable() + " ");
			builder.append("WHERE ANYO=? AND SERIE=? AND NUMERO=?");

			orderHeaderStmt = prepareStatement2(builder.toString());
		}

		int index = 1;
		orderHeaderStmt.setObject(index++, orderYear);
		orderHeaderStmt.setObject(index++, orderSerie);
		orderHeaderStmt.setObject(index++, orderNumber);

		ResultSet orderSet = orderHeaderStmt.executeQuery();
		orderSet.next();

		SQLRow orderHeader = getHeader();
		// The header's SERVIDO value is stored in the header row as PEDSERVIDO, separate from the
		// line's own SERVIDO flag.
		orderHeader.set("PEDSERVIDO", orderSet, "SERVIDO");
		orderHeader.set("TOTPEDIDO", orderSet);
		orderHeader.set("TOTPENDIENTE", orderSet);
		orderHeader.set("TOTSERVIDO", orderSet);
		orderHeader.set("TOTANULADO", orderSet);

		// These two fields feed addRow, updateRow, getTariffId and getBaseAmount until the next
		// header load.
		accountCode = (Integer) orderSet.getObject(getPartyColumn());
		exchangeRate = orderSet.getBigDecimal("CAMBIO");
	}

	/**
	 * @param article
	 * @param pendingUnits
	 * @throws SQLException
	 */
	private void updatePendingUnits(String article, BigDecimal pendingUnits) throws SQLException {

		if (updatePendingStmt == null) {
			String colPrefix;
			// Purchases adjust PDTRECUNI and sales adjust PDTSERUNI on the article.
			if (tableName().equals("COMPEDLIN")) {
				colPrefix = "REC";
			} else if (tableName().equals("VENPEDLIN")) {
				colPrefix = "SER";
			} else {
				throw new SQLException();
			}

			StringBuilder builder = new StringBuilder();
			builder.append("UPDATE ARTICULOS ");
			builder.append("SET PDT" + colPrefix + "UNI=PDT" + colPrefix + "UNI+? ");
			builder.append("WHERE CODIGO=?");

			updatePendingStmt = prepareStatement2(builder.toString());
		}

		// Zero pending units skip the update; any other value must match an existing article or
		// the call throws.
		if (pendingUnits.signum() != 0) {
			updatePendingStmt.setObject(1, pendingUnits);
			updatePendingStmt.setObject(2, article);

			int result = updatePendingStmt.executeUpdate();

			if (result == 0) {
				throw new SQLException("No se ha podido actualizar el pedido");
			}
		}
	}

	/**
	 * Unidades pendientes; cero si el resultado cambia de signo respecto a las pedidas.
	 *
	 * @param orderedUnits
	 * @param receivedUnits
	 * @param bonusUnits
	 * @return
	 */
	public static BigDecimal calcPending(BigDecimal orderedUnits, BigDecimal receivedUnits, BigDecimal bonusUnits) {
		// Adds received and cancelled units and subtracts them from the ordered units. For
		// example, 10 ordered, 4 received and 3 cancelled gives 3.
		BigDecimal pending = orderedUnits.subtract(receivedUnits.add(bonusUnits));
		// A sign change clamps the result to zero. For example, 10 ordered with 12 received gives
		// -2, which becomes 0. When zero units are ordered the result is always 0. Negative lines
		// keep their sign: -5 ordered with -2 received gives -3.
		if (orderedUnits.signum() != pending.signum()) {
			pending = Numbers.ZERO;
		}
		return pending;
	}

	/**
	 * @param article
	 * @return
	 * @throws SQLException
	 */
	private ResultSet loadArticleSeries(String article) throws SQLException {
		// A line without an article has no serial type, and the caller receives null.
		if (article == null) {
			return null;
		}

		if (articleSeriesStmt == null) {
			String sql = "SELECT EXCLUSIVE SERTIP,T.NUMERACION FROM ARTICULOS,ARTSERTIP T WHERE CODIGO=? AND SERTIP=T.CODIGO";

			articleSeriesStmt = prepareStatement2(sql);
		}

		articleSeriesStmt.setObject(1, article);

		ResultSet articleSet = articleSeriesStmt.executeQuery();
		// Returns the result set positioned on the article's first row for nextSeriesCode to read.
		articleSet.next();

		return articleSet;
	}

	/**
	 * @param article
	 * @param series
	 * @param currentSeries
	 * @return
	 * @throws SQLException
	 */
	private String nextSeriesCode(String article, ResultSet series, String currentSeries) throws SQLException {
		String newSeries = currentSeries;
		// The current code is kept when there is no article data or no code was given.
		if (series != null && newSeries != null) {
			Integer seriesType = (Integer) series.getObject("SERTIP");

			// Articles without a serial type keep the code as entered; otherwise the serial helper
			// stores it and returns the code to use.
			if (seriesType != null) {
				if (articleSeries == null) {
					articleSeries = new SerialWriter();
					articleSeries.copyFrom(this);
				}
				String numbering = series.getString("T.NUMERACION");
				newSeries = articleSeries.save(article, seriesType, numbering, newSeries);
			}
		}

		return newSeries;
	}

	/**
	 * @param args
	 * @throws SQLException
	 */

	private void applySizeGrid(XArray args) throws SQLException {
		// Expected arguments are op, table, a header map with the common line fields, and a list
		// of entries of colour, size, units and price.
		Iterator<Object> it = args.iterator();

		String op = (String) it.next();
		assert op.equals("TALLACOL");
		String recType = (String) it.next();
		XMap head = (XMap) it.next();
		XArray list = (XArray) it.next();
		assert !it.hasNext();

		if (articleSeries == null) {
			articleSeries = new SerialWriter();
			articleSeries.copyFrom(this);
		}

		fetchLines(recType);

		SQLRow curLine = getCurrentRow();
		// The header map fills the shared fields once; each entry below overwrites only the line
		// number, serial, units and price.
		curLine.set(head);

		for (XArray line : (Iterable<XArray>) list) {
			Iterator<Object> lit = line.iterator();
			String color = (String) lit.next();
			String size = (String) lit.next();

			// Joins colour and size with a hyphen when both are present, so RED and M give RED-M;
			// otherwise the one that is present is used.
			String size2 = color == null ? size : size == null ? color : color + "-" + size;
			// The serial is stored with a null numbering before the line that uses it is inserted.
			articleSeries.save(head.getString("ARTICULO"), head.getInteger("ARTSERTIP"), null, size2);

			curLine.setNull("LINEA");
			curLine.set("ARTSERIE", size2);
			curLine.set("UNIDADES", lit.next());
			curLine.set("PRECIO", lit.next());

			prepareInsert();
		}
		// endBatch runs once after all entries have been inserted.
		endBatch();
	}

	@Override
	public String getTransactionType() {
		// The transaction type mirrors the party: P for purchases and C for sales.
		String transType = null;
		switch (tableName()) {
			case "COMPEDLIN":
				transType = "P";
				break;
			case "VENPEDLIN":
				transType = "C";
				break;
			default:
				throw new AssertionError();
		}
		return transType;
	}

	@Override
	public Integer getTariffId() {
		// Returns the party code from the last loaded header.
		return accountCode;
	}

	@Override
	public BigDecimal getBaseAmount() {
		return exchangeRate;
	}

	private boolean canonCheckEnabled = true;

	/**
	 * Controls the value that hasCanons reports.
	 */
	public void setRefreshEnabled(boolean enabled) {
		canonCheckEnabled = enabled;
	}

	@Override
	public boolean hasCanons() {
		return canonCheckEnabled;
	}

	private void updateFromKeys(XArray arrayData) throws SQLException {
		// Expected arguments are op, table, year, serie and number; no line number is given.
		Iterator<Object> it = arrayData.iterator();

		String op = (String) it.next();
		assert op.equals("CANONES");
		String recType = (String) it.next();
		fetchLines(recType);

		SQLRow parent2 = getCurrentRow();
		// Only the order key is set on the current row, which is enough for loadOrderHeader to
		// find the header.
		parent2.set("ANYO", it.next());
		parent2.set("SERIE", it.next());
		parent2.set("NUMERO", it.next());
		assert !it.hasNext();

		loadOrderHeader(parent2);
		// Runs after the header load, so accountCode and exchangeRate refer to this order.
		statusUpdater.load(this);
	}

	// ****************************************************************************************************************************
	/**
	 * Libera las sentencias y los objetos auxiliares.
	 */
	@Override
	public void close() throws SQLException {
		// The base form is closed first, then every cached statement is closed and set to null so
		// that a later call prepares it again.
		super.close();

		closeResource(insertPriceStmt);
		insertPriceStmt = null;
		closeResource(updatePriceStmt);
		updatePriceStmt = null;

		closeResource(servedStmt);
		servedStmt = null;
		closeResource(orderHeaderStmt);
		orderHeaderStmt = null;
		closeResource(updateOrderTotalsStmt);
		updateOrderTotalsStmt = null;

		closeResource(articleSeriesStmt);
		articleSeriesStmt = null;
		closeResource(updatePendingStmt);
		updatePendingStmt = null;
		closeResource(lineQueryStmt);
		lineQueryStmt = null;

		// Helper forms are closed; the fields still point to the closed instances.
		closeResource(riskAccumulator);
		closeResource(riskReader);
		closeResource(purchaseLineSync);
		closeResource(salesLineSync);
		closeResource(articleSeries);

		closeResource(statusUpdater);
	}

}
