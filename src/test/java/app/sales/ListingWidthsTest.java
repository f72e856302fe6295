package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;
import lib.util.XDate;

/** The listings print their names, captions and values whole and apart, on their page. */
class ListingWidthsTest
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
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('C',2,'Ferretería Ruiz SL','ES'),('C',3,'Talleres Gómez SA','ES'),('O',1,'Juan Operario','ES')");
			s.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO,FORMAPAGO,MONEDA,IVA,RLIMITE,PAGOSPDT,PDTSERV,PDTFACT) VALUES (2,'C',1,1,TRUE,6000,1250.40,320,89.90),(3,'C',1,1,TRUE,NULL,0,0,0)");
			s.executeUpdate("INSERT INTO ATRANSPORTES (CODIGO) VALUES (1)");
			s.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,FECHA,CLIENTE,FORMAPAGO,CAMBIO,DTOCOM,DTOESP,DTOPPAG) VALUES "
				+ "(2026,'V',1,DATE '2026-03-31',2,1,1,0,0,0),(2026,'V',2,DATE '2026-05-29',3,1,1,0,0,0)");
			for (String row : new String[] { "1,DATE '2026-03-31','C',2,1,69.20,14.53", "2,DATE '2026-05-29','C',3,1,19.50,4.10" })
				s.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONTIP,CONCOD,FORMAPAGO,IVABIM1,IVAIMP1,CAMBIO,BASEEX,GASTOSF,IVAPOR1,RECPOR1,"
					+ "RECBIM1,RECIMP1,IVABIM2,IVAIMP2,RECBIM2,RECIMP2,IVABIM3,IVAIMP3,RECBIM3,RECIMP3,IVABIM4,IVAIMP4,RECBIM4,RECIMP4,SIIENVIO,"
					+ "IMPRET,BASERET,PORRET) VALUES (2026,'V'," + row + ",1,0,0,21,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,FALSE,0,0,0)");
			s.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,CLIENTE,FECHA,TOTALBARAN,CAMBIO,DTOCOM,DTOESP,DTOPPAG,ATRANSPORTE,BULTOS,FACANYO,FACSERIE,FACNUMERO) VALUES "
				+ "(2026,'V',1,2,DATE '2026-03-05',69.20,1,0,0,0,1,2,2026,'V',1),(2026,'V',2,3,DATE '2026-05-12',19.50,1,0,0,0,1,3,2026,'V',2)");
			s.executeUpdate("INSERT INTO VENPEDIDOS (ANYO,SERIE,NUMERO,SERVIDO,FPEDIDO,CLIENTE,TOTPEDIDO,TOTSERVIDO,TOTPENDIENTE,TOTANULADO,FORMAPAGO,CAMBIO,DTOCOM,DTOESP,DTOPPAG) "
				+ "VALUES (2026,'V',1,FALSE,DATE '2026-03-02',2,50,0,50,0,1,1,0,0,0)");
			s.executeUpdate("INSERT INTO VENPEDLIN (ANYO,SERIE,NUMERO,LINEA,SERVIDO,UNIDADES,UNISERVIDO,UNIANULADO,PRECIO,DESCUENTO,ARTICULO,NOMBRE,TIPOIVA) "
				+ "VALUES (2026,'V',1,1,FALSE,4,0,0,12.50,0,'1','Martillo 500g',1)");
			s.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,CODPAIS) VALUES ('R',1,'Ana Vendedora','ES')");
			s.executeUpdate("INSERT INTO CAJASPVH (ALMACEN,NUMERO,FECHA,CERRADA) VALUES (1,1,DATE '2026-03-10',FALSE)");
			s.executeUpdate("INSERT INTO TICKETS (CODIGO,ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,CLIENTE,VENDEDOR,TOTAL,ENTREGADO) VALUES (1,2026,1,1,'T',1,DATE '2026-03-10',1,1,50,50)");
			s.executeUpdate("INSERT INTO TICKETSLIN (FECHA,TICKET,LINEA,NOMBRE,UNIDADES,PRECIO,PRECIOFIN,TIPOIVA,ALMACEN) "
				+ "VALUES (DATE '2026-03-10',1,1,'Entrega a cuenta de la nota 1.1.1',1,50,50,1,1)");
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

	/** The tables of the report's first page, its options set as the dialog would. */
	static List<ReportTable> firstPage(String command, Consumer<FieldMap> options) throws Exception
	{
		ReportBase[] report = { null };
		EventQueue.invokeAndWait(() -> report[0] = frame.runReport(command));
		FieldMap values = report[0].getFilterDialog().getFieldMap();
		options.accept(values);
		List<ReportTable> tables = new ArrayList<>();
		for (Object item : report[0].makePages(values).get(0)[0].getItems())
			if (item instanceof ReportTable)
				tables.add((ReportTable) item);
		EventQueue.invokeAndWait(report[0].getFilterDialog()::dispose);
		return tables;
	}

	/** The options of a report asked for the year 2026 in the date fields named. */
	static Consumer<FieldMap> year2026(String from, String to)
	{
		return o -> {
			o.put(from, new XDate(20260101));
			o.put(to, new XDate(20261231));
		};
	}

	static final int MARGIN = 60;

	/** The table drawn as on its page, with a margin around it. */
	static BufferedImage drawn(ReportTable table)
	{
		Rectangle b = table.getBounds();
		BufferedImage image = new BufferedImage(b.width + 2 * MARGIN, b.height + 2 * MARGIN, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.translate(MARGIN, MARGIN);
		table.draw(null, g);
		return image;
	}

	/** Whether anything is drawn in the part of the table from x0 to x1, y0 to y1. */
	static boolean ink(BufferedImage image, int x0, int x1, int y0, int y1)
	{
		for (int x = Math.max(0, x0 + MARGIN); x < Math.min(image.getWidth(), x1 + MARGIN); x++)
			for (int y = Math.max(0, y0 + MARGIN); y < Math.min(image.getHeight(), y1 + MARGIN); y++)
				if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
					return true;
		return false;
	}

	/** The names (NOMBRE) of the first two lines are drawn, and none reaches its column's end, as one cut there would. */
	static void assertNamesWhole(ReportTable table, BufferedImage image)
	{
		Rectangle name = table.getColumnBounds("NOMBRE");
		int top = table.getHeaderHeight(), h = table.getLineHeight();
		assertTrue(ink(image, name.x, name.x + name.width, top, top + 2 * h));
		assertFalse(ink(image, name.x + name.width - 2, name.x + name.width, top + 1, top + 2 * h - 1), "a name is cut");
	}

	/**
	 * Nothing drawn left or right of the page, and nothing in the gaps between the columns named,
	 * on the titles at the top and the first lines (the rules between them left out).
	 */
	static void assertApart(ReportTable table, BufferedImage image, int lines, String... names)
	{
		int width = table.getBounds().width, top = table.getHeaderHeight(), h = table.getLineHeight();
		assertFalse(ink(image, -MARGIN, 0, -MARGIN, image.getHeight()) || ink(image, width, width + MARGIN, -MARGIN, image.getHeight()), "drawn off the page");
		for (int i = 1; i < names.length; i++)
		{
			Rectangle before = table.getColumnBounds(names[i - 1]), after = table.getColumnBounds(names[i]);
			boolean over = ink(image, before.x + before.width, after.x, 0, top - 1);
			for (int line = 0; line < lines; line++)
				over |= ink(image, before.x + before.width, after.x, top + line * h + 1, top + (line + 1) * h - 1);
			assertFalse(over, names[i - 1] + " runs into " + names[i]);
		}
	}

	/** Ventas > Facturación > Listado: each client's name ends inside its column, beside the payment form, and fits the page. */
	@Test
	void theInvoiceListPrintsTheClientsNamesWhole() throws Exception
	{
		ReportTable table = firstPage("VENFACTURAS", o -> {}).get(0);
		BufferedImage image = drawn(table);
		assertNamesWhole(table, image);
		assertApart(table, image, 2, "FACTURA", "FACFECHA", "CLIENTE", "NOMBRE", "FORMAPAGO", "BASE", "IMPUESTOS", "TOTAL");
	}

	/** Ventas > Facturación > Listado, 'Incluir seleccion en listado' ticked: the dates, client and payment form given print; unticked, none. */
	@Test
	void theInvoiceListPrintsItsSelectionWhenTicked() throws Exception
	{
		Consumer<FieldMap> given = year2026("FECHAINI", "FECHAFIN").andThen(o -> {
			o.put("CLIENTE", 2);
			o.put("C.NOMBRE", "Ferretería Ruiz SL");
			o.put("FORMAPAGO", 1);
			o.put("F.NOMBRE", "Contado");
		});
		int plain = firstPage("VENFACTURAS", given.andThen(o -> o.put("SELECCION", false))).get(0).getPrintedLines();
		int selected = firstPage("VENFACTURAS", given.andThen(o -> o.put("SELECCION", true))).get(0).getPrintedLines();
		assertEquals(plain + 3, selected);
	}

	/** Personal > Clientes > Ventas mensuales por cliente: fourteen amounts and the names fit a portrait page, drawn smaller. */
	@Test
	void theMonthlySalesOfEachClientFitThePage() throws Exception
	{
		ReportTable table = firstPage("VentasMensualesCliente", o -> o.put("ANYO", 2026)).get(0);
		BufferedImage image = drawn(table);
		String[] columns = { "CODIGO", "NOMBRE", "MES1", "MES2", "MES3", "MES4", "MES5", "MES6", "MES7", "MES8", "MES9", "MES10", "MES11", "MES12", "MES13", "MES0" };
		assertApart(table, image, 4, columns);
		// The clients' lines (the second of each is its percentages, labelled up to the name's end).
		Rectangle name = table.getColumnBounds("NOMBRE");
		int top = table.getHeaderHeight(), h = table.getLineHeight();
		for (int line : new int[] { 0, 2 })
			assertFalse(ink(image, name.x + name.width - 2, name.x + name.width, top + line * h + 1, top + (line + 1) * h - 1), "a name is cut");
	}

	/** Ventas > Transportes > Envíos por fecha: the captions print under the dates asked for, and 'Total:' beside the counts. */
	@Test
	void theShipmentsPrintTheirCaptionsUnderTheFilterAndTheirTotalLabel() throws Exception
	{
		List<ReportTable> tables = firstPage("VenAlbEnviosFecha", year2026("FECHAINI", "FECHAFIN"));
		BufferedImage filter = drawn(tables.get(0)), column = drawn(tables.get(1));
		int h = tables.get(0).getLineHeight();
		assertTrue(ink(filter, 0, 539, 0, h));
		assertFalse(ink(column, 0, 539, 0, h), "the captions print over the dates");
		Rectangle total = tables.get(1).getColumnBounds("TOTAL"), count = tables.get(1).getColumnBounds("ALBARANES");
		assertTrue(total.width > FontStyle.BASE.stringWidth("Total:") && total.x + total.width <= count.x, total + " " + count);
	}

	/** Personal > Operarios > Beneficios: the table lies on the page's print area, not a margin further right and down. */
	@Test
	void theOperatorsProfitTableLiesOnThePrintArea() throws Exception
	{
		ReportTable table = firstPage("BeneficiosOperarios", year2026("FECHAINI", "FECHAFIN")).get(0);
		assertEquals(new java.awt.Point(0, 0), table.getBounds().getLocation());
	}

	/** Ventas > Pedidos > Resumen: the dates asked for print from the page's left edge, not right-aligned in the client's code. */
	@Test
	void theOrderSummaryPrintsItsSelectionFromThePagesEdge() throws Exception
	{
		ReportTable table = firstPage("VenPedidosResumen", year2026("PEDIDOINI", "PEDIDOFIN")).get(0);
		BufferedImage image = drawn(table);
		int top = table.getHeaderHeight();
		assertFalse(ink(image, -MARGIN, 0, -MARGIN, image.getHeight()), "drawn left of the page");
		assertTrue(ink(image, 0, 10, top + 1, top + table.getLineHeight() - 1));
	}

	/** Ventas > Aseguradoras > Riesgos: the clients' names print whole beside the six amounts, the row drawn smaller. */
	@Test
	void theRisksPrintTheClientsNamesWhole() throws Exception
	{
		ReportTable table = firstPage("Riesgos", o -> {}).get(0);
		assertNamesWhole(table, drawn(table));
	}

	/**
	 * TPV > Historial > Listado with the lines, its page drawn smaller for the client's name: a line's description wider than
	 * its column prints at the size of its line, running on over the empty Serie as before, not shrunk into it.
	 */
	@Test
	void aTicketLinesLongDescriptionPrintsAtTheSizeOfItsLine() throws Exception
	{
		ReportTable table = firstPage("TICKETS", year2026("FECHAINI", "FECHAFIN").andThen(o -> o.put("DETALLAR", true))).get(0);
		// The last line that holds a description: the ticket's line.
		int h = table.getLineHeight();
		int y = table.getHeaderHeight() + (table.getPrintedLines() - 1 - table.indexOf("L.NOMBRE") + table.remainingLines()) * h;
		Rectangle serie = table.getColumnBounds("L.ARTSERIE");
		assertTrue(ink(drawn(table), serie.x, serie.x + serie.width, y + 1, y + h - 1), "the description is drawn smaller");
	}

	/**
	 * A text longer than its fixed column runs on at its line's size over an empty column, and stops before the value of
	 * the next column on its line (the TPV listing's description over Cajas, the VAT book's document
	 * over its base).
	 */
	@Test
	void aLongTextRunsOnOverEmptyColumnsAndStopsBeforeTheNextValue()
	{
		ReportTable table = new ReportTable(new Dimension(400, 200), FontStyle.NORMAL);
		table.addColumn("L.NOMBRE", FontStyle.DETAIL, "Descripción", new TextFormat(20)).addGap();
		table.addColumn("L.ARTSERIE", FontStyle.CODE, "Serie", new TextFormat(4)).addGap();
		table.addColumn("L.CAJAS", FontStyle.NUMBER, "Cajas", new IntegerFormat(5));
		table.setValue("L.NOMBRE", "CAMISETA DE ALGODON ORGANICO MANGA LARGA");
		table.setValue("L.CAJAS", 0);
		table.newLine();
		BufferedImage image = drawn(table);
		int y = table.getHeaderHeight(), h = table.getLineHeight();
		Rectangle serie = table.getColumnBounds("L.ARTSERIE"), boxes = table.getColumnBounds("L.CAJAS");
		assertTrue(ink(image, serie.x, serie.x + serie.width, y + 1, y + h - 1), "the text stops at its column");
		int value = boxes.x + boxes.width - (int) Math.ceil(FontStyle.NUMBER.stringWidth("0")) - 1;
		assertTrue(ink(image, value, boxes.x + boxes.width, y + 1, y + h - 1));
		assertTrue(ink(image, boxes.x, boxes.x + 3, y + 1, y + h - 1), "the text stops short of the blank before the next value");
		assertFalse(ink(image, value - 3, value, y + 1, y + h - 1), "the text runs over the next value");
	}

	/** A row whose titled shared columns could not have twenty letters each even alone on it keeps its widths. */
	@Test
	void aRowTooNarrowForTwentyLettersInEachNameKeepsItsWidths()
	{
		ReportTable table = new ReportTable(new Dimension(300, 200), FontStyle.NORMAL);
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		for (String name : new String[] { "Tabla", "Tipo", "Usuario" })
			table.addGap().addColumn(name.toUpperCase(), name, -1);
		ReportTable alone = new ReportTable(new Dimension(300, 200), FontStyle.NORMAL);
		alone.addColumn("FECHA", "Fecha", new DateFormatter());
		assertEquals(alone.getColumnBounds("FECHA"), table.getColumnBounds("FECHA"));
	}

	/**
	 * Trabajos > Mantenimiento > Imprimir: a concept that its page wraps, though short of twenty letters, leaves the row as
	 * wide as given, and the operator and the hours placed at the article's and units' bounds stay under them.
	 */
	@Test
	void aColumnItsPageWrapsKeepsItsRowAndTheColumnsUnderIt()
	{
		ReportTable table = null, plain = null;
		for (Object concept : new Object[] { -1, "Concepto" })
		{
			plain = table;
			table = new ReportTable(new Dimension(320, 200), FontStyle.NORMAL);
			table.addGap().addColumn("ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(15)).addGap().addColumn("CONCEPTO", concept);
			table.addGap().addColumn("UNIDADES", "Unidades", new AmountFormatter(9, 2)).addGap().addColumn("IMPORTE", "Importe", new AmountFormatter(9, 2));
			table.addGap().newRow();
			for (String[] under : new String[][] { { "ARTICULO", "OPERARIO" }, { "UNIDADES", "HORAS" } })
			{
				Rectangle r = table.getColumnBounds(under[0]);
				table.addColumn(under[1], r.x, r.width, Alignment.RIGHT);
			}
		}
		assertTrue(table.wrap("CONCEPTO", "Destornillador plano").size() > 1);
		for (String[] under : new String[][] { { "ARTICULO", "OPERARIO" }, { "UNIDADES", "HORAS" } })
		{
			assertEquals(plain.getColumnBounds(under[0]), table.getColumnBounds(under[0]));
			assertEquals(table.getColumnBounds(under[0]), table.getColumnBounds(under[1]));
		}
	}

	/** A row too wide for its page is drawn smaller: its captions, values and name whole and apart. */
	@Test
	void aRowTooWideForItsPageNarrowsAndItsCaptionsStayApart()
	{
		ReportTable table = new ReportTable(new Dimension(300, 200), FontStyle.NORMAL);
		table.addColumn("NOMBRE", "Nombre", -1);
		for (int i = 1; i <= 6; i++)
			table.addGap(4).addColumn("MES" + i, XDate.getMes(i + 5), new AmountFormatter(9, 2));
		table.setValue("NOMBRE", "Destornillador plano");
		table.setValue("MES3", new java.math.BigDecimal("1234567.89"));
		table.newLine();
		BufferedImage image = drawn(table);
		assertApart(table, image, 1, "NOMBRE", "MES1", "MES2", "MES3", "MES4", "MES5", "MES6");
		Rectangle name = table.getColumnBounds("NOMBRE");
		assertFalse(ink(image, name.x + name.width - 2, name.x + name.width, table.getHeaderHeight() + 1, table.getHeaderHeight() + table.getLineHeight() - 1), "the name is cut");
	}

	/** Two titled shared columns, the second left narrower than its title by its weight, each get room for twenty letters. */
	@Test
	void eachTitledSharedColumnGetsTwentyLetters()
	{
		ReportTable table = new ReportTable(new Dimension(300, 200), FontStyle.NORMAL);
		table.addColumn("CODIGO", "Código", new IntegerFormat(6));
		table.addColumn("NOMBRE", "Cliente", -2).addColumn("FORMAPAGO", "Forma de pago", -1);
		table.addColumn("TOTAL", "Total", new AmountFormatter(9, 2));
		Rectangle name = table.getColumnBounds("NOMBRE"), payment = table.getColumnBounds("FORMAPAGO"), total = table.getColumnBounds("TOTAL");
		assertEquals(name.width, payment.width, 2);
		assertEquals(300, total.x + total.width, 2);
	}

	/** Titles printed as a line come after the values set before them, and a box goes on its values' line. */
	@Test
	void titlesPrintAfterTheValuesSetBeforeThem()
	{
		ReportTable table = new ReportTable(new Dimension(400, 200), FontStyle.NORMAL);
		table.addColumn("BLOQUE", FontStyle.TITLE);
		table.newLayoutRow();
		table.addColumn("TITULO", "", new TextFormat("Pedidos de venta:"));
		table.addColumn("VALOR", "Importe", new AmountFormatter(9, 2));
		ArrayList row = table.getRowColumns();
		table.newLayoutRow();
		table.setValue("BLOQUE", "Resumen");
		table.printHeader(row);
		assertEquals(2, table.getPrintedLines());
		table.setValue("TITULO", "Pedidos de venta:");
		table.setValue("VALOR", java.math.BigDecimal.TEN);
		table.openBox("VALOR", "VALOR");
		assertEquals(3, table.getPrintedLines());
	}

	/** A table in use, given its rows again, is headed by their titles only. */
	@Test
	void aTableInUseIsHeadedByTheRowsGiven()
	{
		ReportTable template = new ReportTable(new Dimension(400, 200), FontStyle.NORMAL);
		template.addColumn("CONTRATO", "Contrato", new IntegerFormat(6));
		ArrayList contracts = template.getColumns();
		template.addRule();
		template.addColumn("ARTICULO", "Artículo", new TextFormat(15));
		ReportTable table = new ReportTable(template);
		assertEquals(2 * table.getLineHeight(), table.getHeaderHeight());
		table = new ReportTable(template);
		table.addColumns(contracts);
		assertEquals(table.getLineHeight(), table.getHeaderHeight());
	}

	/** A column added after the places are fixed takes the place given, the others keep theirs. */
	@Test
	void aColumnAddedAfterThePlacesAreFixedTakesThePlaceGiven()
	{
		ReportTable table = new ReportTable(new Dimension(400, 200), FontStyle.NORMAL);
		table.addColumn("FECHA", "Fecha", new DateFormatter());
		table.addGap();
		table.addColumn("BULTOS", "Bultos", new IntegerFormat(6));
		table.layoutColumns();
		Rectangle date = table.getColumnBounds("FECHA"), count = table.getColumnBounds("BULTOS");
		table.addColumn("TOTAL", -1, Alignment.RIGHT);
		table.addGap();
		table.moveColumn(0, count.x);
		assertEquals(new Rectangle(0, 0, count.x - 4, 200), table.getColumnBounds("TOTAL"));
		assertEquals(date, table.getColumnBounds("FECHA"));
		assertEquals(count, table.getColumnBounds("BULTOS"));
	}
}
