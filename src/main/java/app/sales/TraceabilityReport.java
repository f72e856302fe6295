package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.util.XArray;

/** Listado de trazabilidad. */
public class TraceabilityReport extends ReportBase {

	/** Filtro de usuario. */
	ManagementParams filter;

	/**
	 * Crea un listado de trazabilidad.
	 * @param adm el administrador del informe
	 * @param v el filtro de usuario
	 */
	public TraceabilityReport(AppContext adm, ManagementParams v) {
		super(adm, "Listado de trazabilidad");
		setPrintable(false);
		filter = v;
		// The filter dialog is created for this report and registers itself through its
		// constructor; the reference is not kept here.
		new TraceabilityFilter(this);
	}

	/**
	 * Crea y prepara la imagen de una página.
	 * @param p el tamaño de la página
	 * @param con la conexión con la base de datos
	 * @param fv el filtro de usuario generado
	 * @return el generador de imágenes de la página
	 */
	@Override
	public PageSource createPage(Rectangle p, Connection con, FieldMap fv) {
		return new ArticleLedgerPage(this, p, con, fv);
	}

	/**
	 * Crea una tabla de movimientos, según el filtro.
	 * @param rf el archivo de salida a rellenar
	 * @param con la conexión con la base de datos
	 * @param filter el filtro con las condiciones
	 * @return la tabla solicitada
	 * @throws IOException en caso de error
	 * @see app.sales.TraceabilityTable
	 */
	@Override
	public ReportRows createTable(ReportOutput rf, Connection con, FieldMap filter) throws IOException {
		return new TraceabilityTable(this, rf, con, filter);
	}

	/**
	 * Prepara la consulta, según el filtro.
	 * @param con la conexión con la base de datos
	 * @param filter el filtro con las condiciones
	 * @return la consulta solicitada
	 */
	@Override
	public SQLQuery buildQuery(Connection con, FieldMap filter) {
		XArray params = new XArray();
		params.add(filter.get("ARTICULO"));
		params.add(filter.get("ARTSERIE"));
		SQLQuery sq = new SQLQuery(con, "CALL INF_TRAZABILIDAD (?)");
		// The article and series are passed together as one array parameter to the procedure.
		sq.set(1, params);
		return sq;
	}

	/**
	 * Recupera la consulta principal del listado.
	 * @param con la conexión con la base de datos
	 * @return la consulta solicitada
	 */
	SQLQuery runTraceQuery(Connection con) {
		SQLQuery sq = new SQLQuery(con, "CALL INF_TRAZABILIDAD (?)");
		XArray items = new XArray();
		// The procedure receives an empty list here, unlike buildQuery, which passes the filtered
		// article and series.
		sq.set(1, items);
		sq.run();
		return sq;
	}
		
	/**
	 * Interpreta el código de tipo de movimiento.
	 * @param sq la consulta con los movimientos de trazabilidad
	 * @return la descripción de la operación del movimiento
	 */
	String movementLabel(SQLQuery sq) {
		switch (sq.getString("TIPO")) {
			case "C": return "Compra";
			case "V": return "Venta";
			case "M": return "Trabajo";
			case "A": return "Ajuste";
			case "T": return "Traspaso";
			case "F": return "Fabricación";
		}
		// A type code outside the listed letters, including a null that makes the switch throw,
		// ends the listing.
		throw new AssertionError();
	}

}

/* TraceabilityReport */
