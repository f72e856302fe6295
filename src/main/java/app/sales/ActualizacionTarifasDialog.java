/*
 * Builds a form dialog for a tariff update from two bordered panels stacked in a BorderLayout. The
 * first is a filter with a start article, an end article and a family. The second holds a
 * percentage increment and a date. Each code field is tied to a lookup that fills the name field
 * beside it from ARTICULOS or FAMILIAS.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class ActualizacionTarifasDialog extends BaseDialog {

  TextField artIniField = new TextField(15);
  private TextField artIniNombre = new TextField(45);
  TextField artFinField = new TextField(15);
  private TextField artFinNombre = new TextField(45);
  TextField familiaField = new TextField(10);
  private TextField familiaNombre = new TextField(40);
  DecimalField incremento = new DecimalField(5, 2);
  DateField fecha = new DateField();

  final TarifaEspecialDialog owner;

  ActualizacionTarifasDialog(TarifaEspecialDialog owner) {
    super(owner, "Actualizaci\u00f3n de tarifas");
    this.owner = owner;
    FormPanel2 filtro = new FormPanel2();
    filtro.setBorder(new FormBorder());
    filtro.addRow("Art\u00edculo inicio:", artIniField, artIniNombre);
    filtro.addRow("            Fin:", artFinField, artFinNombre);
    filtro.addRow("Familia:", familiaField, familiaNombre);
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addRowWithText("Incremento de precios:", incremento, "%");
    panel.addLine("Fecha:", fecha);
    JPanel aux = new JPanel(new BorderLayout());
    aux.add(filtro, BorderLayout.NORTH);
    aux.add(panel, BorderLayout.CENTER);
    getContentPane().add(aux);
    // The increment starts at zero instead of empty.
    setInitialValue(incremento, Numbers.ZERO);
    // Values are read back through these keys. The three name fields are left out of the map, so
    // only the codes, the increment and the date are keyed.
    FieldMap campos = getFields();
    campos.put("ARTINI", artIniField);
    campos.put("ARTFIN", artFinField);
    campos.put("FAMILIA", familiaField);
    campos.put("INCREMENTO", incremento);
    campos.put("FECHA", fecha);
    addLookup(artIniField, artIniNombre, "ARTICULOS", "Art\u00edculo inicio");
    addLookup(artFinField, artFinNombre, "ARTICULOS", "Art\u00edculo fin");
    addLookup(familiaField, familiaNombre, "FAMILIAS", "Familia");
  }

}
