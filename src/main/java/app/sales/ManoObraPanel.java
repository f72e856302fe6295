/*
 * Edits the labour lines of a proforma invoice as a detail of the lines panel, keyed by year,
 * department, number and line. Picking an operator chains three lookups: the operator record gives
 * a category, and the category gives a normal and a holiday sale price that updatePrice converts
 * by the header's exchange rate into the line price. IVA type and percentage are preset from the
 * header before each load, and a summary table shows each line's hours and discounted total beside
 * a tabbed detail form.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;

import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ThrowingRunnable;

class ManoObraPanel extends BaseAccessPanel {

  private TextField linea = new NumberField(4);
  private TextField operario;
  private TextField nombre;
  private DecimalField horas;
  private DecimalField precio;
  private DecimalField descuento;
  private TextField tipoIva;
  private TextField porcentajeIva;
  private CheckBox festivo;
  private TextAreaPanel observaciones;

  /**
   * These hold the category's normal and holiday sale prices, filled by the CATEGORIAS lookup;
   * they are not table columns and only feed updatePrice.
   */
  private MutableValueHolder precioVenta;
  private MutableValueHolder precioVentaFestivo;

  final ProformaInvoiceFrame owner;

  ManoObraPanel(ProformaInvoiceFrame owner) {
    super(owner, "PREFACMOB", "Mano de Obra");
    this.owner = owner;
    operario = new NumberField(owner.companyData.getCodeLength());
    nombre = new TextField(40);
    horas = new DecimalField(4, 2, false);
    precio = new DecimalField(5, 2);
    descuento = new DecimalField(4, 2, false);
    tipoIva = new NumberField(1);
    porcentajeIva = new DecimalField(4, 2, false);
    festivo = new CheckBox("Festivo");
    observaciones = new TextAreaPanel();
    precioVenta = new MutableValueHolder();
    precioVentaFestivo = new MutableValueHolder();

    setFormId("FRM_PREFACMOB");

    defineColumns();
    setupLookups();
    setupSummary();
  }

  private void defineColumns() {
    FieldMap fieldMap = getFields();
    fieldMap.add("ANYO");
    fieldMap.add("DEPARTAMENTO");
    fieldMap.add("NUMERO");
    fieldMap.add("OPERARIO", operario);
    fieldMap.add("LINEA", linea);
    fieldMap.add("FESTIVO", festivo);
    fieldMap.add("HORAS", horas);
    fieldMap.add("PRECIO", precio);
    fieldMap.add("DESCUENTO", descuento);
    fieldMap.add("TIPOIVA", tipoIva);
    fieldMap.add("OBSERV", observaciones);
    setKeyColumns("ANYO,DEPARTAMENTO,NUMERO,LINEA");

    setMaster(owner.linesPanel);
  }

  private void setupLookups() {
    // The fixed type O ties the operator to OPERARIOS and CONTACTOS rows of that type, and the
    // same holder is shared by both maps.
    ConstantValueHolder tipo = new ConstantValueHolder("O");
    MutableValueHolder categoria = new MutableValueHolder();

    FieldMap operMap = new FieldMap();
    operMap.add("CODIGO", operario);
    operMap.add("TIPO", tipo);
    operMap.add("CATEGORIA", categoria);
    // Loading an operator fills categoria, which the CATEGORIAS lookup below uses to fetch the two
    // sale prices.
    addLookup("CODIGO", operMap, "OPERARIOS", "Operario");

    FieldMap contMap = new FieldMap();
    contMap.add("TIPO", tipo);
    contMap.add("CODIGO", operario);
    contMap.add("NOMBREF", nombre);
    addLookup("TIPO,CODIGO", contMap, "CONTACTOS");
    addSearchLookup("CODIGO", contMap, "OPERARIOS");

    FieldMap catMap = new FieldMap();
    catMap.add("CODIGO", categoria);
    catMap.add("PVENTA", precioVenta);
    catMap.add("PVENTAFEST", precioVentaFestivo);
    addLookup("CODIGO", catMap, "CATEGORIAS");

    FieldMap ivaMap = new FieldMap();
    ivaMap.add("CODIGO", tipoIva);
    ivaMap.add("PORCENT", porcentajeIva);
    addSearchLookup("CODIGO", ivaMap, "IVATIPOS", "Tipo IVA");

    setFieldName(operario, "Operario");
    setMinimum(horas, Numbers.ZERO);
    setMinimum(descuento, Numbers.ZERO);
    addSearchField(tipoIva);

    // The price is recomputed whenever the operator or the holiday flag changes, so toggling
    // festivo swaps between the two converted prices.
    ThrowingRunnable priceUpdater = this::updatePrice;
    addChangeListener(operario, priceUpdater);
    addChangeListener(festivo, priceUpdater);

    // Users who may not change sales conditions see price and discount read-only.
    if (!owner.canChangeSalesConditions()) {
      setEditable(precio, false);
      setEditable(descuento, false);
    }
  }

  // Replaces the price with the category price (converted by the exchange rate) when the
  // operator changed, the price is empty, or it still holds one of the category prices.
  private void updatePrice() {
    // This compares against the values of the stored row, so a new operator on an existing line
    // always resets the price.
    boolean operarioChanged =
        !ObjectEquality.isEqual(
            getFields().getValue("OPERARIO"), getOriginalFields().getValue("OPERARIO"));
    BigDecimal currentPrice = precio.getDecimal();
    BigDecimal divisor = (BigDecimal) owner.linesPanel.cambio.getObject();
    BigDecimal venta = (BigDecimal) precioVenta.getObject();
    BigDecimal ventaFestivo = (BigDecimal) precioVentaFestivo.getObject();
    // Both category prices are divided by the exchange rate at two decimals, half up; with a sale
    // price of 45.00 and a rate of 1.20 the new price is 37.50. A missing category price gives no
    // converted price, and the rate may be neither null nor zero.
    BigDecimal newPrice = venta == null ? null : venta.divide(divisor, 2, RoundingMode.HALF_UP);
    BigDecimal newPriceFestivo =
        ventaFestivo == null ? null : ventaFestivo.divide(divisor, 2, RoundingMode.HALF_UP);
    // A price typed by the user that matches neither converted price is kept; with converted
    // prices 37.50 and 45.00, a current 37.50 is replaced by 45.00 when festivo is ticked, but
    // 40.00 stays.
    if (operarioChanged
        || currentPrice == null
        || (newPrice != null && currentPrice.compareTo(newPrice) == 0)
        || (newPriceFestivo != null && currentPrice.compareTo(newPriceFestivo) == 0)) {
      // If the selected category price is missing, the price field is cleared.
      BigDecimal selectedPrice = festivo.isSelected() ? newPriceFestivo : newPrice;
      precio.setObject(selectedPrice);
    }
  }

  private void setupSummary() {
    ColumnSet columnSet = createColumnSet(8);
    columnSet.add("LINEA", " Línea ", 4, "ANYO,DEPARTAMENTO,NUMERO,LINEA");
    columnSet.addColumn("OPERARIO", "", owner.companyData.getCodeLength());
    columnSet.addColumn(columnOf(nombre), "Operario", 30);
    columnSet.add("HORAS", "  Horas  ", 4, 2);
    // The total is computed per row from hours, price and discount by ArticlePricing, not read
    // from a column.
    columnSet.add(
        "Total",
        9,
        2,
        (Function<FieldMap, Object>)
            row ->
                ArticlePricing.applyDiscountTotal(
                    row.getDecimal("HORAS"), row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO")));
  }

  final JComponent buildView() {
    FormPanel2 dataPanel = new FormPanel2();
    dataPanel.setBorder(new FormBorder());
    dataPanel.addRow("Línea:", linea);
    dataPanel.addCodeRow("Operario:", operario, nombre);
    dataPanel.addGap(2);
    dataPanel.addRow("", festivo);
    dataPanel.startRow("Horas:", horas);

    if (!owner.canChangeSalesConditions()) {
      dataPanel.append(new JLabel(AppIcons.LOCK));
      owner.markRestricted(new JComponent[] {horas});
    }

    dataPanel.appendText("  Precio:");
    dataPanel.append(precio);
    dataPanel.appendText("  Descuento:");
    dataPanel.append(descuento);
    dataPanel.appendText("%");

    if (owner.canChangeSalesConditions()) {
      dataPanel.append(new JLabel(AppIcons.LOCK));
      owner.markRestricted(new JComponent[] {descuento});
    }

    dataPanel.appendText("  IVA:");
    dataPanel.append(tipoIva);
    dataPanel.append(porcentajeIva);
    dataPanel.appendText("%");

    TabbedPane tabs = new TabbedPane();
    tabs.addTab("Datos", dataPanel);
    tabs.addTab("Observaciones", observaciones);
    // The tabs are registered as the detail panel of the table shown in the split pane.
    setDetailPanel(tabs, true);

    SplitPane splitPane = new SplitPane(true, getTablePanel(), tabs);
    splitPane.setResizeWeight(1.0);
    return splitPane;
  }

  @Override
  public void load()
      throws EOFException,
          FileNotFoundException,
          InterruptedIOException,
          UnsupportedEncodingException,
          SocketException,
          SQLException {
    // IVA defaults are taken from the header before the base load runs.
    loadPriceFields();
    super.load();
  }

  private void loadPriceFields() {
    // A fixed IVA on the header wins: its type goes to tipoIva and the header's importe value is
    // used as the percentage.
    if (owner.linesPanel.ivaFijo.getObject() != null) {
      tipoIva.setObject(owner.linesPanel.ivaFijo.getObject());
      porcentajeIva.setObject(owner.linesPanel.importe.getObject());
    } else {
      Boolean c = owner.getCheckedFlag();
      // Otherwise a set checked flag takes the source order's default IVA type and its rate from
      // the company tax table; a null or false flag clears both fields.
      if (c != null && c) {
        Integer ivaType = owner.sourceOrder.getDefaultIvaType();
        tipoIva.setObject(ivaType);
        // ivaType is unboxed here, so it must not be null.
        TaxRate taxRate = owner.companyData.getTaxRates().byCode(ivaType.intValue());
        porcentajeIva.setObject(taxRate.getRate());
      } else {
        tipoIva.setObject((Object) null);
        porcentajeIva.setObject((Object) null);
      }
    }
  }

  @Override
  protected void loadRow(ResultSet accessRow, String primaryKey)
      throws EOFException,
          FileNotFoundException,
          InterruptedIOException,
          UnsupportedEncodingException,
          SocketException,
          SQLException {
    super.loadRow(accessRow, primaryKey);
    // Each loaded row also copies its PREFACMOB value into the header's labour total field.
    owner.linesPanel.manoObra.setObject(accessRow.getObject("PREFACMOB"));
  }
}
