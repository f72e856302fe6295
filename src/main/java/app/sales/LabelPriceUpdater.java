package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import lib.util.XArray;

/**
 * Actualiza los precios de las etiquetas. Antes de recorrer los artículos con etiquetas se
 * bloquean las tablas de artículos y etiquetas. Para cada artículo cuyo precio calculado difiere
 * del precio de su etiqueta se crea una etiqueta nueva en el almacén indicado y se actualiza el
 * precio de la etiqueta.
 * <br><br>
 * Cada vez que ha transcurrido más de un segundo, <code>nextRow</code> devuelve el código del
 * último artículo procesado para informar del progreso.
 */
public class LabelPriceUpdater extends TypedConnection {
    private SQLQuery labels;
    private PreparedStatement updateLabelStmt;
    private LabelSource priceCalc;
    private Table labelTable;
    private Integer warehouse;
    private final SQLRow row = newRowOf(progressType);

    private static final SQLRowType progressType = new SQLRowType();

    static {
        progressType.add("ARTICULO", Types.CHAR);
    }


    @Override
    public void run(XArray input) throws SQLException {
        assert input.size() == 1;
        warehouse = (Integer) input.get(0);
        // Both tables are locked before the query opens, so prices and labels cannot change while
        // the loop runs.
        lockTables();
        openLabelQuery();
    }


    private void lockTables() throws SQLException {
        Statement statement = createStatement2();
        try {
            statement.executeUpdate("LOCK TABLE ARTICULOS IN EXCLUSIVE MODE");
            statement.executeUpdate("LOCK TABLE ARTICETIQ IN EXCLUSIVE MODE");
        } finally {
            statement.close();
        }
    }


    private void openLabelQuery() {
        // Only articles with FETIQN greater than zero are visited.
        labels = newQuery("SELECT CODIGO,PVENTAIVA,FETIQN,ETIQPVP FROM ARTICULOS WHERE FETIQN>0");
        labels.run();
    }


    private BigDecimal computePrice() throws SQLException {
        if (priceCalc == null) {
            priceCalc = new LabelSource();
            priceCalc.copyFrom(this);
        }
        return priceCalc.computeFinalPrice(
            labels.getString("CODIGO"),
            labels.getBigDecimal("PVENTAIVA"));
    }


    private void updateLabelPrice(BigDecimal price) throws SQLException {
        if (updateLabelStmt == null) {
            updateLabelStmt = prepareStatement2("UPDATE ARTICULOS SET ETIQPVP=? WHERE CODIGO=?");
        }
        updateLabelStmt.setObject(1, price);
        updateLabelStmt.setObject(2, labels.get("CODIGO"));
        if (updateLabelStmt.executeUpdate() == 0) {
            throw new SQLException();
        }
    }


    private void insertLabel() throws SQLException {
        if (labelTable == null) {
            labelTable = new Table();
            labelTable.attach(this);
        }
        // Reopened for each insert; the last argument is passed as true on every call.
        labelTable.openTable("ARTICETIQ", "CODIGO", true);
        SQLRow labelRow = labelTable.getRow();
        labelRow.set("ALMACEN", warehouse);
        labelRow.set("ARTICULO", labels, "CODIGO");
        labelRow.set("NUMERO", labels, "FETIQN");
        labelTable.insert();
    }


    @Override
    public SQLRow nextRow() throws SQLException {
        long startMillis = System.currentTimeMillis();

        // Each call processes articles until more than one second has passed, then returns the
        // last code as progress; null means the query is exhausted.
        while (labels.hasNext()) {
            String code = labels.getString("CODIGO");
            BigDecimal currentPrice = labels.getBigDecimal("ETIQPVP");
            BigDecimal computedPrice = computePrice();
            // A new label row is inserted before the stored price is updated, and only when the
            // computed price differs from ETIQPVP.
            if (!valuesEqual(computedPrice, currentPrice)) {
                insertLabel();
                updateLabelPrice(computedPrice);
            }
            // The cursor advances before the time check, so the reported code has already been
            // fully processed.
            labels.next();
            // Devuelve el progreso cuando ha transcurrido más de un segundo
            if (System.currentTimeMillis() - startMillis > 1000) {
                row.set(1, code);
                return row;
            }
        }
        return null;
    }


    @Override
    public void close() throws SQLException {
        closeResource(labels);
        labels = null;
        closeResource(updateLabelStmt);
        updateLabelStmt = null;
        closeResource(labelTable);
        closeResource(priceCalc);
    }
}
