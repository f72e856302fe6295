/*
 * Owner of the shared article price update selection: start and end article codes, family code and
 * a type filter over TIPOSART. The options panel, the update dialogs and PriceUpdateTask3 all read
 * these package-visible fields. Building it opens the options panel.
 */
package app.sales;

// Actualización de precios de artículos
public class PriceUpdateWindow extends BaseDialog3 {
  TextField       startArticleField = new TextField(15),
                  endArticleField = new TextField(15);
  TextField       familyCodeField = new TextField(10);
  TypeFilter      classifier;

  public PriceUpdateWindow(AppContext context) {
    super(context, "Actualización de precios de artículos");
    // The filter must be configured before the options panel is built, since that panel adds it as
    // its Classification tab.
    classifier = new TypeFilter(context);
    classifier.setRows(8);
    classifier.setTypeTable("TIPOSART");
    new PriceUpdateOptionsPanel(this);  // Ventana con las opciones
  }
}
