/*
 * Dialog listing the VENALBATPRN rows whose IMPORD is true, joined to the delivery note, the
 * customer's name and the agency's name. The user can select several rows and, after confirming,
 * delete them. The selection can also be passed to the parent window's markPrinted as year, series
 * and number keys. The list loads while the dialog is built, and closing stops and releases it
 * before the base dialog closes.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

class PickupOrderWindow extends BaseDialog {
    private ColumnSet table;
    final PickupOrdersWindow parent;

    PickupOrderWindow(PickupOrdersWindow ordersWindow) {
        super(ordersWindow.getFrame(), "Consultar/Borrar órdenes de recogida pendientes de imprimir");
        parent = ordersWindow;
        setEditable(false);
        buildTable();
        getContentPane().add(table);
    }

    private void buildTable() {
        // The same year, series and number triple is the table key and the join key to
        // VENALBARANES, and applyUpdate builds its keys in this order.
        String keyColumns = "ANYO,SERIE,NUMERO";
        table = new ColumnSet(9, getDatabase(), "VENALBATPRN", keyColumns, 0, true);
        table.setMultiSelect(true);
        table.addIntKeyColumn("ANYO", "Año", 4, keyColumns);
        table.addStringKeyColumn("SERIE", "Serie", 2, keyColumns);
        table.addIntKeyColumn("NUMERO", "Número", 6, keyColumns);
        table.join(keyColumns, keyColumns, "VENALBARANES A");
        table.addDateColumn("A.FECHA", "Fecha");
        // Names come through chained joins: note to customer to the customer's contact, and agency
        // code to creditor to that creditor's contact.
        table.join("A.CLIENTE", "CODIGO", "CLIENTES C");
        table.join("C.TIPO,A.CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
        table.addTextColumn("X.NOMBREF", "Cliente", 30);
        table.join("ATRANSPORTE", "CODIGO", "ACREEDORES AC");
        table.join("AC.TIPO,ATRANSPORTE", "TIPO,CODIGO", "CONTACTOS AX");
        table.addTextColumn("AX.NOMBREF", "Agencia", 20);
        table.addIntColumn("A.BULTOS", "Bultos", 3);
        table.setFilter("IMPORD=TRUE");
        table.load();
    }

    @Override
    public void closeDialog() {
        // Loading is stopped before the table is released, then the base dialog closes.
        table.stopLoading();
        table.release();
        super.closeDialog();
    }

    @Override
    public void confirmDelete()
            throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException,
            SQLException {
        // An empty selection is reported to the user as an SQLException carrying this message.
        if (!table.hasSelection())
            throw new SQLException("No se ha seleccionado ningún albarán.");
        if (Dialogs.confirm(this, "Borrar órdenes de recogida", "¿Desea borrar las órdenes de recogida seleccionadas?", "Sí", "No",
                Dialogs.QUESTION)) {
            // Deletion and finish run only when the user answers yes.
            super.confirmDelete();
            finish();
        }
    }

    /**
     * Builds one three-part key (year, series, number) per selected row, in that order, for
     * markPrinted.
     */
    @Override
    public void applyUpdate() {
        XArray keys = new XArray(table.selectionCount());
        ArrayList selection = table.getSelection();
        for (Object item : selection) {
            FieldMap record = (FieldMap) item;
            XArray key = new XArray(3);
            keys.add(key);
            // ANYO and NUMERO must hold Integer values, or these casts throw ClassCastException.
            key.add((Integer) record.get("ANYO"));
            key.add(record.getString("SERIE"));
            key.add((Integer) record.get("NUMERO"));
        }
        System.out.println("Actualizando...");
        parent.markPrinted(keys, getDatabase());
    }
}
