package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;

/**
 * Dialog for printing the current delivery note; its filters are filled by the master before each
 * opening.
 */
class PrintDeliveryNoteDialog extends BaseDialog
{
/** Valorar albarán */
private CheckBox valuateCheck = new CheckBox("Valorar albar\u00e1n");
/** Nº Copias */
private TextField copiesField = new NumberField(2, false);
/** Código de formato */
private TextField formatField = new NumberField(2);
/** Nombre de formato */
private TextField formatNameField = new TextField(40);
/** Nombre de la impresora */
private MutableValueHolder printerName = new MutableValueHolder();
/** Lista con todas las impresoras disponibles */
private ChoiceField printerCombo = ReportBase.createPrinterChoice();

/** Ventana parent */
final DeliveryNoteMaster form;

PrintDeliveryNoteDialog(DeliveryNoteMaster form)
{
super(form.getContext(), "Ventas - Albaranes - Imprimir");
// texto inicial del selector de impresora
this.printerCombo.addItem((Object) "Impresora");
// asigno
this.form = form;
FieldMap fields = getFilters();
fields.addKey("ANYO");
fields.addKey("SERIE");
fields.addKey("NUMERO");
fields.put("ALBVALOR",this.valuateCheck);
fields.put("NUMCOPIAS",this.copiesField);
fields.put("FORMATO",this.formatField);

// The fields variable is reused for the join map of the format table, which fills the format name
// and its printer from the code.
FieldMap fieldsJoin = new FieldMap();
fields = fieldsJoin;
fields.put("CODIGO", this.formatField);
fields.put("NOMBRE", this.formatNameField);
fields.put("IMPRESORA", this.printerName);
linkTable("CODIGO", fieldsJoin, "FORVENALB", "Formato");
setRequired(this.copiesField, "N\u00ba copias");
setRequired(this.formatField, "Formato");
// formulario
FormPanel2 mainPanel = new FormPanel2();
mainPanel.setBorder(new FormBorder());
// valorar
mainPanel.addRow("", this.valuateCheck);
// nº de copias
mainPanel.addRow("N\u00ba copias:", this.copiesField);
// formato
mainPanel.addPair("Formato:", this.formatField, this.formatNameField);
// impresora
mainPanel.addRow("Destino:", this.printerCombo);
// componemos el diálogo
getContentPane().add(mainPanel);
}


/**
* Asigna el valor de un campo en el set de parámetros
*/
void putValue(String paramName, ObjectHolder source)
{
// Only the current value is copied; later changes to the source are not seen by the dialog.
setParameter(paramName, source.getObject());
}

/**
* Open report
*/
@Override
public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException
{
// The chosen printer and the format's printer are both passed to the report before running it with
// the dialog filters.
ReportBase report = getContext().getReport("VenAlbPrn");
// nombre de la impresora
report.setPrinter((String) this.printerCombo.getObject());
// rutina directa de impresión
report.setDirectPrinter((String) this.printerName.getObject());

//
// Vuelco los filtros...
//
report.runReport(getFilters());
}
}
