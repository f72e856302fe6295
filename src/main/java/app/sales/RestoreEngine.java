package app.sales;

import java.io.File;
import java.sql.Connection;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;

/** Restaura en una base de datos la copia de seguridad que guardó BackupEngine; la sustituye entera. */
public class RestoreEngine {

  /** restore: URL login password archivo.bd4 */
  public static void run(String[] args) {
    if (args.length < 4 || args[0].equals("-?") || args[0].equals("-help")) {
      System.out.println("\nRestaurar copia de seguridad\n\nPARAMETROS:  URL login password archivo.bd4\n");
      System.exit(0);
    }
    File file = new File(args[3]);
    try (Connection con = CsvSupport.connect(args)) {
      if (!file.isFile()) throw new java.io.FileNotFoundException(args[3]);
      ConnectionBase database = new ConnectionBase() {};
      database.setConnection(con);
      database.loadFile(file);
      System.out.println("Copia restaurada desde: " + args[3]);
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    }
  }
}
