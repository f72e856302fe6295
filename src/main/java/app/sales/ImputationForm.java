package app.sales;

import java.awt.BorderLayout;

import lib.util.XDate;

/**
 * Listado de imputaciones: el movimiento de las cuentas de una imputación (centro de coste), entre
 * dos cuentas y dos fechas, al nivel de cuenta pedido.
 */
public class ImputationForm extends ReportBase {

   /** General parameters of the company: the account lengths. */
   final Session settings;

   public ImputationForm(AppContext context, Session settings) {
      super(context, "Listado de imputaciones");
      this.settings = settings;
      new Options(this);
   }

   @Override
   BaseDocument2 createDocument(FieldMap params) {
      return new ImputationReport(this, params);
   }

   /** The options of the listing. */
   static final class Options extends FilterDialog {

      Options(ImputationForm owner) {
         super(owner);
         TextField imputation = new TextField(40), from = new AccountField(owner.settings), to = new AccountField(owner.settings);
         TextField level = new NumberField(2), start = new DateField(), end = new DateField();
         FieldMap fields = getFields();
         fields.put("IMPUTACION", imputation);
         fields.put("CUENTAINI", from);
         fields.put("CUENTAFIN", to);
         fields.put("NIVEL", level);
         fields.put("FECHAINI", start);
         fields.put("FECHAFIN", end);
         int year = new XDate().getAnyo();
         setDefault(start, new XDate(year * 10000 + 101));
         setDefault(end, new XDate(year * 10000 + 1231));
         setRequired(imputation, "Imputación");
         // The listing prints the period up to its end date.
         setRequired(end, "Fecha final");
         FormPanel2 panel = new FormPanel2();
         panel.setBorder(new FormBorder());
         panel.addRow("Imputación:", imputation);
         panel.addRow("Cuenta inicial:", from);
         panel.addRow("Cuenta final:", to);
         panel.addRow("Nivel:", level);
         panel.addRow("Fecha inicial:", start);
         panel.addRow("Fecha final:", end);
         panel.addRow("Destino:", owner.destinationPanel(true));
         getContentPane().add(panel, BorderLayout.CENTER);
      }
   }
}
