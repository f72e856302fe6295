/*
 * Edits adjustment types keyed by CODIGO, with a required name, and blocks both changes to type 1
 * and its deletion.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Editor de tipos de ajustes de stock.
 */
class AdjustmentTypeEditor extends BaseForm
{
	private NumberField code = new NumberField(2);
	private TextField name = new TextField(30);
	final AdjustmentTypeList owner;

	/**
	 * Constructor.
	 */
	AdjustmentTypeEditor(AdjustmentTypeList r)
	{
		super(r, "AJUSTIPOS", "Tipos de ajustes de almacén");
		owner = r;
		getFieldMap().add("CODIGO", code);
		getFieldMap().add("NOMBRE", name);
		setKeyFields("CODIGO");
		addOrder("CODIGO");
		addOrder("NOMBRE");
		setRequiredColumn("NOMBRE", "Nombre");
		FormPanel2 p = new FormPanel2();
		p.addField("Código:", code);
		p.addFields("Nombre:", name, AppIcons.LAST_FIELD);
		// Marks name as the last field of the owner window.
		r.setLastFields(name);
		getContentPanel().add(p);
	}

	@Override
	public void update() 
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		// A changed record with code 1 is rejected; comparing through Integer.valueOf(1).equals
		// means an empty code, which gives null, never matches.
		if (!getFieldMap().equals(getCurrentFieldMap()) && Integer.valueOf(1).equals(code.getInteger()))
			throw new SQLException("No se puede modificar el tipo 1.");
		super.update();
	}

	@Override
	public void delete() 
		throws EOFException, FileNotFoundException, InterruptedIOException, 
			UnsupportedEncodingException, SocketException, SQLException
	{
		// Unlike update, deletion of type 1 is refused even when nothing was edited.
		if (Integer.valueOf(1).equals(code.getInteger()))
			throw new SQLException("No se puede borrar el tipo 1.");
		super.delete();
	}
}
