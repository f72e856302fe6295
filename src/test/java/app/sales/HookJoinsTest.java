package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** The first commit's jobs that the windows' bars now reach: a document line's delete, a note's print, a packing list's bultos. */
class HookJoinsTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static AppContext context;
	static ManagementParams params;
	static File printed;

	@BeforeAll
	static void open() throws Exception
	{
		assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		UserRights rights = UserRights.load(db, "DBA");
		printed = dir.resolve("albaran.pdf").toFile();
		// The main frame's context, reduced to the connection and the notes' print, which goes to a file instead of a printer.
		context = (AppContext) Proxy.newProxyInstance(HookJoinsTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getReturnType() == UserRights.class ? rights
				: m.getName().equals("getReport") ? new DeliveryNotePrintReport((AppContext) p, params)
				{
					@Override
					void runReport(FieldMap values)
					{
						try
						{
							writePdf(printed, values);
						}
						catch (Exception e)
						{
							throw FormSupport.sneaky(e);
						}
					}
				} : null);
		params = new ManagementParams(db);
	}

	@AfterAll
	static void close() throws Exception
	{
		if (db != null)
			db.close();
	}

	static String row(String sql) throws Exception
	{
		try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
		}
	}

	/** A delivery note of two lines for client 1, made through its window's record bar. */
	static DeliveryNoteMaster note() throws Exception
	{
		DeliveryNoteMaster window = new DeliveryNoteMaster(context, params);
		window.showInitialValues();
		DocumentWindowsTest.click(window.recordBar, "Nuevo");
		window.model.getFieldMap().put("CLIENTE", (Object) 1);
		window.model.getFieldMap().put("FORMAPAGO", (Object) 1);
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		for (int units : new int[] { 3, 2 })
		{
			DocumentWindowsTest.click(window.recordBar, "Nuevo: Líneas");
			window.detailModel.getFieldMap().put("ARTICULO", (Object) "1");
			window.detailModel.getFieldMap().put("UNIDADES", (Object) new BigDecimal(units));
			window.detailModel.getFieldMap().put("PRECIO", (Object) new BigDecimal(12));
			DocumentWindowsTest.click(window.recordBar, "Guardar: Líneas");
		}
		return window;
	}

	/** Ventas > Albaranes: Borrar: Líneas deletes the line chosen through the lines' procedure; the note's total and the stock come back. */
	@Test
	void aNoteLineIsDeletedFromItsWindow() throws Exception
	{
		DeliveryNoteMaster window = note();
		Object number = window.model.getFieldMap().get("NUMERO");
		String note = "SELECT A.TOTALBARAN,S.STOCKUNI FROM VENALBARANES A,ARTICALM S WHERE S.ARTICULO='1' AND A.NUMERO=" + number;
		BigDecimal stock = new BigDecimal(row(note).split("\\|")[1]);
		assertEquals("60.00", row(note).split("\\|")[0]);
		window.detailModel.setConfirmDelete(false);
		assertTrue(window.detailModel.find(2026, "V", number, 2));
		DocumentWindowsTest.click(window.recordBar, "Borrar: Líneas");
		assertEquals("36.00|" + stock.add(new BigDecimal(2)), row(note));
		assertEquals("1|1", row("SELECT COUNT(*),MAX(LINEA) FROM VENALBLIN WHERE NUMERO=" + number));
		// The lines' form is left on a new line of the same note.
		assertTrue(window.detailModel.isNewRecord());
		assertEquals(number, window.detailModel.getFieldMap().get("NUMERO"));
	}

	/** Ventas > Albaranes: Imprimir opens the note's print dialog (DeliveryNoteMaster.print), whose Aceptar prints the note shown. */
	@Test
	void aNoteIsPrintedFromItsWindow() throws Exception
	{
		DeliveryNoteMaster window = note();
		// The note as read again (a note with changes not saved is not printed).
		window.model.reloadRecord();
		Thread opening = new Thread(() -> DocumentWindowsTest.click(window.recordBar, "Imprimir"));
		opening.start();
		PrintDeliveryNoteDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof PrintDeliveryNoteDialog && w.isShowing())
					dialog = (PrintDeliveryNoteDialog) w;
		}
		assertTrue(dialog != null);
		DocumentWindowsTest.click(dialog.getRootPane(), "Aceptar");
		opening.join(10000);
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(printed.getPath());
		String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		assertTrue(text.contains("ALBARÁN") && text.contains("Ventas contado"), text);
	}

	/**
	 * Ventas > Transportes > Packing list: Guardar on a note's header opens its pending lines (BultoLinesDialog, the lines
	 * joined to the PACKING_LIST procedure); each Aceptar on a line chosen makes a bulto, and a packed line leaves the list.
	 */
	@Test
	void aPackingListGetsTwoBultos() throws Exception
	{
		Object number = note().model.getFieldMap().get("NUMERO");
		PackingListForm window = new PackingListForm(context, params);
		window.lineButtons();
		assertTrue(window.listPanel.find(2026, "V", number));
		window.listPanel.getFieldMap().put("FECHAPACK", (Object) new lib.util.XDate("13-12-2026"));
		DocumentWindowsTest.click(window.recordBar, "Guardar");
		for (int bulto = 0; bulto < 2; bulto++)
		{
			BultoLinesDialog dialog = null;
			for (int i = 0; i < 100 && dialog == null; i++)
			{
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					// The dialog (shown again for the next bulto) once it lists the lines left.
					if (w instanceof BultoLinesDialog && w.isShowing()
						&& DocumentWindowsTest.first(((BultoLinesDialog) w).getContentPane(), javax.swing.JTable.class).getRowCount() == 2 - bulto)
						dialog = (BultoLinesDialog) w;
			}
			javax.swing.JTable lines = DocumentWindowsTest.first(dialog.getContentPane(), javax.swing.JTable.class);
			java.awt.EventQueue.invokeAndWait(() -> {
				lines.setRowSelectionInterval(0, 0);
				lines.requestFocusInWindow();
			});
			for (int i = 0; i < 50 && !lines.isFocusOwner(); i++)
				Thread.sleep(100);
			// Aceptar is clicked on the event thread, as a user's click is: the dialog it closes is disposed there.
			javax.swing.JRootPane root = dialog.getRootPane();
			java.awt.EventQueue.invokeLater(() -> DocumentWindowsTest.click(root, "Aceptar"));
		}
		String packed = null;
		for (int i = 0; i < 100 && !"2|5.00".equals(packed); i++, Thread.sleep(100))
			packed = row("SELECT COUNT(*),SUM(UNIDADES) FROM VENALBPACK WHERE NUMERO=" + number);
		assertEquals("2|5.00", packed);
	}
}
