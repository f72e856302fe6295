/*
 * Collects the filter and page options for the VAT listing and holds the report's type selector on
 * a second tab. For IVAREP the subject type is the constant "C" and the selector reads TIPOSCLI.
 * Otherwise a choice between "P" and "A" decides the selector's source table and whether the
 * subject and the tabs are enabled. The constructor sets up subjectType before it builds the
 * panels and binds the parameters, since both of those use it. Committing saves the selector's
 * selection after the base commit succeeds.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import lib.util.ConstantValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;

class InvoiceReportDialog extends FilterDialog {
  
  private TextField title = new TextField(40);
  private DateField invoiceDate = new DateField();
  private NumberField pageStart = new NumberField(5);
  private NumberField margin = new NumberField(3);
  
  private DateField startDate = new DateField();
  private DateField endDate = new DateField();
  private TextField series = new TextField(2);
  private TextField seriesTo = new TextField(30);
  private ObjectHolder subjectType;
  private TextField subject;
  private TextField subjectName;
  private TabbedPane tabs;
  private CheckBox includeAddress;
  final VatListingReport owner;

  InvoiceReportDialog(VatListingReport report) {
    super(report);
    owner = report;
    // The subject code field is as wide as the session's code digits.
    subject = new NumberField(owner.session.codeDigits());
    subjectName = new TextField(40);
    tabs = new TabbedPane();
    includeAddress = new CheckBox("Incluir domicilios (sólo en Excel)");
    setResizable(true);
    if (report.tableName.equals("IVAREP")) {
      report.typeSelector.setSourceTable("TIPOSCLI");
      // The subject type is fixed for this table. buildPanels tells the two cases apart with its
      // instanceof JComponent test.
      subjectType = new ConstantValueHolder("C");
    }
    else {
      // The tabs stay disabled until a subject type is chosen.
      tabs.setEnabled(false);
      ChoiceField choice = new ChoiceField(false);
      choice.addOption("Proveedor", "P");
      choice.addOption("Acreedor", "A");
      subjectType = choice;
      // Clearing the choice empties and disables the subject, removes the selector's source and
      // disables the tabs. Choosing P or A enables them and points the selector at TIPOSPRO or
      // TIPOSACR. Any other value raises AssertionError.
      choice.onChange((ChangeListener)event -> {
        if (subjectType.getObject() == null) {
          subject.setValue((Object)null);
          subjectName.setValue((Object)null);
          subject.setEnabled(false);
          owner.typeSelector.setSourceTable(null);
          tabs.setEnabled(false);
        }
        else {
          subject.setEnabled(true);
          tabs.setEnabled(true);
          if ("P".equals(subjectType.getObject())) {
            owner.typeSelector.setSourceTable("TIPOSPRO");
          }
          else if ("A".equals(subjectType.getObject())) {
            owner.typeSelector.setSourceTable("TIPOSACR");
          }
          else
            throw new AssertionError();
        }
      });
      // Proveedor is ticked as it is added, before the listener: choosing it again tells the
      // listener, so the subject starts enabled for providers.
      choice.setSelectedIndex(0);
    }
    buildPanels();
    bindParameters();
  }
  
  private void buildPanels() {
    
    // Filtro.
    
    FormPanel2 selection = new FormPanel2();
    selection.setBorder(new FormBorder());
    selection.addRow("Fecha inicio:", startDate, " Fin:");
    selection.addField(endDate);
    selection.addTwoFieldRow("Serie:", series, seriesTo);
    // Only the purchase case has a visible type chooser, so it gets its own row and the subject is
    // labelled as taxable person rather than customer.
    if (subjectType instanceof JComponent) {
      selection.addSpace(4);
      selection.addLine("Tipo de sujeto:", (JComponent)subjectType);
      selection.addTwoFieldRow("Sujeto pasivo:", subject, subjectName);
    }
    else
      selection.addTwoFieldRow("Cliente:", subject, subjectName);
    selection.addSpace(4);
    selection.addLine("", includeAddress);
    
    // Opciones.
    
    FormPanel2 options = new FormPanel2();
    options.setBorder(new FormBorder("Opciones de página"));
    options.addLine("Título:", title);
    options.addRow("Fecha:", invoiceDate, "  Página inicio:");
    options.addField(pageStart);
    options.addRow("Margen:", margin, "milímetros a la izquierda");
    
    SplitPanel split = new SplitPanel(true);
    split.add(selection);
    split.add(options);
    split.add(owner.buttonPanel(true), 1);
    tabs.addTab("Selección", split);
    
    // The tab title follows the same case, naming subjects for purchases and customers for sales.
    if (subjectType instanceof JComponent)
      tabs.addTab("Clasificación de sujetos", owner.typeSelector);
    else
      tabs.addTab("Clasificación de clientes", owner.typeSelector);
      
    getContentPane().add(tabs);
  }
  
  private void bindParameters() {
    FieldMap params = getParameters();
    params.bind("FECHAINI", startDate);
    params.bind("FECHAFIN", endDate);
    params.bind("SERIE", series);
    params.bind("CONTIP", subjectType);
    params.bind("CONCOD", subject);
    params.bind("DOMICILIO", includeAddress);
    params.bind("TITULO", title);
    params.bind("FECHAINF", invoiceDate);
    params.bind("PAGINI", pageStart);
    params.bind("MARGENIZQ", margin);
    // The series range uses the report's summary table as its lookup source.
    bindRangeLookup(series, seriesTo, owner.summaryTableName, "Serie");
    String subjectLabel = owner.tableName.equals("IVAREP")?"Cliente":"Sujeto pasivo";
    // A separate map binds the same widgets as TIPO, CODIGO and NOMBREF. The contact lookups then
    // use type plus code against CONTACTOS, and code alone through the ContactosPorTipo query.
    FieldMap contactParams = new FieldMap();
    contactParams.bind("TIPO", subjectType); 
    contactParams.bind("CODIGO", subject);
    contactParams.bind("NOMBREF", subjectName);
    addLookup("TIPO,CODIGO", contactParams, "CONTACTOS", subjectLabel);
    addQueryLookup("CODIGO", contactParams, "ContactosPorTipo", true);
    // The default title adds the report's period label, for example "IVA " followed by that label.
    setDefault((ObjectHolder)title, (Object)("IVA " + owner.periodLabel));
    setDefault(invoiceDate, XDate.CURRENT);
    setDefault(pageStart, Integer.valueOf(1));
    setDefault(margin, Integer.valueOf(owner.session.defaultMargin()));
    // Of the page options, only the title is passed to rememberValue.
    rememberValue(title);
    // The start and end dates are set by a static helper on the report, after every binding is in
    // place.
    VatListingReport.initDateRange(this, startDate, endDate);
  }

  @Override
  public void commit() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    // The selector is saved only after the base commit returns without throwing.
    super.commit();
    owner.typeSelector.saveSelection();
  }
}
