/*
 * Header form for an order in COMANDAS, keyed by cash desk (ALMACEN), zone and table, with a
 * waiter and a read-only total. Entering the desk and its number runs loadCashState. That method
 * calls TPV_CAJA for the desk's date and settings and, when the desk is not open, opens it through
 * TPV_CAJASPVH with a computed date. The settings give the article button size and a list of
 * families. showFamilies then lays the window out either as a split of the order and lines panel
 * with family tabs, FamilyPanel buttons and a keypad, or as the order and lines panel alone.
 * clientId, vatFixed and tariffByClient, set here, drive article pricing in OrderLinesPanel.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import data.jdbc.ConnectionHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Datos de la comanda.
 */
class OrderPanel extends BaseForm {

	NumberField warehouse = new NumberField(3);
	NumberField orderNumber = new NumberField(2);
	DateField date = new DateField();
	NumberField zone = new NumberField(2);
	/**
	 * Not shown on the form. It is filled from the zone record's CLIENTE by the zone search and
	 * used in finalization and pricing.
	 */
	ObjectHolder client = new MutableValueHolder();
	TextField table = new NumberField(4);
	TextField waiter;
	private TextField representatives;
	DecimalField total;

	/**
	 * The desk and number last handled by loadCashState, so an unchanged pair is not queried
	 * again.
	 */
	Integer lastWarehouse;
	Integer lastOrder;
	/**
	 * These settings are refreshed from TPV_CAJA on every load of the desk data.
	 */
	Integer ticketForm;
	Integer clientId;
	Integer vatFixed;
	String ticketPrinter;
	String drawerPrinter;
	boolean tariffByClient;

	final OrderWindow frame;

	OrderPanel(OrderWindow frame) {
		super(frame, "COMANDAS", "Comandas");
		this.frame = frame;
		waiter = new NumberField(frame.cashDesk.getCodeLength());
		representatives = new TextField(28);
		total = new DecimalField(6, 2);
		buildFields();
		frame.initButtons();
	}

	private void buildFields() {
		FieldMap fields = getFieldMap();
		fields.add("ALMACEN", warehouse);
		fields.add("ZONA", zone);
		fields.add("MESA", table);
		fields.add("CAMARERO", waiter);
		fields.add("TOTAL", total);
		setKeyFields("ALMACEN,ZONA,MESA");

		FieldMap fields2 = new FieldMap();
		fields2.add("ALMACEN", warehouse);
		fields2.add("NUMERO", orderNumber);
		// Looks up the desk and number pair in CAJASPV.
		addLookup("ALMACEN,NUMERO", fields2, "CAJASPV");

		FieldMap fields3 = new FieldMap();
		fields3.add("ALMACEN", warehouse);
		fields3.add("NUMERO", zone);
		fields3.add("CLIENTE", client);
		addSearch("ALMACEN,NUMERO", fields3, "COMANZONAS", "Zona");
		addDetailLookup("NUMERO", fields3, "COMANZONAS", "ZONA");
		addHidden("MESA");
		LookupBinder.bindLookup(this, waiter, representatives, "REPRESENTANTES", "Camarero");

		setLabel(warehouse, "Caja");
		setLabel(orderNumber, "Caja");
		setLabel(waiter, "Camarero");
		addSource(waiter);
		// Leaving the number field always forces a reload, while a change of value reloads only
		// when the pair or date calls for it.
		orderNumber.setValidator(focusLost -> !focusLost || refreshSafely());
		onChange(orderNumber, () -> loadCashState(false));
		setEditable(date, false);
		setEditable(total, false);
		// A new order starts with no lines: its total is zero, as the order that the window opens
		// with.
		setDefaultValue(total, Numbers.ZERO);
		total.setValue((Object) Numbers.ZERO);
		// setFormat(total, Numbers.DEFAULT_FORMAT): the DecimalField(6, 2) shows the total in that format itself.
		if (frame.sessionId == null) {
			setEditable(orderNumber, true);
		} else {
			setEditable(warehouse, false);
			setEditable(orderNumber, false);
			warehouse.setValue((Object) frame.sessionId);
			orderNumber.setValue((Object) frame.terminalId);
			// A new order keeps the fixed cash desk.
			setFixedColumn("ALMACEN");
		}
		table.setValidator(this::onTableChanged);
	}

	private boolean onTableChanged(boolean focusLost) {
		// Leaving the table field on an order that is loaded and unchanged moves on to the lines
		// panel, deferred through FormUtils.runLater.
		if (focusLost && !isDirty() && !isBlank())
			FormUtils.runLater(2, () -> frame.showPanel(frame.sidePanel));
		return true;
	}

	@Override
	public JComponent defaultFocus() {
		// Focus goes to the desk until both desk fields are set, then to the zone if it is empty,
		// otherwise to the table.
		if (warehouse.getObject() == null || orderNumber.getObject() == null) {
			return warehouse;
		} else {
			if (zone.getObject() == null)
				return zone;
			else
				return table;
		}
	}

	private JComponent buildForm() {
		FormPanel2 fields = new FormPanel2();
		fields.addLabeled("Caja:", warehouse);
		fields.add(orderNumber);
		fields.add(date);
		fields.addComponent(AppIcons.cashIcon);
		fields.addInline("  Zona:", zone);
		fields.addInline("  Mesa:", table);
		fields.addText(" ");
		JLabel totalLabel = new JLabel("Total:");
		totalLabel.setFont(FormUtils.labelFont);
		fields.addRow(totalLabel);
		fields.addLabeled("Camarero:", waiter);
		fields.add(representatives);
		fields.addComponent(AppIcons.ticketIcon);
		fields.addText(" ");
		fields.addRow(total);
		fields.addText(" ");
		frame.setTabOrder(waiter);
		// A one-row grid with a 4-pixel gap puts the ticket and collect buttons side by side on
		// the right.
		JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 0));
		buttons.add(frame.ticketButton);
		buttons.add(frame.collectButton);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new FormBorder());
		panel.add(fields, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.EAST);
		return panel;
	}

	final void attachToFrame() {
		JComponent fields = buildForm();
		JComponent sidePanel = frame.sidePanel.buildPanel();
		// activePanel holds the form above the lines. showFamilies later moves it into listPanel
		// or back into this panel's own panel.
		frame.activePanel = new JPanel(new BorderLayout());
		frame.activePanel.add(fields, BorderLayout.NORTH);
		frame.activePanel.add(sidePanel, BorderLayout.CENTER);
		getPanel().add(frame.activePanel);
	}

	final boolean refreshSafely() {
		try {
			// Returning true lets focus leave the number field; after an error is shown, false
			// keeps it there.
			runSafely(() -> {
				loadCashState(true);
			});
			return true;
		} catch (Exception | AssertionError e) {
			showError(e);
			return false;
		}
	}

	private void loadCashState(boolean force) {
		try {
			Integer warehouse_ = warehouse.getValue();
			Integer order = orderNumber.getValue();
			// Loads when forced, when no date is loaded yet, or when the desk or number changed.
			// Entering desk 1, number 2 again with a date shown and no force skips the query.
			if (warehouse_ != null && order != null &&
					(force || date.getObject() == null || !warehouse_.equals(lastWarehouse) || !order.equals(lastOrder))) {
				loadCashData(warehouse_, order);
			}
			// Remembered even when null, so clearing a field and typing the same value again
			// counts as a change.
			lastWarehouse = warehouse_;
			lastOrder = order;
			// Collect is enabled only when both the desk and its number are present.
			frame.collectButton.setEnabled(warehouse_ != null && order != null);
		} catch (Exception e) {
			// Clearing the date on failure makes the next call with the same pair query again,
			// because an empty date forces a load.
			date.setValue((Object) null);
			throw e;
		}
	}

	@SneakyThrows
	private void loadCashData(Integer warehouse, Integer order) {
		Connection conn = getConnection();
		try (ConnectionHolder cn = new ConnectionHolder(conn)) {
			try (PreparedStatement queryStmt = conn.prepareStatement("CALL TPV_CAJA (?,?,TRUE)");
					PreparedStatement orderStmt = conn.prepareStatement("CALL TPV_CAJASPVH (?,?,?)")) {
				queryStmt.setObject(1, warehouse);
				queryStmt.setObject(2, order);
				ResultSet rs = queryStmt.executeQuery();
				rs.next();
				XDate date = (XDate) rs.getObject("FECHA");
				boolean exists = rs.getBoolean("EXISTE");
				ticketForm = (Integer) rs.getObject("FORTICKET");
				ticketPrinter = rs.getString("FT.IMPRESORA");
				drawerPrinter = rs.getString("FT.IMPRECAJON");
				clientId = (Integer) rs.getObject("CLIENTE");
				vatFixed = (Integer) rs.getObject("IVAFIJO");
				tariffByClient = rs.getBoolean("TARIFACLI");
				// Opening date, where "next" means the day after the last date: a last date a week
				// ago opens today, while a last date of today opens tomorrow. With no last date at
				// all, it opens today.
				if (!exists) {
					// Caja no abierta: se abre con la mayor fecha entre hoy y el día siguiente a la última
					if (date == null) {
						date = new XDate();
					} else {
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime(date);
						calendar.add(GregorianCalendar.DATE, 1);
						XDate tomorrow = new XDate(calendar.getTime());
						date = new XDate();
						if (date.compareTo(tomorrow) < 0)
							date = tomorrow;
					}
					int p = 1;
					orderStmt.setObject(p++, warehouse);
					orderStmt.setObject(p++, order);
					orderStmt.setObject(p++, date);
					// Records the opening of the desk with the computed date before it is shown.
					orderStmt.executeUpdate();
				}
				// The field receives the stored date, or the opening date just computed.
				this.date.setValue((Object) date);
				loadSettings(rs);
			}
		}
	}

	private void loadSettings(ResultSet rs) throws SQLException {
		// This size is read by FamilyPanel for button size and rows, and by adjustSize to decide
		// where the divider goes.
		frame.preferredSize = new Dimension(rs.getInt("ARTANCHURA"), rs.getInt("ARTALTURA"));
		XArray families = (XArray) rs.getObject("FAMILIAS");
		// Queued on the event thread, so the layout is rebuilt after the current load and
		// validation have returned.
		EventQueue.invokeLater(() -> {
			showFamilies(families);
			updateDateColor();
		});
	}

	private void updateDateColor() {
		// The date is shown in the inactive colour when it differs from today, for example for a
		// desk opened for the next day.
		boolean differentDate = !new XDate().equals(date.getValue());
		date.setDisabledTextColor(differentDate ? FormUtils.inactiveColor : (Color) UIManager.get("TextField.inactiveForeground"));
		date.repaint();
	}

	private void showFamilies(XArray families) {
		// Without families, the split is removed when the cash desk is open and activePanel goes
		// straight back into this panel.
		if (families == null) {
			if (frame.isCashOpen()) {
				getPanel().removeAll();
				frame.listPanel.removeAll();
			}
			getPanel().add(frame.activePanel);
			adjustSize();
			return;
		}
		// The list panel, button panel, article scroll pane and split are created once and reused
		// on later loads.
		if (frame.listPanel == null) {
			frame.listPanel = new JPanel(new BorderLayout());
			frame.buttonPanel = new JPanel(new BorderLayout());
			frame.collectScroll = new SmoothScrollPane(null);
			frame.collectScroll.setBorder(new FormBorder());
			frame.collectScroll.setPreferredSize(new Dimension(50, 50));
			frame.collectScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			// The split has the order and lines panel on one side and the scroll pane that shows
			// the current FamilyPanel on the other.
			frame.printTarget = new SplitPane(true, frame.listPanel, frame.collectScroll);
		}
		getPanel().removeAll();
		frame.listPanel.removeAll();
		frame.listPanel.add(frame.activePanel);
		frame.listPanel.add(frame.buttonPanel, BorderLayout.EAST);
		getPanel().add(frame.printTarget);
		showSubfamilies(families);
	}

	private void showSubfamilies(XArray families) {
		if (frame.zoneSelector == null) {
			frame.zoneSelector = new NumericKeypad();
			frame.zoneSelector.setBorder(new FormBorder());
		}
		ChoiceField tabbedFamilies = buildFamilyTabs(families);
		// A new scroll pane and tab set are built on each load, so families from an earlier desk
		// do not remain.
		frame.ticketScroll = new SmoothScrollPane(tabbedFamilies);
		frame.ticketScroll.setBorder(new FormBorder());
		frame.ticketScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		frame.buttonPanel.removeAll();
		frame.buttonPanel.add(frame.ticketScroll);
		frame.buttonPanel.add(frame.zoneSelector, BorderLayout.SOUTH);
		// Selects the first family tab.
		tabbedFamilies.setSelectedIndex(0);
		// Buttons start disabled here, and reloading the lines enables them.
		frame.setButtonsEnabled(false);
	}

	/** Crea una opción por familia, con su panel de botones de artículos. */
	private ChoiceField buildFamilyTabs(XArray families) {
		ChoiceField tabbedFamilies = new ChoiceField(true);
		tabbedFamilies.clear();
		tabbedFamilies.setBorder(new EmptyBorder(5, 5, 5, 5));
		tabbedFamilies.setMultiline(true);
		// The list is rebuilt in tab order, so the listener can use the selected tab index to find
		// that family's panel.
		frame.items = new ArrayList<>();
		for (int n = 0; n < families.size(); n++) {
			XArray family = (XArray) families.get(n);
			tabbedFamilies.addItem((String) family.get(0));
			frame.items.add(new FamilyPanel(frame, family));
		}
		tabbedFamilies.addChangeListener(e -> {
			JPanel itemPanel = frame.items.get(tabbedFamilies.getSelectedIndex());
			frame.collectScroll.setViewportView(itemPanel);
			adjustSize();
		});
		return tabbedFamilies;
	}

	/** Redimensiona la ventana y posiciona el divisor. */
	private void adjustSize() {
		// The divider position is read before pack, which may move it.
		int position = frame.printTarget == null ? 0 : frame.printTarget.getDividerLocation();
		// A maximised window is not resized. Otherwise the packed size becomes the minimum, capped
		// to the parent's room from the frame's position. With a parent 1000 wide, x at 200 and a
		// packed width of 900, the minimum width is 800, and the frame never shrinks below its
		// former size.
		if (!frame.isMaximum()) {
			Dimension size = frame.getSize();
			frame.pack();

			// Ajustar el tamaño mínimo de la ventana
			Dimension min = frame.getSize();
			// No larger than the desktop that holds the frame, so none of it lies past the main window's edge.
			if (frame.getParent() != null && frame.getParent().getWidth() > 0) {
				min.width = Math.min(min.width, frame.getParent().getWidth() - Math.max(0, frame.getX()));
				min.height = Math.min(min.height, frame.getParent().getHeight() - Math.max(0, frame.getY()));
			}
			frame.setMinimumSize(min);
			frame.setSize(Math.max(size.width, min.width), Math.max(size.height, min.height));
		}

		if (frame.printTarget != null) {
			FormUtils.runLater(2, () -> {
				// A position under one article button's height, such as 0 on the first layout,
				// resets the divider to 70%; otherwise the previous position is restored.
				if (position < frame.preferredSize.height)
					frame.printTarget.setDividerLocation(.7);
				else
					frame.printTarget.setDividerLocation(position);
			});
		}
	}

	/** Establece el estado de los botones. */
	@Override
	public void reload() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.reload();
		// Buttons are disabled for the reloaded header, and OrderLinesPanel.reload enables them
		// again.
		frame.setButtonsEnabled(false);
	}

	/** Las líneas de la comanda leída se cargan de nuevo. */
	@Override
	public void onLoad() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Reloads the lines so they belong to the order just loaded.
		frame.sidePanel.reload();
	}
}
