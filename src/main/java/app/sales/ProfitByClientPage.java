/*
 * Pages out the rows of the client profit query, either one line per client or, when detailKind is
 * set, a client header row followed by article or family lines. The constructor reads the options,
 * prepares the selection summary, builds a template table and runs the detail query. Each pageAt
 * call copies the template and consumes rows until lines run out, leaving the query on the first
 * unwritten row. Grand totals are summed from the written detail lines, while client totals come
 * from the header row itself. After the last row, the grand totals and the selection summary close
 * the report.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Informe de rentabilidad comercial por cliente.
 *
 * <p>Muestra, para cada cliente (o para cada artículo o familia dentro de
 * cada cliente), las unidades, el coste, la venta y el beneficio.
 */
class ProfitByClientPage extends PageSource {
	private SQLQuery query;
	private ReportTable table;

	/** Si no es nulo, detalla por artículos o familias dentro de cada cliente. */
	private String detailKind;

	/** Resumen de la selección, que se imprime al final del informe. */
	private AddressLines selectionSummary;

	/**
	 * Totales del cliente en curso, que se imprimen en el siguiente salto
	 * de cliente.
	 */
	private Integer currentClient;
	/**
	 * These client values are copied from the header row as the query delivers them and are
	 * written by addClientTotals.
	 */
	private BigDecimal unitsOfClient;
	private BigDecimal costActOfClient;
	private BigDecimal costOfClient;
	private String currentNote;
	private BigDecimal saleOfClient;
	private BigDecimal profitOfClient;
	private BigDecimal percentOfClient;

	/**
	 * totalUnits doubles as a flag: it becomes null once the grand totals row is written.
	 */
	private BigDecimal totalUnits = Numbers.ZERO;
	private BigDecimal totalCostAct = Numbers.ZERO;
	private BigDecimal totalCost = Numbers.ZERO;
	private BigDecimal totalSale = Numbers.ZERO;
	private boolean withBenefits;
	final ClientProfitReport owner;

	/**
	 * Crea un generador de página.
	 */
	ProfitByClientPage(ClientProfitReport owner, Rectangle internalArea,
	                   Connection c, FieldMap params)
	{
		super(internalArea);
		this.owner = owner;
		// Expected to be null, ARTICULOS or FAMILIAS; any other value makes buildTable throw
		// AssertionError.
		detailKind = params.getString("DETALLAR");
		this.withBenefits = params.getBoolean("BENEFVENT");
		// The summary is prepared before the table and stays null unless SELECCION is true.
		addSelection(params);
		buildTable(params);
		query = owner.runDetailQuery(c, params);
	}

	private void addSelection(FieldMap report)
	{
		if (!report.getBoolean("SELECCION"))
			return;

		selectionSummary = new AddressLines();
		selectionSummary.addEntry("Cliente",
		                   report.get("CLIENTE"),
		                   report.get("CLIENTE_NOM"));
		selectionSummary.addEntry("Representante",
		                   report.get("REPRESENTANTE"),
		                   report.get("REPRESENTANTE_NOM"));
		selectionSummary.addEntry("Proyecto",
		                   report.get("PROYECTO"),
		                   report.get("PROYECTO_NOM"));
		selectionSummary.addEntry("Artículo",
		                   report.get("ARTICULO"),
		                   report.get("ARTICULO_NOM"));
		selectionSummary.addEntry("Familia",
		                   report.get("FAMILIA"),
		                   report.get("FAMILIA_NOM"));
		selectionSummary.addEntry("Almacén",
		                   report.get("ALMACEN"),
		                   report.get("ALMACEN_NOM"));

		if (report.getBoolean("ALBARANES")
			|| report.getBoolean("TICKETS")
			|| report.getBoolean("TRABAJOS"))
		{
			// Each chosen type is appended with a trailing ", ", and the last two characters are
			// cut. ALBARANES and TRABAJOS give "albaranes, trabajos". The guard above ensures the
			// text is never empty.
			StringBuilder docs = new StringBuilder();

			if (report.getBoolean("ALBARANES"))
				docs.append("albaranes, ");
			if (report.getBoolean("TICKETS"))
				docs.append("tickets, ");
			if (report.getBoolean("TRABAJOS"))
				docs.append("trabajos, ");
			selectionSummary.addText("Ventas", docs.substring(0, docs.length()-2));
		}

		// The situation is listed only for delivery notes or jobs. Its value must be P or F,
		// otherwise AssertionError is thrown.
		if (!report.isNull("SITUACION")
			&& (report.getBoolean("ALBARANES")
			|| report.getBoolean("TRABAJOS")))
		{
			String situationString;

			if (report.get("SITUACION").equals("P"))
				situationString = "pendientes";
			else if (report.get("SITUACION").equals("F"))
				situationString = "facturados";
			else throw new AssertionError();
			selectionSummary.addText("Situación", situationString);

			// The invoice date range is added only for the invoiced situation.
			if (report.get("SITUACION").equals("F"))
				selectionSummary.addEntry("Fecha factura",
				                   report.get("FACFECHAINI"),
				                   report.get("FACFECHAFIN"));
		}

		if (report.getBoolean("IMPBRUTOS"))
			selectionSummary.addText("", "Calcular importes brutos");
		if (report.getBoolean("LINEASTXT"))
			selectionSummary.addText("", "Incluir ventas no codificadas");

		selectionSummary.addFilter(owner.clientTypes, "clientes");
		selectionSummary.addFilter(owner.articleTypes, "artículos");
		selectionSummary.newBlock();
		selectionSummary.addListFilter(owner.saleSeries, "series de albaranes");
		selectionSummary.addListFilter(owner.departments, "departamentos");
		selectionSummary.addListFilter(owner.invoiceSeries, "series de facturación");
		selectionSummary.finish();
	}

	private void buildTable(FieldMap report)
	{
		// Without detail, larger fonts and gaps of 8 are used; with detail, medium fonts and gaps
		// of 4.
		FontStyle bigStyle = (detailKind == null) ? FontStyle.BODY_LARGE : FontStyle.BODY_MEDIUM;
		FontStyle middleStyle = (detailKind == null) ? FontStyle.CODE_LARGE : FontStyle.CODE_MEDIUM;
		int space = (detailKind == null) ? 8 : 4;
		table = new ReportTable(contentArea(), bigStyle);
		AmountFormatter euros9 = new AmountFormatter(9, 2);
		AmountFormatter euros10 = new AmountFormatter(10, 2);
		AmountFormatter units = ScaledNumberField.newScaledField(8, owner.settings);

		// The code column holds the integer client code sized by the settings, a 15-character
		// article code or a 10-character family code.
		if (detailKind == null)
			table.addColumn("CODIGO", "", new IntegerFormat(owner.settings.codeLength()));
		else if (detailKind.equals("ARTICULOS"))
			table.addStyledColumn("CODIGO", middleStyle, "Artículo", new TextFormat(15));
		else if (detailKind.equals("FAMILIAS"))
			table.addStyledColumn("CODIGO", middleStyle, "Familia", new TextFormat(10));
		else throw new AssertionError();
		table.addSeparator();
		table.addSizedColumn("NOMBRE",
		              (detailKind == null) ? "Cliente" : "Nombre", -1);
		table.addGap(space);
		table.addColumn("UNIDADES", "Unidades", units);
		table.addGap(space);
		table.addColumn("COSTEACT", "Coste act.", euros10);
		table.addGap(space);
		table.addColumn("COSTE", "Coste", euros10);
		table.addGap(2);
		// A narrow notice column, sized by the sample text "x", sits between COSTE and VENTA.
		table.addSampleColumn("AVISO", "", "x");
		table.addGap(space);
		table.addColumn("VENTA", "Venta", euros10);
		table.addGap(space);
		table.addColumn("BENEFICIO", "Beneficio", euros9);
		table.addGap(space);
		table.addColumn("PORCENT", "%", new AmountFormatter(6, 2));

		ArrayList colsWidth = table.columnWidths();

		table.endLayoutRow();

		// In detail mode, the client title line starts after a gap as wide as the code column plus
		// a separator.
		if (detailKind != null) {
			Rectangle cod = table.bounds("CODIGO");

			table.addGap(cod.width);
			table.addSeparator();
			table.addLine("CLIENTE", FontStyle.GROUP_TITLE);
			table.endLayoutRow();
		}
		// The total label spans from 0 to the end of NOMBRE. With NOMBRE at x=60 and width 200, it
		// is 260 wide.
		Rectangle fullName = table.bounds("NOMBRE");
		/** La etiqueta del total llega hasta el final de la columna del nombre. */
		table.addCell("TOTAL", 0, fullName.x + fullName.width, Alignment.RIGHT);
		table.endLayoutRow();
		table.addLine("TEXTO", FontStyle.CAPTION);
		table.endLayoutRow();

		// The caption is written only if at least one date is set, and either part may be missing.
		// With only FECHAFIN set, just the Hasta part appears.
		if (!report.isNull("FECHAINI")
		    || !report.isNull("FECHAFIN"))
		{
			if (!report.isNull("FECHAINI"))
				table.setPrefix("TEXTO",
				                    "Desde  "
				                    + report.getDate("FECHAINI").getDMY()
				                    + "  ");
			if (!report.isNull("FECHAFIN"))
				table.setValue("TEXTO", "Hasta  "
					+ report.getDate("FECHAFIN").getDMY());
			table.newLine();
			table.newLine();
		}

		table.setColumnWidths(colsWidth);
	}

	/**
	 * Escribe los totales del cliente en curso, si lo hay.
	 */
	private void addClientTotals(ReportTable table)
	{
		// Clearing currentClient after writing keeps the same totals from being written again.
		if (currentClient != null) {
			table.newLine();
			table.setValue("TOTAL","Total cliente  "
			                                + currentClient + ":");
			table.setValue("UNIDADES", unitsOfClient);
			table.setValue("COSTEACT", costActOfClient);
			table.setValue("COSTE", costOfClient);
			table.setValue("AVISO", currentNote);
			table.setValue("VENTA", saleOfClient);
			table.setValue("BENEFICIO", profitOfClient);
			table.setValue("PORCENT", percentOfClient);
			table.writeTotalRow("UNIDADES", "PORCENT");
			currentClient = null;
		}
	}

	/**
	 * Escribe los totales generales.
	 */
	private void addGrandTotals(ReportTable tabla)
	{
		if (totalUnits != null) {
			tabla.newLine();
			tabla.setValue("TOTAL","Total:");
			tabla.setValue("UNIDADES", totalUnits);
			tabla.setValue("COSTEACT", totalCostAct);
			tabla.setValue("COSTE", totalCost);
			tabla.setValue("VENTA", totalSale);
			// Profit is recomputed from the sums, for example 5000 - 3800 = 1200, and the
			// percentage comes from computeMargin. Detail rows instead show the query's own
			// BENEFICIO and PORCENT.
			tabla.setValue("BENEFICIO", totalSale.subtract(totalCost));
			tabla.setValue("PORCENT",
			        ArticlePricing.computeMargin(withBenefits, totalCost, totalSale));
			tabla.writeTotalRow("UNIDADES", "PORCENT");
			totalUnits = null;
		}
	}

	private void addSummaryLines(ReportTable table)
	{
		if (selectionSummary != null) {
			// One summary line is written per free line. If the page fills, the summary keeps its
			// position and a later call continues it, because the grand totals flag lets that call
			// skip straight here.
			while (table.remainingLines() > 0
				&& ! selectionSummary.isDone())
			{
				table.setValue("TEXTO",
				                    selectionSummary.nextLine());
				table.newLine();
			}
		}
	}

	/**
	 * Llena la página con las filas de <i>query</i>. Devuelve <i>null</i>
	 * si no se añadió ninguna línea.
	 */
	@Override
	public PageBox pageAt(int number)
	{
		PageBox page = toPageBox();
		// The copy leaves the template unchanged for later pages.
		ReportTable table = new ReportTable(this.table);
		page.addTable(table);
		int initialRows = table.remainingLines();
		BigDecimal units;
		BigDecimal costAct;
		BigDecimal cost;
		BigDecimal sale;

		while (query.hasNext()
			/** ... If there IS space remaining. */
			&& table.remainingLines() >= 1)
		{
			/** Al detallar, una fila con CLIENTE es la cabecera de un cliente. */
			if (detailKind != null
				&& query.get("CLIENTE") != null)
			{
				// Two lines are needed for the previous client's totals, then four for the new
				// title. If either check fails, break leaves the header row unconsumed, so the
				// next page starts with it.
				if (table.remainingLines() < 2)
					break;
				else
					addClientTotals(table);

				/** If can't even write the next title. */
				if (table.remainingLines() < 4)
					break;

				// The header row carries the client's totals, which are kept until the next client
				// change or the end of the page.
				currentClient = (Integer)query.get("CLIENTE");
				this.unitsOfClient = query.getBigDecimal("UNIDADES");
				this.costActOfClient = query.getBigDecimal("COSTEACT");
				this.costOfClient = query.getBigDecimal("COSTE");
				currentNote = query.getString("AVISO");
				saleOfClient = query.getBigDecimal("VENTA");
				profitOfClient = query.getBigDecimal("BENEFICIO");
				percentOfClient = query.getBigDecimal("PORCENT");
				table.newLine();
				table.setValue("CLIENTE",
					"Cliente:  "
					+ currentClient
					+ "  :  "
					+ query.get("NOMBRE"));
				table.newLine();
				table.newLine();
			} else {
				// Only detail rows feed the grand totals, so header rows in detail mode are never
				// counted twice.
				units = query.getBigDecimal("UNIDADES");
				costAct = query.getBigDecimal("COSTEACT");
				cost = query.getBigDecimal("COSTE");
				sale = query.getBigDecimal("VENTA");
				totalUnits = totalUnits.add(units);
				totalCostAct = totalCostAct.add(costAct);
				totalCost = totalCost.add(cost);
				totalSale = totalSale.add(sale);

				// Without detail, the code comes from CLIENTE; otherwise it is the article or
				// family CODIGO.
				if (detailKind == null)
					table.setValue("CODIGO",
						query.get("CLIENTE"));
				else
					table.setValue("CODIGO",
						query.get("CODIGO"));
				table.setValue("NOMBRE", query.get("NOMBRE"));
				table.setValue("UNIDADES", units);
				table.setValue("COSTEACT", costAct);
				table.setValue("COSTE", cost);
				table.setValue("AVISO", query.get("AVISO"));
				table.setValue("VENTA", sale);
				table.setValue("BENEFICIO", query.get("BENEFICIO"));
				table.setValue("PORCENT", query.get("PORCENT"));
				table.writeRow();
			}

			// Reached for header and detail rows alike; a break above skips it, so that row is
			// read again.
			query.next();
		}

		// In detail mode, the pending client totals are written at the end of every page that has
		// two free lines.
		if (detailKind != null
			&& table.remainingLines() >= 2)
			addClientTotals(table);

		// The grand totals and summary follow only once every row is consumed and two lines
		// remain; otherwise a later call writes them.
		if (! query.hasNext()
			&& table.remainingLines() >= 2)
		{
			addGrandTotals(table);
			addSummaryLines(table);
		}

		// Null means this call wrote no line.
		return (initialRows == table.remainingLines())
			? null
			: page;
	}
}
