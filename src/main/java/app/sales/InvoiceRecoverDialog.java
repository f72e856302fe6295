package app.sales;

import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lib.util.XArray;

/**
 * Recovering a cancelled invoice: which delivery notes and jobs of its client, not invoiced, go
 * back into it, and whether its accounting entries and collections are made again.
 */
class InvoiceRecoverDialog extends BaseDialog {

	final InvoiceWindow window;
	private final DefaultListModel<String> noteItems = new DefaultListModel<>(), jobItems = new DefaultListModel<>();
	private final JList<String> noteList = new JList<>(noteItems), jobList = new JList<>(jobItems);
	private final List<XArray> notes = new ArrayList<>(), jobs = new ArrayList<>();
	private final CheckBox accounting = new CheckBox("Recuperar los asientos contables");
	private final CheckBox collections = new CheckBox("Recuperar los cobros");

	InvoiceRecoverDialog(InvoiceWindow window) {
		super(window, "Ventas - Facturas - Recuperar");
		this.window = window;
		JPanel lists = new JPanel(new GridLayout(1, 2, 6, 0));
		lists.add(titled(noteList, "Albaranes"));
		lists.add(titled(jobList, "Trabajos"));
		FormPanel2 options = new FormPanel2();
		options.setBorder(new FormBorder());
		options.addComponentRow(accounting);
		options.addComponentRow(collections);
		getContentPane().add(lists, java.awt.BorderLayout.CENTER);
		getContentPane().add(options, java.awt.BorderLayout.SOUTH);
	}

	private static JScrollPane titled(JList<String> list, String title) {
		list.setVisibleRowCount(10);
		JScrollPane pane = new JScrollPane(list);
		pane.setBorder(BorderFactory.createTitledBorder(title));
		return pane;
	}

	/** Lists the documents of the invoice's client that no invoice holds, and shows the dialog. */
	@Override
	public void open() {
		execute(() -> {
			Object client = window.invoice.client.getObject();
			load("SELECT FECHA,ANYO,SERIE,NUMERO,CLIENTE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,TOTALBARAN FROM VENALBARANES"
					+ " WHERE CLIENTE=? AND FACANYO IS NULL ORDER BY ANYO,SERIE,NUMERO", client, notes, noteItems);
			load("SELECT FECHA,ANYO,DEPARTAMENTO,NUMERO,CLIENTE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,IVAFIJO,IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB"
					+ " FROM TRABAJOS WHERE CLIENTE=? AND FACANYO IS NULL ORDER BY ANYO,DEPARTAMENTO,NUMERO", client, jobs, jobItems);
		});
		showDialog();
	}

	private void load(String sql, Object client, List<XArray> rows, DefaultListModel<String> items) throws java.sql.SQLException {
		rows.clear();
		items.clear();
		try (PreparedStatement st = getConnection().prepareStatement(sql)) {
			st.setObject(1, client);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// The document as the invoicing hands it (InvoiceBatchCursor): its key, then the values the invoice checks.
				XArray key = new XArray();
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
					key.add(rs.getObject(i));
				rows.add(key);
				items.addElement(rs.getObject(2) + "/" + String.valueOf(rs.getObject(3)).trim() + "/" + rs.getObject(4) + "  " + rs.getObject(1));
			}
		}
	}

	private static XArray chosen(JList<String> list, List<XArray> rows) {
		XArray keys = new XArray();
		for (int i : list.getSelectedIndices())
			keys.add(rows.get(i));
		return keys;
	}

	/** The delivery notes chosen: year, series, number, then client, payment, discounts, charges and total. */
	XArray getDeliveryNoteRows() {
		return chosen(noteList, notes);
	}

	/** The jobs chosen: year, department, number, then client, payment, discounts and amounts. */
	XArray getJobRows() {
		return chosen(jobList, jobs);
	}

	boolean isAccountingChecked() {
		return accounting.isSelected();
	}

	boolean isCollectionsChecked() {
		return collections.isSelected();
	}
}
