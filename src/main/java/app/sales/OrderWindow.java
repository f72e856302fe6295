package app.sales;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Ventana de comandas: la cabecera de la comanda (caja, zona, mesa y camarero), sus líneas y, si
 * la caja los tiene, los botones de artículos por familia.
 */
public class OrderWindow extends BaseWindow {

	/** Data module of the company: the lengths of the codes and the VAT rates. */
	final ManagementParams cashDesk;
	/** Warehouse and cash desk that the window is fixed to, or null. */
	final Integer sessionId;
	final Integer terminalId;

	OrderPanel mainPanel;
	OrderLinesPanel sidePanel;

	JButton ticketButton;
	JButton collectButton;

	// Layout that the header panel builds when the cash desk has article families.
	JPanel activePanel;
	JPanel listPanel;
	JPanel buttonPanel;
	SmoothScrollPane collectScroll;
	SmoothScrollPane ticketScroll;
	SplitPane printTarget;
	NumericKeypad zoneSelector;
	List<FamilyPanel> items;
	/** Size of each article button. */
	Dimension preferredSize = new Dimension(80, 60);

	private final List<JComponent> lastFields = new ArrayList<>();

	public OrderWindow(AppContext context, ManagementParams params) {
		this(context, params, null, null);
	}

	public OrderWindow(AppContext context, ManagementParams params, Integer warehouse, Integer cashDesk) {
		super(context);
		setResizable(true);
		this.cashDesk = params;
		this.sessionId = warehouse;
		this.terminalId = cashDesk;
		mainPanel = new OrderPanel(this);
		sidePanel = new OrderLinesPanel(this);
		mainPanel.attachToFrame();
	}

	/** Builds the buttons of the header: the ticket of the order and its collection. */
	void initButtons() {
		ticketButton = new JButton("Ticket");
		ticketButton.addActionListener(e -> new OrderFinishDialog(this, getSession()).showDialog());
		collectButton = new JButton("Cobrar");
		collectButton.addActionListener(e -> getSession().openProcess("NotasCobrar"));
		ticketButton.setEnabled(false);
		collectButton.setEnabled(false);
	}

	/** The ticket can be made once the order has lines. */
	void setButtonsEnabled(boolean enabled) {
		ticketButton.setEnabled(enabled);
	}

	/** Whether the header is shown beside the article buttons of the families. */
	boolean isCashOpen() {
		return printTarget != null && printTarget.getParent() != null;
	}

	/** Moves the input to a panel of the window. */
	void showPanel(BaseForm panel) {
		panel.requestFocusInWindow();
		if (panel.getFocusTraversalPolicy() != null && panel.getFocusTraversalPolicy().getFirstComponent(panel) != null)
			panel.getFocusTraversalPolicy().getFirstComponent(panel).requestFocusInWindow();
	}

	/** Adds a field after which the input goes back to the first field of its panel. */
	void setTabOrder(JComponent field) {
		lastFields.add(field);
		setLastFields(lastFields.toArray(new JComponent[0]));
	}

	OrderPanel getOrderPanel() {
		return mainPanel;
	}

	AppContext getContext() {
		return getSession();
	}

	/** Prints the ticket that closing an order made, with the ticket format of its cash desk. */
	static void printOrderTicket(AppContext context, Integer ticket) {
		context.execute(() -> {
			FieldMap args = new FieldMap("CODIGO", "FORMATO", "VALORAR");
			args.setValue("CODIGO", ticket);
			args.setValue("VALORAR", Boolean.TRUE);
			// The ticket format of the cash desk that made the ticket.
			try (java.sql.PreparedStatement ps = context.getConnection().prepareStatement(
				"SELECT C.FORTICKET FROM TICKETS T,CAJASPV C WHERE T.CODIGO=? AND T.ALMACEN=C.ALMACEN AND T.CAJA=C.NUMERO")) {
				ps.setObject(1, ticket);
				java.sql.ResultSet rs = ps.executeQuery();
				if (rs.next())
					args.setValue("FORMATO", rs.getObject(1));
			}
			ReportBase report = context.newReport("TpvTickets");
			report.setShowPreview(false);
			report.setShowDialog(false);
			report.print(args);
		});
	}

	/** Formulario 'Comandas'. */
	public static FormDescriptor listing(AppContext context) {
		String key = "ALMACEN,ZONA,MESA";
		FormDescriptor d = new FormDescriptor(context, "Comandas", "COMANDAS", key);
		d.addNumberColumn("ALMACEN", "Caja", 3, key);
		d.addNumberColumn("ZONA", "Zona", 2, key);
		d.addNumberColumn("MESA", "Mesa", 4, key);
		d.addNumberColumn("CAMARERO", "Camarero", 4);
		d.addDecimalColumn("TOTAL", "Total", 9, 2);
		return d;
	}

	/** Formulario 'Comandas pendientes de pago': the tickets of closed orders that are not collected. */
	public static FormDescriptor unpaidListing(AppContext context) {
		String key = "ALMACEN,ZONA,MESA";
		FormDescriptor d = new FormDescriptor(context, "Comandas pendientes de pago", "COMANPDTPAG", key);
		d.addNumberColumn("ALMACEN", "Caja", 3, key);
		d.addNumberColumn("ZONA", "Zona", 2, key);
		d.addNumberColumn("MESA", "Mesa", 4, key);
		d.addNumberColumn("TICKET", "Ticket", 8);
		return d;
	}
}
