/*
 * Pages a VAT detail report in which each contact row from a stored procedure is followed by the
 * table rows that belong to it. A contact row becomes a queue of section headers, wrapped
 * observation lines and data entries, and table rows may queue their own observation lines. pageAt
 * drains these queues as far as the page allows and resumes them on the next page, so calls must
 * come in page order. getHeader and setHeader read the same state to open one PDF file per contact
 * and close it when that contact is done.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

class TableObservationCursor extends PageSource {
	final Vat390DetailFactory parent;
	private FieldMap params;
	private SQLQuery query; // Consulta principal.
	private ReportTable table;
	// Elementos de una cuadrícula de una tabla de datos (sección, observaciones
	// o filas).
	private LinkedList pendingSections=new LinkedList();
	/**
	 * Lines still to print from an observation that was wrapped but did not fit.
	 */
	private LinkedList pendingObservations;
	/**
	 * Observation lines of the last table row that did not fit; pageAt prints them first on the
	 * next page.
	 */
	private LinkedList pendingRows;
	
	TableObservationCursor(Vat390DetailFactory session,Rectangle bounds,
			Connection conn,FieldMap params) {
		super(bounds);
		parent=session;
		this.params=new FieldMap(params);
		table=new ReportTable(getContentWidth(),FontStyle.TABLE);
		session.parent.layoutColumns(table);
		query=new SQLQuery(conn,"CALL "+session.parent.procedureName+" (?)");
		query.set(1,session.parent.getBodyLayoutConfig(params));
		// The procedure runs once here; every page then reads on from the current row.
		query.run();
		}
	
	private void fillPendingRows(ReportTable table) {
		while(table.remainingLines()>0 && pendingRows!=null
				&& !pendingRows.isEmpty()) {
			table.set("TABLA_OBSERV",pendingRows.removeFirst());
			table.addRow();
			}
		}
	
	private void fillTable(ReportTable table,int initialHeight) {
		String tableId=null;
		while(table.remainingLines()>0 && query.hasNext()) {
			String id=query.getString("TABLA");
			// A row without a table id is a contact row and ends this run of table rows.
			if(id==null) break;
			else if(!id.equals(tableId)) {
				// No header is started with fewer than five lines left, so a header is never
				// stranded at the foot of a page.
				if(table.remainingLines()<5) break;
				else {
					// Fewer lines than at the start means something is already on the page, so a
					// blank line goes before the header.
					if(table.remainingLines()<initialHeight) table.addRow();
					tableId=id;
					parent.parent.addTableHeader(table,query);
					}
				}
			parent.parent.addTableRow(table,query);
			// If these lines do not all fit, the page is full and the loop ends, leaving the rest
			// in pendingRows.
			pendingRows=parent.parent.getTableObservations(table,query);
			fillPendingRows(table);
			query.next();			
			}
		}

	@Override public PageBox pageAt(int pageIndex) throws SQLException {
		PageBox page=toPageBox();
		ReportTable table=new ReportTable(this.table);
		int initialHeight=table.remainingLines();
		page.add(table);
		fillPendingRows(table);			
		if(pendingSections.isEmpty() && (pendingObservations==null ||
				pendingObservations.isEmpty())) {
			if(!query.hasNext()) return null;
			if(query.get("TABLA")==null) {
			
				// Fila sin tabla: se preparan sus secciones y observaciones.
				String id=query.getString("OBSERV");
				parent.parent.addRows(params,query,pendingSections);
				parent.parent.addDataRows(query,pendingSections);
				parent.parent.addObservationRows(params,id,pendingSections);
				parent.parent.addFinalRows(params,query,pendingSections);
				// The contact row is consumed here; its table rows follow once all its sections
				// are printed.
				query.next();
				
				table.frameColumns("SECCION","SECCION");
				table.addRow();
				} else fillTable(table,initialHeight);
			}
		
		while(table.remainingLines()>0 && (!pendingSections.isEmpty() ||
				(pendingObservations!=null && !pendingObservations.isEmpty()))) {
		
			// Se añade una línea de observaciones.
			if(pendingObservations!=null && !pendingObservations.isEmpty()) {
				table.set("OBSERV",pendingObservations.removeFirst());
				table.addRow();
				// Skips the removal below, because the current section entry is not finished yet.
				continue;
				} else {
				FieldMap section=(FieldMap)pendingSections.getFirst();
				if(!section.isNull("SECCION")) {
					// A section header needs room for itself and more lines; otherwise it waits
					// for the next page.
					if(table.remainingLines()<3) break;
					// Elemento de una tabla de datos: encabezado de sección.
					if(table.remainingLines()<initialHeight) table.addRow();
					table.set("SECCION",section.get("SECCION"));
					table.frameColumns("SECCION","SECCION");
					
				// Observación: se divide en líneas.
				} else if(!section.isNull("OBSERV")) pendingObservations=
					table.wrapText("OBSERV",section.getString("OBSERV"));
				// Fila de datos.
				else {
					for(int i=1; i<=section.size(); i++) {
						String field=section.nameAt(i);
						table.set(field,section.valueAt(i));
						// linkedFields maps a field to another field; the column is marked when
						// that other field has a value in the same entry.
						String oblig=parent.parent.linkedFields.get(field);
						if(oblig!=null && !section.isNull(oblig))
							table.markColumns(field,field);
						}
					table.addRow();
					}
				}
			pendingSections.removeFirst();
			}

		// Se continúa con las filas de tabla que queden.
		if(table.remainingLines()>0 && pendingSections.isEmpty()
				&& query.hasNext() && query.get("TABLA")!=null)
			fillTable(table,initialHeight);

		return page;
		}
	
	@Override public DocumentFile getHeader() {
		
		// Se crea un nuevo archivo por contacto.
		if(!query.hasNext() || !pendingSections.isEmpty() ||
				query.get("TABLA")!=null || (pendingObservations!=null &&
				!pendingObservations.isEmpty()) || (pendingRows!=null &&
				!pendingRows.isEmpty())
				) return null;
		// Reached only on a contact row with nothing pending from the previous contact.
		Integer supplier=query.getInteger("CODIGO");
		String name=query.getString("NOMBREF");
		StringBuilder b=new StringBuilder();
		// Keeps only letters, digits and spaces, so "Tools & Parts, S.A." with code 42 gives
		// "Tools  Parts SA - 42.pdf".
		for(int i=name.length(),j=0; j<i; j++) {
			char ch=name.charAt(j);
			if(ch==' ' || Character.isLetterOrDigit(ch)) b.append(ch);
			}
		b.append(" - "+supplier+".pdf");
		return parent.openFile(b.toString());
		}
		
	@Override public DocumentFile setHeader(DocumentFile header) {

		// Al terminar el contacto se cierra su archivo.
		if(pendingSections.isEmpty() && (pendingObservations==null ||
				pendingObservations.isEmpty()) && (pendingRows==null ||
				pendingRows.isEmpty()) && (!query.hasNext() || query
				.get("TABLA")==null)) {
			// The contact is finished when nothing is queued and the next row, if any, is another
			// contact row.
			header.close();
			// Opens the next contact's file at once, or returns null at the end of the data.
			return query.hasNext()? getHeader():null;
			}
		else return header;
		}	
	}
