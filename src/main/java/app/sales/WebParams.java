package app.sales;

/**
 * Ventana de parámetros de la web (PARWEB).
 */
public class WebParams extends BaseWindow {

  public WebParams(AppContext context) {
    super(context);
    setResizable(true);
    // The panel registers itself with this window as it is built.
    new WebSettingsPanel(this);
  }
}
