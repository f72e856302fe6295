/*
 * Entry point that picks a tool by its first argument and hands that tool the remaining arguments.
 * Help lists the commands and exits. Each known command calls one static run or export method, and
 * an unknown command prints an error message.
 */
package app.sales;

import java.io.IOException;
import java.sql.SQLException;

import lib.util.SystemUtil;

public class Main {
  
  /// Dispatches the program.
  public static void main(String[] args) throws IOException, SQLException {
    SystemUtil.initCaller();
    String mode = "";
    // With no arguments, mode matches no command and the error message is printed, so
    // withoutCommand is never called on an empty array.
    if (args.length > 0) mode = args[0];
    // Auxiliary program executions.
    if (mode.equals("-?") || mode.equals("-help")) {
      System.out.println("PARAMETROS:");
      System.out.println(" -? -help : Mostrar esta ayuda\n");
      System.out.println(" xls      : Consultar hacia archivo xls");
      System.out.println(" csvq     : Consultar hacia archivo csv");
      System.out.println(" csvu     : Actualizar tabla desde csv");
      System.out.println(" csvd     : Borrar en tabla desde csv");
      System.out.println(" fdebug   : Depurar gestión de documentos");
      System.out.println(" backup   : Guardar copia de seguridad");
      System.out.println(" restore  : Restaurar copia de seguridad");
      System.out.println(" new      : Crear base de datos");
      System.exit(0);
    }
    // Every branch drops the command word first, so each tool reads its own parameters from index
    // 0.
    if (mode.equals("xls")) XlsExporter.exportXls(withoutCommand(args));
    else if (mode.equals("csvq")) CsvExporter.exportCsv(withoutCommand(args));
    else if (mode.equals("csvu")) CsvSupport.updateFromCsv(withoutCommand(args));
    else if (mode.equals("csvd")) CsvDeleter.deleteFromCsv(withoutCommand(args));
    else if (mode.equals("fdebug")) DocumentDebugTool.run(withoutCommand(args));
    else if (mode.equals("backup")) BackupEngine.run(withoutCommand(args));
    else if (mode.equals("restore")) RestoreEngine.run(withoutCommand(args));
    else if (mode.equals("new")) DatabaseCreator.run(withoutCommand(args));
    else {
      System.out.println("BD4 monousuario.");
      System.out.println("El parámetro es erróneo.");
    }
  }

  /// Removes command in first place, reduces array length.
  private static String[] withoutCommand(String[] args) {
    // For example, {"csvd", "url", "user", "pw", "T.csv"} becomes {"url", "user", "pw", "T.csv"}.
    String[] res = new String[args.length - 1];
    for (int i = 0; i < res.length; i++) res[i] = args[i + 1];
    return res;
  }

}
