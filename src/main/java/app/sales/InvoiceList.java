/*
 * Read-only list of invoices from VENFACTURAS, shown as a detail of the owning contract frame's
 * header panel and linked on CODIGO. The constructor registers the key fields, then the columns.
 * The columns join each invoice to IVAREP for its tax amounts and derive a computed total from
 * them. createContent places this list above the owner's route and charge column sets.
 * printDocument prints the VENFACTURAS report for the current year, series and number.
 */
package app.sales;

import java.math.BigDecimal;
import java.util.function.Function;

import javax.swing.JComponent;

class InvoiceList extends BaseAccessPanel {
    final ContractFrame owner;

    InvoiceList(final ContractFrame owner) {
        super(owner, "VENFACTURAS", "Facturas");
        this.owner = owner;
        // All four edit operations are turned off, so the list can only be browsed and printed.
        setInsertAllowed(false);
        setEditAllowed(false);
        setDeleteAllowed(false);
        setCopyAllowed(false);
        setAutoLoad(true);
        setupFields();
    }

    private void setupFields() {
        final FieldMap fields = getFields();

        fields.add("CLIENTE");
        fields.add("ANYO");
        fields.add("SERIE");
        fields.add("NUMERO");
        // These four fields, in this order, form the composite key of one invoice row.
        setKeyFields("CLIENTE,ANYO,SERIE,NUMERO");
        setMaster(this.owner.headerPanel, "CODIGO");

        setupColumns();
    }

    private void setupColumns() {
        final ColumnSet columns = getColumns();
        // Sorting by Fecha orders rows by client, date, year, series and number, all descending,
        // so the newest invoices come first.
        columns.addSortedDateColumn("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,ANYO DESC,SERIE DESC,NUMERO DESC");
        columns.addHiddenField("ANYO");
        columns.addSortedCodeColumn("SERIE", "S", 2, "CLIENTE,ANYO,SERIE,NUMERO");
        columns.addSortedNumberColumn("NUMERO", "Nº", 6, "CLIENTE,ANYO,SERIE,NUMERO");
        columns.addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "IVAREP I");
        columns.addHiddenField("I.BASEEX");
        columns.addHiddenField("I.GASTOSF");
        for (int i = 1; i <= 4; i++) {
            columns.addHiddenField("I.IVABIM" + i);
            columns.addHiddenField("I.IVAIMP" + i);
            columns.addHiddenField("I.RECIMP" + i);
        }
        // Total is BASEEX + GASTOSF plus IVABIM, IVAIMP and RECIMP for each of four slots. For
        // example, 0 + 10 with slot 1 at 100, 21 and 5.2 and other slots at 0 gives 136.2, shown 9
        // wide with 2 decimals.
        columns.addComputedColumn("Total", 9, 2, (Function<FieldMap, Object>) (fields) -> {
            BigDecimal x = fields.getDecimal("I.BASEEX").add(fields.getDecimal("I.GASTOSF"));
            for (int i = 1; i <= 4; i++) {
                x = x.add(fields.getDecimal("I.IVABIM" + i)).add(fields.getDecimal("I.IVAIMP" + i)).add(fields.getDecimal("I.RECIMP" + i));
            }
            return x;
        });
    }

    final JComponent createContent() {
        TabbedPane tabPanel;
        SplitPane splitPane;
        final SplitPanel splitPanel = new SplitPanel(false);

        tabPanel = new TabbedPane();
        tabPanel.addTab("Facturas", getColumns());
        splitPanel.add(tabPanel, 1);

        // tabPanel is reused here because the first tab pane is already held by splitPanel.
        tabPanel = new TabbedPane();
        tabPanel.addTab("Albaranes", this.owner.routePanel.getColumns());

        final TabbedPane tabPanel2 = new TabbedPane();
        tabPanel2.addTab("Trabajos", this.owner.chargePanel.getColumns());

        // The delivery-note and work tabs share one split pane with resize weight 0.5.
        splitPane = new SplitPane(true, tabPanel, tabPanel2);
        splitPane.setResizeWeight(0.5);
        splitPanel.add(splitPane, 1);

        return splitPanel;
    }

    @Override
    public void printDocument() {
        // Only year, series and number are copied into the report filter; CLIENTE is not passed.
        final FieldMap filters = new FieldMap("ANYO", "SERIE", "NUMERO");
        filters.copyFrom(getFields());
        getReports().printReport("VENFACTURAS", filters);
    }

} // class InvoiceList
