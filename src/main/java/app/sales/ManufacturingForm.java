/*
 * Maintains the header of a manufacturing document, keyed by year, series and number, and drives
 * the two line panels held by the window. The status field takes "0", "1" or "2"; after each load
 * or refresh applyStatusRules turns it into which quantity fields the line panels allow editing, a
 * record listener sets whether they require a serial, and a save listener keeps the end date in
 * step. checkNotFinished is shared with the line forms to refuse changes once status is "2". The
 * action regenerates raw-material consumption through a stored procedure while the status is "0".
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.XDate;

public class ManufacturingForm extends BaseForm {
	final ManufacturingWindow parent;
	TextField year = new NumberField(4);
	TextField series = new TextField(2);
	TextField number = new NumberField(6);
	private TextField date = new DateField();
	TextField warehouseFinished = new NumberField(3);
	private TextField warehouseFinishedName = new TextField(40);
	TextField warehouseRaw = new NumberField(3);
	private TextField warehouseRawName = new TextField(40);
	private TextField endDate = new DateField();
	private TextAreaPanel observations = new TextAreaPanel();
	ChoiceField status = new ChoiceField(false);
	/**
	 * Has no input field; it only receives the AUTOMATICA value of the chosen series through the
	 * reference lookup.
	 */
	private MutableValueHolder automatic = new MutableValueHolder();
	
	protected ManufacturingForm(ManufacturingWindow owner, boolean setup) {
		super(owner, "FABRICACION", "Fabricación");
		this.parent = owner;
		setNumbering(true);
		setActionEnabled(true);
		setProcedure("FRM_FABRICACION");
		if (setup) setup();
	}
	
	protected void setup() {
		fillStatusOptions();
		setupFields();
	}

	/**
	 * Clears first so repeated calls do not duplicate the three options; the codes 0, 1 and 2 are
	 * the values every status comparison in this class tests.
	 */
	private void fillStatusOptions() {
		status.clearOptions();
		status.addOption("Estudio", "0");
		status.addOption("En curso", "1");
		status.addOption("Finalizada", "2");
	}
	
	protected void setupFields() {
		fillRecord(getRecord());
		setKeyFields("ANYO,SERIE,NUMERO");
		setSearchFields("ANYO,NUMERO,FECHA");
		// Choosing a series in FABSERIES copies its ALMENT and ALMSAL into the two warehouse
		// fields through chained holders and its AUTOMATICA into the hidden holder; these are the
		// columns the series form edits.
		FieldMap refs = new FieldMap();
		refs.bind("CODIGO", series);
		refs.bind("ALMENT", new DefaultChainedValueHolder(warehouseFinished));
		refs.bind("ALMSAL", new DefaultChainedValueHolder(warehouseRaw));
		refs.bind("AUTOMATICA", automatic);
		addReferenceLookup("CODIGO", refs, "FABSERIES", "SERIE", "Serie");
		this.addNameLookup(warehouseFinished, warehouseFinishedName, "ALMACENES", "Almacén de acabados");
		this.setMandatory(warehouseFinished, "Almacén de acabados");
		this.addNameLookup(warehouseRaw, warehouseRawName, "ALMACENES", "Almacén de materias primas");
		this.setMandatory(warehouseRaw, "Almacén de materias primas");
		// The warehouse fields are protected right after their lookups and mandatory checks are
		// added, leaving the series lookup above as the route by which this form fills them.
		setProtected(warehouseFinished);
		setProtected(warehouseRaw);
		// The year starts from the company's year of today's date, and bindYearToDate then keeps
		// it tied to the date field.
		setInitialValue(year, Integer.valueOf(parent.company.yearOf(new XDate())));
		setDefault(date, XDate.CURRENT);
		parent.company.bindYearToDate(this, year, date);
		addRecordListener(() -> {
			// Status "0" lets both line panels leave the article serial empty; any other value,
			// including null, makes it required.
			final boolean studyOfUnits = "0".equals(status.getObject());
			parent.linesPanel.articleSeries.setRequired(!studyOfUnits);
			parent.footerPanel.articleSeries.setRequired(!studyOfUnits);
		});
		addSaveListener(() -> {
			// Uses the same null-tolerant comparison as the record listener, so a null status is
			// treated as not finished.
			if ("2".equals(status.getObject())) {
				if (endDate.getObject() == null) endDate.setValue(new XDate());
			} else {
				endDate.setValue((Object) null);
			}
		});
	}

	protected void fillRecord(FieldMap record) {
		record.bind("ANYO", year);
		record.bind("SERIE", series);
		record.bind("NUMERO", number);
		record.bind("FECHA", date);
		record.bind("ALMENT", warehouseFinished);
		record.bind("ALMSAL", warehouseRaw);
		record.bind("SITUACION", status);
		record.bind("FECHAFIN", endDate);
		record.bind("OBSERV", observations);
	}
	
	final void buildLayout() {
		// createTabs asks the window's line panels for their panels, so those panels must already
		// exist when buildLayout runs.
		final TabbedPane tabs = createTabs();
		tabs.addTab("Observaciones", this.observations);
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(createHeaderPanel(), BorderLayout.NORTH);
		contentPanel.add(tabs, BorderLayout.CENTER);
		getContentPanel().add(contentPanel);
	}
	
	protected TabbedPane createTabs() {
		final TabbedPane tabs = new TabbedPane();
		tabs.addTab("Artículos acabados", this.parent.linesPanel.createPanel());
		tabs.addTab("Materias primas", this.parent.footerPanel.createPanel());
		tabs.addTab("Documentos", this.parent.detailGrid.createPanel());
		return tabs;
	}
	
	protected FormPanel2 createDetailPanel(boolean form) {
		// --- Detalle principal
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.addRow("Almacén de acabados:", this.warehouseFinished, this.warehouseFinishedName);
		p.addLabel("  ");
		p.addLabel("Fecha fin:");
		p.addRow("A. de materias primas:", this.warehouseRaw, this.warehouseRawName);
		p.addLabel("  ");
		p.addField(this.endDate);
		if (form) {
			p.addField(AppIcons.FORM);
			parent.registerComponents(new JComponent[] {
				this.endDate
			});
		}
		return p;
	}
	
	protected JPanel createHeaderPanel() {
		// --- Cabecera
		FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.newRow("Año:", this.year);
		p.addLabel(" S:");
		p.addField(this.series);
		p.addLabel(" Nº:");
		p.addField(this.number);
		p.addLabel("  Fecha:");
		p.addField(this.date);
		p.addLabel("  Situación:");
		p.addField(this.status);
		final JPanel main = new JPanel(new BorderLayout());
		main.add(p, BorderLayout.NORTH);
		main.add(createDetailPanel(true), BorderLayout.CENTER);
		return main;
	}
	
	@Override
	public void onLoad() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.onLoad();
		// Status rules are reapplied after the inherited load, and likewise after a refresh, so
		// the line panels match the status now in the form.
		applyStatusRules();
	}
	
	@Override
	public void onInsert() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The finished check runs before the inherited insert, so status "2" blocks it with an
		// SQLException.
		checkNotFinished();
		super.onInsert();
	}
	
	@Override
	public void onRefresh() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.onRefresh();
		applyStatusRules();
	}

	@Override
	public void onAction() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// Refused unless status is "0"; the user must then confirm before the procedure runs.
		if (!"0".equals(status.getObject()))
			throw new SQLException("Sólo se puede regenerar el consumo de materias primas cuando la fabricación esté en estudio.");
		if (!Dialogs.confirm(
			this.getOwnerWindow(), "Fabricación - Desglose",
			"¿Desea regenerar el consumo de materias primas a partir de los desgloses definidos en los artículos acabados?",
			"Sí", "No", Dialogs.QUESTION
		)) return;
		runInTransaction(() -> {
			// The leading value ARTICDESGL is passed with the header key; reload afterwards
			// re-reads the document so the form shows what the transaction left.
			try (final PreparedStatement st = getConnection().prepareStatement("CALL FRM_FABRICACION (?,?,?,?)")) {
				int col = 1;
				st.setObject(col++, "ARTICDESGL");
				st.setObject(col++, this.year.getObject());
				st.setObject(col++, this.series.getObject());
				st.setObject(col++, this.number.getObject());
				st.executeUpdate();
			}
		});
		this.reload();
	}
	
	private void applyStatusRules() {
		// Shadows the status field with its current value. Example: "0" allows only study units,
		// "1" allows units and boxes but locks study units, and any other value locks all three,
		// in both line panels alike.
		final String status = (String) this.status.getObject();
		if ("0".equals(status)) {
			this.parent.linesPanel.setEditable(this.parent.linesPanel.studyUnits, true);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.units, false);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.boxes, false);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.studyUnits, true);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.units, false);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.boxes, false);
		} else if ("1".equals(status)) {
			this.parent.linesPanel.setEditable(this.parent.linesPanel.studyUnits, false);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.units, true);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.boxes, true);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.studyUnits, false);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.units, true);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.boxes, true);
		} else {
			assert "2".equals(status);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.studyUnits, false);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.units, false);
			this.parent.linesPanel.setEditable(this.parent.linesPanel.boxes, false);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.studyUnits, false);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.units, false);
			this.parent.footerPanel.setEditable(this.parent.footerPanel.boxes, false);
		}
	}

	@Override
	public void updateState() {
		applyStatusRules();
	}
	
	/**
	 * Also called by both line forms before their loads and inserts, so a finished document
	 * rejects changes there too.
	 */
	final void checkNotFinished() throws SQLException {
		if ("2".equals(this.status.getObject()))
			throw new SQLException("La fabricación está finalizada.");
	}
}
