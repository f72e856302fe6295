/*
 * Lays out a printable time sheet per operator. Each page has a header with company and operator
 * details, a legal text and signature labels at the foot, and up to two side-by-side columns of
 * entry and exit rows. fetchNextGroup turns each query record into typed rows in a buffer, adding
 * headers, observation lines, daily subtotals and period totals, and pageAt drains that buffer
 * through nextRow. The running totals, current operator and current date are state shared by these
 * steps, so records are consumed in query order, one page after another.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import lib.util.RingDeque;
import lib.util.XDate;
import lib.util.XTime;

class WorkHoursDetail extends PageSource {
	private SQLQuery query;
	private SQLRowType columns = new SQLRowType();
	/**
	 * Pending output rows. A row with OPERARIO set is an operator header; the others are time,
	 * observation, blank or total rows waiting to be placed.
	 */
	private RingDeque rowBuffer = new RingDeque();
	private boolean showObservations;
	private Integer currentOperario;
	private final XDate dateStart, dateEnd, issueDate;
	/**
	 * Date of the open day. It is set on the day's first time row and cleared by writeSubtotal, so
	 * the date prints only on that first row.
	 */
	private XDate currentDate;
	/**
	 * Hours of the open day and of the current operator's whole period; each resets when its total
	 * row is written.
	 */
	private BigDecimal dayTotal = Numbers.ZERO;
	private BigDecimal periodTotal = Numbers.ZERO;
	/**
	 * Header and legal text of the operator being printed, reused on continuation pages of the
	 * same operator.
	 */
	private String lastHeader;
	private String lastLegalText;
	private ReportTable detailTemplate, rowTemplate;
	/**
	 * Column title references taken from the detail template's first row and applied to each
	 * column copy.
	 */
	private ArrayList rowRefs;
	private Cell companyLabel, signLabel;
	final OperatorTimeReportFactory factory;

	WorkHoursDetail(OperatorTimeReportFactory factory, Rectangle bounds,
			Connection connection, FieldMap params) {
		super(bounds);
		this.factory = factory;
		dateStart = params.getDate("FECHAINI");
		dateEnd = params.getDate("FECHAFIN");
		issueDate = params.getDate("FECHAINF");
		showObservations = params.getBoolean("OBSERV");
		defineColumns();
		initHeaderTable();
		initDetailTable();
		query = factory.owner.queryRecords(connection,params);
	}

	private void defineColumns() {
		columns.add("OPERARIO",Types.CHAR);
		columns.add("TXTLEGAL",Types.CHAR);
		columns.add("FECHA",Types.DATE);
		columns.add("HORAINI",Types.TIME);
		columns.add("HORAFIN",Types.TIME);
		columns.add("HORAS",Types.DECIMAL);
		columns.add("TOTAL",Types.CHAR);
		columns.add("OBSERV",Types.CHAR);
	}

	private void initHeaderTable() {
		Dimension size = getSize();
		detailTemplate = new ReportTable(size,FontStyle.NORMAL);
		detailTemplate.addColumn("OPERARIO",-1,Alignment.CENTER);
		detailTemplate.newRow();
		detailTemplate.addColumn("TXTLEGAL",FontStyle.TABLE_BODY,-1,Alignment.CENTER);
		detailTemplate.newRow();
		detailTemplate.addSpace(-1);
		detailTemplate.addColumn("EMPRESA",-1,Alignment.CENTER);
		detailTemplate.addSpace(-1);
		detailTemplate.addColumn("FIRMA",-1,Alignment.CENTER);
		detailTemplate.addSpace(-1);
		detailTemplate.newRow();
		companyLabel = new Cell(detailTemplate.columnBounds("EMPRESA"));
		companyLabel.setAlignment(Alignment.CENTER,VerticalAlignment.BOTTOM);
		companyLabel.setValue("La empresa");
		signLabel = new Cell(detailTemplate.columnBounds("FIRMA"));
		signLabel.setAlignment(Alignment.CENTER,VerticalAlignment.BOTTOM);
		signLabel.setValue("Firma del operario");
	}

	private void initDetailTable() {
		Dimension size = getSize();
		// Each detail column takes 9/20 of the page width, so two fit side by side; for an
		// 800-wide page each is 360.
		int width = size.width *9 /20;
		size = new Dimension(width,size.height);
		rowTemplate = new ReportTable(size,FontStyle.NORMAL);
		rowTemplate.addSpace(-1);
		rowTemplate.addColumn("FECHA","Fecha",new DateFormatter());
			rowTemplate.endColumn();
		rowTemplate.endColumn();
		rowTemplate.addColumn("HORAINI","Entrada",new LineSpacer());
			rowTemplate.endColumn();
		rowTemplate.endColumn();
		rowTemplate.addColumn("HORAFIN","Salida",new LineSpacer());
			rowTemplate.endColumn();
		rowTemplate.addColumn("HORAS","Horas",new AmountFormatter(7,1));
		rowTemplate.addSpace(-1);
		rowRefs = rowTemplate.captureRefs();
		rowTemplate.newRow();
		// Las observaciones empiezan alineadas con la hora de entrada
		rowTemplate.addSpace(rowTemplate.columnBounds("HORAINI").x);
			rowTemplate.addColumn("OBSERV");
		rowTemplate.newRow();
		// TOTAL labels are right-aligned to end at the exit column's right edge, so "Total:" sits
		// just left of the hours.
		Rectangle prevBounds = rowTemplate.columnBounds("HORAFIN");
		rowTemplate.placeColumn("TOTAL",0,prevBounds.x +prevBounds.width,
				Alignment.RIGHT);
	}

	/**
	 * Computes column 0 or 1 of a centred pair. For an 800-wide page with 360-wide columns,
	 * leftSpace is 40, so the columns start at x 40 and 400.
	 */
	private ReportTable createColumnCopy(int index) {
		if(index >= 2) {
			throw new AssertionError();
		}
		int width = rowTemplate.getBounds().width;
		int leftSpace = (getBounds().width /2) -width;
		ReportTable table = new ReportTable(rowTemplate);
		Rectangle bounds = table.getBounds();
		bounds.x = index *width +leftSpace;
		return table;
	}

	/**
	 * Expects an empty buffer. Converts the current record into buffered rows and advances the
	 * query. It then writes the day subtotal when the date changes, and also the period total when
	 * the operator changes or no records remain.
	 */
	private void fetchNextGroup() {
		assert rowBuffer.isEmpty();
		if(!query.hasNext()) {
			return;
		}
		writeOperarioHeader();
		BigDecimal totalHours = writeTimeRow();
		if(showObservations) {
			writeObservations("OBSINI");
			writeObservations("OBSFIN");
		}
		query.next();
		if(!query.hasNext() || !currentOperario.equals(
				query.getInteger("OPERARIO"))) {
			writeSubtotal(totalHours);
			writePeriodTotal();
			return;
		}
		if(!currentDate.equals(query.getDate("FECHA"))) {
			writeSubtotal(totalHours);
		}
	}

	/**
	 * Writes a header only when the operator differs from the previous record. The text joins the
	 * company name and CIF, the work centre and CCC when present, the operator's identity, and the
	 * period and issue date, each on its own line.
	 */
	private void writeOperarioHeader() {
		Integer operario = query.getInteger("OPERARIO");
		if(operario.equals(currentOperario)) {
			return;
		}
		currentOperario = operario;
		String companyName = query.getString("T.NOMBRE");
		String companyCIF = query.getString("T.CCCSS");
		StringBuilder buffer = new StringBuilder();
		buffer.append("Raz\u00f3n social:  ");
		buffer.append(factory.owner.appContext.getCompanyName());
		if(factory.owner.appContext.getCif() != null) {
			buffer.append("  --  CIF:  ").append(factory.owner.
					appContext.getCif());
		}
		if(companyName != null) {
			buffer.append("\nCentro de trabajo:  ").append(companyName);
			buffer.append("  --  CCC:  ").append(companyCIF);
		}
		String idNumber = query.getString("C.DNICIF");
		String workerId = query.getString("P.NAFSS");
		buffer.append("\n\nOperario ");
		buffer.append(currentOperario);
		buffer.append(":  ").append(query.getString("C.NOMBREF"));
		// NIF and NAF are printed only when present, each preceded by a separator.
		if(idNumber != null || workerId != null) {
			if(idNumber != null) {
				buffer.append("  --  NIF:  ").append(idNumber);
			}
			if(workerId != null) {
				buffer.append("  --  NAF:  ").append(workerId);
			}
		}
		buffer.append("\nPeriodo de liquidaci\u00f3n:");
		buffer.append("  desde  ").append(dateStart.getDMY());
		buffer.append("  hasta  ").append(dateEnd.getDMY());
		buffer.append("  --  Fecha:  ").append(issueDate);
		SQLRow row = new SQLRow(columns);
		row.set("OPERARIO",buffer.toString());
		row.set("TXTLEGAL",query.getString("T.TXTLEGAL"));
		rowBuffer.add(row);
	}

	/** Añade al buffer de salida una fila con la fecha (si cambia), las horas
	 * de entrada y salida y las horas trabajadas, y devuelve esas horas. */
	private BigDecimal writeTimeRow() {
		XTime timeStart = query.getTime("HORAINI");
		XTime timeEnd = query.getTime("HORAFIN");
		BigDecimal hours = factory.owner.hoursBetween(timeStart,timeEnd);
		SQLRow row = new SQLRow(columns);
		rowBuffer.add(row);
		// FECHA is filled only while no day is open, which is on the day's first row; later rows
		// of the same day leave it empty.
		if(currentDate == null) {
			row.set("FECHA",currentDate = query.getDate("FECHA"));
		}
		row.set("HORAINI",timeStart);
		row.set("HORAFIN",timeEnd);
		row.set("HORAS",hours);
		// Null hours still print but are added to neither total.
		if(hours != null) {
			dayTotal = dayTotal.add(hours);
			periodTotal = periodTotal.add(hours);
		}
		return hours;
	}

	/**
	 * Wraps one observation field to the OBSERV column width and buffers one row per wrapped line.
	 */
	private void writeObservations(String field) {
		Iterator it = rowTemplate.wrapText("OBSERV",query.getString(field)).
				iterator();
		while(it.hasNext()) {
			String text = (String)it.next();
			SQLRow row = new SQLRow(columns);
			row.set("OBSERV",text);
			rowBuffer.add(row);
		}
	}

	/**
	 * The Total row is skipped when the day's total equals the last row's hours, as with a
	 * single-row day. For example, 8 hours alone prints no total, while 4 then 3.5 prints Total
	 * 7.5. When the last row's hours are null, the Total row always prints.
	 */
	private void writeSubtotal(BigDecimal totalHours) {
		if(totalHours == null || totalHours.compareTo(dayTotal) != 0) {
			SQLRow row = new SQLRow(columns);
			row.set("TOTAL","Total:");
			row.set("HORAS",dayTotal);
			rowBuffer.add(row);
		}
		dayTotal = Numbers.ZERO;
		currentDate = null;
	}

	private void writePeriodTotal() {
		// An empty row separates the period total from the last day.
		rowBuffer.add(new SQLRow(columns));
		SQLRow row = new SQLRow(columns);
		row.set("TOTAL","Total periodo:");
		row.set("HORAS",periodTotal);
		rowBuffer.add(row);
		periodTotal = Numbers.ZERO;
	}

	/**
	 * Refills the buffer from the query when it is empty, and returns null only when both are
	 * exhausted.
	 */
	private SQLRow nextRow() {
		if(rowBuffer.isEmpty()) {
			fetchNextGroup();
		}
		return rowBuffer.isEmpty() ? null : (SQLRow)rowBuffer.removeFirst();
	}

	/** Indica si lo siguiente es la cabecera de otro operario o ya no hay más datos. */
	public boolean hasGroupChange() {
		// A buffered row with OPERARIO set is a header, so another operator follows. With an empty
		// buffer, it compares the query's current operator instead.
		if(!rowBuffer.isEmpty()) {
			return !((SQLRow)rowBuffer.getFirst()).isNull("OPERARIO");
		} else if(query.hasNext()) {
			return !query.getInteger("OPERARIO").equals(currentOperario);
		}
		return true;
	}

	/**
	 * A non-header row means the page continues the same operator, so the row is pushed back and
	 * the saved header is repeated. A new header also records this page index in factory.pageMap.
	 * Returns false when no rows remain.
	 */
	private boolean fillHeaderRow(ReportTable table, int index) {
		SQLRow row = nextRow();
		if(row == null) {
			return false;
		}
		String text = row.getString("OPERARIO");
		if(text == null) {
			rowBuffer.addFirst(row);
			text = lastHeader;
		} else {
			lastHeader = text;
			lastLegalText = row.getString("TXTLEGAL");
			factory.pageMap.add(index);
		}
		Iterator it = table.wrapText("OPERARIO",text).iterator();
		while(it.hasNext()) {
			table.setValue("OPERARIO",(String)it.next());
		}
		table.finishRow();
		return true;
	}

	/** Coloca el texto legal al pie de la página y devuelve las filas que ocupa el pie. */
	private int fillLegalText(ReportTable table) {
		LinkedList lines = table.wrapText("TXTLEGAL",lastLegalText);
		// Pads rows until only legalRow remain. With 2 wrapped lines, legalRow is 6 and the method
		// returns 7, the number of rows the detail rows must leave free.
		int legalRow = 4 +lines.size();
		while(table.remainingRows() > legalRow) {
			table.finishRow();
		}
		table.setText("TXTLEGAL","TXTLEGAL");
		for(Iterator it = lines.iterator(); it.hasNext();) {
			table.setValue("TXTLEGAL",(String)it.next());
		}
		table.finishRow();
		return legalRow +1;
	}

	@Override
	public PageBox pageAt(int size) {
		PageBox page = toPageBox();
		boolean withContent = false;
		ReportTable headerTable = new ReportTable(detailTemplate);
		ReportTable rowTable;
		page.addTable(headerTable);
		page.addCell(companyLabel);
		page.addCell(signLabel);
		// A null page signals that no data is left.
		if(!fillHeaderRow(headerTable,size)) {
			return null;
		}
		int footStart = headerTable.indexOf("OPERARIO");
		int legalRow = fillLegalText(headerTable);
		// Fills at most two columns. Each first skips past the header rows, then takes rows until
		// it reaches the footer or the operator changes, so every page holds one operator.
		for(int i = 0; i < 2; ++i) {
			rowTable = createColumnCopy(i);
			while(rowTable.remainingRows() > footStart) {
				rowTable.finishRow();
			}
			rowTable.finishRow();
			rowTable.applyRefs(rowRefs);
			int top = rowTable.remainingRows();
			while(rowTable.remainingRows() > legalRow && !hasGroupChange()) {
				SQLRow row = nextRow();
				if(row == null) {
					break;
				} else {
					withContent = true;
				}
				XDate date = row.getDate("FECHA");
				XTime entry = row.getTime("HORAINI");
				String horas = row.getString("TOTAL");
				String obs = row.getString("OBSERV");
				rowTable.setValue("FECHA",date);
				rowTable.setValue("HORAINI",entry);
				rowTable.setValue("HORAFIN",row.getTime("HORAFIN"));
				rowTable.setValue("HORAS",row.getBigDecimal("HORAS"));
				rowTable.setValue("TOTAL",horas);
				rowTable.setValue("OBSERV",obs);
				// Dated time rows, undated time rows and total rows each use skipCells over a
				// different cell range, while observation and blank rows simply finish the row.
				if(date != null) {
					rowTable.skipCells("FECHA","HORAS");
					continue;
				}
				if(entry != null) {
					rowTable.skipCells("HORAINI","HORAS");
					continue;
				}
				if(horas != null) {
					rowTable.skipCells("HORAS","HORAS");
					continue;
				}
				rowTable.finishRow();
			}
			// A column that received no rows is not added, and no further column is tried.
			if(top <= rowTable.remainingRows()) {
				break;
			}
			page.addTable(rowTable);
		}
		// A page without detail rows is discarded, even when a header was placed.
		return withContent ? page : null;
	}
}
