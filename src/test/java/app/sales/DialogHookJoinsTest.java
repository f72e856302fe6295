package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/** The hooks of the dialogs and reports, reached as the program reaches them: a dialog's Borrar, a record handed to a report, a report's file name. */
class DialogHookJoinsTest
{
	@TempDir
	static Path dir;
	static Connection db;
	static ManagementParams params;
	static AppContext context;

	@BeforeAll
	static void open() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		db = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		params = new ManagementParams(db);
		// The main frame's context: its connection, its session, the packing list's report, and its own default methods.
		context = (AppContext) Proxy.newProxyInstance(DialogHookJoinsTest.class.getClassLoader(), new Class<?>[] { AppContext.class },
			(p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? db
				: m.getReturnType() == Session.class ? params.getEnvironment()
				: m.getName().equals("newReportObject") ? new PackingListReport((AppContext) p, params)
				: m.getName().equals("execute") ? run((AppContext.Job) a[0])
				: m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null);
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO ACREEDORES (CODIGO,TIPO) VALUES (5,'A')");
			s.execute("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('A',5,'Transportes Rápidos SL')");
			s.execute("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,ATRANSPORTE,BULTOS,FORMAPAGO) VALUES (2026,'V',1,1,DATE '2026-12-13',5,2,1)");
			s.execute("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,ATRANSPORTE,BULTOS,FORMAPAGO) VALUES (2026,'V',2,1,DATE '2026-12-13',5,1,1)");
			s.execute("INSERT INTO VENALBATPRN (ANYO,SERIE,NUMERO,ATRANSPORTE,IMPBUL,IMPORD) VALUES (2026,'V',1,5,TRUE,TRUE),(2026,'V',2,5,TRUE,TRUE)");
			s.execute("INSERT INTO FORVENALBPACK (CODIGO,NOMBRE) VALUES (2,'Packing breve')");
			s.execute("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,CAJAS) VALUES (2026,'V',2,1,'1',8,0),(2026,'V',2,2,'1',4,0)");
		}
	}

	/** AppContext.execute: runs the job, as the main frame does. */
	static Object run(AppContext.Job job) throws Exception
	{
		job.run();
		return null;
	}

	@AfterAll
	static void close() throws Exception
	{
		db.close();
	}

	static String row(String sql) throws Exception
	{
		try (Statement s = db.createStatement(); ResultSet r = s.executeQuery(sql))
		{
			r.next();
			return r.getString(1);
		}
	}

	static AbstractButton button(Container root, String text)
	{
		for (Component c : root.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			AbstractButton b = c instanceof Container ? button((Container) c, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	static <T> T first(Container root, Class<T> type)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Container ? first((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Waits (10 s) for a dialog whose title contains the text to show, then acts on it on the event thread. */
	static void when(String title, Consumer<Dialog> action) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && (title == null ? first(w, JFileChooser.class) != null
					: ((Dialog) w).getTitle() != null && ((Dialog) w).getTitle().contains(title)))
				{
					SwingUtilities.invokeAndWait(() -> action.accept((Dialog) w));
					return;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog '" + title + "'");
	}

	static void later(Runnable r)
	{
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Ventas > Transportes > Etiquetas pendientes, after the labels: the list of the notes still pending
	 * opens, and its Borrar (PendingPackagesWindow.delete, then performUpdate) takes the note chosen off
	 * it; the list shows the rest.
	 */
	@Test
	void thePendingListDeletesTheNoteChosen() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		PendingLabelsPanel labels = new PendingLabelsPanel(context, params.getEnvironment());
		later(() -> labels.getFilterDialog().refreshPending());
		String[] left = new String[1];
		when("bultos pendientes de imprimir", d -> {
			first(d, JTable.class).setRowSelectionInterval(0, 0);
			later(button(d, "Borrar")::doClick);
		});
		when("Borrar Bultos", d -> later(button(d, "Sí")::doClick));
		Thread.sleep(1500);
		when("bultos pendientes de imprimir", d -> {
			JTable t = first(d, JTable.class);
			left[0] = t.getRowCount() + " " + t.getValueAt(0, 2);
			button(d, "Cancelar").doClick();
		});
		assertEquals("FALSE", row("SELECT IMPBUL FROM VENALBATPRN WHERE NUMERO=1"));
		assertEquals("TRUE", row("SELECT IMPBUL FROM VENALBATPRN WHERE NUMERO=2"));
		assertEquals("1 2", left[0]);
	}

	/** Packing list, Imprimir: the note handed to the report (runReport) opens its print dialog with the note's format (PackingListReport.fillParams). */
	@Test
	void aRecordHandedToThePackingListOpensItsDialog() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		FieldMap note = new FieldMap("ANYO", "SERIE", "NUMERO", "FORMATO");
		note.put("ANYO", (Object) 2026);
		note.put("SERIE", (Object) "V");
		note.put("NUMERO", (Object) 1);
		note.put("FORMATO", (Object) 2);
		later(() -> context.runReport("PackingList", note));
		String[] shown = new String[1];
		when("Packing List - Imprimir", d -> {
			shown[0] = ((BaseDialog) d).getParams().get("NUMERO") + " " + ((BaseDialog) d).getParams().get("FORMATO");
			button(d, "Cancelar").doClick();
		});
		assertEquals("1 2", shown[0]);
	}

	/** Compras > Facturas > Impresión to Excel: the file is named after the invoice (PurchaseInvoicePrint.getFileName). */
	@Test
	void anExportIsNamedByTheReport() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		PurchaseInvoicePrint report = new PurchaseInvoicePrint(context, params);
		FieldMap invoice = new FieldMap("PROVEEDOR", "FECHA", "NUMERO", "FORMATO", "NUMCOPIAS");
		invoice.put("PROVEEDOR", (Object) 1);
		invoice.put("FECHA", (Object) new lib.util.XDate(20261212));
		invoice.put("NUMERO", (Object) "F-100");
		invoice.put("FORMATO", (Object) 1);
		invoice.put("NUMCOPIAS", (Object) 1);
		report.setDestination(ReportBase.EXCEL);
		later(() -> {
			try
			{
				report.print(invoice);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		String[] name = new String[1];
		when(null, d -> {
			JFileChooser chooser = first(d, JFileChooser.class);
			name[0] = chooser.getSelectedFile().getName();
			chooser.cancelSelection();
		});
		assertEquals(PurchaseInvoiceWindow.invoiceFileName(invoice) + ".xlsx", name[0]);
	}

	/**
	 * Fraccionar el albarán, Acción > Aplicar Porcentaje 50 on all lines: the grid, read again, shows
	 * what stays on each line (half), the lines stay selected, and the fraction goes to the split.
	 */
	@Test
	void aPercentageSplitsHalfOfEachLine() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		String[] seen = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			SplitDeliveryNote split = new SplitDeliveryNote(context, params);
			FieldMap note = new FieldMap("ANYO", "SERIE", "NUMERO");
			note.put("ANYO", (Object) 2026);
			note.put("SERIE", (Object) "V");
			note.put("NUMERO", (Object) 2);
			split.editor.lines.queryByKey("LINEA", note);
			SplitPercentageDialog dialog = new SplitPercentageDialog(split, context);
			first(dialog, NumberField.class).setValue((Object) 50);
			dialog.applyPercentage();
			JTable grid = first(split.editor.lines, JTable.class);
			seen[0] = grid.getSelectedRowCount() + " " + grid.getValueAt(0, grid.getColumnCount() - 1) + " " + grid.getValueAt(1, grid.getColumnCount() - 1)
				+ " " + split.editor.lines.getSelectedRows().get(0).getDecimal("#FUNIDADES").intValue();
		});
		assertEquals("2 4.00 2.00 4", seen[0]);
	}

	/**
	 * Fraccionar el albarán, Aceptar to a new note: the procedure, called as the window calls it, puts half of each
	 * line on the new note, line after line in their order (each moved line goes in as line 1, RecordForm moves the
	 * others down), and leaves the rest on the old one.
	 */
	@Test
	void theSplitMovesHalfOfEachLineToANewNote() throws Exception
	{
		ProcedureRegistry.registerProcedures();
		try (Statement s = db.createStatement())
		{
			s.execute("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN) VALUES (2026,'V',3,1,DATE '2026-12-13',1,60)");
			s.execute("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,FECHA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,CLIENTE,TIPOIVA,TIPOLIN,CAJAS,PCOSTE,DTO1,DTO2,DTO3,ALMACEN)"
				+ " VALUES (2026,'V',3,1,DATE '2026-12-13','1',4,12,0,1,1,'N',0,10,0,0,0,1),(2026,'V',3,2,DATE '2026-12-13','1',2,12,0,1,1,'N',0,10,0,0,0,1)");
		}
		XArray lines = new XArray();
		for (Object[] l : new Object[][] { { 1, "1", new BigDecimal("4.00"), 0, new BigDecimal("2.00"), 0 }, { 2, "1", new BigDecimal("2.00"), 0, new BigDecimal("1.00"), 0 } })
			lines.add(new XArray(java.util.Arrays.asList(l)));
		try (PreparedStatement stmt = db.prepareStatement("CALL VENALBARANES_FRACCIONAR (?,?,?,?,?,?,?,?,?,?)"))
		{
			Object[] args = { 2026, "V", 3, 1, Boolean.TRUE, 2026, "V", null, new XDate(20261213), lines };
			for (int i = 0; i < args.length; i++)
				stmt.setObject(i + 1, args[i]);
			stmt.executeUpdate();
		}
		assertEquals("1 2.00 2 1.00", row("SELECT GROUP_CONCAT(LINEA || ' ' || UNIDADES ORDER BY LINEA SEPARATOR ' ') FROM VENALBLIN WHERE NUMERO=3"));
		assertEquals("1 2.00 2 1.00", row("SELECT GROUP_CONCAT(LINEA || ' ' || UNIDADES ORDER BY LINEA SEPARATOR ' ') FROM VENALBLIN WHERE NUMERO=4"));
		// The old note keeps its header while it has lines.
		assertEquals("1", row("SELECT COUNT(*) FROM VENALBARANES WHERE ANYO=2026 AND SERIE='V' AND NUMERO=3"));
	}
}
