/*
 * Lists sales invoices whose client has an invoice email address, lets the user select some,
 * attach files and choose a digital signature, then sends them through the VenFacPrn report with
 * Mail output. The table is loaded at construction and reloaded each time the frame is activated.
 * Attachments live in an ordered set mirrored by one row per file in the attachments tab, whose
 * title shows the count. execute builds the report arguments from the target rows, the attachments
 * and the signature choice.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.Function;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.XArray;
import lib.util.XorStringCodec;

@SuppressWarnings("serial")
class EmailInvoicesPanel extends BaseWindow2 {

	/**
	 * The signature checkbox is enabled only when signature settings exist; the visible-signature
	 * checkbox follows it through the change listener.
	 */
	private CheckBox signCheckbox;
	private CheckBox visibleSignCheckbox;

	private ColumnSet pendingTable;
	private TabbedPane tabs;
	private JPanel attachmentsPanel;

	/**
	 * Insertion-ordered set of Files: it keeps the order shown on screen and refuses duplicates,
	 * which addAttachment relies on.
	 */
	private LinkedHashSet attachments;

	final EmailInvoicesFrame frame;


	EmailInvoicesPanel(EmailInvoicesFrame frame) {
		super(frame);
		this.frame = frame;

		signCheckbox = new CheckBox("Enviar facturas con firma digital");
		visibleSignCheckbox = new CheckBox("Firma visible al pie del documento");
		tabs = new TabbedPane();
		attachmentsPanel = new JPanel();
		attachments = new LinkedHashSet<>();

		setResizable(true);
		setExpandable(true);

		SignatureSettings ss = getApp().getSignatureSettings();

		signCheckbox.setEnabled(ss != null);

		// Each change re-enables the visible-signature box only while signing is on and resets its
		// state. Turning signing on with a visible default checks it; turning signing off clears
		// it.
		signCheckbox.addChangeListener(e -> {
			boolean b = signCheckbox.isSelected();
			visibleSignCheckbox.setEnabled(b);
			if (ss != null) visibleSignCheckbox.setSelected(b && ss.isVisibleByDefault());
		});

		// With signature settings available, signing starts selected.
		setInitial(signCheckbox, ss != null);

		initPendingTable();
		addInternalFrameListener(new EmailInvoicesFrameListener(this, frame));
		buildUi();
	}


	/**
	 * athos holds the three key columns: it is the table key and also the join columns to IVAREP.
	 */
	private void initPendingTable() {
		String athos  = "ANYO,SERIE,NUMERO";
		String serie = "IMPRIMIR,ANYO,SERIE,NUMERO";

		pendingTable = new ColumnSet(9, getConnection(), "VENFACTURAS", athos, 1, true);
		pendingTable.addNumericColumn("ANYO", "Año", 4, serie);
		pendingTable.addTextColumn("SERIE", "S", 2, serie);
		pendingTable.addNumericColumn("NUMERO", "Nº", 6, serie);
		pendingTable.addDateColumn("FECHA", "Fecha");
		pendingTable.addCodeColumn("CLIENTE", "", frame.config.getCodeLength());
		pendingTable.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
		// The client name comes from CONTACTOS, matched on the client's type and code.
		pendingTable.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
		pendingTable.addNameColumn("X.NOMBREF", "Cliente", 30);
		pendingTable.addJoin(athos, athos, "IVAREP I");
		pendingTable.addField("I.BASEEX");
		pendingTable.addField("I.GASTOSF");

		// Fetches base, VAT and surcharge for four VAT brackets; they are not shown as columns but
		// feed the computed total.
		for (int k = 1; k <= 4; k++)
		{
			pendingTable.addField("I.IVABIM" + k);
			pendingTable.addField("I.IVAIMP" + k);
			pendingTable.addField("I.RECIMP" + k);
		}

		// Total = BASEEX + GASTOSF + the sum over brackets 1 to 4 of IVABIM, IVAIMP and RECIMP.
		// For example, 10 + 5 + 100 + 21 + 0, with the other brackets zero, gives 136.
		pendingTable.addComputedColumn("Total factura", 9, 2, (Function<FieldMap, Object>) row -> {
			BigDecimal bd = row.getDecimal("I.BASEEX").add(row.getDecimal("I.GASTOSF"));
			for (int k = 1; k <= 4; k++)
				bd= bd.add(row.getDecimal("I.IVABIM" + k)).add(row.getDecimal("I.IVAIMP" + k)).add(row.getDecimal("I.RECIMP" + k));
			return bd;
		});

		pendingTable.addJoin("C.MONEDA", "CODIGO", "MONEDAS M");
		pendingTable.addLabelColumn("M.SIMBOLO", "", 3);
		// Only invoices whose client has FACMAIL set are listed.
		pendingTable.addCondition("C.FACMAIL<>NULL");

		pendingTable.load();
	}


	/**
	 * Copies the key of the current row when there is one and forces IMPRIMIR to true. The reload
	 * is queued on the event thread rather than run inside the activation callback.
	 */
	final void refreshPendingInvoices() {
		FieldMap fields = pendingTable.getCurrentRow();
		FieldMap baseFields = new FieldMap("IMPRIMIR", "ANYO", "SERIE", "NUMERO");
		if (fields != null) baseFields.copyFrom(fields);

		baseFields.put("IMPRIMIR", true);

		EventQueue.invokeLater(() -> pendingTable.reload(baseFields, true));
	}


	private void buildUi() {
		SearchField attachButton = new SearchField("Adjuntar fichero");
		attachButton.addActionListener(e -> chooseAttachment());

		FormPanel2 sign = new FormPanel2();
		sign.setBorder(new EmptyBorder(4,4,4,4));
		sign.addLineComponent(signCheckbox);
		sign.addInline("", visibleSignCheckbox);

		JPanel top = new JPanel(new BorderLayout());

		// The signing controls are added only when signature settings exist; the attach button is
		// always shown.
		if (getApp().getSignatureSettings() != null)
		top.add(sign, BorderLayout.WEST);
		top.add(attachButton, BorderLayout.EAST);

		// Tabbed pane

		tabs.addTab("Facturas pendientes de envíar", pendingTable);

		attachmentsPanel.setLayout(new BoxLayout(attachmentsPanel, BoxLayout.Y_AXIS));
		attachmentsPanel.setBorder(new EmptyBorder(4,4,4,4));

		JPanel p2 = new JPanel(new BorderLayout());
		p2.add(attachmentsPanel, BorderLayout.NORTH);

		ScrollPane sp2 = new ScrollPane(p2);
		sp2.setBorder(null);

		// The attachments tab is at index 1, and addAttachment updates it by that index, so the
		// tab order must stay fixed.
		tabs.addTab("Ficheros adjuntos: 0", sp2);

		FormPanel2 bottom = new FormPanel2();
		bottom.addLineLabel("");
		bottom.addLabel("Pulse ");
		bottom.addIconLabel(AppIcons.EXECUTE);
		bottom.addLabel(" para enviar por e-mail estas facturas.");

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
	}


	/**
	 * The menu is built once and cached on the frame, so later calls reuse the same items.
	 */
	@Override
	public void showMenu() {
		String seeInvoice = "Consultar factura";
		String markAll = "Seleccionar todas las facturas";

		if (frame.menu == null)
		{
			frame.menu = new PopupMenu(getApp(), "Menú");
			frame.menu.addItem(seeInvoice);
			frame.menu.addItem(markAll);
		}

		Object cmd = frame.menu.choose();

		if (seeInvoice.equals(cmd))
		{	FieldMap fields = pendingTable.getCurrentRow();
			if (fields != null)
			{
				FieldMap keyFields = new FieldMap("ANYO", "SERIE", "NUMERO");
				keyFields.copyFrom(fields);

				getApp().openForm("VENFACTURAS", keyFields);
			}
		}
		else if (markAll.equals(cmd))
		{
			pendingTable.selectAll();
		}
	}


	private void chooseAttachment() {
		ExportDialog fc = new ExportDialog();
		if (fc.select(this))
		{	addAttachment(fc.getFile());
		}
	}


	/* Añade un fichero a la lista y genera el GUI con el botón 'eliminar'. */
	private void addAttachment(final File file) {
		// A file already in the set returns here, so it gets no second row and the count is
		// unchanged.
		if (!attachments.add(file)) return;

		SearchField button = new SearchField(AppIcons.REMOVE);
		button.setMargin(new Insets(0,1,0,1));

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT,1,1));
		p.add(button);
		p.add(new JLabel(" : "));
		p.add(new JLabel(file.getName()));

		attachmentsPanel.add(p);
		attachmentsPanel.revalidate();

		tabs.setTitleAt(1, "Ficheros adjuntos: " + attachments.size());
		tabs.setSelectedIndex(1);

		// Removing a file drops it from the set and its row from the panel and updates the count,
		// but leaves the selected tab alone.
		button.addActionListener(e ->
		{	attachments.remove(file);
			attachmentsPanel.remove(p);
			attachmentsPanel.revalidate();
			tabs.setTitleAt(1, "Ficheros adjuntos: " + attachments.size());
		});
	}


	/**
	 * The count shown is the selected rows when there is a selection, otherwise the total of
	 * pending invoices.
	 */
	@Override
	public boolean confirmSend() {
		StringBuilder buf = new StringBuilder();
		buf.append("¿Desea enviar por e-mail ");

		if (pendingTable.hasSelection())
			buf.append("las facturas seleccionadas");
		else
			buf.append("todas las facturas pendientes");

		buf.append(signCheckbox.isSelected() ? " con " : " sin ");
		buf.append("firma digital?");

		buf.append("\n\nNº de facturas: ");
		buf.append(pendingTable.hasSelection() ? pendingTable.getSelectedCount() : pendingTable.getTotalCount());

		return MessageBox.confirm(this, frame.getCaption(), buf.toString(), "Sí", "No", MessageBox.QUESTION);
	}


	/**
	 * When signing is on, the visible flag is applied and the password is encoded as PASSWD; if
	 * the settings check fails, nothing is sent.
	 */
	@Override
	public void execute() throws EOFException,
	                                   FileNotFoundException,
	                                   InterruptedIOException,
	                                   UnsupportedEncodingException,
	                                   SocketException,
	                                   SQLException {

		ArrayList<FieldMap> list = pendingTable.getTargetRows();
		XArray data = null;

		byte[] pfx = null;

		if (signCheckbox.isSelected())
		{	SignatureSettings ss = getApp().getSignatureSettings();
			ss.setVisibleSignature(visibleSignCheckbox.isSelected());
			pfx = XorStringCodec.encode(ss.getPassword());
			if (!ss.check()) return;
		}

		// With no target rows, data stays null; otherwise each entry is a three-element array of
		// year, series and number.
		if (!list.isEmpty())
		{
			data = new XArray(list.size());

			for (FieldMap row : list)
			{
				XArray a2 = new XArray(3);
				a2.add(row.get("ANYO"));
				a2.add(row.get("SERIE"));
				a2.add(row.get("NUMERO"));
				data.add(a2);
			}
		}

		// Both print and mail flags are set, and attachments are passed in the order they were
		// added.
		FieldMap args = new FieldMap("FACPRN", "FACMAIL", "VENFACTURAS", "ADJUNTOS", "PASSWD");
		args.put("FACPRN", true);
		args.put("FACMAIL", true);
		args.put("VENFACTURAS", data);
		args.put("ADJUNTOS", new XArray(attachments));
		args.put("PASSWD", pfx);
		ReportBase rpt = getApp().getReport("VenFacPrn");
		rpt.setOutput("Mail");
		rpt.start(args);
	}

}
