package app.sales;

/**
 * Órdenes de recogida manuales: una orden para la agencia de transporte que no sale de un
 * albarán. The order report runs with the values typed in the options.
 */
public class ManualPickupOrdersFrame extends ReportBase {

	/** General parameters of the company. */
	final Session session;
	/**
	 * The values of the typed order, in the order INF_VENALBATPRN_ORD takes them: date, agency,
	 * format and copies, then the manual fields (their presence makes the order a manual one).
	 */
	private final FieldMap documentParams = new FieldMap("FECHA", "ATRANSPORTE", "FORMATO", "NUMCOPIAS",
			"PORTES", "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA",
			"PAIS", "TELEFONO", "REFERENCIA", "BULTOS", "PESO", "VOLUMEN", "OBSERV");

	public ManualPickupOrdersFrame(AppContext context, Session session) {
		super(context, "Órdenes de recogida manuales");
		this.session = session;
		new CarrierForm(this);
	}

	FieldMap getDocumentParams() {
		return documentParams;
	}
}
