package app.sales;

import javax.swing.JComponent;

/**
 * Mantenimiento de prefijos de códigos de barras del TPV (PREFIJOSPV): por
 * artículo, número de dígitos a descartar del código leído.
 */
public class BarcodePrefixPanel extends BaseWindow {
    /**
     * Window to keep, for each article, how many digits are dropped from a scanned barcode.
     */
    public BarcodePrefixPanel(AppContext applicationContext) {
        super(applicationContext);
        TextField artic = new TextField(15); // ARTICULO
        NumberField suffAe = new NumberField(1); // SUFIJO
        TextField nomArt = new TextField(45); // nombre del artículo
        final BaseForm dlgPan = new BaseForm(this, "PREFIJOSPV", "TPV - Prefijos de c\u00f3digos de barras");
        final FieldMap params = dlgPan.getFields();
        params.bind("ARTICULO", artic);
        params.bind("SUFIJO", suffAe);
        // ARTICULO is the key, so each article has at most one prefix row.
        dlgPan.setKey("ARTICULO");
        // Nombre del artículo leído de ARTICULOS.
        final FieldMap artMap = new FieldMap();
        artMap.bind("CODIGO", artic);
        artMap.bind("NOMBRE", nomArt);
        // Shows the article name read from ARTICULOS; nomArt is not saved in PREFIJOSPV.
        dlgPan.bindForeignLookup("CODIGO", artMap, "ARTICULOS", "ARTICULO", "Art\u00edculo");
        // A new row starts with 0 digits dropped.
        dlgPan.setDefault(suffAe, 0);
        final FormPanel2 dataPanel = new FormPanel2();
        dataPanel.addField("Art\u00edculo:", artic);
        dataPanel.addField("Nombre:", nomArt);
        dataPanel.addRowWithNote("Sufijo:", suffAe, " (n\u00ba de d\u00edgitos a descartar) ");
        dataPanel.setIcon(AppIcons.FORM);
        getContentPane().add(dataPanel);
        setLastFields(new JComponent[] { suffAe });
    }

    /**
     * Construye el {@link FormDescriptor} de la consulta de prefijos de códigos
     * de barras del TPV (PREFIJOSPV), con el nombre del artículo.
     */
    public static FormDescriptor buildQuery(AppContext applicationContext) {
        // ARTICULO is both the table and the key column; the name comes from a join with ARTICULOS
        // on CODIGO.
        final FormDescriptor fd = new FormDescriptor(applicationContext, "TPV - Prefijos de c\u00f3digos de barras",
				"PREFIJOSPV", "ARTICULO");
		fd.addTextColumn("ARTICULO", "Art\u00edculo", 15, "ARTICULO");
		fd.join("ARTICULO", "CODIGO", "ARTICULOS");
		fd.addColumn("ARTICULOS.NOMBRE", "Nombre", 45);
        return fd;
    }
}
