package app.sales;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writes a report to a file of its own layout (such as the tax agency's file of a VAT return),
 * in ISO-8859-1 as those files are read. Subclasses write the content in write().
 */
public abstract class ReportWriter implements AutoCloseable {
	protected final VatReportBase owner;
	protected final Connection connection;
	protected final FieldMap fields;
	protected final PrintWriter out;

	protected ReportWriter(VatReportBase owner, File file, Connection connection, FieldMap fields)
			throws FileNotFoundException, UnsupportedEncodingException {
		this.owner = owner;
		this.connection = connection;
		this.fields = fields;
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1"));
	}

	public abstract void write() throws SQLException, IOException;

	@Override public void close() throws IOException {
		out.close();
		if (out.checkError()) throw new IOException("Error al escribir el archivo");
	}
}
