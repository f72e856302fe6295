/*
 * Lets the user choose a warehouse, a label format and a start slot, then prints labels. It prints
 * pages, or, when the format defines both a CSV file and a command, writes the INF_ARTICETIQ rows
 * to that file and runs the command. A format change recomputes rows × columns and toggles the
 * start slot and printer choice. Codes printed either way are recorded with the owner. On close or
 * confirmPending, the user decides whether to delete them from ARTICETIQ, only forget them, or
 * keep them.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.SneakyThrows;

class LabelSetupDialog extends FilterDialog {
	private TextField		warehouseCode	= new NumberField(3);
	private TextField		warehouseName	= new TextField(40);
	private TextField		formatCode		= new NumberField(2);
	private TextField		formatName		= new TextField(40);
	private TextField		labelRows		= new NumberField(2);
	private TextField		labelColumns	= new NumberField(2);
	private TextField		labelCount		= new NumberField(4);
	private TextField		startIndex		= new NumberField(4);
	/**
	 * These hold the format's CSVFILE and CSVEXEC values; both must be set for CSV output.
	 */
	private lib.util.MutableValueHolder csvFile		= new lib.util.MutableValueHolder();
	private lib.util.MutableValueHolder csvExec		= new lib.util.MutableValueHolder();
	private ChoiceField		printerBox;

	final LabelReport		owner;


	LabelSetupDialog(LabelReport owner) {
		super(owner);
		this.owner = owner;
		printerBox = owner.getPrinterChoice();
		enableOptions(true);
		owner.setDestination("Impresora");
		buildFields();
		buildForm();
	}

	/**
	 * ALMACEN, FORMATO and INICIO are the filter keys that LabelReport and LabelPageLayout read
	 * from their params.
	 */
	private void buildFields() {
		FieldMap filter = getFilter();
		filter.bind("ALMACEN", warehouseCode);
		filter.bind("FORMATO", formatCode);
		filter.bind("INICIO", startIndex);

		bindLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
		setRequired(warehouseCode, "Almacén");

		// Formato de etiqueta
		FieldMap params = new FieldMap();
		params.bind("CODIGO", formatCode);
		params.bind("NOMBRE", formatName);
		params.bind("PAGFILAS", labelRows);
		params.bind("PAGCOLUMNAS", labelColumns);
		params.bind("CSVFILE", csvFile);
		params.bind("CSVEXEC", csvExec);
		params.bind("IMPRESORA", owner.getPrinterField());
		bindRecordLookup("CODIGO", params, "FORARTICETIQ", "Formato");

		// Número de etiquetas
		labelCount.setEnabled(false);
		// labelCount is read-only and shows rows × columns. A format change refreshes it along
		// with the CSV-dependent controls.
		onChange(formatCode, () -> {
			updateLabelCount();
			updateButtons();
		});

		setRequired(formatCode, "Formato");
		// Empezar desde etiqueta  (al validar)
		setDefault(startIndex, 1);
		// The start slot must lie between 1 and rows × columns, so a 3 × 8 format accepts 1 to 24.
		// The SQLException leaves the lambda unchecked through rethrow.
		onChange(startIndex, () -> {
			try {
				int value = (int)startIndex.getObject();
				int max = (int)labelCount.getObject();
				if(value < 1 || value > max) {
					throw new SQLException("El índice de la primera etiqueta debe estar entre 1 y " + max + ".");
				}
			} catch(Throwable e) {
				throw rethrow(e);
			}
		});
	}

	private void updateButtons() {
		// CSV output uses no start slot and no printer choice, so both are disabled and the
		// destination is set to the printer entry.
		if(csvFile.getObject() == null || csvExec.getObject() == null) {
			startIndex.setEnabled(true);
			printerBox.setEnabled(true);
		} else {
			startIndex.setEnabled(false);
			printerBox.setEnabled(false);
			printerBox.select("Impresora");
		}
	}

	private void updateLabelCount() {
		Integer rows = (Integer)labelRows.getObject();
		Integer cols = (Integer)labelColumns.getObject();
		// Without both rows and columns, the count falls back to 1.
		Integer count = 1;
		if(rows != null && cols != null) {
			count = rows * cols;
		}
		labelCount.setValue(count);
	}

	private void buildForm() {
		// Formulario
		FormPanel2 form = new FormPanel2();
		form.addRow("Almacén:", warehouseCode, warehouseName);
		form.addRow("Formato:", formatCode, formatName);
		form.startLine("Etiquetas:", labelRows);
		form.addLabel("x");
		form.addField(labelColumns);
		form.addLabel("=");
		form.addField(labelCount);
		form.addLabel("  Inicio:");
		form.addField(startIndex);
		form.startLine("Destino:", printerBox);
		getContentPane().add(form);
	}

	/**
	 * Deletes all pending codes in one MULTI_DELETE call, commits, and only then forgets them. On
	 * failure the codes stay pending and the error is rethrown.
	 */
	private void deletePendingLabels() {
		try {
			System.out.println("Actualizando...");
			try(PreparedStatement stmt = getConnection().prepareStatement(
					"CALL MULTI_DELETE ('ARTICETIQ','CODIGO',?)")) {
				stmt.setObject(1, owner.pendingCodes());
				stmt.executeUpdate();
				getConnection().commit();
				owner.clearPending();
			}
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void confirmPending()
	throws ValidationException, EOFException, FileNotFoundException,
	InterruptedIOException, UnsupportedEncodingException, SocketException {
		// With nothing pending, the user is only informed.
		if(!owner.hasPending()) {
			Dialogs.showMessage(this, getTitle(), "No se han impreso etiquetas pendientes de imprimir.",
					"Aceptar", Dialogs.INFORMATION);
			return;
		}
		String yes = "Sí";
		String no = "No";
		String[] opts = { yes, no, "Cancelar" };
		String ans = Dialogs.showOptions(this, getTitle(),
				"¿Desea que las etiquetas impresas ya no estén pendientes de imprimir?",
				opts, Dialogs.QUESTION);
		// Yes deletes the codes in a task and No forgets them without deleting. Cancel, or any
		// other answer, keeps them pending.
		if(yes.equals(ans)) {
			runTask(this::deletePendingLabels);
		} else if(no.equals(ans)) {
			owner.clearPending();
		}
	}

	@Override
	public boolean canClose() {
		// Closing is refused while codes remain pending after the question. Errors from
		// confirmPending are shown to the user instead of propagated.
		boolean pending = owner.hasPending();
		if(pending) {
			try {
				confirmPending();
			} catch(AssertionError | Exception e) {
				showError(e);
			}
			pending = owner.hasPending();
		}
		return !pending;
	}

	@SneakyThrows
	@Override
	public void printAll()
	throws EOFException, FileNotFoundException, InterruptedIOException,
	UnsupportedEncodingException, SocketException, SQLException {
		String csvfile = (String)csvFile.getObject();
		String csvexec = (String)csvExec.getObject();
		// If either the CSV file or the command is missing, normal page printing is used.
		if(csvfile == null || csvexec == null) {
			super.printAll();
		} else {
			printCsv(csvfile, csvexec);
		}
	}

	private void printCsv(String csvfile, String csvexec)
	throws ValidationException, EOFException, FileNotFoundException,
	InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The CSV file is closed by try-with-resources before the command runs.
		runTask(() -> {
			try(CsvFile csv = new CsvFile(csvfile)) {
				generateLabels(csv);
			}
			runCommand(csvexec);
		});
	}

	private void generateLabels(CsvFile csv) {
		System.out.println("Generando etiquetas...");
		try(SQLQuery query = new SQLQuery(getConnection(), "CALL INF_ARTICETIQ (?,?)")) {
			query.set(1, warehouseCode.getObject());
			query.set(2, formatCode.getObject());
			query.run();
			int ncols = query.getColumnCount();
			// Escribir nombres de columnas, empezando por la segunda.
			for(int i = 2; i <= ncols; i++) {
				csv.write(query.getColumnName(i));
			}
			csv.endLine();
			while(query.hasNext()) {
				for(int i = 2; i <= ncols; i++) {
					csv.write(query.get(i));
				}
				csv.endLine();
				// Every exported row counts as printed, once per row, whatever its NUMERO value.
				owner.storePrinted(query.get("CODIGO"));
				query.next();
			}
		}
	}

	/**
	 * Runs the command, copies its standard output to System.out and waits for it to end.
	 * Failures, including interruption during join or waitFor, are rethrown unchecked.
	 */
	private void runCommand(String exec) {
		try {
			Process proc = lib.util.SystemUtil.exec(exec);
			InputStream out = proc.getInputStream();
			InputStream err = proc.getErrorStream();
			StringBuilder buf = new StringBuilder();
			Thread errReader = new Thread(() -> {
				try {
					for(int c; (c = err.read()) != -1;) {
						buf.append((char)c);
					}
				} catch(java.io.IOException e) {
					// The error output is closed: what was read stands.
				}
			});
			errReader.start();
			// Stderr is drained on a separate thread while stdout is read. Any stderr output is
			// treated as failure, even when the exit code is zero.
			for(int c; (c = out.read()) != -1;) {
				System.out.write(c);
			}
			// Joining the reader thread before buf is read makes all of its appends visible here.
			errReader.join();
			proc.waitFor();
			if(buf.length() > 0) {
				throw new SQLException(buf.toString());
			}
		} catch(Throwable e) {
			throw rethrow(e);
		}
	}

	// Relanza la excepción sin necesidad de declararla.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// This is the same unchecked rethrow as in LabelReport, and it never returns normally.
		throw (T)thrown;
	}
}
