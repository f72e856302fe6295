/*
 * Creates the article import dialog and its options panel, which the import task reads.
 */
package app.sales;

public class ArticleImportForm extends BaseDialog3 {
   ArticleImportOptionsPanel options;

   public ArticleImportForm(AppContext appcon) {
      super(appcon, "Importación de artículos");
      this.options = new ArticleImportOptionsPanel(this);
   }
}
