/*
 * Dialog that applies one cost price to job labour lines, using the labour code and the start and
 * end dates held in the owning panel. refresh reloads the owner's update table after the base
 * refresh. updateCosts passes the table name, its key columns, those three filters and the entered
 * cost to the PCOSTE_ACTUALIZAR procedure.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JLabel;

import lombok.SneakyThrows;

class LaborCostUpdate extends BaseDialog {

	DecimalField cost = new DecimalField(7, 2, false);

	final LaborCostUpdatePanel owner;

	LaborCostUpdate(LaborCostUpdatePanel owner) {
		// owner.owner is the panel's own owner, whose window becomes this dialog's parent.
		super(owner.owner.getWindow(),
				"Actualización de costes sobre trabajos - Mano de obra");
		this.owner = owner;
		// The cost field starts at zero.
		initField(cost, Numbers.ZERO);
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addRow("Precio de coste:", cost);
		p.addComponent(new JLabel("Pulse"), 2);
		p.addIcon(AppIcons.refreshIcon);
		p.addText("para actualizar todas las líneas.");
		getContentPane().add(p);
	}

	@Override
	public void refresh() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		super.refresh();
		// The reload runs after the base refresh, so the table is read again once the base work is
		// done.
		owner.updateTable.reload();
	}

	@Override
	@SneakyThrows
	public void updateCosts() {
		// Applies the new cost price to every matching labour line of the jobs
		try (PreparedStatement ps = getConnection()
				.prepareStatement("CALL PCOSTE_ACTUALIZAR (?,?,?,?,?,?)")) {
			// Parameters are positional, so this order must match the procedure: table, key column
			// list, labour code, start date, end date, cost.
			int i = 1;
			ps.setObject(i++, "TRABAMOB");
			ps.setObject(i++, "OPERARIO,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA");
			ps.setObject(i++, owner.laborCodeCombo.getObject());
			ps.setObject(i++, owner.startDateField.getObject());
			ps.setObject(i++, owner.endDateField.getObject());
			ps.setObject(i++, cost.getObject());
			ps.executeUpdate();
		}
	}

}
