/*
 * Notice report spec that runs INF_CONTRATOS_AVISOS with the five filter parameters and creates
 * PendingNoticeReport pages. It collects "ANYO,NUMERO" keys of notices into a set owned by the
 * caller. PendingNoticeReport sets hasPending from the PENDIENTE input.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.util.Set;

import lib.util.XMap;

class PendingNoticeQuery extends NoticeSpec {

	private final Set pendingKeys;

	boolean hasPending;

	PendingNoticeQuery(Set pendingKeys) {
		this.pendingKeys = pendingKeys;
	}

	@Override
	public PageSource createFirstPage(Rectangle rectangle, XMap input) {
		return new PendingNoticeReport(this, rectangle, input);
	}

	@Override
	protected SQLQuery runQuery(XMap params) {
		SQLQuery query = createQuery("CALL INF_CONTRATOS_AVISOS (?,?,?,?,?)");
		int index = 1;
		query.set(index++, params.get("PENDIENTE"));
		query.set(index++, params.get("FECHAINI"));
		query.set(index++, params.get("FECHAFIN"));
		query.set(index++, params.get("DEPARTAMENTO"));
		query.set(index++, params.get("FORMATO"));
		query.run();
		return query;
	}

	/** Records the key of the current notice. */
	final void recordPendingKey() {
		// Locks the set itself, so the add is atomic for any code that synchronizes on the same
		// set.
		synchronized (pendingKeys) {
			SQLQuery query = getQuery();
			StringBuilder builder = new StringBuilder(14);
			// Reads the current query row; for example, ANYO 5 and NUMERO 12 give the key "5,12".
			builder.append(query.get("ANYO"));
			builder.append(',');
			builder.append(query.get("NUMERO"));
			pendingKeys.add(builder.toString());
		}
	}
}
