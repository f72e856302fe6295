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

    /** Makes the sale fill the window's desktop. */
    void maximizar() {
        try {
            setMaximum(true);
        } catch (PropertyVetoException x) {
            showError(x);
        }
    }
}
