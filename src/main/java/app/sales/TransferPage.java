package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import lib.util.XArray;
import lib.util.XDate;

/** Imprime traspasos con formato a partir de filas y formato. */
class TransferPage extends PageSource {
	
	/** Número de traspaso formateado. */
	private String albaran;

	/** Almacén de destino. */
	private String destTraspaso;

	/** Almacén de origen. */
	private String almacenOrgn;

	/** Dirección de entrega del traspaso. */
	private String dirpedido;

	/** Texto adicional para el detalle. */
	private String cabecera;

	/** Fecha del albarán. */
	private XDate fecha;

	/** Lista de filas pendientes con las filas de datos a imprimir. */
	private XArray rows = new XArray();

	/** Colección de filas de observaciones pendientes. */
	private XArray notas = new XArray();

	/** Bloque de detalle de las páginas. */
	private ReportTable cuerpo;
	
	/** Número de ejemplares del informe. */
	private int copies;

	/** Índice de ejemplar actual. */
	private int copy;

	/** Índice de fila actual. */
	private int y;

	/** Índice de fila de nota. */
	private int k;

	/** Número de página dentro del ejemplar actual. */
	private int nPage;

	/** Número total de páginas del archivo. */
	private int numPages;

	final TransferNoteRowSource owner;
	
	/**
	 * Crea un generador de páginas para traspaso basados en formato.
	 * @param parent el origen de las filas
	 * @param paper el tamaño de la página a imprimir
	 * @param con la conexión con la base de datos
	 * @param filter los valores de los filtros
	 * @throws SQLException en caso de error
	 */
	TransferPage(TransferNoteRowSource parent, Rectangle paper, Connection con, FieldMap filter)
			throws SQLException {
		super(paper);
		owner = parent;
		// Keeps the number of copies requested in the filter. Pages for later copies are marked
		// with the copy label.
		copies = filter.getInt("NUMCOPIAS");
		Integer anyo = (Integer) filter.get("ANYO"),
				numero = (Integer) filter.get("NUMERO");
		// The header must be loaded first, because whether dirpedido is null decides whether the
		// format is built with an address layout.
		loadNoteHeader(con, anyo, numero);
		owner.rowTemplate = new NoteHeader(owner, con, filter.getInteger("FORMATO"), dirpedido != null);
		// The lines are loaded after rowTemplate is set, since splitting rows into pages needs the
		// detail table of the format.
		loadLines(con, anyo, numero);
		layoutRows();
	}

	/**
	 * Lee la cabecera del traspaso indicado.
	 * @param con la conexión con la base de datos
	 * @param anyo el año del traspaso
	 * @param numero el número de traspaso a cargar
	 * @throws SQLException en caso de error en la lectura
	 */
	private void loadNoteHeader(Connection con, Integer anyo, Integer numero) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT FECHA,ALMENT,E.NOMBRE,ALMSAL,S.NOMBRE,OBSERV,");
		sb.append("C.NOMBREF,C.NOMBREC,C.DOMICILIO,C.DOMICILIO2,");
		sb.append("C.CPOSTAL,C.POBLACION,C.PROVINCIA,C.PAIS");
		owner.report.appendTitle(sb);
		sb.append(" FROM TRASPASOS,ALMACENES E,ALMACENES S,CONTACTOS C");
		owner.report.appendSubtitle(sb);
		sb.append(" WHERE ANYO=? AND NUMERO=? ");
		sb.append(" AND ALMENT=E.CODIGO AND ALMSAL=S.CODIGO");
		//	Datos de contacto del almacén de destino
		sb.append(" AND E.CONTIP*=C.TIPO AND E.CONCOD*=C.CODIGO");
		owner.report.appendDetail(sb);
		try (PreparedStatement ps = con.prepareStatement(sb.toString())) {
			ps.setObject(1, anyo);
			ps.setObject(2, numero);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) throw new SQLException("No se ha encontrado el albarán.");
			albaran = anyo + "-" + numero;
			almacenOrgn = rs.getObject("ALMSAL") + " : " + rs.getString("S.NOMBRE");
			destTraspaso = rs.getObject("ALMENT").toString();
			// With no contact name, the destination is shown as "code : name". Otherwise the
			// multi-line delivery address is built and the destination stays just the code.
			if (rs.getObject("C.NOMBREF") == null)
				destTraspaso += " : " + rs.getString("E.NOMBRE");
			else {
				String s;
				sb.setLength(0);
				sb.append(rs.getString("C.NOMBREF"));
				if ((s = rs.getString("C.NOMBREC")) != null) sb.append("\n" + s);
				if ((s = rs.getString("C.DOMICILIO")) != null) sb.append("\n" + s);
				if ((s = rs.getString("C.DOMICILIO2")) != null) sb.append("\n" + s);
				if ((s = rs.getString("C.CPOSTAL")) != null) {
					// The town is added only on the postcode line, two spaces after it; with no
					// postcode the town is left out.
					sb.append("\n" + s);
					if ((s = rs.getString("C.POBLACION")) != null) sb.append("  " + s);
				}
				if ((s = rs.getString("C.PROVINCIA")) != null) sb.append("\n" + s);
				if ((s = rs.getString("C.PAIS")) != null) sb.append("\n" + s);
				dirpedido = sb.toString();
			}
			fecha = (XDate) rs.getDate("FECHA");
			cabecera = owner.report.getRemarks(rs);
		}
	}
	
	/**
	 * Recupera el detalle del traspaso y genera las filas de la página.
	 * @param con la conexión con la base de datos
	 * @param anyo el año del albarán a leer
	 * @param numero el número del albarán a leer
	 */
	private void loadLines(Connection con, Integer anyo, Integer numero) {
		int ly = 0,
			yPage = owner.rowTemplate.detailTbl.getRowCount();
		Map h2 = null;
		// When grouping by article, rows are merged in first-seen order by the LinkedHashMap and
		// skip the per-page padding below.
		if (owner.rowTemplate.groupByArticle) h2 = new LinkedHashMap();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ARTICULO,ARTSERIE,S.CADUCIDAD,UNIDADES,CAJAS,");
		sb.append("A.NOMBRE,A.UNICAJA,A.MEDIDA");
		owner.report.appendSummary(sb);
		sb.append(" FROM TRASPLIN,ARTICULOS A,ARTSERIES S");
		owner.report.appendFooter(sb);
		sb.append(" WHERE ARTICULO=A.CODIGO");
		sb.append(" AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE");
		sb.append(" ORDER BY ANYO,NUMERO,LINEA INDEX ANYO=?,NUMERO=?");
		try (SQLQuery sq = new SQLQuery(con, sb.toString())) {
			sq.set(1, anyo);
			sq.set(2, numero);
			sq.run();
			while (sq.hasNext()) {
				FieldMap r2 = readRow(sq);
				if (h2 != null) {
					FieldMap r3 = (FieldMap) h2.get(r2.getString("ARTICULO"));
					if (r3 == null) h2.put(r2.getString("ARTICULO"), r2);
					else {
						// A repeated article raises its line count by one and adds its boxes and
						// units to the first row seen for that article.
						r3.put("GRUPO", r3.getInt("GRUPO") + 1);
						r3.put("CAJAS", r3.getInt("CAJAS") + r2.getInt("CAJAS"));
						r3.put("UNIDADES", r3.getBigDecimal("UNIDADES").add(r2.getBigDecimal("UNIDADES")));
					}
				} else {
					LinkedList cd = owner.rowTemplate.detailTbl.getCellChain("NOMBRE", r2.getString("NOMBRE"));
					// A description that would run past the end of a page is moved to the next
					// page whole; the current page is padded with blank rows first. For example,
					// with 20 rows per page, ly at 19 and a description of 3 lines, one blank row
					// is added and the description starts the next page.
					if (ly + cd.size() > yPage) {
						while (ly < yPage) { rows.add(""); ly++; }
						ly = 0;
					}
					ly += cd.size();
					r2.put("NOMBRE", cd.removeFirst());
					rows.add(r2);
					rows.addAll(cd);
				}
				sq.next();
			}
			if (h2 != null) {
				Iterator it = h2.values().iterator();
				while (it.hasNext()) rows.add(it.next());
			}
			// Remarks and notes are appended after all the item rows, so they always follow the
			// detail lines.
			addRemarks(cabecera);
			addNotes(owner.rowTemplate.observations);
			ReportBase.prepareRows(rows, new XArray(), notas, owner.rowTemplate.detailTbl, 90);
		}
	}
	
	/**
	 * Crea una fila nueva a partir de los datos del albarán.
	 * @param sq el conjunto de resultados a leer
	 * @return la fila generada
	 */
	protected FieldMap readRow(SQLQuery sq) {
		BigDecimal uds = sq.getBigDecimal("UNIDADES"),
					unicaja = sq.getBigDecimal("A.UNICAJA");
		Integer cjs = (Integer) sq.get("CAJAS");
		FieldMap r2 = owner.fieldNames.newRow();
		r2.put("ARTICULO", sq.get("ARTICULO"));
		if (owner.rowTemplate.groupByArticle) r2.put("NOMBRE", sq.get("A.NOMBRE"));
		else {
			r2.put("ARTSERIE", sq.get("ARTSERIE"));
			r2.put("CADUCIDAD", sq.get("S.CADUCIDAD"));
			r2.put("NOMBRE", owner.report.getArticleName(sq));
		}
		r2.put("GRUPO", 1);
		r2.put("CAJAS", StockLookup.boxCount(uds, unicaja, cjs));
		r2.put("UNIDADES", uds);
		r2.put("MEDIDA", sq.get("A.MEDIDA"));
		return r2;
	}

	/**
	 * Prepara la lista de filas agregando la paginación y las
	 * separaciones de notas y observaciones.
	 */
	private void layoutRows() {
		numPages = ReportBase.countPages(rows, notas, owner.rowTemplate.detailTbl, 90);
		nPage = 0;
	}
	
	/**
	 * Agrega líneas de texto al detalle de movimientos.
	 * @param rem el texto a agregar
	 */
	private void addRemarks(String rem) {
		if (rem != null) {
			int yPage = owner.rowTemplate.detailTbl.getRowCount();
			// If the last page is already partly used, a blank separator row is added before the
			// remarks.
			if (rows.size()%yPage > 0) rows.add("");
			Iterator it = owner.rowTemplate.detailTbl.getCellChain("NOMBRE", rem).iterator();
			while (it.hasNext()) {
				String fila = (String) it.next();
				// Empty lines are dropped when they would fall at the top of a page.
				if (fila.length() != 0 || rows.size()%yPage > 0) rows.add(fila);
			}
		}
	}

	/**
	 * Agrega observaciones al detalle de movimientos.
	 * @param sqlObserv3 las observaciones a agregar
	 */
	private void addNotes(String sqlObserv3) {
		if (sqlObserv3 != null)
			notas.addAll(ReportBase.splitNotes(owner.rowTemplate.detailTbl, sqlObserv3));
	}
	
	/**
	 * Indica si no quedan filas que componer en este informe.
	 * @return <b>true</b> si ya no quedan filas por componer;
	 * <b>false</b> en caso contrario
	 */
	private boolean isFinished() {
		return !hasMoreRows() && !hasMoreCopies();
	}

	/**
	 * Indica si quedan filas por agregar a las páginas.
	 * @return <b>true</b> si quedan filas; <b>false</b> en caso contrario
	 */
	private boolean hasMoreRows() {
		return y < rows.size() || k < notas.size() || !ReportBase.hasRoomFor(cuerpo, 90);
	}

	/**
	 * Indica si quedan ejemplares por emitir.
	 * @return <b>true</b> si todavía quedan ejemplares por emitir;
	 * <b>false</b> en caso contrario
	 */
	private boolean hasMoreCopies() {
		return copy < copies;
	}

	/**
	 * Reajusta los contadores de página y copia
	 * según el número de página solicitado
	 * y la situación de las filas de datos.
	 * @param p número de la página solicitada
	 */
	private void advancePage(int p) {
		if (hasMoreRows()) { nPage++; }
		else if (hasMoreCopies()) { k = 0; y = 0; nPage = 1; copy++; }
		else { throw new AssertionError(); }
		// The index of the first page of the first extra copy is recorded only once, using
		// Integer.MAX_VALUE to mean not yet set.
		if (copy > 0 && owner.firstPageIndex == Integer.MAX_VALUE) owner.firstPageIndex = p;
	}

	/**
	 * Completa la cabecera de la página activa.
	 * @param p la página a rellenar
	 */
	private void fillPageHeader(PageBox p) {
		// The format tables are templates that are copied for each page, so values written on one
		// page do not carry over to the next.
		ReportTable tt = owner.rowTemplate.cabAlbTbl.copyTable();
		tt.setValue("ALBARAN", (Object) albaran);
		if (dirpedido == null) {
			ReportTable dest = owner.rowTemplate.origCabTbl.copyTable();
			dest.setValue("NOMBRE", (Object) destTraspaso);
			p.add(dest);
			ReportTable orig = owner.rowTemplate.extTable.copyTable();
			orig.setValue("NOMBRE", (Object) almacenOrgn);
			p.add(orig);
		} else {
			Cell c = owner.rowTemplate.miniPage.toTextBox();
			c.setText((Object) dirpedido);
			p.add(c);
			c = owner.rowTemplate.mainInsert.toTextBox();
			c.setText((Object) (owner.rowTemplate.memo + ":  " + destTraspaso));
			p.add(c);
			tt.setValue("ALMSAL", (Object) almacenOrgn);
		}
		tt.setValue("FECHA", fecha);
		tt.setValue("PAGINA", (Object) (nPage + "  /  " + numPages));
		p.add(tt);
	}

	/**
	 * Completa el cuerpo de la página.
	 * @param p la página a rellenar
	 */
	private void fillBody(PageBox p) {
		cuerpo = owner.rowTemplate.detailTbl.copyTable();
		p.add(cuerpo);
		fillDetailRows();
		updateNoteIndex();
	}

	/**
	 * Carga las filas de detalle en la página activa.
	 */
	private void fillDetailRows() {
		while (y < rows.size() && cuerpo.getFreeRows() > 0) {
			Object obj = rows.get(y++);
			if (obj instanceof FieldMap) {
				FieldMap r2 = (FieldMap) obj;
				cuerpo.setValue("ARTICULO", r2.get("ARTICULO"));
				copyField(r2, "ARTSERIE");
				copyField(r2, "CADUCIDAD");
				cuerpo.setValue("NOMBRE", r2.get("NOMBRE"));
				copyField(r2, "GRUPO");
				copyField(r2, "CAJAS");
				cuerpo.setValue("UNIDADES", r2.get("UNIDADES"));
				cuerpo.setValue("MEDIDA", r2.get("MEDIDA"));
				cuerpo.endRow();
			} else {
				String s = (String) obj;
				cuerpo.setValue("NOMBRE", (Object) s);
				cuerpo.endTextRow();
			}
		}
	}
	
	/**
	 * Copia datos de una columna a la página actual.
	 * @param r2 la fila de origen de datos
	 * @param col la columna a copiar
	 */
	private void copyField(FieldMap r2, String col) {
		if (cuerpo.hasColumn(col)) cuerpo.setValue(col, r2.get(col));
	}

	/**
	 * Incorpora a la página activa las observaciones correspondientes.
	 */
	private void updateNoteIndex() {
		// Notes go into the space left on this page after the rows; k keeps track of how far the
		// notes have got across pages.
		k = ReportBase.fillNotes(rows, y, notas, k, cuerpo);
	}
	
	/**
	 * Devuelve la página de reverso para la impresión duplex.
	 * @param p número de la página
	 * @return la página de reverso
	 */
	private PageBox duplicatePage(int p) {
		owner.rowFilter.add(p);
		return owner.rowTemplate.duplexPage;
	}
	
	@Override
	public PageBox pageAt(int p) {
		if (isFinished()) return null;
		// After the last page of a copy, an even page number returns the shared reverse page
		// without advancing the counters.
		if (!hasMoreRows() && owner.rowTemplate.duplexPage != null && p%2 == 0)
			return duplicatePage(p);
		PageBox res = owner.rowTemplate.createPage();
		advancePage(p);
		fillPageHeader(res);
		fillBody(res);
		// The signature footer is added only to the last page of each copy.
		if (!hasMoreRows()) res.add(owner.rowTemplate.pieBlock);
		if (copy > 0 && p >= copy) ReportBase.markCopy(cuerpo, 90, owner.rowTemplate.copyLabel);
		return res;
	}
	
}
