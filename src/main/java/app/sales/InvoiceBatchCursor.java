/*
 * Runs automatic invoicing as a row cursor: run() reads the parameters and gathers the clients
 * that have pending delivery notes or jobs. Each nextRow() call then takes one client at a time,
 * together with the clients billed through it, groups their pending documents in a TreeMap and
 * walks those groups. When the four trailing parameters are given, each group is written as an
 * invoice and the rows carry only CLIENTE. Otherwise nothing is written, and each group yields a
 * header row followed by one row per delivery note and then one row per job. Prepared statements
 * and iterators live in fields between calls, and close() resets them.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.IntSparseSet;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/**
 * Facturación automática.
 * <p>
 * Agrupa los albaranes y trabajos pendientes de los clientes con
 * facturación automática, dentro de las restricciones impuestas por los
 * parámetros, y según estos genera las facturas o las devuelve como filas.
 */
@SuppressWarnings("serial")
public class InvoiceBatchCursor extends TypedConnection {

	private SQLRowType clientRowType;
	private SQLRowType rowType;
	private PreparedStatement deliveryNoteStatement;
	private PreparedStatement deliveryNoteDetailStatement;
	private PreparedStatement jobQueryStatement;
	private PreparedStatement jobDetailStatement;
	private PreparedStatement clientGroupStatement;
	private PreparedStatement clientStatement;
	private PreparedStatement extraStatement;
	private NumberSequencer invoiceNumberer;
	private InvoiceGenerator invoiceWriter;
	/**
	 * Client whose group is being processed; nextClientGroup sets it, and it goes into each header
	 * row and to the invoice generator.
	 */
	private Integer currentClient;
	/**
	 * Taken from the client's ALBAGRUP column. When true, documents sharing IVA series, payment
	 * method and discounts go into one group; otherwise each document gets a group of its own.
	 */
	private boolean groupByNote;
	/**
	 * True when run() received the four trailing parameters. In that mode groups are invoiced
	 * through writeGroup and result rows hold only CLIENTE.
	 */
	private boolean clientFiltered;
	/**
	 * Computed once per run from the invoice date and passed to every generateInvoice call.
	 */
	private Integer startNumber;
	private Integer groupType;
	private XDate maxDate;
	private Boolean signedFilter;
	private Integer representative;
	private boolean includeDeliveryNotes;
	private String serieFilter;
	private Integer route;
	private boolean includeJobs;
	private String departmentFilter;
	private XDate invoiceDate;
	private XTime invoiceTime;
	private String textFilter;
	private Boolean withTax;
	private Boolean withDetail;
	/**
	 * Single row object reused by every nextRow call. Its values are cleared at the start of each
	 * call, so callers must read it before asking for the next row.
	 */
	private SQLRow currentRow;
	/**
	 * Clients still to process, as returned by collectClients.
	 */
	private Iterator clientIterator;
	/**
	 * Entries of the current client list's group map, in key order.
	 */
	private Iterator noteEntryIterator;
	/**
	 * Remaining delivery notes of the group whose header row was last returned; only set in
	 * listing mode, and null after close().
	 */
	private Iterator noteIterator;
	/**
	 * Remaining jobs of that same group; they are read only once its delivery notes are exhausted.
	 */
	private Iterator jobIterator;

	/**
	 * Parameters are read by position: the first eleven always, then invoice time, text, tax flag
	 * and detail flag only when more elements follow. Anything after those raises an SQLException.
	 * includeDeliveryNotes and includeJobs are unboxed, so neither may be null, and at least one
	 * must be true. Both row types are built once and reused across runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run(XArray array) throws SQLException {
		final Iterator pending = array.iterator();
		final Integer clientCode = (Integer)pending.next();
		groupType = (Integer)pending.next();
		maxDate = (XDate)pending.next();
		signedFilter = (Boolean)pending.next();
		representative = (Integer)pending.next();
		includeDeliveryNotes = (Boolean)pending.next();
		serieFilter = (String)pending.next();
		route = (Integer)pending.next();
		includeJobs = (Boolean)pending.next();
		departmentFilter = (String)pending.next();
		invoiceDate = (XDate)pending.next();
		clientFiltered = pending.hasNext();
		if (!includeDeliveryNotes && !includeJobs) {
			throw new SQLException("Debe seleccionar albaranes y/o trabajos.");
		}
		if (clientFiltered) {
			invoiceTime = (XTime)pending.next();
			textFilter = (String)pending.next();
			withTax = (Boolean)pending.next();
			withDetail = (Boolean)pending.next();
			if (pending.hasNext()) {
				throw new SQLException();
			}
			if (clientRowType == null) {
				clientRowType = new SQLRowType();
				clientRowType.add("CLIENTE", Types.INTEGER);
			}
			setRowType(clientRowType);
		} else {
			if (rowType == null) {
				rowType = new SQLRowType();
				rowType.add("TIPO", Types.CHAR);
				rowType.add("ANYO", Types.INTEGER);
				rowType.add("SERIE", Types.CHAR);
				rowType.add("NUMERO", Types.INTEGER);
				rowType.add("FECHA", Types.DATE);
				rowType.add("CLIENTE", Types.INTEGER);
				rowType.add("C.NOMBREF", Types.CHAR);
				rowType.add("FORMAPAGO", Types.INTEGER);
				rowType.add("F.NOMBRE", Types.CHAR);
				rowType.add("DTOCOM", Types.DECIMAL);
				rowType.add("DTOESP", Types.DECIMAL);
				rowType.add("DTOPPAG", Types.DECIMAL);
				rowType.add("TOTAL", Types.DECIMAL);
				rowType.add("MONEDA", Types.CHAR);
				rowType.add("CAMBIO", Types.DECIMAL);
			}
			setRowType(rowType);
		}
		// Runs before clients are collected so that statements prepared with an earlier run's
		// filters are discarded. Those filters are written into the SQL text when each statement
		// is first prepared.
		close();
		clientIterator = collectClients(clientCode);
		startNumber = computeStartNumber(invoiceDate);
		currentRow = newRow();
	}

	/**
	 * Lazily creates the NumberSequencer, which shares this connection through copyFrom, and
	 * returns its yearOf result for the given date.
	 */
	private Integer computeStartNumber(XDate date)
		throws SQLException {
		if (invoiceNumberer == null) {
			invoiceNumberer = new NumberSequencer();
			invoiceNumberer.copyFrom(this);
		}
		return invoiceNumberer.yearOf(date);
	}

	/**
	 * Only the tables of the chosen document kinds are locked. nextRow calls this in invoicing
	 * mode after turning auto-commit off, so the exclusive locks last until the transaction ends.
	 */
	private void lockTables()
		throws SQLException {
		if (includeDeliveryNotes) {
			lockTable("VENALBARANES");
		}
		if (includeJobs) {
			lockTable("TRABAJOS");
		}
	}

	/**
	 * The table name is concatenated into the SQL, so it must be one of the fixed names passed by
	 * lockTables.
	 */
	private void lockTable(String tableName)
		throws SQLException {
		final String sql =
			"LOCK TABLE " + tableName + " IN EXCLUSIVE MODE";
		try (final PreparedStatement ps =
			prepareStatement2(sql)) {
			ps.executeUpdate();
		}
	}

	/**
	 * Returns null when no clients remain. Otherwise it throws SQLException if the next client
	 * does not invoice automatically or is billed through another client. It then returns a list
	 * with that client first, followed by every client whose CFACTURAR points to it, so their
	 * documents are invoiced to it. The main client's ALBAGRUP decides the grouping for the whole
	 * list.
	 */
	private ArrayList nextClientGroup()
		throws SQLException {
		if (!clientIterator.hasNext()) {
			return null;
		}
		currentClient = (Integer)clientIterator.next();
		if (clientStatement == null) {
			final String sql =
				"SELECT FACAUTO,ALBAGRUP,CFACTURAR" +
				" FROM CLIENTES" +
				" WHERE CODIGO=?";
			clientStatement = prepareStatement2(sql);
		}
		clientStatement.setObject(1, currentClient);
		final ResultSet rs = clientStatement.executeQuery();
		// The client row is expected to exist; the result of next() is not checked.
		rs.next();
		if (!rs.getBoolean("FACAUTO")) {
			throw new SQLException(
				"No se puede facturar al cliente " + currentClient +
				" de forma automática.");
		}
		if (rs.getObject("CFACTURAR") != null) {
			throw new SQLException(
				"El cliente " + currentClient +
				" tiene el " + rs.getObject("CFACTURAR") +
				" como cliente a facturar.");
		}
		groupByNote = rs.getBoolean("ALBAGRUP");
		if (clientGroupStatement == null) {
			final String sql =
				"SELECT CODIGO FROM CLIENTES ORDER BY CFACTURAR" +
				" INDEX CFACTURAR=?";
			clientGroupStatement = prepareStatement2(sql);
		}
		// The main client must come first, because its documents and those of the clients billed
		// through it are loaded into one map by loadGroups.
		final ArrayList clients = new ArrayList();
		clients.add(currentClient);
		clientGroupStatement.setObject(1, currentClient);
		final ResultSet crs = clientGroupStatement.executeQuery();
		while (crs.next()) {
			clients.add((Integer)crs.getObject(1));
		}
		return clients;
	}

	/**
	 * A forced client skips the search for pending documents, so the filters apply only later,
	 * when its documents are queried. IntSparseSet keeps each client code once, even when many
	 * documents point to it.
	 */
	private Iterator collectClients(Integer startClient)
		throws SQLException {
		final IntSparseSet set = new IntSparseSet();
		if (startClient != null) {
			set.add(startClient.intValue()); // cliente forzado
		}
		else {
			if (includeDeliveryNotes) {
				collectNoteClients(set);
			}
			if (includeJobs) {
				collectJobClients(set);
			}
		}
		return set.iterator();
	}

	// Añade al conjunto los clientes a los que deben ir dirigidas las facturas.
	private void collectNoteClients(IntSparseSet set)
		throws SQLException {
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT CLIENTE,C.CFACTURAR ");
		sb.append("FROM VENALBARANES,CLIENTES C,CLIENTES F,");
		sb.append("VENSERIES SV,IVASREP SI ");
		// The *= operator is an outer join on the billing client, so F.CODIGO=NULL further on
		// means the note's client has no separate billing client.
		sb.append("WHERE CLIENTE=C.CODIGO AND C.CFACTURAR*=F.CODIGO ");
		sb.append("AND SERIE=SV.CODIGO AND SV.IVASERIE=SI.CODIGO ");
		sb.append("AND NOFACTURAR=FALSE AND SI.TIPOFAC='N' ");
		// AND binds tighter than OR, so the condition reads as two cases. Either there is no
		// billing client and the client itself invoices automatically and matches the group type,
		// or the billing client invoices automatically and matches the group type.
		sb.append("AND (");
		sb.append("F.CODIGO=NULL AND C.FACAUTO=TRUE");
		if (groupType != null) {
			sb.append(" AND C.TIPOG=" + groupType);
		}
		sb.append(" OR F.FACAUTO=TRUE");
		if (groupType != null) {
			sb.append(" AND F.TIPOG=" + groupType);
		}
		sb.append(")");
		if (maxDate != null) {
			sb.append(" AND FECHA<='" + maxDate + "'");
		}
		if (serieFilter != null) {
			sb.append(" AND SERIE='" + serieFilter.replace("'", "''") + "'");
		}
		if (route != null) {
			sb.append(" AND RUTA=" + route);
		}
		if (representative != null) {
			sb.append(" AND REPRESENTANTE=" + representative);
		}
		sb.append(" ORDER BY FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO");
		sb.append(" INDEX FACANYO=NULL");
		try (final PreparedStatement pr =
			prepareStatement2(sb.toString())) {
			final ResultSet rs = pr.executeQuery();
			while (rs.next()) {
				// The invoice goes to the billing client when one is set, and otherwise to the
				// note's own client. The signed filter is not applied here, so a collected client
				// may end up with no groups at all.
				Integer clientCode =
					(Integer)rs.getObject("C.CFACTURAR");
				if (clientCode == null) {
					clientCode = (Integer)rs.getObject("CLIENTE");
				}
				set.add(clientCode.intValue());
			}
		}
	}

	/**
	 * Same selection as collectNoteClients but for jobs. A job qualifies when it has no notice,
	 * when its notice has NOFACTFIN false, or when the notice's SITUACION is '3'. With a maximum
	 * date set, jobs without FECHAFIN are excluded.
	 */
	private void collectJobClients(IntSparseSet set)
		throws SQLException {
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT CLIENTE,C.CFACTURAR ");
		sb.append("FROM TRABAJOS,CLIENTES C,CLIENTES F,");
		sb.append("DEPARTAMENTOS D,IVASREP S,AVISOS A ");
		sb.append("WHERE CLIENTE=C.CODIGO AND C.CFACTURAR*=F.CODIGO ");
		sb.append("AND DEPARTAMENTO=D.CODIGO AND D.IVASERIE=S.CODIGO ");
		sb.append("AND AVIANYO*=A.ANYO AND AVINUMERO*=A.NUMERO ");
		sb.append("AND S.TIPOFAC='N' ");
		sb.append("AND (A.ANYO=NULL OR ");
		sb.append("A.NOFACTFIN=FALSE OR A.SITUACION='3') ");
		sb.append("AND (");
		sb.append("F.CODIGO=NULL AND C.FACAUTO=TRUE");
		if (groupType != null) {
			sb.append(" AND C.TIPOG=" + groupType);
		}
		sb.append(" OR F.FACAUTO=TRUE");
		if (groupType != null) {
			sb.append(" AND F.TIPOG=" + groupType);
		}
		sb.append(")");
		if (maxDate != null) {
			sb.append(" AND FECHAFIN<>NULL");
			sb.append(" AND FECHAFIN<='" + maxDate + "'");
		}
		if (departmentFilter != null) {
			sb.append(" AND DEPARTAMENTO='" + departmentFilter.replace("'", "''") + "'");
		}
		if (representative != null) {
			sb.append(" AND REPRESENTANTE=" + representative);
		}
		sb.append(" ORDER BY SITUACION,FACANYO,ANYO,DEPARTAMENTO,NUMERO");
		sb.append(" INDEX SITUACION='2',FACANYO=NULL");
		try (final PreparedStatement pr =
			prepareStatement2(sb.toString())) {
			final ResultSet rs = pr.executeQuery();
			while (rs.next()) {
				Integer clientCode =
					(Integer)rs.getObject("C.CFACTURAR");
				if (clientCode == null) {
					clientCode = (Integer)rs.getObject("CLIENTE");
				}
				set.add(clientCode.intValue());
			}
		}
	}

	/**
	 * Prepared on first use with the run's filters fixed in the SQL text; only the client is bound
	 * on each call. The S alias for VENSERIES is what lets noteKey and clientKey read S.IVASERIE.
	 */
	private ResultSet queryNotes(Integer client)
		throws SQLException {
		if (deliveryNoteStatement == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,SERIE,NUMERO,CLIENTE,");
			sb.append("S.IVASERIE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,");
			sb.append("PORTES,EMBALAJES,TOTALBARAN ");
			sb.append("FROM VENALBARANES,VENSERIES S,IVASREP SI ");
			sb.append("WHERE SERIE=S.CODIGO AND NOFACTURAR=FALSE ");
			sb.append("AND S.IVASERIE=SI.CODIGO AND SI.TIPOFAC='N'");
			if (maxDate != null) {
				sb.append(" AND FECHA<='" + maxDate + "'");
			}
			// true keeps only notes with FIRMA set, false keeps only notes without it, and null
			// adds no condition.
			if (signedFilter != null) {
				sb.append(" AND FIRMA");
				sb.append(signedFilter.booleanValue() ? "<>" : "=");
				sb.append("NULL");
			}
			if (serieFilter != null) {
				sb.append(" AND SERIE='" + serieFilter.replace("'", "''") + "'");
			}
			if (route != null) {
				sb.append(" AND RUTA=" + route);
			}
			if (representative != null) {
				sb.append(" AND REPRESENTANTE=" + representative);
			}
			sb.append(" ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO");
			sb.append(" INDEX FACANYO=NULL,CLIENTE=?");
			deliveryNoteStatement = prepareStatement2(sb.toString());
		}
		deliveryNoteStatement.setObject(1, client);
		return deliveryNoteStatement.executeQuery();
	}

	/**
	 * Counterpart of queryNotes for jobs. The D alias for DEPARTAMENTOS supplies D.IVASERIE for
	 * the group keys, and the signed filter applies here too.
	 */
	private ResultSet queryJobs(Integer clientCode)
		throws SQLException {
		if (jobQueryStatement == null) {
			final StringBuilder sb = new StringBuilder();
			sb.append("SELECT ANYO,DEPARTAMENTO,NUMERO,CLIENTE,");
			sb.append("D.IVASERIE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,IVAFIJO,");
			sb.append("IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB ");
			sb.append("FROM TRABAJOS,DEPARTAMENTOS D,IVASREP S,AVISOS A ");
			sb.append("WHERE DEPARTAMENTO=D.CODIGO ");
			sb.append("AND D.IVASERIE=S.CODIGO ");
			sb.append("AND AVIANYO*=A.ANYO AND AVINUMERO*=A.NUMERO ");
			sb.append("AND S.TIPOFAC='N' ");
			sb.append("AND (A.ANYO=NULL OR ");
			sb.append("A.NOFACTFIN=FALSE OR A.SITUACION='3')");
			if (maxDate != null) {
				sb.append(" AND FECHAFIN<>NULL");
				sb.append(" AND FECHAFIN<='" + maxDate + "'");
			}
			if (signedFilter != null) {
				sb.append(" AND FIRMA");
				sb.append(signedFilter.booleanValue() ? "<>" : "=");
				sb.append("NULL");
			}
			if (departmentFilter != null) {
				sb.append(" AND DEPARTAMENTO='" + departmentFilter.replace("'", "''") + "'");
			}
			if (representative != null) {
				sb.append(" AND REPRESENTANTE=" + representative);
			}
			sb.append(" ORDER BY");
			sb.append(" FACANYO,SITUACION,CLIENTE,ANYO,DEPARTAMENTO,NUMERO");
			sb.append(" INDEX FACANYO=NULL,SITUACION='2',CLIENTE=?");
			jobQueryStatement = prepareStatement2(sb.toString());
		}
		jobQueryStatement.setObject(1, clientCode);
		return jobQueryStatement.executeQuery();
	}

	/**
	 * Obtiene el siguiente albarán.
	 *
	 * @return {@code true} si se ha leído el siguiente, {@code false}
	 *    si se han leído todos.
	 */
	private boolean nextNoteRow()
		throws SQLException {
		// Both iterators stay null in invoicing mode, so this returns false there and nextRow
		// moves on to the next group.
		if (noteIterator == null || !noteIterator.hasNext()) {
			return false;
		}
		final Iterator albarPendientes =
			((XArray)noteIterator.next()).iterator();
		// The first four values follow the column order built in addNote: ANYO, SERIE, NUMERO,
		// CLIENTE.
		final Integer anyo = (Integer)albarPendientes.next();
		final String serie = (String)albarPendientes.next();
		final Integer numero = (Integer)albarPendientes.next();
		final Integer cliente = (Integer)albarPendientes.next();
		if (deliveryNoteDetailStatement == null) {
			final String sql =
				"SELECT FECHA,C.NOMBREF,TOTALBARAN" +
				" FROM VENALBARANES,CLIENTES,CONTACTOS C" +
				" WHERE ANYO=? AND SERIE=? AND NUMERO=?" +
				" AND CLIENTE=CLIENTES.CODIGO" +
				" AND CLIENTES.TIPO=C.TIPO" +
				" AND CLIENTE=C.CODIGO";
			deliveryNoteDetailStatement = prepareStatement2(sql);
		}
		int pi = 1;
		deliveryNoteDetailStatement.setObject(pi++, anyo);
		deliveryNoteDetailStatement.setObject(pi++, serie);
		deliveryNoteDetailStatement.setObject(pi++, numero);
		final ResultSet rs = deliveryNoteDetailStatement.executeQuery();
		rs.next();
		currentRow.set("TIPO", "A");
		currentRow.set("ANYO", anyo);
		currentRow.set("SERIE", serie);
		currentRow.set("NUMERO", numero);
		currentRow.set("FECHA", rs);
		currentRow.set("TOTAL", rs, "TOTALBARAN");
		// CLIENTE is the note's own client, which differs from currentClient when the note belongs
		// to a client billed through it.
		currentRow.set("CLIENTE", cliente);
		currentRow.set("C.NOMBREF", rs);
		return true;
	}

	/**
	 * Works like nextNoteRow but for jobs: TIPO is 'T', the department goes in SERIE and the total
	 * comes from jobTotal.
	 */
	private boolean nextJobRow()
		throws SQLException {
		if (jobIterator == null || !jobIterator.hasNext()) {
			return false;
		}
		final Iterator trabPendientes =
			((XArray)jobIterator.next()).iterator();
		final Integer anyo = (Integer)trabPendientes.next();
		final String departamento = (String)trabPendientes.next();
		final Integer numero = (Integer)trabPendientes.next();
		final Integer cliente = (Integer)trabPendientes.next();
		if (jobDetailStatement == null) {
			final String sql =
				"SELECT FECHA,C.NOMBREF,IMPORTEFAC,PREFACMAT,PREFACMOB" +
				" FROM TRABAJOS,CLIENTES,CONTACTOS C" +
				" WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?" +
				" AND CLIENTE=CLIENTES.CODIGO" +
				" AND CLIENTES.TIPO=C.TIPO" +
				" AND CLIENTE=C.CODIGO";
			jobDetailStatement = prepareStatement2(sql);
		}
		int pi = 1;
		jobDetailStatement.setObject(pi++, anyo);
		jobDetailStatement.setObject(pi++, departamento);
		jobDetailStatement.setObject(pi++, numero);
		final ResultSet rs = jobDetailStatement.executeQuery();
		rs.next();
		currentRow.set("TIPO", "T");
		currentRow.set("ANYO", anyo);
		currentRow.set("SERIE", departamento);
		currentRow.set("NUMERO", numero);
		currentRow.set("FECHA", rs);
		currentRow.set("TOTAL", jobTotal(rs));
		currentRow.set("CLIENTE", cliente);
		currentRow.set("C.NOMBREF", rs);
		return true;
	}

	// Total de un trabajo; si IMPORTEFAC no es null, se usa, de lo
	// contrario se suman PREFACMAT y PREFACMOB.
	private BigDecimal jobTotal(ResultSet rs)
		throws SQLException {
		// Example: IMPORTEFAC null, PREFACMAT 100.00 and PREFACMOB 25.50 give 125.50.
		BigDecimal total = rs.getBigDecimal("IMPORTEFAC");
		if (total == null) {
			total =
				rs.getBigDecimal("PREFACMAT").add(
				rs.getBigDecimal("PREFACMOB"));
		}
		return total;
	}

	/**
	 * Uses the grouping key when ALBAGRUP is set and a per-document key otherwise. It appends the
	 * note's values as an XArray to that group's notes, in the order that nextNoteRow reads them.
	 */
	private void addNote(TreeMap grupos, ResultSet notaBaseRow)
		throws SQLException {
		final String clave;
		if (groupByNote) {
			clave = clientKey(notaBaseRow, "S");
		} else {
			clave = noteKey(notaBaseRow, "SERIE");
		}
		final String[] cols = { "ANYO", "SERIE", "NUMERO", "CLIENTE",
			"FORMAPAGO",
			"DTOCOM", "DTOESP", "DTOPPAG",
			"PORTES", "EMBALAJES", "TOTALBARAN" };
		final XArray vector = new XArray(cols.length);
		for (int i = 0; i < cols.length; i++) {
			vector.add(notaBaseRow.getObject(cols[i]));
		}
		groupFor(grupos, clave).notes.add(vector);
	}

	/**
	 * Jobs go into the same map as delivery notes. Under grouping, a job and a note with the same
	 * IVA series, payment method and discounts therefore land in one group.
	 */
	private void addJob(TreeMap grupos, ResultSet trabajoBaseRow)
		throws SQLException {
		final String clave;
		if (groupByNote) {
			clave = clientKey(trabajoBaseRow, "D");
		} else {
			clave = noteKey(trabajoBaseRow, "DEPARTAMENTO");
		}
		final String[] cols = { "ANYO", "DEPARTAMENTO", "NUMERO", "CLIENTE",
			"FORMAPAGO",
			"DTOCOM", "DTOESP", "DTOPPAG",
			"IVAFIJO",
			"IMPORTEFAC", "TOTALMAT", "TOTALMOB", "PREFACMAT", "PREFACMOB" };
		final XArray vector = new XArray(cols.length);
		for (int i = 0; i < cols.length; i++) {
			vector.add(trabajoBaseRow.getObject(cols[i]));
		}
		groupFor(grupos, clave).jobs.add(vector);
	}

	// Sin agrupar, la clave identifica cada albarán o trabajo y se
	// genera una factura por cada uno; agrupando, la clave reúne serie
	// de IVA, forma de pago y descuentos, y se genera una factura por
	// cada grupo. El cliente no entra en la clave porque se trata fuera.

	private String noteKey(ResultSet noteBaseRow, String columnName)
		throws SQLException {
		// The first letter of the number column names the alias that holds IVASERIE: 'S' from
		// SERIE for notes and 'D' from DEPARTAMENTO for jobs. The key joins IVA series, year,
		// series or department, and number, separated by spaces.
		final char prefix = columnName.charAt(0);
		final StringBuilder keyb = new StringBuilder();
		keyb.append(noteBaseRow.getString(prefix + ".IVASERIE"));
		keyb.append(' ');
		keyb.append(noteBaseRow.getObject("ANYO"));
		keyb.append(' ');
		keyb.append(noteBaseRow.getObject(columnName));
		keyb.append(' ');
		keyb.append(noteBaseRow.getObject("NUMERO"));
		return keyb.toString();
	}

	/**
	 * Discounts are brought to scale 2, so 5 and 5.00 both become "5.00" and fall into the same
	 * group.
	 */
	private String clientKey(ResultSet babRow, String prefix)
		throws SQLException {
		final StringBuilder keyb = new StringBuilder();
		keyb.append(babRow.getString(prefix + ".IVASERIE"));
		keyb.append(' ');
		keyb.append(babRow.getObject("FORMAPAGO"));
		keyb.append(' ');
		keyb.append(babRow.getBigDecimal("DTOCOM").setScale(2));
		keyb.append(' ');
		keyb.append(babRow.getBigDecimal("DTOESP").setScale(2));
		keyb.append(' ');
		keyb.append(babRow.getBigDecimal("DTOPPAG").setScale(2));
		return keyb.toString();
	}

	/**
	 * Returns the group stored under key, creating and storing an empty one on first use.
	 */
	private ClientInvoiceGroup groupFor(TreeMap map, String key) {
		ClientInvoiceGroup gab = (ClientInvoiceGroup)map.get(key);
		if (gab == null) {
			map.put(key, gab = new ClientInvoiceGroup());
		}
		return gab;
	}

	/**
	 * The invoice generator is created lazily on this connection. The method returns null when
	 * tryCreateInvoice fails, and nextRow then skips the group.
	 */
	private SQLRow fillHeaderRow(String serieIva, ClientInvoiceGroup gab)
		throws SQLException {
		if (invoiceWriter == null) {
			invoiceWriter = new InvoiceGenerator();
			invoiceWriter.copyFrom(this);
		}
		invoiceWriter.createInvoiceForClient(gab.notes, gab.jobs,
			currentClient, serieIva);
		return invoiceWriter.tryCreateInvoice() ?
			invoiceWriter.nextRow() : null;
	}

	/**
	 * In invoicing mode it returns false after setting only CLIENTE. In listing mode it fills the
	 * header row from the generator's header and leaves TIPO null to mark it as a header. It also
	 * sets the note and job iterators so the following calls return the group's documents.
	 */
	private boolean fillHeader(
		String serieIva,
		ClientInvoiceGroup gab,
		SQLRow cabecera)
		throws SQLException {
		currentRow.set("CLIENTE", currentClient);
		if (clientFiltered) {
			return false;
		}
		noteIterator = gab.notes.iterator();
		jobIterator = gab.jobs.iterator();
		final Integer moneda = cabecera.getInteger("MONEDA");
		currentRow.set("C.NOMBREF", cabecera);
		currentRow.set("SERIE", serieIva);
		currentRow.set("FORMAPAGO", cabecera);
		currentRow.set("F.NOMBRE", cabecera);
		currentRow.set("DTOCOM", cabecera);
		currentRow.set("DTOESP", cabecera);
		currentRow.set("DTOPPAG", cabecera);
		currentRow.set("TOTAL", cabecera, "FACTURATOT");
		currentRow.set("MONEDA", cabecera, "M.SIMBOLO");
		// Exchange rate of the header's currency at the invoice date, as given by the generator.
		currentRow.set("CAMBIO",
			computeAmount(moneda));
		return true;
	}

	/**
	 * Only reached in invoicing mode, where run() has read withDetail.
	 */
	private void writeGroup(ClientInvoiceGroup gInformeFac)
		throws SQLException {
		invoiceWriter.generateInvoice(gInformeFac.notes,
			gInformeFac.jobs, startNumber,
			invoiceDate, invoiceTime, textFilter,
			withTax, withDetail.booleanValue());
	}

	private BigDecimal computeAmount(Integer money)
		throws SQLException {
		return invoiceWriter.getExchangeRate(money, invoiceDate);
	}

	/**
	 * Every group key starts with the IVA series followed by a space, so this recovers the series.
	 * For the key "S1 3 5.00 0.00 2.00" it gives "S1".
	 */
	private String firstWord(String s) {
		return s.substring(0, s.indexOf(' '));
	}

	/**
	 * Builds a fresh sorted map for each client list, dropping the previous client's groups.
	 * Documents of all clients in the list share the map and may therefore share invoices.
	 */
	private void loadGroups(ArrayList clients)
		throws SQLException {
		final TreeMap map = new TreeMap();
		for (final Iterator iter = clients.iterator();
			iter.hasNext(); ) {
			final Integer clientCode = (Integer)iter.next();
			if (includeDeliveryNotes) {
				final ResultSet rs = queryNotes(clientCode);
				while (rs.next()) {
					addNote(map, rs);
				}
			}
			if (includeJobs) {
				final ResultSet rs = queryJobs(clientCode);
				while (rs.next()) {
					addJob(map, rs);
				}
			}
		}
		noteEntryIterator = map.entrySet().iterator();
	}

	@Override
	public SQLRow nextRow() throws SQLException {
		// t0 is used only in invoicing mode, to hand control back after a second of writing.
		final long t0 = clientFiltered ? System.currentTimeMillis() : 0L;
		currentRow.setNulls();
		// A group's delivery notes are returned before its jobs, because nextJobRow is tried only
		// when nextNoteRow returns false.
		while (!nextNoteRow() && !nextJobRow()) {
			while (noteEntryIterator != null &&
				noteEntryIterator.hasNext()) {
				final Map.Entry noteEntry =
					(Map.Entry)noteEntryIterator.next();
				final String serieIva =
					firstWord((String)noteEntry.getKey());
				final ClientInvoiceGroup gInformeFac =
					(ClientInvoiceGroup)noteEntry.getValue();
				final SQLRow cabecera = fillHeaderRow(serieIva, gInformeFac);
				if (cabecera == null) continue;
				if (fillHeader(serieIva, gInformeFac, cabecera)) {
					// leer después los albaranes y trabajos
					return currentRow;
				}
				// No leer albaranes y trabajos, que se facturan y listo.
				writeGroup(gInformeFac);
				// After more than a second of writing invoices, the row is returned holding only
				// CLIENTE. The next call resumes at the following group.
				if (System.currentTimeMillis() - t0 > 1000) {
					return currentRow;
				}
			}
			// In invoicing mode, auto-commit is turned off and the tables are locked before the
			// next client's documents are read.
			if (clientFiltered) {
				disableAutoCommit();
				lockTables();
			}
			final ArrayList clientesFacABuscar = nextClientGroup();
			if (clientesFacABuscar == null) {
				if (clientFiltered) {
					disableAutoCommit();
				}
				// null marks the end of the cursor.
				return null;
			}
			loadGroups(clientesFacABuscar);
		}
		return currentRow;
	}

	/**
	 * Drops the iterators and closes every prepared statement, nulling each so its next use
	 * prepares it again with the current filters. The sequencer and the generator are closed too.
	 */
	@Override
	public void close() throws SQLException {
		clientIterator = null;
		noteEntryIterator = null;
		noteIterator = null;
		jobIterator = null;
		closeResource(deliveryNoteStatement);
		deliveryNoteStatement = null;
		closeResource(deliveryNoteDetailStatement);
		deliveryNoteDetailStatement = null;
		closeResource(jobQueryStatement);
		jobQueryStatement = null;
		closeResource(jobDetailStatement);
		jobDetailStatement = null;
		closeResource(clientGroupStatement);
		clientGroupStatement = null;
		closeResource(clientStatement);
		clientStatement = null;
		closeResource(extraStatement);
		extraStatement = null;
		closeResource(invoiceNumberer);
		closeResource(invoiceWriter);
	}

}
