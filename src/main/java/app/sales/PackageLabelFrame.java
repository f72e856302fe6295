/*
 * Opens a window for package label formats that keeps the given company session and builds a
 * LabelFormatPanel2 on itself; createDefinition describes the FORATBULTOS table.
 */
package app.sales;

public class PackageLabelFrame extends BaseWindow {
  Session company;

  public PackageLabelFrame(AppContext owner, Session company) {
    super(owner);
    this.company = company;
    setFrameIcon(AppIcons.FRAME);
    new LabelFormatPanel2(this);
  }

  public static FormDescriptor createDefinition(AppContext owner) {
    return new FormDescriptor(owner, "Formatos de Etiquetas de Bultos", "FORATBULTOS", 2, 40);
  }
}
