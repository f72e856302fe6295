package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.ObjectHolder;

/**
 * Formulario Series.
 */
public class ArticleSeriesForm extends BaseAccessPanel
{
  /** Serie. */
  private TextField serie = new TextField(15);

  /** Coste. */
  private TextField cost = new DecimalField(6, false);

  /** Precio de venta sin IVA. */
  private TextField salePrice = new DecimalField(6, false);

  /** Precio de venta con IVA. */
  private TextField salePriceWithVat = new DecimalField(9, 2, false);

  /**
   * Expiry date, location and series type have no doc comments. They map to CADUCIDAD, UBICACION
   * and TIPO in addFields.
   */
  private TextField expiryDate = new DateField();
  private TextField location = new TextField(10,true);
  private TextField seriesType = new NumberField(2);
  private TextField seriesTypeLabel = new TextField(30);

  /** Editor de artículos. */
  final ArticleEditor owner;

  /**
   * Crea un formulario de series.
   * @param frame Editor de artículos.
   * @param build Si se construye el formulario al crearlo.
   */
  protected ArticleSeriesForm( ArticleEditor frame, boolean build )
  {
    super(frame, "ARTSERIES", "Series");
    owner = frame;
    // Custom insert routes new rows through registerRecord, which assigns the series through a
    // stored procedure.
    setCustomInsert(true);
    setReportEnabled(true);
    if (build)
      initialize();
  }

  /** Construye el formulario. */
  protected void initialize()
  {
    buildView();
    buildSummary();
  }

  /**
   * Añade los campos de la tabla ARTSERIES a una lista de campos.
   */
  private void addFields( FieldMap fields )
  {
    fields.add("ARTICULO");
    fields.put("SERIE", serie);
    fields.put("TIPO", seriesType);
    fields.put("PCOSTE", cost);
    fields.put("PVENTA", salePrice);
    fields.put("PVENTAIVA", salePriceWithVat);
    fields.put("CADUCIDAD", expiryDate);
    fields.put("UBICACION", location);
  }

  /**
   * Define los campos, las claves y las relaciones del formulario.
   */
  protected void buildView()
  {
    addFields(getFields());
    // Here a series is unique per article only. Stock per warehouse is kept by the
    // series-in-warehouse form.
    setKeyColumns("ARTICULO,SERIE");
    setMasterForm(owner.mainPage);
    addLookup(seriesType,seriesTypeLabel,"ARTSERTIP","Tipo de serie");
    // The default series is "*" when the article's series mode is "A" or "T", and null otherwise.
    setDefaultValue(serie,new SeriesWildcardValue(this));
    // The series type follows the article's series type on the main page.
    linkValue((ObjectHolder)seriesType,(Object)owner.mainPage.serialType);
    setDefaultValue(cost, Numbers.ZERO);
    setDefaultValue(salePrice, Numbers.ZERO);
    setDefaultValue(salePriceWithVat, Numbers.ZERO);
  }

  /**
   * Construye las columnas de la tabla.
   */
  private void buildSummary()
  {
    ColumnSet s = getTable();
    s.setVisibleRows(7);
    s.addSortableCodeColumn("SERIE", "Serie", 15, "ARTICULO,SERIE");
    // The join exposes the article's A.UNICAJA, which the stock function call below takes as an
    // argument.
    s.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    s.addHiddenColumn("A.UNICAJA");
    s.addSortableDateColumn("CADUCIDAD", "Caducidad", "ARTICULO,CADUCIDAD,SERIE");
    s.addTextColumn("UBICACION", "Ubicación", 10);
    // Subclasses add columns here, between location and the stock columns, because the stock
    // source is added afterwards.
    this.customizeSummary(s);
    // The stock source takes article, series and units per box, and provides the S.STOCKCAJ and
    // S.STOCKUNI columns.
    s.addFrom("STOCK_ARTSERIE (ARTICULO,SERIE,A.UNICAJA) S");
    s.addNumberColumn("S.STOCKCAJ", "Cajas", 7);
    ScaledNumberField.addTableColumn(s, "S.STOCKUNI", " Unidades ", 7, owner.article);
    s.addNumberColumn("TIPO", "T", 2);
  }

  /** Permite añadir columnas adicionales a la tabla al construirla. */
  protected void customizeSummary( ColumnSet s )
  {
    // Nada por defecto.
  }

  /**
   * Construye el panel.
   * @return Panel.
   */
  protected JPanel createPanel()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getTable(), BorderLayout.CENTER);
    panel.add(this.createDetailPanel(), BorderLayout.SOUTH);
    return panel;
  }

  /** Crea el panel de detalle. */
  protected JComponent createDetailPanel()
  {
    FormPanel p1 = new FormPanel();
    p1.setBorder(new FormBorder());
    p1.addRow("Serie:", serie);
    p1.appendLabel(" Caducidad:");
    p1.appendField(expiryDate);
    p1.appendLabel(" Ubicación:");
    p1.appendField(location);
    p1.nextRow(2);
    p1.addRow("Coste:", cost);
    p1.appendLabel(" Venta:");
    p1.appendField(salePrice);
    p1.appendLabel(" IVA incluido:");
    p1.appendField(salePriceWithVat);
    p1.appendButton(AppIcons.ACTION);
    // The price with VAT is registered as the last field of this detail panel.
    owner.setLastFields(new JComponent[]{salePriceWithVat});
    p1.nextRow(2);
    p1.addPairRow("Tipo:", seriesType, seriesTypeLabel);
    return p1;
  }

  /**
   * Registra la serie mediante el procedimiento ARTSERIES_REGISTRAR, que devuelve la serie asignada.
   */
  @Override
  public void registerRecord()
  {
    try
    {
      // Articles without a series type have no series control, so registration is refused before
      // calling the procedure.
      if (owner.mainPage.serialType.getObject() == null)
        throw new SQLException("El artículo no tiene control de series.");
      try (PreparedStatement p = getConnection().prepareStatement(
        "CALL ARTSERIES_REGISTRAR (?,?,?,?,?,?,?,?,?)"))
      {
        // The parameter order must match the procedure's nine arguments: article, type, mode,
        // series, cost, sale price, price with VAT, expiry and location.
        int i = 0;
        p.setObject(++i,owner.mainPage.code.getObject());
        p.setObject(++i,owner.mainPage.serialType.getObject());
        p.setObject(++i,owner.mainPage.serialNumbering.getObject());
        p.setObject(++i,serie.getObject());
        p.setObject(++i,cost.getObject());
        p.setObject(++i,this.salePrice.getObject());
        p.setObject(++i,this.salePriceWithVat.getObject());
        p.setObject(++i,this.expiryDate.getObject());
        p.setObject(++i,this.location.getObject());
        ResultSet r = p.executeQuery();
        r.next();
        // The procedure may assign a different series, for example when "*" was given. The field
        // takes the returned value.
        serie.setObject(r.getString("SERIE"));
      }
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  /** No permite insertar una fila con la serie '*'. */
  @Override
  public void insertRow( FieldMap f )
  {
    try
    {
      // "*" is accepted on input only as a request for the procedure to assign a series. It is
      // never stored as a series.
      if ("*".equals(f.getValue("SERIE")))
        throw new SQLException("No se permite la serie '*'.");
      super.insertRow(f);
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }
  }

  /**
   * Muestra los movimientos de almacén (informe).
   */
  @Override
  public void showReport()
    throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
    SocketException, SQLException
  {
    ReportBase report = getApplication().getReport("AlmMovimientos");
    FieldMap fields = report.getParameterForm().getFields();
    report.getParameterForm().startEdit();
    fields.put("ARTINI", owner.mainPage.code.getObject());
    fields.put("ARTFIN", owner.mainPage.code.getObject());
    // No warehouse is passed, so the report covers this series in every warehouse.
    fields.put("ARTSERIE", serie.getObject());
    report.launch(fields);
  }

  /** Relanza la excepción sin tener que declararla. */
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
    throws T
  {
    throw (T)thrown;
  }
}
