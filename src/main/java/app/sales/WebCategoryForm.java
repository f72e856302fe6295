/*
 * Window for web categories that owns the category editor and its dependent panels. The
 * constructor builds categoryPanel first, because the other panels take it as master and read its
 * code field. It builds the layout only after every panel exists, then starts with no record
 * shown. It also adds a document action that copies a document path to the clipboard.
 */
package app.sales;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class WebCategoryForm extends BaseWindow {
  CategoryPanel categoryPanel;
  SubcategoryPanel childrenPanel;
  ArticlePanel articlesPanel;
  CustomerTypeTab customerTypesPanel;
  ActionBar actionBar;

  public WebCategoryForm(AppContext context) {
    super(context);
    setResizable(true);
    categoryPanel = new CategoryPanel(this);
    articlesPanel = new ArticlePanel(this);
    childrenPanel = new SubcategoryPanel(this);
    customerTypesPanel = new CustomerTypeTab(this);
    actionBar = new ActionBar(this, categoryPanel);
    // buildLayout pulls in the panels from the fields above, so it must follow their construction.
    categoryPanel.buildLayout();
    categoryPanel.showRecord((FormRecord) null);
    // Documents actions.
    actionBar.addAction("Obtener la dirección del documento", this::copyDocumentAddress);
  }

  public static FormDescriptor describe(AppContext context) {
    return new FormDescriptor(context, "Categorías web", "WCATEGORIAS", -15, 40);
  }

  private void copyDocumentAddress() {
    // For example, category code "12" and FILE "guia.pdf" give "file/c.12.guia.pdf".
    String address = "file/c." + categoryPanel.codeField.getStringValue();
    address += "." + actionBar.fields().get("FILE");
    StringSelection selection = new StringSelection(address);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    Dialogs.showMessage(this, "Categorías web - Documentos",
        "Se ha copiado al portapapeles la dirección del documento:\n\n" + address,
        "Aceptar", Dialogs.INFORMATION);
  }
}
