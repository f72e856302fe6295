package app.sales;

import java.sql.SQLException;

///<summary> Formulario de la depuracion de los documentos de compras de determinado proveedor o de todos. </summary>
class PurchasePurgeDialog extends BaseWindow2 {

  final PurchasePurgeWindow owner;

  PurchasePurgeDialog(PurchasePurgeWindow owner) {
    super(owner);
    this.owner = owner;
    initDefaults();
    buildLayout();
  }

  ///<summary> Enlaza y valida los campos de la ventana. </summary>
  private void initDefaults() {
    // Enlazar el codigo y el nombre del proveedor.
    BindingHelper.bindCodeAndName(this, owner.supplier, owner.supplierName, "PROVEEDORES", "Proveedor");

    int year = owner.exercise.getYear();

    // Five years back by default; the validator below accepts only years before the session year.
    setFieldValue(owner.fiscalYear, year - 5);
    presetFieldValue(owner.invoicesAndDeliveries, true);
    presetFieldValue(owner.pendingDeliveries, false);
    presetFieldValue(owner.receivedOrders, true);
    presetFieldValue(owner.pendingOrders, false);
    presetFieldValue(owner.purchaseOffers, false);

    addValidator(owner.fiscalYear, () -> {
      // Equal to the session year is rejected too, so the current year is never purged.
      if (owner.fiscalYear.getInteger() >= year)
        throw new SQLException("Sólo se puede depurar en ejercicios anteriores.");
    });
  }

  ///<summary> Estructura el layout de la ventana. </summary>
  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.addWithNote("Ejercicio:", owner.fiscalYear, "(depurar hasta este ejercicio)");
    panel.addPair("Proveedor:", owner.supplier, owner.supplierName);
    panel.addGap(4);
    panel.addRow("", owner.invoicesAndDeliveries);
    panel.addRow("", owner.pendingDeliveries);
    panel.addRow("", owner.receivedOrders);
    panel.addRow("", owner.pendingOrders);
    panel.addRow("", owner.purchaseOffers);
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
    // Runs the purge after the form closes, using the values held by the owner window.
    new PurchasePurgeTask(owner);
  }
}
