package app.sales;

// ventana de clientes
public class ClientWindow extends BaseWindow {
  Session client;
  // panel del cliente
  ClientReferencesPanel clientList;
  // panel de referencias
  ArticleReferencesPanel articleReferences;
  // diálogo de copia de referencias
  CopyReferencesDialog copyReferencesDialog;

  /**
   * clientList must exist before articleReferences, which uses it as master form. Layout is built
   * last because it uses articleReferences.buildPanel().
   */
  public ClientWindow(AppContext ec, Session ac) {
    super(ec);
    setResizable(true);
    client = ac;
    clientList = createClientList();
    articleReferences = new ArticleReferencesPanel(this);
    clientList.buildLayout();
  }

  /**
   * Overridable so a subclass can supply its own client panel.
   */
  protected ClientReferencesPanel createClientList() {
    return new ClientReferencesPanel(this);
  }

}
