package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.FocusEvent;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the dialogs' links read and write (a purchase note's supplier, a client's note, a label format). */
class DialogLinksTest
{
	@TempDir
	static Path dir;
	static AppContext context;

	@BeforeAll
	static void database() throws Exception
	{
		// The point of sale's database (seller 1, article A101, register 1 open), with a client's note, a supplier's note and a label format.
		PosTicketTest.dir = dir;
		PosTicketTest.database();
		try (Statement s = PosTicketTest.con.createStatement())
		{
			for (String sql : new String[] {
				"INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,OBSERV) VALUES ('C',430001,'Bar Pepe SL','Cliente de terraza')",
				"INSERT INTO CLIENTES (CODIGO,TIPO,BLOQUEADO) VALUES (430001,'C',FALSE)",
				"INSERT INTO PROVEEDORES (CODIGO,TIPO,FORMAPAGO,MONEDA) VALUES (1,'P',1,1)",
				"INSERT INTO COMALBARANES (PROVEEDOR,FECHA,NUMERO) VALUES (1,DATE '2026-12-01','AC-1')",
				"INSERT INTO FORARTICETIQ (CODIGO,NOMBRE,PAGFILAS,PAGCOLUMNAS) VALUES (2,'CADUCIDAD LOTES',3,3)" })
				s.executeUpdate(sql);
		}
		PosTicketTest.con.commit();
		// The formats' list that F4 opens, over the point of sale's context.
		FormDescriptor formats = new FormDescriptor(null, "Formatos", PosTicketTest.con, "FORARTICETIQ", "CODIGO");
		formats.addColumn("CODIGO", "Código", 3, "CODIGO");
		AppContext pos = PosTicketTest.context;
		context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(DialogLinksTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().equals("findListing") ? formats : m.getName().equals("getPermissions") ? UserRights.current() : m.invoke(pos, a));
	}

	static String row(String sql) throws Exception
	{
		try (Statement s = PosTicketTest.con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
		}
	}

	/** Ventas > Presupuestos > Menú > Generar albarán de compra: the supplier typed first stays as Fecha and Número are left; a date and number in use are refused. */
	@Test
	void aPurchaseNotesSupplierTypedFirstIsKept() throws Exception
	{
		PurchaseDeliveryNoteDialog dialog = new PurchaseDeliveryNoteDialog(new QuoteBasePanel(context, PosTicketTest.params));
		// As showDialog opens it; then Proveedor, Fecha and Número typed in that order, each left.
		dialog.reset();
		dialog.formSupport.refreshAll();
		List<TextField> f = StartTest.find(dialog, TextField.class);
		f.get(0).setObject(1);
		f.get(2).setObject(new lib.util.XDate("01-12-2026"));
		f.get(3).setObject("AC-2");
		for (TextField left : List.of(f.get(2), f.get(3)))
			for (java.awt.event.FocusListener l : left.getFocusListeners())
				l.focusLost(new FocusEvent(left, FocusEvent.FOCUS_LOST));
		assertEquals(1, f.get(0).getObject());
		dialog.formSupport.validate();
		f.get(3).setObject("AC-1");
		assertEquals("El registro ya existe.", assertThrows(ValidationException.class, dialog.formSupport::validate).getMessage());
	}

	/** TPV > Punto de venta > Finalizar > Nota, client 430001, its note changed under Observ. cliente, Aceptar: the note is written and so is the client's. */
	@Test
	void aClientsNoteChangedAtTheFinishIsStored() throws Exception
	{
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		PosWindow pos = PosTicketTest.openSale();
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			InvoiceNoteDialog dialog = new InvoiceNoteDialog(pos);
			dialog.loadFromParent();
			StartTest.find(dialog, NumberField.class).get(1).setObject(430001);
			dialog.formSupport.refreshAll();
			TextAreaPanel notes = StartTest.find(dialog, TextAreaPanel.class).get(1);
			assertEquals("Cliente de terraza", notes.getObject());
			notes.setObject("Paga con tarjeta");
			StartTest.find(dialog, CheckBox.class).get(0).setSelected(false);
			dialog.confirmDialog();
		}));
		assertEquals("N|430001", row("SELECT TIPO,CLIENTE FROM TICKETS"));
		assertEquals("Bar Pepe SL|Paga con tarjeta", row("SELECT NOMBREF,OBSERV FROM CONTACTOS WHERE TIPO='C' AND CODIGO=430001"));
	}

	/**
	 * Almacén > Artículos > Impresión de etiquetas: a format that doesn't exist is refused; format 2 typed, or chosen with F4,
	 * shows its name and 3 x 3 = 9 labels, so the sheet may start at its fifth place.
	 */
	@Test
	void aLabelFormatTypedOrChosenGivesItsSheet() throws Exception
	{
		org.junit.jupiter.api.Assumptions.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		FilterDialog dialog = new LabelReport(context, PosTicketTest.params.getGeneralParams()).getFilterDialog();
		List<TextField> f = StartTest.find(dialog, TextField.class);
		java.util.function.Supplier<String> sheet = () -> f.get(3).getText() + " " + f.get(4).getText() + " x " + f.get(5).getText() + " = " + f.get(6).getText();
		String title = dialog.getTitle() + ": ";
		assertEquals(List.of(title + "Formato inexistente"), FormStatesTest.shown(() -> FormStatesTest.typeIn(f.get(2), "9")));
		assertEquals(List.of(), FormStatesTest.shown(() -> {
			FormStatesTest.typeIn(f.get(2), "2");
			FormStatesTest.typeIn(f.get(7), "5");
		}));
		assertEquals("CADUCIDAD LOTES 3 x 3 = 9", sheet.get());
		for (int i = 2; i < 7; i++)
			f.get(i).setObject(null);
		// F4 on Formato, its list's row accepted.
		java.awt.EventQueue.invokeLater(() -> f.get(2).getActionMap().get("list").actionPerformed(null));
		javax.swing.JDialog list = StartTest.waitFor(() -> StartTest.visible(javax.swing.JDialog.class, d -> "Formatos".equals(d.getTitle())));
		java.awt.EventQueue.invokeAndWait(list.getRootPane().getDefaultButton()::doClick);
		java.awt.EventQueue.invokeAndWait(() -> { });
		assertEquals("CADUCIDAD LOTES 3 x 3 = 9", sheet.get());
	}
}
