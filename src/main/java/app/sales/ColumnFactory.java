package app.sales;

/**
 * Columns and formats of units, with the unit decimals of the configuration (the printed side of
 * {@link ScaledNumberField}).
 */
public class ColumnFactory
{
	/** A format of that many integer digits and the configured unit decimals. */
	public static DecimalColumn newScaledField(int digits, ManagementParams params) { return new DecimalColumn(digits, params.getScaleUnit()); }
	public static DecimalColumn createAmountFormat(int digits, ManagementParams params) { return newScaledField(digits, params); }
	public static DecimalColumn quantityFormat(int digits, ManagementParams params) { return newScaledField(digits, params); }

	public static void addTableColumn(ColumnSet columns, String field, String label, int width, ManagementParams params) { ScaledNumberField.addTableColumn(columns, field, label, width, params); }
}
