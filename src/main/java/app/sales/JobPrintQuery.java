package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.util.Set;

import lib.util.XMap;

/**
 * Job report that records the key of each pending job it prints into a set shared with the print
 * job.
 */
class JobPrintQuery extends JobReport {

	/** Keys of pending jobs, to be updated once jobs are done. */
	private final Set pendingJobKeys;

	/**
	 * Creates a new pending jobs summaries report.
	 * 
	 * @param settings
	 *            The report's custom settings.
	 * @param pendingJobKeys
	 *            The set to fill with the key of pending jobs.
	 */
	JobPrintQuery(ManagementParams settings, Set pendingJobKeys) {
		super(settings);
		this.pendingJobKeys = pendingJobKeys;
	}

	@Override
	public PageSource createPageSource(Rectangle rectangle, XMap input) {
		return new JobPrintRows(this, rectangle, input);
	}

	/** Runs the jobs query with the given parameters. */
	@Override
	protected SQLQuery buildQuery(XMap params) {
		// Argument order must match the procedure's parameters.
		SQLQuery query = createQuery("CALL INF_CONTRATOS_TRABAJOS (?,?,?,?,?)");
		int index = 1;
		query.set(index++, params.get("PENDIENTE"));
		query.set(index++, params.get("FECHAINI"));
		query.set(index++, params.get("FECHAFIN"));
		query.set(index++, params.get("DEPARTAMENTO"));
		query.set(index++, params.get("FORMATO"));
		query.run();
		return query;
	}

	/**
	 * Adds the key of the given job to the pending jobs.
	 * 
	 * @param row
	 *            The values of current row.
	 * @see #pendingJobKeys
	 */
	void recordJobKey(FieldMap row) {
		// Locks the shared set against the print job reading or clearing it concurrently.
		synchronized (pendingJobKeys) {
			// Produces "year,department,number", the three-part form collectJobs expects.
			StringBuilder builder = new StringBuilder(14);
			builder.append(row.getValue("ANYO"));
			builder.append(',');
			builder.append(row.getValue("DEPARTAMENTO"));
			builder.append(',');
			builder.append(row.getValue("NUMERO"));
			pendingJobKeys.add(builder.toString());
		}
	}
}
