/*
 * Shows a cash-register history record, keyed by warehouse, register number and date, with three
 * read-only detail tabs. The constructor stores the session, then creates registerTab before the
 * tabs that use it as their master. After that, the register record is loaded and laid out.
 * buildQuery describes the search over these records, and openDetail opens the selected register's
 * day in the "CajaTPV" view.
 */
package app.sales;

import lombok.SneakyThrows;

public class CashRegisterWindow extends BaseWindow {

    Session settings;
    CashDrawerQuery registerTab;
    MiscPaymentsTab miscPaymentsTab;
    CollectionsTab collectionsTab;
    SalesNotesTab salesNotesTab;

    /**
     * Lets checked exceptions from creating or loading the tabs escape the constructor without
     * being declared.
     */
    @SneakyThrows
    public CashRegisterWindow(AppContext appContext, Session session) {
        super(appContext);
        setResizable(true);
        setMaximizable(true);
        // Must be set before the tabs are built, because each tab constructor reads
        // owner.settings.codeLength().
        settings = session;
        // Created first because the other three tabs call setMaster(owner.registerTab) in their
        // constructors.
        registerTab = new CashDrawerQuery(this);
        miscPaymentsTab = new MiscPaymentsTab(this);
        collectionsTab = new CollectionsTab(this);
        salesNotesTab = new SalesNotesTab(this);
        registerTab.load();
        registerTab.buildLayout();
    }


    public static FormDescriptor buildQuery(AppContext appContext) {
        FormDescriptor descriptor = new FormDescriptor(appContext, "Consulta de cajas", appContext.database(), "CAJASPVH", "ALMACEN,NUMERO,FECHA");
        descriptor.addKeyField("ALMACEN", "", 3, "ALMACEN,NUMERO,FECHA");
        descriptor.addJoin("ALMACEN", "CODIGO", "ALMACENES");
        descriptor.addLabelColumn("ALMACENES.NOMBRE", "Almacén", 30);
        descriptor.addKeyField("NUMERO", "", 2, "ALMACEN,NUMERO,FECHA");
        // Joins the register master on warehouse and number to show the register's name next to
        // each history row.
        descriptor.addJoin("ALMACEN,NUMERO", "ALMACEN,NUMERO", "CAJASPV");
        descriptor.addNameColumn("CAJASPV.NOMBRE", "Caja", 30);
        descriptor.addDateKey("FECHA", "Fecha", "ALMACEN,NUMERO,FECHA");
        // Limits the warehouse and register pairs to those allowed by the context's restriction
        // for CAJASPV; no extra parameters are passed.
        descriptor.addCondition("ALMACEN,NUMERO", "ALMACEN,NUMERO", appContext.restriction("CAJASPV"), new Object[0]);
        return descriptor;
    }


    @Override
    public void openDetail() {
        // Does nothing when no record is loaded; otherwise it passes the key with NUMERO renamed
        // to CAJA, as the target view expects.
        if (!registerTab.isEmpty()) {
            FieldMap fieldMap = new FieldMap("ALMACEN", "CAJA", "FECHA");
            fieldMap.put("ALMACEN", registerTab.warehouse.getObject());
            fieldMap.put("CAJA", registerTab.number.getObject());
            fieldMap.put("FECHA", registerTab.date.getObject());
            desktop().show("CajaTPV", fieldMap);
        }
    }
}
