/*
 * Records a payment on account against a note ticket of type 'N'. run first re-reads the note
 * under an exclusive select and checks that it has not changed. It then splits the paid amount
 * across VAT types using the note's lines and inserts a type 'A' ticket share for each positive
 * part through SaleDocumentService; the code returned by the first insert is passed into the later
 * ones. After that it raises the note's ENTREGADO, resets its PENDIENTE flag, links the new ticket
 * to the note through ACTNOTA, and hands the settlement line to TicketSettlement. nextRow returns
 * the resulting ticket code once.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
Graba la entrega a cuenta.
*/
public class ReceiptWriter extends TypedConnection{
	private static final SQLRowType rowType=new SQLRowType();
	static{
		rowType.add("TICKET",Types.INTEGER);
	}
	
	private PreparedStatement
		ticketQuery,paidUpdate,lineQuery,actNotaUpdate
	;
	private SaleDocumentService ticketInserter;
	private TicketSettlement ticketLineWriter;
	private boolean done;
	private final SQLRow result=newRowOf(rowType);
	
	/**
	Entrega a cuenta de la nota (int)almac,(int)caja,(XDate)fecha,
	(int)ejer,(int)serie,(int)nota,
	(int)nota_almac,(int)nota_caja,(int)nota_numero,
	(BigDecimal)pend,(BigDecimal)importe,(int),(String),(String)
	*/
	@Override
	public void run(XArray args)throws SQLException{
		Iterator it=args.iterator();
		Integer warehouse=(Integer)it.next();
		Integer cashRegister=(Integer)it.next();
		XDate date=XDate.get(it.next());
		Integer year=(Integer)it.next();
		Integer series=(Integer)it.next();
		Integer notaCode=(Integer)it.next();
		Integer notaWarehouse=(Integer)it.next();
		Integer notaCashRegister=(Integer)it.next();
		Integer notaNumber=(Integer)it.next();
		BigDecimal pend=(BigDecimal)it.next();
		BigDecimal amount=(BigDecimal)it.next();
		Integer invoiceCode=(Integer)it.next();
		String zIndex=(String)it.next();
		String zName=(String)it.next();
		assert !it.hasNext();
		
		initWriters();
		
		// The note must still match what the caller saw; this runs before any write so a changed
		// note aborts with nothing inserted.
		checkTicket(notaCode,notaWarehouse,notaCashRegister,notaNumber,pend);
		
		BigDecimal returns=null;
		// Paying more than is pending is refused when an invoice code is given. Otherwise returns
		// keeps the whole amount handed over and the recorded amount is capped, e.g. pend 30 and
		// amount 50 give returns 50 and amount 30.
		if(amount.compareTo(pend)>0){
			if(invoiceCode!=null){
				throw new SQLException(
					"El importe entregado debe ser menor o igual que el pendiente."
				);
			}
			returns=amount;
			amount=pend;
		}
		
		Integer ticketCode=null;
		BigDecimal sum=Numbers.ZERO;
		BigDecimal[] taxAmounts=distributeAmounts(
			notaCode,pend,amount
		);
		
		// Index 0 holds lines with no VAT type and is inserted with a null type; each insert
		// receives sum, the total of the shares inserted before it.
		for(int i=0;i<taxAmounts.length;i++){
			Integer type=i==0?null:i;
			if(taxAmounts[i].signum()<=0) continue;
			ticketCode=insertPayment(
				ticketCode,warehouse,cashRegister,date,
				year,series,taxAmounts[i],type,sum,
				notaWarehouse,notaCashRegister,notaNumber
			);
			sum=sum.add(taxAmounts[i]);
		}
		assert amount.equals(sum);
		// Pending stays true unless this payment covers the whole balance.
		updatePaid(notaCode,pend,amount);
		updateActNota(ticketCode,notaCode);
		writeLines(
			ticketCode,
			warehouse,cashRegister,date,year,series,
			amount,returns,invoiceCode,zIndex,zName
		);
		result.set("TICKET",ticketCode);
		done=true;
	}
	
	private void initWriters(){
		if(ticketInserter==null){
			ticketInserter=new SaleDocumentService();
			ticketInserter.copyFrom(this);
		}
		if(ticketLineWriter==null){
			ticketLineWriter=new TicketSettlement();
			ticketLineWriter.copyFrom(this);
		}
	}
	
	private void checkTicket(
		Integer codNota,Integer almac,Integer caja,Integer num,
		BigDecimal pend
	)throws SQLException{
		if(ticketQuery==null) ticketQuery=prepareStatement2(
			"SELECT EXCLUSIVE "+
				"ALMACEN,CAJA,TIPO,NUMERO,TOTAL,ENTREGADO,PENDIENTE "+
			"FROM TICKETS WHERE CODIGO=?"
		);
		ticketQuery.setObject(1,codNota);
		ResultSet r=ticketQuery.executeQuery();
		// The result of next() is not checked, so a missing note code fails in the reads that
		// follow.
		r.next();
		BigDecimal total=r.getBigDecimal("TOTAL");
		BigDecimal entregado=r.getBigDecimal("ENTREGADO");
		// Example: TOTAL 100 and ENTREGADO 40 require pend to equal 60, besides matching
		// warehouse, register, number, type 'N' and a set PENDIENTE flag.
		if(!(
			valuesEqual(almac,r.getObject("ALMACEN"))&&
			valuesEqual(caja,r.getObject("CAJA"))&&
			valuesEqual("N",r.getObject("TIPO"))&&
			valuesEqual(num,r.getObject("NUMERO"))&&
			valuesEqual(pend,total.subtract(entregado))&&
			r.getBoolean("PENDIENTE")
		)) throw new SQLException(
			"La nota ha sido modificada por otro usuario."
		);
	}
	
	/**
	Inserta un ticket de tipo 'A' con la parte del importe de un tipo de IVA.
	*/
	private Integer insertPayment(
		Integer ticketCode,Integer warehouse,Integer cashRegister,
		XDate date,Integer year,Integer series,
		BigDecimal total,Integer taxType,BigDecimal sum,
		Integer notaWarehouse,Integer notaCashRegister,Integer notaNumber
	)throws SQLException{
		// The element order is positional and is what SaleDocumentService receives after the
		// INSERT command; this share is the 16th element and the VAT type the last.
		XArray data=new XArray();
		data.clear();
		data.add(ticketCode);
		data.add(warehouse);
		data.add(cashRegister);
		data.add("A");
		data.add(date);
		data.add(year);
		data.add(series);
		data.add(sum);
		data.add(false);
		data.add(null);
		data.add(Numbers.ONE);
		data.add(null);
		data.add(
			"Entrega a cuenta de la nota "+
			notaWarehouse+"."+notaCashRegister+"."+notaNumber
		);
		data.add(null);
		data.add(0);
		data.add(total);
		data.add(Numbers.ZERO);
		data.add(false);
		data.add(taxType);
		
		XArray data2=new XArray();
		data2.clear();
		data2.add("INSERT");
		data2.add(data);
		ticketInserter.run(data2);
		return(Integer)ticketInserter.nextRow().get("TICKET");
	}
	
	private void updatePaid(
		Integer notaCode,BigDecimal amount1,BigDecimal amount2
	)throws SQLException{
		if(paidUpdate==null){
			StringBuilder sql=new StringBuilder();
			sql.append("UPDATE TICKETS ");
			sql.append("SET ");
			sql.append("ENTREGADO=ENTREGADO+?,");
			sql.append("PENDIENTE=? ");
			sql.append("WHERE CODIGO=?");
			paidUpdate=prepareStatement2(sql.toString());
		}
		int index=1;
		paidUpdate.setObject(index++,amount2);
		// amount1 is the pending balance and amount2 the payment, so paying 60 of 60 sets
		// PENDIENTE false and paying 20 of 60 leaves it true; no updated row raises an error.
		paidUpdate.setObject(index++,amount1.compareTo(amount2)!=0);
		paidUpdate.setObject(index++,notaCode);
		if(paidUpdate.executeUpdate()==0) throw new SQLException();
	}
	
	private void updateActNota(
		Integer ticketCode,Integer notaCode
	)throws SQLException{
		if(actNotaUpdate==null) actNotaUpdate=prepareStatement2(
			"UPDATE TICKETS SET ACTNOTA=? WHERE CODIGO=?"
		);
		actNotaUpdate.setObject(1,notaCode);
		actNotaUpdate.setObject(2,ticketCode);
		// ACTNOTA is set on the new payment ticket and points to the note code, not the reverse.
		if(actNotaUpdate.executeUpdate()==0) throw new SQLException();
	}
	
	private void writeLines(
		Integer ticketCode,
		Integer warehouse,Integer cashReg,XDate date,
		Integer year,Integer series,BigDecimal amount,
		BigDecimal returns,Integer invoiceCode,String zIndex,String zName
	)throws SQLException{
		XArray header=new XArray();
		header.add(warehouse);
		header.add(cashReg);
		header.add(date);
		header.add(year);
		header.add(series);
		header.add(amount);
		
		XArray line=new XArray();
		line.add(year);
		line.add(series);
		line.add(amount);
		line.add(returns);
		line.add(invoiceCode);
		line.add(zIndex);
		line.add(zName);
		line.add(null);
		
		// A "T" command with the ticket code, a header and one line, whose fourth element is the
		// full amount handed over when it exceeded the pending balance.
		XArray data=new XArray();
		data.add("T");
		data.add(ticketCode);
		data.add(header);
		data.add(line);
		ticketLineWriter.run(data);
	}
	
	private BigDecimal[] distributeAmounts(
		Integer codNota,BigDecimal pend,BigDecimal amount
	)throws SQLException{
		final int n=4;
		final BigDecimal z=Numbers.ZERO;
		final BigDecimal[] totalesXTipoIva=new BigDecimal[]{z,z,z,z};
		BigDecimal total;
		if(lineQuery==null){
			lineQuery=prepareStatement2(
				"SELECT UNIDADES,PRECIOFIN,TIPOIVA FROM TICKETSLIN "+
				"ORDER BY TICKET,LINEA INDEX TICKET=?"
			);
		}
		lineQuery.setObject(1,codNota);
		ResultSet r=lineQuery.executeQuery();
		// Each line total is UNIDADES times PRECIOFIN rounded half-up to 2 decimals and added to
		// the bucket indexed by TIPOIVA, with null going to bucket 0.
		while(r.next()){
			Integer taxType=(Integer)r.getObject("TIPOIVA");
			total=r.getBigDecimal("UNIDADES")
				.multiply(r.getBigDecimal("PRECIOFIN"))
				.setScale(2,RoundingMode.HALF_UP)
			;
			int i=taxType==null?0:taxType.intValue();
			totalesXTipoIva[i]=totalesXTipoIva[i].add(total);
		}
		// The pending balance is first assigned from the highest type down, each bucket capped at
		// what remains. Example: buckets [0,30,0,50] with pend 60 become [0,10,0,50].
		for(int i=n-1;i>=0;i--){
			//Primero los tipos mas altos
			if(pend.compareTo(totalesXTipoIva[i])<0){
				totalesXTipoIva[i]=pend;
			}
			pend=pend.subtract(totalesXTipoIva[i]);
		}
		// The payment then fills buckets from type 0 upward. Continuing the example with amount 40
		// gives [0,10,0,30], which sums to 40.
		for(int i=0;i<n;i++){
			if(amount.compareTo(totalesXTipoIva[i])<0){
				totalesXTipoIva[i]=amount;
			}
			amount=amount.subtract(totalesXTipoIva[i]);
		}
		return totalesXTipoIva;
	}
	
	@Override
	public SQLRow nextRow(){
		// The result is returned once after each run and null on later calls.
		boolean done=this.done;
		this.done=false;
		return done?result:null;
	}
	
	@Override
	public void close()throws SQLException{
		closeResource(ticketQuery);
		ticketQuery=null;
		
		closeResource(paidUpdate);
		paidUpdate=null;
		
		closeResource(lineQuery);
		lineQuery=null;
		
		closeResource(actNotaUpdate);
		actNotaUpdate=null;
		
		// The two helper services are closed along with this writer's own statements.
		closeResource(ticketInserter);
		
		closeResource(ticketLineWriter);
	}
}
