/*
 * Closes a sale as a ticket or an invoice. setTicketMode has to come before loadFromSale and open,
 * because the default print choice, title, gift option, series and printers all depend on it.
 * loadFromSale copies seller, client, notes and total from the owner's panel and resets the
 * payment fields. Change handlers keep cash, remainder and card consistent during editing, and
 * printTicket runs save inside a transaction, committing only after save returns.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.UIManager;

import data.jdbc.Transaction;
import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;

class SaleFinishDialog extends ToolPanelDialog {

  private TextField sellerField, sellerNameField,
      clientField, clientNameField,
      cardField, cardNameField, cardHolderField, authorizationField;
  /**
   * Filled with the client's BLOQUEADO value by the client lookup and by loadFromSale, and passed
   * to checkClientBlocked at the start of save.
   */
  private MutableValueHolder blockedFlag;
  private TextAreaPanel notesField, clientNotesField;
  private DecimalField totalField, discountField, chargeField, cashField, changeField;
  private StatusLabel changeLabel;
  private CheckBox printButton, giftButton;
  private TabbedPane tabbedPane;

  /**
   * True means ticket, false means invoice, for the title, series, printers and gift option.
   */
  private boolean ticketMode;

  final PosWindow owner;

  // ---------------------------------------------------------------------------------------------
  // Inicialización
  // ---------------------------------------------------------------------------------------------

  SaleFinishDialog(PosWindow owner) {
    super(owner.getParentWindow(), "Ticket / Factura");

    this.owner = owner;

    sellerField = new NumberField(owner.context.getCodeLength());
    sellerNameField = new TextField(40);
    clientField = new NumberField(owner.context.getCodeLength());
    clientNameField = new TextField(40);

    blockedFlag = new MutableValueHolder();

    totalField = new DecimalField(7, 2);
    discountField = new DecimalField(4, 2);
    chargeField = new DecimalField(7, 2);
    cashField = new DecimalField(7, 2, false);
    changeField = new DecimalField(6, 2);
    changeLabel = new StatusLabel();
    cardField = new NumberField(owner.context.getCodeLength());
    cardNameField = new TextField(40 - owner.context.getCodeLength());
    cardHolderField = new TextField(30);
    authorizationField = new TextField(10, true);
    notesField = new TextAreaPanel();

    printButton = new CheckBox("Imprimir");
    giftButton = new CheckBox("Regalo (no valorado)");

    tabbedPane = new TabbedPane();
    clientNotesField = new TextAreaPanel();

    bindFields();
    buildLayout();
  }

  private void bindFields() {
    BindingHelper.bindCodeLookup(this, sellerField, sellerNameField,
        "REPRESENTANTES", "Vendedor");

    // Both client maps pair the code with the constant TIPO value "C"; the first also brings
    // BLOQUEADO back into blockedFlag.
    ConstantValueHolder A = new ConstantValueHolder("C");
    FieldMap fields;

    fields = new FieldMap();
    fields.put("CODIGO", clientField);
    fields.put("TIPO", A);
    fields.put("BLOQUEADO", blockedFlag);
    addKeyLookup("CODIGO", fields, "CLIENTES", "Cliente");

    fields = new FieldMap();
    fields.put("TIPO", A);
    fields.put("CODIGO", clientField);
    fields.put("NOMBREF", clientNameField);
    fields.put("OBSERV", notesField);
    // Contact name and notes are linked on the two-column key TIPO,CODIGO of CONTACTOS, and the
    // same map is registered for update on CLIENTES by CODIGO.
    addRecordLink("TIPO,CODIGO", fields, "CONTACTOS");
    addRecordUpdate("CODIGO", fields, "CLIENTES");

    addCodeLookup(cardField, cardNameField, "BANTARJETAS", "Tarjeta");

    // Total and remainder are shown read-only; the remainder is set by the cash handler below.
    totalField.setEnabled(false);
    changeField.setEnabled(false);

    // Requeridos
    addRequired((ObjectHolder) sellerField);
    addRequired((ObjectHolder) clientField);

    setFieldLabel(sellerField, "Vendedor");
    setFieldLabel(clientField, "Cliente");

    // Cálculos de totales
    owner.setupPayment(this, totalField, discountField, chargeField);

    // Keeps the card fields consistent with the cash remainder: with no card, holder and
    // authorization are cleared and a negative remainder is rejected; with a zero or positive
    // remainder the card is cleared and choosing one is refused. The same check runs before the
    // save, so a sale short of its charge is not stored as paid.
    ThrowingRunnable C = () -> {
      // Checked and unchecked failures alike leave through sneakyThrow unchanged, so callers see
      // the original ValidationException or SQLException.
      try {
        var change = changeField.getDecimal();
        var hasCard = cardField.getObject() != null;
        if (!hasCard) {
          cardHolderField.setObject(null);
          authorizationField.setObject(null);
          if (change != null && change.signum() < 0)
            throw new ValidationException("Tarjeta");
        }
        if (change != null && change.signum() >= 0) {
          cardField.setObject(null);
          cardNameField.setObject(null);
          if (hasCard)
            throw new SQLException("El pago es en efectivo.");
        }
      } catch (Throwable ex) {
        throw sneakyThrow(ex);
      }
    };
    addChangeHandler(cardField, C);
    addValidator(cardField, C);

    // Remainder is cash minus charge: a charge of 12.40 with 20.00 cash gives 7.60 to hand back
    // and clears the card fields. With 10.00 cash it gives −2.40, shown in the warning colour as
    // due by card.
    ThrowingRunnable B = () -> {
      try {

        BigDecimal cash = cashField.getDecimal();
        BigDecimal total = chargeField.getDecimal();
        BigDecimal change = null;

        // A cash entry of zero counts as no cash.
        if (cash != null && cash.signum() == 0) {
          cashField.setObject(null);
          cash = null;
        }
        // With no charge amount there is no remainder to show yet.
        if (total == null) {
          changeField.setObject(null);
          changeLabel.setText("");
          return;
        }
        // A charge of zero or less is a refund, where entering cash is rejected after cash and
        // remainder are cleared.
        if (total.signum() <= 0 && cash != null) {
          cashField.setObject(null);
          changeField.setObject(null);
          changeLabel.setText("");
          throw new SQLException("En los abonos no se puede indicar importe entregado.");
        }
        if (cash != null && total.signum() > 0)
          change = total.subtract(cash).negate();

        // An exact payment leaves no remainder and also empties the cash field, as does having no
        // cash at all.
        if (change == null || change.signum() == 0) {
          changeLabel.setText("");
          cashField.setObject(null);
          change = null;
        }
        else if (change.signum() > 0) {
          changeField.setDisabledTextColor(
              (Color) UIManager.get("TextField.inactiveForeground"));
          changeLabel.setText("(a devolver)");
          cardField.setObject(null);
          cardNameField.setObject(null);
          cardHolderField.setObject(null);
          authorizationField.setObject(null);
        }
        else if (change.signum() < 0) {
          changeField.setDisabledTextColor(FormUtils.WARNING_COLOR);
          changeLabel.setText("(tarjeta bancaria)");
        }

        changeField.setObject(change);
      } catch (Throwable ex) {
        throw sneakyThrow(ex);
      }
    };

    // This handler reads only cash and charge, but it also runs on each discount edit.
    addChangeHandler(discountField, B);
    addChangeHandler(chargeField, B);
    addChangeHandler(cashField, B);
  }

  // ---------------------------------------------------------------------------------------------
  // Construcción del panel
  // ---------------------------------------------------------------------------------------------

  private void buildLayout() {
    FormPanel2 dataPanel, paymentPanel;

    dataPanel = new FormPanel2();
    dataPanel.setBorder(new FormBorder());
    dataPanel.addCodeRow("Vendedor:", sellerField, sellerNameField);
    dataPanel.addCodeRow("Cliente:", clientField, clientNameField);
    dataPanel.addRow("Total:", totalField);
    dataPanel.append("  Dto:", discountField);
    dataPanel.appendText("%");
    dataPanel.append("  Importe cobro:", chargeField);
    dataPanel.addGap(4);
    dataPanel.addRow("", printButton);
    dataPanel.append(" ", giftButton);

    paymentPanel = new FormPanel2();
    paymentPanel.setBorder(new FormBorder());
    paymentPanel.addRow("Pago efectivo:", cashField);
    paymentPanel.append("  Resto:", changeField);
    paymentPanel.append(changeLabel);
    paymentPanel.addGap(8);
    paymentPanel.addCodeRow("Tarjeta bancaria:", cardField, cardNameField);
    paymentPanel.addRow("Titular:", cardHolderField);
    paymentPanel.newLine();
    paymentPanel.addLabel("Nº autorización:");
    paymentPanel.append(authorizationField);

    // Tab 0 holds the sale data and is selected again on each open; the other tabs hold ticket
    // notes and client notes.
    tabbedPane.addTab(" Datos ", dataPanel);
    tabbedPane.addTab("Observ. ticket", clientNotesField);
    tabbedPane.addTab("Observ. cliente", notesField);

    contentPanel.add(tabbedPane, BorderLayout.NORTH);
    contentPanel.add(paymentPanel, BorderLayout.CENTER);
    getContentPane().add(contentPanel);
  }

  // ---------------------------------------------------------------------------------------------
  // Visibilidad
  // ---------------------------------------------------------------------------------------------

  final void setTicketMode(boolean A) {
    ticketMode = A;
  }

  final void loadFromSale() {
    // Cleared first so each load starts as not completed; printTicket sets it again only on
    // success.
    setCompleted(false);

    sellerField.setObject(owner.panel.vendedorField.getObject());
    sellerNameField.setObject(owner.panel.vendedorCodigoField.getObject());
    clientField.setObject(owner.panel.clienteField.getObject());
    clientNameField.setObject(owner.panel.clienteNombreField.getObject());

    blockedFlag.setObject(owner.panel.bloqueadoField.getObject());
    notesField.setObject(owner.panel.observacionesField.getObject());
    totalField.setObject(owner.panel.totalField.getObject());
    discountField.setObject(Numbers.ZERO);
    // The charge starts equal to the total with no discount, and cash, remainder and card fields
    // start empty.
    chargeField.setObject(owner.panel.totalField.getObject());
    cashField.setObject(null);
    changeField.setObject(null);
    changeLabel.setText("");
    cardField.setObject(null);
    cardNameField.setObject(null);
    cardHolderField.setObject(null);
    authorizationField.setObject(null);
    printButton.setSelected(owner.isPrintOnFinish(ticketMode));
    giftButton.setSelected(false);
    clientNotesField.setObject(owner.panel.observacionesTicket);
  }

  @Override
  public void open() {
    String entity = ticketMode ? "Ticket" : "Factura";
    setTitle("Finalizar venta - " + entity);

    // The gift option is offered only for tickets.
    giftButton.setEnabled(ticketMode);
    tabbedPane.setSelectedIndex(0);

    FormUtils.setInitialFocus(2, cashField);

    // Saving is possible only while the owner reports the cash register open.
    setSaveEnabled(owner.isCashOpen());

    super.open();
  }

  // ---------------------------------------------------------------------------------------------
  // Guardado
  // ---------------------------------------------------------------------------------------------

  final void printTicket() {
    try {
      runTask(() -> {

        // Commit happens only after save returns; a failure inside save leaves the block before
        // commit.
        try (var K = new Transaction(getDatabase())) {
          System.out.println("Realizando ticket...");
          save();
          K.commit();
        }
      });
      // Reached only when runTask returns without throwing, so a failed sale is not marked
      // completed.
      setCompleted(true);
    } catch (AssertionError | Exception ex) {
      // AssertionError is caught alongside exceptions so it is shown to the user; other errors
      // propagate.
      showError(ex);
    }
  }

  @Override
  public void save() {
    try {
      // This check runs before any row is written, so if it throws nothing is stored.
      owner.checkClientBlocked(blockedFlag);

      // Eight values go to prepareFinalStatement in this fixed order: seller, client, charge,
      // cash, card, card holder, authorization and ticket notes.
      var L = new XArray();
      L.add(sellerField.getObject());
      L.add(clientField.getObject());
      L.add(chargeField.getObject());
      L.add(cashField.getObject());
      L.add(cardField.getObject());
      L.add(cardHolderField.getObject());
      L.add(authorizationField.getObject());
      L.add(clientNotesField.getObject());

      // Series "T" for tickets and "F" for invoices is passed both to prepareFinalStatement and to
      // printAsync.
      var series = ticketMode ? "T" : "F";
      try (var ps = owner.prepareFinalStatement(series, L)) {
        ps.executeUpdate();
      }

      var serie = owner.getTicketSeries();
      // When printing is off, the cash drawer is opened directly if abrirCajon is set.
      if (printButton.isSelected()) {
        // Tickets use tipoIvaTicket and impresoraTicket, invoices use forVentaFactura and
        // impresoraFactura; normal is false only for a gift ticket.
        var K = ticketMode ? owner.panel.tipoIvaTicket : owner.panel.forVentaFactura;
        var L0 = ticketMode ? owner.panel.impresoraTicket : owner.panel.impresoraFactura;
        var normal = ticketMode ? !giftButton.isSelected() : true;
        owner.printAsync(serie, series, K, L0, normal);
      }
      else if (owner.panel.abrirCajon)
        owner.panel.abrirCajonPortamonedas();
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  // Relanza cualquier excepción sin tener que declararla
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
    // RuntimeException return type only lets callers write throw sneakyThrow(ex).
    throw (T) thrown;
  }

}
