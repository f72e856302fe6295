/*
 * Filter dialog for the stock-by-series report. It binds the article range, family, warehouse and
 * series fields to the keys that SerialStockReport.buildQuery reads, and the lookups fill the name
 * label beside each code. It places the report's type filter on a second tab. accept commits that
 * type selection after the base accept.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

@SuppressWarnings("serial")
class SerialStockOptionsDialog extends FilterDialog {
  private TextField artFromField = new TextField(15);
  private TextField artFromLabel = new TextField(45);
  private TextField artToField = new TextField(15);
  private TextField artToLabel = new TextField(45);
  private TextField familyField = new TextField(10);
  private TextField familyLabel = new TextField(30);
  /**
   * Numeric field; buildQuery appends the warehouse value without quotes.
   */
  private TextField warehouseField = new NumberField(3);
  private TextField warehouseLabel = new TextField(40);
  private TextField serialField = new TextField(15);
  final SerialStockReport report;

  SerialStockOptionsDialog(SerialStockReport rpt) {
    super(rpt);
    report = rpt;
    setResizable(true);
    bindFilters();
    buildLayout();
  }

  private void bindFilters() {
    FieldMap filter = getFieldMap();
    filter.bind("ARTINI", artFromField);
    filter.bind("ARTFIN", artToField);
    filter.bind("FAMILIA", familyField);
    filter.bind("ALMACEN", warehouseField);
    // The series has no lookup, so any text typed is used as the filter value.
    filter.bind("SERIE", serialField);
    bindLookup(artFromField, artFromLabel, "ARTICULOS", "Artículo inicio");
    bindLookup(artToField, artToLabel, "ARTICULOS", "Artículo fin");
    bindLookup(familyField, familyLabel, "FAMILIAS", "Familia");
    bindLookup(warehouseField, warehouseLabel, "ALMACENES", "Almacén");
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder("Artículos"));
    panel.addRow("Inicio:", artFromField, artFromLabel);
    panel.addRow("Fin:", artToField, artToLabel);
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addRow("Familia:", familyField, familyLabel);
    form.addRow("Almacén:", warehouseField, warehouseLabel);
    form.addField("Serie:", serialField);
    JPanel p = new JPanel(new BorderLayout());
    p.add(panel, BorderLayout.NORTH);
    p.add(form, BorderLayout.CENTER);
    // The output panel comes from the report and sits below the filters.
    p.add(report.createOutputPanel(true), BorderLayout.SOUTH);
    TabbedPane tabbedPane = new TabbedPane();
    tabbedPane.addTab("Datos", p);
    tabbedPane.addTab("Clasificación", report.typeFilter);
    getContentPane().add(tabbedPane);
  }

  @Override
  public void accept() throws ValidationException, EOFException, FileNotFoundException,
        InterruptedIOException, UnsupportedEncodingException, SocketException {
    // If the base accept throws, the type filter is not committed.
    super.accept();
    report.typeFilter.commit();
  }
}
