/*
 * Hosts a warehouse adjustment as a header editor plus its line panel, both of which read the
 * parent parameters held here.
 */
package app.sales;

/**
 * Ajustes de almacén.
 */
@SuppressWarnings("javadoc")
public class WarehouseAdjustmentList extends BaseWindow
{
	public WarehouseAdjustmentList(AppContext r, ManagementParams r1) 
	{
		this(r, r1, true);
	}
	
	public WarehouseAdjustmentList(AppContext r, ManagementParams r1,
		boolean fBuild) 
	{
		super(r);
		setResizable(true);
		parent = r1;
		if (fBuild) createComponents();
	}
	
	protected void createComponents()
	{
		// The order matters: the line panel binds to editor, and editor.buildLayout embeds lines.
		editor = new WarehouseAdjustmentEditor(this);
		lines = createLines();
		editor.buildLayout();
	}
	
	/**
	 * Subclasses may return a different line panel; the default one is built as toplevel.
	 */
	protected AdjustmentLinePanel createLines()
	{
		return new AdjustmentLinePanel(this, true);
	}

	public static FormDescriptor createDefinition(AppContext r)
	{
		String keys = "ALMACEN,FECHA";
		FormDescriptor fd = new FormDescriptor(r, "Ajustes de almacén", 
			"AJUSTES", keys);
		fd.addColumn("ALMACEN", "", 3, keys);
		// Joins ALMACEN to ALMACENES.CODIGO so the list can show the warehouse name.
		fd.addJoin("ALMACEN", "CODIGO", "ALMACENES");
		fd.addJoinedColumn("ALMACENES.NOMBRE", "Almacén", 40);
		fd.addDateColumn("FECHA", "Fecha", keys);
		return fd;
	}
	
	WarehouseAdjustmentEditor editor;
	AdjustmentLinePanel lines;
	ManagementParams parent;
}
