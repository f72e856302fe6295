/*
 * A catalog descriptor that passes every constructor argument to FormDescriptor unchanged. It
 * overrides getTableName so that ATRANSPORTES is reported whatever field map is passed.
 */
package app.sales;

import java.awt.Frame;
import java.sql.Connection;

final class TransportAgencyQuery extends FormDescriptor {
    TransportAgencyQuery(final Frame frame, final String s, final Connection connection, final String s2, final String s3, final int n) {
        super(frame, s, connection, s2, s3, n);
    }

    /** The same catalog for a window of the main frame. */
    TransportAgencyQuery(final AppContext context, final String s, final Connection connection, final String s2, final String s3, final int n) {
        super(context, s, connection, s2, s3, n);
    }

    @Override
    public String getTableName(final FieldMap obtainerFieldMap) {
        return "ATRANSPORTES";
    }
}
