/*
 * Asks for a series and date, then runs the owner's DUPLICAR menu statement for the current
 * budget. reset prefills the series and its name from the budget form and sets the date to today.
 * generate appends series and date to the array that buildMenuArray returns for the statement. It
 * then reads ANYO, SERIE and NUMERO from the first result row and later moves the budget form to
 * that record.
 */
package app.sales;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class DuplicateBudgetDialog extends BaseDialog {

	final QuoteBasePanel owner;
	private TextField series = new TextField(2), seriesName = new TextField(30);
	private TextField date = new DateField();

	DuplicateBudgetDialog(QuoteBasePanel owner) {
		super(owner.getOwnerWindow(), "Presupuestos - Duplicar");
		this.owner = owner;
		setupFields();
		buildLayout();
	}

	private void setupFields() {
		linkCodeLookup(series, seriesName, "PRESUPSERIES", "Serie");
		requireField(series, "Serie");
		setDefault(date, XDate.CURRENT);
	}

	private void buildLayout() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addCodeRow("Serie:", series, seriesName);
		panel.addRow("Fecha:", date);
		getContentPane().add(panel);
	}

	@Override
	public void reset() {
		// The budget form's current series is the starting choice, with its name copied too, so
		// the lookup need not run.
		series.setValue(owner.budgetForm.series.getObject());
		seriesName.setValue(owner.budgetForm.serieName.getObject());
		date.setValue(new XDate());
		super.reset();
	}

	@Override
	@SneakyThrows
	public void generate() {
		try (PreparedStatement st = owner.prepareMenuStatement("DUPLICAR")) {
			XArray keys = owner.buildMenuArray(st);
			keys.add(series.getObject());
			keys.add(date.getObject());
			ResultSet rs = st.executeQuery();
			rs.next();
			// The values are copied into locals so the deferred lambda can use them after the
			// statement closes. The local series shadows the field.
			Integer year = (Integer)rs.getObject("ANYO");
			String series = rs.getString("SERIE");
			Integer number = (Integer)rs.getObject("NUMERO");
			// Show the new budget once the dialog has finished
			EventQueue.invokeLater(() -> {
				try {
					FieldMap map = owner.budgetForm.getKeys();
					map.put("ANYO", year);
					map.put("SERIE", series);
					map.put("NUMERO", number);
					owner.budgetForm.locate(map);
				} catch (AssertionError | Exception f) {
					showError(f);
				}
			});
		}
	}

}
