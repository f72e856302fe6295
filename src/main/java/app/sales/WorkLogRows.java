/*
 * Produces a work-order log as a stream of rows covering a date range, optionally filtered by
 * department, customer, project, cancel reason and task. One order query is opened per requested
 * situation letter. The queries are merged by (ANYO, DEPARTAMENTO, NUMERO) into a single sequence.
 * Each order yields a header row, then one row per distinct article on it, carrying the summed
 * units. Orders with no article lines are skipped. All rows come back through the one shared
 * outputRow, so the caller must read each row before asking for the next.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

public class WorkLogRows extends TypedConnection {

	/**
	 * Order rows fill the columns up to T.NOMBRE and leave ARTICULO, DESCRIP and UNIDADES null;
	 * article rows fill only those last three, because nextRow clears the row first.
	 */
	private static final SQLRowType ROW_TYPE=new SQLRowType();
	static {
		ROW_TYPE.add("ANYO",Types.INTEGER);
		ROW_TYPE.add("DEPARTAMENTO",Types.CHAR);
		ROW_TYPE.add("NUMERO",Types.INTEGER);
		ROW_TYPE.add("FECHA",Types.DATE);
		ROW_TYPE.add("CLIENTE",Types.INTEGER);
		ROW_TYPE.add("C.NOMBRE",Types.CHAR);
		ROW_TYPE.add("PROYECTO",Types.INTEGER);
		ROW_TYPE.add("P.NOMBRE",Types.CHAR);
		ROW_TYPE.add("MOTIVANUL",Types.INTEGER);
		ROW_TYPE.add("M.NOMBRE",Types.CHAR);
		ROW_TYPE.add("TAREA",Types.CHAR);
		ROW_TYPE.add("T.NOMBRE",Types.CHAR);
		ROW_TYPE.add("ARTICULO",Types.CHAR);
		ROW_TYPE.add("DESCRIP",Types.CHAR);
		ROW_TYPE.add("UNIDADES",Types.DECIMAL);
	}
	/**
	 * Holds one open query per character of the situations argument, each already positioned on
	 * its first row.
	 */
	private SQLQuery[] queries;
	/**
	 * Prepared once and re-bound for every order that nextOrderRow picks.
	 */
	private SQLQuery articleQuery;
	private NumberSequencer dateIndex;	
	/**
	 * A single mutable row returned by every nextRow call; its contents are overwritten on the
	 * next call.
	 */
	private final SQLRow outputRow=newRowOf(ROW_TYPE);
	
	/**
	 * Expects exactly eight arguments in this order: begin date, end date, department, customer,
	 * project, reason, task, situations string.
	 */
	@Override public void run(XArray args) throws SQLException {
		int i=0;
		XDate begin=XDate.get(args.get(i++));
		XDate end=XDate.get(args.get(i++));
		String department=(String)args.get(i++);
		Integer customer=(Integer)args.get(i++);
		Integer project=(Integer)args.get(i++);
		Integer reason=(Integer)args.get(i++);
		String task=(String)args.get(i++);
		String situations=(String)args.get(i++);
		assert i==args.size();
		openQueries(begin,end,department,customer,project,reason,task,situations);
	}
	
	private void openQueries(XDate begin, XDate end, String department, Integer customer, Integer project, Integer reason, String task, String situations) throws SQLException {		
		Set<String> set=new HashSet<String>();
		// Each character is one situation, so "01F" opens three queries.
		queries=new SQLQuery[situations.length()];
		for (int index=0; index<queries.length; ++index) {
			String situation=situations.substring(index,index+1);
			// With assertions enabled, this also fails when a situation letter is repeated.
			assert set.add(situation);
			queries[index]=buildQuery(situation,begin,end,department,customer,project,reason,task);
		}
	}
	
	private SQLQuery buildQuery(String situation, XDate begin, XDate end, String department, Integer customer, Integer project, Integer reason, String task) throws SQLException {
		// "F" selects situation 2 rows that have a FACANYO, while a plain "2" selects those where
		// it is NULL.
		boolean invoiced="F".equals(situation);
		if (invoiced) situation="2";
		assert situation.length()==1 && situation.compareTo("0")>=0 && situation.compareTo("3")<=0;
		// Either key is null when its date is null, and the INDEX bounds below are then left open
		// on that side.
		Integer firstYear=dateKey(begin);
		Integer lastYear=dateKey(end);
		List<Object> params=new ArrayList<Object>();
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,");
		sb.append("CLIENTE,C.NOMBREF,PROYECTO,P.NOMBRE,");
		sb.append("MOTIVANUL,M.NOMBRE,TAREA,T.NOMBRE ");
		sb.append("FROM TRABAJOS,CONTACTOS C,PROYECTOS P,");
		sb.append("MOTIVANUL M,TAREAS T ");
		sb.append("WHERE 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
		sb.append("AND PROYECTO=P.CODIGO ");
		sb.append("AND MOTIVANUL=M.CODIGO ");
		sb.append("AND TAREA=T.CODIGO");
		// The date bounds and the project and reason codes go into the SQL text; only department,
		// task and situation use placeholders, and params must stay in the order those
		// placeholders appear.
		if (begin!=null)
			sb.append(" AND FECHA>='"+begin+"'");
		if (end!=null)
			sb.append(" AND FECHA<='"+end+"'");
		if (department!=null) {
			sb.append(" AND DEPARTAMENTO=?");
			params.add(department);
		}
		if (project!=null)
			sb.append(" AND PROYECTO="+project);
		if (reason!=null)
			sb.append(" AND MOTIVANUL="+reason);
		if (task!=null) {
			sb.append(" AND TAREA=?");
			params.add(task);
		}
		if ("2".equals(situation))
			sb.append(" AND FACANYO"+(invoiced?"<>":"=")+"NULL");
		sb.append(" ORDER BY ");
		// With a customer, CLIENTE leads both the sort and the index, so rows stay in ANYO,
		// DEPARTAMENTO, NUMERO order within the fixed situation that nextQuery merges on.
		if (customer!=null) {
			sb.append("CLIENTE,SITUACION,ANYO,DEPARTAMENTO,NUMERO");
			sb.append(" INDEX CLIENTE="+customer);
			sb.append(",SITUACION=?");
		} else {
			sb.append("SITUACION,ANYO,DEPARTAMENTO,NUMERO");
			sb.append(" INDEX SITUACION=?");
		}
		// Added after the WHERE parameters because its placeholder comes later in the INDEX
		// clause.
		params.add(situation);
		// Within a single year, ANYO can be fixed and DEPARTAMENTO added to the index; across
		// years, the index takes only the year bounds, both included, and the FECHA conditions keep
		// rows only in the date range.
		if (firstYear!=null)
			if (firstYear.equals(lastYear))
				sb.append(",ANYO="+firstYear);
			else sb.append(",ANYO>"+firstYear);
		if (lastYear!=null && !lastYear.equals(firstYear))
			sb.append(",ANYO<"+lastYear);
		// The department placeholder in the index comes after SITUACION, so its value is pushed a
		// second time at the end of params.
		if (firstYear!=null && firstYear.equals(lastYear) && department!=null) {
			sb.append(",DEPARTAMENTO=?");
			params.add(department);
		}
		SQLQuery query=newQuery(sb.toString());
		// Parameters are 1-based, so params.get(0) binds to the first '?'.
		for (int i=0; i<params.size(); i++)
			query.set(i+1,params.get(i));
		query.run();
		return query;
	}
	
	private void openArticleQuery(SQLQuery query) {
		if (articleQuery==null) {
			articleQuery=newQuery(
				"SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES "+
				"FROM TRABAMAT,ARTICULOS A WHERE ARTICULO=A.CODIGO "+
				"ORDER BY ANYO,DEPARTAMENTO,NUMERO,ARTICULO,LINEA "+
				"INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?,ARTICULO>''"
			);
		}
		int i=1;
		articleQuery.set(i++,query.get("ANYO"));
		articleQuery.set(i++,query.get("DEPARTAMENTO"));
		articleQuery.set(i++,query.get("NUMERO"));
		articleQuery.run();
	}
	
	/**
	 * Returns null for a null date, and otherwise the value dateIndex.yearOf gives. The
	 * NumberSequencer is created on first use and takes its connection from this object.
	 */
	private Integer dateKey(XDate date) throws SQLException {
		if (date==null) return null;
		if (dateIndex==null) {
			dateIndex=new NumberSequencer();
			dateIndex.copyFrom(this);
		}
		return dateIndex.yearOf(date);		
	}
	
	private String articleName() {
		// Prefers the article master's name, and otherwise falls back to the line's own NOMBRE.
		String result=articleQuery.getString("A.NOMBRE");
		if (result==null)
			result=articleQuery.getString("NOMBRE");
		return result;
	}

	private SQLRow articleRow() {
		String id=articleQuery.getString("ARTICULO");
		String name=articleName();
		// Lines are sorted by ARTICULO inside the order, so equal articles are consecutive; lines
		// A=2, A=3, B=1 give A with 5, and the cursor stops on B for the next call.
		BigDecimal sum=Numbers.ZERO;
		for (
			; articleQuery.hasNext() &&
			id.equals(articleQuery.getString("ARTICULO"))
			; articleQuery.next()
		) sum=sum.add(articleQuery.getBigDecimal("UNIDADES"));
		outputRow.set("ARTICULO",id);
		outputRow.set("DESCRIP",name);
		outputRow.set("UNIDADES",sum);
		return outputRow;
	}
	
	private boolean comesAfter(SQLQuery q1, SQLQuery q2) {
		// True when q1's key is strictly greater than q2's; for example (2023,"B",5) against
		// (2023,"A",9) returns true at the department step.
		int result=q1.getInt("ANYO")-q2.getInt("ANYO");
		if (result!=0) return result>0;
		result=q1.getString("DEPARTAMENTO").compareTo(q2.getString("DEPARTAMENTO"));
		if (result!=0) return result>0;
		return q1.getInt("NUMERO")-q2.getInt("NUMERO")>0;
	}
	
	// Devuelve la consulta cuya fila actual tiene la clave (año, departamento, número) más baja.
	private SQLQuery nextQuery() {
		// Keeps the earlier query on equal keys, because comesAfter is strict; returns null once
		// every query is exhausted.
		SQLQuery result=null;
		for (SQLQuery query: queries)
			if (query.hasNext() && (result==null || comesAfter(result,query)))
				result=query;
		return result;
	}
	
	private SQLRow nextOrderRow() {
		// Loops until it finds an order that has at least one article line, or until all queries
		// run dry.
		for (;;) {
			SQLQuery query=nextQuery();
			if (query==null) return null;
			outputRow.set("ANYO",query);
			outputRow.set("DEPARTAMENTO",query);
			outputRow.set("NUMERO",query);
			outputRow.set("FECHA",query,"FECHA");
			outputRow.set("CLIENTE",query,"CLIENTE");
			outputRow.set("C.NOMBRE",query,"C.NOMBREF");
			outputRow.set("PROYECTO",query);
			outputRow.set("P.NOMBRE",query);
			outputRow.set("MOTIVANUL",query);
			outputRow.set("M.NOMBRE",query);
			outputRow.set("TAREA",query);
			outputRow.set("T.NOMBRE",query);
			// The article query is bound from the current order row, so it must run before
			// query.next() moves the cursor on.
			openArticleQuery(query);
			query.next();
			if (articleQuery.hasNext())
				return outputRow;
		}
	}

	@Override public SQLRow nextRow() {
		// Clears the previous row, so article rows carry no order columns.
		outputRow.setNulls();
		if (articleQuery!=null && articleQuery.hasNext())
			return articleRow();
		else return nextOrderRow();
	}

	/**
	 * Closes every order query, the article query and dateIndex; queries and articleQuery are
	 * nulled.
	 */
	@Override public void close() throws SQLException {
		if (queries!=null) {
			for (SQLQuery query: queries)
				closeResource(query);
			queries=null;
		}
		closeResource(articleQuery);
		articleQuery=null;
		closeResource(dateIndex);
	}
}
