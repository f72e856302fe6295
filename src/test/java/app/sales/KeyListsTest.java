package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** The list of a record window's key (issue 74 item 2). */
class KeyListsTest
{
	@TempDir
	static Path dir;
	static MainFrame2 frame;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		try (Connection c = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA"); Statement s = c.createStatement())
		{
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('A',1,'Transportes Rapidos SL','ES'),('A',2,'Mensajeria Norte SA','ES'),"
				+ "('C',2,'Ferreteria Ruiz SL','ES'),('R',1,'Ana Vendedora','ES')");
			s.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO) VALUES (1),(2)");
			if (!c.getAutoCommit())
				c.commit();
		}
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> f.isShowing()));
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
	}

	/** F4 on the field, the list's rows (second column) read, the row chosen accepted. */
	static String choose(Object field, String list, int row) throws Exception
	{
		String[] listed = { "" };
		EventQueue.invokeLater(() -> ((JComponent) field).getActionMap().get("list").actionPerformed(null));
		DialogHookJoinsTest.when(list, d -> {
			JTable t = DialogHookJoinsTest.first(d, JTable.class);
			for (int i = 0; i < t.getRowCount(); i++)
				listed[0] += String.valueOf(t.getValueAt(i, 1)).trim() + ", ";
			t.setRowSelectionInterval(row, row);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		RecordFormFaultsTest.onEdt(() -> {});
		return listed[0];
	}

	/** Ventas > Transportes > Agencias, F4 on the key (Acreedor): the agencies only (the list's TIPO 'A' from the field's CONTACTOS link), not the client and seller of their codes; the one chosen is shown. */
	@Test
	void theAgenciesKeyListHoldsOnlyTheAgencies() throws Exception
	{
		BaseForm[] form = { null };
		RecordFormFaultsTest.onEdt(() -> {
			form[0] = frame.openModule("ATRANSPORTES").getForms().get(0);
			form[0].first();
		});
		String listed = choose(form[0].getFieldMap().getField("CODIGO"), "Agencias de transporte", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("Transportes Rapidos SL, Mensajeria Norte SA, : 2", listed + ": " + form[0].getFieldMap().get("CODIGO")));
	}
}
