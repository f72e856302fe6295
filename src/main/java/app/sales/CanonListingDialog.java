/*
 * Builds the criteria dialog for the canon listing. It binds the sort order, article range and
 * family controls under the field names that CanonListing.buildQuery and CanonReport read, and
 * adds code-to-name lookups. It also shows the listing's type filter panel in a second tab. The
 * constructor fills the options, binds the parameters and lays out the controls in that order.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

/**
 * Entrada de criterios del listado de cánones.
 */
class CanonListingDialog extends FilterDialog {

    private ChoiceField orderCombo = new ChoiceField(false);
    private TextField begObj = new TextField(15),
            begName = new TextField(45),
            endObj = new TextField(15),
            endName = new TextField(45),
            famCode = new TextField(10),
            famName = new TextField(40);

    final CanonListing parent;

    /** Construye el diálogo. */
    CanonListingDialog(CanonListing parent) {
        super(parent); this.parent = parent;
        setResizable(true);
        fillOrderOptions();
        registerParams();
        buildLayout();
    }

    /**
     * Añade las opciones de ordenación.
     */
    private void fillOrderOptions() {
        orderCombo.removeOptions();
        // The option values are column names: ORDEN carries CANON or ARTICULO, which the query
        // sorts by and whose first letter picks the C or A alias. CanonReport builds columns for
        // these two values only.
        orderCombo.addOption("Cánones","CANON");
        orderCombo.addOption("Artículos","ARTICULO");
    }

    /**
     * Registra los parámetros de ejecución.
     */
    private void registerParams() {
        FieldMap fields = getFields();
        fields.bind("ORDEN",orderCombo);
        fields.bind("ARTINI",begObj);
        fields.bind("INI_NOM",begName);
        fields.bind("ARTFIN",endObj);
        fields.bind("FIN_NOM",endName);
        fields.bind("FAMILIA",famCode);
        fields.bind("FAM_NOM",famName);
        // Each lookup pairs a code field with the name field bound beside it, searching the named
        // table. The report footer prints both the code and the name.
        addLookup(begObj,begName,"ARTICULOS","Artículo inicio");
        addLookup(endObj,endName,"ARTICULOS","Artículo fin");
        addLookup(famCode,famName,"FAMILIAS","Familia");
    }

    /**
     * Establece la disposición de los controles en la ventana.
     */
    private void buildLayout() {
        FormPanel2 panel = new FormPanel2();
        panel.setBorder(new FormBorder());

        // Controles de datos.
        panel.addChoice("Orden:",orderCombo);
        panel.addCodeRow("Inicio:",begObj,begName);
        panel.addCodeRow("Fin:",endObj,endName);
        panel.addCodeRow("Familia:",famCode,famName);

        // Organización en pestañas.
        TabbedPane tp = new TabbedPane();
        tp.addTab(" Datos ",panel);
        tp.addTab("Clasificación",parent.filterPanel);
        getContentPane().add(tp);
    }

    /**
     * Ejecuta el diálogo y actualiza el filtro de tipos.
     */
    @Override
    public void run() throws ValidationException, EOFException,
            FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException {
        super.run();
        // The filter selection is saved only after super.run() returns normally; if it throws,
        // save is skipped.
        parent.filterPanel.save();
    }
}
