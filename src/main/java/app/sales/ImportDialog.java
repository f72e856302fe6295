/*
 * Collects the options for a CSV sales import: a target date, a series and a family, the field and
 * text separators, the decimal mark, the date format, and two switches. The fields are
 * package-visible because ImportTask reads them through the owner window. execute asks for a file,
 * commits this dialog and then starts the import task on the chosen path.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Diálogo de opciones para importar ventas desde un fichero CSV.
 */
class ImportDialog extends BaseWindow2 {

	DateField dateField = new DateField();
	TextField serieField = new TextField(2);
	private TextField serieName = new TextField(30);
	TextField familyField = new TextField(10);
	private TextField familyName = new TextField(30);

	TextField fieldSeparator = new TextField(1);
	TextField textDelimiter = new TextField(1);
	TextField decimalComma = new TextField(1);
	TextField dateFormat = new TextField(10);
	CheckBox convertDosChars = new CheckBox("Convertir caracteres de DOS");
	CheckBox checkOnly = new CheckBox("Sólo comprobar importación");

	final SalesWindow owner;

	ImportDialog(SalesWindow owner) {

		super(owner);
		this.owner = owner;
		initFields();
		buildLayout();
	}

	private void initFields() {
		// The series lookup runs against the owner's table, and the labels carry the owner's
		// entity label, so the dialog adapts to whichever sales window created it.
		addLookup(serieField, serieName, owner.tableName, "Serie " + owner.entityLabel);
		addLookup(familyField, familyName, "FAMILIAS", "Familia");
		addField(dateField, "Fecha " + owner.entityLabel);
		addField(serieField, "Serie " + owner.entityLabel);
		addField(familyField, "Familia");
		// The defaults are semicolon-separated fields, double-quoted text, comma decimals and
		// day/month/year dates; ImportTask takes only the first character of the first three.
		initValue(fieldSeparator, ";");
		initValue(textDelimiter, "\"");
		initValue(decimalComma, ",");
		initValue(dateFormat, "dd/MM/yyyy");
		setDefault(dateField, new XDate());
	}

	private void buildLayout() {
		FormPanel2 northPanel = new FormPanel2();
		northPanel.setBorder(new FormBorder());
		northPanel.addRow("Fecha " + owner.entityLabel + ":", dateField);
		northPanel.addRow("Serie:", serieField, serieName);
		northPanel.addRow("Familia:", familyField, familyName);
		FormPanel2 centerPanel = new FormPanel2();
		centerPanel.setBorder(new FormBorder("Formato CSV"));
		centerPanel.addRow("Separador de campos:", fieldSeparator);
		centerPanel.addRow("Separador de texto:", textDelimiter);
		centerPanel.addRow("Coma decimal:", decimalComma);
		centerPanel.addRow("Formato de fecha:", dateFormat);
		FormPanel2 southPanel = new FormPanel2();
		southPanel.setBorder(new FormBorder());
		southPanel.addCheck(checkOnly);
		southPanel.addCheck(convertDosChars);
		southPanel.addGap(2);
		southPanel.addLine("Pulse");
		southPanel.addIcon(AppIcons.EXECUTE);
		southPanel.appendText("y seleccione el fichero de importación.");
		getContentPane().add(northPanel, BorderLayout.NORTH);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
	}

	@Override
	public void execute() throws SQLException {
		ExportDialog dialog = new ExportDialog();
		dialog.setHeading(getTitle());
		if (dialog.select(getPanel())) {
			// commit() runs before the task is created because the task's constructor reads this
			// dialog's settings at once.
			commit();
			String path = dialog.selectedFile().getPath();
			new ImportTask(owner, path);
		}
	}
}
