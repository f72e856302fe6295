package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLQuery;
import lib.util.XArray;

/** Keys to articles and to the client types, and the INDEX seeks of the stock by supplier, on a new database (issue 27). */
class DatabaseRulesTest
{
	@TempDir
	static Path dir;
	static Connection con;

	@BeforeAll
	static void database() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = con.createStatement())
		{
			for (String code : new String[] { "A1", "B1" })
				s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,FAMILIA,UNICAJA,COSTEBRUTO,COSTEFIJO,ESCALAC,ESCALAV,PSTOCKN)"
					+ " VALUES ('" + code + "','Articulo','1',0,2,0,2,2,FALSE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A1',1,100,0)");
			// Purchase lines as the program writes them: no serial, and the older one without its cost yet
			s.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,COSTEMC)"
				+ " VALUES (201,DATE '2026-02-10','C-1',1,'A1',50,0,0.95)");
			s.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS)"
				+ " VALUES (202,DATE '2026-01-10','D-1',1,'A1',30,0)");
		}
		con.commit();
	}

	static Object value(String sql) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	@Test
	void anArticleInUseIsRefusedOnDeleteAndKeptByThePurge() throws Exception
	{
		BaseForm articles = new BaseForm(null, "ARTICULOS", "ARTICULOS");
		articles.formSupport.connection = () -> con;
		articles.getFieldMap().add("CODIGO");
		articles.getFieldMap().add("NOMBRE");
		articles.setKeyFields("CODIGO");
		articles.find("A1");
		assertThrows(SQLException.class, articles::deleteRecord);
		con.rollback();
		assertNotNull(value("SELECT CODIGO FROM ARTICULOS WHERE CODIGO='A1'"));

		// Almacén > Depuración, articles only: the unused article goes, the one with stock and lines stays
		try (PreparedStatement ps = con.prepareStatement("CALL DEPURAR_ALMACEN (?,?,?,?,?,?)"))
		{
			Object[] args = { 2025, false, false, false, false, true };
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.execute();
		}
		assertNotNull(value("SELECT CODIGO FROM ARTICULOS WHERE CODIGO='A1'"));
		assertNull(value("SELECT CODIGO FROM ARTICULOS WHERE CODIGO='B1'"));
	}

	/** Personal > Posibles clientes > Mantenimiento, tab Clasificación: a type that TIPOSCLI lacks is refused, as a client's is; one it has is saved. */
	@Test
	void aProspectsTypeMissingFromTheClientTypesIsRefused() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('1','ZONA NORTE')");
			s.executeUpdate("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF) VALUES (1,1,'PROSPECTO UNO SL')");
		}
		BaseForm types = new BaseForm(null, "OPERCLITIPOS", "OPERCLITIPOS");
		types.formSupport.connection = () -> con;
		types.getFieldMap().add("CLIENTE");
		types.getFieldMap().add("TIPO");
		types.setKeyFields("CLIENTE,TIPO");
		types.getFieldMap().put("CLIENTE", 1);
		types.getFieldMap().put("TIPO", "9");
		assertThrows(SQLException.class, types::update);
		con.rollback();
		assertNull(value("SELECT TIPO FROM OPERCLITIPOS WHERE CLIENTE=1"));
		types.getFieldMap().put("TIPO", "1");
		types.update();
		assertEquals("1", String.valueOf(value("SELECT TIPO FROM OPERCLITIPOS WHERE CLIENTE=1")).trim());
	}

	/** Personal > Posibles clientes > Mantenimiento, Borrar: the prospect deleted takes his Clasificación and Seguimiento rows. */
	@Test
	void aDeletedProspectTakesHisTypesAndFollowUp() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('2','ZONA SUR')");
			s.executeUpdate("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF) VALUES (5,1,'PROSPECTO CINCO SL')");
			s.executeUpdate("INSERT INTO OPERCLITIPOS (CLIENTE,TIPO) VALUES (5,'2')");
			s.executeUpdate("INSERT INTO OPERCLISEG (CLIENTE,LINEA,OPERARIO,OBSERV) VALUES (5,1,1,'Visita a P5')");
		}
		con.commit();
		OperatorClientsWindow window = new OperatorClientsWindow(RecordSaveTest.context(con), new ManagementParams(con).getEnvironment());
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.editor.find(5));
			window.editor.delete();
		});
		assertNull(value("SELECT CODIGO FROM OPERCLIENTES WHERE CODIGO=5"));
		assertNull(value("SELECT TIPO FROM OPERCLITIPOS WHERE CLIENTE=5"));
		assertNull(value("SELECT LINEA FROM OPERCLISEG WHERE CLIENTE=5"));
	}

	/** A prospect made a client (OPERCLIENTES_MENU) gives the client copies of his rows, and leaves none of his own. */
	@Test
	void aProspectMadeAClientCopiesHisRowsAndLeavesNone() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO TIPOSCLI (CODIGO,NOMBRE) VALUES ('3','ZONA ESTE')");
			s.executeUpdate("INSERT INTO OPERCLIENTES (CODIGO,OPERARIO,NOMBREF) VALUES (6,1,'PROSPECTO SEIS SL')");
			s.executeUpdate("INSERT INTO OPERCLITIPOS (CLIENTE,TIPO) VALUES (6,'3')");
			s.executeUpdate("INSERT INTO OPERCLISEG (CLIENTE,LINEA,OPERARIO,OBSERV) VALUES (6,1,1,'Visita a P6')");
		}
		con.commit();
		Object client;
		try (PreparedStatement ps = con.prepareStatement("CALL OPERCLIENTES_MENU (?" + ",?".repeat(18) + ")"))
		{
			// The prospect, then the client's data: ClientInsert writes its eleventh value as the client's CODPAIS.
			Object[] args = { 6, "PROSPECTO SEIS SL", null, null, null, null, null, null, null, null, "ES", null, null, null, null,
				null, null, null, null };
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			client = rs.getObject("CLIENTE");
		}
		assertEquals("3", String.valueOf(value("SELECT TIPO FROM CLITIPOS WHERE CLIENTE=" + client)).trim());
		assertEquals("Visita a P6", value("SELECT OBSERV FROM CONTACTOSEG WHERE CONTIP='C' AND CONCOD=" + client));
		assertNull(value("SELECT TIPO FROM OPERCLITIPOS WHERE CLIENTE=6"));
		assertNull(value("SELECT LINEA FROM OPERCLISEG WHERE CLIENTE=6"));
	}

	/** TPV > Configuración > Config. TPV táctil, Borrar: Familias: the family deleted takes its articles. */
	@Test
	void aDeletedTouchFamilyTakesItsArticles() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PVTACTIL (CODIGO,ARTANCHURA,ARTALTURA,NOMBRE) VALUES (1,90,60,'BARRA')");
			s.executeUpdate("INSERT INTO PVFAMILIAS (TACTIL,FAMILIA,NOMBRE) VALUES (1,'1','ROPA')");
			s.executeUpdate("INSERT INTO PVFAMILIAS (TACTIL,FAMILIA,NOMBRE) VALUES (1,'2','COMPLEMENTOS')");
			s.executeUpdate("INSERT INTO PVARTICULOS (TACTIL,FAMILIA,ARTICULO,LINEA) VALUES (1,'1','A1',1)");
			s.executeUpdate("INSERT INTO PVARTICULOS (TACTIL,FAMILIA,ARTICULO,LINEA) VALUES (1,'2','A1',1)");
		}
		con.commit();
		TouchPosConfigForm window = new TouchPosConfigForm(RecordSaveTest.context(con));
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.terminalPanel.find(1) && window.familiesPanel.find(1, "2"));
			window.familiesPanel.delete();
		});
		assertNull(value("SELECT FAMILIA FROM PVARTICULOS WHERE TACTIL=1 AND FAMILIA='2'"));
		assertEquals("1", String.valueOf(value("SELECT FAMILIA FROM PVARTICULOS WHERE TACTIL=1")).trim());
	}

	/** Personal > Proveedores > Inventario: the units in stock go to the latest purchases, sought with a NULL serial. */
	static Map<Integer, String> inventory(Integer supplier) throws SQLException
	{
		SQLQuery build = new SQLQuery(con, "CALL INF_PRO_INVENTARIO (?)");
		build.set(1, XArray.valueOf(supplier, null, null, null, false, null));
		build.run();
		SQLQuery rows = new SQLQuery(con, "CALL INF_PRO_INVENTARIO (?)");
		rows.set(1, XArray.valueOf(false));
		rows.run();
		Map<Integer, String> units = new TreeMap<>();
		for (; rows.hasNext(); rows.next())
			units.put(rows.getInteger("PROVEEDOR"), rows.getBigDecimal("UNIDADES").stripTrailingZeros().toPlainString()
				+ " " + rows.getBigDecimal("IMPORTE").stripTrailingZeros().toPlainString());
		return units;
	}

	@Test
	void aNullSeekValueFindsThePurchaseLines() throws Exception
	{
		assertEquals(Map.of(0, "20 40", 201, "50 47.5", 202, "30 60"), inventory(null));
		assertEquals(Map.of(202, "30 60"), inventory(202));
	}
}
