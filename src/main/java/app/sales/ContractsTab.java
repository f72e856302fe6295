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

    FieldMap fields = h_();
    fields.a("PROYECTO");
    fields.a("CODIGO");

    // The key is PROYECTO plus CODIGO; only the code column sorts by it.
    String orderBy = fields.b();

    e(orderBy);

    a(project.projectForm);

    ColumnSet columns = aG();
    columns.a("CODIGO", "C\u00f3digo", 8, orderBy);
    columns.a("CLIENTE", "", panel.company.e());
    // The literal 'C' joins client contacts for the name column.
    columns.e("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS");
    columns.c("CONTACTOS.NOMBREF", "Cliente", 25);
    columns.c("REFERENCIA", "Referencia", 20);
    columns.b("FECHAINI", "Inicio");
    columns.b("FECHABAJ", "Baja");
  }
}
