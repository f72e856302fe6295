/*
 * Defines the article profit report. The constructor sets up four classification boxes, each tied
 * to a table, and then builds the options dialog. createQuery packs the dialog's leading
 * parameters and every box's bits and list into one array, bound as the single argument of a
 * stored procedure call. A second, four-element array is run by createDetailQuery for
 * ArticleProfitRows. Pages come from ProfitDetailSection, and the title page shows the "TITULO"
 * text.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

/** Report of the profits made on articles. */
public class ArticleProfitReport extends BaseReport {

	/**
	 * params and all four boxes must be set before the dialog is built, because its constructor
	 * reads owner.params and registers and lays out these boxes.
	 */
	public ArticleProfitReport(AppContext c, ManagementParams p) {
		super(c, "Informe de beneficios de artículos");
		params = p;
		articleTypes = new ClassificationBox(c);
		articleTypes.setTable("TIPOSART");
		saleSeries = new ClassificationBox(c,
			"Series de albaranes\n", 2, 15, "Incluir", "Excluir");
		saleSeries.setTable("VENSERIES");
		departments = new ClassificationBox(c,
			"Departamentos\n", 2, 15, "Incluir", "Excluir");
		departments.setTable("DEPARTAMENTOS");
		invoiceSeries = new ClassificationBox(c,
			"Series de facturas\n", 2, 15, "Incluir", "Excluir");
		invoiceSeries.setTable("IVASREP");
		new ArticleProfitOptions(this);
	}

	/**
	 * Starts from positions 1 through indexOf("TRABAJOS"), then adds each box's bits and list. If
	 * indexOf returns 19, the array holds 19 values plus 8, so 27 elements. A negative index adds
	 * none of the first part.
	 */
	@Override
	public SQLQuery createQuery(Connection cn, FieldMap p) {		
		XArray args = new XArray();
		int nArgs = p.indexOf("TRABAJOS");
		for (int i = 1; i <= nArgs; i++) args.add(p.valueAt(i));
		args.add(articleTypes.getBits());
		args.add(articleTypes.getList());		
		args.add(saleSeries.getBits());
		args.add(saleSeries.getList());		
		args.add(departments.getBits());
		args.add(departments.getList());		
		args.add(invoiceSeries.getBits());
		args.add(invoiceSeries.getList());
		// The whole array is bound as parameter 1. Unlike createDetailQuery, the query is returned
		// without being run.
		SQLQuery q = new SQLQuery(cn, "CALL INF_BENEFICIOS_ARTICULOS (?)");
		q.set(1, args); return q;
	}
    
    /**
     * Calls the same procedure with only the two detail flags and the two order codes, and runs
     * the query before returning it.
     */
    SQLQuery createDetailQuery(Connection cn, FieldMap p) {       
        XArray args = new XArray(); 
        args.add(p.value("DETALLFAM"));
        args.add(p.value("DETALLART"));
        args.add(p.value("ORDENFAM"));
        args.add(p.value("ORDENART"));
        SQLQuery q = new SQLQuery(cn, "CALL INF_BENEFICIOS_ARTICULOS (?)");
        q.set(1, args); q.run(); return q;
    }

	@Override
	public PageSource createPages(Rectangle bounds, Connection cn, FieldMap p) {
		return new ProfitDetailSection(this, bounds, cn, p);
	}

	@Override
	public PageSource createTitlePage(Rectangle bounds, Connection cn, FieldMap p) {
		return new TitleBlock(bounds, getCaption(), p.text("TITULO"));
	}

    @Override
    public ReportRows createRowSource(ReportOutput out, Connection cn, FieldMap p) throws IOException {
        return new ArticleProfitRows(this, out, cn, p);
    }

    /**
     * Static bridge that lets ArticleProfitRows reach the package-private instance method.
     */
    static SQLQuery runDetailQuery(ArticleProfitReport report, Connection cn, FieldMap p) {
        return report.createDetailQuery(cn, p);
    }

	ManagementParams params;
	ClassificationBox articleTypes;
	ClassificationBox saleSeries;
	ClassificationBox departments;
	ClassificationBox invoiceSeries;
}
