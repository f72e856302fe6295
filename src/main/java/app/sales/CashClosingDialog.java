/*
 * Shows the form that closes a cash register for one session. When shown, it loads the session's
 * opening change, cash and card takings and cash payments through CAJASPVH_SELECT, and derives the
 * cash total. The user enters the amount withdrawn and the final change, and each edit recomputes
 * the difference. save asks for confirmation when both entries are zero or the difference is not
 * zero. It then validates, runs the parent save, saves or resets the session, and fires a
 * "CajaTPV" event. store writes the closing figures through CAJASPVH_CERRAR inside a Transaction.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;

import data.jdbc.Transaction;
import lib.util.ThrowingRunnable;
import lombok.SneakyThrows;

public class CashClosingDialog extends ToolPanelDialog {

   private DecimalField initialChange = new DecimalField(7, 2);
   private DecimalField finalChange   = new DecimalField(7, 2);
   private DecimalField cashCollected = new DecimalField(7, 2);
   private DecimalField cashPaid      = new DecimalField(7, 2);
   private DecimalField cashTotal     = new DecimalField(7, 2);
   private DecimalField cardCollected = new DecimalField(7, 2);
   private DecimalField withdrawn     = new DecimalField(7, 2);
   /**
    * Difference is read-only: it is only set by the change handler in setupFields and by
    * loadSessionData.
    */
   private DecimalField difference    = new DecimalField(7, 2);
   private TextField    bank;
   private TextField    bankName = new TextField(40);
   /**
    * Held weakly so the dialog does not keep the session alive. Every use calls get() and casts
    * without a null check, so the session must stay reachable while the dialog is in use.
    */
   private WeakReference owner;

   public CashClosingDialog(CashSession owner, int bank, String title) {
      super(owner.getWindow(), title + " - Cerrar caja");
      this.owner = new WeakReference(owner);
      // The bank code field starts with the code passed in, and the lookup bound in setupFields
      // fills bankName from it.
      this.bank = new NumberField(bank);
      setNavigable(false);
      setupFields();
      layoutPanels();
   }

   private void setupFields() {
      // Pairs the bank code field with its name field for a lookup against "BANCOS".
      Lookups.bind(this, bank, bankName, "BANCOS", "Banco");

      setDefault(finalChange, Numbers.ZERO);
      setDefault(withdrawn, Numbers.ZERO);

      // Loaded and derived figures are display-only, so the user can only edit final change,
      // withdrawn and the bank.
      initialChange.setEnabled(false);
      cashCollected.setEnabled(false);
      cashPaid.setEnabled(false);
      cashTotal.setEnabled(false);
      cardCollected.setEnabled(false);
      difference.setEnabled(false);

      // Difference = final change + withdrawn − cash total. For example, total 320.00, final
      // 100.00 and withdrawn 200.00 give −20.00. If any of the three is null, the difference is
      // cleared to null.
      ThrowingRunnable updateDifference = () -> {
         BigDecimal financialTotal = null;

         BigDecimal amountFinal = finalChange.getDecimal();
         BigDecimal amountWithdrawn = withdrawn.getDecimal();
         BigDecimal amountCounted = cashTotal.getDecimal();
         if (amountFinal != null && amountWithdrawn != null && amountCounted != null)
            financialTotal = amountFinal.add(amountWithdrawn).subtract(amountCounted);
         difference.setDecimal(financialTotal);
      };
      // Only these two fields trigger a recompute; cashTotal is only set by loadSessionData, which
      // also sets the difference itself.
      onChange(finalChange, updateDifference);
      onChange(withdrawn, updateDifference);
   }

   private void layoutPanels() {
      // Cash figures go on the left, card, withdrawn, final change and difference in the centre,
      // and the bank row along the bottom.
      FormPanel2 fmine = new FormPanel2();
      {
         fmine.setBorder(new FormBorder());
         fmine.addRow("Cambio inicial:", initialChange);
         fmine.addRow("Cobros efectivo:", cashCollected);
         fmine.addRow("Pagos efectivo:", cashPaid);
         fmine.addRow("Total efectivo:", cashTotal);
      }
      FormPanel2 fncom = new FormPanel2();
      {
         fncom.setBorder(new FormBorder());
         fncom.addRow("Tarjeta bancaria:", cardCollected);
         fncom.addRow("Importe retirado:", withdrawn);
         fncom.addRow("Cambio final:", finalChange);
         fncom.addRow("Diferencias caja:", difference);
      }
      FormPanel2 fbank = new FormPanel2();
      {
         fbank.setBorder(new FormBorder());
         fbank.addFieldPair("Banco:", bank, bankName);
      }

      JPanel hpanel = new JPanel(new BorderLayout());
         hpanel.add(fmine, BorderLayout.WEST);
         hpanel.add(fncom, BorderLayout.CENTER);
         hpanel.add(fbank, BorderLayout.SOUTH);

      contentPanel.add(hpanel);

      getContentPane().add(contentPanel);
   }

   /* public methods */

   @Override
   public void showDialog() {
      try {
         // Data is loaded before the dialog is displayed. Any failure, including an
         // AssertionError, goes to showError and the dialog is not shown.
         runTask(this::loadSessionData);
         FormUtils.requestInitialFocus(withdrawn);

         // The side panel is visible only while the session reports the cash as open.
         setSidePanelShown(((CashSession)owner.get()).isCashOpen());
         super.showDialog();
      }
      catch (AssertionError|Exception x) {
         showError(x);
      }
   }

   /**
    * Lets SQLException leave this method without being declared.
    */
   @SneakyThrows
   private void loadSessionData() {
      try (PreparedStatement stmt = getConnection().prepareStatement("CALL CAJASPVH_SELECT(?,?,?)")) {
         // The parameter order must match CAJASPVH_SELECT: warehouse, register, date.
         int col = 1;
         stmt.setObject(col++, ((CashSession)owner.get()).getWarehouseId());
         stmt.setObject(col++, ((CashSession)owner.get()).getCashRegisterId());
         stmt.setObject(col++, ((CashSession)owner.get()).getDate());
         ResultSet rs = stmt.executeQuery();
         // Only the first row is read, and the return value of next() is not checked.
         rs.next();

         BigDecimal dcinicio = rs.getBigDecimal("CAMBIOINI");
         BigDecimal dcefect = rs.getBigDecimal("COBROSEFECTIVO");
         BigDecimal depago = rs.getBigDecimal("PAGOSEFECTIVO");
         BigDecimal dctarj = rs.getBigDecimal("COBROSTARJETA");

         initialChange.setObject(dcinicio);
         cashCollected.setObject(dcefect);
         cashPaid.setObject(depago);
         cardCollected.setObject(dctarj);
         // Cash total = initial change + cash collected − cash paid; card takings are left out.
         // For example, 100.00 + 250.00 − 30.00 = 320.00.
         cashTotal.setObject(dcinicio.add(dcefect).subtract(depago));
         finalChange.setObject(Numbers.ZERO);
         withdrawn.setObject(Numbers.ZERO);
         // Final change and withdrawn start at zero, so the difference starts at minus the cash total.
         difference.setObject(dcinicio.add(dcefect).subtract(depago).negate());
      }
   }

   @Override @SneakyThrows
   public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
      BigDecimal withdrawnValue = withdrawn.getDecimal();
      BigDecimal finalValue = finalChange.getDecimal();
      BigDecimal differenceValue = difference.getDecimal();

      // signum() tests the numeric value, so 0.00 counts as zero whatever the scale, unlike
      // equals(ZERO).
      if (withdrawnValue.signum() == 0 && finalValue.signum() == 0) {
         if (!Dialogs.confirm(this, getTitle(), "No se ha indicado el importe retirado ni el cambio final." + "\n\n¿Desea continuar?",
                        "Sí", "No", Dialogs.defaultOption))
            return;
      }
      // The confirmation shows the nonzero difference formatted as an amount; answering "No"
      // leaves the dialog open without saving.
      if (differenceValue.signum() != 0) {
         AmountFormatter fmt = new AmountFormatter(9, 2);
         if (!Dialogs.confirm(this, getTitle(), "Hay diferencias de caja: " + fmt.format(differenceValue) + "\n\n¿Desea continuar?",
                        "Sí", "No", Dialogs.defaultOption))
            return;
      }

      CashSession sess = (CashSession)owner.get();
      // The keys are copied now because the session's date may be cleared to null further down,
      // while the event still needs it.
      FieldMap params = new FieldMap("ALMACEN", "CAJA", "FECHA");
      params.put("ALMACEN", sess.getWarehouseId());
      params.put("CAJA", sess.getCashRegisterId());
      params.put("FECHA", sess.getDate());

      // Validation runs before the parent save, so invalid input stops the save before anything is
      // written.
      formSupport.validate();
      super.save();

      sess.saveSession();

      // A session without an id after saving gets its date cleared and its state reset.
      if (sess.getSessionId() == null) {
         sess.setDate(null);
         sess.resetSession();
      }

      getContext().fireEvent("CajaTPV", params);
   }

   @Override
   @SneakyThrows
   public void store() {
      // commit() runs only after executeUpdate returns, so a failed update never reaches the
      // commit.
      try (Transaction t1 = new Transaction(getConnection())) {
         // There are eleven parameters in this order: warehouse, register, date, cash collected,
         // card, cash paid, final change, withdrawn, difference, bank and the accounting flag. The
         // initial change and cash total are not sent.
         try (PreparedStatement stmt = getConnection().prepareStatement("CALL CAJASPVH_CERRAR (?,?,?,?,?,?,?,?,?,?,?)")) {
            CashSession sess = (CashSession)owner.get();
            int col = 1;
            stmt.setObject(col++, sess.getWarehouseId());
            stmt.setObject(col++, sess.getCashRegisterId());
            stmt.setObject(col++, sess.getDate());
            stmt.setObject(col++, cashCollected.getObject());
            stmt.setObject(col++, cardCollected.getObject());
            stmt.setObject(col++, cashPaid.getObject());
            stmt.setObject(col++, finalChange.getObject());
            stmt.setObject(col++, withdrawn.getObject());
            stmt.setObject(col++, difference.getObject());
            stmt.setObject(col++, bank.getObject());
            stmt.setObject(col++, Session.hasAccounting());
            stmt.executeUpdate();
            t1.commit();
         }
      }
   }

}
