/*
 * Creates a work order in TRABAJOS from the checked budget lines, with serials enabled but not
 * required. Year, department and number form the key, which is linked to an existing record and
 * auto-numbered. The department lookup in DEPARTAMENTOS maps its ALMACEN onto the warehouse holder
 * used by serial checks, and that holder defaults to the terminal's warehouse. generate sends
 * year, department, number, date and the line keys through the owner's menu statement and opens
 * the work order whose key comes back.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComponent;

import lib.util.DefaultChainedValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;
import lib.util.XDate;
import lombok.SneakyThrows;

class WorkOrderDialog extends DocumentLinesDialog {

	final QuoteBasePanel owner;
	private TextField year = new NumberField(4, false), department = new TextField(2),
		departmentName = new TextField(30);

	WorkOrderDialog(QuoteBasePanel owner) {
		super(owner, "Generar trabajo", true, false);
		this.owner = owner;
		// Assigned before setupFields, which registers listeners and a validator on number and
		// newCheck.
		number = new NumberField(6, false);
		newCheck = new CheckBox("Nuevo trabajo");
		setupFields();
		buildPanel();
	}

	@Override
	protected void setupFields() {
		super.setupFields();
		// The terminal's warehouse is the default for serial checks and is passed again to the
		// department lookup.
		Integer oi = owner.session.getTerminal().getWarehouse();
		setDefault(warehouse, oi);
		FieldMap map = new FieldMap();
		map.put("ANYO", year);
		map.put("DEPARTAMENTO", department);
		map.put("NUMERO", number);
		map.put("FECHA", new DefaultChainedValueHolder(date));
		// The department takes the place of a series in this key.
		linkRecord("ANYO,DEPARTAMENTO,NUMERO", map, "TRABAJOS", "Trabajo");
		linkAutoNumber("NUMERO", map, "TRABAJOS");
		map = new FieldMap();
		map.put("CODIGO", department);
		map.put("NOMBRE", departmentName);
		map.put("ALMACEN", new DefaultChainedValueHolder(warehouse, oi));
		linkLookup("CODIGO", map, "DEPARTAMENTOS", "Departamento");
		setDefault(year, Integer.valueOf(owner.appSession.getYear(new XDate())));
		setDefault(date, XDate.CURRENT);
		owner.appSession.bindYearToDate(this, year, date);
		requireField(department, "Departamento");
		trackValue((ObjectHolder) department);
	}

	@Override
	protected JComponent createHeader() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new FormBorder());
		panel.addEntry("A\u00f1o:", year);
		panel.addGap();
		panel.addEntry("Fecha:", date);
		panel.addGap();
		panel.addCodeEntry("Departamento:", department, departmentName);
		panel.addGap();
		panel.addEntry("Nº:", number);
		panel.addGap();
		panel.addEntry("", newCheck);
		return panel;
	}

	@Override
	public JComponent getFocusField() {
		return year;
	}

	@Override
	@SneakyThrows
	public void generate() {
		// The order is year, department, number, date, line keys, after whatever buildMenuArray
		// has placed in the array.
		try (PreparedStatement st = owner.prepareMenuStatement("TRABAJOS")) {
			XArray keys = owner.buildMenuArray(st);
			keys.add(year.getObject());
			keys.add(department.getObject());
			keys.add(number.getObject());
			keys.add(date.getObject());
			keys.add(collectLineKeys());
			ResultSet rs = st.executeQuery();
			rs.next();
			// The work order is opened by the key in the result row, including the department it
			// returns.
			FieldMap map = new FieldMap("ANYO", "DEPARTAMENTO", "NUMERO");
			map.put("ANYO", rs.getObject("ANYO"));
			map.put("DEPARTAMENTO", rs.getObject("DEPARTAMENTO"));
			map.put("NUMERO", rs.getObject("NUMERO"));
			getMainWindow().openRecord("TRABAJOS", map);
		}
	}

}
