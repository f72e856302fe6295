/*
 * Works in two modes, chosen by whether the filter fields are enabled. In filter mode, accept
 * disables the filters and loads the VENALBARANES grid. In grid mode, accept sends the selected
 * notes through the VenAlbPrn report with Mail output, optionally signed. canClose in grid mode
 * returns to filter mode instead of closing. MailPaneFrameListener reloads the grid whenever the
 * window is activated in grid mode. refreshTable rebuilds the filter each time and reloads at the
 * previously selected row.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XArray;

class DeliveryNoteMailPane extends BaseDialog2
{
  /**
   * Package-private because MailPaneFrameListener reads its enabled state, which serves as the
   * pane's mode flag.
   */
  TextField seriesField;

  private TextField seriesNameField;

  private TextField clientCodeField;

  private TextField clientNameField;

  private TextField dateFromField;

  private TextField dateToField;

  private CheckBox signCheckBox;

  private CheckBox visibleSignCheckBox;

  private BaseGrid noteTable;

  final DeliveryNoteMailDialog owner;


  DeliveryNoteMailPane (DeliveryNoteMailDialog owner)
  {
    super (owner);
    this.owner = owner;

    seriesField = new TextField (2);
    seriesNameField = new TextField (30);
    clientCodeField = new CodeField (owner.context.clientCodeWidth ());
    clientNameField = new TextField (40);
    dateFromField = new DateField ();
    dateToField = new DateField ();
    signCheckBox = new CheckBox ("Enviar albaranes con firma digital");
    visibleSignCheckBox = new CheckBox ("Firma visible al pie del documento");

    setResizable (true);
    initDialog (true);
    // Stays disabled until signing is checked; the listener below keeps its enabled state in step
    // with signCheckBox.
    visibleSignCheckBox.setEnabled (false);
    final SignatureSettings signatureSettings = getApp ().getSignatureSettings ();

    // Switching signing on preselects the visible-signature box from the stored settings, and
    // switching it off unchecks it. Without settings, the selection is left unchanged.
    signCheckBox.addChangeListener (event ->
    {
      boolean enabled = signCheckBox.isSelected ();
      visibleSignCheckBox.setEnabled (enabled);
      if (signatureSettings != null)
        visibleSignCheckBox.setSelected (enabled && signatureSettings.isSignatureVisible ());
    });

    // Signing is checked by default only when signature settings exist.
    setDefaultValue (signCheckBox, signatureSettings != null);

    // buildTable runs before buildLayout, which adds noteTable to the panel.
    buildTable ();
    addWindowListener (new MailPaneFrameListener (this, owner));
    initFilters ();
    buildLayout ();
  }


  private void initFilters ()
  {
    ParamSet keys = getParams ();
    keys.put ("SERIE", seriesField);
    keys.put ("CLIENTE", clientCodeField);
    keys.put ("FECHAINI", dateFromField);
    keys.put ("FECHAFIN", dateToField);

    bindCodeName (seriesField, seriesNameField,
      "VENSERIES", "Serie");

    Lookups.bindCodeName (this, clientCodeField, clientNameField,
      "CLIENTES", "Cliente");
  }


  private void buildTable ()
  {
    String keyFields = "ANYO,SERIE,NUMERO";
    noteTable = new BaseGrid (9, getDatabase (), "VENALBARANES", keyFields, 3, true);

    // The sortable columns order by FACANYO, FACSERIE and FACNUMERO before the note key. This is
    // the same field order as the key set that refreshTable reloads at.
    String keyFields2 = "FACANYO,FACSERIE,FACNUMERO," + keyFields;
    noteTable.addSortableNumberColumn ("ANYO", "Año", 4, keyFields2);
    noteTable.addSortableTextColumn ("SERIE", "S", 2, keyFields2);
    noteTable.addSortableNumberColumn ("NUMERO", "Nº", 6, keyFields2);
    noteTable.addDateColumn ("FECHA", "Fecha", "FACANYO,FACSERIE,FACNUMERO," + keyFields);
    noteTable.addNumberColumn ("CLIENTE", "", owner.context.clientCodeWidth ());
    noteTable.addJoin ("CLIENTE", "CODIGO", "CLIENTES C");
    // The contact join pairs the client's TIPO with the note's CLIENTE code to reach the display
    // name NOMBREF.
    noteTable.addJoin ("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
    noteTable.addLabelColumn ("X.NOMBREF", "Cliente", 30);
    noteTable.addDecimalColumn ("TOTALBARAN", "Total albarán", 9, 2);
    noteTable.addJoin ("C.MONEDA", "CODIGO", "MONEDAS M");
    noteTable.addTextColumn ("M.SIMBOLO", "", 3);
    noteTable.build ();
  }


  final void refreshTable ()
  {
    // The selected row, if any, is remembered so the reload can return to it.
    ParamSet selectedKeys = noteTable.getSelectedRow ();

    ParamSet keys = new ParamSet
    (
      "FACANYO", "FACSERIE", "FACNUMERO",
      "ANYO", "SERIE", "NUMERO"
    );

    if (selectedKeys != null)
      keys.putAll (selectedKeys);

    StringBuilder s = new StringBuilder ();

    // This base condition is part of every filter; optional conditions are appended with AND. For
    // example, series B adds AND SERIE='B'.
    s.append ("NOT NOFACTURAR AND C.FACMAIL<>NULL");

    Object value;

    if ((value = seriesField.getObject ()) != null)
      s.append (" AND SERIE='" + String.valueOf (value).replace ("'", "''") + "'");

    if ((value = clientCodeField.getObject ()) != null)
      s.append (" AND CLIENTE=" + value);

    if ((value = dateFromField.getObject ()) != null)
      s.append (" AND FECHA>='" + value + "'");

    if ((value = dateToField.getObject ()) != null)
      s.append (" AND FECHA<='" + value + "'");

    noteTable.setFilter (s.toString ());

    // The reload runs later on the event dispatch thread, after the current event has finished.
    EventQueue.invokeLater (() -> noteTable.reloadAt (keys, true));
  }


  private void buildLayout ()
  {
    FormPanel filterPanel = new FormPanel ();
    filterPanel.setBorder (new FormBorder ());
    filterPanel.addRow ("Serie:", seriesField, seriesNameField);
    filterPanel.appendLabeled (" Fecha inicio:", dateFromField);
    filterPanel.appendLabeled (" Fin:", dateToField);
    filterPanel.addRow ("Cliente:", clientCodeField, clientNameField);

    // Without signature settings the checkboxes are never added, so only the client field is
    // passed to setLastComponents.
    if (getApp ().getSignatureSettings () == null)
    {
      setLastComponents (new JComponent[] {clientCodeField});
    }
    else
    {
      filterPanel.addFullRow ("", signCheckBox);
      filterPanel.appendLabeled ("", visibleSignCheckBox);
      setLastComponents (visibleSignCheckBox, signCheckBox, clientCodeField);
    }

    filterPanel.setIcon (Icons.FILTER);

    JPanel panel = new JPanel (new BorderLayout ());
    panel.add (filterPanel, BorderLayout.NORTH);
    panel.add (noteTable, BorderLayout.CENTER);

    getContentPane ().add (panel);
  }


  @Override
  public void handleMenuAction ()
  {
    final String opViewNote = "Consultar albarán";
    final String opSelectAll = "Seleccionar todos los albaranes";

    // The menu is created once and kept on the owning dialog, so later calls reuse it.
    if (owner.menu == null)
    {
      owner.menu = new PopupMenu (getApp (), "Menú");
      owner.menu.addOption (opViewNote);
      owner.menu.addOption (opSelectAll);
    }

    Object op = owner.menu.choose ();

    // Comparing on the constant first means a result equal to neither option, including null, does
    // nothing.
    if (opViewNote.equals (op))
    {
      ParamSet selectedKeys = noteTable.getSelectedRow ();
      if (selectedKeys != null)
      {
        // The set is created with the note key names and then filled from the selected row before
        // the record is opened.
        ParamSet keys = new ParamSet ("ANYO", "SERIE", "NUMERO");
        keys.putAll (selectedKeys);
        getApp ().openRecord ("VENALBARANES", keys);
      }
    }
    else
    if (opSelectAll.equals (op))
    {
      noteTable.selectAll ();
    }
  }


  @Override
  public boolean canClose ()
  {
    // Enabled filters mean filter mode, where closing is allowed. In grid mode the call switches
    // back to filter mode and keeps the window open.
    if (seriesField.isEnabled ())
      return (true);
    setFiltersEnabled (true);
    return (false);
  }


  /**
   * Enabling the filters clears the grid and focuses the series field; disabling them loads the
   * grid with the current filter.
   */
  private void setFiltersEnabled (boolean enabled)
  {
    for (JComponent f :
      new JComponent[]
         {
           seriesField,
           dateFromField,
           dateToField,
           clientCodeField
         })
    {
      f.setEnabled (enabled);
    }

    if (enabled)
    {
      noteTable.clearRows ();
      ComponentUtil.focus (seriesField);
    }
    else
    {
      refreshTable ();
    }
  }


  @Override
  public void accept () throws EOFException,
    FileNotFoundException, InterruptedIOException,
    UnsupportedEncodingException, SocketException,
    SQLException
  {
    // In filter mode, the first accept only loads the grid; sending happens on a later accept.
    if (seriesField.isEnabled ())
    {
      setFiltersEnabled (false);
      return;
    }

    // An empty selection is reported as an SQLException carrying the user message.
    if (!noteTable.hasSelection ())
    {
      throw (new SQLException
        ("No ha seleccionado ningún albarán."));
    }

    if (!Dialogs.confirm
      (
        getApp (),
        "Envío de albaranes pendientes de facturar por e-mail",
        "¿Desea enviar por e-mail los albaranes seleccionados?",
        "Sí",
        "No",
        Dialogs.QUESTION
      )) return;

    // The visible-signature choice is written to the shared settings before activating. If
    // activate returns false, nothing is sent.
    if (signCheckBox.isSelected ())
    {
      SignatureSettings settings = getApp ().getSignatureSettings ();

      settings.setSignatureVisible
        (visibleSignCheckBox.isSelected ());

      if (!settings.activate (false)) return;
    }

    // Each selected note becomes a three-element array of year, series and number. For example,
    // two selected rows yield an outer array of two triples.
    ArrayList<FieldMap> list = noteTable.getSelectedRows ();
    XArray args = new XArray (list.size ());
    for (FieldMap row : list)
    {
      XArray item = new XArray (3);
      item.add (row.get ("ANYO"));
      item.add (row.get ("SERIE"));
      item.add (row.get ("NUMERO"));
      args.add (item);
    }

    // The triples are stored under the same name the ParamSet was created with; the report then
    // runs with Mail output.
    ParamSet params = new ParamSet ("VenAlbPdtesMail");
    params.put ("VenAlbPdtesMail", args);

    ReportBase report = getApp ().getReport ("VenAlbPrn");
    report.setOutput ("Mail");
    report.run (params);
  }
}
