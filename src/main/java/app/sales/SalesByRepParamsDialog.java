/*
 * Builds the parameter window for SalesByRepReport. The constructor creates the input components.
 * initChoices then fills the four option lists and hooks the detail choice, bindFields registers
 * each component under a parameter name with its lookups and defaults, and buildLayout arranges
 * everything into four tabs. The report's five TypeFilter panels are shown in those tabs but stay
 * on the report, which also supplies the default title and the destination panel. Changing the
 * detail choice calls updateOrderOptions. resetFields clears the report-owned filters along with
 * the inherited reset.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * Inherits getParams, setDefault, bindLookup and resetFields from FilterDialog. Every component
 * field is created at its declaration or in the constructor before any setup method touches it.
 */
class SalesByRepParamsDialog extends FilterDialog {
  /**
   * The four date fields are created where declared. fromDate and toDate are bound as FECHAINI and
   * FECHAFIN. invoiceFromDate and invoiceToDate are bound as FACFECHAINI and FACFECHAFIN and shown
   * under the Factura heading.
   */
  private DateField fromDate = new DateField();
  private DateField toDate = new DateField();
  private DateField invoiceFromDate = new DateField();
  private DateField invoiceToDate = new DateField();
  /**
   * Each code field is paired with the name field after it. bindFields links each pair through a
   * lookup and binds the name field under the code's parameter name plus _NOM.
   */
  private TextField salesRepField;
  private TextField salesRepNameField;
  private TextField clientField;
  private TextField clientNameField;
  private TextField articleField;
  private TextField articleNameField;
  private TextField familyField;
  private TextField familyNameField;
  private TextField warehouseField;
  private TextField warehouseNameField;
  private TextField titleField;
  /**
   * bindFields sets defaults on these lists with the values passed as the second argument to
   * addOption, for example F for Facturados and ARTICULOS for Artículos.
   */
  private ChoiceField statusChoice;
  private ChoiceField detailChoice;
  private ChoiceField repOrderChoice;
  private ChoiceField articleOrderChoice;
  private CheckBox albaranesCheck;
  private CheckBox ticketsCheck;
  private CheckBox jobsCheck;
  private CheckBox detailSalesCheck;
  private CheckBox grossAmountsCheck;
  private CheckBox includeNoRepCheck;
  private CheckBox includeUncodedCheck;
  private CheckBox separateRepPagesCheck;
  private CheckBox includeSelectionCheck;
  /**
   * Kept as a field because updateOrderOptions rewrites its text between Orden artículos and Orden
   * familias.
   */
  private JLabel articleOrderLabel;

  /**
   * The owning report. It supplies the context for the code fields, the default title, the
   * destination panel, and the five TypeFilter panels that are placed in the tabs and reset in
   * resetFields.
   */
  final SalesByRepReport owner;

  SalesByRepParamsDialog(SalesByRepReport report) {
    super(report);
    owner = report;

    // These code fields are built from owner.context, so the report must assign its context before
    // it creates this dialog.
    salesRepField = new NumberField(owner.context.getCompanyCode());
    salesRepNameField = new TextField(40);
    clientField = new NumberField(owner.context.getCompanyCode());
    clientNameField = new TextField(40);
    articleField = new TextField(15);
    articleNameField = new TextField(45);
    familyField = new TextField(10);
    familyNameField = new TextField(30);
    warehouseField = new NumberField(3);
    warehouseNameField = new TextField(40);
    titleField = new TextField(60);

    statusChoice = new ChoiceField(true);
    detailChoice = new ChoiceField(true);
    repOrderChoice = new ChoiceField(true);
    articleOrderChoice = new ChoiceField(true);

    albaranesCheck = new CheckBox("Albaranes");
    ticketsCheck = new CheckBox("Tickets");
    jobsCheck = new CheckBox("Trabajos");
    detailSalesCheck = new CheckBox("Detallar ventas");
    grossAmountsCheck = new CheckBox("Calcular importes brutos");
    includeNoRepCheck = new CheckBox("Incluir ventas sin representante");
    includeUncodedCheck = new CheckBox("Incluir ventas no codificadas");
    separateRepPagesCheck = new CheckBox("Separar página por representante");
    includeSelectionCheck = new CheckBox("Incluir selección en listado");

    articleOrderLabel = new JLabel("Orden artículos");

    setResizable(true);
    // The order of these three calls matters. bindFields sets defaults on option values that
    // initChoices adds, and buildLayout places components that both have configured.
    initChoices();
    bindFields();
    buildLayout();
  }

  private void initChoices() {
    statusChoice.addOption("Pendientes", "P");
    statusChoice.addOption("Facturados", "F");

    detailChoice.addOption("Artículos", "ARTICULOS");
    detailChoice.addOption("Familias", "FAMILIAS");

    // Only the two order lists are cleared before filling. Both receive the same four codes: C, N,
    // U and I.
    repOrderChoice.clear();
    repOrderChoice.addOption("Código", "C");
    repOrderChoice.addOption("Nombre", "N");
    repOrderChoice.addOption("ABC unidades", "U");
    repOrderChoice.addOption("ABC importes", "I");

    articleOrderChoice.clear();
    articleOrderChoice.addOption("Código", "C");
    articleOrderChoice.addOption("Nombre", "N");
    articleOrderChoice.addOption("ABC unidades", "U");
    articleOrderChoice.addOption("ABC importes", "I");

    // On every change, the detail choice's current object is cast to String and handed to
    // updateOrderOptions, so the list must hold String values such as ARTICULOS.
    detailChoice.addChangeListener((ChangeEvent event) -> {
        updateOrderOptions((String) detailChoice.getObject());
    });
  }

  private void bindFields() {
    // Keep this bind order in mind when editing. SalesByRepReport.createQuery copies a parameter
    // map's entries by position, from 1 up to the index of TRABAJOS, into the procedure arguments.
    FieldMap params = getParams();
    params.bind("FECHAINI", fromDate);
    params.bind("FECHAFIN", toDate);
    params.bind("FACFECHAINI", invoiceFromDate);
    params.bind("FACFECHAFIN", invoiceToDate);
    params.bind("REPRESENTANTE", salesRepField);
    params.bind("CLIENTE", clientField);
    params.bind("SITUACION", statusChoice);
    params.bind("DETALLAR", detailChoice);
    params.bind("ORDENREP", repOrderChoice);
    params.bind("ORDENAF", articleOrderChoice);
    params.bind("ARTICULO", articleField);
    params.bind("FAMILIA", familyField);
    params.bind("ALMACEN", warehouseField);
    params.bind("VENTAS", detailSalesCheck);
    params.bind("IMPBRUTOS", grossAmountsCheck);
    params.bind("INVENSINR", includeNoRepCheck);
    params.bind("LINEASTXT", includeUncodedCheck);
    params.bind("ALBARANES", albaranesCheck);
    params.bind("TICKETS", ticketsCheck);
    params.bind("TRABAJOS", jobsCheck);
    params.bind("SEPPAGREP", separateRepPagesCheck);
    params.bind("SELECCION", includeSelectionCheck);
    params.bind("REPRESENTANTE_NOM", salesRepNameField);
    params.bind("CLIENTE_NOM", clientNameField);
    params.bind("ARTICULO_NOM", articleNameField);
    params.bind("FAMILIA_NOM", familyNameField);
    params.bind("ALMACEN_NOM", warehouseNameField);
    params.bind("TITULO", titleField);

    // Representative and client go through BindingHelper.bindLookup, while article, family and
    // warehouse use the inherited bindLookup. Each call links a code field to its name field for
    // the given table and caption.
    BindingHelper.bindLookup(this, salesRepField, salesRepNameField,
        "REPRESENTANTES", "Representante");
    BindingHelper.bindLookup(this, clientField, clientNameField,
        "CLIENTES", "Cliente");

    bindLookup(articleField, articleNameField, "ARTICULOS", "Artículo");
    bindLookup(familyField, familyNameField, "FAMILIAS", "Familia");
    bindLookup(warehouseField, warehouseNameField, "ALMACENES", "Almacén");

    // Defaults are set after binding and after initChoices, because F and ARTICULOS must already
    // be option values of their lists.
    setDefault(titleField, owner.getDefaultTitle());
    setDefault(statusChoice, "F");
    setDefault(albaranesCheck, true);
    setDefault(ticketsCheck, true);
    setDefault(jobsCheck, true);
    setDefault(detailChoice, "ARTICULOS");
    setDefault(includeNoRepCheck, true);
    setDefault(includeUncodedCheck, true);
    setDefault(includeSelectionCheck, true);
  }

  private void buildLayout() {
    // Holds the sale date range on one row, followed by the representative and client code and
    // name rows.
    FormPanel2 datesPanel = new FormPanel2();
    datesPanel.setBorder(new FormBorder());
    datesPanel.addItem("Fecha inicio:", fromDate);
    datesPanel.addLabel(" Fin:");
    datesPanel.addField(toDate);
    datesPanel.addRow("Representante:", salesRepField, salesRepNameField);
    datesPanel.addRow("Cliente:", clientField, clientNameField);

    FormPanel2 typesPanel = new FormPanel2();
    typesPanel.setBorder(new FormBorder());
    typesPanel.addItem(ticketsCheck);
    typesPanel.addItem(albaranesCheck);
    typesPanel.addItem(jobsCheck);
    typesPanel.setColumnCount(2);
    typesPanel.addItem("Situación albaranes");
    typesPanel.addItem(statusChoice);

    FormPanel2 invoicePanel = new FormPanel2();
    invoicePanel.setBorder(new FormBorder());
    invoicePanel.addItem("Factura");
    invoicePanel.addItem("Fecha inicio:");
    invoicePanel.addItem(invoiceFromDate);
    invoicePanel.addItem("Fecha fin:");
    invoicePanel.addItem(invoiceToDate);

    // Detail and the two order lists each get a bordered panel with a caption above the list. The
    // article order caption is the articleOrderLabel field so that it can be retitled.
    JPanel detailPanel = new JPanel(new BorderLayout());
    detailPanel.setBorder(new FormBorder());
    detailPanel.add(new JLabel("Detallar"), BorderLayout.NORTH);
    detailPanel.add(detailChoice, BorderLayout.CENTER);

    JPanel repOrderPanel = new JPanel(new BorderLayout());
    repOrderPanel.setBorder(new FormBorder());
    repOrderPanel.add(new JLabel("Orden representantes"), BorderLayout.NORTH);
    repOrderPanel.add(repOrderChoice, BorderLayout.CENTER);

    JPanel articleOrderPanel = new JPanel(new BorderLayout());
    articleOrderPanel.setBorder(new FormBorder());
    articleOrderPanel.add(articleOrderLabel, BorderLayout.NORTH);
    articleOrderPanel.add(articleOrderChoice, BorderLayout.CENTER);

    SplitPanel splitTop = new SplitPanel(false);
    splitTop.add(typesPanel);
    splitTop.add(invoicePanel);
    splitTop.add(detailPanel);
    splitTop.add(repOrderPanel);
    splitTop.add(articleOrderPanel, 1);

    // Holds the article, family and warehouse code and name rows, then the six option checks in
    // pairs, then the title and the destination panel supplied by the owner.
    FormPanel2 filtersPanel = new FormPanel2();
    filtersPanel.setBorder(new FormBorder());
    filtersPanel.addRow("Artículo:", FormPanel2.LABEL_STYLE);
    filtersPanel.addField(articleField, 2);
    filtersPanel.addField(articleNameField);
    filtersPanel.endRow();
    filtersPanel.addRow("Familia:", FormPanel2.LABEL_STYLE);
    filtersPanel.addField(familyField, 2);
    filtersPanel.addField(familyNameField);
    filtersPanel.endRow();
    filtersPanel.addRow("Almacén:", FormPanel2.LABEL_STYLE);
    filtersPanel.addField(warehouseField, 2);
    filtersPanel.addField(warehouseNameField);
    filtersPanel.endRow();
    filtersPanel.setColumnCount(3);

    filtersPanel.addCheck("", detailSalesCheck);
    filtersPanel.addLabel("  ");
    filtersPanel.addCheck(grossAmountsCheck);
    filtersPanel.endRow();
    filtersPanel.addCheck("", includeNoRepCheck);
    filtersPanel.addLabel("  ");
    filtersPanel.addCheck(includeUncodedCheck);
    filtersPanel.endRow();
    filtersPanel.addCheck("", separateRepPagesCheck);
    filtersPanel.addLabel("  ");
    filtersPanel.addCheck(includeSelectionCheck);
    filtersPanel.setColumnCount(4);

    filtersPanel.addRow("Título:", FormPanel2.LABEL_STYLE);
    filtersPanel.addField(titleField, 2);
    filtersPanel.setColumnCount(4);
    filtersPanel.addRow("Destino:", FormPanel2.LABEL_STYLE);
    filtersPanel.addField(owner.createDestinationPanel(true), 2);

    SplitPanel dataPanel = new SplitPanel(true);
    dataPanel.add(datesPanel);
    dataPanel.add(splitTop);
    dataPanel.add(filtersPanel, 1);

    SplitPanel seriesPanel = new SplitPanel(false);
    seriesPanel.add(owner.salesSeriesFilter, 1);
    seriesPanel.add(owner.departmentFilter, 1);
    seriesPanel.add(owner.invoiceSeriesFilter, 1);

    // Only the Datos tab is built from this dialog's components. The other three tabs show the
    // owner's TypeFilter panels, so their selections live on the report, where createQuery reads
    // them.
    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", dataPanel);
    tabs.addTab("Clasificación de clientes", owner.clientTypeFilter);
    tabs.addTab("Clasificación de artículos", owner.articleTypeFilter);
    tabs.addTab("Series y dptos.", seriesPanel);
    getContentPane().add(tabs);
  }

  /**
   * Example: choosing FAMILIAS gives items false and families true. Detallar ventas is then
   * disabled and unticked, the order list stays enabled, and its caption becomes Orden familias. A
   * null detail disables the order list and leaves the caption as it was. Because the check is
   * unticked whenever it is disabled, a disabled check never carries a ticked value into VENTAS.
   */
  private void updateOrderOptions(String detail) {
    boolean items = "ARTICULOS".equals(detail);
    boolean families = "FAMILIAS".equals(detail);

    detailSalesCheck.setEnabled(items);
    articleOrderChoice.setEnabled(detail != null);

    if (!items)
      detailSalesCheck.setChecked(false);

    if (items || families)
      articleOrderLabel.setText(items ? "Orden artículos" : "Orden familias");
  }

  /**
   * After the inherited reset, this also resets the five report-owned TypeFilter panels, which
   * bindFields does not bind.
   */
  @Override
  public void resetFields()
      throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    super.resetFields();
    owner.clientTypeFilter.reset();
    owner.articleTypeFilter.reset();
    owner.salesSeriesFilter.reset();
    owner.departmentFilter.reset();
    owner.invoiceSeriesFilter.reset();
  }
}
