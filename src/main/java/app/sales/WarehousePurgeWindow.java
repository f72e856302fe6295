package app.sales;

///<summary> Ventana para depurar las fabricaciones, ajustes, traspasos y articulos del almacen. </summary>
public class WarehousePurgeWindow extends BaseDialog3 {

  /**
   * Session used to get the current year for the default and for the check.
   */
  Session exercise; // Ejercicio actual.

  NumberField fiscalYear = new NumberField(4); // Ejercicio de trabajo.
  CheckBox manufacturings = new CheckBox("Fabricaciones"); // Si debe depurar fabricaciones.
  CheckBox adjustments = new CheckBox("Ajustes"); // Si debe depurar ajustes.
  CheckBox transfers = new CheckBox("Traspasos"); // Si debe depurar traspasos.
  CheckBox unusedSeries = new CheckBox("Series de artículos no usadas"); // Si debe depurar las series no usadas.
  /**
   * Checkbox order matches the parameter order of DEPURAR_ALMACEN in WarehousePurgeTask.
   */
  CheckBox unusedArticles = new CheckBox("Artículos no usados"); // Si debe depurar los articulos no usados.

  public WarehousePurgeWindow(AppContext c, Session s) {
    super(c, "Depuración de almacén");
    exercise = s;
    // The dialog builds the form with these fields; the window keeps the values the task reads.
    new WarehousePurgeDialog(this);
  }
}
