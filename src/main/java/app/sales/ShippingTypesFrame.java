/*
 * Builds a quick-edit window for shipping types in TPORTES, with a numeric code and a required
 * name, all inside the constructor. Focus starts on the name field. buildTable returns the
 * matching FormDescriptor for the same table.
 */
package app.sales;

import javax.swing.JComponent;

public class
ShippingTypesFrame
extends
	BaseWindow
{
	
	public
	ShippingTypesFrame(
			final AppContext context)
	{
		super(context);
		final BaseForm f = new BaseForm(this, "TPORTES", "Tipos de portes");
		f.setQuickEdit(true);
		final NumberField codeField = new NumberField(2);
		final TextField nameField = new TextField(30);
		final FieldMap r = f.getRecord();
		r.bindField("CODIGO", codeField);
		r.bindField("NOMBRE", nameField);
		f.setKeyFields("CODIGO");
		f.setBrowseFields("CODIGO,NOMBRE");
		f.addSearchColumn("NOMBRE", "Nombre");
		final FormPanel2 p = new FormPanel2();
		p.addLabeled("Código:", codeField);
		p.addLabeledWithIcon("Nombre:", nameField, AppIcons.REQUIRED);
		this.setFocusComponents(new JComponent[]{nameField});
		this.getContentPane().add(p);
	}
	
	public static
	FormDescriptor
	buildTable(
			final AppContext context)
	{
		return new FormDescriptor(context, "Tipos de portes", "TPORTES", 2, 30);
	}
}
