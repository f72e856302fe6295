package app.sales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;

/**
 * Copia de seguridad de una base de datos en un archivo .bd4: la copia completa (tablas, filas y
 * usuarios) que el motor entrega y que RestoreEngine vuelve a cargar, seguida de los archivos de
 * sus documentos (FileStore), uno por línea de comentario que la carga de la copia salta:
 * "-- FILE código contenido-en-base64 nombre".
 */
public class BackupEngine implements AutoCloseable {

  /** The beginning of the line of a document's file. */
  static final String FILE = "-- FILE ";

  private final Connection connection;
  private final OutputStream out;

  public BackupEngine(Connection connection, File file) throws IOException {
    this.connection = connection;
    this.out = new FileOutputStream(file);
  }

  public void export() throws IOException, SQLException {
    out.write(ConnectionBase.readBytesFrom(connection, null));
    File[] codes = FileStore.folder(DbNameUtils.pathFromUrl(connection.getMetaData().getURL())).listFiles();
    if (codes != null)
      for (File code : codes)
        for (File file : code.listFiles())
          out.write((FILE + code.getName() + " " + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))
              + " " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  @Override
  public void close() {
    try {
      out.close();
    } catch (IOException e) {
      SystemUtil.printError(e);
    }
  }

  /** backup: URL login password archivo.bd4 */
  public static void run(String[] args) {
    if (args.length < 4 || args[0].equals("-?") || args[0].equals("-help")) {
      System.out.println("\nGuardar copia de seguridad\n\nPARAMETROS:  URL login password archivo.bd4\n");
      System.exit(0);
    }
    try (Connection con = CsvSupport.connect(args);
        BackupEngine engine = new BackupEngine(con, new File(args[3]))) {
      engine.export();
      System.out.println("Copia guardada en: " + args[3]);
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    }
  }
}
