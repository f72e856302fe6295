/*
 * Lists only the pending payments of the contact selected in window.list from the PAGOS table. It
 * disables insert, delete, save and load, and keys rows on contact type, contact code, due date
 * and payment code. It also binds SITUACION to a constant so that only pending rows are selected.
 * newDefaultKey seeds a pending key from the master's type and code, and goToRecord opens the
 * selected payment.
 */
package app.sales;

import lib.util.ConstantValueHolder;

/**
 * Panel de acceso a la tabla PAGOS (pendientes).
 * Muestra los pagos pendientes del contacto, filtrados por
 * CONTIP (tipo de contacto) y CONCOD (código de contacto).
 */
class PendingPaymentsList extends BaseAccessPanel
{
    final CreditorsWindow window;

    PendingPaymentsList ( CreditorsWindow window )
    {
        super (window, "PAGOS", "Pagos pendientes");

        this.window = window;

        setInsertEnabled (false);
        setDeleteEnabled (false);
        setSaveEnabled (false);
        setLoadEnabled (false);
        setSqlInsertEnabled (true);

        // Must follow the window assignment, since configure reads window.list.
        configure();
    }

    private void configure()
    {
        FieldMap key = fields();
        key.addColumn ("CONTIP");   // tipo de contacto
        key.addColumn ("CONCOD");   // codigo del contacto
        key.addColumn ("FECHAVEN");
        key.addColumn ("CODIGO");

        // Solo los pagos pendientes.
        key.bind ("SITUACION", new ConstantValueHolder (Character.valueOf ('0')));

        setKeyColumns ("CONTIP,CONCOD,FECHAVEN,CODIGO");
        setMaster (window.list);

        configureColumns();
    }

    private void configureColumns()
    {
        ColumnSet cn = grid();

        cn.setFrozenColumns (3);

        // Sorts ascending with SITUACION first, so rows run from the earliest due date within a
        // contact.
        cn.addSortedColumn ("FECHAVEN", "Vencimiento",
                "SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO");

        cn.addColumn ("DOCUMENTO", "Documento", 20);

        // Forma de pago
        cn.addNumberColumn (
            "FORMAPAGO", "", 2);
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

        // Matches the pending filter bound in configure, with the contact copied from the master
        // list.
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
