package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import data.jdbc.Bd4Connection;
import lib.util.MutableValueHolder;
import lib.util.XArray;
import lib.util.XMap;

/**
 * The record-editing framework: a form over a simple table end to end through the BD4
 * stand-in, then the rules of FieldMap and the SQL that the forms build.
 */
class FormsTest
{
	static Connection db;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		System.setProperty("bd4.data", Files.createTempDirectory("formstest").toString());
		db = new Bd4Connection(null, "jdbc:bd4://localhost/formstest", "DBA", null);
		try (Statement s = db.createStatement())
		{
			s.execute("CREATE TABLE AJUSTIPOS (CODIGO INTEGER NOT NULL PRIMARY KEY, NOMBRE CHAR(30))");
		}
		// The main frame's context, reduced to the connection the forms read.
		context = (AppContext) Proxy.newProxyInstance(FormsTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db : null);
	}

	@AfterAll
	static void close() throws SQLException
	{
		db.close();
	}

	static String text(Object field)
	{
		return ((TextField) field).getText();
	}

	/** The adjustment types module: new, save, find by key and by name, change, delete. */
	@Test
	void adjustmentTypesEndToEnd() throws Exception
	{
		AdjustmentTypeList window = new AdjustmentTypeList(context);
		BaseForm form = window.getForms().get(0);
		FieldMap f = form.getFieldMap();

		form.newRecord();
		f.put("CODIGO", (Object) 7);
		f.put("NOMBRE", (Object) "Rotura");
		form.update();
		form.newRecord();
		f.put("CODIGO", (Object) 3);
		f.put("NOMBRE", (Object) "Caducado");
		form.update();

		// By key.
		form.newRecord();
		assertTrue(form.find(7));
		assertEquals("Rotura", f.getString("NOMBRE"));
		// By the second order (NOMBRE): the first name at or after "D".
		assertTrue(form.findBy(1, "D"));
		assertEquals(7, f.getInt("CODIGO"));
		// Through each order.
		form.orderIndex = 0;
		assertTrue(form.first());
		assertEquals(3, f.getInt("CODIGO"));
		assertTrue(form.next());
		assertEquals(7, f.getInt("CODIGO"));
		assertFalse(form.next());

		// Change.
		f.put("NOMBRE", (Object) "Rotura en almacén");
		form.update();
		form.newRecord();
		assertTrue(form.find(7));
		assertEquals("Rotura en almacén", f.getString("NOMBRE"));

		// A required column left empty is refused and nothing is written.
		form.newRecord();
		f.put("CODIGO", (Object) 9);
		ValidationException e = assertThrows(ValidationException.class, form::update);
		assertTrue(e.getMessage().contains("Nombre"));
		assertFalse(form.find(9));

		// Delete.
		assertTrue(form.find(3));
		form.delete();
		assertTrue(form.isNewRecord());
		assertFalse(form.find(3));
	}

	/** The editor's own rules: type 1 may be saved unchanged, never changed or deleted. */
	@Test
	void typeOneIsProtected() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES (1,'General')");
		}
		BaseForm form = new AdjustmentTypeList(context).getForms().get(0);
		FieldMap f = form.getFieldMap();
		assertTrue(form.find(1));
		form.update(); // unchanged: allowed
		f.put("NOMBRE", (Object) "Otro");
		assertThrows(SQLException.class, form::update);
		assertThrows(SQLException.class, form::delete);
		form.newRecord();
		assertTrue(form.find(1));
		assertEquals("General", f.getString("NOMBRE"));
	}

	/** A code field (or a linked map) fills its name from the table; an unknown or empty code clears it. */
	@Test
	void lookupFillsTheName() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO AJUSTIPOS (CODIGO,NOMBRE) VALUES (40,'Inventario')");
		}
		BaseForm form = new AdjustmentTypeList(context).getForms().get(0);
		MutableValueHolder code = new MutableValueHolder(40), name = new MutableValueHolder();
		form.addLookup(code, name, "AJUSTIPOS", "Tipo");
		form.formSupport.refreshAll();
		assertEquals("Inventario", name.getObject());
		code.setObject(41);
		form.formSupport.refreshAll();
		assertNull(name.getObject());
		name.setObject("x");
		code.setObject("");
		form.formSupport.refreshAll();
		assertNull(name.getObject());
		// A linked map reads its row by its own key field, not the form's, and leaves that key alone.
		form.getFieldMap().put("CODIGO", (Object) 99);
		MutableValueHolder type = new MutableValueHolder(40), typeName = new MutableValueHolder();
		form.addLookup("CODIGO", new FieldMap(type, typeName), "AJUSTIPOS", "Tipo");
		form.formSupport.refreshAll();
		assertEquals("Inventario", typeName.getObject());
		type.setObject(41);
		form.formSupport.refreshAll();
		assertNull(typeName.getObject());
		assertEquals(41, type.getObject());
		assertEquals(99, form.getFieldMap().get("CODIGO"));
	}

	@Test
	void fieldMapBindsHoldersAndConvertsValues()
	{
		MutableValueHolder code = new MutableValueHolder();
		FieldMap m = new FieldMap();
		m.bind("CODIGO", code);
		m.put("CODIGO", (Object) "12");
		assertEquals("12", code.getObject());        // writing goes to the bound holder
		assertEquals(12, m.getInt("CODIGO"));
		m.put("IMPORTE", (Object) 5);                 // undeclared names are declared
		assertEquals(new BigDecimal("5"), m.getDecimal("IMPORTE"));
		assertEquals(0, m.getInt("NADA"));
		assertNull(m.getString("NADA"));
		m.put("ACTIVO", (Object) "S");
		assertTrue(m.getBoolean("ACTIVO"));
		m.put("TEXTO", (Object) "  ");
		assertTrue(m.isEmpty("TEXTO"));
		assertFalse(m.isNull("TEXTO"));
		assertEquals(List.of("CODIGO", "IMPORTE", "ACTIVO", "TEXTO"), m.getFieldList());
		// Positions count from 1; 0 means the name is missing.
		assertEquals(2, m.indexOf("IMPORTE"));
		assertEquals(0, m.indexOf("NADA"));
		assertEquals("IMPORTE", m.getNameAt(2));
		assertEquals("12", m.getValueAt(1));
	}

	@Test
	void fieldMapCopiesAndCompares()
	{
		FieldMap a = new FieldMap("CODIGO", "PRECIO");
		a.addKey("CODIGO");
		a.put("CODIGO", (Object) 1);
		a.put("PRECIO", (Object) new BigDecimal("2.50"));
		FieldMap b = new FieldMap(a);                 // a snapshot: own holders
		a.put("PRECIO", (Object) new BigDecimal("2.5"));
		assertTrue(a.equals(b));                      // decimals compare by value
		a.put("PRECIO", (Object) new BigDecimal("3"));
		assertFalse(a.equals(b));
		assertEquals(List.of("PRECIO"), a.changedFields(b));
		FieldMap c = b.cloneStructure();
		assertEquals(List.of("CODIGO"), List.of(c.getKeys()));
		assertNull(c.get("CODIGO"));
		c.copyFrom(a);
		assertEquals(new BigDecimal("3"), c.getDecimal("PRECIO"));
		// An empty string and null count as the same value.
		FieldMap x = new FieldMap("T"), y = new FieldMap("T");
		x.put("T", (Object) "");
		assertTrue(x.isUnchanged(y, "T"));
	}

	@Test
	void formSqlTakesValuesAsParameters()
	{
		BaseForm f = new BaseForm(null, "ARTICULOS", "Artículos");
		f.getFieldMap().add("CODIGO").add("FAMILIA").add("NOMBRE");
		f.setKeyFields("CODIGO");
		f.addOrder("FAMILIA,NOMBRE");
		assertEquals("SELECT CODIGO,FAMILIA,NOMBRE FROM ARTICULOS WHERE CODIGO=?", f.findSql());
		assertEquals("INSERT INTO ARTICULOS (CODIGO,FAMILIA,NOMBRE) VALUES (?,?,?)", f.insertSql());
		assertEquals("UPDATE ARTICULOS SET CODIGO=?,FAMILIA=?,NOMBRE=? WHERE CODIGO=?", f.updateSql());
		assertEquals("DELETE FROM ARTICULOS WHERE CODIGO=?", f.deleteSql());
		// The key follows the order's columns, so each row has one place in it.
		assertEquals(List.of("FAMILIA", "NOMBRE", "CODIGO"), f.orderColumns(0));
		assertEquals("SELECT CODIGO,FAMILIA,NOMBRE FROM ARTICULOS WHERE ((FAMILIA<? OR FAMILIA IS NULL)) OR (FAMILIA=? AND (NOMBRE<? OR NOMBRE IS NULL))"
			+ " ORDER BY FAMILIA DESC,NOMBRE DESC", f.seekSql(List.of("FAMILIA", "NOMBRE"), false, false, new Object[] { "A", "B" }));
		assertEquals(List.of("A", "A", "B"), List.of(BaseForm.seekParams(List.of("F", "N"), new Object[] { "A", "B" })));
	}

	@Test
	void gridQueryJoinsFiltersAndFollowsItsMaster()
	{
		ColumnSet g = new ColumnSet(9, null, "ARTICULOS", "CODIGO", 0, false);
		g.addTextColumn("NOMBRE", "Nombre", 30);
		g.addJoin("FAMILIA", "CODIGO", "FAMILIAS F");
		g.addSelect("F.NOMBRE");
		g.addWhere("NOT OCULTO");
		FieldMap start = new FieldMap("CODIGO");
		start.put("CODIGO", (Object) "B");
		g.setStartKey(start);
		List<Object> params = new java.util.ArrayList<>();
		assertEquals("SELECT ARTICULOS.NOMBRE,ARTICULOS.CODIGO,F.NOMBRE FROM ARTICULOS"
			+ " LEFT JOIN FAMILIAS F ON F.CODIGO=ARTICULOS.FAMILIA WHERE NOT OCULTO AND ARTICULOS.CODIGO>=?"
			+ " ORDER BY ARTICULOS.CODIGO", g.query(params));
		assertEquals(List.of("B"), params);
	}

	/** The point of sale's line being typed (newRow) is not a line of the grid until it is applied. */
	@Test
	void gridRowToFillIsNotShownUntilApplied()
	{
		ColumnSet g = new ColumnSet(9, null, "TICKETSLIN", "TICKET,LINEA", 1, false);
		g.addComputedNumeric("Total", 8, 2, r -> r.getBigDecimal("UNIDADES").multiply(r.getBigDecimal("PRECIOFIN")));
		g.newRow();
		assertFalse(g.hasLines());
		assertEquals(0, g.grid.getRowCount());
	}

	/** A detail table (a party's CONTACTOS) is written with the record: inserted, then updated. */
	@Test
	void detailTableIsWrittenWithTheRecord() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("CREATE TABLE REPRES (TIPO CHAR(1), CODIGO INTEGER NOT NULL PRIMARY KEY)");
			s.execute("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40), PRIMARY KEY (TIPO,CODIGO))");
		}
		BaseForm form = new BaseForm(context, "REPRES", "Representantes");
		MutableValueHolder code = new MutableValueHolder(), name = new MutableValueHolder();
		form.getFieldMap().put("CODIGO", code).put("TIPO", new lib.util.ConstantValueHolder("R"));
		form.setKeyFields("CODIGO");
		FieldMap contact = new FieldMap().put("TIPO", new lib.util.ConstantValueHolder("R")).put("CODIGO", code).put("NOMBREF", name);
		form.addDetailTable("TIPO,CODIGO", contact, "CONTACTOS");
		form.newRecord();
		code.setObject(5);
		name.setObject("ANA");
		form.update();
		name.setObject("EVA");
		form.update();
		try (Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT TIPO,CODIGO,NOMBREF FROM CONTACTOS"))
		{
			assertTrue(rs.next());
			assertEquals("R5EVA", rs.getString(1) + rs.getInt(2) + rs.getString(3));
			assertFalse(rs.next());
		}
	}

	/**
	 * A detail row refused (a client's CONTACTOS without CODPAIS) leaves the record written: the
	 * next save updates it, not a second insert refused by its key, and writes the detail.
	 */
	@Test
	void saveAfterARefusedDetailUpdatesTheRecord() throws Exception
	{
		try (Statement s = db.createStatement())
		{
			s.execute("CREATE TABLE PROVEED (CODIGO INTEGER NOT NULL PRIMARY KEY)");
			s.execute("CREATE TABLE CONTACTOSP (CODIGO INTEGER NOT NULL PRIMARY KEY, CODPAIS CHAR(2) NOT NULL)");
		}
		BaseForm form = new BaseForm(context, "PROVEED", "Proveedores");
		MutableValueHolder code = new MutableValueHolder(), country = new MutableValueHolder();
		form.getFieldMap().put("CODIGO", code);
		form.setKeyFields("CODIGO");
		form.addDetailTable("CODIGO", new FieldMap().put("CODIGO", code).put("CODPAIS", country), "CONTACTOSP");
		form.newRecord();
		code.setObject(8);
		assertThrows(SQLException.class, form::update);
		country.setObject("ES");
		form.update();
		try (Statement s = db.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT P.CODIGO,CODPAIS FROM PROVEED P,CONTACTOSP C WHERE P.CODIGO=C.CODIGO"))
		{
			assertTrue(rs.next());
			assertEquals("8ES", rs.getInt(1) + rs.getString(2));
			assertFalse(rs.next());
		}
	}

	/** The table handler run by CALL FRM_table: insert, update over the row read, delete. */
	@Test
	void recordFormWritesThroughItsKey() throws Exception
	{
		RecordForm h = new RecordForm()
		{
			@Override
			public void defineKeys()
			{
				setTable("AJUSTIPOS", "CODIGO");
			}
		};
		h.setConnection(new Bd4Connection((Bd4Connection) db, "DBA", "DBA", ""));
		XMap rec = new XMap();
		rec.put("CODIGO", 20);
		rec.put("NOMBRE", "Merma");
		h.handleAction(XArray.valueOf("INSERT", rec));
		XMap change = new XMap();
		change.put("CODIGO", 20);
		change.put("NOMBRE", "Merma natural");
		h.handleAction(XArray.valueOf("UPDATE", change));
		assertTrue(h.seek(20));
		assertEquals("Merma natural", h.currentRow().getString("NOMBRE"));
		h.handleAction(XArray.valueOf("DELETE", change));
		assertFalse(h.seek(20));
		assertThrows(SQLException.class, () -> h.handleAction(XArray.valueOf("DELETE", change)));
	}
}
