/*
 * Opens a resizable window whose content comes from a LabelFormatPanel built on it;
 * createDefinition describes the FORARTICETIQ table.
 */
package app.sales;

public class LabelFormatFrame extends BaseWindow {
  public LabelFormatFrame(AppContext owner) {
    super(owner);
    setResizable(true);
    setFrameIcon(AppIcons.FRAME);
    new LabelFormatPanel(this);
  }

  public static FormDescriptor createDefinition(AppContext owner) {
    return new FormDescriptor(owner, "Formatos de etiquetas de artículos", "FORARTICETIQ", 2, 40);
  }
}
