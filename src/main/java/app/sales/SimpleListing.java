package app.sales;

import lib.util.ObjectHolder;

/**
 * The module of a plain code/name table: its form edits CODIGO and NOMBRE, in the order of
 * either. A negative code length means an alphanumeric code of that length.
 */
public class SimpleListing extends BaseWindow
{
	public SimpleListing(AppContext context, String title, String table, int codeLength, int nameLength)
	{
		super(context);
		setTitle(title);
		setResizable(true);
		BaseForm f = new BaseForm(this, table, title);
		ObjectHolder code;
		javax.swing.JComponent codeField;
		if (codeLength < 0)
		{
			TextField t = new TextField(-codeLength);
			code = t;
			codeField = t;
		}
		else
		{
			NumberField n = new NumberField(codeLength);
			code = n;
			codeField = n;
		}
		TextField name = new TextField(nameLength);
		f.getFieldMap().add("CODIGO", code);
		f.getFieldMap().add("NOMBRE", name);
		f.setKeyFields("CODIGO");
		f.addOrder("CODIGO");
		f.addOrder("NOMBRE");
		f.setRequiredColumn("NOMBRE", "Nombre");
		FormPanel2 p = new FormPanel2();
		p.addField("Código:", codeField);
		p.addField("Nombre:", name);
		f.add(p, java.awt.BorderLayout.CENTER);
	}
}
