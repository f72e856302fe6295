/*
 * Opens a new cash box day for one warehouse and register by inserting a CAJASPVH row. run first
 * calls CashBoxState.refresh without the full load; that call takes the exclusive table lock, and
 * it supplies the last box's date, whether a box is already open, and the closing change of the
 * last closed box. The insert runs only after those checks pass. Its CAMBIOINI is that closing
 * change, CERRADA is false, and IVAPOR1 to IVAPOR4 come from ArticlePricing. Both helper objects
 * are created on first use and share this connection through copyFrom.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
Crea un registro de CAJASPVH.
*/
public class CashBoxOpener extends ConnectionBase{
	private PreparedStatement insertStmt;
	
	private CashBoxState cashBoxState;
	
	private ArticlePricing taxProvider;
	
	@Override
	public void run(XArray args)throws SQLException{
		Iterator it=args.iterator();
		Integer warehouse=(Integer)it.next();
		Integer cashReg=(Integer)it.next();
		XDate date=XDate.get(it.next());
		assert !it.hasNext();
		SQLRow lastDate=checkCashBox(warehouse,cashReg,date);
		// CAMBIOFIN is the closing change of the latest closed box, or zero when the register has
		// none; the already-open case never gets here because checkCashBox throws on EXISTE.
		BigDecimal startChange=lastDate.getBigDecimal("CAMBIOFIN");
		insertCashBox(warehouse,cashReg,date,startChange);
	}
	
	private SQLRow checkCashBox(
		Integer warehouse,Integer cashReg,XDate date
	)throws SQLException{
		if(cashBoxState==null){
			cashBoxState=new CashBoxState();
			cashBoxState.copyFrom(this);
		}
		// Passing false skips deleting open dates and the touch-screen load; only the date fields
		// and the configuration matter here.
		cashBoxState.refresh(warehouse,cashReg,false);
		SQLRow row=cashBoxState.nextRow();
		if(row.getBoolean("EXISTE")){
			throw new SQLException(
				"La caja ha sido abierta por otro usuario."
			);
		}
		XDate lastDate=row.getDate("FECHA");
		// A null FECHA means the register has no box yet, so any date is accepted; otherwise the
		// date must be strictly later, e.g. a last date of day 5 rejects day 5 and accepts day 6.
		if(lastDate!=null&&date.compareTo(lastDate)<=0){
			throw new SQLException(
				"La fecha debe ser mayor que "+
				row.getDate("FECHA").getDMY()
			);
		}
		return row;
	}
	
	private void insertCashBox(
		Integer warehouse,Integer cashReg,XDate date,
		BigDecimal startChange
	)throws SQLException{
		if(insertStmt==null){
			StringBuilder sql=new StringBuilder(192);
			sql.append("INSERT INTO CAJASPVH (");
			sql.append("ALMACEN,NUMERO,");
			sql.append("FECHA,CERRADA,CAMBIOINI,CAMBIOFIN,RETIRADO");
			for(int i=1;i<=4;i++){
				sql.append(",IVAPOR").append(i);
			}
			sql.append(") VALUES (?,?,?,FALSE,?,0,0");
			for(int i=1;i<=4;i++){
				sql.append(",?");
			}
			sql.append(")");
			insertStmt=prepareStatement2(sql.toString());
			// The four VAT rates fill parameters 5 to 8 only when the statement is first prepared.
			// JDBC keeps bound values across executions, so later calls reuse those rates and
			// reset only parameters 1 to 4.
			for(int i=1;i<=4;i++){
				insertStmt.setObject(
					i+4,taxAmount(i)
				);
			}
		}
		int index=1;
		insertStmt.setObject(index++,warehouse);
		insertStmt.setObject(index++,cashReg);
		insertStmt.setObject(index++,date);
		insertStmt.setObject(index++,startChange);
		insertStmt.executeUpdate();
	}
	
	private BigDecimal taxAmount(int i)throws SQLException{
		if(taxProvider==null){
			taxProvider=new ArticlePricing();
			taxProvider.copyFrom(this);
		}
		return taxProvider.getVatRate(i);
	}
	
	@Override
	public void close()throws SQLException{
		closeResource(insertStmt);
		insertStmt=null;
		
		closeResource(cashBoxState);
		
		closeResource(taxProvider);
	}
}
