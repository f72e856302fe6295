/*
 * Lists the COMALBARANES purchase delivery notes of the project shown in ProjectForm, keyed by
 * project, supplier, date and number, and shows each supplier's name by joining CONTACTOS.
 */
package app.sales;

/**
 * Pestaña de albaranes de compra asociados a un proyecto.
 */
class PurchaseDeliveryNotesTab extends ProjectTabBase {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  PurchaseDeliveryNotesTab(ProjectPanel panel) {
    super(panel, "COMALBARANES", "Compras - Albaranes");

    project = panel;

    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("PROVEEDOR");
    fields.add("FECHA");
    fields.add("NUMERO");

    // The names PROYECTO, PROVEEDOR, FECHA and NUMERO serve as the key and are passed as the sort
    // order to the supplier, date and number columns.
    String orderBy = fields.getNameList();

    setKeyFields(orderBy);

    setMaster(project.projectForm);

    ColumnSet columns = getGrid();
    columns.addSortableColumn("PROVEEDOR", "", panel.company.getCodeLength(), orderBy);
    // Matches CONTACTOS on the constant 'P' and PROVEEDOR, unlike the sales tabs, which use 'C'
    // and CLIENTE.
    columns.addJoin("'P',PROVEEDOR", "TIPO,CODIGO", "CONTACTOS");
    columns.addColumn("CONTACTOS.NOMBREF", "Proveedor", 40);
    columns.addJoinOrColumn("FECHA", "Fecha", orderBy);
    columns.addSortableColumn("NUMERO", "N\u00famero", 15, orderBy);
  }
}
