/*
 * Defines the budget deviation report. It opens its filter dialog on construction, hands data
 * output to BudgetDeviationSource and page output to BudgetSummaryPage, and builds calls to the
 * INF_PRESUP_DESVIACIONES procedure.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

//	Informe de Desviaciones Presupuestarias

public class BudgetDeviationReport extends ReportBase
{
	//	CONSTRUCTOR
	
	public BudgetDeviationReport(AppContext code)
	{
		super(code, "Desviaciones presupuestarias");
		setPrintable(false);
		new BudgetDeviationFilter(this);
	}


	//	Indica el generador de salida que es necesario.
	
	@Override
	public PageSource createReport
		(Rectangle size, Connection conn, FieldMap fields)
	{
		return new BudgetSummaryPage(this, size, conn, fields);
	}
	
		
	//	Genera la salida
	
	@Override
	public ReportRows createDataSource
		(ReportOutput out, Connection conn, FieldMap fields)
			throws IOException
	{
		return new BudgetDeviationSource(this, out, conn);
	}
	
	//	SQLQuery de la base de datos
	
	@Override
	public SQLQuery createQuery(
		Connection conn, FieldMap filter)
	{
	// The five filter values go into one array bound as the procedure's single parameter, so the
	// order of the adds fixes their positions.
	XArray arg = new XArray();
		arg.add(filter.get("PRESANYO"));
		arg.add(filter.get("PRESSERIE"));
		arg.add(filter.get("PRESNUMERO"));
		arg.add(filter.get("PROYECTO"));
		arg.add(filter.get("ORDEN"));
	SQLQuery query = new SQLQuery(
			conn, "CALL INF_PRESUP_DESVIACIONES (?)");
			query.set(1, arg);
		return query;
	}
	SQLQuery createAndRunQuery(Connection conn)
	{
	// The query runs before it is returned, so callers such as BudgetDeviationSource can read the
	// first record at once.
	SQLQuery query = new SQLQuery(
			conn, "CALL INF_PRESUP_DESVIACIONES (?)");
			query.set(1, null); // se ejecuta con arg null
		query.run();
		return query;
	}		
}
