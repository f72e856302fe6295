/*
 * Shows the header of a proforma invoice stored in TRABAJOS, browsed by year, department and
 * number and limited to rows that have a PREFACTURA. The form only looks records up: inserts,
 * deletes and updates are off, and client, date and both totals are read-only. Its package-visible
 * holders (exchange rate, fixed IVA, importe, labour total) are read and written by the labour
 * panel, and buildPanel places the materials and labour views in tabs below the header.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ThrowingRunnable;

class PrefacturaPanel extends BaseForm {

  private TextField anio = new NumberField(4);
  private TextField departamento = new TextField(2);
  private TextField numero = new NumberField(6);
  TextField cliente;
  private TextField nombreCliente;
  MutableValueHolder ivaCliente;
  private TextField fecha;
  TextField materiales;
  TextField manoObra;
  /**
   * The labour panel reads this as the divisor for category prices.
   */
  MutableValueHolder cambio;
  MutableValueHolder ivaFijo;
  /**
   * Not mapped to a column here; the labour panel reads it as the IVA percentage when a fixed IVA
   * is set.
   */
  MutableValueHolder importe;

  final ProformaInvoiceFrame owner;

  PrefacturaPanel(ProformaInvoiceFrame owner) {
    super(owner, "TRABAJOS", "Prefacturas");
    this.owner = owner;
    cliente = new NumberField(owner.companyData.getCodeLength());
    nombreCliente = new TextField(30);
    ivaCliente = new MutableValueHolder();
    fecha = new DateField();
    materiales = new DecimalField(9, 2);
    manoObra = new DecimalField(9, 2);
    cambio = new MutableValueHolder();
    ivaFijo = new MutableValueHolder();
    importe = new MutableValueHolder();

    setCanInsert(false);
    setCanDelete(false);
    defineColumns();
    setupLookups();
  }

  private void defineColumns() {
    FieldMap fieldMap = getFields();
    fieldMap.add("ANYO", anio);
    fieldMap.add("DEPARTAMENTO", departamento);
    fieldMap.add("NUMERO", numero);
    fieldMap.add("CLIENTE", cliente);
    fieldMap.add("FECHA", fecha);
    fieldMap.add("CAMBIO", cambio);
    fieldMap.add("IVAFIJO", ivaFijo);
    // PREFACTURA is mapped without a component; it is only checked for null by the key validator
    // and the browse filter.
    fieldMap.add("PREFACTURA");
    fieldMap.add("PREFACMAT", materiales);
    fieldMap.add("PREFACMOB", manoObra);

    setPrimaryKey("ANYO,DEPARTAMENTO,NUMERO");
    setUpdatable(false);

    FieldMap summary = getOriginalFields();
    // The three value columns are also placed, as the same field objects, in the original-field
    // map.
    String[] keys = {"PREFACTURA", "PREFACMAT", "PREFACMOB"};
    for (String key : keys) {
      summary.put(key, fieldMap.getField(key));
    }
    setBrowse("ANYO,DEPARTAMENTO,NUMERO", "Prefacturas");
    setFilter("PREFACTURA<>NULL");
  }

  private void setupLookups() {
    ConstantValueHolder tipo = new ConstantValueHolder("C");

    FieldMap clientMap = new FieldMap();
    clientMap.add("CODIGO", cliente);
    clientMap.add("TIPO", tipo);
    clientMap.add("IVA", ivaCliente);
    addLookup("CODIGO", clientMap, "CLIENTES");

    FieldMap contactMap = new FieldMap();
    contactMap.add("TIPO", tipo);
    contactMap.add("CODIGO", cliente);
    contactMap.add("NOMBREF", nombreCliente);
    addLookup("TIPO,CODIGO", contactMap, "CONTACTOS");

    ThrowingRunnable validator =
        () -> {
          // Attached to each key field: an existing TRABAJOS row without PREFACTURA is rejected,
          // while a new record passes.
          boolean prefacturaMissing = getFields().isNull("PREFACTURA");
          if (!isNewRecord() && prefacturaMissing) {
            throw new SQLException("No se ha encontrado la prefactura.");
          }
        };
    addValidator(anio, validator);
    addValidator(departamento, validator);
    addValidator(numero, validator);
    setEditable(cliente, false);
    setEditable(fecha, false);
    setEditable(materiales, false);
    setEditable(manoObra, false);
  }

  final void buildPanel() {
    FormPanel headerPanel = new FormPanel();
    headerPanel.setBorder(new FormBorder());
    headerPanel.addField("Año:", anio);
    headerPanel.addField("D:", departamento);
    headerPanel.addField("Nº:", numero);
    headerPanel.newRow();
    headerPanel.addField("Cliente:", cliente, nombreCliente);
    headerPanel.addField("Fecha:", fecha);
    headerPanel.addField("Material:", materiales);
    headerPanel.addField("Mano Obra:", manoObra);

    TabbedPane tabs = new TabbedPane();
    // Both tab views come from the owner's panels, which must be set before buildPanel runs.
    tabs.addTab("Materiales", owner.materialsPanel.buildPanel());
    tabs.addTab("Mano de Obra", owner.headerPanel.buildView());

    getContentPanel().add(headerPanel, BorderLayout.NORTH);
    getContentPanel().add(tabs, BorderLayout.CENTER);
  }
}
