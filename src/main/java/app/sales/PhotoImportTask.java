/*
 * Loads article photos listed in a CSV file into ARTFOTOS; each line holds an article code and a
 * file path or URL. The constructor opens the reader and moves onto the first line. For each line,
 * while the task is active, execute reads the image, compresses it with ImageCompressor and stores
 * it in its own transaction. Lines already processed therefore stay committed when a later line
 * fails or the task stops.
 */
package app.sales;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import data.jdbc.Transaction;
import lib.util.ImageCompressor;

class PhotoImportTask extends BackgroundTask {
   private CsvReader reader;
   final PhotoImportForm owner;

   PhotoImportTask(PhotoImportForm owner, String filename) throws IOException {
      super(owner);
      this.owner = owner;
      char separator = this.owner.csvOptions.separatorField.getStringValue().charAt(0);
      char textDelimiter = this.owner.csvOptions.textDelimiterField.getStringValue().charAt(0);
      char decimalComma = this.owner.csvOptions.decimalCommaField.getStringValue().charAt(0);
      // DOS conversion is always off here, and only the first character of each option is used.
      this.reader = new CsvReader(filename, false, separator, textDelimiter, decimalComma, "dd/MM/yyyy");
      this.reader.nextLine();
   }

   @Override
   public void execute() throws IOException, SQLException {
      Connection dbcon = this.getConnection();
      try (CsvReader reader = this.reader) {
         try (PreparedStatement pstm = dbcon.prepareStatement("UPDATE ARTFOTOS SET FOTO=? WHERE ARTICULO=?")) {
            try (PreparedStatement insertStatement = dbcon.prepareStatement("INSERT INTO ARTFOTOS (FOTO,ARTICULO) VALUES (?,?)")) {
               // The counter shows the number of the line being processed, starting at 1, before
               // its photo is read.
               for (int counter = 1; this.isActive() && reader.hasLine(); ) {
                  this.showProgress("Importando:  " + counter++);
                  String articleCode = reader.readString(15);
                  String photoSource = reader.readText();
                  reader.endLine();
                  byte[] photoData = this.readFileBytes(photoSource);
                  try (Transaction t = new Transaction(dbcon)) {
                     int n = this.executePhotoUpdate(pstm, articleCode, photoData);
                     // An update that touches no row means the article has no photo yet, so the
                     // same values go to the insert.
                     if (n == 0)
                        this.executePhotoUpdate(insertStatement, articleCode, photoData);
                     t.commit();
                  }
                  reader.nextLine();
               }
            }
         }
      }
   }

   /**
    * Both statements take the photo as parameter 1 and the article code as parameter 2, which lets
    * one helper serve both the update and the insert.
    */
   private int executePhotoUpdate(PreparedStatement pstm, String articleCode, byte[] photoData) throws SQLException {
      pstm.setObject(1, photoData);
      pstm.setObject(2, articleCode);
      return pstm.executeUpdate();
   }

   private byte[] readFileBytes(String fileRef) throws IOException {
      try (InputStream in = this.openSource(fileRef)) {
         return ImageCompressor.compressStream(in);
      }
   }

   private InputStream openSource(String fileRef) throws IOException {
      InputStream inputStream;
      if (this.isUrl(fileRef)) {
         URL url = new URL(fileRef);
         inputStream = new BufferedInputStream(url.openStream());
      } else
         inputStream = new BufferedInputStream(new FileInputStream(fileRef));
      return inputStream;
   }

   // true when the reference starts with a scheme followed by "://"
   private boolean isUrl(String filename) {
      int len = filename.length(), i = 0;
      while (i < len && Character.isLetter(filename.charAt(i)))
         ++i;
      return i > 0 && i + 2 < len && filename.charAt(i) == ':' && filename.charAt(i + 1) == '/' && filename.charAt(i + 2) == '/';
   }
}
