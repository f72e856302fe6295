package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lombok.SneakyThrows;

/**
 * Formulario Series en almacén.
 */
public class StockSeriesForm extends BaseAccessPanel
{
  /** Serie. */
  private TextField serie = new TextField(15, true);

  /** Número de almacén. */
  private TextField warehouse = new NumberField(3);

  /** Nombre de almacén. */
  private MutableValueHolder warehouseName = new MutableValueHolder();

  /** Fecha de entrada. */
  private DateField entryDate = new DateField();

  /** Fecha del último ajuste de stock. */
  private DateField adjustDate = new DateField();

  /** Unidades en stock. */
  private DecimalField unitStock;

  /** Cajas en stock. */
  private NumberField boxStock;

  /** Editor de artículos. */
  final ArticleEditor owner;

  /**
   * Crea un formulario de stock en almacén.
   * @param frame Editor de artículos.
   * @param build Si se construye el formulario al crearlo.
   */
  protected StockSeriesForm( ArticleEditor frame, boolean build )
  {
    super(frame, "ARTSERALM", "Series en almacén");
    owner = frame;

    // Units and boxes are created here rather than in field initializers because the units field
    // needs the editor's article, which is only available through the constructor argument.
    unitStock = new ScaledNumberField(7, frame.article);
    boxStock = new NumberField(7);

    // Auto-edit is on while copy is off. Reports are enabled so that showReport can open the
    // warehouse movements report for the selected series.
    setAutoEdit(true);
    setCopyEnabled(false);
    setReportEnabled(true);
    // When build is false the caller must call initialize later, before the view is used.
    if (build)
      initialize();
  }

  /** Construye el formulario. */
  protected void initialize()
  {
    buildView();
    buildSummary();
  }

  /** Añade los campos de la tabla ARTSERALM a una lista de campos. */
  private void addFields( FieldMap fields )
  {
    // ARTICULO is added without an editor. Its value comes from the master form set in buildView.
    fields.add("ARTICULO");
    fields.put("SERIE", serie);
    fields.put("ALMACEN", warehouse);
    fields.put("FECHAENT", entryDate);
    fields.put("STOCKUNI", unitStock);
    fields.put("STOCKCAJ", boxStock);
    // CEROUNI also has no editor. saveRecord sets it from the entered units before each write.
    fields.add("CEROUNI");
  }

  /**
   * Define los campos, las claves y las relaciones del formulario.
   */
  protected void buildView()
  {
    addFields(getFields());
    // A row is unique per article, series and warehouse. The same three columns key the series
    // lookup and the table sort orders.
    setKeyColumns("ARTICULO,SERIE,ALMACEN");
    setMasterForm(owner.mainPage);

    // Relación de claves ajenas con las tablas de maestros.
    FieldMap maps = new FieldMap();
    maps.put("ARTICULO", getFields().getField("ARTICULO"));
    maps.put("SERIE", serie);
    // The series must exist in ARTSERIES for this same article. That is why the lookup is
    // composite on ARTICULO and SERIE, not on SERIE alone.
    addCompositeLookup("ARTICULO,SERIE", maps, "ARTSERIES", "Serie");

    addLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
    // The binder ties units and boxes to the main page's units-per-box value, so editing one keeps
    // the other consistent.
    new LineBinder(this,owner.article,unitStock,boxStock,owner.mainPage.unitsPerBox);
    // The editor controls when the stock fields and the adjust date may be edited.
    // isAdjustingStock depends on this registration.
    owner.bindAdjustmentDate(this,unitStock,boxStock,adjustDate);
  }

  /**
   * Construye las columnas de la tabla.
   */
  private void buildSummary()
  {
    ColumnSet s = getTable();
    s.setVisibleRows(6);
    s.addSortableCodeColumn("SERIE", "Serie", 15, "ARTICULO,SERIE,ALMACEN");
    // This sort order ranks warehouse before series, unlike the key order used by the series
    // column.
    s.addSortableNumberColumn("ALMACEN", " Alm. ", 3, "ARTICULO,ALMACEN,SERIE");
    s.addDateColumn("FECHAENT", "F. entrada");
    // The box count is computed for each row from stored units, the article's current units per
    // box and the stored box count. The raw box column is kept hidden below so it is still loaded
    // for this calculation.
    s.addComputedColumn("Cajas", 9,
        (Function<FieldMap, Object>) t -> StockLookup.boxCount(t.getDecimal("STOCKUNI"),
            (BigDecimal)owner.mainPage.unitsPerBox.getObject(), Integer.valueOf(t.getInt("STOCKCAJ"))));
    s.addHiddenColumn("STOCKCAJ");
    ScaledNumberField.addTableColumn(s, "STOCKUNI", " Unidades ", 9, owner.article);
  }

  /**
   * Construye el panel.
   * @return Panel.
   */
  protected JPanel createPanel()
  {
    FormPanel p1 = new FormPanel();
    p1.addRow("Serie:", serie);
    p1.addRow("Almacén:", warehouse);
    FormPanel p2 = new FormPanel();
    p2.addRow("Cajas:", boxStock);
    p2.addRow("Unidades:", unitStock);
    FormPanel p3 = new FormPanel();
    p3.addRow(" F. entrada:", entryDate);
    p3.addRowWithButton(" F. ajuste:", adjustDate, AppIcons.ACTION);
    // The adjust date is linked to the entry date through the editor. This must run after both
    // fields are placed on the panel.
    owner.linkDateFields(adjustDate, entryDate);

    SplitPanel sp = new SplitPanel(false);
    sp.setBorder(new FormBorder());
    sp.add(p1);
    sp.add(p2);
    // The date panel goes into the split's second slot, apart from the series and stock panels.
    sp.add(p3, 1);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(), BorderLayout.CENTER);
    panel.add(sp, BorderLayout.SOUTH);
    return panel;
  }

  /** Prepara el formulario para añadir un registro. */
  @Override
  public void startInsert()
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
    SocketException, SQLException
  {
    super.startInsert();
    // A new or edited record never starts with a pending adjustment. The adjust date is cleared
    // and disabled until the editor enables it.
    adjustDate.setEnabled(false);
    adjustDate.setObject((Object)null);
  }

  /** Prepara el formulario para modificar un registro. */
  @Override
  public void startEdit()
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
    SocketException, SQLException
  {
    super.startEdit();
    adjustDate.setEnabled(false);
    adjustDate.setObject((Object)null);
  }

  /** Acepta la edición del registro. */
  @Override
  public void accept()
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
    SocketException, SQLException
  {
    // Tras un ajuste de stock se refrescan las tablas de las otras páginas.
    if (owner.hasStockChanged(this))
    {
      owner.warehousePage.getTable().refresh();
      owner.commissionPage.getTable().refresh();
      // The list and the row are read again too, with the stock that the adjustment wrote.
      getTable().refresh();
      refresh();
    }
    super.accept();
  }

  /**
   * Guarda el registro.
   */
  @Override
  @SneakyThrows
  public void saveRecord()
    throws EOFException, FileNotFoundException, InterruptedIOException,
    UnsupportedEncodingException, SocketException
  {
    // This is read before the fields are touched, because later steps overwrite the stock fields.
    // So are the form's rules (the adjustment date), which the reset below would pass.
    formSupport.validate();
    boolean adjusting = owner.hasStockChanged(this);

    // Guarda el stock para restaurarlo después y poder así tratar el stock modificado por el usuario.
    BigDecimal stockUni = unitStock.getDecimal();
    Integer stockCaj = boxStock.getInteger();

    // Toma los stocks originales del registro.
    FieldMap ejecutor = getOriginalValues();
    // Putting the original stock back into the fields means super.saveRecord cannot write the
    // typed stock directly.
    unitStock.setObject(ejecutor.getValue("STOCKUNI"));
    boxStock.setObject(ejecutor.getValue("STOCKCAJ"));

    // Si se añade un registro o se modifica la fecha de entrada, se apunta si el stock es o no cero.
    if (isInserting() || !ObjectEquality.isEqual(entryDate.getObject(),ejecutor.getValue("FECHAENT")))
    {
      // CEROUNI records whether the typed units are zero, not the original ones.
      getFields().put("CEROUNI", stockUni.signum() == 0);
      super.saveRecord();
    }

    // Si se está ajustando el stock, se lanza el ajuste.
    if (adjusting)
      owner.updateStock(this,stockUni,stockCaj,adjustDate);

    // Restaura los stocks introducidos.
    unitStock.setObject(stockUni);
    boxStock.setObject(stockCaj);
  }


  /**
   * Elimina el registro si su stock es cero.
   */
  @Override
  public void delete()
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
    SocketException
  {
    try
    {
      // Deletion is refused unless both units and boxes are zero. The SQLException is rethrown
      // unchecked so the method's declared exceptions stay the same.
      if (unitStock.getDecimal().signum() != 0 || boxStock.getInteger() != 0)
        throw new SQLException("No se puede borrar el registro porque el stock no es cero.");
      super.delete();
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Invoca al informe de movimientos de almacén.
   */
  @Override
  public void showReport()
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
    SocketException, SQLException
  {
    ReportBase report = getApplication().getReport("AlmMovimientos");
    FieldMap fields = report.getParameterForm().getFields();
    // The parameter form must be in edit mode before its fields are filled.
    report.getParameterForm().startEdit();
    // The start and end article are the same code, so the report covers only this article. It is
    // further narrowed to this series and warehouse.
    fields.put("ARTINI", owner.mainPage.code.getObject());
    fields.put("ARTFIN", owner.mainPage.code.getObject());
    fields.put("ARTSERIE", serie.getObject());
    fields.put("ALMACEN", warehouse.getObject());
    fields.put("ALMACEN.NOM", warehouseName.getObject());
    report.launch(fields);
  }

  /** Relanza la excepción sin tener que declararla. */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
    throws T
  {
    // The unchecked cast lets a checked exception leave a method that does not declare it. The
    // exception object is rethrown unchanged.
    throw (T)thrown;
  }
}
