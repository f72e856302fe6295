package app.sales;

/**
 * Ventana de parámetros de configuración.
 */
public class ProjectSettingsDialog 
    extends BaseWindow {

  /** La empresa. */
  Session project;
 

  public ProjectSettingsDialog(AppContext aContext, Session aCompany) {
    super(aContext);
    project = aCompany;

    // The panel takes this window in its constructor; no reference to it is kept here.
    new SalesConfigPanel(this);
  }
}
