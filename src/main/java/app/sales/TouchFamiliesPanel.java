/*
 * Maintains the article families of each touch terminal (PVFAMILIAS). Rows are keyed by TACTIL and
 * FAMILIA and follow the terminal panel; the articles panel in turn uses this panel as its master.
 * createFormPanel places the grid above a form of number and name.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Mantenimiento de las familias de artículos del TPV.
 */
// -----------------------------------------------------------
// <FAMILIAS DE ARTÍCULOS DEL TPV TÁCTIL> (PVFAMILIAS)
// -----------------------------------------------------------
class TouchFamiliesPanel extends BaseAccessPanel {

private TextField familyCodeField = new NumberField(2);
private TextField nameField = new TextField(20);

final TouchPosConfigForm owner;

TouchFamiliesPanel(TouchPosConfigForm owner)
{
	super(owner, "PVFAMILIAS", "Familias");
	this.owner = owner;

	initFields();
	initColumns();
}

private void initFields()
{
	FieldMap fields = getFields();
	fields.addColumn("TACTIL");
	fields.addColumn("NOMBRE", nameField);
	fields.addColumn("FAMILIA", familyCodeField);

	// FAMILIA sequences within TACTIL, and the master link to owner.terminalPanel makes rows
	// follow the selected terminal.
	setSequenceKeys("TACTIL,FAMILIA");
	setMaster(owner.terminalPanel);
}

private void initColumns()
{
	ColumnSet p = createColumns(13);

	p.addSortableNumber("FAMILIA", " Nº ", 2, "TACTIL,FAMILIA");
	p.addText("NOMBRE", "Familia", 20);
}

/**
 * Crea el panel con la lista y el formulario.
 */
public JComponent createFormPanel()
{
	// The placeholder paints nothing and is disabled, so it only takes the header-row place that
	// the photo check box takes in the articles panel.
	FamilyPlaceholderField image = new FamilyPlaceholderField(this, "X");

	// Deshabilita la casilla de relleno
	image.setEnabled(false);

	FormPanel2 pf = new FormPanel2();
	pf.setBorder(new FormBorder());

	pf.addHeader("Nº:");
	pf.addHeader("Familia:");
	pf.addComponent(image);

	pf.newLine();
	pf.addCell(familyCodeField);
	// The empty label fills the column between the number and name cells.
	pf.addLabel("");
	pf.addCell(nameField);

	pf.addButtons(AppIcons.EDIT);
	// nameField is the owner's last focus stop.
	owner.setFocusEnd(new JComponent[]{nameField});

	JPanel p = new JPanel(new BorderLayout());
	p.add(getGrid(), BorderLayout.CENTER);
	p.add(pf, BorderLayout.SOUTH);
	return p;
}

}
