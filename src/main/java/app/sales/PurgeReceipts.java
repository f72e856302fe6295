/*
 * Deletes paid collections due before the cutoff and, when the second argument is true,
 * remittances up to the cutoff whose collections are all closed. Each phase runs between lock and
 * checkpoint and repeats its select until a pass deletes nothing. A collection is removed together
 * with the collections whose GRUPO points at it, and a zero-row delete of a row just found raises
 * AssertionError.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class PurgeReceipts extends AbstractPurge {

	@Override
	public void run(XArray args) throws SQLException {
		Iterator<Object> it = args.iterator();
		setYear((Integer) it.next());
		boolean purgeRemittances = (boolean) it.next();
		assert !it.hasNext();
		
		lock();
		purgeOverdueCollections();
		checkpoint();
		
		if (purgeRemittances) {
			lock();
			purgeRemittances();
			checkpoint();
		}
	}

	/**
	 * Selects COBROS with SITUACION '2', FECHAVEN before the cutoff, no GRUPO and no COBROSTAL or
	 * COBROSREM link; the *= outer joins with COBRO=NULL keep only unlinked rows.
	 */
	private void purgeOverdueCollections() throws SQLException {
		if (selectOverdueCollections == null)
			selectOverdueCollections = prepareStatement2(
				"SELECT CODIGO FROM COBROS,COBROSTAL T,COBROSREM R WHERE CODIGO*=T.COBRO AND CODIGO*=R.COBRO"+
				" AND T.COBRO=NULL AND R.COBRO=NULL AND GRUPO=NULL ORDER BY SITUACION,FECHAVEN,CLIENTE,CODIGO"+
				" INDEX SITUACION='2',FECHAVEN<?");
		
		/*
		 * Se repite la pasada mientras se haya borrado algún cobro.
		 */
		for (int i = 1;;) {
			// i is not reset between passes, so the progress count keeps rising over all passes.
			boolean deleted = false;
			selectOverdueCollections.setObject(1, getCutoffDate());
			ResultSet rs = selectOverdueCollections.executeQuery();
			while (rs.next()) {
				showProgress("Depurando cobros", i++);
				Integer key = (Integer) rs.getObject("CODIGO");
				deleteByGroup(key);
				deleteCollection(key);
				deleted = true;
			}
			if (!deleted)
				break;
		}
	}

	/**
	 * Deletes the collections whose GRUPO equals key; callers run it before deleting the key's own
	 * row.
	 */
	private void deleteByGroup(Integer key) throws SQLException {
		if (selectByGroup == null)
			selectByGroup = prepareStatement2("SELECT CODIGO FROM COBROS ORDER BY GRUPO INDEX GRUPO=?");
		selectByGroup.setObject(1, key);
		ResultSet rs = selectByGroup.executeQuery();
		while (rs.next())
			deleteCollection((Integer) rs.getObject("CODIGO"));
	}

	private void deleteCollection(Integer key) throws SQLException {
		if (deleteCollection == null)
			deleteCollection = prepareStatement2("DELETE FROM COBROS WHERE CODIGO=?");
		if (executeDelete(deleteCollection, key) == 0)
			throw new AssertionError();
	}
	
	private PreparedStatement selectOverdueCollections;
	private PreparedStatement deleteCollection;
	private PreparedStatement selectByGroup;

	private void purgeRemittances() throws SQLException {
		if (selectRemittances == null)
			selectRemittances = prepareStatement2("SELECT CODIGO FROM REMESAS WHERE FECHA<=? ORDER BY CODIGO");
		
		/*
		 * Se repite la pasada mientras se haya borrado alguna remesa.
		 */
		for (int i = 1;;) {
			// A later pass can succeed where an earlier one failed: deleting a collection that
			// named another in IMPAGADO clears the I.EXISTS test for that one.
			boolean deleted = false;
			selectRemittances.setObject(1, getCutoffDate());
			ResultSet rs = selectRemittances.executeQuery();
			while (rs.next()) {
				showProgress("Depurando remesas", i++);
				if (purgeRemittance((Integer) rs.getObject("CODIGO")))
					deleted = true;
			}
			if (!deleted)
				break;
		}
	}

	/**
	 * Returns false, deleting nothing, if any collection of the remittance is neither paid ('2')
	 * nor unpaid ('3') with no COBROS row naming it in IMPAGADO. The codes are gathered first so
	 * the check covers every collection before the first delete. A remittance with no collections
	 * passes and is deleted.
	 */
	private boolean purgeRemittance(Integer key) throws SQLException {
		// En primer lugar comprobamos la situación de todos los cobros.
		ResultSet rs = selectRemittanceCollections(key);
		ArrayList<Integer> cobros = new ArrayList<>();
		while (rs.next()) {
			String sit = rs.getString("C.SITUACION");
			if ("2".equals(sit))
				; // cobro pagado
			else if ("3".equals(sit) && !rs.getBoolean("I.EXISTS"))
				; // cobro impagado del que no depende ningún otro cobro
			else
				return false;
			cobros.add((Integer) rs.getObject("COBRO"));
		}
		
		if (deleteRemittanceCollections == null)
			deleteRemittanceCollections = prepareStatement2("DELETE FROM COBROSREM WHERE REMESA=?");
		// Link rows go before the collections they name; a remittance may have none, so the count
		// is not checked.
		executeDelete(deleteRemittanceCollections, key);
		
		for (Integer cobro : cobros) {
			deleteByGroup(cobro);
			deleteCollection(cobro);
		}
		
		if (deleteRemittance == null)
			deleteRemittance = prepareStatement2("DELETE FROM REMESAS WHERE CODIGO=?");
		if (executeDelete(deleteRemittance, key) == 0)
			throw new AssertionError();
		return true;
	}

	/**
	 * The ? inside the EXISTS string is filled from COBRO, so REMESA is the one statement
	 * parameter.
	 */
	private ResultSet selectRemittanceCollections(Integer key) throws SQLException {
		if (selectRemittanceCollections == null)
			selectRemittanceCollections = prepareStatement2(
				"SELECT COBRO,C.SITUACION,I.EXISTS FROM COBROSREM,COBROS C"+
				",EXISTS('SELECT IMPAGADO FROM COBROS WHERE IMPAGADO=?',COBRO) I"+
				" WHERE COBRO=C.CODIGO ORDER BY REMESA INDEX REMESA=?");
		selectRemittanceCollections.setObject(1, key);
		return selectRemittanceCollections.executeQuery();
	}

	private PreparedStatement selectRemittances;
	private PreparedStatement deleteRemittance;
	private PreparedStatement selectRemittanceCollections;
	private PreparedStatement deleteRemittanceCollections;

	@Override
	public void close() throws SQLException {
		// super.close runs first so the flag checked by checkCloseOverridden is set.
		super.close();
		
		closeResource(selectOverdueCollections);
		selectOverdueCollections = null;
		
		closeResource(deleteCollection);
		deleteCollection = null;
		
		closeResource(selectByGroup);
		selectByGroup = null;
		
		closeResource(selectRemittances);
		selectRemittances = null;
		
		closeResource(deleteRemittance);
		deleteRemittance = null;
		
		closeResource(selectRemittanceCollections);
		selectRemittanceCollections = null;
		
		closeResource(deleteRemittanceCollections);
		deleteRemittanceCollections = null;
	}

}
