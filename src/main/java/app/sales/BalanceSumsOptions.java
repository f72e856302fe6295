/*
 * Builds the filter dialog for the balance of sums. It creates the account range, level, end date,
 * concept and consolidation fields and binds each one to the filter key that the query and title
 * block read. Defaults come from the session. The query fields and page options go into two
 * bordered panels next to the report's action panel. The constructor creates the fields before
 * bindConcept, bindParams and buildLayout run, because all three use them. Choosing a concept sets
 * the end date and title, and clearing it restores both defaults.
 */
package app.sales;

import java.awt.Container;

import javax.swing.event.ChangeListener;

import lib.util.ObjectHolder;
import lib.util.XDate;

class BalanceSumsOptions extends FilterDialog {
  private TextField title = new TextField(45);
  private DateField reportDate = new DateField();
  private NumberField pageNumber = new NumberField(5);
  private NumberField margin = new NumberField(3);
  private TextField fromAccountCode;
  private TextField fromAccountName;
  private TextField toAccountCode;
  private TextField toAccountName;
  private TextField level;
  private TextField dateTo;
  private CheckBox consolidateFlag;
  private ChoiceField concept;
  final BalanceSumsReport report;

  BalanceSumsOptions(BalanceSumsReport report) {
    super(report);
    this.report = report;
    // Both account code fields are sized to the session's account digit count, the same count that
    // sets the default level.
    fromAccountCode = new NumericField(report.session.getAccountDigits());
    fromAccountName = new TextField(40);
    toAccountCode = new NumericField(report.session.getAccountDigits());
    toAccountName = new TextField(40);
    level = new NumberField(2);
    dateTo = new DateField();
    consolidateFlag = new CheckBox("Consolidar empresas del grupo");
    concept = new ChoiceField(false);
    bindConcept();
    bindParams();
    buildLayout();
  }

  private void bindConcept() {
    // The option values 1 to 3 are the ones the change listener switches on and the value CONCEPTO
    // passes to the query. Adding an option without a matching case reaches the AssertionError.
    concept.addOption("Apertura", 1);
    concept.addOption("Regularización", 2);
    concept.addOption("Cierre", 3);
    // with no concept chosen the end date is free; otherwise it follows the concept
    concept.onChange((ChangeListener) e -> {
      Object opt = concept.getObject();
      // The end date can be edited only while no concept is selected, because each concept sets
      // its own date.
      dateTo.setEnabled(opt == null);
      if (opt == null) {
        // Restoring the defaults puts back the work date and the plain report title that
        // bindParams set. This undoes any earlier concept suffix.
        restoreDefault(dateTo); restoreDefault(title); return;
      }
      switch((Integer) opt) {
      case 1:
        // Opening uses the date of period 0. Regularization and closing both use period 12, so
        // they differ only in the title. For example, choosing "Cierre" locks the end date to
        // period 12 and sets the title to the report title plus " - Cierre".
        dateTo.setContent(report.session.getPeriodDate(0));
        title.setContent(report.getReportTitle() + " - Apertura");
        break;
      case 2:
        dateTo.setContent(report.session.getPeriodDate(12));
        title.setContent(report.getReportTitle() + " - Regularización");
        break;
      case 3:
        dateTo.setContent(report.session.getPeriodDate(12));
        title.setContent(report.getReportTitle() + " - Cierre");
        break;
      default: throw new AssertionError();
      }
    });
  } // bindConcept
  
  private void bindParams() {
    // Each key here must match the name BalanceSumsDefinition or BalanceSumsPages reads from the
    // filter. Renaming a key on one side only breaks the query or the layout.
    FieldMap filter = getParams();
    filter.bind("DESDE", fromAccountCode);
    filter.bind("HASTA", toAccountCode);
    filter.bind("NIVEL", level);
    filter.bind("FECHAFIN", dateTo);
    filter.bind("CONCEPTO", concept);
    filter.bind("CONSOLIDAR", consolidateFlag);
    filter.bind("TITULO", title);
    filter.bind("FECHAINF", reportDate);
    filter.bind("PAGINI", pageNumber);
    filter.bind("MARGENIZQ", margin);
    // NIVMOV is bound to a supplier of the session's account digits, not to a visible control.
    // BalanceSumsPages sizes the account column from it.
    filter.bind("NIVMOV", report.session::getAccountDigits);
    linkLookup(fromAccountCode, fromAccountName, "CUENTAS");
    linkLookup(toAccountCode, toAccountName, "CUENTAS");
    // This default is what restoreDefault brings back when the concept is cleared.
    setDefault(dateTo, report.session.getWorkDate());
    report.session.registerDateField(this, dateTo);
    // The level defaults to the full account digit count.
    setDefault(level, report.session.getAccountDigits());
    // The title default is the report title. The concept listener appends its suffix to the same
    // report title.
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
    panQry.addField("Fecha fin:", dateTo);
    panQry.addSpace(4);
    panQry.addField("Tipo:", concept);
    panQry.addSpace(4);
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
} // BalanceSumsOptions
