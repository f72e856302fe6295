/*
 * Asks for confirmation before finishing the current order, with a print-ticket box that starts
 * ticked. On "Sí", ConfirmOptions calls finalizeOrder. It sends the main panel's seven header
 * values to the COMANDAS_FINALIZAR procedure, reads the ticket number it returns and, when the box
 * is ticked, queues printing of that ticket. ConfirmOptions then switches the window back to the
 * main panel and clears it, and it closes the dialog whether or not the call failed.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import data.jdbc.ConnectionHolder;
import lombok.SneakyThrows;

/**
 * Diálogo de confirmación para finalizar la comanda.
 */
class OrderFinishDialog extends BaseDialog {

	private CheckBox printTicket = new CheckBox("Imprimir ticket");
	final OrderWindow frame;

	public OrderFinishDialog(OrderWindow frame, AppContext context) {
		super(context, "Comandas - Finalizar");
		this.frame = frame;
		setResizable(false);
		printTicket.setSelected(true);
		buildLayout();
	}

	private void buildLayout() {
		OptionButtons options = new ConfirmOptions(this, "Sí", "No");
		options.setBorder(new EmptyBorder(10, 30, 10, 30));
		printTicket.setBorder(new EmptyBorder(10, 0, 0, 0));
		JPanel messagePanel = new JPanel(new BorderLayout());
		messagePanel.add(new JLabel("¿Desea finalizar la comanda actual?"), BorderLayout.NORTH);
		messagePanel.add(printTicket, BorderLayout.CENTER);
		JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		mainPanel.setBorder(new EmptyBorder(10, 0, 0, 10));
		mainPanel.add(messagePanel);

		JLabel iconLabel = new JLabel(UIManager.getIcon("OptionPane.questionIcon"));
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		iconLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
		JPanel dialogPanel = new JPanel(new BorderLayout());
		dialogPanel.add(iconLabel, BorderLayout.WEST);
		dialogPanel.add(mainPanel, BorderLayout.CENTER);
		dialogPanel.add(options, BorderLayout.SOUTH);
		getContentPane().add(dialogPanel);
		pack();
	}

	/** Al mostrar el diálogo, saca el foco de la casilla de impresión. */
	@Override
	public void onShow() {
		// The transfer is queued before super.onShow runs, so it happens on the event thread after
		// the dialog has been shown.
		EventQueue.invokeLater(printTicket::transferFocus);
		super.onShow();
	}

	/** Finaliza la comanda. */
	@SneakyThrows
	final void finalizeOrder() {
		// Holds the frame's connection for the whole call. The statement is prepared on that same
		// connection.
		try (ConnectionHolder conn = new ConnectionHolder(frame.getConnection())) {
			try (PreparedStatement finalizeStatement = frame.getConnection().prepareStatement("CALL COMANDAS_FINALIZAR (?,?,?,?,?,?,?)")) {
				// The parameter order must match the procedure's seven placeholders: warehouse,
				// order number, date, zone, table, waiter and client.
				int p = 1;
				finalizeStatement.setObject(p++, frame.mainPanel.warehouse.getObject());
				finalizeStatement.setObject(p++, frame.mainPanel.orderNumber.getObject());
				finalizeStatement.setObject(p++, frame.mainPanel.date.getObject());
				finalizeStatement.setObject(p++, frame.mainPanel.zone.getObject());
				finalizeStatement.setObject(p++, frame.mainPanel.table.getObject());
				finalizeStatement.setObject(p++, frame.mainPanel.waiter.getObject());
				finalizeStatement.setObject(p++, frame.mainPanel.client.getObject());
				ResultSet rs = finalizeStatement.executeQuery();
				rs.next();
				// The ticket number is taken from the TICKET column of the first result row.
				Integer ticket = (Integer) rs.getObject("TICKET");

				if (printTicket.isSelected()) {
					// Printing is deferred, so it runs after the option handler has returned to
					// the main panel and closed the dialog.
					EventQueue.invokeLater(() -> OrderWindow.printOrderTicket(frame.getContext(), ticket));
				}
			}
		}
	}
}
