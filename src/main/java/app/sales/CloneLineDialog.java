package app.sales;

/**
 * Dialog-window for setting number of times to clone
 * selected line in orders maintenance
 */
@SuppressWarnings("serial")
class CloneLineDialog extends BaseDialog {

    /** Number of times to clone */
    NumberField countModel = new NumberField(4);

    /** Orders window */
    final OrderWindow2 orderWindow;

    /**
     * Constructor
     */
    CloneLineDialog(OrderWindow2 orderWindow) {
        // Shares the application of the orders window it clones lines for.
        super(orderWindow.getApplication(), "Clonar línea de pedido");
        this.orderWindow = orderWindow;
        // Defaults to one clone so confirming straight away makes a single copy.
        setInitialValue(countModel, 1);
        // Field name used to identify the count field in the dialog.
        setFieldName(countModel, "Número de veces");
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());
        panel.addRow("Número de veces a clonar:", countModel);
        getContentPane().add(panel);
    }

}
