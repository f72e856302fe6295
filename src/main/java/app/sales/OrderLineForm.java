/*
 * Purchase order line form extending PedidoLineaForm with a supplier reference, the purchases'
 * warehouse, a minimum-units warning and a popup menu. Construction binds the extra fields and can
 * build the UI. Listeners then keep the supplier reference and the warning in step with the
 * article and the units. The menu is built once, its items are enabled from the current line's
 * state each time it opens, and the chosen label is dispatched to the matching action, such as
 * cloning, forecast generation, delivery note lookup or size and colour entry.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.TextUtils;

import lombok.SneakyThrows;

public class OrderLineForm extends PedidoLineaForm {

  private PopupMenu menu;

  private ForecastLinesDialog forecastGenerator;

  private FormDescriptor deliveryNotesTable;

  /**
   * Starts as a single space, the same text it is reset to whenever no warning applies.
   */
  private StatusLabel statusLabel = new StatusLabel(" ");

  final PurchaseFrame context;

  protected OrderLineForm(PurchaseFrame appContext, boolean setupUI) {
    super(appContext);
    this.context = appContext;
    almacen = new NumberField(3);
    // A new line takes the purchases' warehouse.
    bindField((ObjectHolder) almacen, appContext.parameters.getPurchaseParams().getStoreId());

    refProveedor = new TextField(15);
    // The supplier reference starts empty; the listener in bindListeners can fill it from
    // referencia.
    bindField((ObjectHolder) refProveedor, (Object) null);

    this.referencia = new MutableValueHolder();
    this.netoTarifa = new MutableValueHolder();
    this.minimoProveedor = new MutableValueHolder();
    this.neto = new CheckBox("Neto:");
    // The net checkbox is ticked by default.
    bindField(neto, true);

    // When setupUI is false, the form's UI is not built here.
    if (setupUI) {
      initForm();
    }

    statusLabel.setForeground(FormUtils.HIGHLIGHT_COLOR);
  }

  @Override
  protected void bindListeners() {
    super.bindListeners();
    addFieldListener(refProveedor, () -> {
      // Copies only when an article is set and the supplier reference is still empty, so a
      // reference already present is never overwritten.
      if (articulo.getObject() != null && refProveedor.getObject() == null) {
        refProveedor.setObject(referencia.getObject());
      }
    });
    addListener(unidades, this::checkMinimumUnits);
  }

  // Shows a warning when the units are below the line's minimum, or the article's minimum if none.
  private void checkMinimumUnits() {
    BigDecimal units = unidades.getValue();
    BigDecimal minimum = (BigDecimal) minimoProveedor.getObject();
    if (minimum == null) {
      minimum = (BigDecimal) compraMinima.getObject();
    }
    // For example, with a minimum of 10, entering 6 shows the warning with 10, while entering 12,
    // or having no value on either side, clears it.
    if (units != null && minimum != null && units.compareTo(minimum) < 0) {
      statusLabel.setText("Unidades mínimas:  " + TextUtils.toDisplayString(minimum));
    } else {
      statusLabel.setText(" ");
    }
  }

  protected void addMenuItems(PopupMenu popupMenu) {
    popupMenu.addItem("Artículos por referencia de proveedor");
    popupMenu.addItem("Clonar línea de pedido");
    popupMenu.addItem("Generar líneas de previsión");
    popupMenu.addItem("Consultar albaranes de la línea de pedido");
    popupMenu.addItem("Introducir tallas y colores");
    popupMenu.addItem("Recalcular los cánones del pedido");
  }

  @Override
  public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    // The menu is created on first use and reused; its enabled items are recomputed each time it
    // opens.
    if (menu == null) {
      menu = new PopupMenu(getAppContext(), context.title + " - Menú");
      addMenuItems(menu);
    }
    updateMenuState(menu);
    // The selected item's text drives the dispatch, so the labels there must match those added in
    // addMenuItems.
    handleMenuAction((String) menu.getSelectedItem());
  }

  protected void updateMenuState(PopupMenu popupMenu) {
    menu.setItemEnabled("Artículos por referencia de proveedor", articulo.isFocusOwner());
    menu.setItemEnabled("Clonar línea de pedido", !isLocked() && !isBlocked());
    menu.setItemEnabled("Introducir tallas y colores",
        isLocked() && articulo.getObject() != null && sertip.getObject() != null);
  }

  @SneakyThrows
  protected void handleMenuAction(String item) throws EOFException, FileNotFoundException,
      InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    // Labels are matched exactly, so a null or unlisted item does nothing. The clone and delivery
    // note actions run only when the line is neither locked nor blocked.
    if ("Clonar línea de pedido".equals(item)) {
      if (!isLocked() && !isBlocked()) {
        openServicio();
      }
    } else if ("Generar líneas de previsión".equals(item)) {
      // The forecast dialog is created once and shown again on later selections.
      if (forecastGenerator == null) {
        forecastGenerator = new ForecastLinesDialog(context);
      }
      forecastGenerator.show();
    } else if ("Consultar albaranes de la línea de pedido".equals(item)) {
      if (!isLocked() && !isBlocked()) {
        openDeliveryNotes();
      }
    } else if ("Artículos por referencia de proveedor".equals(item)) {
      updateTipoIva();
    } else if ("Introducir tallas y colores".equals(item)) {
      createTallasColores();
    } else if ("Recalcular los cánones del pedido".equals(item)) {
      saveCanones();
    }
  }

  protected void updateTipoIva() {
    FormDescriptor form = getAppContext().findDescriptor("ArticulosRefProveedor");
    FieldMap keys = new FieldMap("PROVEEDOR", "REFERENCIA", "ARTICULO");
    // The lookup is restricted to the supplier taken from the order form's customerField; a
    // confirmed selection replaces the line's article.
    keys.put("PROVEEDOR", context.orderForm.customerField.getObject());
    form.lookup("REFERENCIA", keys, true);
    FieldMap selectedKeys = form.getSelected();
    if (form.isConfirmed() && selectedKeys != null) {
      articulo.setObject(selectedKeys.get("ARTICULO"));
    }
  }

  protected void openDeliveryNotes() {
    // The descriptor is built on the first call and cached; later calls only change the filter.
    if (deliveryNotesTable == null) {
      FormDescriptor form = deliveryNotesTable =
          new FormDescriptor(getAppContext(), "Albaranes de la línea de pedido",
              "COMALBLIN", "PROVEEDOR,FECHA,NUMERO", 3);
      String code = "PEDANYO,PEDSERIE,PEDNUMERO,PEDLINEA,PROVEEDOR,FECHA,NUMERO,LINEA";
      form.addSortedDateColumn("FECHA", "Fecha", code);
      form.addSortedTextColumn("NUMERO", " Número ", 15, code);
      form.addSortedNumberColumn("LINEA", " Línea ", 4, code);
      form.addTextColumn("ARTSERIE", " Serie artículo ", 15);
      ScaledNumberField.addGridColumn(form, "UNIDADES", " Unidades ", 6, context.parameters);

      form.addJoin("PROVEEDOR,FECHA,NUMERO", "PROVEEDOR,FECHA,NUMERO", "COMALBARANES A");
      form.addFilter("A.FACFECHA");
      // Facturado is true when the joined delivery note has an invoice date.
      form.addComputedColumn(" Facturado ",
          (Function<FieldMap, Object>) row -> !row.isEmpty("A.FACFECHA"));
    }
    FieldMap filterKey =
        new FieldMap("PEDANYO", "PEDSERIE", "PEDNUMERO", "PEDLINEA", "PROVEEDOR", "FECHA",
            "NUMERO", "LINEA");
    filterKey.put("PEDANYO", context.orderForm.year.getObject());
    filterKey.put("PEDSERIE", context.orderForm.series.getObject());
    filterKey.put("PEDNUMERO", context.orderForm.number.getObject());
    // Limits the delivery note lines to the current order's year, series and number and to the
    // forecast form's line key.
    filterKey.put("PEDLINEA", context.forecastForm.lineaKey.getObject());

    deliveryNotesTable.lookup("FECHA", filterKey, true);
    FieldMap selectedKeys = deliveryNotesTable.getSelected();
    if (deliveryNotesTable.isConfirmed() && selectedKeys != null) {
      // Only the supplier, date and number keys are kept to open the delivery note header in
      // COMALBARANES.
      FieldMap pkey = new FieldMap("PROVEEDOR", "FECHA", "NUMERO");
      pkey.putAll(selectedKeys);
      getAppContext().openForm("COMALBARANES", pkey);
    }
  }

  @Override
  protected FormPanel2 buildDatosPanel(boolean setupUI1, boolean setupUI2) {
    FormPanel2 p = super.buildDatosPanel(setupUI1, setupUI2);
    addStatusBar(p);
    return p;
  }

  protected void addStatusBar(FormPanel2 p) {
    p.addGap();
    p.addGlue();
    p.addComponent(statusLabel, 4);
  }

  @Override
  public void afterLoad() throws EOFException, FileNotFoundException, InterruptedIOException,
      UnsupportedEncodingException, SocketException, SQLException {
    super.afterLoad();
    // Clears any units warning left from the previously shown line.
    statusLabel.setText(" ");
  }

}
