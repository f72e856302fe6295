package app.sales;

import javax.swing.JComponent;

/**
 * Almacenes.
 */
public class WarehouseList extends BaseWindow
{
	public WarehouseList(AppContext r, Session comp) 
	{
		this(r, comp, true);
	}
	
	/**
	 * Constructor que permite evitar llamar a {@link #buildContent()}.
	 * @param notInit Indica si se debe construir el contenido del formulario.
	 */
	public WarehouseList(AppContext r, Session comp, boolean notInit) 
	{
		super(r);
		company = comp;
		// The flag is named notInit, yet true means the content is built.
		if (notInit) buildContent();
	}

	public static FormDescriptor createDefinition(AppContext r)
	{
		return new FormDescriptor(r, "Almacenes",
			"ALMACENES", 3, 40);
	}
	
	protected void buildContent()
	{
		WarehouseEditor e = createEditor();
		JComponent content = e.buildPanel(true);
		getContentPane().add(content);
	}
	
	protected WarehouseEditor createEditor()
	{
		return new WarehouseEditor(this, true);
	}

	Session company;
}
