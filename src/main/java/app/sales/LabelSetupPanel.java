/*
 * Gathers the transport agency, label format, first label position and destination for printing
 * pending package labels. Format lookups fill the sheet grid, printer and CSV fields, and from
 * them it derives the label count and which controls are enabled. When the chosen format has both
 * a CSV file and a command, runPrint exports labels to the file and runs the command instead of
 * printing. Every note written is recorded on the owning panel, and on close the user chooses
 * whether those notes stop being pending in the database.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XArray;

import lombok.Lombok;
import lombok.SneakyThrows;

public
class LabelSetupPanel
	extends FilterDialog
{
	final PendingLabelsPanel owner;

	private TextField agencyField;
	private TextField agencyNameField;
	private TextField formatField;
	private TextField formatNameField;
	private TextField labelRowsField;
	private TextField labelColsField;
	private TextField labelCountField;
	private TextField startField;
	private MutableValueHolder csvFileField;
	private MutableValueHolder csvExecField;
	private ChoiceField destinationField;

	LabelSetupPanel(PendingLabelsPanel owner)
	{
		super(owner);
		this.owner = owner;
		agencyField = new NumberField(owner.service.getCodeWidth());
		agencyNameField = new TextField(40);
		formatField = new NumberField(2);
		formatNameField = new TextField(40);
		labelRowsField = new NumberField(2);
		labelColsField = new NumberField(2);
		labelCountField = new NumberField(4);
		startField = new NumberField(4);
		csvFileField = new MutableValueHolder();
		csvExecField = new MutableValueHolder();
		destinationField = owner.createDestinationField();
		owner.setDefaultDestination("Impresora");
		setPrintEnabled(true);
		setupFields();
		layoutForm();
	}

	private void
	setupFields()
	{
		// These three keys form the request that the query and the print job read as ATRANSPORTE,
		// FORMATO and INICIO.
		FieldMap params = getParameters();
		params.put("ATRANSPORTE",agencyField);
		params.put("FORMATO",formatField);
		params.put("INICIO",startField);

		TransportAgencyWindow.linkAgency(this,agencyField,agencyNameField,"Agencia transporte");

		FieldMap filter = new FieldMap();
		filter.put("CODIGO",agencyField);
		// FORATBUL from the agency lookup is bound to formatField through a chained holder.
		filter.put("FORATBUL",new DefaultChainedValueHolder(formatField,null));
		addLookup("CODIGO",filter,"ATRANSPORTES");

		FieldMap format = new FieldMap();
		format.put("CODIGO",formatField);
		format.put("NOMBRE",formatNameField);
		format.put("PAGFILAS",labelRowsField);
		format.put("PAGCOLUMNAS",labelColsField);
		format.put("IMPRESORA",owner.getPrinterField());
		format.put("CSVFILE",csvFileField);
		format.put("CSVEXEC",csvExecField);
		// Choosing a format fills its name, grid size, printer and both CSV fields, which later
		// decide between printing and exporting.
		addTitledLookup("CODIGO",format,"FORATBULTOS","Formato");

		labelCountField.setEnabled(false);
		// The count is recomputed before the controls are updated, using the grid values the
		// format supplies.
		onChange(formatField,() ->
			{
				updateLabelCount();
				updateControls();
			});

		setRequired(formatField,"Formato");
		setDefault(startField,Integer.valueOf(1));
		// the first label to use must be a position on the sheet
		onChange(startField,() ->
			{
				try
				{
					// With a 3 by 4 grid the count is 12, so a start of 13 or 0 is rejected with a
					// message naming 12 as the upper bound.
					int from = ((Integer)startField.getObject()).intValue();
					int to = ((Integer)labelCountField.getObject()).intValue();
					if (from < 1 || from > to)
					{
						throw new SQLException(
							"El índice de la primera etiqueta debe estar entre 1 y "
							+ to + ".");
					}
				}
				catch (Throwable e)
				{
					// sneakyThrow rethrows the checked exception unchanged, since the lambda
					// cannot declare it.
					throw Lombok.sneakyThrow(e);
				}
			});
	}

	private void
	updateControls()
	{
		// Export mode needs both CSV values, the same test runPrint uses, so one value alone
		// leaves the normal printing controls enabled.
		if (csvFileField.getObject() != null
			&& csvExecField.getObject() != null)
		{
			startField.setEnabled(false);
			destinationField.setEnabled(false);
			// In export mode the start position is not used and the destination is pinned to the
			// printer choice.
			destinationField.select((Object)"Impresora");
		}
		else
		{
			startField.setEnabled(true);
			destinationField.setEnabled(true);
		}
	}

	private void
	updateLabelCount()
	{
		Integer rows = (Integer)labelRowsField.getObject();
		Integer cols = (Integer)labelColsField.getObject();
		// Without both grid values the count falls back to 1.
		Integer result = 1;
		if (rows != null && cols != null)
		{
			result = Integer.valueOf(rows.intValue() * cols.intValue());
		}
		labelCountField.setValue(result);
	}

	private void
	layoutForm()
	{
		FormPanel2 f = new FormPanel2();
		f.addRow("Agencia:",agencyField,agencyNameField);
		f.addRow("Formato:",formatField,formatNameField);
		f.newRow("Etiquetas:",labelRowsField);
		f.addLabel("x");
		f.addField(labelColsField);
		f.addLabel("=");
		f.addField(labelCountField);
		f.addLabel("  Inicio:");
		f.addField(startField);
		f.newRow("Destino:",destinationField);
		getContentPane().add(f);
	}

	private void
	commitMarks(final XArray entries)
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		System.out.println("Actualizando...");
		// The database update runs as a job on the panel's connection, and the pending set is
		// emptied only after that call returns.
		runJob(() -> owner.markPrinted(entries,getConnection()));
		owner.clearPending();
	}

	@Override
	@SneakyThrows
	public void
	refreshPending()
	{
		// The window is created once and kept on the owner, so later refreshes reuse it.
		if (owner.printTask == null)
		{
			owner.printTask = new PendingPackagesWindow(owner);
		}
		owner.printTask.refresh();
	}

	private void
	askMarkPrinted()
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		// This is reached only from confirmClose after a pending check.
		if (!owner.hasPending())
		{
			Dialogs.showMessage(this,
				getTitle(),
				"No se han impreso etiquetas pendientes de imprimir.",
				"Aceptar",
				Dialogs.INFO);
			return;
		}

		String yes = "Sí";
		String no = "No";
		String[] options = new String[]{yes,no,"Cancelar"};
		String choice = Dialogs.showOptions(this,
			getTitle(),
			"¿Desea que las etiquetas impresas ya no estén pendientes de imprimir?",
			options,
			Dialogs.QUESTION);

		// Yes writes the marks and clears the set, No clears it without touching the database, and
		// Cancel or a dismissed dialog leaves the set as it is.
		if (yes.equals(choice))
		{
			commitMarks(owner.pendingEntries());
		}
		else if (no.equals(choice))
		{
			owner.clearPending();
		}
	}

	@Override
	public boolean
	confirmClose()
	{
		boolean pending = owner.hasPending();
		if (pending)
		{
			try
			{
				askMarkPrinted();
			}
			catch (AssertionError|Exception e)
			{
				showError(e);
			}
			// The set is checked again after the dialog, so Cancel or a failed update keeps the
			// window open.
			pending = owner.hasPending();
		}
		return !pending;
	}

	@Override
	@SneakyThrows
	public void
	runPrint()
		throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException
	{
		String csvFile = (String)csvFileField.getObject();
		String command = (String)csvExecField.getObject();
		if (csvFile != null && command != null)
		{
			exportLabels(csvFile,command);
		}
		else
		{
			super.runPrint();
		}
	}

	private void
	exportLabels(final String csvFile, final String command)
		throws ValidationException, EOFException,
			FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException
	{
		// The CSV file is closed at the end of its try block before the command runs, so the
		// command reads a complete file.
		runJob(() ->
			{
				try (CsvFile out = new CsvFile(csvFile))
				{
					try (SQLQuery packages = owner.runQuery(getConnection(),getParameters()))
					{
						writeLabels(out,packages);
					}
				}
				owner.runCommand(command);
			});
	}

	private void
	writeLabels(CsvFile out, SQLQuery packages)
	{
		System.out.println("Generando etiquetas...");
		// The template's field order fixes the column order of the header and of every data line.
		FieldMap record = owner.newRecordTemplate();
		int n = record.getFieldCount();
		int c;
		for (c = 1; c <= n; ++c)
		{
			out.write(record.getName(c));
		}
		out.newLine();
		// one CSV line per package of each delivery note
		while (packages.hasNext())
		{
			// No formatters are passed, so date and weight are written as the query returns them.
			owner.fillRecord(record,packages,null,null);
			// Every note written is recorded, so closing the dialog later offers to mark it
			// printed.
			owner.recordPending(record);
			// Each package gets its own identical line: a note with BULTOS 3 writes three lines.
			for (c = 0; c < record.getInt("BULTOS"); ++c)
			{
				for (int k = 1; k <= n; ++k)
				{
					out.write(record.getValue(k));
				}
				out.newLine();
			}
			packages.next();
		}
		packages.close();
	}
}
