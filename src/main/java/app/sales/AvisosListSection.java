/*
 * Lays out the avisos listing page by page from the rows returned by AvisosReport.buildQuery. The
 * constructor reads the three detail flags, builds a ReportTable template (header block,
 * description, observation and optional follow-up and job rows), queues a filter summary and then
 * runs the query. pageAt copies the template for each page, prints any queued summary and the
 * headers, and consumes query rows until the page is full, sorting each row by which key column is
 * non-null. State spans pages: the summary queue empties on the first page, and observLines keeps
 * leftover wrapped observation text, which the next page prints before any new row.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import lib.util.XDate;

class AvisosListSection extends PageSource {

	final AvisosReport report;
	private boolean showLines, showJobs, showProjects;
	private SQLQuery q;
	private ReportTable columns;
	/**
	 * These are the header rows captured by takeRows, and addDescriptions reprints them at the top
	 * of every page. lineRows and jobRows stay null unless their flag is set, which matches the
	 * flag checks there.
	 */
	private ArrayList headerRows, lineRows, jobRows;
	/**
	 * descriptionLines holds the filter summary, printed once. observLines holds the wrapped
	 * pieces of the last printed row's OBSERV text and may carry over to the next page.
	 */
	private LinkedList descriptionLines = new LinkedList(),
		observLines = new LinkedList();

	AvisosListSection (AvisosReport hv, Rectangle sz, Connection cn, FieldMap fields)
		throws SQLException
	{
		super (sz);
		report = hv;
		showLines = fields.getBoolean ("AVISOSLIN");
		showJobs = fields.getBoolean ("TRABAJOS");
		showProjects = fields.getBoolean ("PROYECTOS");
		// initColumns reads report.options, so report is assigned first. The query runs last, once
		// the template and the summary are ready.
		initColumns (fields);
		buildDescription (fields);
		q = hv.buildQuery (cn, fields);
	}

	private void initColumns (FieldMap fields) {

		// The main aviso columns are emphasized only when follow-up or job rows appear beneath
		// them.
		FontStyle st = (fields.getBoolean ("AVISOSLIN") || fields.getBoolean ("TRABAJOS")
			? FontStyle.EMPHASIS : FontStyle.BODY);

		IntegerFormat anyoFmt = new IntegerFormat (4);
		IntegerFormat numeroFmt = new IntegerFormat (6);
		IntegerFormat codOperarioDepto = new IntegerFormat (report.options.codeLength());
		DateFormatter dateFmt = new DateFormatter();

		// pageAt sets FECHA, C.NOMBRE and O.NOMBRE twice per aviso (date then end date, name then
		// phone, operator then department), matching the slash headings, so an aviso takes two
		// lines.
		columns = new ReportTable (getSize(), FontStyle.BODY)
			.addColumn ("ANYO", st, "Año", anyoFmt)
				.space()
			.addColumn ("NUMERO", st, "Nº", numeroFmt)
				.space()
			.addColumn ("FECHA", st, "Fecha / Fin.", dateFmt)
				.space()
			.addColumn ("SITUACION", st, "Situación", "FinalizadoW")
				.space()
			.addColumn ("CLIENTE", st, "", codOperarioDepto)
				.space()
			.addColumn ("C.NOMBRE", st, "Cliente / Teléfono")
				.space()
			.addColumn ("OPERARIO", st, "", codOperarioDepto)
				.space()
			.addColumn ("O.NOMBRE", st, "Operario / Departamento");
		if (showProjects)
			columns.space().addColumn ("PROYECTO", st, "Proyecto");

		// The rows taken here become headerRows, and the columns added afterwards are laid out for
		// the body.
		headerRows = columns.takeRows();
		columns.newLine()
			.addColumn ("DESCRIP", FontStyle.TEXT)
			.newLine();
		// Observation text starts at the left edge of the Situación column, while the follow-up
		// and job rows below start at the Fecha column.
		columns.setIndent (columns.getBounds ("SITUACION").x);
		columns.addColumn ("OBSERV", FontStyle.NOTE)
			.newLine();

		if (showLines) {
			columns.setIndent (columns.getBounds ("FECHA").x)
				.addColumn ("L.FECHA", "Fecha", dateFmt)
					.space()
				.addColumn ("L.OPERARIO", "", codOperarioDepto)
					.space()
				.addColumn ("L.NOMBRE", "Operario", -4)
					.space()
				.addColumn ("SEGTIPO", "", new IntegerFormat (3))
					.space()
				.addColumn ("S.NOMBRE", "Concepto", -3);
			lineRows = columns.takeRows();
			columns.newLine();
		}
		if (showJobs) {
			columns.setIndent (columns.getBounds ("FECHA").x)
				.addColumn ("T.ANYO", "Año", anyoFmt)
					.space()
				.addColumn ("T.DEPARTAMENTO", "D", "WW")
					.space()
				.addColumn ("T.NUMERO", "Nº", numeroFmt)
					.space()
				.addColumn ("T.FECHA", "Fecha", dateFmt)
					.space()
				.addColumn ("T.SITUACION", "Situación", "FinalizadoW")
					.space()
				.addColumn ("T.FECHAFIN", "Fecha Fin", dateFmt)
					.space()
				.addColumn ("T.OPERARIO", "", codOperarioDepto)
					.space()
				.addColumn ("T.NOMBRE", "Responsable")
					.space()
				.addColumn ("T.IMPORTE", "Importe", new AmountFormatter (9, 2));
			jobRows = columns.takeRows();
			columns.newLine();
		}
	}

	private void buildDescription (FieldMap fields) {

		// A single aviso selected by year and number needs no filter description
		if (!fields.isEmpty ("ANYO") && !fields.isEmpty ("NUMERO"))
			return;

		if (!fields.isEmpty ("DEPARTAMENTO") || !fields.isEmpty ("OPERARIO"))
			descriptionLines.add ("Dirigido a:  " + buildAddressee (fields));

		if (!fields.isEmpty ("PROYECTO")) {
			String projectDesc = "  Proyecto:  " + fields.getValue ("PROYECTO") + " : " +
				fields.getValue ("P.NOMBRE");
			descriptionLines.add (projectDesc);
		}
		descriptionLines.add (" Situación:  " + buildSituation (fields));
		if (fields.getBoolean ("NOFINALIZ")) {
			String dateDesc = "             No finalizados antes del " +
				new XDate().getDMY() + ".";
			descriptionLines.add (dateDesc);
		}
		descriptionLines.add (null);
	}

	/**
	 * Joins department and operator. With department 3 and operator 17 the result is "3 : " plus
	 * the department name, then "  -  ", then "17 : " plus the operator name. With only one of
	 * them set, no separator is added.
	 */
	private String buildAddressee (FieldMap fields) {

		StringBuilder addressee = new StringBuilder();
		if (!fields.isEmpty ("DEPARTAMENTO")) {
			addressee.append
				(fields.getValue ("DEPARTAMENTO") + " : " +
					fields.getValue ("D.NOMBRE"));
		}
		if (!fields.isEmpty ("OPERARIO")) {
			if (!fields.isEmpty ("DEPARTAMENTO"))
				addressee.append ("  -  ");
			addressee.append
				(fields.getValue ("OPERARIO") + " : " +
					fields.getValue ("O.NOMBRE"));
		}
		return addressee.toString();
	}

	/**
	 * Lists the checked situations separated by commas: boxes 0 and 2 give "Pendiente, En curso",
	 * and no checked box gives an empty string.
	 */
	private String buildSituation (FieldMap fields) {

		StringBuilder situation = new StringBuilder();
		if (fields.getBoolean ("SITUACION0")) {
			situation.append ("Pendiente");
		}
		if (fields.getBoolean ("SITUACION1")) {
			if (situation.length() > 0)
				situation.append (", ");
			situation.append ("Leído");
		}
		if (fields.getBoolean ("SITUACION2")) {
			if (situation.length() > 0)
				situation.append (", ");
			situation.append ("En curso");
		}
		if (fields.getBoolean ("SITUACION3")) {
			if (situation.length() > 0)
				situation.append (", ");
			situation.append ("Finalizado");
		}
		return situation.toString();
	}

	/**
	 * Prints wrapped observation pieces while the page has a line left, and pieces that do not fit
	 * stay queued for the next page.
	 */
	private void addObservations (ReportTable b) {

		if (!observLines.isEmpty()) {
			while (!observLines.isEmpty() && b.remainingLines() >= 1)
				b.set ("OBSERV", observLines.removeFirst());
			b.endLine();
		}
	}

	/**
	 * A leftover observation always comes first. Otherwise the current query row is an aviso when
	 * AVISO is non-null, a job when TRABAJO is non-null, and a follow-up line when both are null.
	 */
	private String currentSection() {

		return (!observLines.isEmpty() ? "OBSERV"
			: q.get ("AVISO") != null ? "AVISOS"
			: q.get ("TRABAJO") != null ? "TRABAJOS" : "AVISOSLIN");
	}

	/**
	 * Wraps the current row's OBSERV before advancing, so the queued text belongs to the row just
	 * printed and is printed ahead of the next one.
	 */
	private void advanceObservation (ReportTable b) {

		observLines = b.wrap ("OBSERV", q.getString ("OBSERV"));
		q.next();
	}

	private void addDescriptions (ReportTable b) {

		while (!descriptionLines.isEmpty()) {
			b.set ("DESCRIP", descriptionLines.removeFirst()).endLine();
		}
		b.addRows (headerRows);
		if (showLines)
			b.addRows (lineRows);
		if (showJobs)
			b.addRows (jobRows);
	}

	@Override
	public PageBox pageAt (int pageNo) {

		PageBox rv = toPageBox();
		ReportTable b = new ReportTable (columns);
		rv.add (b);
		addDescriptions (b);

		// These are the lines left after the summary and headers; if none of them is used below,
		// the method returns null.
		int nrow0 = b.remainingLines();
		String section = null;
		// A change of row kind inserts a break: endRow before an aviso and endLine before a detail
		// row. Presetting AVISOS in summary-only mode skips the break before the first aviso. In
		// that mode an observation counts as a change of kind, so an aviso that follows one with
		// observations gets a break.
		if (!showLines && !showJobs)
			section = "AVISOS";

		while ((!observLines.isEmpty() || q.hasNext()) && b.remainingLines() >= 1) {
			String newSection = currentSection();
			if ("OBSERV".equals (newSection)) {
				if (!showLines && !showJobs)
					section = newSection;
				addObservations (b);
			}
			else if ("AVISOS".equals (newSection)) {
				if (!newSection.equals (section))
					b.endRow();
				// Without two free lines the loop stops without advancing the query, so the aviso
				// is retried on the next page.
				if (b.remainingLines() >= 2) {
					section = newSection;
					b.set ("ANYO", q.get ("ANYO"))
						.set ("NUMERO", q.get ("AVISO"))
						.set ("FECHA", q.get ("FECHA"))
						.set ("FECHA", q.get ("FECHAFIN"))
						.set ("SITUACION", q.get ("SITUACION"))
						.set ("CLIENTE", q.get ("CLIENTE"))
						.set ("C.NOMBRE", q.get ("C.NOMBRE"))
						.set ("C.NOMBRE", q.get ("C.TELEFONO"))
						.set ("OPERARIO", q.get ("OPERARIO"))
						.set ("O.NOMBRE", q.get ("O.NOMBRE"))
						.set ("O.NOMBRE", (Object) (q.get ("DEPARTAMENTO") +
							" : " + q.get ("D.NOMBRE")))
						;
					if (showProjects) {
						// The Proyecto column exists only when projects are detailed, and a null
						// project leaves its cell unset.
						Integer proyecto = q.getInteger ("PROYECTO");
						if (proyecto != null) {
							b.set ("PROYECTO", (Object) (proyecto + " : " +
								q.get ("P.NOMBRE")));
						}
					}
					b.endRow();
					advanceObservation (b);
				}
				else break;
			}
			else if ("AVISOSLIN".equals (newSection)) {
				if (!newSection.equals (section))
					b.endLine();
				if (b.remainingLines() >= 1) {
					section = newSection;
					b.set ("L.FECHA", q.get ("FECHA"))
						.set ("L.OPERARIO", q.get ("OPERARIO"))
						.set ("L.NOMBRE", q.get ("O.NOMBRE"))
						.set ("SEGTIPO", q.get ("SEGTIPO"))
						.set ("S.NOMBRE", q.get ("S.NOMBRE"))
						.endRow ("L.FECHA", "S.NOMBRE");
					advanceObservation (b);
				}
				else break;
			}
			else if ("TRABAJOS".equals (newSection)) {
				if (!newSection.equals (section))
					b.endLine();
				if (b.remainingLines() >= 1) {
					section = newSection;
					b.set ("T.ANYO", q.get ("ANYO"))
						.set ("T.DEPARTAMENTO", q.get ("DEPARTAMENTO"))
						.set ("T.NUMERO", q.get ("TRABAJO"))
						.set ("T.FECHA", q.get ("FECHA"))
						.set ("T.SITUACION", q.get ("SITUACION"))
						.set ("T.FECHAFIN", q.get ("FECHAFIN"))
						.set ("T.OPERARIO", q.get ("OPERARIO"))
						.set ("T.NOMBRE", q.get ("O.NOMBRE"))
						.set ("T.IMPORTE", q.get ("IMPORTE"))
						.endRow ("T.ANYO", "T.IMPORTE");
					advanceObservation (b);
				}
				else break;
			}
			else throw new AssertionError();
		}
		return (b.remainingLines() < nrow0 ? rv : null);
	}
}
