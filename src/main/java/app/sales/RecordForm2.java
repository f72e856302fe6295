/*
 * Party editor with an added numeric type code that defaults to 1, is required, and is saved as
 * "TIPOG". It adds lookups for the type against "ACREEDOREST" and for the payment method. It
 * builds a header with code, type, optional account and names above five tabs, one of them the
 * owner's follow-up summary.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RecordForm2 extends PartyEditor {

   private TextField codeField = new NumberField(3);
   /**
    * buildLayout reads owner.tableView, which exists only when the owner was built with
    * extensions.
    */
   final RecordEditor owner;

   protected RecordForm2(RecordEditor owner, boolean setup) {
      super(owner, false);
      this.owner = owner;
      if (setup)
         setupFields();
   }

   /* initial setup for child */

   @Override
   protected void setupFields() {
      super.setupFields();

      // The type lookup is given the code, VAT and payment method fields under these keys.
      FieldMap params = new FieldMap();
      params.put("CODIGO", codeField);
      params.put("IVA", vat);
      params.put("FORMAPAGO", paymentMethod);

      addTypeLookup("CODIGO", params, "ACREEDOREST", "Tipo");
      addNameLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");

      // The type starts at 1 and must be filled in before saving.
      setDefault(codeField, 1);
      setRequired(codeField);
   }

   /* initial display for child */

   @Override
   protected void initExtras() {
      /* do nothing */
   }

   /* parent overrides */

   @Override
   protected void addEditorFields(FieldMap params) {
      super.addEditorFields(params);
      // The type code field is saved under "TIPOG" along with the parent's fields.
      params.put("TIPOG", codeField);
   }

   /* layout extensions */

   @Override
   protected JComponent buildHeader() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new FormBorder());
      {
         panel.addRow("Código:", code, "  Tipo:");
         FormUtils.linkFocus(code, new JComponent[] { fiscalName });
         panel.addField(codeField);
         // The account field is shown only when it exists and accounting is enabled.
         if (account != null && Session.hasAccounting()) {
            panel.addLabel("  Cuenta:");
            panel.addField(account);
         }
         panel.addRow("Nombre fiscal:", fiscalName);
         panel.addRow("''  Comercial:", tradeName);
         // Tab order runs from code to fiscal name, and from trade name to the field after it.
         FormUtils.linkFocus(tradeName, new JComponent[] { nextAfterTradeName });
      }
      return panel;
   }

   /* main layout */

   @Override
   protected void buildLayout() {
      FormUtils.linkFocus(fieldBeforeVat, new JComponent[] { vat });

      tabs.addTab("General", buildGeneralPanel());
      tabs.addTab("Económico", buildEconomicPanel(true));
      tabs.addTab("Otros", buildOtherPanel());
      // This fails with a null tableView unless the owner was built with extensions.
      tabs.addTab("Seguim.", owner.tableView.createSummaryPanel());
      tabs.addTab("Observ.", notesArea);

      JPanel thPanel = new JPanel(new BorderLayout());
         thPanel.add(buildHeader(), BorderLayout.NORTH);
         thPanel.add(tabs, BorderLayout.CENTER);

      getContentPanel().add(thPanel);
   }

}
