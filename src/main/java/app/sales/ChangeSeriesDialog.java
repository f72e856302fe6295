/*
 * Dialog that moves the parent form's current delivery note to another series. execute passes the
 * year, current series, current number and chosen series to a stored procedure and keeps the
 * number it returns. accept then relocates the parent model on the same year, the new series and
 * that number.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.SneakyThrows;

class ChangeSeriesDialog extends BaseDialog
{
/** Nueva serie */
private TextField serieField = new TextField(2);
/** Descripción de la serie */
private TextField serieDescField = new TextField(30);
/** Número asignado al albarán en la nueva serie */
private Integer newNumber;


/** Ventana parent */
final DeliveryNoteMaster form;

ChangeSeriesDialog(DeliveryNoteMaster form)
{
super(form.getContext(), "Ventas - Albaranes - Cambiar serie");
// asigno
this.form = form;

// vinculo
final FieldMap fields = getFilters();
// The series field is registered as the SERIE filter, linked to the VENSERIES lookup for its
// description, and marked required.
fields.put("SERIE", serieField);
linkLookup(serieField, serieDescField, "VENSERIES", "Serie");
setRequired(serieField, "Serie");

// creo la ventana
final FormPanel2 panel = new FormPanel2();
panel.setBorder(new FormBorder());
panel.addPair("Nueva serie:",serieField,  serieDescField);
getContentPane().add(panel);
}

//
// OVERRIDES
//

/**
* Accept
*/
@Override
public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
{
// The base accept runs first. newNumber is assigned only in execute and stays null until execute
// has stored a result.
super.accept();
// UI
FieldMap filters = new FieldMap("ANYO","SERIE","NUMERO");
// The year comes from the form unchanged; only the series and number differ from the original
// note.
filters.put("ANYO", form.model.year.getObject());
filters.put("SERIE", this.serieField.getObject());
filters.put("NUMERO", this.newNumber);
this.form.model.locate(filters);
}

/**
* Cambiar serie
*/
@Override
@SneakyThrows
public void execute()
{
try (PreparedStatement statement = getConnection().prepareStatement("CALL VENALBARANES_CAMBIAR_SERIE (?,?,?,?)"))
    {
    int index = 1;
    statement.setObject(index++, this.form.model.year.getObject());
    statement.setObject(index++, this.form.model.series.getObject());
    statement.setObject(index++, this.form.model.number.getObject());
    statement.setObject(index++, this.serieField.getObject());

    ResultSet rs = statement.executeQuery();
    rs.next();
    // Only the first result row is read, and its NUMERO becomes the note's number within the new
    // series.
    this.newNumber = (Integer) rs.getObject("NUMERO");
    }
}
}
