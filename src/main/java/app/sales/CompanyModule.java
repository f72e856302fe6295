/*
 * Opens a company maintenance window holding a company editor and list, both tied to this window.
 * The editor starts with no record and is then activated. createDescriptor supplies the module's
 * descriptor.
 */
package app.sales;

public class CompanyModule extends BaseWindow {
  TextField code = new NumberField(4);
  TextField name = new TextField(40);
  CompanyEditor companyEditor = new CompanyEditor(this);
  CompanyList companyList = new CompanyList(this);

  public CompanyModule(AppContext app) {
    super(app);
    companyEditor.setRecord(null);
    companyEditor.activate();
  }

  public static FormDescriptor createDescriptor(AppContext app) {
    return new FormDescriptor(app, "Empresas", "EMPRESAS", 4, 40);
  }
}
