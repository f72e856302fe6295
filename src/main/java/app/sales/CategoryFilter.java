/*
 * Reports, one BIT row per run, whether a starting category lies at or below a fixed category by
 * climbing PADRE links in WCATEGORIAS. The first run fixes the category for the instance, so the
 * answer for each starting value is cached. Once a code matches, later runs with that same code
 * yield false until a different code matches. close resets the category, the last match and the
 * cache so the instance can be reused.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import lib.util.XArray;

// Filtra según categoría:
public class CategoryFilter
  extends TypedConnection {

    public CategoryFilter() {
        row = newRowOf (rowType);
      }

    @Override
    public void run (XArray in)
      throws SQLException {
        // The inputs are the target category, an item code, and the starting category, which is
        // also the cache key.
        int ix = 0;
        String catstr = (String)in.get (ix++);
        String codigo = (String)in.get (ix++);
        String articulo = (String)in.get (ix++);
        assert (ix == in.size());

        // Set before the checks, so the early false path still yields a row.
        pending = true;
        if (category == null)
            category = catstr;
        else if (!category.equals (catstr))
            throw new SQLException ("Llamadas con categorías diferentes.");

        // e.g. after code "X" matched, every further call with "X" gives false whatever its
        // starting category.
        if (codigo.equals (lastMatchedId)) {
            row.set (1, Boolean.FALSE);
            return;
          }

            // El resultado de cada código se guarda en caché.
        boolean matches;
        // The cache can be keyed by the starting value alone because the target category cannot
        // change within one instance.
        Boolean cached = (Boolean)cache.get (articulo);
        if (cached == null) {
            matches = isWithinCategory (catstr, articulo);
            cache.put (articulo, matches);
          }
        else
            matches = cached.booleanValue();

        if (matches)
            lastMatchedId = codigo;
        row.set (1, matches);
      }

    private boolean isWithinCategory (String codcat, String iter)
      throws SQLException {
        ResultSet rs;
        boolean within = false;
        if (parentStatement == null)
            parentStatement = prepareStatement2 (
                "SELECT PADRE FROM WCATEGORIAS WHERE CODIGO=?");
        // Climbs until it hits the target or a null parent; e.g. target "A" from "C", whose parent
        // is "B" and whose grandparent is "A", is true after two lookups. A category with no row
        // makes getString throw.
        for (; iter != null && !(within = codcat.equals (iter));) {
            parentStatement.setObject (1, iter);
            rs = parentStatement.executeQuery();
            rs.next();
            iter = rs.getString ("PADRE");
          }
        return within;
      }

    @Override
    public SQLRow nextRow() {
        // The row is served once per run.
        boolean pend = pending;
        pending = false;
        return pend ? row : null;
      }

    @Override
    public void close()
      throws SQLException {
        closeResource (parentStatement);
        parentStatement = null;
        category = null;
        lastMatchedId = null;
        cache.clear();
      }

    private String lastMatchedId;
    private String category;
    private HashMap cache = new HashMap();
    private PreparedStatement parentStatement;
    private boolean pending;
    private final SQLRow row;


    private final static SQLRowType rowType;
    static {
        rowType = new SQLRowType();
        rowType.add ("CATEGORIA", Types.BIT);
      }
  }
