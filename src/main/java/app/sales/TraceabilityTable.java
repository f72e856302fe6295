package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/** Filas de trazabilidad. */
class TraceabilityTable extends ReportRows {

	/** Consulta activa. */
	private SQLQuery sq;
	
	final TraceabilityReport report;
	
	/**
	 * Crea una tabla con movimientos de trazabilidad.
	 * @param parent el informe que la genera
	 * @param rf el archivo de salida a componer
	 * @param con la conexión con la base de datos
	 * @param args los parámetros del filtro
	 * @throws IOException en caso de error
	 */
	TraceabilityTable(TraceabilityReport parent, ReportOutput rf, Connection con, FieldMap args)
			throws IOException {
		super(rf);
		report = parent;
		// The query runs as soon as the table is created; the header row is written before any
		// data rows.
		sq = parent.runTraceQuery(con);
		addCell("Artículo");
		addCell("Descripción");
		addCell("Serie");
		addCell("Fecha");
		addCell("Almacén");
		addCell("Sujeto");
		addCell("Nombre sujeto");
		addCell("Documento");
		addCell("Tipo");
		addCell("Entradas");
		addCell("Salidas");
		endRow();
	}

	@Override
	public boolean nextRow() throws IOException {
		if (!sq.hasNext()) return false;
		addCell(sq.get("ARTICULO"));
		addCell(sq.get("DESCRIP"));
		addCell(sq.get("ARTSERIE"));
		addCell(sq.get("FECHA"));
		addCell(sq.get("ALMACEN"));
		addCell(sq.get("SUJETO"));
		addCell(sq.get("NOMBRE"));
		addCell(sq.get("DOCUMENTO"));
		addCell(report.movementLabel(sq));
		// The entry and exit columns show the ALMENT and ALMSAL fields from the procedure.
		addCell(sq.get("ALMENT"));
		addCell(sq.get("ALMSAL"));
		endRow();
		// The cursor moves forward only after the row has been written, so the first call reads
		// the row positioned by run.
		sq.next();
		return true;
	}
	
}

/* TraceabilityTable */
