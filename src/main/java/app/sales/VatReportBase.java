package app.sales;

import data.jdbc.SQLQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

/**
 * A VAT return: its pages on screen or paper, and, to a text file, the return's own file that
 * the subclass's ReportWriter writes. The query is the return's procedure, summed or detailed.
 */
public abstract class VatReportBase extends ReportBase {
	protected final Config config;

	protected VatReportBase(AppContext context, AppConfig appConfig, String title) {
		super(context, title);
		config = new Config(appConfig);
	}

	public abstract ReportWriter createWriter(File file, Connection conn, FieldMap fields)
			throws FileNotFoundException, UnsupportedEncodingException;

	protected abstract SQLQuery buildQuery(Connection conn, FieldMap fields, boolean detailed);

	private boolean textOffered;

	/** Besides the pages and the rows, the destinations offer the return's file ("Texto"). */
	@Override ChoiceField getDestinationChoice() {
		ChoiceField choice = super.getDestinationChoice();
		if (!textOffered) {
			textOffered = true;
			choice.addChoice("Texto", TEXT);
		}
		return choice;
	}

	/** To a workbook, the values of the return's file: a row for each box, its name and value. */
	@Override ReportRows createRows(ReportOutput out, Connection conn, FieldMap params) {
		SQLQuery query = buildQuery(conn, params, false);
		return new ReportRows(out) {
			{
				addHeader("Casilla");
				addHeader("Valor");
				endRow();
			}

			@Override boolean nextRow() {
				if (!query.hasNext()) return false;
				for (int column = 1; column <= query.getColumnCount(); column++) {
					addCell(query.getColumnName(column));
					addCell(query.get(column));
					endRow();
				}
				query.next();
				return true;
			}
		};
	}

	/** The text destination writes the return's file; Excel writes the rows above. */
	@Override int exportTo(File file, FieldMap params) throws Exception {
		if (!TEXT.equals(getDestination())) return super.exportTo(file, params);
		try (ReportWriter w = createWriter(file, getConnection(), params)) {
			w.write();
		}
		return 1;
	}

	/** The company's settings and the declarant's data of the last return run. */
	protected static final class Config {
		private final AppConfig appConfig;
		private final ReportConfig reportConfig = new ReportConfig();

		Config(AppConfig appConfig) { this.appConfig = appConfig; }

		ReportConfig getReportConfig() { return reportConfig; }

		int getCode() { return appConfig.getCompanyCode(); }
	}
}
