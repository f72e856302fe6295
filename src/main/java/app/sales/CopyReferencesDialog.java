/*
 * Asks for a target client, required and looked up in CLIENTES to show its name, and on accept
 * copies the current client's article references to it through the CLIREFART_COPIAR procedure. The
 * source code is read from the owning window's client panel at the moment accept runs.
 */
package app.sales;

import java.sql.PreparedStatement;

class CopyReferencesDialog extends BaseDialog {
  // campos
  private TextField
    targetClient;
  private TextField
    targetName;
  // ventana principal
  final ClientWindow window;

  CopyReferencesDialog(ClientWindow mw) {
    super(mw, "Copiar referencias a otro cliente");
    window = mw;
    // inicializar
    targetClient = new NumberField(window.client.getCodeLength());
    targetName = new TextField(45);
    // referenciar campos de otras tablas
    BindingHelper.bindLookup(this, targetClient, targetName, "CLIENTES", "Cliente");
    // campos requeridos
    setRequired(targetClient, "Cliente");
    // distribuir componentes
    FormPanel2 formPanel = new FormPanel2();
    formPanel.setBorder(new FormBorder());
    formPanel.addRow("Cliente:", targetClient);
    formPanel.addRow("Nombre:", targetName);
    getContentPane().add(formPanel);
  }

  @Override
  public void accept() {
    try {
      Integer sourceClient, targetClientCode;
      sourceClient = (Integer) window.clientList.clientCode.getObject();
      targetClientCode = (Integer) targetClient.getObject();
      // Choosing the current client as target does nothing and raises no error.
      if(!sourceClient.equals(targetClientCode)) {
        // copiar las referencias del cliente actual al cliente destino
        String query = "CALL CLIREFART_COPIAR (?,?)";
        // Try-with-resources closes the statement even when the call fails.
        try(PreparedStatement pstm = getConnection().prepareStatement(query)) {
          pstm.setObject(1, sourceClient);
          pstm.setObject(2, targetClientCode);
          pstm.executeUpdate();
        }
      }
    } catch(Exception ex) {
      // Any failure, SQLException included, leaves accept unchecked through sneakyThrow.
      throw sneakyThrow(ex);
    }
  }

  // relanza la excepción sin declararla
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
} // end CopyReferencesDialog
