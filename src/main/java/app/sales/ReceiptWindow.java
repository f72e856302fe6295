package app.sales;

import java.awt.Insets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.swing.JComponent;

import lib.util.XArray;

/**
 * Impresión de recibos (RECIBOS) en el formato elegido (FORRECIBOS). The receipts printed are
 * kept, so that the options window can offer to delete them once they are out.
 */
public class ReceiptWindow extends ReportBase {

  /** General parameters of the company. */
  final Session context;
  /** Codes of the receipts printed since the last refresh. */
  private final XArray printed = new XArray();

  public ReceiptWindow(AppContext app, Session session) {
    super(app, "Impresión de recibos");
    context = session;
    new ReceiptPrintDialog(this);
  }

  /** Notes a receipt as printed. */
  static void selectCode(ReceiptWindow window, Object code) {
    window.printed.add(code);
  }

  boolean hasPendingReceipts() {
    return !printed.isEmpty();
  }

  /** The codes of the receipts printed, for their deletion. */
  XArray getSelectedCode() {
    return printed;
  }

  /** Forgets the receipts printed. */
  void refresh() {
    printed.clear();
  }

  /** The printer of the receipts, which the format gives. */
  ChoiceField getPrinterName() {
    return getPrinterField();
  }

  JComponent createDestination() {
    return getDestinationChoice();
  }

  /** Names the printer choice of the options, which the format fills. */
  void addTab(String title) {
    getPrinterField().setName(title);
  }

  /** The receipts of the options in the layout of their format. */
  @Override
  BaseDocument2 createDocument(FieldMap params) {
    FieldMap format = new FieldMap();
    getContext().execute(() -> {
      try (PreparedStatement st = getConnection().prepareStatement("SELECT * FROM FORRECIBOS WHERE CODIGO=?")) {
        st.setObject(1, params.get("FORMATO"));
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
          ResultSetMetaData md = rs.getMetaData();
          for (int i = 1; i <= md.getColumnCount(); i++)
            format.setValue(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
        }
      }
    });
    return new ReceiptReportDef(this, params, getPaperSize(), new Insets(0, 0, 0, 0), format);
  }
}
