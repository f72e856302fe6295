/*
 * Starts a main frame that opens the order window for a given store and box. launch2 parses the
 * command line. The constructor stores the ids and queues opening of the COMANDAS module on the
 * event thread, and createModule builds the order window from those ids.
 */
package app.sales;

import java.awt.EventQueue;

import lib.util.SystemUtil;

/**
 * Lanza la ventana de comandas para un almacén y una caja.
 */
public class SalesLauncher extends MainFrame2 {
  private Integer storeId;
  private Integer boxId;

  public static void launch2(String[] args, String id1, String id2) {
    // Store and box are required; without them the usage is printed and the process exits with
    // status 0.
    if (args.length < 2) {
      SystemUtil.printLine("Parámetros: almacén caja [servidor login password]");
      System.exit(0);
    }
    String server, login, password;
    int i = 0;
    Integer storeId = Integer.valueOf(args[i++]),
      boxId = Integer.valueOf(args[i++]);
    // Server, login and password are optional and positional; each missing one is null.
    server = args.length > i ? args[i++] : null;
    login = args.length > i ? args[i++] : null;
    password = args.length > i ? args[i++] : null;
    new SalesLauncher(storeId, boxId, server, login, password, id1, id2);
  }

  public SalesLauncher(Integer storeId, Integer boxId, String server,
      String login, String password, String id1, String id2) {
    super(server, login, password, id1, id2);
    this.storeId = storeId;
    this.boxId = boxId;
    EventQueue.invokeLater(() -> openModule("COMANDAS"));
  }

  @Override
  protected void buildMenus() {
  }

  @Override
  protected BaseWindow createModule(String id) {
    if ("COMANDAS".equals(id)) {
      return new OrderWindow(this, dataModule, storeId, boxId);
    }
    return super.createModule(id);
  }

}
