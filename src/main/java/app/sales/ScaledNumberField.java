/*
 * Provides a decimal field and column helpers whose decimal places come from the configured unit
 * scale. Each factory adds that scale to the requested width and uses the scale as the decimal
 * count. For example, width 7 with scale 2 gives 9 positions with 2 decimals.
 */
package app.sales;

import java.util.function.Function;

/**
 * Campo decimal con la escala de unidades de la configuración.
 */
public class ScaledNumberField extends DecimalField {

  /**
   * The total length is the integer length plus the scale, so the integer part keeps its requested
   * size.
   */
  public ScaledNumberField(int length, ManagementParams params, boolean ren) {
    super(
        length + params.getScaleUnit(), params.getScaleUnit(), ren);
  }

  public ScaledNumberField(int length, ManagementParams params) {
    // Passes true for the third flag.
    this(length, params, true);
  }

  public static void addTableColumn(
     ColumnSet panTable,
     String field,
     String lbl,
     int width,
      ManagementParams params) {

    final int cncolformat = params.getScaleUnit();
    panTable.addDecimalColumn(field, lbl,
            width + cncolformat, cncolformat);
  }

  /**
   * Computed column: the handler derives each row's value, while width and decimals follow the
   * same scale rule.
   */
  public static void addTableColumnFn(
     ColumnSet panTable,
     String field,
     int width,
     ManagementParams params, Function<? super FieldMap, ?> handler) {

    final int cncolformat = params.getScaleUnit();
    panTable.addComputedDecimalColumn(field,
            width + cncolformat, cncolformat, handler);
  }

  public static void addGridColumn(
     FormDescriptor gp,
     String field,
     String lbl,
     int width,
      ManagementParams params) {

    final int cncolformat = params.getScaleUnit();
    gp.addDecimalColumn(field, lbl,
            width + cncolformat, cncolformat);
  }

  public static void addGridAdapterColumn(
     CodeTable gpa,
     String field,
     String lbl,
     int width, ManagementParams params) {
    final int cncolformat = params.getScaleUnit();
    gpa.addDecimalColumn(
            field, lbl, width + cncolformat, cncolformat);
  }

  /**
   * Builds a formatter sized the same way for the given number of integer positions.
   */
  public static AmountFormatter newScaledField(int word,
                                     ManagementParams params) {
    final int cncolformat = params.getScaleUnit();
    return new AmountFormatter(word + cncolformat, cncolformat);
  }

}
