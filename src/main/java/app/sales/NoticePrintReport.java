/*
 * Prints a single notice, named from its year and number. Parameters are forwarded to the settings
 * dialog, which exists only when showForm is true.
 */
package app.sales;

public class NoticePrintReport extends ReportBase
{
	private NoticeSettingsDialog dialog;
	private static String title = "Avisos - Imprimir";

	static String prefixT = "T.";
	static String prefixC = "C.";
	static String prefixD = "D.";
	static String prefixF = "F.";
	static String prefixL = "L.";
	static String prefixM = "M.";

	public NoticePrintReport(AppContext context) { this(context, true); }
	
	public NoticePrintReport(AppContext context, boolean showForm)
	{
		super(context, title);
		if (showForm) dialog = new NoticeSettingsDialog(this);
	}
	
	@Override
	public void applyParameters(FieldMap params)
	{ dialog.applyDocument(params); }
	
	@Override
	public ExportFormat createSpec()
	{ return new NoticeSpec(); }
	
	@Override
	public String documentName(FieldMap params)
	{
		Integer year = params.getInteger("ANYO");
		Integer number = params.getInteger("NUMERO");
		// A null value concatenates as null; ANYO 7 and NUMERO 15 give Aviso-7-15.
		return "Aviso-" + year + "-" + number;
	}
}
