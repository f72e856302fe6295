/*
 * Maintains the articles shown on a touch terminal (PVARTICULOS), keyed by TACTIL, FAMILIA and
 * LINEA, as a detail of the families panel. Fields and grid columns are set up on construction.
 * createFormPanel places the grid above an edit form with a header row and an input row.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Mantenimiento de los artículos disponibles en el TPV.
 */
// ---------------------------------------
// <ARTÍCULOS DEL TPV TÁCTIL> (PVARTICULOS)
// ---------------------------------------
class TouchArticlesPanel extends BaseAccessPanel {

private TextField lineField = new NumberField(4);
private TextField articleField = new TextField(15);
private TextField nameField = new TextField(30);
private CheckBox photoCheckBox = new CheckBox("Usar la foto del artículo");

final TouchPosConfigForm owner;

TouchArticlesPanel(TouchPosConfigForm owner)
{
	super(owner, "PVARTICULOS", "Artículos");
	this.owner = owner;

	initFields();
	initColumns();
}

private void initFields()
{
	FieldMap fields = getFields();

	fields.addColumn("TACTIL");
	fields.addColumn("FAMILIA");
	fields.addColumn("ARTICULO", articleField);
	fields.addColumn("LINEA", lineField);
	fields.addColumn("FOTO", photoCheckBox);
	// Rows follow the family selected in owner.familiesPanel, through this master link.
	setSequenceKeys("TACTIL,FAMILIA,LINEA");
	setMaster(owner.familiesPanel);
	// nameField is filled from ARTICULOS by the code in articleField; the grid reaches it through
	// getColumnName.
	addNameLookup(articleField, nameField, "ARTICULOS", "Artículo");

	// An empty FOTO value is taken as true, so the article photo is used.
	setEmptyValue(photoCheckBox, Boolean.TRUE);
}

private void initColumns()
{
	ColumnSet p = createColumns(13);

	p.addSortableNumber("LINEA", " Línea ", 4, "TACTIL,FAMILIA,LINEA");
	// The grid can be sorted by line or by article code within the terminal and family.
	p.addSortableText("ARTICULO", "Artículo", 15, "TACTIL,FAMILIA,ARTICULO");
	p.addText(getColumnName(nameField), "Nombre", 30);
}

public JComponent createFormPanel()
{
	FormPanel2 pf = new FormPanel2();
	pf.setBorder(new FormBorder());

	pf.addHeader("Línea:");
	pf.addHeader("Artículo:");
	pf.addComponent(photoCheckBox, FormPanel2.SPAN);

	// The second row lines up under the headers. The empty label fills the column between line and
	// article.
	pf.newLine();
	pf.addCell(lineField);
	pf.addLabel("");
	pf.addCell(articleField);
	pf.addCell(nameField);

	pf.addGlue();
	pf.addButtons(AppIcons.EDIT);
	// articleField is the owner's last focus stop.
	owner.setFocusEnd(new JComponent[]{articleField});

	JPanel p = new JPanel(new BorderLayout());
	p.add(getGrid(), BorderLayout.CENTER);
	p.add(pf, BorderLayout.SOUTH);
	return p;
}
}
