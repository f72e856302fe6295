package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Actualiza la tarifa de las líneas en función del cliente o calcula los totales de la
 * cabecera. El proceso funciona en dos modos:
 * <ol>
 * <li>Si se reciben tarifa, descuento y tarifa de cliente, se actualiza la cabecera y se
 *   recalculan los precios y descuentos de las líneas</li>
 * <li>De lo contrario devuelve un registro con la tarifa, descuento, tarifa de cliente, total
 *   unidades, total cajas, total peso y total volumen</li>
 * </ol>
 * En ambos modos la clase almacena el nombre de la tabla de cabecera, las columnas clave y
 * la implementación escogida para las líneas. Si alguno de ellos cambia respecto a la última
 * ejecución, se cierran las sentencias preparadas.
 * <br><br>
 * Los valores de entrada son:
 * <ol>
 * <li>Array con:
 *   <ul>
 *   <li>Nombre de tabla</li>
 *   <li>Columnas clave</li>
 *   <li>Array con los valores clave</li>
 *   <li>Nombre de la implementación de tabla para las lineas</li>
 *   <li>Opcionalmente: Valores nuevos de tarifa, descuento y tarifa de cliente, y un valor
 *     adicional opcional para la tabla de líneas</li>
 *   </ul>
 * </li>
 * </ol>
 */
public class LineTariffUpdater extends TypedConnection {
    private PreparedStatement clientTariffQuery;
    private PreparedStatement articleQuery;
    private PreparedStatement tariffUpdate;
    private PreparedStatement lineQuery;

    private String tableName;
    private String keyColumns;
    private String rowTypeName;
    private RecordForm lineTable;
    private boolean resultReady;
    /**
     * The row object is reused across runs, so a caller that keeps it sees it overwritten by the
     * next loadRows.
     */
    private final SQLRow tariffRow = newRowOf(totalsType);

    private static final SQLRowType totalsType = new SQLRowType();

    static {
        totalsType.add("UNIDADES", Types.DECIMAL);
        totalsType.add("CAJAS", Types.INTEGER);
        totalsType.add("PESO", Types.DECIMAL);
        totalsType.add("VOLUMEN", Types.DECIMAL);
        totalsType.add("TARIFA", Types.INTEGER);
        totalsType.add("DESCUENTO", Types.INTEGER);
        totalsType.add("TARIFACLI", Types.CHAR);
    }


    @Override
    public void run(XArray input) throws SQLException {
        // The single element is itself an array: table, key columns, key values, line
        // implementation name, then optionally tariff, discount, client tariff and a year.
        assert input.size() == 1;
        Iterator iterator = ((XArray) input.get(0)).iterator();
        String table = (String) iterator.next();
        String keys = (String) iterator.next();
        XArray values = (XArray) iterator.next();
        selectLineTable(table, keys, (String) iterator.next());
        if (iterator.hasNext()) {
            Integer tariff = (Integer) iterator.next();
            Integer discount = (Integer) iterator.next();
            String tariffClient = (String) iterator.next();
            // The fourth optional value is passed to the line table as its parameter; when absent
            // it is null.
            Object year = iterator.hasNext() ? iterator.next() : null;
            assert !iterator.hasNext();
            updateLines(values, tariff, discount, tariffClient, year);
        } else {
            loadRows(values);
        }
    }


    /**
     * Prepared statements embed the table, key columns and line table name, so any change among
     * the three must discard them before reuse.
     */
    private void selectLineTable(String table, String keys, String rowType) throws SQLException {
        // Si los parámetros iniciales no son idénticos a los de la última ejecución
        // se cierran las sentencias preparadas
        if (!(valuesEqual(tableName, table) && valuesEqual(keyColumns, keys)
                && valuesEqual(rowTypeName, rowType))) {
            close();
            // The line table is reloaded only when its implementation name changes, not when only
            // the header table or keys change.
            if (!valuesEqual(rowTypeName, rowType)) {
                lineTable = null;
            }
            tableName = table;
            keyColumns = keys;
            rowTypeName = rowType;
        }
        if (lineTable == null) {
            lineTable = (RecordForm) loadProcedure(rowTypeName);
            lineTable.attach(this);
        }
        // PurchaseOrderLine implementations read their lines from VENPEDLIN; every other implementation
        // opens its own table.
        if (lineTable instanceof PurchaseOrderLine) {
            ((PurchaseOrderLine) lineTable).fetchLines("VENPEDLIN");
        } else {
            lineTable.open();
        }
    }


    private void updateLines(XArray values, Integer tariff, Integer discount, String tariffClient,
            Object year) throws SQLException {
        // Without a tariff, discount and client tariff are also cleared, so the header and the
        // article price lookup both receive three nulls.
        if (tariff == null) {
            discount = null;
            tariffClient = null;
        }
        // The header is updated before the lines, so a missing header row throws before any line
        // is touched.
        updateTariffs(values, tariff, discount, tariffClient);
        lineTable.setParameter(year);
        if (lineQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT LINEA,B.PRECIO,");
            builder.append("B.DESCUENTO,B.DTO1,B.DTO2,B.DTO3 ");
            builder.append("FROM " + lineTable.getTableName() + "," + tableName + " C,");
            builder.append("CBARTICULO (");
            builder.append("ARTICULO,'C',C.CLIENTE,C.CAMBIO,NULL,?,?,?) B ");
            builder.append("WHERE ");
            String and = " AND ";
            for (String key : splitList(keyColumns)) {
                builder.append(key + "=C." + key + and);
            }
            // Removes the trailing " AND " left by the loop; with keys "EMPRESA,PEDIDO" the clause
            // ends "PEDIDO=C.PEDIDO".
            builder.setLength(builder.length() - and.length());
            builder.append(" ORDER BY " + keyColumns + ",ARTICULO");
            // Turns "EMPRESA,PEDIDO" into "EMPRESA=?,PEDIDO=?", so the key values bind after the
            // three CBARTICULO parameters, in key column order.
            builder.append(" INDEX " + keyColumns.replace(",", "=?,") + "=?");
            builder.append(",ARTICULO>''");
            lineQuery = prepareStatement2(builder.toString());
        }
        int index = 1;
        lineQuery.setObject(index++, tariff);
        lineQuery.setObject(index++, discount);
        lineQuery.setObject(index++, tariffClient);
        for (Object key : values) {
            lineQuery.setObject(index++, key);
        }
        ResultSet resultSet = lineQuery.executeQuery();
        while (resultSet.next()) {
            int pos = 0;
            // Line key is the header key values plus LINEA, so the line table's key must be the
            // header keys followed by the line number.
            Object[] values2 = new Object[values.size() + 1];
            for (Object key : values) {
                values2[pos++] = key;
            }
            values2[pos++] = resultSet.getObject("LINEA");
            lineTable.seek(values2);
            SQLRow lineRow = lineTable.getRow();
            lineRow.set("PRECIO", resultSet, "B.PRECIO");
            lineRow.set("DESCUENTO", resultSet, "B.DESCUENTO");
            // DTO1 to DTO3 are copied only when the line row has them; DTO2 and DTO3 are assumed
            // present whenever DTO1 is.
            if (lineRow.getType().contains("DTO1")) {
                lineRow.set("DTO1", resultSet, "B.DTO1");
                lineRow.set("DTO2", resultSet, "B.DTO2");
                lineRow.set("DTO3", resultSet, "B.DTO3");
            }
            lineTable.update();
        }
    }


    private void updateTariffs(XArray values, Integer tariff, Integer discount, String tariffClient)
            throws SQLException {
        if (tariffUpdate == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("UPDATE " + tableName + " SET ");
            builder.append("TARIFA=?,DESCUENTO=?,TARIFACLI=? WHERE ");
            // Builds "K1=? AND K2=?" from the comma list; the key values must come in the same
            // order as keyColumns.
            builder.append(keyColumns.replace(",", "=? AND ") + "=?");
            tariffUpdate = prepareStatement2(builder.toString());
        }
        int index = 1;
        tariffUpdate.setObject(index++, tariff);
        tariffUpdate.setObject(index++, discount);
        tariffUpdate.setObject(index++, tariffClient);
        for (Object key : values) {
            tariffUpdate.setObject(index++, key);
        }
        // Zero updated rows means no header matches the keys, which is reported as an error.
        if (tariffUpdate.executeUpdate() == 0) {
            throw new SQLException();
        }
    }


    private void loadRows(XArray values) throws SQLException {
        loadClientTariff(values);
        loadTotals(values);
        resultReady = true;
    }


    /**
     * Header tariff values take precedence; when the header TARIFA is null, all three values come
     * from the client.
     */
    private void loadClientTariff(XArray values) throws SQLException {
        if (clientTariffQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT TARIFA,DESCUENTO,TARIFACLI,");
            builder.append("C.TARIFA,C.DESCUENTO,C.TARIFACLI ");
            builder.append("FROM " + tableName + ",CLIENTES C ");
            builder.append("WHERE ");
            for (String key : splitList(keyColumns)) {
                builder.append(key + "=? AND ");
            }
            builder.append("CLIENTE=C.CODIGO");
            clientTariffQuery = prepareStatement2(builder.toString());
        }
        for (int index = 0; index < values.size(); index++) {
            clientTariffQuery.setObject(index + 1, values.get(index));
        }
        ResultSet resultSet = clientTariffQuery.executeQuery();
        // Exactly one header row joined to its client is expected; with none, reading the columns
        // fails.
        resultSet.next();
        Integer tariff = (Integer) resultSet.getObject("TARIFA");
        Integer discount = (Integer) resultSet.getObject("DESCUENTO");
        String tariffClient = resultSet.getString("TARIFACLI");
        if (tariff == null) {
            tariff = (Integer) resultSet.getObject("C.TARIFA");
            discount = (Integer) resultSet.getObject("C.DESCUENTO");
            tariffClient = resultSet.getString("C.TARIFACLI");
        }
        tariffRow.set("TARIFA", tariff);
        tariffRow.set("DESCUENTO", discount);
        tariffRow.set("TARIFACLI", tariffClient);
    }


    private void loadTotals(XArray values) throws SQLException {
        String table = lineTable.getTableName();
        // The table name is checked on each call, but the query is cached, so it is built only for
        // the table seen first after close.
        boolean isVenpedlin = "VENPEDLIN".equals(table);
        if (articleQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT UNIDADES,A.UNICAJA,A.PESO,A.VOLUMEN");
            if (!isVenpedlin) {
                builder.append(",CAJAS");
            }
            builder.append(" FROM " + table + ",ARTICULOS A ");
            builder.append("WHERE ARTICULO=A.CODIGO ");
            builder.append("ORDER BY " + keyColumns + " INDEX ");
            builder.append(keyColumns.replace(",", "=?,") + "=?");
            articleQuery = prepareStatement2(builder.toString());
        }
        for (int index = 0; index < values.size(); index++) {
            articleQuery.setObject(index + 1, values.get(index));
        }
        ResultSet resultSet = articleQuery.executeQuery();
        BigDecimal units = Numbers.ZERO;
        BigDecimal weight = Numbers.ZERO;
        BigDecimal volume = Numbers.ZERO;
        int cases = 0;
        while (resultSet.next()) {
            Integer boxes = 0;
            BigDecimal unitsRead = resultSet.getBigDecimal("UNIDADES");
            BigDecimal unitBox = resultSet.getBigDecimal("A.UNICAJA");
            BigDecimal weightPerUnit = resultSet.getBigDecimal("A.PESO");
            BigDecimal volumePerUnit = resultSet.getBigDecimal("A.VOLUMEN");
            // A null UNIDADES on any line fails the sum.
            units = units.add(unitsRead);
            // Prevenir toda posibilidad de que los campos de peso y volumen contengan null
            if (weightPerUnit != null) {
                weight = weight.add(unitsRead.multiply(weightPerUnit));
            }
            if (volumePerUnit != null) {
                volume = volume.add(unitsRead.multiply(volumePerUnit));
            }
            // En VENPEDLIN las cajas se calculan con las unidades por caja del artículo
            if (!isVenpedlin) {
                // A null CAJAS value fails when it is added to the count.
                boxes = (Integer) resultSet.getObject("CAJAS");
            } else if (unitBox != null && unitBox.signum() != 0) {
                boxes = unitsRead.divide(unitBox.abs(), 0, RoundingMode.HALF_UP).intValue();
            }
            cases += boxes.intValue();
        }

        tariffRow.set("UNIDADES", units);
        tariffRow.set("CAJAS", cases);
        tariffRow.set("PESO", weight.setScale(3, RoundingMode.HALF_UP));
        // The articles' volume is in dm3 and the total in m3: for example a summed volume of 1000
        // gives 1.000; the result always has three decimals.
        tariffRow.set("VOLUMEN", volume.divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP));
    }


    @Override
    public SQLRow nextRow() {
        // The totals row is returned once per loadRows; later calls return null until the next
        // run.
        boolean ready = resultReady;
        resultReady = false;
        return ready ? tariffRow : null;
    }


    @Override
    public void close() throws SQLException {
        closeResource(clientTariffQuery);
        clientTariffQuery = null;
        closeResource(tariffUpdate);
        tariffUpdate = null;
        closeResource(articleQuery);
        articleQuery = null;
        closeResource(lineQuery);
        lineQuery = null;
        // lineTable is closed but kept, so selectLineTable reuses the instance and only reopens
        // it.
        closeResource(lineTable);
    }
}
