package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** The joins of the windows: a line form's save, a document window's record bar, a dialog's hook, an order's procedures. */
class DocumentWindowsTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static AppContext context;
	static ManagementParams params;
	static UserRights rights;

	@BeforeAll
	static void open() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		rights = UserRights.load(db, "DBA");
		// The main frame's context, reduced to the connection the windows read.
		context = (AppContext) Proxy.newProxyInstance(DocumentWindowsTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getReturnType() == UserRights.class ? rights : null);
		params = new ManagementParams(db);
	}

	@AfterAll
	static void close() throws Exception
	{
		db.close();
	}

	static void click(Container root, String text)
	{
		// What a value put in a field brings through the event queue comes first, as after a user's typing.
		if (!java.awt.EventQueue.isDispatchThread())
			try
			{
				java.awt.EventQueue.invokeAndWait(() -> { });
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		for (Component c : root.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			{
				((AbstractButton) c).doClick();
				return;
			}
			if (c instanceof Container)
				click((Container) c, text);
		}
	}

	static <T> T first(Container root, Class<T> type)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Container ? first((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static String row(String sql) throws Exception
	{
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
		}
	}

	/** Familias: the family saved with the record bar, then its rate line with the bar's "Guardar: Tarifas". */
	@Test
	void aLineFormSavesFromTheRecordBar() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO TARIFAS (CODIGO,NOMBRE) VALUES (3,'Mayoristas')");
		}
		FamilyWindow window = new FamilyWindow(context, params);
		window.addNotify();
		BaseForm family = window.listPanel, rates = window.getForms().get(1);
		click(window.recordBar, "Nuevo");
		family.getFieldMap().put("CODIGO", (Object) "9");
		family.getFieldMap().put("NOMBRE", (Object) "Tornillería");
		click(window.recordBar, "Guardar");
		rates.getFieldMap().put("TARIFA", (Object) "3");
		rates.getFieldMap().put("DESCUENTO", (Object) new java.math.BigDecimal("5"));
		click(window.recordBar, "Guardar: Tarifas");
		assertEquals("9|3", row("SELECT FAMILIA,TARIFA FROM TARIFASFAM"));
		// A new line starts empty but for the family's key.
		click(window.recordBar, "Nuevo: Tarifas");
		assertTrue(rates.isNewRecord());
		assertEquals("9", rates.getFieldMap().get("FAMILIA"));
		assertEquals(null, rates.getFieldMap().get("TARIFA"));
	}

	/** Compras > Ofertas: the document window shows its record bar (not Aceptar) and Guardar saves the offer. */
	@Test
	void aDocumentWindowSavesWithItsRecordBar() throws Exception
	{
		PurchaseOfferWindow window = new PurchaseOfferWindow(context, params);
		window.showInitialValues();
		assertFalse(window.getToolBar().isVisible());
		BaseForm offer = window.getForms().get(0);
		click(window.recordBar, "Nuevo");
		offer.getFieldMap().put("ANYO", (Object) 2026);
		offer.getFieldMap().put("NUMERO", (Object) 1);
		offer.getFieldMap().put("PROVEEDOR", (Object) 1);
		offer.getFieldMap().put("FECHA", (Object) new lib.util.XDate(20261212));
		click(window.recordBar, "Guardar");
		assertEquals("2026|1", row("SELECT ANYO,NUMERO FROM COMOFERTAS"));
	}

	/**
	 * Ventas > Pedidos: the header and the lines save through the procedures that orders of both
	 * sides share (FRM_PEDIDOS, FRM_PEDIDOS_LIN, told the form's table): the totals, the client's
	 * pending amount moving with the order, and the article's name in the lines' grid.
	 */
	@Test
	void anOrderSavesThroughTheSharedProcedures() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO CLIENTES (CODIGO,TIPO,MONEDA,PDTSERV) VALUES (5,'C',1,0)");
		}
		SalesOrderWindow window = new SalesOrderWindow(context, params);
		window.showInitialValues();
		BaseForm order = window.getForms().get(0), lines = window.getForms().get(1);
		click(window.recordBar, "Nuevo");
		order.getFieldMap().put("SERIE", (Object) "P");
		order.getFieldMap().put("CLIENTE", (Object) 1);
		order.getFieldMap().put("FORMAPAGO", (Object) 1);
		click(window.recordBar, "Guardar");
		lines.getFieldMap().put("ARTICULO", (Object) "1");
		lines.getFieldMap().put("UNIDADES", (Object) new java.math.BigDecimal("2"));
		click(window.recordBar, "Guardar: Líneas");
		click(window.recordBar, "Nuevo: Líneas");
		lines.getFieldMap().put("NOMBRE", (Object) "Portes");
		lines.getFieldMap().put("UNIDADES", (Object) new java.math.BigDecimal("1"));
		lines.getFieldMap().put("PRECIO", (Object) new java.math.BigDecimal("8"));
		click(window.recordBar, "Guardar: Líneas");
		assertEquals("32.00|2", row("SELECT P.TOTPEDIDO,COUNT(*) FROM VENPEDIDOS P,VENPEDLIN L WHERE L.NUMERO=P.NUMERO GROUP BY P.TOTPEDIDO"));
		assertEquals("Artículo", lines.formSupport.grid.model.getValueAt(0, 2));
		// Another client of the same currency takes the pending amount over (PurchaseOrderHeader.changeSubject).
		order.getFieldMap().put("CLIENTE", (Object) 5);
		click(window.recordBar, "Guardar");
		assertEquals("0.00|32.00", row("SELECT A.PDTSERV,B.PDTSERV FROM CLIENTES A,CLIENTES B WHERE A.CODIGO=1 AND B.CODIGO=5"));
		// Ventas > Pedidos > Servicio: both lines into a new delivery note, each line of it numbered and serving its order line.
		try (java.sql.PreparedStatement ps = db.prepareStatement("CALL VENPEDIDOS_SERVIR (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"))
		{
			java.math.BigDecimal z = java.math.BigDecimal.ZERO, two = new java.math.BigDecimal(2), one = java.math.BigDecimal.ONE;
			java.util.List<Object> a = java.util.Arrays.asList(1, "1", null, two, two, 0, new java.math.BigDecimal(12), z, z, z, z, null, false);
			java.util.List<Object> b = java.util.Arrays.asList(2, null, null, one, one, 0, new java.math.BigDecimal(8), z, z, z, z, null, false);
			Object[] args = { order.getFieldMap().get("ANYO"), "P", 1, true, 2026, "V", null, new lib.util.XDate(20261212), 1, null, null, null, null,
				new lib.util.XArray(java.util.List.of(new lib.util.XArray(a), new lib.util.XArray(b))) };
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeQuery();
		}
		assertEquals("32.00|2", row("SELECT A.TOTALBARAN,COUNT(*) FROM VENALBARANES A,VENALBLIN L WHERE L.NUMERO=A.NUMERO GROUP BY A.TOTALBARAN"));
		assertEquals("TRUE|0.00", row("SELECT SERVIDO,TOTPENDIENTE FROM VENPEDIDOS"));
	}

	/** Compras > Ofertas, Copiar líneas: a line of text (no article, so no tariff) is copied with its price. */
	@Test
	void anOfferCopiesItsLinesOfText() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO COMOFERTAS (ANYO,NUMERO,PROVEEDOR,TOTAL,CAMBIO) VALUES (2027,7,1,6,1)");
			s.execute("INSERT INTO COMOFERTAS (ANYO,NUMERO,PROVEEDOR,TOTAL,CAMBIO) VALUES (2027,8,1,0,1)");
			s.execute("INSERT INTO COMOFERLIN (ANYO,NUMERO,LINEA,NOMBRE,UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3) VALUES (2027,7,1,'TRANSPORTE',1,6,0,0,0,0)");
		}
		try (java.sql.PreparedStatement ps = db.prepareStatement("CALL FRM_COMOFERLIN ('COPIAR',?)"))
		{
			ps.setObject(1, new lib.util.XArray(java.util.List.of(2027, 8, 2027, 7)));
			ps.executeUpdate();
		}
		assertEquals("TRANSPORTE|6.0000", row("SELECT NOMBRE,PRECIO FROM COMOFERLIN WHERE NUMERO=8"));
		assertEquals("6.00|8", row("SELECT TOTAL,NUMERO FROM COMOFERTAS WHERE NUMERO=8"));
	}

	/** Compras > Previsión > Asignación: Aceptar runs the dialog's applySupplier, then its afterAccept. */
	@Test
	void aDialogRunsItsJobHook() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO PROVEEDORES (CODIGO,TIPO) VALUES (4,'P')");
			s.execute("INSERT INTO COMPREVISION (CODIGO,ARTICULO) VALUES (2,'1')");
		}
		SupplierForecastWindow window = new SupplierForecastWindow(new SupplierAssignDialog(context, params.getGeneralParams()));
		window.table.reload();
		window.table.selectAll();
		SupplierAssignDialog2 dialog = new SupplierAssignDialog2(window);
		first(dialog.getContentPane(), NumberField.class).setObject(4);
		dialog.confirmDialog();
		assertTrue(dialog.isAccepted());
		assertEquals("2|4", row("SELECT CODIGO,PROVEEDOR FROM COMPREVISION"));
	}
}
