package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** A label's date printed by the pattern typed in its format; a raw-material line saved by hand; an order's lines loaded by the service's Aceptar. */
class LabelsLinesServiceTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static AppContext context;
	static ManagementParams params;

	@BeforeAll
	static void open() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(db, "DBA");
		context = (AppContext) Proxy.newProxyInstance(LabelsLinesServiceTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db : m.getReturnType() == UserRights.class ? rights : null);
		params = new ManagementParams(db);
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,TIPOIVA) VALUES ('A200','Tuerca',1)");
		}
		db.commit();
	}

	/** Almacén > Artículos > Formatos de etiquetas: "dd/MM/yy" typed is kept, and the label prints 20-12-2026 as 20/12/26 (not DD/MM/YY, 354/12/26). */
	@Test
	void aLabelPrintsItsExpiryByThePatternTyped() throws Exception
	{
		LabelFormatFrame window = new LabelFormatFrame(context);
		BaseForm format = window.getForms().get(0);
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		format.getFieldMap().put("CODIGO", (Object) 5);
		format.getFieldMap().put("NOMBRE", (Object) "CADUCIDAD LOTES");
		TextField pattern = (TextField) format.getFieldMap().getField("FFECHACAD");
		pattern.selectAll();
		pattern.replaceSelection("dd/MM/yy");
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		FieldMap print = new FieldMap();
		print.put("FORMATO", (Object) 5);
		print.put("INICIO", (Object) 1);
		LabelPageLayout layout = (LabelPageLayout) new LabelReport(context, params.getGeneralParams()).createLayout(print);
		assertEquals("20/12/26", layout.dateFormat.format(new XDate(20261220)));
	}

	/** Almacén > Fabricación > Mantenimiento, tab Materias primas: a line typed there is saved with the record bar's 'Guardar: Materias primas'. */
	@Test
	void aRawMaterialLineIsSavedByHand() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL,AUTOMATICA) VALUES ('A','Serie A',1,1,FALSE)");
		}
		db.commit();
		ManufacturingWindow window = new ManufacturingWindow(context, params);
		// As the desktop shows it: the record bar gets the line forms' buttons.
		window.addNotify();
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		window.headerPanel.series.setObject("A");
		window.headerPanel.warehouseFinished.setObject(1);
		window.headerPanel.warehouseRaw.setObject(1);
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		window.footerPanel.article.setObject("A200");
		window.footerPanel.units.setObject(new BigDecimal(6));
		window.footerPanel.studyUnits.setObject(new BigDecimal(7));
		DocumentWindowsTest.click(window.recordBar, "Guardar: Materias primas");
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT ARTICULO,UNIDADES,UNIESTUDIO FROM FABRICSAL"))
		{
			rs.next();
			assertEquals("A200|6.00|7.00", rs.getString(1).trim() + "|" + rs.getString(2) + "|" + rs.getString(3));
		}
	}

	/** Ventas > Pedidos > Servicio: with the header typed and the focus out of it (a Tab from Almacén into the empty grid), Aceptar loads the order's pending lines. */
	@Test
	void theServicesAceptarLoadsTheOrdersLines() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,CLIENTE,CAMBIO) VALUES (2026,'P',1,FALSE,1,1)");
			s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,PRECIO,DESCUENTO,ARTICULO,NOMBRE) VALUES (2026,'P',1,1,FALSE,4,10,0,'A200','Tuerca')");
			s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,PRECIO,DESCUENTO,ARTICULO,NOMBRE) VALUES (2026,'P',1,2,FALSE,5,6.5,0,'A200','Tuerca')");
		}
		db.commit();
		ServeOrderFrame service = new OrderServiceFrame(context, params).linesPanel;
		service.showInitialValues();
		service.year.setObject(2026);
		service.series.setObject("P");
		service.number.setObject(1);
		service.acceptPressed();
		assertEquals(2, DocumentWindowsTest.first(service, JTable.class).getRowCount());
	}
}
