/*
 * Edits the header of a warehouse adjustment, keyed by warehouse code and date, and lays the
 * owner's line panel beneath it. The warehouse name is filled from ALMACENES, and a new form
 * starts at warehouse 1 with a new XDate. Clearing a saved header that has no lines deletes that
 * header row first.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Cabecera de los ajustes de almacen.
 */
class WarehouseAdjustmentEditor extends BaseForm
{
	TextField warehouseCode = new NumberField(3);
	private TextField warehouseName = new TextField(40);
	private TextField date = new DateField();
	final WarehouseAdjustmentList owner;

	WarehouseAdjustmentEditor(WarehouseAdjustmentList r)
	{
		super(r, "AJUSTES", "Ajustes de almacén");
		owner = r;
		setFormName("FRM_AJUSTES");
		
		FieldMap f = getFieldMap();
		f.add("ALMACEN", warehouseCode);
		f.add("FECHA", date);
		setKeyFields("ALMACEN,FECHA");
		addOrder("ALMACEN,FECHA");
		FieldMap m = new FieldMap();
		m.add("CODIGO", warehouseCode);
		m.add("NOMBRE", warehouseName);
		// Maps ALMACENES.CODIGO and NOMBRE onto warehouseCode and warehouseName through the
		// header's ALMACEN column.
		addMappedReference("CODIGO", m, "ALMACENES", "ALMACEN", "Almacén");
		setRequired(warehouseCode, "Almacén");
		setRequired(date, "Fecha");
		addWatchedField(warehouseCode);
		addWatchedField(date);
		warehouseCode.setObject(Integer.valueOf(1));
		date.setObject(new XDate());
	}
	
	/**
	 * Must run after owner.lines is set, because it embeds the result of the line panel's
	 * buildPanel; WarehouseAdjustmentList.createComponents keeps that order.
	 */
	final void buildLayout()
	{
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addFields("Almacén:", warehouseCode, warehouseName);
		p.addLabel("  Fecha:");
		p.addComponent(date);
		p.addIcon(AppIcons.LAST_FIELD);
		owner.setLastFields(date);
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(p, BorderLayout.NORTH);
		pane.add(owner.lines.buildPanel(), BorderLayout.CENTER);
		getContentPanel().add(pane);
	}
	
	@Override
	public void clear() 
		throws EOFException, FileNotFoundException, InterruptedIOException, 
			UnsupportedEncodingException, SocketException, SQLException
	{
		// A saved header without lines is removed
		if (!isNewRecord() && !hasDetails())
		{
			try
			{
				runTask(() ->
				{
					Connection con = getConnection();
					try (PreparedStatement ps = con.prepareStatement(
						"DELETE FROM AJUSTES WHERE ALMACEN=? AND FECHA=?"))
					{
						// index advances from 1 to 2, matching ALMACEN and then FECHA in the WHERE
						// clause.
						int index = 1;
						ps.setObject(index++, warehouseCode.getObject());
						ps.setObject(index++, date.getObject());
						ps.executeUpdate();
						// The delete is committed explicitly, before refresh runs.
						con.commit();
					}
				});
				refresh();
			}
			catch (SQLException e) {}
		}
		super.clear();
	}
}
