/*
 * A dialog copies the job shown in its owner window. open starts from that job's department and
 * today's date, and accept sends the source year, department and number with the chosen department
 * and date to FRM_TRABAJOS as DUPLICAR. The owner's form then finds the copy by the year,
 * department and number the call returns.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Duplicates the current job, with its lines, into a department and date; the copy is then shown.
 */
class DuplicateJobDialog extends BaseDialog {

	final JobWindow owner;
	private TextField department = new TextField(2), departmentName = new TextField(30);
	private TextField date = new DateField();

	DuplicateJobDialog(JobWindow owner) {
		super(owner, "Trabajos - Duplicar");
		this.owner = owner;
		linkCodeLookup(department, departmentName, "DEPARTAMENTOS", "Departamento");
		requireField(department, "Departamento");
		requireField(date, "Fecha");
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addCodeRow("Departamento:", department, departmentName);
		panel.addRow("Fecha:", date);
		getContentPane().add(panel);
	}

	/** Starts from the department of the job shown and today's date. */
	@Override
	public void open() {
		department.setValue(owner.form.department.getObject());
		date.setValue(new XDate());
		showDialog();
	}

	@Override
	public void accept() throws java.sql.SQLException {
		// The array goes as one parameter, in this order: the source job's key, then the target
		// department and date.
		XArray args = new XArray();
		args.add(owner.form.year.getObject());
		args.add(owner.form.department.getObject());
		args.add(owner.form.number.getObject());
		args.add(department.getObject());
		args.add(date.getObject());
		try (PreparedStatement st = getConnection().prepareStatement("CALL FRM_TRABAJOS (?,?)")) {
			st.setObject(1, "DUPLICAR");
			st.setObject(2, args);
			st.execute();
			// With no result set or no row, the owner stays on the current job.
			ResultSet rs = st.getResultSet();
			if (rs != null && rs.next())
				owner.form.find(rs.getObject("ANYO"), rs.getObject("DEPARTAMENTO"), rs.getObject("NUMERO"));
		}
	}
}
