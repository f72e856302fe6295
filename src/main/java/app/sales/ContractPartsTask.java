/*
 * Calls the CONTRATOS_PARTES procedure with the five job filters from the panel's field map. It
 * then reads result rows, showing each row's first column as the contract being processed, until
 * the rows run out or the task stops running.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ContractPartsTask extends BackgroundTask {

    private FieldMap params;            // job parameters

    final ContractPartsWindow owner;

    ContractPartsTask(ContractPartsWindow owner, FieldMap params) {
        super(owner);
        this.owner = owner;
        this.params = new FieldMap(params);
    }

    @Override
    public void execute() throws SQLException {

        int ix;

        // Placeholders are filled by position in the order contract, customer, department,
        // generation date, until date, so that order must match the procedure; the last argument
        // is fixed to TRUE.
        try (PreparedStatement st = getConnection().prepareStatement(
                "CALL CONTRATOS_PARTES (?,?,?,?,?,TRUE)")) {
            ix = 1;
            st.setObject(ix++, params.get("CONTRATO"));
            st.setObject(ix++, params.get("CLIENTE"));
            st.setObject(ix++, params.get("DEPARTAMENTO"));
            st.setObject(ix++, params.get("FECHA"));
            st.setObject(ix++, params.get("FECHAFIN"));

            ResultSet rs = st.executeQuery();
            while (isRunning() && rs.next()) {
                setMessage("Generando partes... contrato " + rs.getObject(1));
            }
        }
    }
}
