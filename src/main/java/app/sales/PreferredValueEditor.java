package app.sales;

import lib.util.ObjectHolder;

/**
 * Binds a column read from another table (a default such as the series' counterpart account)
 * to a field the user may already have filled: the value read goes into the field only while
 * the field is empty, and the fallback's value is used when the value read is null.
 */
public class PreferredValueEditor implements ObjectHolder
{
	final Object owner;
	final ObjectHolder field;
	final ObjectHolder fallback;

	public PreferredValueEditor(Object owner, ObjectHolder field, ObjectHolder fallback)
	{
		this.owner = owner;
		this.field = field;
		this.fallback = fallback;
	}

	@Override
	public Object getObject()
	{
		return field.getObject();
	}

	@Override
	public void setObject(Object value)
	{
		Object current = field.getObject();
		if (current != null && !"".equals(current.toString().trim()))
			return;
		field.setObject(value == null && fallback != null ? fallback.getObject() : value);
	}
}
