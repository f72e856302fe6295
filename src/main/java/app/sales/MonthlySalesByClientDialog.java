/*
 * Builds the filter dialog for the monthly sales per client report. It binds the year, client,
 * client name and gross-amount fields to the report parameters and defaults the year to the
 * current one. The fields and the client type filter are arranged in two tabs.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

class MonthlySalesByClientDialog extends FilterDialog {

  private TextField yearField = new NumberField(4),
    clientField, clientNameField;
  private CheckBox grossCheckbox;
  final MonthlySalesByClientReport report;

  MonthlySalesByClientDialog(final MonthlySalesByClientReport report) {
    super(report);
    this.report = report;
    // The code field width follows the configured client code length.
    clientField = new NumberField(report.context.getClientCodeLength());
    clientNameField = new TextField(40);
    grossCheckbox = new CheckBox("Calcular importes brutos");
    setResizable(true);
    fillParameters();
    buildLayout();
  }

  private void fillParameters() {
    FieldMap p = getParams();
    p.bind("ANYO", yearField);
    p.bind("CLIENTE", clientField);
    p.bind("IMPBRUTOS", grossCheckbox);
    p.bind("CLI_NOM", clientNameField);
    setDefault(yearField, report.context.getCurrentYear());
    // Ties the client code field to the CLIENTES lookup, with clientNameField as its name field.
    BindingHelper.addLookup(this, clientField, clientNameField, "CLIENTES", "Cliente");
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addField("Año:", yearField);
    panel.addCodeField("Cliente:", clientField, clientNameField);
    panel.addSpace(2);
    panel.addField("", grossCheckbox);
    panel.addSpace(2);
    panel.addField("Destino:", report.getOutputSelector(true));
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", panel);
    tabs.addTab("Clasificación de clientes", report.clientTypes);
    getContentPane().add(tabs);
  }

  @Override
  public void reload() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
      SocketException {
    super.reload();
    // Refreshes the client type filter after the base reload has run.
    report.clientTypes.update();
  }

}
