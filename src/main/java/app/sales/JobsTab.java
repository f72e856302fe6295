/*
 * Lists the TRABAJOS rows of the project shown in ProjectForm, keyed by project, year, department
 * and number, and shows each client's name by joining CONTACTOS.
 */
package app.sales;

/**
 * Pestaña de trabajos asociados a un proyecto.
 */
class JobsTab extends ProjectTabBase {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  JobsTab(ProjectPanel panel) {
    super(panel, "TRABAJOS", "Trabajos");

    project = panel;

    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("ANYO");
    fields.add("DEPARTAMENTO");
    fields.add("NUMERO");

    // The names come out as PROYECTO, ANYO, DEPARTAMENTO, NUMERO in that order and serve as both
    // the key and the sort for the year, department and number columns.
    String orderBy = fields.getNameList();

    setKeyFields(orderBy);

    setMaster(project.projectForm);

    ColumnSet columns = getGrid();
    columns.addSortableColumn("ANYO", "A\u00f1o", 4, orderBy);
    columns.addSortableColumn("DEPARTAMENTO", "D", 2, orderBy);
    columns.addSortableColumn("NUMERO", "N\u00ba", 6, orderBy);
    columns.addColumn("CLIENTE", "", panel.company.getCodeLength());
    // Matches CONTACTOS on the constant 'C' and CLIENTE to fill the client name column.
    columns.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    columns.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    columns.addColumn("REFERENCIA", "Referencia", 20);
    columns.addDate("FECHA", "Fecha");
  }
}
