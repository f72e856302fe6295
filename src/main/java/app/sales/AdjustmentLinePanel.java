/*
 * Edits the lines of a warehouse adjustment as a detail form under the adjustment header editor,
 * keyed by warehouse, date and line number. Entering an article drives the description, units,
 * boxes and a shared price holder, and the type code is looked up in AJUSTIPOS. The owner window
 * must already hold its header editor and parent parameters before this panel is built. buildPanel
 * returns the lines grid split against a tabbed data and notes area.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;

/**
 * Panel de líneas de los ajustes de almacén.
 */
public class AdjustmentLinePanel extends BaseAccessPanel 
{
	protected AdjustmentLinePanel(WarehouseAdjustmentList r, boolean toplevel)
	{
		super(r, "AJUSLIN", "Líneas");
		// owner is assigned before the units field because that field is built from owner.parent.
		owner = r;
		units = new ScaledNumberField(6, owner.parent);
		boxes = new NumberField(6);
		notes = new TextAreaPanel();
		setFormName("FRM_AJUSLIN");
		// When toplevel is false, initialize is not run here, and the fields stay unmapped until
		// it is called.
		if (toplevel) initialize();
	}

	protected void initialize()
	{
		initFields();
		buildGrid();
	}

	private void initFields()
	{
		FieldMap f = getFieldMap();
		f.addColumn("ALMACEN");
		f.addColumn("FECHA");
		f.addColumn("LINEA");
		f.add("ARTICULO", article);
		f.add("ARTSERIE", serial);
		f.add("TIPO", type);
		f.add("UNIDADES", units);
		f.add("CAJAS", boxes);
		f.add("OBSERV", notes);
		setKeyFields("ALMACEN,FECHA,LINEA");
		// Ties the lines to the header editor, so owner.editor must already exist;
		// WarehouseAdjustmentList creates it before this panel.
		setMaster(owner.editor);
		addLookup(type, typeName, "AJUSTIPOS", "Tipo");
		addWatchedField(type);
		setRequired(article, "Artículo");
		setRequired(type, "Tipo");
		// The same price holder is passed to both the line binder and the serial field.
		MutableValueHolder price = new MutableValueHolder();
		new LineBinder(this, owner.parent,
			article, description, units, boxes, price);
		serial.attach(this, article, price, owner.editor.warehouseCode, false);
		FormUtils.bindArticleFields(article, serial, boxes, units);
	}
	
	private void buildGrid()
	{
		String keys = "ALMACEN,FECHA,ARTICULO,ARTSERIE,TIPO,LINEA";
		ColumnSet tcl = createColumnSet(7);
		tcl.setFixedColumns(4);
		tcl.addColumn("ARTICULO", "Artículo", 15, keys);
		tcl.addColumn(columnOf(description), "Descripción", 29);
		tcl.addKeyColumn("TIPO", "", 2, keys);
		tcl.addColumn(columnOf(typeName), "Tipo", 15);
		ScaledNumberField.addTableColumn(tcl,
			"UNIDADES", " Unidades ", 6, owner.parent);
	}

	final JComponent buildPanel()
	{
		FormPanel p1 = new FormPanel();
		p1.addFields("Artículo:", article, description);

		FormPanel p2 = new FormPanel();
		p2.addField("Serie:", serial);
		p2.newLine();
		p2.addFields("Tipo:", type, typeName);
		p2.newLine();
		p2.addField("Cajas:", boxes);
		p2.newLine();
		p2.addFields("Unidades:", units, new JLabel(AppIcons.LAST_FIELD));
		owner.setLastFields(units);

		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new FormBorder());
		p.add(p1, BorderLayout.NORTH);
		p.add(p2, BorderLayout.CENTER);
		
		TabbedPane t = new TabbedPane();
		t.addTab("Datos", p);
		t.addTab("Observaciones", notes);
		addTabs(t, true);
	
		SplitPane sp = new SplitPane(true, getGridPane(), t);
		sp.setResizeWeight(1d);
		return sp;
	}
	
	private TextField article = new TextField(15);
	private TextField description = new TextField(45);
	private SerialField serial = new SerialField();
	private TextField type = new NumberField(2);
	private TextField typeName = new TextField(30);
	private DecimalField units;
	private NumberField boxes;
	private TextAreaPanel notes;
	final WarehouseAdjustmentList owner;
}
