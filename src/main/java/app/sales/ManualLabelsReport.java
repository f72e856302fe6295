package app.sales;

/**
 * Impresión de etiquetas de bultos manuales.
 */
public class ManualLabelsReport extends ReportBase {

    /**
     * Datos de los bultos.
     */
    Session labels;

    /**
     * Crea el informe para la impresión de listados de etiquetas de bultos.
     * @param context Contexto de la aplicación.
     * @param labels Datos de los bultos.
     */
    public ManualLabelsReport(AppContext context, Session
                                labels) {
        super(context, "Etiquetas de bultos manuales");
        this.labels = labels;
        // The dialog registers itself with this report through its constructor.
        new WarehouseLabelDialog(this);
    }

    /**
     * The labels of the recipient typed in the options, laid out by the format as the pending
     * notes' labels are, from the first place of the sheet.
     */
    @Override
    BaseDocument2 createJob(FieldMap request) throws ValidationException, java.io.EOFException,
            java.io.FileNotFoundException, java.io.InterruptedIOException,
            java.io.UnsupportedEncodingException, java.net.SocketException {
        request.put("INICIO", (Object) Integer.valueOf(1));
        return new PendingLabelsPanel(getContext(), labels).createJob(request);
    }
}
