package app.sales;

import javax.swing.JComponent;

/**
 * Read-only list of invoices in the selected submission, keyed by submission and invoice number.
 */
class SentInvoicesPane extends BaseAccessPanel {

    final TicketBaiSubmissionsWindow window;

    SentInvoicesPane(TicketBaiSubmissionsWindow parent) {
        super(parent, "TBAIFAC", "Facturas enviadas");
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
        // Follows the submission chosen in the sends pane.
        setSource(window.sendsPane);
    }

    private void initGrid() {
        String keys = "ENVIO,ANYO,SERIE,NUMERO";
        ColumnSet col = createColumnSet(9);
        col.addColumn("ANYO", "Año", 4, keys);
        col.addKeyColumn("SERIE", "S", 2, keys);
        col.addColumn("NUMERO", "Nº", 6, keys);
        col.addTextColumn("TBAI", "TicketBAI", 39);
    }

    final JComponent buildPanel() {
        SplitPane pane = new SplitPane(true, getGrid(), new TbaiXmlPanel(this, "TBAIFAC"));
        pane.setResizeWeight(1);
        return pane;
    }

    @Override
    public void showMenu() {
        // The menu opens the invoice form for the selected row's key.
        getContext().openForm("VENFACTURAS", getFields());
    }
}
