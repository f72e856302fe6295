package app.sales;

/**
 * Ventana de un tipo de tercero (proveedores...): su ficha, que la subclase da, y las páginas que
 * cuelgan de ella.
 */
public class PartyForm extends BaseWindow {

	/** General parameters of the company. */
	final Session session;
	/** The party's own table. */
	final String table;
	/** The party's record form, which the pages of the window follow. */
	protected PartyEditor dataSource;

	/**
	 * @param build whether the forms are made and laid out now; a subclass that makes pages of its
	 *            own passes false and calls initComponents and initLayout itself
	 */
	public PartyForm(AppContext context, Session session, boolean build) {
		this(context, session, "PROVEEDORES", build);
	}

	protected PartyForm(AppContext context, Session session, String table, boolean build) {
		super(context);
		setResizable(true);
		this.session = session;
		this.table = table;
		if (build) {
			initComponents();
			initLayout();
		}
	}

	protected void initComponents() {
		dataSource = createEditor();
	}

	protected void initLayout() {
		dataSource.buildLayout();
	}

	protected PartyEditor createEditor() {
		return new PartyEditor(this, true);
	}
}
