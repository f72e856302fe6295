package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Pagos pendientes (PAGOS en situación '0') de todos los contactos, que se pueden filtrar por
 * tipo y código de contacto. A subclass adds its conditions to {@link #buildQuery()} and decides
 * in {@link #loadData()} what the selected payments are for; its menu offers the actions.
 */
abstract class PendingPaymentsPanel extends BaseAccessPanel {

	final Session company;
	/** The pending payments. */
	protected final ColumnSet grid;
	/** Total of the payments worked on. */
	protected final DecimalField totalField = new DecimalField(10, 2);
	protected final TextField contactTypeFilter = new TextField(1, true);
	protected final TextField contactCodeFilter;
	private PopupMenu menu;

	PendingPaymentsPanel(Object owner, Session company, AppContext context) {
		super(owner, "PAGOS", "Pagos pendientes");
		this.company = company;
		contactCodeFilter = new NumberField(company.getCodeLength());
		setFieldEnabled(totalField, false);
		grid = getTable();
		// Each row keeps its payment's code, which the selected payments are passed by.
		grid.setPrimaryKey("CODIGO");
		grid.addColumn("CONTIP", "T", 1);
		grid.addColumn("CONCOD", "Contacto", company.getCodeLength());
		grid.addDateColumn("FECHAVEN", "Vencimiento");
		grid.addColumn("DOCUMENTO", "Documento", 20);
		grid.addDecimalColumn("IMPORTE", "Importe", 9, 2);
		// The supplier (P) or creditor (A) of each payment, for the conditions of the subclasses.
		grid.joins.add(" LEFT JOIN PROVEEDORES P ON P.CODIGO=PAGOS.CONCOD AND PAGOS.CONTIP='P'");
		grid.joins.add(" LEFT JOIN ACREEDORES A ON A.CODIGO=PAGOS.CONCOD AND PAGOS.CONTIP='A'");
		FormPanel2 filters = new FormPanel2();
		filters.setBorder(new FormBorder());
		filters.addRow("Tipo de contacto:", contactTypeFilter);
		filters.addRow("Código:", contactCodeFilter);
		filters.addRow("Total:", totalField);
		getContentPanel().add(filters, java.awt.BorderLayout.NORTH);
		getContentPanel().add(grid, java.awt.BorderLayout.CENTER);
		onChange(contactTypeFilter);
		onChange(contactCodeFilter);
		reloadPayments();
	}

	private void onChange(TextField filter) {
		addChangeListener(filter, this::reloadPayments);
	}

	/** Reads the pending payments again with the query and the contact filters. */
	private void reloadPayments() {
		FieldMap filter = new FieldMap();
		if (contactTypeFilter.getObject() != null)
			filter.put("CONTIP", contactTypeFilter.getObject());
		if (contactCodeFilter.getObject() != null)
			filter.put("CONCOD", contactCodeFilter.getObject());
		grid.clearRows();
		grid.setWhere(buildQuery());
		grid.setFilter(filter);
		grid.reload();
	}

	/** The condition of the payments listed; a subclass may add to it with AND. */
	protected String buildQuery() {
		return "SITUACION='0'";
	}

	/** Works on the selected payments. */
	protected abstract void loadData();

	protected void addActions(PopupMenu menu) {
		menu.addItem("Emitir una orden para los pagos seleccionados");
	}

	protected void handleAction(String action, FieldMap rv)
			throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		if ("Emitir una orden para los pagos seleccionados".equals(action))
			loadData();
	}

	@Override
	public void openMenu() throws EOFException, FileNotFoundException, InterruptedIOException,
			SQLException, SocketException, UnsupportedEncodingException {
		if (menu == null) {
			menu = new PopupMenu(this, "Pagos pendientes - Menú");
			addActions(menu);
		}
		Object action = menu.select();
		if (action == null)
			return;
		try {
			handleAction(action.toString(), (FieldMap) grid.getSelectedRow());
		} catch (ValidationException ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}
}
