/*
 * Edits the raw-material lines of a manufacturing document with the same grid-over-form layout and
 * field wiring as the finished-goods entry form, but defaulting the warehouse to the header's
 * raw-materials warehouse and passing it to the serial field. Its record carries an extra hidden
 * ENTLINEA column, and onLoad uses it to block edits to lines that have it set, other than a
 * serial change. Both onLoad and onInsert first call the header's finished check.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.XDate;

public class FinishedGoodsOutputForm extends BaseAccessPanel {
	final ManufacturingWindow parent;
	protected TextField date = new DateField();
	protected TextField article = new TextField(15);
	protected TextField description = new TextField(40);
	protected SerialField articleSeries = new SerialField();
	protected DecimalField units;
	protected DecimalField studyUnits;
	protected NumberField boxes;
	protected NumberField warehouse;

	/**
	 * With setup false the fields exist, but record binding, key, master and grid wait for
	 * setup().
	 */
	protected FinishedGoodsOutputForm(ManufacturingWindow owner, boolean setup) {
		super(owner, "FABRICSAL", "Materias primas");
		this.parent = owner;
		units = new ScaledNumberField(6, owner.dataSource, false);
		studyUnits = new ScaledNumberField(6, owner.dataSource, false);
		boxes = new NumberField(6, false);
		warehouse = new NumberField(3);
		setProcedure("FRM_FABRICSAL");
		if (setup) setup();
	}
	
	protected void setup() {
		this.setupFields();
		this.setupGrid();
	}

	protected void setupFields() {
		this.fillRecord(this.getRecord());
		this.setKeyFields("ANYO,SERIE,NUMERO,LINEA");
		setMaster(this.parent.headerPanel);
		setDefault(this.date, XDate.CURRENT);
		setMandatory(this.article, "Artículo");
		setDefault(this.studyUnits, Numbers.ZERO);
		setDefault(this.units, Numbers.ZERO);
		setDefault(this.boxes, Integer.valueOf(0));
		this.setInitialValue(this.warehouse, this.parent.headerPanel.warehouseRaw);
		this.setMandatory(this.warehouse, "Almacén");
		final MutableValueHolder summarySeries = new MutableValueHolder();
		new LineBinder(this, this.parent.dataSource, this.article, this.description, this.units, this.boxes, summarySeries);
		this.addTableLookup(this.warehouse, "ALMACENES","Almacén");
		// The warehouse field is passed along with the shared holder and the flag is false, where
		// the entry form passes no warehouse and true.
		this.articleSeries.attach(this, this.article, summarySeries, this.warehouse, false);
	}

	protected void fillRecord(FieldMap record) {
		record.addHidden("ANYO");
		record.addHidden("SERIE");
		record.addHidden("NUMERO");
		record.bind("FECHA", this.date);
		record.bind("ARTICULO", this.article);
		record.bind("ARTSERIE", this.articleSeries);
		record.addHidden("LINEA");
		record.bind("UNIESTUDIO", this.studyUnits);
		record.bind("UNIDADES", this.units);
		record.bind("CAJAS", this.boxes);
		record.bind("ALMACEN", this.warehouse);
		// ENTLINEA has no input field; onLoad only tests whether it is null to separate lines that
		// come from a finished good from the others.
		record.addHidden("ENTLINEA");
	}

	protected void setupGrid() {
		final ColumnSet columns = this.createColumns(7);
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
		parent.headerPanel.checkNotFinished();
		final FieldMap r = getRecord();
		// Lists the columns whose current value differs from the saved record, then drops ARTSERIE
		// so a serial change alone never counts. Example: a line with ENTLINEA set where only
		// ARTSERIE changed leaves the list empty and passes; if UNIDADES also changed, the list
		// holds UNIDADES and an SQLException is thrown before super.onLoad.
		final ArrayList key = r.getChangedColumns(this.getSavedRecord());
		key.remove("ARTSERIE");
		if (!r.isNull("ENTLINEA") && !key.isEmpty())
			throw new SQLException("Sólo se pueden modificar las materias primas que no provengan de un acabado.");
		super.onLoad();
	}

	@Override
	public void onInsert() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		parent.headerPanel.checkNotFinished();
		// Only the finished check guards inserts; the ENTLINEA rule applies to onLoad alone.
		super.onInsert();
	}

	@Override
	public void focusInput() {
		// Same focus rule as the entry form: article while editing, date otherwise.
		FormUtils.focus(isEditing() ? article : date);
	}
}
