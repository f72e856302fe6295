/*
 * Stores the withDefaults flag and companyName under the title "Crear empresa", then passes itself
 * to a new CompanyCreateDialog2.
 */
package app.sales;

public class CompanyCreateDialog extends BaseDialog3 {
  boolean withDefaults;
  String companyName;

  public CompanyCreateDialog(AppContext app, boolean withDefaults, String companyName) {
    super(app, "Crear empresa");
    this.withDefaults = withDefaults;
    this.companyName = companyName;
    new CompanyCreateDialog2(this);
  }
}
