/*
 * Shows one client at a time from CLIENTES in lookup mode, with inserts and deletes turned off,
 * and places the per-client article reference panel below its header. Whenever the shown record
 * changes outside editing, the linked CLIREFART view is refreshed with a filter on that client's
 * code. buildLayout reads window.articleReferences, so that panel must exist first; ClientWindow
 * creates it before calling buildLayout. The extra action opens a copy dialog that is kept on the
 * window.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class ClientReferencesPanel extends BaseForm {
  // campos
  TextField clientCode;
  private TextField clientName;
  // ventana principal
  final ClientWindow window;

  protected ClientReferencesPanel(ClientWindow mw) {
    super(mw, "CLIENTES", "Referencias de artículos por cliente");
    window = mw;
    // iniciar componentes
    clientCode = new NumberField(window.client.getCodeLength());
    clientName = new TextField(45);
    // características de la ventana
    setInsertable(false);
    setDeletable(false);
    setLookupMode(true);
    setReferenced(true); // referenciado
    // definir campos
    getFieldMap().put("CODIGO", clientCode);
    // establecer ordenación
    setOrder("CODIGO");
    // referenciar campos de otras tablas
    BindingHelper.bindLookup(this, clientCode, clientName, "CLIENTES", "Cliente");
  }
  // distribuir componentes
  final void buildLayout() {
    FormPanel2 formPanel = new FormPanel2();
    formPanel.setBorder(new FormBorder());
    formPanel.addInline("Cliente:", clientCode);
    formPanel.append(AppIcons.barcode);
    // aplicar filtro de código de barras
    window.addBarcodeFields(new JComponent[] {clientCode});
    formPanel.addInline("  Nombre:", clientName);
    getContentPanel().add(formPanel, BorderLayout.NORTH);
    getContentPanel().add(window.articleReferences.buildPanel(), BorderLayout.CENTER);
  }

  @Override
  public void recordChanged() {
    // Skipped while editing or when empty, so the filter only ever uses the code of a displayed
    // record.
    if(!isEditing() && !isEmpty()) {
      // filtrar las referencias por el cliente actual
      FieldMap g = new FieldMap("CLIENTE");
      g.put("CLIENTE", clientCode.getObject());
      getLinks().refresh("CLIREFART", g);
    }
  }

  @Override
  public void extraAction() {
    if(!isEmpty() && clientCode.getObject() != null) {
      // Created on first use and reused afterwards.
      if(window.copyReferencesDialog == null)
        window.copyReferencesDialog = new CopyReferencesDialog(window);
      window.copyReferencesDialog.showDialog();
    }
  }
} // ClientReferencesPanel
