/*
 * Edits the actions (CTOSACT rows) of the contract selected in the ContractForm passed in. The
 * constructor builds the fields whose setup needs main, then runs defineFields, configureLookups
 * and buildGrid in that order, so every field object exists before it goes into the field map.
 * CONTRATO and LINEA make up each row's key. buildTabs is called separately and returns a split
 * pane with this panel's grid on one side and, on the other, the header fields, the description
 * and a grid that main.commissionsB owns.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

//---------------------------------------------------------------------------//

class ActionForm extends BaseAccessPanel {

  private TextField lineNo = new NumberField(4);
  private DateField startDate = new DateField();
  private TextField department = new TextField(2);
  private TextField departmentName = new TextField(30);
  private TextField operator;
  private TextField operatorName;
  private TextField period;
  private ChoiceField type;
  private DecimalField hourlyPrice;
  private TextAreaPanel description;

  final ContractForm main;

  //-------------------------------------------------------------------------//

  ActionForm(ContractForm main) {
    super(main, "CTOSACT", "Actuaciones");
    this.main = main;
    // Only operator needs main for its width (main.company.getCodeWidth()), and a field
    // initializer cannot read the constructor argument, so the fields from here on are built
    // inside the constructor.
    operator = new NumberField(main.company.getCodeWidth());
    operatorName = new TextField(40);
    period = new NumberField(3, false);
    type = new ChoiceField(false);
    hourlyPrice = new DecimalField(5, 2, false);
    description = new TextAreaPanel(2, 2);
    // TIPO stores the code, A or T, and not the label; the initial value A set in configureLookups
    // selects Aviso.
    type.addChoice("Aviso", "A");
    type.addChoice("Trabajo", "T");
    type.add("No", null);
    // This must come after the assignments above, because defineFields puts these exact field
    // instances into the field map.
    defineFields(getFieldMap());
    configureLookups();
    buildGrid();
  }

  //-------------------------------------------------------------------------//

  protected void defineFields(FieldMap regs) {

    // CONTRATO is added as a column with no editing field; it forms the line key together with
    // LINEA.
    regs.addColumn("CONTRATO");
    regs.put("FECHAINI", startDate);
    regs.put("LINEA", lineNo);
    regs.put("DEPARTAMENTO", department);
    regs.put("OPERARIO", operator);
    regs.put("PERIODO", period);
    regs.put("TIPO", type);
    regs.put("PRECIOHORA", hourlyPrice);
    regs.put("DESCRIP", description);
  }

  //-------------------------------------------------------------------------//

  private void configureLookups() {

    setLineKeyColumns("CONTRATO,LINEA");
    setMaster(main.contracts);

    // Department and operator descriptions are both filled from a lookup table: the first through
    // the inherited bindDescription, the second through the static FormLookups helper, which is
    // given this panel.
    bindDescription(department, departmentName, "DEPARTAMENTOS", "Departamento");

    FormLookups.bindDescription(this, operator, operatorName, "OPERARIOS", "Operario");

    setDefaultValue(startDate, XDate.CURRENT);
    setRequired(department, "Departamento");
    setInitialValue(type, "A");

    main.validatePeriod(this, period, "Periodo");
  }

  //-------------------------------------------------------------------------//

  private void buildGrid() {

    ColumnSet g = createGrid(9);
    g.addSortableNumberColumn("LINEA", " Línea ", 4, "CONTRATO,LINEA");
    g.addTextColumn("DEPARTAMENTO", "D", 2);
    g.addNumberColumn("OPERARIO", " Operario ", main.company.getCodeWidth());
    // DESCRIP is fetched but not shown as a plain column; the computed column below reads the same
    // value from each row and shows it 40 wide.
    g.addHiddenColumn("DESCRIP");
    g.addComputedColumn("Descripción", 40, r -> r.get("DESCRIP"));
    g.addNumberColumn("PERIODO", " Periodo ", 3);
    g.addTextColumn("TIPO", "T", 1);
  }

  //-------------------------------------------------------------------------//

  final JComponent buildTabs() {

    JPanel headerPanel = new JPanel(new BorderLayout());
    headerPanel.add(buildHeaderPanel(), BorderLayout.NORTH);
    headerPanel.add(description, BorderLayout.CENTER);

    TabbedPane tabbedPanel = new TabbedPane();
    tabbedPanel.addTab("Datos", headerPanel);
    tabbedPanel.addTab("Partes avisos/trabajos", main.commissionsB.getGrid());

    // The grid and the tabbed editor share one split pane, with a resize weight of 1.0.
    SplitPane splitPanel = new SplitPane(true, getGrid(), tabbedPanel);
    splitPanel.setResizeWeight(1.0);

    return splitPanel;
  }

  //-------------------------------------------------------------------------//

  protected FormPanel2 buildHeaderPanel() {

    FormPanel2 panel = new FormPanel2();
    panel.setBorder(new FormBorder());

    panel.addInlineField("Línea:", lineNo);
    panel.addLabel("  1ª actuación:");
    panel.addComponent(startDate);
    panel.addLabel("  Periodo (meses):");
    panel.addComponent(period);
    panel.addLabel("  Parte:");
    panel.addComponent(type);

    panel.addGap(2);
    panel.addFieldPair("Departamento:", department, departmentName);

    panel.addFieldPair("Operario:", operator, operatorName);
    panel.addField("  Precio fijo por hora:", hourlyPrice);
    panel.addIcon(AppIcons.RESTRICTED);
    // Of the header fields, only the hourly price goes through main.protectComponents, next to the
    // restricted icon added above.
    main.protectComponents(new JComponent[] { hourlyPrice });

    return panel;
  }

  //-------------------------------------------------------------------------//
}

//---------------------------------------------------------------------------//
