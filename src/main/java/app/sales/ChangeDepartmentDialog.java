/*
 * Dialog over a JobWindow that calls TRABAJOS_CAMBIAR_DPTO with the shown job's year, department
 * and number and the chosen department. It then has the owner's form look up the job under its new
 * department and the number the procedure returns. The department field is required and filled
 * from a DEPARTAMENTOS lookup.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Moves the current job to another department, where it takes a new number, and shows it there.
 */
class ChangeDepartmentDialog extends BaseDialog {

	final JobWindow owner;
	private TextField department = new TextField(2), departmentName = new TextField(30);

	ChangeDepartmentDialog(JobWindow owner) {
		super(owner, "Trabajos - Cambiar departamento");
		this.owner = owner;
		linkCodeLookup(department, departmentName, "DEPARTAMENTOS", "Departamento");
		requireField(department, "Departamento");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addCodeRow("Nuevo departamento:", department, departmentName);
		getContentPane().add(panel);
	}

	/** Starts from the department of the job shown. */
	@Override
	public void load() {
		// Pre-filling the current department means accepting unchanged moves the job to the same
		// department.
		department.setValue(owner.form.department.getObject());
	}

	@Override
	public void open() {
		showDialog();
	}

	@Override
	public void accept() throws java.sql.SQLException {
		Object year = owner.form.year.getObject();
		// Parameters are positional: year, current department, current number, then target
		// department.
		try (PreparedStatement st = getConnection().prepareStatement("CALL TRABAJOS_CAMBIAR_DPTO (?,?,?,?)")) {
			int p = 1;
			st.setObject(p++, year);
			st.setObject(p++, owner.form.department.getObject());
			st.setObject(p++, owner.form.number.getObject());
			st.setObject(p++, department.getObject());
			ResultSet rs = st.executeQuery();
			// Without a returned row the form is not moved and keeps showing the old record.
			if (rs.next())
				owner.form.find(year, department.getObject(), rs.getObject("NUMERO"));
		}
	}
}
