/*
 * Sets up the material version of the cost update report over TRABAMAT rows keyed by article, date
 * and work line. configureTable lays out the work key, date, customer and editable cost columns,
 * then keeps only rows with units.
 */
package app.sales;

import java.util.function.Function;

public class MaterialCostUpdateWindow extends CostUpdateReport {

    public MaterialCostUpdateWindow(AppContext ctx, Session session) {
        super(ctx, session, "TRABAMAT", "ARTICULO,FECHA,ANYO,DEPARTAMENTO,NUMERO," +
            "LINEA", "Actualizaci\u00f3n de costes sobre trabajos - Material");
    }

    /** Sets panel columns. */
    @Override
    protected void configureTable(FormGrid table) {
        table.addHiddenColumn("ANYO");
        table.addHiddenColumn("DEPARTAMENTO");
        table.addHiddenColumn("NUMERO");
        // Builds the visible work key from the hidden columns; for example 3, 2 and 15 become
        // 3.2.15, and a missing part prints as null.
        table.addComputedColumn("Trabajo", 12, (Function<FieldMap, Object>) (FieldMap m) -> {
            return m.get("ANYO") + "." + m.get("DEPARTAMENTO") + "." +
                m.get("NUMERO");
        });
        table.addColumn("FECHA", "Fecha");
        table.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        table.addJoin("C.TIPO,C.CODIGO", "TIPO,CODIGO",
            "CONTACTOS X");
        table.addColumn("CLIENTE", "", settings.getCodeLength());
        table.addJoinedColumn("X.NOMBREF", "Cliente", 32);
        table.addColumn("PCOSTE", "Precio coste", 6, false, true);
        table.addHiddenColumn("NOMBRE");
        table.setFocusColumn(7);
        table.finishColumns();
        // Keeps only rows whose UNIDADES is not zero.
        table.setFilter("UNIDADES<>0");
    }
}
