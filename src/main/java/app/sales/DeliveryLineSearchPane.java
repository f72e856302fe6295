/*
 * Builds a two-tab search over delivery-note lines. The first tab collects filters. The second
 * shows matching VENALBLIN rows in a grid, with joined article, client and invoice data. Accepting
 * on the first tab turns the filters into an SQL condition string plus a start, from and to key
 * range over the article-and-date ordering, then loads the grid. Selecting a grid row copies its
 * client and invoice values into read-only fields under the grid. Closing is refused while the
 * results tab is selected, and the menu action opens the selected line's delivery note.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValueHolder;

class DeliveryLineSearchPane extends BaseDialog2
{
  private TextField articleCodeField;

  private TextField articleNameField;

  private TextField descriptionField;

  private TextField dateFromField;

  private TextField dateToField;

  private TextField clientCodeField;

  private TextField clientNameField;

  private TextField seriesField;

  private TextField seriesNameField;

  private TextField warehouseField;

  private TextField warehouseNameField;

  private TabbedPane tabs;

  private BaseGrid lineTable;

  private TextField clientFilterField;

  private TextField clientNameFilterField;

  private TextField invoiceYearField;

  private TextField invoiceSeriesField;

  private TextField invoiceNumberField;

  private TextField invoiceDateField;

  final DeliveryLineSearchDialog owner;


  DeliveryLineSearchPane (DeliveryLineSearchDialog owner)
  {
    super (owner);
    this.owner = owner;

    articleCodeField = new TextField (15);
    articleNameField = new TextField (45);
    descriptionField = new TextField (45);
    dateFromField = new DateField ();
    dateToField = new DateField ();
    clientCodeField = new CodeField (owner.context.clientCodeWidth ());
    clientNameField = new TextField (40);
    seriesField = new TextField (2);
    seriesNameField = new TextField (30);
    warehouseField = new CodeField (3);
    warehouseNameField = new TextField (40);
    tabs = new TabbedPane ();
    clientFilterField = new CodeField (owner.context.clientCodeWidth ());
    clientNameFilterField = new TextField (40);
    invoiceYearField = new CodeField (4);
    invoiceSeriesField = new TextField (2);
    invoiceNumberField = new CodeField (6);
    invoiceDateField = new DateField ();

    // Every field is created above because initFilters binds them and buildTabs places them into
    // panels, so both calls need them to exist.
    setResizable (true);
    initDialog (true);
    initFilters ();
    buildTabs ();
  }


  /**
   * Maps first-tab fields to parameter names, ties code fields to their name fields through table
   * lookups, disables the result widgets and adds a cross-field validator.
   */
  private void initFilters ()
  {
    ParamSet keys = getParams ();
    keys.put ("ARTICULO", articleCodeField);
    keys.put ("DESCRIP", descriptionField);
    keys.put ("FECHAINI", dateFromField);
    keys.put ("FECHAFIN", dateToField);
    keys.put ("CLIENTE", clientCodeField);
    keys.put ("SERIE", seriesField);
    keys.put ("ALMACEN", warehouseField);

    // One key set is shared by the lookup and the detail binding, so both act on the same client
    // code and name fields. TIPO is pinned to the constant "C" so the CONTACTOS lookup always uses
    // that type with CODIGO.
    ParamSet contactKeys = new ParamSet ();
    contactKeys.put ("TIPO", new ConstantValueHolder ("C"));
    contactKeys.put ("CODIGO", clientCodeField);
    contactKeys.put ("NOMBREF", clientNameField);
    bindLookup ("TIPO,CODIGO", contactKeys, "CONTACTOS",
      "Cliente");
    bindDetail ("CODIGO", contactKeys, "CLIENTES");

    bindCodeName (articleCodeField, articleNameField,
      "ARTICULOS", "Artículo");

    bindCodeName (seriesField, seriesNameField,
      "VENSERIES", "Serie");

    bindCodeName (warehouseField, warehouseNameField,
      "ALMACENES", "Almacén");

    // With the tab strip disabled, the user cannot switch tabs by clicking. The fields below only
    // display values copied from the selected grid row.
    tabs.setEnabled (false);
    clientFilterField.setEnabled (false);
    clientNameFilterField.setEnabled (false);
    invoiceYearField.setEnabled (false);
    invoiceSeriesField.setEnabled (false);
    invoiceNumberField.setEnabled (false);
    invoiceDateField.setEnabled (false);

    // Article code and description exclude each other: with both filled, the validator raises an
    // SQLException. It goes through rethrow because the lambda cannot declare a checked exception.
    addValidator (() ->
    {
      if (articleCodeField.getObject () != null &&
          descriptionField.getObject () != null)
      {
        throw rethrow (new SQLException
        (
          "No se puede indicar el código de un artículo " +
          "y la descripción simultáneamente."
        ));
      }
    });
  }


  /**
   * Index 0 becomes the filter form and index 1 the results; accept, canClose and handleMenuAction
   * all branch on these indexes.
   */
  private void buildTabs ()
  {
    getContentPane ().add (tabs);

    FormPanel mainPanel = new FormPanel ();
    mainPanel.setBorder (new EmptyBorder (7, 7, 7, 7));
    mainPanel.addRow ("Artículo:", articleCodeField, articleNameField);
    mainPanel.addFullRow ("Descripción:", descriptionField);
    mainPanel.addSpace (4);
    mainPanel.addRowWithSuffix ("Fecha inicio:", dateFromField, " Fin:");
    mainPanel.append (dateToField);
    mainPanel.addRow ("Cliente:", clientCodeField, clientNameField);
    mainPanel.addSpace (4);
    mainPanel.addRow ("Serie:", seriesField, seriesNameField);
    mainPanel.addRow ("Almacén:", warehouseField, warehouseNameField);

    tabs.addTab ("Selección", mainPanel);
    tabs.addTab ("Albaranes", buildNotesTab ());
  }


  /**
   * buildLineTable must run first, because lineTable is still null until it does.
   */
  private JComponent buildNotesTab ()
  {
    buildLineTable ();

    FieldPanel filterPanel = new FieldPanel ();
    filterPanel.setBorder (new FormBorder ());
    filterPanel.addFieldPair ("Cliente:", clientFilterField, clientNameFilterField);
    filterPanel.nextLine ();
    filterPanel.addFieldGroup ("Factura:", invoiceYearField, invoiceSeriesField,
      invoiceNumberField, invoiceDateField);

    JPanel panel = new JPanel (new BorderLayout ());
    panel.add (lineTable, BorderLayout.CENTER);
    panel.add (filterPanel, BorderLayout.SOUTH);

    return (panel);
  }


  private void buildLineTable ()
  {
    lineTable = new BaseGrid (9, getDatabase (), "VENALBLIN", "ANYO,SERIE,NUMERO", 1, false);
    lineTable.setVisibleRows (6);
    // The sort fields ARTICULO,FECHA,ANYO,SERIE,NUMERO,LINEA are the same names, in the same
    // order, as the key sets that accept builds for the start, from and to positions.
    lineTable.addDateColumn ("FECHA", "Fecha", "ARTICULO,FECHA,ANYO,SERIE,NUMERO,LINEA");
    lineTable.addTextColumn ("SERIE", "S", 2);
    lineTable.addNumberColumn ("NUMERO", "Nº", 6);
    lineTable.addNumberColumn ("CLIENTE", " Cliente ", owner.context.clientCodeWidth ());
    lineTable.addJoin ("ARTICULO", "CODIGO", "ARTICULOS A");
    lineTable.addField ("NOMBRE");

    lineTable.addField ("A.NOMBRE");
    // Shows the joined ARTICULOS name when the line's article matches a row there, and falls back
    // to the line's own NOMBRE otherwise.
    lineTable.addComputedColumn ("Descripción", 40, (Function<FieldMap, Object>) (fields) ->
    {
      String name1 = fields.getString ("A.NOMBRE");
      if (name1 != null) return (name1);
      return fields.getString ("NOMBRE");
    });

    // Chains the note header V to its invoice F through V's FACANYO, FACSERIE and FACNUMERO, and
    // chains client C to contact X for the display name. F's fields are null when no matching
    // invoice row exists.
    lineTable.addJoin ("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES V");
    lineTable.addJoin ("V.FACANYO,V.FACSERIE,V.FACNUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
    lineTable.addJoin ("CLIENTE", "CODIGO", "CLIENTES C");
    lineTable.addJoin ("C.TIPO,C.CODIGO", "TIPO,CODIGO", "CONTACTOS X");
    lineTable.addField ("X.NOMBREF");
    lineTable.addField ("F.ANYO");
    lineTable.addField ("F.SERIE");
    lineTable.addField ("F.NUMERO");
    lineTable.addField ("F.FECHA");
    // The flag is set when the invoice join produced a year, that is, when the note has an
    // invoice.
    lineTable.addFlagColumn ("F", (Function<FieldMap, Object>) (fields) -> !((Boolean) fields.isNull ("F.ANYO")));

    lineTable.build ();

    // Copies client and invoice values from the selected row into the disabled fields under the
    // grid.
    lineTable.setSelectionListener (() ->
    {
      ParamSet row = lineTable.getSelectedRow ();
      clientFilterField.setValue (row.get ("CLIENTE"));
      clientNameFilterField.setValue (row.get ("X.NOMBREF"));
      invoiceYearField.setValue (row.get ("F.ANYO"));
      invoiceSeriesField.setValue (row.get ("F.SERIE"));
      invoiceNumberField.setValue (row.get ("F.NUMERO"));
      invoiceDateField.setValue (row.get ("F.FECHA"));
    });
  }


  @Override
  public void accept ()
  {
    // Only the filter tab runs a search; accepting while the results tab is selected does nothing.
    if (tabs.getSelectedIndex () != 0) return;

    // Clears the detail fields so values from an earlier selection are not left showing after a
    // new search.
    clientFilterField.setValue ((Object) null);
    clientNameFilterField.setValue ((Object) null);
    invoiceYearField.setValue ((Object) null);
    invoiceSeriesField.setValue ((Object) null);
    invoiceNumberField.setValue ((Object) null);
    invoiceDateField.setValue ((Object) null);

    Object value;

    // Each filled filter adds one condition, and they are joined with AND below. For example,
    // client 12 and series A give CLIENTE=12 AND SERIE='A'.
    ArrayList<String> conditions = new ArrayList<> ();

    if ((value = clientCodeField.getObject ()) != null)
      conditions.add ("CLIENTE=" + value);

    if ((value = seriesField.getObject ()) != null)
      conditions.add ("SERIE='" + String.valueOf (value).replace ("'", "''") + "'");

    if ((value = warehouseField.getObject ()) != null)
      conditions.add ("ALMACEN=" + value);

    if ((value = descriptionField.getObject ()) != null)
    {
      // SqlText.toLikePattern turns the description into a pattern, which is matched against the
      // line's NOMBRE column.
      conditions.add
      (
        "NOMBRE LIKE '" + SqlText.toLikePattern (
        (String) value) + "'"
      );
    }
 
    if (conditions.isEmpty ())
    {
      // With no conditions, the grid filter is removed instead of being set to an empty string.
      lineTable.setFilter ((String) null);
    }
    else
    {
      StringBuilder s = new StringBuilder ();
      s.append (conditions.get (0));
      for (int i = 1; i < conditions.size (); i++)
        s.append (" AND " + conditions.get (i));

      lineTable.setFilter (s.toString ());
    }

    // ARTICULO is taken from the article field and may be null. FECHA is filled only when a start
    // date is given.
    ParamSet keys1 = new ParamSet
    (
      "ARTICULO", "FECHA",
      "ANYO", "SERIE", "NUMERO", "LINEA"
    );

    keys1.put ("ARTICULO", articleCodeField.getObject ());
    if ((value = dateFromField.getObject ()) == null)
    {
      lineTable.setFromKey ((ParamSet) null);
    }
    else
    {
      // The from-key is a copy of keys1 with the start date. keys1 also receives the date, so the
      // start key begins there as well.
      ParamSet keys2 = new ParamSet (keys1);
      keys2.put ("FECHA", value);
      keys1.put ("FECHA", value);
      lineTable.setFromKey (keys2);
    }

    if ((value = dateToField.getObject ()) == null)
    {
      lineTable.setToKey ((ParamSet) null);
    }
    else
    {
      // The to-key copies keys1, so it carries the same article, and replaces FECHA with the end
      // date.
      ParamSet keys2 = new ParamSet (keys1);
      keys2.put ("FECHA", value);
      keys2.put ("ANYO", 12345);
      lineTable.setToKey (keys2);
    }

    // The start key holds the article and, if one was given, the start date.
    lineTable.setStartKey (keys1);

    // loadRows reports whether any row was found. With none, an information message replaces
    // moving focus to the grid.
    if (lineTable.loadRows ())
    {
      lineTable.focusRows ();
    }
    else
    {
      Dialogs.showMessage
      (
        getApp (),
        getTitle (),
        "No se ha encontrado ninguna línea.",
        "Aceptar",
        Dialogs.INFORMATION
      );
    }
  }


  @Override
  public boolean canClose ()
  {
    // Closing is allowed from the filter tab. From the results tab it is refused and focus goes to
    // the article field on the filter tab. Only two tabs are added, so any other index is treated
    // as impossible.
    switch (tabs.getSelectedIndex ())
    {
      case 0: return (true);
      case 1: ComponentUtil.focus (articleCodeField); return (false);
      default: throw (new AssertionError ());
    }
  }


  @Override
  public void handleMenuAction ()
  {
    // Works only on the results tab. It opens the delivery note using the selected row's values as
    // the record key, and does nothing when no row is selected.
    if (tabs.getSelectedIndex () == 0) return;
    ParamSet row = lineTable.getSelectedRow ();
    if (row != null) getApp ().openRecord ("VENALBARANES", row);
  }


  // Throws a checked exception from a lambda that does not declare it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // The cast is erased at runtime, so the exception object is thrown unchanged even when it is
    // checked. The RuntimeException return type lets callers write throw rethrow(...), so the
    // compiler sees that branch end.
    throw (T) thrown;
  }
}
