/*
 * Report window for pending pickup orders that also keeps a sorted set of order keys. addOrderKey
 * stores each complete key as a "year,series,number" string. hasPending, pendingOrders and
 * clearPending read or reset that set under the same lock, so they stay consistent with concurrent
 * additions. markPrinted sends a list of order triples to a stored procedure in one call and
 * commits.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import lib.util.XArray;
import lombok.SneakyThrows;

public class PickupOrdersWindow extends ReportBase {
	Session config;
	PickupOrderWindow printDialog;
	/**
	 * Sorted set of "year,series,number" strings, so a repeated key counts once. Every access
	 * synchronizes on the set itself.
	 */
	private final Set ordenes = new TreeSet();
	
	public PickupOrdersWindow(AppContext context, Session config) {
		super(context, "\u00D3rdenes de recogida pendientes");
		this.initialize();
		this.config = config;
		new PickupPrintDialog(this);
	}

	@Override
	public PageBuilder createJob(FieldMap cacheData) {
		return new PickupPrintJob(this, cacheData);
	}

	// Remembers the order as "year,series,number" once all three key values are present
	void addOrderKey(SQLQuery rset) {
		String keyStr;
		synchronized (ordenes) {
			Object y = rset.get("ANYO");
			Object s = rset.get("SERIE");
			Object n = rset.get("NUMERO");
			boolean p;
			{
				p = (y != null) && (s != null) && (n != null);
			} if (p) {
				StringBuilder r = new StringBuilder(14);
				r.append(y); r.append(',');
				r.append(s); r.append(',');
				r.append(n);
				keyStr = r.toString();
				this.ordenes.add(keyStr);
			}
		}
	}
	
	final boolean hasPending() {
		boolean vacio;
		synchronized (this.ordenes) {
			vacio = this.ordenes.isEmpty();
		}
		return !vacio;
	}
	
	final XArray pendingOrders() {
		XArray ids;
		XArray tok;
		StringTokenizer tokenizer;
		synchronized (this.ordenes) {
			ids = new XArray(
					this.ordenes.size());
			for (Iterator ias = this.ordenes.iterator();
					ias.hasNext();) {
				tokenizer = new StringTokenizer((String) ias.next(), ",");
				ids.add(tok = new XArray(3));
				// Splits each stored key back into an Integer year, a String series and an Integer
				// number, e.g. "23,A,15" becomes [23, "A", 15]. Four or more tokens raise an
				// AssertionError.
				tok.add(Integer.valueOf(tokenizer.nextToken()));
				tok.add(tokenizer.nextToken());
				tok.add(Integer.valueOf(tokenizer.nextToken()));
				if (tokenizer.hasMoreTokens()) throw new AssertionError();
			}
		}
		return ids;
	}
	
	final void clearPending() {
		synchronized (this.ordenes) {
			this.ordenes.clear();
		}
	}
	
	@SneakyThrows
	void markPrinted(XArray ordenes, Connection conexion) {
        try (PreparedStatement pstmt = conexion.prepareStatement(
        		"CALL VENALBATPRN_ACTUALIZAR (?,?)")) {
        	// The procedure receives the literal "IMPORD" and the whole list of triples in one
        	// call. The explicit commit matters when the connection is not in auto-commit mode.
        	pstmt.setObject(1, "IMPORD");
            pstmt.setObject(2, ordenes);
            pstmt.executeUpdate();
            conexion.commit();
        }
	}
}
