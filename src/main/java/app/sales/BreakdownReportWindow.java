package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

import lib.util.XArray;

/**
 * The bill of materials listing ("Artículos > Desglose"): the components of the articles of the
 * selection, on one level or all of them, optionally valued at cost, from INF_ARTICDESGL.
 */
public class BreakdownReportWindow extends ReportBase {

	final TypeFilter articleTypes;

	public BreakdownReportWindow(AppContext app) {
		super(app, "Listado de desglose de artículos");
		articleTypes = new TypeFilter(app);
		articleTypes.setTypeTable("TIPOSART");
		new Options();
	}

	@Override
	PageSource createSection(Rectangle area, Connection con, FieldMap params) {
		return new BreakdownSection(this, area, con, params);
	}

	/** Runs the procedure with its seven arguments: article, family, stop component, levels, cost and types. */
	@Override
	SQLQuery buildQuery(Connection con, FieldMap params) {
		XArray args = new XArray();
		args.add(params.getString("ARTICULO"));
		args.add(params.getString("FAMILIA"));
		args.add(params.getString("MATPRIMA"));
		args.add(params.getBoolean("MULTINIVEL"));
		args.add(params.getBoolean("VALORAR"));
		args.add(articleTypes.getMode());
		args.add(articleTypes.getSelected());
		// One parameter each: the procedure reads its arguments in order (BillOfMaterials.run).
		SQLQuery query = new SQLQuery(con, "CALL INF_ARTICDESGL (?,?,?,?,?,?,?)");
		for (int i = 0; i < args.size(); i++) query.set(i + 1, args.get(i));
		query.run();
		return query;
	}

	/** The options: article, family, component, levels, valuation and page breaks. */
	@SuppressWarnings("serial")
	private class Options extends FilterDialog {
		private final TextField article = new TextField(15);
		private final TextField articleName = new TextField(40);
		private final TextField family = new TextField(10);
		private final TextField familyName = new TextField(30);
		private final TextField component = new TextField(15);
		private final TextField componentName = new TextField(40);
		private final CheckBox allLevels = new CheckBox("Desglose en todos los niveles");
		private final CheckBox valued = new CheckBox("Valorar a precio de coste");
		private final CheckBox separate = new CheckBox("Separar páginas por artículo");

		Options() {
			super(BreakdownReportWindow.this);
			FieldMap p = getParams();
			p.bind("ARTICULO", article);
			p.bind("ARTICULO_NOM", articleName);
			p.bind("FAMILIA", family);
			p.bind("FAMILIA_NOM", familyName);
			p.bind("MATPRIMA", component);
			p.bind("MATPRIMA_NOM", componentName);
			p.bind("MULTINIVEL", allLevels);
			p.bind("VALORAR", valued);
			p.bind("SEPARAR", separate);
			bindLookup(article, articleName, "ARTICULOS", "Artículo");
			bindLookup(family, familyName, "FAMILIAS", "Familia");
			bindLookup(component, componentName, "ARTICULOS", "Materia prima");
			// The procedure values one level only.
			addValidator(() -> {
				if (Boolean.TRUE.equals(allLevels.getObject()) && Boolean.TRUE.equals(valued.getObject()))
					throw new ValidationException("La valoración no admite el desglose en todos los niveles");
			});
			FormPanel2 panel = new FormPanel2();
			panel.setBorder(new FormBorder());
			panel.addRow("Artículo:", article, articleName);
			panel.addRow("Familia:", family, familyName);
			panel.addRow("Materia prima:", component, componentName);
			panel.addSpace(2);
			panel.addField("", allLevels);
			panel.addField("", valued);
			panel.addField("", separate);
			panel.addSpace(2);
			panel.addField("Destino:", getDestinationChoice());
			TabbedPane tabs = new TabbedPane();
			tabs.addTab("Datos", panel);
			tabs.addTab("Clasificación", articleTypes);
			getContentPane().add(tabs);
		}
	}
}
