/*
 * Collects the filter values for the warehouse movements report and arranges them in a resizable
 * two-tab dialog. Each input is bound under a key in the dialog's field map. Article, family and
 * warehouse codes each get a lookup that fills the name field beside them. The constructor only
 * stores the owner, so initialize must run before the dialog is used; MovementsReport.showFilter
 * does this. Confirming also saves the owner's type-filter selection.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.swing.JPanel;

public class MovementsFilterPanel extends FilterDialog {

	private TextField articleFromCode = new TextField(15);
	private TextField articleFromName = new TextField(45);
	private TextField articleToCode = new TextField(15);
	private TextField articleToName = new TextField(45);
	private TextField familyCode = new TextField(10);
	TextField familyName = new TextField(30);
	private TextField dateFrom = new DateField();
	private TextField dateTo = new DateField();
	private TextField seriesCode = new TextField(15, true);
	private TextField warehouseCode = new NumberField(3);
	TextField warehouseName = new TextField(37);
	private CheckBox detailCheck = new CheckBox("Listado detallado");
	private CheckBox totalizeCheck = new CheckBox("Totalizar por artículo");
	private CheckBox purchasesCheck = new CheckBox("Compras");
	private CheckBox salesCheck = new CheckBox("Ventas");
	private CheckBox adjustmentsCheck = new CheckBox("Ajustes");
	private CheckBox finishedCheck = new CheckBox("Acabados de fabricación");
	private CheckBox rawCheck = new CheckBox("Materias primas de fabricación");
	private CheckBox transfersCheck = new CheckBox("Traspasos");
	final MovementsReport owner;

	protected MovementsFilterPanel(MovementsReport owner)
	{
		super(owner);

		this.owner = owner;
		setResizable(true);
	}

	/**
	 * The order of these steps matters: putParams runs before TOTALIZAR and ALMACEN.NOM are bound.
	 * MovementsReport.runQuery passes the procedure only the entries indexed before TOTALIZAR.
	 */
	protected void initialize()
	{
		linkTypeCheckboxes();

		FieldMap params = getFieldMap();
		putParams(params);
		params.bind("TOTALIZAR", totalizeCheck);
		params.bind("ALMACEN.NOM", warehouseName);

		addRangeFields();
		buildLayout();
	}

	/**
	 * Wires two rules. First, the six movement-type boxes can never all be cleared. Second, the
	 * type boxes and the totalize box can only be changed while the detailed listing is on.
	 */
	private void linkTypeCheckboxes()
	{
		// At least one movement type must stay selected.
		ItemListener linkTypes = e -> {
			// If this change left all six types cleared, the box that fired is selected again. For
			// example, with only Ventas checked, unchecking Ventas finds all six false, so Ventas
			// is re-checked.
			if(!purchasesCheck.isSelected() && !salesCheck.isSelected() &&
					!finishedCheck.isSelected() && !adjustmentsCheck.isSelected() &&
					!rawCheck.isSelected() && !transfersCheck.isSelected())
				((CheckBox) e.getSource()).setSelected(true);
		};

		purchasesCheck.addItemListener(linkTypes);
		salesCheck.addItemListener(linkTypes);
		adjustmentsCheck.addItemListener(linkTypes);
		finishedCheck.addItemListener(linkTypes);
		rawCheck.addItemListener(linkTypes);
		transfersCheck.addItemListener(linkTypes);

		// Turning the detailed listing off disables the totalize box and the type boxes. It also
		// clears totalize and checks every type, so a non-detailed listing always covers all
		// movement types.
		detailCheck.addItemListener(e -> {
			boolean selected = detailCheck.isSelected();

			totalizeCheck.setEnabled(selected);
			purchasesCheck.setEnabled(selected);
			salesCheck.setEnabled(selected);
			adjustmentsCheck.setEnabled(selected);
			finishedCheck.setEnabled(selected);
			rawCheck.setEnabled(selected);
			transfersCheck.setEnabled(selected);

			if(!selected) {
				totalizeCheck.setSelected(false);
				purchasesCheck.setSelected(true);
				salesCheck.setSelected(true);
				adjustmentsCheck.setSelected(true);
				finishedCheck.setSelected(true);
				rawCheck.setSelected(true);
				transfersCheck.setSelected(true);
			}
		});
	}

	/**
	 * Binds the keys that runQuery sends to the procedure as arguments, in procedure-argument
	 * order.
	 */
	protected void putParams(FieldMap params)
	{
		params.bind("ARTINI", articleFromCode);
		params.bind("ARTFIN", articleToCode);
		params.bind("FAMILIA", familyCode);
		params.bind("ALMACEN", warehouseCode);
		params.bind("FECHAINI", dateFrom);
		params.bind("FECHAFIN", dateTo);
		params.bind("ARTSERIE", seriesCode);
		params.bind("DETALLAR", detailCheck);
		params.bind("COMPRAS", purchasesCheck);
		params.bind("VENTAS", salesCheck);
		params.bind("AJUSTES", adjustmentsCheck);
		params.bind("FABENT", finishedCheck);
		params.bind("FABSAL", rawCheck);
		params.bind("TRASPASOS", transfersCheck);
	}

	/**
	 * Adds a lookup for each code/name pair and defaults the detail box and all six type boxes to
	 * checked; totalize gets no default here.
	 */
	protected void addRangeFields()
	{
		addLookup(articleFromCode, articleFromName, "ARTICULOS", "Artículo inicio");
		addLookup(articleToCode, articleToName, "ARTICULOS", "Artículo fin");
		addLookup(familyCode, familyName, "FAMILIAS", "Familia");
		addLookup(warehouseCode, warehouseName, "ALMACENES", "Almacén");
		setDefault(detailCheck, true);
		setDefault(purchasesCheck, true);
		setDefault(salesCheck, true);
		setDefault(adjustmentsCheck, true);
		setDefault(finishedCheck, true);
		setDefault(rawCheck, true);
		setDefault(transfersCheck, true);
	}

	/**
	 * Builds the bordered two-row article range block that buildLayout puts at the top of the data
	 * tab.
	 */
	protected FormPanel2 buildArticleRange()
	{
		FormPanel2 panel = new FormPanel2();
		panel.setBorder(new FormBorder());
		panel.addRow("Artículo inicio:", articleFromCode, articleFromName);
		panel.addRow("Fin:", articleToCode, articleToName);

		return panel;
	}

	/**
	 * The data tab uses a BorderLayout: the article range goes north, the family, warehouse, date
	 * and series fields west, the movement types centre, and the owner's buttons south. The second
	 * tab holds the owner's typeFilter.
	 */
	private void buildLayout()
	{
		FormPanel2 genericPanel = new FormPanel2();
		genericPanel.setBorder(new FormBorder());
		genericPanel.addRow("Familia:", familyCode, familyName);
		genericPanel.addRow("Almacén:", warehouseCode, warehouseName);
		genericPanel.addLabeled("Fecha inicio:", dateFrom);
		genericPanel.addLabel(" Fin:");
		genericPanel.addField(dateTo);
		genericPanel.addLabeled("Serie:", seriesCode);
		genericPanel.addLabeled("", detailCheck);
		genericPanel.addLabeled("", totalizeCheck);

		FormPanel2 typesPanel = new FormPanel2();
		typesPanel.setBorder(new FormBorder("Movimientos"));
		typesPanel.addLine(purchasesCheck);
		typesPanel.addLine(salesCheck);
		typesPanel.addLine(adjustmentsCheck);
		typesPanel.addLine(finishedCheck);
		typesPanel.addLine(rawCheck);
		typesPanel.addLine(transfersCheck);

		JPanel dataSheet = new JPanel(new BorderLayout());
		dataSheet.add(buildArticleRange(), BorderLayout.NORTH);
		dataSheet.add(genericPanel, BorderLayout.WEST);
		dataSheet.add(typesPanel, BorderLayout.CENTER);
		dataSheet.add(owner.createButtonPanel(true), BorderLayout.SOUTH);

		TabbedPane filterPane = new TabbedPane();
		filterPane.addTab("Datos", dataSheet);
		filterPane.addTab("Clasificación", owner.typeFilter);

		getContentPane().add(filterPane);
	}

	/**
	 * If the base confirm throws, for example a ValidationException, saveSelection is skipped. The
	 * type-filter selection is therefore only saved on a successful confirmation.
	 */
	@Override
	public void confirm() throws ValidationException, EOFException,
		   FileNotFoundException, InterruptedIOException,
		   UnsupportedEncodingException, SocketException
	{
		super.confirm();

		owner.typeFilter.saveSelection();
	}
}
