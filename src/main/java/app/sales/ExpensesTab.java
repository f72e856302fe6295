/*
 * Edits the PROYECGAS expense lines of the project shown in ProjectForm, keyed by project and
 * line. The constructor registers the fields and grid columns. ProjectForm.buildLayout later calls
 * createPanel, which places the grid beside a tabbed detail form, so createPanel depends on the
 * fields already being registered.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.XDate;

/**
 * Pestaña de gastos asociados a un proyecto.
 */
class ExpensesTab extends BaseAccessPanel {
  private DateField dateField = new DateField();
  private TextField conceptField = new TextField(45);
  private DecimalField amountField = new DecimalField(9, 2);
  private TextAreaPanel notesField = new TextAreaPanel(2, 2);

  final ProjectPanel project;

  /**
   * El constructor.
   */
  ExpensesTab(ProjectPanel panel) {
    super(panel, "PROYECGAS", "Gastos");

    project = panel;

    buildFields();
    buildLayout();
  }

  /**
   * Construye y dispone los campos.
   */
  private void buildFields() {
    FieldMap fields = getFieldMap();
    fields.add("PROYECTO");
    fields.add("LINEA");
    fields.put("FECHA", dateField);
    fields.put("NOMBRE", conceptField);
    fields.put("IMPORTE", amountField);
    fields.put("OBSERV", notesField);

    setKeyFields("PROYECTO,LINEA");

    // Ties the lines to the header form, so project.projectForm must already exist;
    // ProjectPanel.createTabs ensures this by building it before any tab.
    setMaster(project.projectForm);

    // New lines start dated today, with an amount of zero.
    setDefault(dateField, XDate.CURRENT);
    setLabel(conceptField, "Concepto");
    setDefault(amountField, Numbers.ZERO);
  }

  /**
   * Construye las columnas de la tabla.
   */
  private void buildLayout() {
    ColumnSet columns = createGrid(8);
    columns.addJoinOrColumn("FECHA", "Fecha",
			"PROYECTO,FECHA,LINEA");
    columns.addColumn("NOMBRE", "Concepto", 30);
    // OBSERV is registered in the grid so that the computed column below can read it from each
    // record.
    columns.addField("OBSERV");
    // Yields true when the line has notes and false otherwise, so the column flags the presence of
    // notes without showing their text.
    columns.addComputedColumn("",
      (Function<FieldMap, Object>) record -> !record.isEmpty("OBSERV"));
    columns.addNumericColumn("IMPORTE", "Importe", 9, 2);
  }

  /**
   * El panel de detalle.
   */
  final JComponent createPanel() {
    FormPanel p = new FormPanel();
    p.setBorder(new FormBorder());

    p.addRow("Fecha:", dateField);
    p.skipCell();
    p.addRow("Concepto:", conceptField);
    p.skipCell();
    p.addRow("Importe:", amountField,
        new JLabel(AppIcons.t));

    // Only the amount field is passed to the window's focus order.
    project.setFocusOrder(new JComponent[] { amountField });

    TabbedPane tabPane = new TabbedPane();
    tabPane.addTab("Datos", p);
    tabPane.addTab("Observaciones", notesField);
    setEnabled(tabPane, true);

    SplitPane outerPane = new SplitPane(
      true, getGrid(), tabPane);
    outerPane.setResizeWeight(1);

    return outerPane;
  }
}
