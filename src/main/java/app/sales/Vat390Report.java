/*
 * Produces the annual VAT return, model 390, for a date range, using a wizard for input and
 * separate page and file-writer outputs. buildQuery runs the stored procedure with the dates, a
 * detail flag, and representative and activity data. It then copies that data into the report
 * configuration. getFileName names the output after the fiscal year and the configuration code.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Vat390Report extends VatReportBase {
	public Vat390Report(AppContext appContext, AppConfig sessionConfig) {
		super(appContext,sessionConfig,"Liquidación de IVA - Modelo 390");
		new Vat390Wizard(this);
	}
	
	@Override public PageSource createPage(Rectangle bounds,Connection conn,
			FieldMap fields) { return new Vat390Page(this,bounds,conn,fields); }
	@Override public ReportWriter createWriter(File file,Connection conn,
			FieldMap fields) throws FileNotFoundException,
			UnsupportedEncodingException {
		return new Vat390Writer(this,file,conn,fields);
		}
		
	@Override protected SQLQuery buildQuery(Connection conn,FieldMap fields,
			boolean detailed) {
		SQLQuery query=new SQLQuery(conn,"CALL INF_IVA_390 (?,?,?,?,?,?,?,?,?,"
				+ "?)");
		// The ten values must stay in the procedure's parameter order.
		int i=1;
		query.set(i++,fields.get("FECHAINI"));
		query.set(i++,fields.get("FECHAFIN"));
		query.set(i++,detailed);
		query.set(i++,fields.get("REPRESENTANTE"));
		query.set(i++,fields.get("REPNIF"));
		query.set(i++,fields.get("REPFECHAPODER"));
		query.set(i++,fields.get("REPNOTARIA"));
		query.set(i++,fields.get("L390ACTIVIDAD"));
		query.set(i++,fields.get("L390CODIGO"));
		query.set(i++,fields.get("L390EPIGRAFE"));
		query.run();
		// Copied after the call, so the configuration holds the parameters of the last query run.
		ReportConfig rc=config.getReportConfig();
		rc.setRepresentative(fields.getString("REPRESENTANTE"));
		rc.setRepresentativeNif(fields.getString("REPNIF"));
		rc.setPowerOfAttorneyDate(fields.getDate("REPFECHAPODER"));
		rc.setNotary(fields.getString("REPNOTARIA"));
		rc.setActivity(fields.getString("L390ACTIVIDAD"));
		rc.setActivityCode(fields.getString("L390CODIGO"));
		rc.setEpigraph(fields.getString("L390EPIGRAFE"));
		return query;
		}
	
	@Override public String getFileName(FieldMap params) {
		return "390_"+fiscalYear(params)+"_"+config.getCode(); }
	
	private String fiscalYear(FieldMap params) {
		GregorianCalendar c=new GregorianCalendar();
		// Only the start date's year is returned; the assert on the end date is checked only when
		// assertions are enabled.
		c.setTime(params.getDate("FECHAINI"));
		int y0=c.get(Calendar.YEAR);
		c.setTime(params.getDate("FECHAFIN"));
		assert y0==c.get(Calendar.YEAR);
		return Integer.toString(y0);
		}
	}
