/*
 * Edits the lines (CTOSLIN) of the contract selected in ContractForm, keyed by CONTRATO and LINEA.
 * Each line has an optional article and a free-text description. The lookups write the article's
 * name into the articleNameRef holder, and syncArticleFields copies it into the editable name
 * field only when the article code has changed. articleRef tracks which code was last copied. Date
 * validators check line dates against the contract's start and end dates, which they read from
 * main.contracts, and against the line's billed-until date from CONTRATOS_FACHASTA. In the other
 * direction, processResultSet writes the contract's TOTAL, FINALIZADO and FACHASTA back into the
 * contract form.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.XDate;

//---------------------------------------------------------------------------//

class ContractLineForm extends BaseAccessPanel {

  private TextField lineNo = new NumberField(4);
  private TextField article = new TextField(15);
  /**
   * The name field is built with a reference to the article field.
   */
  private TextField articleName = new DeferredEnableField(45, article);
  private DecimalField units;
  private DecimalField price = new DecimalField(6, false);
  private DecimalField discount = new DecimalField(4, 2, false);
  private DateField startDate = new DateField();
  private DateField endDate = new DateField();
  private DateField billedUntil = new DateField();

  /**
   * articleRef holds the article code whose name was last copied into articleName, or null.
   * articleNameRef receives the looked-up name. priceRef is handed to ArticleLoader.
   */
  private MutableValueHolder articleRef = new MutableValueHolder();
  private MutableValueHolder articleNameRef = new MutableValueHolder();
  private MutableValueHolder priceRef = new MutableValueHolder();

  private TextAreaPanel notes = new TextAreaPanel();
  private TextAreaPanel internalNotes = new TextAreaPanel();

  final ContractForm main;

  //-------------------------------------------------------------------------//

  ContractLineForm(ContractForm main) {
    super(main, "CTOSLIN", "Líneas");
    this.main = main;
    // units needs main.parameters, so it is built in the constructor rather than by an
    // initializer.
    units = new ScaledNumberField(6, main.parameters);
    setAutoRefresh(true);
    setFormName("FRM_CTOSLIN");
    defineFields(getFieldMap());
    buildLookups();
    bindValidators();
    buildGrid();
  }

  //-------------------------------------------------------------------------//

  protected void defineFields(FieldMap fields) {

    // Bind fields to table columns

    fields.addColumn("CONTRATO");

    // NOMBRE is stored from articleName. The looked-up article name goes to articleNameRef
    // instead, so an article lookup does not write straight over a typed description.
    fields.put("ARTICULO", article);
    fields.put("LINEA", lineNo);
    fields.put("NOMBRE", articleName);

    fields.put("UNIDADES", units);
    fields.put("PRECIO", price);
    fields.put("DESCUENTO", discount);

    fields.put("FECHAINI", startDate);
    fields.put("FECHABAJ", endDate);
    fields.put("OBSERV", notes);
    fields.put("OBSINT", internalNotes);
  }

  //-------------------------------------------------------------------------//

  protected void buildLookups() {

    // Parameters for the table as a whole

    setLineKeyColumns("CONTRATO,LINEA");
    setMaster(main.contracts);

    // Load article name and default price/discount when article is set

    FieldMap fields = new FieldMap();
    fields.put("CODIGO", article);
    fields.put("NOMBRE", articleNameRef);
    fields.put("PRECIO", price);
    fields.put("DESCUENTO", discount);

    // priceRef is reset before it is passed to ArticleLoader, together with the type C and the
    // contract's client field. The loader's map sends the article's PRECIO and DESCUENTO straight
    // into price and discount.
    priceRef.setObject(null);
    addValidator(article, new ArticleLoader(this, fields, "C",
      main.contracts.client, priceRef));

    // Given article code, fetch name

    fields = new FieldMap();
    fields.put("CODIGO", article);
    fields.put("NOMBRE", articleNameRef);
    bindLabeledBrowse("CODIGO", fields, "ARTICULOS", "Artículo");

    fields = new FieldMap();
    // The contract code comes from the CONTRATO column's field in this panel's own map, since the
    // form has no separate widget for it.
    fields.put("CODIGO", getFieldMap().getField("CONTRATO"));
    fields.put("LINEA", lineNo);
    fields.put("FACHASTA", billedUntil);
    bindProcedure("CODIGO,LINEA", fields, "CONTRATOS_FACHASTA", true);

    // Controls enablement and validation

    setRequiredDefault(units, Numbers.ZERO, "Unidades");
    setRequiredDefault(price, Numbers.ZERO, "Precio");
    setDefaultValue(discount, Numbers.ZERO);
    setInitialValue(articleRef, null);

    // Without permission to change sales conditions, price and discount
    // cannot be edited

    if (!main.canChangeSalesConditions()) {
      setEditable(price, false);
      setEditable(discount, false);
    }
  }

  //-------------------------------------------------------------------------//

  protected void bindValidators() {

    // Article description is mandatory if no article code is set

    addValidator(articleName, () -> {
        // A line needs at least an article code or a description; when both are empty, the
        // validator throws ValidationException naming Descripción.
        if (article.getObject() == null && articleName.getObject() == null)
            throw new ValidationException("Descripción");
    });

    addValidator(units, () -> {
      try {
        // Zero units are rejected only on article lines; a free-text line may keep zero. signum
        // ignores scale, so 0.00 counts as zero too.
        if (units.getDecimal().signum() == 0 && article.getObject() != null)
          throw new SQLException("El número de unidades debe ser distinto " +
            "de cero.");
      }
      catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    });

    addChangeListener(article, this::onArticleChanged);
    addEditListener(article, this::onArticleEdited);
    // Focus movement after the article code is handled by the commit handler below. On commit it
    // goes to articleName when there is no code. With a code, the name is filled from the article
    // and focus moves past it. The handler always accepts the commit.
    article.setAutoTransferFocus(false);

    article.setCommitHandler((Boolean s) -> {
        if (s) {
          if (article.getObject() == null) {
            FormUtils.focus(articleName);
          }
          else {
            articleName.transferFocus();
          }
        }
        return true;
    });

    addValidator(startDate, () -> {
      try {
        XDate startDate1 = (XDate)startDate.getObject();
        XDate cStartDate =
          (XDate)main.contracts.startDate.getObject();
        // An empty line start date takes the contract's start date. A date before it is rejected;
        // for example, a contract starting 01/03 rejects a line starting 15/02, while 01/03 itself
        // passes.
        if (startDate1 == null)
          startDate.setObject(cStartDate);
        else if (startDate1.compareTo(cStartDate) < 0)
          throw new SQLException("La fecha de inicio no puede ser menor " +
            "que la fecha de inicio del contrato: " + cStartDate.getDMY());
      }
      catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    });

    main.validateStartDate(this, startDate);

    // Dates must be consistent

    addValidator(endDate, () -> {
      try {
        XDate startDate1 = (XDate)startDate.getObject();
        XDate endDate1 = (XDate)endDate.getObject();
        XDate billedUntil1 = (XDate)billedUntil.getObject();
        XDate cEndDate = (XDate)(main.contracts.endDate.getObject());
        if (cEndDate != null) {
          // When the contract has an end date, an empty line end date is set to it. endDate1 is
          // updated too, so the checks below use the date that was just filled in.
          if (endDate1 == null)
            endDate.setObject(endDate1 = cEndDate);
          else if (endDate1.compareTo(cEndDate) > 0)
            throw new SQLException("La fecha de baja no puede ser mayor " +
              "que la fecha de baja del contrato: " + cEndDate.getDMY());
        }
        if (endDate1 != null) {
          // The end date must be strictly after the start date, and a day equal to it is rejected.
          // It may equal billed-until but may not come before it. For example, start 01/02, billed
          // until 30/04 and end 31/03 fails the second test.
          if (endDate1.compareTo(startDate1) <= 0)
            throw new SQLException("La fecha de baja debe ser mayor " +
              "que la fecha de inicio: " + startDate1.getDMY());
          if (billedUntil1 != null && endDate1.compareTo(billedUntil1) < 0)
            throw new SQLException("La fecha de baja no puede ser menor " +
              "que la fecha de facturado hasta: " + billedUntil1.getDMY());
        }
      }
      catch (Throwable thrown) {
        throw sneakyThrow(thrown);
      }
    });
  }

  //-------------------------------------------------------------------------//

  protected void buildGrid() {

    ColumnSet g = createGrid(9);

    g.addSortableNumberColumn("LINEA", " Línea ", 4, "CONTRATO,LINEA");
    g.addSortableTextColumn("ARTICULO", "Artículo", 15, "CONTRATO,ARTICULO,LINEA");

    // The grid reaches the holder's values through the column name returned for articleNameRef.
    String articleRefKey = getColumnName(articleNameRef);

    // Looked-up article names take priority. Lines whose holder is empty, such as free-text lines,
    // fall back to the stored NOMBRE column.
    g.addComputedColumn("Descripción", 25, r -> {
        Object name = r.get(articleRefKey);
        if (name == null)
          name = r.get("NOMBRE");
        return name;
    });

    ScaledNumberField.addTableColumn(g, "UNIDADES", " Unidades ", 6, main.parameters);
    g.addDateColumn("FECHABAJ", "Baja");
    g.addDateColumn(getColumnName(billedUntil), "Facturado");
  }

  //-------------------------------------------------------------------------//

  // Clear article reference if default article code field is cleared

  protected void onArticleChanged() {
    Object code = article.getObject();
    // The name can be typed only when there is no article code. Clearing the code also clears
    // articleRef, so entering a code later syncs the name again.
    setEditable(articleName, code == null);
    if (code == null)
      articleRef.setObject(null);
  }

  //-------------------------------------------------------------------------//

  // If article code has been edited, then update stored name

  protected void onArticleEdited() {
    // When the code still equals articleRef, its name has already been copied, so a description
    // edited after that is not overwritten.
    if (!ObjectEquality.isEqual(article.getObject(), articleRef.getObject()))
      syncArticleFields();
  }

  //-------------------------------------------------------------------------//

  private void syncArticleFields() {
    Object articleKey = article.getObject();
    // A code with no looked-up name leaves articleRef null, so the next edit or record load tries
    // again. A code with a name copies it, and articleRef then records that code.
    if (articleKey != null) {
      Object description = articleNameRef.getObject();
      if (description != null)
        articleName.setObject(description);
      else
        articleKey = null;
    }
    articleRef.setObject(articleKey);
  }

  //-------------------------------------------------------------------------//

  @Override
  public void onReload()
    throws EOFException, FileNotFoundException, InterruptedIOException,
            UnsupportedEncodingException, SocketException, SQLException {
    super.onReload();
    // This undoes the disabling that onRecordLoaded applies to lines with a billed-until date;
    // here setEnabled is used, not setEditable.
    startDate.setEnabled(true);
  }

  //-------------------------------------------------------------------------//

  final JComponent buildTabs() {

    // Left contract line tabs follow

    TabbedPane leftTabs = new TabbedPane();
    // The tabs show grids owned by the main members named startDate and period.
    leftTabs.addTab("Albaranes", main.startDate.getGrid());

    // Right contract line tabs follow

    TabbedPane rightTabs = new TabbedPane();
    rightTabs.addTab("Precios anteriores", main.period.getGrid());

    JPanel tabsPanel = new JPanel(new BorderLayout());
    tabsPanel.add(leftTabs, BorderLayout.CENTER);
    tabsPanel.add(rightTabs, BorderLayout.EAST);


    // Finally, create tabs dialog

    TabbedPane tabsDialog = new TabbedPane();

    tabsDialog.addTab("Datos", buildDataPanel());
    tabsDialog.addTab("Observaciones", notes);
    tabsDialog.addTab("Observ. internas", internalNotes);
    tabsDialog.addTab("Facturación", tabsPanel);
    bindTabs(tabsDialog, true);

    SplitPane splitPanel = new SplitPane(true, getGrid(), tabsDialog);
    splitPanel.setResizeWeight(1.0);

    return splitPanel;
  }

  //-------------------------------------------------------------------------//

  protected FormPanel2 buildDataPanel() {

    FormPanel2 dataPanel = new FormPanel2();
    dataPanel.setBorder(new FormBorder());

    dataPanel.setColumns(2);
    dataPanel.addHeader("Artículo:");
    dataPanel.addHeader("Descripción:");
    dataPanel.newRow();
    dataPanel.addRowField("Línea:", lineNo);
    dataPanel.addLabel("");
    dataPanel.addCell(article);
    dataPanel.addLabel("");
    dataPanel.addCell(articleName);
    dataPanel.addGap(2);
    dataPanel.addLabeledField("Unidades:", units, 4);
    dataPanel.addLabel(" Precio mensual:");
    dataPanel.addComponent(price);
    dataPanel.addLabel(" Descuento:");
    dataPanel.addComponent(discount);
    dataPanel.addLabel("%");

    dataPanel.addGap(2);
    dataPanel.addLabeledField("Inicio:", startDate, 4);

    dataPanel.addLabel(" Fecha baja:");
    dataPanel.addComponent(endDate);
    dataPanel.addIcon(AppIcons.RESTRICTED);

    dataPanel.addLabel(" Facturado hasta:");
    dataPanel.addComponent(billedUntil);

    // Only the end date goes through protectComponents, next to the restricted icon.
    main.protectComponents(new JComponent [] { endDate });

    return dataPanel;
  }

  //-------------------------------------------------------------------------//

  @Override
  protected void processResultSet(ResultSet res, String errField)
    throws EOFException, FileNotFoundException, InterruptedIOException,
    UnsupportedEncodingException, SocketException, SQLException {

    // The rows also carry the contract-level columns TOTAL, FINALIZADO and FACHASTA, and those
    // values are copied into the contract form's fields after the normal processing.
    super.processResultSet(res, errField);

    // Get contract data columns and reset them for currently selected contract

    BigDecimal total = res.getBigDecimal("TOTAL");
    // By JDBC's rules, getBoolean returns false for SQL NULL, so finished is never null here.
    Boolean finished = res.getBoolean("FINALIZADO");
    XDate billedUntil = (XDate)res.getObject("FACHASTA");

    main.contracts.total.setObject(total);
    main.contracts.finished.setObject(finished);
    // FINALIZADO is written both to the field and to the contract form's saved field map.
    main.contracts.getSavedFieldMap().put("FINALIZADO", finished);
    main.contracts.billedUntil.setObject(billedUntil);
  }

  //-------------------------------------------------------------------------//

  @Override public void onRecordLoaded() {
    // The name is synced before editability is set. Start dates are locked on lines that already
    // have a billed-until date.
    syncArticleFields();
    setEditable(articleName, article.getObject() == null);
    if (billedUntil.getObject() != null)
      startDate.setEnabled(false);
  }

  //-------------------------------------------------------------------------//

  @Override public void onNewRecord()
    throws ValidationException, EOFException, FileNotFoundException,
           InterruptedIOException, UnsupportedEncodingException,
           SocketException {
    // The inserting flag is set before super.onNewRecord runs.
    setInserting(true);
    super.onNewRecord();
  }

  //-------------------------------------------------------------------------//

  // Rethrows checked exceptions raised inside validators

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the exception passes as unchecked; the return type only lets
    // callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

  //-------------------------------------------------------------------------//
}

//---------------------------------------------------------------------------//
