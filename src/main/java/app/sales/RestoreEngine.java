/*
 * Restores a backup into the database at the given URL. loadFile reads the whole file through a
 * bare ConnectionBase. Then each line starting with BackupEngine.FILE is Base64-decoded and
 * written under the documents folder that FileStore derives from the connection's URL. Any failure
 * is printed and exits with status 1.
 */
package app.sales;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;

import data.jdbc.ConnectionBase;
import lib.util.SystemUtil;

/**
 * Restaura en una base de datos la copia de seguridad que guardó BackupEngine; la sustituye entera
 * y deja los archivos de sus documentos donde FileStore los lee.
 */
public class RestoreEngine {

  /** restore: URL login password archivo.bd4 */
  public static void run(String[] args) {
    // Fewer than four arguments, or a help flag first, prints the usage and exits with status 0.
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
      File folder = FileStore.folder(DbNameUtils.pathFromUrl(con.getMetaData().getURL()));
      for (String line : Files.readAllLines(file.toPath()))
        if (line.startsWith(BackupEngine.FILE)) {
          // The limit of 3 keeps spaces in the name: the rest 'docs DATA my file.pdf' gives
          // subfolder docs, content DATA and name 'my file.pdf'.
          String[] parts = line.substring(BackupEngine.FILE.length()).split(" ", 3);
          Path path = new File(new File(folder, parts[0]), parts[2]).toPath().toAbsolutePath().normalize();
          // Both paths are normalized, so a name with '..' that leaves the folder stops the
          // restore with an IOException.
          if (!path.startsWith(folder.toPath().toAbsolutePath().normalize()))
            throw new java.io.IOException("Ruta fuera de la carpeta de documentos: " + parts[0] + " " + parts[2]);
          Files.createDirectories(path.getParent());
          Files.write(path, Base64.getDecoder().decode(parts[1]));
        }
      System.out.println("Copia restaurada desde: " + args[3]);
    } catch (Throwable ex) {
      SystemUtil.printError(ex);
      System.exit(1);
    }
  }
}
