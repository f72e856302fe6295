package app.sales;

/**
 * Ventana de albaranes de compra o de venta.
 */
public class DeliveryNoteDialog extends BaseWindow2
{
    //////////////////////////////////////////////////////////

    // Parametros de gestion.
    protected ManagementParams params;

    // Parametros generales de la empresa.
    protected Session session;

    // Tipo de gestion: "COMPRAS" o "VENTAS".
    protected final String type;
    protected final String noteTable;
    protected final String lineTable;

    // Tipo de contacto: P (proveedor) o C (cliente).
    protected final String partyCode;

    // Etiqueta para el contacto (cliente o proveedor).
    protected final String partyLabel;

    // Columna y tabla del proveedor o cliente.
    protected final String partyKey;
    protected final String partyTable;

    // Pestana de datos comunes.
    PurchaseForm details;

    public DeliveryNoteDialog ( AppContext context, ManagementParams params, String type )
    {
        super (context);

        setResizable (true);
        setEditable (true);

        this.params = params;
        session = params.getGeneralParams();

        // The type must be "COMPRAS" or "VENTAS". The assert only runs when assertions are
        // enabled; any other value otherwise gets the sales tables.
        boolean purchases = type.equals ("COMPRAS");
        assert (purchases || type.equals ("VENTAS"));
        this.type = type;
        noteTable = purchases ? "COMALBARANES" : "VENALBARANES";
        lineTable = purchases ? "COMALBLIN" : "VENALBLIN";
        // Contact type letter, matching the first letter of the contact table.
        partyCode = (purchases) ? "P" : "C";

        partyLabel = (purchases) ? "Proveedor" : "Cliente";
        partyKey = (purchases) ? "PROVEEDOR" : "CLIENTE";
        partyTable = (purchases) ? "PROVEEDORES" : "CLIENTES";
    }


    /**
     * Comprobar si el usuario tiene permiso para cambiar las
     * condiciones de compra o venta.
     */

    protected boolean canChangeConditions()
    {
        UserRights perm = getApp().rights();

        if (type.equals ("COMPRAS"))
            return perm.hasPermission ("CAMBIAR_CONDICIONES_COMPRAS");

        else if (type.equals ("VENTAS"))
            return perm.hasPermission ("CAMBIAR_CONDICIONES_VENTAS");

        else
            // Parametro incorrecto.
            throw new AssertionError();
    }
}
