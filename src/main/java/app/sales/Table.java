package app.sales;

/**
 * The handler of a table that other handlers write through: the same thing as
 * {@link RecordForm}, under the name its callers use.
 */
public class Table extends RecordForm
{
}
