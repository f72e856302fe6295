/*
 * A modal filter dialog that collects receipt print parameters: format, document, invoice year,
 * series and number, client, number of copies and destination. Two value holders, for the receipt
 * code and the due date, are shared by the print parameters, the receipt search and the code
 * filter. They are cleared whenever any of the five key fields is empty. On closing, if the window
 * still has pending receipts, the user is asked whether the printed ones should stop being
 * pending, and a yes deletes them through a stored procedure.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;

/** Diálogo de impresión de recibos. */
class ReceiptPrintDialog extends FilterDialog {

  final ReceiptWindow owner;

  private TextField formatNameField = new NumberField(2);
  private TextField clientNameField = new TextField(40);
  private TextField documentField = new TextField(20, true);
  private TextField yearField = new NumberField(4);
  private TextField seriesField = new TextField(2, true);
  private TextField numberField = new NumberField(6);
  private TextField clientField;
  private TextField clientNameFieldHolder;
  private TextField copiesField;

  // Constructor.
  ReceiptPrintDialog(ReceiptWindow owner) {
    super(owner);
    this.owner = owner;

    clientField = new NumberField(owner.context.getCodeLength());
    clientNameFieldHolder = new TextField(40);
    copiesField = new NumberField(2);
    setModal(true);
    owner.addTab("Impresora");
    initBindings();
    buildLayout();
  }

  private void initBindings() {
    MutableValueHolder codeHolder = new MutableValueHolder();
    // Shared by params, receiptParams and searchParams, so a value picked by the search or filter
    // is the same one the print parameters see.
    MutableValueHolder dueDateHolder = new MutableValueHolder();

    FieldMap params = getParams();
    params.put("FORMATO", formatNameField);
    params.put("DOCUMENTO", documentField);
    params.put("ANYO", yearField);
    params.put("SERIE", seriesField);
    params.put("NUMERO", numberField);
    params.put("CLIENTE", clientField);
    params.put("NUMCOPIAS", copiesField);
    // CODIGO and FECHAVEN are the keys ReceiptDataPage reads for its INDEX clause.
    params.put("CODIGO", codeHolder);
    params.put("FECHAVEN", dueDateHolder);
    FieldMap formatParams = new FieldMap();
    formatParams.put("CODIGO", formatNameField);
    formatParams.put("NOMBRE", clientNameField);
    formatParams.put("IMPRESORA", owner.getPrinterName());
    addLookup("CODIGO", formatParams, "FORRECIBOS", "Formato");
    FieldMap receiptParams = new FieldMap();
    receiptParams.put("DOCUMENTO", documentField);
    receiptParams.put("CLIENTE", clientField);
    receiptParams.put("ANYO", yearField);
    receiptParams.put("SERIE", seriesField);
    receiptParams.put("NUMERO", numberField);
    receiptParams.put("CODIGO", codeHolder);
    receiptParams.put("FECHAVEN", dueDateHolder);
    addSearch("DOCUMENTO,ANYO,SERIE,NUMERO", receiptParams, "RECIBOS");
    DefaultChainedValueHolder documentValue = new DefaultChainedValueHolder(documentField, null);
    DefaultChainedValueHolder clientValue = new DefaultChainedValueHolder(clientField, null);
    DefaultChainedValueHolder yearValue = new DefaultChainedValueHolder(yearField, null);
    DefaultChainedValueHolder seriesValue = new DefaultChainedValueHolder(seriesField, null);
    DefaultChainedValueHolder numberValue = new DefaultChainedValueHolder(numberField, null);
    FieldMap searchParams = new FieldMap();
    searchParams.put("DOCUMENTO", documentValue);
    searchParams.put("CLIENTE", clientValue);
    searchParams.put("ANYO", yearValue);
    searchParams.put("SERIE", seriesValue);
    searchParams.put("NUMERO", numberValue);
    searchParams.put("CODIGO", codeHolder);
    searchParams.put("FECHAVEN", dueDateHolder);
    addFilter("CODIGO", searchParams, "RECIBOS");
    // Any empty key field clears the code and due date picked earlier, so they are not carried
    // into a print that no longer matches them.
    addListener(() -> {
      if (documentField.getObject() == null || clientField.getObject() == null
          || yearField.getObject() == null || seriesField.getObject() == null
          || numberField.getObject() == null) {
        codeHolder.setObject(null);
        dueDateHolder.setObject(null);
      }
    });
    BindingHelper.bindLookup(this, clientField, clientNameFieldHolder, "CLIENTES", "Cliente");
    setFieldLabel(formatNameField, "Formato");
    // Zero copies means only the original, since ReceiptReportDef adds one to this value.
    setDefault(copiesField, 0);
    setValidator(copiesField, () -> {
      // Null passes; only a negative count is rejected.
      if (copiesField.getObject() != null && ((Integer) copiesField.getObject()).intValue() < 0) {
        throw new SQLException("El número de copias debe ser mayor o igual que 0.");
      }
    });
  }

  private void buildLayout() {
    FormPanel2 panel = new FormPanel2();
    panel.addPair("Formato:", formatNameField, clientNameField);
    panel.addRow("Documento:", documentField);
    panel.addLabel(" Factura:");
    panel.addField(yearField);
    panel.addField(seriesField);
    panel.addField(numberField);
    panel.addPair("Cliente:", clientField, clientNameFieldHolder);
    panel.addRow("Nº de copias:", copiesField);
    panel.addRow("Destino:", owner.createDestination());
    getContentPane().add(panel);
  }

  private void deletePrintedReceipts() throws SQLException {
    System.out.println("Actualizando...");
    // A failed update throws before the commit and the refresh, and try-with-resources still
    // closes the statement.
    try (PreparedStatement statement =
        getConnection().prepareStatement("CALL MULTI_DELETE ('RECIBOS','CODIGO',?)")) {
      statement.setObject(1, owner.getSelectedCode());
      statement.executeUpdate();
      getConnection().commit();
      owner.refresh();
    }
  }

  @Override
  public void confirmPrinted() throws ValidationException, EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException {
    // Nothing to confirm, so the user is only told so.
    if (!owner.hasPendingReceipts()) {
      Dialogs.showMessage(this, getTitle(), "No se han impreso recibos pendientes de imprimir.",
          "Aceptar", Dialogs.MESSAGE);
      return;
    }
    String yes = "Sí";
    String no = "No";
    String[] labels = {yes, no, "Cancelar"};
    String answer = Dialogs.showOptions(this, getTitle(),
        "¿ Desea que los recibos impresos ya no estén pendientes de imprimir ?", labels,
        Dialogs.QUESTION);
    // Yes deletes the printed receipts, No only refreshes the window, and Cancel or dismissing the
    // question does nothing.
    if (yes.equals(answer)) {
      runAction(this::deletePrintedReceipts);
    } else if (no.equals(answer)) {
      owner.refresh();
    }
  }

  @Override
  public boolean canClose() {
    boolean pending = owner.hasPendingReceipts();
    if (pending) {
      // Errors are shown rather than thrown, and the pending check runs again, so the dialog stays
      // open while receipts are still pending.
      try {
        confirmPrinted();
      } catch (AssertionError | Exception e) {
        showError(e);
      }
      pending = owner.hasPendingReceipts();
    }
    return !pending;
  }
}
