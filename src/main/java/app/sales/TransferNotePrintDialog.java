/*
 * Collects print options for one transfer note around a record keyed by year and number: the copy
 * count, a format code with its looked-up name, and the destination. The report fills the key
 * through applyRecord. Accepting builds a document for the report from that record and starts it.
 */
package app.sales;

import lib.util.ObjectHolder;

import lombok.SneakyThrows;

/**
 * Transfer note print window.
 */
class TransferNotePrintDialog extends BaseDialog {

  /*
   * Configuration fields
   */
  private TextField noCopies = new NumberField(2);
  private TextField format = new NumberField(2);
  private TextField formatName = new TextField(40);

  final TransferNoteReport report;

  TransferNotePrintDialog(TransferNoteReport report) {
    super(report.getFrame(), "Albaranes de traspaso - Imprimir");
    this.report = report;

    // Runs before buildPanel, which places the report's destination field on the form.
    report.initDestination("Impresora");

    // Setup UI
    setupFields();
    buildPanel();
  }

  private void setupFields() {
    // Initialize record
    FieldMap rec = getRecord();

    rec.addField("ANYO");
    rec.addField("NUMERO");

    rec.bind("NUMCOPIAS", noCopies);
    rec.bind("FORMATO", format);

    // Ties the format number to its name field through the FORTRASPASOS lookup.
    addLookup(format, formatName, "FORTRASPASOS", "Formato");

    // Set default values
    setDefault(noCopies, Integer.valueOf(0));
    setDefault(format, Integer.valueOf(1));

    // Key fields
    addKey("ANYO");
    addKey("NUMERO");

    register((ObjectHolder) noCopies);
    register((ObjectHolder) format);
  }

  private void buildPanel() {
    FormPanel2 fp = new FormPanel2();
    fp.setBorder(new FormBorder());

    fp.addRow("N\u00ba copias:", noCopies);
    fp.addLookupRow("Formato:", format, formatName);

    fp.addRow("Destino:", report.getDestinationField());

    getContentPane().add(fp);
  }

  /**
   * Applies a given source record to current window.
   */
  @SneakyThrows
  void applyRecord(FieldMap f) {
    // Key fields
    getRecord().set("ANYO", f.get("ANYO"));
    getRecord().set("NUMERO", f.get("NUMERO"));

    // A format of zero or less leaves the current value, so the default format 1 is kept.
    if (f.intValue("FORMATO") > 0)
      getRecord().set("FORMATO", f.get("FORMATO"));

    // The copy count is applied only when it is positive; otherwise the dialog's current count
    // stays.
    if (f.intValue("NUMCOPIAS") > 0)
      noCopies.setValue(f.get("NUMCOPIAS"));

    // Apply to UI
    super.refresh();
  }

  /**
   * Accepts this dialog.
   */
  @Override
  public void accept() {
    // Wraps the dialog record in a new FieldMap, builds the document from it and starts it at
    // once.
    report.createDocument(new FieldMap(getRecord())).start();
  }
}
