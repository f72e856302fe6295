/*
 * Edits one table whose rows are keyed by a two-digit code alone. The constructor binds six
 * columns to a code, a name, a numbering choice and three check boxes, and sets the key and sort
 * order. buildPanel lays these out above a split that holds the panels of the owner's sizes and
 * colors forms. It also hands the owner the last field of this form's layout.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ArticleSeriesTypeForm extends BaseForm {
    private NumberField codeField;
    private TextField nameField;
    private ChoiceField numbering;
    private CheckBox stockSale;
    private CheckBox printDocuments;
    private CheckBox priceBySeries;
    final SeriesTypeWindow owner;

    ArticleSeriesTypeForm(SeriesTypeWindow owner) {
        super(owner, "ARTSERTIP", "Tipos de series de art\u00edculos");
        this.numbering = new ChoiceField("Numeraci\u00f3n", true);
        this.stockSale = new CheckBox("Venta del stock disponible");
        this.printDocuments = new CheckBox("Imprimir en documentos");
        this.priceBySeries = new CheckBox("Precios por serie");
        this.codeField = new NumberField(2);
        this.nameField = new TextField(30);
        this.owner = owner;
        this.setAutoCode(true);
        // A blank entry comes first so the choice can show no selection; the three options after
        // it are bound through their one-letter codes A, T and M rather than their labels.
        this.numbering.addBlankOption();
        this.numbering.addOption("Por artículo", "A");
        this.numbering.addOption("Por tipo de serie", "T");
        this.numbering.addOption("Manual", "M");
        FieldMap fm = this.getFieldMap();
        fm.bind("CODIGO", this.codeField);
        fm.bind("NOMBRE", this.nameField);
        fm.bind("NUMERACION", this.numbering);
        fm.bind("VENTADISP", this.stockSale);
        fm.bind("IMPRIMIR", this.printDocuments);
        fm.bind("PRECIOSER", this.priceBySeries);
        // CODIGO alone identifies a row, while listings sort by code and then name.
        this.setKeyFields("CODIGO");
        this.setOrderFields("CODIGO,NOMBRE");
        this.setColumnLabel("NOMBRE", "Nombre");
    }

    final void buildPanel() {
        FormPanel2 formPanel2 = new FormPanel2();
        formPanel2.setBorder(new FormBorder());
        formPanel2.addInlineField("C\u00f3digo:", this.codeField);
        formPanel2.addInlineField(" Nombre:", this.nameField);
        FormPanel2 formPanel3 = new FormPanel2();
        formPanel3.setBorder(new FormBorder());
        formPanel3.addRow(this.stockSale);
        formPanel3.addRow(this.printDocuments);
        formPanel3.addRow(this.priceBySeries);
        formPanel3.append(AppIcons.FILLER);
        // priceBySeries is the last field placed in this form, so it is the one reported to the
        // owner.
        this.owner.setLastFields(new JComponent[]{this.priceBySeries});
        JPanel boxPanel = new JPanel(new BorderLayout());
        boxPanel.add(formPanel2, "North");
        // The numbering choice sits West, between the code and name row above and the check boxes
        // to its right.
        boxPanel.add(this.numbering, "West");
        boxPanel.add(formPanel3, "Center");
        SplitPanel split = new SplitPanel(false);
        // Both owner.sizesForm and owner.colorsForm must already exist when buildPanel runs, since
        // their panels are built here; the flag false and the weight 1 are passed to SplitPanel as
        // they stand.
        split.add(this.owner.sizesForm.buildPanel(), 1);
        split.add(this.owner.colorsForm.createPanel(), 1);
        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(boxPanel, "North");
        rightPanel.add(split, "Center");
        this.getContentArea().add(rightPanel);
    }
}
