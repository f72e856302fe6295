/*
 * Holds the send parameters, a running flag that starts false, and an InvoiceSendFrame created
 * with this dialog.
 */
package app.sales;

import java.util.concurrent.atomic.AtomicBoolean;

public class InvoiceSendDialog extends BaseDialog3 {

  ManagementParams sendData;
  InvoiceSendFrame sender;

  AtomicBoolean running = new AtomicBoolean();

  public InvoiceSendDialog(AppContext context, ManagementParams sendData) {
    super(context, "TicketBAI - Envío de facturas");

    this.sendData = sendData;
    sender = new InvoiceSendFrame(this);
  }

}
