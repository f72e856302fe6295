/*
 * Runs when the article code changes and fills a map of fields from the CBARTICULO procedure.
 * run() compares the current CODIGO value with the last code loaded: a null or unchanged code is
 * only recorded. Otherwise it calls the procedure with the code alone, or with the code, the extra
 * argument and six holder values when an extra argument was given. Each mapped field is set from
 * the result column named by its key, and a missing row raises an SQLException that is rethrown
 * unchecked. The session hooks keep lastCode in step with loaded records, so loading a record does
 * not trigger a reload.
 */
package app.sales;

import java.lang.ref.WeakReference;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/**
 * Carga los datos del artículo cuando cambia el código.
 */
public class ArticleLoader implements ThrowingRunnable {

    /**
     * Session held weakly; run() gets its connection through it.
     */
    private WeakReference owner;
    /**
     * Último código de artículo cargado.
     */
    private MutableValueHolder lastCode
            = new MutableValueHolder();

    /**
     * Parámetros, por campo (de artículos).
     */
    private FieldMap params;

    /**
     * When non-null, switches the call to its eight-parameter form.
     */
    private String extraArg;

    /**
     * Values read at call time and bound, in this order, as procedure parameters three to eight.
     */
    private ObjectHolder arg1, arg2,
            arg3, arg4, arg5, arg6;
    /**
     * Procedimiento que carga el artículo.
     */
    static private String procedureName = "CBARTICULO";

    /**
     * Constructor without the stock holders; those three parameters are passed as null.
     */
    public ArticleLoader(AppSession s, FieldMap pm,
             String we,
             ObjectHolder vv,
             ObjectHolder boxes,
             ObjectHolder box) {
        this(s, pm, we, vv, boxes, box, null, null, null);
    }

    /**
     * Construye un cargador sobre un campo.
     * @param s sesión.
     * @param pm campos de carga.
     */
    public ArticleLoader(AppSession s, FieldMap pm,
             String we,
             ObjectHolder vv,
             ObjectHolder boxes,
             ObjectHolder box,
             ObjectHolder stockw,
             ObjectHolder stockb,
             ObjectHolder piend) {

        this.owner = new WeakReference(s);
        // Registers lastCode with the session as a hidden value that starts at null.
        s.addHidden(this.lastCode, (Object) null);
        this.params = pm;
        this.extraArg = we;
        this.arg1 = vv;
        this.arg2 = boxes;
        this.arg3 = box;
        this.arg4 = stockw;
        this.arg5 = stockb;
        this.arg6 = piend;

        // After a record is loaded, stores its code so run() sees it as already loaded and skips
        // the procedure call.
        s.onLoad(
                () -> {
                    lastCode.setObject(
                            this.params.get("CODIGO"));
                });
    }

    /**
     * The chained constructors leave arg3 to arg6 null.
     */
    public ArticleLoader(AppSession s, FieldMap pm,
             String we,
             ObjectHolder vv,
             ObjectHolder boxes) {
        this(s, pm, we, vv, boxes, null );
    }

    /**
     * With no extra argument, run() uses the one-parameter call.
     */
    public ArticleLoader(AppSession s, FieldMap pm) {
        this(s, pm, null, null, null);
    }

    @Override
    public void run() {
        try {
            Object ně;
            // A null or unchanged code runs no query and is only recorded; typing the same code
            // again does not rerun the procedure.
            if ((ně = params.get("CODIGO")) == null
                    || ObjectEquality.isEqual(ně, lastCode.getObject())) {
                lastCode.setObject(ně);
            } else {
                StringBuilder sql = new StringBuilder();
                // One placeholder for the code, plus seven more when extraArg is set, matching the
                // eight values bound below.
                sql.append("CALL " + procedureName + " (?");
                if (extraArg != null) {
                    sql.append(",?,?,?,?,?,?,?");
                }
                sql.append(')');

                try (final PreparedStatement st
                        = ((AppSession) owner.get()).getConnection()
                        .prepareStatement(sql.toString())) {
                    int col = 1;
                    st.setObject(col++, ně);

                    if (extraArg != null) {
                        st.setObject(col++, extraArg);

                        st.setObject(col++, arg1.getObject());
                        st.setObject(col++, arg2.getObject());
                        // Optional holders that are absent are bound as SQL null.
                        st.setObject(col++, arg3 == null
                                ? null : arg3.getObject());

                        st.setObject(col++, arg4 == null
                                ? null : arg4.getObject());
                        st.setObject(col++, arg5 == null
                                ? null : arg5.getObject());

                        st.setObject(col++, arg6 == null
                                ? null : arg6.getObject());
                    }

                    final ResultSet dt = st.executeQuery();
                    boolean wasPresent;
                    // Only the first row is read; for each position, the field takes the result
                    // column named by its key.
                    if ((wasPresent = dt.next())) {
                        for (col = 1; col <= params.size();
                                ++col) {
                            params.setValue(col, dt.getObject(
                                    params.getKey(col)));
                        }
                    }

                    // If no row matches, the load ends with an error and lastCode keeps its
                    // previous value, so the same code is tried again on the next run.
                    if (!wasPresent) {
                        throw new SQLException(
                                "No se ha encontrado: Artículo");
                    }

                    // Records the code now held in the CODIGO field, as returned by the procedure.
                    lastCode.setObject(params.get("CODIGO"));
                }
            }
        } catch (SQLException ex) {
            // The SQLException is rethrown unchanged even though run() does not declare it.
            throw sneakyThrow(ex);
        }
    }

    /* Relanza la excepción sin declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; this method
        // never returns normally.
        throw (T) thrown;
    }
}
