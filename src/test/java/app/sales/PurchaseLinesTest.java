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
import lib.util.XDate;

/** A purchase note line hands its procedure the supplier reference that its table lacks (issues 14 and 15). */
class PurchaseLinesTest
{
	@TempDir
	static Path dir;

	@Test
	void aPurchaseNoteLineHandsItsSupplierReferenceToTheSupplierTariff() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		Connection con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		XDate today = new XDate();
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)");
			s.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('T1','Tornillo')");
		}
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO,CAMBIO,TOTALBARAN,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES) VALUES (1,?,'A-1',1,0,1,0,0,0,0,0)"))
		{
			ps.setObject(1, today);
			ps.executeUpdate();
		}
		con.commit();
		BaseForm line = new BaseForm(null, "COMALBLIN", "COMALBLIN");
		line.formSupport.connection = () -> con;
		line.setKeyFields("PROVEEDOR,FECHA,NUMERO,LINEA");
		line.setProcedure("FRM_COMALBLIN");
		FieldMap f = line.getFieldMap();
		String[] names = { "PROVEEDOR", "FECHA", "NUMERO", "ARTICULO", "LINEA", "ALMACEN", "UNIDADES", "CAJAS", "PRECIO",
			"DESCUENTO", "DTO1", "DTO2", "DTO3", "NETO", "TIPOIVA" };
		Object[] values = { 1, today, "A-1", "T1", null, 1, new BigDecimal(3), 0, BigDecimal.TEN,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, true, 1 };
		for (int i = 0; i < names.length; i++)
		{
			f.add(names[i]);
			f.put(names[i], values[i]);
		}
		// As DeliveryNoteLineForm.save hands it
		line.setValue("REFERENCIA", "REF-9");
		line.update();

		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT REFERENCIA FROM TARIFASPRO WHERE ARTICULO='T1' AND PROVEEDOR=1"))
		{
			rs.next();
			assertEquals("REF-9", rs.getString(1).trim());
		}
	}
}
