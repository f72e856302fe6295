/*
 * Dialog over a JobWindow that sends the shown job's year, department and number with a chosen
 * warehouse to TRABAMAT_CAMBIAR_ALMACEN. That procedure moves the job's material lines, and the
 * owner's materials list is then reloaded. The warehouse is required and chosen through an
 * ALMACENES lookup.
 */
package app.sales;

import java.sql.PreparedStatement;

/**
 * Moves the material lines of the current job to another warehouse.
 */
class ChangeWarehouseDialog extends BaseDialog {

	final JobWindow owner;
	private TextField warehouse = new NumberField(3), warehouseName = new TextField(30);

	ChangeWarehouseDialog(JobWindow owner) {
		super(owner, "Trabajos - Cambiar almacén");
		this.owner = owner;
		linkCodeLookup(warehouse, warehouseName, "ALMACENES", "Almacén");
		requireField(warehouse, "Almacén");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addCodeRow("Nuevo almacén:", warehouse, warehouseName);
		getContentPane().add(panel);
	}

	@Override
	public void prepare() {
		// Both fields are cleared on each opening, so no earlier choice is carried over and the
		// user must pick a warehouse.
		warehouse.setValue((Object) null);
		warehouseName.setValue((Object) null);
	}

	@Override
	public void open() {
		showDialog();
	}

	@Override
	public void accept() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
      java.sql.SQLException, java.net.SocketException, java.io.UnsupportedEncodingException {
		// Parameters are positional: year, department and number identify the job, and the last is
		// the target warehouse.
		try (PreparedStatement st = getConnection().prepareStatement("CALL TRABAMAT_CAMBIAR_ALMACEN (?,?,?,?)")) {
			int p = 1;
			st.setObject(p++, owner.form.year.getObject());
			st.setObject(p++, owner.form.department.getObject());
			st.setObject(p++, owner.form.number.getObject());
			st.setObject(p++, warehouse.getObject());
			st.executeUpdate();
		}
		// Reloading only after the update succeeds keeps the grid in step with the stored lines;
		// if the call throws, the list is left as it was.
		owner.materials.reload();
	}
}
