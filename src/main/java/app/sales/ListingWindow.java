/*
 * Lists a client's past sales lines for one article and lets the user pick one whose price and
 * discounts are copied into caller-supplied fields. showSale calls loadSaleDetail, which runs
 * TMP_CLIVENART to fill the #CLIVENART temporary table and the article description, then reloads
 * the table and selects its first row. Selecting a row shows its observations, and double-clicking
 * accepts and closes.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ListingWindow extends BaseDialog {
	private TextField codeField = new TextField(15);
	private TextField descriptionField = new TextField(45);
	private TextAreaPanel observationsArea = new TextAreaPanel(2, 2);
	/**
	 * Table bound to the #CLIVENART temporary table; it shows data only after loadSaleDetail has
	 * run.
	 */
	private ColumnSet salesTable;

	public ListingWindow(AppContext app, ManagementParams params, boolean hasLineDiscounts) {
		super(app, "Últimas ventas");
		setResizable(true);
		buildTable(params, hasLineDiscounts);
		buildLayout();
	}

	private void buildTable(ManagementParams params, boolean hasLineDiscounts) {
		salesTable = new ColumnSet(9, getConnection(), "#CLIVENART", "CODIGO", false);
		// Sorted by date then code, both descending, so the newest sales come first.
		salesTable.addSortedColumn("FECHA", "Fecha", "FECHA DESC,CODIGO DESC");
		salesTable.addColumn("DOCUMENTO", "Documento", 22);
		salesTable.addColumn("ARTSERIE", "Serie", 15);
		ScaledNumberField.addTableColumn(salesTable, "UNIDADES", " Unidades ", 6, params);
		salesTable.addNumericColumn("PRECIO", "Precio", 8, 2);
		salesTable.addHiddenColumn("OBSERV");
		// With line discounts, the three DTO columns are visible and DESCUENTO is hidden;
		// otherwise only DESCUENTO shows.
		if (hasLineDiscounts) {
			salesTable.addHiddenColumn("DESCUENTO");
			salesTable.addNumericColumn("DTO1", " Dto.1 ", 4, 2);
			salesTable.addNumericColumn("DTO2", " Dto.2 ", 4, 2);
			salesTable.addNumericColumn("DTO3", " Dto.3 ", 4, 2);
		} else {
			salesTable.addNumericColumn("DESCUENTO", " Dto. ", 4, 2);			
		}
		salesTable.setOnSelectionChanged(() -> {
			FieldMap values = salesTable.getCurrentRow();
			observationsArea.setText(values.getString("OBSERV"));
		});
		// A double-click both accepts and closes, which is what lets showSale copy values.
		salesTable.setOnDoubleClick(() -> {setAccepted(true); close();});
		// No rows are read here: #CLIVENART exists once TMP_CLIVENART has run (loadSaleDetail).
	}

	private void buildLayout() {
		codeField.setEnabled(false);
		descriptionField.setEnabled(false);
		observationsArea.setEditable(false);
		FormPanel2 f = new FormPanel2();
		f.setBorder(new FormBorder());
		f.addRow("Artículo:", codeField, descriptionField);
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel(" Observaciones:"), BorderLayout.NORTH);
		p.add(observationsArea, BorderLayout.CENTER);
		JPanel q = new JPanel(new BorderLayout());
		q.add(f, BorderLayout.NORTH);
		q.add(salesTable, BorderLayout.CENTER);
		SplitPane sp = new SplitPane(true, q, p);
		sp.setResizeWeight(1);
		getContentPane().add(sp);
	}

	/**
	 * Nothing is copied unless the dialog ends accepted with a selected row. One discount field
	 * receives DESCUENTO; any other count n receives DTO1 to DTOn, for example three fields get
	 * DTO1, DTO2 and DTO3.
	 */
	public void showSale(Integer clientId, TextField codeField, DecimalField price,
		DecimalField... discounts) throws ValidationException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		loadSaleDetail(clientId, codeField.getText());
		if (!isAccepted()) {
			return;
		}
		FieldMap values = salesTable.getSelectedRow();
		if (values == null) {
			return;
		}
		if (discounts.length == 1) {
			discounts[0].setValue(values.get("DESCUENTO"));
		} else {
			for (int i = 0; i < discounts.length; i++) {
				discounts[i].setValue(values.get("DTO" + (i + 1)));
			}
		}
		// The price is copied last, after the discounts.
		price.setValue(values.get("PRECIO"));
	}

	private void loadSaleDetail(Integer clientId, String code) throws ValidationException, EOFException,
		FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		codeField.setText(code);
		// The procedure must run before salesTable.reload, because it builds the temporary table
		// the reload reads; it also returns the article description.
		runTask(() -> {
			try (PreparedStatement ps = getConnection().prepareStatement("CALL TMP_CLIVENART (?,?)")) {
				ps.setObject(1, clientId);
				ps.setObject(2, code);
				ResultSet rs = ps.executeQuery();
				rs.next();
				descriptionField.setText(rs.getString("DESCRIP"));
			}
		});
		salesTable.reload();
		salesTable.selectFirst();
		super.updateView();
	}
}
