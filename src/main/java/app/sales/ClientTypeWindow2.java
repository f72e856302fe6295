/*
 * Edits the CLIENTEST records: code, name, payment form, tariff, discount settings and the
 * invoicing checkboxes. The constructor registers the item listener on three checkboxes and,
 * unless told not to, runs initDefaults, which maps the fields to columns and sets order, lookups,
 * defaults and validators. itemStateChanged keeps the checkboxes consistent: surcharge equivalence
 * goes with VAT, unticking either split option ticks the other, and item grouping goes with item
 * splitting. Type 1 is refused for deletion and key changes.
 */
package app.sales;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

public class ClientTypeWindow2 extends BaseForm implements ItemListener {
  // campos
  private TextField code = new NumberField(3);
  private TextField name = new TextField(30);
  private TextField paymentFormId = new NumberField(2);
  private TextField paymentFormName = new TextField(30);
  private TextField tariff = new NumberField(1);
  private TextField discountType = new NumberField(1);
  private CheckBox vatIncluded = new CheckBox("I V A");
  private CheckBox surchargeEquivalence = new CheckBox("Recargo de equivalencia");
  private CheckBox valueDeliveryNotes = new CheckBox("Valorar albaranes");
  private CheckBox groupDeliveryNotesIntoInvoices = new CheckBox("Agrupar albaranes en facturas");
  private CheckBox splitDeliveryNotesIntoInvoices = new CheckBox("Desglosar albaranes en facturas");
  private CheckBox splitItemsIntoInvoices = new CheckBox("Desglosar artículos en facturas");
  private CheckBox groupItemsIntoInvoices = new CheckBox("Agrupar artículos en facturas");
  private DecimalField commercialDiscount = new DecimalField(4, 2, false);
  private DecimalField specialDiscount = new DecimalField(4, 2, false);
  private DecimalField promptPaymentDiscount = new DecimalField(4, 2, false);
  private DecimalField financialCharges = new DecimalField(4, 2, false);
  // ventana principal
  final ClientTypeWindow parent;

  ClientTypeWindow2(ClientTypeWindow parent) {
    this(parent, true);
  }

  /**
   * Passing false skips initDefaults, leaving binding and defaults to the caller, which can still
   * use the protected bindFields and buildClientPanel.
   */
  protected ClientTypeWindow2(ClientTypeWindow parent, boolean initDefaults) {
    super(parent, "CLIENTEST", "Tipos de clientes");
    this.parent = parent;
    setCodeEditable(true);
    // escuchar eventos
    vatIncluded.addItemListener(this);
    splitDeliveryNotesIntoInvoices.addItemListener(this);
    splitItemsIntoInvoices.addItemListener(this);
    // inicializar
    if(initDefaults)
      initDefaults();
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    Object src = e.getSource();
    boolean b = ((CheckBox)src).isSelected();
    if(vatIncluded == src) {
      enableField(surchargeEquivalence, b);
      // Clearing VAT also clears surcharge equivalence, so the surcharge is never left ticked
      // while its box is disabled.
      if(!b)
        surchargeEquivalence.setSelected(false);
    } else
    if(splitDeliveryNotesIntoInvoices == src) {
      // si SPLITALB está desactivado entonces SPLITPROD debe estar activado
      if(!b)
        splitItemsIntoInvoices.setSelected(true);
    } else
    if(splitItemsIntoInvoices == src) {
      // Item grouping is enabled only while items are split; for example, unticking split items
      // disables grouping, unticks it and ticks split delivery notes, so one split option stays
      // ticked.
      enableField(groupItemsIntoInvoices, b);
      // si SPLITPROD está desactivado entonces SPLITALB debe estar activado y GROUPPROD desactivado
      if(!b) {
        splitDeliveryNotesIntoInvoices.setSelected(true);
        groupItemsIntoInvoices.setSelected(false);
      }
    }
    else throw new AssertionError();
  }

  /**
   * Configures the form; the constructor calls it only when initDefaults is true.
   */
  protected void initDefaults() {
    FieldMap g = getFieldMap();
    bindFields(g);
    setOrder("CODIGO");
    setListColumns("CODIGO,NOMBRE");
    bindLookup(paymentFormId, paymentFormName, "FORMASPAGO", "Forma de pago");
    setRequired(name, "Nombre");
    setDefault(paymentFormId, Integer.valueOf(1));
    setDefault(tariff, Integer.valueOf(1));
    setDefault(commercialDiscount, Numbers.ZERO);
    setDefault(specialDiscount, Numbers.ZERO);
    setDefault(promptPaymentDiscount, Numbers.ZERO);
    setDefault(financialCharges, Numbers.ZERO);
    setCheckDefault(vatIncluded, Boolean.TRUE);
    setCheckDefault(surchargeEquivalence, Boolean.FALSE);
    setCheckDefault(valueDeliveryNotes, Boolean.TRUE);
    setCheckDefault(groupDeliveryNotesIntoInvoices, Boolean.TRUE);
    // Both split options default to ticked, which agrees with the split rule in itemStateChanged;
    // item grouping has no check default.
    setCheckDefault(splitDeliveryNotesIntoInvoices, Boolean.TRUE);
    setCheckDefault(splitItemsIntoInvoices, Boolean.TRUE);
    // validar
    addValidator(tariff, () -> {
      try {
        // If the field yields null, unboxing throws a NullPointerException, which the catch
        // rethrows as well, unlike the discount type check that lets null pass.
        int value = (Integer) tariff.getObject();
        // Accepts 1 through 5 only; for example, 0 or 6 raise an SQLException with this message.
        if(value < 1 || value > 5)
          throw new SQLException("La tarifa debe estar entre 1 y 5");
      } catch(Exception ex) {
        // The validator lambda cannot declare checked exceptions, so sneakyThrow rethrows the
        // SQLException unchanged.
        throw sneakyThrow(ex);
      }
    });
    addValidator(discountType, () -> {
      try {
        Integer value = (Integer) discountType.getObject();
        // An empty discount type passes; only a present value outside 1 to 5 fails.
        if(value != null && (value < 1 || value > 5))
          throw new SQLException("El tipo de descuento debe estar entre 1 y 5");
      } catch(Exception ex) {
        throw sneakyThrow(ex);
      }
    });
    // Surcharge equivalence starts disabled; itemStateChanged enables it when the VAT box changes
    // to ticked.
    enableField(surchargeEquivalence, false);
  }

  protected void bindFields(FieldMap group) {
    group.put("CODIGO", code);
    group.put("NOMBRE", name);
    group.put("IVA", vatIncluded);
    group.put("REQUIV", surchargeEquivalence);
    group.put("FORMAPAGO", paymentFormId);
    group.put("TARIFA", tariff);
    group.put("DESCUENTO", discountType);
    group.put("ALBVALOR", valueDeliveryNotes);
    group.put("ALBAGRUP", groupDeliveryNotesIntoInvoices);
    group.put("ALBDESGL", splitDeliveryNotesIntoInvoices);
    group.put("FARTDESGL", splitItemsIntoInvoices);
    group.put("FARTAGRUP", groupItemsIntoInvoices);
    group.put("DTOCOM", commercialDiscount);
    group.put("DTOESP", specialDiscount);
    group.put("DTOPPAG", promptPaymentDiscount);
    group.put("PGASFIN", financialCharges);
  }

  /**
   * Stacks the panel from buildClientPanel in one split with a second split that holds the tariff
   * and discount rows and the checkbox rows.
   */
  final void buildLayout() {
    FormPanel2 miscPanel = new FormPanel2();
    miscPanel.setBorder(new FormBorder());
    miscPanel.addRow("Tarifa:", tariff);
    miscPanel.addRow("Tipo de descuento:", discountType);
    miscPanel.addRowWithUnit("Descuento comercial:", commercialDiscount, "%");
    miscPanel.addRowWithUnit("Descuento especial:", specialDiscount, "%");
    miscPanel.addRowWithUnit("Descuento pronto pago:", promptPaymentDiscount, "%");
    miscPanel.addRowWithUnit("Gastos financieros:", financialCharges, "%");
    FormPanel2 checksPanel = new FormPanel2();
    checksPanel.setBorder(new FormBorder());
    checksPanel.addComponentRow(vatIncluded);
    checksPanel.addComponentRow(surchargeEquivalence);
    checksPanel.addComponentRow(valueDeliveryNotes);
    checksPanel.addComponentRow(groupDeliveryNotesIntoInvoices);
    checksPanel.addComponentRow(splitDeliveryNotesIntoInvoices);
    checksPanel.addComponentRow(splitItemsIntoInvoices);
    checksPanel.addComponentRow(groupItemsIntoInvoices);
    SplitPanel clientAndOptions = new SplitPanel(false);
    clientAndOptions.add(miscPanel);
    clientAndOptions.add(checksPanel, 1);
    SplitPanel content = new SplitPanel(true);
    content.add(buildClientPanel());
    content.add(clientAndOptions);
    getContentPanel().add(content);
  }

  protected FormPanel2 buildClientPanel() {
    FormPanel2 clientPanel = new FormPanel2();
    clientPanel.setBorder(new FormBorder());
    clientPanel.addRow("Código:", code);
    clientPanel.addRow("Nombre:", name);
    clientPanel.addLookupRow("Forma de pago:", paymentFormId, paymentFormName);
    return clientPanel;
  }

  /**
   * Type 1 is refused before the base delete runs; any other code is passed on to
   * super.deleteRecord.
   */
  @Override
  public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // no se puede borrar el tipo 1
    if(((Integer)code.getObject()).intValue() == 1)
      throw new SQLException("No se puede borrar el tipo 1 porque se utiliza por defecto.");
    super.deleteRecord();
  }

  /**
   * Same guard as deleteRecord, applied to key changes.
   */
  @Override
  public void changeKey() throws SQLException {
    // no se puede cambiar la clave del tipo 1
    if(((Integer)code.getObject()).intValue() == 1)
      throw new SQLException("No se puede cambiar la clave del tipo 1 porque se utiliza por defecto.");
    super.changeKey();
  }

  // relanza la excepción sin declararla
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at each call site and the cast is erased, so the original
    // exception is thrown as is; the RuntimeException return type only lets callers write throw
    // sneakyThrow(ex).
    throw (T) thrown;
  }
}
