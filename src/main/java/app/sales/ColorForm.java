/*
 * Edits the ARTCOLORES color codes of the series type selected in the window's types form, keyed
 * by SERTIP and CODIGO. createPanel wraps the table and entry row in a single Colores tab.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ColorForm extends BaseAccessPanel
{
  private TextField colorCode = new TextField(15);
  final SeriesTypeWindow owner;

  ColorForm( SeriesTypeWindow owner )
  {
    super(owner, "ARTCOLORES", "Colores");
    this.owner = owner;
    setFormId("FRM_TALLACOL");

    FieldMap t = getFields();
    t.add("SERTIP");
    t.put("CODIGO", colorCode);
    setKeyColumns("SERTIP,CODIGO");
    setMasterForm(owner.typesForm);
    // This validator rejects any code containing a hyphen or an asterisk.
    owner.addCodeValidation(this, colorCode);

    ColumnSet s = getTable();
    s.addSortableTextColumn("CODIGO", "Color", 15, "SERTIP,CODIGO");
  }

  final JComponent createPanel()
  {
    FormPanel form = new FormPanel();
    form.setBorder(new FormBorder());

    form.startRow("Color:");
    form.addRowField(colorCode);
    form.appendButton(AppIcons.ACTION);
    owner.setLastFields(new JComponent[]{colorCode});

    JPanel p = new JPanel(new BorderLayout());
    p.add(getTable(), BorderLayout.CENTER);
    p.add(form, BorderLayout.SOUTH);

    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Colores", p);
    return tabs;
  }
}
