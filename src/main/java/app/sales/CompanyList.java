package app.sales;

import java.awt.BorderLayout;

/**
 * Los ejercicios (BDDATOS) de la empresa que muestra la ficha, del más reciente al más antiguo.
 */
class CompanyList extends BaseAccessPanel {

  final CompanyModule owner;

  CompanyList(CompanyModule owner) {
    super(owner, "BDDATOS", "Ejercicios");
    this.owner = owner;
    setInsertAllowed(false);
    setDeleteAllowed(false);
    setUpdateAllowed(false);
    setReadOnly(true);
    FieldMap fields = getFields();
    fields.addField("EMPRESA");
    fields.addField("ANYO");
    setKeyFields("EMPRESA,ANYO");
    setOrder("EMPRESA,ANYO DESC");
    linkMaster(owner.companyEditor, "CODIGO");
    ColumnSet columns = getTable();
    columns.addNumberColumn("ANYO", "Ejercicio", 4, "EMPRESA,ANYO");
    owner.companyEditor.getContentPanel().add(columns, BorderLayout.CENTER);
  }
}
