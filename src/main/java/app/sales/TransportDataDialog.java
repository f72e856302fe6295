/*
 * Dialog for a delivery note's transport data. When shown, it asks a stored procedure for the
 * boxes, weight and volume of the parent form's current note and fills three fields. On accept, it
 * copies each non-empty, non-zero value back into the parent form's model and saves the record
 * only if something was copied.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;

import lib.util.TextUtils;
import lib.util.XArray;
import lombok.SneakyThrows;

class TransportDataDialog extends BaseDialog
{
/** Bultos */
private NumberField boxesField = new NumberField(6);
/** Peso */
private DecimalField weightField = new DecimalField(9,3);
/** Volumen */
private DecimalField volumeField = new DecimalField(9,3);

/** Ventana parent */
final DeliveryNoteMaster form;

/**
* Constructor.
*
* @param form (Obligatorio)
*/
TransportDataDialog(DeliveryNoteMaster form)
{
super(form.getContext(), "Ventas - Albaranes - Datos transporte");
// asigno
this.form = form;
// panel con los controles
final FormPanel panel = new FormPanel();
panel.setBorder(new FormBorder());
panel.addLine("Bultos:", this.boxesField);
panel.newLine();
panel.addLineWithUnit("Peso:", this.weightField, new JLabel("Kg"));
panel.newLine();
panel.addLineWithUnit("Volumen:", this.volumeField, new JLabel("m3"));
getContentPane().add(panel);
}

/**
* Carga los datos y muestra el diálogo
*/
@Override
public void showDialog()
{
// llamo a la tarifa
this.loadTransportData();
// propago el evento
super.showDialog();
}

/**
* Llama al llenado de la tarifa en segundo plano
*/
private void loadTransportData()
{
try {
    // Exceptions raised while handing queryTransport to runInBackground are caught and shown, and
    // showDialog still goes on to display the dialog.
    this.runInBackground(this::queryTransport);
    }
catch (AssertionError | Exception e)
    {
    showError(e);
    }
}

/**
* Ejecuta el llenado de la tarifa
*/
@SneakyThrows
private void queryTransport()
{
XArray args = new XArray();
args.add(this.form.model.year.getObject());
args.add(this.form.model.series.getObject());
args.add(this.form.model.number.getObject());
try (PreparedStatement statement = getConnection().prepareStatement("CALL DLG_TARIFACLI (?)"))
    {
    // The procedure takes one packed argument: the table name, the key column list, the key values
    // in that same order, and the detail model's code.
    XArray setOfArgs = new XArray();
    setOfArgs.add("VENALBARANES");
    setOfArgs.add("ANYO,SERIE,NUMERO");
    setOfArgs.add(args);
    setOfArgs.add(this.form.detailModel.getCode());
    statement.setObject(1, setOfArgs);
    ResultSet rs = statement.executeQuery();
    // Only the first row is read, and its CAJAS, PESO and VOLUMEN columns fill the three fields.
    rs.next();
    this.boxesField.setValue(rs.getObject("CAJAS"));
    this.weightField.setValue(rs.getObject("PESO"));
    this.volumeField.setValue(rs.getObject("VOLUMEN"));
    }
}

/**
* Save
*/
@Override
public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
{
Integer boxes = this.boxesField.getInteger();
BigDecimal weight = this.weightField.getDecimal();
BigDecimal volume = this.volumeField.getDecimal();
// nos apuntamos si hay que salvar
boolean doSave = false;
// nº Cajas
if ((boxes!=null && boxes.intValue()!=0))
    {
    // A null or zero value leaves the model's value as it was. For example, boxes 0 and weight
    // 12.5 set only the weight.
    this.form.model.packageCount.setValue(boxes);
    doSave=true;
    }
// peso
if (weight!=null && weight.signum()!=0)
    {
    this.form.model.weight.setValue(weight);
    doSave=true;
    }
// volumen
if (volume!=null && volume.signum()!=0)
    {
    // Volume is written to the model as display text with the unit appended, not as a number.
    this.form.model.volume.setText(TextUtils.toDisplayString(volume) + " m3");
    doSave=true;
    }
// si procede, guardo
if (doSave)
    {
    // When all three values are empty or zero, nothing is saved.
    this.form.model.saveRecord();
    }
}
}
