/*
 * Reopens a closed day of a till register. execute locks CAJASPVH, requires the date to be the
 * register's most recent, and requires the row to be closed. It then reverses the day's accounting
 * entry if there is one, removes the IVAREP records for the register's own VAT number and for each
 * type 'F' ticket of that day, and finally marks the row open. loadCajaState must run before
 * reverseAsiento and reportIva, because those read the columns it leaves in cajaQuery.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLQuery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/** Caja pvh abrir. */
public class CajaReopener extends ConnectionBase {

	/**
	 * Prepared lazily and reused across calls; close releases each one and sets it back to null.
	 */
	private PreparedStatement lockStmt,lastFechaStmt,reopenStmt,ivaTicketsStmt;
	private SQLQuery cajaQuery;
	private AsientoReverser asientoReverser;
	private IvaRegister ivaReporter;

	@Override
	public void execute (XArray params) throws SQLException {
		Iterator<?> iter=params.iterator();
		Integer almacen=(Integer)iter.next();
		Integer numero=(Integer)iter.next();
		XDate fecha=XDate.get(iter.next());
		assert !iter.hasNext();
		// Taken first, so the last-date check and the final update run while the table lock is
		// held.
		lockCajas();
		checkLastCaja(almacen,numero,fecha);
		loadCajaState(almacen,numero,fecha);
		reverseAsiento();
		reportIva();
		reportIvaTickets(almacen,numero,fecha);
		reopenCaja(almacen,numero,fecha);
	}

	private void lockCajas () throws SQLException {
		if (lockStmt==null) {
			lockStmt=prepareStatement2("LOCK TABLE CAJASPVH IN EXCLUSIVE MODE");
		}
		lockStmt.executeUpdate();
	}

	private void checkLastCaja (Integer almacen, Integer numero, XDate fecha) throws SQLException {
		if (lastFechaStmt==null) {
			// Ordering the rows of this register by date descending puts the newest day first:
			// with days on the 3rd and the 5th, reopening the 3rd is rejected.
			lastFechaStmt=prepareStatement2("SELECT FECHA FROM CAJASPVH ORDER BY ALMACEN DESC,NUMERO DESC,FECHA DESC INDEX ALMACEN=?,NUMERO=?");
		}
		lastFechaStmt.setObject(1,almacen);
		lastFechaStmt.setObject(2,numero);
		ResultSet rs=lastFechaStmt.executeQuery();
		rs.next();
		if (!fecha.equals(rs.getObject("FECHA"))) {
			throw new SQLException("Sólo se puede reabrir la última caja.");
		}
	}

	private void loadCajaState (Integer almacen, Integer numero, XDate fecha) throws SQLException {
		if (cajaQuery==null) {
			cajaQuery=newQuery("SELECT CERRADA,IVAANYO,IVASERIE,IVANUMERO,ASIENTO FROM CAJASPVH WHERE ALMACEN=? AND NUMERO=? AND FECHA=?");
		}
		int n=1;
		cajaQuery.set(n++,almacen);
		cajaQuery.set(n++,numero);
		cajaQuery.set(n++,fecha);
		cajaQuery.run();
		// Reopening is valid only for a closed day, so an open one is refused before any entry or
		// VAT record is touched.
		if (!cajaQuery.getBoolean("CERRADA")) {
			throw new SQLException("La caja no está cerrada.");
		}
	}

	private void reverseAsiento () throws SQLException {
		// A null ASIENTO means no entry was posted at closing, and the reversal is skipped.
		Integer asiento=cajaQuery.getInteger("ASIENTO");
		if (asiento!=null) {
			if (asientoReverser==null) {
				asientoReverser=new AsientoReverser();
				asientoReverser.attach(this);
			}
			asientoReverser.reverse(asiento);
		}
	}

	private void reportIva () throws SQLException {
		Integer anyo=cajaQuery.getInteger("IVAANYO");
		String serie=cajaQuery.getString("IVASERIE");
		Integer numero=cajaQuery.getInteger("IVANUMERO");
		// The register's own VAT record is removed only when year, series and number are all
		// present.
		if (anyo!=null && serie!=null && numero!=null) {
			reportIvaSerie(anyo,serie,numero);
		}
	}

	private void reportIvaSerie (Integer anyo, String serie, Integer numero) throws SQLException {
		if (ivaReporter==null) {
			ivaReporter=new IvaRegister();
			ivaReporter.attach(this);
		}
		// The table is set on every call, before each removal.
		ivaReporter.setTable("IVAREP");
		ivaReporter.remove(anyo, serie, numero);
	}

	private void reportIvaTickets (Integer almacen, Integer numero, XDate fecha) throws SQLException {
		if (ivaTicketsStmt==null) {
			// Only tickets of type 'F' with both a VAT series and a VAT number are selected, for
			// the register and date of this call.
			String sql="SELECT ANYO,IVASERIE,IVANUMERO FROM TICKETS WHERE IVASERIE<>NULL AND IVANUMERO<>NULL ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO INDEX FECHA=?,ALMACEN=?,CAJA=?,TIPO='F'";
			ivaTicketsStmt=prepareStatement2(sql);
		}
		int n=1;
		ivaTicketsStmt.setObject(n++,fecha);
		ivaTicketsStmt.setObject(n++,almacen);
		ivaTicketsStmt.setObject(n++,numero);
		ResultSet rs=ivaTicketsStmt.executeQuery();
		while (rs.next()) {
			Integer anyo=(Integer)rs.getObject("ANYO");
			String serie=rs.getString("IVASERIE");
			// The numero parameter is reused to hold each ticket's VAT number; the register number
			// is not needed after the query has been bound.
			numero=(Integer)rs.getObject("IVANUMERO");
			reportIvaSerie(anyo,serie,numero);
		}
	}

	private void reopenCaja (Integer almacen, Integer numero, XDate fecha) throws SQLException {
		if (reopenStmt==null) {
			String sql="UPDATE CAJASPVH SET CERRADA=FALSE,CAMBIOFIN=0,RETIRADO=0,BANCO=NULL WHERE ALMACEN=? AND NUMERO=? AND FECHA=?";
			reopenStmt=prepareStatement2(sql);
		}
		int n=1;
		reopenStmt.setObject(n++,almacen);
		reopenStmt.setObject(n++,numero);
		reopenStmt.setObject(n++,fecha);
		// Zero updated rows means the day's row was not found, and this ends the call with an
		// exception that carries no message.
		if (reopenStmt.executeUpdate()==0) {
			throw new SQLException();
		}
	}

	@Override
	public void close () throws SQLException {
		closeResource(lockStmt);
		lockStmt=null;
		closeResource(lastFechaStmt);
		lastFechaStmt=null;
		closeResource(cajaQuery);
		cajaQuery=null;
		closeResource(reopenStmt);
		reopenStmt=null;
		closeResource(ivaTicketsStmt);
		ivaTicketsStmt=null;
		closeResource(asientoReverser);
		closeResource(ivaReporter);
	}
}
