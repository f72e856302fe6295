/*
 * Dialog that splits one pending collection by a fraction. setAmounts loads the collection id and
 * its amount and opens the dialog. The validator checks the fraction, save calls COBRO_FRACCIONAR,
 * and complete makes the collection form reload its grid. Checked exceptions thrown in the
 * validator and in save leave undeclared through rethrow.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;

class PaymentSplitDialog extends BaseDialog
{
  /**
   * Set by setAmounts before the dialog opens, and passed by save as the first procedure argument.
   */
  private Integer collectionId;
  private DecimalField amountField = new DecimalField(9, 2);
  private DecimalField splitField = new DecimalField(9, 2);
  final PaymentCollectionReport report;


  PaymentSplitDialog(PaymentCollectionReport report)
  {
    super(report.getContext(), "TPV - Cobros de facturas - Fracción");
    this.report = report;
    getFieldMap().bind("FRACCION", splitField);
    FormPanel container = new FormPanel();
    container.setBorder(new FormBorder());
    container.startRow("Importe:", amountField);
    container.addRow(" Fracción:", splitField, AppIcons.ACCEPT);
    getContentPane().add(container);
    amountField.setEnabled(false);
    setFocusComponents((JComponent) splitField);
    requireField(splitField, "Fracción");
    setValidator(() -> {
          try
            {
              BigDecimal amount = amountField.getDecimal();
              BigDecimal split = splitField.getDecimal();
              // The fraction must be nonzero and smaller in absolute value than the amount, and
              // its sign may differ. For example, with amount 100.00, 0, 100.00 and -150 are
              // rejected, while -40 is accepted.
              if (split.signum() == 0)
                throw new SQLException("El valor de la fracción no debe ser 0.");
              if (split.abs().compareTo(amount.abs()) >= 0)
                throw new SQLException("El valor de la fracción debe ser inferior al del importe original, en valor absoluto.");
            }
          catch (Throwable e)
            {
              // The lambda cannot declare SQLException, so rethrow passes the original exception
              // on unchanged.
              throw rethrow(e);
            }
        });
  }

  void setAmounts(Integer collectionId, BigDecimal amount)
  {
    this.collectionId = collectionId;
    amountField.setDecimal(amount);
    // Clears the previous fraction so it is never applied to a new collection.
    splitField.setDecimal((BigDecimal) null);
    open();
  }


  @Override
  public void complete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
  {
    // resetCollection runs after the base completion. It reloads the grid and returns to customer
    // mode when no rows remain.
    super.complete();
    this.report.collectionForm.resetCollection();
  }


  @Override
  public void save()
  {
    try (PreparedStatement pstmt = getConnection().prepareStatement("CALL COBRO_FRACCIONAR (?,?)"))
    {
      pstmt.setObject(1, collectionId);
      pstmt.setObject(2, splitField.getObject());
      pstmt.executeUpdate();
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  // Rethrows any exception, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased, so the original exception object is thrown as is. The
    // RuntimeException return type lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }
}
