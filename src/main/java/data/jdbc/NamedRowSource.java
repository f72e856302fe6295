package data.jdbc;

/**
 * A row whose values are read by column name.
 */
public interface NamedRowSource
{
	Object getObject(String name);
}
