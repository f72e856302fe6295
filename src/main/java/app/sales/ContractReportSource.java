/*
 * Produces the rows of a contract listing, optionally followed by each contract's lines. run reads
 * eleven filter arguments, builds and runs the contract query, and when detail is requested
 * prepares a line query keyed on the contract code. nextRow then returns one contract row, runs
 * the line query for that contract, and returns each of its lines before moving on. Contract and
 * line rows share one reused SQLRow whose type holds the columns of both, so each row must be read
 * before the next call.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractReportSource
		extends
			TypedConnection
{
	private SQLQuery contractQuery;
	private SQLQuery lineQuery;
	/**
	 * Built from the static rowType, which class initialization fills before any instance exists;
	 * nextRow clears and refills this same object on every call.
	 */
	private final SQLRow row = newRowOf (rowType);


	@Override
	public void run (XArray args) throws SQLException
	{
		Iterator<Object> itr = args.iterator ();
		// The arguments come in this order: finalizado, venSerie, cliente, proyecto, two FECHAINI
		// bounds, two FECHABAJ bounds, detallar, byType, types.
		boolean finalizado = (Boolean) itr.next ();
		String venSerie = (String) itr.next ();
		Integer cliente = (Integer) itr.next ();
		Integer proyecto = (Integer) itr.next ();
		XDate fechaIni1 = XDate.get (itr.next ());
		XDate fechaIni2 = XDate.get (itr.next ());
		XDate fechaBaj1 = XDate.get (itr.next ());
		XDate fechaBaj2 = XDate.get (itr.next ());
		boolean detallar = (Boolean) itr.next ();
		Boolean byType = (Boolean) itr.next ();
		XArray types = (XArray) itr.next ();
		assert !itr.hasNext ();

		// close runs only after all arguments are read, dropping any queries left from an earlier
		// run.
		close ();
		runContractQuery (finalizado, venSerie, cliente, proyecto,
				fechaIni1, fechaIni2, fechaBaj1, fechaBaj2, byType, types);
		if (detallar)
		{
			openLinesQuery ();
		}
	}

	private void runContractQuery (boolean finalizado, String venSerie, Integer cliente, Integer proyecto,
			XDate fechaIni1, XDate fechaIni2, XDate fechaBaj1, XDate fechaBaj2, Boolean byType, XArray types)
	{
		// Type filtering applies only when no single client is chosen; a chosen client is matched
		// through the INDEX clause instead.
		boolean filterTypes = cliente == null && types != null;
		StringBuilder sql = new StringBuilder ();
		sql.append ("SELECT CLIENTE,X.NOMBREF,CODIGO,REFERENCIA,FECHAINI,");
		sql.append ("FECHABAJ,NOFACTURAR,PERIODO,ANTICIPADO,FECHAFIRMA,");
		sql.append ("PROYECTO,DURACION,VENSERIE,FORMAPAGO,DTOCOM,DTOESP,");
		sql.append ("DTOPPAG,REPRESENTANTE,COMISION,OBSERV,DESCRIP,");
		sql.append ("C.FACHASTA,C.TOTAL ");
		sql.append ("FROM CONTRATOS,CONTACTOS X,");
		sql.append ("CONTRATOS_CALCULAR (CODIGO) C");
		if (filterTypes)
		{
			// The type check receives the client code plus byType and types, and its two
			// placeholders are the first ones in the statement text.
			sql.append (",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
		}
		sql.append (" WHERE 'C'=X.TIPO AND CLIENTE=X.CODIGO ");
		if (filterTypes)
		{
			sql.append ("AND TIPOS_COMPROBAR ");
		}
		if (venSerie != null)
		{
			sql.append ("AND VENSERIE=? ");
		}
		if (proyecto != null)
		{
			sql.append ("AND PROYECTO=" + proyecto + " ");
		}
		if (fechaIni1 != null)
		{
			sql.append ("AND FECHAINI>='" + fechaIni1 + "' ");
		}
		if (fechaIni2 != null)
		{
			sql.append ("AND FECHAINI<='" + fechaIni2 + "' ");
		}
		if (fechaBaj1 != null)
		{
			sql.append ("AND FECHABAJ>='" + fechaBaj1 + "' ");
		}
		if (fechaBaj2 != null)
		{
			// Unlike the lower bound, the upper end-date bound also requires FECHABAJ to be set.
			sql.append ("AND FECHABAJ<>NULL AND FECHABAJ<='" + fechaBaj2 + "' ");
		}
		sql.append ("ORDER BY FINALIZADO,CLIENTE,CODIGO ");
		// For example, finalizado true and cliente 42 give INDEX FINALIZADO=true,CLIENTE=42.
		sql.append ("INDEX FINALIZADO=" + finalizado);
		if (cliente != null)
		{
			sql.append (",CLIENTE=" + cliente);
		}
		contractQuery = newQuery (sql.toString ());
		// Parameters are bound in text order. With type filtering and a series set, 1 is byType, 2
		// is types and 3 is venSerie; with only a series, venSerie is 1.
		int param = 1;
		if (filterTypes)
		{
			contractQuery.set (param++, byType);
			contractQuery.set (param++, types);
		}
		if (venSerie != null)
		{
			contractQuery.set (param++, venSerie);
		}
		contractQuery.run ();
	}

	private void openLinesQuery ()
	{
		// The line query is prepared but not run here; fillContractRow binds each contract's code
		// and runs it.
		lineQuery = newQuery ("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,DESCUENTO,FECHAINI,FECHABAJ,OBSERV,OBSINT,F.FACHASTA FROM CTOSLIN,ARTICULOS A,CONTRATOS_FACHASTA (CONTRATO,LINEA) F WHERE ARTICULO=A.CODIGO ORDER BY CONTRATO,LINEA INDEX CONTRATO=?");
	}

	private String periodText ()
	{
		if (contractQuery.getBoolean ("NOFACTURAR"))
		{
			return "No Facturar";
		}

		int period = contractQuery.getInt ("PERIODO");
		StringBuilder s = new StringBuilder ();
		s.append (period);
		// For example, PERIODO 1 with ANTICIPADO gives "1 mes. Anticipado", and PERIODO 3 without
		// it gives "3 meses. Vencido".
		s.append (period == 1 ? " mes. " : " meses. ");
		s.append (contractQuery.getBoolean ("ANTICIPADO") ? "Anticipado" : "Vencido");
		return s.toString ();
	}

	private BigDecimal totalAmount ()
	{
		// Contracts flagged NOFACTURAR report a zero amount, whatever C.TOTAL holds.
		if (contractQuery.getBoolean ("NOFACTURAR"))
		{
			return Numbers.ZERO;
		}

		return contractQuery.getBigDecimal ("C.TOTAL");
	}


	private SQLRow fillContractRow ()
	{
		if (lineQuery != null)
		{
			// CODIGO must be read here, before contractQuery.next below moves off this contract.
			lineQuery.set (1, contractQuery.get ("CODIGO"));
			lineQuery.run ();
		}

		final SQLRow row = this.row;
		row.set ("CLIENTE", contractQuery);
		row.set ("NOMBRE", contractQuery, "X.NOMBREF");
		row.set ("CONTRATO", contractQuery, "CODIGO");
		row.set ("REFERENCIA", contractQuery);
		row.set ("FECHAINI", contractQuery);
		row.set ("FECHABAJ", contractQuery);
		row.set ("FACHASTA", contractQuery, "C.FACHASTA");
		row.set ("PERIODO", periodText ());
		row.set ("FECHAFIRMA", contractQuery);
		row.set ("PROYECTO", contractQuery);
		row.set ("DURACION", contractQuery);
		row.set ("VENSERIE", contractQuery);
		row.set ("FORMAPAGO", contractQuery);
		row.set ("DTOCOM", contractQuery);
		row.set ("DTOESP", contractQuery);
		row.set ("DTOPPAG", contractQuery);
		row.set ("REPRESENTANTE", contractQuery);
		row.set ("COMISION", contractQuery);
		row.set ("OBSERV", contractQuery);
		row.set ("DESCRIP", contractQuery);
		row.set ("IMPORTE", totalAmount ());
		contractQuery.next ();
		return row;
	}

	private SQLRow fillLineRow ()
	{
		String article = lineQuery.getString ("ARTICULO");
		// Lines without an article take the line's own NOMBRE; otherwise the article name from
		// ARTICULOS is used.
		String product = lineQuery.getString (article == null ? "NOMBRE" : "A.NOMBRE");

		final SQLRow row = this.row;
		row.set ("ARTICULO", article);
		row.set ("NOMBRE", product);
		row.set ("UNIDADES", lineQuery);
		row.set ("PRECIO", lineQuery);
		row.set ("DESCUENTO", lineQuery);
		row.set ("FECHAINI", lineQuery);
		row.set ("FECHABAJ", lineQuery);
		row.set ("FACHASTA", lineQuery, "F.FACHASTA");
		row.set ("OBSERV", lineQuery);
		// The line's DESCRIP column is filled from OBSINT.
		row.set ("DESCRIP", lineQuery, "OBSINT");
		lineQuery.next ();
		return row;
	}

	@Override
	public SQLRow nextRow ()
	{
		// Clears values left by the previous row, since contract rows and line rows fill different
		// columns of the same object.
		row.setNulls ();
		// Lines are drained before the contract query moves on, so each contract row is followed
		// by its own lines.
		if (lineQuery != null && lineQuery.hasNext ())
		{
			return fillLineRow ();
		}
		if (contractQuery.hasNext ())
		{
			return fillContractRow ();
		}
		return null;
	}

	@Override
	public void close () throws SQLException
	{
		closeResource (contractQuery);
		contractQuery = null;
		closeResource (lineQuery);
		lineQuery = null;
	}

	private static final SQLRowType rowType = new SQLRowType ();
	static
	{
		rowType.add ("CLIENTE", Types.INTEGER);
		rowType.add ("NOMBRE", Types.CHAR);
		rowType.add ("CONTRATO", Types.INTEGER);
		rowType.add ("REFERENCIA", Types.CHAR);
		rowType.add ("FECHAINI", Types.DATE);
		rowType.add ("FECHABAJ", Types.DATE);
		rowType.add ("FACHASTA", Types.DATE);
		rowType.add ("PERIODO", Types.CHAR);
		rowType.add ("IMPORTE", Types.DECIMAL);
		rowType.add ("FECHAFIRMA", Types.DATE);
		rowType.add ("PROYECTO", Types.INTEGER);
		rowType.add ("DURACION", Types.INTEGER);
		rowType.add ("VENSERIE", Types.CHAR);
		rowType.add ("FORMAPAGO", Types.INTEGER);
		rowType.add ("DTOCOM", Types.DECIMAL);
		rowType.add ("DTOESP", Types.DECIMAL);
		rowType.add ("DTOPPAG", Types.DECIMAL);
		rowType.add ("REPRESENTANTE", Types.INTEGER);
		rowType.add ("COMISION", Types.DECIMAL);
		rowType.add ("OBSERV", Types.CHAR);
		rowType.add ("DESCRIP", Types.CHAR);
		rowType.add ("ARTICULO", Types.CHAR);
		rowType.add ("UNIDADES", Types.DECIMAL);
		rowType.add ("PRECIO", Types.DECIMAL);
		rowType.add ("DESCUENTO", Types.DECIMAL);
	}
}
