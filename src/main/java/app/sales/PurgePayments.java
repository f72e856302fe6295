/*
 * Deletes settled payments and, optionally, cheques and payment orders dated before the cutoff.
 * run reads three arguments (year, cheque flag, order flag), then runs each enabled phase between
 * lock and checkpoint, so each phase is committed on its own. Each PAGOS or COBROS row reached
 * through a link table is deleted after its link row, and a zero-row delete of a row just found
 * raises AssertionError. Cached statements live until close, which releases them after
 * super.close.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;

public class PurgePayments extends AbstractPurge {
	
	@Override
	public void run(XArray args) throws SQLException {
		Iterator<Object> it = args.iterator();
		// setYear must come first: it fixes the cutoff that the selects below bind.
		setYear((Integer) it.next());
		boolean cheques = (boolean) it.next();
		boolean orders = (boolean) it.next();
		assert !it.hasNext();
		
		// Each phase holds the exclusive table locks until checkpoint commits its deletes.
		lock();
		purgePayments();
		checkpoint();
		
		if (cheques) {
			lock();
			purgeCheques();
			purgeDomiciliations();
			checkpoint();
		}
		
		if (orders) {
			lock();
			purgePaymentOrders();
			checkpoint();
		}
	}

	/**
	 * Prepared on first use in purgePayments and deletePayment and reused for every row.
	 */
	private PreparedStatement selectPayments;
	private PreparedStatement deletePayment;
	
	/**
	 * Picks payments with SITUACION '2' and FECHAVEN before the cutoff that have no PAGOSTAL or
	 * PAGOSORDEN row; the *= outer joins with PAGO=NULL keep only unmatched payments, so linked
	 * ones are left for the cheque or order phases.
	 */
	private void purgePayments() throws SQLException {
		if (selectPayments == null)
			selectPayments = prepareStatement2(
				"SELECT CODIGO FROM PAGOS,PAGOSTAL T,PAGOSORDEN D WHERE CODIGO*=T.PAGO AND CODIGO*=D.PAGO"+
				" AND T.PAGO=NULL AND D.PAGO=NULL ORDER BY SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO"+
				" INDEX SITUACION='2',FECHAVEN<?");
		selectPayments.setObject(1, getCutoffDate());
		ResultSet rs = selectPayments.executeQuery();
		for (int i = 1; rs.next();) {
			showProgress("Depurando pagos", i++);
			deletePayment((Integer) rs.getObject("CODIGO"));
		}
	}
	
	private PreparedStatement selectCheques;
	private PreparedStatement deleteCheque;
	private PreparedStatement selectPaymentTallies;
	private PreparedStatement deletePaymentTally;
	private PreparedStatement selectCobroTallies;
	private PreparedStatement deleteCobroTally;
	
	/**
	 * Selects TALONARIO rows with FCARGO between a fixed floor and the cutoff, both bounds
	 * exclusive; the filter sits in the INDEX clause, as there is no WHERE.
	 */
	private void purgeCheques() throws SQLException {
		if (selectCheques == null)
			selectCheques = prepareStatement2(
				"SELECT TIPO,BANCO,SERIE,NUMERO FROM TALONARIO"+
				" ORDER BY BANCO,FCARGO,FECHAVEN,TIPO,SERIE,NUMERO"+
				" INDEX FCARGO>'01-01-1900',FCARGO<?");
		selectCheques.setObject(1, getCutoffDate());
		ResultSet rs = selectCheques.executeQuery();
		for (int i = 1; rs.next();) {
			showProgress("Depurando cheques y pagarés", i++);
			purgeCheque(rs.getString("TIPO"), (Integer) rs.getObject("BANCO"), rs.getString("SERIE"), (Integer) rs.getObject("NUMERO"));
		}
	}
	
	/**
	 * Removes the cheque's collection and payment links together with the collections and payments
	 * they name, then the cheque itself, which must still exist or AssertionError is thrown.
	 */
	private void purgeCheque(String tipo, Integer banco, String serie, Integer numero) throws SQLException {
		purgeCobroTallies(tipo, banco, serie, numero);
		purgePagoTallies(tipo, banco, serie, numero);
		if (deleteCheque == null)
			deleteCheque = prepareStatement2("DELETE FROM TALONARIO WHERE TIPO=? AND BANCO=? AND SERIE=? AND NUMERO=?");
		if (executeDelete(deleteCheque, tipo, banco, serie, numero) == 0)
			throw new AssertionError();
	}
	
	/**
	 * Each COBROSTAL link row is deleted before the COBROS row it names; deleteCollection throws
	 * if that collection is already gone.
	 */
	private void purgeCobroTallies(String tipo, Integer banco, String serie, Integer numero) throws SQLException {
		if (selectCobroTallies == null)
			selectCobroTallies = prepareStatement2(
				"SELECT COBRO FROM COBROSTAL ORDER BY TIPO,BANCO,SERIE,NUMERO,COBRO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
		if (deleteCobroTally == null)
			deleteCobroTally = prepareStatement2("DELETE FROM COBROSTAL WHERE COBRO=?");
		int i = 1;
		selectCobroTallies.setObject(i++, tipo);
		selectCobroTallies.setObject(i++, banco);
		selectCobroTallies.setObject(i++, serie);
		selectCobroTallies.setObject(i++, numero);
		ResultSet rs = selectCobroTallies.executeQuery();
		while (rs.next()) {
			Integer key = (Integer) rs.getObject("COBRO");
			executeDelete(deleteCobroTally, key);
			deleteCollection(key);
		}
	}
	
	/**
	 * Same pattern for PAGOSTAL: the link row, then its PAGOS row through deletePayment.
	 */
	private void purgePagoTallies(String tipo, Integer banco, String serie, Integer numero) throws SQLException {
		if (selectPaymentTallies == null)
			selectPaymentTallies = prepareStatement2(
				"SELECT PAGO FROM PAGOSTAL ORDER BY TIPO,BANCO,SERIE,NUMERO,PAGO INDEX TIPO=?,BANCO=?,SERIE=?,NUMERO=?");
		if (deletePaymentTally == null)
			deletePaymentTally = prepareStatement2("DELETE FROM PAGOSTAL WHERE PAGO=?");
		int i = 1;
		selectPaymentTallies.setObject(i++, tipo);
		selectPaymentTallies.setObject(i++, banco);
		selectPaymentTallies.setObject(i++, serie);
		selectPaymentTallies.setObject(i++, numero);
		ResultSet rs = selectPaymentTallies.executeQuery();
		while (rs.next()) {
			Integer key = (Integer) rs.getObject("PAGO");
			executeDelete(deletePaymentTally, key);
			deletePayment(key);
		}
	}
	
	private PreparedStatement selectOrphanDomiciliations;
	private PreparedStatement deleteDomiciliation;

	/**
	 * Runs after purgeCheques, so DOMPAGOS rows whose last cheque was just deleted are now
	 * unreferenced and removed. The ? inside the EXISTS string is filled from CODIGO, so this
	 * select binds no parameter.
	 */
	private void purgeDomiciliations() throws SQLException {
		if (selectOrphanDomiciliations == null)
			selectOrphanDomiciliations = prepareStatement2(
				"SELECT CODIGO FROM DOMPAGOS,EXISTS('SELECT DOMPAGO FROM TALONARIO WHERE DOMPAGO=?',CODIGO) D"+
				" WHERE NOT D.EXISTS ORDER BY CODIGO");
		if (deleteDomiciliation == null)
			deleteDomiciliation = prepareStatement2("DELETE FROM DOMPAGOS WHERE CODIGO=?");
		ResultSet rs = selectOrphanDomiciliations.executeQuery();
		while (rs.next())
			if (executeDelete(deleteDomiciliation, (Integer) rs.getObject("CODIGO")) == 0)
				throw new AssertionError();
	}
	
	private PreparedStatement selectPaymentOrders;
	private PreparedStatement deletePaymentOrder;
	private PreparedStatement selectOrderPayments;
	private PreparedStatement deleteOrderPayment;

	/**
	 * Takes orders with FCARGO on or before the cutoff, unlike the strict comparisons of the other
	 * phases.
	 */
	private void purgePaymentOrders() throws SQLException {
		if (selectPaymentOrders == null)
			selectPaymentOrders = prepareStatement2("SELECT CODIGO FROM ORDENESPAGO WHERE FCARGO<=? ORDER BY BANCO,CODIGO");
		selectPaymentOrders.setObject(1, getCutoffDate());
		ResultSet rs = selectPaymentOrders.executeQuery();
		for (int i = 1; rs.next();) {
			showProgress("Depurando órdenes de pago", i++);
			purgeOrder((Integer) rs.getObject("CODIGO"));
		}
	}
	
	/**
	 * Payment links and their payments go first, then the order, which must still exist.
	 */
	private void purgeOrder(Integer key) throws SQLException {
		purgeOrderPayments(key);
		if (deletePaymentOrder == null)
			deletePaymentOrder = prepareStatement2("DELETE FROM ORDENESPAGO WHERE CODIGO=?");
		if (executeDelete(deletePaymentOrder, key) == 0)
			throw new AssertionError();
	}

	/**
	 * The delete is by PAGO, so it removes each PAGOSORDEN row for that payment before the payment
	 * itself is deleted.
	 */
	private void purgeOrderPayments(Integer key) throws SQLException {
		if (selectOrderPayments == null)
			selectOrderPayments = prepareStatement2("SELECT PAGO FROM PAGOSORDEN ORDER BY ORDEN INDEX ORDEN=?");
		if (deleteOrderPayment == null)
			deleteOrderPayment = prepareStatement2("DELETE FROM PAGOSORDEN WHERE PAGO=?");
		
		selectOrderPayments.setObject(1, key);
		ResultSet rs = selectOrderPayments.executeQuery();
		while (rs.next())  {
			Integer payment = (Integer) rs.getObject("PAGO");
			executeDelete(deleteOrderPayment, payment);
			deletePayment(payment);
		}
	}
	
	private PreparedStatement deleteCollection;
	
	private void deleteCollection(Integer key) throws SQLException {
		if (deleteCollection == null)
			deleteCollection = prepareStatement2("DELETE FROM COBROS WHERE CODIGO=?");
		if (executeDelete(deleteCollection, key) == 0)
			throw new AssertionError();
	}
	
	/**
	 * Shared by the payment, cheque and order phases; raises AssertionError if the payment no
	 * longer exists.
	 */
	private void deletePayment(Integer key) throws SQLException {
		if (deletePayment == null)
			deletePayment = prepareStatement2("DELETE FROM PAGOS WHERE CODIGO=?");
		if (executeDelete(deletePayment, key) == 0)
			throw new AssertionError();
	}

	@Override
	public void close() throws SQLException {
		// super.close runs first, clearing the base statements and setting the flag checked by
		// checkCloseOverridden.
		super.close();
		
		closeResource(selectPayments);
		selectPayments = null;
		
		closeResource(deletePayment);
		deletePayment = null;
		
		closeResource(selectCheques);
		selectCheques = null;
		
		closeResource(deleteCheque);
		deleteCheque = null;
		
		closeResource(selectPaymentTallies);
		selectPaymentTallies = null;
		
		closeResource(deletePaymentTally);
		deletePaymentTally = null;
		
		closeResource(selectCobroTallies);
		selectCobroTallies = null;
		
		closeResource(deleteCobroTally);
		deleteCobroTally = null;
		
		closeResource(deleteCollection);
		deleteCollection = null;
		
		closeResource(selectOrphanDomiciliations);
		selectOrphanDomiciliations = null;
		
		closeResource(deleteDomiciliation);
		deleteDomiciliation = null;
		
		closeResource(selectPaymentOrders);
		selectPaymentOrders = null;
		
		closeResource(deletePaymentOrder);
		deletePaymentOrder = null;
		
		closeResource(selectOrderPayments);
		selectOrderPayments = null;
		
		closeResource(deleteOrderPayment);
		deleteOrderPayment = null;
	}

}
