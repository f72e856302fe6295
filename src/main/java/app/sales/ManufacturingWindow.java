package app.sales;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Ventana de órdenes de fabricación: la cabecera de la orden, los artículos acabados que produce,
 * las materias primas que consume y sus documentos.
 */
public class ManufacturingWindow extends BaseWindow {

	/** Data module of the company: scales of units. */
	final ManagementParams dataSource;
	/** General parameters: years of the company. */
	final Session company;

	ManufacturingForm headerPanel;
	FinishedGoodsEntryForm linesPanel;
	FinishedGoodsOutputForm footerPanel;
	ActionBar detailGrid;

	private final List<JComponent> lastFields = new ArrayList<>();

	public ManufacturingWindow(AppContext context, ManagementParams params) {
		super(context);
		setResizable(true);
		dataSource = params;
		company = params.getGeneralParams();
		headerPanel = new ManufacturingForm(this, true);
		linesPanel = new FinishedGoodsEntryForm(this, true);
		footerPanel = new FinishedGoodsOutputForm(this, true);
		detailGrid = new ActionBar(this, headerPanel);
		headerPanel.buildLayout();
	}

	/** Adds fields after which the input goes back to the first field of their panel. */
	void registerComponents(JComponent[] fields) {
		for (JComponent f : fields)
			lastFields.add(f);
		setLastFields(lastFields.toArray(new JComponent[0]));
	}

	/** Formulario 'Fabricación'. */
	public static FormDescriptor listing(AppContext context) {
		String key = "ANYO,SERIE,NUMERO";
		FormDescriptor d = new FormDescriptor(context, "Fabricación", "FABRICACION", key);
		d.addNumberColumn("ANYO", "Año", 4, key);
		d.addTextColumn("SERIE", "S", 2, key);
		d.addNumberColumn("NUMERO", "Número", 6, key);
		d.addDateColumn("FECHA", "Fecha");
		d.addDateColumn("FECHAFIN", "Fin");
		return d;
	}

	/** Formulario 'Fabricación por situación': las órdenes en estudio, en curso y finalizadas. */
	public static FormDescriptor situationListing(AppContext context) {
		String key = "SITUACION,ANYO,SERIE,NUMERO";
		FormDescriptor d = new FormDescriptor(context, "Fabricación por situación", "FABRICACION", key);
		d.addComputedTextColumn("Situación", 10, (java.util.function.Function<FieldMap, Object>) row -> {
			Object s = row.get("SITUACION");
			return "0".equals(s) ? "Estudio" : "1".equals(s) ? "En curso" : "2".equals(s) ? "Finalizada" : null;
		});
		d.addHiddenColumn("SITUACION");
		d.addNumberColumn("ANYO", "Año", 4, key);
		d.addTextColumn("SERIE", "S", 2, key);
		d.addNumberColumn("NUMERO", "Número", 6, key);
		d.addDateColumn("FECHA", "Fecha");
		return d;
	}
}
