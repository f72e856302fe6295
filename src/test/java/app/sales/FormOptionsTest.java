/*
 * Exercises the form framework without a display against one bd4 database in a temporary folder.
 * It covers BaseForm's permission flags and auto code, FormGrid reading a filtered window and
 * saving an edit, master-detail lists, and the defaults and required fields of the supplier types
 * module. open creates the tables and a proxy AppContext, which returns the shared connection for
 * getConnection, getDatabase and database and null for any other method. All tests share that
 * database, so rows written by one test stay there for the others.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import data.jdbc.Bd4Connection;

/**
 * What a form lets the user do (insert, update, delete, read only, key, auto code), and the
 * editable grid of the cost and price updates (FormGrid on BrowsePanel) reading and saving rows.
 */
class FormOptionsTest
{
	static Connection db;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		// Set before any Swing component is made, so the forms can be built with no display.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("bd4.data", Files.createTempDirectory("formoptions").toString());
		// The connection is made directly from the JDBC URL, with no password.
		db = new Bd4Connection(null, "jdbc:bd4://localhost/formoptions", "DBA", null);
		try (Statement s = db.createStatement())
		{
			s.execute("CREATE TABLE TIPOS (CODIGO INTEGER NOT NULL PRIMARY KEY, NOMBRE CHAR(30))");
			s.execute("CREATE TABLE GRUPOS (CODIGO INTEGER NOT NULL PRIMARY KEY, NOMBRE CHAR(30))");
			s.execute("INSERT INTO GRUPOS VALUES (0,'Pares')");
			s.execute("INSERT INTO GRUPOS VALUES (1,'Impares')");
			s.execute("CREATE TABLE LINEAS (GRUPO INTEGER NOT NULL, K INTEGER NOT NULL, NOMBRE CHAR(20), COSTE DECIMAL(10,2), PRIMARY KEY (GRUPO,K))");
			for (int i = 1; i <= 8; i++)
				s.execute("INSERT INTO LINEAS VALUES (" + i % 2 + "," + i + ",'N" + i + "'," + i + ".5)");
			s.execute("CREATE TABLE PROVEEDOREST (CODIGO INTEGER NOT NULL PRIMARY KEY, NOMBRE CHAR(30), IVA BIT, FORMAPAGO INTEGER,"
				+ " DTOCOM DECIMAL(4,2), DTOESP DECIMAL(4,2), DTOPPAG DECIMAL(4,2), PGASFIN DECIMAL(4,2))");
			s.execute("CREATE TABLE FORMASPAGO (CODIGO INTEGER NOT NULL PRIMARY KEY, NOMBRE CHAR(30))");
		}
		// Any method other than the three named returns null from the proxy.
		context = (AppContext) Proxy.newProxyInstance(FormOptionsTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db : null);
	}

	@AfterAll
	static void close() throws SQLException
	{
		db.close();
	}

	/**
	 * Each call builds a fresh form on TIPOS, with CODIGO as its key.
	 */
	static BaseForm form()
	{
		BaseForm f = new BaseForm(context, "TIPOS", "Tipos");
		f.getFieldMap().bind("CODIGO", new NumberField(4));
		f.getFieldMap().bind("NOMBRE", new TextField(30));
		f.setKeyFields("CODIGO");
		return f;
	}

	@Test
	void refusesWhatItDoesNotAllow() throws Exception
	{
		BaseForm f = form();
		FieldMap m = f.getFieldMap();
		// TIPOS starts empty, so the first auto code is 1.
		f.setAutoCode(true);
		f.newRecord();
		m.put("NOMBRE", (Object) "Uno");
		f.update();
		assertEquals(1, m.get("CODIGO"));

		f.setCanInsert(false);
		f.newRecord();
		m.put("NOMBRE", (Object) "Dos");
		assertThrows(ValidationException.class, f::update);
		f.setInsertAllowed(true);

		assertTrue(f.find(1));
		// Once the code is not editable, changing the key of a found record is refused on update.
		f.setCodeEditable(false);
		m.put("CODIGO", (Object) 5);
		assertThrows(ValidationException.class, f::update);

		assertTrue(f.find(1));
		f.setModifiable(false);
		m.put("NOMBRE", (Object) "Otro");
		assertThrows(ValidationException.class, f::update);
		f.setUpdateAllowed(true);

		f.setDeletable(false);
		assertThrows(ValidationException.class, f::delete);
		f.setDeleteAllowed(true);

		// Read only disables NOMBRE but leaves the key field CODIGO enabled, and delete is
		// refused.
		f.setReadOnly(true);
		assertTrue(f.isReadOnly());
		assertFalse(((Component) m.getField("NOMBRE")).isEnabled());
		assertTrue(((Component) m.getField("CODIGO")).isEnabled());
		assertThrows(ValidationException.class, f::delete);
		f.setReadOnly(false);
		// Once read only is cleared the delete goes through, and find(1) then fails because the
		// row is gone.
		f.delete();
		assertFalse(f.find(1));
	}

	@Test
	void gridReadsItsWindowAndSavesTheEditedCell() throws Exception
	{
		FormGrid g = new FormGrid(4, db, "LINEAS", "GRUPO,K", 1);
		g.addHiddenColumn("GRUPO");
		g.addColumn("K", "K", 4);
		g.addTextColumn("NOMBRE", "Nombre", 20);
		g.addColumn("COSTE", "Coste", 6, false, true);
		g.completeColumns();
		FieldMap key = new FieldMap("GRUPO");
		key.put("GRUPO", (Object) 1);
		// The key filter GRUPO = 1 leaves K 1, 3, 5 and 7, and K<>7 removes one, so three rows
		// remain. The first row's COSTE reads back as 1.5000. BigDecimal.equals compares scale
		// too, so that scale is part of the check.
		g.setKeyFilter(key);
		g.setFilter("K<>7");
		assertTrue(g.loadRows());
		assertEquals(3, g.rowCount);
		assertEquals("1", String.valueOf(g.getCurrentRow().get("K")));
		assertEquals(new BigDecimal("1.5000"), g.getCurrentRow().get("COSTE"));

		// Both COSTE and NOMBRE are edited, yet after saveChanges only COSTE reaches the table and
		// NOMBRE stays N1.
		g.getCurrentRow().put("COSTE", (Object) new BigDecimal("9.25"));
		g.getCurrentRow().put("NOMBRE", (Object) "shown only");
		g.saveChanges();
		try (ResultSet rs = db.createStatement().executeQuery("SELECT COSTE,NOMBRE FROM LINEAS WHERE GRUPO=1 AND K=1"))
		{
			assertTrue(rs.next());
			// compareTo ignores scale, so 9.25 matches however many decimals the column returns.
			assertEquals(0, new BigDecimal("9.25").compareTo(rs.getBigDecimal(1)));
			assertEquals("N1", rs.getString(2).trim());
		}
	}

	@Test
	void aListFollowsTheRecordOfItsMaster() throws Exception
	{
		BaseWindow window = new BaseWindow(context);
		BaseForm groups = new BaseForm(window, "GRUPOS", "Grupos");
		groups.getFieldMap().bind("CODIGO", new NumberField(4));
		groups.getFieldMap().bind("NOMBRE", new TextField(30));
		groups.setKeyFields("CODIGO");
		BaseAccessPanel lines = new BaseAccessPanel(window, "LINEAS", "Líneas");
		lines.getFieldMap().bind("GRUPO", new NumberField(4));
		lines.getFieldMap().bind("K", new NumberField(4));
		lines.setKeyFields("GRUPO,K");
		// Once linked, finding group 1 lists its four lines and puts GRUPO 1 into the lines' field
		// map. Group 0 lists K 2 first. A new master record empties the list.
		lines.setMasterPage(groups);
		lines.getGrid().addNumberColumn("K", "K", 4);

		assertTrue(groups.find(1));
		assertEquals(4, lines.getGrid().getRowCount());
		assertEquals(1, lines.getFieldMap().get("GRUPO"));
		assertTrue(groups.find(0));
		assertEquals(4, lines.getGrid().getRowCount());
		assertEquals(2, lines.getGrid().getRow(0).get("K"));
		groups.newRecord();
		assertEquals(0, lines.getGrid().getRowCount());
	}

	@Test
	void theTablePanelOfALinesFormShowsTheLinesOfItsMaster() throws Exception
	{
		// As ArticleReferencesPanel and DescuentosEditor lay out their lines: columns made, then the table panel placed.
		BaseWindow window = new BaseWindow(context);
		BaseForm groups = new BaseForm(window, "GRUPOS", "Grupos");
		groups.getFieldMap().bind("CODIGO", new NumberField(4));
		groups.setKeyFields("CODIGO");
		BaseAccessPanel lines = new BaseAccessPanel(window, "LINEAS", "Líneas");
		lines.getFieldMap().bind("GRUPO", new NumberField(4));
		lines.getFieldMap().bind("K", new NumberField(4));
		lines.setKeyFields("GRUPO,K");
		// The columns are made before getTablePanel is placed, and the JTable is then found in the
		// panel's component tree.
		lines.setMasterForm(groups);
		lines.createColumns(9).addNumberColumn("K", "K", 4);
		javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout());
		panel.add(lines.getTablePanel(), java.awt.BorderLayout.CENTER);

		assertTrue(groups.find(1));
		javax.swing.JTable table = (javax.swing.JTable) find(panel, javax.swing.JTable.class);
		assertEquals(4, table.getRowCount());
		assertEquals("1", String.valueOf(table.getValueAt(0, 0)));
	}

	/**
	 * Searches depth-first and returns the first component of the type, or null when there is
	 * none.
	 */
	static Component find(Component c, Class<?> type)
	{
		if (type.isInstance(c))
			return c;
		if (c instanceof java.awt.Container)
			for (Component k : ((java.awt.Container) c).getComponents())
				if (find(k, type) != null)
					return find(k, type);
		return null;
	}

	@Test
	void aValueIsTheFieldsDefaultAndANameMakesItRequired() throws Exception
	{
		// SupplierTypeForm: a(nombreField, "Nombre") names a required field; a(formaPagoField, 1), a(dtoComField, ZERO) are defaults.
		BaseForm f = new SupplierTypesModule(context).getForms().get(0);
		// The module's first form is the supplier type form.
		FieldMap m = f.getFieldMap();
		// newRecord fills the defaults, FORMAPAGO 1 and DTOCOM 0.
		f.newRecord();
		assertEquals(1, m.get("FORMAPAGO"));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.get("DTOCOM")));
		m.put("CODIGO", (Object) 2);
		// With NOMBRE empty, the update is refused with a message that names the field.
		ValidationException e = assertThrows(ValidationException.class, f::update);
		assertEquals("Falta Nombre.", e.getMessage());
		m.put("NOMBRE", (Object) "Nacionales");
		// The insert stores the defaults as well: the query below reads FORMAPAGO 1 and DTOPPAG 0.
		f.update();
		try (ResultSet rs = db.createStatement().executeQuery("SELECT NOMBRE,FORMAPAGO,DTOPPAG FROM PROVEEDOREST WHERE CODIGO=2"))
		{
			assertTrue(rs.next());
			assertEquals("Nacionales", rs.getString(1).trim());
			assertEquals(1, rs.getInt(2));
			assertEquals(0, BigDecimal.ZERO.compareTo(rs.getBigDecimal(3)));
		}
	}
}
