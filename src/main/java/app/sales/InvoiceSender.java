/*
 * Finds sales invoices that still need a TBAI submission and hands each one to a TbaiInvoiceDao.
 * An invoice is pending when it has no TBAI number yet, or when it has an IVANUL row but no
 * TBAINUL row. run resets all state and opens the source of invoices: either a caller-supplied
 * list of keys, each checked with its own query, or one query over all pending invoices,
 * optionally limited to one series. It then records one TBAIENV insert whose update count is
 * passed with every invoice. nextRow then calls nextInvoice and sendInvoice in turn, sharing the
 * query, currentRow and the two flags, until the invoices run out or a second has passed.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class InvoiceSender extends data.jdbc.TypedConnection
{

    private Iterator pending;
    private SQLQuery query;
    private PreparedStatement envStatement;
    private TbaiInvoiceDao submitter;
    private Integer updatedCount;
    private boolean missingTbai; // número de TBAI pendiente de obtener
    private boolean annulled;  // factura a anular o invalidar

    /**
     * Reused for every invoice, and nextRow returns this same object, so its values change on the
     * caller's next call.
     */
    private final SQLRow currentRow = newRowOf(ROW_TYPE);

    /**
     * The row type holds the three key columns of an invoice: year, series and number.
     */
    private static final SQLRowType ROW_TYPE;
    static {
        ROW_TYPE = new SQLRowType();
        ROW_TYPE.add("ANYO",   Types.INTEGER);
        ROW_TYPE.add("SERIE",  Types.CHAR);
        ROW_TYPE.add("NUMERO", Types.INTEGER);
    }

    @Override
    public void run(XArray parameters) throws SQLException
    {
        // Decodificación de parámetros
        int i = 0;
        // The first parameter is a series filter or null, and it is used only when the second
        // parameter, the list of invoice keys, is null.
        final String serie     = (String)  parameters.get(i++);
        final XArray invoices  = (XArray) parameters.get(i++);
        assert i == parameters.size();
        // Comprobación de documentos
        close();
        // close runs just before this, so state from a previous run is released and the assertion
        // in openQuery that nothing is open holds.
        openQuery(serie, invoices);
        // Runs before any invoice is read; its update count is passed with every invoice of this
        // run.
        recordSend();
    }

    private void openQuery(final String series, final XArray invoices)
            throws SQLException
    {
        assert this.pending == null && this.query == null;
        // With a key list, no query runs here; runQueryFor queries each key as nextInvoice walks
        // the iterator.
        if (invoices != null) {
            this.pending = invoices.iterator();
        } else {
            final StringBuilder b = new StringBuilder();
            b.append("SELECT EXCLUSIVE ANYO,SERIE,NUMERO,T.TBAI,N.ANYO,X.ANYO ");
            b.append("FROM VENFACTURAS,TBAIFAC T,IVANUL N,TBAINUL X ");
            // The *= conditions keep every invoice, with nulls where TBAIFAC, IVANUL or TBAINUL
            // have no matching row; the NULL tests below rely on this.
            b.append("WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE ");
            b.append("AND NUMERO*=T.NUMERO ");
            b.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
            b.append("AND NUMERO*=N.NUMERO ");
            b.append("AND ANYO*=X.ANYO AND SERIE*=X.SERIE ");
            b.append("AND NUMERO*=X.NUMERO ");
            // nextInvoice later derives missingTbai and annulled from these same three columns.
            b.append("AND (T.TBAI=NULL OR N.ANYO<>NULL AND X.ANYO=NULL) ");
            if (series != null) {
                b.append("AND SERIE=? ");
            }
            b.append("ORDER BY ENVIAR,ANYO,SERIE,NUMERO ");
            b.append("INDEX ENVIAR=TRUE");
            this.query = this.newQuery(b.toString());
            // The series is the only placeholder, so it is bound at index 1.
            if (series != null) {
                this.query.set(1, series);
            }
            this.query.setFetchSize(1);
            this.query.run();
        }
    }

    private void recordSend() throws SQLException
    {
        // Prepared once and kept until close.
        if (this.envStatement == null) {
            this.envStatement = this.prepareInsert(
                    "TBAIENV", "FECHA", "HORA", "INDEX", "CODIGO");
        }
        this.envStatement.setObject(1, new XDate());
        this.envStatement.setObject(2, new XTime());
        this.updatedCount = this.envStatement.executeUpdate();
    }

    /**
     * Expects ids as year, series and number, and binds them to the three INDEX placeholders of a
     * query that is built on first use and reused for every later key. It returns whether that
     * invoice is still pending.
     */
    private boolean runQueryFor(final XArray ids)
    {
        // Decodificación de parámetros
        int i = 0;
        final Integer anyo   = (Integer) ids.get(i++);
        final String serie   = (String)  ids.get(i++);
        final Integer numero = (Integer) ids.get(i++);
        assert i == ids.size();
        // Búsqueda del documento pendiente
        if (this.query == null) {
            this.query = this.newQuery(
                    "SELECT EXCLUSIVE ANYO,SERIE,NUMERO,T.TBAI,N.ANYO,X.ANYO "
                    + "FROM VENFACTURAS,TBAIFAC T,IVANUL N,TBAINUL X "
                    + "WHERE ANYO*=T.ANYO AND SERIE*=T.SERIE "
                    + "AND NUMERO*=T.NUMERO "
                    + "AND ANYO*=N.ANYO AND SERIE*=N.SERIE "
                    + "AND NUMERO*=N.NUMERO "
                    + "AND ANYO*=X.ANYO AND SERIE*=X.SERIE "
                    + "AND NUMERO*=X.NUMERO "
                    + "AND (T.TBAI=NULL OR N.ANYO<>NULL AND X.ANYO=NULL) "
                    + "ORDER BY ENVIAR,ANYO,SERIE,NUMERO "
                    + "INDEX ENVIAR=TRUE,ANYO=?,SERIE=?,NUMERO=?");
        }
        // The previous result must be fully read before rebinding; nextInvoice advances past each
        // row it reads.
        assert !this.query.hasNext();
        i = 1;
        this.query.set(i++, anyo);
        this.query.set(i++, serie);
        this.query.set(i++, numero);
        this.query.run();
        return this.query.hasNext();
    }

    private boolean nextInvoice()
    {
        // Skips keys whose invoices are no longer pending and stops at the first key that returns
        // a row.
        while (this.pending != null && this.pending.hasNext()) {
            final XArray ids = (XArray) this.pending.next();
            if (runQueryFor(ids)) {
                break;
            }
        }
        // Reached in both modes: with a key list the query holds the matched key's row, and with
        // the full scan it holds the next row of the open result.
        if (this.query != null && this.query.hasNext()) {
            this.currentRow.set("ANYO",   this.query);
            this.currentRow.set("SERIE",  this.query);
            this.currentRow.set("NUMERO", this.query);
            // For example, a null T.TBAI with N.ANYO set and X.ANYO null makes both missingTbai
            // and annulled true.
            this.missingTbai = (this.query.get("T.TBAI") == null);
            this.annulled =
                    (this.query.get("N.ANYO") != null
                    && this.query.get("X.ANYO") == null);
            this.query.next();
            return true;
        }
        return false;
    }

    private void sendInvoice() throws SQLException
    {
        // The DAO is created on first use and attached to this connection; close releases it, so a
        // later run creates a new one.
        if (this.submitter == null) {
            this.submitter = new TbaiInvoiceDao();
            this.submitter.attach(this);
        }
        final Integer    anyo   = this.currentRow.getInteger("ANYO");
        final String     serie  = this.currentRow.getString("SERIE");
        final Integer    numero = this.currentRow.getInteger("NUMERO");
        this.submitter.process(this.updatedCount,
                this.missingTbai, this.annulled, anyo, serie, numero);

    }

    /**
     * Procesa documentos pendientes hasta que se agotan o ha pasado más de
     * un segundo; en este último caso devuelve la fila del último documento
     * procesado, y si no quedan documentos devuelve null.
     */
    @Override
    public SQLRow nextRow() throws SQLException
    {
        // For example, if each send takes 400 ms, the check after the third send sees 1200 > 1000
        // and returns that invoice's row; the caller calls again to continue. The method returns
        // null only once nextInvoice finds nothing more.
        final long t0 = System.currentTimeMillis();
        while (nextInvoice()) {
            sendInvoice();
            final long t = System.currentTimeMillis();
            if (t - t0 > 1000) {
                return this.currentRow;
            }
        }
        return null;
    }

    @Override
    public void close() throws SQLException
    {
        // Each resource is set to null after release, so recordSend, runQueryFor and sendInvoice
        // rebuild it on demand and the assertion in openQuery holds.
        this.pending = null;
        this.closeResource(this.envStatement);
        this.envStatement = null;
        this.closeResource(this.query);
        this.query = null;
        this.closeResource(this.submitter);
        this.submitter = null;
    }

}
