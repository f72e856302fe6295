package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

/**
 * Parámetros de selección para el informe de artículos pendientes por cliente o por proveedor.
 */
class PendingArticlesParams extends FilterDialog {

    /**
     * Referencia a la clase que define el informe.
     */
    final PendingArticlesReport owner;

    /**
     * Selección del sujeto (cliente o proveedor).
     */
    private TextField subjectField;

    /**
     * Nombre del sujeto.
     */
    private TextField subjectNameField;

    /**
     * Selección del artículo.
     */
    private TextField articleField;

    /**
     * Descripción del artículo seleccionado.
     */
    private TextField articleNameField;

    /**
     * Selección de la familia de artículos.
     */
    private TextField familyField;

    /**
     * Nombre de la familia de artículos.
     */
    private TextField familyNameField;

    /**
     * Fecha inicial del pedido.
     */
    private TextField dateFromField;

    /**
     * Fecha final de pedidos.
     */
    private TextField dateToField;

    /**
     * Fecha inicial de servicio.
     */
    private TextField serviceFromField;

    /**
     * Fecha final de servicio.
     */
    private TextField serviceToField;

    /**
     * Indica si se han de incluir las líneas de pedido no codificadas.
     */
    private CheckBox linesTextCheck;

    /**
     * Indica si se deben incluir valores económicos en los cálculos.
     */
    private CheckBox valueCheck;

    /**
     * Indica si se debe incluir en el listado la selección realizada.
     */
    private CheckBox selectionCheck;

    /**
     * Crea los parámetros y componentes de la ventana para definir el filtrado de líneas de pedido.
     * @param owner Clase propietaria de los datos del informe.
     */
    PendingArticlesParams(PendingArticlesReport owner) {
        // Fields are created before bindFields, which needs them to exist.
        super(owner);
        this.owner = owner;
        // Subject codes are numeric and formatted with the company code.
        subjectField = new NumberField(owner.source.getCompanyCode());
        subjectNameField = new TextField(40);
        articleField = new TextField(15);
        articleNameField = new TextField(45);
        familyField = new TextField(10);
        familyNameField = new TextField(30);
        dateFromField = new DateField();
        dateToField = new DateField();
        serviceFromField = new DateField();
        serviceToField = new DateField();
        linesTextCheck = new CheckBox("Incluir lineas de pedido no codificadas");
        valueCheck = new CheckBox("Valorar");
        selectionCheck = new CheckBox("Incluir selección en listado");

        setResizable(true);
        bindFields();
        layoutFields();
    }

    private void bindFields() {
        FieldMap p = getFieldMap();
        p.bind("SUJETO", subjectField);
        p.bind("ARTICULO", articleField);
        p.bind("FAMILIA", familyField);
        p.bind("FECHAINI", dateFromField);
        p.bind("FECHAFIN", dateToField);
        p.bind("FSERINI", serviceFromField);
        p.bind("FSERFIN", serviceToField);
        p.bind("LINEASTXT", linesTextCheck);
        p.bind("VALORAR", valueCheck);
        p.bind("SELECCION", selectionCheck);
        p.bind("ARTICULO_NOM", articleNameField);
        p.bind("FAMILIA_NOM", familyNameField);
        p.bind("SUJETO_NOM", subjectNameField);
        // The subject lookup uses the report's plural key and label, so the same dialog serves
        // clients and suppliers.
        BindingHelper.bindSubject(this, subjectField, subjectNameField,
                owner.pluralKey, owner.label);
        bindLookup(articleField, articleNameField, "ARTICULOS", "Artículo");
        bindLookup(familyField, familyNameField, "FAMILIAS", "Familia");
        // All three options start checked.
        setDefault(linesTextCheck, true);
        setDefault(valueCheck, true);
        setDefault(selectionCheck, true);
    }

    private void layoutFields() {
        FormPanel2 p1 = new FormPanel2();

        p1.setBorder(new FormBorder());
        p1.addRow(owner.label + ":", subjectField, subjectNameField);
        p1.addRow("Artículo:", articleField, articleNameField);
        p1.addRow("Familia:", familyField, familyNameField);

        FormPanel2 p2 = new FormPanel2();
        p2.setBorder(new FormBorder("Fecha de pedido"));
        p2.addInline("Inicio:", dateFromField);
        p2.addInline(" Fin:", dateToField);

        FormPanel2 p3 = new FormPanel2();
        p3.setBorder(new FormBorder("Fecha de servicio"));
        p3.addInline("Inicio:", serviceFromField);
        p3.addInline(" Fin:", serviceToField);

        FormPanel2 p4 = new FormPanel2();
        p4.setBorder(new FormBorder());
        p4.addLine("", linesTextCheck);
        p4.addLine("", valueCheck);
        p4.addLine("", selectionCheck);
        p4.addSpace(4);
        p4.addLine("Destino:", owner.destinationField(true));
        
        JPanel p5 = new JPanel(new BorderLayout());
        p5.add(p2, "West");
        p5.add(p3, "Center");

        SplitPanel p7 = new SplitPanel(true);
        p7.add(p1);
        p7.add(p5);
        // The options panel goes into the second area of the split panel.
        p7.add(p4, 1);

        TabbedPane p6 = new TabbedPane();
        p6.add(" Datos ", p7);
        // The type filter panels belong to the report and are shared with the printed page, which
        // reads their selection.
        p6.add("Clasificación de " + owner.labelPlural.toLowerCase(), owner.subjectTypes);
        p6.add("Clasificación de artículos", owner.articleTypes);
        getContentPane().add(p6);
    }

    @Override
    public void onOpen() throws ValidationException, EOFException,
                       FileNotFoundException, InterruptedIOException, 
                       UnsupportedEncodingException, SocketException {
         super.onOpen();
         // Type lists are reloaded each time the dialog opens, so they show the current
         // categories.
         owner.articleTypes.load();
         owner.subjectTypes.load();
    }

}
