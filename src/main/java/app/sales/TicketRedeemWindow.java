/*
 * Dialog that invoices the tickets selected in the owner's filter window. loadDefaults copies the
 * client, client name and ticket total from that window and stamps the current date and time.
 * redeemTicket calls the TPV_CANJEAR procedure with a list of ticket code and total pairs, then
 * opens the returned invoice. After the standard update, the filter window's table is reloaded and
 * its total reset to zero.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;
import lombok.SneakyThrows;

class TicketRedeemWindow extends BaseDialog {
  final TicketInvoiceFrame owner;
  private TextField     clientField;
  private TextField     clientNameField;
  private TextField     dateField;
  private TextField     timeField;
  private TextField     ticketCountField;

  TicketRedeemWindow(TicketInvoiceFrame owner, AppContext context) {
    super(context, "TPV - Facturación de tickets");
    this.owner = owner;

    // The fields are declared as TextField but built as number, date, time and decimal fields.
    clientField = new NumberField(owner.session.getClientCodeLength());
    clientNameField = new TextField(40);
    dateField = new DateField();
    timeField = new TimeField();
    ticketCountField = new DecimalField(9, 2);

    initFields();
    layoutPanel();
  }

  private void initFields() {
    FieldMap fieldMap = getFieldMap();
    fieldMap.put("CLIENTE", clientField);
    fieldMap.put("FECHA", dateField);
    LookupBinder.bind(this, clientField, clientNameField, "CLIENTES", "Cliente");
    // The client is mandatory, while date and time default to now.
    setRequired(clientField, "Cliente");
    setDefaultValue(dateField, XDate.CURRENT);
    setDefaultValue(timeField, XTime.CURRENT);
    ticketCountField.setEnabled(false);
  }

  private void layoutPanel() {
    FormPanel2 form = new FormPanel2();
    form.setBorder(new FormBorder());
    form.addFieldPair("Cliente:", clientField, clientNameField);
    form.addRowField("Fecha:", dateField);
    form.addField(" Hora:", timeField);
    form.addField("  Total tickets:", ticketCountField);

    getContentPane().add(form);
  }

  /** {@inheritDoc} */
  @Override
  public void loadDefaults() {
    // Values come from the filter window before super.loadDefaults runs.
    clientField.setValue(owner.ticketForm.clientSelector.getObject());
    clientNameField.setValue(owner.ticketForm.clientName.getObject());
    dateField.setValue(new XDate());
    timeField.setValue(new XTime());
    ticketCountField.setValue(owner.ticketForm.totalField.getObject());

    super.loadDefaults();
  }

  /** {@inheritDoc} */
  @Override
  public void runUpdate()
    throws EOFException, FileNotFoundException, InterruptedIOException,
           UnsupportedEncodingException, SocketException, SQLException {

    // Llamada a la operación estándar
    super.runUpdate();

    //Reset
    owner.ticketForm.currentTable.reload();
    // The filter total is zeroed after the reload, since reloading can change it through
    // TicketListTable.
    owner.ticketForm.totalField.setValue(Numbers.ZERO);
  }

  /** {@inheritDoc} */
  @Override
  @SneakyThrows
  public void redeemTicket() {
    // Parameters bind in this order: client, date, time, accounting flag, then the ticket list.
    try (var cn = getConnection().prepareStatement("CALL TPV_CANJEAR (?,?,?,?,?)")) {
      int idx = 0;
      cn.setObject(++idx, clientField.getObject());
      cn.setObject(++idx, dateField.getObject());
      cn.setObject(++idx, timeField.getObject());
      cn.setObject(++idx, Session.hasAccounting());
      cn.setObject(++idx, buildTicketLines());
      var rs = cn.executeQuery();
      // The first result row supplies the invoice's year, series and number, used to open it in
      // VENFACTURAS.
      rs.next();
      FieldMap invoiceRef = new FieldMap("ANYO", "SERIE", "NUMERO");
      invoiceRef.put("ANYO", rs.getObject("ANYO"));
      invoiceRef.put("SERIE", rs.getString("SERIE"));
      invoiceRef.put("NUMERO", rs.getObject("NUMERO"));
      getApp().showRecord("VENFACTURAS", invoiceRef);
    }
  }

  // Código y total de cada ticket seleccionado.
  private XArray buildTicketLines() {
    // One two-element line per selected row, holding the ticket CODIGO as an Integer and its TOTAL
    // as a decimal. Example: two tickets give [[15, 20.00], [16, 7.50]].
    XArray lines = new XArray();
    for (FieldMap record : owner.ticketForm.currentTable.getSelectedRows()) {
      XArray line = new XArray(2);
      line.add(record.getInteger("CODIGO"));
      line.add(record.getDecimal("TOTAL"));
      lines.add(line);
    }
    // openSelected already demands a selection before this dialog opens, so the list is expected
    // to have at least one line.
    assert !lines.isEmpty();
    return lines;
  }
}
