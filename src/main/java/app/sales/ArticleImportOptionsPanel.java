/*
 * Lays out the options for the article CSV import: one-character fields for the separator, text
 * delimiter and decimal comma, and check boxes for updating cost prices, updating sale prices and
 * converting DOS characters. The fields are package-private because ArticleImportTask reads them
 * through the owner form when the task is built. When a file is chosen in runImport, this window
 * closes and the file path goes to a new ArticleImportTask. Cancelling the chooser leaves the
 * window open.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.IOException;

class ArticleImportOptionsPanel extends BaseWindow2 {
   TextField separatorField;
   TextField textDelimiterField;
   TextField decimalCommaField;
   CheckBox updateCostCheck;
   CheckBox updateSaleCheck;
   CheckBox convertDosCheck;
   final ArticleImportForm owner;

   ArticleImportOptionsPanel(ArticleImportForm owner) {
      super(owner);
      this.separatorField = new TextField(1);
      this.textDelimiterField = new TextField(1);
      this.decimalCommaField = new TextField(1);
      this.updateCostCheck = new CheckBox("Actualizar precios de coste");
      this.updateSaleCheck = new CheckBox("Actualizar precios de venta");
      this.convertDosCheck = new CheckBox("Convertir caracteres de DOS");
      this.owner = owner;
      // The defaults give semicolon-separated fields, double-quoted text and a comma as the
      // decimal mark; the task uses only the first character of each field.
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
      infoPanel.addCheckBox(this.updateCostCheck);
      infoPanel.addCheckBox(this.updateSaleCheck);
      infoPanel.addCheckBox(this.convertDosCheck);
      infoPanel.addVerticalGap(2);
      // The instruction line reads as one sentence, with the import icon placed between its two
      // text parts.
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
      if (!exportDialog.chooseFile(this))
         return;
      this.closeWindow();
      new ArticleImportTask(this.owner, exportDialog.getChosenFile().getPath());
   }
}
