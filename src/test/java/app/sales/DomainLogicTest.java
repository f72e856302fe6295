/*
 * Runs the accounting and point-of-sale operations against tables made once for the whole class
 * and shared through the static connection con. Because rows stay between tests, each test uses
 * its own series, codes or warehouse, so numbering and lookups don't clash. Through invoice, an
 * IvaRegister writes a VAT record and its journal entry; other tests reopen a register, settle
 * collections, pay off a note, check bank codes and vacation fields, send a SOAP request to a
 * local HTTP server, and number sale lines.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import lib.util.XArray;
import lib.util.XDate;

import com.sun.net.httpserver.HttpServer;

import jakarta.xml.soap.SOAPException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The VAT book, the journal entries and the settlement of collections, on the BD4 stand-in. */
class DomainLogicTest
{
	@TempDir
	static Path folder;
	/**
	 * A single connection is shared by all tests; invoice, one and the operations under test all
	 * use it.
	 */
	static Connection con;

	@BeforeAll
	static void tables() throws SQLException
	{
		// The system property is set before the connection is opened, so the database files go
		// into the temporary folder.
		System.setProperty("bd4.data", folder.resolve("bd4").toString());
		con = ConnectionBase.openConnection("localhost/domainlogic", "DBA");
		StringBuilder vat = new StringBuilder();
		// This loop makes four VAT groups. Each group has a base, a rate, a tax amount and a
		// surcharge column: IVABIM1…IVABIM4, IVAPOR1…4, IVAIMP1…4 and RECIMP1…4.
		for (int i = 1; i <= 4; i++)
			vat.append(",IVABIM").append(i).append(" DECIMAL(2),IVAPOR").append(i).append(" DECIMAL(2),IVAIMP").append(i)
				.append(" DECIMAL(2),RECIMP").append(i).append(" DECIMAL(2)");
		try (Statement st = con.createStatement())
		{
			// PARIVA code 1 gives journal 3 and account 477 for output VAT. CONTACTOS maps client
			// 7 to account 430007. The tests below assert both values.
			for (String sql : new String[] {
				"CREATE TABLE IVAREP (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,CONTIP CHAR(1),CONCOD INTEGER,"
					+ "FECHAREG DATE,FECHADOC DATE,DOCUMENTO CHAR(40),BASEEX DECIMAL(2),GASTOSF DECIMAL(2),IMPRET DECIMAL(2),"
					+ "FORMAPAGO INTEGER,DFPAGO1 INTEGER,DFPAGO2 INTEGER,ASIENTO INTEGER,CAMBIO DECIMAL(2)" + vat + ",PRIMARY KEY (ANYO,SERIE,NUMERO))",
				"CREATE TABLE DOCIVAREP (FILE INTEGER NOT NULL,ANYO INTEGER,SERIE CHAR(2),NUMERO INTEGER,PRIMARY KEY (FILE))",
				"CREATE TABLE ASIENTOS (CODIGO INTEGER NOT NULL,FECHA DATE,DIARIO INTEGER,PRIMARY KEY (CODIGO))",
				"CREATE TABLE APUNTES (ASIENTO INTEGER NOT NULL,LINEA INTEGER NOT NULL,FECHA DATE,CUENTA CHAR(10),CONCEP INTEGER,"
					+ "DOCUM CHAR(40),CONTRAP CHAR(10),ESDEBE BIT,VALOR DECIMAL(2),IMPUTACION CHAR(10),OBSERV CHAR(40),PRIMARY KEY (ASIENTO,LINEA))",
				"CREATE TABLE PARIVA (CODIGO INTEGER NOT NULL,DIARIOR INTEGER,CUENTAREP CHAR(10),CUENTASOP CHAR(10),PRIMARY KEY (CODIGO))",
				"CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL,CODIGO INTEGER NOT NULL,CUENTA CHAR(10),PRIMARY KEY (TIPO,CODIGO))",
				"CREATE TABLE COBROS (CODIGO INTEGER NOT NULL,CLIENTE INTEGER,FECHAVEN DATE,FECHADOC DATE,DOCUMENTO CHAR(40),FORMAPAGO INTEGER,"
					+ "IMPORTE DECIMAL(2),CAMBIO DECIMAL(2),IMPAGASTO BIT,SITUACION CHAR(1),GESTIPO CHAR(1),GESCODIGO INTEGER,PRIMARY KEY (CODIGO))",
				"CREATE TABLE COBROSIVA (ANYO INTEGER NOT NULL,SERIE CHAR(2) NOT NULL,NUMERO INTEGER NOT NULL,COBRO INTEGER)",
				"CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL,TIPO INTEGER,DIASVEN CHAR(30),PRIMARY KEY (CODIGO))",
				"CREATE TABLE CAJASPVH (ALMACEN INTEGER NOT NULL,NUMERO INTEGER NOT NULL,FECHA DATE NOT NULL,CERRADA BIT,IVAANYO INTEGER,"
					+ "IVASERIE CHAR(2),IVANUMERO INTEGER,ASIENTO INTEGER,CAMBIOFIN DECIMAL(2),RETIRADO DECIMAL(2),BANCO INTEGER,"
					+ "PRIMARY KEY (ALMACEN,NUMERO,FECHA))",
				"CREATE TABLE TICKETS (CODIGO INTEGER NOT NULL,ANYO INTEGER,ALMACEN INTEGER,CAJA INTEGER,TIPO CHAR(1),NUMERO INTEGER,"
					+ "FECHA DATE,HORA TIME,IVASERIE CHAR(2),IVANUMERO INTEGER,VENDEDOR INTEGER,CLIENTE INTEGER,TOTAL DECIMAL(2),"
					+ "ENTREGADO DECIMAL(2),PENDIENTE BIT,ACTNOTA INTEGER,BANTARJETA INTEGER,BANTITULAR CHAR(30),BANAUTORIZ CHAR(10),"
					+ "PRIMARY KEY (CODIGO))",
				"CREATE TABLE CAJASPV (ALMACEN INTEGER NOT NULL,NUMERO INTEGER NOT NULL,IVAFIJO INTEGER,PRIMARY KEY (ALMACEN,NUMERO))",
				"INSERT INTO PARIVA VALUES (1,3,'477','472')",
				"INSERT INTO CONTACTOS VALUES ('C',7,'430007')" })
				st.executeUpdate(sql);
		}
		// The DDL and seed rows are committed, so the tables exist for every test.
		con.commit();
	}

	static XArray list(Object... values)
	{
		// This wraps the values in the XArray that setOptions, execute, post and run take; lists
		// nest to give rows.
		return new XArray(Arrays.asList(values));
	}

	static Object one(String sql) throws SQLException
	{
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			// This returns the first column of the first row, or null if there is no row.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** A sales invoice of 100 at 21 % for client 7, posted against account 700. */
	static IvaRegister invoice(ConnectionBase owner, String series, int day, Integer number, boolean dues) throws SQLException
	{
		// The register is attached to the caller's owner, so it works through that owner's
		// connection.
		IvaRegister book = new IvaRegister();
		book.attach(owner);
		book.setTable("IVAREP");
		SQLRow row = book.getRow();
		row.set("ANYO", 2026);
		row.set("SERIE", series);
		// A null number lets write assign the next one in the series, as
		// aSalesInvoiceTakesTheNextNumber checks.
		row.set("NUMERO", number);
		row.set("CONTIP", "C");
		row.set("CONCOD", 7);
		// The day is added to a yyyymmdd number, so it becomes the last two digits of both dates.
		row.set("FECHAREG", new XDate(20260100 + day));
		row.set("FECHADOC", new XDate(20260100 + day));
		// The document reference is the series and the day, for example "A.5"; the collection
		// query looks it up by this value.
		row.set("DOCUMENTO", series + "." + day);
		row.set("IVABIM1", new BigDecimal("100.00"));
		row.set("IVAPOR1", new BigDecimal("21.00"));
		row.set("IVAIMP1", new BigDecimal("21.00"));
		row.set("CAMBIO", BigDecimal.ONE);
		// The dues flag is the second option; with true, write also creates a collection in
		// COBROS. The nested list posts base 100 to account 700.
		book.setOptions(list(true, dues, false, list(list("700", null, new BigDecimal("100.00")))));
		book.write();
		return book;
	}

	@Test
	void reopeningARegisterRemovesItsVatRecordAndItsEntries() throws Exception
	{
		CajaReopener reopener = new CajaReopener();
		reopener.setConnection(con);
		IvaRegister book = invoice(reopener, "R", 10, null, false);
		AsientoReverser closing = new AsientoReverser();
		closing.attach(reopener);
		closing.newRow().set("FECHA", new XDate(20260110));
		closing.insert();
		// The code the insert received for the closing entry is read back here, so the register
		// row can point to it.
		Integer closingEntry = closing.currentRow().getInteger("CODIGO");
		try (Statement st = con.createStatement())
		{
			// This register row is closed and linked to the invoice's VAT record and to the
			// closing entry; these are what reopening removes.
			st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,CERRADA,IVAANYO,IVASERIE,IVANUMERO,ASIENTO) VALUES (1,1,DATE '2026-01-10',TRUE,2026,'R',"
				+ book.getRow().get("NUMERO") + "," + closingEntry + ")");
		}
		// The arguments are warehouse 1, register 1 and the day of the row inserted above, which
		// together make up the CAJASPVH key.
		reopener.execute(list(1, 1, new XDate(20260110)));
		assertEquals(0, ((Number) one("SELECT COUNT(*) FROM IVAREP WHERE SERIE='R'")).intValue());
		// Both the register's closing entry and the invoice's own entry are deleted.
		assertEquals(0, ((Number) one("SELECT COUNT(*) FROM ASIENTOS WHERE CODIGO IN (" + closingEntry + "," + book.getRow().get("ASIENTO") + ")")).intValue());
		assertEquals(Boolean.FALSE, one("SELECT CERRADA FROM CAJASPVH WHERE ALMACEN=1"));
		// A register already open can't be reopened again.
		assertThrows(SQLException.class, () -> reopener.execute(list(1, 1, new XDate(20260110))));
	}

	@Test
	void aSalesInvoiceTakesTheNextNumberPostsABalancedEntryAndFallsDue() throws Exception
	{
		CajaReopener owner = new CajaReopener();
		owner.setConnection(con);
		IvaRegister first = invoice(owner, "A", 5, null, true);
		IvaRegister second = invoice(owner, "A", 6, null, false);
		// Series "A" starts at 1, and the second invoice in the series takes 2.
		assertEquals(1, first.getRow().get("NUMERO"));
		assertEquals(2, second.getRow().get("NUMERO"));
		assertNull(second.getDateError());
		Object entry = first.getRow().get("ASIENTO");
		// The journal 3 comes from PARIVA.DIARIOR.
		assertEquals(3, one("SELECT DIARIO FROM ASIENTOS WHERE CODIGO=" + entry));
		// The client account 430007 is debited with the total 100 + 21 = 121.
		assertEquals(0, new BigDecimal("121.00").compareTo((BigDecimal) one("SELECT VALOR FROM APUNTES WHERE ESDEBE AND CUENTA='430007' AND ASIENTO=" + entry)));
		assertEquals(0, new BigDecimal("21.00").compareTo((BigDecimal) one("SELECT VALOR FROM APUNTES WHERE NOT ESDEBE AND CUENTA='477' AND ASIENTO=" + entry)));
		// The credits add up to 121 (21 to 477 and 100 to 700), so the entry balances the debit.
		assertEquals(0, new BigDecimal("121.00").compareTo((BigDecimal) one("SELECT SUM(VALOR) FROM APUNTES WHERE NOT ESDEBE AND ASIENTO=" + entry)));
		// Only the first invoice was written with dues, so its reference A.5 has a collection for
		// the full 121.
		assertEquals(0, new BigDecimal("121.00").compareTo((BigDecimal) one("SELECT IMPORTE FROM COBROS WHERE CLIENTE=7 AND DOCUMENTO='A.5'")));
		assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) one("SELECT CAMBIO FROM COBROS WHERE CLIENTE=7 AND DOCUMENTO='A.5' AND NOT IMPAGASTO")));
	}

	@Test
	void outOfOrderDatesAndDuplicatesAreTold() throws Exception
	{
		CajaReopener owner = new CajaReopener();
		owner.setConnection(con);
		invoice(owner, "B", 20, null, false);
		IvaRegister earlier = invoice(owner, "B", 15, null, false);
		// A day-15 invoice written after one on day 20 in the same series still gets written, but
		// getDateError reports "S".
		assertEquals("S", earlier.getDateError());
		IvaRegister book = new IvaRegister();
		book.attach(owner);
		book.setTable("IVAREP");
		book.getRow().set("ANYO", 2026);
		book.getRow().set("SERIE", "B");
		book.getRow().set("NUMERO", 1);
		// exists looks the record up by year, series and number and loads it, which is why CONCOD
		// then reads 7.
		assertTrue(book.exists());
		assertEquals(7, book.getRow().get("CONCOD"));
		// Removing a key that is not there fails instead of passing silently.
		assertThrows(SQLException.class, () -> book.remove(2026, "B", 99));
	}

	@Test
	void settlingCollectionsPostsThemAndRefusesSettledOnes() throws Exception
	{
		try (Statement st = con.createStatement())
		{
			// SITUACION '0' is the state before settlement; post changes it to "1".
			st.executeUpdate("INSERT INTO COBROS (CODIGO,CLIENTE,IMPORTE,DOCUMENTO,SITUACION) VALUES (900,7,50.00,'X.1','0')");
		}
		AsientoPoster poster = new AsientoPoster();
		CajaReopener owner = new CajaReopener();
		owner.setConnection(con);
		// The poster takes the owner's connection through copyFrom.
		poster.copyFrom(owner);
		// Collection 900 is settled into account 570, given as the counter account.
		poster.post(null, null, new XDate(20260201), true, 5, "570", list(list(900)));
		assertEquals("1", one("SELECT SITUACION FROM COBROS WHERE CODIGO=900"));
		assertEquals(Boolean.TRUE, one("SELECT ESDEBE FROM APUNTES WHERE CUENTA='570' AND DOCUM='X.1'"));
		// The client side of the entry goes to the collection's client account 430007, with 570 as
		// its counterpart.
		assertEquals("570", one("SELECT CONTRAP FROM APUNTES WHERE CUENTA='430007' AND DOCUM='X.1'"));
		// A collection that is already settled is refused.
		assertThrows(SQLException.class, () -> poster.post(null, null, new XDate(20260202), true, 5, "570", list(list(900))));
	}

	@Test
	void aPaymentOnAccountOfANoteCoversAtMostWhatItOwes() throws Exception
	{
		try (Statement st = con.createStatement())
		{
			st.executeUpdate("INSERT INTO CAJASPV (ALMACEN,NUMERO) VALUES (2,1)");
			st.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,CERRADA) VALUES (2,1,DATE '2026-03-02',FALSE)");
			// The note owes 100 and has 30 paid, so 70 is still pending.
			st.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,CLIENTE,TOTAL,ENTREGADO,PENDIENTE) "
				+ "VALUES (50,2026,2,1,'N',1,DATE '2026-03-01',7,100.00,30.00,TRUE)");
		}
		TicketPaymentStore store = new TicketPaymentStore();
		store.setConnection(con);
		// The call gives the register, a day, the client and the note (code 50, type N, number 1),
		// then 70.00 to pay and 100.00.
		XArray call = list(2, 1, new XDate(20260302), 4, 7, 50, "N", 1, null, new BigDecimal("70.00"), new BigDecimal("100.00"), null, null, null);
		store.run(call);
		// A single row is returned, holding the code of the new ticket that carries the payment.
		Integer ticket = store.nextRow().getInteger("TICKET");
		assertNull(store.nextRow());
		// The payment ticket points to the note through ACTNOTA and totals 70.
		assertEquals(0, new BigDecimal("70.00").compareTo((BigDecimal) one("SELECT TOTAL FROM TICKETS WHERE ACTNOTA=50 AND CODIGO=" + ticket)));
		// The note now has 30 + 70 = 100 paid and is no longer pending.
		assertEquals(0, new BigDecimal("100.00").compareTo((BigDecimal) one("SELECT ENTREGADO FROM TICKETS WHERE CODIGO=50")));
		assertEquals(Boolean.FALSE, one("SELECT PENDIENTE FROM TICKETS WHERE CODIGO=50"));
		// What the caller saw is no longer owed.
		SQLException stale = assertThrows(SQLException.class, () -> store.run(call));
		assertEquals("La nota ha sido modificada.", stale.getMessage());
	}

	@Test
	void bankAccountsAndVacationsAreChecked() throws Exception
	{
		// Control digits are computed from the bank, the branch and the account number.
		assertEquals("45", BankAccountBinding.controlDigits("2100", "0418", "0200051332"));
		assertEquals("ES9121000418450200051332", BankAccountBinding.ibanOf("21000418450200051332"));
		assertTrue(BankAccountBinding.ibanValid("ES9121000418450200051332"));
		// Changing one check digit makes the IBAN invalid.
		assertFalse(BankAccountBinding.ibanValid("ES9221000418450200051332"));
		NumberField[] f = { new NumberField(2), new NumberField(2), new NumberField(2), new NumberField(2) };
		boolean[] focused = { false };
		// The callback runs when validation fails; the flag records that it was called.
		VacationRange range = new VacationRange(f[0], f[1], f[2], f[3], () -> focused[0] = true);
		// With all four fields empty, run passes without throwing.
		range.run();
		f[0].setObject(31);
		f[1].setObject(2);
		f[2].setObject(15);
		f[3].setObject(3);
		// With a first value of 31, run throws and the callback runs.
		assertThrows(ValidationException.class, range::run);
		assertTrue(focused[0]);
		f[0].setObject(29);
		// Changing only the first value to 29 makes the same range pass.
		range.run();
	}

	@Test
	void anSiiBatchIsPostedAndItsAnswerWalkedInDocumentOrder() throws Exception
	{
		String answer = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
			+ "<siiR:RespuestaLRFacturasEmitidas xmlns:siiR=\"urn:r\"><siiR:CSV>ABC123</siiR:CSV>"
			+ "<siiR:EstadoEnvio>Correcto</siiR:EstadoEnvio></siiR:RespuestaLRFacturasEmitidas></env:Body></env:Envelope>";
		// Port 0 lets the system choose a free port, which is then read from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] received = { null };
		server.createContext("/sii", exchange -> {
			// The request body is stored, so the test can check that the tax ID was sent.
			received[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			// The length is the byte count of the UTF-8 body, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try (SoapClient client = new SoapClient(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/sii")))
		{
			EnvelopeBuilder request = new EnvelopeBuilder("A0", "FacturasEmitidas", "Empresa", "B12345674");
			SiiResponse response = client.send(request);
			assertTrue(received[0].contains("B12345674"));
			StringBuilder names = new StringBuilder();
			for (XmlElement e : response)
				names.append(e.name()).append(e.name().equals("siiR:CSV") ? "=" + e.text() : "").append(' ');
			// Iteration starts inside the body, in document order; the envelope and body elements
			// are not listed. Only the CSV element is asked for its text here.
			assertEquals("siiR:RespuestaLRFacturasEmitidas siiR:CSV=ABC123 siiR:EstadoEnvio ", names.toString());
			// The same tax ID appears in the request XML as an sii:NIF element.
			assertTrue(request.toString().contains("<sii:NIF>B12345674</sii:NIF>"));
		}
		finally
		{
			server.stop(0);
		}
		// Three bytes are not a certificate, so the constructor throws SQLException.
		assertThrows(SQLException.class, () -> new Certificate(new byte[] { 1, 2, 3 }, "clave"));
		// The server has been stopped, so nothing is listening on its old port any more.
		int closed = server.getAddress().getPort();
		try (SoapClient client = new SoapClient(new URL("http://127.0.0.1:" + closed + "/sii")))
		{
			// When the connection is refused, send throws SOAPException.
			assertThrows(SOAPException.class, () -> client.send(new EnvelopeBuilder("A0", "FacturasEmitidas", "Empresa", "B12345674")));
		}
	}

	/** A point of sale line written without its number takes the next one of its ticket; the grid shows that ticket's lines and keeps them as the entry clears. */
	@Test
	void saleLineTakesTheNextNumberOfItsTicket() throws SQLException
	{
		try (Statement st = con.createStatement())
		{
			// The lines table is made here, inside the test, and is not part of the shared tables.
			st.executeUpdate("CREATE TABLE TICKETSLIN (TICKET INTEGER NOT NULL,LINEA INTEGER NOT NULL,ARTICULO CHAR(15),PRIMARY KEY (TICKET,LINEA))");
			st.executeUpdate("INSERT INTO TICKETSLIN VALUES (8,1,'A')");
		}
		RecordForm lines = new RecordForm();
		lines.setConnection(con);
		// LINEA is part of the key but is not given on insert; the next line number for the ticket
		// fills it.
		lines.open("TICKETSLIN", "TICKET,LINEA,ARTICULO", "TICKET,LINEA", false, "TICKET,LINEA");
		for (int ticket : new int[] { 9, 8 })
		{
			lines.newRow().set("TICKET", ticket);
			lines.insert();
		}
		ColumnSet grid = new ColumnSet(9, con, "TICKETSLIN", "TICKET,LINEA", 1, false);
		// The grid is limited to ticket 8 by setting the filter row's TICKET value.
		grid.applyRow(grid.newRow().put("TICKET", (Object) 8));
		grid.reset();
		assertEquals(Arrays.asList(1, 2), grid.getRows().stream().map(r -> r.get("LINEA")).collect(java.util.stream.Collectors.toList()));
	}
}
