package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Compras > Albaranes: the cost prices of a supplier without financial costs (issue 88, item 5). */
class CostAndAnnulTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static ManagementParams params;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		params = new ManagementParams(db);
		UserRights rights = UserRights.load(db, "DBA");
		// The main frame's context: its connection, a background task's own, and the cost dialog that its process map gives.
		context = (AppContext) Proxy.newProxyInstance(CostAndAnnulTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getName().equals("openConnection") ? ConnectionBase.openConnection("localhost/gest_2026_1", "DBA")
				: m.getReturnType() == UserRights.class ? rights
				: m.getName().equals("getComponent") && a != null ? new CostPriceUpdateDialog((AppContext) p, params) : null);
		sql("INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN) VALUES ('M1','Martillo',10,1,'1',0,0,0,6,0,FALSE)",
			"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('M1',1,100,0)");
	}

	@AfterAll
	static void close() throws Exception
	{
		if (db != null)
			db.close();
	}

	static void sql(String... statements) throws Exception
	{
		try (Statement s = db.createStatement())
		{
			for (String q : statements)
				s.executeUpdate(q);
		}
		db.commit();
	}

	static String rows(String query) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(query))
		{
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
		}
		return b.toString();
	}

	/** Clicks the record bar's button on a thread of its own (what it opens may be modal). */
	static Thread press(BaseWindow window, String button)
	{
		Thread t = new Thread(() -> DocumentWindowsTest.click(window.recordBar, button));
		t.start();
		return t;
	}

	/** Chooses an entry of a menu (its buttons' texts end in blanks). */
	static void choose(Dialog menu, String entry)
	{
		TariffsAndDocumentsTest.first(menu, AbstractButton.class, b -> entry.equals(b.getText().trim())).doClick();
	}

	/**
	 * Compras > Albaranes > Mantenimiento > Menú > Actualizar los precios de coste for a supplier saved without Gastos
	 * financieros (PGASFIN empty): the dialog offers 0,00 and refuses an empty Otros gastos with its own message; given
	 * one, the note's line cost and the article's cost are updated, as for a supplier at 0.
	 */
	@Test
	void aSupplierWithoutFinancialCostsUpdatesTheCostPrices() throws Exception
	{
		sql("INSERT INTO PROVEEDORES (CODIGO,TIPO,IVA,MONEDA,FORMAPAGO,TIPOG,DTOCOM,DTOESP,DTOPPAG,PGASFIN) VALUES (1,'P',TRUE,1,1,1,0,0,0,NULL)",
			"INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES) VALUES (1,CURRENT_DATE,'A-1',1,32,1,0,0,0,0,0)",
			"INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,PRECIO,DESCUENTO,NETO,TIPOIVA,ALMACEN) VALUES (1,CURRENT_DATE,'A-1',1,'M1',4,0,8,0,FALSE,1,1)");
		PurchaseDeliveryNotesWindow window = new PurchaseDeliveryNotesWindow(context, params);
		window.showInitialValues();
		DocumentWindowsTest.click(window.recordBar, "Último");
		Thread menu = press(window, "Menú");
		DialogHookJoinsTest.when("Menú", d -> choose(d, "Actualizar los precios de coste"));
		String[] offered = new String[1];
		DialogHookJoinsTest.when("Actualizar precios de coste", d -> {
			PriceUpdateForm2 form = (PriceUpdateForm2) d;
			offered[0] = form.financialCostsField.getText();
			form.otherCostsField.setText("");
			DialogHookJoinsTest.later(() -> DocumentWindowsTest.click(d, "Aceptar"));
		});
		String[] refused = new String[1];
		DialogHookJoinsTest.when("Error", d -> {
			refused[0] = (String) DialogHookJoinsTest.first(d, JOptionPane.class).getMessage();
			d.dispose();
		});
		DialogHookJoinsTest.when("Actualizar precios de coste", d -> {
			((PriceUpdateForm2) d).otherCostsField.setText("0");
			DocumentWindowsTest.click(d, "Aceptar");
		});
		menu.join(10000);
		for (int i = 0; i < 100 && rows("SELECT COSTEMC FROM COMALBLIN").startsWith("null"); i++)
			Thread.sleep(100);
		assertEquals("0,00|Falta un importe.", offered[0] + "|" + refused[0]);
		assertEquals("8.0000;8.0000;", rows("SELECT COSTEMC FROM COMALBLIN") + rows("SELECT COSTEBRUTO FROM ARTICULOS WHERE CODIGO='M1'"));
		window.dispose();
	}
}
