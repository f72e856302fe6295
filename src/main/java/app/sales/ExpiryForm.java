/*
 * Builds the expiry report's filter dialog. It has a required date that starts at the current
 * date, and article, family and warehouse codes whose lookups fill the name fields.
 * ExpiryReport.buildQuery reads the four code keys. The name fields are registered under keys of
 * their own.
 */
package app.sales;

import lib.util.XDate;

class ExpiryForm extends FilterDialog {

  private TextField dateField = new DateField();
  private TextField articleField = new TextField(15);
  private TextField articleNameField = new TextField(45);
  private TextField familyField = new TextField(15);
  private TextField familyNameField = new TextField(40);
  private TextField warehouseField = new NumberField(3);
  private TextField warehouseNameField = new TextField(40);

  final ExpiryReport owner;

  ExpiryForm(ExpiryReport owner) {
    super(owner);
    this.owner = owner;
    defineFields();
    layoutForm();
  }

  private void defineFields() {
    FieldMap params = getParams();
    params.put("FECHA", dateField);
    params.put("ARTICULO", articleField);
    params.put("FAMILIA", familyField);
    params.put("ALMACEN", warehouseField);
    params.put("ART_NOM", articleNameField);
    params.put("FAM_NOM", familyNameField);
    params.put("ALM_NOM", warehouseNameField);
    // Because the date starts filled and is required, buildQuery's first argument has a value
    // whenever the dialog accepts.
    setInitialValue(dateField, XDate.CURRENT);
    setRequired(dateField);
    addLookup(articleField, articleNameField, "ARTICULOS", "Artículo");
    addLookup(familyField, familyNameField, "FAMILIAS", "Familia");
    addLookup(warehouseField, warehouseNameField, "ALMACENES", "Almacén");
  }

  private void layoutForm() {
    FormPanel2 form = new FormPanel2();
    form.addField("Fecha:", dateField);
    form.addRange("Artículo:", articleField, articleNameField);
    form.addRange("Familia:", familyField, familyNameField);
    form.addRange("Almacén:", warehouseField, warehouseNameField);
    form.addField("Destino:", owner.getDestination(true));
    getContentPane().add(form);
  }

}
