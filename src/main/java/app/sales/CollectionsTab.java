/*
 * Lists, read-only, the invoice collections recorded for the register day currently shown in
 * registerTab. Rows are keyed by the register key plus COBRO. The grid joins each collection to
 * its document, amount and client name, and the card fields under the grid show card, holder and
 * authorisation for the selected row.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CollectionsTab extends BaseAccessPanel {

    final CashRegisterWindow owner;

    private TextField cardNumber;
    private TextField cardDescription;
    private TextField cardHolder;
    private TextField authCode;

    CollectionsTab(CashRegisterWindow owner) {
        super(owner, "CAJASCOB", "Cobros facturas");
        this.owner = owner;
        cardNumber = new NumberField(owner.settings.codeLength());
        cardDescription = new TextField(40);
        cardHolder = new TextField(30);
        authCode = new TextField(10);
        // Insert, delete and update are all turned off, so the tab only displays data.
        setInsertAllowed(false);
        setDeleteAllowed(false);
        setUpdateAllowed(false);
        String keys = "ALMACEN,NUMERO,FECHA,COBRO";
        defineFields(keys);
        defineGrid(keys);
    }

    private void defineFields(String keys) {
        FieldMap fieldMap = fields();
        // The key columns are declared without widgets so they are still read, and the master link
        // and row key can use them.
        fieldMap.declare("ALMACEN");
        fieldMap.declare("NUMERO");
        fieldMap.declare("FECHA");
        fieldMap.declare("COBRO");
        fieldMap.bind("BANTARJETA", cardNumber);
        fieldMap.bind("BANTITULAR", cardHolder);
        fieldMap.bind("BANAUTORIZ", authCode);
        setKeyColumns(keys);
        // Ties these rows to the register record shown in registerTab.
        setMaster(owner.registerTab);
        // Fills cardDescription from BANTARJETAS using the stored card number.
        addDescriptionLookup(cardNumber, cardDescription, "BANTARJETAS");
        setEditable(cardNumber, false);
        setEditable(cardHolder, false);
        setEditable(authCode, false);
    }

    private void defineGrid(String keys) {
        ColumnSet columnSet = grid();
        columnSet.addCodeKey("COBRO", "", keys);
        columnSet.join("COBRO", "CODIGO", "COBROS");
        columnSet.addColumn("COBROS.DOCUMENTO", "Documento", 20);
        columnSet.addNumberColumn("COBROS.CLIENTE", "", owner.settings.codeLength());
        // A two-step join: the collection's client is looked up in CLIENTES, and that client's
        // type and code are then matched in CONTACTOS to get NOMBREF.
        columnSet.join("COBROS.CLIENTE", "CODIGO", "CLIENTES C");
        columnSet.join("C.TIPO,C.CODIGO", "TIPO,CODIGO", "CONTACTOS X");
        columnSet.addTextColumn("X.NOMBREF", "Cliente", 20);
        columnSet.addDecimalColumn("COBROS.IMPORTE", "Importe", 7, 2);
        // Flag column "T" is set for each row that has a card number, that is, where BANTARJETA is
        // not null.
        columnSet.addFlagColumn("T", (Function<FieldMap, Object>) fieldMap -> !fieldMap.isNull("BANTARJETA"));
    }

    /**
     * Puts the grid in the centre and the card details of the selected row below it.
     */
    final JComponent buildPanel() {
        FormPanel cardPanel = new FormPanel();
        cardPanel.addFieldPair("Tarjeta bancaria:", cardNumber, cardDescription);
        FormPanel holderPanel = new FormPanel();
        holderPanel.addField("Titular:", cardHolder);
        holderPanel.addField("Nº autorización:", authCode);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new FormBorder());
        panel.add(cardPanel, "North");
        panel.add(holderPanel, "Center");
        JPanel content = new JPanel(new BorderLayout());
        content.add(grid(), "Center");
        content.add(panel, "South");
        return content;
    }
}
