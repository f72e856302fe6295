/*
 * Callbacks through which canon handling reaches one document's line table: name, key spec,
 * current and other row buffers, header, row writes, tariff data.
 */
package app.sales;

import data.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

public interface LineContext {
    String tableName();

    String getKeySpec();

    SQLRow getCurrentRow();

    SQLRow getOtherRow();

    SQLRow getHeader();

    void renumber(Object... key) throws SQLException;

    void addRow() throws SQLException;

    void updateRow() throws SQLException;

    void deleteRow() throws SQLException;

    String getTransactionType();

    Integer getTariffId();

    BigDecimal getBaseAmount();

    boolean hasCanons();
}
