/*
 * Stand-alone point-of-sale launcher. startFromArgs reads a warehouse id and a cash register id,
 * plus an optional server, user and password. The constructor then queues the opening of the "TPV"
 * process on the event thread. createProcess builds that process as a PosWindow with the stored
 * ids, and the menu bar is left empty.
 */
package app.sales;

import java.awt.EventQueue;

import lib.util.SystemUtil;

public class TpvLauncher extends MainFrame2
{
  private Integer warehouseId;
  private Integer cashRegisterId;


  public static void startFromArgs(String[] args, String host, String database)
  {
    // With fewer than two arguments, the usage line is printed and the JVM exits with status 0.
    if (args.length < 2)
      {
        SystemUtil.printLine("Parámetros: almacén caja [servidor login password]");
        System.exit(0);
      }
    int idx = 0;
    // A non-numeric id throws NumberFormatException. For example, the arguments "3 1 srv" give
    // server "srv", with user and password null.
    Integer whId = Integer.valueOf(args[idx++]);
    Integer registerId = Integer.valueOf(args[idx++]);
    String server = (args.length > idx) ? args[idx++] : null;
    String user = (args.length > idx) ? args[idx++] : null;
    String password = (args.length > idx) ? args[idx++] : null;
    new TpvLauncher(whId, registerId, server, user, password, host, database);
  }


  public TpvLauncher(Integer warehouseId, Integer cashRegisterId, String server, String user, String password, String host, String database)
  {
    super(server, user, password, host, database);
    this.warehouseId = warehouseId;
    this.cashRegisterId = cashRegisterId;
    // invokeLater runs after the constructor has stored both ids, which createProcess then reads.
    EventQueue.invokeLater(() -> openProcess("TPV"));
  }


  @Override
  protected void buildMenus()
  { }


  @Override
  protected BaseDialog3 createProcess(String intName)
  {
    if ("TPV".equals(intName))
      return new PosWindow(this, dataModule, warehouseId, cashRegisterId);
    else
      return super.createProcess(intName);
  }
}
