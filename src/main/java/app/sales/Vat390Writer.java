package app.sales;

import data.jdbc.SQLQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

/**
 * The file of the form 390 return: each value that INF_IVA_390 hands back (summed), one line
 * each, the name of its box and the value separated by a semicolon, in the order the pages show
 * them.
 */
class Vat390Writer extends ReportWriter {
	private final Vat390Report report;

	Vat390Writer(Vat390Report owner, File file, Connection conn, FieldMap fields)
			throws FileNotFoundException, UnsupportedEncodingException {
		super(owner, file, conn, fields);
		report = owner;
	}

	@Override public void write() {
		SQLQuery query = report.buildQuery(connection, fields, false);
		while (query.hasNext()) {
			for (int column = 1; column <= query.getColumnCount(); column++) {
				Object value = query.get(column);
				out.println(query.getColumnName(column) + ";" + (value == null ? "" : value));
			}
			query.next();
		}
	}
}
