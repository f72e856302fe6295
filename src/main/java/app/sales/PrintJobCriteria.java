/*
 * Dialog that collects the criteria for printing one job. The constructor sets the owner's default
 * destination, builds the filters and then builds the form. ANYO, DEPARTAMENTO and NUMERO are not
 * typed in: loadFilters copies them from the caller's map, then opens the dialog. FORMATO and
 * NUMCOPIAS come from the form fields. A code lookup on FORTRABAJOS fills the format name, the
 * owner's printer field and the copy count.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;

class PrintJobCriteria extends PrintCriteriaDialog {

	private TextField format;
  private TextField formatName;
  private TextField copies;

  final PrintJobReport owner;

  PrintJobCriteria(final PrintJobReport output) {
  	super(output);
  	owner = output;
  	owner.setDefaultDestination("Impresora");
  	// buildFilters creates the fields that buildForm places on the panel, so it must run first.
  	buildFilters();
  	buildForm();
  }

  private void buildFilters() {
    format = new NumberField(2);
    formatName = new TextField(40);
    copies = new NumberField(2);
    final FieldMap filter = getFilterMap();
    filter.add("ANYO");
    filter.add("DEPARTAMENTO");
    filter.add("NUMERO");
    filter.put("FORMATO", format);
    filter.put("NUMCOPIAS", copies);
    final FieldMap formpp = new FieldMap();
    formpp.put("CODIGO", format);
    formpp.put("NOMBRE", formatName);
    formpp.put("IMPRESORA", owner.getPrinterField());
    // The copy count is wrapped in a DefaultChainedValueHolder rather than passed as the field
    // itself.
    formpp.put("NUMCOPIAS", new DefaultChainedValueHolder(copies));
    addCodeLookup("CODIGO", formpp, "FORTRABAJOS", "Formato");
    setDefaultValue(format, 1);
    // A default of 0 copies fails the copies > 0 test in PrintJobReport.runPrint, so the dialog is
    // shown again until a count is given.
    setDefaultValue(copies, 0);
    register((ObjectHolder)format);
    register((ObjectHolder)copies);
  }

  private void buildForm() {
    final FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addField("Nº copias:", copies);
    panel.addRow("Formato:", format, formatName);
    panel.addField("Destino:", owner.getDestinationPanel());
    getContentPane().add(panel);
  }

  void loadFilters(final FieldMap filter) {
  	getFilterMap().put("ANYO", filter.getValue("ANYO"));
    getFilterMap().put("DEPARTAMENTO", filter.getValue("DEPARTAMENTO"));
    getFilterMap().put("NUMERO", filter.getValue("NUMERO"));
    super.open();
  }
}
