package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Dialog that copies the current delivery note into a chosen series, date and optional number,
 * optionally as a credit note.
 */
class DuplicateDeliveryNoteDialog2 extends BaseDialog
{
/** Serie */
private TextField serieField = new TextField(2);
private TextField serieNameField = new TextField(30);
private TextField dateField = new DateField();
private TextField numberField = new NumberField(6);
/** Flag abono */
private CheckBox creditNoteField = new CheckBox("Albar\u00e1n de abono");

/** Ventana parent */
final DeliveryNoteMaster form;

DuplicateDeliveryNoteDialog2(DeliveryNoteMaster parent)
{
super(parent.getContext(), "Ventas - Albaranes - Duplicar");
// asigno
this.form = parent;
// los campos
this.setupFields();
// creamos el formulario
this.buildLayout();
}

/**
* Setup fields
*/
private void setupFields()
{
// relación entre la serie (front-end) y su descripción
linkLookup(serieField, serieNameField, "VENSERIES", "Serie");
setRequired(serieField, "Serie");
// fecha
setDefault(dateField, XDate.CURRENT);
// recursos de la memoria
remember((ObjectHolder) serieField);
// The number is remembered between uses with null as its default, so left empty it is sent as
// null.
rememberWithDefault((ObjectHolder) numberField, (Object) null);
}

/**
* Build layout
*/
private void buildLayout()
{
// panel con los formularios de datos
final FormPanel2 mainPanel = new FormPanel2();
mainPanel.setBorder(new FormBorder());
// controles
mainPanel.addPair("Serie:", serieField, serieNameField);
mainPanel.addRow("Fecha:", dateField);
mainPanel.addRowWithNote("N\u00famero:", numberField, "(opcional)");
mainPanel.addGap(4);
mainPanel.addRow("", creditNoteField);
// lo agrego
getContentPane().add(mainPanel);
}

/**
* Rellena los valores iniciales y muestra el diálogo
*/
@Override
public void showDialog()
{
this.serieField.setValue(this.form.model.series.getObject());
this.serieNameField.setValue(this.form.model.customerName.getObject());
// The date is reset to today on every opening, overriding the remembered default.
this.dateField.setValue(new XDate());
// mostramos el diálogo
super.showDialog();
}

/**
* Duplicar.
*/
@Override
@SneakyThrows
public void execute()
{
// All arguments travel as one array in this exact order: source year, series, number, then target
// series, date, number and credit flag.
try (PreparedStatement statement = getConnection().prepareStatement("CALL FRM_VENALBARANES ('DUPLICAR',?)"))
    {
    // argumentos del procedimiento
    XArray args = new XArray();
    args.add(this.form.model.year.getObject());
    args.add(this.form.model.series.getObject());
    args.add(this.form.model.number.getObject());
    args.add(this.serieField.getObject());
    args.add(this.dateField.getObject());
    args.add(this.numberField.getObject());
    args.add(this.creditNoteField.getObject());
    statement.setObject(1, args);

    ResultSet rs = statement.executeQuery();
    // The new note's year and number are read from the single result row.
    rs.next();
    final Integer year = (Integer) rs.getObject("ANYO");
    final Integer number = (Integer) rs.getObject("NUMERO");
    // EXECUTE...
    EventQueue.invokeLater(() ->
    {
    try
        {
        // construímos la dirección [Año/Serie/Número]
        FieldMap address = new FieldMap("ANYO", "SERIE", "NUMERO");
        address.put("ANYO", year);
        address.put("SERIE", this.serieField.getObject());
        address.put("NUMERO", number);
        // vamos a la dirección
        this.form.model.locate(address);
        }
    catch (AssertionError | Exception e)
        {
        showError(e);
        }
    });// lambda
    }// statement
}
}
