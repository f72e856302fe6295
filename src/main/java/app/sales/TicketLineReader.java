/*
 * Answers one request with the article's name as a single-row result. As a side effect, it fills
 * the temporary table #CLIVENART with up to 100 of the customer's latest lines for that article.
 * execute reads the name into row and runs one query over VENALBLIN and one over TRABAMAT, each
 * filtered by article and customer and ordered by FECHA descending. It then empties or creates the
 * table and merges both streams into it, newest first. Statements and queries are created lazily,
 * reused across calls and released by close.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;

public class TicketLineReader extends TypedConnection {
    private SQLQuery salesLines;
    private SQLQuery workLines;
    private PreparedStatement descriptionStatement;
    private PreparedStatement insertStatement;
    private PreparedStatement clearStatement;
    /**
     * Set by execute and cleared by the first nextRow, so each execute yields exactly one row.
     */
    private boolean pending;
    private final SQLRow row;
    /**
     * Shared row layout holding only DESCRIP, built in the static initializer.
     */
    private static final SQLRowType rowType;

    public TicketLineReader() {
        this.row = this.newRowOf(rowType);
    }

    @Override
    public void execute(XArray args) throws SQLException {
        // Expects exactly two arguments: the customer as Integer, then the article as String.
        assert args.size() == 2;

        Integer customer = (Integer)args.get(0);
        String article = (String)args.get(1);
        // Loading the description first makes an unknown article throw before the queries run and
        // before the temp table is touched.
        this.loadDescription(article);
        this.loadSales(customer, article);
        this.loadWork(customer, article);
        this.resetTempTable();

        int count = 0;

        SQLQuery query;
        // Merges both result sets by date, newest first, up to 100 lines
        while((query = this.nextLine()) != null && count < 100) {
            this.insertLine(query);
            ++count;
        }

        this.pending = true;
    }

    private void loadDescription(String article) throws SQLException {
        if (this.descriptionStatement == null) {
            this.descriptionStatement = this.prepareStatement2("SELECT NOMBRE FROM ARTICULOS WHERE CODIGO=?");
        }

        this.descriptionStatement.setObject(1, article);
        try (ResultSet result = this.descriptionStatement.executeQuery()) {
            if (result.next()) {
                this.row.set("DESCRIP", result, "NOMBRE");
            } else {
                throw new SQLException("No se ha encontrado el artículo.");
            }
        }
    }

    private void loadSales(Integer customer, String article) {
        if (this.salesLines == null) {
            // Parameter 1 binds ARTICULO and parameter 2 binds CLIENTE, matching the set calls
            // below.
            this.salesLines = this.newQuery("SELECT ANYO,SERIE,NUMERO,FECHA,ARTSERIE,UNIDADES,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,OBSERV FROM VENALBLIN ORDER BY ARTICULO DESC,CLIENTE DESC,FECHA DESC INDEX ARTICULO=?,CLIENTE=?");
        }

        this.salesLines.set(1, article);
        this.salesLines.set(2, customer);
        this.salesLines.run();
    }

    private void loadWork(Integer customer, String article) {
        if (this.workLines == null) {
            this.workLines = this.newQuery("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,ARTSERIE,UNIDADES,PRECIO,DESCUENTO,OBSERV FROM TRABAMAT ORDER BY ARTICULO DESC,CLIENTE DESC,FECHA DESC INDEX ARTICULO=?,CLIENTE=?");
        }

        this.workLines.set(1, article);
        this.workLines.set(2, customer);
        this.workLines.run();
    }

    private void resetTempTable() throws SQLException {
        // The table outlives a single call, so it is emptied when present and created otherwise.
        if (this.hasTable("#CLIVENART")) {
            if (this.clearStatement == null) {
                this.clearStatement = this.prepareStatement2("DELETE FROM #CLIVENART");
            }

            this.clearStatement.executeUpdate();
        } else {
            Statement statement = this.createStatement2();
            Throwable error = null;

            try {
                statement.executeUpdate("CREATE TABLE #CLIVENART (CODIGO    INTEGER NOT NULL,FECHA     DATE NOT NULL,DOCUMENTO CHAR(22) NOT NULL,ARTSERIE  CHAR(15),UNIDADES  DECIMAL(3) NOT NULL,PRECIO    DECIMAL NOT NULL,DESCUENTO DECIMAL(2) NOT NULL,DTO1      DECIMAL(2) NOT NULL,DTO2      DECIMAL(2) NOT NULL,DTO3      DECIMAL(2) NOT NULL,OBSERV    LONG CHAR,PRIMARY KEY (CODIGO),UNIQUE (FECHA,CODIGO))");
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (statement != null) {
                    if (error != null) {
                        try {
                            statement.close();
                        } catch (Throwable suppressed) {
                            error.addSuppressed(suppressed);
                        }
                    } else {
                        statement.close();
                    }
                }

            }
        }

    }

    private void insertLine(SQLQuery query) throws SQLException {
        if (this.insertStatement == null) {
            this.insertStatement = this.prepareInsert("#CLIVENART", "FECHA", "ARTSERIE", "UNIDADES", "PRECIO", "OBSERV", "DOCUMENTO", "DESCUENTO", "DTO1", "DTO2", "DTO3", "INDEX", "CODIGO");
        }

        // Parameters are bound by position and must follow the first ten names passed to
        // prepareInsert: FECHA, ARTSERIE, UNIDADES, PRECIO, OBSERV, DOCUMENTO, DESCUENTO, DTO1,
        // DTO2, DTO3.
        int index = 1;
        this.insertStatement.setObject(index++, query.get("FECHA"));
        this.insertStatement.setObject(index++, query.get("ARTSERIE"));
        this.insertStatement.setObject(index++, query.get("UNIDADES"));
        this.insertStatement.setObject(index++, query.get("PRECIO"));
        this.insertStatement.setObject(index++, query.get("OBSERV"));
        if (query == this.salesLines) {
            // DOCUMENTO becomes, for example, "Albarán 5.A.12" for ANYO 5, SERIE A and NUMERO 12.
            this.insertStatement.setObject(index++, "Albarán " + query.get("ANYO") + "." + query.get("SERIE") + "." + query.get("NUMERO"));
            this.insertStatement.setObject(index++, query.get("DESCUENTO"));
            this.insertStatement.setObject(index++, query.get("DTO1"));
            this.insertStatement.setObject(index++, query.get("DTO2"));
            this.insertStatement.setObject(index++, query.get("DTO3"));
        } else {
            assert query == this.workLines;

            this.insertStatement.setObject(index++, "Trabajo " + query.get("ANYO") + "." + query.get("DEPARTAMENTO") + "." + query.get("NUMERO"));
            this.insertStatement.setObject(index++, query.get("DESCUENTO"));
            // Work lines carry a single discount, which fills both DESCUENTO and DTO1, while DTO2
            // and DTO3 get Numbers.ZERO.
            this.insertStatement.setObject(index++, query.get("DESCUENTO"));
            this.insertStatement.setObject(index++, Numbers.ZERO);
            this.insertStatement.setObject(index++, Numbers.ZERO);
        }

        this.insertStatement.executeUpdate();
        // Advances only the query whose row was just inserted, so the next nextLine compares its
        // new current row against the other query's.
        query.next();
    }

    /**
     * Returns the query whose current row has the later FECHA. On equal dates the work line goes
     * first, and null means both are exhausted.
     */
    private SQLQuery nextLine() {
        if (this.salesLines.hasNext() && this.workLines.hasNext()) {
            return this.salesLines.getDate("FECHA").compareTo(this.workLines.getDate("FECHA")) > 0 ? this.salesLines : this.workLines;
        } else if (this.salesLines.hasNext()) {
            return this.salesLines;
        } else {
            return this.workLines.hasNext() ? this.workLines : null;
        }
    }

    @Override
    public SQLRow nextRow() {
        boolean ready = this.pending;
        this.pending = false;
        return ready ? this.row : null;
    }

    @Override
    public void close() throws SQLException {
        // Each resource is nulled after closing so the next execute prepares it again.
        this.closeResource((AutoCloseable) this.salesLines);
        this.salesLines = null;
        this.closeResource((AutoCloseable) this.workLines);
        this.workLines = null;
        this.closeResource(this.descriptionStatement);
        this.descriptionStatement = null;
        this.closeResource(this.insertStatement);
        this.insertStatement = null;
        this.closeResource(this.clearStatement);
        this.clearStatement = null;
    }

    static {
        rowType = new SQLRowType();
        rowType.add("DESCRIP", Types.CHAR);
    }
}
