/*
 * Creates the purchase delivery note import dialog; the management parameters it keeps supply the
 * supplier code length used by its options panel.
 */
package app.sales;

public class PurchaseNoteImportForm extends BaseDialog3 {
   PurchaseNoteImportOptionsPanel options;
   ManagementParams document;

   public PurchaseNoteImportForm(AppContext appcon, ManagementParams document) {
      super(appcon, "Importación de albaranes de compra");
      this.document = document;
      this.options = new PurchaseNoteImportOptionsPanel(this);
   }
}
