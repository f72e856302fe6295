package app.sales;

/**
 * The parameters of a dialog or report: a field map under the name its callers use.
 */
public class ParamSet extends FieldMap
{
	public ParamSet()
	{
	}

	public ParamSet(String... names)
	{
		super(names);
	}

	public ParamSet(FieldMap other)
	{
		super(other);
	}
}
