package app.sales;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import lib.util.XDate;

/**
 * Importación de existencias desde un archivo CSV: cada fila pasa por STOCK_IMPORTAR con el
 * usuario y la fecha que se indican.
 */
public class StockImportWindow extends BaseDialog3 {

	final ImportOptions owner;

	public StockImportWindow(AppContext context) {
		super(context, "Importar existencias");
		owner = new ImportOptions();
	}

	/** The file and how it is written, the user and the date of the import. */
	final class ImportOptions extends BaseWindow2 {

		final TextField fileField = new TextField(40);
		final TextField userField = new NumberField(3);
		final TextField dateField = new DateField();
		final TextField separatorField = new TextField(1);
		final TextField decimalSeparatorField = new TextField(1);
		final TextField quoteField = new TextField(1);

		ImportOptions() {
			super(StockImportWindow.this);
			// A typed path keeps its case and its length: the file is found by it.
			fileField.setUppercase(false);
			fileField.setLimitLength(false);
			setRequired(fileField, "Archivo");
			setRequired(userField, "Usuario");
			setRequired(dateField, "Fecha");
			setRequired(separatorField, "Separador de campos");
			setRequired(decimalSeparatorField, "Separador decimal");
			setRequired(quoteField, "Delimitador de texto");
			setDefault(dateField, new XDate());
			setDefault(separatorField, ";");
			setDefault(decimalSeparatorField, ",");
			setDefault(quoteField, "\"");
			JButton browse = new JButton("...");
			browse.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					fileField.setValue(chooser.getSelectedFile().getPath());
			});
			FormPanel2 form = new FormPanel2();
			form.setBorder(new FormBorder());
			form.addRow("Archivo:", fileField, browse);
			form.addRow("Usuario:", userField);
			form.addRow("Fecha:", dateField);
			form.addRow("Separador de campos:", separatorField);
			form.addRow("Separador decimal:", decimalSeparatorField);
			form.addRow("Delimitador de texto:", quoteField);
			getContentPane().add(form, BorderLayout.CENTER);
		}

		@Override
		public void execute() throws java.sql.SQLException {
			new StockImporter(StockImportWindow.this, fileField.getString());
		}
	}
}
