/*
 * Asks for a supplier and writes it to each purchase forecast selected in the owner's browse
 * panel. applySupplier packs one pair per selected row and sends the pairs in a single
 * MULTI_UPDATE call on COMPREVISION. afterAccept reloads the owner's rows and returns focus to its
 * table, so the newly assigned suppliers are shown.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lombok.SneakyThrows;

class SupplierAssignDialog2 extends BaseDialog {

    private TextField supplierCombo;    // supplier combo field
    private TextField supplierText;     // supplier description

    final SupplierForecastWindow owner;

    SupplierAssignDialog2(SupplierForecastWindow owner) {
        super(owner.owner.getApplication(), "Asignación de proveedor a previsiones de compra");
        this.owner = owner;

        // add detail fields
        supplierCombo = new NumberField(owner.owner.supplier.getCodeLength());
        supplierText = new TextField(40);
        BindingHelper.bindLookup(this, supplierCombo, supplierText, "PROVEEDORES", "Proveedor");
        setRequired(this.supplierCombo, "Proveedor");

        // add controls to panel
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addCodeRow("Proveedor:", supplierCombo, supplierText);
        getContentPane().add(panel);
    }

    /** Refreshes the owner's browse panel. */
    @Override
    public void afterAccept() throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {

        // The base step runs first; the owner's rows are then reloaded and the table gets focus
        // back.
        super.afterAccept();
        owner.table.refreshRows();
        owner.table.focusTable();
    }

    /** Assigns supplier to forecasts selected in browse panel. */
    @Override
    @SneakyThrows
    public void applySupplier() {
        // @SneakyThrows lets the checked SQLException leave this method undeclared; the combo
        // value is cast to Integer, so the field must hold an Integer.
        Integer supplier = (Integer)supplierCombo.getObject();
        ArrayList records = owner.table.getSelectedRecords();
        XArray args = new XArray(records.size());
        // Each selected row adds a two-item array holding the supplier first and the row's CODIGO
        // second; three selected rows give three pairs, all with the same supplier.
        for (Iterator it = records.iterator(); it.hasNext(); ) {
            FieldMap record = (FieldMap)it.next();
            XArray params = new XArray(2);
            params.add(supplier);
            params.add(record.get("CODIGO"));
            args.add(params);
        }
        try (PreparedStatement st = getConnection().prepareStatement(
                "CALL MULTI_UPDATE ('COMPREVISION','PROVEEDOR=?','CODIGO',?)")) {
            // The whole list of pairs is bound to the single placeholder, so the entire selection
            // goes in one call.
            st.setObject(1, args);
            st.executeUpdate();
        }
    }
}
