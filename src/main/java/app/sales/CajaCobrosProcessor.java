/*
 * Records a till collection for one register and date. execute reads eight positional parameters
 * and stops with an SQLException if the day's CAJASPVH row is closed or the register's CAJASCOB
 * flag is off. It then posts an accounting entry through AsientoPoster and inserts one CAJASCOB
 * row per payment. loadCajaAccounts must run before the posting step because it fills cuentaCaja,
 * conEfectivo and conTarjeta, which execute and resolveCuenta read. Statements are prepared on
 * first use, kept in fields across calls, and released by close.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** Cajas cobros. */
public class CajaCobrosProcessor extends ConnectionBase {

	/**
	 * Each statement is prepared on the first execute that needs it and reused until close resets
	 * it to null.
	 */
	private PreparedStatement checkStmt,cajaStmt,tarjetaStmt,cobroStmt;
	private AsientoPoster asientoPoster;
	/**
	 * Overwritten by loadCajaAccounts on every execute, so these values always belong to the
	 * register of the current call.
	 */
	private String cuentaCaja;
	private Integer conEfectivo,conTarjeta;

	@Override
	public void execute (XArray params) throws SQLException {
		// Expected order: almacen, numero, fecha, tarjeta, titular, autoriz, cobro, pagos; a value
		// of the wrong type fails its cast, and a null cobro fails on unboxing.
		Iterator<?> iter=params.iterator();
		Integer almacen=(Integer)iter.next();
		Integer numero=(Integer)iter.next();
		XDate fecha=XDate.get(iter.next());
		Integer tarjeta=(Integer)iter.next();
		String titular=(String)iter.next();
		String autoriz=(String)iter.next();
		boolean cobro=(Boolean)iter.next();
		XArray pagos=(XArray)iter.next();
		assert !iter.hasNext();
		checkCajaOpen(almacen,numero,fecha);
		loadCajaAccounts(almacen,numero);
		// A null tarjeta marks a cash collection, which posts against conEfectivo and the
		// register's cash account; any card code switches to conTarjeta and that card's
		// BANTARJETAS account.
		postAsiento(fecha,cobro,tarjeta==null?conEfectivo:conTarjeta,resolveCuenta(tarjeta),pagos);
		insertCobros(almacen,numero,fecha,tarjeta,titular,autoriz,pagos);
	}

	private void checkCajaOpen (Integer almacen, Integer numero, XDate fecha) throws SQLException {
		if (checkStmt==null) {
			checkStmt=prepareStatement2("SELECT EXCLUSIVE CERRADA FROM CAJASPVH WHERE ALMACEN=? AND NUMERO=? AND FECHA=?");
		}
		checkStmt.setObject(1,almacen);
		checkStmt.setObject(2,numero);
		checkStmt.setObject(3,fecha);
		ResultSet rs=checkStmt.executeQuery();
		rs.next();
		// Only one row is read, since ALMACEN, NUMERO and FECHA select a single day of one
		// register.
		if (rs.getBoolean("CERRADA")) {
			throw new SQLException("La caja está cerrada.");
		}
	}

	private void loadCajaAccounts (Integer almacen, Integer numero) throws SQLException {
		if (cajaStmt==null) {
			cajaStmt=prepareStatement2("SELECT CAJASCOB,CUENTACAJA,PARCYP.CUENTACAJA,PARTPV.CONEFECTIVO,PARTPV.CONTARJETA FROM CAJASPV,PARCYP,PARTPV WHERE ALMACEN=? AND NUMERO=? AND 1=PARCYP.CODIGO AND 1=PARTPV.CODIGO");
		}
		cajaStmt.setObject(1,almacen);
		cajaStmt.setObject(2,numero);
		ResultSet rs=cajaStmt.executeQuery();
		rs.next();
		// The register's CAJASCOB flag gates the whole operation; it is checked before any entry
		// is posted or any row inserted.
		if (!rs.getBoolean("CAJASCOB")) {
			throw new SQLException("Acceso denegado");
		}
		cuentaCaja=rs.getString("CUENTACAJA");
		// A register without its own cash account falls back to the CUENTACAJA of the PARCYP row
		// with CODIGO 1.
		if (cuentaCaja==null) {
			cuentaCaja=rs.getString("PARCYP.CUENTACAJA");
		}
		conEfectivo=(Integer)rs.getObject("PARTPV.CONEFECTIVO");
		conTarjeta=(Integer)rs.getObject("PARTPV.CONTARJETA");
	}

	private void postAsiento (XDate fecha, boolean cobro, Integer conCuenta, String cuenta, XArray pagos) throws SQLException {
		if (asientoPoster==null) {
			asientoPoster=new AsientoPoster();
			asientoPoster.copyFrom(this);
		}
		asientoPoster.post(null,null,fecha,cobro,conCuenta,cuenta,pagos);
	}

	private String resolveCuenta (Integer tarjeta) throws SQLException {
		// The choice must match the one made for the concept in execute, so cash and card
		// collections never mix concept and account.
		return tarjeta==null?cuentaCaja:loadTarjetaCuenta(tarjeta);
	}

	private String loadTarjetaCuenta (Integer tarjeta) throws SQLException {
		if (tarjetaStmt==null) {
			tarjetaStmt=prepareStatement2("SELECT CUENTA FROM BANTARJETAS WHERE CODIGO=?");
		}
		tarjetaStmt.setObject(1,tarjeta);
		ResultSet rs=tarjetaStmt.executeQuery();
		rs.next();
		return rs.getString("CUENTA");
	}

	private void insertCobros (Integer almacen, Integer numero, XDate fecha, Integer tarjeta, String titular, String autoriz, XArray pagos) throws SQLException {
		if (cobroStmt==null) {
			String[] keys={"ALMACEN","NUMERO","FECHA","BANTARJETA","BANTITULAR","BANAUTORIZ","COBRO"};
			cobroStmt=prepareInsert("CAJASCOB",keys);
		}
		// n ends at 7 after the six fixed fields, which is the COBRO placeholder; only that one is
		// rebound inside the loop.
		int n=1;
		cobroStmt.setObject(n++,almacen);
		cobroStmt.setObject(n++,numero);
		cobroStmt.setObject(n++,fecha);
		cobroStmt.setObject(n++,tarjeta);
		cobroStmt.setObject(n++,titular);
		cobroStmt.setObject(n++,autoriz);
		// Element 0 of each payment is its collection number, and one row is inserted per payment;
		// an empty pagos inserts nothing, though the entry has already been posted.
		for (XArray pago:(Iterable<XArray>)pagos) {
			Integer cobro=(Integer)pago.get(0);
			cobroStmt.setObject(n,cobro);
			cobroStmt.executeUpdate();
		}
	}

	@Override
	public void close () throws SQLException {
		closeResource(checkStmt);
		checkStmt=null;
		closeResource(cajaStmt);
		cajaStmt=null;
		closeResource(tarjetaStmt);
		tarjetaStmt=null;
		closeResource(cobroStmt);
		cobroStmt=null;
		// The poster shares this object's connection through copyFrom, so it is closed together
		// with the statements.
		closeResource(asientoPoster);
	}
}
