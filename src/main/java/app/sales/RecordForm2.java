package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class RecordForm2 extends BaseForm {

   /**
    * Type code, default 1 and mandatory; also sent as the TIPOG key parameter.
    */
   private TextField codeField = new NumberField(3);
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

      FieldMap params = new FieldMap();
      params.put("CODIGO", codeField);
      params.put("IVA", vatField);
      params.put("FORMAPAGO", paymentMethodField);

      // Lookup on the ACREEDOREST table by type, using CODIGO, IVA and FORMAPAGO as parameters.
      bindLookup("CODIGO", params, "ACREEDOREST", "Tipo");
      bindField(paymentMethodField, paymentMethodName, "FORMASPAGO", "Forma de pago");

      setDefault(codeField, 1);
      setMandatory(codeField);
   }

   /* initial display for child */

   @Override
   protected void initDisplay() {
      /* do nothing */
   }

   /* parent overrides */

   @Override
   protected void addKeyParams(FieldMap params) {
      super.addKeyParams(params);
      params.put("TIPOG", codeField);
   }

   /* layout extensions */

   @Override
   protected JComponent createHeader() {
      FormPanel2 panel = new FormPanel2();
      panel.setBorder(new FormBorder());
      {
         panel.addRowStart("Código:", idField, "  Tipo:");
         FormUtils.linkFocus(idField, new JComponent[] { taxNameField });
         panel.addField(codeField);
         // The account field is shown only when it exists and accounting is enabled.
         if (accountField != null && Session.hasAccounting()) {
            panel.addLabel("  Cuenta:");
            panel.addField(accountField);
         }
         panel.addRow("Nombre fiscal:", taxNameField);
         panel.addRow("''  Comercial:", tradeNameField);
         FormUtils.linkFocus(tradeNameField, new JComponent[] { afterTradeNameField });
      }
      return panel;
   }

   /* main layout */

   @Override
   protected void layoutPanels() {
      FormUtils.linkFocus(beforeVatField, new JComponent[] { vatField });

      tabs.addTab("General", createGeneralTab());
      tabs.addTab("Económico", createEconomicTab(true));
      tabs.addTab("Otros", createOtherTab());
      // Needs owner.tableView, which is set only when the editor was built with showExtensions,
      // otherwise this throws.
      tabs.addTab("Seguim.", owner.tableView.createSummaryPanel());
      tabs.addTab("Observ.", notesPanel);

      JPanel thPanel = new JPanel(new BorderLayout());
         thPanel.add(createHeader(), BorderLayout.NORTH);
         thPanel.add(tabs, BorderLayout.CENTER);

      getMainPanel().add(thPanel);
   }

}
