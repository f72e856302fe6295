/*
 * Lists TICKETS rows of all POS types and offers recovery and printing of the selected one. The
 * constructor joins each row to its customer, its seller contact (type 'R'), the cash register's
 * daily state and the ticket and invoice formats with their printers, keeping these as hidden
 * columns that the recover and print actions read. Two computed columns split each amount into
 * cash and card parts. applyRecord retitles the form and enables printing by document type, and
 * the toolbar adds the recover and print buttons, whose handlers reload the list afterwards.
 */
package app.sales;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Formulario que contiene la lista de tickets y/o notas del TPV.
 *
 */
class TicketsQuery extends FormDescriptor {
    
    /** Contexto de la aplicación. */
    private WeakReference rootRef;
    /** Botón para imprimir un ticket. */
    private ActionButton printButton;

    /** 
     * Crea un nuevo formulario.
     */
    TicketsQuery(AppContext context, Session session) {
        // The key columns CODIGO and TIPO identify a row; the string given to NUMERO lists the
        // sort order FECHA, ALMACEN, CAJA, TIPO, NUMERO.
        super(context, "", "TICKETS", "CODIGO,TIPO", 4);
        // The print button is created before any record is applied, since applyRecord enables or
        // disables it.
        this.printButton = createPrintButton();
        // The context is held through a WeakReference; recoverTicket and printTicket obtain it
        // through rootRef.get().
        this.rootRef = new WeakReference(context);
        addColumn("NUMERO", "Nº", 6, "FECHA,ALMACEN,CAJA,TIPO,NUMERO");
        addLabel("HORA", "Hora");
        addColumn("CLIENTE", "", session.getCodeLength());
        addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        addHidden("C.ALBVALOR");
        addHidden("C.NCOPIASA");
        addHidden("C.NCOPIASF");
        addHidden("C.BLOQUEADO");
        addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
        addTextColumn("CX.NOMBREF", "Cliente", 30);
        addHidden("CX.OBSERV");
        addColumn("VENDEDOR", " Vendedor ", session.getCodeLength());
        // Sellers are stored as contacts of type 'R'; the join supplies the seller name passed on
        // recovery.
        addJoin("'R',VENDEDOR", "TIPO,CODIGO", "CONTACTOS V");
        addHidden("V.NOMBREF");
        // CAJASPVH is matched on warehouse, register and date to read CERRADA, which blocks
        // recovery from a closed register.
        addJoin("ALMACEN,CAJA,FECHA", "ALMACEN,NUMERO,FECHA", "CAJASPVH");
        addHidden("CAJASPVH.CERRADA");
        addJoin("ALMACEN,CAJA", "ALMACEN,NUMERO", "CAJASPV");
        addHidden("CAJASPV.FORTICKET");
        addHidden("CAJASPV.FORVENFAC");
        // Ticket and invoice formats are joined separately so printTicket can choose the format
        // and printer by document type.
        addJoin("CAJASPV.FORTICKET", "CODIGO", "FORTICKETS");
        addHidden("FORTICKETS.IMPRESORA");
        addJoin("CAJASPV.FORVENFAC", "CODIGO", "FORVENFAC");
        addHidden("FORVENFAC.IMPRESORA");
        addHidden("ANYO");
        addHidden("FECHA");
        addHidden("ALMACEN");
        addHidden("CAJA");
        addHidden("TIPO"); // F/N/T/A
        addHidden("CODIGO");
        addHidden("ACTNOTA");
        addHidden("TOTAL");
        addHidden("ENTREGADO");
        addHidden("BANTARJETA");
        addHidden("OBSERV");
        // Without a card, the whole TOTAL counts as cash; with a card, only ENTREGADO is cash.
        // Example: TOTAL 100.00, ENTREGADO 40.00, card set gives 40.00 cash.
        addComputedColumn("Efectivo", 8, 2, (FieldMap map) -> {
            Object value;
            if (map.getValue("BANTARJETA") == null) {
                // Sin tarjeta: se muestra el importe total de la venta.
                value = map.getValue("TOTAL");
            } else {
                // Se han hecho entregas a cuenta en efectivo. Sólo se muestra 
                // el efectivo entregado.
                value = map.getValue("ENTREGADO");
            }
            return value;
        });
        // The card part is TOTAL minus ENTREGADO, or TOTAL when nothing was delivered, and is
        // shown only when BANTARJETA is set. With the example above the card column shows 60.00;
        // without a card it stays empty.
        addComputedColumn("Tarjeta", 8, 2, (FieldMap map) -> {
            Object value = null;
            BigDecimal total = map.getDecimal("TOTAL"), paid = map.getDecimal("ENTREGADO");
            if (paid != null) {
                total = total.subtract(paid);
            }
            if (map.getValue("BANTARJETA") == null) {
                value = null;
            } else {
                value = total;
            }
            return value;
        });        
    }
    
    @Override
    public void applyRecord(String status, FieldMap map, boolean apply) {
        // Any TIPO other than A, F, N or T raises AssertionError.
        switch (map.getChar("TIPO")) {
            case 'A':
                setTitle("Consulta de tickets aparcados");
                // Parked tickets cannot be printed, so the button is disabled for them.
                printButton.setEnabled(false);
                break;
            case 'F':
                setTitle("Consulta de facturas");
                printButton.setEnabled(true);
                break;
            case 'N':
                setTitle("Consulta de notas");
                printButton.setEnabled(true);
                break;
            case 'T':
                setTitle("Consulta de tickets");
                printButton.setEnabled(true);
                break;
            default:
                throw new AssertionError();
        }
        super.applyRecord(status, map, apply);        
    }
    
    @Override
    protected void addToolbarItems(JToolBar toolBar) {
        // The default items come first, then the recover and print buttons, each after a
        // separator.
        addDefaultToolbarItems(toolBar);
        toolBar.addSeparator();
        addToolbarButton(toolBar, createRecoverButton());
        toolBar.addSeparator();
        addToolbarButton(toolBar, printButton);
    }

    /**
     * Devuelve el botón para ejecutar el procedimiento TPV_RECUPERAR.
     */
    private ActionButton createRecoverButton() {
        // Recovery is followed by a reload; any exception or assertion error is shown to the user
        // instead of being propagated.
        ActionListener listener = (ActionEvent event) -> {
            try {
                recoverTicket();
                reload();
            } catch (AssertionError | Exception err) {
                showError(err);
            }
        };
        String caption = ButtonFactory.caption("Recuperar");
        ActionButton button = new ActionButton(AppIcons.recover);
        button.setToolTipText(caption);
        button.addListener(listener);
        // The ButtonFactory shortcut is bound in the window-wide input map to the caption, and the
        // caption is mapped to ClearAction.create() in the action map.
        button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(ButtonFactory.getShortcut(), caption);
        button.getActionMap().put(caption, ClearAction.create());
        return button;
    }
    
    /**
     * Devuelve el botón para imprimir un ticket. No se puede imprimir un 
     * ticket aparcado.
     */
    private ActionButton createPrintButton() {
        // Errors from printing are shown the same way, and the list is reloaded after printing.
        ActionListener listener = (ActionEvent event) -> {
            try {
                printTicket();
                reload();
            } catch (AssertionError | Exception err) {
                showError(err);
            }
        };
        ActionButton button = new ActionButton(AppIcons.print);
        button.addListener(listener);
        // The button gets its caption "Imprimir", width 80 and key "P" from ButtonFactory.
        ButtonFactory.configure(button, "Imprimir", 80, "P");
        return button;
    }
    
    /**
     * Procedimiento que ejecuta el botón 'Recuperar'.
     */
    private void recoverTicket() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        FieldMap record = currentRecord();
        // Without a selected row the button does nothing.
        if (record == null) {
            return;
        }
        // A document whose register is already closed for that date cannot be recovered.
        if (record.getBool("CAJASPVH.CERRADA")) {
            throw new SQLException("La caja está cerrada.");
        }
        // When ACTNOTA is set the row is a payment on account of a note, so the question asks to
        // delete that payment instead of recovering it.
        String message = record.isNull("ACTNOTA") ? 
                "¿Desea recuperar el ticket?" :
                "El ticket es una entrega a cuenta de una nota. No " +
                        "se puede recuperar este tipo de tickets.\n\n" +
                        "¿Desea borrar esta entrega a cuenta?";
        if (!Dialogs.confirm(this, getTitle(), message, "Sí", "No", Dialogs.QUESTION)) {
            return;
        }
        // All seller and customer data come from this row's hidden joined columns, unlike
        // PendingNotesQuery, which takes them from its form fields.
        PendingNotesQuery.runRecoverProcedure((AppContext)rootRef.get(),
                /* Código: */ record.getInteger("CODIGO"),
                /* Almacén: */ record.getInteger("ALMACEN"),
                /* Caja: */ record.getInteger("CAJA"),
                /* Tipo: */ record.getString("TIPO"),
                /* Fecha: */ record.getDate("FECHA"),
                /* Vendedor */ record.getInteger("VENDEDOR"),
                /* Nombre del vendedor: */ record.getString("V.NOMBREF"),
                /* Cliente: */ record.getInteger("CLIENTE"),
                /* Nombre del cliente: */ record.getString("CX.NOMBREF"),
                /* Bloqueado: */ record.getBool("C.BLOQUEADO"),
                /* Albarán valorado: */ record.getBool("C.ALBVALOR"),
                /* Copias albarán: */ record.getInteger("C.NCOPIASA"),
                /* Copias factura: */ record.getInteger("C.NCOPIASF"),
                /* Observaciones: */ record.getString("CX.OBSERV"),
                /* Total: */ record.getDecimal("TOTAL"),
                /* Nota: */ record.getInteger("ACTNOTA"),
                /* Origen: */ record.getString("OBSERV"));
    }
    
    /**
     * Imprime el ticket, factura o nota seleccionado.
     */
    private void printTicket() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
        FieldMap record = currentRecord();
        if (record == null) {
            return;
        }
        PosWindow pos = (PosWindow) ((AppContext)rootRef.get()).get("TPV");
        // Printing is refused unless the point of sale is in line mode.
        if (!pos.isLineMode()) {
            throw new SQLException("El TPV no está preparado.");
        }
        Integer codigo = record.getInteger("CODIGO");
        String type = record.getString("TIPO");
        // Tickets and notes print with the register's ticket format and printer; invoices use the
        // invoice format and printer. The assertion holds that the type is exactly one of T, N or
        // F, which parked tickets never reach because their button is disabled.
        boolean ticket = "T".equals(type) || "N".equals(type);
        assert(ticket ^ "F".equals(type));
        pos.doPrint(codigo, type,
                record.getInteger(ticket ? "CAJASPV.FORTICKET" : "CAJASPV.FORVENFAC"),
                record.getString(ticket ? "FORTICKETS.IMPRESORA" : "FORVENFAC.IMPRESORA"),
                true);
    }
    
}
