/*
 * Tests run against a 2026 database created under a JUnit temporary directory and opened once, as
 * DBA, over one shared connection. Supplier 1 and article T1 are seeded and committed first, and
 * every test relies on them. Some tests drive a line form directly through lineOfNewNote; others
 * build windows over a proxy AppContext. Committed rows stay visible to later tests, so each test
 * uses its own note or invoice number.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** A purchase note line hands its procedure the supplier reference that its table lacks; a new note's rate; a received invoice's date, a deleted one's notes. */
class PurchaseLinesTest
{
	@TempDir
	static Path dir;
	/**
	 * Every test shares this connection, whatever order JUnit runs them in.
	 */
	static Connection con;

	@BeforeAll
	static void create() throws Exception
	{
		// Set before the database is created and opened, so anything reading this property during
		// those calls sees the temporary path.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			// These fixtures are what each note line and invoice below refers to, so they are
			// committed before any test runs.
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('T1','Tornillo')");
		}
		con.commit();
	}

	@Test
	void aPurchaseNoteLineHandsItsSupplierReferenceToTheSupplierTariff() throws Exception
	{
		// Boxes are 0 here, while the deletion test passes null.
		BaseForm line = lineOfNewNote("A-1", new BigDecimal(3), 0);
		// As DeliveryNoteLineForm.save hands it
		line.setValue("REFERENCIA", "REF-9");
		// The check below reads supplier 1's tariff row for T1, not the line, because that row is
		// where the reference must land.
		line.update();

		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT REFERENCIA FROM TARIFASPRO WHERE ARTICULO='T1' AND PROVEEDOR=1"))
		{
			rs.next();
			// The value is trimmed in case the column pads it.
			assertEquals("REF-9", rs.getString(1).trim());
		}
	}

	/** Compras > Albaranes > Mantenimiento: a line saved without Cajas is deleted, its stock taken back (DeliveryNoteLine2.reverseLine). */
	@Test
	void aPurchaseNoteLineWithoutBoxesIsDeleted() throws Exception
	{
		// A null CAJAS is the case under test, and delete runs on the line that update has just
		// saved.
		BaseForm line = lineOfNewNote("A-5", new BigDecimal(2), null);
		line.update();
		line.delete();

		// Counting by number alone works because no other test uses A-5.
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM COMALBLIN WHERE NUMERO='A-5'"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	/** A line of article T1 at 10 of a new note of supplier 1 dated today, ready for the save of FRM_COMALBLIN (LINEA empty). */
	private BaseForm lineOfNewNote(String number, BigDecimal units, Integer boxes) throws Exception
	{
		XDate today = new XDate();
		// The header is inserted and committed first, so the line's key (PROVEEDOR, FECHA, NUMERO)
		// names an existing note when FRM_COMALBLIN runs.
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES) VALUES (1,?,?,1,0,1,0,0,0,0,0)"))
		{
			ps.setObject(1, today);
			ps.setObject(2, number);
			ps.executeUpdate();
		}
		con.commit();
		BaseForm line = new BaseForm(null, "COMALBLIN", "COMALBLIN");
		// The form's connection supplier is replaced, so the form works on the shared connection
		// and sees the committed header.
		line.formSupport.connection = () -> con;
		line.setKeyFields("PROVEEDOR,FECHA,NUMERO,LINEA");
		line.setProcedure("FRM_COMALBLIN");
		FieldMap f = line.getFieldMap();
		// Parallel arrays: index i of names takes index i of values, so UNIDADES at 6 gets units
		// and CAJAS at 7 gets boxes. A shorter values array throws, and extra values are ignored.
		String[] names = { "PROVEEDOR", "FECHA", "NUMERO", "ARTICULO", "LINEA", "ALMACEN", "UNIDADES", "CAJAS", "PRECIO",
			"DESCUENTO", "DTO1", "DTO2", "DTO3", "NETO", "TIPOIVA" };
		Object[] values = { 1, today, number, "T1", null, 1, units, boxes, BigDecimal.TEN,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, true, 1 };
		for (int i = 0; i < names.length; i++)
		{
			f.add(names[i]);
			f.put(names[i], values[i]);
		}
		return line;
	}

	/** Compras > Albaranes > Mantenimiento: a new note starts at the rate of currency 1, so its lines are costed (DeliveryNoteLine2.computeCost). */
	@Test
	void aNewPurchaseNoteStartsAtRateOneAndItsLineSaves() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA,COSTEBRUTO,COSTEFIJO,ESCALAC) VALUES ('T2','Tuerca',1,5,0,4)");
		}
		UserRights rights = UserRights.load(con, "DBA");
		// The proxy returns con for the connection methods, rights for any method returning
		// UserRights, and null for everything else.
		AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : m.getReturnType() == UserRights.class ? rights : null);
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, new ManagementParams(con));
		window.showInitialValues();
		BaseForm note = window.getForms().get(0), lines = window.getForms().get(1);
		// The header is saved with Guardar before the lines form is filled and saved under its own
		// button.
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		note.getFieldMap().put("PROVEEDOR", (Object) 1);
		note.getFieldMap().put("NUMERO", (Object) "A-2");
		note.getFieldMap().put("FORMAPAGO", (Object) 1);
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		lines.getFieldMap().put("ARTICULO", (Object) "T2");
		lines.getFieldMap().put("UNIDADES", (Object) new BigDecimal(4));
		DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
		// The note and its line are joined by number alone; A-2 has one line, so this gives a
		// single row.
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT CAMBIO,TOTALBARAN,COSTEMC FROM COMALBARANES A,COMALBLIN L WHERE A.NUMERO='A-2' AND L.NUMERO='A-2'"))
		{
			rs.next();
			// The expected values are rate 1.00, a total of 20.00 (matching 4 units at T2's
			// COSTEBRUTO of 5) and a line cost of 5.0000.
			assertEquals("1.00|20.00|5.0000", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
		}
	}

	/** Compras > Facturas > Recepción: an invoice keyed in without its date is refused (COMFACTURAS is keyed by it). */
	@Test
	void aReceivedInvoiceNeedsItsDate() throws Exception
	{
		UserRights rights = UserRights.load(con, "DBA");
		AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con : m.getReturnType() == UserRights.class ? rights : null);
		// Only the invoice number is given, which leaves the date empty.
		PurchaseInvoiceFrame invoice = new PurchaseInvoiceFrame(new InvoiceReceiptFrame(context, new ManagementParams(con)), context);
		invoice.invoiceNumberField.setObject("F-1");
		// assertThrows returns the thrown exception, so its message can be compared.
		assertEquals("Falta Fecha de factura.", assertThrows(ValidationException.class, invoice::saveAndClose).getMessage());
	}

	/** Compras > Facturas > Mantenimiento, Borrar: the invoice's delivery notes are pending to invoice again (COMFACTURAS_DELETE). */
	@Test
	void aDeletedPurchaseInvoiceLeavesItsNotesPending() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			// Note A-9 starts out marked as invoiced by F-9 on 2026-03-05, which gives the delete
			// something to clear.
			s.executeUpdate("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FACFECHA,FACNUMERO) VALUES (1,DATE '2026-03-02','A-9',1,0,DATE '2026-03-05','F-9')");
			s.executeUpdate("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO) VALUES (1,DATE '2026-03-05','F-9',2026,'C',9)");
			// The VAT record's year, series and number match the invoice's IVAANYO, IVASERIE and
			// IVANUMERO.
			s.executeUpdate("INSERT INTO IVASOP (ANYO,SERIE,NUMERO,CONTIP,CONCOD,FECHAREG) VALUES (2026,'C',9,'P',1,DATE '2026-03-05')");
		}
		try (PreparedStatement ps = con.prepareStatement("CALL COMFACTURAS_DELETE (?,?,?)"))
		{
			ps.setObject(1, 1);
			// 20260305 is the invoice's FECHA, 2026-03-05, in yyyymmdd form.
			ps.setObject(2, new XDate(20260305));
			ps.setObject(3, "F-9");
			ps.executeUpdate();
		}
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT FACFECHA,FACNUMERO FROM COMALBARANES WHERE NUMERO='A-9'"))
		{
			rs.next();
			// Concatenating a null getString yields "null", so both columns must be SQL NULL.
			assertEquals("null|null", rs.getString(1) + "|" + rs.getString(2));
		}
	}
}
