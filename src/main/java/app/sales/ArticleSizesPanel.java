/*
 * Edits size codes that belong to a series type. Rows are keyed by SERTIP plus CODIGO and linked
 * as children of the owner's types form. They are listed in a grid sorted by the same pair, with a
 * one-field editor below it, all inside a single tab.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ArticleSizesPanel extends BaseAccessPanel {
    private TextField sizeCode;
    final SeriesTypeWindow owner;

    ArticleSizesPanel(SeriesTypeWindow owner) {
        super(owner, "ARTTALLAS", "Tallas");
        this.sizeCode = new TextField(15);
        this.owner = owner;
        this.setFormName("FRM_TALLACOL");
        FieldMap fm = this.getFieldMap();
        // SERTIP has no field of its own; it is only a column and the first part of the key.
        fm.addColumn("SERTIP");
        fm.bind("CODIGO", this.sizeCode);
        this.setKeyFields("SERTIP,CODIGO");
        // owner.typesForm must be set before this constructor runs, or the parent link is made to
        // null.
        this.setParentForm(owner.typesForm);
        owner.addCodeValidation(this, this.sizeCode);
        this.getGrid().addSortedColumn("CODIGO", "Talla", 15, "SERTIP,CODIGO");
    }

    final JComponent buildPanel() {
        FormPanel2 formPanel2 = new FormPanel2();
        formPanel2.setBorder(new FormBorder());
        formPanel2.addRowLabel("Talla:");
        formPanel2.addRow(this.sizeCode);
        formPanel2.append(AppIcons.FILLER);
        // The size code is this panel's only and last field, so it is what the owner receives.
        this.owner.setLastFields(new JComponent[]{this.sizeCode});
        JPanel boxPanel = new JPanel(new BorderLayout());
        boxPanel.add(this.getGrid(), "Center");
        boxPanel.add(formPanel2, "South");
        TabbedPane tabbedPane = new TabbedPane();
        tabbedPane.addTab(" Tallas ", boxPanel);
        return tabbedPane;
    }
}
