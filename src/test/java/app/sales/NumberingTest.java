package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** BD4's numbered INSERT gives the row the next number of its own group, after a text's prefix. */
class NumberingTest
{
	@TempDir
	static Path dir;

	/**
	 * Almacén > Fabricación, Generación automática de series, Prefijo M, 3 series of S200 while A100 has lot L1: M-1, M-2, M-3
	 * with their stock; Ventas > Presupuestos, Alta de cliente with creditor 301: the client takes code 2, after client 1.
	 */
	@Test
	void aNumberedRowTakesTheNextNumberOfItsGroup() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		try (Connection db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"))
		{
			try (Statement s = db.createStatement())
			{
				for (String sql : new String[] {
					"INSERT INTO ARTSERTIP (CODIGO,NOMBRE,NUMERACION) VALUES (3,'Numerada','A')",
					"INSERT INTO ARTICULOS (CODIGO,NOMBRE,COSTEBRUTO,COSTEFIJO,SERTIP,PSTOCKN) VALUES ('S200','Movil serie',0,0,3,FALSE),('A100','Tornillo',0,0,3,FALSE)",
					"INSERT INTO ARTSERIES (ARTICULO,SERIE,TIPO) VALUES ('A100','L1',3)",
					"INSERT INTO FABSERIES (CODIGO,NOMBRE,ALMENT,ALMSAL) VALUES ('A','SERIE A',1,1)",
					"INSERT INTO FABRICACION (ANYO,SERIE,NUMERO,SITUACION,ALMENT,ALMSAL,FECHA) VALUES (2026,'A',1,'1',1,1,CURRENT_DATE)",
					"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',301,'Acreedor Uno SL')" })
					s.executeUpdate(sql);
			}
			XArray series = new XArray();
			for (Object o : new Object[] { 2026, "A", 1, 1, new XDate(), "S200", "M-*", 3, BigDecimal.ONE })
				series.add(o);
			try (PreparedStatement st = db.prepareStatement("CALL FRM_FABRICENT ('ARTSERIES',?)"))
			{
				st.setObject(1, series);
				st.executeUpdate();
			}
			assertEquals("M-1|M-2|M-3", values(db, "SELECT ARTSERIE FROM FABRICENT ORDER BY LINEA"));
			assertEquals("M-1|M-2|M-3", values(db, "SELECT SERIE FROM ARTSERALM WHERE ARTICULO='S200' AND STOCKUNI=1 ORDER BY SERIE"));
			ClientInserter clients = new ClientInserter();
			clients.setConnection(db);
			assertEquals(2, clients.insertContact(1, "Cliente Nuevo", null, null, null, null, null, null, null, null, "ES", null,
				null, null, null, null, null, new XDate(), null, null));
			assertEquals("2|Cliente Nuevo", values(db, "SELECT CODIGO,NOMBREF FROM CONTACTOS WHERE TIPO='C' AND CODIGO>1"));
		}
	}

	/** The values of the rows, each column after a "|". */
	static String values(Connection db, String sql) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					b.append(b.length() == 0 ? "" : "|").append(rs.getString(i));
		}
		return b.toString();
	}
}
