/*
 * Builds the filter dialog for the trial balance. It creates the account range, level, start and
 * end dates, and a checkbox that turns on the fiscal year columns. Each field is bound to the
 * filter key that TrialBalancePages, TrialBalanceRows and the title block read. The constructor
 * creates the fields before bindParams and buildLayout use them.
 */
package app.sales;

import java.awt.Container;

import lib.util.ObjectHolder;
import lib.util.XDate;

class TrialBalanceOptions extends FilterDialog {
  private TextField title = new TextField(40);
  private DateField reportDate = new DateField();
  private NumberField pageNumber = new NumberField(5);
  private NumberField margin = new NumberField(3);
  private TextField fromAccountCode;
  private TextField fromAccountName;
  private TextField toAccountCode;
  private TextField toAccountName;
  private NumberField level;
  private DateField dateFrom;
  private DateField dateTo;
  private CheckBox consolidateFlag;
  final TrialBalanceReport report;

  TrialBalanceOptions(TrialBalanceReport report) {
    super(report);
    this.report= report;
    fromAccountCode = new NumericField(report.session.getAccountDigits());
    fromAccountName = new TextField(40);
    toAccountCode = new NumericField(report.session.getAccountDigits());
    toAccountName = new TextField(40);
    level = new NumberField(2);
    dateFrom = new DateField();
    dateTo = new DateField();
    // Despite its field name, this checkbox is bound to EJERCICIO. It chooses whether the fiscal
    // year columns appear, and it has nothing to do with consolidation.
    consolidateFlag = new CheckBox("Comparar periodo con ejercicio.");
    bindParams(); buildLayout();
  }
  
  private void bindParams() {
    FieldMap filter = getParams();
    filter.bind("DESDE", fromAccountCode);
    filter.bind("HASTA", toAccountCode);
    filter.bind("NIVEL", level);
    filter.bind("FECHAINI", dateFrom);
    filter.bind("FECHAFIN", dateTo);
    // EJERCICIO only changes the layout. It is not passed to the procedure, which always gets the
    // same five values.
    filter.bind("EJERCICIO", consolidateFlag);
    filter.bind("TITULO", title);
    filter.bind("FECHAINF", reportDate);
    filter.bind("PAGINI", pageNumber);
    filter.bind("MARGENIZQ", margin);
    linkLookup(fromAccountCode, fromAccountName, "CUENTAS");
    linkLookup(toAccountCode, toAccountName, "CUENTAS");
    // Only the end date gets a default. An empty start date leaves the start date out of the page
    // caption.
    setDefault(dateTo, report.session.getWorkDate());
    report.session.registerDateField(this, dateFrom);
    report.session.registerDateField(this, dateTo);
    // The checkbox starts ticked, so the year columns show unless the user clears it.
    setInitialValue(consolidateFlag, true);
    // The level defaults to the full account digit count, the same width used for the account code
    // fields.
    setDefault(level, report.session.getAccountDigits());    
    setDefault((ObjectHolder) title, (Object) report.getReportTitle());
    setDefault(reportDate, XDate.CURRENT);
    setDefault(pageNumber, 1);
    setDefault(margin, report.session.getLeftMargin());
  }  
  
  private void buildLayout() {
    FormPanel2 panQry = new FormPanel2();
    panQry.setBorder(new FormBorder());
    panQry.addRow("Cuenta inicio:", fromAccountCode, fromAccountName);
    panQry.addRow("Fin:", toAccountCode, toAccountName);
    panQry.addField("Nivel:", level);
    panQry.addRowText("Fecha inicio:", dateFrom, "  Fin:");
    panQry.addToRow(dateTo);
    panQry.addField("", consolidateFlag);
    FormPanel2 panLyt = new FormPanel2();
    panLyt.setBorder(new FormBorder("Opciones de página"));
    panLyt.addField("Título:", title);
    panLyt.addRowText("Fecha:", reportDate, "  Página inicio:");
    panLyt.addToRow(pageNumber);
    panLyt.addRowText("Margen:", margin, "milímetros a la izquierda");
    SplitPanel panOpt = new SplitPanel(true);
    panOpt.add(panQry);
    panOpt.add(panLyt);
    panOpt.add(report.getActionPanel(true), 1);
    Container panCnt = getContentPane();
    panCnt.add(panOpt);
  }
} // TrialBalanceOptions
