/*
 * Prints the editor as it is currently shown on a single page through the Java print API, once the
 * user accepts the print dialog.
 */
package app.sales;

import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.SQLException;

/**
 * Impresión de la ficha de un posible cliente: the form as it is shown, scaled to fit one page.
 */
final class PotentialClientsForm {

  private PotentialClientsForm() {
  }

  static void printForm(OperatorClientEditor editor) throws SQLException {
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setJobName("Posible cliente");
    job.setPrintable((graphics, format, page) -> {
      if (page > 0)
        return Printable.NO_SUCH_PAGE;
      Graphics2D g = (Graphics2D) graphics;
      g.translate(format.getImageableX(), format.getImageableY());
      // The scale fits the editor within the printable area and never enlarges it; Math.max(1,
      // ...) keeps a zero-sized editor from dividing by zero. For example, a 468-wide area and a
      // 936-wide editor give 0.5.
      double scale = Math.min(1, Math.min(format.getImageableWidth() / Math.max(1, editor.getWidth()),
          format.getImageableHeight() / Math.max(1, editor.getHeight())));
      g.scale(scale, scale);
      editor.printAll(g);
      return Printable.PAGE_EXISTS;
    });
    // If the user cancels the dialog, nothing is printed.
    if (!job.printDialog())
      return;
    try {
      job.print();
    } catch (PrinterException e) {
      // A printer failure is rethrown as an SQLException, keeping the original as its cause.
      throw new SQLException("No se ha podido imprimir la ficha: " + e.getMessage(), e);
    }
  }
}
