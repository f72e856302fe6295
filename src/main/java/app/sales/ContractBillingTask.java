/*
 * Calls the CONTRATOS_FACTURAR procedure with the five billing filters from the panel's field map.
 * It then walks the result rows, showing the contract from each row's first column as progress
 * until the rows run out or the task stops running.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ContractBillingTask extends BackgroundTask {

    private FieldMap params;            // billing parameters

    final ContractBillingWindow owner;

    ContractBillingTask(ContractBillingWindow owner, FieldMap params) {
        super(owner);
        this.owner = owner;
        this.params = new FieldMap(params);
    }

    @Override
    public void execute() throws SQLException {

        int ix;

        // The placeholders are filled by position, so the order of the setObject calls must match
        // the procedure's parameters; the sixth argument is fixed to TRUE, and closing the
        // statement also closes its result set.
        try (PreparedStatement st = getConnection().prepareStatement(
                "CALL CONTRATOS_FACTURAR (?,?,?,?,?,TRUE)")) {
            ix = 1;
            st.setObject(ix++, params.get("CONTRATO"));
            st.setObject(ix++, params.get("CLIENTE"));
            st.setObject(ix++, params.get("VENSERIE"));
            st.setObject(ix++, params.get("FECHA"));
            st.setObject(ix++, params.get("FECHADOC"));

            ResultSet rs = st.executeQuery();
            while (isRunning() && rs.next()) {
                setMessage("Generando albaranes... contrato " + rs.getObject(1));
            }
        }
    }
}
