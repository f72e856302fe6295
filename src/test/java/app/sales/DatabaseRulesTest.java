package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLQuery;
import lib.util.XArray;
import lib.util.XDate;

/** Keys to articles and to the client types, and the INDEX seeks of the stock by supplier, on a new database. */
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

	/** Clientes > Beneficios: a job's materials count as sales at their price less the line discount. */
	@Test
	void aJobsMaterialsCountAtTheirDiscountedPriceInTheClientsProfit() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C',301,'Obras Sur')");
			s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO) VALUES (301,'C')");
			s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,SITUACION,CAMBIO,DTOCOM,DTOESP,DTOPPAG) VALUES (2026,'T',1,301,'2',1,0,0,0)");
			s.executeUpdate("INSERT INTO TRABAMAT (ANYO,DEPARTAMENTO,NUMERO,LINEA,FECHA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,ALMACEN,PCOSTE,CLIENTE)"
				+ " VALUES (2026,'T',1,1,DATE '2026-03-02','A1',2,10,25,1,2,301)");
		}
		// As ClientProfitReport sends them: dates, client 301, works only, then the empty filters.
		XArray first = new XArray(java.util.Arrays.asList(null, null, null, null, 301, null, null, null, null, null, null, null, "C", "C",
			false, false, false, false, false, true, false, null, false, null, false, null, false, null, false, null));
		try (PreparedStatement ps = con.prepareStatement("CALL INF_BENEFICIOS_CLIENTES (?)"))
		{
			ps.setObject(1, first);
			ps.execute();
			ps.setObject(1, new XArray(java.util.Arrays.asList(null, "C", "C")));
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			// 2 units at 10 less 25 %.
			assertEquals("15.00", rs.getBigDecimal("VENTA").toString());
		}
	}

	/** Almacén > Almacenes > Comprobación: an article left out with only box differences lends them to no article listed after it. */
	@Test
	void theWarehouseCheckGivesNoArticleTheBoxesOfOneLeftOut() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,UNICAJA,COSTEBRUTO,COSTEFIJO,ESCALAC,ESCALAV,PSTOCKN)"
				+ " VALUES ('K1','Cajas',0,2,0,2,2,FALSE),('K2','Unidades',12,2,0,2,2,FALSE)");
			s.executeUpdate("INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('K1',1,0,0),('K2',1,0,0)");
			// K1: 3 boxes bought and no units; K2: 5 units bought, its boxes not counted (UNICAJA 12).
			s.executeUpdate("INSERT INTO COMALBLIN (PROVEEDOR,FECHA,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS,ALMACEN)"
				+ " VALUES (201,DATE '2026-03-01','K-1',1,'K1',0,3,1),(201,DATE '2026-03-01','K-2',1,'K2',5,0,1)");
		}
		try (PreparedStatement ps = con.prepareStatement("CALL INF_ALM_COMPROBACION (?,?)"))
		{
			ps.setObject(1, 2026);
			ps.setObject(2, 1);
			ResultSet rs = ps.executeQuery();
			String k2 = null;
			while (rs.next())
				if ("K2".equals(rs.getString("CODIGO").trim()))
					k2 = rs.getBigDecimal("COMPRASU") + " " + rs.getInt("COMPRASC");
			assertEquals("5.00 0", k2);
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

	/** The main frame's context for a window on this database, with the company's settings. */
	static AppContext context() throws Exception
	{
		AppContext base = RecordSaveTest.context(con);
		Session environment = new ManagementParams(con).getEnvironment();
		return (AppContext) Proxy.newProxyInstance(DatabaseRulesTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().equals("getEnvironment") ? environment : m.invoke(base, a));
	}

	/** Finds the record of the window's first form by its key and deletes it, as Buscar then Borrar, Sí do. */
	static void delete(BaseWindow window, Object... key) throws Exception
	{
		con.commit();
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.getForms().get(0).find(key));
			window.getForms().get(0).delete();
		});
	}

	/** The tables of these rows ("TABLE WHERE ...") that still hold any. */
	static List<String> left(String... rows) throws SQLException
	{
		List<String> left = new ArrayList<>();
		for (String r : rows)
			if (((Number) value("SELECT COUNT(*) FROM " + r)).intValue() > 0)
				left.add(r.substring(0, r.indexOf(' ')));
		return left;
	}

	static void insert(String... rows) throws SQLException
	{
		try (Statement s = con.createStatement())
		{
			for (String r : rows)
				s.executeUpdate("INSERT INTO " + r);
		}
	}

	/** Personal > Clientes > Mantenimiento, Borrar: client 140 takes his types, banks, series, follow-up, references and commissions. */
	@Test
	void aDeletedClientTakesHisRows() throws Exception
	{
		insert("TIPOSCLI (CODIGO,NOMBRE) VALUES ('4','ZONA OESTE')", "REPRESENTANTES (CODIGO,NOMBRE) VALUES (41,'Rep')",
			"CLIENTES (CODIGO,NOMBRE,MONEDA,TIPO) VALUES (140,'Cliente 140',1,'C')", "CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',140,'Cliente 140','ES')",
			"CLITIPOS (CLIENTE,TIPO) VALUES (140,'4')", "CLICUBAN (CLIENTE,CODIGO) VALUES (140,1),(140,2)", "CLIVENSER (CLIENTE,VENSERIE,DTOCOM) VALUES (140,'V',4)",
			"CONTACTOSEG (CONTIP,CONCOD,LINEA,OBSERV) VALUES ('C',140,1,'Visita'),('C',140,2,'Llamada')",
			"CLIREFART (CLIENTE,ARTICULO,REFERENCIA) VALUES (140,'A1','R-1')", "REPCOMISIONES (REPRESENTANTE,CLIENTE,COMISION) VALUES (41,140,11)");
		delete(new ClientForm(context(), new ManagementParams(con)), 140);
		assertEquals(List.of(), left("CLIENTES WHERE CODIGO=140", "CLITIPOS WHERE CLIENTE=140", "CLICUBAN WHERE CLIENTE=140", "CLIVENSER WHERE CLIENTE=140",
			"CONTACTOSEG WHERE CONCOD=140", "CLIREFART WHERE CLIENTE=140", "REPCOMISIONES WHERE CLIENTE=140"));
	}

	/** Personal > Proveedores and Acreedores > Mantenimiento, Borrar: supplier 240 and creditor 340 take their follow-up and types. */
	@Test
	void aDeletedSupplierAndCreditorTakeTheirFollowUpAndTypes() throws Exception
	{
		insert("TIPOSPRO (CODIGO,NOMBRE) VALUES ('P4','PRO')", "TIPOSACR (CODIGO,NOMBRE) VALUES ('A4','ACR')",
			"PROVEEDORES (CODIGO,TIPO) VALUES (240,'P')", "ACREEDORES (CODIGO,TIPO) VALUES (340,'A')",
			"CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',240,'Proveedor 240','ES'),('A',340,'Acreedor 340','ES')",
			"CONTACTOSEG (CONTIP,CONCOD,LINEA,OBSERV) VALUES ('P',240,1,'Pedido'),('A',340,1,'Factura')",
			"PROTIPOS (PROVEEDOR,TIPO) VALUES (240,'P4')", "ACRTIPOS (ACREEDOR,TIPO) VALUES (340,'A4')");
		ManagementParams params = new ManagementParams(con);
		delete(new SupplierForm(RecordSaveTest.context(con), params.getEnvironment()), 240);
		delete(new RecordEditor(RecordSaveTest.context(con), params.getEnvironment()), 340);
		assertEquals(List.of(), left("CONTACTOSEG WHERE CONCOD IN (240,340)", "PROTIPOS WHERE PROVEEDOR=240", "ACRTIPOS WHERE ACREEDOR=340"));
	}

	/** Personal > Representantes > Mantenimiento, Borrar: seller 40 takes his follow-up and the commissions of his clients. */
	@Test
	void aDeletedSellerTakesHisFollowUpAndCommissions() throws Exception
	{
		insert("REPRESENTANTES (CODIGO,NOMBRE) VALUES (40,'Rep 40')", "CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('R',40,'Rep 40','ES')",
			"CONTACTOSEG (CONTIP,CONCOD,LINEA,OBSERV) VALUES ('R',40,1,'Ruta'),('R',40,2,'Zona')", "REPCOMISIONES (REPRESENTANTE,CLIENTE,COMISION) VALUES (40,1,11)");
		delete(new SupplierCommissionsWindow(context(), new ManagementParams(con)), 40);
		assertEquals(List.of(), left("CONTACTOSEG WHERE CONTIP='R' AND CONCOD=40", "REPCOMISIONES WHERE REPRESENTANTE=40"));
	}

	/** Personal > Clientes > Tarifas especiales, Borrar: tariff T9 takes its prices, discounts and families. */
	@Test
	void aDeletedTariffTakesItsPricesDiscountsAndFamilies() throws Exception
	{
		insert("TARIFAS (CODIGO,NOMBRE) VALUES ('T9','Tarifa nueve')", "TARIFASPRE (TARIFA,ARTICULO,PRECIO) VALUES ('T9','A1',7),('T9','B1',8)",
			"TARIFASDTO (TARIFA,ARTICULO,DESCUENTO) VALUES ('T9','A1',5)", "TARIFASFAM (TARIFA,FAMILIA,DESCUENTO) VALUES ('T9','1',3)");
		delete(new TarifaEspecialDialog(RecordSaveTest.context(con), new ManagementParams(con).getEnvironment()), "T9");
		assertEquals(List.of(), left("TARIFASPRE WHERE TARIFA='T9'", "TARIFASDTO WHERE TARIFA='T9'", "TARIFASFAM WHERE TARIFA='T9'"));
	}

	/** Almacén > Artículos > Tipos de series, Borrar: type 5 takes its sizes and colours. */
	@Test
	void aDeletedSeriesTypeTakesItsSizesAndColours() throws Exception
	{
		insert("ARTSERTIP (CODIGO,NOMBRE) VALUES (5,'Ropa')", "ARTTALLAS (SERTIP,CODIGO) VALUES (5,'S'),(5,'M')", "ARTCOLORES (SERTIP,CODIGO) VALUES (5,'ROJO')");
		delete(new SeriesTypeWindow(RecordSaveTest.context(con)), 5);
		assertEquals(List.of(), left("ARTTALLAS WHERE SERTIP=5", "ARTCOLORES WHERE SERTIP=5"));
	}

	/** Ventas > Presupuestos > Mantenimiento, Borrar: quote Q1/3 takes its follow-up. */
	@Test
	void aDeletedQuoteTakesItsFollowUp() throws Exception
	{
		insert("PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,MONEDA) VALUES (2026,'Q1',3,1,CURRENT_DATE,1,1)",
			"PRESUPSEGUI (ANYO,SERIE,NUMERO,LINEA,OBSERV) VALUES (2026,'Q1',3,1,'Enviado'),(2026,'Q1',3,2,'Aceptado')");
		delete(new QuoteBasePanel(RecordSaveTest.context(con), new ManagementParams(con)), 2026, "Q1", 3);
		assertEquals(List.of(), left("PRESUPSEGUI WHERE NUMERO=3"));
	}

	/** Trabajos > Proyectos > Mantenimiento, Borrar: project 1 takes its follow-up. */
	@Test
	void aDeletedProjectTakesItsFollowUp() throws Exception
	{
		insert("PROYECTOS (CODIGO,NOMBRE) VALUES (1,'Obra')", "PROYECSEGUI (PROYECTO,LINEA,OBSERV) VALUES (1,1,'Replanteo'),(1,2,'Visita')");
		delete(new ProjectPanel(RecordSaveTest.context(con), new ManagementParams(con).getEnvironment()), 1);
		assertEquals(List.of(), left("PROYECSEGUI WHERE PROYECTO=1"));
	}

	/** Ventas > Albaranes > Mantenimiento, Borrar: note V/9 takes its packing list and its pending transport print. */
	@Test
	void aDeletedNoteTakesItsPackingList() throws Exception
	{
		insert("VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,DTOCOM,DTOESP,DTOPPAG,CAMBIO,PORTES,EMBALAJES,ATRANSPORTE,BULTOS)"
			+ " VALUES (2026,'V',9,1,CURRENT_DATE,1,0,0,0,0,1,0,0,5,2)", "VENALBPACK (ANYO,SERIE,NUMERO,LINEA,BULTO,UNIDADES) VALUES (2026,'V',9,1,1,2),(2026,'V',9,2,2,3)",
			"VENALBATPRN (ANYO,SERIE,NUMERO,ATRANSPORTE,IMPBUL,IMPORD) VALUES (2026,'V',9,5,TRUE,FALSE)");
		delete(new DeliveryNoteMaster(RecordSaveTest.context(con), new ManagementParams(con)), 2026, "V", 9);
		assertEquals(List.of(), left("VENALBARANES WHERE NUMERO=9", "VENALBPACK WHERE NUMERO=9", "VENALBATPRN WHERE NUMERO=9"));
	}

	/** Almacén > Artículos > Clasificación: a type in use is not deleted, as a client's is not; the type unused is. */
	@Test
	void aTypeOfArticlesInUseIsNotDeleted() throws Exception
	{
		insert("TIPOSART (CODIGO,NOMBRE) VALUES ('T1','METAL')", "ARTTIPOS (TIPO,ARTICULO) VALUES ('T1','A1')");
		ArticleTypeFrame window = new ArticleTypeFrame(RecordSaveTest.context(con));
		assertThrows(SQLException.class, () -> delete(window, "T1"));
		con.rollback();
		assertEquals(List.of("ARTTIPOS"), left("ARTTIPOS WHERE TIPO='T1'"));
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("DELETE FROM ARTTIPOS WHERE TIPO='T1'");
		}
		delete(window, "T1");
		assertEquals(List.of(), left("TIPOSART WHERE CODIGO='T1'"));
	}

	/** A document of a record: its DOC row, its FILES row and its file, as BlobFileTable keeps them. */
	static File document(int code, String doc) throws Exception
	{
		insert("FILES (CODE,NAME) VALUES (" + code + ",'d.txt')", doc.replace("(", "(FILE,").replace("VALUES (FILE,", "VALUES (" + code + ","));
		File file = new File(new File(FileStore.folder("gest_2026_1"), String.valueOf(code)), "d.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "d");
		return file;
	}

	static void call(String procedure, Object... args) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement("CALL " + procedure + " (?" + ",?".repeat(args.length - 1) + ")"))
		{
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.execute();
		}
	}

	/** Ventas > Facturación and Compras > Facturas > Mantenimiento, Borrar: an invoice takes the documents of its VAT record and their files. */
	@Test
	void aDeletedInvoiceTakesItsDocuments() throws Exception
	{
		insert("VENFACTURAS (ANYO,SERIE,NUMERO,CLIENTE,FECHA) VALUES (2026,'V',7,1,CURRENT_DATE)",
			"IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD) VALUES (2026,'V',7,CURRENT_DATE,'C',1)",
			"PROVEEDORES (CODIGO,TIPO) VALUES (250,'P')", "COMFACTURAS (PROVEEDOR,FECHA,NUMERO,IVAANYO,IVASERIE,IVANUMERO) VALUES (250,DATE '2026-12-12','F-7',2026,'C',7)",
			"IVASOP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD) VALUES (2026,'C',7,DATE '2026-12-12','P',250)");
		File sale = document(901, "DOCIVAREP (ANYO,SERIE,NUMERO) VALUES (2026,'V',7)"), purchase = document(902, "DOCIVASOP (ANYO,SERIE,NUMERO) VALUES (2026,'C',7)");
		call("VENFACTURAS_DELETE", 2026, "V", 7);
		call("COMFACTURAS_DELETE", 250, new XDate(java.sql.Date.valueOf("2026-12-12")), "F-7");
		assertEquals(List.of(), left("DOCIVAREP WHERE NUMERO=7", "DOCIVASOP WHERE NUMERO=7", "FILES WHERE CODE IN (901,902)"));
		assertFalse(sale.exists() || purchase.exists());
	}

	/** Personal > Clientes, Proveedores, Acreedores and Representantes > Mantenimiento, Borrar: each takes his documents and their files. */
	@Test
	void aDeletedPartyTakesHisDocuments() throws Exception
	{
		insert("CLIENTES (CODIGO,NOMBRE,MONEDA,TIPO) VALUES (160,'Cliente 160',1,'C')", "PROVEEDORES (CODIGO,TIPO) VALUES (260,'P')",
			"ACREEDORES (CODIGO,TIPO) VALUES (360,'A')", "REPRESENTANTES (CODIGO,NOMBRE) VALUES (60,'Rep 60')",
			"CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',160,'C','ES'),('P',260,'P','ES'),('A',360,'A','ES'),('R',60,'R','ES')");
		List<File> files = new ArrayList<>();
		Object[][] parties = { { "C", 160 }, { "P", 260 }, { "A", 360 }, { "R", 60 } };
		for (int i = 0; i < parties.length; i++)
			files.add(document(911 + i, "DOCCONTACTOS (TIPO,CODIGO) VALUES ('" + parties[i][0] + "'," + parties[i][1] + ")"));
		ManagementParams params = new ManagementParams(con);
		delete(new ClientForm(context(), params), 160);
		delete(new SupplierForm(RecordSaveTest.context(con), params.getEnvironment()), 260);
		delete(new RecordEditor(RecordSaveTest.context(con), params.getEnvironment()), 360);
		delete(new SupplierCommissionsWindow(context(), params), 60);
		assertEquals(List.of(), left("DOCCONTACTOS WHERE FILE BETWEEN 911 AND 914", "FILES WHERE CODE BETWEEN 911 AND 914"));
		assertTrue(files.stream().noneMatch(File::exists));
	}

	/** Personal > Proveedores > Mantenimiento, Borrar: supplier 270 takes his prices, which the next supplier 270 would be proposed. */
	@Test
	void aDeletedSupplierTakesHisPrices() throws Exception
	{
		insert("PROVEEDORES (CODIGO,TIPO) VALUES (270,'P')", "CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',270,'P','ES')",
			"TARIFASPRO (ARTICULO,PROVEEDOR,PRECIO) VALUES ('A1',270,13.5),('B1',270,4)");
		delete(new SupplierForm(RecordSaveTest.context(con), new ManagementParams(con).getEnvironment()), 270);
		assertEquals(List.of(), left("TARIFASPRO WHERE PROVEEDOR=270"));
	}

	/** Ventas > Albaranes > Menú > Cambiar la serie del albarán: note V/11 moved to W keeps its documents. */
	@Test
	void aNoteMovedToAnotherSeriesKeepsItsDocuments() throws Exception
	{
		insert("VENSERIES (CODIGO,ALMACEN,NOFACTURAR,IVASERIE,NOMBRE,CONTADO) VALUES ('W',1,FALSE,'V','Serie W',FALSE)", "VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,DTOCOM,DTOESP,DTOPPAG,CAMBIO,PORTES,EMBALAJES)"
			+ " VALUES (2026,'V',11,1,CURRENT_DATE,1,0,0,0,0,1,0,0)");
		document(921, "DOCVENALBARANES (ANYO,SERIE,NUMERO) VALUES (2026,'V',11)");
		call("VENALBARANES_CAMBIAR_SERIE", 2026, "V", 11, "W");
		assertEquals("W", String.valueOf(value("SELECT SERIE FROM DOCVENALBARANES WHERE FILE=921")).trim());
	}

	/** Trabajos > Proyectos > Mantenimiento, tab Documentos: project 2's documents are listed; Borrar takes them. */
	@Test
	void aProjectsDocumentsAreListedAndGoWithIt() throws Exception
	{
		insert("PROYECTOS (CODIGO,NOMBRE) VALUES (2,'Nave')");
		document(931, "DOCPROYECTOS (CODIGO,NOMBRE) VALUES (2,'Plano')");
		ProjectPanel window = new ProjectPanel(RecordSaveTest.context(con), new ManagementParams(con).getEnvironment());
		JTable list = (JTable) ((JScrollPane) window.documentsTab.buildDocumentsPanel().getComponent(0)).getViewport().getView();
		con.commit();
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> {
			assertTrue(window.projectForm.find(2));
			window.documentsTab.refresh();
		});
		assertEquals("Plano", list.getValueAt(0, 0));
		delete(window, 2);
		assertEquals(List.of(), left("DOCPROYECTOS WHERE CODIGO=2"));
	}

	/** Personal > Proveedores and Trabajos > Proyectos > Mantenimiento, Código typed and Guardar: supplier 280 and project 3 take their rows to the new code. */
	@Test
	void aSupplierAndAProjectGivenAnotherCodeTakeTheirRows() throws Exception
	{
		insert("PROVEEDORES (CODIGO,TIPO,TIPOG) VALUES (280,'P',1)", "CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('P',280,'P','ES')",
			"CONTACTOSEG (CONTIP,CONCOD,LINEA,OBSERV) VALUES ('P',280,1,'Pedido')", "DOCCONTACTOS (FILE,TIPO,CODIGO) VALUES (941,'P',280)",
			"TARIFASPRO (ARTICULO,PROVEEDOR,PRECIO) VALUES ('A1',280,3)", "PROYECTOS (CODIGO,NOMBRE) VALUES (3,'Obra')",
			"TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,PROYECTO,CAMBIO) VALUES (2026,'T',3,3,1)");
		ManagementParams params = new ManagementParams(con);
		Object[][] changes = { { new SupplierForm(RecordSaveTest.context(con), params.getEnvironment()), 280, 281 },
			{ new ProjectPanel(RecordSaveTest.context(con), params.getEnvironment()), 3, 4 } };
		con.commit();
		for (Object[] c : changes)
		{
			BaseForm form = ((BaseWindow) c[0]).getForms().get(0);
			((BaseWindow) c[0]).addNotify();
			RecordFormFaultsTest.onEdt(() -> {
				assertTrue(form.find(c[1]));
				form.getFieldMap().put("CODIGO", c[2]);
				form.save();
			});
		}
		assertEquals(List.of(), left("CONTACTOS WHERE CODIGO=280", "CONTACTOSEG WHERE CONCOD=280", "DOCCONTACTOS WHERE CODIGO=280", "TRABAJOS WHERE PROYECTO=3"));
		assertEquals(List.of("CONTACTOS", "CONTACTOSEG", "DOCCONTACTOS", "TARIFASPRO", "TRABAJOS"), left("CONTACTOS WHERE CODIGO=281", "CONTACTOSEG WHERE CONCOD=281",
			"DOCCONTACTOS WHERE CODIGO=281", "TARIFASPRO WHERE PROVEEDOR=281", "TRABAJOS WHERE PROYECTO=4"));
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM CONTACTOS WHERE CODIGO=281")).intValue());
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

	/** Personal > Proveedores > Inventario, a lot of 10 units in each of two warehouses at 5 a box: its stock is 20 units in 4 boxes, not 6 (ARTSERIES_CON_STOCK). */
	@Test
	void aLotInTwoWarehousesHasTheBoxesOfItsUnits() throws Exception
	{
		insert("ALMACENES (CODIGO,NOMBRE) VALUES (2,'Norte')", "ARTICULOS (CODIGO,NOMBRE,FAMILIA,UNICAJA) VALUES ('L1','Lote','1',5)",
			"ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,STOCKCAJ,CEROUNI) VALUES ('L1','L1',1,10,0,FALSE),('L1','L1',2,10,0,FALSE)");
		SQLQuery lots = new SQLQuery(con, "CALL ARTSERIES_CON_STOCK (?,?)");
		lots.set(1, "L1");
		lots.set(2, java.math.BigDecimal.valueOf(5));
		lots.run();
		assertEquals("L1 20 4", lots.getString("ARTSERIE") + " " + lots.getBigDecimal("STOCKUNI").stripTrailingZeros().toPlainString()
			+ " " + lots.getInteger("STOCKCAJ"));
	}
}
