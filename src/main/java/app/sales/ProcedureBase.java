package app.sales;

/**
 * Binds stored procedures to the names that SQL calls them by: another name of Registry.
 */
public class ProcedureBase extends Registry
{
}
