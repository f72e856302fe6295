/*
 * Asks for a percentage and applies it to the owner's editor lines, using the selected lines or
 * all lines when none is selected. Each line's share is UNIDADES times the percentage divided by
 * 100, rounded half-up to the note's unit decimals. For example, 10 units at 33.33 give 3.333,
 * rounded to 3.33 with two decimals.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class SplitPercentageDialog extends BaseDialog
{
  private NumberField percentageField;

  final SplitDeliveryNote owner;


  SplitPercentageDialog (SplitDeliveryNote owner, AppContext context)
  {
    super (context, "Ventas - Fraccionar Albarán - Porcentaje");
    this.owner = owner;

    percentageField = new NumberField (4, 2, false);

    // Starting at zero means applying without entering a value leaves every line unchanged,
    // because of the signum check below.
    setInitialValue (percentageField, Numbers.ZERO);

    FormPanel panel = new FormPanel ();
    panel.setBorder (new FormBorder ());
    panel.addRowWithSuffix ("Porcentaje a aplicar en la selección:",
      percentageField, "%");

    getContentPane ().add (panel);
  }


  @Override
  public void applyPercentage ()
  {
    BigDecimal percentage = percentageField.getDecimal ();
    if (percentage.signum () == 0) return;

    // With no selection, every line is selected first, so the loop covers the whole note.
    if (!owner.editor.lines.hasSelection ())
      owner.editor.lines.selectAll ();

    for (FieldMap fields : owner.editor.lines.getSelectedRows ())
    {
      // The result goes into the fraction of units (#FUNIDADES) that the split takes; UNIDADES itself is not changed.
      fields.put ("#FUNIDADES", fields.getDecimal
        ("UNIDADES").multiply (percentage).divide (
        Numbers.HUNDRED, owner.deliveryNote.getUnitDecimals (),
        RoundingMode.HALF_UP));
    }

    // Refreshes the grid so the new fractions become visible.
    owner.editor.lines.refreshRows ();
  }
}
