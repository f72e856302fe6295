package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

/**
 * Header of a packing list over a VENALBARANES delivery note keyed by ANYO,SERIE,NUMERO, which
 * cannot be inserted here. Saving sends the header through VENALBPACK_REGISTRAR with ALB_UPDATE,
 * and deleting sends the key with ALB_DELETE. buildPanel puts the BultosPanel grid under a Bultos
 * tab. applyResult is where the results of bulto inserts and deletes update this header's BULTOS
 * and PESO and reposition the bulto grid. onAction exports the note's bulto lines to an Excel
 * file.
 */
class PackingListPanel extends BaseForm {

	private TextField yearField = new NumberField(4);
	private TextField serieField = new TextField(2);
	private TextField numberField = new NumberField(6);

	TextField packDateField = new DateField();
	private TextAreaPanel observationsField = new TextAreaPanel();
	private TextField clientCodeField;
	private TextField clientNameField;
	/**
	 * Receives the client's FORVENALBPACK through the CLIENTES lookup.
	 */
	MutableValueHolder forwardingTag;

	private TextField agencyField;
	private TextField agencyNameField;
	private TextField bultosField;
	private TextField weightField;
	private TextField volumeField;

	final PackingListForm owner;
	/** What the window asks to run from this panel; PackingListForm gives none. */
	ThrowingRunnable callback;

	PackingListPanel(PackingListForm owner) {
		super(owner, "VENALBARANES", "Packing list");
		this.owner = owner;
		clientCodeField = new NumberField(owner.db.getCodeLength());
		clientNameField = new TextField(40);
		forwardingTag = new MutableValueHolder();

		agencyField = new NumberField(owner.db.getCodeLength());
		agencyNameField = new TextField(40);
		bultosField = new NumberField(4, false);
		weightField = new DecimalField(9, 3, false);
		volumeField = new TextField(15);

		setDeleteEnabled(true);
		// Records come from existing notes reached by the searches below, so insert stays off.
		setInsertEnabled(false);
		bindFields();
	}

	private void bindFields() {
		FieldMap line = getRecord();
		line.bind("ANYO", yearField);
		line.bind("SERIE", serieField);
		line.bind("NUMERO", numberField);
		line.bind("FECHAPACK", packDateField);
		line.bind("TEXTOPACK", observationsField);
		line.bind("CLIENTE", clientCodeField);
		line.bind("ATRANSPORTE", agencyField);
		line.bind("BULTOS", bultosField);
		line.bind("PESO", weightField);
		line.bind("VOLUMEN", volumeField);
		setKeys("ANYO,SERIE,NUMERO");
		setKeyEditable(false);
		FieldMap params = new FieldMap();
		params.bind("ANYO", yearField);
		params.bind("SERIE", serieField);
		params.bind("NUMERO", numberField);
		params.addField("FECHAPACK");
		// Notes are found by key with the PackingListPdt search, or by packing date with the
		// PackingList search.
		addPendingSearch("ANYO,SERIE,NUMERO", params, "PackingListPdt");
		addSearch("FECHAPACK", "PackingList");

		BindingHelper.bindName(this, clientCodeField, clientNameField, "CLIENTES");
		params = new FieldMap();
		params.bind("CODIGO", clientCodeField);
		params.bind("FORVENALBPACK", forwardingTag);
		addLookup("CODIGO", params, "CLIENTES");
		TransportAgencyWindow.linkAgency(this, agencyField, agencyNameField, "Agencia Transporte");

		setDefault(packDateField, XDate.CURRENT);
		// The year starts at the database's working year.
		yearField.setValue(Integer.valueOf(owner.db.getYear()));
		// The client comes from the note and is only shown.
		setFieldEditable(clientCodeField, false);
		setRequired(agencyField, "Agencia");
		setRequired(bultosField, "Bultos");
		setRequired(weightField, "Peso");
	}

	void setCallback(ThrowingRunnable callback) {
		this.callback = callback;
	}

	final void buildPanel() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Albarán:", yearField, serieField);
		panel.append(numberField);
		panel.append("  Fecha Packing List:");
		panel.append(packDateField);
		panel.addRow("Cliente:", clientCodeField, clientNameField);
		panel.addRow("Agencia:", agencyField, agencyNameField);
		FormPanel2 data = new FormPanel2();
		data.setBorder(new FormBorder());
		data.addLine("Bultos:", bultosField);
		data.addLine("Kilos:", weightField);
		data.append("Volumen:", volumeField, AppIcons.VOLUME);
		owner.registerComponents(new JComponent[]{volumeField});

		JPanel north = new JPanel(new BorderLayout());
		north.add(panel, BorderLayout.WEST);
		north.add(data, BorderLayout.CENTER);

		JPanel selectPanel = new JPanel(new BorderLayout());
		selectPanel.add(owner.detailPanel.getGrid(), BorderLayout.CENTER);
		selectPanel.add(owner.detailPanel.buildSerieBar(), BorderLayout.SOUTH);
		TabbedPane tabPane = new TabbedPane();
		tabPane.addTab("  Bultos  ", selectPanel);
		tabPane.addTab("Observaciones", observationsField);

		JPanel total = new JPanel(new BorderLayout());
		total.add(north, BorderLayout.NORTH);
		total.add(tabPane, BorderLayout.CENTER);
		getContentPanel().add(total);
	}

	@Override
	@SneakyThrows
	public void delete() {
		FieldMap line = getRecord();
		XArray jarr = new XArray();
		jarr.add(line.get("ANYO"));
		jarr.add(line.get("SERIE"));
		jarr.add(line.get("NUMERO"));
		try (PreparedStatement ps = getConnection().prepareStatement("CALL VENALBPACK_REGISTRAR (?,?)")) {
			ps.setObject(1, "ALB_DELETE");
			ps.setObject(2, jarr);
			ps.executeUpdate();
		}
	}

	@Override
	@SneakyThrows
	public void update() {
		// An unchanged record is not sent again.
		if (getRecord().equals(getSavedRecord())) {
			return;
		}
		FieldMap line = getRecord();
		// A note chosen by its key after Nuevo is read first: what was typed goes over it, and the
		// fields left empty keep what the note holds (its bultos and weight, which the bultos add to).
		FieldMap typed = new FieldMap(line);
		if (isNewRecord() && find(typed.get("ANYO"), typed.get("SERIE"), typed.get("NUMERO"))) {
			for (String column : typed.getColumnNames()) {
				if (!typed.isNull(column)) {
					line.set(column, typed.get(column));
				}
			}
		}
		// The procedure reads these by position: key, date, text, agency, bultos, weight, volume.
		XArray jarr = new XArray();
		jarr.add(line.get("ANYO"));
		jarr.add(line.get("SERIE"));
		jarr.add(line.get("NUMERO"));
		jarr.add(line.get("FECHAPACK"));
		jarr.add(line.get("TEXTOPACK"));
		jarr.add(line.get("ATRANSPORTE"));
		jarr.add(line.get("BULTOS"));
		jarr.add(line.get("PESO"));
		jarr.add(line.get("VOLUMEN"));
		try (PreparedStatement ps = getConnection().prepareStatement("CALL VENALBPACK_REGISTRAR (?,?)")) {
			ps.setObject(1, "ALB_UPDATE");
			ps.setObject(2, jarr);
			ps.executeUpdate();
		}
		// The note is shown as it is now written, so its bultos follow it and their lines are read.
		find(jarr.get(0), jarr.get(1), jarr.get(2));
	}

	@Override
	public void refreshParent(boolean onlyVisible) {
		// When the bulto grid has rows it is shown. Otherwise openPackingList is called with no
		// bulto.
		if (owner.detailPanel.getGrid().hasRows()) {
			owner.showPanel(owner.detailPanel);
		} else {
			owner.openPackingList((Integer) null);
		}
	}

	@Override
	public void onAction() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Export is only offered when a note is loaded. The file is written in runTask once a
		// target file has been chosen.
		if (!isRecordEmpty() && packDateField != null) {
			ExportDialog dialog = new ExportDialog();
			dialog.setCaption("Exportar packing list a Excel");
			dialog.setDefaultFileName("packing_list.xlsx");
			dialog.setExtension("xlsx");
			if (dialog.showSave(getParentWindow())) {
				runTask(() -> {
					writeExcel(dialog.getFile());
				});
			}
		}
	}

	@SneakyThrows
	private void writeExcel(File file) throws FileNotFoundException, UnsupportedEncodingException {
		try (ReportOutput report = new ReportOutput(file)) {
			String sql = "SELECT BULTO,L.ARTICULO,L.NOMBRE,L.ARTSERIE,L.OBSERV,A.NOMBRE,L.CAJAS,L.UNIDADES FROM VENALBPACK,VENALBLIN L,ARTICULOS A WHERE ANYO=L.ANYO AND SERIE=L.SERIE AND NUMERO=L.NUMERO AND LINEA=L.LINEA AND L.ARTICULO=A.CODIGO ORDER BY ANYO,SERIE,NUMERO,BULTO,LINEA INDEX ANYO=?,SERIE=?,NUMERO=?";
			try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
				report.addCell("Nº Bulto");
				report.addCell("Artículo");
				report.addCell("Descripción");
				report.addCell("Nº Serie");
				report.addCell("Cajas");
				report.addCell("Unidades");
				report.newRow();
				// The three placeholders take the note key from the header fields.
				int index = 1;
				ps.setObject(index++, yearField.getObject());
				ps.setObject(index++, serieField.getObject());
				ps.setObject(index++, numberField.getObject());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String article = rs.getString("L.ARTICULO");
					// The description uses the article master name when the line has an article,
					// else the line's free-text name, with any observations added after a space.
					String field = article == null ? "L.NOMBRE" : "A.NOMBRE";
					String obs = rs.getString("L.OBSERV");
					StringBuilder descrip = new StringBuilder();
					descrip.append(rs.getString(field));
					if (obs != null) {
						descrip.append(" " + obs);
					}
					report.addCell(rs.getObject("BULTO"));
					report.addCell(article);
					report.addCell(descrip.toString());
					report.addCell(rs.getObject("L.ARTSERIE"));
					report.addCell(rs.getObject("L.CAJAS"));
					report.addCell(rs.getObject("L.UNIDADES"));
					report.newRow();
				}
			}
		}
	}

	// Actualiza bultos y peso con el resultado del procedimiento y sitúa la rejilla de bultos en el bulto devuelto.
	void applyResult(ResultSet rs) throws SQLException {
		// Only the first result row is read. Its NUMERO column is the bulto to position on.
		rs.next();
		Object bultos = rs.getObject("BULTOS");
		Object weight = rs.getObject("PESO");
		Object bulto = rs.getObject("NUMERO");
		FieldMap filter = getRecord();
		FieldMap params = getSavedRecord();
		// Both the record and its saved copy get the new totals, so this change alone does not
		// make update see an edit.
		filter.set("BULTOS", bultos);
		filter.set("PESO", weight);
		params.set("BULTOS", bultos);
		params.set("PESO", weight);
		// The reload is queued after the current call. The detail panel's saved record is copied,
		// so setting BULTO leaves the original untouched.
		EventQueue.invokeLater(() -> {
			FieldMap line = new FieldMap(owner.detailPanel.getSavedRecord());
			line.set("BULTO", bulto);
			owner.detailPanel.getGrid().load(line);
			owner.detailPanel.getGrid().refresh();
		});
	}
}
