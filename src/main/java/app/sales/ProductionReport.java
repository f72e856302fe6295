/*
 * Lays out a paged report from one query result that mixes document rows (those with ANYO set) and
 * article rows keyed by FABRICENT or FABRICSAL. The constructor reads the option flags, turns the
 * parameters into filter lines, builds a template table layout and runs the query. Each pageAt
 * call copies that template and moves forward through the shared query cursor. The pending
 * observation lines, the group and grand totals and the cursor position all carry over from one
 * call to the next, so pages must be requested in order. Within a page, a document row is followed
 * by its wrapped observation lines, and each run of article rows gets a header line and, when it
 * has more than one row, a total line. Grand totals close the report once the query is exhausted.
 */
package app.sales;

import data.jdbc.SQLQuery;
import lib.util.ObjectEquality;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

class ProductionReport extends PageSource
  {
	/**
	 * The cursor is shared across pages, and each fill method calls next() only after its row is
	 * written, so a row that did not fit is retried on the next page.
	 */
	private SQLQuery query;
	private ReportTable table;
	/**
	 * Holds the document column titles and stays null in summary mode, so that title line is then
	 * never written.
	 */
	private ArrayList extraRows;
	private AddressLines filters = new AddressLines();
	private boolean valued, detailed;
	private boolean hasSerie, hasLocation, hasStudyUnits;
	
	/**
	 * Holds the wrapped OBSERV lines of the last document row that are not yet written. pageAt
	 * writes them before any other row, and they may continue onto the next page.
	 */
	private LinkedList pendingObservations;
	/**
	 * The count and the plain total fields are per group and are reset by writeTotals. The
	 * finished and raw fields run over the whole report, and writeGrandTotals sets the unit fields
	 * to null once they are printed.
	 */
	private int rowCount;
	private BigDecimal 
		totalUnits = Numbers.ZERO, 
		finishedUnits = Numbers.ZERO, rawUnits = Numbers.ZERO,
		totalStudyUnits = Numbers.ZERO, 
		finishedStudyUnits = Numbers.ZERO, rawStudyUnits = Numbers.ZERO, 
		totalAmount = Numbers.ZERO,
		finishedAmount = Numbers.ZERO, rawAmount = Numbers.ZERO;
	
	final ManufactureReportType report;
	
	ProductionReport(ManufactureReportType report, Rectangle panelSize, Connection con, FieldMap params)
	  {
		super(panelSize);
		this.report = report;
		this.valued = params.getBoolean("VALORADO");
		// The article columns and the group header and total columns are built only when at least
		// one of these two flags is set.
		this.detailed = params.getBoolean("DETENT") || params.getBoolean("DETSAL");
		this.hasSerie = params.getBoolean("ARTSERIES");
		this.hasLocation = params.getBoolean("UBICACION");
		this.hasStudyUnits = params.getBoolean("UNIESTUDIO");
		
		fillFilters(params);
		
		buildTable(params);
		
		query = report.owner.runQuery(con, params);
	  }
	
	private void fillFilters(FieldMap params)
	  {
		// A single selected document needs no document filter lines
		if (params.isEmpty("ANYO") || params.isEmpty("SERIE") 
				|| params.isEmpty("NUMINI") || !params.getString("NUMINI").equals(params.getString("NUMFIN")))
		{
		  filters.add("Año", params.getString("ANYO"));
		  filters.addNamed("Serie", params.getString("SERIE"), params.getString("SERIE_NOM"));
		  filters.addRange("Número", params.getString("NUMINI"), params.getString("NUMFIN"));
		  filters.addRange("Fecha", params.getString("FECHAINI"), params.getString("FECHAFIN"));
		  filters.addRange("Fecha fin", params.getString("FECHAFINI"), params.getString("FECHAFFIN"));
		  
		  // Each chosen state adds a ", name" piece, and substring(2) drops the leading separator.
		  // For example, ESTUDIO and FINALIZ give "estudio, finalizada".
		  StringBuilder st = new StringBuilder();
		  if (params.getBoolean("ESTUDIO"))
			st.append(", estudio");
		  if (params.getBoolean("CURSO"))
			st.append(", en curso");
		  if (params.getBoolean("FINALIZ"))
			st.append(", finalizada");
		  if (st.length() > 0)
			filters.add("Situación", st.substring(2));
		}
		// These filters are added whether or not a single document was selected.
		addFilter("Alm. entrada", params, "ALMENT");
		addFilter("Alm. salida", params, "ALMSAL");
		addFilter("Acabado ini", params, "ENTINI");
		addFilter("Acabado fin", params, "ENTFIN");
		addFilter("Familia acab", params, "ENTFAM");
		addFilter("M. prima ini", params, "SALINI");
		addFilter("M. prima fin", params, "SALFIN");
		addFilter("Fam. m. prima", params, "SALFAM");
		filters.addTypes(report.owner.classification, "acabados");
		filters.addTypes(report.owner.subClassification, "materias primas");
		// Called after every add, before fillEntries reads the lines back.
		filters.finish();
	  }
	
	private void addFilter(String title, FieldMap params, String ref)
	  {
		filters.addNamed(title, params.getString(ref), params.getString(ref + "_NOM"));
	  }
	
	private void buildTable(FieldMap params)
	  {
		table = new ReportTable(getSize(), FontStyle.BODY);
		boolean resumed = params.getBoolean("RESUMIDO");
		DateFormatter df = new DateFormatter(false);
		
		// TEXTO sits alone on the first column row, and fillEntries writes the filter lines into
		// it.
		table.addColumn("TEXTO", FontStyle.TEXT);
		table.nextColumnRow();
		
		if (!resumed)
		  {
			table.addSampleColumn("ANYO", "Año", "1234");
			table.addSpacing();
			table.addSampleColumn("SERIE", "S", "WW");
			table.addSpacing();
			table.addFormatColumn("NUMERO", "Número", new IntegerFormat(6));
			table.addSpacing();
			table.addFormatColumn("FECHA", "Fecha", df);
			table.addSpacing();
			table.addSampleColumn("SITUACION", "Sit.", "Cur");
			table.addSpacing();
			table.addFormatColumn("FECHAFIN", "F. fin.", df);
			table.addSpacing();
			table.addTitledColumn("OBSERV", "Observaciones");

			// Captures the titles of the document columns so that every page can repeat them.
			extraRows = table.getTitles();
			table.nextColumnRow();
			// Later rows start at the SERIE column's left edge.
			table.setLeftMargin(table.getColumnBounds("SERIE").x);
		  }
		
		if (detailed)
		  {
			FontStyle dataStyle, totalStyle;
			// This combination uses the compact fonts and skips the count rule below.
			if (resumed && hasLocation && valued)
			  {
				dataStyle = FontStyle.TEXT_COMPACT;
				totalStyle = FontStyle.BODY_COMPACT;
			  }
			else
			  {
				// The more optional columns are shown, the smaller the font
				int count = 0;
				if (hasSerie)
				  count++;
				if (hasLocation)
				  count++;
				if (hasStudyUnits)
				  count++;
				// Valuation adds two columns: unit price and amount.
				if (valued)
				  count += 2;
				// With no extra columns the count drops by one, but not below 0.
				if (count > 0 && !report.hasExtraColumns())
				  count--;
				// A count of 0 keeps the normal font, 1–2 uses the small one, and 3 or more the
				// smaller. For example, series plus valued gives 2, so the text is small.
				dataStyle = (count == 0 ? FontStyle.TEXT : (count < 3 ? FontStyle.TEXT_SMALL : FontStyle.TEXT_SMALLER)); 
				totalStyle = (count == 0 ? FontStyle.BODY : (count < 3 ? FontStyle.BODY_SMALL : FontStyle.BODY_SMALLER)); 
			  }
			
			table.addStyledColumn("ARTICULO", dataStyle, new TextFormat(15));
			table.addSpacing();
			table.addColumn("NOMBRE", totalStyle);
			if (hasSerie)
			  {
				table.addSpacing();
				table.addStyledColumn("ARTSERIE", dataStyle, new TextFormat(15));
			  }
			if (hasLocation)
			  {
				table.addSpacing();
				table.addStyledColumn("UBICACION", dataStyle, new TextFormat(10));
			  }
			// Series mode also adds a line date column and the owner's extra columns, placed after
			// the location.
			if (hasSerie)
			  {
			    table.addSpacing();
			    table.addStyledColumn("FECHALIN", totalStyle, df);
			    report.owner.addExtraColumns(table);
			  }
			table.addSpacing();
			table.addStyledColumn("UNIDADES", totalStyle, ScaledNumberField.newScaledField(7, report.owner.parameters));
			// Valuation takes precedence over study units, so at most one of the two is shown. The
			// same order is kept in every write method.
			if (valued)
			  {
				table.addSpacing();
				table.addStyledColumn("PRECIO", totalStyle, new AmountFormatter(6));
				table.addSpacing();
				table.addStyledColumn("IMPORTE", totalStyle, new AmountFormatter(9, 2));
			  }
			else if (hasStudyUnits)
			  {
				table.addSpacing();
				table.addStyledColumn("UNIESTUDIO", totalStyle, ScaledNumberField.newScaledField(7, report.owner.parameters));
			  }
			table.nextColumnRow();
			
			// The second column row holds the group header labels and the total caption, aligned
			// with the data columns above.
			if (hasSerie)
			  {
			    table.addColumn("TSERIE", totalStyle);
			    table.alignWith(table.getColumnBounds("ARTSERIE"));
			    table.addColumn("TFECHALIN", totalStyle);
			    table.alignWith(table.getColumnBounds("FECHALIN"));
			    report.owner.addExtraTitleColumns(table);
			  }
			if (hasLocation)
			  {
				table.addColumn("TUBICACION", totalStyle);
				table.alignWith(table.getColumnBounds("UBICACION"));
			  }
			int col = table.getColumnBounds("ARTICULO").x;
			Rectangle r = table.getColumnBounds("NOMBRE");
			// TITULO runs from ARTICULO's left edge to NOMBRE's right edge. For example, ARTICULO
			// at x=0 and NOMBRE at x=120 with width 200 give a width of 320.
			table.addPlacedColumn("TITULO", totalStyle, col, r.x + r.width - col);
			table.addAlignedColumn("TOTAL", totalStyle, -1, Alignment.RIGHT);
			table.addSpacing();
			col = table.getColumnBounds("UNIDADES").x;
			table.setColumnLimits(0, col);
		  }
	  }
	
	/**
	 * nextLine consumes the filter lines, so they appear only on the first page. The column
	 * titles, if any, are repeated on every page.
	 */
	private void fillEntries(ReportTable table)
	  {
		while (!filters.isEmpty())
		  {
			table.setValue("TEXTO", filters.nextLine());
			table.newLine();
		  }
		if (extraRows != null)
		  table.writeTitles(extraRows);
	  }
	
	private boolean hasPendingObservations()
	  {
		return pendingObservations != null && !pendingObservations.isEmpty();
	  }
	
	private void writeObservation(ReportTable table)
	  {
		table.setValue("OBSERV", pendingObservations.removeFirst());
		table.newLine();
	  }
	
	/**
	 * Returns false without advancing the query when no line is left. A previous role other than
	 * FABRICACION means article rows came just before, so a blank line is inserted first.
	 */
	private boolean fillYearRow(ReportTable table, String role)
	  {
		if (role != null && !role.equals("FABRICACION"))
		  table.newLine();
		if (table.remainingLines() < 1)
		  return false;
		table.setValue("ANYO", query.get("ANYO"));
		table.setValue("NUMERO", query.get("NUMERO"));
		table.setValue("FECHA", query.get("FECHA"));
		table.setValue("SERIE", query.get("SERIE"));
		table.setValue("SITUACION", query.get("SITUACION"));
		table.setValue("FECHAFIN", query.get("FECHAFIN"));
		// Splits the observation text to the column's width. The first piece goes on the document
		// row itself and the rest stay pending.
		pendingObservations = table.splitLines("OBSERV", query.getString("OBSERV"));
		if (pendingObservations != null && !pendingObservations.isEmpty())
		  table.setValue("OBSERV", pendingObservations.removeFirst());
		table.writeLine("ANYO", "OBSERV");
		query.next();
		return true;
	  }
	
	/**
	 * Refuses to start a group when fewer than 5 lines remain, so a header is never left alone at
	 * the page bottom. When fewer lines remain than right after the heading, the page already has
	 * rows and a blank line goes first. For example, with rheight 50 and 30 remaining, a blank
	 * line is added.
	 */
	private boolean writeHeaders(ReportTable table, int rheight, String role)
	  {
		if (table.remainingLines() < 5)
		  return false;
		if (table.remainingLines() < rheight)
		  table.newLine();
		table.setTitle("TITULO", role);
	    if (hasSerie)
	      {
		    table.setValue("TSERIE", "Serie");
		    table.setValue("TFECHALIN", "Fecha");
		    report.owner.writeExtraTitles(table, query);
	      }
		if (hasLocation)
		  {
		    table.setValue("TUBICACION", "Ubicación");
		  }
		table.setTitle("UNIDADES", "Unidades");
		// The title line ends at the last column shown.
		if (valued)
		  {
			table.setTitle("PRECIO", "Precio");
			table.setTitle("IMPORTE", "Importe");
			table.writeTitleLine("TITULO", "IMPORTE");
		  }
		else if (hasStudyUnits)
		  {
			table.setTitle("UNIESTUDIO", "Estudio");
			table.writeTitleLine("TITULO", "UNIESTUDIO");
		  }
		else
		  table.writeTitleLine("TITULO", "UNIDADES");
		return true;
	  }
	
	/**
	 * Returns false, without counting or advancing, when the row does not fit, so that the next
	 * page retries it.
	 */
	private boolean fillArticleRow(ReportTable table, String codeRef) throws SQLException
	  {
		// The last row of a group needs room for its total line as well
		int rneeded = 1;
		if (!query.hasNext2() || query.get2(codeRef) == null)
		  rneeded++;
		if (table.remainingLines() < rneeded)
		  return false;
		BigDecimal units = query.getBigDecimal("UNIDADES");
		BigDecimal studyUnits = query.getBigDecimal("UNIESTUDIO");
		// Adds to the group totals and to the per-role grand totals before writing. This happens
		// only after the room check, so a row carried to the next page is never counted twice.
		totalUnits = totalUnits.add(units);
		totalStudyUnits = totalStudyUnits.add(studyUnits);
		if (codeRef.equals("FABRICENT"))
		  {
		    finishedUnits = finishedUnits.add(units);
		    finishedStudyUnits = finishedStudyUnits.add(studyUnits);
		  }
		else
		  {
			assert codeRef.equals("FABRICSAL");
		    rawUnits = rawUnits.add(units);
		    rawStudyUnits = rawStudyUnits.add(studyUnits);
		  }
		table.setValue("ARTICULO", query.getString(codeRef));
		table.setValue("NOMBRE", query.get("NOMBRE"));
		if (hasSerie)
		  {
			table.setValue("ARTSERIE", query.get("ARTSERIE"));
			table.setValue("FECHALIN", query.get("FECHALIN"));
			report.owner.writeExtraValues(table, query);
		  }
		if (hasLocation)
		  {
		    table.setValue("UBICACION", query.get("UBICACION"));
		  }
		table.setValue("UNIDADES", units);
		if (valued)
		  {
			BigDecimal amount = query.getBigDecimal("IMPORTE");
			BigDecimal price = Numbers.ZERO;
			// The price is the amount divided by the units, rounded half up to 2 decimals. For
			// example, 100.00 over 3 units gives 33.33. Zero units keep the price at zero,
			// avoiding a division by zero.
			if (units.signum() != 0)
			  price = amount.divide(units, 2, RoundingMode.HALF_UP);
			table.setValue("PRECIO", price);
			table.setValue("IMPORTE", amount);
			totalAmount = totalAmount.add(amount);
			if (codeRef.equals("FABRICENT"))
			  finishedAmount = finishedAmount.add(amount);
			else if (codeRef.equals("FABRICSAL"))
			  rawAmount = rawAmount.add(amount);
			else
			  throw new SQLException();
			table.writeLine("ARTICULO", "IMPORTE");
		  }
		else if (hasStudyUnits)
		  {
			table.setValue("UNIESTUDIO", studyUnits);
			table.writeLine("ARTICULO", "UNIESTUDIO");
		  }
		else
		  table.writeLine("ARTICULO", "UNIDADES");
		query.next();
		// Counts the rows of the current group for writeTotals.
		rowCount++;
		return true;
	  }
	
	private void writeTotals(ReportTable table)
	  {
		// A group with a single row gets no total line, since the total would repeat that row. The
		// counters are reset in both cases.
		if (rowCount > 1)
		  {
			table.setValue("TOTAL", "Total:");
		    table.setValue("UNIDADES", totalUnits);
		    if (valued)
		      {
			    table.setValue("IMPORTE", totalAmount);
			    table.writeLine("UNIDADES", "IMPORTE");
		      }
		    else if (hasStudyUnits)
		      {
		        table.setValue("UNIESTUDIO", totalStudyUnits);
		        table.writeLine("UNIDADES", "UNIESTUDIO");
		      }
		    else
		      table.writeLine("UNIDADES", "UNIDADES");
		  }
		
		rowCount = 0;
		totalUnits = totalAmount = totalStudyUnits = Numbers.ZERO;
	  }
	
	/**
	 * Writes nothing, and leaves the fields set, when fewer than 3 lines remain. A later pageAt
	 * call then finds the query exhausted and prints the totals on a fresh page. A null
	 * finishedUnits means the totals are already printed, so they appear only once.
	 */
	private void writeGrandTotals(ReportTable table)
	  {
		if (table.remainingLines() < 3 || finishedUnits == null)
		  return;
		table.newLine();
		// Each role's line is printed only if its units or study units are positive.
		if (finishedUnits.signum() > 0 || finishedStudyUnits.signum() > 0)
		  {
			table.setValue("TOTAL", "Total artículos acabados:");
			table.setValue("UNIDADES", finishedUnits);
			if (valued)
			  {
				table.setValue("IMPORTE", finishedAmount);
				table.writeLine("UNIDADES", "IMPORTE");
			  }
			else if (hasStudyUnits)
			  {
				table.setValue("UNIESTUDIO", finishedStudyUnits);
				table.writeLine("UNIDADES", "UNIESTUDIO");
			  }
			else
			  table.writeLine("UNIDADES", "UNIDADES");
		  }
		if (rawUnits.signum() > 0 || rawStudyUnits.signum() > 0)
		  {
			table.setValue("TOTAL", "Total materias primas:");
			table.setValue("UNIDADES", rawUnits);
			if (valued)
			  {
				table.setValue("IMPORTE", rawAmount);
				table.writeLine("UNIDADES", "IMPORTE");
			  }
			else if (hasStudyUnits)
			  {
				table.setValue("UNIESTUDIO", rawStudyUnits);
				table.writeLine("UNIDADES", "UNIESTUDIO");
			  }
			else
			  table.writeLine("UNIDADES", "UNIDADES");
		  }
		
		// Marks the grand totals as written
		finishedStudyUnits = finishedUnits = rawStudyUnits = rawUnits = null;
	  }
	
	@Override
	public PageBox pageAt(int pageIndex) throws SQLException
	  {
		PageBox pagebox = toPageBox();
		// Each page works on its own copy of the template, so it starts with a full line budget.
		ReportTable table = new ReportTable(this.table);
		
		fillEntries(table);
		// rheight is the room left after the heading. It serves both the header rule in
		// writeHeaders and the check of whether this page got any rows.
		int rheight = table.remainingLines();
		pagebox.add(table);
		
		// Starting each page with no role makes its first article group repeat its header line.
		String prevRole = null;
		while (table.remainingLines() > 0 && (hasPendingObservations() || query.hasNext()))
		  {
			// Pending observation lines come first, then document rows, then article rows.
			if (hasPendingObservations())
			  {
				// Setting FABRICACION means a following document row gets no blank line and a
				// following article row still gets its header.
				prevRole = "FABRICACION";
				writeObservation(table);
			  }
			else if (query.get("ANYO") != null)
			  {
				if (!fillYearRow(table, prevRole))
				  break;
				prevRole = "FABRICACION";
			  }
			else
			  {
				String role, codeRef;
				if (query.get("FABRICENT") != null)
				  {
					role = "Artículos acabados";
					codeRef = "FABRICENT";
				  }
				else 
				  {
					assert query.get("FABRICSAL") != null;
					role = "Materias primas";
					codeRef = "FABRICSAL";
				  }
				// A header is written only when the role changes from the previous row.
				if (!ObjectEquality.isEqual(role, prevRole)
						&& !writeHeaders(table, rheight, role))
				  break;
				prevRole = role;

				if (!fillArticleRow(table, codeRef))
				  break;
				// More rows with the same code key continue the group. Otherwise, including at the
				// end of the query, the group total is written.
				if (query.hasNext() && query.get(codeRef) != null)
				  continue;
				else
				  {
					writeTotals(table);
				  }
			  }
		  }
		
		// Grand totals follow only once every query row has been consumed.
		if (!query.hasNext())
		  writeGrandTotals(table);
		
		// Returns null when nothing was written after the heading, which ends the page sequence.
		return table.remainingLines() < rheight ? pagebox : null;
	  }
  }
