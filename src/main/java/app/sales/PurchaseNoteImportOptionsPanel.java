/*
 * Collects what a purchase delivery note import needs. These are the supplier, warehouse and
 * family codes with their looked-up names, and the CSV separator, text delimiter, decimal comma
 * and date format. Check boxes choose whether to only check the import and whether to convert DOS
 * characters. The constructor creates every field, then bindLookups wires the lookups, required
 * flags and defaults, and buildLayout stacks the header, CSV and info panels. runImport keeps the
 * window open when no file is chosen; otherwise it closes the window and passes the owner and file
 * path to PurchaseDeliveryNoteImport.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

class PurchaseNoteImportOptionsPanel extends BaseWindow2 {
   TextField supplierField;
   private TextField supplierNameField;
   TextField warehouseField;
   private TextField warehouseNameField;
   TextField familyField;
   private TextField familyNameField;
   TextField separatorField;
   TextField textDelimiterField;
   TextField decimalCommaField;
   TextField dateFormatField;
   CheckBox convertDosCheck;
   CheckBox checkOnlyCheck;
   final PurchaseNoteImportForm owner;

   PurchaseNoteImportOptionsPanel(PurchaseNoteImportForm owner) {
      super(owner);
      // The supplier code width follows the owner's management parameters, so the form must set
      // its document before this panel is built.
      this.supplierField = new NumberField(owner.document.getCodeLength());
      this.supplierNameField = new TextField(40);
      this.warehouseField = new NumberField(3);
      this.warehouseNameField = new TextField(40);
      this.familyField = new TextField(10);
      this.familyNameField = new TextField(30);
      this.separatorField = new TextField(1);
      this.textDelimiterField = new TextField(1);
      this.decimalCommaField = new TextField(1);
      this.dateFormatField = new TextField(10);
      this.convertDosCheck = new CheckBox("Convertir caracteres de DOS");
      this.checkOnlyCheck = new CheckBox("Sólo comprobar importación");
      this.owner = owner;
      // Both helpers refer to the fields, so they run only after every field is assigned.
      this.bindLookups();
      this.buildLayout();
   }

   private void bindLookups() {
      BindingHelper.bindLookup(this, this.supplierField, this.supplierNameField, "PROVEEDORES", "Proveedor");
      this.bindNameLookup(this.warehouseField, this.warehouseNameField, "ALMACENES", "Almacén");
      this.bindNameLookup(this.familyField, this.familyNameField, "FAMILIAS", "Familia");
      // The three code fields are required; the CSV options are not, and they fall back to the
      // defaults below.
      this.setRequired(this.supplierField, "Proveedor");
      this.setRequired(this.warehouseField, "Almacén");
      this.setRequired(this.familyField, "Familia");
      this.setDefaultValue(this.separatorField, ";");
      this.setDefaultValue(this.textDelimiterField, "\"");
      this.setDefaultValue(this.decimalCommaField, ",");
      // The article and photo imports fix the pattern dd/MM/yyyy, but here the date pattern can be
      // edited.
      this.setDefaultValue(this.dateFormatField, "dd/MM/yyyy");
   }

   private void buildLayout() {
      FormPanel2 headerPanel = new FormPanel2();
      headerPanel.setBorder(new FormBorder());
      headerPanel.addLabeledPair("Proveedor:", this.supplierField, this.supplierNameField);
      headerPanel.addLabeledPair("Almacén:", this.warehouseField, this.warehouseNameField);
      headerPanel.addLabeledPair("Familia:", this.familyField, this.familyNameField);
      FormPanel2 csvPanel = new FormPanel2();
      csvPanel.setBorder(new FormBorder("Formato CSV"));
      csvPanel.addLabeledField("Separador de campos:", this.separatorField);
      csvPanel.addLabeledField("Separador de texto:", this.textDelimiterField);
      csvPanel.addLabeledField("Coma decimal:", this.decimalCommaField);
      csvPanel.addLabeledField("Formato de fecha:", this.dateFormatField);
      FormPanel2 infoPanel = new FormPanel2();
      infoPanel.setBorder(new FormBorder());
      infoPanel.addCheckBox(this.checkOnlyCheck);
      infoPanel.addCheckBox(this.convertDosCheck);
      infoPanel.addVerticalGap(2);
      infoPanel.startLine("Pulse");
      infoPanel.appendIcon(AppIcons.IMPORT);
      infoPanel.appendText("y seleccione el fichero de importación.");
      this.getContentPane().add(headerPanel, BorderLayout.NORTH);
      this.getContentPane().add(csvPanel, BorderLayout.CENTER);
      this.getContentPane().add(infoPanel, BorderLayout.SOUTH);
   }

   @Override
   public void runImport() throws SQLException {
      ExportDialog exportDialog = new ExportDialog();
      exportDialog.setCaption(this.getTitle());
      if (!exportDialog.chooseFile(this))
         return;
      this.closeWindow();
      new PurchaseDeliveryNoteImport(this.owner, exportDialog.getChosenFile().getPath());
   }
}
