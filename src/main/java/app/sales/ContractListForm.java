/*
 * Builds the filter dialog for the contract list. It creates the input fields and registers each
 * under the parameter key that ContractListPage, ContractListRowSource and ContractListReport
 * read. It then wires the code lookups that fill the name fields and lays everything out in two
 * tabs. The second tab holds the owner's typeFilter, whose included and excluded codes runQuery
 * appends to the procedure call.
 */
package app.sales;

class ContractListForm extends FilterDialog {

  private ChoiceField statusField = new ChoiceField(false);
  private TextField seriesField = new TextField(2);
  private TextField seriesNameField = new TextField(30);
  private TextField clientField;
  private TextField clientNameField;
  private TextField projectField;
  private TextField projectNameField;
  private TextField startDateFrom;
  private TextField startDateTo;
  private TextField cancelDateFrom;
  private TextField cancelDateTo;
  private CheckBox detailField;

  final ContractListReport owner;

  ContractListForm(ContractListReport owner) {
    super(owner);
    this.owner = owner;
    // The client code field is sized by owner.options.getCompanyCode(), the same value
    // ContractListPage gives the client column's IntegerFormat.
    clientField = new NumberField(owner.options.getCompanyCode());
    clientNameField = new TextField(40);
    projectField = new NumberField(6);
    projectNameField = new TextField(40);
    startDateFrom = new DateField();
    startDateTo = new DateField();
    cancelDateFrom = new DateField();
    cancelDateTo = new DateField();
    detailField = new CheckBox("Detallar líneas");
    // Cleared first so the choice holds only these two entries. Their booleans are what
    // params.getBoolean("FINALIZADO") returns, so picking "Finalizado" makes createTitledPage
    // append " finalizados".
    statusField.clear();
    statusField.addItem("En curso", false);
    statusField.addItem("Finalizado", true);
    defineFields();
    layoutForm();
  }

  private void defineFields() {
    // The order of these puts matters. runQuery passes getValueAt(1) to getValueAt(9) by position
    // as the procedure's first nine arguments. So the nine keys from FINALIZADO to DETALLAR come
    // first, and the name fields, which only feed the printed filter lines, come after them.
    FieldMap params = getParams();
    params.put("FINALIZADO", statusField);
    params.put("SERIE", seriesField);
    params.put("CLIENTE", clientField);
    params.put("PROYECTO", projectField);
    params.put("FECHAINI", startDateFrom);
    params.put("FECHAFIN", startDateTo);
    params.put("BAJAINI", cancelDateFrom);
    params.put("BAJAFIN", cancelDateTo);
    params.put("DETALLAR", detailField);
    params.put("C.NOMBRE", clientNameField);
    params.put("P.NOMBRE", projectNameField);
    BindingHelper.bind(this, clientField, clientNameField, "CLIENTES", "Cliente");
    addLookup(seriesField, seriesNameField, "VENSERIES", "Serie");
    addLookup(projectField, projectNameField, "PROYECTOS", "Proyecto");
    setDefault(detailField, true);
  }

  private void layoutForm() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addField("Situación:", statusField);
    form.addSpacing(4);
    form.addRange("Serie de albarán:", seriesField, seriesNameField);
    form.addRange("Cliente:", clientField, clientNameField);
    form.addRange("Proyecto:", projectField, projectNameField);
    form.addRange("Fecha inicio:", startDateFrom, " Fin:");
    form.appendField(startDateTo);
    form.addRange("F. baja inicio:", cancelDateFrom, " Fin:");
    form.appendField(cancelDateTo);
    form.addSpacing(4);
    form.addField("", detailField);
    form.addSpacing(4);
    form.addField("Destino:", owner.getDestination(true));
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", form);
    tabs.addTab("Clasificación", owner.typeFilter);
    getContentPane().add(tabs);
  }

}
