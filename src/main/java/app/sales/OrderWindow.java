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
		collectButton.addActionListener(e -> collectOrder());
		ticketButton.setEnabled(false);
		collectButton.setEnabled(false);
	}

	/**
	 * Cobrar: the tickets of the cash desk's finished orders that are not paid yet (COMANPDTPAG)
	 * are offered by table; the one chosen is collected in cash for its total (COMANDAS_COBRAR).
	 */
	void collectOrder() {
		try {
			PopupMenu menu = new PopupMenu(this, "Comandas - Cobrar");
			int count = 0;
			try (data.jdbc.ConnectionHolder conn = new data.jdbc.ConnectionHolder(getConnection());
					java.sql.PreparedStatement ps = getConnection().prepareStatement(
						"SELECT M.ZONA,M.MESA,M.TICKET,T.TOTAL FROM COMANPDTPAG M,TICKETS T WHERE M.ALMACEN=? AND M.TICKET=T.CODIGO ORDER BY M.ZONA,M.MESA")) {
				ps.setObject(1, mainPanel.warehouse.getObject());
				java.sql.ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Object[] row = { rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getBigDecimal(4) };
					menu.addItem("Mesa " + row[0] + "." + row[1] + "  ticket " + row[2] + "  "
						+ new java.text.DecimalFormat("#,##0.00").format(row[3]), row);
					count++;
				}
			}
			if (count == 0) {
				Dialogs.showMessage(this, "Comandas - Cobrar", "No hay comandas pendientes de cobro.", "Aceptar", javax.swing.JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Object[] row = (Object[]) menu.showMenu();
			if (row == null)
				return;
			// Parameter order must match the procedure: warehouse, zone, table, ticket, total,
			// delivered, card, holder, authorization.
			try (data.jdbc.Transaction t = new data.jdbc.Transaction(getConnection());
					java.sql.PreparedStatement ps = getConnection().prepareStatement("CALL COMANDAS_COBRAR (?,?,?,?,?,?,?,?,?)")) {
				Object[] args = { mainPanel.warehouse.getObject(), row[0], row[1], row[2], row[3], row[3], null, null, null };
				for (int i = 0; i < args.length; i++)
					ps.setObject(i + 1, args[i]);
				ps.executeUpdate();
				t.commit();
			}
		} catch (Exception | AssertionError e) {
			Dialogs.showError(this, e);
		}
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
