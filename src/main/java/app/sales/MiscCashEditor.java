/*
 * Edits one row of CAJASCPV: a miscellaneous cash receipt or payment, keyed to a point-of-sale
 * register's warehouse, number and date. The receipt/payment toggle and the creditor check box are
 * combined by PaymentTypeField into one code: "C" for a receipt, "P" for a payment, "A" for a
 * creditor payment. That code is stored in CONTIP and drives the contact lookup in CONTACTOS.
 * Checking or deleting a record needs an open point-of-sale window and an open register row in
 * CAJASPVH. A new row takes its three keys from that point of sale, and saving a new row refreshes
 * the owner's list.
 */
package app.sales;

import lombok.SneakyThrows;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class MiscCashEditor extends BaseForm {
	
	/**
	 * Receipt/payment choice bound to TIPO; package-visible so PaymentTypeField can set it
	 * directly.
	 */
	ChoiceField typeToggle = new ChoiceField(false);
	
	/**
	 * When checked, a payment becomes a creditor payment, code "A".
	 */
	CheckBox creditorCheck = new CheckBox("Acreedor");
	
	StatusLabel clientLabel = new StatusLabel("Cliente:");
	
	TextField accountCode;
	
	TextField contactName;
	
	private DecimalField amount;
	
	private TextAreaPanel description;
	
	/**
	 * Combined "C"/"P"/"A" code bound to CONTIP here and to TIPO in the contact lookup.
	 */
	private lib.util.ObjectHolder typeField;
	
	final MiscCashForm owner;
	
	MiscCashEditor(MiscCashForm frame) {
		super(frame, "CAJASCPV", "Cobros y Pagos Varios");
		this.owner = frame;
		
		this.accountCode = new NumberField(frame.session.getCodeLength());
		this.contactName = new TextField(40);
		this.amount = new DecimalField(6, 2);
		this.description = new TextAreaPanel(3, 3);
		
		// Built after the fields it writes, because its setObject clears accountCode and
		// contactName.
		this.typeField = new PaymentTypeField(this);
		
		this.initTypeControls();
		this.initFields();
		
		// Layout comes last, once every control exists and is bound.
		this.buildLayout();
	}
	
	private void initTypeControls() {
		this.typeToggle.clearItems();
		this.typeToggle.addItem("Cobro", "C");
		this.typeToggle.addItem("Pago", "P");
		
		// Choosing "C" clears the creditor box and stores "C"; choosing "P" stores "A" if the box
		// is checked, else "P". Each typeField.setObject also clears the chosen contact.
		this.typeToggle.addSelectionListener( e -> {
			final Object type = this.typeToggle.getObject();
			if("C".equals(type)) {
				this.creditorCheck.setSelected(false);
				this.typeField.setObject("C");
			}
			else { // 'P'
				assert "P".equals(type);
				this.typeField.setObject(this.creditorCheck.isSelected() ? "A" : "P");
			}
		});
		
		// Checking the box forces the toggle to "P" and the code to "A". Unchecking falls back to
		// the toggle's own "C" or "P".
		this.creditorCheck.addActionListener( e -> {
			if(this.creditorCheck.isSelected()) {
				this.typeToggle.setObject((Object)"P");
				this.typeField.setObject("A"); // creditor payment.
			}
			else this.typeField.setObject( this.typeToggle.getObject() );
		});
	}
	
	private void initFields() {
		final FieldMap map = this.getFieldMap();
		
		// ALMACEN, NUMERO and FECHA have no controls; checkCashBoxOpen fills them from the point
		// of sale for new rows.
		map.addColumn("ALMACEN");
		map.addColumn("NUMERO");
		map.addColumn("FECHA");
		map.bindColumn("TIPO", this.typeToggle);
		map.addColumn("CODIGO");
		map.bindColumn("CONTIP", this.typeField);
		map.bindColumn("CONCOD", this.accountCode);
		map.bindColumn("OBSERV", this.description);
		map.bindColumn("IMPORTE", this.amount);
		
		this.setKeyColumn("CODIGO");
		this.setFilterColumn("TIPO");
		
		this.setFixedColumn("ALMACEN");
		this.setFixedColumn("NUMERO");
		this.setFixedColumn("FECHA");
		
		// Maps CONTACTOS' TIPO and CODIGO to the type code and account code, and its NOMBREF to
		// the name field.
		final FieldMap detailMap = new FieldMap();
		
		detailMap.bindColumn("TIPO", this.typeField);
		detailMap.bindColumn("CODIGO", this.accountCode);
		detailMap.bindColumn("NOMBREF", this.contactName);
		
		this.addLookupTable("TIPO,CODIGO", detailMap, "CONTACTOS", "Sujeto");
		// The search on CODIGO reuses the same map, so results are filtered by the current type
		// code.
		this.addSearch("CODIGO", detailMap, "ContactosPorTipo");
		
		// A null amount raises ValidationException; zero raises an SQLException. Both escape the
		// lambda unchecked through sneakyThrow. For example 0.00 has signum 0 and is rejected,
		// while -5.00 (signum -1) passes.
		this.addValidator(this.amount, () -> {
			try {
				final BigDecimal value = this.amount.getDecimal();
				if(value == null)
					throw new ValidationException("Importe");
				else if(value.signum() == 0)
					throw new SQLException("El importe debe ser distinto de 0.");
			}
			catch(Exception e) {
				throw sneakyThrow(e);
			}
		});
		
		this.setRequired(this.description, "Descripción");
	}
	
	private void buildLayout() {
		final FormPanel2 topPanel = new FormPanel2();
		topPanel.setBorder(new FormBorder());
		topPanel.addFieldWithSuffix("Tipo:", this.typeToggle, " ");
		topPanel.addComponent(this.creditorCheck);
		topPanel.addAligned(this.clientLabel, FormPanel2.RIGHT);
		topPanel.addFixed(this.accountCode);
		topPanel.addComponent(this.contactName);
		topPanel.addFiller();
		topPanel.addRow("       Importe:", this.amount);
		
		JPanel descPane = new JPanel(new BorderLayout());
		descPane.setBorder(new EmptyBorder(2, 0, 0, 0));
		descPane.add(new JLabel(" Descripción:"), BorderLayout.NORTH);
		descPane.add(this.description, BorderLayout.CENTER);
		
		this.getContentPanel().add(topPanel, BorderLayout.NORTH);
		this.getContentPanel().add(descPane, BorderLayout.CENTER);
	}
	
	@Override
	public void saveRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		// Captured before the save, so only a record that was new when saving began refreshes the
		// owner's list.
		final boolean create = this.isNew();
		super.saveRecord();
		if(create)
			this.owner.refreshList();
	}
	
	@Override
	public void checkRecord() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// Runs before the inherited checks so a new row already carries the point of sale's keys
		// when they run.
		this.checkCashBoxOpen();
		super.checkRecord();
	}
	
	@Override
	@SneakyThrows
	public void deleteRecord() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException {
		// Rows of a closed register, or of another register or date, cannot be deleted.
		this.checkCashBoxOpen();
		super.deleteRecord();
	}
	
	/** Re-reads the looked-up values (the contact's name) after the payment type changes. */
	void updateFields() {
		this.runStatement(this.formSupport::refreshAll);
	}
	
	private void checkCashBoxOpen() {
		try {
			final FieldMap posEditor = this.getFieldMap();
			// The point-of-sale window is looked up under "TPV" in the shared context.
			final PosWindow pos = (PosWindow)this.getContext().get("TPV");
			// With no point of sale open, no cash box is open.
			if(pos == null)
				throw new SQLException("La caja está cerrada.");
			// A new row belongs to the point of sale's warehouse, number and date.
			if(this.isNew()) {
				posEditor.setValue("ALMACEN", pos.getWarehouseId());
				posEditor.setValue("NUMERO", pos.getCashRegisterId());
				posEditor.setValue("FECHA", pos.getDate());
			}
			// For an existing row the three keys must equal the point of sale's. For example, a
			// row dated on an earlier day is refused once the point of sale shows today.
			if( !(
					lib.util.ObjectEquality.isEqual(pos.getWarehouseId(), posEditor.getValue("ALMACEN"))
					&& lib.util.ObjectEquality.isEqual(pos.getCashRegisterId(), posEditor.getValue("NUMERO"))
					&& lib.util.ObjectEquality.isEqual(pos.getDate(), posEditor.getValue("FECHA"))
				))
				throw new SQLException("Los datos no coinciden con los del punto de venta.");
			
			try(final PreparedStatement st = this.getConnection().prepareStatement(
					"SELECT EXCLUSIVE CERRADA FROM CAJASPVH WHERE ALMACEN=? AND NUMERO=? AND FECHA=?")) {
				// Parameters are bound in the placeholder order: warehouse, number, date.
				int i = 0;
				st.setObject(++i, posEditor.getValue("ALMACEN"));
				st.setObject(++i, posEditor.getValue("NUMERO"));
				st.setObject(++i, posEditor.getValue("FECHA"));
				
				final ResultSet rs = st.executeQuery();
				// A register with no row for the date has not been opened: it counts as closed.
				if(!rs.next() || rs.getBoolean("CERRADA"))
					throw new SQLException("La caja está cerrada.");
			}//try
		}
		catch(Exception e) {
			// Every failure, including the SQLExceptions above, leaves unchecked, so checkRecord
			// can raise it without declaring SQLException.
			throw sneakyThrow(e);
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the same exception object is thrown; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
	
}
