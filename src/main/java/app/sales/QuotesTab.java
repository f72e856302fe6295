/*
 * Lists the PRESUPUESTOS quotes of the project shown in ProjectForm, keyed by project, year,
 * series and number, and shows each client's name by joining CONTACTOS.
 */
package app.sales;

/**
 * Pestaña de presupuestos asociados a un proyecto.
 */
class QuotesTab extends ProjectTabBase {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  QuotesTab(ProjectPanel panel) {
    super(panel, "PRESUPUESTOS", "Presupuestos");

    project = panel;

    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("ANYO");
    fields.add("SERIE");
    fields.add("NUMERO");

    // The names PROYECTO, ANYO, SERIE and NUMERO serve as both the key and the sort order of the
    // year, series and number columns.
    String orderBy = fields.getNameList();

    setKeyFields(orderBy);

    setMaster(project.projectForm);

    ColumnSet columns = getGrid();
    columns.addSortableColumn("ANYO", "A\u00f1o", 4, orderBy);
    columns.addSortableColumn("SERIE", "S", 2, orderBy);
    columns.addSortableColumn("NUMERO", "N\u00ba", 6, orderBy);
    columns.addColumn("CLIENTE", "", panel.company.getCodeLength());
    // Matches CONTACTOS on the constant 'C' and CLIENTE to fill the client name column.
    columns.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    columns.addColumn("CONTACTOS.NOMBREF", "Cliente", 30);
    columns.addColumn("REFERENCIA", "Referencia", 20);
    columns.addDate("FECHA", "Fecha");
  }
}
