package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import lib.util.ObjectHolder;

/** The lists of a record window's key and of a report options window's code fields. */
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
				+ "('C',2,'Ferreteria Ruiz SL','ES'),('R',1,'Ana Vendedora','ES'),('B',1,'Banco Gestor','ES'),('B',2,'Banco Segundo','ES'),('O',1,'Operario Uno','ES')");
			s.executeUpdate("INSERT INTO SEGTIPOS (CODIGO,NOMBRE) VALUES (1,'LLAMADA')");
			s.executeUpdate("INSERT INTO CONTACTOSEG (CONTIP,CONCOD,LINEA,OPERARIO,FECHA,SEGTIPO) VALUES ('C',1,1,1,DATE '2026-03-01',1),('C',2,1,1,DATE '2026-03-05',1)");
			s.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO) VALUES (1),(2)");
			s.executeUpdate("INSERT INTO FORMASPAGO (CODIGO,NOMBRE) VALUES (2,'Giro 30')");
			s.executeUpdate("INSERT INTO CONTRATOS (CODIGO,FINALIZADO,CLIENTE,REFERENCIA) VALUES (1,FALSE,1,'Anual'),(2,TRUE,1,'Caldera')");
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
		return choose(field, list, row, 1);
	}

	/** The same, the list's rows read in the column given. */
	static String choose(Object field, String list, int row, int column) throws Exception
	{
		String[] listed = { "" };
		EventQueue.invokeLater(() -> ((JComponent) field).getActionMap().get("list").actionPerformed(null));
		DialogHookJoinsTest.when(list, d -> {
			JTable t = DialogHookJoinsTest.first(d, JTable.class);
			for (int i = 0; i < t.getRowCount(); i++)
				listed[0] += String.valueOf(t.getValueAt(i, column)).trim() + ", ";
			t.setRowSelectionInterval(row, row);
			DialogHookJoinsTest.button(d, "Aceptar").doClick();
		});
		RecordFormFaultsTest.onEdt(() -> {});
		return listed[0];
	}

	/** The name field beside a code field. */
	static Object nameOf(Object code)
	{
		return ((ObjectHolder) ((JComponent) code).getParent().getComponent(1)).getObject();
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

	/** Personal > Clientes > Consulta, F4 on Cód. (keyed TIPO 'C', CODIGO; its CLIENTES joined on CODIGO): the client chosen is shown whole, not its code over client 1's data. */
	@Test
	void theClientChosenOnTheQueryKeyIsShownWhole() throws Exception
	{
		BaseForm[] form = { null };
		RecordFormFaultsTest.onEdt(() -> {
			form[0] = frame.openModule("ClientesConsulta").getForms().get(0);
			form[0].first();
		});
		choose(form[0].getFieldMap().getField("CODIGO"), "Clientes", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("2 Ferreteria Ruiz SL", form[0].getFieldMap().get("CODIGO") + " " + form[0].getFieldMap().get("NOMBREF")));
	}

	/** Ventas > Contratos > Mantenimiento, F4 on Contrato: the contracts in course and finished, by their Sit. (FINALIZADO and C.TIPO read with the rows, no conditions); the one chosen is shown whole. */
	@Test
	void theContractsKeyListHoldsContractsInCourseAndFinished() throws Exception
	{
		BaseForm[] form = { null };
		RecordFormFaultsTest.onEdt(() -> form[0] = frame.openModule("CONTRATOS").getForms().get(0));
		String listed = choose(form[0].getFieldMap().getField("CODIGO"), "Contratos", 1, 6);
		RecordFormFaultsTest.onEdt(() -> assertEquals("Curso, Fin., : 2 Caldera true", listed + ": " + form[0].getFieldMap().get("CODIGO") + " "
			+ form[0].getFieldMap().get("REFERENCIA") + " " + form[0].getFieldMap().get("FINALIZADO")));
	}

	/** Contabilidad > Emisión de cartas de cobro, F4 on Forma de pago (FilterDialog.bindLookup): 'Formas de pago'; the row chosen fills code and name. */
	@Test
	void thePaymentMethodIsChosenFromItsList() throws Exception
	{
		FilterDialog[] options = { null };
		EventQueue.invokeAndWait(() -> options[0] = frame.runReport("CartasCobro").getFilterDialog());
		Object method = options[0].getFieldMap().getField("FORMAPAGO");
		choose(method, "Formas de pago", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("2 Giro 30", options[0].getFieldMap().get("FORMAPAGO") + " " + nameOf(method)));
	}

	/** Contabilidad > Emisión de cartas de cobro, Banco, F4 on Gestión (FilterDialog.addGrid): the banks of ContactosPorTipo; the one chosen fills code and name. */
	@Test
	void theManagerIsChosenFromTheContactsOfItsType() throws Exception
	{
		FilterDialog[] options = { null };
		EventQueue.invokeAndWait(() -> {
			options[0] = frame.runReport("CartasCobro").getFilterDialog();
			options[0].getFieldMap().getField("GESTIPO").setObject("B");
		});
		Object manager = options[0].getFieldMap().getField("GESCODIGO");
		String listed = choose(manager, "Contactos", 1);
		RecordFormFaultsTest.onEdt(() -> assertEquals("Banco Gestor, Banco Segundo, : 2 Banco Segundo", listed + ": "
			+ options[0].getFieldMap().get("GESCODIGO") + " " + nameOf(manager)));
	}

	/** Personal > Seguimiento > Listado, Clientes, F4 on Contacto (the list ContactosPorTipo): the contact chosen fills its name and only his follow-ups are listed; a code that does not exist is refused. */
	@Test
	void theFollowUpsOfOneContactChosenFromItsListAreListed() throws Exception
	{
		ReportBase[] report = { null };
		EventQueue.invokeAndWait(() -> {
			report[0] = frame.runReport("SegPersonal");
			report[0].getFilterDialog().getFieldMap().getField("CONTIP").setObject("C");
		});
		FilterDialog options = report[0].getFilterDialog();
		Object contact = options.getFieldMap().getField("CONCOD");
		choose(contact, "Contactos", 1);
		RecordFormFaultsTest.onEdt(() -> {
			options.validateFields();
			assertEquals("2 Ferreteria Ruiz SL", options.getFieldMap().get("CONCOD") + " " + nameOf(contact));
		});
		java.io.File pdf = dir.resolve("seguimiento.pdf").toFile();
		report[0].writePdf(pdf, options.getFieldMap());
		com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
		String text = new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
		reader.close();
		assertEquals("true false", text.contains("05-03-2026") + " " + text.contains("01-03-2026"), text);
		options.getFieldMap().getField("CONCOD").setObject(999);
		assertEquals("Contacto inexistente", assertThrows(ValidationException.class, options::validateFields).getMessage());
		EventQueue.invokeAndWait(options::dispose);
	}
}
