package app.sales;

import data.jdbc.ConnectionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import lib.util.XArray;

/**
 * The type check of the procedures, the Java side of TIPOS_COMPROBAR: whether the row of a type
 * table (such as ARTTIPOS, with a key column ARTICULO and a column TIPO) for a code has the
 * types of a filter. With the flag set the code must have one of the types at least; with it
 * clear, none of them. No types means no filter. It runs on the connection of the procedure it
 * is bound to.
 */
public class ArticleTypeFilter extends ConnectionBase {

    public ArticleTypeFilter() { }

    /** Uses the connection of the given procedure. */
    public void bind(ConnectionBase source) { copyFrom(source); }
    public void setConnection(ConnectionBase source) { copyFrom(source); }
    public void attach(ConnectionBase source) { copyFrom(source); }

    public boolean matches(String table, String keyColumn, Object code, boolean flag, XArray types) throws SQLException {
        if (types == null || types.isEmpty()) return true;
        Set<Object> has = new HashSet<>();
        try (PreparedStatement ps = getConnection().prepareStatement("SELECT TIPO FROM " + table + " WHERE " + keyColumn + "=?")) {
            ps.setObject(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) has.add(normal(rs.getObject(1)));
            }
        }
        boolean any = false;
        for (int i = 0; i < types.size(); i++) if (has.contains(normal(types.get(i)))) any = true;
        return flag == any;
    }

    public boolean check(String table, String keyColumn, Object code, boolean flag, XArray types) throws SQLException {
        return matches(table, keyColumn, code, flag, types);
    }

    private static Object normal(Object v) { return v instanceof String ? ((String) v).trim() : v instanceof Number ? ((Number) v).longValue() : v; }
}
