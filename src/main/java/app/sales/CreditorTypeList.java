package app.sales;

/**
 * Tipos de acreedores.
 */
public class CreditorTypeList extends BaseWindow
{
	/** 
	 * Constructor.
	 */
	public CreditorTypeList(AppContext r)
	{
		super(r);
		// The editor is built only for its side effect; it registers itself with this window
		// through the base constructor, so no reference is kept.
		new CreditorTypeEditor(this);
	}

	/**
	 * Define las propiedades del formulario.
	 */
	public static FormDescriptor createDefinition(AppContext r)
	{
		return new FormDescriptor(r, "Tipos de acreedores",
			"ACREEDOREST", 3, 40);
	}
}
