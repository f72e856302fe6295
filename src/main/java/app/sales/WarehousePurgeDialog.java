package app.sales;

import java.sql.SQLException;

///<summary> Formulario de la depuracion del almacen. </summary>
class WarehousePurgeDialog extends BaseWindow2 {

  final WarehousePurgeWindow owner;

  WarehousePurgeDialog(WarehousePurgeWindow owner) {
    super(owner);
    this.owner = owner;
    initDefaults();
    buildLayout();
  }

  ///<summary> Enlaza y valida los campos de la ventana. </summary>
  private void initDefaults() {
    int year = owner.exercise.getYear();

    // The default is five years back, e.g. 2019 when the session year is 2024.
    setFieldValue(owner.fiscalYear, year - 5);
    presetFieldValue(owner.manufacturings, true);
    presetFieldValue(owner.adjustments, true);
    presetFieldValue(owner.transfers, true);
    presetFieldValue(owner.unusedSeries, false);
    presetFieldValue(owner.unusedArticles, false);

    // Only years before the session year pass: with 2024, year 2023 is accepted and 2024 is
    // rejected.
    addValidator(owner.fiscalYear, () -> {
      if (owner.fiscalYear.getInteger() >= year)
        throw new SQLException("Sólo se puede depurar en ejercicios anteriores.");
    });
  }

  ///<summary> Estructura el layout de la ventana. </summary>
  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.addWithNote("Ejercicio:", owner.fiscalYear, "(depurar hasta este ejercicio)");
    panel.addGap(4);
    panel.addRow("", owner.manufacturings);
    panel.addRow("", owner.adjustments);
    panel.addRow("", owner.transfers);
    panel.addRow("", owner.unusedSeries);
    panel.addRow("", owner.unusedArticles);
    getContentPane().add(panel);
  }

  @Override
  public boolean confirmPurge() {
    return Dialogs.confirm(
      this,
      owner.getCaption(),
      "¿Está seguro de que desea realizar la depuración?",
      "Sí", "No",
      Dialogs.QUESTION);
  }

  @Override
  public void accept() {
    // Cerrar el formulario y lanzar la depuracion.
    closeForm();
    // The task reads the fields from the owner window, which stays open after this form is closed.
    new WarehousePurgeTask(owner);
  }
}
