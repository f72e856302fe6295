/*
 * Lists pending payments and prepares a payment order from them, storing what is to be paid in the
 * window's selection field. The selected-rows path stores the row codes and sums their amounts
 * locally. The issue-all action selects every row, stores an ordered query string instead, and
 * asks the ORDENESPAGO_REALIZAR procedure for the total. Both paths then open one lazily created
 * order form, which copies the total.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.XArray;

class PaymentOrdersPanel extends PendingPaymentsPanel {

	private PaymentOrderForm orderForm;
	
	final PaymentOrdersWindow owner;

	PaymentOrdersPanel(PaymentOrdersWindow owner) {
		super(owner, owner.company, owner.getContext());
		
		this.owner = owner;
	}
	
	@Override
	protected void loadData() {
		
		ArrayList<FieldMap> rows = grid.getSelectedRows();
		
		/* Códigos de los pagos seleccionados */
		XArray pymList = new XArray(rows.size());
		
		// Codes keep the grid's selection order. With no rows selected, the list is empty and the
		// total stays zero.
		for (FieldMap rv : rows)
			pymList.add(rv.getValue("CODIGO"));
		
		// The total of the selected payments, which the form shows as its total.
		BigDecimal total = Numbers.ZERO;
		for (FieldMap rv : rows)
			total = total.add(rv.getDecimal("IMPORTE"));
		totalField.setAmount(total);
		
		// The form is created once and reused, so its field values carry over between orders.
		if (orderForm == null)
			orderForm = new PaymentOrderForm(owner);
		
		// Here the selection is a list of codes, while emitAllOrders stores a query string, so
		// readers of selection meet either type.
		owner.selection = pymList;
		orderForm.loadAndRefresh();
	}
	
	@Override
	protected String buildQuery() {
		
		String q = super.buildQuery();
		
		// Keeps only rows where either currency column is 1 and the amount is positive.
		return q + " AND " + "(P.MONEDA=1 OR A.MONEDA=1) AND IMPORTE>0";
	}
	
	@Override
	protected void handleAction(String action, FieldMap rv) 
			throws ValidationException, EOFException, FileNotFoundException, 
			InterruptedIOException, UnsupportedEncodingException, SocketException {
		
		if ("Emitir una orden para todos los pagos".equals(action))
			emitAllOrders();
		
		else
			super.handleAction(action, rv);
	}
	
	@Override
	protected void addActions(PopupMenu menu) {
		super.addActions(menu);
		menu.addItem("Emitir una orden para todos los pagos");
	}
	
	private void emitAllOrders() 
			throws ValidationException, EOFException, FileNotFoundException, 
			InterruptedIOException, UnsupportedEncodingException, SocketException {
	
		// Cleared first, so the total stays zero if the procedure call fails.
		totalField.setAmount(Numbers.ZERO);
		grid.selectAll();

		StringBuilder clause = new StringBuilder(grid.getQuery());
		clause.append(" ORDER BY ");
		
		/* Sin filtro de tipo de contacto se ordena primero por vencimiento */
		
		if (contactTypeFilter.getObject() == null) {
			clause.append("SITUACION,FECHAVEN,CONTIP,CONCOD,CODIGO ");
			clause.append("INDEX SITUACION='0'");
		}
		
		else {
			clause.append("SITUACION,CONTIP,CONCOD,FECHAVEN,CODIGO ");
			clause.append("INDEX SITUACION='0',");
			clause.append("CONTIP='" + contactTypeFilter.getObject() +"'");
			
			if (contactCodeFilter.getObject() != null)
				clause.append(",CONCOD=" + contactCodeFilter.getObject());
		}
		
		// The query text, not a code list, becomes the selection that the procedure receives
		// below.
		owner.selection = clause.toString();
		
		runTask(() -> {
			try (PreparedStatement p = getConnection().prepareStatement(
					"CALL ORDENESPAGO_REALIZAR (?)")) {
				
				p.setObject(1, owner.selection);
				
				ResultSet set = p.executeQuery();
				
				// An empty result becomes an SQLException carrying a message for the user.
				if (! set.next())
					throw new SQLException("No se ha podido calcular el total " +
							"de la remesa.");
				
				// The procedure returns the total as text in its first column.
				totalField.setAmount(new BigDecimal(set.getString(1)));
			}
		});
		
		if (orderForm == null)
			orderForm = new PaymentOrderForm(owner);
		
		orderForm.loadAndRefresh();
	}
}
