package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

/** What the database keeps of a batch, a ticket, a read-only user's save and a document's file name. */
class EngineTransactionsTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static final XDate TODAY = new XDate();

	@BeforeAll
	static void database() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/motor", 2026);
		ProcedureRegistry.registerProcedures();
		db = ConnectionBase.openConnection("localhost/motor_2026_1", "DBA");
		run(db, "UPDATE PARCONT SET DNICIF='B12345674'",
			"INSERT INTO ARTICULOS (CODIGO,NOMBRE,PVENTA1,PVENTAIVA,TIPOIVA,FAMILIA,ESCALAC,ESCALAV,UNICAJA,COSTEBRUTO,COSTEFIJO,PSTOCKN)"
				+ " VALUES ('A101','Camiseta',10,12.10,1,'1',0,0,0,4,0,FALSE)",
			"INSERT INTO ARTICALM (ARTICULO,ALMACEN,STOCKUNI,STOCKCAJ) VALUES ('A101',1,20,0)");
	}

	static void run(Connection c, String... sql) throws SQLException
	{
		try (Statement s = c.createStatement())
		{
			for (String q : sql)
				s.executeUpdate(q);
		}
	}

	static String rows(String sql) throws SQLException
	{
		List<String> rows = new ArrayList<>();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
			{
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(String.valueOf(rs.getObject(i)));
				rows.add(String.join("|", row));
			}
		}
		return String.join(" ", rows);
	}

	/** The books sent as the main window's start sends them (MainFrame2.initDataModule), to the service at that address. */
	static void siiStart(String address) throws SQLException
	{
		System.setProperty("fact.sii", address);
		try
		{
			SiiSubmitter sii = new SiiSubmitter();
			sii.setConnection(db);
			sii.connect("Empresa", "B12345674");
		}
		finally
		{
			System.clearProperty("fact.sii");
		}
	}

	/**
	 * SII at the start, PARIVA SIIAUTO on: with the service down the error is mailed and invoice V/1 stays pending,
	 * no batch left; the next start sends it; a start with nothing pending leaves no batch either.
	 */
	@Test
	void anSiiBatchThatFailsOrSendsNothingLeavesNothing() throws Exception
	{
		List<String> subjects = Collections.synchronizedList(new ArrayList<>());
		int down;
		// a port where no service listens
		try (ServerSocket free = new ServerSocket(0))
		{
			down = free.getLocalPort();
		}
		try (ServerSocket smtp = new ServerSocket(0))
		{
			Thread listener = new Thread(() -> {
				try
				{
					ProcessFaultsTest.serve(smtp.accept(), subjects);
				}
				catch (Exception closed)
				{
				}
			});
			listener.start();
			TaxAndAdminTest.setUpSii(db, smtp.getLocalPort());
			siiStart("http://127.0.0.1:" + down + "/");
			listener.join(5000);
		}
		assertEquals(List.of("Subject: Cont4 - SII error"), subjects);
		assertEquals("0|false", rows("SELECT (SELECT COUNT(*) FROM SIIENVIOS),SIIENVIO FROM IVAREP"));
		com.sun.net.httpserver.HttpServer service = SiiService.start(0);
		try
		{
			siiStart("http://127.0.0.1:" + service.getAddress().getPort() + "/");
			siiStart("http://127.0.0.1:" + service.getAddress().getPort() + "/");
		}
		finally
		{
			service.stop(0);
		}
		assertEquals("Facturas emitidas|Correcto", rows("SELECT NOMBRE,ESTADO FROM SIIENVIOS"));
		assertEquals("1|Correcto|true", rows("SELECT S.NUMERO,S.ESTADO,I.SIIENVIO FROM SIIIVAREP S,IVAREP I WHERE S.NUMERO=I.NUMERO"));
	}

	/**
	 * Utilidades > Usuarios, PEPE, Acción > Permitir acceso de sólo lectura: his save (a stock adjustment line through its
	 * procedure) is refused with a message and his reads go on; Permitir el acceso a todas las bases de datos gives it back.
	 */
	@Test
	void aReadOnlyUsersSaveIsRefused() throws Exception
	{
		StartTest.userAdmin("localhost/motor", "CREATE", "PEPE", "Pepe", "DBA", "", false, null, null, true, true);
		userAdmin("READONLY");
		XMap line = new XMap();
		line.put("ALMACEN", 1);
		line.put("FECHA", TODAY);
		line.put("ARTICULO", "A101");
		line.put("UNIDADES", BigDecimal.ONE);
		line.put("CAJAS", 0);
		try (Connection pepe = ConnectionBase.openConnection("localhost/motor_2026_1", "PEPE", "");
			PreparedStatement save = pepe.prepareStatement("CALL FRM_AJUSLIN ('INSERT',?)"))
		{
			save.setObject(1, line);
			assertEquals("El usuario PEPE tiene acceso de sólo lectura: no puede modificar los datos.",
				assertThrows(SQLException.class, save::executeUpdate).getMessage());
			// His start reads the parameters; a list reads the articles.
			new ManagementParams(pepe);
			try (Statement s = pepe.createStatement(); ResultSet rs = s.executeQuery("SELECT NOMBRE FROM ARTICULOS WHERE CODIGO='A101'"))
			{
				rs.next();
				assertEquals("Camiseta", rs.getString(1));
			}
		}
		userAdmin("GRANT");
		try (Connection pepe = ConnectionBase.openConnection("localhost/motor_2026_1", "PEPE", "");
			PreparedStatement save = pepe.prepareStatement("CALL FRM_AJUSLIN ('INSERT',?)"))
		{
			save.setObject(1, line);
			save.executeUpdate();
		}
		assertEquals("A101|1.00", rows("SELECT ARTICULO,UNIDADES FROM AJUSLIN"));
	}

	/** Acción > Permitir acceso de sólo lectura (READONLY) or el acceso a todas las bases de datos (GRANT) for PEPE, as UserAdminForm runs it. */
	static void userAdmin(String op) throws SQLException
	{
		try (PreparedStatement ps = db.prepareStatement("CALL USER_ADMIN ('" + op + "',?)"))
		{
			ps.setObject(1, "PEPE");
			ps.executeQuery();
		}
	}

	/**
	 * TPV > Punto de venta with TicketBAI on and a certificate (Tablas > Certificado digital): ten cash tickets on one
	 * register; the sending service finds each ticket's record, which the ticket's CALL writes signed and chained to the
	 * ticket before, and the agency receives each.
	 */
	@Test
	void everyTicketIsSentToTicketBai() throws Exception
	{
		certificate(db);
		com.sun.net.httpserver.HttpServer service = TbaiService.start(0);
		String address = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
		run(db, "UPDATE PARVENTAS SET TBAI=TRUE,TBAIALTA='" + address + "',TBAIBAJA='" + address + "'",
			"INSERT INTO REPRESENTANTES (CODIGO,TIPO) VALUES (1,'R')",
			"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Luis Vendedor')");
		try
		{
			// As the point of sale opens its register, records a line of 1 x A101 and finishes a cash ticket
			// (PosWindow.prepareFinalStatement, SaleFinishDialog.save), each once the one before is answered.
			call("CALL TPV_CAJASPVH (?,?,?)", 1, 1, TODAY).close();
			for (int n = 1; n <= 10; n++)
			{
				Integer ticket;
				try (PreparedStatement ps = call("CALL TPV_REGISTRAR (?,?)", "INSERT",
					new XArray(Arrays.asList(null, 1, 1, "A", TODAY, 1, 1, BigDecimal.ZERO, false, null, BigDecimal.ONE, "A101"))))
				{
					ResultSet rs = ps.getResultSet();
					rs.next();
					ticket = rs.getInt("TICKET");
				}
				BigDecimal total = new BigDecimal("12.10");
				call("CALL TPV_FINALIZAR (?,?,?,?)", "T", ticket, new XArray(Arrays.asList(1, 1, TODAY, 1, 1, total)),
					new XArray(Arrays.asList(1, 1, total, new BigDecimal(20), null, null, null, null))).close();
				for (int i = 0; i < 100 && !rows("SELECT COUNT(*) FROM TBAITPV WHERE XMLRES IS NOT NULL").equals(String.valueOf(n)); i++)
					Thread.sleep(100);
			}
		}
		finally
		{
			service.stop(0);
			run(db, "DELETE FROM PARKEYSTORE");
		}
		assertEquals("10|10", rows("SELECT COUNT(*),SUM(CASE WHEN TBAI LIKE 'TBAI-B12345674-%' THEN 1 ELSE 0 END) FROM TBAITPV"));
	}

	/** Tablas > Certificado digital: a key made by keytool, kept with its password (the records are signed with it). */
	static void certificate(Connection c) throws Exception
	{
		Path store = java.nio.file.Files.createTempDirectory("certificado").resolve("empresa.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "empresa",
			"-dname", "CN=Empresa", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secreto")
			.inheritIO().start().waitFor();
		run(c, "DELETE FROM PARKEYSTORE");
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO PARKEYSTORE (CODIGO,KEYSTORE,PASSWD) VALUES (1,?,?)"))
		{
			ps.setBytes(1, java.nio.file.Files.readAllBytes(store));
			ps.setBytes(2, lib.util.XorStringCodec.encode("secreto"));
			ps.executeUpdate();
		}
	}

	static PreparedStatement call(String sql, Object... args) throws SQLException
	{
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.execute();
		return ps;
	}

	/** Almacén > Artículos > Mantenimiento, tab Documentos: a document kept without its own name is listed under its file's name. */
	@Test
	void aDocumentWithoutItsOwnNameShowsItsFilesName() throws Exception
	{
		run(db, "INSERT INTO FILES (CODE,NAME) VALUES (901,'ficha-A101.pdf'),(902,'foto-A101.jpg')",
			"INSERT INTO DOCARTICULOS (FILE,CODIGO,NOMBRE,FECHA) VALUES (901,'A101','Ficha tecnica',DATE '2026-12-01'),"
				+ "(902,'A101',NULL,DATE '2026-12-02')");
		BaseForm article = RecordSaveTest.form("ARTICULOS", "CODIGO");
		article.formSupport.connection = () -> db;
		article.setKeyFields("CODIGO");
		article.getFieldMap().put("CODIGO", "A101");
		ActionBar documents = new ActionBar(null, article);
		JTable table = StartTest.find(documents.buildDocumentsPanel(), JTable.class).get(0);
		documents.refresh();
		assertEquals("Ficha tecnica", table.getValueAt(0, 0));
		assertEquals("foto-A101.jpg", table.getValueAt(1, 0));
	}
}
