package app.sales;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import lib.util.FileAttachment;
import lib.util.MutableValueHolder;
import lib.util.SmtpMailer;
import lib.util.XMap;

/**
 * Sends a document by e-mail. The document's key (year, series, number) is typed in this window,
 * or given by the window that opens it (fillFromLine); its options (format, subject and text) are
 * asked in the sign dialog that each kind of document gives, and accepting them fills the
 * addresses of this window. Without them (Opciones...), the options start with their initial
 * values as the document is given or typed, or as it is sent, and fill the addresses the same way.
 * Sending prints the document to a PDF file and mails it, attached, to each address that holds a
 * value, through the mail account of the document's format.
 */
public abstract class MailFormDialog extends BaseDialog3 {

	private final List<TextField> addresses = new ArrayList<>();
	/** The fields of the document's key, by the column of the options they fill. */
	private final Map<String, TextField> keyFields = new java.util.LinkedHashMap<>();
	private static final String[][] KEY = { { "ANYO", "Año" }, { "SERIE", "Serie" }, { "DEPARTAMENTO", "Departamento" }, { "NUMERO", "Número" } };
	private final FormPanel2 addressPanel = new FormPanel2();
	private SignDialog signDialog;
	/** The document's key that the options were last shown or started with (none yet: null). */
	private List<Object> startedKey;
	private final BaseWindow2 window;

	public MailFormDialog(AppContext context, String title) {
		super(context, title);
		window = new BaseWindow2(this) {
			@Override
			public void execute() throws java.io.EOFException, java.io.FileNotFoundException,
					java.io.InterruptedIOException, java.sql.SQLException, java.net.SocketException,
					java.io.UnsupportedEncodingException, ValidationException {
				MailFormDialog.this.send();
			}

			@Override
			public void addNotify() {
				super.addNotify();
				addKeyFields();
			}
		};
		JButton options = new JButton("Opciones...");
		options.addActionListener(e -> execute(this::editOptions));
		JPanel buttons = new JPanel();
		buttons.add(options);
		addressPanel.setBorder(new FormBorder());
		window.getContentPane().add(addressPanel, BorderLayout.CENTER);
		window.getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** The format that prints the document. */
	protected abstract ExportFormat createContext();

	/** The options of the document: its key, format, subject and text. */
	protected abstract SignDialog createSignDialog();

	/** The values the format prints the document with, read from the options. */
	protected abstract XMap createOptionsMap();

	/** Adds an address that the document goes to, under the given label. */
	protected void addField(String label) {
		TextField field = new TextField(50);
		field.setUppercase(false);
		addresses.add(field);
		addressPanel.addRow(label + ":", field);
	}

	/** Puts an address in the field of that position (in the order the fields were added). */
	public void setFieldValue(int index, String address) {
		addresses.get(index).setObject(address);
	}

	private SignDialog options() {
		if (signDialog == null)
			signDialog = createSignDialog();
		return signDialog;
	}

	private void editOptions() {
		copyKey();
		startedKey = key();
		options().showDialog();
	}

	/**
	 * Starts the options as showing and accepting them does, for the document's key: their initial
	 * values (the format), the rows that their links read, and the addresses and the subject that
	 * their accept fills.
	 */
	private void startOptions() {
		options().pack();
		options().accept();
		options().dispose();
		startedKey = key();
	}

	/** The values of the document's key in the options. */
	private List<Object> key() {
		List<Object> key = new ArrayList<>();
		for (String[] k : KEY)
			if (options().getFields().has(k[0]))
				key.add(options().getFields().get(k[0]));
		return key;
	}

	/**
	 * The fields of the key of the documents numbered by year (year, series, number) that the
	 * options hold, above the addresses; made as the window first shows (the options made with
	 * the window would show themselves).
	 */
	private void addKeyFields() {
		if (!keyFields.isEmpty() || !options().getFields().has("ANYO"))
			return;
		FormPanel2 keyPanel = new FormPanel2();
		keyPanel.setBorder(new FormBorder("Documento"));
		for (String[] k : KEY)
			if (options().getFields().has(k[0])) {
				TextField f = "SERIE".equals(k[0]) || "DEPARTAMENTO".equals(k[0]) ? new TextField(2, true) : new NumberField("ANYO".equals(k[0]) ? 4 : 6);
				f.setObject(options().getFields().get(k[0]));
				// A key typed fills the addresses of that document.
				f.addValidator(advance -> {
					copyKey();
					if (!key().equals(startedKey))
						startOptions();
					return true;
				});
				keyFields.put(k[0], f);
				keyPanel.addRow(k[1] + ":", f);
			}
		if (!keyFields.isEmpty()) {
			window.getContentPane().add(keyPanel, BorderLayout.NORTH);
			window.pack();
		}
	}

	/** Puts the key typed into the options, whose links read the document's rows with it. */
	private void copyKey() {
		for (Map.Entry<String, TextField> k : keyFields.entrySet())
			options().getFields().put(k.getKey(), k.getValue().getObject());
	}

	/** The values of the document that the window opening this one hands over (its key). */
	@Override
	public void fillFromLine(FieldMap values) {
		for (String name : values.getColumnNames()) {
			if (keyFields.containsKey(name))
				keyFields.get(name).setObject(values.get(name));
			if (options().getFields().has(name))
				options().getFields().put(name, values.get(name));
		}
		startOptions();
	}

	/** The addresses that hold a value. */
	List<String> recipients() {
		List<String> to = new ArrayList<>();
		for (TextField f : addresses) {
			Object v = f.getObject();
			if (v != null && !v.toString().trim().isEmpty())
				to.add(v.toString().trim());
		}
		return to;
	}

	/** Prints the document to a PDF file and mails it to each address. */
	void send() throws ValidationException {
		SignDialog o = options();
		copyKey();
		if (!key().equals(startedKey))
			startOptions();
		List<String> to = recipients();
		if (to.isEmpty())
			throw new ValidationException("Falta la dirección de e-mail.");
		XMap values = createOptionsMap();
		ExportFormat format = createContext();
		FieldMap params = new FieldMap();
		for (Object e : values.entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
			params.bind(String.valueOf(entry.getKey()), new MutableValueHolder(entry.getValue()));
		}
		ReportBase report = new ReportBase(getContext(), getTitle()) {
			@Override
			ExportFormat createFormat() {
				return format;
			}
		};
		execute(() -> {
			try {
				File pdf = File.createTempFile("documento", ".pdf");
				try {
					report.writePdf(pdf, params);
					SmtpMailer mailer = format.getMailer();
					if (mailer == null)
						mailer = getContext().getEnvironment().getMailSettings();
					if (mailer == null)
						throw new ValidationException("No se ha configurado la cuenta de correo.");
					String subject = String.valueOf(o.subjectField.getObject() == null ? getTitle() : o.subjectField.getObject());
					Object text = o.messageArea.getObject();
					for (String address : to)
						MailLog.record(getContext().getConnection(), mailer.send(address, subject,
								text == null ? "" : text.toString(), new FileAttachment(pdf, "documento.pdf")),
								address, null, null);
				} finally {
					pdf.delete();
				}
			} catch (java.sql.SQLException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new java.sql.SQLException(e.getMessage(), e);
			}
		});
	}
}
