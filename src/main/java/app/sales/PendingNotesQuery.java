/*
 * Lists POS tickets, invoices and notes with their pending amounts, and acts on the selected one.
 * applyRecord tracks the selected row's type, setting the window title and the typeLabel text used
 * later in confirmation messages. executeAction branches on that type: a note opens a menu to
 * recover it or register a cash or card payment on account through a reused DeliveryDialog, while
 * other types are confirmed and recovered. Recovery, here and in TicketsQuery, goes through
 * runRecoverProcedure, which checks the point of sale, calls TPV_RECUPERAR in a transaction and
 * loads the document into the POS when it is not linked to a note.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import data.jdbc.Transaction;
import lib.util.NumericHolder;
import lib.util.XDate;

/**
 * Diálogo que muestra la lista de notas y/o tickets del TPV.
 */
public class PendingNotesQuery extends SalesDocumentFrame {
    
    /** Etiqueta para mostrar la descripción del tipo seleccionado. */
    private String typeLabel;
    
    /** 
     * Menú de acciones disponibles para una nota.
     */
    private PopupMenu actionMenu;
    
    /** Diálogo para registrar una entrega a cuenta. */
    private DeliveryDialog paymentDialog;
  
    /** 
     * Crea un nuevo diálogo.
     */    
    public PendingNotesQuery(AppContext context, ManagementParams settings) {
        // The third constructor argument is passed as false to the parent frame; setEditable(true)
        // is applied after construction.
        super(context, settings, false);
        setEditable(true);
    }

    /**
     * Crea una lista para consultar los tickets generados en el TPV.
     */
    public static FormDescriptor newTicketsView(AppContext context, Session session) {
        // The ticket list is a separate descriptor that shares runRecoverProcedure with this
        // class.
        return new TicketsQuery(context, session);
    }
        
    /**
     * Crea una lista para consultar las notas y/o tickets pendientes de entregar.
     */
    public static FormDescriptor buildPendingView(AppContext context, Session session) {        
        // The view reads TICKETS keyed by CODIGO and TIPO; the strings given to FECHA and CLIENTE
        // list the sort columns, both starting with PENDIENTE and TIPO.
        FormDescriptor view = new FormDescriptor(
                context, "Consulta de notas pendientes", "TICKETS", "CODIGO,TIPO", 2);
        view.addColumn("FECHA", "Fecha", "PENDIENTE,TIPO,FECHA,CODIGO");
        view.addColumn("ALMACEN", " Alm. ", 3);
        view.addColumn("CAJA", " Caj. ", 2);
        view.addColumn("NUMERO", "Nº", 6);
        view.addColumn("CLIENTE", "", session.getCodeLength(), "PENDIENTE,TIPO,CLIENTE,CODIGO");
        // Customers are joined from CLIENTES, then their contact record from CONTACTOS matched on
        // customer type and code, to show the customer name NOMBREF.
        view.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        view.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
        view.addTextColumn("CX.NOMBREF", "Cliente", 30);
        view.addColumn("TOTAL", "Total", 8, 2);
        // ENTREGADO is fetched but hidden because it is only needed to compute the pending column.
        view.addHidden("ENTREGADO");
        // Pending is TOTAL minus ENTREGADO, or null when either is null. Example: TOTAL 100.00 and
        // ENTREGADO 30.00 give 70.00.
        view.addComputedColumn("Pendiente", 8, 2, (FieldMap fields) -> {
            BigDecimal total = fields.getDecimal("TOTAL"), paid = fields.getDecimal("ENTREGADO"), pending = null;
            if ((total != null) && (paid != null)) {
                pending = total.subtract(paid);
            }
            return pending;
        });
        view.addHidden("C.TIPO");
        // The lookup resolves customer type, code and name together from the CLIENTES table.
        view.addLookup("C.TIPO,CLIENTE,CX.NOMBREF", "TIPO,CODIGO,NOMBREF", context.getTable("CLIENTES"));
        return view;        
    }
        
    @Override
    public void applyRecord(FieldMap map) {
        // With no record, the ticket option stays disabled and the title and typeLabel keep their
        // previous values.
        boolean enabled = false;
        if (map != null) {
            String type = map.getString("TIPO");
            // The ticket option is enabled only for tickets (T) and invoices (F); notes, parked
            // tickets and unknown types disable it.
            enabled = type.equals("T") || type.equals("F");
            if (type.equals("T")) {
                typeLabel = "el ticket";
                setTitle("Consulta TPV: Ticket");
            } else if (type.equals("F")) {
                typeLabel = "la factura";
                setTitle("Consulta TPV: Factura");
            } else if (type.equals("N")) {
                typeLabel = "la nota";
                setTitle("Consulta TPV: Nota");
            } else if (type.equals("A")) {
                typeLabel = "el ticket aparcado";
                setTitle("Consulta TPV: Ticket aparcado");
            } else {
                typeLabel = "?";
                setTitle("Consulta TPV: ?");
            }            
        }
        // The option is set before super.applyRecord so the parent sees the updated state when it
        // applies the record.
        form.setEnabled(form.ticketOption, enabled);
        super.applyRecord(map);
    }
    
    @Override
    public void executeAction() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        FieldMap record = form.getRecord();
        // Notes get an action menu; every other type goes straight to a yes/no confirmation before
        // recovery.
        if (record.getValue("TIPO").equals("N")) {
            // The menu is built once and reused on later calls.
            if (actionMenu == null) {
                actionMenu = new PopupMenu(getWindow(), "Consulta TPV: Nota");
                actionMenu.addItem("Recuperar nota");
                actionMenu.addItem("Entrega a cuenta en efectivo");
                actionMenu.addItem("Entrega a cuenta con tarjeta bancaria");
            }
            Object opt = actionMenu.choose();
            if (opt == null) {
                // Se ha cerrado el menú sin hacer una selección
                return;
            }
            // Both payment options share one DeliveryDialog, created on first use; the chosen
            // option only decides whether the cash tab is selected.
            if ("Entrega a cuenta en efectivo".equals(opt) || "Entrega a cuenta con tarjeta bancaria".equals(opt)) {
                if (paymentDialog == null) {
                    paymentDialog = new DeliveryDialog(this);
                }
                paymentDialog.selectPaymentTab("Entrega a cuenta en efectivo".equals(opt));
                paymentDialog.prepare();
                // The list is refreshed only if the payment was accepted, so the new delivered
                // amount shows in the pending column.
                if (paymentDialog.isAccepted()) {
                    form.refresh();
                }
                return;
            } else {
                // Only "Recuperar nota" is left, and it falls through to recovery without an extra
                // confirmation.
                assert("Recuperar nota".equals(opt));
            }            
        } else {
            // With no ACTNOTA the user is asked to recover the document. Otherwise the record is a
            // payment on account of a note, and the question is whether to delete it.
            String message = record.isNull("ACTNOTA") ?
                        "¿Desea recuperar " + typeLabel + "?" :
                        "El ticket es una entrega a cuenta de una nota. No " +
                                "se puede recuperar este tipo de tickets.\n\n" +
                                "¿Desea borrar esta entrega a cuenta?";
            // Answering "No" or closing the dialog leaves the record untouched.
            if (!Dialogs.confirm(this, getTitle(), message, "Sí", "No", Dialogs.QUESTION)) {
                return;
            }
        }
        recoverSelected();
    }
    
    /**
     * Recupera el registro seleccionado y refresca la lista.
     */
    private void recoverSelected() throws EOFException, FileNotFoundException, 
            InterruptedIOException, UnsupportedEncodingException, SocketException, 
            SQLException {
        // Document fields come from the selected record, while seller and customer details come
        // from the form's own fields.
        FieldMap record = form.getRecord();
        runRecoverProcedure(getWindow(),
                /* Código: */ record.getInteger("CODIGO"),
                /* Almacén: */ record.getInteger("ALMACEN"),
                /* Caja: */ record.getInteger("CAJA"),
                /* Tipo: */ record.getString("TIPO"),
                /* Fecha: */ record.getDate("FECHA"),
                /* Vendedor: */ (Integer) form.sellerField.getObject(),
                /* Nombre del vendedor: */ form.sellerNameField.getString(),
                /* Cliente: */ (Integer) form.customerField.getObject(),
                /* Nombre del cliente: */ form.customerNameField.getString(),
                /* Bloqueado: */ (Boolean) form.customerBlocked.getObject(),
                /* Albarán valorado: */ (Boolean) form.customerValuedNotes.getObject(),
                /* Nº copias albarán: */ (Integer) form.customerNoteCopies.getObject(),
                /* Nº copias factura: */ (Integer) form.customerInvoiceCopies.getObject(),
                /* Observaciones: */ (String) form.customerNotes.getObject(),
                /* Total: */ record.getDecimal("TOTAL"),
                /* Nota: */ record.getInteger("ACTNOTA"),
                /* Origen: */ record.getString("OBSERV"));
        // The list is refreshed after the procedure so recovered or deleted documents disappear
        // from it.
        refreshList();
    }

    /** 
     * Ejecuta el procedimiento TPV_RECUPERAR sobre un ticket, factura o nota
     * y, si no tiene nota asociada, lo carga en el punto de venta.
     */
    static void runRecoverProcedure(
            AppContext context, 
            Integer codigo, Integer almacen, Integer caja, String tipo, XDate 
            fecha, Integer vendedor, String nombreVendedor, Integer cliente, 
            String nombreCliente, Boolean bloqueado, Boolean albvalor, Integer 
            copiesA, Integer copiesF, String observaciones, BigDecimal total, 
            Integer actnota, String origen) throws EOFException, FileNotFoundException, 
            InterruptedIOException, UnsupportedEncodingException, SocketException, 
            SQLException {
        // Runs on the caller's thread up to the checks, so a POS not in line mode or with an
        // active ticket is rejected before any database work starts.
        final Connection connection = context.getConnection();
        PosWindow pos = (PosWindow) context.get("TPV");
        if (!pos.isLineMode()) {
            throw new SQLException("El TPV no está preparado.");
        }
        if (pos.isTicketActive()) {
            throw new SQLException("No se puede recuperar " + tipo + " por que hay un ticket activo en el punto de venta.");
        }
        // A holder carries the TOTAL returned by the procedure out of the task lambda, which
        // cannot assign a local variable.
        NumericHolder totalHolder = new NumericHolder();
        context.runTask(() -> {
            try (Transaction t = new Transaction(connection)) {
                // The eleven parameters are bound by position: the document's code, warehouse,
                // register, type, date, seller, customer and total, then the current POS
                // warehouse, register and date.
                try (PreparedStatement pstmt = connection.prepareStatement("CALL TPV_RECUPERAR (?,?,?,?,?,?,?,?,?,?,?)")) {
                    int index = 1;
                    pstmt.setObject(index++, codigo);
                    pstmt.setObject(index++, almacen);
                    pstmt.setObject(index++, caja);
                    pstmt.setObject(index++, tipo);
                    pstmt.setObject(index++, fecha);
                    pstmt.setObject(index++, vendedor);
                    pstmt.setObject(index++, cliente);
                    pstmt.setObject(index++, total);
                    pstmt.setObject(index++, pos.getWarehouseId());
                    pstmt.setObject(index++, pos.getCashRegisterId());
                    pstmt.setObject(index++, pos.getDate());
                    ResultSet rset = pstmt.executeQuery();
                    rset.next();
                    // The procedure's TOTAL, not the one passed in, is the value later loaded into
                    // the POS.
                    totalHolder.setValue((Object) rset.getBigDecimal("TOTAL"));
                    t.commit();
                }
            } catch (Throwable e) {
                // Rethrows unchanged so SQLException and the I/O exceptions can leave the task
                // lambda.
                throw sneakyThrow(e);
            }
        });
        // A document linked to a note through ACTNOTA is a payment on account; the procedure is
        // run for it but nothing is loaded into the POS.
        if (actnota == null) {
            pos.load(codigo, vendedor, nombreVendedor, cliente, nombreCliente, 
                    bloqueado, albvalor, copiesA, copiesF, observaciones, 
                    (BigDecimal) totalHolder.getValue(), origen);
        }
    }

    /** Relanza una excepción comprobada sin tener que declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Throws the given exception as if unchecked; the unused return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }

}
