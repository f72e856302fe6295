package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import data.jdbc.Transaction;
import lib.util.XArray;

/**
 * Imports purchase delivery notes from a CSV file through IMPORTAR_COMALBARANES, in one
 * transaction: first the supplier, warehouse and family of the options, then one call per line
 * (date, number, article, name, serial, units, boxes, price, discount, VAT type). With "Sólo
 * comprobar importación" the lines are checked by the procedure and nothing is kept.
 */
class PurchaseDeliveryNoteImport extends BackgroundTask {
   private final String filename;
   private final boolean convertDos;
   private final char separator, quote, decimal;
   private final String dateFormat;
   private final XArray context = new XArray();
   private final boolean checkOnly;
   private CsvReader reader;
   final PurchaseNoteImportForm owner;

   PurchaseDeliveryNoteImport(PurchaseNoteImportForm owner, String filename) {
      super(owner);
      this.owner = owner;
      PurchaseNoteImportOptionsPanel options = owner.options;
      this.context.add(options.supplierField.getObject());
      this.context.add(options.warehouseField.getObject());
      this.context.add(options.familyField.getObject());
      this.checkOnly = options.checkOnlyCheck.isSelected();
      String quote = options.textDelimiterField.getStringValue();
      this.filename = filename;
      this.convertDos = options.convertDosCheck.isSelected();
      this.separator = options.separatorField.getStringValue().charAt(0);
      this.quote = quote == null ? 0 : quote.charAt(0);
      this.decimal = options.decimalCommaField.getStringValue().charAt(0);
      this.dateFormat = options.dateFormatField.getStringValue().trim();
   }

   @Override
   public void execute() throws IOException, SQLException {
      try (CsvReader reader = this.reader = new CsvReader(this.filename, this.convertDos, this.separator, this.quote, this.decimal, this.dateFormat);
            Transaction t = new Transaction(this.getConnection());
            PreparedStatement pstm = this.getConnection().prepareStatement("CALL IMPORTAR_COMALBARANES (?)")) {
         pstm.setObject(1, this.context);
         pstm.executeUpdate();
         int total = 0;
         while (this.isActive() && reader.nextLine()) {
            pstm.setObject(1, this.readLine());
            pstm.executeUpdate();
            this.showProgress("Importando:  " + ++total);
         }
         if (this.isActive() && !this.checkOnly)
            t.commit();
      }
   }

   /** The ten columns of one line of a note; the lines of a note come one after another. */
   private XArray readLine() {
      XArray line = new XArray();
      line.add(this.reader.readDate());
      line.add(this.reader.readText());
      line.add(this.reader.readString(15));
      line.add(this.reader.readString(40));
      line.add(this.reader.readString(15));
      line.add(this.reader.readDecimal());
      line.add(this.reader.readInteger());
      line.add(this.reader.readDecimal());
      line.add(this.reader.readDecimal());
      line.add(this.reader.readInteger());
      this.reader.endLine();
      return line;
   }
}
