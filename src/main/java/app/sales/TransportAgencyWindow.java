/*
 * Window that hosts a TransportAgencyPanel, plus static helpers used elsewhere. createCatalog
 * builds a lookup over CONTACTOS, keyed by TIPO and CODIGO, joined to ATRANSPORTES. linkAgency
 * binds a code and name pair either to the agency tables of a host form or to a creditor lookup in
 * a filter dialog.
 */
package app.sales;

import lib.util.ConstantValueHolder;
import lib.util.ObjectHolder;

public class TransportAgencyWindow extends BaseWindow {
    Session context;

    public TransportAgencyWindow(final AppContext appContext, final Session context) {
        super(appContext);
        this.context = context;
        new TransportAgencyPanel(this);
    }

    public static FormDescriptor createCatalog(final AppContext appContext, final Session session) {
        // CONTACTOS is the base table, ordered by type and code; the code column takes the
        // session's code length.
        final FormDescriptor formDescriptor = new TransportAgencyQuery(appContext, "Agencias de transporte", appContext.getConnection(), "CONTACTOS", "TIPO,CODIGO", 1);
        formDescriptor.addNumberColumn("CODIGO", "C\u00f3digo", session.codeLength(), "TIPO,CODIGO");
        formDescriptor.addTextColumn("NOMBREF", "Nombre", 40, "TIPO,NOMBREF,CODIGO");
        formDescriptor.addJoin("CODIGO", "CODIGO", "ATRANSPORTES", true);
        return formDescriptor;
    }

    private static void linkAgencyRecords(final BindingHost bindingHost, final ObjectHolder objectHolder, final ObjectHolder objectHolder2, final String s, final boolean b) {
        // One constant "A" is shared by every join below, so only contacts of type A match the
        // code.
        final ConstantValueHolder constantValueHolder = new ConstantValueHolder("A");
        bindingHost.bindTable(objectHolder, "ATRANSPORTES", s);
        // The ACREEDORES join is added only when the host is an AppSession.
        if (bindingHost instanceof AppSession) {
            final FieldMap fm = new FieldMap();
            fm.bind("CODIGO", objectHolder);
            fm.bind("TIPO", constantValueHolder);
            bindingHost.addJoinedTable("CODIGO", fm, "ACREEDORES");
        }
        final FieldMap fm2 = new FieldMap();
        fm2.bind("TIPO", constantValueHolder);
        fm2.bind("CODIGO", objectHolder);
        fm2.bind("NOMBREF", objectHolder2);
        // This join fills the name holder from the contact's NOMBREF.
        bindingHost.addJoinedTable("TIPO,CODIGO", fm2, "CONTACTOS");
        // When set, the ATRANSPORTES row is kept as a child of the contact, by its code only: its own
        // TIPO and NOMBREF, which nothing writes, would empty the contact's name.
        if (b) {
            final FieldMap fm3 = new FieldMap();
            fm3.bind("CODIGO", objectHolder);
            bindingHost.addChildTable("CODIGO", fm3, "ATRANSPORTES");
        }
    }

    /**
     * Always keeps ATRANSPORTES as a child table.
     */
    public static void linkAgency(final BindingHost bindingHost, final ObjectHolder objectHolder, final ObjectHolder objectHolder2, final String s) {
        linkAgencyRecords(bindingHost, objectHolder, objectHolder2, s, true);
    }

    /**
     * The same link in a report's options window: agencies are contacts of type A, as creditors.
     */
    public static void linkAgency(final FilterDialog dialog, final TextField code, final TextField name, final String s) {
        dialog.bindLookup(code, name, "ACREEDORES", s);
    }
}
