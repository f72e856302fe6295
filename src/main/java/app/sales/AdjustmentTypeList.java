package app.sales;

/**
 * Tipos de ajustes.
 */
public class AdjustmentTypeList extends BaseWindow
{
	/** 
	 * Constructor.
	 */
	public AdjustmentTypeList(AppContext r)
	{
		super(r);
		// The editor registers itself with this window through the base constructor, so no
		// reference is kept.
		new AdjustmentTypeEditor(this);
	}

	/**
	 * Define las propiedades del formulario.
	 */
	public static FormDescriptor createDefinition(AppContext r)
	{
		return new FormDescriptor(r, "Tipos de ajustes de almacén", "AJUSTIPOS",
			2, 30);
	}
}
