/*
 * Feeds work order rows from contract parts in one of two modes, picked by the first argument. A
 * Boolean starts a query for parts that carry a full TANYO, TDPTO, TNUMERO key and loads the first
 * work order; nextRow then loads each next one as the previous one's rows run out. A list of keys
 * instead sets IMPRIMIR to FALSE on each part those keys find. The query and statements sit in
 * fields that close releases, and run calls close first.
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

public class ContractPartTextMarker
		extends
			WorkOrderRows2
{
	private SQLQuery query;
	private PreparedStatement selectStatement;
	private PreparedStatement updateStatement;

	@Override
	public void run (XArray args) throws SQLException
	{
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
			markParts ((XArray) obj);
			assert !itr.hasNext ();
		}
	}

	private void runQuery (boolean tilde, XDate fromDate, XDate toDate, String dptoCod)
	{
		StringBuilder sb = new StringBuilder ();
		sb.append ("SELECT TANYO,TDPTO,TNUMERO FROM CTOSPARTES ");
		sb.append ("WHERE TANYO<>NULL AND TDPTO<>NULL AND TNUMERO<>NULL ");
		if (dptoCod != null)
		{
			// The department filter applies to the part's own TDPTO, with no join to another
			// table.
			sb.append ("AND TDPTO=? ");
		}
		sb.append ("ORDER BY ");
		if (tilde)
		{
			// With tilde, only rows whose IMPRIMIR is TRUE are read, and any date bound follows
			// after a comma, as in INDEX IMPRIMIR=TRUE,FECHA>'from'.
			sb.append ("IMPRIMIR,FECHA,CONTRATO,LINEA INDEX IMPRIMIR=TRUE");
		}
		else
		{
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
		this.query = newQuery (sb.toString ());
		if (dptoCod != null)
		{
			this.query.set (1, dptoCod);
		}
		this.query.run ();
	}

	private void markParts (XArray keys) throws SQLException
	{
		updateStatement = prepareStatement2 ("UPDATE CTOSPARTES SET IMPRIMIR=FALSE WHERE CONTRATO=? AND LINEA=? AND FECHA=?");
		selectStatement = prepareStatement2 ("SELECT CONTRATO,LINEA,FECHA FROM CTOSPARTES ORDER BY TANYO,TDPTO,TNUMERO INDEX TANYO=?,TDPTO=?,TNUMERO=?");
		selectStatement.setFetchSize (1);
		for (Object key : keys)
		{
			// The placeholder order is TANYO (Integer), TDPTO (String), TNUMERO (Integer), and a
			// key holding other types fails its cast.
			int p = 1;
			Iterator<?> itr = ((XArray) key).iterator ();
			selectStatement.setObject (p++, (Integer) itr.next ());
			selectStatement.setObject (p++, (String) itr.next ());
			selectStatement.setObject (p++, (Integer) itr.next ());
			assert !itr.hasNext ();
			ResultSet rst = selectStatement.executeQuery ();
			// Only the first matching part is read; its CONTRATO, LINEA and FECHA identify the row
			// that the update targets, in the same order as the update's placeholders.
			rst.next ();
			for (int i = 1; i <= 3; i++)
			{
				updateStatement.setObject (i, rst.getObject (i));
			}
			if (updateStatement.executeUpdate () == 0)
			{
				throw new SQLException ();
			}
		}
	}

	private void loadFormat (Integer formato) throws SQLException
	{
		loadWorkOrder (query.getInteger ("TANYO"), query.getString ("TDPTO"),
				query.getInteger ("TNUMERO"), formato);
		// The query advances only after all three key columns of this work order have been read.
		query.next ();
	}

	private void laborDescription () throws SQLException
	{
		loadFormat ((Integer) null);
	}


	@Override
	public SQLRow nextRow () throws SQLException
	{
		SQLRow row = super.nextRow ();
		// Once the loaded work order's rows run out, this loads the next one with a null format
		// and reads again, at most once per call.
		if (row == null && query != null && query.hasNext ())
		{
			laborDescription ();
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
