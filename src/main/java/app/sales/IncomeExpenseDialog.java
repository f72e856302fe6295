/*
 * Collects the parameters for the income and expense report and shows the report's two account
 * filters. The constructor binds named parameters to the form fields and sets their defaults, then
 * lays out the form, the filters and the report's buttons. Committing runs the base commit and
 * then saves the selection of both account filters. Because the base commit comes first, a failure
 * there leaves both filter selections unsaved.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import lib.util.ObjectHolder;

class IncomeExpenseDialog extends FilterDialog {

  private NumberField year = new NumberField(4, false);
  private AmountField income = new AmountField();
  private AmountField expenses = new AmountField();
  private AmountField result = new AmountField();
  private TextField title = new TextField(40);
  
  final IncomeExpenseReport owner;

  public IncomeExpenseDialog(IncomeExpenseReport report) {
    super(report);
    owner = report;
    this.setResizable(true);
    bindData();
    buildLayout();
  }

  private void bindData() {
    FieldMap params = getParameters();
    params.bind("ANYO", year);
    params.bind("INGRESOS", income);
    params.bind("GASTOS", expenses);
    params.bind("RESULTADO", result);
    params.bind("TITULO", title);
    // The default year comes from the session, so each new dialog starts on the session's working
    // year.
    setDefault(year, Integer.valueOf(owner.session.getYear()));
    // Each amount field gets its own default colour value, stored as the packed RGB int that
    // Color.getRGB returns.
    setDefaultColor(income, Integer.valueOf(new Color(191, 223, 255).getRGB()));
    setDefaultColor(expenses, Integer.valueOf(new Color(255, 223, 191).getRGB()));
    setDefaultColor(result, Integer.valueOf(new Color(223, 191, 223).getRGB()));
    setDefault((ObjectHolder)title, (Object)"Ingresos y gastos");
    rememberValue(income);
    rememberValue(expenses);
    rememberValue(result);
  }
  
  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());
    panel.addLine("Año:", year);
    panel.addLabeledField("  Ingresos:", income);
    panel.addLabeledField("  Gastos:", expenses);
    panel.addLabeledField("  Resultado:", result);
    panel.addSpace(4);
    panel.addLine("Titulo:", title);
    // Both account tables share one split panel in the centre region, so they take the space the
    // resizable dialog leaves over.
    SplitPanel tables = new SplitPanel(false);
    tables.add(owner.incomeAccounts, 1);
    tables.add(owner.expenseAccounts, 1);
    getContentPane().add(panel, BorderLayout.NORTH);
    getContentPane().add(tables, BorderLayout.CENTER);
    getContentPane().add(owner.buttonPanel(true), BorderLayout.SOUTH);
  }
  
  @Override
  public void commit() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    // If the base commit throws, such as a ValidationException, the selections below are not
    // saved.
    super.commit();
    owner.incomeAccounts.saveSelection();
    owner.expenseAccounts.saveSelection();
  }
}
