/*
 * Covers rules of single windows without the running application: one test builds a job window
 * over its own database and saves a labour line, and two call the static CSV helpers of
 * PurchaseImportWindow directly. The job test creates a database in the temporary folder, seeds a
 * department, category, operator and job, and gives the window an AppContext built as a dynamic
 * proxy; the CSV tests need no database.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** Rules of the windows: last sales, serial generation, the CSV imports and a job's lines. */
class WindowsTest {

	/**
	 * Static so one folder serves the class; only the job test uses it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Trabajos > Mantenimiento: a labour line of operator 1 takes the hourly price of the operator's
	 * category, which the operator's lookup brings, and the job's labour total follows the line.
	 */
	@Test
	void aJobsLabourLineTakesItsOperatorsCategoryPrice() throws Exception {
		// Set before the database is created so its files go to the temporary folder.
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		Connection db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement()) {
			s.execute("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE) VALUES ('T','Taller',1,'V')");
			// Category 1 sells an hour at 20, or 30 on holidays, while operator 1 costs 15, so a
			// line price of 20 shows the category's selling price was taken rather than the
			// operator's cost.
			s.execute("INSERT INTO CATEGORIAS (CODIGO,NOMBRE,PVENTA,PVENTAFEST) VALUES (1,'Oficial',20,30)");
			s.execute("INSERT INTO OPERARIOS (CODIGO,TIPO,CATEGORIA,COSTEHORA,COSTEHORAF,ACTIVO,HORAWEB) VALUES (1,'O',1,15,20,TRUE,FALSE)");
			// The job starts with zero totals, so TOTALMOB after the save comes only from the new
			// line.
			s.execute("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,SITUACION,CAMBIO,TOTALMAT,TOTALMOB) VALUES (2026,'T',1,1,'0',1,0,0)");
		}
		UserRights rights = UserRights.load(db, "DBA");
		// Default methods run their own code, methods named getConnection, getDatabase or database
		// return the test connection, methods returning UserRights return the loaded rights, and
		// every other method returns null.
		AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a)
				: m.getName().matches("getConnection|getDatabase|database") ? db : m.getReturnType() == UserRights.class ? rights : null);
		JobWindow window = new JobWindow(context, new ManagementParams(db));
		// addNotify makes the window displayable without showing it.
		window.addNotify();
		window.form.find(2026, "T", 1);
		DocumentWindowsTest.click(window.recordBar, "Nuevo: Mano de obra");
		FieldMap line = window.labor.getFieldMap();
		line.put("OPERARIO", (Object) 1);
		line.put("FECHA", (Object) new XDate(20261214));
		line.put("HORAS", (Object) new BigDecimal("4"));
		// Leaving the operator reads OPERARIOS, and so the category's prices.
		window.labor.formSupport.refresh(window.labor.formSupport.links.get(0));
		DocumentWindowsTest.click(window.recordBar, "Guardar: Mano de obra");
		// No join condition is needed: with one labour line and one job, the cross product has
		// exactly one row; 4 hours at 20 give 80.
		try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT L.PRECIO,T.TOTALMOB FROM TRABAMOB L,TRABAJOS T")) {
			r.next();
			// compareTo ignores scale, so 20 matches 20.00 whatever scale the column keeps.
			assertEquals(0, new BigDecimal("20").compareTo(r.getBigDecimal(1)));
			assertEquals(0, new BigDecimal("80").compareTo(r.getBigDecimal(2)));
		}
		db.close();
	}

	@Test
	void csvFieldsSplitOnSeparatorsOutsideQuotes() {
		// A quoted field keeps its separator, a doubled quote inside quotes gives one quote, and a
		// trailing separator adds an empty last field, giving four fields.
		assertEquals(List.of("1", "a;b", "di\"jo", ""), PurchaseImportWindow.split("1;\"a;b\";\"di\"\"jo\";", ';', '"'));
	}

	@Test
	void csvValuesTakeTheirTypes() {
		SimpleDateFormat dates = new SimpleDateFormat("dd/MM/yyyy");
		// Strict parsing rejects out-of-range day or month values instead of rolling them over.
		dates.setLenient(false);
		// Trimmed digits become an Integer but a leading zero keeps the text, a comma decimal
		// becomes a BigDecimal with its scale, a date with trailing text stays a string, and blank
		// gives null.
		assertEquals(Integer.valueOf(12), PurchaseImportWindow.value(" 12 ", ',', dates));
		assertEquals("0012", PurchaseImportWindow.value("0012", ',', dates));
		assertEquals(new BigDecimal("3.50"), PurchaseImportWindow.value("3,50", ',', dates));
		assertEquals(new XDate(20240305), PurchaseImportWindow.value("05/03/2024", ',', dates));
		assertEquals("05/03/2024x", PurchaseImportWindow.value("05/03/2024x", ',', dates));
		assertNull(PurchaseImportWindow.value("  ", ',', dates));
	}
}
