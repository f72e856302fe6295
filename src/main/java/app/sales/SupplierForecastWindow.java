/*
 * Lists purchase forecasts from COMPREVISION with their article name and date. The user can delete
 * one forecast, or assign a supplier to a selection through SupplierAssignDialog2. The table built
 * in the constructor is shared with that dialog, which reads its selection and refreshes it.
 * reload, refresh and canClose keep the table's rows and pending edits in step with the window.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

class SupplierForecastWindow extends BaseWindow2 {

    /**
     * Package-visible so SupplierAssignDialog2 can read the selection and refresh the rows.
     */
    ColumnSet table;                // browse panel
    private SupplierAssignDialog2 supplierDialog;       // supplier assignment dialog

    /**
     * SupplierAssignDialog2 reaches the application and the supplier code width through this
     * owner.
     */
    final SupplierAssignDialog owner;

    SupplierForecastWindow(SupplierAssignDialog owner) {
        super(owner);
        this.owner = owner;

        setResizable(true);         // resizable window
        setDeleteEnabled(true);
        // Forecasts are keyed by CODIGO, which deleteSelected and the supplier assignment use to
        // address rows.
        table = new ColumnSet(9, getConnection(), "COMPREVISION","CODIGO", 1,
            true);
        // Sorting by PROVEEDOR, ARTICULO, CODIGO groups the forecasts of each supplier, then
        // orders them by article and code.
        table.addSortedColumn("ARTICULO", "Artículo", 15,
            "PROVEEDOR,ARTICULO,CODIGO");
        table.addLookupJoin("ARTICULO", "CODIGO", "ARTICULOS A");
        table.addJoinedColumn("A.NOMBRE", "Nombre", 45);
        table.addSortedColumn("FECHA", "Fecha");
        table.addColumn("CODIGO", " Código ", 6);
        table.build();
        getContentPane().add(table);
    }

    /** Refresh window. */
    @Override
    @SneakyThrows
    public void reload() {
        super.reload();
        table.refreshRows();
        table.focusTable();
    }

    /** Returns whether window can be closed. */
    @Override
    public boolean canClose() {
        // Pending table edits are saved first; if saving fails, the && skips the base check and
        // the window stays open.
        return table.saveChanges() && super.canClose();
    }

    /** Refreshes the data window. */
    @Override
    public void refresh() throws ValidationException, EOFException, FileNotFoundException,
            InterruptedIOException, UnsupportedEncodingException, SocketException {

        super.refresh();
        table.refreshRows();
    }

    /** Deletes the currently selected record in the browse panel. */
    @Override
    @SneakyThrows
    public void deleteSelected() {
        FieldMap record = table.getSelectedRecord();
        // With no selected record nothing is deleted and no statement is prepared.
        if (record == null) {
            return;
        }
        // Deletes by CODIGO only; the table rows are not refreshed here.
        try (PreparedStatement st = getConnection().prepareStatement(
                "DELETE FROM COMPREVISION WHERE CODIGO=?")) {
            st.setObject(1, record.get("CODIGO"));
            st.executeUpdate();
        }
    }

    /** Shows supplier assignment dialog. */
    @Override
    public void accept() {
        // With nothing selected an information message is shown and the assignment dialog is not
        // opened.
        if (!table.hasSelection()) {
            Dialogs.showMessage(this, "Asignación de proveedor a previsiones de compra",
                "No ha seleccionado ninguna previsión.", "Aceptar", Dialogs.INFORMATION);
            return;
        }
        // The dialog is created on first use and the same instance is shown on later calls.
        if (supplierDialog == null) {
            supplierDialog = new SupplierAssignDialog2(this);
        }
        supplierDialog.showDialog();
    }
}
