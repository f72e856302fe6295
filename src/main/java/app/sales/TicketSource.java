/*
 * Streams one sales ticket as a sequence of rows that all share a single output row. execute runs
 * the header query for one ticket code. On each nextRow call, pending line rows come first, then
 * payment rows. Only when both are used up does it read the next ticket header. Reading a header
 * loads that ticket's four tax rates, starts its line query and, for type N tickets, its payment
 * query, and then returns the header row. So a header is always followed by its lines and then its
 * payments. Every row is cleared first, so each kind carries only its own fields.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class TicketSource extends TypedConnection {

	/**
	 * Lines and payments are only read while their cursors have rows, so they are drained before
	 * the header cursor advances.
	 */
	private SQLQuery ticketQuery;
	private SQLQuery lineQuery;
	private SQLQuery paymentQuery;

	/**
	 * The four tax rates of the current ticket's register history row. Index 0 holds rate 1.
	 */
	private BigDecimal[] ivaRates = new BigDecimal[4];
	/**
	 * Set whenever a connection is assigned; it decides whether the TBAI field is filled.
	 */
	private boolean tbaiEnabled;

	@Override
	public void setConnection(Connection cnx) {
		super.setConnection(cnx);
		tbaiEnabled = TbaiUtil2.isTbaiEnabled(cnx);
	}

	@Override
	public void execute(XArray args) throws SQLException {
		assert args.size()==1;
		Integer ticketCode = (Integer) args.get(0);
		// Clears cursors from an earlier ticket, so nextRow starts again with the header.
		close();
		loadTicket(ticketCode);
	}

	private void loadTicket(Integer ticketCode) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,");
		sql.append("V.NOMBREF,CLIENTE,C.CLIENTE,");
		sql.append("X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,");
		sql.append("X.CPOSTAL,X.POBLACION,X.TELEFONO1,");
		sql.append("P.ENOMBREF,P.ENOMBREC,P.EDOMICILIO,P.EDOMICILIO2,");
		sql.append("P.ECPOSTAL,P.EPOBLACION,");
		sql.append("M.ZONA,M.MESA,OBSERV,");
		sql.append("TOTAL,ENTREGADO,ACTNOTA,");
		sql.append("BANTARJETA,BANTITULAR,BANAUTORIZ,");
		// Adds H.IVAPOR1 through H.IVAPOR4, read later by loadIvaRates.
		for (int i=1; i<=4; ++i) sql.append("H.IVAPOR"+i+",");
		sql.append("F.TELEFONO,F.ARTIDIOMA,F.XCLIENTE,B.CODIGO,B.TBAI ");
		sql.append("FROM TICKETS,CONTACTOS V,CONTACTOS X,");
		sql.append("VENPEDTPV T,VENPEDIDOS P,COMANPDTPAG M,");
		sql.append("CAJASPVH H,CAJASPV C,FORTICKETS F,TBAITPV B ");
		sql.append("WHERE CODIGO="+ticketCode);
		sql.append(" AND 'R'=V.TIPO AND VENDEDOR=V.CODIGO");
		sql.append(" AND 'C'=X.TIPO AND CLIENTE=X.CODIGO");
		// Order, table and TBAI data are outer-joined with *=, so tickets without them still
		// appear. Seller, customer, register history and ticket form are plain joins and must
		// match.
		sql.append(" AND CODIGO*=T.TICKET AND T.ANYO=P.ANYO");
		sql.append(" AND T.SERIE=P.SERIE AND T.NUMERO=P.NUMERO ");
		sql.append(" AND CODIGO*=M.TICKET");
		sql.append(" AND ALMACEN=H.ALMACEN AND CAJA=H.NUMERO");
		sql.append(" AND FECHA=H.FECHA"); 
		sql.append(" AND ALMACEN=C.ALMACEN AND CAJA=C.NUMERO");
		sql.append(" AND C.FORTICKET=F.CODIGO");
		sql.append(" AND CODIGO*=B.CODIGO");
		ticketQuery = newQuery(sql.toString());
		ticketQuery.run();
	}

	private void loadLines(Integer ticketCode, String language) {
		// Built once and rebound for each ticket. Parameter 1 is the language for the translated
		// description, parameter 2 the ticket code. Lines marked INVISIBLE are skipped.
		if (lineQuery==null) {
			lineQuery = newQuery("SELECT ARTICULO,NOMBRE,A.NOMBRE,I.DESCRIP,"+
								 "ARTSERIE,ST.IMPRIMIR,UNIDADES,PRECIOINI,DESCUENTO,PRECIOFIN,TIPOIVA "+
		  		  			     "FROM TICKETSLIN,ARTICULOS A,ARTIDIOMAS I,ARTSERIES S,ARTSERTIP ST "+
								 "WHERE ARTICULO=A.CODIGO AND ARTICULO*=I.ARTICULO AND ?*=I.IDIOMA "+
								 "AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO "+
								 "AND NOT INVISIBLE "+
								 "ORDER BY TICKET,LINEA INDEX TICKET=?");
		}
		lineQuery.set(1, language);
		lineQuery.set(2, ticketCode);
		lineQuery.run();
	}

	private void loadPayments(Integer ticketCode) {
		if (paymentQuery==null) {
			// Lists the tickets whose ACTNOTA points to this ticket; their date and total are
			// printed as amounts paid on account.
			paymentQuery = newQuery("SELECT FECHA,TOTAL FROM TICKETS ORDER BY ACTNOTA INDEX ACTNOTA=?");
		}
		paymentQuery.set(1, ticketCode);
		paymentQuery.run();
	}

	/**
	 * Prefers the translated description, then the article name, then the name stored on the line
	 * itself.
	 */
	private String describeLine() {
		String s = lineQuery.getString("I.DESCRIP");
		if (s==null) s = lineQuery.getString("A.NOMBRE");
		if (s==null) s = lineQuery.getString("NOMBRE");
		return s;
	}

	private BigDecimal lineTaxRate() {
		Integer i=lineQuery.getInteger("TIPOIVA");
		// Maps TIPOIVA 1 to 4 onto the loaded rates. For example, 2 gives ivaRates[1], which comes
		// from H.IVAPOR2. A null or out-of-range type gives zero.
		return i!=null && i>=1 && i<=4 ? ivaRates[i-1] : Numbers.ZERO;
	}

	private void loadIvaRates() {
		for (int i=0; i<ivaRates.length; ++i) {
			ivaRates[i] = ticketQuery.getBigDecimal("H.IVAPOR"+(i+1));
		}
	}

	private String customerAddress() {
		// The address is printed only when the ticket form asks for it and the ticket customer
		// differs from the register's own customer.
		if (!ticketQuery.getBoolean("F.XCLIENTE")) return null;
		Integer client1 = ticketQuery.getInteger("CLIENTE");
		Integer client2 = ticketQuery.getInteger("C.CLIENTE");
		if (client1!=null && !client1.equals(client2)) {
			// The order's delivery address, when present, replaces the customer's own
			String prefix = ticketQuery.getString("P.ENOMBREF")==null ? "X." : "P.E";
			StringBuilder sb = new StringBuilder();
			sb.append(ticketQuery.getString(prefix+"NOMBREF"));
			String s;
			if ((s=ticketQuery.getString(prefix+"NOMBREC"))!=null) sb.append("\n" + s);
			if ((s=ticketQuery.getString(prefix+"DOMICILIO"))!=null) sb.append("\n" + s);
			if ((s=ticketQuery.getString(prefix+"DOMICILIO2"))!=null) sb.append("\n" + s);
			String town = ticketQuery.getString(prefix+"POBLACION");
			if (town!=null) {
				sb.append("\n");
				// The postal code goes on the same line before the town, and only when a town
				// exists.
				if ((s=ticketQuery.getString(prefix+"CPOSTAL"))!=null) sb.append(s+" ");
				sb.append(town);
			}
			if ((s=ticketQuery.getString("X.TELEFONO1"))!=null) {
				// The phone always comes from the customer contact, even with a delivery address.
				// It is labelled with the form's F.TELEFONO text.
				sb.append("\n" + ticketQuery.get("F.TELEFONO") + ": " + s);
			}
			return sb.toString();
		}
		return null;
	}

	private String tableLabel() {
		Integer zone = ticketQuery.getInteger("M.ZONA");
		Integer table = ticketQuery.getInteger("M.MESA");
		// Zone 3 and table 12 give "3 . 12". If either is missing, the result is null.
		return zone!=null && table!=null ? (zone+" . "+table) : null;
	}

	private String tbaiCode() {
		return tbaiEnabled ? ticketQuery.getString("B.TBAI") : null;
	}

	private final SQLRow outRow = newRowOf(ROW_TYPE);
	private static final SQLRowType ROW_TYPE = new SQLRowType();
	static {
		ROW_TYPE.add("ANYO", Types.INTEGER);
		ROW_TYPE.add("ALMACEN", Types.INTEGER);
		ROW_TYPE.add("CAJA", Types.INTEGER);
		ROW_TYPE.add("TIPO", Types.CHAR);
		ROW_TYPE.add("NUMERO", Types.INTEGER);
		ROW_TYPE.add("FECHA", Types.DATE);
		ROW_TYPE.add("HORA", Types.TIME);
		ROW_TYPE.add("VENDEDOR", Types.CHAR);
		ROW_TYPE.add("MESA", Types.CHAR);
		ROW_TYPE.add("CLIENTE", Types.CHAR);
		ROW_TYPE.add("TOTAL", Types.DECIMAL);
		ROW_TYPE.add("ENTREGADO", Types.DECIMAL);
		ROW_TYPE.add("BANTARJETA", Types.INTEGER);
		ROW_TYPE.add("BANTITULAR", Types.CHAR);
		ROW_TYPE.add("BANAUTORIZ", Types.CHAR);
		ROW_TYPE.add("ACTNOTA", Types.INTEGER);
		ROW_TYPE.add("OBSERV", Types.CHAR);
		ROW_TYPE.add("TBAI", Types.CHAR);
		ROW_TYPE.add("ACUENTA", Types.DECIMAL);
		ROW_TYPE.add("UNIDADES", Types.DECIMAL);
		ROW_TYPE.add("CONCEPTO", Types.CHAR);
		ROW_TYPE.add("PRECIO", Types.DECIMAL);
		ROW_TYPE.add("IVAPOR", Types.DECIMAL);
		ROW_TYPE.add("ARTICULO", Types.CHAR);
		ROW_TYPE.add("ARTSERIE", Types.CHAR);
		ROW_TYPE.add("PRECIOINI", Types.DECIMAL);
		ROW_TYPE.add("DESCUENTO", Types.DECIMAL);
		ROW_TYPE.add("IMPSERIE", Types.BIT);
	}

	@Override
	public SQLRow nextRow() {
		if(lineQuery!=null && lineQuery.hasNext()) {
			outRow.setNulls();
			outRow.set("UNIDADES", lineQuery);
			outRow.set("CONCEPTO", describeLine());
			outRow.set("PRECIO", lineQuery, "PRECIOFIN");
			outRow.set("IVAPOR", lineTaxRate());
			outRow.set("ARTICULO", lineQuery);
			outRow.set("ARTSERIE", lineQuery);
			outRow.set("PRECIOINI", lineQuery);
			outRow.set("DESCUENTO", lineQuery);
			outRow.set("IMPSERIE", lineQuery, "ST.IMPRIMIR");
			lineQuery.next();
			return outRow;
		} else if (paymentQuery!=null && paymentQuery.hasNext()) {
			outRow.setNulls();
			outRow.set("FECHA", paymentQuery);
			outRow.set("ACUENTA", paymentQuery, "TOTAL");
			paymentQuery.next();
			return outRow;
		} else if (ticketQuery!=null && ticketQuery.hasNext()) {
			// Rates are loaded before the lines are read, so lineTaxRate uses this ticket's rates.
			loadIvaRates();
			Integer code = ticketQuery.getInteger("CODIGO");
			// The line and payment cursors are opened before the header row is returned, so the
			// following calls emit them.
			loadLines(code, ticketQuery.getString("F.ARTIDIOMA"));
			if ("N".equals(ticketQuery.getString("TIPO"))) loadPayments(code);
			outRow.setNulls();
			outRow.set("ANYO", ticketQuery);
			outRow.set("ALMACEN", ticketQuery);
			outRow.set("CAJA", ticketQuery);
			outRow.set("TIPO", ticketQuery);
			outRow.set("NUMERO", ticketQuery);
			outRow.set("FECHA", ticketQuery);
			outRow.set("HORA", ticketQuery);
			outRow.set("CLIENTE", customerAddress());
			outRow.set("OBSERV", ticketQuery);
			outRow.set("VENDEDOR", ticketQuery, "V.NOMBREF");
			outRow.set("MESA", tableLabel());
			outRow.set("TOTAL", ticketQuery);
			outRow.set("ENTREGADO", ticketQuery);
			outRow.set("BANTARJETA", ticketQuery);
			outRow.set("BANTITULAR", ticketQuery);
			outRow.set("BANAUTORIZ", ticketQuery);
			outRow.set("ACTNOTA", ticketQuery);
			outRow.set("TBAI", tbaiCode());
			// Advances the header only after the lines and payments have been opened from its
			// values.
			ticketQuery.next();
			return outRow;
		} else return null;
	}

	@Override
	public void close() throws SQLException {
		// References are set to null, so nextRow's null checks and the lazy query creation start
		// over.
		closeResource(ticketQuery);
		ticketQuery = null;
		closeResource(lineQuery);
		lineQuery = null;
		closeResource(paymentQuery);
		paymentQuery = null;
	}

}
