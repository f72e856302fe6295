/*
 * Builds one SQLRow describing a cash register for the point-of-sale screen. The row holds its
 * configuration from CAJASPV and joined tables, its open or last closed date, an optional
 * touch-screen article layout, flags for type 'A' tickets and pending orders, and TicketBAI
 * status. refresh locks CAJASPVH first and then fills the row in a fixed order. loadParkedTickets
 * reads the FECHA that loadDate wrote, and loadPendingOrders reads the PEDSERIE that loadState
 * wrote. Every statement is prepared on first use and kept until close. nextRow hands the row out
 * once per refresh.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
Carga de datos cabeceras de la caja.
*/
public class CashBoxState extends TypedConnection{
	/**
	 * Column names and SQL types of the returned row; the dotted names are row keys and need not
	 * match the query's column names, e.g. C.NOMBRE is filled from CX.NOMBREF.
	 */
	private static final SQLRowType rowType=new SQLRowType();
	static{
		rowType.add("FECHA",Types.DATE);
		rowType.add("EXISTE",Types.BIT);
		rowType.add("CAMBIOFIN",Types.DECIMAL);
		rowType.add("IVASFAC",Types.CHAR);
		rowType.add("VENSERIE",Types.CHAR);
		rowType.add("VS.NOMBRE",Types.CHAR);
		rowType.add("XVENSERIE",Types.BIT);
		rowType.add("PEDSERIE",Types.CHAR);
		rowType.add("APARCADOS",Types.BIT);
		rowType.add("PEDIDOS",Types.BIT);
		rowType.add("TBAIERROR",Types.BIT);
		rowType.add("TBAIPDTES",Types.BIT);
		rowType.add("CLIENTE",Types.INTEGER);
		rowType.add("C.NOMBRE",Types.CHAR);
		rowType.add("C.ALBVALOR",Types.BIT);
		rowType.add("C.NCOPIASA",Types.INTEGER);
		rowType.add("C.NCOPIASF",Types.INTEGER);
		rowType.add("C.OBSERV",Types.CHAR);
		rowType.add("TARIFACLI",Types.BIT);
		rowType.add("IVAFIJO",Types.INTEGER);
		rowType.add("CBGUARDAR",Types.BIT);
		rowType.add("CAJASCOB",Types.BIT);
		rowType.add("RECALCULAR",Types.BIT);
		rowType.add("PRNDIRECTO",Types.BIT);
		rowType.add("ABRIRCAJON",Types.BIT);
		rowType.add("NUMCOPIAS",Types.INTEGER);
		rowType.add("FORTICKET",Types.INTEGER);
		rowType.add("FT.IMPRESORA",Types.CHAR);
		rowType.add("FT.IMPRECAJON",Types.CHAR);
		rowType.add("FORVENFAC",Types.INTEGER);
		rowType.add("FF.IMPRESORA",Types.CHAR);
		rowType.add("FORVENALB",Types.INTEGER);
		rowType.add("FA.IMPRESORA",Types.CHAR);
		rowType.add("VISOR",Types.BIT);
		rowType.add("VISORX",Types.INTEGER);
		rowType.add("VISORY",Types.INTEGER);
		rowType.add("VISORW",Types.INTEGER);
		rowType.add("VISORH",Types.INTEGER);
		rowType.add("ARTANCHURA",Types.INTEGER);
		rowType.add("ARTALTURA",Types.INTEGER);
		rowType.add("FAMILIAS",Types.ARRAY);
	}
	
	private PreparedStatement
		lockStmt,deleteStmt,stateQuery,dateQuery,lastDateQuery,
		tactilQuery,familyQuery,articleQuery,countQuery,pedidosQuery
	;
	
	private TbaiCheckTask tbai;
	private boolean tbaiEnabled,changed;
	/**
	 * A single row object is reused and overwritten by each refresh, so a caller holding an
	 * earlier result sees the new values.
	 */
	private final SQLRow stateRow=newRowOf(rowType);
	
	@Override
	public void setConnection(Connection con){
		super.setConnection(con);
		// The TicketBAI flag is read once per connection, so loadTbaiStatus only queries TicketBAI
		// when the connection that was set enabled it.
		tbaiEnabled=TbaiUtil2.isTbaiEnabled(con);
	}
	
	/**
	(int)almac,(int)caja,(boolean)full
	*/
	@Override
	public void run(XArray args)throws SQLException{
		Iterator it=args.iterator();
		Integer warehouse=(Integer)it.next();
		Integer cashReg=(Integer)it.next();
		boolean full=(Boolean)it.next();
		assert !it.hasNext();
		refresh(warehouse,cashReg,full);
	}
	
	public void refresh(
		Integer warehouse,Integer cashReg,boolean full
	)throws SQLException{
		// The exclusive table lock comes before any read so that the dates read, and any deletions
		// loadDate makes, cannot interleave with another session opening or deleting a box on this
		// table. CashBoxOpener relies on this, because it inserts only after the lock is taken.
		lockCashBox();
		loadState(warehouse,cashReg,full);
		loadDate(warehouse,cashReg,full);
		loadParkedTickets(warehouse,cashReg);
		loadPendingOrders();
		loadTbaiStatus();
		changed=true;
	}
	
	private void lockCashBox()throws SQLException{
		if(lockStmt==null) lockStmt=prepareStatement2(
			"LOCK TABLE CAJASPVH IN EXCLUSIVE MODE"
		);
		lockStmt.executeUpdate();
	}
	
	private void loadState(
		Integer warehouse,Integer cashReg,boolean full
	)throws SQLException{
		if(stateQuery==null){
			StringBuilder sql=new StringBuilder();
			sql.append("SELECT IVASFAC,");//0
			sql.append("ST.TBAI,SF.TBAI,");//1-2
			sql.append("VENSERIE,VS.NOMBRE,XVENSERIE,PEDSERIE,");//3-6
			sql.append("CLIENTE,CX.NOMBREF,CX.OBSERV,");//7-9
			sql.append("C.ALBVALOR,");//10
			sql.append("C.NCOPIASA,C.NCOPIASF,");//11-12
			sql.append("TARIFACLI,IVAFIJO,");//13-14
			sql.append("CBGUARDAR,CAJASCOB,");//15-16
			sql.append("RECALCULAR,");//17
			sql.append("PRNDIRECTO,ABRIRCAJON,NUMCOPIAS,");//18-20
			sql.append("FORTICKET,FT.IMPRESORA,FT.IMPRECAJON,");//21-23
			sql.append("FORVENFAC,FF.IMPRESORA,");//24-25
			sql.append("FORVENALB,FA.IMPRESORA,");//26-27
			sql.append("VISOR,VISORX,VISORY,VISORW,VISORH,");//28-32
			sql.append("TACTIL ");//33
			sql.append("FROM CAJASPV,IVASREP ST,IVASREP SF,");
			sql.append("VENSERIES VS,CLIENTES C,");
			sql.append("CONTACTOS CX,FORTICKETS FT,FORVENFAC FF,FORVENALB FA ");
			sql.append("WHERE ALMACEN=? AND NUMERO=? AND ");
			sql.append("IVASTIC=ST.CODIGO AND IVASFAC=SF.CODIGO AND ");
			sql.append("CLIENTE=C.CODIGO AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO AND ");
			sql.append("VENSERIE=VS.CODIGO AND FORTICKET=FT.CODIGO AND ");
			sql.append("FORVENFAC=FF.CODIGO AND FORVENALB=FA.CODIGO");
			stateQuery=prepareStatement2(sql.toString());
		}
		stateQuery.setObject(1,warehouse);
		stateQuery.setObject(2,cashReg);
		ResultSet r=stateQuery.executeQuery();
		// No matching CAJASPV row, or a failed join to any referenced table such as client, series
		// or ticket format, leaves the result empty.
		if(!r.next()){
			throw new SQLException("No se ha encontrado: Caja");
		}
		// A null SF.TBAI skips the check; otherwise the TicketBAI flag of the invoice VAT series
		// must equal that of the ticket VAT series, or the refresh fails before anything is
		// written to the row.
		Boolean sfTbai=(Boolean)r.getObject("SF.TBAI");
		if(sfTbai!=null&&sfTbai!=r.getBoolean("ST.TBAI")){
			throw new SQLException(
				"La marca 'registrar ventas en TicketBAI' "+
				"no coindide en las series de IVA para tickets y para facturas."
			);
		}
		stateRow.set("IVASFAC",r);
		stateRow.set("VENSERIE",r);
		stateRow.set("VS.NOMBRE",r);
		stateRow.set("XVENSERIE",r);
		stateRow.set("PEDSERIE",r);
		stateRow.set("CLIENTE",r);
		stateRow.set("C.NOMBRE",r,"CX.NOMBREF");
		stateRow.set("C.ALBVALOR",r);
		stateRow.set("C.NCOPIASA",r);
		stateRow.set("C.NCOPIASF",r);
		stateRow.set("C.OBSERV",r,"CX.OBSERV");
		stateRow.set("TARIFACLI",r);
		stateRow.set("IVAFIJO",r);
		stateRow.set("CBGUARDAR",r);
		stateRow.set("CAJASCOB",r);
		stateRow.set("RECALCULAR",r);
		stateRow.set("PRNDIRECTO",r);
		stateRow.set("ABRIRCAJON",r);
		stateRow.set("NUMCOPIAS",r);
		stateRow.set("FORTICKET",r);
		stateRow.set("FT.IMPRESORA",r);
		stateRow.set("FT.IMPRECAJON",r);
		stateRow.set("FORVENFAC",r);
		stateRow.set("FF.IMPRESORA",r);
		stateRow.set("FORVENALB",r);
		stateRow.set("FA.IMPRESORA",r);
		stateRow.set("VISOR",r);
		stateRow.set("VISORX",r);
		stateRow.set("VISORY",r);
		stateRow.set("VISORW",r);
		stateRow.set("VISORH",r);
		// TACTIL is read only on a full load; a null passed on makes loadTactil clear the layout
		// fields, so a light refresh does not keep a stale layout.
		Integer tactil=full?(Integer)r.getObject("TACTIL"):null;
		loadTactil(tactil);
	}
	
	private void loadDate(
		Integer warehouse,Integer cashReg,boolean full
	)throws SQLException{
		XDate last;
		// With full set, each open date found is deleted and the query repeats until none is left
		// or a delete fails. Without full, the first open date is reported as it is. Example:
		// full, one open box whose DELETE succeeds: the next query returns null and the last
		// closed box is loaded instead. If its DELETE raises an error, that date stays and EXISTE
		// becomes true.
		while(true){
			last=queryLastOpenDate(warehouse,cashReg);
			//Si no hay caja abierta se carga la ultima cerrada
			if(last==null) break;
			if(!full||!deleteOpenDate(warehouse,cashReg,last)) break;
			//si se ha borrado la fecha observada continua
		}
		// For an open box CAMBIOFIN is zero, since only closed boxes carry a closing change.
		if(last!=null){
			stateRow.set("FECHA",last);
			stateRow.set("EXISTE",true);
			stateRow.set("CAMBIOFIN",Numbers.ZERO);
		}else loadClosedDate(warehouse,cashReg);
	}
	
	private XDate queryLastOpenDate(
		Integer warehouse,Integer cashReg
	)throws SQLException{
		if(dateQuery==null){
			StringBuilder sql=new StringBuilder(128);
			sql.append("SELECT FECHA FROM CAJASPVH ");
			sql.append("ORDER BY ALMACEN,NUMERO,CERRADA ");
			sql.append("INDEX ALMACEN=?,NUMERO=?,CERRADA=FALSE");
			dateQuery=prepareStatement2(sql.toString());
			dateQuery.setFetchSize(1);
		}
		dateQuery.setObject(1,warehouse);
		dateQuery.setObject(2,cashReg);
		ResultSet r=dateQuery.executeQuery();
		// Returns the first row for this register with CERRADA false, or null; fetch size 1 since
		// only that row is read.
		return r.next()?(XDate)r.getObject("FECHA"):null;
	}
	
	private void loadClosedDate(
		Integer warehouse,Integer cashReg
	)throws SQLException{
		if(lastDateQuery==null){
			StringBuilder sql=new StringBuilder(128);
			sql.append("SELECT FECHA,CAMBIOFIN FROM CAJASPVH ");
			sql.append("ORDER BY ALMACEN DESC,NUMERO DESC,CERRADA DESC,FECHA DESC ");
			sql.append("INDEX ALMACEN=?,NUMERO=?,CERRADA=TRUE");
			lastDateQuery=prepareStatement2(sql.toString());
			lastDateQuery.setFetchSize(1);
		}
		lastDateQuery.setObject(1,warehouse);
		lastDateQuery.setObject(2,cashReg);
		ResultSet r=lastDateQuery.executeQuery();
		// The descending order makes the first row the latest closed box; with none, FECHA is null
		// and the change is zero, and EXISTE is false in both cases.
		if(r.next()){
			stateRow.set("FECHA",r.getObject("FECHA"));
			stateRow.set("CAMBIOFIN",r.getObject("CAMBIOFIN"));
		}else{
			stateRow.setNull("FECHA");
			stateRow.set("CAMBIOFIN",Numbers.ZERO);
		}
		stateRow.set("EXISTE",false);
	}
	
	public boolean deleteOpenDate(
		Integer warehouse,Integer cashReg,XDate fecha
	)throws SQLException{
		if(deleteStmt==null) deleteStmt=prepareStatement2(
			"DELETE FROM CAJASPVH WHERE ALMACEN=? AND NUMERO=? AND FECHA=?"
		);
		int index=1;
		deleteStmt.setObject(index++,warehouse);
		deleteStmt.setObject(index++,cashReg);
		deleteStmt.setObject(index++,fecha);
		boolean deleted;
		try{
			// Any SQLException from the DELETE is swallowed and reported as false, which makes
			// loadDate keep that open date rather than fail.
			deleted=deleteStmt.executeUpdate()!=0;
		}catch(SQLException e){
			return false;
		}
		// Zero rows deleted raises a bare exception that aborts the refresh instead of returning
		// true, which would make loadDate query the same date again.
		if(!deleted) throw new SQLException();
		return true;
	}
	
	private void loadTactil(Integer tactil)throws SQLException{
		if(tactil==null){
			stateRow.setNull("ARTANCHURA");
			stateRow.setNull("ARTALTURA");
			stateRow.setNull("FAMILIAS");
			return;
		}
		if(tactilQuery==null){
			tactilQuery=prepareStatement2(
				"SELECT ARTANCHURA,ARTALTURA FROM PVTACTIL WHERE CODIGO=?"
			);
		}
		tactilQuery.setObject(1,tactil);
		ResultSet r=tactilQuery.executeQuery();
		// The result of next() is not checked, so a missing PVTACTIL code surfaces as an error
		// from the reads that follow.
		r.next();
		stateRow.set("ARTANCHURA",r);
		stateRow.set("ARTALTURA",r);
		if(familyQuery==null){
			familyQuery=prepareStatement2(
				"SELECT FAMILIA,NOMBRE FROM PVFAMILIAS "+
				"ORDER BY TACTIL,FAMILIA "+
				"INDEX TACTIL=?"
			);
		}
		if(articleQuery==null){
			StringBuilder sql=new StringBuilder();
			sql.append("SELECT ARTICULO,A.NOMBRE,FOTO,F.FOTO ");
			sql.append("FROM PVARTICULOS,ARTICULOS A,ARTFOTOS F ");
			sql.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=F.ARTICULO ");
			sql.append("ORDER BY TACTIL,FAMILIA,LINEA ");
			sql.append("INDEX TACTIL=?,FAMILIA=?");
			articleQuery=prepareStatement2(sql.toString());
		}
		familyQuery.setObject(1,tactil);
		articleQuery.setObject(1,tactil);
		ResultSet familyRow=familyQuery.executeQuery();
		// Each family becomes one list: its name followed by three entries per article (code,
		// name, photo or null). A family with two articles gives 7 elements. The article query
		// keeps parameter 1 for the whole call and rebinds parameter 2 per family.
		XArray families=new XArray();
		while(familyRow.next()){
			XArray family=new XArray();
			families.add(family);
			family.add(familyRow.getString("NOMBRE"));
			articleQuery.setObject(2,familyRow.getString("FAMILIA"));
			ResultSet articleRow=articleQuery.executeQuery();
			while(articleRow.next()){
				family.add(articleRow.getString("ARTICULO"));
				family.add(articleRow.getString("A.NOMBRE"));
				//la foto sólo se toma si está marcada
				family.add(articleRow.getBoolean("FOTO")?articleRow.getObject("F.FOTO"):null);
			}
		}
		// An empty layout is stored as null rather than an empty list.
		if(families.isEmpty()) stateRow.setNull("FAMILIAS");
		else stateRow.set("FAMILIAS",families);
	}
	
	private void loadParkedTickets(
		Integer warehouse,Integer cashReg
	)throws SQLException{
		// Depends on loadDate having set FECHA; with no date there is nothing to search, so the
		// flag is false.
		XDate fecha=stateRow.getDate("FECHA");
		if(fecha==null){
			stateRow.set("APARCADOS",false);
			return;
		}
		if(countQuery==null){
			countQuery=prepareStatement2(
				"SELECT ANYO FROM TICKETS "+
				"ORDER BY FECHA,ALMACEN,CAJA,TIPO,NUMERO "+
				"INDEX FECHA=?,ALMACEN=?,CAJA=?,TIPO='A'"
			);
			countQuery.setFetchSize(1);
		}
		int i=1;
		countQuery.setObject(i++,fecha);
		countQuery.setObject(i++,warehouse);
		countQuery.setObject(i++,cashReg);
		ResultSet r=countQuery.executeQuery();
		// Only existence matters, hence fetch size 1: APARCADOS is true when any type 'A' ticket
		// exists for that date, warehouse and register.
		stateRow.set("APARCADOS",r.next());
	}
	
	private void loadPendingOrders()throws SQLException{
		String serie=stateRow.getString("PEDSERIE");
		// Depends on loadState having set PEDSERIE; with no order series the flag is false without
		// querying.
		if(serie==null){
			stateRow.set("PEDIDOS",false);
			return;
		}
		if(pedidosQuery==null){
			// True when any unserved order of the series has no VENPEDTPV row with a ticket, using
			// the outer join (*=) together with T.TICKET=NULL.
			pedidosQuery=prepareStatement2(
				"SELECT SERIE FROM VENPEDIDOS,VENPEDTPV T "+
				"WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE AND NUMERO*=T.NUMERO AND T.TICKET=NULL "+
				"ORDER BY SERIE,SERVIDO,FPEDIDO,NUMERO "+
				"INDEX SERIE=?,SERVIDO=FALSE"
			);
			pedidosQuery.setFetchSize(1);
		}
		pedidosQuery.setObject(1,serie);
		ResultSet r=pedidosQuery.executeQuery();
		stateRow.set("PEDIDOS",r.next());
	}
	
	private void loadTbaiStatus()throws SQLException{
		// When TicketBAI is disabled, TBAIERROR and TBAIPDTES are not written by this method. When
		// enabled, a non-null ERROR sets the error flag and a nonzero PENDIENTE sets the pending
		// flag.
		if(tbaiEnabled){
			if(tbai==null){
				tbai=new TbaiCheckTask();
				tbai.copyFrom(this);
			}
			tbai.check();
			SQLRow row=tbai.nextRow();
			boolean error=!row.isNull("ERROR");
			boolean pend=row.getInt("PENDIENTE")!=0;
			stateRow.set("TBAIERROR",error);
			stateRow.set("TBAIPDTES",pend);
		}
	}
	
	@Override
	public SQLRow nextRow(){
		// The row is returned on the first call after a refresh and null afterwards, so a loop
		// reading rows until null stops after one.
		boolean changed=this.changed;
		this.changed=false;
		return changed?stateRow:null;
	}
	
	@Override
	public void close()throws SQLException{
		// Each statement is nulled after closing so a later refresh on the same object prepares it
		// again.
		closeResource(dateQuery);
		dateQuery=null;
		
		closeResource(lastDateQuery);
		lastDateQuery=null;
		
		closeResource(lockStmt);
		lockStmt=null;
		
		closeResource(deleteStmt);
		deleteStmt=null;
		
		closeResource(stateQuery);
		stateQuery=null;
		
		closeResource(tactilQuery);
		tactilQuery=null;
		
		closeResource(familyQuery);
		familyQuery=null;
		
		closeResource(articleQuery);
		articleQuery=null;
		
		closeResource(countQuery);
		countQuery=null;
		
		closeResource(pedidosQuery);
		pedidosQuery=null;
		
		closeResource(tbai);
		tbai=null;
	}
}
