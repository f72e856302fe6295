/*
 * Filter dialog for the consumption report. It creates the input fields, binds each one to the
 * parameter key that runQuery, the page and the export read, attaches lookups, and lays the fields
 * out in tabs. Labels, the party code width and which panel holds the party and project fields all
 * come from the report's subject and party settings. The report's two class filters are shown as
 * tabs and saved along with the dialog settings. On accept it records a flag on the report before
 * handing over to the base dialog.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

class ConsumptionOptions extends FilterDialog {

private TextField articleFrom = new TextField(15), articleFromName = new TextField (45), articleTo = new TextField(15), articleToName = new TextField(45);
private TextField familyCode = new TextField(10), familyName = new TextField(30);
private TextField dateFrom = new DateField(), dateTo = new DateField();
/**
 * Created in the constructor rather than as initialisers because the code field widths come from
 * report.schema.getCompanyCode().
 */
private TextField partyCode, partyName;
private TextField repCode, repName;
private TextField projectCode, projectName;
private CheckBox valueCheck, grossCheck, referenceCheck, selectionCheck;
private ChoiceField detailCheck;
private CheckBox pageBreak;

final ConsumptionReport report;

ConsumptionOptions (ConsumptionReport report) {
    super (report);
    this.report = report;
    partyCode = new NumberField (report.schema.getCompanyCode());
    partyName = new TextField (40);
    repCode = new NumberField (report.schema.getCompanyCode());
    repName = new TextField (40);
    projectCode = new NumberField(6);
    projectName = new TextField (40);
    valueCheck = new CheckBox ("Valorar");
    grossCheck = new CheckBox ("Calcular importes brutos");
    referenceCheck = new CheckBox ("Detallar su referencia");
    selectionCheck = new CheckBox ("Incluir selección en listado");
    detailCheck = new ChoiceField(false);
    // The page-break label names the group: the article word when the subject is ARTICULO,
    // otherwise partyLabel in lower case, e.g. Proveedor gives proveedor.
    pageBreak = new CheckBox ("Separar páginas por " + (report.subjectType.equals("ARTICULO") ? "artículo" : report.partyLabel.toLowerCase()));
    
    setResizable(true);
    // The three options map to the DETALLAR values read downstream: TRUE for all lines, FALSE for
    // the latest only, and null for none. The null one is added with add rather than addOption.
    detailCheck.addOption ("Sí", Boolean.valueOf(true));
    detailCheck.addOption ("Última", Boolean.valueOf(false));
    detailCheck.add ("No", null);
    
    bindParams();
    buildLayout();
    }


private void bindParams () {
    FieldMap p = createParams();
    p.put("ARTINI", articleFrom);
    p.put("ARTFIN", articleTo);
    p.put("FAMILIA", familyCode);
    p.put("F.NOMBRE", familyName);
    p.put("FECHAINI", dateFrom);
    p.put("FECHAFIN", dateTo);
    // The party code is stored under partyKind, CLIENTE or PROVEEDOR, which is the same key
    // runQuery and ConsumptionPage read it back from.
    p.put(this.report.partyKind, partyCode);
    p.put("S.NOMBRE", partyName);
    p.put("REPRESENTANTE", repCode);
    p.put("R.NOMBRE", repName);
    p.put("PROYECTO", projectCode);
    p.put("P.NOMBRE", projectName);
    p.put("DETALLAR", detailCheck);
    p.put("VALORAR", valueCheck);
    p.put("IMPBRUTOS", grossCheck);
    p.put("SUREFERENCIA", referenceCheck);
    p.put("PAGINA", pageBreak);
    p.put("SELECCION", selectionCheck);
    
    addRange (articleFrom, articleFromName, "ARTICULOS", "Artículo inicio");
    addRange (articleTo, articleToName, "ARTICULOS", "Artículo fin");
    addRange (familyCode, familyName, "FAMILIAS", "Familia");
    addRange (projectCode, projectName, "PROYECTOS", "Proyecto");
    // Party and representative lookups go through BindingHelper.bind, the party one using the
    // report's partyTable so it follows the party kind.
    BindingHelper.bind (this, partyCode, partyName, this.report.partyTable, this.report.partyLabel);
    BindingHelper.bind (this, repCode, repName, "REPRESENTANTES", "Representante");
    
    // Valuation is pre-ticked only when the user holds the valuation right. Detail defaults to
    // FALSE, the latest-only mode, and the selection lines default to included.
    if (this.report.isValued()) setDefault (valueCheck, true);
    setDefault (detailCheck, Boolean.valueOf(false));
    setDefault (selectionCheck, true);
    }


private void buildLayout () {
    FormPanel2 partyPanel = null;
    // When the subject is the party itself (articles per party), party and project get a panel of
    // their own. Otherwise they are placed in rightPanel by the partyPanel == null checks below.
    if (this.report.subjectType.equals(this.report.partyKind)) {
        partyPanel = new FormPanel2();
        partyPanel.setBorder(new FormBorder());
        partyPanel.add (this.report.partyLabel + ":", partyCode, partyName);
        partyPanel.add ("Proyecto:", projectCode, projectName);
        }
    
    FormPanel2 articlePanel = new FormPanel2();
    articlePanel.setBorder (new FormBorder ("Artículos"));
    articlePanel.add ("Inicio:", articleFrom, articleFromName);
    articlePanel.add ("Fin:", articleTo, articleToName);
    
    FormPanel2 rightPanel = new FormPanel2();
    rightPanel.setBorder (new FormBorder());
    rightPanel.add ("Familia:", familyCode, familyName);
    rightPanel.addField ("Fecha inicio:", dateFrom);
    rightPanel.addLabel (" Fin:");
    rightPanel.addComponent(dateTo);
    if (partyPanel == null) rightPanel.add (this.report.partyLabel + ":", partyCode, partyName);
    // The representative filter is offered whenever CLIENTE is involved, either as the subject or
    // as the party kind.
    if ("CLIENTE".equals(this.report.subjectType) || "CLIENTE".equals(this.report.partyKind)) rightPanel.add ("Representante:", repCode, repName);
    if (partyPanel == null) rightPanel.add ("Proyecto:", projectCode, projectName);
    
    // The valuation and gross-amount boxes are shown only with the right. Without it valueCheck
    // keeps its unticked default, since no default was set for it.
    if (this.report.isValued()) {
        rightPanel.addField ("", valueCheck);
        rightPanel.addField ("", grossCheck);
        }
    if (this.report.partyKind.equals("CLIENTE")) rightPanel.addField ("Detallar ventas:", detailCheck);
    else rightPanel.addField ("Detallar compras:", detailCheck);
    rightPanel.addField ("", referenceCheck);
    rightPanel.addField ("", pageBreak);
    rightPanel.addField ("", selectionCheck);
    rightPanel.addField ("Destino:", this.report.getOutputChoice(true));
    
    SplitPanel p1 = new SplitPanel (true);
    if (partyPanel != null) p1.add (partyPanel);
    p1.add (articlePanel);
    p1.add (rightPanel, 1);
    TabbedPane p2 = new TabbedPane();
    p2.addTab ("Datos", p1);
    // The party classification tab comes before the article one when the party panel exists, and
    // after it otherwise.
    String title = "Clasificación de " + this.report.partyLabelPlural.toLowerCase();
    if (partyPanel != null) p2.addTab (title, this.report.partyClasses);
    p2.addTab ("Clasificación de artículos", this.report.articleClasses);
    if (partyPanel == null) p2.addTab (title, this.report.partyClasses);
    
    getContentPane().add (p2);
    }

public @Override void saveSettings ()
throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    // Base settings are saved first, then both class filters, so the tab selections are kept along
    // with the rest.
    super.saveSettings();
    this.report.articleClasses.save();
    this.report.partyClasses.save();
    }
    
public @Override void accept () 
throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    // The flag is true when valuation is off, DETALLAR is null (No), or the reference box is
    // unticked. For example, valued with Sí detail but no reference still gives true. It is set
    // before super.accept() runs.
    report.setInvalidCombo (valueCheck.isSelected() == false || detailCheck.getObject() == null || referenceCheck.isSelected() == false); // true si no valora, no detalla o no incluye su referencia
    super.accept();
    }
    


} // class ConsumptionOptions
