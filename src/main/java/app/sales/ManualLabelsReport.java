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
}
