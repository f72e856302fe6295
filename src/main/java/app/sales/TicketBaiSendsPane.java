package app.sales;

import java.awt.BorderLayout;

class TicketBaiSendsPane extends BaseFormPanel {

    final TicketBaiSubmissionsWindow window;
    private NumberField code = new NumberField(6);
    private TextField date = new DateField(), time = new TimeField();
    private ChoiceField filter = new ChoiceField(false);

    TicketBaiSendsPane(TicketBaiSubmissionsWindow parent) {
        super(parent, "TBAIENV", "Envíos a TicketBAI");
        this.window = parent;
        initFilter();
        initColumns();
    }

    private void initFilter() {
        filter.addOption("Todo", null);
        filter.addOption("Correcto", "TBAI<>NULL");
        filter.addOption("Error", "TBAI=NULL");
        filter.addChangeListener(e -> {
            ColumnSet col = window.sentInvoicesPane.getGrid();
            col.setFilter((String) filter.getObject());
            FieldMap params = new FieldMap();
            params.put("ENVIO", code);
            col.applyFields(params);
        });
    }

    private void initColumns() {
        FieldMap f = getFields();
        f.put("CODIGO", code);
        f.put("FECHA", date);
        f.put("HORA", time);
        setKeyFields("CODIGO");
        setSearchFields("CODIGO");
        setFilterField(filter);
    }

    final void buildPanel() {
        FormPanel2 form = new FormPanel2();
        form.setBorder(new FormBorder());
        form.addLabelledLast("Código:", code);
        form.addLabelled("  Fecha:", date);
        form.addField(time);
        form.addLabelled("  Mostrar:", filter);
        TabbedPane tabbedPane = new TabbedPane();
        // These panes come from the window, so they must be built before this pane is.
        tabbedPane.addTab("Facturas enviadas", window.sentInvoicesPane.buildPanel());
        tabbedPane.addTab("Facturas anuladas", window.cancelledInvoicesPane.buildPanel());
        getContent().add(form, BorderLayout.NORTH);
        getContent().add(tabbedPane, BorderLayout.CENTER);
    }
}
