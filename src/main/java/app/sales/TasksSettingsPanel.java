/*
 * Settings panel for the PARTRAB record, keyed by CODIGO, whose only setting is whether Saturdays
 * count as holidays, stored in SABADOFEST. The constructor registers the fields, and
 * TasksSettingsDialog calls buildLayout afterwards to place the checkbox.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

/**
 * Panel de configuración de trabajos (PARTRAB).
 */
class TasksSettingsPanel 
    extends BaseConfigDialog {

  private CheckBox saturdayHolidayCheck =
			new CheckBox("Los s\u00e1bados se consideran festivos.");

  final TasksSettingsDialog dialog;

  /**
   * El constructor.
   */
  TasksSettingsPanel(TasksSettingsDialog aDialog) {
    super(aDialog, "PARTRAB", "Configuraci\u00f3n de trabajos");

    dialog = aDialog;

    FieldMap fields = getFieldMap();
    fields.add("CODIGO");
    fields.put("SABADOFEST", saturdayHolidayCheck);

    setKeyFields("CODIGO");
  }

  /**
   * Construye el layout del panel.
   */
  final void buildLayout() {
    FormPanel2 p0 = new FormPanel2();
    // Leaves an 8-pixel empty margin on every side of the checkbox row.
    p0.setBorder(new EmptyBorder(8, 8, 8, 8));
    p0.addRow("  ", saturdayHolidayCheck, "  ");
    getContentPanel().add(p0);
  }
}
