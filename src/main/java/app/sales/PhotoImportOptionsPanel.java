/*
 * Lays out the CSV options for the photo import: one-character field separator, text delimiter and
 * decimal comma, which default to semicolon, double quote and comma. PhotoImportTask reads these
 * package-private fields through the owner form when it is built. If no file is chosen, runImport
 * returns and this window stays open. Otherwise the window closes and a PhotoImportTask is created
 * with the chosen path.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;

class PhotoImportOptionsPanel extends BaseWindow2 {
   TextField separatorField;
   TextField textDelimiterField;
   TextField decimalCommaField;
   final PhotoImportForm owner;

   PhotoImportOptionsPanel(PhotoImportForm owner) {
      super(owner);
      this.separatorField = new TextField(1);
      this.textDelimiterField = new TextField(1);
      this.decimalCommaField = new TextField(1);
      this.owner = owner;
      this.setDefaultValue(this.separatorField, ";");
      this.setDefaultValue(this.textDelimiterField, "\"");
      this.setDefaultValue(this.decimalCommaField, ",");
      FormPanel2 csvPanel = new FormPanel2();
      csvPanel.setBorder(new FormBorder("Formato CSV"));
      csvPanel.addLabeledField("Separador de campos:", this.separatorField);
      csvPanel.addLabeledField("Separador de texto:", this.textDelimiterField);
      csvPanel.addLabeledField("Coma decimal:", this.decimalCommaField);
      FormPanel2 infoPanel = new FormPanel2();
      infoPanel.setBorder(new FormBorder());
      // The instruction line places the import icon between its two text parts.
      infoPanel.startLine("Pulse");
      infoPanel.appendIcon(AppIcons.IMPORT);
      infoPanel.appendText("y seleccione el fichero de importación.");
      this.getContentPane().add(csvPanel, BorderLayout.NORTH);
      this.getContentPane().add(infoPanel, BorderLayout.CENTER);
   }

   @Override
   public void runImport() throws IOException {
      ExportDialog exportDialog = new ExportDialog();
      exportDialog.setCaption(this.getTitle());
      if (!exportDialog.select(this))
         return;
      this.closeWindow();
      new PhotoImportTask(this.owner, exportDialog.getChosenFile().getPath());
   }
}
