/*
 * Imports articles from a CSV file by passing batches of parsed rows to the IMPORTAR_ARTICULOS
 * procedure. The constructor copies the owner's options and opens the CsvReader. execute then
 * locks ARTICULOS in exclusive mode inside one transaction, moves the reader onto the first line
 * and runs importBatches, which builds up to 100 records at a time through readRecord. The reader,
 * lock statement and transaction are closed by nested try-with-resources, and commit runs only
 * while the task is still active.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import data.jdbc.Transaction;
import lib.util.XArray;

class ArticleImportTask extends BackgroundTask {
   private final CsvReader reader;
   private final boolean updateCost;
   private final boolean updateSale;
   final ArticleImportForm owner;

   ArticleImportTask(ArticleImportForm owner, String filename) throws IOException {
      super(owner);
      this.owner = owner;
      this.updateCost = this.owner.options.updateCostCheck.isSelected();
      this.updateSale = this.owner.options.updateSaleCheck.isSelected();
      boolean convertDos = this.owner.options.convertDosCheck.isSelected();
      // Each CSV option contributes only its first character; an empty value makes charAt(0) throw
      // StringIndexOutOfBoundsException before the reader is opened.
      char separator = this.owner.options.separatorField.getStringValue().charAt(0);
      char textDelimiter = this.owner.options.textDelimiterField.getStringValue().charAt(0);
      char decimalComma = this.owner.options.decimalCommaField.getStringValue().charAt(0);
      this.reader = new CsvReader(filename, convertDos, separator, textDelimiter, decimalComma, "dd/MM/yyyy");
   }

   @Override
   public void execute() throws IOException, SQLException {
      try (CsvReader reader = this.reader) {
         try (Transaction t = new Transaction(this.getConnection())) {
            try (Statement lockStatement = this.getConnection().createStatement()) {
               lockStatement.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
               // Moves onto the first line; the loops below read the current line and then call
               // nextLine, testing hasLine before each read.
               reader.nextLine();
               this.importBatches();
               if (this.isActive())
                  t.commit();
            }
         }
      }
   }

   private void importBatches() throws IOException, SQLException {
      try (PreparedStatement pstm = this.getConnection().prepareStatement("CALL IMPORTAR_ARTICULOS (?,?,?)")) {
         // The two flags fill parameters 1 and 2 once; argIndex then stays at 3, the slot that
         // every batch array is bound to.
         int argIndex = 1;
         pstm.setObject(argIndex++, this.updateCost);
         pstm.setObject(argIndex++, this.updateSale);
         int maxSize = 100, totalImported = 0;
         XArray records = new XArray(maxSize);
         // With 250 lines the batches hold 100, 100 and 50 records, and progress shows 100, 200
         // and 250; the active check runs only between batches.
         while (this.isActive() && this.reader.hasLine()) {
            records.clear();
            while (records.size() < maxSize && this.reader.hasLine()) {
               records.add(this.readRecord());
               this.reader.nextLine();
            }
            totalImported += records.size();
            this.showProgress("Importando:  " + totalImported);
            pstm.setObject(argIndex, records);
            pstm.executeUpdate();
         }
      }
   }

   private XArray readRecord() throws IOException {
      XArray record = new XArray();
      // Reads twelve values in column order: four strings, a number, a decimal and six trailing
      // decimals that become null when their column is empty. endLine then finishes the row.
      record.add(this.reader.readString(15));
      record.add(this.reader.readText());
      record.add(this.reader.readString(10));
      record.add(this.reader.readString(15));
      record.add(this.reader.readNumber());
      record.add(this.reader.readDecimal());
      record.add(this.readOptionalDecimal(this.reader));
      record.add(this.readOptionalDecimal(this.reader));
      record.add(this.readOptionalDecimal(this.reader));
      record.add(this.readOptionalDecimal(this.reader));
      record.add(this.readOptionalDecimal(this.reader));
      record.add(this.readOptionalDecimal(this.reader));
      this.reader.endLine();
      return record;
   }

   private BigDecimal readOptionalDecimal(CsvReader csvReader) {
      return csvReader.hasValue() ? csvReader.readDecimal() : null;
   }
}
