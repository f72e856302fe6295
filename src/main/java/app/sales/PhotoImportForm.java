/*
 * Creates the photo import dialog and the CSV options panel that its import task reads.
 */
package app.sales;

public class PhotoImportForm extends BaseDialog3 {
   PhotoImportOptionsPanel csvOptions;

   public PhotoImportForm(AppContext appcon) {
      super(appcon, "Importación de fotos de artículos");
      this.csvOptions = new PhotoImportOptionsPanel(this);
   }
}
