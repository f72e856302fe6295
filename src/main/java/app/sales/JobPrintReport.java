package app.sales;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import lib.util.XArray;

/**
 * Report that prints contract jobs and keeps the keys of the pending ones it
 * printed.
 */
public class JobPrintReport extends PrintJobReport {

	/** Jobs to be marked as printed once this print job is done. */
	private final Set pendingJobs = new TreeSet();

	public JobPrintReport(AppContext context, ManagementParams session) {
		super(context, session, false);
		setReportTitle("Contratos - Impresión de Trabajos");
		new JobPrintDialog(this);
	}

	@Override
	public ExportFormat createRenderer() {
		// The renderer shares this set, so the keys it records while printing are visible here.
		return new JobPrintQuery(reportTemplate, pendingJobs);
	}

	/** @return whether there are jobs pending of printing. */
	final boolean hasPending() {
		synchronized (pendingJobs) {
			return !pendingJobs.isEmpty();
		}
	}

	/**
	 * @return the parameters of pending jobs as a dynamic array of dynamic
	 *         arrays.
	 */
	final XArray collectJobs() {
		// Each key "year,department,number", for example "2023,AB,7", becomes a row of integer,
		// string and integer.
		synchronized (pendingJobs) {
			XArray keys = new XArray(pendingJobs.size());
			Iterator iterator = pendingJobs.iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				String[] components = key.split(",");
				// A key without three parts fails here only with assertions enabled; otherwise
				// parsing or indexing throws.
				assert components.length == 3;
				XArray row = new XArray(3);
				row.add(Integer.valueOf(Integer.parseInt(components[0])));
				row.add(components[1]);
				row.add(Integer.valueOf(Integer.parseInt(components[2])));
				keys.add(row);
			}
			return keys;
		}
	}

	/** Clears the set of pending jobs. */
	final void clearPending() {
		synchronized (pendingJobs) {
			pendingJobs.clear();
		}
	}
}
