/*
 * Defines the delivery-note listing. It holds the company parameters and a shared customer-type
 * filter form, creates the parameters dialog, and hands page and row generation to
 * ClientDetailBand and DeliveryNoteRows. runQuery turns the dialog's values and the filter form's
 * state into one stored-procedure call.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

public class DeliveryNoteReport extends ReportBase {

    ManagementParams company;
    TypeFilter filterForm;

    public DeliveryNoteReport(AppContext context, ManagementParams company) {
        super(context, "Ventas - Listado de albaranes");

        this.company = company;
        // The filter form reads codes from table TIPOSCLI with code length 7; its code and
        // selection become the last two procedure arguments.
        filterForm = new TypeFilter(this.getConnection());
        filterForm.setCodeLength(7);
        filterForm.setTable("TIPOSCLI");

        // This must follow the assignments above, because the dialog's constructor reads
        // owner.company and adds owner.filterForm to its tabs.
        new DeliveryNoteParams(this);
    }

    @Override
    public PageSource createPage(Rectangle workArea, Connection connection, FieldMap params) {
        return new ClientDetailBand(this, workArea, connection, params);
    }

    @Override
    public ReportRows createRows(ReportOutput output, Connection connection, FieldMap params) throws IOException {
        return new DeliveryNoteRows(this, output, connection, params);
    }

    SQLQuery runQuery(Connection connection, FieldMap params) {
        SQLQuery query = new SQLQuery(connection, "CALL INF_VENALBARANES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // Arguments bind in order to the 16 placeholders: 12 dialog values, the DESGLOSAR and
        // DETALLAR flags, then the filter code and selection; inserting one shifts every later
        // slot.
        int i = 1;
        query.set(i++, params.getValue("SERIE"));
        query.set(i++, params.getValue("FECHAINI"));
        query.set(i++, params.getValue("FECHAFIN"));
        query.set(i++, params.getValue("CLIENTE"));
        query.set(i++, params.getValue("REPRESENTANTE"));
        query.set(i++, params.getValue("RUTA"));
        query.set(i++, params.getValue("FORMAPAGO"));
        query.set(i++, params.getValue("PROYECTO"));
        query.set(i++, params.getValue("PENDIENTES"));
        query.set(i++, params.getValue("FIRMADOS"));
        query.set(i++, params.getValue("ORDENALB"));
        query.set(i++, params.getValue("FACTURABLES"));
        query.set(i++, params.getFlag("DESGLOSAR"));
        query.set(i++, params.getFlag("DETALLAR"));
        query.set(i++, filterForm.getCode());
        query.set(i++, filterForm.getSelected());

        query.run();

        return query;
    }
}
