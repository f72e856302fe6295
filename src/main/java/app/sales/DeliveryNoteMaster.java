package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.function.Function;

/**
 * Master window for sales delivery notes; owns the header model, the line model and the action
 * bar, and opens the auxiliary dialogs on demand.
 */
public class DeliveryNoteMaster extends DeliveryNoteDialog
{
protected SalesDeliveryNoteForm2 model;
SalesNoteLineForm detailModel;
ActionBar controller;

private PrintDeliveryNoteDialog printDialog;

ChangeSeriesDialog changeSeriesDialog;
DuplicateDeliveryNoteDialog2 duplicateDialog;
RateAssignDialog auxiliary;

TransportDataDialog transportDialog;


/**
* Constructor
*/
public DeliveryNoteMaster(AppContext appContext, ManagementParams params)
{
this(appContext, params, true);
}

/**
* Constructor
*
* @param initialize si se crean los modelos y se cargan los datos
*/
public DeliveryNoteMaster(AppContext appContext, ManagementParams params, boolean initialize)
{
super(appContext, params, "VENTAS");
setEditable(true);

// With initialize false the caller must run initModels and loadData itself before model,
// detailModel or controller are used, since they stay null until then.
if (initialize)
    {
    initModels();
    loadData();
    }
}

protected void initModels()
{
this.model = createModel();
this.detailModel = createDetailModel();
// Created after the model because the action bar is bound to it.
this.controller = new ActionBar(this, this.model);
}

protected void loadData()
{
// creamos las pestañas
this.model.buildTabs();
}


/**
* Formulario 'Albaranes de venta'
*/
public static FormDescriptor buildListView(AppContext app, Session context)
{
// Key used for the list; the year, series and number columns sort by it.
final String formListFieldsKey = "ANYO,SERIE,NUMERO";
FormDescriptor formDescriptor = new FormDescriptor(app, "Ventas - Albaranes", "VENALBARANES", formListFieldsKey);
// clave
formDescriptor.addNumberColumn("ANYO", "A\u00f1o", 4, formListFieldsKey);
formDescriptor.addTextColumn("SERIE", "S", 2, formListFieldsKey);
formDescriptor.addNumberColumn("NUMERO", "N\u00ba", 6, formListFieldsKey);

// cliente y fecha
formDescriptor.addNumberColumn("CLIENTE", "", context.getCustomerCodeWidth(), "CLIENTE,ANYO,SERIE,NUMERO");
formDescriptor.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
// The contact is joined on customer type plus code, so a customer with no matching contact row
// shows no name.
formDescriptor.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
formDescriptor.addColumn("X.NOMBREF", "Cliente", 30);

formDescriptor.addDateColumn("FECHA", "Fecha");

// importe y moneda
formDescriptor.addDecimalColumn("TOTALBARAN", "Importe", 9, 2);
// Currency comes from the customer, not from the note itself.
formDescriptor.addJoin("C.MONEDA", "CODIGO", "MONEDAS M");
formDescriptor.addLabelColumn("M.SIMBOLO", "", 3);

// linked fields
formDescriptor.addHiddenField("C.TIPO");
formDescriptor.addLink("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", app.getModule("CLIENTES"));

// columna F: marcada cuando FACANYO tiene valor
formDescriptor.addHiddenField("FACANYO");
// The flag is set whenever FACANYO is not null, so the hidden field must stay in the query.
formDescriptor.addFlagColumn("F", (Function<FieldMap, Object>) fields -> !fields.isNull("FACANYO"));

return formDescriptor;
}

/**
* Formulario 'Albaranes pendientes del cliente'
*/
public static FormDescriptor buildPendingView(AppContext appContext)
{
// The trailing 2 is passed to the descriptor as given; the sort key here starts with FACANYO and
// CLIENTE.
FormDescriptor formDescriptor = new FormDescriptor(appContext, "Albaranes pendientes del cliente", "VENALBARANES", "ANYO,SERIE,NUMERO", 2);
// clave
String formListFieldsKey = "FACANYO,CLIENTE,ANYO,SERIE,NUMERO";
formDescriptor.addNumberColumn("ANYO", "A\u00f1o", 4, formListFieldsKey);
formDescriptor.addTextColumn("SERIE", "S", 2, formListFieldsKey);
formDescriptor.addNumberColumn("NUMERO", " N\u00famero ", 6, formListFieldsKey);
formDescriptor.addDateColumn("FECHA", "Fecha");
// importe y moneda
formDescriptor.addDecimalColumn("TOTALBARAN", "Importe", 9, 2);
// linked fields
formDescriptor.addHiddenField("FIRMA");
// Marked when FIRMA is not null; the hidden field above supplies it.
formDescriptor.addFlagColumn("X", (Function<FieldMap, Object>) fields -> !fields.isNull("FIRMA"));
return formDescriptor;
}

/**
* Imprimir albarán
*/
@Override
public void print() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException
{
SalesDeliveryNoteForm2 model = this.model;
// The dialog opens only for a stored note without unsaved changes; otherwise print does nothing
// here.
if (!model.isNewRecord() && !model.isModified())
    {
    // (lazy)
    if (this.printDialog == null)
        {
        // Built once and reused, so values from a previous print stay in its fields until
        // overwritten below.
        PrintDeliveryNoteDialog dialog = new PrintDeliveryNoteDialog(this);
        this.printDialog = dialog;
        }
    // rellenamos los filtros
    this.printDialog.putValue("ANYO", model.year);
    this.printDialog.putValue("SERIE", model.series);
    this.printDialog.putValue("NUMERO", model.number);
    this.printDialog.putValue("ALBVALOR", model.deliveryNoteValue);
    this.printDialog.putValue("NUMCOPIAS", model.copiesCount);
    // si se seleccionó un formato se utiliza ese formato,
    // y en otro caso el formato por defecto del cliente
    if (model.defaultDeliveryNoteFlag.getObject() != null)
        this.printDialog.putValue("FORMATO", model.defaultDeliveryNoteFlag);
    else
        this.printDialog.putValue("FORMATO", model.customerFormat);
    // mostramos el diálogo
    this.printDialog.load();
    // prepareDialog must run after all parameters are set.
    this.printDialog.showDialog();
    }
}

/**
* Fabrico el modelo.
*/
protected SalesDeliveryNoteForm2 createModel()
{
return new SalesDeliveryNoteForm2(this, true);
}

/**
* Fabrico el modelo de las líneas
*/
protected SalesNoteLineForm createDetailModel()
{
return new SalesNoteLineForm(this, true);
}

/**
 * Only users with the commission permission see representative commissions.
 */
final boolean showCommissions()
{
return getContext().getPermissions().hasPermission("VER_COMISIONES_REPRESENTANTES");
}
}
