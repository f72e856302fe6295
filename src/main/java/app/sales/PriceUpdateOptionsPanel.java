/*
 * Selection window for article price updates. Its Selection tab has the start article, end article
 * and family fields owned by PriceUpdateWindow, each with a lookup, plus a choice of five update
 * types. Its Classification tab shows the owner's type filter. openSelected opens the window for
 * the chosen type; the two manual types receive the field map, and the automatic dialogs read the
 * owner's fields themselves. Keeping those fields on the owner lets every opened window and
 * PriceUpdateTask3 read the same selection.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

class PriceUpdateOptionsPanel extends BaseWindow2 {
  /**
   * Lookup text fields that show the names for the code fields held by the owner.
   */
  private TextField       startField = new TextField(45),
                          endField = new TextField(45),
                          familyField = new TextField(30);
  private ChoiceField     updateTypeGroup = new ChoiceField("Tipo de actualización:", true);
  final PriceUpdateWindow owner;

  PriceUpdateOptionsPanel(PriceUpdateWindow parent) {
    super(parent);
    owner = parent;
    setResizable(true);
    bindFields();
    buildLayout();
  }

  /**
   * The map keys ARTINI, ARTFIN and FAMILIA are the names ManualPriceUpdateWindow reads from the
   * filter it receives.
   */
  private void bindFields() {
    FieldMap fieldMap = getFieldMap();
    fieldMap.put("ARTINI", owner.startArticleField);
    fieldMap.put("ARTFIN", owner.endArticleField);
    fieldMap.put("FAMILIA", owner.familyCodeField);
    // Each lookup pairs an owner code field with its name field here, from the ARTICULOS or
    // FAMILIAS table.
    bindLookup(owner.startArticleField, startField, "ARTICULOS", "Artículo");
    bindLookup(owner.endArticleField, endField, "ARTICULOS", "Artículo");
    bindLookup(owner.familyCodeField, familyField, "FAMILIAS", "Familia");
  }

  private void buildLayout() {
    // The option labels double as identifiers, so each must match a string compared in
    // openSelected. An unmatched selection reaches the AssertionError.
    updateTypeGroup.clearOptions();
    updateTypeGroup.addOption("Manual de precios");
    updateTypeGroup.addOption("Manual de tarifas");
    updateTypeGroup.addOption("Automática de precios de coste");
    updateTypeGroup.addOption("Automática de tarifas");
    updateTypeGroup.addOption("Automática de márgenes");

    FormPanel2 form1 = new FormPanel2();
    form1.setBorder(new FormBorder());
    form1.addFieldPair("Inicio:", owner.startArticleField, startField);
    form1.addFieldPair("Fin:", owner.endArticleField, endField);
    form1.addFieldPair("Familia:", owner.familyCodeField, familyField);

    JPanel optPanel = new JPanel(new BorderLayout());
    optPanel.add(form1, BorderLayout.NORTH);
    optPanel.add(updateTypeGroup, BorderLayout.CENTER);

    TabbedPane tabPanel = new TabbedPane();
    tabPanel.addTab("Selección", optPanel);
    tabPanel.addTab("Clasificación", owner.classifier);
    getContentPane().add(tabPanel);
  }

  /** {@inheritDoc} */
  @Override
  public void openSelected() {
    // Only the two manual types get this field map. The automatic dialogs read the owner's fields
    // directly.
    FieldMap fieldMap = getFieldMap();
    Object selected = updateTypeGroup.getObject();
    if ("Manual de precios".equals(selected))
      // Actualización manual de precios
      new ManualPriceUpdateWindow(owner, fieldMap);
    else if ("Manual de tarifas".equals(selected))
      // Actualización manual de tarifas
      new ArticleEditWindow(owner, fieldMap);
    else if ("Automática de precios de coste".equals(selected))
      // Actualización automática de precios de coste
      new CostPriceUpdateWindow(owner);
    else if ("Automática de tarifas".equals(selected))
      // Actualización automática de tarifas
      new IncrementUpdateWindow(owner, "T", "% Incrementos tarifas", "tarifas");
    else if ("Automática de márgenes".equals(selected))
      // Actualización automática de márgenes
      new IncrementUpdateWindow(owner, "M", "Incrementos márgenes", "márgenes");
    else
      throw new AssertionError();
  }

  /** {@inheritDoc} */
  @Override
  public void afterSave() throws ValidationException,
      EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // After the base save, the owner's type filter is refreshed.
    super.afterSave();
    owner.classifier.refresh();
  }
}
