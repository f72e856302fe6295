/*
 * Lets the user copy the article shown on the owner's main page under a new code. The source field
 * is displayed disabled, and only codeInput is read. beforeAccept passes the new code to the main
 * page's saveFields as CODIGO. accept runs the main page's form procedure with the 'DUPLICAR'
 * action and a two-element array holding the current code and the new code.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;
import lombok.SneakyThrows;

class ArticleDuplicateDialog extends BaseDialog {

  /**
   * The new code, used both as CODIGO in beforeAccept and as the second array element in accept.
   */
  TextField codeInput = new TextField(15, true);
  /** The article that is duplicated; shown only. */
  TextField sourceCode = new TextField(15, true);
  final ArticleEditor owner;

  ArticleDuplicateDialog(ArticleEditor owner) {
    super(owner.getSession(), "Duplicar artículo");
    this.owner = owner;
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addField("Artículo a duplicar:", sourceCode);
    sourceCode.setEnabled(false);
    form.addField("Código del artículo duplicado:", codeInput);
    getContentPane().add(form);
    setFieldLabel(codeInput, "Código");
  }

  @Override
  public void beforeAccept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    super.beforeAccept();
    FieldMap fm = new FieldMap("CODIGO");
    fm.put("CODIGO", codeInput.getObject());
    owner.mainPage.saveFields(fm);
  }

  @SneakyThrows
  @Override
  public void accept() {
    // The procedure is the main page's form (FRM_ARTICULOS); the source and new codes are passed
    // together as one array argument.
    try (PreparedStatement pst = connection().prepareStatement("CALL " + owner.mainPage.getFormName() + " ('DUPLICAR',?)")) {
      XArray args = new XArray();
      // Order matters: element one is the existing article, element two the copy.
      args.add(owner.mainPage.code.getObject());
      args.add(codeInput.getObject());
      pst.setObject(1, args);
      pst.executeUpdate();
    }
  }
}
