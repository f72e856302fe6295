/*
 * Maintains touch terminals (PVTACTIL) and their article button size, keyed by CODIGO.
 * createFormPanel builds the terminal form and adds the families and articles panels to its
 * content panel. It needs both owner panels to exist, and TouchPosConfigForm constructs all three
 * before calling it.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Mantenimiento de los terminales del TPV táctil.
 */

// ---------------------------------------
// <TERMINALES DEL TPV TÁCTIL> (PVTACTIL)
// ---------------------------------------
class TouchTerminalPanel extends BaseForm {

private TextField codeField = new NumberField(2);
private TextField nameField = new TextField(40);
private TextField widthField = new NumberField(4, false);
private TextField heightField = new NumberField(4, false);

final TouchPosConfigForm owner;

TouchTerminalPanel(TouchPosConfigForm owner)
{
	super(owner, "PVTACTIL", TouchPosConfigForm.title);
	this.owner = owner;

	FieldMap fields = getFields();
	fields.addColumn("CODIGO", codeField);
	fields.addColumn("NOMBRE", nameField);
	fields.addColumn("ARTANCHURA", widthField);
	fields.addColumn("ARTALTURA", heightField);
	setKeys("CODIGO");
	// Searches match on either the code or the name.
	setSearchColumns("CODIGO,NOMBRE");
	// New terminals start with articles sized 125 by 100.
	setDefault(widthField, Integer.valueOf(125));
	setDefault(heightField, Integer.valueOf(100));
}

/**
 * Construye el formulario del terminal y añade los paneles de familias y artículos.
 */
public void createFormPanel()
{
	FormPanel2 pf = new FormPanel2();
	pf.setBorder(new FormBorder());

	pf.addLineField("Código:", codeField);
	pf.addField(" Nombre:", nameField);
	pf.addField(" Tamaño artículos:", widthField);
	pf.addField("x", heightField);
	pf.addButtons(AppIcons.EDIT);
	// heightField is the owner's last focus stop.
	owner.setFocusEnd(new JComponent[]{heightField});

	getContentPanel().add(pf, BorderLayout.NORTH);
	// The terminal form goes north, families west and articles in the centre; each panel's
	// createFormPanel returns its grid together with its form.
	getContentPanel().add(owner.familiesPanel.createFormPanel(), BorderLayout.WEST);
	getContentPanel().add(owner.articlesPanel.createFormPanel(), BorderLayout.CENTER);
}
}
