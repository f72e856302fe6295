package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Read-only list of cancelled invoices in the selected submission, laid out like the sent-invoices
 * pane.
 */
class CancelledInvoicesPane extends BaseAccessPanel {

    final TicketBaiSubmissionsWindow window;

    CancelledInvoicesPane(TicketBaiSubmissionsWindow parent) {
        super(parent, "TBAINUL", "Facturas anuladas");
        this.window = parent;
        setInsertable(false);
        setUpdatable(false);
        setDeletable(false);
        setSelectable(true);
        initFields();
        initGrid();
    }

    private void initFields() {
        FieldMap f = getFields();
        f.add("ENVIO");
        f.add("ANYO");
        f.add("SERIE");
        f.add("NUMERO");
        setKeyFields("ENVIO,ANYO,SERIE,NUMERO");
        // Linked to the sends pane, so the list changes whenever the selected submission changes.
        setSource(window.sendsPane);
    }

    private void initGrid() {
        String keys = "ENVIO,ANYO,SERIE,NUMERO";
        ColumnSet col = createColumnSet(9);
        col.addColumn("ANYO", "Año", 4, keys);
        col.addKeyColumn("SERIE", "S", 2, keys);
        col.addColumn("NUMERO", "Nº", 6, keys);
    }

    final JComponent buildPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getGrid(), BorderLayout.WEST);
        // The grid sits on the west side and the XML viewer takes the rest of the width.
        panel.add(new TbaiXmlPanel(this, "TBAINUL", false), BorderLayout.CENTER);
        return panel;
    }

    @Override
    public void showMenu() {
        getContext().openForm("VENFACTURAS", getFields());
    }
}
