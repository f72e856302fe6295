package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/** Rules of the point of sale and the restaurant orders, on a database made as `Main new` makes it. */
class PosRulesTest
{
	@TempDir
	static Path dir;
	static Connection con;
	static AppContext context;
	static ManagementParams params;

	@BeforeAll
	static void database() throws Exception
	{
		System.setProperty("bd4.data", dir.resolve("bd4").toString());
		DatabaseCreator.create("localhost/gest", 2026);
		ProcedureRegistry.registerProcedures();
		con = ConnectionBase.openConnection("localhost/gest_2026_1", "DBA");
		params = new ManagementParams(con);
		SessionInfo[] session = new SessionInfo[1];
		context = (AppContext) java.lang.reflect.Proxy.newProxyInstance(PosRulesTest.class.getClassLoader(),
			new Class<?>[] { AppContext.class }, (p, m, a) -> m.getName().matches("getConnection|getDatabase|database") ? con
				: m.getName().equals("getEnvironment") ? params.getGeneralParams() : m.getName().equals("getSession") ? session[0]
				: m.getName().equals("getRights") ? UserRights.current() : null);
		session[0] = new SessionInfo("localhost", "DBA", "", context);
		try (java.sql.PreparedStatement ps = con.prepareStatement("CALL TPV_CAJASPVH (?,?,?)"))
		{
			ps.setObject(1, 1);
			ps.setObject(2, 1);
			ps.setObject(3, new lib.util.XDate());
			ps.execute();
		}
		con.commit();
	}

	static List<DecimalField> decimals(Component c, List<DecimalField> out)
	{
		if (c instanceof DecimalField)
			out.add((DecimalField) c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				decimals(k, out);
		return out;
	}

	@Test
	void cashShortOfTheChargeIsRefusedWithoutACard() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				PosWindow pos = new PosWindow(context, params);
				pos.panel.totalField.setObject(new BigDecimal("23.20"));
				pos.panel.vendedorField.setObject(1);
				pos.panel.clienteField.setObject(1);
				SaleFinishDialog dialog = new SaleFinishDialog(pos);
				dialog.setTicketMode(true);
				dialog.loadFromSale();
				// Total, discount, charge, cash and remainder, in the order the dialog shows them.
				List<DecimalField> fields = decimals(dialog.getContentPane(), new ArrayList<>());
				// 10 in cash leaves -13.20 to pay, and no card is given: Aceptar is refused.
				fields.get(3).setObject(new BigDecimal("10"));
				fields.get(4).setObject(new BigDecimal("-13.20"));
				ValidationException e = assertThrows(ValidationException.class, dialog.formSupport::validate);
				assertEquals("Tarjeta", e.getMessage());
				// 30 in cash covers the charge (6.80 to give back): it passes.
				fields.get(3).setObject(new BigDecimal("30"));
				fields.get(4).setObject(new BigDecimal("6.80"));
				dialog.formSupport.validate();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void cobrarChargesTheTicketOfAFinishedOrder() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,TOTAL) VALUES (900,2026,1,1,'T',900,CURRENT_DATE,17.40)");
			s.executeUpdate("INSERT INTO COMANZONAS (ALMACEN,NUMERO,NOMBRE) VALUES (1,2,'Salon')");
			s.executeUpdate("INSERT INTO COMANPDTPAG (ALMACEN,ZONA,MESA,TICKET) VALUES (1,2,7,900)");
		}
		con.commit();
		// Cobrar in the window of warehouse 1 offers the table's ticket; choosing it charges it.
		OrderWindow[] window = new OrderWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new OrderWindow(context, params, 1, 1));
		SwingUtilities.invokeLater(window[0]::collectOrder);
		javax.swing.JButton table = null;
		for (int i = 0; i < 100 && table == null; i++)
		{
			Thread.sleep(100);
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing())
					for (Component c : ((javax.swing.JDialog) w).getContentPane().getComponents())
						if (c instanceof Container)
							for (Component b : ((Container) c).getComponents())
								if (b instanceof javax.swing.JButton && ((javax.swing.JButton) b).getText().startsWith("Mesa 2.7"))
									table = (javax.swing.JButton) b;
		}
		SwingUtilities.invokeAndWait(table::doClick);
		SwingUtilities.invokeAndWait(() -> { });
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT ENTREGADO FROM TICKETS WHERE CODIGO=900"))
		{
			rs.next();
			assertEquals(0, new BigDecimal("17.40").compareTo(rs.getBigDecimal(1)));
		}
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM COMANPDTPAG"))
		{
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void comandasShowsTheFirstFamilysArticlesAtOpening() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PVTACTIL (CODIGO,ARTANCHURA,ARTALTURA,NOMBRE) VALUES (1,90,60,'Barra')");
			s.executeUpdate("INSERT INTO PVFAMILIAS (FAMILIA,NOMBRE,TACTIL) VALUES (1,'Bebidas',1)");
			s.executeUpdate("INSERT INTO PVFAMILIAS (FAMILIA,NOMBRE,TACTIL) VALUES (2,'Comidas',1)");
			s.executeUpdate("INSERT INTO PVARTICULOS (TACTIL,FAMILIA,ARTICULO,LINEA) VALUES (1,1,'1',1)");
			s.executeUpdate("UPDATE CAJASPV SET TACTIL=1 WHERE ALMACEN=1 AND NUMERO=1");
		}
		con.commit();
		// The window of cash desk 1/1 reads its touch layout: the first family, ticked, shows its articles.
		OrderWindow[] window = new OrderWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new OrderWindow(context, params, 1, 1));
		for (int i = 0; i < 50 && window[0].items == null; i++)
			SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> assertEquals(window[0].items.get(0), window[0].collectScroll.getViewport().getView()));
	}

	@Test
	void comandasHeaderIsWholeBesideTheFamilies() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PVTACTIL (CODIGO,ARTANCHURA,ARTALTURA,NOMBRE) VALUES (2,90,60,'Terraza')");
			s.executeUpdate("INSERT INTO PVFAMILIAS (FAMILIA,NOMBRE,TACTIL) VALUES (1,'ROPA',2)");
			s.executeUpdate("INSERT INTO PVFAMILIAS (FAMILIA,NOMBRE,TACTIL) VALUES (2,'COMPLEMENTOS',2)");
			s.executeUpdate("INSERT INTO PVARTICULOS (TACTIL,FAMILIA,ARTICULO,LINEA) VALUES (2,1,'1',1)");
			s.executeUpdate("UPDATE CAJASPV SET TACTIL=2 WHERE ALMACEN=1 AND NUMERO=1");
		}
		con.commit();
		// The window of cash desk 1/1 opens in a desktop of 1100x706, as in the main window at its opening size:
		// beside the families and the keypad, the header's Zona, Mesa and Total lie whole.
		OrderWindow[] window = new OrderWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JFrame main = new javax.swing.JFrame();
			main.setContentPane(new javax.swing.JDesktopPane());
			main.setSize(1100, 706);
			main.addNotify();
			main.validate();
			window[0] = new OrderWindow(context, params, 1, 1);
			main.getContentPane().add(window[0]);
		});
		for (int i = 0; i < 50 && window[0].items == null; i++)
			SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> {
			window[0].validate();
			for (javax.swing.JComponent field : new javax.swing.JComponent[] { window[0].mainPanel.zone, window[0].mainPanel.table, window[0].mainPanel.total })
			{
				assertTrue(field.getWidth() > 0);
				assertEquals(field.getWidth(), field.getVisibleRect().width);
			}
		});
	}

	/** A touch layout's rows by SQL, then TPV > Configuración > Config. TPV táctil opened on it, its first family chosen. */
	static TouchPosConfigForm touchLayout(int layout, String... rows) throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("INSERT INTO PVTACTIL (CODIGO,ARTANCHURA,ARTALTURA,NOMBRE) VALUES (" + layout + ",90,60,'Tienda')");
			for (String row : rows)
				s.executeUpdate(row);
		}
		con.commit();
		TouchPosConfigForm window = new TouchPosConfigForm(RecordSaveTest.context(con));
		window.addNotify();
		RecordFormFaultsTest.onEdt(() -> assertTrue(window.terminalPanel.find(layout)));
		click(window.familiesPanel, 0);
		return window;
	}

	/** A click on row i of a form's list, then what it brings through the event queue, as before the user's next step. */
	static void click(BaseForm form, int i) throws Exception
	{
		RecordFormFaultsTest.onEdt(() -> form.formSupport.grid.grid.setRowSelectionInterval(i, i));
		RecordFormFaultsTest.onEdt(() -> { });
	}

	/** The button Nuevo of a form of lines ("Nuevo: Artículos"), then the form's fields given these values and saved, as Guardar does. */
	static void newLine(TouchPosConfigForm window, BaseForm form, Object... values) throws Exception
	{
		RecordFormFaultsTest.onEdt(() -> DocumentWindowsTest.click(window.recordBar, "Nuevo: " + form.formSupport.params.get("title")));
		RecordFormFaultsTest.onEdt(() -> {
			for (int i = 0; i < values.length; i += 2)
				form.formSupport.fields.put((String) values[i], values[i + 1]);
			form.save();
		});
	}

	static Object value(String sql) throws Exception
	{
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** TPV > Facturación de tickets: the VAT entry that takes the ticket out of its closing's VAT names the invoice made for it. */
	@Test
	void anExchangesVatEntryNamesItsInvoice() throws Exception
	{
		try (Statement s = con.createStatement())
		{
			s.executeUpdate("UPDATE PARTPV SET ALBSCANJE='V',IVASCANJEADA='V'");
			s.executeUpdate("INSERT INTO CUENTAS (CODIGO,NOMBRE) VALUES ('4300000001','Ventas contado')");
			s.executeUpdate("UPDATE CONTACTOS SET CUENTA='4300000001' WHERE TIPO='C' AND CODIGO=1");
			s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,CAMBIO,BASEEX,GASTOSF,IVAPOR1,IVABIM1,IVAIMP1,RECPOR1,RECBIM1,RECIMP1,"
				+ "IVAPOR2,IVABIM2,IVAIMP2,RECPOR2,RECBIM2,RECIMP2,IVAPOR3,IVABIM3,IVAIMP3,RECPOR3,RECBIM3,RECIMP3,IVAPOR4,IVABIM4,IVAIMP4,RECPOR4,RECBIM4,RECIMP4) "
				+ "VALUES (2026,'T',950,CURRENT_DATE,'C',1,1,0,0,21,10,2.10,5.2,0,0,10,0,0,1.4,0,0,4,0,0,0.5,0,0,0,0,0,0,0,0)");
			s.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,CERRADA,IVAPOR1,IVAPOR2,IVAPOR3,IVAPOR4,IVAANYO,IVASERIE,IVANUMERO) "
				+ "VALUES (1,9,CURRENT_DATE,TRUE,21,10,4,0,2026,'T',950)");
			s.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,CLIENTE,TOTAL,ENTREGADO) VALUES (950,2026,1,9,'T',950,CURRENT_DATE,1,12.10,12.10)");
			s.executeUpdate("INSERT INTO TICKETSLIN (TICKET,LINEA,FECHA,NOMBRE,UNIDADES,PRECIO,PRECIOFIN,TIPOIVA,ALMACEN) VALUES (950,1,CURRENT_DATE,'Taza',1,12.10,12.10,1,1)");
		}
		lib.util.XArray ticket = new lib.util.XArray(2), tickets = new lib.util.XArray();
		ticket.add(950);
		ticket.add(new BigDecimal("12.10"));
		tickets.add(ticket);
		try (java.sql.PreparedStatement ps = con.prepareStatement("CALL TPV_CANJEAR (?,?,?,?,?)"))
		{
			Object[] v = { 1, new lib.util.XDate(), new lib.util.XTime(), false, tickets };
			for (int i = 0; i < v.length; i++)
				ps.setObject(i + 1, v[i]);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(rs.getString("SERIE").trim() + "." + rs.getObject("NUMERO"),
				value("SELECT DOCUMENTO FROM IVAREP WHERE SERIE='V' AND OBSERV LIKE 'Ticket 2026-1.9.950:%'"));
		}
	}

	/** Family 1 ROPA renumbered 5, Guardar: Familias: the form still shows ROPA, and a new article goes to family 5. */
	@Test
	void aRenumberedTouchFamilyStaysTheFamilyShown() throws Exception
	{
		TouchPosConfigForm window = touchLayout(3, "INSERT INTO PVFAMILIAS (TACTIL,FAMILIA,NOMBRE) VALUES (3,1,'ROPA'),(3,2,'COMPLEMENTOS')",
			"INSERT INTO PVARTICULOS (TACTIL,FAMILIA,ARTICULO,LINEA) VALUES (3,1,'1',1),(3,2,'1',1)");
		RecordFormFaultsTest.onEdt(() -> {
			window.familiesPanel.formSupport.fields.put("FAMILIA", 5);
			window.familiesPanel.save();
		});
		RecordFormFaultsTest.onEdt(() -> assertEquals("ROPA", window.familiesPanel.formSupport.fields.get("NOMBRE")));
		newLine(window, window.articlesPanel, "ARTICULO", "1");
		assertEquals(2L, value("SELECT COUNT(*) FROM PVARTICULOS WHERE TACTIL=3 AND FAMILIA=5"));
		assertEquals(1L, value("SELECT COUNT(*) FROM PVARTICULOS WHERE TACTIL=3 AND FAMILIA=2"));
	}

	/** An article saved with Línea empty takes the next line of its family; clicked, Borrar: Artículos deletes it. */
	@Test
	void anArticleSavedWithoutItsLineIsNumberedAndDeleted() throws Exception
	{
		TouchPosConfigForm window = touchLayout(4, "INSERT INTO PVFAMILIAS (TACTIL,FAMILIA,NOMBRE) VALUES (4,1,'ROPA')",
			"INSERT INTO PVARTICULOS (TACTIL,FAMILIA,ARTICULO,LINEA) VALUES (4,1,'1',1)");
		newLine(window, window.articlesPanel, "ARTICULO", "1");
		assertEquals(2, value("SELECT MAX(LINEA) FROM PVARTICULOS WHERE TACTIL=4 AND FAMILIA=1"));
		click(window.articlesPanel, 0);
		click(window.articlesPanel, 1);
		RecordFormFaultsTest.onEdt(window.articlesPanel::delete);
		assertEquals(1, value("SELECT MAX(LINEA) FROM PVARTICULOS WHERE TACTIL=4"));
	}

	/** A family saved with Nº empty takes the next number of its layout (not of layout 6); clicked, Borrar: Familias deletes it. */
	@Test
	void aFamilySavedWithoutItsNumberIsNumberedAndDeleted() throws Exception
	{
		TouchPosConfigForm window = touchLayout(5, "INSERT INTO PVTACTIL (CODIGO,ARTANCHURA,ARTALTURA,NOMBRE) VALUES (6,90,60,'Bar')",
			"INSERT INTO PVFAMILIAS (TACTIL,FAMILIA,NOMBRE) VALUES (5,1,'ROPA'),(6,9,'BEBIDAS')");
		newLine(window, window.familiesPanel, "NOMBRE", "CALZADO");
		assertEquals(2, value("SELECT FAMILIA FROM PVFAMILIAS WHERE TACTIL=5 AND NOMBRE='CALZADO'"));
		click(window.familiesPanel, 0);
		click(window.familiesPanel, 1);
		RecordFormFaultsTest.onEdt(window.familiesPanel::delete);
		assertEquals(1L, value("SELECT COUNT(*) FROM PVFAMILIAS WHERE TACTIL=5"));
	}
}
