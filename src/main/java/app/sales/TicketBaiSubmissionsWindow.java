package app.sales;

/**
 * Window for TicketBAI submissions; the two invoice panes must exist before sendsPane.buildPanel,
 * since that method embeds them.
 */
public class TicketBaiSubmissionsWindow extends BaseWindow {

    TicketBaiSendsPane sendsPane;
    SentInvoicesPane sentInvoicesPane;
    CancelledInvoicesPane cancelledInvoicesPane;

    public TicketBaiSubmissionsWindow(AppContext context) {
        super(context);
        setResizable(true);
        sendsPane = new TicketBaiSendsPane(this);
        sentInvoicesPane = new SentInvoicesPane(this);
        cancelledInvoicesPane = new CancelledInvoicesPane(this);
        sendsPane.buildPanel();
    }

    /**
     * Lookup descriptor for submissions, ordered by date and then code.
     */
    public static FormDescriptor createSubmissionsDef(AppContext context) {
        FormDescriptor form = new FormDescriptor(context, "Envíos a TicketBAI", "TBAIENV", "CODIGO");
        form.addColumn("CODIGO", "Código", 6, "CODIGO");
        form.addOrderedColumn("FECHA", "Fecha", "FECHA,CODIGO");
        form.addSimpleColumn("HORA", "Hora");
        return form;
    }
}
