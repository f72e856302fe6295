package app.sales;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;

/**
 * Copia de seguridad de una base de datos en un archivo .bd4: la copia completa (tablas, filas y
 * usuarios) que el motor entrega y que RestoreEngine vuelve a cargar.
 */
public class BackupEngine implements AutoCloseable {

  private final Connection connection;
  private final OutputStream out;

  public BackupEngine(Connection connection, File file) throws IOException {
    this.connection = connection;
    this.out = new FileOutputStream(file);
  }

  public void export() throws IOException, SQLException {
    out.write(ConnectionBase.readBytesFrom(connection, null));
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
