/*
 * Produces the listing of hours worked per operator. buildQuery assembles one SQL join across work
 * lines, jobs, contacts and lookup tables, with optional filters. fillRow folds consecutive lines
 * of the same operator, date and job into one row with summed hours. WorkByOperatorRows and
 * WorkByOperatorView share the static column layout and both call fillRow. Because fillRow also
 * advances the query, callers do not call next themselves.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.awt.Rectangle;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;

import lib.util.XDate;

public class WorkByOperatorReport extends ReportBase {

	Session context;
	
	/**
	 * The order of these sixteen names fixes column positions, which WorkByOperatorRows copies by
	 * index 1 to 16 under its sixteen headings.
	 */
	static final SQLRowType columns;
	static {
		columns = new SQLRowType();
		String[] names = { "OPERARIO", "O.NOMBRE", "FECHA", "HORAS", "FESTIVO", 
				"TRABAJO", "CLIENTE", "C.NOMBRE", "RESPONSABLE", "R.NOMBRE",
				"MOTIVANUL", "M.NOMBRE", "TAREA", "T.NOMBRE", "PROYECTO", "P.NOMBRE" };
		for (String n : names)
			columns.add(n);
	}

	
	public WorkByOperatorReport(AppContext a, Session s) {
		super(a, "Listado de trabajos por operario");
		context= s;
		new WorkByOperatorParams(this);
		
	}
	
	@Override
	public PageSource createPageSource(Rectangle r, Connection c, FieldMap f) {
		return new WorkByOperatorView(this, r, c, f);
	}
	
	@Override
	public ReportRows createRows(ReportOutput d, Connection c, FieldMap f)
			throws IOException {
		return new WorkByOperatorRows(this, d, c, f);
	}
	
	SQLQuery buildQuery(Connection c, FieldMap param) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT OPERARIO,O.NOMBREF,FECHA,HORAS,FESTIVO,");
		sql.append("ANYO,DEPARTAMENTO,NUMERO,T.CLIENTE,C.NOMBREF,");
		sql.append("T.RESPONSABLE,R.NOMBREF,T.MOTIVANUL,M.NOMBRE,");
		sql.append("T.TAREA,TT.NOMBRE,T.PROYECTO,P.NOMBRE ");
		sql.append("FROM TRABAMOB,TRABAJOS T,CONTACTOS O,CONTACTOS C,");
		sql.append("CONTACTOS R,MOTIVANUL M,TAREAS TT,PROYECTOS P ");
		// CONTACTOS is joined three times, filtered by TIPO 'O' for operator and responsible and
		// 'C' for client. The *= operators make the responsible join outer, so jobs without a
		// responsible still appear with an empty name.
		sql.append("WHERE ANYO=T.ANYO AND DEPARTAMENTO=T.DEPARTAMENTO ");
		sql.append("AND NUMERO=T.NUMERO AND 'O'=O.TIPO AND 'C'=C.TIPO ");
		sql.append("AND OPERARIO=O.CODIGO AND T.CLIENTE=C.CODIGO ");
		sql.append("AND 'O'*=R.TIPO AND T.RESPONSABLE*=R.CODIGO ");
		sql.append("AND T.MOTIVANUL=M.CODIGO AND T.TAREA=TT.CODIGO ");
		sql.append("AND T.PROYECTO=P.CODIGO");
		// Text filters are wrapped in quotes after quote doubles any embedded ones; numeric
		// filters go through number, so a non-numeric value fails with NumberFormatException
		// before the query runs.
		if (!param.isEmpty("DEPARTAMENTO"))
			sql.append(" AND DEPARTAMENTO='" + quote(param.getValue("DEPARTAMENTO")) + "'");
		if (!param.isEmpty("CLIENTE"))
			sql.append(" AND T.CLIENTE=" + number(param.getValue("CLIENTE")));
		if (!param.isEmpty("PROYECTO"))
			sql.append(" AND T.PROYECTO=" + number(param.getValue("PROYECTO")));
		if (!param.isEmpty("MOTIVANUL"))
			sql.append(" AND T.MOTIVANUL=" + number(param.getValue("MOTIVANUL")));
		if (!param.isEmpty("TAREA"))
			sql.append(" AND T.TAREA='" + quote(param.getValue("TAREA")) + "'");
		// This ordering places all lines of one operator, date and job next to each other, which
		// fillRow's grouping and the view's per-operator totals depend on.
		sql.append(" ORDER BY OPERARIO,FECHA,ANYO,DEPARTAMENTO,NUMERO,LINEA");

		// Operator and date bounds go in an INDEX clause after ORDER BY; the date bounds are
		// inclusive, so rows on the start or end date themselves are kept.
		if (!param.isEmpty("OPERARIO") || !param.isEmpty("FECHAINI")
				|| !param.isEmpty("FECHAFIN")) {
			// Each condition gets a leading comma and substring(1) drops the first one, e.g.
			// operator 5 alone gives INDEX OPERARIO=5.
			StringBuilder index = new StringBuilder();
			if (!param.isEmpty("OPERARIO"))
				index.append(",OPERARIO=" + number(param.getValue("OPERARIO")));
			if (!param.isEmpty("FECHAINI"))
				index.append(",FECHA>'" + quote(param.getValue("FECHAINI")) + "'");
			if (!param.isEmpty("FECHAFIN"))
				index.append(",FECHA<'" + quote(param.getValue("FECHAFIN")) + "'");
			sql.append(" INDEX ");
			sql.append(index.substring(1));
		}

		SQLQuery qr = new SQLQuery (c, sql.toString());
		qr.run();
		return qr;
	}
	
	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String quote(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	// Writes a numeric filter value as a plain SQL number literal
	private static String number(Object value) {
		// Trimming and parsing normalise the text, e.g. " 0012 " becomes 12 and 1E3 becomes 1000.
		return new BigDecimal(String.valueOf(value).trim()).toPlainString();
	}
	
	
	/**
	 * Reads the current record into row, then keeps advancing while operator, date, year,
	 * department and number match, adding each HORAS to the first. For example, lines of 2.5, 1
	 * and 0.5 hours give a total of 4. The cursor is left on the first record of the next group,
	 * or past the end.
	 */
	void fillRow(SQLQuery qr, SQLRow row) {
		Integer oper = (Integer) qr.get("OPERARIO");
		XDate fecha = qr.getDate("FECHA");
		Integer anyo = (Integer) qr.get("ANYO");
		String dpto = qr.getString("DEPARTAMENTO");
		Integer numero = (Integer) qr.get("NUMERO");
		BigDecimal horas = qr.getBigDecimal("HORAS");

		row.set("OPERARIO", oper);
		row.set("O.NOMBRE", qr.get("O.NOMBREF"));
		row.set("FECHA", fecha);
		row.set("FESTIVO", qr.getBoolean("FESTIVO") ? "X" : null);
		// TRABAJO joins year, department and number as year-department.number, the shape of the
		// 1234-WW.123456 width sample in the view.
		row.set("TRABAJO", anyo + "-" + dpto + "." + numero);
		row.set("CLIENTE", qr.get("T.CLIENTE"));
		row.set("C.NOMBRE", qr.get("C.NOMBREF"));
		row.set("RESPONSABLE", qr.get("T.RESPONSABLE"));
		row.set("R.NOMBRE", qr.get("R.NOMBREF"));
		row.set("MOTIVANUL", qr.get("T.MOTIVANUL"));
		row.set("M.NOMBRE", qr.get("M.NOMBRE"));
		row.set("TAREA", qr.get("T.TAREA"));
		row.set("T.NOMBRE", qr.get("TT.NOMBRE"));
		row.set("PROYECTO", qr.get("T.PROYECTO"));
		row.set("P.NOMBRE", qr.get("P.NOMBRE"));
		
		// Agrupamos las líneas para la misma fecha, operario y trabajo
		for (qr.next(); qr.hasNext(); qr.next())
			if (!oper.equals(qr.get("OPERARIO")) 
					|| !fecha.equals(qr.get("FECHA"))
					|| !anyo.equals(qr.get("ANYO")) 
					|| !dpto.equals(qr.get("DEPARTAMENTO"))
					|| !numero.equals(qr.get("NUMERO")))
				break;
			else
				horas = horas.add(qr.getBigDecimal("HORAS"));
		
		row.set("HORAS", horas);
	}

}
