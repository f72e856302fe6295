/*
 * Window for purchase offers. It builds the header form, the lines panel and the action bar,
 * passing itself to each so they reach one another through its package fields. The header is
 * initialised only after the lines panel exists. createOfferGrid describes the COMOFERTAS browse
 * list with supplier name, currency symbol and situation text, and the menu and dialogs are
 * created on first use and reused.
 */
package app.sales;

import java.util.function.Function;

public class PurchaseOfferWindow extends BaseWindow2
{
   /**
    * Application parameters that the panels and dialogs read: company code, periods, tax types and
    * field rules.
    */
   ManagementParams app;
   PurchaseOfferForm header;
   PurchaseOfferLinesPanel linesPanel;
   ActionBar navigator;
   /**
    * The three fields orderDialog, totalField and copyDialog stay null until first use, then keep
    * their object.
    */
   PurchaseOfferOrderDialog orderDialog;
   /**
    * Holds the window's popup menu.
    */
   PopupMenu totalField;
   PurchaseOfferLineCopyDialog copyDialog;

   public PurchaseOfferWindow(AppContext context, ManagementParams app)
   {  super(context);

      setResizable(true);
      setMaximizable(true);
      setEditable(true);

      this.app = app;

      header = new PurchaseOfferForm(this);
      linesPanel = new PurchaseOfferLinesPanel(this);
      navigator = new ActionBar(this, header);

      // init runs last, after linesPanel exists.
      header.init();
   }

   public static FormDescriptor createOfferGrid(AppContext context, Session session)
   {  FormDescriptor formDesc = new FormDescriptor(context, "Ofertas de compra", "COMOFERTAS", "ANYO,NUMERO");

      formDesc.addColumn("ANYO", "Año", 4, "ANYO,NUMERO");
      formDesc.addColumn("NUMERO", " Número ", 6, "ANYO,NUMERO");
      formDesc.addColumn("PROVEEDOR", "", session.getCompanyCode(),  "PROVEEDOR,FECHA,ANYO,NUMERO");

      formDesc.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
      // Supplier names come from CONTACTOS, matched through the supplier's TIPO and CODIGO.
      formDesc.addJoin("P.TIPO,PROVEEDOR", "TIPO,CODIGO", "CONTACTOS X");

      formDesc.addTextColumn("X.NOMBREF", "Proveedor", 30);
      formDesc.addDateColumn("FECHA", "Fecha");
      formDesc.addDecimalColumn("TOTAL", "Total oferta", 9, 2);
      formDesc.addJoin("P.MONEDA", "CODIGO", "MONEDAS M");
      // MONEDAS joined through the supplier's currency gives the symbol shown beside the total.
      formDesc.addJoinedColumn("M.SIMBOLO", "", 3);
      formDesc.addHidden("SITUACION");

      //  Texto en función de SITUACION
      formDesc.addComputedColumn("Situación", 9,
         (Function<FieldMap, Object>) rec ->
         {
            // SITUACION values 0, 1 and 2 become Pendiente, Aceptada and Rechazada; any other
            // value shows "?".
            switch(rec.getString("SITUACION"))
            {
               case "0":  return "Pendiente";
               case "1":  return "Aceptada";
               case "2":  return "Rechazada";
               default:   return "?";
            }
         } );

      formDesc.addHidden("P.TIPO");

      formDesc.setLookup("P.TIPO,PROVEEDOR,X.NOMBREF", "TIPO,CODIGO,NOMBREF", context.getCatalog("PROVEEDORES"), new Object[0]);

      return formDesc;
   }

   /**
    * Checked by the lines panel to decide whether price, discounts and the net flag are editable.
    */
   final boolean canChangeConditions()
   {  return getDesktop().getUser().hasPermission("CAMBIAR_CONDICIONES_COMPRAS"); }

   /**
    * The offer sheet opens only for a loaded offer that is not being edited, passing the header's
    * values.
    */
   @Override public void openOfferForm()
   {  if (!header.isEmpty() && !header.isEditing())
         getDesktop().openWindow("ComOfertasFichas", header.getFieldMap());
   }

   /** The window's menu: the order made from the offer's lines, the offer's sheet. */
   @Override public void showMenu()
   {  String order = "Generar pedido", sheet = "Ficha de la oferta";

      // The menu is built on the first call and reused afterwards.
      if (totalField == null)
      {  totalField = new PopupMenu(this, "Ofertas de compra - Menú");
         totalField.addItem(order);
         totalField.addItem(sheet);
      }

      Object cmd = totalField.choose();

      // An order can be made only from a saved offer; the order dialog is reset to the current
      // header before it is shown.
      if (order.equals(cmd) && !header.isNewRecord())
      {  if (orderDialog == null)
            orderDialog = new PurchaseOfferOrderDialog(this);
         orderDialog.resetForm();
         orderDialog.showDialog();
      }
      else if (sheet.equals(cmd))
         openOfferForm();
   }
}
