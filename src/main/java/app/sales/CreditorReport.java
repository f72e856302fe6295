package app.sales;

/**
 * GEST_INF_FICHAS_ACREEDORES: the procedure behind the creditors' record reports (Fichas de
 * acreedores), with their economic data; see RecordReportBase.
 */
public class CreditorReport extends RecordReportBase {

	public CreditorReport() {
		super("ACREEDORES");
		addEconomicFields();
	}
}
