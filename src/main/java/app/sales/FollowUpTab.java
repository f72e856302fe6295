/*
 * Keeps a dated log of PROYECSEGUI entries for the project shown in ProjectForm, each with an
 * operator, an entry type and free notes. The operator and type codes are resolved to names in
 * description fields. The grid lists entries newest first. createPanel, called from
 * ProjectForm.buildLayout, stacks the form and the notes beneath the grid.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Seguimiento de un proyecto.
 */
class FollowUpTab extends BaseAccessPanel {
  private TextField dateField = new DateField();
  private TextField operatorField;
  private TextField operatorDescField;
  private TextField segmentTypeField;
  private TextField segmentDescField;
  private TextAreaPanel notesArea;

  final ProjectPanel project;

  /**
   * El constructor.
   */
  FollowUpTab(ProjectPanel panel) {
    super(panel, "PROYECSEGUI", "Seguimiento");

    project = panel;

    // The operator field's width follows the company's code length, which matches the width of the
    // OPERARIO grid column.
    operatorField = new NumberField(project.company.getCodeLength());
    operatorDescField = new TextField(39);
    segmentTypeField = new NumberField(3);
    segmentDescField = new TextField(28);
    notesArea = new TextAreaPanel(2, 2);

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
    fields.put("OPERARIO", operatorField);
    fields.put("FECHA", dateField);
    fields.put("SEGTIPO", segmentTypeField);
    fields.put("OBSERV", notesArea);

    setKeyFields("PROYECTO,LINEA");

    setMaster(project.projectForm);

    // New entries default to today's date.
    setDefault(dateField, XDate.CURRENT);
    setLabel(operatorField, "Operario");

    // Uses BindingHelper rather than the inherited addNameLookup(...) to tie the operator code to OPERARIOS
    // and show its name.
    BindingHelper.bind(this,
		operatorField, operatorDescField, "OPERARIOS", "Operario");

    // Looks up the entry type in SEGTIPOS and shows its name in segmentDescField; like
    // operatorDescField, this description field is not registered in the field map.
    addNameLookup(
		segmentTypeField, segmentDescField, "SEGTIPOS", "Concepto");
  }

  /**
   * Construye las columnas de la tabla.
   */
  private void buildLayout() {
    ColumnSet columns = getGrid();
    // Every key part sorts descending, so for two entries on the same date the one with the higher
    // line number comes first.
    columns.addJoinOrColumn("FECHA", "Fecha",
	      "PROYECTO DESC,FECHA DESC,LINEA DESC");
    columns.addColumn("OPERARIO", " Operario ",
	      project.company.getCodeLength());
    columns.addColumn("SEGTIPO", " C. ", 3);
    columns.addField("OBSERV");
    // Shows the notes text itself in a column 40 wide, whereas the expenses tab only flags whether
    // notes exist.
    columns.addComputedColumn("Observaciones", 40,
      (Function<FieldMap, Object>) (FieldMap record) -> { return record.getString("OBSERV"); });
  }

  /**
   * Builds the detail view with the date, operator and type rows on top and the notes area taking
   * the remaining space, all placed below the grid in a split pane.
   */
  final JComponent createPanel() {
    FormPanel p = new FormPanel();
    p.setBorder(new FormBorder());
    p.addRow("Fecha:", dateField);
    p.addRow("Operario:", operatorField, operatorDescField);
    p.addRow("Concepto:", segmentTypeField, segmentDescField);

    JPanel p1 = new JPanel(new BorderLayout());
    p1.add(p, BorderLayout.NORTH);
    p1.add(notesArea, BorderLayout.CENTER);

    SplitPane outerPane = new SplitPane(
      true, getGrid(), p1);
    outerPane.setResizeWeight(1);

    return outerPane;
  }
}
