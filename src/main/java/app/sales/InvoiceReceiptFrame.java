package app.sales;

import java.awt.BorderLayout;
import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lib.util.MutableValueHolder;
import lib.util.XDate;

/**
 * Recepción de facturas de compra: se elige el proveedor y los albaranes pendientes de facturar
 * que entran en la factura, y la factura se completa y se registra en su formulario.
 */
public class InvoiceReceiptFrame extends BaseDialog3 {

	/** General parameters of the company. */
	final Session dataSource;
	/** Data module: the purchase settings. */
	final ManagementParams purchases;
	/** Procedure that sums the delivery notes and records the invoice. */
	final String receiveProcedure = "COMFACTURAS_RECIBIR";

	final ReceiptPanel panel;
	private PurchaseInvoiceFrame invoiceForm;

	public InvoiceReceiptFrame(AppContext context, ManagementParams params) {
		super(context, "Compras - Recepción de facturas");
		purchases = params;
		dataSource = params.getGeneralParams();
		panel = new ReceiptPanel();
	}

	/**
	 * The supplier and its pending delivery notes. The values that an invoice document read for
	 * the reception gives (its date, number, VAT series, withholding, due dates, financial
	 * expenses and the file itself) stay empty when the invoice is keyed in.
	 */
	final class ReceiptPanel extends BaseWindow2 {

		final TextField supplierCodeField = new NumberField(dataSource.getSupplierCodeLength());
		final TextField supplierNameField = new TextField(40);
		final MutableValueHolder supplierNotesField = new MutableValueHolder();
		final MutableValueHolder supplierCounterpartField = new MutableValueHolder();
		final MutableValueHolder retentionField = new MutableValueHolder();

		XDate invoiceDate;
		String invoiceNumber;
		String ivaSeries;
		BigDecimal retentionBase;
		BigDecimal retentionPercent;
		BigDecimal retentionAmount;
		Map dueDates;
		BigDecimal financeExpenses;
		File attachmentFile;

		private final DefaultListModel<String> items = new DefaultListModel<>();
		private final JList<String> list = new JList<>(items);
		private final ArrayList<FieldMap> notes = new ArrayList<>();
		private final String[] COLUMNS = { "FECHA", "NUMERO", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "PORTES",
				"EMBALAJES", "TOTALBARAN" };

		ReceiptPanel() {
			super(InvoiceReceiptFrame.this);
			MutableValueHolder type = new MutableValueHolder();
			FieldMap supplier = new FieldMap();
			supplier.bind("CODIGO", supplierCodeField);
			supplier.bind("TIPO", type);
			supplier.bind("CONTRAP", supplierCounterpartField);
			supplier.bind("RETENCION", retentionField);
			addLookup("CODIGO", supplier, "PROVEEDORES", "Proveedor");
			FieldMap contact = new FieldMap();
			contact.bind("TIPO", type);
			contact.bind("CODIGO", supplierCodeField);
			contact.bind("NOMBREF", supplierNameField);
			contact.bind("OBSERV", supplierNotesField);
			addLookup("TIPO,CODIGO", contact, "CONTACTOS", "Proveedor");
			setRequired(supplierCodeField, "Proveedor");
			supplierCodeField.addFocusListener(new java.awt.event.FocusAdapter() {
				@Override
				public void focusLost(java.awt.event.FocusEvent e) {
					runTask(ReceiptPanel.this::loadNotes);
				}
			});
			JButton file = new JButton("Documento...");
			file.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				attachmentFile = chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
			});
			FormPanel2 form = new FormPanel2();
			form.setBorder(new FormBorder());
			form.addRow("Proveedor:", supplierCodeField, supplierNameField);
			JPanel buttons = new JPanel();
			buttons.add(file);
			getContentPane().add(form, BorderLayout.NORTH);
			getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
		}

		/** Lists the delivery notes of the supplier that are not invoiced. */
		private void loadNotes() throws java.sql.SQLException {
			items.clear();
			notes.clear();
			if (supplierCodeField.getObject() == null)
				return;
			try (PreparedStatement st = getConnection().prepareStatement(
					"SELECT FECHA,NUMERO,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,TOTALBARAN FROM COMALBARANES"
					+ " WHERE PROVEEDOR=? AND FACFECHA IS NULL ORDER BY FECHA,NUMERO")) {
				st.setObject(1, supplierCodeField.getObject());
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					FieldMap note = new FieldMap(COLUMNS);
					for (int i = 0; i < COLUMNS.length; i++)
						note.setValue(COLUMNS[i], rs.getObject(i + 1));
					notes.add(note);
					items.addElement(rs.getObject(1) + "  " + String.valueOf(rs.getObject(2)).trim() + "  " + rs.getObject(9));
				}
			}
		}

		/** Takes the chosen delivery notes (all of them when none is chosen) into the invoice. */
		@Override
		public void execute() throws java.io.EOFException, java.io.FileNotFoundException,
				java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException,
				java.io.UnsupportedEncodingException, ValidationException {
			ArrayList<FieldMap> chosen = new ArrayList<>();
			for (int i : list.getSelectedIndices())
				chosen.add(notes.get(i));
			if (chosen.isEmpty())
				chosen.addAll(notes);
			if (invoiceForm == null)
				invoiceForm = new PurchaseInvoiceFrame(InvoiceReceiptFrame.this, getContext());
			invoiceForm.loadEntries(chosen);
			loadNotes();
		}
	}
}
