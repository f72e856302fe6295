/*
 * Answers whether one article code exists, as a single row with the Boolean column EXISTE. run
 * prepares the lookup once, binds the code and marks the row ready; nextRow then hands that row
 * out once; close drops the cached statement.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class ArticleExistenceChecker extends TypedConnection {
  
  @Override
  public void run(XArray params) throws SQLException {
    assert (params.size() == 1);
    String art = (String)params.get(0);
    // Prepared on the first run and reused on later runs; only whether any match comes back
    // matters, so one row per fetch is enough.
    if (this.existsStatement == null) {
      this.existsStatement = prepareStatement2("SELECT ARTICULO FROM WARTICULOS ORDER BY ARTICULO INDEX ARTICULO=?");
      this.existsStatement.setFetchSize(1);
    }
    this.existsStatement.setObject(1, art);
    this.row.set("EXISTE", Boolean.valueOf(this.existsStatement.executeQuery().next()));
    this.ready = true;
  }

  @Override
  public SQLRow nextRow() {
    boolean b = this.ready;
    this.ready = false;
    return b ? this.row : null;
  }

  @Override
  public void close() throws SQLException {
    closeResource(this.existsStatement);
    this.existsStatement = null;
  }
  
  private PreparedStatement existsStatement;
  private boolean ready;
  private SQLRow row = newRowOf(ROW_TYPE);
  private static final SQLRowType ROW_TYPE = new SQLRowType();
  
  static {
    ROW_TYPE.add("EXISTE", Types.BIT);
  }
}
