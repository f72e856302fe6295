/*
 * Maintains FABRICENT production entry lines and everything derived from them. It assigns and
 * releases article serials, creates and deletes ARTICETIQ labels, and posts FABENT stock
 * movements. For series marked automatic, it also rebuilds the FABRICSAL consumption lines by
 * breaking the article down into raw materials. An owned ProductionConsumption supplies the order
 * header lookup and the movement writer, and it saves or deletes the consumption lines.
 * readSeriesInfo stores the header's automatic, locked and warehouse settings in fields, so it
 * must run before insertLines or loadSerialMap in every operation.
 */
package app.sales;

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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

public class ProductionEntry extends RecordForm {

	private PreparedStatement articleStatement;
	private PreparedStatement explodeStatement;
	private PreparedStatement consumeStatement;
	private RecordForm labelForm;
	private ProductionConsumption consumeForm;
	private SerialWriter serialService;
	private boolean automaticSerial;
	private boolean locked;
	private Integer warehouse;
	private Integer decimalScale;
	/**
	 * This is the shared column layout of the in-memory rows built by explodeMaterials. STOCK
	 * records whether the material has PSTOCKN set.
	 */
	private static final SQLRowType rowType;

	static {
		rowType = new SQLRowType();
		rowType.add("ARTICULO", Types.CHAR);
		rowType.add("UNIESTUDIO", Types.DECIMAL);
		rowType.add("UNIDADES", Types.DECIMAL);
		rowType.add("CAJAS", Types.INTEGER);
		rowType.add("STOCK", Types.BIT);
	}

	@Override
	public void loadArray(XArray array) throws SQLException {
		ensureConsumeForm();
		// An ARTSERIES command carries one nested array holding the parameters that createSeries
		// reads. Any other array goes to the base loader.
		if ("ARTSERIES".equals(array.get(0))) {
			assert array.size() == 2;
			createSeries((XArray) array.get(1));
		} else {
			super.loadArray(array);
		}
	}

	@Override
	public void openQuery() throws SQLException {
		openTable("FABRICENT", "ANYO,SERIE,NUMERO,LINEA", true);
		if (consumeForm == null) {
			consumeForm = new ProductionConsumption();
			consumeForm.setOwner(this);
			consumeForm.openQuery();
		}
	}

	@Override
	protected void defineColumns(SQLRowType sqlRowType) {
		super.defineColumns(sqlRowType);
		// Adds ARTSERIE to the columns defined by the base class.
		sqlRowType.add("ARTSERIE", Types.CHAR);
	}

	@Override
	public void save() throws SQLException {
		SQLRow edit = getEditRow();
		readSeriesInfo(edit, true);
		// The serial is assigned before super.save() so that the stored row already holds it. The
		// label is created afterwards because it needs the saved row.
		assignSerial();
		super.save();
		createLabel();
		postEntry(edit, true);
		if (automaticSerial)
			insertLines(null);
	}

	@Override
	public void update() throws SQLException {
		SQLRow edit = getEditRow();
		SQLRow oldRow = getOldRow();
		// This is computed from the rows as they were before any changes, so that assignSerial and
		// releaseSerial only run when the article or its serial actually changed.
		boolean serialChanged = !valuesEqual(edit.get("ARTICULO"), oldRow.get("ARTICULO"))
				|| !valuesEqual(edit.get("ARTSERIE"), oldRow.get("ARTSERIE"));
		readSeriesInfo(edit, true);
		if (serialChanged)
			assignSerial();
		super.update();
		deleteLabel();
		postEntry(oldRow, false);
		createLabel();
		postEntry(edit, true);
		if (automaticSerial && (!valuesEqual(oldRow.get("ARTICULO"), edit.get("ARTICULO")) || !valuesEqual(
				oldRow.get("FECHA"), edit.get("FECHA")) || !valuesEqual(oldRow.get("UNIDADES"), edit.get("UNIDADES"))
				|| !valuesEqual(oldRow.get("UNIESTUDIO"), edit.get("UNIESTUDIO"))))
			insertLines(loadSerialMap());
		if (serialChanged)
			releaseSerial();
	}

	@Override
	public void delete() throws SQLException {
		SQLRow row = getOldRow();
		readSeriesInfo(row, false);
		if (automaticSerial)
			loadSerialMap();
		deleteLabel();
		super.delete();
		postEntry(row, false);
		releaseSerial();
	}

	private void readSeriesInfo(SQLRow headerRow, boolean checkDates) throws SQLException {
		ResultSet result = consumeForm.queryHeader(headerRow, checkDates);
		automaticSerial = result.getBoolean("S.AUTOMATICA");
		warehouse = (Integer) result.getObject("ALMSAL");
		// A SITUACION of "1" marks the order as locked.
		locked = "1".equals(result.getString("SITUACION"));
	}

	// Generates the consumption lines from the article's bill of materials.
	private void insertLines(Map serialMap) throws SQLException {
		SQLRow edit = getEditRow();
		SQLRow row = consumeForm.getEditRow();
		// On a locked order, lines with a non-zero UNIESTUDIO are left untouched.
		if (locked && edit.getBigDecimal("UNIESTUDIO").signum() != 0)
			return;
		Map materials = explodeMaterials(new HashSet<Object>(), edit.getString("ARTICULO"), edit
				.getBigDecimal("UNIESTUDIO"), edit.getBigDecimal("UNIDADES"));
		row.setNulls();
		row.set("ANYO", edit);
		row.set("SERIE", edit);
		row.set("NUMERO", edit);
		row.set("FECHA", edit);
		row.set("ALMACEN", warehouse);
		// ENTLINEA links each consumption line to its entry line only for automatic series, and
		// loadSerialMap later searches by that link.
		row.set("ENTLINEA", automaticSerial ? edit.get("LINEA") : null);
		// The update clause saves one consumption line per material. Because the map is a TreeMap
		// keyed by article, lines are saved in article order, and LINEA is cleared before each
		// save.
		for (Iterator iterator = materials.values().iterator(); iterator.hasNext(); consumeForm.save()) {
			SQLRow materialRow = (SQLRow) iterator.next();
			row.setNull("LINEA");
			row.set("ARTICULO", materialRow);
			// A material gets back the serial that its deleted predecessor used, or null if there
			// was none.
			row.set("ARTSERIE", serialMap == null ? null : serialMap.get(materialRow.getString("ARTICULO")));
			row.set("UNIESTUDIO", materialRow);
			row.set("UNIDADES", materialRow);
			row.set("CAJAS", materialRow);
		}

	}

	/**
	 * Rebuilds the consumption lines of the current entry line without date validation, keeping
	 * the serials of the lines it replaces.
	 */
	public void rebuildLines() throws SQLException {
		SQLRow row = getEditRow();
		readSeriesInfo(row, false);
		Map serialMap = null;
		if (automaticSerial)
			serialMap = loadSerialMap();
		insertLines(serialMap);
	}

	// Recursively breaks an article down into its raw materials; materials without stock
	// control are broken down further, and an article that reappears in its own chain is rejected.
	private Map explodeMaterials(Set visitedIds, String articleId, BigDecimal studyUnits, BigDecimal units)
			throws SQLException {
		if (!visitedIds.add(articleId))
			throw new SQLException("El artículo '" + articleId
					+ "' aparece en su propio desglose o en el de alguna de sus materias primas.");
		TreeMap resultRows = new TreeMap();
		ArrayList detailRows = new ArrayList();
		if (explodeStatement == null)
			explodeStatement = prepareStatement2("SELECT MATPRIMA,UNIDADES,CAJAS,D.PSTOCKN FROM ARTICDESGL,ARTICULOS D WHERE MATPRIMA=D.CODIGO ORDER BY ARTICULO,MATPRIMA INDEX ARTICULO=?");
		int scale = getScale();
		explodeStatement.setObject(1, articleId);
		// Rows are copied into detailRows before any recursion because the recursive call
		// re-executes the shared explodeStatement, and in JDBC that closes this result set.
		for (ResultSet result = explodeStatement.executeQuery(); result.next();) {
			// Quantities are rounded up to the scale stored in PARGEST. For example, 0.3333 per
			// unit times 10 units at scale 2 gives 3.333, which rounds to 3.34.
			BigDecimal scaledStudyUnits = result.getBigDecimal("UNIDADES").multiply(studyUnits).setScale(scale,
					RoundingMode.UP);
			BigDecimal scaledUnits = result.getBigDecimal("UNIDADES").multiply(units).setScale(scale, RoundingMode.UP);
			// Boxes scale with units and are rounded down. For example, 3 boxes times 2.5 units
			// gives 7.5, which becomes 7.
			Integer boxes = Integer.valueOf(BigDecimal.valueOf(result.getInt("CAJAS")).multiply(units).setScale(0,
					RoundingMode.DOWN).intValue());
			SQLRow explodedRow = new SQLRow(rowType);
			explodedRow.set("ARTICULO", result, "MATPRIMA");
			explodedRow.set("UNIESTUDIO", scaledStudyUnits);
			explodedRow.set("UNIDADES", scaledUnits);
			explodedRow.set("CAJAS", boxes);
			explodedRow.set("STOCK", Boolean.valueOf(result.getObject("D.PSTOCKN") != null));
			detailRows.add(explodedRow);
		}

		for (Object detailRow : detailRows) {
			SQLRow explodedRow = (SQLRow) detailRow;
			if (!explodedRow.getBoolean("STOCK")) {
				Map childRows = explodeMaterials(visitedIds, explodedRow.getString("ARTICULO"), explodedRow
						.getBigDecimal("UNIESTUDIO"), explodedRow.getBigDecimal("UNIDADES"));
				// The material is removed from the visited set after its branch, so it may appear
				// again in a separate branch. It is rejected only within its own chain.
				visitedIds.remove(explodedRow.getString("ARTICULO"));
				// A material without stock control that has no breakdown of its own is kept as a
				// line itself.
				if (!childRows.isEmpty()) {
					mergeLines(resultRows, childRows);
					continue;
				}
			}
			putLine(resultRows, explodedRow);
		}

		return resultRows;
	}

	private void mergeLines(Map targetRows, Map sourceRows) {
		SQLRow sourceRow;
		// putLine runs in the loop's update clause, once for each source row.
		for (Iterator iterator = sourceRows.values().iterator(); iterator.hasNext(); putLine(targetRows, sourceRow))
			sourceRow = (SQLRow) iterator.next();

	}

	// Adds the row, accumulating study units, units and boxes of a row already present for the same article.
	private void putLine(Map rows, SQLRow row) {
		// The new row replaces any earlier row for the same article and absorbs its totals. For
		// example, an earlier 2 units and a new 3 units leave one row holding 5.
		SQLRow previousRow = (SQLRow) rows.put(row.getString("ARTICULO"), row);
		if (previousRow != null) {
			row.add("UNIESTUDIO", previousRow.getBigDecimal("UNIESTUDIO"));
			row.add("UNIDADES", previousRow.getBigDecimal("UNIDADES"));
			row.add("CAJAS", previousRow.getInt("CAJAS"));
		}
	}

	// Deletes the consumption lines of the current entry line, returning the serials they used per article.
	private Map loadSerialMap() throws SQLException {
		if (!automaticSerial)
			return null;
		// The keys come from the old row, so during an update the lines found are the ones stored
		// before the change.
		SQLRow row = getOldRow();
		SQLRow consumeRow = consumeForm.getOldRow();
		if (locked && row.getBigDecimal("UNIESTUDIO").signum() != 0)
			return null;
		Map serialMap = new HashMap();
		if (consumeStatement == null) {
			consumeStatement = prepareStatement2("SELECT * FROM FABRICSAL ORDER BY ANYO,SERIE,NUMERO,ENTLINEA INDEX ANYO=?,SERIE=?,NUMERO=?,ENTLINEA=?");
			consumeStatement.setFetchSize(1);
		}
		int paramIndex = 1;
		consumeStatement.setObject(paramIndex++, row.get("ANYO"));
		consumeStatement.setObject(paramIndex++, row.get("SERIE"));
		consumeStatement.setObject(paramIndex++, row.get("NUMERO"));
		consumeStatement.setObject(paramIndex++, row.get("LINEA"));
		// Each matching row is copied into the consumption form's old row and then deleted by the
		// loop's update clause. If an article appears twice, the serial read last wins.
		for (ResultSet result = consumeStatement.executeQuery(); result.next(); consumeForm.delete()) {
			consumeRow.set(result);
			if (!consumeRow.isNull("ARTSERIE"))
				serialMap.put(consumeRow.getString("ARTICULO"), consumeRow.getString("ARTSERIE"));
		}

		return serialMap;
	}

	/**
	 * Creates the consumption form the same way openQuery does, then locks the movement tables
	 * before any load.
	 */
	private void ensureConsumeForm() throws SQLException {
		if (consumeForm == null) {
			consumeForm = new ProductionConsumption();
			consumeForm.setOwner(this);
			consumeForm.openQuery();
		}
		consumeForm.initMovements();
	}

	private void postEntry(SQLRow headerRow, boolean positiveSign) throws SQLException {
		BigDecimal units = headerRow.getBigDecimal("UNIDADES");
		Integer boxes = headerRow.getInteger("CAJAS");
		if (!positiveSign) {
			units = units.negate();
			boxes = boxes == null ? null : Integer.valueOf(-boxes.intValue());
		}
		// Entry movements use the FABENT concept, while consumption lines use FABSAL.
		consumeForm.recordMovement("FABENT", headerRow.getString("ARTICULO"), headerRow.getString("ARTSERIE"), true,
				headerRow.getInteger("ALMACEN"), headerRow.getDate("FECHA"), units, boxes, positiveSign);
	}

	private void assignSerial() throws SQLException {
		SQLRow edit = getEditRow();
		String articleId = edit.getString("ARTICULO");
		String originalSerial = edit.getString("ARTSERIE");
		// Lines without a serial, or articles whose SERTIP is null, keep ARTSERIE unchanged.
		if (originalSerial == null)
			return;
		ResultSet articleResult = queryArticle(articleId);
		Integer serialTypeId = (Integer) articleResult.getObject("SERTIP");
		if (serialTypeId == null)
			return;
		String numbering = articleResult.getString("T.NUMERACION");
		XDate expiryDate = computeExpiry(edit.getDate("FECHA"), articleResult);
		if (serialService == null) {
			serialService = new SerialWriter();
			serialService.copyFrom(this);
		}
		// The serial returned by the writer replaces the one typed on the line.
		String assignedSerial = serialService.save(articleId, serialTypeId, numbering, originalSerial, expiryDate);
		edit.set("ARTSERIE", assignedSerial);
	}

	private XDate computeExpiry(XDate baseDate, ResultSet articleResult) throws SQLException {
		XDate expiryDate = null;
		Integer expiryMonths = (Integer) articleResult.getObject("CADUCIDAD");
		if (expiryMonths != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(baseDate);
			// Field 2 is Calendar.MONTH, and GregorianCalendar clamps the day of the month. For
			// example, 31/01 plus 1 month gives the last day of February.
			calendar.add(2, expiryMonths.intValue());
			expiryDate = new XDate(calendar);
		}
		return expiryDate;
	}

	/**
	 * The returned result is left open on its first row. The statement is shared, so callers must
	 * read the columns they need before the next call replaces the result.
	 */
	private ResultSet queryArticle(String articleId) throws SQLException {
		if (articleStatement == null)
			articleStatement = prepareStatement2("SELECT EXCLUSIVE FETIQN,FETIQD,FETIQT,SERTIP,T.NUMERACION,UNICAJA,CADUCIDAD FROM ARTICULOS,ARTSERTIP T WHERE CODIGO=? AND SERTIP=T.CODIGO");
		articleStatement.setObject(1, articleId);
		ResultSet result = articleStatement.executeQuery();
		result.next();
		return result;
	}

	public void deleteLabel() throws SQLException {
		// The label is taken from the stored row and cleared there once its ARTICETIQ record has
		// been deleted.
		SQLRow edit = getOldRow();
		Object label = edit.get("ETIQUETA");
		if (label != null) {
			if (labelForm == null) {
				labelForm = new RecordForm();
				labelForm.setOwner(this);
			}
			labelForm.openTable("ARTICETIQ", "CODIGO", true);
			labelForm.getOldRow().set("CODIGO", label);
			labelForm.delete();
			edit.setNull("ETIQUETA");
		}
	}

	public void createLabel() throws SQLException {
		SQLRow edit = getEditRow();
		Integer warehouseId = edit.getInteger("ALMACEN");
		String articleId = edit.getString("ARTICULO");
		BigDecimal units = edit.getBigDecimal("UNIDADES");
		Integer boxes = edit.getInteger("CAJAS");
		ResultSet articleResult = queryArticle(articleId);
		int labelUnits = LabelSource.computeUnitCount(articleResult.getInt("FETIQN"), articleResult.getInt("FETIQD"),
				articleResult.getString("FETIQT"), units, boxes);
		// A computed count of zero means the article gets no label.
		if (labelUnits == 0)
			return;
		if (labelForm == null) {
			labelForm = new RecordForm();
			labelForm.setOwner(this);
		}
		labelForm.openTable("ARTICETIQ", "CODIGO", true);
		SQLRow labelRow = labelForm.getEditRow();
		labelRow.set("ALMACEN", warehouseId);
		labelRow.set("ARTICULO", articleId);
		labelRow.set("SERIE", edit.getString("ARTSERIE"));
		labelRow.set("NUMERO", Integer.valueOf(labelUnits));
		labelForm.save();
		edit.set("ETIQUETA", labelRow.get("CODIGO"));
		// The base update runs a second time to store the new ETIQUETA on a row that has already
		// been written.
		super.update();
	}

	// Inserts one entry line per serial number generated from the given pattern.
	private void createSeries(XArray array) throws SQLException {
		Iterator iterator = array.iterator();
		// The parameters are read in a fixed order: year, series, number, warehouse, date,
		// article, serial pattern, count and units. The assertions require exactly nine of them.
		Integer anyo = (Integer) iterator.next();
		String serie = (String) iterator.next();
		Integer numero = (Integer) iterator.next();
		Integer almacen = (Integer) iterator.next();
		XDate fecha = XDate.get(iterator.next());
		String articulo = (String) iterator.next();
		String serial = (String) iterator.next();
		int count = ((Integer) iterator.next()).intValue();
		BigDecimal unidades = (BigDecimal) iterator.next();
		assert !iterator.hasNext();
		assert count > 0;
		assert serial.equals("*") || serial.endsWith("-*");
		openQuery();
		SQLRow edit = getEditRow();
		ResultSet article = queryArticle(articulo);
		Integer sertip = (Integer) article.getObject("SERTIP");
		String numeracion = article.getString("T.NUMERACION");
		BigDecimal unicaja = article.getBigDecimal("UNICAJA");
		XDate caducidad = computeExpiry(fecha, article);
		if (sertip == null)
			throw new SQLException("El artículo no tiene control por series.");
		// Only numbering types "A" and "T" can generate serials from a pattern.
		if (!numeracion.equals("A") && !numeracion.equals("T"))
			throw new SQLException("La numeración del tipo de serie no es automática.");
		if (serialService == null) {
			serialService = new SerialWriter();
			serialService.copyFrom(this);
		}
		// Each line goes through this class's full save(), so the date check, label, FABENT
		// movement and automatic consumption lines apply to every generated serial.
		for (int i = 0; i < count; i++) {
			String numero2 = serialService.save(articulo, sertip, numeracion, serial, caducidad);
			edit.set("ANYO", anyo);
			edit.set("SERIE", serie);
			edit.set("NUMERO", numero);
			edit.setNull("LINEA");
			edit.set("FECHA", fecha);
			edit.set("ALMACEN", almacen);
			edit.set("ARTICULO", articulo);
			edit.set("ARTSERIE", numero2);
			edit.set("UNIESTUDIO", Numbers.ZERO);
			edit.set("UNIDADES", unidades);
			// Boxes are derived from the units and the article's UNICAJA. UNIESTUDIO is set to
			// zero.
			edit.set("CAJAS", Integer.valueOf(StockLookup.boxCountAbsOrZero(unidades, unicaja, Integer.valueOf(0))));
			save();
		}

	}

	/**
	 * SneakyThrows lets an SQLException from the writer propagate even though the method declares
	 * no exception.
	 */
	@SneakyThrows
	private void releaseSerial() {
		// The old row's article and serial are released, so in an update this frees the serial
		// that was replaced.
		SQLRow edit = getOldRow();
		String articulo = edit.getString("ARTICULO");
		String serial = edit.getString("ARTSERIE");
		if (articulo == null || serial == null) {
			return;
		}
		if (serialService == null) {
			serialService = new SerialWriter();
			serialService.copyFrom(this);
		}
		serialService.delete(articulo, serial);
	}

	private int getScale() throws SQLException {
		// The scale is read once from PARGEST and cached for the life of the form.
		if (decimalScale == null) {
			Statement statement = createStatement2();
			ResultSet result = statement.executeQuery("SELECT ESCALAU FROM PARGEST WHERE CODIGO=1");
			result.next();
			decimalScale = (Integer) result.getObject(1);
			statement.close();
		}
		return decimalScale.intValue();
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeResource(articleStatement);
		articleStatement = null;
		closeResource(explodeStatement);
		explodeStatement = null;
		closeResource(consumeStatement);
		consumeStatement = null;
		// Closes the child forms and the serial writer that this form created, along with the
		// statements it prepared.
		closeResource(labelForm);
		closeResource(consumeForm);
		closeResource(serialService);
	}
}
