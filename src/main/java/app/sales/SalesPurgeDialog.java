package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

///<summary> Formulario de la depuracion de los documentos de ventas de determinado cliente o de todos. </summary>
class SalesPurgeDialog extends BaseWindow2 {

  final SalesPurgeWindow owner;

  SalesPurgeDialog(SalesPurgeWindow owner) {
    super(owner);
    this.owner = owner;
    initDefaults();
    buildLayout();
  }

  ///<summary> Enlaza y valida los campos de la ventana. </summary>
  private void initDefaults() {
    // Enlazar el codigo y el nombre del cliente.
    BindingHelper.bindCodeAndName(this, owner.client, owner.clientName, "CLIENTES", "Cliente");

    int year = owner.exercise.getYear();

    // Only the year and the TPV state depend on other values; contracts keeps its own initial
    // state.
    setFieldValue(owner.fiscalYear, year - 5);
    presetFieldValue(owner.invoicesAndDeliveries, true);
    presetFieldValue(owner.pendingDeliveries, false);
    presetFieldValue(owner.servedOrders, true);
    presetFieldValue(owner.pendingOrders, false);
    presetFieldValue(owner.pendingJobs, false);
    presetFieldValue(owner.notices, false);
    presetFieldValue(owner.quotes, false);
    // Contracts has no preset here.
    presetFieldValue(owner.posSales, false);

    addValidator(owner.fiscalYear, () -> {
      // The current session year and later years are rejected.
      if (owner.fiscalYear.getInteger() >= year)
        throw new SQLException("Sólo se puede depurar en ejercicios anteriores.");
    });

    // Entering a client turns off and disables the TPV option, because TPV sales are not purged
    // for a single client.
    addValidator(owner.client, () -> {
      // No depurar ventas en el TPV cuando se limita la depuracion a un cliente.
      Object k = owner.client.getObject();
      owner.posSales.setEnabled(k == null);
      if (k != null)
        owner.posSales.setChecked(false);
    });
  }

  ///<summary> Estructura el layout de la ventana. </summary>
  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.addWithNote("Ejercicio:", owner.fiscalYear, "(depurar hasta este ejercicio)");
    panel.addPair("Cliente:", owner.client, owner.clientName);
    panel.addGap(4);
    panel.addRow("", owner.invoicesAndDeliveries);
    panel.addRow("", owner.pendingDeliveries);
    panel.addRow("", owner.servedOrders);
    panel.addRow("", owner.pendingOrders);
    panel.addRow("", owner.pendingJobs);
    panel.addRow("", owner.notices);
    panel.addRow("", owner.quotes);
    panel.addRow("", owner.contracts);
    panel.addRow("", owner.posSales);
    getContentPane().add(panel);
  }

  ///<inheritdoc> Vuelve a habilitar la opcion del TPV. </inheritdoc>
  @Override
  public void reset() throws ValidationException,
  EOFException,
  FileNotFoundException,
  InterruptedIOException,
  UnsupportedEncodingException,
  SocketException {
    super.reset();
    // After saving, the TPV option is enabled again, even though a client may still be entered.
    owner.posSales.setEnabled(true);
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
    new SalesPurgeTask(owner);
  }
}
