/*
 * Exercises the purchase side of the application against one database created once for the class.
 * Purchase orders and delivery notes go through their windows, invoices through the VAT register
 * and the invoice window, and purges and listings through their stored procedures and reports. The
 * setup keeps a single JDBC connection and an AppContext proxy in static fields, and every test
 * works through that connection, so rows left by one test are visible to the others. A few tests
 * remove their rows in a finally block for that reason. Results are compared as strings built by
 * rows.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import lib.util.XArray;
import lib.util.XDate;

/** Purchase orders with canons (and their header), the dues of a received invoice, invoices without VAT record, keys to articles. */
class PurchaseFaultsTest
{
	@TempDir
	static Path dir;
	/**
	 * The one connection of the class. The proxied context hands out this same object, so windows
	 * and direct SQL see each other's uncommitted changes.
	 */
	static Connection con;
	/**
	 * Built in create as a dynamic proxy over the shared connection.
	 */
	static AppContext context;

	@BeforeAll
	static void create() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		// Creates the 2026 database for base name gest; the connection below opens gest_2026_1.
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('P',1,'Suministros Norte SL')");
			// Payment form 2 falls due at 30 and 60 days, and the dues test works out its dates
			// from these.
			s.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE,DIASVEN) VALUES (2,'Transferencia 30-60','30,60')");
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',2,1)");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO) VALUES ('T1','Tuerca','1',1,10,0)");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO) VALUES ('T2','Tornillo','1',1,5,0)");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO) VALUES ('ECO','Ecotasa','1',1,10,0)");
			// T1 carries ECO as a purchase canon of type U with factor 1 (COMPRA true, VENTA
			// false), which the order-line test relies on.
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,TIPO,FACTOR,COMPRA,VENTA) VALUES ('T1','ECO','U',1,TRUE,FALSE)");
			// In stock: Depuración keeps them
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) SELECT CODIGO,1,1 FROM ARTICULOS");
		}
		// Makes the seed rows durable before any test runs.
		con.commit();
		UserRights rights = UserRights.load(con, "DBA");
		// The proxy answers getConnection, getDatabase and database with the shared connection,
		// and any method returning UserRights with the rights loaded for DBA. Every other method
		// gets null, so one with a primitive return type would throw NullPointerException when
		// called.
		context = (AppContext) Proxy.newProxyInstance(PurchaseFaultsTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : m.getReturnType() == UserRights.class ? rights : null);
	}

	/**
	 * Flattens a query result: columns joined by |, each value trimmed, SQL NULL written as null,
	 * each row ended by ;, and an empty result as the empty string. Two rows give, for example,
	 * 1|T1|null;2|ECO|U;.
	 */
	static String rows(String sql) throws SQLException
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
			{
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(i == 1 ? "" : "|").append(rs.getString(i) == null ? null : rs.getString(i).trim());
				b.append(';');
			}
		}
		return b.toString();
	}

	/** Compras > Pedidos > Mantenimiento: the line after a canon line takes the next number, and Total pedido counts the canon line. */
	@Test
	void aLineAfterACanonLineIsNumberedAndTheTotalCountsTheCanon() throws Exception
	{
		// A fresh window over the shared connection. The code uses form 0 as the order header and
		// form 1 for its lines.
		PurchaseFrame window = new PurchaseFrame(context, new ManagementParams(con));
		window.showInitialValues();
		BaseForm order = window.getForms().get(0), lines = window.getForms().get(1);
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		order.getFieldMap().put("SERIE", (Object) "P");
		order.getFieldMap().put("PROVEEDOR", (Object) 1);
		order.getFieldMap().put("FORMAPAGO", (Object) 2);
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		// Each entry is article, units and price: 3 of T1 at 10, then 4 of T2 at 5.
		String[][] input = { { "T1", "3", "10" }, { "T2", "4", "5" } };
		for (String[] line : input)
		{
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
			lines.getFieldMap().put("ARTICULO", (Object) line[0]);
			lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal(line[1]));
			lines.getFieldMap().put("PRECIO", (Object) new BigDecimal(line[2]));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			// After each saved line, the total stored in the database must match the total the
			// header shows; the ; is appended here to match the format of rows.
			assertEquals(rows("SELECT TOTPEDIDO FROM COMPEDIDOS"), order.getFieldMap().get("TOTPEDIDO") + ";");
		}
		assertEquals("1|T1|null;2|ECO|U;3|T2|null;", rows("SELECT LINEA,ARTICULO,CANON FROM COMPEDLIN ORDER BY LINEA"));
		// 80.00 is 3 × 10 for T1, plus 3 × 10 for the canon line at ECO's cost of 10 and factor 1,
		// plus 4 × 5 for T2.
		assertEquals("80.00;", rows("SELECT TOTPEDIDO FROM COMPEDIDOS"));
	}

	/** Compras > Pedidos > Mantenimiento: the Datos and Dirección envío tabs show the header that the order holds. */
	@Test
	void aPurchaseOrderShowsItsProjectCarriagePaymentAndDeliveryAddress() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PROYECTOS (CODIGO,NOMBRE) VALUES (1,'Obra Centro')");
		}
		// The canon test reads every order: this one goes once seen.
		try
		{
			PurchaseFrame window = new PurchaseFrame(context, new ManagementParams(con));
			window.showInitialValues();
			PurchaseFrame.PurchaseOrderHeader order = window.orderForm;
			FieldMap m = order.getFieldMap();
			// Each listed field has to sit inside the header form's content panel; the column name
			// serves as the failure message.
			for (String column : "FSERVICIO,HSERVICIO,PROYECTO,REFERENCIA,TPORTES,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,CAMBIO,TOTSERVIDO,TOTANULADO,TOTPENDIENTE,ENOMBREF,EDOMICILIO,EEMAIL".split(","))
				assertTrue(SwingUtilities.isDescendingFrom((Component) m.getField(column), order.getContentPanel()), column);
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			m.put("SERIE", (Object) "P");
			m.put("PROVEEDOR", (Object) 1);
			m.put("FORMAPAGO", (Object) 2);
			m.put("PROYECTO", (Object) 1);
			m.put("REFERENCIA", (Object) "REF-1");
			m.put("TPORTES", (Object) 1);
			order.shippingAddressCheck.setSelected(true);
			m.put("ENOMBREF", (Object) "Obra Centro SL");
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			// The number assigned by the save, so the query and the later search both address this
			// very order.
			Object number = m.get("NUMERO");
			assertEquals("1|REF-1|1|2|Obra Centro SL;", rows("SELECT PROYECTO,REFERENCIA,TPORTES,FORMAPAGO,ENOMBREF FROM COMPEDIDOS WHERE NUMERO=" + number));
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			m.put("SERIE", (Object) "P");
			m.put("NUMERO", number);
			// A new record holding only series and number, then Buscar, reloads the stored order,
			// so the names checked below come from the stored codes.
			DocumentWindowsTest.click(window.recordBar, "Buscar");
			// Project 1, carriage type 1 and payment form 2 are expected to show as their names,
			// and the box to be ticked again after the reload.
			assertEquals("Obra Centro|Pagados|Transferencia 30-60|true", order.projectName.getObject() + "|" + order.carriageName.getObject() + "|"
				+ order.paymentFormName.getObject() + "|" + order.shippingAddressCheck.isSelected());
		}
		finally
		{
			try (Statement s = con.createStatement())
			{
				// Removes every order of project 1, which covers the one saved above.
				s.executeUpdate("DELETE FROM COMPEDIDOS WHERE PROYECTO=1");
			}
			con.commit();
		}
	}

	/** Compras > Facturas > Recepción with Registrar pagos: one payment for each due confirmed, else for each day of the payment form. */
	@Test
	void aReceivedInvoiceRegistersOnePaymentForEachDue() throws Exception
	{
		// Both invoices are dated 12/12/2026, with a base of 50.00 and payment form 2.
		XDate date = new XDate("12/12/2026");
		IvaRegister register = new IvaRegister();
		register.setConnection(con);
		for (int n = 1; n <= 2; n++)
		{
			register.setTable("IVASOP");
			SQLRow row = register.getRow();
			row.set("ANYO", 2026);
			row.set("SERIE", "C");
			row.set("CONTIP", "P");
			row.set("CONCOD", 1);
			row.set("FECHAREG", date);
			row.set("FECHADOC", date);
			row.set("DOCUMENTO", "F-" + n);
			row.set("FORMAPAGO", 2);
			row.set("BASEEX", new BigDecimal("50.00"));
			// As PurchaseInvoiceWriter hands them: REGASIENTO, REGPAGOS, false, the breakdown and the confirmed dues.
			XArray dues = n == 1 ? XArray.valueOf(XArray.valueOf(new XDate("15/01/2027"), new BigDecimal("20.00")),
				XArray.valueOf(new XDate("15/02/2027"), new BigDecimal("30.00"))) : null;
			// Invoice F-1 passes two confirmed dues, 20.00 and 30.00. F-2 passes null, leaving its
			// dues to payment form 2.
			register.setOptions(XArray.valueOf(false, true, false, null, dues));
			register.write();
		}
		// F-2's dues fall 30 and 60 days after 12/12/2026, on 11/01/2027 and 10/02/2027, each with
		// half of the 50.00. F-1 keeps its confirmed dates and amounts.
		assertEquals("F-1|2027-01-15|20.00;F-1|2027-02-15|30.00;F-2|2027-01-11|25.00;F-2|2027-02-10|25.00;",
			rows("SELECT DOCUMENTO,FECHAVEN,IMPORTE FROM PAGOS ORDER BY DOCUMENTO,FECHAVEN"));
	}

	/** Compras > Facturas > Listado lists an invoice saved in Facturas > Mantenimiento, which has no VAT record. */
	@Test
	void theInvoiceListingTakesAnInvoiceWithoutVatRecord() throws Exception
	{
		// The invoice row has no IVAANYO, IVASERIE or IVANUMERO, so it points at no VAT record.
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO) VALUES (1,?,'F-200')"))
		{
			ps.setObject(1, new XDate("14/12/2026"));
			ps.executeUpdate();
		}
		try (PreparedStatement ps = con.prepareStatement("CALL INF_COMFACTURAS (?,?,?,?,?,?,?)"))
		{
			Object[] p = { null, null, null, false, "PROVEEDOR,FECHA,NUMERO", null, null };
			for (int i = 0; i < p.length; i++)
				ps.setObject(i + 1, p[i]);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read. F-200 has to be the first row returned, with a total of
			// zero since it has no VAT record.
			rs.next();
			assertEquals("F-200 0", rs.getString("FACTURA").trim() + " " + rs.getBigDecimal("TOTAL").signum());
		}
	}

	/** Compras > Facturas > Mantenimiento: an invoice without VAT record (made there with Nuevo) is shown with its own total, after one with its VAT record. */
	@Test
	void anInvoiceWithoutVatRecordShowsItsOwnTotal() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// F-300 is linked to VAT record 2026/C/9; F-301, inserted below, is linked to none.
			s.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO) VALUES (1,DATE '2026-12-16','F-300',2026,'C',9)");
			// Its VAT base of 65 and VAT of 10.40 add up to the 75.40 expected for F-300.
			s.executeUpdate("INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,ANYO,SERIE,NUMERO,GASTOSF,BASEEX,IVABIM1,IVAIMP1,RECIMP1,RECIMP2,RECIMP3,RECIMP4,"
				+ "IVABIM2,IVABIM3,IVABIM4,IVAIMP2,IVAIMP3,IVAIMP4,IMPRET) VALUES ('P',1,DATE '2026-12-16',DATE '2026-12-16','F-300',2026,'C',9,0,0,65,10.40,0,0,0,0,0,0,0,0,0,0,0)");
			s.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO) VALUES (1,DATE '2026-12-17','F-301')");
		}
		PurchaseInvoiceWindow window = new PurchaseInvoiceWindow(context, new ManagementParams(con).getGeneralParams());
		// The total field is private, so reflection reads it off the panel held in window.invoice.
		java.lang.reflect.Field total = PurchaseInvoicePanel.class.getDeclaredField("totalInvoiceField");
		total.setAccessible(true);
		java.util.List<String> totals = new java.util.ArrayList<>();
		assertEquals(java.util.List.of(), RecordMenusTest.errorsOf(() -> {
			for (int day = 16; day <= 17; day++)
			{
				// 284 + day gives F-300 for day 16 and F-301 for day 17. The dates match the rows
				// inserted on 16 and 17 December.
				window.invoice.find(1, new XDate(20261200 + day), "F-" + (284 + day));
				totals.add(((TextField) total.get(window.invoice)).getText());
			}
		}));
		// The decimal comma is the field's own format. F-301 shows 0,00, not the total of F-300
		// found just before it.
		assertEquals("[75,40, 0,00]", totals.toString());
		RecordFormFaultsTest.onEdt(window::dispose);
	}

	/**
	 * Compras > Facturas > Mantenimiento: with the equivalence surcharge the surcharge base repeats the VAT base and stays out
	 * of Total factura; without it, the base of the non-deductible VAT counts.
	 */
	@Test
	void theInvoiceTotalCountsTheSurchargeBaseOnlyWithoutTheSurcharge() throws Exception
	{
		// Shared prefix of the IVASOP insert; each use appends document, year, series, number and
		// the amounts.
		String ivasop = "INSERT INTO IVASOP (CONTIP,CONCOD,FECHAREG,FECHADOC,DOCUMENTO,ANYO,SERIE,NUMERO,GASTOSF,BASEEX,IVABIM1,IVAPOR1,IVAIMP1,RECBIM1,RECPOR1,RECIMP1,"
			+ "IVABIM2,IVABIM3,IVABIM4,IVAIMP2,IVAIMP3,IVAIMP4,RECBIM2,RECBIM3,RECBIM4,RECIMP2,RECIMP3,RECIMP4,IMPRET) VALUES ('P',1,DATE '2026-12-18',DATE '2026-12-18',";
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO) VALUES (1,DATE '2026-12-18','F-310',2026,'C',90),(1,DATE '2026-12-18','F-311',2026,'C',91)");
			// F-310 has VAT base 100 with 21 % VAT of 21, and surcharge base 100 at 5.2 % giving
			// 5.20. With the surcharge the expected total is 100 + 21 + 5.20 = 126.20, leaving the
			// surcharge base out.
			s.executeUpdate(ivasop + "'F-310',2026,'C',90,0,0,100,21,21,100,5.2,5.20,0,0,0,0,0,0,0,0,0,0,0,0,0)");
			// F-311 has VAT base 100 with VAT of 21, and a second base of 50 with 10.50. Without
			// the surcharge the expected total is 100 + 21 + 50 + 10.50 = 181.50.
			s.executeUpdate(ivasop + "'F-311',2026,'C',91,0,0,100,21,21,50,21,10.50,0,0,0,0,0,0,0,0,0,0,0,0,0)");
		}
		java.lang.reflect.Field total = PurchaseInvoicePanel.class.getDeclaredField("totalInvoiceField");
		total.setAccessible(true);
		java.util.List<String> totals = new java.util.ArrayList<>();
		try
		{
			for (boolean surcharge : new boolean[] { true, false })
			{
				try (Statement s = con.createStatement())
				{
					// The flag is written through the shared connection before that pass's
					// ManagementParams and window are built, so each window is created after its
					// pass's setting.
					s.executeUpdate("UPDATE PARIVA SET REQUIV=" + surcharge + " WHERE CODIGO=1");
				}
				PurchaseInvoiceWindow window = new PurchaseInvoiceWindow(context, new ManagementParams(con).getGeneralParams());
				window.invoice.find(1, new XDate(20261218), surcharge ? "F-310" : "F-311");
				totals.add(((TextField) total.get(window.invoice)).getText());
				RecordFormFaultsTest.onEdt(window::dispose);
			}
		}
		finally
		{
			// Puts REQUIV back to false and removes both invoices and their VAT records, so the
			// other tests find the setup's state.
			try (Statement s = con.createStatement())
			{
				s.executeUpdate("UPDATE PARIVA SET REQUIV=FALSE WHERE CODIGO=1");
				s.executeUpdate("DELETE FROM IVASOP WHERE ANYO=2026 AND SERIE='C' AND NUMERO IN (90,91)");
				s.executeUpdate("DELETE FROM COMFACTURAS WHERE NUMERO IN ('F-310','F-311')");
			}
			con.commit();
		}
		assertEquals("[126,20, 181,50]", totals.toString());
	}

	/**
	 * Compras > Facturas > Recepción, Desglose (with the accounting module): an amount typed key by key with a thousands point
	 * and a letter takes what an amount field takes, so the rest to assign and the lines sent to the procedure read it.
	 */
	@Test
	void aBreakdownAmountTakesWhatAnAmountFieldTakes() throws Exception
	{
		XArray[] sent = { null };
		// Runs on the event thread because it builds and edits Swing components. The array carries
		// the sent rows out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			BreakdownEditor breakdown = new BreakdownEditor(context, null, new TextField(10), new TextField(10));
			breakdown.setTotal(new BigDecimal("1500.00"));
			FieldMap line = breakdown.newRow();
			line.put("CUENTA", (Object) "6000001");
			line.put("IMPORTE", (Object) new BigDecimal("1500.00"));
			breakdown.setRows(java.util.List.of(line));
			javax.swing.JTable table = breakdown.getTable();
			// Opens the editor of column 4, which is treated as the amount column.
			table.editCellAt(0, 4);
			javax.swing.text.JTextComponent amount = (javax.swing.text.JTextComponent) table.getEditorComponent();
			amount.setText("");
			// Each character goes in through replaceSelection one at a time, as typed keys would,
			// so any filtering on the editor's document sees each of them.
			for (char c : "1.234,5x6".toCharArray())
				amount.replaceSelection(String.valueOf(c));
			table.getCellEditor().stopCellEditing();
			sent[0] = breakdown.getRows(true);
		});
		// The sent line keeps account 6000001, a null, and 1.23 as the amount taken from the typed
		// keys.
		assertEquals("[[6000001, null, 1.23]]", sent[0].toString());
	}

	/** Almacén > Artículos: a canon article is not deleted while an article names it; Almacén > Depuración still purges the unused ones. */
	@Test
	void aCanonArticleIsKeptAndThePurgeStillRuns() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// C1 and OLD get no ARTICALM row, unlike the articles of the setup, and OLD names C1
			// as its canon.
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('C1','Canon digital','1')");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA) VALUES ('OLD','Sin uso','1')");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,TIPO,FACTOR) VALUES ('OLD','C1','U',1)");
			// The delete is expected to fail while a CANONES row names C1.
			assertThrows(SQLException.class, () -> s.executeUpdate("DELETE FROM ARTICULOS WHERE CODIGO='C1'"));
		}
		try (PreparedStatement ps = con.prepareStatement("CALL DEPURAR_ALMACEN (?,?,?,?,?,?)"))
		{
			// Purge of year 2025 with only the last of the five flags set.
			Object[] p = { 2025, false, false, false, false, true };
			for (int i = 0; i < p.length; i++)
				ps.setObject(i + 1, p[i]);
			ps.execute();
		}
		// OLD is purged and its canon row goes with it, while C1 stays.
		assertEquals("C1;", rows("SELECT CODIGO FROM ARTICULOS WHERE CODIGO IN ('C1','OLD')"));
		assertEquals("", rows("SELECT CANON FROM CANONES WHERE ARTICULO='OLD'"));
	}

	/** Compras > Depuración, Albaranes pendientes: a note of the purged year not invoiced goes, one invoiced after the year stays. */
	@Test
	void thePendingNotesPurgeKeepsANoteInvoicedAfterTheYear() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// P-1 of 2025 was never invoiced. P-2 of 2025 was invoiced on 15 January 2026, after
			// the purged year.
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,TOTALBARAN,FORMAPAGO,CAMBIO) VALUES (1,DATE '2025-05-10','P-1',0,2,1)");
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACNUMERO,FACFECHA,TOTALBARAN,FORMAPAGO,CAMBIO) VALUES (1,DATE '2025-06-10','P-2','F-9',DATE '2026-01-15',0,2,1)");
		}
		con.commit();
		try (PreparedStatement ps = con.prepareStatement("CALL DEPURAR_COMPRAS (?,?,?,?,?,?,?)"))
		{
			// Year 2025, a null, and of the five flags after it only the second one set.
			Object[] p = { 2025, null, false, true, false, false, false };
			for (int i = 0; i < p.length; i++)
				ps.setObject(i + 1, p[i]);
			ps.execute();
		}
		// The query takes every note dated before 2026, so P-2 has to be the only such note left.
		assertEquals("P-2;", rows("SELECT NUMERO FROM COMALBARANES WHERE FECHA<DATE '2026-01-01'"));
	}

	/**
	 * Compras > Albaranes > Mantenimiento: the line of an article whose canon article has its labels on (FETIQN 1, as Main new
	 * seeds article 1) is saved with its canon line, which gets its label.
	 */
	@Test
	void aLineWhoseCanonHasLabelsIsSavedWithItsCanonLine() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// T5 has labels off. Its canon ECL has FETIQN 1, FETIQD 1 and FETIQT U, and costs 1.5.
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO,FETIQN,FETIQD,FETIQT) VALUES ('T5','Taladro','1',1,10,0,0,0,'U'),('ECL','Ecotasa RAEE','1',1,1.5,0,1,1,'U')");
			s.executeUpdate("INSERT INTO CANONES (ARTICULO,CANON,TIPO,FACTOR,COMPRA,VENTA) VALUES ('T5','ECL','U',1,TRUE,FALSE)");
		}
		con.commit();
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, new ManagementParams(con));
		window.showInitialValues();
		BaseForm note = window.getForms().get(0), lines = window.getForms().get(1);
		// The list compared is the messages shown while the block runs; none are expected here.
		assertEquals(java.util.List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			note.getFieldMap().put("PROVEEDOR", (Object) 1);
			note.getFieldMap().put("NUMERO", (Object) "E-1");
			note.getFieldMap().put("FORMAPAGO", (Object) 2);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
			lines.getFieldMap().put("ARTICULO", (Object) "T5");
			lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal(2));
			lines.getFieldMap().put("PRECIO", (Object) new BigDecimal(10));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
		}));
		// 2 x 10 and the canon line of 2 x 1,50, with a label of 2 units.
		assertEquals("23.00;", rows("SELECT TOTALBARAN FROM COMALBARANES WHERE NUMERO='E-1'"));
		// The left join keeps lines that have no label, with null in the label column, as on T5's
		// own line.
		assertEquals("1|T5|null|null;2|ECL|U|2;", rows("SELECT L.LINEA,L.ARTICULO,L.CANON,E.NUMERO FROM COMALBLIN L LEFT JOIN ARTICETIQ E ON E.CODIGO=L.ETIQUETA"
			+ " WHERE L.NUMERO='E-1' ORDER BY L.LINEA"));
	}

	/** Compras > Albaranes > Mantenimiento, tab Líneas of an invoiced note: a line changed is refused and writes nothing, the line saved unchanged passes. */
	@Test
	void anInvoicedNotesLineIsRefusedWhenChangedAndPassesUnchanged() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// A-3 is invoiced as F-5; its single line is 1 unit of T2 at 12.
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,FACNUMERO,FACFECHA,TOTALBARAN,FORMAPAGO,CAMBIO) VALUES (1,DATE '2026-12-09','A-3','F-5',DATE '2026-12-14',12,2,1)");
			s.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,PRECIO,DESCUENTO,NETO,TIPOIVA,ALMACEN) VALUES (1,DATE '2026-12-09','A-3',1,'T2',1,0,12,0,TRUE,1,1)");
		}
		con.commit();
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, new ManagementParams(con));
		window.showInitialValues();
		BaseForm note = window.getForms().get(0), lines = window.getForms().get(1);
		assertEquals(java.util.List.of("Error: En los albaranes facturados sólo se permite modificar datos que no afecten a la factura."), FormStatesTest.shown(() -> {
			// The first save changes UNIDADES from 1 to 3 and brings the one error message
			// expected.
			note.find(1, new XDate(20261209), "A-3");
			lines.getGrid().selectFirst();
			lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal(3));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			// Finding the note again reloads its stored line, so the second save sends it
			// unchanged and adds no message.
			note.find(1, new XDate(20261209), "A-3");
			lines.getGrid().selectFirst();
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
		}));
		// UNIDADES is still 1.00, so the refused save wrote nothing.
		assertEquals("1|T2|1.00;", rows("SELECT LINEA,ARTICULO,UNIDADES FROM COMALBLIN WHERE NUMERO='A-3'"));
	}

	/** Compras > Albaranes > Mantenimiento, tab Documentos: a note lists its documents, kept under its date as ALBFECHA. */
	@Test
	void aDeliveryNotesDocumentsAreListed() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,TOTALBARAN,FORMAPAGO,CAMBIO) VALUES (1,DATE '2026-12-10','D-1',0,2,1)");
			// Document 801 has its own name. 802 has a null NOMBRE, so its file name foto.jpg is
			// what the table is expected to show for it.
			s.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (801,'albaran.pdf'),(802,'foto.jpg')");
			s.executeUpdate("INSERT INTO DOCCOMALBARANES (FILE,PROVEEDOR,ALBFECHA,NUMERO,NOMBRE) VALUES (801,1,DATE '2026-12-10','D-1','Albarán firmado'),(802,1,DATE '2026-12-10','D-1',NULL)");
		}
		con.commit();
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, new ManagementParams(con));
		window.showInitialValues();
		// Finds note D-1 by supplier, date and number before the documents panel is read.
		window.getForms().get(0).find(1, new XDate(20261210), "D-1");
		javax.swing.JTable table = StartTest.find(window.index.buildDocumentsPanel(), javax.swing.JTable.class).get(0);
		DocumentWindowsTest.click(window.index.buildDocumentsPanel(), "Actualizar");
		assertEquals("Albarán firmado foto.jpg", table.getValueAt(0, 0) + " " + table.getValueAt(1, 0));
	}

	/**
	 * Compras > Albaranes > Mantenimiento, Borrar of a note of total 0,00 (a line at price 0, a document): deleted as any note, by its
	 * procedure, with its line and the stock it put in and its document, with no message; the form is emptied.
	 */
	@Test
	void aNoteOfTotalZeroIsDeletedWhole() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// Z1 costs 0 and starts with 1 unit in warehouse 1.
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,TIPOIVA,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('Z1','Arandela','1',1,0,0,FALSE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI) VALUES ('Z1',1,1)");
			s.executeUpdate("INSERT INTO FILES (CODE,NAME) VALUES (803,'albaran.pdf')");
			// The document row points at note number Z-2 before the note itself is created through
			// the window.
			s.executeUpdate("INSERT INTO DOCCOMALBARANES (FILE,PROVEEDOR,ALBFECHA,NUMERO) VALUES (803,1,CURRENT_DATE,'Z-2')");
		}
		con.commit();
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, new ManagementParams(con));
		window.showInitialValues();
		BaseForm note = window.getForms().get(0), lines = window.getForms().get(1);
		// Turns off the delete confirmation, so Borrar below runs without a dialog.
		note.setConfirmDelete(false);
		String stock = "SELECT STOCKUNI FROM ARTICALM WHERE ARTICULO='Z1' AND ALMACEN=1";
		java.util.List<String> seen = new java.util.ArrayList<>();
		assertEquals(java.util.List.of(), FormStatesTest.shown(() -> {
			DocumentWindowsTest.click(window.recordBar, "Nuevo");
			note.getFieldMap().put("PROVEEDOR", (Object) 1);
			note.getFieldMap().put("NUMERO", (Object) "Z-2");
			note.getFieldMap().put("FORMAPAGO", (Object) 2);
			DocumentWindowsTest.click(window.recordBar, "Guardar");
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
			lines.getFieldMap().put("ARTICULO", (Object) "Z1");
			lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal(5));
			lines.getFieldMap().put("PRECIO", (Object) BigDecimal.ZERO);
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
			// Stock read between saving the line and deleting the note: 1 + 5 = 6.00.
			seen.add(rows(stock));
			DocumentWindowsTest.click(window.recordBar, "Borrar");
			// After Borrar the form is expected to be on a new record with no number.
			seen.add(note.isNewRecord() + " " + note.getFieldMap().get("NUMERO"));
		}));
		assertEquals(java.util.List.of("6.00;", "true null"), seen);
		// Note, lines and documents all gone, and stock back to 1.00 once the 5 units are taken
		// out again.
		assertEquals("0|0|0|1.00;", rows("SELECT (SELECT COUNT(*) FROM COMALBARANES WHERE NUMERO='Z-2'),(SELECT COUNT(*) FROM COMALBLIN WHERE NUMERO='Z-2'),"
			+ "(SELECT COUNT(*) FROM DOCCOMALBARANES WHERE NUMERO='Z-2'),STOCKUNI FROM ARTICALM WHERE ARTICULO='Z1' AND ALMACEN=1"));
	}

	/** Compras > Previsión > Listado, valued: a line without its supplier's price, or without supplier, is not valued and the totals add the priced lines. */
	@Test
	void theValuedForecastListsUnpricedLinesAtZero() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// T1 from supplier 1 costs 6.50 less 10 %, which is 5.85 a unit.
			s.executeUpdate("INSERT INTO TARIFASPRO (ARTICULO,PROVEEDOR,PRECIO,DESCUENTO) VALUES ('T1',1,6.50,10)");
			// Only forecast 1 is priced, at 6 × 5.85 = 35.10. Forecast 2's T2 has no tariff, and
			// forecast 3 has no supplier.
			s.executeUpdate("INSERT INTO COMPREVISION (CODIGO,PROVEEDOR,ARTICULO,UNIDADES) VALUES (1,1,'T1',6),(2,1,'T2',4),(3,NULL,'T1',5)");
		}
		con.commit();
		PrevisionesCompraReport report = new PrevisionesCompraReport(context, new ManagementParams(con));
		FieldMap options = report.getFilterDialog().getFieldMap();
		options.put("VALORAR", (Object) Boolean.TRUE);
		java.io.File pdf = dir.resolve("prevision.pdf").toFile();
		assertEquals(1, report.writePdf(pdf, options));
		String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(new com.lowagie.text.pdf.PdfReader(pdf.getPath())).getTextFromPage(1);
		// Unpriced lines print 0,00, and both totals equal the 35.10 of forecast 1.
		assertTrue(text.contains("0,00 T1 5 Tuerca") && text.contains("0,00 T2 4 Tornillo") && text.contains("35,10 Total proveedor 1:")
			&& text.contains("35,10 Total general:"), text);
	}

	/** Compras > Albaranes > Listado to Excel, lines broken down: a note without lines is one row and the next note keeps its own. */
	@Test
	void aNoteWithoutLinesLeavesTheNextNoteInTheExport() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// Dated in 2024, inside the date filter below and apart from the other tests' dates.
			// L-1 has no lines, and L-2 has one line of T2.
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,TOTALBARAN,FORMAPAGO,CAMBIO) VALUES (1,DATE '2024-02-01','L-1',0,2,1),(1,DATE '2024-02-02','L-2',10,2,1)");
			s.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,PRECIO,DESCUENTO,NETO,TIPOIVA,ALMACEN) VALUES (1,DATE '2024-02-02','L-2',1,'T2',2,0,5,0,TRUE,1,1)");
		}
		con.commit();
		PurchaseNoteReport report = new PurchaseNoteReport(context, new ManagementParams(con));
		FieldMap options = report.getFilterDialog().getFieldMap();
		options.put("FECHAINI", (Object) new XDate(20240101));
		options.put("FECHAFIN", (Object) new XDate(20241231));
		options.put("DESGLOSAR", (Object) Boolean.TRUE);
		report.setDestination("Excel");
		java.io.File file = dir.resolve("albaranes.xlsx").toFile();
		report.exportTo(file, options);
		try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(file)))
		{
			org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
			// Columns 3 and 6 are read as the note number and the article. Row 1 is L-1 with no
			// article cell, which getCell returns as null and which prints as null. Row 2 is L-2
			// with its own T2.
			assertEquals("L-1 null|L-2 T2", sheet.getRow(1).getCell(3).getStringCellValue().trim() + " " + sheet.getRow(1).getCell(6) + "|"
				+ sheet.getRow(2).getCell(3).getStringCellValue().trim() + " " + sheet.getRow(2).getCell(6));
		}
	}
}
