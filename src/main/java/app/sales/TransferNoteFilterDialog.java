/*
 * Collects the filters for the transfer note listing: a date range, source and target warehouses,
 * an article and a family, each code field linked by addLookup to a name field, plus a detail
 * checkbox. The fields are registered in the dialog's FieldMap under the keys the listing and its
 * pages read. A second tab shows the listing's classification box, and accepting the dialog also
 * stores that classification selection.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

public class TransferNoteFilterDialog extends FilterDialog {
	private TextField dateFrom = new DateField();
   private TextField dateTo = new DateField();

   private TextField sourceWarehouse = new NumberField(3);
   private TextField sourceWarehouseName = new TextField(40);

   private TextField targetWarehouse = new NumberField(3);
   private TextField targetWarehouseName = new TextField(40);

   private TextField article = new TextField(15);
   private TextField articleName = new TextField(45);

   private TextField family = new TextField(10);
   private TextField familyName = new TextField(40);

   private CheckBox detailArticles = new CheckBox("Detallar artículos");

   final TransferNoteListing owner;

   /**
    * Passing false skips init, letting a subclass call it after its own field initializers have
    * run, since they have not yet run inside this constructor.
    */
   protected TransferNoteFilterDialog(TransferNoteListing listing, boolean initialized) {
      super(listing);
      this.owner = listing;
      setResizable(true);
      if(initialized) {
         init();
      }
   }

   protected void init() {
      this.createFields();
      this.buildContent();
   }

   /**
    * The seven filter entries are put before the four _NOM names; runQuery reads values 1 to 7 by
    * position, so a key inserted among the first seven shifts what the procedure receives.
    */
   protected void putParams(FieldMap params) {
      params.put("FECHAINI", this.dateFrom);
      params.put("FECHAFIN", this.dateTo);
      params.put("ALMSAL", this.sourceWarehouse);
      params.put("ALMENT", this.targetWarehouse);
      params.put("ARTICULO", this.article);
      params.put("FAMILIA", this.family);
      params.put("DETALLAR", this.detailArticles);
      params.put("ALMSAL_NOM", this.sourceWarehouseName);
      params.put("ALMENT_NOM", this.targetWarehouseName);
      params.put("ARTICULO_NOM", this.articleName);
      params.put("FAMILIA_NOM", this.familyName);
   }

   protected void createFields() {
      this.putParams(this.getFieldMap());
      this.addLookup(this.sourceWarehouse, this.sourceWarehouseName, "ALMACENES", "Almacén de salida");
      this.addLookup(this.targetWarehouse, this.targetWarehouseName, "ALMACENES", "Almacén de entrada");
      this.addLookup(this.article, this.articleName, "ARTICULOS", "Artículo");
      this.addLookup(this.family, this.familyName, "FAMILIAS", "Familia");
      this.setDefault(this.detailArticles, Boolean.valueOf(true));
   }

   private void buildContent() {
      FormPanel2 jwPanel2 = new FormPanel2();
      jwPanel2.setBorder(new FormBorder());
      jwPanel2.addRow("Fecha inicio:", this.dateFrom, "  Fin:");
      jwPanel2.addField(this.dateTo);
      jwPanel2.addRow("Almacén de salida:", this.sourceWarehouse, this.sourceWarehouseName);
      jwPanel2.addRow("   \'\'  entrada:", this.targetWarehouse, this.targetWarehouseName);
      jwPanel2.addRow("Artículo:", this.article, this.articleName);
      jwPanel2.addRow("Familia:", this.family, this.familyName);
      // Subclasses add rows here, between the family row and the detail checkbox.
      this.addExtraFields(jwPanel2);
      jwPanel2.addSpace(4);
      jwPanel2.addCell("", this.detailArticles);
      TabbedPane jwTabbedPane = new TabbedPane();
      jwTabbedPane.add("Datos", jwPanel2);
      jwTabbedPane.add("Clasificación de artículos", this.owner.classifier);
      this.getContentPane().add(jwTabbedPane);
   }

   protected void addExtraFields(FormPanel2 panel) {
   }

   @Override
   public void accept() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
      super.accept();
      // The selection is saved only after super.accept returns, so a validation failure leaves the
      // stored selection untouched.
      this.owner.classifier.saveSelection();
   }
}
