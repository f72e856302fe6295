/*
 * Lets the user pick the source purchase offer, by year and number, whose lines are to be copied
 * into the offer open in the owner window. A lookup on COMOFERTAS fills the date and supplier
 * fields, and the supplier lookup fills the supplier name.
 */
package app.sales;

import javax.swing.JLabel;

class PurchaseOfferLineCopyDialog extends BaseDialog
{
   /**
    * Package-visible so that PurchaseOfferLinesPanel.copyLines can read the chosen source year and
    * number after the dialog is accepted.
    */
   TextField year, number;
   private TextField date, supplier, supplierName;

   final PurchaseOfferWindow owner;

   PurchaseOfferLineCopyDialog(PurchaseOfferWindow window)
   {  super(window.getDesktop(), "Ofertas de compra - Copiar líneas");

      owner = window;

      year = new NumberField(4);
      number = new NumberField(6);

      date = new DateField();
      supplier = new NumberField(owner.app.getCompanyCode());
      supplierName = new TextField(40);

      {  FieldMap key = new FieldMap();
         key.put("ANYO", year);
         key.put("NUMERO", number);
         key.put("PROVEEDOR", supplier);
         key.put("FECHA", date);
         // ANYO and NUMERO are the key columns of this COMOFERTAS lookup. PROVEEDOR and FECHA are
         // the further columns mapped onto this dialog's fields.
         addRecordLookup("ANYO,NUMERO", key, "COMOFERTAS");
      }

      LookupHelper2.attach(this, supplier, supplierName, "PROVEEDORES");

      // Only year and number are required; they are the only values the copy procedure receives.
      setRequired(year, "Año");
      setRequired(number, "Número");

      {  FormPanel2 fp = new FormPanel2();
         fp.setBorder(new FormBorder());
         fp.addSpanning(new JLabel("Oferta de compra origen"), 2);
         fp.newRow();
         fp.addSpace(2);
         fp.startRow("Año:", year);
         fp.addLabel("  Número:");
         fp.addField(number);
         fp.addLabel("  Fecha:");
         fp.addField(date);
         fp.addLabeledPair("Proveedor:", supplier, supplierName);

         getContentPane().add(fp);
      }
   }
}
