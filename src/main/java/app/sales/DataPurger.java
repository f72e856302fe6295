/*
 * Deletes old or unreferenced records for a given year: fabricaciones in situation '2', stock
 * adjustments, transfers, article serial numbers and articles, each group enabled by a flag. run
 * handles the selected groups in a fixed order, each between lock() and checkpoint(). The dated
 * groups select header keys and delete detail rows before the header. The serial and article
 * groups instead keep any row still referenced through an ON DELETE RESTRICT foreign key, found by
 * lookup statements built from the system catalog. Most statements are prepared on first use and
 * held in fields until close.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.XArray;
import lib.util.XDate;

public class DataPurger extends AbstractPurge {
	private PreparedStatement fabricacionQuery, fabricacionDelete,
			docFabricacionDelete, fabricSalDelete, fabricEntDelete,
			ajusteQuery, ajusteDelete, ajusLinDelete, traspasoQuery,
			traspasoDelete, trasplinDelete;

	@Override
	public void run(XArray params) throws SQLException {
		// Parameters in order: the year, then flags for fabricaciones, ajustes, traspasos, series
		// and artículos.
		Iterator iter = params.iterator();
		setYear(((Integer) iter.next()).intValue());
		boolean doFabs = ((Boolean) iter.next()).booleanValue(), doAjustes = ((Boolean) iter
						.next()).booleanValue(), doTraspasos = ((Boolean) iter
						.next()).booleanValue(), doSeries = ((Boolean) iter
						.next()).booleanValue(), doArts = ((Boolean) iter.next())
						.booleanValue();
		assert !iter.hasNext();
		if (doFabs) {
			// Each enabled group is bracketed by lock() and checkpoint(), so the groups are
			// handled one after another in this order.
			lock();
			checkCloseOverridden();
			checkpoint();
		}
		if (doAjustes) {
			lock();
			purgeAjustes();
			checkpoint();
		}
		if (doTraspasos) {
			lock();
			purgeTraspasos();
			checkpoint();
		}
		if (doSeries) {
			lock();
			purgeArticuloSeries();
			checkpoint();
		}
		if (doArts) {
			lock();
			purgeArticulos();
			checkpoint();
		}
	}

	private void checkCloseOverridden() throws SQLException {
		// Selects fabricaciones with SITUACION '2' from years before the purge year through the
		// SITUACION,ANYO index.
		if (fabricacionQuery == null)
			fabricacionQuery = prepareStatement2("SELECT ANYO,SERIE,NUMERO "
					+ "FROM FABRICACION "
					+ "ORDER BY SITUACION,ANYO,SERIE,NUMERO "
					+ "INDEX SITUACION='2',ANYO<?");
		fabricacionQuery.setObject(1, getYear());
		ResultSet rs = fabricacionQuery.executeQuery();
		int docNum = 1;
		while (rs.next()) {
			showProgress("Depurando fabricaciones", docNum++);
			deleteFabricacion((Integer) rs.getObject("ANYO"),
					rs.getString("SERIE"),
					(Integer) rs.getObject("NUMERO"));
		}
	}

	private void deleteFabricacion(Integer anyo, String serie, Integer numero)
			throws SQLException {
		// All four deletes are prepared together, and fabricacionDelete is set last, so once it is
		// non-null the others exist too.
		if (fabricacionDelete == null) {
			docFabricacionDelete = prepareYearDelete("DOCFABRICACION");
			fabricSalDelete = prepareYearDelete("FABRICSAL");
			fabricEntDelete = prepareYearDelete("FABRICENT");
			fabricacionDelete = prepareYearDelete("FABRICACION");
		}
		// The dependent tables are cleared before the FABRICACION row itself.
		executeDelete(docFabricacionDelete, anyo, serie, numero);
		executeDelete(fabricSalDelete, anyo, serie, numero);
		executeDelete(fabricEntDelete, anyo, serie, numero);
		executeDelete(fabricacionDelete, anyo, serie, numero);
	}

	private void purgeAjustes() throws SQLException {
		if (ajusteQuery == null)
			ajusteQuery = prepareStatement2("SELECT ALMACEN,FECHA "
					+ "FROM AJUSTES ORDER BY ALMACEN,FECHA INDEX FECHA<?");
		// Ajustes are chosen by a date before getCutoffDate rather than by year.
		ajusteQuery.setObject(1, getCutoffDate());
		ResultSet rs = ajusteQuery.executeQuery();
		int docNum = 1;
		while (rs.next()) {
			showProgress("Depurando ajustes", docNum++);
			deleteAjuste((Integer) rs.getObject("ALMACEN"),
					(XDate) rs.getObject("FECHA"));
		}
	}

	private void deleteAjuste(Integer almacen, XDate fecha) throws SQLException {
		if (ajusteDelete == null) {
			ajusLinDelete = prepareStatement2("DELETE FROM AJUSLIN "
					+ "WHERE ALMACEN=? AND FECHA=?");
			ajusteDelete = prepareStatement2("DELETE FROM AJUSTES "
					+ "WHERE ALMACEN=? AND FECHA=?");
		}
		// AJUSLIN lines are deleted before their AJUSTES header, both keyed by warehouse and date.
		executeDelete(ajusLinDelete, almacen, fecha);
		executeDelete(ajusteDelete, almacen, fecha);
	}

	private void purgeTraspasos() throws SQLException {
		if (traspasoQuery == null)
			traspasoQuery = prepareStatement2("SELECT ANYO,NUMERO "
					+ "FROM TRASPASOS ORDER BY ANYO,NUMERO INDEX ANYO<?");
		// Traspasos from years before the purge year are selected.
		traspasoQuery.setObject(1, getYear());
		ResultSet rs = traspasoQuery.executeQuery();
		int docNum = 1;
		while (rs.next()) {
			showProgress("Depurando traspasos", docNum++);
			deleteTraspaso((Integer) rs.getObject("ANYO"),
					(Integer) rs.getObject("NUMERO"));
		}
	}

	private void deleteTraspaso(Integer anyo, Integer numero)
			throws SQLException {
		if (traspasoDelete == null) {
			trasplinDelete = prepareStatement2("DELETE FROM TRASPLIN "
					+ "WHERE ANYO=? AND NUMERO=?");
			traspasoDelete = prepareStatement2("DELETE FROM TRASPASOS "
					+ "WHERE ANYO=? AND NUMERO=?");
		}
		executeDelete(trasplinDelete, anyo, numero);
		executeDelete(traspasoDelete, anyo, numero);
	}

	// Delete serial numbers not referenced in other tables
	private void purgeArticuloSeries() throws SQLException {
		// Serial numbers have a two-column key, article and serial, so each reference check binds
		// two values.
		LinkedList checks = buildReferenceChecks("ARTSERIES", 2);
		try (PreparedStatement query = prepareStatement2("SELECT ARTICULO,SERIE "
				+ "FROM ARTSERIES ORDER BY ARTICULO,SERIE");
				PreparedStatement deleteSerie = prepareStatement2("DELETE FROM ARTSERIES "
						+ "WHERE ARTICULO=? AND SERIE=?");) {
			ResultSet rs = query.executeQuery();
			// found counts rows examined and deleted counts rows removed; both are shown as
			// progress.
			int found = 1, deleted = 0;
			while (rs.next()) {
				showPurgeProgress("Depurando series de artículos", deleted, found++);
				if (isReferenced(checks, rs))
					continue;
				// Reached only when no check found a referencing row.
				executeDelete(deleteSerie, rs.getObject(1), rs.getObject(2));
				++deleted;
			}
		} finally {
			// The check statements are outside the try-with-resources list, so they are closed
			// here, even on failure.
			for (Object obj : checks) {
				PreparedStatement statement = (PreparedStatement) obj;
				statement.close();
			}
		}
	}

	private void purgeArticulos() throws SQLException {
		// Articles have a single key column, CODIGO.
		LinkedList checks = buildReferenceChecks("ARTICULOS", 1);
		try (PreparedStatement query = prepareStatement2("SELECT CODIGO "
				+ "FROM ARTICULOS ORDER BY CODIGO");
				PreparedStatement deleteArti = prepareStatement2("DELETE FROM ARTICULOS "
						+ "WHERE CODIGO=?");) {
			ResultSet rs = query.executeQuery();
			int found = 1, deleted = 0;
			while (rs.next()) {
				showPurgeProgress("Depurando artículos", deleted, found++);
				if (isReferenced(checks, rs))
					continue;
				executeDelete(deleteArti, rs.getObject(1));
				++deleted;
			}
		} finally {
			for (Object obj : checks) {
				PreparedStatement statement = (PreparedStatement) obj;
				statement.close();
			}
		}
	}

	private boolean isReferenced(LinkedList checks, ResultSet rs)
			throws SQLException {
		// The number of bound values equals the selected column count, which each caller makes
		// equal to the nKeys used to build the checks.
		int nKeys = rs.getMetaData().getColumnCount();
		PreparedStatement statement;
		Iterator iter = checks.iterator();
		while (iter.hasNext()) {
			statement = (PreparedStatement) iter.next();
			for (int i = 1; i <= nKeys; ++i)
				statement.setObject(i, rs.getObject(i));
			ResultSet refs = statement.executeQuery();
			// Any result row means the key is still referenced; the list is changed only just
			// before returning, so the iterator is not used afterwards.
			if (refs.next()) {
				// Move the matching check to the front
				iter.remove();
				checks.addFirst(statement);
				return true;
			}
		}
		return false;
	}

	// Build a list of statements that look for rows referencing the given
	// table, matching the first nKeys columns of each foreign key.
	private LinkedList buildReferenceChecks(String tbname, int nKeys)
			throws SQLException {
		LinkedList list = new LinkedList();
		// Get foreign keys referencing the table, but restrict rules to those
		// that have ON DELETE: RESTRICT
		try (PreparedStatement fkTables = prepareStatement2("SELECT TBNAME,"
				+ "TREESEQ,ONDELETE "
				+ "FROM SYS.FOREIGNKEYS "
				+ "WHERE REFTBNAME='"
				+ tbname
				+ "' AND ONDELETE='R' "
				+ "ORDER BY CREATOR,TBNAME");
				PreparedStatement colQuery = prepareStatement2("SELECT COLNAME "
						+ "FROM SYS.COLSTREES "
						+ "ORDER BY CREATOR,TBNAME,TREESEQ,COLSEQ "
						+ "INDEX CREATOR='DBA',TBNAME=?,TREESEQ=?")) {
			ResultSet rs = fkTables.executeQuery();
			// colNames is reused for every foreign key and fully overwritten each time; fetch size
			// nKeys matches the columns read.
			String[] colNames = new String[nKeys];
			colQuery.setFetchSize(nKeys);
			while (rs.next()) {
				String name = rs.getString(1);
				colQuery.setObject(1, name);
				colQuery.setObject(2, rs.getObject(2));
				ResultSet cols = colQuery.executeQuery();
				// Collect the first nKeys columns of the foreign key
				for (int i = 0; i < nKeys; ++i) {
					// Columns arrive in COLSEQ order, so these are the key's leading columns; with
					// nKeys 2 and key columns A and B on table T, the check becomes SELECT A FROM
					// T WHERE A=? AND B=?.
					cols.next();
					colNames[i] = cols.getString(1);
				}
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT " + colNames[0]);
				sql.append(" FROM " + name);
				sql.append(" WHERE " + colNames[0] + "=?");
				for (int i = 1; i < nKeys; ++i)
					sql.append(" AND " + colNames[i] + "=?");
				PreparedStatement statement = prepareStatement2(sql.toString());
				// Only existence is tested, so a single row is fetched.
				statement.setFetchSize(1);
				list.add(statement);
			}
		}
		return list;
	}

	@Override
	public void close() throws SQLException {
		// The base class resources are closed first, then each statement, which is nulled so it is
		// prepared again on next use.
		super.close();
		closeResource(fabricacionQuery);
		fabricacionQuery = null;
		closeResource(fabricacionDelete);
		fabricacionDelete = null;
		closeResource(docFabricacionDelete);
		docFabricacionDelete = null;
		closeResource(fabricSalDelete);
		fabricSalDelete = null;
		closeResource(fabricEntDelete);
		fabricEntDelete = null;
		closeResource(ajusteQuery);
		ajusteQuery = null;
		closeResource(ajusteDelete);
		ajusteDelete = null;
		closeResource(ajusLinDelete);
		ajusLinDelete = null;
		closeResource(traspasoQuery);
		traspasoQuery = null;
		closeResource(traspasoDelete);
		traspasoDelete = null;
		closeResource(trasplinDelete);
		trasplinDelete = null;
	}
}
