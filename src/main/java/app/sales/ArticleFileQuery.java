/*
 * Looks up the name of a file attached to an article or a category and returns it as a single row
 * with its name, its size, and either an open stream or an absolute path. run reads three inputs
 * and resolves the name with one of two queries. It then lets storeFile fill the shared row and
 * set the ready flag, and nextRow hands that row out once. The lookup runs inside a WEBUSER sudo
 * bracket that a finally block ends. close releases both statements and the file store.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

public class ArticleFileQuery
  extends TypedConnection {

    public ArticleFileQuery () {
        // The row is built once from the static row type, and each run overwrites its four
        // columns.
        row = newRowOf (rowType);
      }

    @Override
    public void run (XArray in)
      throws SQLException {
        // The input order is a code String, a customer Integer, and a Boolean that picks path over
        // stream, so exactly three elements are expected.
        int ix = 0;
        String codigo = (String)in.get (ix++);
        Integer customer = (Integer)in.get (ix++);
        boolean path = ((Boolean)in.get (ix++));
        assert (in.size() == ix);
        sudoBeginIfUser ("WEBUSER");
        try {
            String name = findFileName (codigo, customer);
            // With no file name found, ready is cleared, so nextRow yields null and the caller
            // sees an empty result rather than an exception.
            if (name == null)
                ready = false;
            else
                storeFile (customer, name, path);
          }
        finally { sudoEndIfUser ("WEBUSER"); }
      }

    private String findFileName (String codigo, Integer customer)
      throws SQLException {
        // The prefix selects the lookup: "c.12" searches category "12", "a.X" searches article
        // "X", and any other code is searched whole as an article.
        if (codigo.startsWith ("c."))
            return findCategoryFileName (codigo.substring (2), customer);
        if (codigo.startsWith ("a."))
            return findArticleFileName (codigo.substring (2), customer);
        return findArticleFileName (codigo, customer);
      }

    private String findArticleFileName (String articulo, Integer customer)
      throws SQLException {
        // Prepared on first use and reused by later runs; close nulls it so it is prepared again.
        if (articleFileStatement == null) {
            articleFileStatement = prepareStatement2 (
                "SELECT F.NAME " +
                  "FROM WARTICULOS,DOCARTICULOS D,FILES F " +
                  "WHERE ARTICULO=D.CODIGO AND ?=D.FILE AND D.FILE=F.CODE " +
                  "ORDER BY ARTICULO INDEX ARTICULO=?");
            articleFileStatement.setFetchSize (1);
          }
        articleFileStatement.setObject (1, customer);
        articleFileStatement.setObject (2, articulo);
        ResultSet rs = articleFileStatement.executeQuery();
        // Only the first matching row is read, and null means no file.
        return (rs.next()? rs.getString (1) : null);
      }

    private String findCategoryFileName (String codcat, Integer customer)
      throws SQLException {
        if (categoryFileStatement == null) {
            categoryFileStatement = prepareStatement2 (
                "SELECT F.NAME " +
                  "FROM DOCWCATEGORIAS,FILES F " +
                  "WHERE CODIGO=? AND FILE=? AND FILE=F.CODE");
          }
        categoryFileStatement.setObject (1, codcat);
        categoryFileStatement.setObject (2, customer);
        ResultSet rs = categoryFileStatement.executeQuery();
        return (rs.next()? rs.getString (1) : null);
      }

    private void storeFile (Integer customer, String filename, boolean onlyPath)
      throws SQLException {
        // Created on first use and set up through copyFrom with this object.
        if (fileStore == null) {
            (fileStore = new FileStore()).copyFrom (this);
          }
        int filesize = fileStore.getSize (customer.intValue(), filename);
        row.set ("FILENAME", filename);
        row.set ("FILESIZE", Integer.valueOf (filesize));
        // FILEBLOB and FILEPATH are exclusive: onlyPath true stores the path and a null blob,
        // false stores the stream and a null path; FILESIZE is filled either way.
        row.set ("FILEBLOB", onlyPath? null : fileStore.openStream (
            customer.intValue(), filename));
        row.set ("FILEPATH", onlyPath? getFilePath (customer.intValue(), filename) : null);
        ready = true;
      }

    private String getFilePath (int customer, String filename)
      throws SQLException {
        return fileStore.getFile (customer, filename).getAbsolutePath();
      }

    // Devuelve null al finalizar:
    @Override
    public SQLRow nextRow() {
        // The row is served once per stored file; the flag is cleared before returning, so the
        // next call gives null.
        boolean rd = ready;
        ready = false;
        return rd? row : null;
      }

    @Override
    public void close()
      throws SQLException {
        closeResource (articleFileStatement);
        articleFileStatement = null;
        closeResource (categoryFileStatement);
        categoryFileStatement = null;
        closeResource (fileStore);
      }

    private PreparedStatement articleFileStatement;
    private PreparedStatement categoryFileStatement;
    private FileStore fileStore;
    private boolean ready;

    private final SQLRow row;


    private static final SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add ("FILENAME", Types.CHAR);
        rowType.add ("FILESIZE", Types.INTEGER);
        rowType.add ("FILEBLOB", Types.BLOB);
        rowType.add ("FILEPATH", Types.CHAR);
      }
  }
