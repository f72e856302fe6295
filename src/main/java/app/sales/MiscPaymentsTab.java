/*
 * Lists, read-only, the miscellaneous collections and payments of the register day shown in
 * registerTab. Rows are keyed by the register key plus TIPO and CODIGO. A computed column shows
 * the contact's name or, when there is no contact, the row's observations, and the full
 * observations text appears beside the grid.
 */
package app.sales;

import java.util.function.Function;

import javax.swing.JComponent;

class MiscPaymentsTab extends BaseAccessPanel {

    final CashRegisterWindow owner;

    private TextAreaPanel observations = new TextAreaPanel(2, 2);

    MiscPaymentsTab(CashRegisterWindow owner) {
        super(owner, "CAJASCPV", "Cobros y pagos varios");
        this.owner = owner;
        // Insert, delete and update are all turned off, so the tab only displays data.
        setInsertAllowed(false);
        setDeleteAllowed(false);
        setUpdateAllowed(false);
        String keys = "ALMACEN,NUMERO,FECHA,TIPO,CODIGO";
        defineFields(keys);
        defineGrid(keys);
    }

    private void defineFields(String keys) {
        FieldMap dataMap = fields();
        dataMap.declare("ALMACEN");
        dataMap.declare("NUMERO");
        dataMap.declare("FECHA");
        dataMap.declare("TIPO");
        dataMap.declare("CODIGO");
        dataMap.bind("OBSERV", observations);
        setKeyColumns(keys);
        setMaster(owner.registerTab);
        // Observations are shown but cannot be edited.
        setEditable(observations, false);
    }

    private void defineGrid(String keys) {
        ColumnSet columnSet = grid();
        columnSet.addTextKey("TIPO", " T ", 1, keys);
        columnSet.addHidden("CODIGO");
        columnSet.addNumberColumn("CONCOD", "Código", owner.settings.codeLength());
        // The contact join uses CONTIP and CONCOD. The name and observations columns are fetched
        // hidden only so that the computed column below can read them.
        columnSet.join("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS C");
        columnSet.addHidden("C.NOMBREF");
        columnSet.addHidden("OBSERV");
        // Shows the contact name, or the observations when there is no contact.
        columnSet.addComputedColumn("Nombre / Descripción", 30, (Function<FieldMap, Object>) dataMap -> {
            Object field = dataMap.value("C.NOMBREF");
            return field != null ? field : dataMap.value("OBSERV");
        });
        columnSet.addDecimalColumn("IMPORTE", "Importe", 7, 2);
    }

    final JComponent buildPanel() {
        SplitPane splitPane = new SplitPane(true, grid(), observations);
        // A weight of 1.0 gives all extra space on resize to the grid, and the observations pane
        // keeps its size.
        splitPane.setResizeWeight(1.0);
        return splitPane;
    }
}
