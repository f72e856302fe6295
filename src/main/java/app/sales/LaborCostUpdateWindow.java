/*
 * Dialog for editing hourly labor costs on work lines. It builds a LaborCostUpdatePanel, which
 * calls buildLaborTable while binding its fields and calls buildKeyRecord when the user moves to
 * the update tab. The table reads TRABAMOB rows keyed by worker, date and work line, joins in the
 * work, customer and contact name, and leaves PCOSTE editable.
 */
package app.sales;

import java.sql.Connection;
import java.util.function.Function;

import lib.util.TextUtils;

public class LaborCostUpdateWindow extends BaseDialog3 {

    /**
     * Must be set before the panel is built, since both the panel and buildLaborTable read its
     * code length.
     */
    Session session;

    public LaborCostUpdateWindow(AppContext ctx, Session session) {
        super(ctx, "Actualización de costes sobre trabajos - Mano de obra");
        this.session = session;
        new LaborCostUpdatePanel(this);
    }

    /**
     * Returns record used to access cost records.
     */
    final FieldMap buildKeyRecord() {
        FieldMap map = new FieldMap();
        String[] fields = TextUtils.splitCsv("OPERARIO,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA");
        // Starting at index 1 leaves out OPERARIO, so the record holds FECHA, ANYO, DEPARTAMENTO,
        // NUMERO and LINEA; the update panel checks that getKey(1) is FECHA before setting the
        // date bounds.
        for (int i = 1; i < fields.length; ++i) {
            map.addField(fields[i]);
        }
        return map;
    }

    /**
     * Creates and returns browse panel.
     */
    final BrowsePanel buildLaborTable() {
        Connection c = getApplication().getConnection();
        BrowsePanel table = new LaborCostTable(this, 9, c, "TRABAMOB",
                "OPERARIO,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA", 1);
        table.addKeyField("ANYO");
        table.addKeyField("DEPARTAMENTO");
        table.addKeyField("NUMERO");
        // Shows the work key as ANYO.DEPARTAMENTO.NUMERO; for example 3, 2 and 15 give 3.2.15.
        table.addComputedColumn("Trabajo", 12, (Function<FieldMap, Object>) (FieldMap m) -> {
            return m.get("ANYO") + "." + m.get("DEPARTAMENTO") + "." +
                    m.get("NUMERO");
        });
        table.addColumn("FECHA", "Fecha");
        // The outer joins chain the work, then its customer, then that customer's contact, so a
        // row still appears when a link has no match.
        table.addOuterJoin("ANYO,DEPARTAMENTO,NUMERO", "ANYO,DEPARTAMENTO,NUMERO", "TRABAJOS T");
        table.addOuterJoin("T.CLIENTE", "CODIGO", "CLIENTES C");
        table.addOuterJoin("C.TIPO,C.CODIGO", "TIPO,CODIGO", "CONTACTOS X");
        table.addTextColumn("T.CLIENTE", "", session.getCodeLength());
        table.addCheckColumn("X.NOMBREF", "Cliente", 32);
        // PCOSTE is the edited hourly cost; LaborCostTable writes zero into an empty cost before
        // saving the row.
        table.addLookupColumn("PCOSTE", "Coste hora", 7, 2, false, true);
        table.setEditColumn(7);
        table.initialize();
        return table;
    }
}
