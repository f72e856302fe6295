/*
 * Lists unpaid collections by client, with a subtotal after each client and a grand total at the
 * end. The constructor builds the SQL from the dialog's CLIENTE, FECHAINI and FECHAFIN values and
 * runs it once. pageAt then reads the result in order, carrying the two running totals in fields
 * from page to page, so pages must be requested in sequence.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

class UnpaidHistoryCursor extends PageSource {
	private SQLQuery query;
	private ReportTable table;
	private AmountFormatter amountFormat=new AmountFormatter(12,2);
	private BigDecimal clientTotal=BigDecimal.valueOf(0);
	private BigDecimal grandTotal=BigDecimal.valueOf(0);
	final UnpaidHistoryReport parent;
	
	UnpaidHistoryCursor(UnpaidHistoryReport parent,Rectangle bounds,Connection conn,
			FieldMap h) {
		super(bounds);
		this.parent=parent;
		buildColumns();
		
		// Elaboración de la consulta SQL.
		StringBuilder b=new StringBuilder();
		b.append("SELECT CLIENTE,C.NOMBREF,FECHAVEN,DOCUMENTO,");
		b.append("FECHADOC,FORMAPAGO,F.NOMBRE,GESTIPO,GESCODIGO,");
		b.append("B.NOMBREF,R.REMESA,CAMBIO,IMPORTE ");
		b.append("FROM COBROS,CLIENTES L,CONTACTOS C,");
		b.append("FORMASPAGO F,CONTACTOS B,COBROSREM R ");
		b.append("WHERE CLIENTE=L.CODIGO AND L.TIPO=C.TIPO ");
		b.append("AND L.CODIGO=C.CODIGO AND FORMAPAGO=F.CODIGO ");
		b.append("AND GESTIPO=B.TIPO AND GESCODIGO=B.CODIGO ");
		b.append("AND CODIGO=R.COBRO");		
		// Date values are bound as parameters, in the same order as their placeholders are
		// appended.
		ArrayList<Object> args=new ArrayList<>();
		Object obj;
		if((obj=h.get("FECHAINI"))!=null) {
			b.append(" AND FECHAVEN>=?");
			args.add(obj);
			}
		if((obj=h.get("FECHAFIN"))!=null) {
			b.append(" AND FECHAVEN<=?");
			args.add(obj);
			}
		// Ordering by client keeps each client's rows together, which the subtotal logic in pageAt
		// relies on.
		b.append(" ORDER BY SITUACION,CLIENTE,FECHAVEN,CODIGO");
		// The INDEX clause is built from literals, so the client value passes through
		// numberLiteral and the dates are quoted. Here the dates are inclusive bounds, as in the
		// WHERE clause.
		b.append(" INDEX SITUACION='3'");
		if((obj=h.get("CLIENTE"))!=null) {
			// numberLiteral throws on text that is not a number, so only a plain number reaches
			// the statement.
			b.append(",CLIENTE="+numberLiteral(obj));
			if((obj=h.get("FECHAINI"))!=null)
				b.append(",FECHAVEN>"+quoted(obj));		
			if((obj=h.get("FECHAFIN"))!=null)
				b.append(",FECHAVEN<"+quoted(obj));		
			}
		query=new SQLQuery(conn,b.toString());
		// Parameters are numbered from 1.
		for(int i=0; i<args.size(); i++) query.set(i+1,args.get(i));
		query.run();
		}
	
	private static String quoted(Object value) {
		// Doubles each single quote, so it's becomes 'it''s'.
		return "'"+value.toString().replace("'","''")+"'";
		}
	
	private static String numberLiteral(Object value) {
		if(value instanceof Number) return value.toString();
		// Trims the text and prints it without an exponent: " 1E+2" gives "100".
		return new BigDecimal(value.toString().trim()).toPlainString();
		}
	
	/**Define los atributos de la tabla. */
	private void buildColumns() {

		// Grupo de campos.
		IntegerFormat f=new IntegerFormat(parent.session.getCodeLength());
		DateFormatter df=new DateFormatter(false);
		table=new ReportTable(getContentWidth(),FontStyle.TABLE);
		table.addFormattedColumn("CLIENTE","",f);
		table.addGap();
		table.addTextColumn("C.NOMBREF","Cliente",-9);
		table.addGap();
		table.addFormattedColumn("FECHAVEN","Vencim.",df);
		table.addGap();
		table.addTextColumn("DOCUMENTO","Documento",-6);
		table.addGap();
		table.addFormattedColumn("FECHADOC","F. doc.",df);
		table.addGap();
		table.addFormattedColumn("FORMAPAGO","",new IntegerFormat(2));
		table.addGap();
		table.addTextColumn("F.NOMBRE","Forma pago",-5);
		table.addGap();
		table.addFormattedColumn("GESCODIGO","",f);
		table.addGap();
		// Filled from the bank contact's name, B.NOMBREF, in pageAt.
		table.addTextColumn("GESNOMBRE","Banco",-4);
		table.addGap();
		table.addFormattedColumn("REMESA","Rem.",new IntegerFormat(6));
		table.addGap();
		table.addFormattedColumn("IMPORTE","Importe",new AmountFormatter(9,2));
		// Total.
		ArrayList fs=table.getColumns();
		table.endLine();
		table.addColumns(fs);
		table.addAlignedColumn("TOTAL",-1,Alignment.RIGHT);
		Rectangle c=table.getColumnBounds("IMPORTE");
		// TOTAL spans from the left edge to the right edge of IMPORTE, so its right-aligned text
		// ends under the amounts.
		table.setSpan(0,c.x+c.width);
		table.addStyledColumn("TEXTO",FontStyle.TEXT,-1);
		table.endLine();
		}

	@Override public PageBox pageAt(int index) throws SQLException {
		boolean ok=false;
		PageBox page=toPageBox();
		ReportTable table=new ReportTable(this.table);
		page.add(table);
		while((table.remainingLines()>3 && query.hasNext()) ||
				(table.remainingLines()>2 && query.hasNext2())) {
			// Se añade esta fila con los campos de la consulta SQL.
			BigDecimal change=query.getBigDecimal("CAMBIO");
			// The amount is converted at the row's exchange rate and rounded half up to cents:
			// 10.25 at 1.1 gives 11.275, shown as 11.28.
			BigDecimal amount=query.getBigDecimal("IMPORTE").multiply(change)
				.setScale(2,RoundingMode.HALF_UP);
			// The rounded amounts are what gets summed, so the totals match the printed figures.
			grandTotal=grandTotal.add(amount);
			clientTotal=clientTotal.add(amount);
			table.set("CLIENTE",query.get("CLIENTE"));
			table.set("C.NOMBREF",query.get("C.NOMBREF"));
			table.set("FECHAVEN",query.get("FECHAVEN"));
			table.set("DOCUMENTO",query.get("DOCUMENTO"));
			table.set("FECHADOC",query.get("FECHADOC"));
			table.set("FORMAPAGO",query.get("FORMAPAGO"));
			table.set("F.NOMBRE",query.get("F.NOMBRE"));
			table.set("GESCODIGO",query.get("GESCODIGO"));
			table.set("GESNOMBRE",query.get("B.NOMBREF"));
			table.set("REMESA",query.get("R.REMESA"));
			table.set("IMPORTE",amount);
			table.separateColumns("CLIENTE","IMPORTE");
			ok=true;
			// Control de los cambios de cliente.
			Object client=query.get("CLIENTE");
			// Advancing before the check lets the next row's client be compared with this one.
			query.next();
			// After the last row hasNext is false, so the final subtotal comes from the block
			// below instead.
			if(query.hasNext() && !client.equals(query.get("CLIENTE"))) {
				// Fila de subtotal.
				table.set("TOTAL",(Object)("Total:    "+amountFormat.format(clientTotal)));
				table.addRow();
				table.addRow(); // Línea en blanco de separación.
				clientTotal=BigDecimal.valueOf(0);
				}
			}
		// Fila de total.
		if(!query.hasNext()) {
			table.set("TOTAL",(Object)("Total:    "+amountFormat.format(clientTotal)));
			table.addRow();
			table.addRow(); // Línea en blanco de separación.
			// Total general.
			table.set("TOTAL",(Object)("Total general:    "+amountFormat.format(grandTotal)));
			table.addRow();
			}
		// A page with no data row yields null, which ends the report.
		return ok? page:null;
		}
	}
