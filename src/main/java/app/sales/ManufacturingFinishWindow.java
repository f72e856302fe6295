/*
 * Extends BaseDialog3 with a fixed title, creates a FinishManufacturingWindow on this instance,
 * and returns the name FABRICACION_FINALIZAR from getProcedureName.
 */
package app.sales;

///<summary> Dialogo para finalizar fabricaciones. </summary>
public class ManufacturingFinishWindow extends BaseDialog3 {

  public ManufacturingFinishWindow(AppContext c) {
    super(c, "Finalización de fabricaciones");
    new FinishManufacturingWindow(this);
  }

  protected String getProcedureName() {
    return "FABRICACION_FINALIZAR";
  }
}
