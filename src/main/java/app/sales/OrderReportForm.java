/*
 * Builds the filter dialog for the order needs report and drives a two-step search: the first
 * search fills a list of matching sales orders on the fourth tab, and a second search from that
 * tab hands over to the base search. Form controls are registered under parameter keys in
 * params(). The owner's order selector is rebuilt from those values whenever they differ from the
 * lastFilter snapshot. The tabs are locked while the order list is shown and are unlocked again by
 * the next search or by canLeave. The owner supplies the order selector, the two type filters, the
 * report options and the destination selector, which this form reads and replaces.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.ObjectHolder;

class OrderReportForm extends FilterDialog {

  private TextField serieField = new TextField(2);
  private TextField serieDescription = new TextField(30);
  private TextField clientField;
  private TextField clientNameField;
  private TextField warehouseField;
  private TextField warehouseNameField;
  private TextField titleField;
  private CheckBox detailOrdersBox;
  private CheckBox detailItemsBox;
  private CheckBox detailRawBox;
  private CheckBox stockBox;
  private CheckBox valuedBox;
  private ChoiceField valuationChoice;
  private TextField entryStartField;
  private TextField entryStartNameField;
  private TextField entryEndField;
  private TextField entryEndNameField;
  private TextField entryFamilyField;
  private TextField entryFamilyNameField;
  private TextField exitStartField;
  private TextField exitStartNameField;
  private TextField exitEndField;
  private TextField exitEndNameField;
  private TextField exitFamilyField;
  private TextField exitFamilyNameField;
  /**
   * Copy of the parameters last used to fill the order list. refreshOrders and applyOrderFilter
   * compare params() against it so an unchanged list is not rebuilt.
   */
  private ParamSet lastFilter;
  private TextField referenceField;
  /**
   * Tab indexes are fixed by buildLayout: 0 data, 1 finished articles, 2 raw materials, 3 orders.
   * The listeners, search and canLeave rely on these indexes.
   */
  private TabbedPane tabs;
  final OrderNeedsReport owner;

  OrderReportForm(OrderNeedsReport owner) {
    super(owner);
    this.owner = owner;

    // The client code width comes from the owner's options, so the field matches the configured
    // code length.
    clientField = new NumberField(owner.options.clientCodeLength());
    clientNameField = new TextField(40);

    warehouseField = new NumberField(3);
    warehouseNameField = new TextField(40);
    titleField = new TextField(40);

    detailOrdersBox = new CheckBox("Detallar pedidos");
    detailItemsBox = new CheckBox("Detallar art\u00edculos pedidos");
    detailRawBox = new CheckBox("Detallar materias primas y semiacabados");
    stockBox = new CheckBox("Tener en cuenta stock y servido");
    valuedBox = new CheckBox("Informe valorado:  ");
    valuationChoice = new ChoiceField(false);

    entryStartField = new TextField(15);
    entryStartNameField = new TextField(45);
    entryEndField = new TextField(15);
    entryEndNameField = new TextField(45);
    entryFamilyField = new TextField(10);
    entryFamilyNameField = new TextField(30);

    exitStartField = new TextField(15);
    exitStartNameField = new TextField(45);
    exitEndField = new TextField(15);
    exitEndNameField = new TextField(45);
    exitFamilyField = new TextField(10);
    exitFamilyNameField = new TextField(30);

    referenceField = new TextField(30);
    tabs = new TabbedPane();

    setResizable(true);

    // At least one of the two detail boxes must stay selected
    detailItemsBox.addItemListener(itemStateChanged -> {
      if (!detailItemsBox.isSelected() && !detailRawBox.isSelected()) {
        // Re-selecting the box that was just cleared undoes the change, so unticking the only
        // selected box has no effect.
        detailItemsBox.setSelected(true);
      }
    });

    detailRawBox.addItemListener(itemStateChanged -> {
      if (!detailItemsBox.isSelected() && !detailRawBox.isSelected()) {
        detailRawBox.setSelected(true);
      }
      // This runs after the re-select above, so the enabled state of tab 2 follows the box's final
      // state.
      tabs.setEnabledAt(2, detailRawBox.isSelected());
    });

    // The valuation choice only applies to a valued report, so its enabled state follows the
    // valued box.
    valuedBox.addItemListener(itemStateChanged ->
      valuationChoice.setEnabled(valuedBox.isSelected()));

    valuationChoice.clear();
    valuationChoice.addItem("Coste", "C");
    valuationChoice.addItem("Venta", "V");
    // The reference field only shows the REFERENCIA of the order selected in the list and is
    // filled by the selection listener in refreshOrders.
    referenceField.setEnabled(false);

    // Layout runs before binding, and buildLayout already builds the order list through
    // createOrdersTab.
    buildLayout();
    bindFormFields();
  }

  private void bindFormFields() {
    // Each key names a report parameter. The same map is compared with lastFilter, so a control
    // added here also triggers an order list rebuild when its value changes.
    FieldMap ps = params();
    ps.put("SERIE", serieField);
    ps.put("CLIENTE", clientField);
    ps.put("ALMACEN", warehouseField);
    ps.put("DETPED", detailOrdersBox);
    ps.put("DETENT", detailItemsBox);
    ps.put("DETSAL", detailRawBox);
    ps.put("ENTINI", entryStartField);
    ps.put("ENTFIN", entryEndField);
    ps.put("ENTFAM", entryFamilyField);
    ps.put("ENTVAL", valuationChoice);
    ps.put("SALINI", exitStartField);
    ps.put("SALFIN", exitEndField);
    ps.put("SALFAM", exitFamilyField);
    ps.put("STOCKSRV", stockBox);
    ps.put("VALORADO", valuedBox);
    ps.put("TITULO", titleField);

    // Each call pairs a code field with the field that shows its description, together with a
    // table name and a label; the client pairing goes through BindingHelper rather than the
    // inherited bind.
    BindingHelper.bind(this, clientField, clientNameField, "CLIENTES", "Cliente");
    bind(serieField, serieDescription, "VENPEDSER", "Serie");
    bind(warehouseField, warehouseNameField, "ALMACENES", "Almac\u00e9n");
    bind(entryStartField, entryStartNameField, "ARTICULOS", "Art\u00edculo");
    bind(entryEndField, entryEndNameField, "ARTICULOS", "Art\u00edculo");
    bind(entryFamilyField, entryFamilyNameField, "FAMILIAS", "Familia");
    bind(exitStartField, exitStartNameField, "ARTICULOS", "Art\u00edculo");
    bind(exitEndField, exitEndNameField, "ARTICULOS", "Art\u00edculo");
    bind(exitFamilyField, exitFamilyNameField, "FAMILIAS", "Familia");
    // Each control is passed to bind with a value. For the valuation choice, "C" is the Coste
    // entry added in the constructor.
    bind(detailItemsBox, Boolean.TRUE);
    bind(detailRawBox, Boolean.TRUE);
    bind(stockBox, Boolean.TRUE);
    bind(valuedBox, Boolean.TRUE);
    bind(valuationChoice, "C");
    bindValue((ObjectHolder) titleField, (Object) "Informe de necesidades sobre pedidos");
  }

  private void refreshOrders() {
    // The value 7 is only used when no order selector exists yet; otherwise the existing
    // selector's row limit is carried over to the new one.
    int maxRows = 7;
    if (owner.orderSelector != null) {
      // An unchanged filter keeps the current selector and its rows as they are.
      if (params().equals(lastFilter)) {
        return;
      } else {
        maxRows = owner.orderSelector.getRowLimit();
      }
    }
    // j is 1 without a client and 2 with one. It is passed to the ColumnSet constructor next to
    // the key column list.
    int j = clientField.getObject() == null ? 1 : 2;
    // The same constraint list is attached to the client, year, series and number columns.
    String constraints = "SERVIDO,CLIENTE,ANYO,SERIE,NUMERO";
    owner.orderSelector = new ColumnSet(maxRows, connection(), "VENPEDIDOS",
      "ANYO,SERIE,NUMERO", j, true);
    owner.orderSelector.setVisibleRows(6);
    owner.orderSelector.addCodeColumn("CLIENTE", "",
      owner.options.clientCodeLength(), constraints);
    owner.orderSelector.addJoin("CLIENTE", "CODIGO", "CLIENTES");
    owner.orderSelector.addColumn("CLIENTES.TIPO");
    owner.orderSelector.addJoin("CLIENTES.TIPO,CLIENTE",
      "TIPO,CODIGO", "CONTACTOS");
    owner.orderSelector.addTextColumn("CONTACTOS.NOMBREF", "Cliente", 20);
    owner.orderSelector.addIntColumn("ANYO", "A\u00f1o", 4, constraints);
    owner.orderSelector.addCharColumn("SERIE", "S", 2, constraints);
    owner.orderSelector.addIntColumn("NUMERO", "N\u00ba", 6, constraints);
    owner.orderSelector.addDateColumn("FPEDIDO", "Fecha");
    owner.orderSelector.addColumn("REFERENCIA");
    owner.orderSelector.addColumn("TOTPENDIENTE");
    owner.orderSelector.addColumn("CAMBIO");
    // The pending amount per order is TOTPENDIENTE times CAMBIO; for example, 100.00 pending at
    // 1.10 gives 110.00.
    owner.orderSelector.addComputedColumn("Importe pdte.", 9, 2,
      (Function<FieldMap, Object>) g -> g.getBigDecimal("TOTPENDIENTE")
        .multiply(g.getBigDecimal("CAMBIO")));
    owner.orderSelector.build();
    // Selecting a row copies its REFERENCIA into the reference field. A null selection leaves the
    // field unchanged.
    owner.orderSelector.setSelectionListener(() -> {
      ParamSet g = owner.orderSelector.getSelectedRow();
      if (g != null) {
        referenceField.setStringValue(g.getString("REFERENCIA"));
      }
    });
  }

  private void buildLayout() {
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.addRow("Serie:", serieField, serieDescription);
    p.addRow("Cliente:", clientField, clientNameField);
    p.addRow("Almac\u00e9n:", warehouseField, warehouseNameField);
    p.addSpacing(4);
    p.addField("", detailOrdersBox);
    p.addField("", detailItemsBox);
    p.addField("", detailRawBox);
    p.addField("", stockBox);
    p.addRow("", valuedBox, valuationChoice);
    p.addSpacing(4);
    p.addField("Titulo:", titleField);
    // The destination selector comes from the owner, so the output target is chosen on the data
    // tab.
    p.addField("Destino:", owner.destinationSelector(true));

    FormPanel2 p2 = new FormPanel2();
    p2.setBorder(new FormBorder());
    p2.addRow("A. inicio:", entryStartField, entryStartNameField);
    p2.addRow("A. fin:", entryEndField, entryEndNameField);
    p2.addRow("Familia:", entryFamilyField, entryFamilyNameField);

    FormPanel2 p3 = new FormPanel2();
    p3.setBorder(new FormBorder());
    p3.addRow("A. inicio:", exitStartField, exitStartNameField);
    p3.addRow("A. fin:", exitEndField, exitEndNameField);
    p3.addRow("Familia:", exitFamilyField, exitFamilyNameField);

    // Each range panel sits above the owner's type filter for that section.
    JPanel p4 = new JPanel(new BorderLayout());
    p4.add(p2, BorderLayout.NORTH);
    p4.add(owner.articleTypeFilter, BorderLayout.CENTER);

    JPanel p5 = new JPanel(new BorderLayout());
    p5.add(p3, BorderLayout.NORTH);
    p5.add(owner.orderTypeFilter, BorderLayout.CENTER);

    tabs.addTab("Datos", p);
    tabs.addTab("Art\u00edculos acabados", p4);
    tabs.addTab("Materias primas", p5);
    tabs.addTab("Pedidos", createOrdersTab());
    // At build time the orders tab takes the initial state of the raw material box. Afterwards the
    // raw material listener toggles tab 2, and search and canLeave toggle the whole pane.
    tabs.setEnabledAt(3, detailRawBox.isSelected());
    getContentPane().add(tabs);
  }

  private JComponent createOrdersTab() {
    // refreshOrders must run first because it can replace owner.orderSelector, which is added to
    // the panel below.
    refreshOrders();
    FormPanel2 p = new FormPanel2();
    p.setBorder(new FormBorder());
    p.addField("  Referencia:", referenceField);
    JPanel p2 = new JPanel(new BorderLayout());
    p2.add(owner.orderSelector, BorderLayout.CENTER);
    p2.add(p, BorderLayout.SOUTH);
    return p2;
  }

  @Override
  public void prepareSearch() throws ValidationException, EOFException,
      FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException {
    // Both type filters are refreshed only after the base class has prepared the search.
    super.prepareSearch();
    owner.articleTypeFilter.refresh();
    owner.orderTypeFilter.refresh();
  }

  @Override
  public void search() throws EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException,
      SocketException, SQLException {
    // From the orders tab, search hands over to the base search. From any other tab it only fills
    // the order list and moves to it, so pressing search on the data tab shows the orders and
    // pressing it again runs the base search.
    if (tabs.getSelectedIndex() == 3) {
      // The client field is cleared and the tabs are unlocked before the base search runs.
      FormUtils.clear(clientField);
      tabs.setEnabled(true);
      super.search();
    } else {
      FormUtils.clear((JComponent) getContentPane());
      applyOrderFilter();
      // Tabs are disabled after the switch to tab 3, so the user stays on the order list until the
      // next search or canLeave.
      tabs.setSelectedIndex(3);
      tabs.setEnabled(false);
    }
  }

  @Override
  public boolean canLeave() {
    // Leaving is allowed only from the data tab. From any other tab the call unlocks the tabs,
    // focuses the client field and returns false, so the attempt sends the user back to editing.
    if (tabs.getSelectedIndex() == 0) {
      return true;
    }
    tabs.setEnabled(true);
    FormUtils.focus(clientField);
    return false;
  }

  private void applyOrderFilter() {
    FieldMap params = params();
    // The tab is rebuilt only on a change. createOrdersTab calls refreshOrders, which still sees
    // the old lastFilter and so builds a new selector for tab 3.
    if (!params.equals(lastFilter)) {
      tabs.setComponentAt(3, createOrdersTab());
    }
    String serie = serieField.getStringValue();
    // Quotes in the series are doubled for the SQL literal; for example, A'B becomes SERIE='A''B'.
    // A null series sets a null filter.
    owner.orderSelector.setFilter(serie == null ? null
      : "SERIE='" + serie.replace("'", "''") + "'");
    ParamSet optionValues = new ParamSet();
    // SERVIDO is fixed to false for the selector, and CLIENTE is added only when a client is
    // entered.
    optionValues.put("SERVIDO", new ConstantValueHolder(Boolean.FALSE));
    if (clientField.getObject() != null) {
      optionValues.remove("CLIENTE");
      optionValues.put("CLIENTE", clientField.getObject());
    }
    // The snapshot is taken after the rebuild decision. Taking it earlier would make refreshOrders
    // return early and keep the old selector.
    lastFilter = new ParamSet(params);
    owner.orderSelector.setParam("CLIENTE", optionValues);
    owner.orderSelector.refresh();
  }
}
