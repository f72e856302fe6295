/*
 * Lists the COMPEDIDOS purchase orders of the project shown in ProjectForm, keyed by project,
 * year, series and number, and shows each supplier's name by joining CONTACTOS.
 */
package app.sales;

/**
 * Panel Compras - Pedidos de PROYECTOS.
 */
class PurchaseOrdersTab extends ProjectTabBase {
  final ProjectPanel project;

  /**
   * El constructor.
   */
  PurchaseOrdersTab(ProjectPanel panel) {
    super(panel, "COMPEDIDOS", "Compras - Pedidos");

    project = panel;

    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("ANYO");
    fields.add("SERIE");
    fields.add("NUMERO");

    // The names PROYECTO, ANYO, SERIE and NUMERO serve as both the key and the sort order of the
    // four sortable columns.
    String orderBy = fields.getNameList();

    setKeyFields(orderBy);

    setMaster(project.projectForm);

    ColumnSet columns = getGrid();
    columns.addSortableColumn("ANYO", "A\u00f1o", 4, orderBy);
    columns.addSortableColumn("SERIE", "S", 2, orderBy);
    columns.addSortableColumn("NUMERO", "N\u00ba", 6, orderBy);
    columns.addSortableColumn("PROVEEDOR", "", panel.company.getCodeLength(), orderBy);
    columns.addJoin("'P',PROVEEDOR", "TIPO,CODIGO", "CONTACTOS");
    columns.addColumn("CONTACTOS.NOMBREF", "Proveedor", 40);
    // The date shown is FPEDIDO, which is not part of the key.
    columns.addDate("FPEDIDO", "Fecha");
  }
}
