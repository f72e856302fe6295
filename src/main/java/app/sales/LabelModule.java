/*
 * Window for article labels: the constructor builds a LabelForm and its panel, and the static
 * buildTableConfig describes the ARTICETIQ list view with a join that adds article names.
 */
package app.sales;

public class LabelModule extends BaseWindow {
    /**
     * Null until the form's custom action first creates it.
     */
    PriceChangeLabelDialog labelDialog;

    public LabelModule(AppContext parent) {
        super(parent);
        (new LabelForm(this)).createPanel();
    }

    public static FormDescriptor buildTableConfig(AppContext context) {
        FormDescriptor config = new FormDescriptor(context, "Etiquetas de artículos", "ARTICETIQ", "CODIGO");
        // The same four-column key is given to every sortable column below.
        String key = "ALMACEN,ARTICULO,SERIE,CODIGO";
        config.addSortableNumberColumn("ALMACEN", " Alm. ", 3, key);
        config.addSortableColumn("ARTICULO", "Artículo", 15, key);
        config.addSortableColumn("SERIE", "Serie", 15, key);
        // Joins ARTICULOS, aliased A, on ARTICULO = CODIGO so A.NOMBRE can be listed.
        config.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
        config.addColumn("A.NOMBRE", "Nombre", 45);
        config.addNumberColumn("NUMERO", " Número ", 6);
        // Maps ARTICULO and A.NOMBRE onto CODIGO and NOMBRE of ARTICULOS.
        config.addLookup("ARTICULO,A.NOMBRE", "CODIGO,NOMBRE", context.getTable("ARTICULOS"));
        return config;
    }
}
