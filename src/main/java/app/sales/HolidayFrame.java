/*
 * Opens a one-field editor for the FESTIVOS table. Each row is just a date, and that date is also
 * the key and the only search column. createDefinition describes the same table with a single
 * Fecha column.
 */
package app.sales;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class HolidayFrame extends BaseWindow {
  public HolidayFrame(AppContext owner) {
    super(owner);
    DateField date = new DateField();
    BaseForm form = new BaseForm(this, "FESTIVOS", "Festivos");
    form.getFieldMap().put("FECHA", date);
    form.setKeyColumns("FECHA");
    form.addSearchColumns("FECHA");
    FormPanel2 fs = new FormPanel2();
    fs.setBorder(new EmptyBorder(8, 8, 8, 8));
    fs.addRow("  Fecha:", date, AppIcons.SPACER);
    fs.addLabel("  ");
    registerFocusFields(new JComponent[] { date });
    getContentPane().add(fs);
  }

  public static FormDescriptor createDefinition(AppContext owner) {
    FormDescriptor descriptor = new FormDescriptor(owner, "Festivos", "FESTIVOS", "FECHA");
    descriptor.addColumn("FECHA", "Fecha", "FECHA");
    return descriptor;
  }
}
