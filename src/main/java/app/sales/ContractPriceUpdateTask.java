/*
 * Calls the CONTRATOS_ACTUALIZAR procedure with the price update filters, percentage and
 * update-or-undo flag from the panel's field map. It then reads the result rows and shows each
 * row's first column as progress while the task is running.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ContractPriceUpdateTask extends BackgroundTask {

    private FieldMap params;            // update parameters

    final ContractPriceWindow owner;

    ContractPriceUpdateTask(ContractPriceWindow owner, FieldMap params) {
        super(owner);
        this.owner = owner;
        this.params = new FieldMap(params);
    }

    @Override
    public void execute() throws SQLException {

        int ix;

        // Six placeholders are filled by position: contract, customer, serial, date, percentage
        // and then the Boolean flag, with no fixed trailing argument.
        try (PreparedStatement st = getConnection().prepareStatement(
                "CALL CONTRATOS_ACTUALIZAR (?,?,?,?,?,?)")) {
            ix = 1;
            st.setObject(ix++, params.get("CONTRATO"));
            st.setObject(ix++, params.get("CLIENTE"));
            st.setObject(ix++, params.get("VENSERIE"));
            st.setObject(ix++, params.get("FECHA"));
            st.setObject(ix++, params.get("PORCENT"));
            st.setObject(ix++, params.get("OPERACION"));

            ResultSet rs = st.executeQuery();
            while (isRunning() && rs.next()) {
                setMessage("Actualizando contratos... " + rs.getObject(1));
            }
        }
    }
}
