/*
 * Point-of-sale window that owns a PosPanel and gives the finishing dialogs and the cash-session
 * code one place to reach the panel's state. The CashSession methods read the warehouse, register
 * and date from the panel's fields, and load fills the panel with a stored sale before resetView
 * redraws the ticket. prepareFinalStatement builds the TPV_FINALIZAR call from panel values plus
 * the caller's array and leaves closing it to the caller. setupPayment installs the payment rules
 * on a dialog, and the print methods defer reports to the event thread.
 */
package app.sales;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;

public class PosWindow extends BaseDialog3 implements CashSession {
	Session context;
	ManagementParams sale;
	/**
	 * Fixed at construction and returned unchanged by getSessionId; it is null when the
	 * two-argument constructor is used.
	 */
	final Integer clientId;
	final Integer seriesId;
	PosPanel panel;
	CustomerDisplay viewer;

	public PosWindow(AppContext window, ManagementParams sale) {
		this(window, sale, null, null);
	}

	public PosWindow(AppContext window, ManagementParams sale, Integer clientId, Integer seriesId) {
		super(window, "Punto de venta");

		context = sale.getGeneralParams();
		this.sale = sale;

		this.clientId = clientId;
		this.seriesId = seriesId;
		// Created after the fields above are assigned, since the panel is given this window.
		panel = new PosPanel(this);
	}

	public boolean isTicketActive() {
		return panel.ticketPanel.hasLines();
	}

	public boolean isLineMode() {
		return panel.modo == RowKind.LINEAS;
	}

	@Override
	public Integer getWarehouseId() {
		return (Integer) panel.cajaCombo.getObject();
	}

	@Override
	public Integer getCashRegisterId() {
		return (Integer) panel.numeroCombo.getObject();
	}

	@Override
	public XDate getDate() {
		return panel.fechaField.getDate();
	}

	@Override
	public void setDate(XDate date) {
		panel.fechaField.setObject((Object) date);
	}

	@Override
	public boolean isCashOpen() {
		// The cash counts as open whenever the panel's first content component is anything other
		// than mainPanel.
		return panel.getContentPane().getComponent(0) != panel.mainPanel;
	}

	@Override
	public void saveSession() {
		panel.cargarModoCaja();
	}

	@Override
	public Integer getSessionId() {
		return clientId;
	}

	@Override
	public void resetSession() {
		// The register is read again, so the panel knows it closed and proposes the date of the
		// next session, before it waits for a seller.
		panel.setModoPuntoVenta(false);
		panel.modoVendedor();
	}

	public Integer getPayment() {
		return (Integer) panel.vendedorField.getObject();
	}

	public String getClientName() {
		return panel.vendedorCodigoField.getString();
	}

	final Integer getTicketSeries() {
		return panel.ticketLineas.getInteger("TICKET");
	}

	boolean canProceed(boolean reserved) {
		// A reserved operation passes only when the panel allows reservations; a non-reserved one
		// always passes.
		return !reserved || panel.reservasPermitidas;
	}

	public Integer getLocation() {
		return panel.tipoIvaTicket;
	}

	public void load(Integer id, Integer vendedorCodigo, String vendedorNombre, Integer clienteCodigo, String clienteNombre, Boolean bloqueado, Boolean valorado, Integer numeroCopiasDel, Integer numeroCopiasAl, String claveTarjeta, BigDecimal total, String serieCodigo) {
		// The panel switches to line mode first, then each field below is overwritten, so none of
		// them keeps a value from the previous sale.
		panel.maximizar();
		panel.modoLineasInicio();

		panel.vendedorField.setObject(vendedorCodigo);
		panel.vendedorCodigoField.setObject(vendedorNombre);
		panel.clienteField.setObject(clienteCodigo);
		panel.clienteNombreField.setObject(clienteNombre);
		panel.bloqueadoField.setObject(bloqueado);
		panel.albaranValoradoField.setObject(valorado);
		panel.copiasAlbaranField.setObject(numeroCopiasDel);
		panel.copiasFacturaField.setObject(numeroCopiasAl);
		panel.observacionesField.setObject(claveTarjeta);

		panel.totalField.setObject((Object) total);
		panel.ticketLineas.setValue("TICKET", id);
		panel.observacionesTicket = serieCodigo;

		resetView();
	}

	final void resetView() {
		// Lines are loaded from ticketLineas before the view is refreshed, and totals come last so
		// the button state reflects the loaded lines.
		panel.ticketPanel.load(panel.ticketLineas);
		panel.setModoPuntoVenta(false);

		panel.ticketPanel.refresh();
		refreshTotals();
	}

	/**
	 * The returned statement is still open; both finishing dialogs close it with
	 * try-with-resources.
	 */
	PreparedStatement prepareFinalStatement(String opcion, XArray avisos) throws SQLException {
		XArray args = new XArray();
		args.add(panel.cajaCombo.getObject());
		args.add(panel.numeroCombo.getObject());
		args.add(panel.fechaField.getObject());
		args.add(panel.vendedorField.getObject());
		args.add(panel.clienteField.getObject());
		args.add(panel.totalField.getObject());

		// Four parameters: the option code (A or N from the dialogs), the ticket number, an array
		// of warehouse, register, date, seller, client and total, and the caller's array.
		PreparedStatement stm = getWindow().getConnection().prepareStatement("CALL TPV_FINALIZAR (?,?,?,?)");
		int i = 1;
		stm.setObject(i++, opcion);
		stm.setObject(i++, panel.ticketLineas.getValue("TICKET"));
		stm.setObject(i++, args);
		stm.setObject(i++, avisos);
		return stm;
	}

	/**
	 * Whether the finish dialog starts with printing checked: tickets as the register's "Imprimir
	 * los tickets directos" setting says, invoices always.
	 */
	boolean isPrintOnFinish(boolean ticketMode) {
		return !ticketMode || panel.imprimirDirecto;
	}

	final PrinterJob getPrinterJob() {
		String printerName = panel.impresoraTicket;
		return PagePrinter.findPrinterJob(panel, printerName);
	}

	final void setupPayment(BaseDialog owner, DecimalField totalField, DecimalField descuentoField, DecimalField cobroField) {
		owner.setMinimum(descuentoField, Numbers.ZERO);
		owner.addValidator(cobroField, () -> {
			BigDecimal total = totalField.getDecimal();
			BigDecimal cobro = cobroField.getDecimal();
			// An empty amount fails with a ValidationException naming the field, before any sign
			// check.
			if (cobro == null) {
				throw new ValidationException("Importe cobro");
			}
			// The amount collected must share the total's sign and not exceed it in size. Total 50
			// with cobro 60 fails, total -20 with cobro -30 fails because -20 is greater than -30,
			// and total 0 allows only cobro 0.
			if (total.signum() > 0) {
				if (cobro.signum() <= 0) {
					throw new SQLException("El importe a cobrar debe ser mayor que 0.");
				}
				if (total.compareTo(cobro) < 0) {
					throw new SQLException("El importe de cobro debe ser menor o igual al total.");
				}
			} else if (total.signum() < 0) {
				if (cobro.signum() >= 0) {
					throw new SQLException("El importe a cobrar debe ser menor que 0.");
				}
				if (total.compareTo(cobro) > 0) {
					throw new SQLException("El importe de cobro debe ser mayor o igual al total.");
				}
			} else if (total.signum() == 0) {
				if (cobro.signum() != 0) {
					throw new SQLException("El importe de cobro debe ser 0.");
				}
			}
		});

		// Each discount edit resets the amount collected to the total with the discount applied,
		// overwriting any amount typed by hand.
		descuentoField.setChangeHandler((Function<Boolean, Boolean>) preEditValue -> {
			cobroField.setObject(ArticlePricing.applyDiscount(totalField.getDecimal(), descuentoField.getDecimal()));
			return true;
		});
	}

	final boolean canChangeConditions() {
		Session context = getWindow().getSession();
		return context.hasPermission("CAMBIAR_CONDICIONES_VENTAS");
	}

	void checkClientBlocked(ObjectHolder clienteBloqueado) throws SQLException {
		if ((Boolean) clienteBloqueado.getObject()) {
			throw new SQLException("El cliente está bloqueado.");
		}
	}

	final void refreshTotals() {
		if (viewer != null) {
			viewer.repaint();
		}
		// Action buttons are enabled only while the ticket has lines.
		panel.activarBotones(panel.ticketPanel.hasLines());
	}

	public Rectangle getViewerBounds() throws SQLException {
		// A missing or hidden customer display is reported as an SQLException rather than
		// returning null bounds.
		if (viewer == null || !viewer.isVisible()) {
			throw new SQLException("El visor no está activo.");
		}
		return viewer.getBounds();
	}

	void printTicket(Integer id, String avisos) {
		// Tickets always print with VALORAR true, using the panel's ticket format group and
		// printer.
		boolean valoradoPrevio = true;
		printAsync(id, avisos, panel.tipoIvaTicket, panel.impresoraTicket, valoradoPrevio);
	}

	final void printAsync(Integer id, String avisos, Integer grupoFormato, String impresora, boolean valoradoPrevio) {
		// Printing is deferred to the event thread, so the caller continues at once.
		// AssertionError is caught as well, so a failed check in doPrint also ends in showError.
		EventQueue.invokeLater(() -> {
			try {
				doPrint(id, avisos, grupoFormato, impresora, valoradoPrevio);
			} catch (Exception | AssertionError ex) {
				showError(ex);
			}
		});
	}

	public void doPrint(Integer id, String avisos, Integer grupoFormato, String impresora, boolean valoradoPrevio)
	throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		FieldMap args = new FieldMap("CODIGO", "FORMATO", "VALORAR");
		args.setValue("CODIGO", id);
		args.setValue("FORMATO", grupoFormato);
		args.setValue("VALORAR", valoradoPrevio);

		// Codes T and N choose the TpvTickets report and F chooses TpvFactura; with assertions
		// enabled, any other code fails the assert.
		boolean esFactura = "T".equals(avisos) || "N".equals(avisos);
		assert esFactura ^ "F".equals(avisos);
		ReportBase report = getWindow().newReport(esFactura ? "TpvTickets" : "TpvFactura");
		report.setPrinterName(impresora);
		report.setPrinterLabel("Impresora");
		report.setShowPreview(false);
		report.setShowDialog(false);

		if (esFactura) {
			// These reports print numCopias + 1 copies; for example, numCopias 1 gives 2.
			report.setCopies(panel.numCopias + 1);
			getPrinterJob();
		}
		report.print(args);
	}
}
