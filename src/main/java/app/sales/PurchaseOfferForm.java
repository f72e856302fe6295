/*
 * Binds the fields of an offer header to the COMOFERTAS columns in the constructor, then has
 * init() tie the supplier to its PROVEEDORES and CONTACTOS records and lay out the header, the
 * terms and the tabs. The supplier code feeds the payment method, the three discounts and the VAT
 * flag from the supplier's record. init() reads owner.linesPanel and owner.navigator, so it has to
 * be called after both exist. getKeyValues() hands out year and number in the same order as the
 * key fields.
 */
package app.sales;

import java.awt.BorderLayout;

import lib.util.MutableValueHolder;
import lib.util.XDate;

/**
 * Cabecera de una oferta de compra (COMOFERTAS): el proveedor y sus condiciones, la situación de
 * la oferta y su total.
 */
class PurchaseOfferForm extends BaseForm3 {

   TextField year = new NumberField(4), number = new NumberField(6);
   TextField supplier, supplierName = new TextField(40);
   TextField date = new DateField(), reference = new TextField(30);
   TextField paymentMethod = new NumberField(2), paymentMethodName = new TextField(30);
   TextField carriage = new NumberField(2), carriageName = new TextField(30);
   DecimalField commercialDiscount = new DecimalField(4, 2, false), specialDiscount = new DecimalField(4, 2, false);
   DecimalField promptPaymentDiscount = new DecimalField(4, 2, false), exchange = new DecimalField(9, 6, false);
   DecimalField total = new DecimalField(9, 2);
   /**
    * Stored as the codes "0", "1" and "2", not as the captions; init() makes "0" (Pendiente) the
    * default.
    */
   ChoiceField situation = new ChoiceField(false);
   TextAreaPanel notes = new TextAreaPanel();
   /** Whether the supplier pays VAT, from the supplier's record. */
   final MutableValueHolder tax = new MutableValueHolder();

   final PurchaseOfferWindow owner;

   PurchaseOfferForm(PurchaseOfferWindow owner) {
      super(owner, "COMOFERTAS", "Ofertas de compra");
      this.owner = owner;
      // The offer is written and deleted through its procedure (OfferToOrder): a deleted offer takes its lines and files.
      setFormCode("FRM_COMOFERTAS");
      supplier = new NumberField(owner.app.getCompanyCode());
      situation.addOption("Pendiente", "0");
      situation.addOption("Aceptada", "1");
      situation.addOption("Rechazada", "2");
      FieldMap f = getFieldMap();
      f.put("ANYO", year);
      f.put("NUMERO", number);
      f.put("PROVEEDOR", supplier);
      f.put("FECHA", date);
      f.put("REFERENCIA", reference);
      f.put("FORMAPAGO", paymentMethod);
      f.put("TPORTES", carriage);
      f.put("DTOCOM", commercialDiscount);
      f.put("DTOESP", specialDiscount);
      f.put("DTOPPAG", promptPaymentDiscount);
      f.put("CAMBIO", exchange);
      f.put("SITUACION", situation);
      f.put("TOTAL", total);
      f.put("OBSERV", notes);
      // Year and number together identify an offer, in this order; getKeyValues() returns them in
      // the same order.
      setKeyFields("ANYO,NUMERO");
      // A new offer takes the next number of its year, as FRM_COMOFERTAS numbers it (OfferToOrder).
      setAutoCode(true);
   }

   /** Binds the supplier's data and lays out the offer, once the lines and the action bar exist. */
   void init() {
      // Shared by both lookups: PROVEEDORES fills it with the supplier's TIPO, and CONTACTOS reads
      // it together with the supplier code to find the name.
      MutableValueHolder type = new MutableValueHolder();
      FieldMap s = new FieldMap();
      s.put("CODIGO", supplier);
      s.put("TIPO", type);
      s.put("IVA", tax);
      // The supplier's payment method and discounts reach the offer's own fields through chained
      // holders rather than being bound to them directly.
      s.put("FORMAPAGO", new lib.util.DefaultChainedValueHolder(paymentMethod));
      s.put("DTOCOM", new lib.util.DefaultChainedValueHolder(commercialDiscount));
      s.put("DTOESP", new lib.util.DefaultChainedValueHolder(specialDiscount));
      s.put("DTOPPAG", new lib.util.DefaultChainedValueHolder(promptPaymentDiscount));
      addLookup("CODIGO", s, "PROVEEDORES", "Proveedor");
      FieldMap c = new FieldMap();
      c.put("TIPO", type);
      c.put("CODIGO", supplier);
      c.put("NOMBREF", supplierName);
      addJoin("TIPO,CODIGO", c, "CONTACTOS");
      addNameLookup(paymentMethod, paymentMethodName, "FORMASPAGO", "Forma de pago");
      addNameLookup(carriage, carriageName, "TPORTES", "Tipo de portes");
      setRequired(supplier, "Proveedor");
      // A new offer starts in the year of today's date and is dated today.
      setDefault(year, Integer.valueOf(new XDate().getAnyo()));
      setDefault(date, new XDate());
      setDefault(situation, "0");
      setDefault(total, Numbers.ZERO);
      // Not editable here, so it shows the stored total, which starts at zero.
      setFieldEnabled(total, false);
      FormPanel2 head = new FormPanel2();
      head.setBorder(new FormBorder());
      head.addRow("Año:", year);
      head.addRow("Número:", number);
      head.addRow("Proveedor:", supplier, supplierName);
      head.addRow("Fecha:", date);
      head.addRow("Referencia:", reference);
      head.addRow("Total oferta:", total);
      head.addRow("", situation);
      FormPanel2 terms = new FormPanel2();
      terms.setBorder(new FormBorder());
      terms.addRow("Forma de pago:", paymentMethod, paymentMethodName);
      terms.addRow("Tipo de portes:", carriage, carriageName);
      terms.addRow("Descuento comercial:", commercialDiscount, "%");
      terms.addRow("Descuento especial:", specialDiscount, "%");
      terms.addRow("Dto. por pronto pago:", promptPaymentDiscount, "%");
      terms.addRow("Cambio:", exchange);
      TabbedPane tabs = new TabbedPane();
      // Needs the owner's lines panel and navigator to exist already, which is why this layout is
      // built in init() and not in the constructor.
      tabs.addTab("Líneas", owner.linesPanel.createLinesPanel());
      tabs.addTab("Condiciones", terms);
      tabs.addTab("Observaciones", notes);
      tabs.addTab("Documentos", owner.navigator.getPanel());
      getContentPanel().add(head, BorderLayout.NORTH);
      getContentPanel().add(tabs, BorderLayout.CENTER);
   }

   /** The key of the offer shown, which its lines follow. */
   Object[] getKeyValues() {
      // Same order as the key fields, year first, so the lines receive the key as ANYO, NUMERO.
      return new Object[] { year.getObject(), number.getObject() };
   }
}
