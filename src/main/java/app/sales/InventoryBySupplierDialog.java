/*
 * Dialog that collects the filter options for the inventory-by-supplier listing: a supplier, an
 * article range, a family, and flags for series detail and valuation. The report creates it and
 * then calls buildDialog, which registers the fields under parameter names with their name lookups
 * and then builds a tabbed pane. The pane pairs the form with the report's classification filter.
 * generateReport runs the base generation and then applies that filter.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

public class InventoryBySupplierDialog extends FilterDialog {

  // COMPONENTES VISUALES

  protected TextField supplierField;
  protected TextField supplierNameField;
  protected TextField startArticleField;
  protected TextField startArticleNameField;
  protected TextField endArticleField;
  protected TextField endArticleNameField;
  protected TextField familyField;
  protected TextField familyNameField;
  protected CheckBox seriesCheckBox;
  protected CheckBox valueCheckBox;

  /**
   * The same object as the constructor argument, kept with its concrete report type to reach
   * dataSource and filter.
   */
  final InventoryBySupplierReport report;

  protected InventoryBySupplierDialog(InventoryBySupplierReport sourceFile) {

    super(sourceFile);
    this.report = sourceFile;

    // Built with the data source's company code.
    supplierField = new NumberField(report.dataSource.getCompanyCode());
    supplierNameField = new TextField(40);
    startArticleField = new TextField(15);
    startArticleNameField = new TextField(45);
    endArticleField = new TextField(15);
    endArticleNameField = new TextField(45);
    familyField = new TextField(10);
    familyNameField = new TextField(30);
    seriesCheckBox = new CheckBox("Detallar series");
    valueCheckBox = new CheckBox("Valorar");

    setResizable(true);
  }

  protected void buildDialog() {

    createLookups();
    addTabs();
  }

  /**
   * PROVEEDOR, ARTINI, ARTFIN and FAMILIA are passed to the stored procedure; the report's
   * buildQuery skips ARTSERIES and VALORAR.
   */
  protected void bindParams(FieldMap params) {

    params.put("PROVEEDOR", supplierField);
    params.put("ARTINI", startArticleField);
    params.put("ARTFIN", endArticleField);
    params.put("FAMILIA", familyField);
    params.put("ARTSERIES", seriesCheckBox);
    params.put("VALORAR", valueCheckBox);
  }

  private void createLookups() {

    FieldMap params;

    params = getParams();

    bindParams(params);

    // The _NOM suffix makes buildQuery leave these display-name fields out of the procedure call.
    params.put("FAM_NOM", familyNameField);
    params.put("ARTINI_NOM", startArticleNameField);
    params.put("ARTFIN_NOM", endArticleNameField);

    // The supplier lookup goes through BindingHelper; the article and family lookups use
    // addLookup.
    BindingHelper.bindLookup(
      this, supplierField, supplierNameField, "PROVEEDORES", "Proveedor");

    addLookup(
      startArticleField, startArticleNameField, "ARTICULOS",
      "Artículo inicio");
    addLookup(
      endArticleField, endArticleNameField, "ARTICULOS",
      "Artículo fin");
    addLookup(
      familyField, familyNameField, "FAMILIAS", "Familia");

    addCheckBox(seriesCheckBox);
    addCheckBox(valueCheckBox);
  }

  private void addTabs() {

    TabbedPane item;

    item = new TabbedPane();
    item.addTab("Datos", createFormPanel());
    // The second tab shows the report's TypeFilter, which must already exist when this runs.
    item.addTab("Clasificación", report.filter);
    getContentPane().add(item);
  }

  protected FormPanel2 createFormPanel() {

    FormPanel2 f;

    f = new FormPanel2();
    f.setBorder(new FormBorder());

    f.addRow("Proveedor:", supplierField, supplierNameField);
    f.addSpace(4);

    f.addRow("Artículo inicio:", startArticleField, startArticleNameField);
    f.addRow("''  fin:", endArticleField, endArticleNameField);
    f.addSpace(4);

    f.addRow("Familia:", familyField, familyNameField);
    f.addSpace(4);

    f.addSingleRow("", seriesCheckBox);
    f.addSingleRow("", valueCheckBox);

    return f;
  }

  @Override
  public void generateReport()
  throws ValidationException, EOFException, FileNotFoundException,
    InterruptedIOException, UnsupportedEncodingException, SocketException {

    super.generateReport();

    // The filter is applied only after the base generation returns without throwing.
    report.filter.apply();
  }
}
