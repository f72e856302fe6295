package app.sales;

/**
 * Orders window shared by purchases and sales
 */
public class OrderWindow2 extends BaseWindow2 {

    protected ManagementParams owner;        // User session
    protected Session context;          // Database session

    // Table specific data
    protected final String type;           // COMPRAS or VENTAS
    protected final String title;          // Window title
    protected final String orderTable;     // COMPEDIDOS or VENPEDIDOS
    protected final String lineTable;      // COMPEDLIN or VENPEDLIN
    protected final String serviceTable;   // COMPEDSER or VENPEDSER
    protected final String ivaTable;       // IVASSOP or IVASREP
    protected final String prefix;         // Orders prefix ("P" or "C")
    protected final String contactLabel;   // column title to display contacts (Proveedor or Cliente)
    protected final String contactType;    // PROVEEDOR or CLIENTE
    protected final String contactsTable; // PROVEEDORES or CLIENTES

    protected OrderFormBase toolbar;

    ActionBar listModel;
    CloneLineDialog cloneDialog;

    /**
     * Constructor
     * 
     * @param appContext Application context
     * @param userSession User session
     * @param type Orders window type (COMPRAS or VENTAS)
     */
    public OrderWindow2(AppContext appContext, ManagementParams userSession,
                        String type) {

        // Base window setup runs before any of this window's own fields are assigned.
        super(appContext);

        setResizable(true);
        setEditable(true);

        // Save type-specific data
        owner = userSession;
        // The database session is read once here, so later switches of the user session's database
        // are not seen.
        context = userSession.getSession();
        // Anything other than COMPRAS falls through to the sales tables when assertions are
        // disabled, so a mistyped type silently becomes VENTAS.
        boolean purchase = type.equals("COMPRAS");
        assert purchase || type.equals("VENTAS");
        // Every table, label and prefix below is derived from this single flag, so purchase and
        // sales windows differ only in these names.
        this.type = type;
        title = (purchase ? "Compras" : "Ventas") + " - Pedidos";
        setTitle(title);
        orderTable = purchase ? "COMPEDIDOS" : "VENPEDIDOS";
        lineTable = purchase ? "COMPEDLIN" : "VENPEDLIN";
        serviceTable = purchase ? "COMPEDSER" : "VENPEDSER";
        ivaTable = purchase ? "IVASSOP" : "IVASREP";
        // Orders prefix is P for purchases and C for sales.
        prefix = purchase ? "P" : "C";
        contactLabel = purchase ? "Proveedor" : "Cliente";
        contactType = purchase ? "PROVEEDOR" : "CLIENTE";
        contactsTable = purchase ? "PROVEEDORES" : "CLIENTES";
    }

    /**
     * Create 'orders' standard query
     * 
     * @param appContext Application context
     * @param context Database session
     * @param type COMPRAS or VENTAS
     * @return Query descriptor
     */
    public static FormDescriptor createOrdersQuery(AppContext appContext,
                                                   Session context,
                                                   String type) {

        // Get type specific data
        boolean purchase = type.equals("COMPRAS");
        // Mirrors the constructor's type rule; a bad type yields the sales tables unless
        // assertions are on.
        assert purchase || type.equals("VENTAS");
        String title = purchase ? "Compras" : "Ventas";
        String orderTable = purchase ? "COMPEDIDOS" : "VENPEDIDOS";
        String contactLabel = purchase ? "Proveedor" : "Cliente";
        String contactType = purchase ? "PROVEEDOR" : "CLIENTE";
        String contactsTable = purchase ? "PROVEEDORES" : "CLIENTES";

        // Tag list used as the sort order for year, series and number columns.
        String tags = "ANYO,SERIE,NUMERO";
        FormDescriptor def = new FormDescriptor(appContext, title + " - Pedidos",
                orderTable, tags);

        // Order year
        def.addColumn("ANYO", "A\u00f1o", 4, tags);

        // Series
        def.addCodeColumn("SERIE", "S", 2, tags);

        // Order number
        def.addColumn("NUMERO", " N\u00famero ", 6, tags);

        // Supplier/customer
        def.addColumn(contactType, "", context.getCodeLength(),
                contactType + ",FPEDIDO,ANYO,SERIE,NUMERO");
        // Contact code joins the suppliers or customers table as S, whose TIPO and code then join
        // CONTACTOS as X to reach the display name.
        def.addJoin(contactType, "CODIGO", contactsTable + " S");
        def.addJoin("S.TIPO," + contactType, "TIPO,CODIGO", "CONTACTOS X");
        def.addStringColumn("X.NOMBREF", contactLabel, 30);

        // Date and total
        def.addDateColumn("FPEDIDO", "Fecha");
        // Two decimals in a width of 9, shown next to the currency symbol taken from the contact's
        // currency.
        def.addDecimalColumn("TOTPEDIDO", "Total pedido", 9, 2);
        // Currency comes from the contact record, not from the order.
        def.addJoin("S.MONEDA", "CODIGO", "MONEDAS M");
        def.addShortColumn("M.SIMBOLO", "", 3);

        // Served
        def.addCheckColumn("SERVIDO", "S");

        // Add standard extract
        def.addExtraColumn("S.TIPO");
        // The extract keys on contact type and code, so picking a row can open that contact's
        // record; it needs S.TIPO, which is why S.TIPO is added as an extra column first.
        def.addExtract("S.TIPO," + contactType + ",X.NOMBREF",
                "TIPO,CODIGO,NOMBREF", appContext.getTable(contactsTable), new Object[0]);

        return def;
    }

    /**
     * Create 'Pending orders' query
     * 
     * @param appContext Application context
     * @param context Database context
     * @param type COMPRAS or VENTAS
     * @return Query descriptor
     */
    public static FormDescriptor createPendingOrdersQuery(AppContext appContext,
                                                          Session context,
                                                          String type) {

        boolean purchase = type.equals("COMPRAS");
        assert purchase || type.equals("VENTAS");

        String title = purchase ? "Compras - " : "Ventas - ";
        String orderTable = purchase ? "COMPEDIDOS" : "VENPEDIDOS";
        String contactsLabel = purchase ? "Proveedor" : "Cliente";
        String contactType = purchase ? "PROVEEDOR" : "CLIENTE";
        String contactsTable = purchase ? "PROVEEDORES" : "CLIENTES";
        // The default ordering puts SERVIDO first, so rows are grouped by served state before
        // contact and order key.
        String tags = "SERVIDO," + contactType + ",ANYO,SERIE,NUMERO";
        // The trailing 1 tells this query apart from the standard orders query, which passes none.
        FormDescriptor def = new FormDescriptor(appContext,
            title + "Pedidos pendientes", orderTable, tags, 1);

        // Supplier/customer
        def.addColumn(contactType, "", context.getCodeLength(), tags);
        def.addJoin(contactType, "CODIGO", contactsTable + " S");
        def.addJoin("S.TIPO," + contactType, "TIPO,CODIGO", "CONTACTOS X");
        def.addStringColumn("X.NOMBREF", contactsLabel, 30);

        // Order year, series, and number
        def.addColumn("ANYO", "A\u00f1o", 4, tags);
        def.addCodeColumn("SERIE", "S", 2, tags);
        def.addColumn("NUMERO", " N\u00famero ", 6, tags);
        def.addStringColumn("REFERENCIA", "Referencia", 15);

        // Date and total
        def.addDateColumn("FPEDIDO", "Fecha");
        // Shows the outstanding amount rather than the order total.
        def.addDecimalColumn("TOTPENDIENTE", "Total pdte.", 9, 2);

        // Add standard filter and extract
        def.addExtraColumn("S.TIPO");
        def.addExtract("S.TIPO," + contactType + ",X.NOMBREF",
                "TIPO,CODIGO,NOMBREF", appContext.getTable(contactsTable), new Object[0]);

        return def;
    }

    /**
     * Create 'Pending summary' query
     *
     * @param appContext Application context
     * @param context Database context
     * @param type COMPRAS or VENTAS
     * @return Query descriptor
     */
    public static FormDescriptor createPendingSummaryQuery(AppContext appContext,
                                                          Session context,
                                                          String type) {

        boolean purchase = type.equals("COMPRAS");
        assert purchase || type.equals("VENTAS");

        String title = purchase ? "Compras - " : "Ventas - ";
        String orderTable = purchase ? "COMPEDIDOS" : "VENPEDIDOS";
        String contactType = purchase ? "PROVEEDOR" : "CLIENTE";
        String tags = "SERVIDO," + contactType + ",ANYO,SERIE,NUMERO";
        // Same title as the pending orders query but variant 2, with no contact columns or joins.
        FormDescriptor def = new FormDescriptor(appContext,
            title + "Pedidos pendientes", orderTable, tags, 2);

        // Order number
        def.addColumn("ANYO", "A\u00f1o", 4, tags);
        def.addCodeColumn("SERIE", "S", 2, tags);
        def.addColumn("NUMERO", " N\u00famero ", 6, tags);
        def.addStringColumn("REFERENCIA", "Referencia", 15);

        // Dates and totals
        def.addDateColumn("FPEDIDO", "Fecha");
        // Both the order total and the pending total are shown so the served share can be
        // compared.
        def.addDateColumn("FSERVICIO", " F.Servicio ");
        def.addDecimalColumn("TOTPEDIDO", "Total", 9, 2);
        def.addDecimalColumn("TOTPENDIENTE", "Total Pdte.", 9, 2);

        return def;
    }

    /**
     * Create 'Pending lines' query
     *
     * @param appContext Application context
     * @param type COMPRAS or VENTAS
     */
    public static FormDescriptor createPendingLinesQuery(AppContext appContext,
                                                         String type) {
        // Unlike the other queries this one needs no database session.
        return new PendingLinesQuery(appContext, type);
    }

    /**
     * Check whether user has rights to change order conditions.
     *
     * @return true when changing conditions is allowed
     * @throws AssertionError if type is neither COMPRAS nor VENTAS
     */
    protected boolean canChangeConditions() {
        // Rights are read from the application on each call, not cached.
        UserRights rights = getApplication().getRights();
        // The right checked depends on the window type; any other type raises AssertionError even
        // with assertions off.
        if (type.equals("COMPRAS"))
            return rights.hasRight("CAMBIAR_CONDICIONES_COMPRAS");
        else if (type.equals("VENTAS"))
            return rights.hasRight("CAMBIAR_CONDICIONES_VENTAS");
        else
            throw new AssertionError();
    }
}
