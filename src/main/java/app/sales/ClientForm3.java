package app.sales;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Ventana de clientes: la ficha del cliente con sus bancos, sus centros administrativos de
 * Facturae y su clasificación.
 */
public abstract class ClientForm3 extends BaseWindow {

	/** General parameters of the company: code lengths and accounts. */
	final Session session;
	final Session settings;
	final Session context;

	ClientPanel clientPanel;
	ClientAdminCentersPanel adminCentersPanel;
	ClientBankPanel bankPanel;

	private final List<JComponent> lastFields = new ArrayList<>();

	/**
	 * @param build whether the forms are made and laid out now; a subclass that needs its own
	 *            fields first passes false and calls createForms and layoutForms itself
	 */
	protected ClientForm3(AppContext appContext, String title, boolean build) {
		super(appContext);
		setTitle(title);
		setResizable(true);
		session = appContext.getEnvironment();
		settings = session;
		context = session;
		if (build) {
			createForms();
			layoutForms();
		}
	}

	/** The client's own form, the main one of the window. */
	protected abstract ClientPanel createMainPanel();

	protected void createForms() {
		clientPanel = createMainPanel();
		adminCentersPanel = new ClientAdminCentersPanel(this);
		bankPanel = new ClientBankPanel(this);
	}

	protected void layoutForms() {
		clientPanel.buildTabs();
	}

	/** Adds fields after which the input goes back to the first field of their panel. */
	void markLastFields(JComponent... fields) {
		for (JComponent f : fields)
			lastFields.add(f);
		setLastFields(lastFields.toArray(new JComponent[0]));
	}

	void registerFields(JComponent... fields) {
		markLastFields(fields);
	}

	/** Moves the input to a form of the window. */
	void showPanel(BaseForm panel) {
		if (panel.getFocusTraversalPolicy() != null && panel.getFocusTraversalPolicy().getFirstComponent(panel) != null)
			panel.getFocusTraversalPolicy().getFirstComponent(panel).requestFocusInWindow();
		else
			panel.requestFocusInWindow();
	}

	/** The form of the window that holds the input, or null. */
	BaseForm getActivePanel() {
		Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		for (BaseForm f : getForms())
			if (focus != null && SwingUtilities.isDescendingFrom(focus, f))
				return f;
		return null;
	}

	/** The classification of the client: one row for each type (TIPOSCLI) it belongs to. */
	JComponent buildClassificationPanel() {
		TextField type = new TextField(10);
		TextField typeName = new TextField(39);
		BaseAccessPanel list = new BaseAccessPanel(this, "CLITIPOS", "Clasificación");
		FieldMap rec = list.getRecord();
		rec.addColumn("CLIENTE");
		rec.bind("TIPO", type);
		list.setKeyFields("CLIENTE,TIPO");
		list.setMaster(clientPanel, "CODIGO");
		list.linkTitledLookup(type, typeName, "TIPOSCLI", "Tipos");
		ColumnSet cols = list.getTable();
		cols.addColumnWithOrder("TIPO", "Tipo", 10, "CLIENTE,TIPO");
		cols.addTextColumn(list.getLookupColumn(typeName), "Nombre", 40);
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Tipo:", type, typeName);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(list.getTable(), BorderLayout.CENTER);
		panel.add(form, BorderLayout.SOUTH);
		return panel;
	}
}
