/*
 * Editable grid of articles for changing cost, margin and sales price of each article directly. It
 * is filtered by the family, code range and type criteria chosen in PriceUpdateWindow. Field
 * listeners on the grid rework the five tariff prices and the VAT-inclusive price of the current
 * row when costs, margin or price change. A row listener copies that row's hidden tariff data into
 * a read-only summary panel below the grid. The constructor must build the grid before the layout
 * places it, and loads rows only after the window is shown.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.Connection;

import javax.swing.JPanel;

import lib.util.ObjectEquality;
import lib.util.ThrowingRunnable;
import lib.util.XArray;

/**
 * Base class supplies the connection, frame handling and showWindow used below.
 */
class ManualPriceUpdateWindow extends Consulta {
  private FormGrid        itemTable;
  private TextField       nameField = new TextField(45);
  private TextField       familyField = new TextField(10),
                          familyNameField = new TextField(30);
  private CheckBox        salesMarginField = new CheckBox("Márgenes sobre venta");
  /**
   * Margins use five digits with two decimals and prices ten with four. The third argument is the
   * same false for all eight fields.
   */
  private DecimalField    margin2Field = new DecimalField(5, 2, false),
                          margin3Field = new DecimalField(5, 2, false),
                          margin4Field = new DecimalField(5, 2, false),
                          margin5Field = new DecimalField(5, 2, false),
                          price2Field = new DecimalField(10, 4, false),
                          price3Field = new DecimalField(10, 4, false),
                          price4Field = new DecimalField(10, 4, false),
                          price5Field = new DecimalField(10, 4, false);
  final PriceUpdateWindow owner;

  ManualPriceUpdateWindow(PriceUpdateWindow parent, FieldMap fieldMap) {
    super(parent.getAppContext(), "Artículos - Actualización " + "Manual de precios".toLowerCase());
    owner = parent;
    setResizable(true);
    setFrameIcon(AppIcons.ARTICLES);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // The summary fields only mirror the current grid row through loadSummary, so every one of
    // them is disabled for input.
    nameField.setEnabled(false);
    familyField.setEnabled(false);
    familyNameField.setEnabled(false);
    salesMarginField.setEnabled(false);
    margin2Field.setEnabled(false);
    margin3Field.setEnabled(false);
    margin4Field.setEnabled(false);
    margin5Field.setEnabled(false);
    price2Field.setEnabled(false);
    price3Field.setEnabled(false);
    price4Field.setEnabled(false);
    price5Field.setEnabled(false);
    // loadArticles creates itemTable, which buildLayout then adds to the panel; swapping these two
    // calls would place a null table.
    loadArticles(fieldMap);
    buildLayout();
    showWindow();
    itemTable.loadRows();
  }

  /**
   * Picks the key and sort from the filter. Without FAMILIA the key is CODIGO alone (mode 0). With
   * FAMILIA the key is FAMILIA then CODIGO, with FAMILIA fixed to the filter value (mode 1).
   * Example: family "A", start "100" gives a start key of FAMILIA=A, CODIGO=100.
   */
  private void loadArticles(FieldMap filter) {
    FieldMap key = new FieldMap();
    String sort;
    int mode;
    if (filter.isNull("FAMILIA")) {     // No hay filtro de familia
      mode = 0;
      sort = "CODIGO";
      key.addKey("CODIGO");
    }
    else {                  // Filtrado por familia
      mode = 1;
      sort = "FAMILIA,CODIGO";
      key.addKey("FAMILIA");
      key.addKey("CODIGO");
      key.put("FAMILIA", filter.get("FAMILIA"));
    }
    // Mode is passed on as the grid's key count.
    itemTable = createTable(sort, mode);
    itemTable.addKeyColumn("CODIGO", "Código", 15);
    itemTable.addTextColumn("NOMBRE", "Nombre", 20);
    itemTable.addAmountColumn("COSTEBRUTO", "Coste bruto", 6, false, true);
    itemTable.addAmountColumn("COSTEFIJO", "Coste fijo", 6, false, true);
    itemTable.addDecimalColumn("MARGEN1", "% M.", 5, 2, false, true);
    itemTable.addAmountColumn("PVENTA1", "Precio venta", 6, false, true);
    itemTable.addDecimalColumn("PVENTAIVA", "IVA incluido", 9, 2, false, true);
    // Hidden fields are loaded with each row but not shown as columns. recalcPrice reads MARGEN2
    // to MARGEN5, PVENTA2 to PVENTA5, ESCALAV and MARGENV. loadSummary reads the family name.
    itemTable.addHiddenField("MARGEN2");
    itemTable.addHiddenField("MARGEN3");
    itemTable.addHiddenField("MARGEN4");
    itemTable.addHiddenField("MARGEN5");
    itemTable.addHiddenField("PVENTA2");
    itemTable.addHiddenField("PVENTA3");
    itemTable.addHiddenField("PVENTA4");
    itemTable.addHiddenField("PVENTA5");
    itemTable.addJoin("FAMILIA", "CODIGO", "FAMILIAS");
    itemTable.addHiddenField("FAMILIA");
    itemTable.addHiddenField("FAMILIAS.NOMBRE");
    itemTable.addJoin("TIPOIVA", "CODIGO", "IVATIPOS");
    itemTable.addHiddenField("IVATIPOS.PORCENT");
    itemTable.addHiddenField("ESCALAV");
    itemTable.addHiddenField("MARGENV");
    // Changing either cost or the first margin reprices all five tariffs, since each price derives
    // from cost plus its own margin. The summary is refreshed afterwards so tariffs 2 to 5 show
    // the new values.
    ThrowingRunnable afterEdit1 = () -> {
      for (int i1 = 1; i1 <= 5; i1++)
        recalcPrice(i1);
      loadSummary();
    };
    itemTable.setFieldListener("COSTEBRUTO", afterEdit1);
    itemTable.setFieldListener("COSTEFIJO", afterEdit1);
    itemTable.setFieldListener("MARGEN1", afterEdit1);
    // Editing the first sales price directly only updates the VAT-inclusive price.
    itemTable.setFieldListener("PVENTA1", this::recalcIva);
    // The VAT-inclusive price is not recalculated back into PVENTA1. The listener only replaces an
    // emptied value with zero.
    itemTable.setFieldListener("PVENTAIVA", () -> {
      FieldMap ivaValue = itemTable.getCurrentRow();
      if (ivaValue.isNull("PVENTAIVA"))
        ivaValue.put("PVENTAIVA", Numbers.ZERO);
    });
    itemTable.setRowListener(this::loadSummary);
    // With no selected types the grid has no type condition. Otherwise the database function
    // TIPOS_COMPROBAR filters each CODIGO, with the criteria and types bound to its two
    // placeholders in that order.
    XArray types = owner.classifier.getSelectedTypes();
    if (types != null) {
      itemTable.addWhere("TIPOS_COMPROBAR ('ARTTIPOS','ARTICULO',CODIGO,?,?)");
      XArray params = new XArray();
      params.add(owner.classifier.getCriteria());
      params.add(types);
      itemTable.addFunctionName("TIPOS_COMPROBAR");
      itemTable.setWhereParameters(params);
    }
    // The same key map gets CODIGO overwritten here and again for ARTFIN. When both limits are set
    // it holds ARTFIN at setKeyFilter. With neither set it holds only FAMILIA, if any.
    if (!filter.isNull("ARTINI")) {
      key.put("CODIGO", filter.get("ARTINI"));
      itemTable.setStartKey(key);
    }
    if (!filter.isNull("ARTFIN")) {
      key.put("CODIGO", filter.get("ARTFIN"));
      itemTable.setEndKey(key);
    }
    itemTable.setKeyFilter(key);
  }

  /**
   * The table name, sort and key count come from loadArticles. The connection is passed in two
   * argument positions.
   */
  private FormGrid createTable(String orderBy, int keyCount) {
    Connection ctx = getConnection();
    return new ArticleUpdateGrid(this, 9, ctx, "ARTICULOS", orderBy, keyCount, ctx);
  }

  /**
   * Grid on top. Below it, the name and family summary sits on the left and the tariff 2 to 5
   * margin and price table on the right. Only tariff 1 is edited in the grid itself.
   */
  private void buildLayout() {
    FormPanel2 form1 = new FormPanel2();
    form1.setBorder(new FormBorder());
    form1.addRowField("Nombre:", nameField);
    form1.addFieldPair("Familia:", familyField, familyNameField);
    form1.addRowField("", salesMarginField);

    FormPanel2 form2 = new FormPanel2();
    // Each tariff row has a label, its margin field spanning one column and its price field
    // spanning two. The last row uses a height of 2 instead of 1.
    form2.beginTable();
    form2.addCellLabel("  Tarifa  ", 2, 2);
    form2.addCellLabel(" % Margen ", 2, 2);
    form2.addCellLabel(" Precio venta ", 2, 2);
    form2.newRow();
    form2.addCellLabel("2", 2, 2);
    form2.addCell(margin2Field, 1, 1);
    form2.addCell(price2Field, 2, 1);
    form2.newRow();
    form2.addCellLabel("3", 2, 2);
    form2.addCell(margin3Field, 1, 1);
    form2.addCell(price3Field, 2, 1);
    form2.newRow();
    form2.addCellLabel("4", 2, 2);
    form2.addCell(margin4Field, 1, 1);
    form2.addCell(price4Field, 2, 1);
    form2.newRow();
    form2.addCellLabel("5", 2, 2);
    form2.addCell(margin5Field, 1, 2);
    form2.addCell(price5Field, 2, 2);
    JPanel panelB = new JPanel(new BorderLayout());
    panelB.add(form1, BorderLayout.CENTER);
    panelB.add(form2, BorderLayout.EAST);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(itemTable, BorderLayout.CENTER);
    panel.add(panelB, BorderLayout.SOUTH);
    getContentPane().add(panel);
  }

  /**
   * Recomputes the sales price of tariff index (1 to 5) for the current row. It writes null costs
   * and a null price back as zero before use. Cost is gross plus fixed, e.g. 10.00 + 2.00 = 12.00.
   * ArticlePricing.computePrice gets that cost, the row's margin, the old price, the ESCALAV value
   * and the MARGENV flag.
   */
  private void recalcPrice(int index) {
    FieldMap fieldValues = itemTable.getCurrentRow();

    BigDecimal grossCost = fieldValues.getDecimal("COSTEBRUTO");
    BigDecimal fixedCost = fieldValues.getDecimal("COSTEFIJO");

    if (grossCost == null)
      fieldValues.put("COSTEBRUTO", grossCost = Numbers.ZERO);
    if (fixedCost == null)
      fieldValues.put("COSTEFIJO", fixedCost = Numbers.ZERO);

    BigDecimal cost = grossCost.add(fixedCost);

    // The margin is passed on even if null, unlike costs and price.
    BigDecimal margin = fieldValues.getDecimal("MARGEN" + index);
    BigDecimal price = fieldValues.getDecimal("PVENTA" + index);
    if (price == null)
      fieldValues.put("PVENTA" + index, price = Numbers.ZERO);

    int slideScale = fieldValues.getInt("ESCALAV");
    boolean selling = fieldValues.getBoolean("MARGENV");
    fieldValues.put("PVENTA" + index, ArticlePricing.computePrice(selling, slideScale, cost, margin, price));
    // Only tariff 1 has a VAT-inclusive column, and it is refreshed only when the computed price
    // differs from the old one.
    if (index == 1 && !ObjectEquality.isEqual(price, fieldValues.get("PVENTA" + index)))
      recalcIva();
  }

  /**
   * Derives PVENTAIVA from PVENTA1 and the VAT percentage of the joined IVATIPOS row, rounded to 2
   * decimals. A null PVENTA1 is stored as zero first.
   */
  private void recalcIva() {
    FieldMap fieldValues = itemTable.getCurrentRow();

    BigDecimal price = fieldValues.getDecimal("PVENTA1");
    BigDecimal vat = fieldValues.getDecimal("IVATIPOS.PORCENT");

    if (price == null)
      fieldValues.put("PVENTA1", price = Numbers.ZERO);
    fieldValues.put("PVENTAIVA", ArticlePricing.addVat(price, vat, 2));
  }

  /**
   * Called on every row change and after cost or margin edits. It copies name, family, the
   * sales-margin flag and tariffs 2 to 5 of the current row into the disabled summary fields.
   */
  private void loadSummary() {
    FieldMap fieldValues = itemTable.getCurrentRow();
    nameField.setValue(fieldValues.get("NOMBRE"));
    familyField.setValue(fieldValues.get("FAMILIA"));
    familyNameField.setValue(fieldValues.get("FAMILIAS.NOMBRE"));
    salesMarginField.setValue(fieldValues.get("MARGENV"));
    margin2Field.setValue(fieldValues.get("MARGEN2"));
    margin3Field.setValue(fieldValues.get("MARGEN3"));
    margin4Field.setValue(fieldValues.get("MARGEN4"));
    margin5Field.setValue(fieldValues.get("MARGEN5"));
    price2Field.setValue(fieldValues.get("PVENTA2"));
    price3Field.setValue(fieldValues.get("PVENTA3"));
    price4Field.setValue(fieldValues.get("PVENTA4"));
    price5Field.setValue(fieldValues.get("PVENTA5"));
  }
}
