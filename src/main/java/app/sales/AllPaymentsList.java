/*
 * Lists every payment of the contact selected in window.list from the PAGOS table, with no filter
 * on its state. The constructor disables insert, delete, save and load. Then configure declares
 * the key columns, ties the panel to window.list as its master and builds the grid. newDefaultKey
 * seeds a key from that master's type and code, and goToRecord opens the selected payment in its
 * own record window.
 */
package app.sales;

/**
 * Panel de acceso a la tabla PAGOS.
 * Muestra todos los pagos del contacto (pendientes, emitidos y pagados),
 * filtrados por CONTIP (tipo de contacto) y CONCOD (código).
 */
class AllPaymentsList extends BaseAccessPanel
{
    final CreditorsWindow window;

    AllPaymentsList ( CreditorsWindow window )
    {
        super (window, "PAGOS", "Todos los pagos");

        this.window = window;

        setInsertEnabled (false);
        setDeleteEnabled (false);
        setSaveEnabled (false);
        setLoadEnabled (false);
        setSqlInsertEnabled (true);

        // Must come after window is assigned, because configure reads window.list.
        configure();
    }

    private void configure()
    {
        FieldMap key = fields();
        key.addColumn ("CONTIP");   // tipo de contacto
        key.addColumn ("CONCOD");   // codigo del contacto
        key.addColumn ("FECHAVEN");
        key.addColumn ("CODIGO");

        setKeyColumns ("CONTIP,CONCOD,FECHAVEN,CODIGO");
        setMaster (window.list);

        configureColumns();
    }

    private void configureColumns()
    {
        ColumnSet cn = grid();

        cn.setFrozenColumns (2);

        // Sorts on all four key columns descending, so within one contact the latest due date
        // comes first.
        cn.addSortedColumn ("FECHAVEN", "Vencimiento",
                "CONTIP DESC,CONCOD DESC,FECHAVEN DESC,CODIGO DESC");

        cn.addColumn ("DOCUMENTO", "Documento", 20);

        // Situacion del pago ('0'=pendiente, '1'=emitido, '2'=pagado)
        cn.addHiddenColumn ("SITUACION");
        // Turns the hidden SITUACION code into a three-letter label, for example "2" gives Pag;
        // any other value, null included, shows ???.
        cn.addComputedColumn ("Sit.", 3, row ->
        {
            Object obj = row.get ("SITUACION");
            if ("0".equals (obj))
                return "Pen";
            else if ("1".equals (obj))
                return "Emi";
            else if ("2".equals (obj))
                return "Pag";
            else
                return "???";
        });

        // Forma de pago
        cn.addNumberColumn (
            "FORMAPAGO", "", 2);
        // Joins FORMAPAGO to FORMASPAGO.CODIGO so the payment method's name can be shown beside
        // its code.
        cn.addJoin (
            "FORMAPAGO", "CODIGO", "FORMASPAGO");
        cn.addJoinedColumn (
            "FORMASPAGO.NOMBRE", "Forma de pago", 22);

        cn.addDecimalColumn ("IMPORTE", "Importe", 9, 2);
    }

    @Override
    public FieldMap newDefaultKey()
    {
        FieldMap key = new FieldMap ("SITUACION", "CONTIP", "CONCOD", "FECHAVEN", "CODIGO");

        // A new key starts as pending, with the contact taken from the master list.
        key.put ("SITUACION", "0");

        key.put ("CONTIP", window.list.tipo.getObject());
        key.put ("CONCOD", window.list.codigo.getObject());

        return key;
    }

    @Override
    public void goToRecord()
    {
        FieldMap key = new FieldMap ("CODIGO");
        key.putAll (fields());
        app().openRecord ("PAGOS", key);
    }
}
