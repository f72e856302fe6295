package app.sales;

/**
 * Órdenes de recogida manuales: una orden para la agencia de transporte que no sale de un
 * albarán. The order report runs with an empty delivery note key and the values of the options.
 */
public class ManualPickupOrdersFrame extends ReportBase {

	/** General parameters of the company. */
	final Session session;
	/** The delivery note key of the order (empty: no delivery note) and the parameters added. */
	private final FieldMap documentParams = new FieldMap("ANYO", "SERIE", "NUMERO");

	public ManualPickupOrdersFrame(AppContext context, Session session) {
		super(context, "Órdenes de recogida manuales");
		this.session = session;
		new CarrierForm(this);
	}

	/** Declares a parameter that the order report takes from the options. */
	void addParameter(String name) {
		documentParams.add(name);
	}

	FieldMap getDocumentParams() {
		return documentParams;
	}
}
