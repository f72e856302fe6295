/*
 * Dialog for choosing the target delivery note of a split. The target is either an existing note,
 * by year, series and number, or a new one, by year, series and date; the new-note checkbox
 * switches between them. The dialog registers itself on the owner as lineSplitter, and
 * resetDefaults fills the disabled client fields from the owner's editor. The series is checked
 * through a chain of bindings: the sales series gives an IVA series, which gives an invoice type
 * that must be N or D.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JPanel;

import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XDate;

class SplitNoteDialog extends BaseDialog
{
  TextField clientField;

  private TextField clientNameField;

  TextField yearField;

  TextField seriesField;

  private TextField seriesNameField;

  /**
   * Not shown on screen; the series lookup fills it from VENSERIES.IVASERIE, and it serves as the
   * key into IVASREP.
   */
  private MutableValueHolder ivaSeriesField;

  /**
   * Receives IVASREP.TIPOFAC for the current IVA series and is read by the series validator.
   */
  private MutableValueHolder invoiceTypeField;

  TextField numberField;

  DateField dateField;

  CheckBox newNoteCheckBox;

  final SplitDeliveryNote owner;


  SplitNoteDialog (SplitDeliveryNote owner, AppContext context)
  {
    super (context, "Ventas - Fraccionar Albarán - Albarán");
    this.owner = owner;

    clientField = new CodeField (owner.company.clientCodeWidth ());
    clientNameField = new TextField (40);
    yearField = new CodeField (4, false);
    seriesField = new TextField (2);
    seriesNameField = new TextField (30);
    ivaSeriesField = new MutableValueHolder ();
    invoiceTypeField = new MutableValueHolder ();
    numberField = new CodeField (6, false);
    dateField = new DateField ();
    newNoteCheckBox = new CheckBox ("Nuevo Albarán");

    // Registers this dialog on the owner before the listeners and bindings below are set up.
    owner.lineSplitter = this;
    initListeners ();
    registerFields ();
    buildLayout ();
    initDialog (true);
  }


  private void initListeners ()
  {
    clientField.setEnabled (false);
    clientNameField.setEnabled (false);

    // A new note disables the number and enables the date, and an existing note does the reverse.
    // Errors are shown in a dialog because the listener cannot throw checked exceptions.
    newNoteCheckBox.addItemListener (event ->
    {
      try
      {
        boolean newNote = newNoteCheckBox.isSelected ();
        numberField.setEnabled (!newNote);
        dateField.setEnabled (newNote);
        updateState ();
      }
      catch (Exception e)
      {
        showError (e);
      }
    });
  }


  private void registerFields ()
  {
    ParamSet keys = getParams ();
    keys.put ("ANYO", yearField);
    keys.put ("SERIE", seriesField);
    keys.put ("NUMERO", numberField);
    keys.put ("FECHA", dateField);

    ParamSet clientKeys = new ParamSet ();
    // FACANYO is bound to a constant null, next to the client and the note key, for the
    // VenAlbaranesPdtesCliente detail binding.
    clientKeys.put ("FACANYO", new ConstantValueHolder (null));
    clientKeys.put ("CLIENTE", clientField);
    clientKeys.put ("ANYO", yearField);
    clientKeys.put ("SERIE", seriesField);
    clientKeys.put ("NUMERO", numberField);

    bindDetail ("ANYO,NUMERO", clientKeys, "VenAlbaranesPdtesCliente");

    ParamSet seriesKeys = new ParamSet ();
    seriesKeys.put ("CODIGO", seriesField);
    seriesKeys.put ("NOMBRE", seriesNameField);
    seriesKeys.put ("IVASERIE", ivaSeriesField);
    // Fills the series name and the hidden IVA series from VENSERIES.
    bindValidatedLookup ("CODIGO", seriesKeys, "VENSERIES", "Serie");

    ParamSet invoiceKeys = new ParamSet ();
    invoiceKeys.put ("CODIGO", ivaSeriesField);
    invoiceKeys.put ("TIPOFAC", invoiceTypeField);
    bindTable ("CODIGO", invoiceKeys, "IVASREP");

    ParamSet noteKeys = new ParamSet ();
    noteKeys.put ("ANYO", yearField);
    noteKeys.put ("SERIE", seriesField);
    noteKeys.put ("NUMERO", numberField);
    // FECHA is wrapped in a DefaultChainedValueHolder here, while the key fields are bound
    // directly.
    noteKeys.put ("FECHA", new DefaultChainedValueHolder (dateField));
    bindTable ("ANYO,SERIE,NUMERO", noteKeys, "VENALBARANES");

    // The initial year is the company's yearOf applied to the current date.
    setInitialValue (yearField, Integer.valueOf (owner.company.yearOf (
      new XDate ())));
    setRequired (seriesField, "Serie Albarán");
    setDefaultValue (seriesField, owner.deliveryNote.getSalesParams ().getSalesSeries ());

    // The number is required only for an existing note; with new note checked, an empty number
    // passes.
    addFieldValidator (numberField, () ->
    {
      if (!newNoteCheckBox.isSelected () &&
          numberField.getObject () == null)
      {
        throw new ValidationException ("Número Albarán");
      }
    });

    // Only invoice type N or D is accepted. A null type, as when no IVASREP row matched, also
    // fails because equals is called on the literal.
    addFieldValidator (seriesField, () ->
    {
      String invoiceType =
        (String) invoiceTypeField.getObject ();
      if (!"N".equals (invoiceType) &&
          !"D".equals (invoiceType))
      {
        throw rethrow (new SQLException
        (
          "La serie de IVA de la serie de ventas del albarán destino " +
          "debe ser de tipo 'normal' o 'diferida'."
        ));
      }
    });

    owner.company.bindYearDate (this, yearField, dateField,
      newNoteCheckBox, "Fecha Albarán");
  }


  private void buildLayout ()
  {
    FormPanel clientPanel = new FormPanel ();
    clientPanel.setBorder (new FormBorder ());
    clientPanel.addRow ("Cliente:", clientField, clientNameField);
    clientPanel.addFullRow ("", newNoteCheckBox);

    FieldPanel fieldPanel = new FieldPanel ();
    fieldPanel.setBorder (new FormBorder ());
    fieldPanel.addField ("Año:", yearField);
    fieldPanel.nextLine ();
    fieldPanel.addFieldPair ("Serie:", seriesField, seriesNameField);
    fieldPanel.nextLine ();
    fieldPanel.addField ("Número:", numberField);
    fieldPanel.nextLine ();
    fieldPanel.addField ("Fecha:", dateField);

    JPanel panel = new JPanel (new BorderLayout ());
    panel.add (clientPanel, BorderLayout.NORTH);
    panel.add (fieldPanel, BorderLayout.CENTER);

    getContentPane ().add (panel);
  }


  @Override
  public void resetDefaults ()
  {
    // The client fields are disabled, so their values come only from the owner's editor here.
    clientField.setValue (owner.editor.client.getObject ());
    clientNameField.setValue (owner.editor.clientName.getObject ());
    // Each reset starts in new-note mode with no number, and only then are the base defaults
    // applied.
    newNoteCheckBox.setSelected (true);
    numberField.setValue ((Object) null);
    super.resetDefaults ();
  }


  // Throws a checked exception from a lambda that does not declare it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // The cast is erased at runtime, so the original exception is thrown unchanged even when it is
    // checked. The return type only lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
