/*
 * Forwards the line table's row events to the owning PurchaseReceipt: row focus changes are
 * answered by receipt.handleLine with the same flags, and each prepared row goes through
 * receipt.computeLine and is always accepted.
 */
package app.sales;

import java.sql.Connection;

class PurchaseLineTable extends ColumnSet
{
    final PurchaseReceipt receipt;

    PurchaseLineTable(PurchaseReceipt receipt, int columns, Connection conn, String qName, String hField, int header, boolean load)
    {
        super(columns, conn, qName, hField, header, load);
        this.receipt = receipt;
    }

    @Override
    public boolean rowFocusChanged(FieldMap fieldMap, boolean extendido, boolean enEdicion)
    {
        return receipt.handleLine(fieldMap, extendido, enEdicion);
    }

    @Override
    public boolean prepareRow(FieldMap fieldMap)
    {
        receipt.computeLine(fieldMap);
        return true;
    }
}
