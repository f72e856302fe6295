/*
 * Lists the AVISOS rows of the project shown in ProjectForm, keyed by project, year and number,
 * and shows each client's name by joining CONTACTOS.
 */
package app.sales;

/**
 * Pestaña de avisos asociados a un proyecto.
 */
class NoticesTab extends ProjectTabBase {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  NoticesTab(ProjectPanel panel) {
    super(panel, "AVISOS", "Avisos");

    project = panel;

    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("ANYO");
    fields.add("NUMERO");

    // The names PROYECTO, ANYO and NUMERO serve as both the key and the sort order of the year and
    // number columns.
    String orderBy = fields.getNameList();

    setKeyFields(orderBy);

    setMaster(project.projectForm);

    ColumnSet columns = getGrid();
    columns.addSortableColumn("ANYO", "A\u00f1o", 4, orderBy);
    columns.addSortableColumn("NUMERO", "N\u00ba", 6, orderBy);
    columns.addColumn("CLIENTE", "", panel.company.getCodeLength());
    // Matches CONTACTOS on the constant 'C' and CLIENTE to fill the client name column.
    columns.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    columns.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    columns.addDate("FECHA", "Fecha");
  }
}
