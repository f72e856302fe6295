/*
 * Task run with one argument, CHECK or START, that reports on pending TBAITPV records and resends
 * them. One TicketBaiSender is started on its own thread when the class loads, is shared by every
 * instance and is keyed by connection URL; recordError queues into it. CHECK fills a one-row
 * result with the pending count and the checker's error for this URL, and resends only when there
 * is no error; START only resends. Resending runs only when clearRejection returns true, under
 * exclusive locks on TICKETS and TBAITPV, oldest record first, through a lazily created
 * TbaiTicketSender.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Iterator;

import lib.util.XArray;

public class TbaiCheckTask extends data.jdbc.TypedConnection {

  private static final TicketBaiSender checker; // is singleton

  static {
    checker = createChecker();
  }

  public static void recordError(String url, Integer id) {
    checker.enqueue(url, id);
  }

  private static TicketBaiSender createChecker() {
    TicketBaiSender t = new TicketBaiSender();
    lib.util.ThreadSupport.startThread(t);
    return t;
  }

  // Status

  private boolean dirty;
  /**
   * rowType is filled during class loading, before any instance creates this row.
   */
  private final SQLRow row = newRowOf(TbaiCheckTask.rowType);

  // Cursors

  private PreparedStatement pendingStatement;
  private TbaiTicketSender sender;

  @Override
  public void run(XArray args) throws SQLException {
    assert args.size() == 1;
    String option = (String) args.get(0);
    switch (option) {
      case "CHECK":
        check();
        break;
      case "START":
        runAll();
        break;
      default:
        throw new AssertionError("Parámetro erróneo: " + option);
    }
  }

  public void check() throws SQLException {
    String url = getConnection().getMetaData().getURL();
    String error = checker.getError(url);
    // Set on every check, whatever the checker reports.
    row.set("PENDIENTE", countPending());
    row.set("ERROR", error == null ? null : error);
    if (error == null)
      checkDatabase(url);
    // Marks the row ready, so that the next nextRow call returns it.
    dirty = true;
  }

  private int countPending() throws SQLException {
    int i = 0;
    ResultSet rs = pendingQuery();
    // Counts from the newest code down and stops at the first record where both TBAI and XMLRES
    // are set. For example, with codes 10, 9 and 8 where only 8 is complete, the count is 2.
    while (rs.next() && (rs.getString("TBAI") == null || rs.getObject("XMLRES") == null))
      ++i;
    return i;
  }

  private void runAll() throws SQLException {
    String url = getConnection().getMetaData().getURL();
    checkDatabase(url);
  }

  // Called by check and runAll
  private void checkDatabase(String url) throws SQLException {
    try {
      if (checker.clearRejection(url)) {
        lockTable("TICKETS");
        lockTable("TBAITPV");
        resendPending();
      }
    } finally {
      // In a finally block, so it runs even when locking or resending throws.
      disableAutoCommit();
    }
  }

  private void resendPending() throws SQLException {
    // Collect the pending records newest first, up to the first completed one,
    // and send them oldest first
    ResultSet rs = pendingQuery();
    Integer id;
    ArrayDeque toSend = new ArrayDeque();
    while (rs.next() && (rs.getString("TBAI") == null || rs.getObject("XMLRES") == null)) {
      id = (Integer) rs.getObject("CODIGO");
      // Adding each code at the front reverses the newest-first order: codes 10 and 9 are sent as
      // 9, then 10.
      toSend.addFirst(id);
    }
    for (Iterator it = toSend.iterator(); it.hasNext();)
      sendOne((Integer) it.next());
  }

  private void sendOne(Integer id) throws SQLException {
    if (sender == null) {
      sender = new TbaiTicketSender();
      sender.setOwner(this);
    }
    sender.selectRecord(id);
  }

  private void lockTable(String table) throws SQLException {
    try (Statement stmt = createStatement2()) {
      stmt.executeUpdate("LOCK TABLE " + table + " IN EXCLUSIVE MODE");
    }
  }

  private ResultSet pendingQuery() throws SQLException {
    if (pendingStatement == null) {
      // Prepared once and reused by both countPending and resendPending.
      pendingStatement = prepareStatement2("SELECT CODIGO,TBAI,XMLRES" + " FROM TBAITPV" + " ORDER BY CODIGO DESC");
    }
    return pendingStatement.executeQuery();
  }

  @Override
  public SQLRow nextRow() {
    // Returns the row once after each check and null afterwards, until the next check.
    boolean transfer = dirty;
    dirty = false;
    return transfer ? row : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(pendingStatement);
    pendingStatement = null;
    closeResource(sender);
  }

  // Types

  private static final SQLRowType rowType = new SQLRowType();
  static {
    rowType.add("PENDIENTE", Types.INTEGER);
    rowType.add("ERROR", Types.CHAR);
  }
}
