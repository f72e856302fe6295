/*
 * Lists, read-only, the sales notes issued from the register day shown in registerTab. Rows are
 * keyed by the register key plus note year, series and number. The grid joins each note to its
 * client's contact name and total, and the panel below shows the time and seller. runAction opens
 * the selected note in the "VENALBARANES" window.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class SalesNotesTab extends BaseAccessPanel {

    final CashRegisterWindow owner;

    private TextField seller;
    private TextField sellerName;
    private TextField time;

    SalesNotesTab(CashRegisterWindow owner) {
        super(owner, "CAJASALB", "Albaranes");
        this.owner = owner;
        seller = new NumberField(owner.settings.codeLength());
        sellerName = new TextField(40);
        time = new TimeField();
        setInsertAllowed(false);
        setDeleteAllowed(false);
        setUpdateAllowed(false);
        // Enables the action that opens the selected sales note.
        setActionEnabled(true);
        String keys = "ALMACEN,NUMERO,FECHA,ALBANYO,ALBSERIE,ALBNUMERO";
        defineFields(keys);
        defineGrid(keys);
    }

    private void defineFields(String keys) {
        FieldMap fieldMap = fields();
        fieldMap.declare("ALMACEN");
        fieldMap.declare("NUMERO");
        fieldMap.declare("FECHA");
        fieldMap.bind("HORA", time);
        fieldMap.declare("ALBANYO");
        fieldMap.declare("ALBSERIE");
        fieldMap.declare("ALBNUMERO");
        fieldMap.bind("VENDEDOR", seller);
        setKeyColumns(keys);
        setMaster(owner.registerTab);
        // Fills sellerName from REPRESENTANTES using the stored seller code.
        BindingHelper.link(this, seller, sellerName, "REPRESENTANTES");
        setEditable(time, false);
        setEditable(seller, false);
    }

    private void defineGrid(String keys) {
        ColumnSet columnSet = grid();
        columnSet.addNumberKey("ALBANYO", "Año", 4, keys);
        columnSet.addTextKey("ALBSERIE", "S.", 2, keys);
        columnSet.addNumberKey("ALBNUMERO", "Nº", 6, keys);
        // Joins the sales note by year, series and number, then goes through CLIENTES to CONTACTOS
        // for the client's name.
        columnSet.join("ALBANYO,ALBSERIE,ALBNUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
        columnSet.addNumberColumn("A.CLIENTE", "", owner.settings.codeLength());
        columnSet.join("A.CLIENTE", "CODIGO", "CLIENTES C");
        columnSet.join("C.TIPO,C.CODIGO", "TIPO,CODIGO", "CONTACTOS");
        columnSet.addTextColumn("CONTACTOS.NOMBREF", "Cliente", 28);
        columnSet.addDecimalColumn("A.TOTALBARAN", "Importe", 7, 2);
    }

    @Override
    public void runAction() {
        // Opens the note only when year, series and number are all present, renaming them to ANYO,
        // SERIE and NUMERO as the sales-note window expects. If any part is null, nothing opens.
        Object year = fields().value("ALBANYO");
        Object series = fields().value("ALBSERIE");
        Object noteNumber = fields().value("ALBNUMERO");
        if (year != null && series != null && noteNumber != null) {
            FieldMap fields = new FieldMap("ANYO", "SERIE", "NUMERO");
            fields.put("ANYO", year);
            fields.put("SERIE", series);
            fields.put("NUMERO", noteNumber);
            windowManager().open("VENALBARANES", fields);
        }
    }

    /**
     * Puts the grid in the centre with the time and seller of the selected row beneath it.
     */
    final JComponent buildPanel() {
        FormPanel formPanel = new FormPanel();
        formPanel.setBorder(new FormBorder());
        formPanel.addField("Hora:", time);
        formPanel.addSpacer();
        formPanel.addFieldPair("Vendedor:", seller, sellerName);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(grid(), "Center");
        panel.add(formPanel, "South");
        return panel;
    }
}
