/*
 * Lists the bultos of the current packing list, one row per bulto and note line, with the list
 * panel as parent form. Each row's line is looked up in VENALBLIN for its article, article series
 * and name. The series shows in the bar that buildSerieBar places under the grid. Rows are never
 * edited here. Delete calls VENALBPACK_REGISTRAR with DELETE, and selecting a row passes its bulto
 * to the owner's openPackingList. The action opens ChangeBultoDialog preset with the row's bulto.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.XArray;
import lombok.SneakyThrows;

class BultosPanel extends BaseAccessPanel {

	/**
	 * Bound to BULTO, and read by onAction to preset the renumbering dialog.
	 */
	private MutableValueHolder bultoField = new MutableValueHolder();
	private MutableValueHolder lineField = new MutableValueHolder();
	private MutableValueHolder articleField = new MutableValueHolder();
	private MutableValueHolder articleSerieField = new MutableValueHolder();
	private MutableValueHolder articleNameField = new MutableValueHolder();
	private TextField serieField = new TextField(15);

	final PackingListForm owner;

	BultosPanel(PackingListForm owner) {
		super(owner, "VENALBPACK", "Bultos");
		this.owner = owner;
		setEditEnabled(false);
		setDeleteEnabled(true);
		bindFields();
		buildGrid();
	}

	private void bindFields() {
		FieldMap line = getRecord();
		line.addField("ANYO");
		line.addField("SERIE");
		line.addField("NUMERO");
		line.bind("BULTO", bultoField);
		line.bind("LINEA", lineField);
		setKeys("ANYO,SERIE,NUMERO,BULTO,LINEA");
		setParentForm(owner.listPanel);
		FieldMap params = new FieldMap();
		// The lookup shares the record's key fields and lineField, so each row's
		// ANYO,SERIE,NUMERO,LINEA fetches its line's article data.
		params.bind("ANYO", getRecord().getField("ANYO"));
		params.bind("SERIE", getRecord().getField("SERIE"));
		params.bind("NUMERO", getRecord().getField("NUMERO"));
		params.bind("LINEA", lineField);
		params.bind("ARTICULO", articleField);
		params.bind("ARTSERIE", serieField);
		params.bind("NOMBRE", articleNameField);
		addLookup("ANYO,SERIE,NUMERO,LINEA", params, "VENALBLIN");
		linkName(articleField, articleSerieField, "ARTICULOS");
	}

	private void buildGrid() {
		ColumnSet grid = createGrid(7);
		grid.addKeyColumn("BULTO", " Bulto ", 4, "ANYO,SERIE,NUMERO,BULTO,LINEA");
		grid.addNumberColumn("LINEA", " Línea ", 4);
		grid.addTextColumn(getColumnName(articleField), "Artículo", 15);
		String art = getColumnName(articleSerieField);
		String descrip = getColumnName(articleNameField);
		// Prefers the linked article name and falls back to the line's own name.
		grid.addComputedColumn("Descripción", 45, row -> {
			Object com = row.get(art);
			return com == null ? row.get(descrip) : com;
		});
		ScaledNumberField.addTableColumn(grid, "UNIDADES", " Unidades ", 6, owner.config);
	}

	@Override
	public void onNew() {
		if (getGrid().hasRows()) {
			getGrid().focusTable();
		}
	}

	@Override
	public void onCancel() {
		// With bultos listed, cancel calls openPackingList with no bulto. With none, the edit is
		// dropped and the list panel is shown.
		if (getGrid().hasRows()) {
			owner.openPackingList((Integer) null);
		} else {
			getGrid().cancelEdit();
			owner.showPanel(owner.listPanel);
		}
	}

	@Override
	public void onSelect() {
		Integer bulto = (Integer) getRecord().get("BULTO");
		owner.openPackingList(bulto);
	}

	@Override
	@SneakyThrows
	public void delete() {
		FieldMap line = getRecord();
		// The row is identified by the full five-part key. The procedure's result row is applied
		// by the list panel, which refreshes the totals and the grid.
		XArray jarr = new XArray();
		jarr.add(line.get("ANYO"));
		jarr.add(line.get("SERIE"));
		jarr.add(line.get("NUMERO"));
		jarr.add(line.get("BULTO"));
		jarr.add(line.get("LINEA"));
		try (PreparedStatement ps = getConnection().prepareStatement("CALL VENALBPACK_REGISTRAR (?,?)")) {
			ps.setObject(1, "DELETE");
			ps.setObject(2, jarr);
			ResultSet rs = ps.executeQuery();
			owner.listPanel.applyResult(rs);
		}
	}

	final JPanel buildSerieBar() {
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addLine("Serie:", serieField);
		return panel;
	}

	@Override
	@SneakyThrows
	public void onAction() {
		// The dialog is created once, kept on the owner and reused. Its number field is preset to
		// the current bulto before each refresh.
		if (owner.printer == null) {
			owner.printer = new ChangeBultoDialog(owner);
		}
		owner.printer.bultoField.setValue(bultoField.getObject());
		owner.printer.refresh();
	}
}
