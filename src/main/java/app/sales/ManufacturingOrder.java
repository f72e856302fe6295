/*
 * Maintains manufacturing orders in FABRICACION, keyed by ANYO, SERIE and NUMERO, and keeps their
 * line tables FABRICENT (worked through ProductionEntry) and FABRICSAL (worked through
 * ProductionConsumption) in step. An update runs flushProduction, writes the header, then
 * syncSituation applies the side effects of the SITUACION change: UNIESTUDIO quantities are copied
 * into UNIDADES and CAJAS, zeroed back, or lines are rebuilt. A delete removes both line sets and
 * the order's attached files before the header. dispatchArray handles two notices, one rebuilding
 * an order's lines while in study and one recreating its labels. The child tables are built lazily
 * by getStudyTable and getProducedTable, sharing this table's settings through copyFrom, so each
 * loop calls the getter before using the field.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import lib.util.XArray;

public class ManufacturingOrder extends Table {
	private PreparedStatement producedLinesQuery;
	private PreparedStatement consumedLinesQuery;
	private ProductionEntry studyLineTable;
	private ProductionConsumption producedLineTable;
	private BlobFileTable materialListBuilder;

	@Override
	public void dispatchArray(XArray notice) throws SQLException {
		Object tag = notice.get(0);
		if (tag.equals("ARTICDESGL"))
			applyStudyChange(notice);
		else if (tag.equals("ARTICETIQ"))
			applyLabelChange(notice);
		else
			super.dispatchArray(notice);
	}

	@Override
	public void openQuery() throws SQLException {
		defineTable("FABRICACION", "ANYO,SERIE,NUMERO", true);
	}

	@Override
	public void update() throws SQLException {
		// Flushing comes before the header write, and syncSituation after it, since it compares
		// the old and new rows.
		flushProduction();
		super.update();
		syncSituation();
	}

	@Override
	public void delete() throws SQLException {
		// The key is read from the old row; the attached-file records are removed before the
		// header and the files themselves only after super.delete succeeds.
		SQLRow line = getOldRow();
		Integer year = line.getInteger("ANYO");
		String series = line.getString("SERIE");
		Integer orderNumber = line.getInteger("NUMERO");
		flushProduction();
		updateProducedLines(year, series, orderNumber);
		updateStudyLines(year, series, orderNumber);
		List oldFiles = loadMaterialList(year, series, orderNumber);
		super.delete();
		// materialListBuilder exists here because loadMaterialList created it.
		materialListBuilder.deleteFiles(oldFiles);
	}

	/**
	 * Notice layout is [tag, year, series, number]. The order must be in study ("0"); when its
	 * header's S.AUTOMATICA is false, all FABRICSAL lines are deleted first, then every FABRICENT
	 * line is rebuilt.
	 */
	private void applyStudyChange(XArray notice) throws SQLException {
		Iterator it = notice.iterator();
		if (!"ARTICDESGL".equals(it.next()))
			throw new AssertionError();
		Integer year = (Integer) it.next();
		String series = (String) it.next();
		Integer orderNumber = (Integer) it.next();
		assert !it.hasNext();
		openQuery();
		flushProduction();
		seek(new Object[] { year, series, orderNumber });
		// Creates and opens producedLineTable before queryHeader uses it.
		getProducedTable().openQuery();
		ResultSet manufacturingOrder = producedLineTable.queryHeader(getNewRow(),
				false);
		String situation = manufacturingOrder.getString("SITUACION");
		if (!"0".equals(situation))
			throw new SQLException("La fabricación no está en estudio.");
		if (!manufacturingOrder.getBoolean("S.AUTOMATICA")) {
			ResultSet consumedLines = queryConsumedLines(year, series,
					orderNumber);
			while (consumedLines.next()) {
				producedLineTable.seek(year, series,
						orderNumber, consumedLines.getObject("LINEA"));
				producedLineTable.delete();
			}
		}
		getStudyTable().openQuery();
		ResultSet producedLines = queryProducedLines(year, series,
				orderNumber);
		while (producedLines.next()) {
			studyLineTable.seek(year, series, orderNumber,
					producedLines.getObject("LINEA"));
			studyLineTable.rebuildLines();
		}
	}

	/**
	 * Same notice layout as applyStudyChange; each FABRICENT line's label is deleted and created
	 * again, with no situation check.
	 */
	private void applyLabelChange(XArray notice) throws SQLException {
		Iterator it = notice.iterator();
		if (!"ARTICETIQ".equals(it.next()))
			throw new AssertionError();
		Integer year = (Integer) it.next();
		String series = (String) it.next();
		Integer orderNumber = (Integer) it.next();
		assert !it.hasNext();
		getStudyTable().openQuery();
		ResultSet producedLines = queryProducedLines(year, series,
				orderNumber);
		while (producedLines.next()) {
			studyLineTable.seek(year, series, orderNumber,
					producedLines.getObject("LINEA"));
			studyLineTable.deleteLabel();
			studyLineTable.createLabel();
		}
	}

	// Applies the side effects of a SITUACION change ("0" = in study, "2" = finished)
	private void syncSituation() throws SQLException {
		// Transitions: 0→1 copies study units; 0→2 copies then completes; 1→0 cancels; 1→2
		// completes; 2→0 restores then cancels; 2→1 restores. Any old value other than "0" or "1"
		// takes the last branch.
		String oldSituation = getOldRow().getString("SITUACION");
		String newSituation = getNewRow().getString("SITUACION");
		if (oldSituation.equals("0")) {
			if (newSituation.equals("1"))
				copyStudyToProduced();
			else if (newSituation.equals("2")) {
				copyStudyToProduced();
				completeStudy();
			} else
				assert newSituation.equals("0");
		} else if (oldSituation.equals("1")) {
			if (newSituation.equals("0"))
				cancelStudy();
			else if (newSituation.equals("2"))
				completeStudy();
			else
				assert newSituation.equals("1");
		} else {
			assert oldSituation.equals("2");
			if (newSituation.equals("0")) {
				restoreFromStudy();
				cancelStudy();
			} else if (newSituation.equals("1"))
				restoreFromStudy();
			else
				assert newSituation.equals("2");
		}
	}

	/**
	 * For each FABRICSAL line, UNIDADES takes UNIESTUDIO and CAJAS is derived from it and the
	 * article's A.UNICAJA by StockLookup.boxCountAbsOrZero.
	 */
	private void copyStudyToProduced() throws SQLException {
		Integer year = getNewRow().getInteger("ANYO");
		String series = getNewRow().getString("SERIE");
		Integer orderNumber = getNewRow().getInteger("NUMERO");
		getProducedTable().openQuery();
		ResultSet consumedLines = queryConsumedLines(year, series, orderNumber);
		while (consumedLines.next()) {
			producedLineTable.seek(year, series, orderNumber,
					consumedLines.getObject("LINEA"));
			SQLRow line = producedLineTable.getNewRow();
			BigDecimal tableUnits = line.getBigDecimal("UNIESTUDIO");
			BigDecimal unitBoxes = consumedLines.getBigDecimal("A.UNICAJA");
			line.set("UNIDADES", tableUnits);
			int tableBoxes = StockLookup.boxCountAbsOrZero(tableUnits, unitBoxes,
					Integer.valueOf(0));
			line.set("CAJAS", Integer.valueOf(tableBoxes));
			producedLineTable.update();
		}
	}

	/**
	 * FABRICENT lines are reset first, so a refusal on one of them stops before any FABRICSAL line
	 * is touched.
	 */
	private void cancelStudy() throws SQLException {
		Integer year = getNewRow().getInteger("ANYO");
		String series = getNewRow().getString("SERIE");
		Integer orderNumber = getNewRow().getInteger("NUMERO");
		getStudyTable().openQuery();
		getProducedTable().openQuery();
		resetLines(studyLineTable, year, series, orderNumber, queryProducedLines(
				year, series, orderNumber));
		resetLines(producedLineTable, year, series, orderNumber, queryConsumedLines(
				year, series, orderNumber));
	}

	/**
	 * A zero UNIESTUDIO first takes the UNIDADES value, then UNIDADES and CAJAS are zeroed: a line
	 * with UNIESTUDIO 0 and UNIDADES 5 ends with UNIESTUDIO 5, UNIDADES 0, CAJAS 0. FABRICENT
	 * lines (matched by identity with studyLineTable) refuse any non-zero units or boxes.
	 */
	private void resetLines(RecordForm line, Integer year, String series, Integer orderNumber, ResultSet lineCodes) throws SQLException {
		while (lineCodes.next()) {
			line.seek((new Object[] { year, series, orderNumber, lineCodes.getObject("LINEA") }));
			SQLRow lineRecord = line.getNewRow();
			if (lineRecord.getBigDecimal("UNIESTUDIO").signum() == 0)
				lineRecord.set("UNIESTUDIO", lineRecord, "UNIDADES");
			if (line == studyLineTable
					&& (lineRecord.getBigDecimal("UNIDADES").signum() != 0 || lineRecord
							.getInt("CAJAS") != 0))
				throw new SQLException(
						"No se puede poner la fabricación en estudio porque ya se han introducido artículos acabados.");
			lineRecord.set("UNIDADES", Numbers.ZERO);
			lineRecord.set("CAJAS", Integer.valueOf(0));
			line.update();
		}
	}

	/**
	 * Needs FECHAFIN; when the header's S.AUTOMATICA is false nothing more happens, otherwise each
	 * FABRICENT line with non-zero UNIESTUDIO is rebuilt.
	 */
	private void completeStudy() throws SQLException {
		SQLRow line = getNewRow();
		if (line.isNull("FECHAFIN"))
			throw new SQLException("No se ha indicado la fecha de finalización.");
		getProducedTable().openQuery();
		if (!producedLineTable.queryHeader(line, false).getBoolean(
				"S.AUTOMATICA"))
			return;
		Integer year = getNewRow().getInteger("ANYO");
		String series = getNewRow().getString("SERIE");
		Integer orderNumber = getNewRow().getInteger("NUMERO");
		getStudyTable().openQuery();
		ResultSet producedLines = queryProducedLines(year, series,
				orderNumber);
		while (producedLines.next()) {
			studyLineTable.seek(year, series, orderNumber,
					producedLines.getObject("LINEA"));
			if (studyLineTable.getNewRow().getBigDecimal("UNIESTUDIO").signum() != 0)
				studyLineTable.rebuildLines();
		}
	}

	/**
	 * Requires FECHAFIN to be null; only FABRICSAL lines with ENTLINEA set and non-zero UNIESTUDIO
	 * get their units and boxes back.
	 */
	private void restoreFromStudy() throws SQLException {
		if (!getNewRow().isNull("FECHAFIN"))
			throw new SQLException("La fecha de finalización debe ser nula.");
		Integer year = getNewRow().getInteger("ANYO");
		String series = getNewRow().getString("SERIE");
		Integer orderNumber = getNewRow().getInteger("NUMERO");
		getProducedTable().openQuery();
		ResultSet consumedLines = queryConsumedLines(year, series, orderNumber);
		while (consumedLines.next()) {
			producedLineTable.seek(year, series, orderNumber,
					consumedLines.getObject("LINEA"));
			SQLRow consumedLine = producedLineTable.getNewRow();
			if (!consumedLine.isNull("ENTLINEA")) {
				BigDecimal tableUnits = consumedLine
						.getBigDecimal("UNIESTUDIO");
				BigDecimal unitBoxes = consumedLines
						.getBigDecimal("A.UNICAJA");
				if (tableUnits.signum() != 0) {
					consumedLine.set("UNIDADES", tableUnits);
					int tableBoxes = StockLookup.boxCountAbsOrZero(
							tableUnits, unitBoxes, Integer.valueOf(0));
					consumedLine.set("CAJAS",
							Integer.valueOf(tableBoxes));
					producedLineTable.update();
				}
			}
		}
	}

	/**
	 * Also creates the produced table on first call, through getProducedTable.
	 */
	protected void flushProduction() throws SQLException {
		getProducedTable().initMovements();
	}

	/**
	 * The prepared statement is reused; parameters bind ANYO, SERIE, NUMERO in that order, and
	 * rows carry LINEA and A.UNICAJA.
	 */
	private ResultSet queryProducedLines(Integer year, String series, Integer orderNumber) throws SQLException {
		if (producedLinesQuery == null)
			producedLinesQuery = prepareStatement2(
					"SELECT EXCLUSIVE LINEA,A.UNICAJA FROM FABRICENT,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
		int pi = 1;
		producedLinesQuery.setObject(pi++, year);
		producedLinesQuery.setObject(pi++, series);
		producedLinesQuery.setObject(pi++, orderNumber);
		return producedLinesQuery.executeQuery();
	}

	private ResultSet queryConsumedLines(Integer year, String series, Integer orderNumber) throws SQLException {
		if (consumedLinesQuery == null)
			consumedLinesQuery = prepareStatement2(
					"SELECT EXCLUSIVE LINEA,A.UNICAJA FROM FABRICSAL,ARTICULOS A WHERE ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
		int pi = 1;
		consumedLinesQuery.setObject(pi++, year);
		consumedLinesQuery.setObject(pi++, series);
		consumedLinesQuery.setObject(pi++, orderNumber);
		return consumedLinesQuery.executeQuery();
	}

	/**
	 * Deletes every FABRICENT line of the order, one seek per line.
	 */
	private void updateStudyLines(Integer year, String series, Integer orderNumber) throws SQLException {
		getStudyTable().openQuery();
		ResultSet producedLines = queryProducedLines(year, series,
				orderNumber);
		while (producedLines.next()) {
			studyLineTable.seek(year, series, orderNumber,
					producedLines.getObject("LINEA"));
			studyLineTable.delete();
		}
	}

	/**
	 * Deletes every FABRICSAL line of the order.
	 */
	private void updateProducedLines(Integer year, String series, Integer orderNumber) throws SQLException {
		getProducedTable().openQuery();
		ResultSet consumedLines = queryConsumedLines(year, series, orderNumber);
		while (consumedLines.next()) {
			producedLineTable.seek(year, series, orderNumber,
					consumedLines.getObject("LINEA"));
			producedLineTable.delete();
		}
	}

	private ProductionEntry getStudyTable() {
		if (studyLineTable == null) {
			studyLineTable = new ProductionEntry();
			studyLineTable.copyFrom(this);
		}
		return studyLineTable;
	}

	/**
	 * Final so the lazy setup stays fixed; subclasses supply a different table through
	 * createProducedTable.
	 */
	protected final ProductionConsumption getProducedTable() {
		if (producedLineTable == null) {
			producedLineTable = createProducedTable();
			producedLineTable.copyFrom(this);
		}
		return producedLineTable;
	}

	protected ProductionConsumption createProducedTable() {
		return new ProductionConsumption();
	}

	/**
	 * Returns the removed file entries so delete can erase the files after the header is gone.
	 */
	private List loadMaterialList(Integer year, String series, Integer orderNumber) throws SQLException {
		if (materialListBuilder == null) {
			materialListBuilder = new BlobFileTable();
			materialListBuilder.copyFrom(this);
		}
		return materialListBuilder.removeMatching(getTableName(), getKeyColumns(), (new Object[] {
				year, series, orderNumber }));
	}

	@Override
	public void close() throws SQLException {
		super.close();
		closeStatement(producedLinesQuery);
		producedLinesQuery = null;
		closeStatement(consumedLinesQuery);
		consumedLinesQuery = null;
		closeChild(studyLineTable);
		closeChild(producedLineTable);
		closeChild(materialListBuilder);
	}
}
