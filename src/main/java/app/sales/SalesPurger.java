/*
 * Deletes old sales data from the database: invoiced and uninvoiced delivery notes, jobs,
 * invoices, send records, orders, notices, quotes, ended contracts and cash-register sessions,
 * either for all clients or for the single client in clientFilter. execute reads a cutoff year,
 * the client and nine switches from its argument list. It then runs each selected group in a fixed
 * order, each between its own lock() and checkpoint() calls. Each group selects rows by a year or
 * date cutoff and, for each row, mostly deletes dependent rows before the main row. Statements are
 * prepared on first use, kept in fields for reuse across rows and runs, and released by close().
 */
package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Relies on inherited getYear, getCutoffDate, lock, checkpoint, reportProgress and statement
 * helpers, and passes itself to the helper objects it creates.
 */
public class SalesPurger extends AbstractPurge
{
    /**
     * Client code the purge is limited to, or null for every client. When each query is first
     * prepared, this value decides which SQL text it gets, and a non-null value turns the
     * cash-register group off.
     */
    private Integer clientFilter;
    /**
     * Each statement field starts null, is prepared the first time its method runs and is then
     * reused for every row. Several SQL texts depend on clientFilter at that moment, so a later
     * execute with a different filter keeps the old text until close() resets the field to null.
     */
    private PreparedStatement albaranesQuery;
    private PreparedStatement albaranesDelete;
    private PreparedStatement albLinDelete;
    private PreparedStatement docAlbaranesDelete;
    private PreparedStatement trabajosQuery;
    private PreparedStatement trabajosPendingQuery;
    private PreparedStatement trabaMatDelete;
    private PreparedStatement trabaMobDelete;
    private PreparedStatement prefacMatDelete;
    private PreparedStatement prefacMobDelete;
    private PreparedStatement trabajosDelete;
    private PreparedStatement docTrabajosDelete;
    private PreparedStatement facturasQuery;
    private PreparedStatement facturasDelete;
    private PreparedStatement tbaiFacStatement;
    private PreparedStatement tbaiNulStatement;
    private PreparedStatement tbaiEnvQuery;
    private PreparedStatement tbaiEnvDelete;
    private PreparedStatement pendingAlbQuery;
    private PreparedStatement pendingAlbLinQuery;
    private PreparedStatement pedidosQuery;
    private PreparedStatement pedLinQuery;
    private PreparedStatement pedLinDelete;
    private PreparedStatement pedidosDelete;
    private PreparedStatement docPedidosDelete;
    private PreparedStatement avisosQuery;
    private PreparedStatement avisosDelete;
    private PreparedStatement presupuestosQuery;
    private PreparedStatement presupuestosDelete;
    private PreparedStatement docPresupuestosDelete;
    private PreparedStatement contratosQuery;
    private PreparedStatement contratosDelete;
    private PreparedStatement ctosLinAlbDelete;
    private PreparedStatement ctosPartesDelete;
    private PreparedStatement docContratosDelete;
    private PreparedStatement cajasPvhQuery;
    private PreparedStatement ticketsQuery;
    private PreparedStatement cajasPvhDelete;
    private PreparedStatement cajasCobDelete;
    private PreparedStatement cajasCpvDelete;
    private PreparedStatement cajasAlbDelete;
    private PreparedStatement ticketNotaUpdate;
    private PreparedStatement ticketsDelete;
    private PreparedStatement ticketsLinDelete;
    /**
     * Helpers created lazily on first use and set up from this object, either by attachTo or by
     * copyFrom. close() closes them.
     */
    private PurgeVat purgeVat;
    private BalanceUpdater accountPosting;
    private PurchaseOrderLine purchaseLine;

    /**
     * Arguments must arrive in this order: Integer year, Integer client or null, then nine
     * Booleans. These select the sales, pending delivery notes, served orders, pending orders,
     * pending jobs, notices, quotes, contracts and cash-register groups. A missing element throws
     * NoSuchElementException, a wrong type throws ClassCastException, and an extra one is caught
     * only when assertions are enabled.
     */
    @Override
    public void execute(XArray args) throws SQLException
    {
	boolean salesOptions;
	boolean purgePending;
	boolean purgeDelivery;
	boolean purgeOrder;
	boolean purgeJobPending;
	boolean purgeAlert;
	boolean purgeProforma;
	boolean purgeContract;
	boolean purgeCashier;
	Iterator<Object> arg = args.iterator();
	// A null year or null switch fails here on unboxing with NullPointerException. Only the client
	// may be null.
	setYear(((Integer)arg.next()).intValue());
	clientFilter = (Integer)arg.next();
	salesOptions = ((Boolean)arg.next()).booleanValue();
	purgePending = ((Boolean)arg.next()).booleanValue();
	purgeDelivery = ((Boolean)arg.next()).booleanValue();
	purgeOrder = ((Boolean)arg.next()).booleanValue();
	purgeJobPending = ((Boolean)arg.next()).booleanValue();
	purgeAlert = ((Boolean)arg.next()).booleanValue();
	purgeProforma = ((Boolean)arg.next()).booleanValue();
	purgeContract = ((Boolean)arg.next()).booleanValue();
	purgeCashier = ((Boolean)arg.next()).booleanValue();
	assert !arg.hasNext();
	// Cash registers are never purged for a single client
	if (clientFilter != null)
	    purgeCashier = false;
	// The sales group deletes invoiced delivery notes and invoiced jobs, then invoices, then send
	// records, all inside one lock/checkpoint bracket.
	if (salesOptions)
	{
	    lock();
	    checkCloseOverridden();
	    purgeTrabajos();
	    purgeFacturas();
	    purgeFacturas();
	    purgeTbaiEnvios();
	    checkpoint();
	}
	if (purgePending)
	{
	    lock();
	    purgeAlbaranesPendientes();
	    checkpoint();
	}
	// Both order groups share purgePedidos. The flag selects orders whose SERVIDO equals it: true
	// in this group, false in the next.
	if (purgeDelivery)
	{
	    lock();
	    purgePedidos(true);
	    checkpoint();
	}
	if (purgeOrder)
	{
	    lock();
	    purgePedidos(false);
	    checkpoint();
	}
	if (purgeJobPending)
	{
	    lock();
	    purgeTrabajosPendientes();
	    checkpoint();
	}
	if (purgeAlert)
	{
	    lock();
	    purgeAvisos();
	    checkpoint();
	}
	if (purgeProforma)
	{
	    lock();
	    purgePresupuestos();
	    checkpoint();
	}
	if (purgeContract)
	{
	    lock();
	    purgeContratos();
	    checkpoint();
	}
	if (purgeCashier)
	{
	    lock();
	    purgeCajas();
	    checkpoint();
	}
	// This closing step runs when either the sales group or the cash-register group was requested,
	// after every other group and in its own bracket.
	if (salesOptions || purgeCashier)
	{
	    lock();
	    purgeSentSii();
	    checkpoint();
	}
    }

    /**
     * Selects delivery notes that carry an invoice year and deletes each one with its lines and
     * documents. With no client, the bounds are FACANYO>0 and FACANYO<year. With a client, they
     * are FACANYO not null and FACANYO<=year plus CLIENTE=?. In both texts the year is the first
     * parameter.
     */
    private void checkCloseOverridden() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	if (albaranesQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,SERIE,NUMERO FROM VENALBARANES ");
	    if (clientFilter == null)
	    {
		query.append("ORDER BY FACANYO,FACSERIE,FACNUMERO,");
		query.append("ANYO,SERIE,NUMERO ");
		query.append("INDEX FACANYO>0,FACANYO<?");
	    }
	    else
	    {
		query.append("WHERE FACANYO<>NULL AND FACANYO<=? ");
		query.append("ORDER BY CLIENTE,FECHA,ANYO,SERIE,NUMERO ");
		query.append("INDEX CLIENTE=?");
	    }
	    albaranesQuery = prepareStatement2(query.toString());
	}
	count = 1;
	albaranesQuery.setObject(count++, getYear());
	if (clientFilter != null)
	    albaranesQuery.setObject(count++, clientFilter);
	result = albaranesQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    // count starts at 1 and rises once per note. It goes to reportProgress with the message.
	    reportProgress("Depurando albaranes", count++);
	    deleteAlbaranRelated((Integer)result.getObject("ANYO"),
		result.getString("SERIE"),
		(Integer)result.getObject("NUMERO"));
	}
    }

    /**
     * Deletes the documents, then the lines, then the header of one delivery note. No row count is
     * checked, so a note with no documents or lines is still removed. The three statements are
     * prepared together, so testing one field is enough. Also used by purgeAlbaranesPendientes.
     */
    private void deleteAlbaranRelated(Integer year, String series, Integer number)
	throws SQLException
    {
	if (albaranesDelete == null)
	{
	    docAlbaranesDelete = prepareYearDelete("DOCVENALBARANES");
	    albLinDelete = prepareYearDelete("VENALBLIN");
	    albaranesDelete = prepareYearDelete("VENALBARANES");
	}
	executeDelete(docAlbaranesDelete, year, series, number);
	executeDelete(albLinDelete, year, series, number);
	executeDelete(albaranesDelete, year, series, number);
    }

    /**
     * Works like the invoiced delivery-note pass, but over TRABAJOS keyed by year, department and
     * number. It takes jobs whose invoice year is set and below the cutoff, or up to and including
     * it when a client is given.
     */
    private void purgeTrabajos() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	if (trabajosQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,DEPARTAMENTO,NUMERO FROM TRABAJOS ");
	    if (clientFilter == null)
	    {
		query.append("ORDER BY FACANYO,FACSERIE,FACNUMERO,");
		query.append("ANYO,DEPARTAMENTO,NUMERO ");
		query.append("INDEX FACANYO>0,FACANYO<?");
	    }
	    else
	    {
		query.append("WHERE FACANYO<>NULL AND FACANYO<=? ");
		query.append("ORDER BY CLIENTE,FECHA,ANYO,DEPARTAMENTO,NUMERO ");
		query.append("INDEX CLIENTE=?");
	    }
	    trabajosQuery = prepareStatement2(query.toString());
	}
	count = 1;
	trabajosQuery.setObject(count++, getYear());
	if (clientFilter != null)
	    trabajosQuery.setObject(count++, clientFilter);
	result = trabajosQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando trabajos", count++);
	    deleteTrabajoRelated((Integer)result.getObject("ANYO"),
		result.getString("DEPARTAMENTO"),
		(Integer)result.getObject("NUMERO"));
	}
    }

    /**
     * Removes rows from DOCTRABAJOS, TRABAMAT, TRABAMOB, PREFACMAT and PREFACMOB, and finally the
     * job itself, all with the same three-key delete. None of the counts is checked. Shared with
     * purgeTrabajosPendientes.
     */
    private void deleteTrabajoRelated(Integer year, String department, Integer number)
	throws SQLException
    {
	if (trabajosDelete == null)
	{
	    docTrabajosDelete = trabajoDeleteStatement("DOCTRABAJOS");
	    trabaMatDelete = trabajoDeleteStatement("TRABAMAT");
	    trabaMobDelete = trabajoDeleteStatement("TRABAMOB");
	    prefacMatDelete = trabajoDeleteStatement("PREFACMAT");
	    prefacMobDelete = trabajoDeleteStatement("PREFACMOB");
	    trabajosDelete = trabajoDeleteStatement("TRABAJOS");
	}
	executeDelete(docTrabajosDelete, year, department, number);
	executeDelete(trabaMatDelete, year, department, number);
	executeDelete(trabaMobDelete, year, department, number);
	executeDelete(prefacMatDelete, year, department, number);
	executeDelete(prefacMobDelete, year, department, number);
	executeDelete(trabajosDelete, year, department, number);
    }

    @SneakyThrows
    private PreparedStatement trabajoDeleteStatement(String table)
    {
	return prepareStatement2("DELETE FROM " + table
	    + " WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
    }

    /**
     * Selects invoices with ANYO below the cutoff. With a client, parameters are bound client
     * first and year second, matching INDEX CLIENTE=?,ANYO<?. Each row goes to purgeFactura, which
     * may keep it.
     */
    private void purgeFacturas() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	if (facturasQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,SERIE,NUMERO FROM VENFACTURAS ");
	    if (clientFilter == null)
	    {
		query.append("ORDER BY ANYO,SERIE,NUMERO ");
		query.append("INDEX ANYO<?");
	    }
	    else
	    {
		query.append("ORDER BY CLIENTE,ANYO,SERIE,NUMERO ");
		query.append("INDEX CLIENTE=?,ANYO<?");
	    }
	    facturasQuery = prepareStatement2(query.toString());
	}
	count = 1;
	if (clientFilter != null)
	    facturasQuery.setObject(count++, clientFilter);
	facturasQuery.setObject(count++, getYear());
	result = facturasQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando facturas", count++);
	    purgeFactura((Integer)result.getObject("ANYO"),
		result.getString("SERIE"),
		(Integer)result.getObject("NUMERO"));
	}
    }

    /**
     * An invoice is deleted only when facturaExists returns false, meaning PurgeVat.hasRepair
     * reports nothing for that key. The VENFACTURAS row goes first, then purgeRepercutido runs for
     * the same key.
     */
    private void purgeFactura(Integer year, String series, Integer number) throws SQLException
    {
	if (!facturaExists(year, series, number))
	{
	    if (facturasDelete == null)
		facturasDelete = prepareYearDelete("VENFACTURAS");
	    executeDelete(facturasDelete, year, series, number);
	    deleteFactura(year, series, number);
	}
    }

    /**
     * Creates the PurgeVat helper on first use, attaching this object as its connection. The
     * helper is shared with deleteFactura, and the ConnectionBase cast fails with
     * ClassCastException if this object is not one.
     */
    private boolean facturaExists(Integer year, String series, Integer number)
	throws SQLException
    {
	if (purgeVat == null)
	{
	    purgeVat = new PurgeVat();
	    purgeVat.attachTo((ConnectionBase)this);
	}
	return purgeVat.hasRepair(year, series, number);
    }

    /**
     * Also reached from purgeCajas with a cash session's invoice key, so the helper may be created
     * here first.
     */
    private void deleteFactura(Integer year, String series, Integer number) throws SQLException
    {
	if (purgeVat == null)
	{
	    purgeVat = new PurgeVat();
	    purgeVat.attachTo((ConnectionBase)this);
	}
	purgeVat.purgeRepercutido(year, series, number);
    }

    // Deletes sends in code order, stopping at the first one still referenced
    private void purgeTbaiEnvios() throws SQLException
    {
	ResultSet result;
	Integer code;
	if (tbaiEnvQuery == null)
	    tbaiEnvQuery = prepareStatement2
		("SELECT CODIGO FROM TBAIENV ORDER BY CODIGO");
	if (tbaiEnvDelete == null)
	    tbaiEnvDelete = prepareStatement2
		("DELETE FROM TBAIENV WHERE CODIGO=?");
	if (tbaiFacStatement == null)
	    tbaiFacStatement = tbaiStatement("TBAIFAC");
	if (tbaiNulStatement == null)
	    tbaiNulStatement = tbaiStatement("TBAINUL");
	// Send records are not filtered by year or client. Example: with codes 1, 2 and 3, and 2
	// listed in TBAIFAC, only 1 is deleted. The loop breaks at 2, so 3 stays even if nothing
	// refers to it.
	result = tbaiEnvQuery.executeQuery();
	while (result.next())
	{
	    code = (Integer)result.getObject(1);
	    if (existsIn(code, tbaiFacStatement) ||
		existsIn(code, tbaiNulStatement))
		break;
	    tbaiEnvDelete.setObject(1, code);
	    tbaiEnvDelete.executeUpdate();
	}
    }

    /**
     * Builds an existence probe on ENVIO. Fetch size 1 suits existsIn, which only asks whether a
     * first row comes back.
     */
    private PreparedStatement tbaiStatement(String table) throws SQLException
    {
	PreparedStatement statement;
	statement = prepareStatement2
	    ("SELECT ENVIO FROM " + table +
	    " ORDER BY ENVIO INDEX ENVIO=?");
	statement.setFetchSize(1);
	return statement;
    }

    /**
     * True when the probe returns at least one row for the code. The result set is left open; the
     * next executeQuery on the same statement replaces it, as JDBC closes a statement's current
     * result on re-execution.
     */
    private boolean existsIn(Integer code, PreparedStatement statement) throws SQLException
    {
	statement.setObject(1, code);
	return statement.executeQuery().next();
    }

    /**
     * Handles delivery notes never invoiced, meaning all three invoice fields are null, with ANYO
     * below the cutoff. For each note, every line except those with TIPOLIN 'I' has its amount
     * reversed for the note's client, then the note is deleted. Reversal must come first, since
     * deleteAlbaranRelated removes the lines it reads.
     */
    private void purgeAlbaranesPendientes() throws SQLException
    {
	StringBuilder query;
	ResultSet result, line;
	int count, index;
	Integer year, number, client;
	BigDecimal units, price, discount;
	String series;
	if (pendingAlbQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,SERIE,NUMERO,CLIENTE FROM VENALBARANES ");
	    if (clientFilter == null)
	    {
		query.append("ORDER BY FACANYO,FACSERIE,FACNUMERO,");
		query.append("ANYO,SERIE,NUMERO ");
		query.append("INDEX FACANYO=NULL,FACSERIE=NULL,FACNUMERO=NULL,");
		query.append("ANYO<?");
	    }
	    else
	    {
		query.append("ORDER BY FACANYO,CLIENTE,ANYO,SERIE,NUMERO ");
		query.append("INDEX FACANYO=NULL,CLIENTE=?,ANYO<?");
	    }
	    pendingAlbQuery = prepareStatement2(query.toString());
	}
	if (pendingAlbLinQuery == null)
	    pendingAlbLinQuery = prepareStatement2("SELECT UNIDADES,PRECIO,DESCUENTO" +
		" FROM VENALBLIN WHERE TIPOLIN<>'I'" +
		" ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
	// With a client, the client is bound first and the year second, matching INDEX
	// FACANYO=NULL,CLIENTE=?,ANYO<?. Without one, only the year is bound.
	count = 1;
	if (clientFilter != null)
	    pendingAlbQuery.setObject(count++, clientFilter);
	pendingAlbQuery.setObject(count++, getYear());
	result = pendingAlbQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando albaranes pendientes", count++);
	    year = (Integer)result.getObject("ANYO");
	    series = result.getString("SERIE");
	    number = (Integer)result.getObject("NUMERO");
	    client = (Integer)result.getObject("CLIENTE");
	    // index restarts at 1 for every note because the reused line query has the same three
	    // placeholders each time.
	    index = 1;
	    pendingAlbLinQuery.setObject(index++, year);
	    pendingAlbLinQuery.setObject(index++, series);
	    pendingAlbLinQuery.setObject(index++, number);
	    line = pendingAlbLinQuery.executeQuery();
	    while (line.next())
	    {
		units = line.getBigDecimal("UNIDADES");
		price = line.getBigDecimal("PRECIO");
		discount = line.getBigDecimal("DESCUENTO");
		reverseLineAmount(client, units, price, discount);
	    }
	    deleteAlbaranRelated(year, series, number);
	}
    }

    /**
     * Computes the line total with ArticlePricing.applyDiscountTotal and applies its negation to
     * the PDTFACT figure of account kind "C" for the client. For example, a total of 50 is applied
     * as -50. The BalanceUpdater is created once and set up by copyFrom(this).
     */
    public void reverseLineAmount(Integer client, BigDecimal units, BigDecimal price,
	BigDecimal discount) throws SQLException
    {
	BigDecimal amount;
	if (accountPosting == null)
	{
	    accountPosting = new BalanceUpdater();
	    accountPosting.copyFrom(this);
	}
	amount = ArticlePricing.applyDiscountTotal(units, price, discount);
	accountPosting.applyAmount("C", client, "PDTFACT", amount.negate());
    }

    /**
     * Purges orders whose SERVIDO equals served and whose ANYO is below the cutoff. Parameters go
     * in this order: served, then the client if any, then the year, matching both SQL texts. The
     * prepared query is shared by both calls, and only the bound flag differs.
     */
    private void purgePedidos(boolean served) throws SQLException
    {
	StringBuilder query;
	ResultSet result, line;
	int count, index;
	Integer year, number;
	String series, message;
	if (pedidosQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,SERIE,NUMERO FROM VENPEDIDOS ");
	    if (clientFilter == null)
	    {
		query.append("WHERE SERVIDO=? ");
		query.append("ORDER BY ANYO,SERIE,NUMERO ");
		query.append("INDEX ANYO<?");
	    }
	    else
	    {
		query.append("ORDER BY SERVIDO,CLIENTE,ANYO,SERIE,NUMERO ");
		query.append("INDEX SERVIDO=?,CLIENTE=?,ANYO<?");
	    }
	    pedidosQuery = prepareStatement2(query.toString());
	}
	// Lines come back last line first. Each line's own SERVIDO flag, not the order's, decides how
	// it is removed.
	if (pedLinQuery == null)
	    pedLinQuery = prepareStatement2("SELECT LINEA,SERVIDO FROM VENPEDLIN" +
		" ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC" +
		" INDEX ANYO=?,SERIE=?,NUMERO=?");
	count = 1;
	pedidosQuery.setObject(count++, served);
	if (clientFilter != null)
	    pedidosQuery.setObject(count++, clientFilter);
	pedidosQuery.setObject(count++, getYear());
	result = pedidosQuery.executeQuery();
	count = 1;
	message = ("Depurando pedidos " + (served? "servidos": "pendientes"));
	while (result.next())
	{
	    reportProgress(message, count++);
	    year = (Integer)result.getObject("ANYO");
	    series = result.getString("SERIE");
	    number = (Integer)result.getObject("NUMERO");
	    index = 1;
	    pedLinQuery.setObject(index++, year);
	    pedLinQuery.setObject(index++, series);
	    pedLinQuery.setObject(index++, number);
	    line = pedLinQuery.executeQuery();
	    while (line.next())
		purgePedidoLine(year, series, number, (Integer)line.getObject("LINEA"),
		    line.getBoolean("SERVIDO"));
	    // The order header is deleted only after all of its lines have been handled.
	    deletePedido(year, series, number);
	}
    }

    /**
     * A served line is removed with a plain four-key delete, and a zero row count raises an
     * SQLException with no message, which ends the purge.
     */
    private void purgePedidoLine(Integer year, String series, Integer number,
	Integer line, boolean served) throws SQLException
    {
	if (served)
	{
	    if (pedLinDelete == null)
		pedLinDelete = prepareStatement2("DELETE FROM VENPEDLIN" +
		    " WHERE ANYO=? AND SERIE=? AND NUMERO=? AND LINEA=?");
	    if (executeDelete(pedLinDelete, year, series, number, line) == 0)
		throw new SQLException();
	}
	else
	{
	    // Lines that were not served are removed through PurchaseOrderLine rather than with a plain
	    // delete.
	    if (purchaseLine == null)
	    {
		// Created once and set up with copyFrom(this). fetchLines is called again for every line
		// before seek positions it on the four-part key.
		purchaseLine = new PurchaseOrderLine();
		purchaseLine.copyFrom(this);
	    }
	    purchaseLine.fetchLines("VENPEDLIN");
	    purchaseLine.seek(year, series, number, line);
	    purchaseLine.prepareDelete();
	}
    }

    /**
     * Documents go first and any count is accepted. The header delete must remove a row, or the
     * purge fails with SQLException.
     */
    private void deletePedido(Integer year, String series, Integer number) throws SQLException
    {
	if (pedidosDelete == null)
	{
	    pedidosDelete = prepareYearDelete("VENPEDIDOS");
	    docPedidosDelete = prepareYearDelete("DOCVENPEDIDOS");
	}
	executeDelete(docPedidosDelete, year, series, number);
	if (executeDelete(pedidosDelete, year, series, number) == 0)
	    throw new SQLException();
    }

    /**
     * Selects jobs with SITUACION '0' or '3' and ANYO below the cutoff, whatever their invoice
     * fields, and removes each through deleteTrabajoRelated. The optional CLIENTE=? sits in the
     * WHERE before the INDEX year bound, so the client is bound first.
     */
    private void purgeTrabajosPendientes() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	if (trabajosPendingQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,DEPARTAMENTO,NUMERO FROM TRABAJOS ");
	    query.append("WHERE SITUACION='0' OR SITUACION='3' ");
	    if (clientFilter != null)
		query.append("AND CLIENTE=? ");
	    query.append("ORDER BY ANYO,DEPARTAMENTO,NUMERO INDEX ANYO<?");
	    trabajosPendingQuery = prepareStatement2(query.toString());
	}
	count = 1;
	if (clientFilter != null)
	    trabajosPendingQuery.setObject(count++, clientFilter);
	trabajosPendingQuery.setObject(count++, getYear());
	result = trabajosPendingQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando trabajos pendientes y anulados", count++);
	    deleteTrabajoRelated((Integer)result.getObject("ANYO"),
		result.getString("DEPARTAMENTO"),
		(Integer)result.getObject("NUMERO"));
	}
    }

    // Only notices that no job refers to are purged
    private void purgeAvisos() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	if (avisosQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,NUMERO FROM AVISOS,");
	    // The two placeholders inside the quoted subquery are paired with the ANYO,NUMERO columns
	    // listed after it and are never bound with setObject. Only the optional client and the
	    // year are set below.
	    query.append("EXISTS('SELECT AVIANYO FROM TRABAJOS ");
	    query.append("WHERE AVIANYO=? AND AVINUMERO=?',");
	    query.append("ANYO,NUMERO) Q ");
	    query.append("WHERE NOT Q.EXISTS ");
	    if (clientFilter != null)
		query.append("AND CLIENTE=? ");
	    query.append("ORDER BY ANYO,NUMERO INDEX ANYO<?");
	    avisosQuery = prepareStatement2(query.toString());
	}
	count = 1;
	if (clientFilter != null)
	    avisosQuery.setObject(count++, clientFilter);
	avisosQuery.setObject(count++, getYear());
	result = avisosQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando avisos", count++);
	    deleteAviso((Integer)result.getObject("ANYO"),
		(Integer)result.getObject("NUMERO"));
	}
    }

    /**
     * Deletes one notice by year and number. Zero deleted rows raises SQLException.
     */
    private void deleteAviso(Integer year, Integer number) throws SQLException
    {
	if (avisosDelete == null)
	    avisosDelete = prepareStatement2
		("DELETE FROM AVISOS WHERE ANYO=? AND NUMERO=?");
	if (executeDelete(avisosDelete, year, number) == 0)
	    throw new SQLException();
    }

    /**
     * Quotes with ANYO below the cutoff, optionally for one client, lose their documents and then
     * their header, and the header delete must remove a row. Here both delete statements are
     * prepared before the loop instead of inside a helper.
     */
    private void purgePresupuestos() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	Integer year, number;
	String series;
	if (presupuestosQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT ANYO,SERIE,NUMERO FROM PRESUPUESTOS ");
	    if (clientFilter == null)
	    {
		query.append("ORDER BY ANYO,SERIE,NUMERO ");
		query.append("INDEX ANYO<?");
	    }
	    else
	    {
		query.append("ORDER BY CLIENTE,ANYO,SERIE,NUMERO ");
		query.append("INDEX CLIENTE=?,ANYO<?");
	    }
	    presupuestosQuery = prepareStatement2(query.toString());
	}
	if (presupuestosDelete == null)
	    presupuestosDelete = prepareYearDelete("PRESUPUESTOS");
	if (docPresupuestosDelete == null)
	    docPresupuestosDelete = prepareYearDelete("DOCPRESUPUESTOS");
	count = 1;
	if (clientFilter != null)
	    presupuestosQuery.setObject(count++, clientFilter);
	presupuestosQuery.setObject(count++, getYear());
	result = presupuestosQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando presupuestos", count++);
	    year = (Integer)result.getObject("ANYO");
	    series = result.getString("SERIE");
	    number = (Integer)result.getObject("NUMERO");
	    executeDelete(docPresupuestosDelete, year, series, number);
	    if (executeDelete(presupuestosDelete, year, series, number) == 0)
		throw new SQLException();
	}
    }

    /**
     * Uses the cutoff date, not the year. Only contracts with FINALIZADO true and FECHABAJ on or
     * before that date are taken, so the date is bound first and the client, if any, second.
     */
    private void purgeContratos() throws SQLException
    {
	StringBuilder query;
	ResultSet result;
	int count;
	if (contratosQuery == null)
	{
	    query = new StringBuilder();
	    query.append("SELECT CODIGO FROM CONTRATOS WHERE FECHABAJ<=? ");
	    query.append("ORDER BY FINALIZADO,CLIENTE,CODIGO ");
	    query.append("INDEX FINALIZADO=TRUE");
	    if (clientFilter != null)
		query.append(",CLIENTE=?");
	    contratosQuery = prepareStatement2(query.toString());
	}
	count = 1;
	contratosQuery.setObject(count++, getCutoffDate());
	if (clientFilter != null)
	    contratosQuery.setObject(count++, clientFilter);
	result = contratosQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    reportProgress("Depurando contratos", count++);
	    deleteSent((Integer)result.getObject("CODIGO"));
	}
    }

    /**
     * Deletes one contract: its DOCCONTRATOS rows, then CTOSLINALB and CTOSPARTES rows keyed by
     * CONTRATO, then the CONTRATOS row. No count is checked, so a contract code that matches
     * nothing passes silently.
     */
    private void deleteSent(Integer code) throws SQLException
    {
	if (contratosDelete == null)
	{
	    docContratosDelete = prepareStatement2
		("DELETE FROM DOCCONTRATOS WHERE CODIGO=?");
	    ctosLinAlbDelete = prepareStatement2
		("DELETE FROM CTOSLINALB WHERE CONTRATO=?");
	    ctosPartesDelete = prepareStatement2
		("DELETE FROM CTOSPARTES WHERE CONTRATO=?");
	    contratosDelete = prepareStatement2
		("DELETE FROM CONTRATOS WHERE CODIGO=?");
	}
	executeDelete(docContratosDelete, code);
	executeDelete(ctosLinAlbDelete, code);
	executeDelete(ctosPartesDelete, code);
	executeDelete(contratosDelete, code);
    }

    /**
     * Walks cash sessions in CAJASPVH dated before the cutoff date. For each session, every ticket
     * is deleted first, then its CAJASCOB, CAJASCPV and CAJASALB rows, then the session row, which
     * must exist. count numbers tickets, not sessions, across the whole run.
     */
    private void purgeCajas() throws SQLException
    {
	ResultSet result, ticket;
	Integer store, number, code, vatYear, vatNumber;
	String vatSeries;
	XDate date;
	int count;
	if (cajasPvhQuery == null)
	    cajasPvhQuery = prepareStatement2("SELECT ALMACEN,NUMERO,FECHA," +
		"IVAANYO,IVASERIE,IVANUMERO FROM CAJASPVH" +
		" ORDER BY ALMACEN,NUMERO,FECHA INDEX FECHA<?");
	cajasPvhQuery.setObject(1, getCutoffDate());
	result = cajasPvhQuery.executeQuery();
	count = 1;
	while (result.next())
	{
	    store = (Integer)result.getObject("ALMACEN");
	    number = (Integer)result.getObject("NUMERO");
	    date = (XDate)result.getObject("FECHA");
	    ticket = queryTickets(store, number, date);
	    while (ticket.next())
	    {
		reportProgress("Depurando TPV", count++);
		code = (Integer)ticket.getObject("CODIGO");
		// A ticket of type N that is still PENDIENTE stops the whole purge with a message naming
		// store, cash box, date and number. Otherwise, references to it through ACTNOTA are
		// cleared before the ticket is deleted.
		if (ticket.getString("TIPO").equals("N"))
		{
		    if (ticket.getBoolean("PENDIENTE"))
			throw new SQLException("Se ha encontrado una nota pendiente." +
			    "\nAlmacén: " + store + "  Caja: " + number + "  Fecha: " +
			    date.getDMY() + "  Número: " + ticket.getObject("NUMERO"));
		    clearTicketNota(code);
		}
		deleteTicket(code);
	    }
	    deleteCajaCobro(store, number, date);
	    deleteCajaCpv(store, number, date);
	    deleteCajaAlb(store, number, date);
	    deleteCajaPvh(store, number, date);
	    // The invoice key is read from the open result row after the session row was deleted. A
	    // null IVAANYO means the session has no invoice to remove.
	    vatYear = (Integer)result.getObject("IVAANYO");
	    vatSeries = result.getString("IVASERIE");
	    vatNumber = (Integer)result.getObject("IVANUMERO");
	    if (vatYear != null)
		deleteFactura(vatYear, vatSeries, vatNumber);
	}
    }

    /**
     * Reuses one statement, so the returned result set is replaced on the next call. purgeCajas
     * reads all of a session's tickets before querying the next session.
     */
    private ResultSet queryTickets(Integer store, Integer cashBox, XDate date)
	throws SQLException
    {
	int count;
	if (ticketsQuery == null)
	    ticketsQuery = prepareStatement2("SELECT CODIGO,TIPO,NUMERO,PENDIENTE"
		+ " FROM TICKETS ORDER BY ALMACEN,CAJA,FECHA INDEX ALMACEN=?,CAJA=?,FECHA=?");
	count = 1;
	ticketsQuery.setObject(count++, store);
	ticketsQuery.setObject(count++, cashBox);
	ticketsQuery.setObject(count++, date);
	return ticketsQuery.executeQuery();
    }

    /**
     * Sets ACTNOTA to null on every ticket pointing at this code. executeDelete runs the UPDATE,
     * and any count, zero included, is accepted.
     */
    private void clearTicketNota(Integer code) throws SQLException
    {
	if (ticketNotaUpdate == null)
	    ticketNotaUpdate = prepareStatement2
		("UPDATE TICKETS SET ACTNOTA=NULL WHERE ACTNOTA=?");
	executeDelete(ticketNotaUpdate, code);
    }

    /**
     * Lines are removed before the header, and both deletes must affect a row. A ticket with no
     * lines therefore raises SQLException and stops the purge.
     */
    private void deleteTicket(Integer code) throws SQLException
    {
	if (ticketsDelete == null)
	{
	    ticketsDelete = prepareStatement2
		("DELETE FROM TICKETS WHERE CODIGO=?");
	    ticketsLinDelete = prepareStatement2
		("DELETE FROM TICKETSLIN WHERE TICKET=?");
	}
	if (executeDelete(ticketsLinDelete, code) == 0)
	    throw new SQLException();
	if (executeDelete(ticketsDelete, code) == 0)
	    throw new SQLException();
    }

    /**
     * CAJASCOB, CAJASCPV and CAJASALB accept zero deleted rows for a session. Only deleteCajaPvh
     * requires a row.
     */
    private void deleteCajaCobro(Integer store, Integer number, XDate date)
	throws SQLException
    {
	if (cajasCobDelete == null)
	    cajasCobDelete = cajaDeleteStatement("CAJASCOB");
	executeDelete(cajasCobDelete, store, number, date);
    }

    private void deleteCajaCpv(Integer store, Integer number, XDate date)
	throws SQLException
    {
	if (cajasCpvDelete == null)
	    cajasCpvDelete = cajaDeleteStatement("CAJASCPV");
	executeDelete(cajasCpvDelete, store, number, date);
    }

    private void deleteCajaAlb(Integer store, Integer number, XDate date)
	throws SQLException
    {
	if (cajasAlbDelete == null)
	    cajasAlbDelete = cajaDeleteStatement("CAJASALB");
	executeDelete(cajasAlbDelete, store, number, date);
    }

    private void deleteCajaPvh(Integer store, Integer number, XDate date)
	throws SQLException
    {
	if (cajasPvhDelete == null)
	    cajasPvhDelete = cajaDeleteStatement("CAJASPVH");
	if (executeDelete(cajasPvhDelete, store, number, date) == 0)
	    throw new SQLException();
    }

    @SneakyThrows
    private PreparedStatement cajaDeleteStatement(String table)
    {
	return prepareStatement2("DELETE FROM " + table +
	    " WHERE ALMACEN=? AND NUMERO=? AND FECHA=?");
    }

    /**
     * Calls super.close() first, then closes each cached statement and sets its field to null. The
     * next execute then prepares it again with the current clientFilter. The three helper objects
     * are closed through AutoCloseable casts.
     */
    @Override
    public void close() throws SQLException
    {
	super.close();
	closeResource(albaranesQuery);
	albaranesQuery = null;
	closeResource(albaranesDelete);
	albaranesDelete = null;
	closeResource(albLinDelete);
	albLinDelete = null;
	closeResource(trabajosQuery);
	trabajosQuery = null;
	closeResource(trabajosPendingQuery);
	trabajosPendingQuery = null;
	closeResource(trabaMatDelete);
	trabaMatDelete = null;
	closeResource(trabaMobDelete);
	trabaMobDelete = null;
	closeResource(prefacMatDelete);
	prefacMatDelete = null;
	closeResource(prefacMobDelete);
	prefacMobDelete = null;
	closeResource(trabajosDelete);
	trabajosDelete = null;
	closeResource(facturasQuery);
	facturasQuery = null;
	closeResource(facturasDelete);
	facturasDelete = null;
	closeResource(tbaiFacStatement);
	tbaiFacStatement = null;
	closeResource(tbaiNulStatement);
	tbaiNulStatement = null;
	closeResource(tbaiEnvQuery);
	tbaiEnvQuery = null;
	closeResource(tbaiEnvDelete);
	tbaiEnvDelete = null;
	closeResource(pendingAlbQuery);
	pendingAlbQuery = null;
	closeResource(pendingAlbLinQuery);
	pendingAlbLinQuery = null;
	closeResource(pedidosQuery);
	pedidosQuery = null;
	closeResource(pedLinQuery);
	pedLinQuery = null;
	closeResource(pedLinDelete);
	pedLinDelete = null;
	closeResource(pedidosDelete);
	pedidosDelete = null;
	closeResource(avisosQuery);
	avisosQuery = null;
	closeResource(avisosDelete);
	avisosDelete = null;
	closeResource(presupuestosQuery);
	presupuestosQuery = null;
	closeResource(presupuestosDelete);
	presupuestosDelete = null;
	closeResource(contratosQuery);
	contratosQuery = null;
	closeResource(contratosDelete);
	contratosDelete = null;
	closeResource(ctosLinAlbDelete);
	ctosLinAlbDelete = null;
	closeResource(ctosPartesDelete);
	ctosPartesDelete = null;
	closeResource(cajasPvhQuery);
	cajasPvhQuery = null;
	closeResource(ticketsQuery);
	ticketsQuery = null;
	closeResource(cajasPvhDelete);
	cajasPvhDelete = null;
	closeResource(cajasCobDelete);
	cajasCobDelete = null;
	closeResource(cajasCpvDelete);
	cajasCpvDelete = null;
	closeResource(cajasAlbDelete);
	cajasAlbDelete = null;
	closeResource(ticketNotaUpdate);
	ticketNotaUpdate = null;
	closeResource(ticketsDelete);
	ticketsDelete = null;
	closeResource(ticketsLinDelete);
	ticketsLinDelete = null;
	closeResource(docAlbaranesDelete);
	docAlbaranesDelete = null;
	closeResource(docTrabajosDelete);
	docTrabajosDelete = null;
	closeResource(docPedidosDelete);
	docPedidosDelete = null;
	closeResource(docPresupuestosDelete);
	docPresupuestosDelete = null;
	closeResource(docContratosDelete);
	docContratosDelete = null;
	closeResource((AutoCloseable)purgeVat);
	closeResource((AutoCloseable)accountPosting);
	closeResource((AutoCloseable)purchaseLine);
    }
}
