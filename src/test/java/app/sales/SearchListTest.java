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

/** From Fact's main window: the lists that F4 (or a double click) opens from a window's key field and from a code field. */
class SearchListTest
{
	@TempDir
	static Path dir;
	static MainFrame2 frame;
	static Connection db;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		try (Statement s = db.createStatement())
		{
			for (String sql : new String[] {
				"CREATE TABLE TCLI AS SELECT * FROM CLIENTES WHERE CODIGO=1",
				"UPDATE TCLI SET CODIGO=2",
				"INSERT INTO CLIENTES SELECT * FROM TCLI",
				"DROP TABLE TCLI",
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Ferretería Ruiz SL','ES')",
				"INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN) VALUES (2026,'V',1,1,CURRENT_DATE,0)",
				"INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,CERRADA) VALUES (1,1,CURRENT_DATE,FALSE)",
				"INSERT INTO CAJASCPV (ALMACEN,NUMERO,FECHA,CODIGO,TIPO,CONTIP,CONCOD,IMPORTE,OBSERV) VALUES (1,1,CURRENT_DATE,1,'P','P',1,25.50,'Pago gastos envio')",
				"INSERT INTO CAJASCPV (ALMACEN,NUMERO,FECHA,CODIGO,TIPO,CONTIP,CONCOD,IMPORTE,OBSERV) VALUES (1,1,CURRENT_DATE,2,'C','C',2,12,'Cobro vario')",
				"INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Giro a 30 dias')",
				"UPDATE CLIENTES SET FORMAPAGO=2 WHERE CODIGO=2",
				// Lots of A6 in warehouse 1 (L3 without stock) and in warehouse 2, and A7's lot Q9; an adjustment of two lines without lot.
				"INSERT INTO ALMACENES (CODIGO,NOMBRE) VALUES (2,'Tienda')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A6','Yogur lote')",
				"INSERT INTO ARTICULOS (CODIGO,NOMBRE) VALUES ('A7','Queso lote')",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('A6','L1',1,10,FALSE)",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('A6','L2',1,5,FALSE)",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('A6','L3',1,0,TRUE)",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('A6','L4',2,3,FALSE)",
				"INSERT INTO ARTSERALM (ARTICULO,SERIE,ALMACEN,STOCKUNI,CEROUNI) VALUES ('A7','Q9',1,5,FALSE)",
				"INSERT INTO AJUSTES (ALMACEN,FECHA) VALUES (1,CURRENT_DATE)",
				"INSERT INTO AJUSLIN (ALMACEN,FECHA,LINEA,ARTICULO,TIPO,UNIDADES) VALUES (1,CURRENT_DATE,1,'A6',1,2)",
				"INSERT INTO AJUSLIN (ALMACEN,FECHA,LINEA,ARTICULO,TIPO,UNIDADES) VALUES (1,CURRENT_DATE,2,'A7',1,3)" })
				s.executeUpdate(sql);
		}
		if (!db.getAutoCommit())
			db.commit();
		Fact.main(new String[] { "localhost/gest", "DBA", "" });
		frame = StartTest.waitFor(() -> StartTest.visible(MainFrame2.class, f -> true));
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
		if (db != null)
			db.close();
	}

	/** F4 on a field, then the row of the list that opens chosen with Aceptar. */
	static void choose(JComponent field, String list, int row) throws Exception
	{
		EventQueue.invokeLater(() -> field.getActionMap().get("list").actionPerformed(null));
		DialogHookJoinsTest.when(list, d -> {
			DialogHookJoinsTest.first(d, JTable.class).setRowSelectionInterval(row, row);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		RecordFormFaultsTest.onEdt(() -> {});
	}

	/** Tablas > Cobros y pagos varios: the window's list of entries, from its Tipo; the second chosen is loaded into the editor (MiscCashForm.selectRecord). */
	@Test
	void theWindowsListShowsTheEntryChosen() throws Exception
	{
		MiscCashEditor[] editor = { null };
		RecordFormFaultsTest.onEdt(() -> {
			editor[0] = (MiscCashEditor) frame.openModule("CAJASCPV").getForms().get(0);
			editor[0].first();
		});
		choose(editor[0].typeToggle, "Cobros y Pagos Varios", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("C 2 Ferretería Ruiz SL Cobro vario", editor[0].typeToggle.getObject() + " " + editor[0].accountCode.getObject() + " "
			+ editor[0].contactName.getObject() + " " + editor[0].getFieldMap().get("OBSERV")));
	}

	/** Ventas > Albaranes > Mantenimiento: the client chosen from the clients' list fills the note's client code and name. */
	@Test
	void theClientChosenFillsItsCodeAndName() throws Exception
	{
		SalesDeliveryNoteForm2[] note = { null };
		RecordFormFaultsTest.onEdt(() -> {
			note[0] = ((DeliveryNoteMaster) frame.openModule("VENALBARANES")).model;
			note[0].first();
		});
		choose(note[0].partyCodeField, "Clientes", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("2 Ferretería Ruiz SL", note[0].partyCodeField.getObject() + " " + note[0].referenceField.getObject()));
	}

	/** Personal > Clientes > Mantenimiento: client 2 chosen from F4 on Código is shown whole, with its own Forma de pago (its web link to CLIENTES took the key's list). */
	@Test
	void theKeysListShowsTheWholeRecordChosen() throws Exception
	{
		CustomerForm[] client = { null };
		RecordFormFaultsTest.onEdt(() -> {
			client[0] = ((ClientForm) frame.openModule("CLIENTES")).grid;
			client[0].first();
		});
		choose(client[0].code, "Clientes", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("2 2", client[0].code.getObject() + " " + client[0].getFieldMap().get("FORMAPAGO")));
	}

	/** Ventas > Albaranes > Mantenimiento, a line's Serie: the list holds A6's lots with stock in warehouse 1 only, and the one chosen keeps the line's article. */
	@Test
	void aLinesLotListKeepsToItsArticleAndWarehouse() throws Exception
	{
		SalesNoteLineForm[] line = { null };
		RecordFormFaultsTest.onEdt(() -> {
			DeliveryNoteMaster w = (DeliveryNoteMaster) frame.openModule("VENALBARANES");
			w.model.first();
			line[0] = w.detailModel;
			line[0].articleCode.setObject("A6");
			line[0].warehouse.setObject(1);
		});
		String[] lots = { "" };
		EventQueue.invokeLater(() -> line[0].stockHelper.getActionMap().get("list").actionPerformed(null));
		DialogHookJoinsTest.when("Series del art\u00edculo en el almac\u00e9n", d -> {
			JTable t = DialogHookJoinsTest.first(d, JTable.class);
			for (int i = 0; i < t.getRowCount(); i++)
				lots[0] += t.getValueAt(i, 0) + " ";
			t.setRowSelectionInterval(t.getRowCount() - 1, t.getRowCount() - 1);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		RecordFormFaultsTest.onEdt(() -> assertEquals("L1 L2 : L2 A6", lots[0] + ": " + line[0].stockHelper.getObject() + " " + line[0].articleCode.getObject()));
	}

	/** Almac\u00e9n > Ajustes > Mantenimiento: a line without lot clicked keeps the header's Almac\u00e9n, which the line's lot lookup binds. */
	@Test
	void anAdjustmentLineClickedKeepsTheHeadersWarehouse() throws Exception
	{
		WarehouseAdjustmentList[] w = { null };
		RecordFormFaultsTest.onEdt(() -> {
			w[0] = (WarehouseAdjustmentList) frame.openModule("AJUSTES");
			w[0].editor.first();
		});
		RecordFormFaultsTest.onEdt(() -> w[0].lines.formSupport.grid.grid.setRowSelectionInterval(1, 1));
		RecordFormFaultsTest.onEdt(() -> assertEquals("A7 1", w[0].lines.getFieldMap().get("ARTICULO") + " " + w[0].editor.warehouseCode.getObject()));
	}
}
