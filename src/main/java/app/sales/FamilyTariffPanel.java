/*
 * Edits the tariff discounts of a family as TARIFASFAM rows keyed by family and tariff, shown as a
 * grid with an edit form beneath it. The constructor maps the columns, ties the panel to the
 * window's listPanel as its master form and defines the grid columns; buildPanel then lays them
 * out.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

class FamilyTariffPanel extends BaseAccessPanel {
  private TextField tariffCode = new TextField(10);

  private TextField tariffName = new TextField(30);

  private TextField discount = new DecimalField(4, 2, false);

  private TextField date = new DateField();

  final FamilyWindow window;

  FamilyTariffPanel(FamilyWindow window) {
    super(window, "TARIFASFAM", "Tarifas");
    this.window = window;
    initFields();
    initColumns();
  }

  private void initFields() {
    FieldMap l = getFieldMap();
    // FAMILIA is mapped with no editor, so it is part of the key, but no field in this panel edits
    // it.
    l.put("FAMILIA");
    l.put("TARIFA", this.tariffCode);
    l.put("DESCUENTO", this.discount);
    l.put("FECHA", this.date);
    setKeyColumns("FAMILIA,TARIFA");
    setMasterForm(window.listPanel);
    addLookup(tariffCode, tariffName, "TARIFAS", "Tarifa");
    // The default discount is given as the master panel's discountOne field object, not as a
    // literal number.
    setDefaultValue((ObjectHolder) this.discount, (Object) window.listPanel.discountOne);
  }

  private void initColumns() {
    ColumnSet l = getGrid();
    l.addColumn("TARIFA", "Tarifa", 10, "FAMILIA,TARIFA");
    l.addJoinedColumn(columnFor(tariffName), "Nombre", 30);
    l.addDecimalColumn("DESCUENTO", " % Dto ", 4, 2);
    l.addDateColumn("FECHA", "Fecha");
  }

  final JComponent buildPanel() {
    FormPanel2 f = new FormPanel2();
    f.setBorder(new FormBorder());
    f.addRow("Tarifa:", this.tariffCode, this.tariffName);
    f.addRow("Descuento:", this.discount, "%");
    f.addLabel("   Fecha:");
    f.addComponent(this.date);
    f.addIcon(AppIcons.SPACER);
    this.window.registerFocusFields(new JComponent[] { this.date });
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getGrid(), "Center");
    panel.add(f, "South");
    return panel;
  }
}
