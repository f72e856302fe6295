/*
 * Tab for the article's rows in ARTICALM, one per warehouse, with location, minimum and maximum
 * stock, and stock in units and boxes. save hands the base save the saved stock values. When units
 * or boxes were changed, it passes the entered ones with the adjustment date to the owner's
 * updateStock, which calls STOCK_ACTUALIZAR and moves the main page's totals. Through the owner's
 * bindAdjustmentDate the date is enabled only while stock differs from the saved values, and it
 * must then be filled in; refresh and clear disable and empty it. delete refuses a row with
 * nonzero stock, and openDetails runs the movements report for this article and warehouse.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Añade la hoja de almacenes que tiene datos del stock del artículo en cada uno.
 */
public class WarehouseStockPage extends BaseAccessPanel {
  private TextField warehouseCode = new NumberField(3);
  private TextField warehouseName = new TextField(40);
  private TextField location = new TextField(10, true);
  private DecimalField minStock;
  private DecimalField maxStock;
  DecimalField stockUnits;
  private NumberField stockBoxes;
  /**
   * Not in the field map; its value reaches STOCK_ACTUALIZAR only through updateStock.
   */
  private DateField adjustDate;
  final ArticleEditor owner;

  /**
   * Añade página para los almacenes.
   */
  WarehouseStockPage(ArticleEditor owner) {
    super(owner, "ARTICALM", "Almacenes");
    this.owner = owner;
    minStock = new ScaledNumberField(7, owner.article, false);
    maxStock = new ScaledNumberField(7, owner.article, false);
    stockUnits = new ScaledNumberField(7, owner.article, false);
    stockBoxes = new NumberField(7);
    adjustDate = new DateField();
    setAllowCreate(true);

    FieldMap fm = fields();
    fm.addField("ARTICULO");
    fm.put("ALMACEN", warehouseCode);
    fm.put("STOCKMIN", minStock);
    fm.put("STOCKMAX", maxStock);
    fm.put("STOCKUNI", stockUnits);
    fm.put("STOCKCAJ", stockBoxes);
    fm.put("UBICACION", location);

    setKeyFields("ARTICULO,ALMACEN");
    bindTo(owner.mainPage);
    setAutoSearch(false);
    setSearch(warehouseCode, warehouseName, "ALMACENES", "Almacén");
    new LineBinder(this, owner.article, stockUnits, stockBoxes, owner.mainPage.unitBox);
    // Starts the date disabled and adds its validator. On each change of units or boxes, it
    // enables the date with a new XDate or disables and clears it, depending on whether either
    // differs from its saved value.
    owner.bindAdjustmentDate(this, stockUnits, stockBoxes, adjustDate);

    ColumnSet columns = getColumns();
    columns.setVisibleRows(7);
    columns.addColumn("ALMACEN", "", 3, "ARTICULO,ALMACEN");
    columns.addJoin("ALMACEN", "CODIGO", "ALMACENES L");
    columns.addColumn("L.NOMBRE", "Almacén", 10);
    columns.addFieldColumn("UBICACION", "Ubicación", 10);
    // The box count comes from the row's units and stored boxes, but the units per box are taken
    // from the main page's article.
    columns.addColumn("Cajas", 7, (row) -> StockLookup.boxCount(row.decimal("STOCKUNI"), (BigDecimal) owner.mainPage.unitBox.getObject(), row.integer("STOCKCAJ")));
    // Hidden, so that STOCKCAJ is in each row for the Cajas column.
    columns.addHiddenColumn("STOCKCAJ");
    ScaledNumberField.addTableColumn(columns, "STOCKUNI", " Unidades ", 7, owner.article);
  }

  public JComponent createContent() {
    FormPanel panel = new FormPanel();
    panel.addGap();
    panel.addRow("Almacén:", warehouseCode, warehouseName);
    panel.addGap();
    panel.addRow("Ubicación:", location);

    FormPanel panel2 = new FormPanel();
    panel2.addGap();
    panel2.addRow("Stock mínimo:", minStock);
    panel2.addGap();
    panel2.addRow("Stock máximo:", maxStock, new JLabel(AppIcons.ICON));
    panel2.addGap();
    panel2.addGap();
    panel2.addRow("Stock cajas:", stockBoxes);
    panel2.addGap();
    panel2.addRow("Stock unidades:", stockUnits);
    panel2.addGap();
    panel2.addRow("Fecha ajuste:", adjustDate);

    owner.registerComponents(new JComponent[] {maxStock});
    JPanel main = new JPanel(new BorderLayout());
    main.setBorder(new FormBorder());
    main.add(panel, BorderLayout.NORTH);
    main.add(panel2, BorderLayout.CENTER);
    SplitPanel split = new SplitPanel(true);
    split.add(getColumns(), 1);
    split.add(main);
    return split;
  }

  @SneakyThrows
  @Override
  public void delete() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    try (PreparedStatement pst = connection().prepareStatement("SELECT EXCLUSIVE STOCKUNI FROM ARTICALM WHERE ARTICULO=? AND ALMACEN=?")) {
      pst.setObject(1, fields().get("ARTICULO"));
      pst.setObject(2, warehouseCode.getObject());
      ResultSet r = pst.executeQuery();
      // A missing row or an empty stock does not block the delete.
      BigDecimal stock = r.next() ? r.getBigDecimal("STOCKUNI") : null;
      // Only exactly zero passes: negative stock such as -2 has signum -1 and blocks the delete
      // just as 5 does.
      if (stock != null && stock.signum() != 0) {
        throw new SQLException("No se puede borrar el almacén porque el artículo tiene stock.");
      }
    }
    super.delete();
  }

  @Override
  public void openDetails() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    ReportBase report = getWindow().openReport("AlmMovimientos");
    FieldMap fm = report.getDetail().fields();
    report.getDetail().clear();
    // Using the same code as start and end limits the report's article range to this one article.
    fm.put("ARTINI", owner.mainPage.code.getObject());
    fm.put("ARTFIN", owner.mainPage.code.getObject());
    fm.put("ALMACEN", warehouseCode.getObject());
    report.run(fm);
  }

  @Override
  public void refresh() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    super.refresh();
    // After a refresh the date is enabled again only by a change to units or boxes.
    adjustDate.setEnabled(false);
    adjustDate.setObject(null);
  }

  @Override
  public void clear() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
    super.clear();
    adjustDate.setEnabled(false);
    adjustDate.setObject(null);
  }

  @Override
  @SneakyThrows
  public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
    // The change is measured, and the page's rules (the adjustment date) run on it, before the
    // fields are reset below.
    formSupport.validate();
    boolean changed = owner.hasStockChanged(this);
    BigDecimal cambio = stockUnits.getValue();
    Integer cambiocaj = stockBoxes.getValue();
    FieldMap fm = savedFields();
    // The base save receives the stored stock, not the entered figures, which go to updateStock
    // instead.
    stockUnits.setValue(fm.get("STOCKUNI"));
    stockBoxes.setValue(fm.get("STOCKCAJ"));
    try {
      super.save();
    } catch (Exception e) {
      // On failure the entered figures are put back so the input is not lost, then the exception
      // is rethrown.
      stockUnits.setValue(cambio);
      stockBoxes.setValue(cambiocaj);
      throw e;
    }
    // updateStock gets the new totals, not the difference, and subtracts the saved values itself:
    // saved 10 units, entered 14 and a main-page total of 50 give 54.
    if (changed) {
      owner.updateStock(this, cambio, cambiocaj, adjustDate);
    }
    stockUnits.setValue(cambio);
    stockBoxes.setValue(cambiocaj);
    // Reads the row again, and the list, with the stock that the procedure wrote.
    getColumns().reload();
    // This class's refresh also disables and empties the adjustment date.
    refresh();
  }
}
