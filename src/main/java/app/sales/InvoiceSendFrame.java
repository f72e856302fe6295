/*
 * Lets the user pick a series flagged for TicketBAI, list its pending invoices and send the
 * selected ones or all pending ones. The window has two modes, read from whether the series field
 * is enabled: series entry, and selection, where the grid is enabled. send, canClose and refresh
 * each branch on that mode. The grid gets its rows through InvoiceQueryGrid, which calls back into
 * loadInvoices. Sending hands the chosen keys to SendInvoicesTask, guarded by the dialog's shared
 * running flag.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;

class InvoiceSendFrame extends BaseWindow2 {

	final InvoiceSendDialog app;
	ColumnSet invoiceGrid;
	
	private TextField serieField
		= new TextField(2);
	private TextField serieNameField
		= new TextField(30);
	/**
	 * Hidden holder filled by the series lookup with the TBAI column; only the series validation
	 * reads it.
	 */
	private MutableValueHolder tbaiFlag
		= new MutableValueHolder();
	
	InvoiceSendFrame(InvoiceSendDialog app) {
		super(app);
		this.app = app;
		setResizable(true);
		setMaximizable(true);
		setupSerieCheck();
		buildGrid();
		buildLayout();
	}
	
	private void setupSerieCheck() {
		FieldMap g = new FieldMap();
		g.put("CODIGO", serieField);
		g.put("NOMBRE", serieNameField);
		g.put("TBAI", tbaiFlag);
		// Looking up IVASREP by the typed code fills the series name and the TBAI flag together.
		addLookupWithLabel("CODIGO", g,
			"IVASREP", "Serie de IVA");
		addValidation(serieField, () -> {
			Boolean tbai = (Boolean) tbaiFlag.getObject();
			// Only an explicit false rejects the series; a null flag passes.
			if (tbai != null && !tbai) {
				throw new SQLException(
					"La serie de IVA debe estar marcada para registrar las facturas en TicketBAI.");
			}
		});
	}
	
	private void buildGrid() {
		// Same column list as the ORDER BY in loadInvoices; keep the two in step.
		String sortColumns = "ENVIAR,ANYO,SERIE,NUMERO";
		ColumnSet grid = invoiceGrid = new InvoiceQueryGrid(this, 9,
			getConnection(), "VENFACTURAS", "ANYO,SERIE,NUMERO", 1, true);
		grid.addColumn("ANYO", "Año", 4, sortColumns);
		grid.addTextColumn("SERIE", "S", 2, sortColumns);
		grid.addColumn("NUMERO", "Nº", 6, sortColumns);
		grid.addTextColumn("FECHA", "Fecha");
		grid.addColumn("CLIENTE", "", app.sendData.getCodeLength());
		// Clients join on CLIENTE, then their contact record joins on the client's TIPO plus code,
		// which supplies the displayed name.
		grid.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		grid.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		grid.addDisplayColumn("X.NOMBREF", "Cliente", 30);
		// Joins the invoice's IVA record; the single-argument joins below register the amount
		// columns the total column reads.
		grid.addJoin("ANYO,SERIE,NUMERO", "ANYO,SERIE,NUMERO", "IVAREP I");
		grid.addJoin("I.BASEEX");
		grid.addJoin("I.GASTOSF");
		for (int i = 1; i <= 4; i++) {
			grid.addJoin("I.IVABIM" + i);
			grid.addJoin("I.IVAIMP" + i);
			grid.addJoin("I.RECIMP" + i);
		}
		// Adds BASEEX, GASTOSF and, for each of the four rate slots, IVABIM, IVAIMP and RECIMP;
		// e.g. GASTOSF 5, IVABIM1 100, IVAIMP1 21 and all else zero gives 126.
		grid.addColumn("Total factura", 9, 2, g -> {
			BigDecimal total = g.getDecimal("I.BASEEX")
				.add(g.getDecimal("I.GASTOSF"));
			for (int i = 1; i <= 4; i++) {
				total = total
					.add(g.getDecimal("I.IVABIM" + i))
					.add(g.getDecimal("I.IVAIMP" + i))
					.add(g.getDecimal("I.RECIMP" + i));
			}
			return total;
		});
		// Currency is taken from the client's MONEDA, so the symbol shown is the client's
		// currency.
		grid.addJoin("C.MONEDA", "CODIGO", "MONEDAS M");
		grid.addTextColumn("M.SIMBOLO", "", 3);
		grid.build();
		// Stays disabled until showSelectionTitle enables it for selection mode.
		grid.setEnabled(false);
	}
	
	/**
	 * Reads invoice keys after the key in g when asc is true, before it otherwise, and appends
	 * each one as a new grid row with the same direction flag.
	 */
	void loadInvoices(FieldMap g, boolean asc) throws SQLException {
		StringBuilder b = new StringBuilder();
		b.append("SELECT ANYO,SERIE,NUMERO FROM VENFACTURAS");
		String filter = invoiceGrid.getFilter();
		// The filter set by send holds the chosen series; when it is null the query is not
		// restricted.
		if (filter != null) {
			b.append(" WHERE ").append(filter);
		}
		b.append(" ORDER BY ENVIAR,ANYO,SERIE,NUMERO");
		b.append(" INDEX ENVIAR=TRUE,");
		// The three placeholders are bound from g's ANYO, SERIE and NUMERO in that order, so both
		// comparison lists must keep those columns in that order.
		if (asc) {
			b.append("ANYO>?,SERIE>?,NUMERO>?");
		} else {
			b.append("ANYO<?,SERIE<?,NUMERO<?");
		}
		String sql = b.toString();
		try (PreparedStatement stm = getConnection().prepareStatement(sql)) {
			int col = 1;
			stm.setObject(col++, g.get("ANYO"));
			stm.setObject(col++, g.get("SERIE"));
			stm.setObject(col++, g.get("NUMERO"));
			ResultSet rs = stm.executeQuery();
			while (rs.next()) {
				FieldMap rg = invoiceGrid.newRow();
				rg.loadRow(rs);
				invoiceGrid.addRow(rg, asc);
			}
		}
	}
	
	private void buildLayout() {
		FormPanel2 topPanel = new FormPanel2();
		topPanel.setBorder(new FormBorder());
		topPanel.addRow("Serie de IVA:",
			serieField, serieNameField);
		topPanel.addComponent(new JLabel(AppIcons.HEADER));
		setFocusOrder(new JComponent[] { serieField });
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(invoiceGrid, BorderLayout.CENTER);
		getContentPane().add(panel);
	}
	
	private void showNoPendingMessage() {
		Dialogs.showMessage(getMainWindow(),
			"TicketBAI - Envío de facturas",
			"No hay facturas pendientes de enviar.",
			"Aceptar", Dialogs.INFORMATION);
	}
	
	/**
	 * While the series is asked for (its field enabled) this loads the pending list; otherwise it
	 * asks for confirmation and sends either the selected rows or, when none are selected, every
	 * pending invoice.
	 */
	@Override
	public void send() {
		String serie = serieField.getText();
		if (isSerieEntry()) {
			// Only ENVIAR is set in the search key; the invoice key columns are left unset.
			FieldMap g = new FieldMap(
				"ENVIAR", "ANYO", "SERIE", "NUMERO");
			g.put("ENVIAR", true);
			// Quotes in the series are doubled so the filter stays one SQL literal: O'B becomes
			// SERIE='O''B'.
			String filter = (serie == null) ? null
				: "SERIE='" + serie.replace("'", "''") + "'";
			invoiceGrid.setFilter(filter);
			invoiceGrid.setSearchKey("ANYO", g);
			// Switches to selection mode only when rows exist; otherwise the user stays at the
			// series field.
			if (invoiceGrid.hasRows()) {
				showSelectionTitle();
			} else {
				showNoPendingMessage();
			}
		} else {
			if (!invoiceGrid.hasRows()) {
				showNoPendingMessage();
				return;
			}
			// An empty selection gives the "pendientes" prompt and is passed on as is;
			// SendInvoicesTask then sends a null key list.
			ArrayList rows = invoiceGrid.getSelectedRows();
			String message = rows.isEmpty() ?
				"pendientes" : "seleccionadas";
			message = "¿Desea enviar las facturas "
				+ message + "?";
			if (Dialogs.confirm(getMainWindow(),
				"TicketBAI - Envío de facturas",
				message, "Sí", "No", Dialogs.QUESTION)) {
				sendInvoices(serie, rows);
			}
		}
	}
	
	private void sendInvoices(
		String serie, ArrayList rows) {
		// compareAndSet on the dialog's shared flag lets only one send start; a request made while
		// one runs is dropped with no message, and the task clears the flag when it ends.
		if (app.running.compareAndSet(false, true)) {
			new SendInvoicesTask(app, serie, rows);
		}
	}
	
	/** Whether the series is asked for; the field is disabled while the pending list is shown. */
	private boolean isSerieEntry() {
		return serieField.isEnabled();
	}
	
	/**
	 * Returns to series entry: re-enables and focuses the series field, then empties and disables
	 * the grid.
	 */
	private void resetState() {
		setTitle("TicketBAI - Envío de facturas");
		serieField.setEnabled(true);
		FormUtils.requestFocus(serieField);
		invoiceGrid.clearRows();
		invoiceGrid.setEnabled(false);
	}
	
	/**
	 * Disabling the series field last is what isSerieEntry reads as the switch to selection mode.
	 */
	private void showSelectionTitle() {
		setTitle("TicketBAI - Envío de facturas - Selección");
		invoiceGrid.setEnabled(true);
		invoiceGrid.reloadSelection();
		serieField.setEnabled(false);
	}
	
	/**
	 * The first close request from the grid returns to the series field; closing is allowed only
	 * once the series is asked for again.
	 */
	@Override
	public boolean canClose() {
		if (isSerieEntry()) {
			return true;
		}
		resetState();
		return false;
	}
	
	/**
	 * In selection mode, opens the invoice query on the keys selected in the grid; in entry mode
	 * it does nothing.
	 */
	@Override
	public void refresh() {
		if (!isSerieEntry()) {
			getMainWindow().openQuery("VENFACTURAS",
				invoiceGrid.getSelectedKeys());
		}
	}
	
}
