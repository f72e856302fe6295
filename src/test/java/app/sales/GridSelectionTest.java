package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rows marked in the grids, on the order P/1 of
 * OrderServiceCanonTest (Taladro 2 with its canon line, Martillo 1; Taladro's row taken with 1 unit): a purchase order
 * from a quote's lines marked, Servicio's Descartar and its second note, a payment order of the payments filtered, the
 * jobs marked for a manual invoice.
 */
class GridSelectionTest
{
	@TempDir
	Path dir;
	OrderServiceCanonTest order = new OrderServiceCanonTest();

	@BeforeEach
	void open() throws Exception
	{
		order.dir = dir;
		order.takeTaladroOneOfTwo();
		try (Statement s = order.db.createStatement())
		{
			s.executeUpdate("INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1),(2,'P',1,1)");
		}
		order.db.commit();
	}

	/** The program's context: its database (a connection of their own for its processes), the rights of DBA and the company's session. */
	AppContext context() throws Exception
	{
		UserRights rights = UserRights.load(order.db, "DBA");
		Session session = new ManagementParams(order.db).getEnvironment();
		return (AppContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppContext.class }, (p, m, a) ->
			m.getName().matches("getConnection|getDatabase|database") ? order.db : m.getName().equals("openConnection") ? data.jdbc.ConnectionBase.openConnection("localhost/gest_2026_1", "DBA")
				: m.getReturnType() == UserRights.class ? rights : m.getReturnType() == Session.class ? session : null);
	}

	/** Ventas > Presupuestos > Mantenimiento, Menú > Generar pedido de compra: the quote's lines listed, Martillo's marked into P/1 of supplier 1. */
	@Test
	void aPurchaseOrderFromAQuoteTakesTheLinesMarked() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			s.executeUpdate("INSERT INTO PRESUPSERIES (CODIGO,NOMBRE) VALUES ('Q1','Presupuestos')");
			s.executeUpdate("INSERT INTO PRESUPUESTOS (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,MONEDA,CAMBIO,TOTAL) VALUES (2026,'Q1',1,1,CURRENT_DATE,1,1,1,72)");
			s.executeUpdate("INSERT INTO PRESUPLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) VALUES "
				+ "(2026,'Q1',1,1,'4','Taladro',2,30,0,1),(2026,'Q1',1,2,'3','Martillo',1,12,0,1)");
		}
		order.db.commit();
		QuoteBasePanel window = new QuoteBasePanel(context(), new ManagementParams(order.db));
		window.showInitialValues();
		DocumentWindowsTest.click(window.recordBar, "Primero");
		PurchaseOrderDialog dialog = new PurchaseOrderDialog(window);
		dialog.reset();
		JTable lines = DocumentWindowsTest.first(dialog, JTable.class);
		assertEquals(2, lines.getRowCount());
		List<TextField> fields = StartTest.find(dialog, TextField.class);
		fields.get(0).setObject(2026);
		fields.get(1).setObject("P");
		fields.get(2).setObject(1);
		lines.setRowSelectionInterval(1, 1);
		dialog.save();
		assertEquals("2026 P 1 1 2026 Q1 1; 1 3 1.00; ", order.seen("SELECT ANYO,SERIE,NUMERO,PROVEEDOR,PRESANYO,PRESSERIE,PRESNUMERO FROM COMPEDIDOS",
			"SELECT LINEA,ARTICULO,UNIDADES FROM COMPEDLIN"));
	}

	/** Compras > Ofertas > Mantenimiento, Menú > Generar pedido: Cancelar with a line marked unmarks it and the offer's lines stay listed; a second Cancelar closes. */
	@Test
	void cancellingTheOrderOfAnOfferFirstUnmarksItsLine() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			s.executeUpdate("INSERT INTO COMOFERTAS (ANYO,NUMERO,PROVEEDOR,FECHA,TOTAL) VALUES (2026,1,1,CURRENT_DATE,72)");
			s.executeUpdate("INSERT INTO COMOFERLIN (ANYO,NUMERO,LINEA,ARTICULO,NOMBRE,UNIDADES,PRECIO,DESCUENTO,TIPOIVA) VALUES "
				+ "(2026,1,1,'4','Taladro',2,30,0,1),(2026,1,2,'3','Martillo',1,12,0,1)");
		}
		order.db.commit();
		PurchaseOfferWindow window = new PurchaseOfferWindow(context(), new ManagementParams(order.db));
		window.showInitialValues();
		DocumentWindowsTest.click(window.recordBar, "Primero");
		PurchaseOfferOrderDialog dialog = new PurchaseOfferOrderDialog(window);
		dialog.resetForm();
		JTable lines = DocumentWindowsTest.first(dialog, JTable.class);
		lines.setRowSelectionInterval(1, 1);
		assertFalse(dialog.confirmClose());
		assertEquals("2 -1", lines.getRowCount() + " " + lines.getSelectedRow());
		assertTrue(dialog.confirmClose());
	}

	/**
	 * Ventas > Pedidos > Servicio, list mode, Taladro's row marked, Descartar, '¿Desea seleccionar todas las líneas?' Sí:
	 * 'Total servido' counts both rows at their pending units, 72,00; so does a second Descartar with both marked.
	 */
	@Test
	void selectingAllLinesCountsTheRowsMarkedBefore() throws Exception
	{
		DocumentWindowsTest.first(order.service, ColumnSet.class).showList();
		for (int time = 0; time < 2; time++)
		{
			DialogHookJoinsTest.later(DialogHookJoinsTest.button(order.service, "Descartar")::doClick);
			DialogHookJoinsTest.when("Servicio de pedidos", d -> DialogHookJoinsTest.later(DialogHookJoinsTest.button(d, "Sí")::doClick));
			Thread.sleep(1000);
			EventQueue.invokeAndWait(() -> assertEquals("72.00", order.service.totalField.getDecimal().toString()));
		}
	}

	/** Ventas > Pedidos > Servicio, Martillo's row alone into V/1: the row left, Taladro, marked again, proposes its 2 pending units (60,00), and V/2 takes them. */
	@Test
	void theRowLeftAfterANoteProposesItsPendingUnits() throws Exception
	{
		DocumentWindowsTest.first(order.service, ColumnSet.class).showList();
		DocumentWindowsTest.first(order.service, JTable.class).setRowSelectionInterval(1, 1);
		assertEquals("12.00", order.serveFromTheList());
		DocumentWindowsTest.first(order.service, JTable.class).setRowSelectionInterval(0, 0);
		assertEquals("60.00", order.serveFromTheList());
		assertEquals("1 3 1.00; 2 4 2.00; 2 5 2.00; ", order.seen("SELECT NUMERO,ARTICULO,UNIDADES FROM VENALBLIN ORDER BY NUMERO,LINEA"));
	}

	/**
	 * Ventas > Pedidos > Servicio, Taladro's 1 given, the line editor on Martillo, its row: Unidades 1, Aceptar: 'Total servido'
	 * 42,00, the note form's, and V/1 serves both, 43,50 with the canon line (before: 30,00 shown and offered, Martillo left out).
	 */
	@Test
	void theLineTheEditorMovesOnToIsServedWithItsUnits() throws Exception
	{
		StartTest.find(order.service, ScaledNumberField.class).get(0).setObject(java.math.BigDecimal.ONE);
		order.service.acceptPressed();
		assertEquals("42.00", order.service.totalField.getDecimal().toString());
		DocumentWindowsTest.first(order.service, ColumnSet.class).showList();
		assertEquals("42.00", order.serveFromTheList());
		assertEquals("43.50; 1 4 1.00; 2 5 1.00; 3 3 1.00; ", order.seen("SELECT TOTALBARAN FROM VENALBARANES", "SELECT LINEA,ARTICULO,UNIDADES FROM VENALBLIN ORDER BY LINEA"));
	}

	/**
	 * Ventas > Pedidos > Servicio, 'Servir línea a línea en mismo albarán': Taladro's row, Unidades 1, Aceptar, the note form's
	 * Aceptar (V/1); the line editor stays on Taladro: Unidades 1, Aceptar serves its rest into V/1, Martillo left pending (before:
	 * nothing served, the 1 went into the row only and the editor moved on to Martillo, marked for the next Aceptar).
	 */
	@Test
	void theLineLeftInTheEditorIsServedIntoTheSameNote() throws Exception
	{
		order.frame = new OrderServiceFrame(context(), new ManagementParams(order.db));
		order.service = order.frame.linesPanel;
		order.service.showInitialValues();
		order.service.year.setObject(2026);
		order.service.series.setObject("P");
		order.service.number.setObject(1);
		order.service.warehouse.setObject(1);
		order.service.serveLineByLine.setSelected(true);
		order.service.acceptPressed();
		DocumentWindowsTest.first(order.service, JTable.class).setRowSelectionInterval(0, 0);
		ScaledNumberField units = StartTest.find(order.service, ScaledNumberField.class).get(0);
		units.setObject(java.math.BigDecimal.ONE);
		order.serveFromTheList();
		units.setObject(java.math.BigDecimal.ONE);
		order.service.acceptPressed();
		assertEquals("63.00; 1 2.00 true; 2 2.00 true; 3 0.00 false; ", order.seen("SELECT TOTALBARAN FROM VENALBARANES",
			"SELECT LINEA,UNISERVIDO,SERVIDO FROM VENPEDLIN ORDER BY LINEA"));
	}

	/**
	 * Contabilidad > Emisión de órdenes de pagos, FP-2 clicked, Menú > Emitir una orden para los pagos seleccionados, Aceptar: the
	 * payments read again, FP-1 and FP-4, come with none marked (before: FP-4, in FP-2's place, marked for the next order).
	 */
	@Test
	void afterAnOrderNoPaymentStaysMarked() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('B',1,'Banco Uno')");
			s.executeUpdate("INSERT INTO BANCOS (CODIGO,NOMBRE) VALUES (1,'Banco Uno')");
			s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE) VALUES "
				+ "(1,'P',1,CURRENT_DATE,'FP-1','0',300),(2,'P',2,CURRENT_DATE,'FP-2','0',150.25),(4,'P',1,CURRENT_DATE,'FP-4','0',25)");
		}
		order.db.commit();
		PaymentOrdersPanel payments = new PaymentOrdersWindow(context(), new ManagementParams(order.db).getEnvironment()).orderPanel;
		StartTest.waitFor(() -> payments.grid.getRowCount() == 3 ? true : null);
		payments.grid.grid.setRowSelectionInterval(1, 1);
		DialogHookJoinsTest.later(() -> {
			try
			{
				payments.handleAction("Emitir una orden para los pagos seleccionados", null);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		DialogHookJoinsTest.when("órdenes de pagos", d -> {
			PaymentOrderForm form = (PaymentOrderForm) d;
			form.chargeDate.setObject(new lib.util.XDate());
			form.bankField.setObject(1);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		StartTest.waitFor(() -> payments.grid.getRowCount() == 2 ? true : null);
		EventQueue.invokeAndWait(() -> assertEquals("[FP-1, FP-4] []", payments.grid.getRows().stream().map(r -> r.get("DOCUMENTO")).toList() + " "
			+ payments.grid.getSelectedRows().stream().map(r -> r.get("DOCUMENTO")).toList()));
	}

	/** Contabilidad > Emisión de órdenes de pagos, Tipo P, Código 1, Menú > Emitir una orden para todos los pagos: the order's total is FP-1's and FP-4's, 325,00. */
	@Test
	void anOrderForAllPaymentsTakesThoseFiltered() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			s.executeUpdate("INSERT INTO PAGOS (CODIGO,CONTIP,CONCOD,FECHAVEN,DOCUMENTO,SITUACION,IMPORTE) VALUES "
				+ "(1,'P',1,CURRENT_DATE,'FP-1','0',300),(2,'P',2,CURRENT_DATE,'FP-2','0',150.25),(4,'P',1,CURRENT_DATE,'FP-4','0',25)");
		}
		order.db.commit();
		PaymentOrdersPanel payments = new PaymentOrdersWindow(context(), new ManagementParams(order.db).getEnvironment()).orderPanel;
		payments.contactTypeFilter.setObject("P");
		payments.contactCodeFilter.setObject(1);
		StartTest.waitFor(() -> payments.grid.getRowCount() == 2 ? true : null);
		DialogHookJoinsTest.later(() -> {
			try
			{
				payments.handleAction("Emitir una orden para todos los pagos", null);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		Object[] total = new Object[1];
		DialogHookJoinsTest.when("órdenes de pagos", d -> {
			total[0] = DialogHookJoinsTest.first(d, DecimalField.class).getAmount();
			d.dispose();
		});
		assertEquals(new java.math.BigDecimal("325.00"), total[0]);
	}

	/**
	 * Ventas > Facturación > Manual, client 1, tab Trabajos: M/1 60,00 and M/2 30,00 marked (90,00), Consultar trabajo and
	 * back: no job stays marked and the total is 0,00; M/2 marked again: 30,00, M/2 alone marked for the invoice.
	 */
	@Test
	void backFromAJobConsultedNoJobStaysMarked() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			insertTwoJobs(s);
		}
		order.db.commit();
		ManualInvoicingFrame window = new ManualInvoicingDialog(context(), new ManagementParams(order.db)).listPane;
		javax.swing.JFrame shown = showForClientOne(window);
		EventQueue.invokeAndWait(() -> {
			try
			{
				window.save();
				window.jobsGrid.grid.setRowSelectionInterval(0, 1);
				assertEquals("90.00", window.total.getDecimal().toString());
				// Consultar trabajo (Sí), and back in the window: its ActivationListener reloads the grids.
				window.consultRequested = true;
				for (javax.swing.event.InternalFrameListener l : window.getInternalFrameListeners())
					l.internalFrameActivated(null);
				assertEquals("0.00 []", window.total.getDecimal() + " " + window.jobsGrid.getSelectedRows().stream().map(r -> r.get("NUMERO")).toList());
				window.jobsGrid.grid.setRowSelectionInterval(1, 1);
				assertEquals("30.00 [2]", window.total.getDecimal() + " " + window.jobsGrid.getSelectedRows().stream().map(r -> r.get("NUMERO")).toList());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			finally
			{
				shown.dispose();
			}
		});
	}

	/**
	 * Ventas > Facturación > Manual, client 1: note V/9 (36,00) marked, then in the tab Trabajos, Consultar > Seleccionar
	 * todos los trabajos (M/1 60,00, M/2 30,00): the total counts the note and both jobs, 126,00.
	 */
	@Test
	void selectingAllJobsKeepsTheNotesMarkedInTheTotal() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			insertTwoJobs(s);
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,NOFACTURAR,DTOCOM,DTOESP,DTOPPAG,CAMBIO,PORTES,EMBALAJES) "
				+ "VALUES (2026,'V',9,1,CURRENT_DATE,1,36,FALSE,0,0,0,1,0,0)");
		}
		order.db.commit();
		ManualInvoicingFrame window = new ManualInvoicingDialog(context(), new ManagementParams(order.db)).listPane;
		javax.swing.JFrame shown = showForClientOne(window);
		try
		{
			EventQueue.invokeAndWait(() -> {
				listNotesMarkingTheFirst(window);
				window.jobsGrid.activate();
			});
			StartTest.waitFor(() -> window.jobsGrid.isGridFocused() ? true : null);
			EventQueue.invokeLater(window::onConsult);
			javax.swing.JDialog menu = StartTest.waitFor(() -> StartTest.visible(javax.swing.JDialog.class, d -> d.getTitle().endsWith("Menú")));
			EventQueue.invokeAndWait(() -> StartTest.find(menu, javax.swing.JButton.class).stream()
				.filter(b -> "Seleccionar todos los trabajos".equals(b.getText())).findFirst().get().doClick());
			String[] seen = new String[1];
			EventQueue.invokeAndWait(() -> seen[0] = window.total.getDecimal() + " " + window.albaranesGrid.getSelectedRows().size() + " " + window.jobsGrid.getSelectedRows().size());
			assertEquals("126.00 1 2", seen[0]);
		}
		finally
		{
			EventQueue.invokeAndWait(shown::dispose);
		}
	}

	/** Jobs M/1 (60,00) and M/2 (30,00) of client 1, in a sales department M. */
	private static void insertTwoJobs(Statement s) throws java.sql.SQLException
	{
		s.executeUpdate("INSERT INTO DEPARTAMENTOS (CODIGO,NOMBRE,ALMACEN,IVASERIE,VENTAS) VALUES ('M','Mantenimiento',1,'V',TRUE)");
		s.executeUpdate("INSERT INTO TRABAJOS (ANYO,DEPARTAMENTO,NUMERO,CLIENTE,SITUACION,FECHA,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TOTALMOB,TOTALMAT,CAMBIO) "
			+ "VALUES (2026,'M',1,1,'2',CURRENT_DATE,1,0,0,0,40,20,1),(2026,'M',2,1,'2',CURRENT_DATE,1,0,0,0,30,0,1)");
	}

	/** Aceptar with client 1 typed lists his notes and jobs; the first note is marked. */
	private static void listNotesMarkingTheFirst(ManualInvoicingFrame window)
	{
		try
		{
			window.save();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		window.albaranesGrid.grid.setRowSelectionInterval(0, 0);
	}

	/** Shows the window in a 1400x900 desktop, as the main window does, with client 1 typed and the focus in its field. */
	private static javax.swing.JFrame showForClientOne(ManualInvoicingFrame window) throws Exception
	{
		javax.swing.JFrame shown = new javax.swing.JFrame();
		EventQueue.invokeAndWait(() -> {
			javax.swing.JDesktopPane desktop = new javax.swing.JDesktopPane();
			shown.setContentPane(desktop);
			shown.setBounds(0, 0, 1400, 900);
			desktop.add(window);
			window.setVisible(true);
			shown.setVisible(true);
			window.showInitialValues();
			window.clientCode.setObject(1);
			window.clientCode.requestFocusInWindow();
		});
		StartTest.waitFor(() -> window.clientCode.isFocusOwner() ? true : null);
		return shown;
	}

	/**
	 * Ventas > Facturación > Manual, client 1, note V/9 (3 x 12,00) paid 'Contado', a payment form without a type: in the invoice,
	 * Registrar cobros and Confirmar vencimientos ticked, Aceptar shows the due dates to confirm, one of 41,76 on the invoice's date.
	 */
	@Test
	void theDueDatesToConfirmOfAPaymentFormWithoutAType() throws Exception
	{
		try (Statement s = order.db.createStatement())
		{
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,FORMAPAGO,TOTALBARAN,NOFACTURAR,DTOCOM,DTOESP,DTOPPAG,CAMBIO,PORTES,EMBALAJES) "
				+ "VALUES (2026,'V',9,1,CURRENT_DATE,1,36,FALSE,0,0,0,1,0,0)");
			s.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOLIN,CAJAS,ALMACEN,CLIENTE,TIPOIVA,FECHA) "
				+ "VALUES (2026,'V',9,1,'3',3,12,0,'N',0,1,1,1,CURRENT_DATE)");
		}
		order.db.commit();
		ManualInvoicingDialog manual = new ManualInvoicingDialog(context(), new ManagementParams(order.db));
		ManualInvoicingFrame window = manual.listPane;
		javax.swing.JFrame shown = showForClientOne(window);
		try
		{
			java.util.ArrayList<?>[] rows = new java.util.ArrayList<?>[2];
			EventQueue.invokeAndWait(() -> {
				listNotesMarkingTheFirst(window);
				rows[0] = window.albaranesGrid.getSelectedRows();
				rows[1] = window.jobsGrid.getSelectedRows();
			});
			EventQueue.invokeLater(() -> {
				try
				{
					manual.formPane.saveInvoice(rows[0], rows[1]);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			StartTest.waitFor(() -> manual.formPane.isShowing() ? true : null);
			String[] dues = new String[1];
			EventQueue.invokeAndWait(() -> {
				for (String box : new String[] { "Registrar cobros", "Confirmar vencimientos" })
					StartTest.find(manual.formPane, CheckBox.class).stream().filter(b -> box.equals(b.getText())).findFirst().get().setSelected(true);
				try
				{
					manual.formPane.accept();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				List<CodeTable> tables = StartTest.find(manual.formPane, CodeTable.class);
				CodeTable due = tables.get(tables.size() - 1);
				dues[0] = due.getRowCount() + " " + due.getCell(0, 1) + " " + due.getCell(0, 2);
			});
			assertEquals("1 " + new lib.util.XDate() + " 41.76", dues[0]);
		}
		finally
		{
			EventQueue.invokeAndWait(() -> {
				manual.formPane.dispose();
				shown.dispose();
			});
		}
	}
}
