/*
 * Handles a batch of collections for one customer. It emails an HTML receipt listing each
 * collection and the total, then either posts the batch through a helper created on first use or
 * marks each collection row as received. sendReceiptEmail loads the representative and customer
 * rows, checks each collection against the database while building the table, sends the message
 * and logs it. Prepared statements are created on first use, kept across runs and released by
 * close.
 */
package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import data.jdbc.ConnectionBase;
import lib.util.SmtpMailer;
import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;

public class ReceiptEmailProcedure extends ConnectionBase
{
   private PreparedStatement repStatement;
   private PreparedStatement customerStatement;
   private PreparedStatement collectionStatement;
   private PreparedStatement updateStatement;

   private AsientoPoster notifier;

   @Override
   public void run(XArray params) throws SQLException
   {
      int P = 0;
      Integer representante = (Integer) params.get(P++);
      Integer cliente = (Integer) params.get(P++);
      boolean todosFirmes = (Boolean) params.get(P++);
      XDate FPAGO = XDate.get(params.get(P++));
      String email = (String) params.get(P++);
      boolean archivar = (Boolean) params.get(P++);
      Integer ordenDe = (Integer) params.get(P++);
      String firmante = (String) params.get(P++);
      XArray cobros = (XArray) params.get(P++);
      assert P == params.size();

      // The email is sent before either update, so any failure while validating or sending stops
      // run before the collections are posted or marked.
      sendReceiptEmail(representante, cliente, email, cobros);
      if (todosFirmes)
         sendViaNotifier(representante, archivar, ordenDe, firmante, cobros);
      else
         markCollected(representante, FPAGO, cobros);
   }

   private void sendReceiptEmail(Integer representante, Integer cliente, String email, XArray cobros) throws SQLException
   {
      // Both lookups throw when their row is missing, and the returned result sets stay positioned
      // on that row for the reads below.
      ResultSet representRS = queryRepresentative(representante);
      ResultSet customerRS = queryCustomer(cliente);
      // Database text is escaped before it goes into the HTML body, and this currency symbol is
      // reused on every amount.
      String moneda = HtmlEscaper.escape(customerRS.getString("M.SIMBOLO"));

      SmtpMailer mailer = createMailSettings(representRS);
      AmountFormatter importfmt = new AmountFormatter(9, 2);

      StringBuilder text = new StringBuilder();
      text.append("<html>");
      appendStyle(text);
      text.append("<body>");

      // The flag is captured before email may be replaced, so the log still records whether the
      // customer or the representative was the recipient.
      boolean customerHasEmail = email != null;
      if (email != null)
         text.append("<p>Estimado cliente,");
      else
      {
         // Sin e-mail del cliente: el aviso se envía al representante
         text.append("<p><b>El cliente no tiene e-mail.</b>");
         email = representRS.getString("C.EMAIL");
      }
      text.append("<br>[ ");
      text.append(cliente);
      text.append(" : ");
      text.append(HtmlEscaper.escape(customerRS.getString("C.NOMBREF")));
      text.append(" ]");

      text.append("<p>Le informamos de que hemos realizado el cobro ");
      text.append("de los siguientes efectos:<br>&nbsp;");
      text.append("<table class='cobros'><tr>");
      text.append("<th class='fechaven'>Vencimiento</th>");
      text.append("<th class='documento'>Documento</th>");
      text.append("<th class='importe'>Importe</th>");

      BigDecimal total = Numbers.ZERO;
      // Each entry is an array of code, customer and amount. queryCollection checks it, and the
      // total sums the database amounts, which must equal the amounts passed in.
      for (XArray cobro : (Iterable<XArray>) cobros)
      {
         ResultSet cobroRS = queryCollection(cliente, cobro);
         BigDecimal importe = cobroRS.getBigDecimal("IMPORTE");
         total = total.add(importe);

         text.append("</tr><tr>");
         text.append("<td class='fechaven'>");
         text.append(((XDate) cobroRS.getObject("FECHAVEN")).getDMY());
         text.append("</td><td class='documento'>");
         text.append(HtmlEscaper.escape(cobroRS.getString("DOCUMENTO")));
         text.append("</td><td class='importe'>");
         text.append(importfmt.format(importe)).append(' ').append(moneda);
         text.append("</td>");
      }

      text.append("</tr><tr>");
      text.append("<td class='total' colspan='2'>Total:</td>");
      text.append("</td><td class='importe'>");
      text.append("<b>").append(importfmt.format(total));
      text.append("</b> ").append(moneda).append("</td>");
      text.append("</tr></table>");

      text.append("<p>");
      text.append(HtmlEscaper.escape(representRS.getString("MAILFIRMA")));
      text.append("</body></html>");

      // MailLog gets recipient type "C" with the customer code when the customer had an email,
      // otherwise "R" with the representative code.
      try {
         MailLog.record(getConnection(), mailer.send(email, "Cobros realizados", text.toString()), email,
               customerHasEmail ? "C" : "R", customerHasEmail ? cliente : representante);
      }
      catch (IOException ex) {
         // I/O failures from sending are rethrown as SQLException to fit the method signature.
         throw SystemUtil.toSQLException(ex);
      }
   }

   private ResultSet queryRepresentative(Integer representante) throws SQLException
   {
      if (repStatement == null)
      {
         // Joining CONTACTOS with TIPO 'R' supplies the representative's own email, which is used
         // as the sender and as the fallback recipient.
         repStatement = prepareStatement2(
            "SELECT MAILBCC,MAILSMTP,MAILPORT,MAILSECUR,MAILTRUST,MAILUSER,MAILPASS,MAILFIRMA,C.EMAIL "
            + "FROM REPRESENTANTES,CONTACTOS C "
            + "WHERE CODIGO=? "
            +   "AND 'R'=C.TIPO "
            +   "AND CODIGO=C.CODIGO");
      }
      repStatement.setObject(1, representante);
      ResultSet rs = repStatement.executeQuery();
      if (!rs.next())
         throw new SQLException("No se ha encontrado el representante.");

      return rs;
   }

   private ResultSet queryCustomer(Integer cliente) throws SQLException
   {
      if (customerStatement == null)
      {
         // The currency symbol is joined through the customer's MONEDA, so a customer without a
         // matching contact or currency row is reported as not found.
         customerStatement = prepareStatement2(
            "SELECT C.NOMBREF,M.SIMBOLO "
            + "FROM CLIENTES,CONTACTOS C,MONEDAS M "
            + "WHERE CODIGO=? "
            +   "AND 'C'=C.TIPO "
            +   "AND CODIGO=C.CODIGO "
            +   "AND MONEDA=M.CODIGO");
      }
      customerStatement.setObject(1, cliente);
      ResultSet rs = customerStatement.executeQuery();
      if (!rs.next())
         throw new SQLException("No se ha encontrado el cliente.");

      return rs;
   }

   private SmtpMailer createMailSettings(ResultSet representRS) throws SQLException
   {
      // All connection settings come from the representative row, and the password is read as raw
      // bytes.
      return new SmtpMailer(representRS.getString("MAILSMTP"),
                            (Integer) representRS.getObject("MAILPORT"),
                            representRS.getString("MAILUSER"),
                            representRS.getBytes("MAILPASS"),
                            representRS.getString("MAILSECUR"),
                            representRS.getBoolean("MAILTRUST"),
                            representRS.getString("C.EMAIL"),
                            representRS.getString("MAILBCC"));
   }

   private void appendStyle(StringBuilder text)
   {
      text.append("<head><style>");
      text.append("table.cobros, th.fechaven, th.documento, th.importe, ");
      text.append("td.fechaven, td.documento, td.importe, td.total {");
      text.append("padding: 4px 8px 4px 8px; ");
      text.append("border: 1px solid lightgray;");
      text.append("border-collapse: collapse; }");
      text.append("th.fechaven, th.documento, th.importe {");
      text.append("padding: 4px 8px 4px 8px; background-color: #f5f5f5; }");
      text.append("th.importe, td.importe, td.total { text-align: right; }");
      text.append("</style></head>");
   }

   private ResultSet queryCollection(Integer cliente, XArray cobro) throws SQLException
   {
      if (collectionStatement == null)
      {
         // Only collections with SITUACION '0' are selected, so a code that has already left that
         // state fails as not found.
         collectionStatement = prepareStatement2(
            "SELECT EXCLUSIVE CLIENTE,FECHAVEN,DOCUMENTO,IMPORTE "
            + "FROM COBROS WHERE SITUACION='0' ORDER BY CODIGO INDEX CODIGO=?");
      }
      int P = 0;
      Integer codigo = (Integer) cobro.get(P++);
      Integer COBclient = (Integer) cobro.get(P++);
      BigDecimal importe = (BigDecimal) cobro.get(P++);
      assert P == cobro.size();
      // The passed customer must match before querying. After the query, the stored customer and
      // amount must still match the passed values, so a row changed since the list was built is
      // rejected.
      if (!valuesEqual(cliente, COBclient))
         throw new SQLException("El cobro es de otro cliente.");

      collectionStatement.setObject(1, codigo);
      ResultSet rs = collectionStatement.executeQuery();
      if (!rs.next())
         throw new SQLException("No se ha encontrado el cobro.");
      if (!valuesEqual(cliente, rs.getObject("CLIENTE"))
          || !valuesEqual(importe, rs.getObject("IMPORTE")))
         throw new SQLException("El cobro ha sido modificado.");

      return rs;
   }

   private void sendViaNotifier(Integer representante, boolean archivar, Integer ordenDe, String firmante, XArray cobros) throws SQLException
   {
      if (notifier == null)
         (notifier = new AsientoPoster()).copyFrom(this);

      // The post uses type "R", the representative code and the current date.
      notifier.post("R", representante, new XDate(), archivar, ordenDe, firmante, cobros);
   }

   private void markCollected(Integer representante, XDate FPAGO, XArray cobros) throws SQLException
   {
      if (updateStatement == null)
      {
         updateStatement = prepareStatement2(
            "UPDATE COBROS SET GESTIPO='R',GESCODIGO=?,FECHAVEN=?,RECIBIDO=TRUE WHERE CODIGO=?");
      }

      // Only element 0 of each entry, the code, is used here. The update records the
      // representative, moves FECHAVEN to FPAGO and sets RECIBIDO.
      for (XArray cobro : (Iterable<XArray>) cobros)
      {
         Integer codigo = (Integer) cobro.get(0);

         int P = 1;
         updateStatement.setObject(P++, representante);
         updateStatement.setObject(P++, FPAGO);
         updateStatement.setObject(P++, codigo);
         // Zero updated rows means no row has that code, and the batch stops at that entry after
         // the earlier updates in the loop have already run.
         if (updateStatement.executeUpdate() == 0)
            throw new SQLException("No se ha actualizado el cobro.");
      }
   }

   @Override
   public void close() throws SQLException
   {
      // Each statement field is reset to null so the next run prepares it again.
      closeResource(repStatement);
      repStatement = null;
      closeResource(customerStatement);
      customerStatement = null;
      closeResource(collectionStatement);
      collectionStatement = null;
      closeResource(updateStatement);
      updateStatement = null;
      closeResource(notifier);
   }

}
