/*
 * Edits the finished-goods lines of a manufacturing document as a detail panel tied to the
 * window's header panel, with a grid above a form. The constructor builds the numeric fields and,
 * when asked, binds record columns, defaults, lookups and grid columns. Loads and inserts first
 * pass through the header's finished check and afterwards refresh the footer panel's grid. A popup
 * action, offered only while the header status is "1", opens a serial generation dialog or runs
 * the label procedure for the document.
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

import lib.util.MutableValueHolder;
import lib.util.XDate;

public class FinishedGoodsEntryForm extends BaseAccessPanel {
	final ManufacturingWindow parent;
	protected TextField date = new DateField();
	protected TextField article = new TextField(15);
	protected TextField description = new TextField(40);
	protected SerialField articleSeries = new SerialField();
	// --- Cantidades
	protected DecimalField units;
	protected DecimalField studyUnits;
	protected NumberField boxes;
	// --- Almacén
	protected NumberField warehouse;

	/**
	 * With setup false the record, key, master and grid stay unconfigured until setupActions is
	 * called; the numeric fields are created here in every case, so they exist before any of that
	 * runs.
	 */
	protected FinishedGoodsEntryForm(ManufacturingWindow owner, boolean setup) {
		super(owner, "FABRICENT", "Acabados");
		this.parent = owner;
		units = new ScaledNumberField(6, owner.dataSource, false);
		studyUnits = new ScaledNumberField(6, owner.dataSource, false);
		boxes = new NumberField(6, false);
		warehouse = new NumberField(3);
		setProcedure("FRM_FABRICENT");
		setActionEnabled(true);
		if (setup) {
			setupActions();
		}
	}

	protected void setupActions() {
		this.setupFields();
		this.setupGrid();
	}

	protected void setupFields() {
		this.fillRecord(this.getRecord());
		// ANYO, SERIE, NUMERO and LINEA form the key; fillRecord adds them as hidden columns, so
		// none has an input field in this panel.
		this.setKeyFields("ANYO,SERIE,NUMERO,LINEA");
		setMaster(this.parent.headerPanel);
		setDefault(this.date, XDate.CURRENT);
		setMandatory(this.article, "Artículo");
		setDefault(this.studyUnits, Numbers.ZERO);
		setDefault(this.units, Numbers.ZERO);
		setDefault(this.boxes, Integer.valueOf(0));
		// The warehouse starts from the header's finished-goods warehouse field, while the output
		// form uses the raw-materials one.
		this.setInitialValue(this.warehouse, this.parent.headerPanel.warehouseFinished);
		this.setMandatory(this.warehouse, "Almacén");
		// The same holder instance is handed to LineBinder and to the serial field, which is what
		// connects them; a separate holder for either would break that connection.
		final MutableValueHolder summarySeries = new MutableValueHolder();
		new LineBinder(this, this.parent.dataSource, this.article, this.description, this.units, this.boxes, summarySeries);
		this.addTableLookup(this.warehouse, "ALMACENES","Almacén");
		this.articleSeries.attach(this, this.article, summarySeries, true);
	}

	protected void fillRecord(final FieldMap r) {
		r.addHidden("ANYO");
		r.addHidden("SERIE");
		r.addHidden("NUMERO");
		r.bind("FECHA", this.date);
		r.bind("ARTICULO", this.article);
		r.bind("ARTSERIE", this.articleSeries);
		r.addHidden("LINEA");
		r.bind("UNIESTUDIO", this.studyUnits);
		r.bind("UNIDADES", this.units);
		r.bind("CAJAS", this.boxes);
		r.bind("ALMACEN", this.warehouse);
	}
	
	private void setupGrid() {
		final ColumnSet columns = createColumns(7);
		columns.setFrozenColumns(4);
		columns.addDateColumn("FECHA", "Fecha", "ANYO,SERIE,NUMERO,FECHA,LINEA");
		columns.addSortedColumn("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,ARTICULO,LINEA");
		columns.addColumn(this.columnOf(this.description), "Descripción", 35);
		ScaledNumberField.addTableColumn(columns, "UNIDADES", " Unidades ", 6, this.parent.dataSource);
		ScaledNumberField.addTableColumn(columns, "UNIESTUDIO", " Estudio ", 6, this.parent.dataSource);
	}
	
	protected JComponent createPanel() {
		final JPanel main = new JPanel(new BorderLayout());
		main.add(getGrid(), BorderLayout.CENTER);
		main.add(createFormPanel(true), BorderLayout.SOUTH);
		return main;
	}

	protected FormPanel2 createFormPanel(boolean form) {
		final FormPanel2 p = new FormPanel2();
		p.setBorder(new FormBorder());
		p.newRow("Fecha:", this.date);
		p.addLabel(" Artículo:");
		p.addField(this.article);
		p.addField(this.description);
		p.addSpacing(2);
		// Focus moves article, series, boxes, units, study units, skipping the description and
		// warehouse fields shown between them.
		FormUtils.chainFocus(this.article, this.articleSeries, this.boxes, this.units, this.studyUnits);
		p.newRow("Almacén:", this.warehouse);
		p.addLabel(" Serie:");
		p.addField(this.articleSeries);
		p.addLabel(" Cajas:");
		p.addField(this.boxes);
		p.addLabel(" Unidades:");
		p.addField(this.units);
		p.addLabel(" Estudio:");
		p.addField(this.studyUnits);
		if (form) {
			p.addField(AppIcons.FORM);
			parent.registerComponents(new JComponent[] {
				this.units, this.studyUnits
			});
		}
		return p;
	}
	
	@Override
	public void onLoad() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The header check runs before the inherited load, so a finished document throws first,
		// and the footer grid refresh is only reached when both steps return without an exception.
		parent.headerPanel.checkNotFinished();
		super.onLoad();
		this.parent.footerPanel.getGrid().refreshRows();
	}
	
	@Override
	public void onInsert() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		parent.headerPanel.checkNotFinished();
		super.onInsert();
		this.parent.footerPanel.getGrid().refreshRows();
	}

	@Override
	public void onAction() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// Does nothing unless the header status is "1"; the menu and the dialog are each created
		// on first use and then reused, and a choice matching neither label does nothing.
		if (!"1".equals(this.parent.headerPanel.status.getObject())) return;
		final String 
			generateSeries = "Generación automática de series",
			printLabels = "Generar etiquetas de artículos";
		if (menu == null) {
			this.menu = new PopupMenu(this.getOwnerWindow(), "Fabricación - Acabados - Menú");
			this.menu.addItem(generateSeries);
			this.menu.addItem(printLabels);
		}
		final Object opt = menu.choose();
		if (generateSeries.equals(opt)) {
			if (this.seriesGenerator == null) this.seriesGenerator = new SerialGenerationDialog(parent);
			this.seriesGenerator.open();
		} else if (printLabels.equals(opt)) {
			printLabels();
		}
	}

	private PopupMenu menu;
	private SerialGenerationDialog seriesGenerator;

	private void printLabels() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		runInTransaction(() -> {
			// The same procedure the header form calls is used here with the leading value
			// ARTICETIQ, followed only by the document key ANYO, SERIE and NUMERO of the current
			// record, never LINEA.
			try (final PreparedStatement st = getConnection().prepareStatement("CALL FRM_FABRICACION (?,?,?,?)")) {
				int col = 1;
				final FieldMap r = getRecord();
				st.setObject(col++, "ARTICETIQ");
				st.setObject(col++, r.getValue("ANYO"));
				st.setObject(col++, r.getValue("SERIE"));
				st.setObject(col++, r.getValue("NUMERO"));
				st.executeUpdate();
			}
		});
	}

	@Override
	public void focusInput() {
		// Puts the cursor on the article while editing and on the date otherwise.
		FormUtils.focus(this.isEditing() ? article : date);
	}
}
