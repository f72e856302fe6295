/*
 * Filter dialog for a ContractNoticePrintJob that binds date, department, format, copies and a
 * pending-only flag into the report parameters. After printing, finish asks whether the printed
 * notices should stop being pending. Yes runs INF_CONTRATOS_AVISOS with the collected keys and
 * commits. No clears the keys without updating the database, and Cancel leaves them in place.
 * canClose runs the same prompt and lets the dialog close only once no pending keys remain.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

class InvoiceNoticePrintDialog extends FilterDialog {

	private DateField startDate = new DateField();
	private DateField endDate = new DateField();
	private TextField department = new TextField(2);
	private TextField departments = new TextField(30);
	private TextField format = new NumberField(2);
	private TextField formats = new TextField(40);
	private TextField copies = new NumberField(2);
	private CheckBox onlyPending = new CheckBox("Sólo pendientes de imprimir");

	final ContractNoticePrintJob owner;

	/**
	 * Creates a dialog from a print job that will be updated when done.
	 * 
	 * @param notices
	 *            The report to be filtered.
	 */
	InvoiceNoticePrintDialog(ContractNoticePrintJob notices) {
		super(notices);
		owner = notices;
		// The destination is enabled and preset to the printer before buildLayout adds the owner's
		// destination field to the form.
		setDestinationEnabled(true);
		notices.setDestination("Impresora");
		setupForm();
		buildLayout();
	}

	/**
	 * Sets up form elements.
	 */
	private void setupForm() {
		FieldMap params = getParameters();
		// These names match the keys that PendingNoticeQuery.runQuery reads: PENDIENTE, FECHAINI,
		// FECHAFIN, DEPARTAMENTO and FORMATO.
		params.bind("PENDIENTE", onlyPending);
		params.bind("FECHAINI", startDate);
		params.bind("FECHAFIN", endDate);
		params.bind("DEPARTAMENTO", department);
		params.bind("FORMATO", format);
		params.bind("NUMCOPIAS", copies);
		linkLookup(department, departments, "DEPARTAMENTOS", "Departamento");
		linkLookup(format, formats, "FORAVISOS", "Formato");
		setDefault(format, 1);
		setDefault(copies, 0);
		// The pending-only box starts ticked, so by default the date checks below pass even when
		// the dates are empty.
		setDefaultState(onlyPending, true);
		addRequiredCheck(startDate, "Fecha inicio");
		addRequiredCheck(endDate, "Fecha fin");
	}

	private void addRequiredCheck(DateField field, String message) {
		addValidator(field, () -> {
			// onlyPending is read when the validator runs, not when it is added. With the box
			// unticked, an empty date throws ValidationException carrying the given label.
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
		panel.addRow("Fecha inicio:", startDate);
		panel.addLabel(" Fin:");
		panel.addField(endDate);
		panel.addLookupRow("Departamento:", department, departments);
		panel.addLookupRow("Formato:", format, formats);
		panel.addRow("Nº copias:", copies);
		panel.addRow("Destino:", owner.getDestinationField());
		getContentPane().add(panel);
	}

	@SneakyThrows
	private void updateNotices() {
		// Update notice status after printing.
		System.out.println("Actualizando...");
		// All pending keys go into one argument. The keys are cleared only after commit, so a
		// failure before that leaves them pending. SneakyThrows lets the SQLException escape the
		// task without being declared.
		try (PreparedStatement statement = getConnection().prepareStatement("CALL INF_CONTRATOS_AVISOS (?)")) {
			statement.setObject(1, owner.pendingNoticeKeys());
			statement.executeUpdate();
			getConnection().commit();
			owner.clearPendingNotices();
		}
	}

	@Override
	public void finish() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// When nothing pending was printed, the user is only told so and no update runs.
		if (!owner.hasPendingNotices()) {
			Dialogs.showMessage(this, getTitle(), "No se han impreso avisos pendientes de imprimir.", "Aceptar",
					Dialogs.INFORMATION_MESSAGE);
		} else {
			String yes = "Sí";
			String no = "No";
			String[] options = { yes, no, "Cancelar" };
			String answer = Dialogs.showOptions(this, getTitle(),
					"¿Desea que los avisos impresos ya no estén pendientes de imprimir?", options,
					Dialogs.QUESTION_MESSAGE);
			// Only an exact match on the yes or no label acts; Cancel, or a dismissed prompt,
			// keeps the keys pending.
			if (yes.equals(answer))
				runTask(this::updateNotices);
			else if (no.equals(answer))
				owner.clearPendingNotices();
		}
	}

	@Override
	public boolean canClose() {
		boolean pending = owner.hasPendingNotices();
		if (pending) {
			try {
				finish();
			} catch (AssertionError | Exception ex) {
				showError(ex);
			}
			// Pending state is checked again after finish, so Cancel, or an update that fails and
			// is reported through showError, keeps the dialog open.
			pending = owner.hasPendingNotices();
		}
		return !pending; // return true if no pending notices
	}
}
