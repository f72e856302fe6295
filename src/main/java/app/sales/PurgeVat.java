/*
 * Deletes IVAREP or IVASOP records, with their DOCIVA and SIIIVA rows, selected by year or by a
 * CONTIP filter, then the SII sends left without records. run reads year, type and an optional
 * filter; type 'C' chooses IVAREP, while 'P' or 'A' choose IVASOP. Cached delete statements are
 * built for one side, so switching side first calls close. purgeRepercutido and purgeSoportado
 * delete one record directly, switching side the same way.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class PurgeVat extends AbstractPurge {
		
	/**
	 * Records which table set the cached statements were prepared for; it starts false, meaning
	 * IVASOP.
	 */
	private boolean isRepercutido;
	
	private String ivaType;
	private Integer contipFilter;
	
	@Override
	public void run(XArray args) throws SQLException {
		Iterator<Object> it = args.iterator();
		Integer year = (Integer) it.next();
		ivaType = (String) it.next();
		contipFilter = (Integer) it.next();
		assert !it.hasNext();
		
		boolean isRep = "C".equals(ivaType);
		assert isRep || "P".equals(ivaType) || "A".equals(ivaType);
		
		if (isRepercutido != isRep) {
			// close also clears the year, so it must run before setYear below.
			close();
			isRepercutido = isRep;
		}
		
		setYear(year);
		lock();
		purgeVatEntries();
		if (isRepercutido)
			purgeVatEntries();
		// Runs after the VAT deletes, so SII sends that only those records referenced are now
		// unreferenced and can be found.
		purgeSentSii();
		checkpoint();
	}
	
	private void purgeVatEntries() throws SQLException {
		// Re-prepares the cached select when the presence of a filter differs from the one it was
		// built with, since the two shapes take different parameters.
		if (selectVatEntries != null && selectVatEntriesFiltered != (contipFilter != null)) {
			closeResource(selectVatEntries);
			selectVatEntries = null;
		}
		if (selectVatEntries == null) {
			String table = isRepercutido ? "IVAREP" : "IVASOP";
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,SERIE,NUMERO FROM "+ table);
			sb.append(" ORDER BY ");
			// Without a filter, entries are selected by ANYO below the given year. With a filter,
			// they are selected by CONTIP equal to the type, CONCOD equal to the filter, and
			// FECHAREG before the cutoff. The statement is cached and prepared again when the
			// shape changes.
			if (contipFilter == null)
				sb.append("ANYO,SERIE,NUMERO INDEX ANYO<?");
			else {
				sb.append("CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO ");
				sb.append("INDEX CONTIP=?,CONCOD=?,FECHAREG<?");
			}
			selectVatEntries = prepareStatement2(sb.toString());
			selectVatEntriesFiltered = contipFilter != null;
		}
		if (contipFilter == null)
			selectVatEntries.setObject(1, getYear());
		else {
			// With a filter, the run's type letter is bound to CONTIP, so 'C', 'P' and 'A' each
			// match their own rows.
			int i = 1;
			selectVatEntries.setObject(i++, ivaType);
			selectVatEntries.setObject(i++, contipFilter);
			selectVatEntries.setObject(i++, getCutoffDate());
		}
		ResultSet rs = selectVatEntries.executeQuery();
		String message = "Depurando IVA "+ (isRepercutido ? "repercutido" : "soportado");
		for (int i = 1; rs.next();) {
			showProgress(message, i++);
			Integer year = (Integer) rs.getObject("ANYO");
			String series = rs.getString("SERIE");
			Integer number = (Integer) rs.getObject("NUMERO");
			// Skips IVAREP entries named by any IVAREPR row.
			if (isRepercutido && hasRepair(year, series, number))
				continue;
			deleteVatRecord(year, series, number);
		}
	}
	
	public boolean hasRepair(Integer year, String series, Integer number) throws SQLException {
		if (selectVatRepairs == null) {
			selectVatRepairs = prepareStatement2(
				"SELECT RANYO FROM IVAREPR ORDER BY RANYO,RSERIE,RNUMERO INDEX RANYO=?,RSERIE=?,RNUMERO=?");
			// Only existence is read, so one row per fetch is enough.
			selectVatRepairs.setFetchSize(1);
		}
		int i = 1;
		selectVatRepairs.setObject(i++, year);
		selectVatRepairs.setObject(i++, series);
		selectVatRepairs.setObject(i++, number);
		return selectVatRepairs.executeQuery().next();
	}
		
	public void purgeRepercutido(Integer year, String series, Integer number) throws SQLException {
		if (!isRepercutido) {
			close();
			isRepercutido = true;
		}
		deleteVatRecord(year, series, number);
	}
	
	public void purgeSoportado(Integer year, String series, Integer number) throws SQLException {
		if (isRepercutido) {
			close();
			isRepercutido = false;
		}
		// IVASOP rows whose TRDU columns point at this record are deleted before the record.
		purgeByTrdu(year, series, number);
		deleteVatRecord(year, series, number);
	}
	
	private void purgeByTrdu(Integer year, String series, Integer number) throws SQLException {
		if (selectSopByTrdu == null)
			selectSopByTrdu = prepareStatement2(
				"SELECT ANYO,SERIE,NUMERO FROM IVASOP"+
				" ORDER BY TRDUANYO,TRDUSERIE,TRDUNUMERO INDEX TRDUANYO=?,TRDUSERIE=?,TRDUNUMERO=?");
		int i = 1;
		selectSopByTrdu.setObject(i++, year);
		selectSopByTrdu.setObject(i++, series);
		selectSopByTrdu.setObject(i++, number);
		ResultSet rs = selectSopByTrdu.executeQuery();
		while (rs.next()) {
			deleteVatRecord((Integer) rs.getObject("ANYO"), rs.getString("SERIE"), (Integer) rs.getObject("NUMERO"));
		}
	}
	
	/**
	 * Deletes the SII, DOC and main rows in that order; counts are not checked, so a missing row
	 * is not an error. The three statements are prepared together for the current side, guarded by
	 * deleteVatEntries.
	 */
	private void deleteVatRecord(Integer year, String series, Integer number) throws SQLException {
		if (deleteVatEntries == null) {
			deleteSiiIva = prepareYearDelete(isRepercutido ? "SIIIVAREP" : "SIIIVASOP");
			deleteDocIva = prepareYearDelete(isRepercutido ? "DOCIVAREP" : "DOCIVASOP");
			deleteVatEntries = prepareYearDelete(isRepercutido ? "IVAREP" : "IVASOP");
		}
		executeDelete(deleteSiiIva, year, series, number);
		executeDelete(deleteDocIva, year, series, number);
		executeDelete(deleteVatEntries, year, series, number);
	}
	
	private PreparedStatement selectVatEntries;
	private boolean selectVatEntriesFiltered;
	private PreparedStatement deleteVatEntries;
	private PreparedStatement selectVatRepairs;
	private PreparedStatement selectSopByTrdu;
	private PreparedStatement deleteDocIva;
	private PreparedStatement deleteSiiIva;
		
	@Override
	public void close() throws SQLException {
		// super.close runs first, setting the flag checked by checkCloseOverridden and clearing
		// the year.
		super.close();
		
		closeResource(selectVatEntries);
		selectVatEntries = null;
		
		closeResource(deleteVatEntries);
		deleteVatEntries = null;
		
		closeResource(selectVatRepairs);
		selectVatRepairs = null;
		
		closeResource(selectSopByTrdu);
		selectSopByTrdu = null;
		
		closeResource(deleteDocIva);
		deleteDocIva = null;
		
		closeResource(deleteSiiIva);
		deleteSiiIva = null;
	}
}
