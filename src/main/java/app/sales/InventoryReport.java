package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XArray;

/**
 * Stock inventory ("Almacén > Inventario"): the stock of the articles of a code range and family
 * at a date, by family, warehouse or serial number, optionally valued, from the procedure
 * INF_ALM_INVENTARIO.
 */
public class InventoryReport extends ReportBase {

	final ManagementParams owner;
	final Options filterDialog;
	final TypeFilter articleTypes;

	public InventoryReport(AppContext app, ManagementParams params) {
		super(app, "Inventario");
		this.owner = params;
		articleTypes = new TypeFilter(app);
		articleTypes.setTypeTable("TIPOSART");
		filterDialog = new Options();
	}

	@Override
	PageSource createPage(Rectangle area, Connection connection, FieldMap params) {
		return new MovementsPage(this, area, connection, params);
	}

	/** Runs the procedure with its twelve arguments, in the order it reads them. */
	SQLQuery runQuery(Connection connection, FieldMap params) {
		XArray args = new XArray();
		args.add(params.getString("ARTINI"));
		args.add(params.getString("ARTFIN"));
		args.add(params.getString("FAMILIA"));
		args.add(params.getInteger("ALMACEN"));
		args.add(params.getDate("FECHA"));
		boolean byFamily = params.getBoolean("AGRUPAR") || !params.isEmpty("ALMACEN") || params.getBoolean("ARTSERIES");
		args.add(byFamily);
		args.add(byFamily || params.getBoolean("STOCKCERO"));
		args.add(params.getBoolean("STOCKNEG"));
		args.add(params.getString("VALORAR"));
		args.add(params.getBoolean("IVAINCL"));
		args.add(!articleTypes.getMode());
		args.add(articleTypes.getSelected());
		SQLQuery query = new SQLQuery(connection, "CALL INF_ALM_INVENTARIO (?,?,?,?,?,?,?,?,?,?,?,?)");
		for (int i = 0; i < args.size(); i++)
			query.set(i + 1, args.get(i));
		query.run();
		return query;
	}

	/** Title of the name column: what the rows under an article are. */
	String articleTitle(boolean series, boolean byFamily) {
		if (series) return "Descripción / Nº de serie";
		return byFamily ? "Descripción" : "Descripción / Almacén";
	}

	/** Title of the price column for the valuation chosen. */
	String priceTitle(FieldMap params) {
		String v = params.getString("VALORAR");
		if ("C".equals(v)) return "P. coste";
		if ("M".equals(v)) return "P. medio";
		return "P. venta";
	}

	/** A layout row for the serial numbers, their code under the article code. */
	void addSerieColumn(ReportTable table, ArrayList mainColumns) {
		table.moveTo(table.getBounds("ARTICULO").x);
		table.addField("ARTSERIE", FontStyle.DEFAULT, new TextFormat(15));
		table.newRow();
	}

	/** Puts the serial number of the row in its column. */
	void fillSerie(ReportTable table, SQLQuery query) {
		table.setValue("ARTSERIE", query.get("ARTSERIE"));
	}

	/** The options: article range, family, warehouse, date, grouping, stock and valuation. */
	@SuppressWarnings("serial")
	class Options extends FilterDialog {
		final TextField from = new TextField(15);
		final TextField to = new TextField(15);
		final TextField family = new TextField(10);
		final TextField familyName = new TextField(30);
		final TextField warehouse = new NumberField(3);
		final TextField warehouseName = new TextField(40);
		final DateField date = new DateField();
		final CheckBox group = new CheckBox("Agrupar por familias");
		final CheckBox series = new CheckBox("Detallar números de serie");
		final CheckBox zero = new CheckBox("Incluir artículos sin stock");
		final CheckBox negative = new CheckBox("Incluir stock negativo");
		final ChoiceField valuation = new ChoiceField(true);
		final CheckBox vat = new CheckBox("IVA incluido");

		Options() {
			super(InventoryReport.this);
			FieldMap p = getParams();
			p.bind("ARTINI", from);
			p.bind("ARTFIN", to);
			p.bind("FAMILIA", family);
			p.bind("ALMACEN", warehouse);
			p.bind("FECHA", date);
			p.bind("AGRUPAR", group);
			p.bind("ARTSERIES", series);
			p.bind("STOCKCERO", zero);
			p.bind("STOCKNEG", negative);
			p.bind("VALORAR", valuation);
			p.bind("IVAINCL", vat);
			valuation.addOption("No valorar", null);
			valuation.addOption("Precio de coste", "C");
			valuation.addOption("Precio medio", "M");
			valuation.addOption("Precio de venta", "V");
			bindLookup(from, new TextField(40), "ARTICULOS", "Artículo inicio");
			bindLookup(to, new TextField(40), "ARTICULOS", "Artículo fin");
			bindLookup(family, familyName, "FAMILIAS", "Familia");
			bindLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
			addRange(from, to, "ARTICULOS", "Artículo");
			// The weighted price is worked out over every warehouse, so it takes no warehouse.
			addValidator(() -> {
				if ("M".equals(valuation.getObject()) && warehouse.getObject() != null)
					throw new ValidationException("El precio medio no se calcula para un solo almacén");
			});
			setDefault(negative, true);
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new FormBorder());
			panel.addRow("Artículos:", from, to);
			panel.addRow("Familia:", family, familyName);
			panel.addRow("Almacén:", warehouse, warehouseName);
			panel.addField("Fecha:", date);
			panel.addSpace(2);
			panel.addField("", group);
			panel.addField("", series);
			panel.addField("", zero);
			panel.addField("", negative);
			panel.addField("Valoración:", valuation);
			panel.addField("", vat);
			panel.addSpace(2);
			panel.addField("Destino:", getDestinationChoice());
			TabbedPane tabs = new TabbedPane();
			tabs.addTab("Datos", panel);
			tabs.addTab("Clasificación", articleTypes);
			getContentPane().add(tabs);
		}
	}
}
