package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;

///<summary> Actualizacion de los costes historicos de un articulo. </summary>
class ArticleCostWindow extends BaseWindow2 {

  TextField article = new TextField(15); // Codigo del articulo seleccionado.
  private TextField articleName = new TextField(45); // Nombre del articulo seleccionado.
  private MutableValueHolder grossCost = new MutableValueHolder(); // Coste bruto.
  private MutableValueHolder fixedCost = new MutableValueHolder(); // Coste fijo.
  private TextField currentCost = new DecimalField(11, 4); // Coste actual calculado.
  TextField startDate = new DateField();  // Fecha inicial.
  TextField endDate = new DateField(); // Fecha final.

  private TextField textLine = new TextField(45); // Texto indicando el articulo de la linea actual.
  private TabbedPane tabs = new TabbedPane(); // Pestanas de la ventana.
  FormGrid linesPanel; // Lineas de coste del articulo.

  private CostUpdateDialog costUpdateDialog;

  final CostUpdateReport owner;

  ArticleCostWindow(CostUpdateReport owner) {
    super(owner);
    this.owner = owner;
    setResizable(true);
    setStretchable(true);
    initBindings();
    buildLayout();
  }

  ///<summary> Enlaza y valida los campos de la ventana. </summary>
  private void initBindings() {
    FieldMap vm = getParams();
    vm.setField("ARTICULO", article);
    vm.setField("FECHAINI", startDate);
    vm.setField("FECHAFIN", endDate);

    // Descripcion del articulo seleccionado.
    FieldMap fields = new FieldMap();
    fields.setField("CODIGO", article);
    fields.setField("NOMBRE", articleName);
    fields.setField("COSTEBRUTO", grossCost);
    fields.setField("COSTEFIJO", fixedCost);
    bindLookup("CODIGO", fields, "ARTICULOS", "Artículo");

    // Changing the article recomputes the current cost from the gross and fixed cost filled in by
    // the lookup bound above.
    onChange(article, this::updateCost);

    // Coste actual calculado.
    currentCost.setEnabled(false);
    // Starts empty; updateCost fills it once an article is chosen.
    presetFieldValue(currentCost, null);

    // Texto identificando la linea seleccionada.
    textLine.setEnabled(false);

    // Lineas del articulo.
    linesPanel = owner.createTable();
    // A null selected row clears the text line, so it never shows the name of a line no longer
    // selected.
    linesPanel.addSelectionListener(() -> {
      FieldMap lm = linesPanel.getSelectedRow();
      textLine.setObject(lm == null ? null : lm.get("NOMBRE"));
    });
  }

  ///<summary> Calcula y muestra el coste actual a partir de los valores de los campos de coste bruto y
  ///coste fijo. </summary>
  private void updateCost() {
    // Current cost is gross plus fixed, e.g. 12.5000 + 3.2500 = 15.7500; if either is null the
    // result is null.
    BigDecimal b = (BigDecimal)grossCost.getObject(),
      c = (BigDecimal)fixedCost.getObject();
    currentCost.setObject(b != null && c != null ? b.add(c) : null);
  }

  ///<summary> Estructura el layout de la ventana. </summary>
  private void buildLayout() {
    // Cabecera con datos del articulo seleccionado.
    FormPanel top = new FormPanel();
    top.setBorder(new FormBorder());
    top.addFields("Artículo:", article, articleName);
    top.nextRow();
    top.addField("Coste actual:", currentCost);
    FormUtils.linkFocus(article, new JComponent[] {startDate});

    // Seleccion de lineas.
    FormPanel2 selectionPanel = new FormPanel2();
    selectionPanel.setBorder(new FormBorder());
    selectionPanel.addRow("Fecha inicio:", startDate);
    selectionPanel.addRow("Fin:", endDate);

    // Pestana de actualizacion de costes.
    FormPanel2 textPanel = new FormPanel2();
    textPanel.setBorder(new FormBorder());
    textPanel.addRow("Línea de texto:", textLine);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(linesPanel, BorderLayout.CENTER);
    panel.add(textPanel, BorderLayout.SOUTH);

    tabs.addTab("Selección", selectionPanel);
    tabs.addTab("Actualizacion", panel);
    // The tabs are switched only from code in accept and goBack, so tab 0 means selecting and tab
    // 1 means updating.
    tabs.setEnabled(false); // Para evitar el cambio manual de la pestana.

    // Los paneles de busqueda y de actualizacion.
    getContentPane().add(top, BorderLayout.NORTH);
    getContentPane().add(tabs, BorderLayout.CENTER);
  }

  ///<summary> Carga las lineas del articulo entre las fechas indicadas y pasa a la pestana de
  ///actualizacion. </summary>
  @Override
  public void accept() {
    // On the selection tab this loads the lines; on the update tab it does nothing.
    if (tabs.getSelectedIndex() == 0) {
      // The article is locked while its lines are shown, so the update uses the same article that
      // was loaded.
      article.setEnabled(false);
      textLine.setObject((Object)null);

      // Se cambia a la pestana de actualizacion de costes.
      tabs.setSelectedIndex(1);

      FieldMap sel = new FieldMap("ARTICULO");
      FieldMap vm = owner.createParams();
      FieldMap start = null, end = null;

      sel.setField("ARTICULO", article.getObject());
      // The date key is expected at position 1 of the owner's parameter map; the end key sets
      // position 2 by index.
      assert vm.getFieldName(1).equals("FECHA");
      if (startDate.getObject() != null) {
        start = new FieldMap(vm);
        start.setField("FECHA", startDate.getObject());
      }
      // A null date leaves that bound open, so the lines are loaded with no lower or upper limit.
      if (endDate.getObject() != null) {
        end = new FieldMap(vm);
        end.setField("FECHA", endDate.getObject());
        // Setting the next key part to Integer.MAX_VALUE makes the end bound include every line on
        // the end date.
        end.setFieldAt(2, Integer.MAX_VALUE);
      }
      linesPanel.setFrom(start);
      linesPanel.setTo(end);
      linesPanel.setFilter(sel);
      linesPanel.load();
    } // Else la pestana de actualizar costes ya esta seleccionada.
  }

  ///<summary> Regresa desde la pestana de actualizacion a la pestana de seleccion.</summary>
  @Override
  public boolean goBack() {
    // Returns false when it handled the step back to the selection tab, and true when it is
    // already on that tab.
    if (tabs.getSelectedIndex() == 1) {
      article.setEnabled(true);
      FormUtils.focus(article);
      tabs.setSelectedIndex(0);
      return false;
    }
    return true;
  }

  ///<summary> Muestra el dialogo para actualizar el coste de las lineas seleccionadas. </summary>
  @Override
  public void applyCostUpdate() {
    // Only runs on the update tab with an article chosen, since the procedure needs the article.
    if (tabs.getSelectedIndex() != 1 || article.getObject() == null)
      return;

    // Dialogo para indicar el nuevo coste.
    if (costUpdateDialog == null)
      costUpdateDialog = new CostUpdateDialog(this);

    Object price = currentCost.getObject();
    costUpdateDialog.costField.setObject(price); // Para indicar en el dialogo el precio actual.
    // Sets the current cost both as the field value and as its preset value.
    costUpdateDialog.setDefault(costUpdateDialog.costField, price);
    costUpdateDialog.showDialog();
  }
}
