/*
 * Filter dialog for a JobPrintReport that binds the job print filters into the report parameters
 * and offers a pending-only switch. After printing, finish asks whether the printed jobs should
 * stop being pending. Yes sends JobPrintReport.collectJobs to INF_CONTRATOS_TRABAJOS and commits.
 * No only clears the recorded keys, and Cancel keeps them. canClose lets the dialog close only
 * when no job keys remain.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

class JobPrintDialog extends FilterDialog {

	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	private TextField department = new TextField(2);
	private TextField departments = new TextField(30);
	private TextField format = new NumberField(2);
	private TextField formats = new TextField(40);
	private TextField copies = new NumberField(2);
	private CheckBox onlyPending = new CheckBox("Sólo Pendientes de Imprimir");

	final JobPrintReport owner;

	/**
	 * Creates a dialog from a print job that will be updated when done.
	 * 
	 * @param report
	 *            The report to be filtered.
	 */
	JobPrintDialog(JobPrintReport report) {
		super(report);
		owner = report;
		setDestinationEnabled(true);
		// The printer destination is preset before buildLayout adds the owner's destination field.
		report.setDestination("Impresora");
		setupForm();
		buildLayout();
	}

	/**
	 * Sets up form elements.
	 */
	private void setupForm() {
		FieldMap params = getParameters();
		// These names match the keys that JobPrintQuery.buildQuery reads, in the same order as its
		// five procedure arguments.
		params.bind("PENDIENTE", onlyPending);
		params.bind("FECHAINI", startDate);
		params.bind("FECHAFIN", endDate);
		params.bind("DEPARTAMENTO", department);
		params.bind("FORMATO", format);
		params.bind("NUMCOPIAS", copies);
		linkLookup(department, departments, "DEPARTAMENTOS", "Departamento");
		// Same as the notice dialog except for the format lookup table, which lists job formats
		// here.
		linkLookup(format, formats, "FORTRABAJOS", "Formato");
		setDefault(format, 1);
		setDefault(copies, 0);
		setDefaultState(onlyPending, true);
		addRequiredCheck(startDate, "Fecha Inicio");
		addRequiredCheck(endDate, "Fecha Fin");
	}

	private void addRequiredCheck(DateField field, String message) {
		addValidator(field, () -> {
			// The check depends on onlyPending at validation time: ticked, empty dates pass;
			// unticked, an empty date fails with the given label.
			if (!onlyPending.isSelected() && field.getObject() == null) {
				throw new ValidationException(message);
			}
		});
	}

	/**
	 * Builds the form's layout.
	 */
	private void buildLayout() {
		FormPanel2 panel = new FormPanel2();
		panel.addRow("", onlyPending);
		panel.addRow("Fecha Inicio:", startDate);
		panel.addLabel(" Fin:");
		panel.addField(endDate);
		panel.addLookupRow("Departamento:", department, departments);
		panel.addLookupRow("Formato:", format, formats);
		panel.addRow("Nº copias:", copies);
		panel.addRow("Destino:", owner.getDestinationField());
		getContentPane().add(panel);
	}
	
	@SneakyThrows
	private void updateJobs() {
		// Update job status after printing.
		System.out.println("Actualizando...");
		// collectJobs turns each "year,department,number" key into an integer, string and integer
		// row. The keys are cleared only after a successful commit.
		try (PreparedStatement statement = getConnection().prepareStatement("CALL INF_CONTRATOS_TRABAJOS (?)")) {
			statement.setObject(1, owner.collectJobs());
			statement.executeUpdate();
			getConnection().commit();
			owner.clearPending();
		}
	}
	
	@Override
	public void finish() throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// No recorded jobs means nothing to update, so the user only gets an information message.
		if (!owner.hasPending()) {
			Dialogs.showMessage(this, getTitle(), "No se han impreso trabajos " +
					"pendientes de imprimir.", "Aceptar", Dialogs.INFORMATION_MESSAGE);
		} else {
			String yes = "Sí";
			String no = "No";
			String[] options = { yes, no, "Cancelar" };
			String answer = Dialogs.showOptions(this, getTitle(), "¿Desea que los trabajos impresos ya no estén pendientes de imprimir?", options, Dialogs.QUESTION_MESSAGE);
			// Yes updates the database in a task, No drops the keys locally, and any other answer
			// keeps them pending.
			if (yes.equals(answer)) runTask(this::updateJobs);
			else if (no.equals(answer)) owner.clearPending();
		}
	}

	@Override
	public boolean canClose() {
		boolean pending = owner.hasPending();
		if (pending) {
			try {
				finish();
			} catch (AssertionError | Exception ex) {
				showError(ex);
			}
			// Checked again after finish, so the dialog stays open if the user cancelled or the
			// update failed.
			pending = owner.hasPending();
		}
		return !pending; // return true if no pending jobs
	}
}
