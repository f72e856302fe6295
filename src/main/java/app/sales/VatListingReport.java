/*
 * Sets up the VAT listing report for one invoice table and period. It opens the invoice dialog,
 * pages through VatBookReport and writes rows through InvoiceDetailRows. It calls the INF_IVA
 * procedure with the dialog values and the type selector's choice. initDateRange gives a date
 * dialog a default current-year range and a check that the start is not after the end and both
 * dates fall in one year.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**Informe de IVA de las facturas. */
public class VatListingReport extends ReportBase {
	AppConfig session;
	String tableName;
	String summaryTableName;
	String periodLabel;
	TypeFilter typeSelector;
		
	public VatListingReport(AppContext appContext,AppConfig sessionConfig,
			String tableName,String period) {
		super(appContext,"Listado de IVA "+period);
		setTruncateTitle(false);
		// The book's columns take the width of a landscape sheet.
		setPortrait(false);
		session=sessionConfig;
		this.tableName=tableName;
		// Inserts "S" after the third character, so "ABCDEF" gives "ABCSDEF".
		summaryTableName=tableName.substring(0,3)+"S"+tableName.substring(3);
		periodLabel=period;
		typeSelector=new TypeFilter(appContext);
		new InvoiceReportDialog(this);
		}
		
	@Override public PageSource createPage(Rectangle bounds,Connection conn,
			FieldMap h) {
		return new VatBookReport(this,bounds,conn,h);
		}
		
	@Override public PageSource createSummaryCursor(Rectangle bounds,
			Connection conn,FieldMap fields) {
		return new TitleBlock(bounds,getReportName(),
			fields.getString("TITULO"),fields.getDate("FECHAINF"),
			fields.getInt("PAGINI"),fields.getInt("MARGENIZQ"));
		}
	
	@Override public ReportRows createWriter(ReportOutput output,
			Connection conn,FieldMap h) throws IOException {
		return new InvoiceDetailRows(this,output,conn,h);
		}
		
	SQLQuery buildQuery(Connection conn,FieldMap h) {
		SQLQuery r=new SQLQuery(conn,
			"CALL INF_IVA (?,?,?,?,?,?,?,?)");
		int i=1;
		r.set(i++,tableName);
		r.set(i++,h.get("FECHAINI"));
		r.set(i++,h.get("FECHAFIN"));
		r.set(i++,h.get("SERIE"));
		r.set(i++,h.get("CONTIP"));
		r.set(i++,h.get("CONCOD"));
		// The last two arguments come from the type selector, not from the field map.
		r.set(i++,typeSelector.getSelection());
		r.set(i++,typeSelector.getOrder());
		r.run();
		return r;
		}
	
	public static void initDateRange(FilterDialog sd,DateField from,
			DateField to) {	
		GregorianCalendar c=new GregorianCalendar();
		int year=c.get(Calendar.YEAR); // AÑOACTUAL.
		// Calendar months count from 0, so 0 and 11 are January and December.
		c.set(year,0,1);
		sd.setValue(from,new XDate(c));
		c.set(year,11,31);
		sd.setValue(to,new XDate(c));
		
		// Comprobación para evitar que las dos fechas se extiendan a más de un
		// año.
		sd.addValidator(to,()-> {
			try {
				XDate d1=from.getDate();
				XDate d2=to.getDate();
				if(d1.compareTo(d2)>0) throw new SQLException("La fecha de inicio"
					+" no debe ser posterior a la de fin.");
				GregorianCalendar calendar=new GregorianCalendar();
				calendar.setTime(d1);
				int startYear=calendar.get(Calendar.YEAR);
				calendar.setTime(d2);
				if(startYear!=calendar.get(Calendar.YEAR)) throw new SQLException(
					"Las dos fechas deben pertenecer al mismo año.");
			} catch(Throwable ex) {
				throw rethrow(ex);
				}
			});
		}
	
	// Relanza la excepción sin necesidad de declararla.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		// The cast to T is erased, so any Throwable, checked or not, leaves here unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(ex).
		throw (T)thrown;
		}
	}
