package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.util.ArrayDeque;

import lib.util.XArray;

/**
 * Base of the procedures that check stored totals against the lines they come from. Called as
 * (mode, process): mode 'UPDATE' also repairs what is wrong; process names one subprocess, or null
 * for all. Each discrepancy found comes back as a row of text.
 */
public abstract class ReconcileJob extends TypedConnection {

  private boolean repair;
  private final ArrayDeque<SQLRow> lines = new ArrayDeque<>();

  protected ReconcileJob() {
    defineColumns("TEXTO CHAR");
  }

  @Override
  public void run(XArray args) throws SQLException {
    repair = "UPDATE".equals(args.get(0));
    lines.clear();
    execute(args.size() > 1 ? (String) args.get(1) : null);
  }

  public abstract void execute(String process) throws SQLException;

  protected boolean isRepairEnabled() {
    return repair;
  }

  protected void report(String text) {
    SQLRow row = newRow();
    row.set("TEXTO", text);
    lines.add(row);
  }

  /** Commits the previous stage, which also releases the tables it locked. */
  protected void beginStage() throws SQLException {
    if (!getConnection().getAutoCommit())
      getConnection().commit();
  }

  protected void showStage(String text) {
    showProgress(text);
  }

  @Override
  public SQLRow nextRow() {
    return lines.poll();
  }
}
