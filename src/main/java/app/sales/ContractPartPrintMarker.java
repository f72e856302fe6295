/*
 * Feeds a notice report from contract parts in one of two modes, picked by the first argument. A
 * Boolean starts a query for numbered parts (AANYO, ANUMERO) and loads the report of the first
 * part; nextRow then loads each next part as the previous one's rows run out. A list of keys
 * instead sets IMPRIMIR to FALSE on each part those keys find. Both modes keep their query or
 * statements in fields that close releases.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractPartPrintMarker
		extends
			NoticePrintReport2
{
	private SQLQuery query;
	private PreparedStatement selectStatement;
	private PreparedStatement updateStatement;

	@Override
	public void run (XArray args) throws SQLException
	{
		// Releases the query and statements of any earlier run before these fields are replaced.
		close ();
		Iterator<Object> itr = args.iterator ();
		Object obj = itr.next ();
		if (obj instanceof Boolean)
		{
			boolean tilde = (Boolean) obj;
			XDate fromDate = XDate.get (itr.next ());
			XDate toDate = XDate.get (itr.next ());
			String dptoCod = (String) itr.next ();
			Integer formato = (Integer) itr.next ();
			assert !itr.hasNext ();

			runQuery (tilde, fromDate, toDate, dptoCod);
			if (query.hasNext ())
			{
				loadFormat (formato);
			}
		}
		else
		{
			// Any non-Boolean first argument must be an XArray of keys, each a pair of Integers
			// (AANYO, ANUMERO).
			markParts ((XArray) obj);
			assert !itr.hasNext ();
		}
	}

	private void runQuery (boolean tilde, XDate fromDate, XDate toDate, String dptoCod)
	{
		StringBuilder sb = new StringBuilder ();
		sb.append ("SELECT AANYO,ANUMERO FROM CTOSPARTES,CTOSACT C ");
		sb.append ("WHERE CONTRATO=C.CONTRATO AND LINEA=C.LINEA ");
		sb.append ("AND AANYO<>NULL AND ANUMERO<>NULL ");
		if (dptoCod != null)
		{
			sb.append ("AND C.DEPARTAMENTO=? ");
		}
		sb.append ("ORDER BY ");
		if (tilde)
		{
			sb.append ("IMPRIMIR,FECHA,CONTRATO,LINEA INDEX IMPRIMIR=TRUE");
		}
		else
		{
			// Without tilde, the INDEX clause holds only the date bounds, and with no dates it
			// stays empty. For example, tilde false with both dates gives INDEX
			// FECHA>'from',FECHA<'to', and both bounds are exclusive.
			sb.append ("FECHA,CONTRATO,LINEA INDEX ");
		}
		if (fromDate != null)
		{
			if (tilde)
			{
				sb.append (',');
			}
			sb.append ("FECHA>'" + fromDate + "'");
		}
		if (toDate != null)
		{
			if (tilde || fromDate != null)
			{
				sb.append (',');
			}
			sb.append ("FECHA<'" + toDate + "'");
		}
		query = newQuery (sb.toString ());
		if (dptoCod != null)
		{
			query.set (1, dptoCod);
		}
		query.run ();
	}

	private void markParts (XArray keys) throws SQLException
	{
		updateStatement = prepareStatement2 ("UPDATE CTOSPARTES SET IMPRIMIR=FALSE WHERE CONTRATO=? AND LINEA=? AND FECHA=?");
		selectStatement = prepareStatement2 ("SELECT CONTRATO,LINEA,FECHA FROM CTOSPARTES ORDER BY AANYO,ANUMERO INDEX AANYO=?,ANUMERO=?");
		selectStatement.setFetchSize (1);
		for (XArray key : (Iterable<XArray>) keys)
		{
			Iterator<Object> itr = key.iterator ();
			selectStatement.setObject (1, (Integer) itr.next ());
			selectStatement.setObject (2, (Integer) itr.next ());
			assert !itr.hasNext ();
			ResultSet rst = selectStatement.executeQuery ();
			rst.next ();
			for (int i = 1; i <= 3; i++)
			{
				// Columns 1 to 3 of the select come in the same order as the update's
				// placeholders, so they copy across by position.
				updateStatement.setObject (i, rst.getObject (i));
			}
			// A zero count throws and stops the loop, so keys after that one are left unmarked.
			if (updateStatement.executeUpdate () == 0)
			{
				throw new SQLException ();
			}
		}
	}

	private void loadFormat (Integer formato) throws SQLException
	{
		runReport (query.getInteger ("AANYO"), query.getInteger ("ANUMERO"), formato);
		query.next ();
	}

	private void markRemaining () throws SQLException
	{
		loadFormat ((Integer) null);
	}


	@Override
	public SQLRow nextRow () throws SQLException
	{
		SQLRow row = super.nextRow ();
		// When the current part's rows are exhausted, this loads the next part's report with a
		// null format and reads again, at most once per call.
		if (row == null && query != null && query.hasNext ())
		{
			markRemaining ();
			row = super.nextRow ();
		}
		return row;
	}

	@Override
	public void close () throws SQLException
	{
		super.close ();
		closeResource (query);
		query = null;
		closeResource (selectStatement);
		selectStatement = null;
		closeResource (updateStatement);
		updateStatement = null;
	}
}
