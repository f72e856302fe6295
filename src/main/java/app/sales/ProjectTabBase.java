package app.sales;

/**
 * Clase base de las pestañas de proyectos.
 */
class ProjectTabBase extends BaseAccessPanel {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  ProjectTabBase(ProjectPanel project,
      		 String tableName, String panelTitle) {

    super(project, tableName, panelTitle);

    this.project = project;

    n(false);
    m(false);
    o(false);
    // Every project tab shares these settings, so the subclasses only set table, key and columns.
    q(true);
  }

  @Override
  public void openRecord() {
    // Opens the selected record only when the guard isRecordEmpty() is false.
    if (!isRecordEmpty()) { getContext().openForm(getTableName(), getFieldMap()); }
  }
}
