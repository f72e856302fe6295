package app.sales;

/**
 * Diálogo de parámetros de trabajos (PARTRAB).
 */
public class TasksSettingsDialog
    extends BaseWindow {

  private TasksSettingsPanel tasksPanel =
		new TasksSettingsPanel(this);

  /**
   * El constructor.
   */
  public TasksSettingsDialog(AppContext aContext) {
    super(aContext);

    // The panel takes this window in its constructor, so the layout is built once the panel
    // exists.
    tasksPanel.buildLayout();
  }
}
