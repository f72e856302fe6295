/*
 * Range dialog for QueryReport that collects start and end codes, an alphabetical-order flag and
 * an output destination. The code fields are numeric when the report's key format is IntegerFormat
 * and text fields otherwise. Each is paired with a second field of the given parameter size
 * through linkLookup against the report's table. The bound names INICIO, FIN and ALFABETICO are
 * the parameters QueryReport.buildQuery reads.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class QueryRangeDialog extends FilterDialog
{
  QueryRangeDialog(QueryReport o, int paramSize)
  {
    super(o);
    owner = o;
    // The report picks IntegerFormat when its constructor got a positive size, so a positive size
    // gives numeric code fields here.
    if ((o.keyStrategy instanceof IntegerFormat)) { startFrom = new NumberField(o.size);
      endFrom = new NumberField(o.size);
    }
    else {
      startFrom = new TextField(o.size, true);
      endFrom = new TextField(o.size, true);
    }
    startTo = new TextField(paramSize);
    endTo = new TextField(paramSize);
    // Layout must come first: registerFields only binds the fields, and every field must already
    // exist when either runs.
    buildLayout();
    registerFields();
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new EmptyBorder(2, 2, 2, 2));
    panel.addPairRow("Inicio:", startFrom, startTo);
    panel.addPairRow("Fin:", endFrom, endTo);
    panel.addVerticalSpace(4);
    // The empty label keeps the checkbox aligned under the input column.
    panel.addRow("", alphabetical);
    panel.addVerticalSpace(4);
    panel.addRow("Destino:", owner.createDestinationField(true));
    getContentPane().add(panel);
  }

  private void registerFields() {
    FieldMap fields = getParameters();
    // Only the code fields are bound as parameters; startTo and endTo are filled through
    // linkLookup.
    fields.bind("INICIO", startFrom);
    fields.bind("FIN", endFrom);
    fields.bind("ALFABETICO", alphabetical);
    linkLookup(startFrom, startTo, owner.sqlTable);
    linkLookup(endFrom, endTo, owner.sqlTable);
  }

  private TextField startFrom;
  private TextField startTo;
  private TextField endFrom;
  private TextField endTo;
  private CheckBox alphabetical = new CheckBox("Listado alfab\u00e9tico");
  final QueryReport owner;
}
