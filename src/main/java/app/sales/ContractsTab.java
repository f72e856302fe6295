/*
 * Lists the CONTRATOS rows of the project shown in ProjectForm, which this tab takes as its
 * master, and shows each client's name by joining CONTACTOS.
 */
package app.sales;

/**
 * Pestaña de contratos asociados a un proyecto.
 */
class ContractsTab extends ProjectTabBase {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  ContractsTab(ProjectPanel panel) {
    super(panel, "CONTRATOS", "Contratos");

    project = panel;

    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("CODIGO");

    // The key names added above, PROYECTO then CODIGO, serve as both the record key and the sort
    // order for the code column, so adding a key field here changes both.
    String orderBy = fields.getNameList();

    setKeyFields(orderBy);

    setMaster(project.projectForm);

    ColumnSet columns = getGrid();
    columns.addSortableColumn("CODIGO", "C\u00f3digo", 8, orderBy);
    columns.addColumn("CLIENTE", "", panel.company.getCodeLength());
    // Joins CONTACTOS where TIPO equals the constant 'C' and CODIGO equals CLIENTE; this join is
    // what fills the CONTACTOS.NOMBREF column below.
    columns.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    columns.addColumn("CONTACTOS.NOMBREF", "Cliente", 25);
    columns.addColumn("REFERENCIA", "Referencia", 20);
    columns.addDate("FECHAINI", "Inicio");
    columns.addDate("FECHABAJ", "Baja");
  }
}
