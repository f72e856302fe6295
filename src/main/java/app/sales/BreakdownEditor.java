package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import lib.util.XArray;

/**
 * The account breakdown of a purchase invoice ("Desglose"): the lines (account, imputation,
 * amount) that the receive procedure proposes, editable before the invoice is saved; a new line
 * takes the counterpart account and imputation of the invoice, and the label shows what is left
 * of the invoice total.
 */
class BreakdownEditor {
	static final String[] NAMES = { "CUENTA", "NOMBRE", "IMPUTACION", "I.NOMBRE", "IMPORTE" };
	private final TextField accountField, imputationField;
	private final DefaultTableModel model = new DefaultTableModel(
			new String[] { "Cuenta", "Nombre", "Imputación", "Nombre", "Importe" }, 0) {
		@Override public boolean isCellEditable(int row, int col) { return col % 2 == 0; }
	};
	private final JTable table = new JTable(model);
	private final JLabel remaining = new JLabel(" ");
	private final JPanel panel = new JPanel(new BorderLayout());
	private BigDecimal total = Numbers.ZERO;

	BreakdownEditor(AppContext context, Session session, TextField accountField, TextField imputationField) {
		this.accountField = accountField;
		this.imputationField = imputationField;
		// The amount takes what the invoice's amount fields take: digits and one decimal comma.
		table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new DecimalField(9, 2)));
		JButton add = new JButton("Añadir línea");
		add.addActionListener(e -> model.addRow(new Object[] { accountField.getObject(), null,
				imputationField.getObject(), null, remainder() }));
		JPanel south = new JPanel(new BorderLayout());
		south.add(add, BorderLayout.WEST);
		south.add(remaining, BorderLayout.EAST);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(south, BorderLayout.SOUTH);
		model.addTableModelListener(e -> remaining.setText("Pendiente: " + remainder()));
	}

	/** A row of the names the receive procedure hands back. */
	FieldMap newRow() { return new FieldMap(NAMES); }

	void setTotal(BigDecimal total) { this.total = total == null ? Numbers.ZERO : total; }

	void setRows(List rows) {
		model.setRowCount(0);
		for (Object o : rows) {
			FieldMap row = (FieldMap) o;
			Object[] values = new Object[NAMES.length];
			for (int i = 0; i < NAMES.length; i++) values[i] = row.get(NAMES[i]);
			model.addRow(values);
		}
	}

	void clear() {
		model.setRowCount(0);
		total = Numbers.ZERO;
	}

	/** The invoice total less the amounts of the lines. */
	private BigDecimal remainder() {
		BigDecimal left = total;
		for (int r = 0; r < model.getRowCount(); r++) left = left.subtract(amount(model.getValueAt(r, 4)));
		return left;
	}

	private static BigDecimal amount(Object o) {
		if (o == null || o.toString().trim().isEmpty()) return Numbers.ZERO;
		return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString().trim().replace(',', '.'));
	}

	/**
	 * The lines for the receive procedure, each (account, imputation, amount); null when no
	 * accounting entry is posted, since the procedure builds the breakdown only for the entry.
	 */
	XArray getRows(boolean post) {
		if (!post) return null;
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		XArray rows = new XArray();
		for (int r = 0; r < model.getRowCount(); r++) {
			XArray line = new XArray(3);
			line.add(text(model.getValueAt(r, 0)));
			line.add(text(model.getValueAt(r, 2)));
			line.add(amount(model.getValueAt(r, 4)));
			rows.add(line);
		}
		return rows;
	}

	private static String text(Object o) { return o == null ? null : o.toString().trim(); }

	JComponent getPanel() { return panel; }

	JTable getTable() { return table; }
}
