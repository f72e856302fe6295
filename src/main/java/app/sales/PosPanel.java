package app.sales;

import java.beans.PropertyVetoException;
import java.math.BigDecimal;

import lib.util.ObjectHolder;

/**
 * The sale panel of the point-of-sale window, under the names that the window, its dialogs and
 * its product buttons use for the sale panel's own fields and steps.
 */
class PosPanel extends PosSalePanel {

    /** The client's defaults for the sale documents: valued delivery note, copies and notes. */
    final ObjectHolder albaranValoradoField;
    final ObjectHolder copiasAlbaranField;
    final ObjectHolder copiasFacturaField;
    final ObjectHolder observacionesField;

    /** Whether a sale may be kept as a reservation. */
    boolean reservasPermitidas;

    PosPanel(PosWindow window) {
        super(window);
        albaranValoradoField = clienteAlbValor;
        copiasAlbaranField = clienteCopiasAlb;
        copiasFacturaField = clienteCopiasFac;
        observacionesField = clienteObservaciones;
    }

    /** Records a line of the given units of an article. */
    void addLine(BigDecimal units, String article) {
        registrarAsync(units, article);
    }

    /** Loads the article typed in the article field and moves on. */
    void cambiarArticulo() {
        validarArticulo();
    }

    /**
     * Reads the register again, as the sale panel does; a sale under way (a note or parked ticket
     * recovered, an order served, a line entered) keeps the client that its ticket holds, which
     * TPV_REGISTRAR and TPV_FINALIZAR check: the register's client is the one of a new sale.
     */
    @Override
    void setModoPuntoVenta(boolean inicio) {
        ObjectHolder[] cliente = { clienteField, clienteNombreField, bloqueadoField, clienteAlbValor, clienteCopiasAlb, clienteCopiasFac, clienteObservaciones };
        Object[] valores = new Object[cliente.length];
        for (int i = 0; i < cliente.length; i++) {
            valores[i] = cliente[i].getObject();
        }
        super.setModoPuntoVenta(inicio);
        if (!ticketLineas.isNullValue("TICKET")) {
            for (int i = 0; i < cliente.length; i++) {
                cliente[i].setObject(valores[i]);
            }
        }
    }

    /** Makes the sale fill the window's desktop. */
    void maximizar() {
        try {
            setMaximum(true);
        } catch (PropertyVetoException x) {
            showError(x);
        }
    }
}
