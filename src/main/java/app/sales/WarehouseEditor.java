/*
 * Edits warehouses keyed by CODIGO, with a name and an optional external link to a contact, chosen
 * by a type letter and a code that is checked against CONTACTOS. The link is stored in CONTIP and
 * CONCOD, while the reference matches these to TIPO and CODIGO in CONTACTOS. Warehouse 1 can be
 * neither deleted nor rekeyed.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Mantenimiento de almacenes.
 */
public class WarehouseEditor extends BaseForm
{
	protected WarehouseEditor(WarehouseList r, boolean init)
	{
		super(r, "ALMACENES", "Almacenes");
		owner = r;
		// The external code width comes from the owner's company session, so owner has to be set
		// first.
		externalCode = new NumberField(owner.company.getCodeLength());
		externalName = new TextField(40);
		setAutoCode(true);
		// The labels show the role, while C, P, A or R is the stored value.
		type.addChoice("Cliente", "C");
		type.addChoice("Proveedor", "P");
		type.addChoice("Acreedor", "A");
		type.addChoice("Representante", "R");
		if (init) initialize();
	}

	protected void initialize()
	{
		defineFields(getFieldMap());
		setKeyFields("CODIGO");
		addOrder("CODIGO,NOMBRE");
		setRequiredColumn("NOMBRE", "Nombre");
		FieldMap m = new FieldMap();
		m.add("TIPO", type);
		m.add("CODIGO", externalCode);
		m.add("NOMBREF", externalName);
		addReference("TIPO,CODIGO", m, "CONTACTOS", "Sujeto pasivo");
		// Lookups on CODIGO use the ContactosPorTipo view with the same field map.
		setLookupView("CODIGO", m, "ContactosPorTipo");
	}

	protected void defineFields(FieldMap f)
	{
		f.add("CODIGO", code);
		f.add("NOMBRE", name);
		f.add("CONTIP", type);
		f.add("CONCOD", externalCode);
	}
	
	protected FormPanel2 buildPanel(boolean toplevel)
	{
		FormPanel2 p = new FormPanel2();
		p.addField("Código:", code);
		p.addField("Nombre:", name);
		p.addGap(4);
		p.addField("Tipo:", type);
		p.addFields("Almacén externo:", externalCode, externalName);
		// Only a toplevel panel gets the last-field icon and registers externalCode as the owner's
		// last field.
		if (toplevel)
		{
			p.addIcon(AppIcons.LAST_FIELD);
			owner.setLastFields(externalCode);
		}
		return p;
	}
	
	private NumberField code = new NumberField(3);
	private TextField name = new TextField(40);
	private ChoiceField type = new ChoiceField(false);
	private TextField externalCode;
	private TextField externalName;
	final WarehouseList owner;

	@Override
	public void delete()
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		// The check reads CODIGO from the field map; code 1 is refused because it is the main
		// warehouse.
		if (getFieldMap().getInt("CODIGO") == 1)
			throw new SQLException(
				"No se puede borrar el almacén 1 porque es el almacén principal.");
		super.delete();
	}
	
	@Override
	public void changeKey() throws SQLException
	{
		if (getFieldMap().getInt("CODIGO") == 1)
			throw new SQLException(
				"No se puede cambiar la clave del almacén 1 porque es el almacén principal.");
		super.changeKey();
	}
}
