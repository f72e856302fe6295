package app.sales;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Importación de pedidos de compra desde un archivo CSV: cada registro del archivo (una cabecera
 * o una línea) pasa por el procedimiento de importación del documento. The sales order and sales
 * delivery note imports work the same way over their own procedures.
 */
public class PurchaseImportWindow extends BaseDialog3 {

	final Session session;
	final ImportOptions options;

	public PurchaseImportWindow(AppContext context, Session session) {
		this(context, session, "Importación de pedidos de compra", "IMPORTAR_COMPEDIDOS");
	}

	PurchaseImportWindow(AppContext context, Session session, String title, String procedure) {
		super(context, title);
		this.session = session;
		options = new ImportOptions(this, procedure);
	}

	/** How the file is written, and the file itself. */
	static final class ImportOptions extends BaseWindow2 {

		final String procedure;
		final TextField separator = new TextField(1), quote = new TextField(1), decimal = new TextField(1);
		final TextField dateFormat = new TextField(10);
		final CheckBox convertDos = new CheckBox("Convertir caracteres de DOS");

		ImportOptions(BaseDialog3 owner, String procedure) {
			super(owner);
			this.procedure = procedure;
			setDefault(separator, ";");
			setDefault(quote, "\"");
			setDefault(decimal, ",");
			setDefault(dateFormat, "dd/MM/yyyy");
			setRequired(separator, "Separador de campos");
			setRequired(decimal, "Coma decimal");
			setRequired(dateFormat, "Formato de fecha");
			FormPanel2 csv = new FormPanel2();
			csv.setBorder(new FormBorder("Formato CSV"));
			csv.addRow("Separador de campos:", separator);
			csv.addRow("Separador de texto:", quote);
			csv.addRow("Coma decimal:", decimal);
			csv.addRow("Formato de fecha:", dateFormat);
			csv.addComponentRow(convertDos);
			getContentPane().add(csv, BorderLayout.CENTER);
		}

		/** Asks for the file and sends each of its records to the procedure. */
		@Override
		public void execute() throws java.sql.SQLException {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			String path = chooser.getSelectedFile().getPath();
			char sep = separator.getString().charAt(0);
			char q = quote.getString() == null || quote.getString().isEmpty() ? 0 : quote.getString().charAt(0);
			char dec = decimal.getString().charAt(0);
			SimpleDateFormat dates = new SimpleDateFormat(dateFormat.getString().trim());
			dates.setLenient(false);
			Charset charset = convertDos.isSelected() ? Charset.forName("IBM850") : StandardCharsets.UTF_8;
			runTask(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
						PreparedStatement st = getConnection().prepareStatement("CALL " + procedure + " (?)")) {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().isEmpty())
							continue;
						XArray record = new XArray();
						List<String> fields = split(line, sep, q);
						String types = types(procedure, fields.size());
						for (int i = 0; i < fields.size(); i++)
							record.add(types == null || i >= types.length() ? value(fields.get(i), dec, dates)
								: value(fields.get(i), types.charAt(i), dec, dates));
						st.setObject(1, record);
						st.execute();
					}
				} catch (java.io.IOException e) {
					throw new java.sql.SQLException(e.getMessage(), e);
				}
			});
		}
	}

	/** The fields of a CSV line; the quote character groups a field that holds separators. */
	static List<String> split(String line, char separator, char quote) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quote != 0 && c == quote) {
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == quote) {
					field.append(quote);
					i++;
				} else
					quoted = !quoted;
			} else if (c == separator && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else
				field.append(c);
		}
		fields.add(field.toString());
		return fields;
	}

	/**
	 * The types that the purchase order import reads (PurchaseOrderImporter), field by field, in a
	 * header (7 fields) and in a line: I integer, N decimal, D date, S text. Null for the others.
	 */
	static String types(String procedure, int fields) {
		if (!procedure.equals("IMPORTAR_COMPEDIDOS"))
			return null;
		return fields == 7 ? "ISDISSI" : "SSSSSNNNI";
	}

	/** The value of a field of the given type; empty is null, a date as value() reads it. */
	static Object value(String field, char type, char decimal, SimpleDateFormat dates) {
		String s = field.trim();
		if (s.isEmpty() || type == 'D')
			return value(field, decimal, dates);
		if (type == 'I')
			return Integer.valueOf(s);
		if (type == 'N')
			return new BigDecimal(s.replace(decimal, '.'));
		return s;
	}

	/**
	 * The value of a field: empty is null; a date in the format is a date; a whole number without
	 * leading zeros is an integer; a number with the decimal character is a decimal; anything else
	 * (codes such as 0012 among them) is text.
	 */
	static Object value(String field, char decimal, SimpleDateFormat dates) {
		String s = field.trim();
		if (s.isEmpty())
			return null;
		if (s.matches("-?(0|[1-9]\\d{0,8})"))
			return Integer.valueOf(s);
		if (s.matches("-?\\d+[" + java.util.regex.Pattern.quote(String.valueOf(decimal)) + "]\\d+"))
			return new BigDecimal(s.replace(decimal, '.'));
		java.text.ParsePosition at = new java.text.ParsePosition(0);
		java.util.Date date = dates.parse(s, at);
		return date != null && at.getIndex() == s.length() ? new XDate(date) : s;
	}
}
