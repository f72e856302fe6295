/*
 * Turns a supplier's albaranes into a purchase invoice, in one of three modes chosen by the third
 * execute argument. "SUMA" returns one totals row proposing payment, discount, counterpart and
 * per-IVA-bucket gross values. "DESGLOSE" returns one row per ledger account of the invoice
 * breakdown. Any other value is the invoice row itself, which is recorded in the IVA register,
 * inserted into COMFACTURAS, stamped onto each albaran and optionally given an attached document.
 * Every mode first loads the freight and packaging accounts and rechecks each albaran, and results
 * are queued for nextRow while statements and helpers are prepared lazily and kept until close.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XMap;

public class PurchaseInvoiceWriter
	extends data.jdbc.TypedConnection
	{
	/**
	 * Ledger accounts for freight and packaging read from PARCOMPRAS; when one is null,
	 * buildAccountLines posts that charge to the invoice's CONTRAP account instead.
	 */
	private String portesAccount;
	private String embalajeAccount;

	// Argumentos globales de "execute":
	private Integer supplierCode;
	/**
	 * Albaranes being invoiced. Each element is an XArray read positionally: date, number, then
	 * the FORMAPAGO, DTOCOM, DTOESP, DTOPPAG, PORTES, EMBALAJES and TOTALBARAN values the caller
	 * last saw; checkAlbaranes and processSeriesTotal both depend on this order.
	 */
	private XArray albaranes;

	/**
	 * Rows produced by the current execute, handed out first-in first-out by nextRow. The totals
	 * and result rows are queued as the shared instances below, so a caller should read them
	 * before the next execute refills them.
	 */
	private RingDeque resultQueue = new RingDeque();

	/**
	 * Set by loadInvoiceRow from whether REGASIENTO arrived non-null; buildAccountLines builds
	 * account sums only when it is true.
	 */
	private boolean hasRegAsiento; // Sólo es válido durante la ejecución de "execute".

	/**
	 * Each statement is prepared on first use, reused by later execute calls with fresh
	 * parameters, and closed and nulled by close. A ResultSet returned from one of them stays
	 * readable only until that same statement is executed again.
	 */
	private PreparedStatement supplierQuery;
	private PreparedStatement seriesQuery;
	private PreparedStatement albaranCheckQuery;
	private PreparedStatement albaranLinesQuery;
	private PreparedStatement reccQuery;
	private PreparedStatement paymentFormQuery;
	private PreparedStatement accountNameQuery;
	private PreparedStatement imputationNameQuery;
	private PreparedStatement invoiceCheckQuery;
	private PreparedStatement invoiceInsert;
	private PreparedStatement supplierBalanceUpdate;

	/**
	 * Helpers created on first use that share this object's connection: ivaRegister through
	 * attach, the other two through copyFrom. All three are closed in close.
	 */
	private IvaRegister ivaRegister;
	private PurchaseDeliveryNote albaranLines;
	private BlobFileTable documentAttacher;

	/**
	 * Option list passed to ivaRegister.setOptions; cleared and refilled before each new register
	 * write.
	 */
	private XArray ivaArgs = new XArray();

	/**
	 * Suffixes of the five gross columns. Index 0 is the X bucket, and indexes 1 to 4 match the
	 * IVA type numbers stored in IVAPORTES and IVAEMBAL, which buildAccountLines compares against
	 * the index.
	 */
	private static final char[] brutoSuffixes = {'X','1','2','3','4'};

	// Valores reutilizables:
	private final SQLRow totalsRow = new SQLRow(totalsRowType);
	/**
	 * Created once per instance; each mode refills its row before queueing it, so every totals or
	 * result row queued by one instance is the same object.
	 */
	private final SQLRow resultRow = new SQLRow(resultRowType);
	private final SQLRow invoiceRow = new SQLRow(invoiceRowType);

	/**
	 * Row type for DESGLOSE mode: one row per ledger account, with the account and imputation
	 * names looked up. Unlike the reusable rows above, processBreakdown creates a new row for each
	 * account.
	 */
	private static final SQLRowType lineRowType = new SQLRowType(); // "DESGLOSE"
		static
		{
		lineRowType.add("CUENTA",Types.CHAR);
		lineRowType.add("NOMBRE",Types.CHAR);
		lineRowType.add("IMPUTACION",Types.CHAR);
		lineRowType.add("I.NOMBRE",Types.CHAR);
		lineRowType.add("IMPORTE",Types.DECIMAL);
		}

	// Tipo del _subArray_ de valor de retorno de los procedimientos de escritura:
	private static final SQLRowType resultRowType = new SQLRowType();
		static
		{
		// FACNUMERO is the number stored on the invoice, IVANUMERO the IVA register number used,
		// and ERRORFECHA the date error reported by ivaRegister after a new write, null when an
		// existing register record was reused.
		resultRowType.add("FACNUMERO",Types.CHAR);
		resultRowType.add("IVANUMERO",Types.INTEGER);
		resultRowType.add("ERRORFECHA",Types.CHAR);
		}

	// Tipo de la fila de resultado de "SUMA":
	private static final SQLRowType totalsRowType = new SQLRowType();
		static
		{
		// IVA false sends every line to BRUTOX in addVatLines. FORMAPAGO and the DTO fields hold
		// the albaranes' common value, or the supplier's when they differ or are null.
		totalsRowType.add("IVA",Types.BIT);
		totalsRowType.add("MONEDA",Types.INTEGER);
		totalsRowType.add("M.NOMBRE",Types.CHAR);

		totalsRowType.add("CONTRAP",Types.CHAR);
		totalsRowType.add("C.NOMBRE",Types.CHAR);
		totalsRowType.add("IMPUTACION",Types.CHAR);
		totalsRowType.add("I.NOMBRE",Types.CHAR);

		totalsRowType.add("FORMAPAGO",Types.INTEGER);
		totalsRowType.add("F.NOMBRE",Types.CHAR);
		totalsRowType.add("F.TIPO",Types.INTEGER);
		totalsRowType.add("DIASVEN",Types.CHAR);
		totalsRowType.add("DFPAGO1",Types.INTEGER);
		totalsRowType.add("DFPAGO2",Types.INTEGER);
		totalsRowType.add("DTOCOM",Types.DECIMAL);
		totalsRowType.add("DTOESP",Types.DECIMAL);
		totalsRowType.add("DTOPPAG",Types.DECIMAL);
		totalsRowType.add("PGASFIN",Types.DECIMAL);

		// Gross line totals per IVA bucket, summed over every line of every albaran; PORTES and
		// EMBALAJES sum the albaran header values.
		totalsRowType.add("BRUTOX",Types.DECIMAL);
		totalsRowType.add("BRUTO1",Types.DECIMAL);
		totalsRowType.add("BRUTO2",Types.DECIMAL);
		totalsRowType.add("BRUTO3",Types.DECIMAL);
		totalsRowType.add("BRUTO4",Types.DECIMAL);
		totalsRowType.add("PORTES",Types.DECIMAL);
		totalsRowType.add("EMBALAJES",Types.DECIMAL);

		totalsRowType.add("RETENCION",Types.DECIMAL);
		}

	// Tipo de la fila de factura recibida como argumento de "execute":
	private static final SQLRowType invoiceRowType = new SQLRowType();
		static
		{
		// The order of these columns is the order in which loadInvoiceRow expects the execute
		// values: 80 columns are declared here, and adding or moving one shifts every later
		// argument.
		invoiceRowType.add("BRUTOX",Types.DECIMAL);
		invoiceRowType.add("BRUTO1",Types.DECIMAL);
		invoiceRowType.add("BRUTO2",Types.DECIMAL);
		invoiceRowType.add("BRUTO3",Types.DECIMAL);
		invoiceRowType.add("BRUTO4",Types.DECIMAL);

		invoiceRowType.add("DTOCOM",Types.DECIMAL);
		invoiceRowType.add("DTOESP",Types.DECIMAL);
		invoiceRowType.add("DTOPPAG",Types.DECIMAL);
		invoiceRowType.add("PGASFIN",Types.DECIMAL);
		invoiceRowType.add("CAMBIO",Types.DECIMAL); // Equivalencia

		invoiceRowType.add("IDCOMX",Types.DECIMAL);
		invoiceRowType.add("IDCOM1",Types.DECIMAL);
		invoiceRowType.add("IDCOM2",Types.DECIMAL);
		invoiceRowType.add("IDCOM3",Types.DECIMAL);
		invoiceRowType.add("IDCOM4",Types.DECIMAL);

		invoiceRowType.add("IDESPX",Types.DECIMAL);
		invoiceRowType.add("IDESP1",Types.DECIMAL);
		invoiceRowType.add("IDESP2",Types.DECIMAL);
		invoiceRowType.add("IDESP3",Types.DECIMAL);
		invoiceRowType.add("IDESP4",Types.DECIMAL);

		invoiceRowType.add("IDPPAGX",Types.DECIMAL);
		invoiceRowType.add("IDPPAG1",Types.DECIMAL);
		invoiceRowType.add("IDPPAG2",Types.DECIMAL);
		invoiceRowType.add("IDPPAG3",Types.DECIMAL);
		invoiceRowType.add("IDPPAG4",Types.DECIMAL);

		invoiceRowType.add("GASTOSF",Types.DECIMAL);
		invoiceRowType.add("GASTOSMC",Types.DECIMAL);

		// PORTESI and EMBALAJESI decide whether the charge is posted in the breakdown and added to
		// an IVA bucket; IVAPORTES and IVAEMBAL pick bucket 1 to 4, with null meaning X.
		invoiceRowType.add("PORTES",Types.DECIMAL);
		invoiceRowType.add("PORTESI",Types.BIT);
		invoiceRowType.add("IVAPORTES",Types.INTEGER);
		invoiceRowType.add("EMBALAJES",Types.DECIMAL);
		invoiceRowType.add("EMBALAJESI",Types.BIT);
		invoiceRowType.add("IVAEMBAL",Types.INTEGER);

		// BIMX minus GASTOSF becomes the register's exempt base; the numbered IVA and REC columns
		// are copied to a new register record or compared with an existing one.
		invoiceRowType.add("BIMX",Types.DECIMAL);
		invoiceRowType.add("IVABIM1",Types.DECIMAL);
		invoiceRowType.add("IVABIM2",Types.DECIMAL);
		invoiceRowType.add("IVABIM3",Types.DECIMAL);
		invoiceRowType.add("IVABIM4",Types.DECIMAL);
		invoiceRowType.add("IVAPOR1",Types.DECIMAL);
		invoiceRowType.add("IVAPOR2",Types.DECIMAL);
		invoiceRowType.add("IVAPOR3",Types.DECIMAL);
		invoiceRowType.add("IVAPOR4",Types.DECIMAL);
		invoiceRowType.add("IVAIMP1",Types.DECIMAL);
		invoiceRowType.add("IVAIMP2",Types.DECIMAL);
		invoiceRowType.add("IVAIMP3",Types.DECIMAL);
		invoiceRowType.add("IVAIMP4",Types.DECIMAL);
		invoiceRowType.add("RECBIM1",Types.DECIMAL);
		invoiceRowType.add("RECBIM2",Types.DECIMAL);
		invoiceRowType.add("RECBIM3",Types.DECIMAL);
		invoiceRowType.add("RECBIM4",Types.DECIMAL);
		invoiceRowType.add("RECPOR1",Types.DECIMAL);
		invoiceRowType.add("RECPOR2",Types.DECIMAL);
		invoiceRowType.add("RECPOR3",Types.DECIMAL);
		invoiceRowType.add("RECPOR4",Types.DECIMAL);
		invoiceRowType.add("RECIMP1",Types.DECIMAL);
		invoiceRowType.add("RECIMP2",Types.DECIMAL);
		invoiceRowType.add("RECIMP3",Types.DECIMAL);
		invoiceRowType.add("RECIMP4",Types.DECIMAL);

		invoiceRowType.add("BASERET",Types.DECIMAL);
		invoiceRowType.add("PORRET",Types.DECIMAL);
		invoiceRowType.add("IMPRET",Types.DECIMAL);

		invoiceRowType.add("FACFECHA",Types.DATE);
		invoiceRowType.add("FACNUMERO",Types.CHAR);

		invoiceRowType.add("APCOSTES",Types.BIT);

		invoiceRowType.add("APVENTAS",Types.BIT);

		invoiceRowType.add("APCONFIRM",Types.BIT);

		// A null REGASIENTO is replaced with FALSE by loadInvoiceRow after it has cleared
		// hasRegAsiento.
		invoiceRowType.add("REGASIENTO",Types.BIT);
		invoiceRowType.add("REGPAGOS",Types.BIT);

		// Key of the IVA register record. A null IVANUMERO, or one with no existing record, makes
		// registerIva write a new record and copy its NUMERO back here.
		invoiceRowType.add("IVAANYO",Types.INTEGER);
		invoiceRowType.add("IVASERIE",Types.CHAR);
		invoiceRowType.add("IVANUMERO",Types.INTEGER);
		invoiceRowType.add("IVAFECHA",Types.DATE);

		invoiceRowType.add("CONTRAP",Types.CHAR);
		invoiceRowType.add("IMPUTACION",Types.CHAR);
		invoiceRowType.add("FORMAPAGO",Types.INTEGER);
		invoiceRowType.add("DFPAGO1",Types.INTEGER);
		invoiceRowType.add("DFPAGO2",Types.INTEGER);
		invoiceRowType.add("RECTIFD",Types.CHAR);
		invoiceRowType.add("RECTIFM",Types.CHAR);

		invoiceRowType.add("OBSERV",Types.CHAR);
		}

	/**
	 * Reads the arguments positionally: supplier code, albaranes, then a mode value. SUMA is
	 * followed by an IVA series code that may be null; DESGLOSE by an XArray of invoice-row
	 * values; any other value is itself the invoice-row XArray, followed by the invoice document
	 * and then optional breakdown and document-file arrays. Results are left in resultQueue for
	 * nextRow.
	 */
	@Override
	public void execute (XArray args)
		throws SQLException
		{
		Iterator it = args.iterator();

		this.supplierCode = (Integer)(it.next());
		this.albaranes = (XArray)(it.next());

		Object invoice = it.next();

		// Dropped so that rows an earlier call left unread are not returned with this call's
		// results.
		this.resultQueue.clear();

		this.loadPortesAndEmbalajeAccounts();

		// Runs before any mode, so a deleted, changed or already invoiced albaran aborts the call
		// before anything is computed or written.
		this.checkAlbaranes();

		if ("SUMA".equals(invoice))
			{
			String ivasopCode = (String)(it.next());
			assert ! it.hasNext();

			this.processSeriesTotal(ivasopCode);
			}
		else if ("DESGLOSE".equals(invoice))
			{
			XArray breakdownArgs = (XArray)(it.next());
			assert ! it.hasNext();

			this.processBreakdown(breakdownArgs);
			}
		else
			{
			XArray invoiceArgs = (XArray)invoice;
			XArray invoiceDoc = (XArray)(it.next());
			// A missing breakdown makes registerIva build the account lines itself when it writes
			// a new record.
			XArray breakdown = (it.hasNext() ? (XArray)(it.next()) : null);
			XArray documentFile = (it.hasNext() ? (XArray)(it.next()) : null);

			assert ! it.hasNext();

			this.processInvoice(invoiceArgs,invoiceDoc,breakdown,documentFile);
			}
		}

	private void loadPortesAndEmbalajeAccounts()
		throws SQLException
		{
		// embalajeAccount doubles as the loaded marker: if its column is null, the query runs
		// again on every execute.
		if (this.embalajeAccount == null)
			{
			// Closing the statement also closes its ResultSet, so both account values are copied
			// out inside the block.
			try (Statement st = this.createStatement2())
				{
				ResultSet rs = st.executeQuery("SELECT CUPORTES,CUEMBAL FROM PARCOMPRAS WHERE CODIGO=1");
				rs.next();

				this.portesAccount = rs.getString("CUPORTES");
				this.embalajeAccount = rs.getString("CUEMBAL");
				}
			}
		}

	/**
	 * Returns the series ResultSet positioned on its row, or null when no code is given, in which
	 * case processSeriesTotal can only take the counterpart from the supplier.
	 */
	private ResultSet querySeries (String ivasopCode)
		throws SQLException
		{
		if (ivasopCode == null)
			return(null);

		if (this.seriesQuery == null)
			this.seriesQuery = this.prepareStatement2("SELECT NOMBRE,CONTRAP,C.NOMBRE,C.IMPUTACION,I.NOMBRE FROM IVASSOP,CUENTAS C,IMPUTACIONES I WHERE CODIGO=? AND CONTRAP=C.CODIGO AND C.IMPUTACION=I.CODIGO");

		this.seriesQuery.setObject(1,ivasopCode);

		ResultSet rs = this.seriesQuery.executeQuery();

		if (! rs.next())
			throw new SQLException("No existe la serie de IVA: " + ivasopCode);

		return(rs);
		}

	/**
	 * Returns a ResultSet positioned on the supplier row; processSeriesTotal reads it again after
	 * the albaran loop, which works because nothing in between re-executes supplierQuery.
	 */
	private ResultSet querySupplier()
		throws SQLException
		{
		if (this.supplierQuery == null)
			this.supplierQuery = this.prepareStatement2("SELECT IVA,MONEDA,M.NOMBRE,FORMAPAGO,CONTRAP,C.NOMBRE,C.IMPUTACION,I.NOMBRE,DFPAGO1,DFPAGO2,RETENCION,DTOCOM,DTOESP,DTOPPAG,PGASFIN FROM PROVEEDORES,MONEDAS M,CUENTAS C,IMPUTACIONES I WHERE CODIGO=? AND MONEDA=M.CODIGO AND CONTRAP=C.CODIGO AND C.IMPUTACION=I.CODIGO");

		this.supplierQuery.setObject(1,this.supplierCode);

		ResultSet rs = this.supplierQuery.executeQuery();
		rs.next();
		return(rs);
		}

	/**
	 * RECC flag of the supplier, stored in a new IVA register record.
	 */
	private boolean supplierHasRecargo ()
		throws SQLException
		{
		if (this.reccQuery == null)
			this.reccQuery = this.prepareStatement2("SELECT RECC FROM PROVEEDORES WHERE CODIGO=?");

		this.reccQuery.setObject(1,this.supplierCode);

		ResultSet rs = this.reccQuery.executeQuery();
		rs.next();
		return(rs.getBoolean("RECC"));
		}

	/**
	 * Compares each albaran's current header with the values the caller read earlier, and throws
	 * when the albaran was deleted, changed or already has FACFECHA set.
	 */
	private void checkAlbaranes ()
		throws SQLException
		{
		if (this.albaranCheckQuery == null)
			this.albaranCheckQuery = this.prepareStatement2("SELECT EXCLUSIVE FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TOTALBARAN,PORTES,EMBALAJES,FACFECHA FROM COMALBARANES WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=?");

		// The supplier parameter is the same for all albaranes, so it is bound once outside the
		// loop.
		this.albaranCheckQuery.setObject(1,this.supplierCode);

		Iterator it2;

		for (XArray record : (Iterable<XArray>)this.albaranes)
			{
			it2 = record.iterator();

			XDate date = (XDate)(it2.next());
			String numero = (String)(it2.next());

			this.albaranCheckQuery.setObject(2,date);
			this.albaranCheckQuery.setObject(3,numero);

			ResultSet rs = this.albaranCheckQuery.executeQuery();

			if (! rs.next())
				throw new SQLException("Se ha borrado un albarán");

			// Each it2.next() takes the next remembered value, so the column names in this chain
			// must follow the record layout: FORMAPAGO is item 3 and TOTALBARAN item 9. A mismatch
			// stops the chain early and leaves later items unread, which does no harm because it2
			// is recreated for each record.
			if (! valuesEqual(rs.getObject("FORMAPAGO"),it2.next())
					|| ! valuesEqual(rs.getObject("DTOCOM"),it2.next())
					|| ! valuesEqual(rs.getObject("DTOESP"),it2.next())
					|| ! valuesEqual(rs.getObject("DTOPPAG"),it2.next())
					|| ! valuesEqual(rs.getObject("PORTES"),it2.next())
					|| ! valuesEqual(rs.getObject("EMBALAJES"),it2.next())
					|| ! valuesEqual(rs.getObject("TOTALBARAN"),it2.next()))
				throw new SQLException("Se ha modificado un albarán");

			if (rs.getObject("FACFECHA") != null)
				throw new SQLException("Ya se ha facturado un albarán");
			}
		}

	/**
	 * Builds the SUMA proposal in totalsRow: supplier defaults, a counterpart account, common or
	 * fallback payment and discount values, gross totals per IVA bucket, summed freight and
	 * packaging, and then the payment form names.
	 */
	private void processSeriesTotal (String ivasopCode)
		throws SQLException
		{
		ResultSet ivasop = this.querySeries(ivasopCode);
		ResultSet supplier = this.querySupplier();
		boolean iva = supplier.getBoolean("IVA");

		SQLRow body = this.totalsRow;

		// Clears values left from an earlier SUMA call, since totalsRow is reused.
		body.setNulls();
		body.set("IVA",Boolean.valueOf(iva));

		body.set("MONEDA",supplier);
		body.set("M.NOMBRE",supplier);

		body.set("DFPAGO1",supplier);
		body.set("DFPAGO2",supplier);
		body.set("PGASFIN",supplier);
		body.set("RETENCION",supplier);

		// Summed fields start at zero because addToField adds to the current value.
		body.set("BRUTOX",Numbers.ZERO);
		body.set("BRUTO1",Numbers.ZERO);
		body.set("BRUTO2",Numbers.ZERO);
		body.set("BRUTO3",Numbers.ZERO);
		body.set("BRUTO4",Numbers.ZERO);

		body.set("PORTES",Numbers.ZERO);
		body.set("EMBALAJES",Numbers.ZERO);

		// La contrapartida del proveedor tiene prioridad sobre la de la serie de IVA.
		ResultSet source = (supplier.getString("CONTRAP") != null ? supplier : ivasop);

		// source is null only when the supplier has no CONTRAP and no series code was passed; the
		// four counterpart fields then stay null.
		if (source != null)
			{
			body.set("CONTRAP",source);
			body.set("C.NOMBRE",source);
			// Both the series and supplier queries name this column C.IMPUTACION, so the source
			// column is given explicitly.
			body.set("IMPUTACION",source,"C.IMPUTACION");
			body.set("I.NOMBRE",source);
			}

		boolean isFirst = true;
		Iterator g_it;

		for (XArray record : (Iterable<XArray>)this.albaranes)
			{
			g_it = record.iterator();

			XDate date = (XDate)(g_it.next());
			String numero = (String)(g_it.next());

			this.checkField(body,isFirst,"FORMAPAGO",g_it.next());
			this.checkField(body,isFirst,"DTOCOM",g_it.next());
			this.checkField(body,isFirst,"DTOESP",g_it.next());
			this.checkField(body,isFirst,"DTOPPAG",g_it.next());

			// Cleared after the first albaran, so later albaranes can only confirm or clear a
			// value, never set one; see checkField.
			isFirst = false;

			this.addToField("PORTES",(BigDecimal)(g_it.next()));
			this.addToField("EMBALAJES",(BigDecimal)(g_it.next()));

			this.addVatLines(this.supplierCode,date,numero,iva);
			}

		// Fields cleared by a disagreement, or null on every albaran, take the supplier's value.
		this.copyFieldIfNull(body,"FORMAPAGO",supplier);
		this.copyFieldIfNull(body,"DTOCOM",supplier);
		this.copyFieldIfNull(body,"DTOESP",supplier);
		this.copyFieldIfNull(body,"DTOPPAG",supplier);

		// Looked up with whichever FORMAPAGO ended up in the row: the albaranes' common one or the
		// supplier's.
		ResultSet formapago = this.queryPaymentForm(body.get("FORMAPAGO"));

		body.set("F.NOMBRE",formapago,"NOMBRE");
		body.set("F.TIPO",formapago,"TIPO");
		body.set("DIASVEN",formapago);

		this.setRowType(PurchaseInvoiceWriter.totalsRowType);

		this.resultQueue.add(body);
		}

	/**
	 * For each line of one albaran, adds its discounted total from ArticlePricing to BRUTO plus
	 * the line's TIPOIVA, so TIPOIVA 2 goes to BRUTO2. Lines go to BRUTOX when the supplier has no
	 * IVA or the line has no type, so TIPOIVA must be 1 to 4 or null for the name to match a
	 * column.
	 */
	protected void addVatLines (Integer g_supplier, XDate date, String numero, boolean supplierIva)
		throws SQLException
		{
		ResultSet rs = this.queryAlbaranLines(g_supplier,date,numero);
		Object vatType;
		BigDecimal brutoLine;

		while (rs.next())
			{
			// Todas las LÍNEAS:

			vatType = rs.getObject("TIPOIVA");

			if (! supplierIva || vatType == null)
				vatType = "X";

			brutoLine = ArticlePricing.applyDiscountTotal(rs.getBigDecimal("UNIDADES"),rs.getBigDecimal("PRECIO"),rs.getBigDecimal("DESCUENTO"));

			this.addToField("BRUTO" + vatType,brutoLine);
			}
		}

	/**
	 * Builds the DESGLOSE rows from the invoice values in breakdownArgs. needDoc is passed as
	 * false, so the supplier balance is not changed in this mode.
	 */
	private void processBreakdown (XArray breakdownArgs)
		throws SQLException
		{
		this.setRowType(PurchaseInvoiceWriter.lineRowType);

		this.loadInvoiceRow(breakdownArgs);

		// The breakdown is only built when REGASIENTO was given; otherwise "buildAccountLines"
		// returns null and no rows are added.
		boolean hasDiscount = true;
		XArray lines = this.buildAccountLines(hasDiscount,false);
		if (lines == null)
			return;
		String cuenta;
		String imputacion;
		BigDecimal importe;

		for (XArray rec : (Iterable<XArray>)lines)
			{
			cuenta = (String)(rec.get(0));
			imputacion = (String)(rec.get(1));
			importe = (BigDecimal)(rec.get(2));

			// A new row per account, because all of these rows sit in the queue together.
			SQLRow breakdownRow = new SQLRow(PurchaseInvoiceWriter.lineRowType);
			breakdownRow.set("CUENTA",cuenta);
			breakdownRow.set("NOMBRE",this.accountName(cuenta));
			breakdownRow.set("IMPUTACION",imputacion);
			breakdownRow.set("I.NOMBRE",this.imputationName(imputacion));
			breakdownRow.set("IMPORTE",importe);

			this.resultQueue.add(breakdownRow);
			}
		}

	private String accountName (String cuenta)
		throws SQLException
		{
		if (this.accountNameQuery == null)
			this.accountNameQuery = this.prepareStatement2("SELECT NOMBRE FROM CUENTAS WHERE CODIGO=?");

		this.accountNameQuery.setObject(1,cuenta);

		ResultSet rs = this.accountNameQuery.executeQuery();
		rs.next();
		return(rs.getString("NOMBRE"));
		}

	private String imputationName (String imputationCode)
		throws SQLException
		{
		// An invoice without IMPUTACION gets a null name without a query.
		if (imputationCode == null)
			return(null);

		if (this.imputationNameQuery == null)
			this.imputationNameQuery = this.prepareStatement2("SELECT NOMBRE FROM IMPUTACIONES WHERE CODIGO=?");

		this.imputationNameQuery.setObject(1,imputationCode);

		ResultSet rs = this.imputationNameQuery.executeQuery();
		rs.next();
		return(rs.getString("NOMBRE"));
		}

	/**
	 * Keeps a value only while every albaran agrees. On the first albaran an empty field takes the
	 * value; afterwards a differing value clears it and an empty field stays empty. FORMAPAGO
	 * values 3, 3, 5 give 3, then 3, then null, and copyFieldIfNull later fills in the supplier's
	 * value.
	 */
	private void checkField (SQLRow buffer, boolean isFirst, String field, Object value)
		{
		Object crFmp = buffer.get(field);

		if (crFmp != null)
			{
			if (! valuesEqual(crFmp,value))
				buffer.setNull(field);
			}
		else if (isFirst)
			buffer.set(field,value);
		}

	/**
	 * Always works on totalsRow, whichever mode calls it; SUMA mode zeroes the summed columns
	 * first.
	 */
	protected void addToField (String field, BigDecimal amount)
		{
		SQLRow buffer = this.totalsRow;

		buffer.set(field,buffer.getBigDecimal(field).add(amount));
		}

	/**
	 * Reads the ResultSet column with the same name as the row field.
	 */
	private void copyFieldIfNull (SQLRow buffer, String field, ResultSet rs)
		throws SQLException
		{
		if (buffer.isNull(field))
			buffer.set(field,rs.getObject(field));
		}

	/**
	 * Returns the payment form ResultSet positioned on its row, for the three columns copied into
	 * totalsRow.
	 */
	private ResultSet queryPaymentForm (Object formapago)
		throws SQLException
		{
		if (this.paymentFormQuery == null)
			this.paymentFormQuery = this.prepareStatement2("SELECT NOMBRE,TIPO,DIASVEN FROM FORMASPAGO WHERE CODIGO=?");

		this.paymentFormQuery.setObject(1,formapago);

		ResultSet rs = this.paymentFormQuery.executeQuery();
		rs.next();
		return(rs);
		}

	/**
	 * Copies the execute values into invoiceRow by column position and records whether REGASIENTO
	 * was given.
	 */
	private void loadInvoiceRow (XArray invoiceArgs)
		throws SQLException
		{
		SQLRow buffer = this.invoiceRow;

		int i = 1;
		Iterator it = invoiceArgs.iterator();

		while (i <= PurchaseInvoiceWriter.invoiceRowType.getColumnCount())
			buffer.set(i++,it.next());

		// Read before the default is written below, so a REGASIENTO given as FALSE still counts as
		// given and enables account sums.
		this.hasRegAsiento = ! buffer.isNull("REGASIENTO");

		if (! this.hasRegAsiento)
			buffer.set("REGASIENTO",Boolean.FALSE);

		// Sobran argumentos:
		if (it.hasNext())
			throw new SQLException();
		}

	/**
	 * The order matters: registerIva fixes IVANUMERO before insertInvoice stores it and
	 * invoiceNumber may use it; updateLines then sets FACFECHA on each albaran so a later
	 * checkAlbaranes rejects them; and attachDocument reads the register row that registerIva
	 * filled.
	 */
	private void processInvoice (XArray registro, XArray invoiceDoc, XArray breakdown, XArray documentFile)
		throws SQLException
		{
		this.setRowType(PurchaseInvoiceWriter.resultRowType);

		this.loadInvoiceRow(registro);

		this.registerIva(breakdown,invoiceDoc);

		this.insertInvoice();

		this.updateLines();

		this.attachDocument(documentFile);

		this.resultQueue.add(this.resultRow);
		}

	/**
	 * Either reuses an existing IVA register record after checking that it matches this invoice,
	 * or fills and writes a new one. Only the second path calls buildAccountLines with needDoc
	 * true, so the supplier's PDTFACT drops only when a new record is written.
	 */
	private void registerIva (XArray breakdown, XArray invoiceDoc)
		throws SQLException
		{
		if (this.ivaRegister == null)
			{
			this.ivaRegister = new IvaRegister();
			this.ivaRegister.attach(this);
			}

		this.ivaRegister.setTable("IVASOP");

		SQLRow buffer = this.ivaRegister.getRow();

		buffer.set("ANYO",this.invoiceRow,"IVAANYO");
		buffer.set("SERIE",this.invoiceRow,"IVASERIE");
		buffer.set("NUMERO",this.invoiceRow,"IVANUMERO");

		// exists() is only asked when a number was given; a null number leads to a new record.
		if (! this.invoiceRow.isNull("IVANUMERO") && this.ivaRegister.exists())
			{
			this.checkIvaRecord(buffer);
			this.resultRow.set("IVANUMERO",this.invoiceRow);
			this.resultRow.setNull("ERRORFECHA");
			}
		else
			{
			// With a breakdown from the caller, buildAccountLines runs with needSum false only to
			// lower the supplier balance, and its null result is ignored; otherwise it also builds
			// the breakdown when REGASIENTO was given.
			if (breakdown == null)
				breakdown = this.buildAccountLines(true,true);
			else
				this.buildAccountLines(false,true);

			buffer.set("CONTIP","P");
			buffer.set("CONCOD",this.supplierCode);
			buffer.set("FECHAREG",this.invoiceRow,"IVAFECHA");
			buffer.set("FECHADOC",this.invoiceRow,"FACFECHA");
			buffer.set("DOCUMENTO",this.invoiceRow,"FACNUMERO");
			buffer.set("RECC",Boolean.valueOf(this.supplierHasRecargo()));
			buffer.set("CAMBIO",this.invoiceRow);

			for (int i = 1; i <= 4; i++)
				{
				buffer.set("IVABIM" + i,this.invoiceRow);
				buffer.set("IVAPOR" + i,this.invoiceRow);
				buffer.set("IVAIMP" + i,this.invoiceRow);
				buffer.set("RECBIM" + i,this.invoiceRow);
				buffer.set("RECPOR" + i,this.invoiceRow);
				buffer.set("RECIMP" + i,this.invoiceRow);
				}

			// The exempt base is BIMX minus GASTOSF, so 100.00 and 5.00 give 95.00; checkIvaRecord
			// uses the same formula and must stay in step with it.
			buffer.set("BASEEX",this.invoiceRow.getBigDecimal("BIMX").subtract(this.invoiceRow.getBigDecimal("GASTOSF")));

			// PRONPAGO is the sum of the five IDPPAG columns, X and 1 to 4.
			buffer.set("PRONPAGO",this.invoiceRow.getBigDecimal("IDPPAGX").add(this.invoiceRow.getBigDecimal("IDPPAG1"))
				.add(this.invoiceRow.getBigDecimal("IDPPAG2")).add(this.invoiceRow.getBigDecimal("IDPPAG3"))
				.add(this.invoiceRow.getBigDecimal("IDPPAG4")));

			buffer.set("GASTOSF",this.invoiceRow);
			// A received invoice carries no customs tariff; the cost update adds it to the expenses.
			buffer.set("DUAARANCEL",Numbers.ZERO);

			buffer.set("BASERET",this.invoiceRow);
			buffer.set("PORRET",this.invoiceRow);
			buffer.set("IMPRET",this.invoiceRow);

			buffer.set("FORMAPAGO",this.invoiceRow);
			buffer.set("DFPAGO1",this.invoiceRow);
			buffer.set("DFPAGO2",this.invoiceRow);

			buffer.set("RECTIFD",this.invoiceRow);
			buffer.set("RECTIFM",this.invoiceRow);

			// Options are passed positionally: REGASIENTO, REGPAGOS, a fixed FALSE, the breakdown
			// and the invoice document.
			this.ivaArgs.clear();
			this.ivaArgs.add(this.invoiceRow.get("REGASIENTO"));
			this.ivaArgs.add(this.invoiceRow.get("REGPAGOS"));
			this.ivaArgs.add(Boolean.FALSE);
			this.ivaArgs.add(breakdown);
			this.ivaArgs.add(invoiceDoc);

			this.ivaRegister.setOptions(this.ivaArgs);
			this.ivaRegister.write();

			// Copies the register row's NUMERO back after write, so insertInvoice and the fallback
			// invoice number use the number the record was written with.
			this.invoiceRow.set("IVANUMERO",buffer,"NUMERO");

			this.resultRow.set("IVANUMERO",this.invoiceRow);
			this.resultRow.set("ERRORFECHA",this.ivaRegister.getDateError());
			}
		}

	/**
	 * Rejects reuse of a register record that another invoice in COMFACTURAS already points to,
	 * then compares the record field by field with invoiceRow and throws at the first difference.
	 * The derived exempt base and PRONPAGO use the same formulas as registerIva.
	 */
	private void checkIvaRecord (SQLRow ivaRecord)
		throws SQLException
		{
		if (this.invoiceCheckQuery == null)
			this.invoiceCheckQuery = this.prepareStatement2("SELECT PROVEEDOR,FECHA,NUMERO FROM COMFACTURAS WHERE IVAANYO=? AND IVASERIE=? AND IVANUMERO=?");

		int pos = 1;

		this.invoiceCheckQuery.setObject(pos++,ivaRecord.get("ANYO"));
		this.invoiceCheckQuery.setObject(pos++,ivaRecord.get("SERIE"));
		this.invoiceCheckQuery.setObject(pos++,ivaRecord.get("NUMERO"));

		ResultSet rs = this.invoiceCheckQuery.executeQuery();

		String ivaId;

		if (rs.next())
			{
			// The key is shown as ANYO-SERIE.NUMERO, the same form that invoiceNumber and
			// mismatchError use; year A, series S and number 15 give A-S.15.
			ivaId = ivaRecord.get("ANYO") + "-" + ivaRecord.get("SERIE") + "." + ivaRecord.get("NUMERO");

			throw new SQLException("El registro de IVA " + ivaId + " se corresponde con la factura: "
				+ rs.getObject("PROVEEDOR") + ", " + ((XDate)(rs.getObject("FECHA"))).getDMY() + ", " + rs.getObject("NUMERO"));
			}

		// The record must belong to a 'P' subject whose code is this supplier's.
		if (! "P".equals(ivaRecord.get("CONTIP")) || ! valuesEqual(ivaRecord.get("CONCOD"),this.supplierCode))
			throw this.mismatchError(ivaRecord,"el sujeto pasivo");

		if (! valuesEqual(ivaRecord.get("FECHAREG"),this.invoiceRow.get("IVAFECHA")))
			throw this.mismatchError(ivaRecord,"la fecha de registro");

		if (! valuesEqual(ivaRecord.get("FECHADOC"),this.invoiceRow.get("FACFECHA")))
			throw this.mismatchError(ivaRecord,"la fecha del documento");

		if (! valuesEqual(ivaRecord.get("DOCUMENTO"),this.invoiceRow.get("FACNUMERO")))
			throw this.mismatchError(ivaRecord,"el documento");

		for (int i = 1; i <= 4; i++)
			{
			if (! valuesEqual(ivaRecord.get("IVABIM" + i),this.invoiceRow.get("IVABIM" + i)))
				throw this.mismatchError(ivaRecord,"la base imponible de IVA " + i);

			if (! valuesEqual(ivaRecord.get("IVAPOR" + i),this.invoiceRow.get("IVAPOR" + i)))
				throw this.mismatchError(ivaRecord,"el porcent. de IVA " + i);

			if (! valuesEqual(ivaRecord.get("IVAIMP" + i),this.invoiceRow.get("IVAIMP" + i)))
				throw this.mismatchError(ivaRecord,"el importe de IVA " + i);

			if (! valuesEqual(ivaRecord.get("RECBIM" + i),this.invoiceRow.get("RECBIM" + i)))
				throw this.mismatchError(ivaRecord,"la base de recargo " + i);

			if (! valuesEqual(ivaRecord.get("RECPOR" + i),this.invoiceRow.get("RECPOR" + i)))
				throw this.mismatchError(ivaRecord,"el porcent. de recargo " + i);

			if (! valuesEqual(ivaRecord.get("RECIMP" + i),this.invoiceRow.get("RECIMP" + i)))
				throw this.mismatchError(ivaRecord,"el importe de recargo " + i);
			}

		if (! valuesEqual(ivaRecord.get("BASEEX"),this.invoiceRow.getBigDecimal("BIMX").subtract(this.invoiceRow.getBigDecimal("GASTOSF"))))
			throw this.mismatchError(ivaRecord,"la base exenta");

		if (! valuesEqual(ivaRecord.get("PRONPAGO"),this.invoiceRow.getBigDecimal("IDPPAGX").add(this.invoiceRow.getBigDecimal("IDPPAG1"))
			.add(this.invoiceRow.getBigDecimal("IDPPAG2")).add(this.invoiceRow.getBigDecimal("IDPPAG3"))
			.add(this.invoiceRow.getBigDecimal("IDPPAG4"))))
			throw this.mismatchError(ivaRecord,"el descuento por pronto pago");

		if (! valuesEqual(ivaRecord.get("GASTOSF"),this.invoiceRow.get("GASTOSF")))
			throw this.mismatchError(ivaRecord,"los gastos financieros");

		if (! valuesEqual(ivaRecord.get("BASERET"),this.invoiceRow.get("BASERET")))
			throw this.mismatchError(ivaRecord,"la base de retención");

		if (! valuesEqual(ivaRecord.get("PORRET"),this.invoiceRow.get("PORRET")))
			throw this.mismatchError(ivaRecord,"el porcentaje de retención");

		if (! valuesEqual(ivaRecord.get("IMPRET"),this.invoiceRow.get("IMPRET")))
			throw this.mismatchError(ivaRecord,"el importe de retención");
		}

	/**
	 * Returns rather than throws, so each check in checkIvaRecord reads as a throw of this result.
	 */
	private SQLException mismatchError (SQLRow ivaRecord, String fieldName)
		{
		String g_ivaId = ivaRecord.get("ANYO") + "-" + ivaRecord.get("SERIE") + "." + ivaRecord.get("NUMERO");

		return(new SQLException("Error de comprobación en el registro de IVA " + g_ivaId +
			":\nNo coincide " + fieldName + "."));
		}

	/**
	 * Inserts one COMFACTURAS row for the invoice; the SQL text is built once, and the setObject
	 * calls below must follow its column order exactly.
	 */
	private void insertInvoice ()
		throws SQLException
		{
		if (this.invoiceInsert == null)
			{
			StringBuilder statementSb = new StringBuilder();

			statementSb.append("INSERT INTO COMFACTURAS (PROVEEDOR,FECHA,NUMERO,");
			statementSb.append("DTOCOM,DTOESP,DTOPPAG,PGASFIN,GASTOSMC,");
			statementSb.append("PORTES,PORTESI,EMBALAJES,EMBALAJESI,IVAPORTES,");
			statementSb.append("IVAEMBAL,IVAANYO,IVASERIE,IVANUMERO,OBSERV");

			for (int i = 0; i < PurchaseInvoiceWriter.brutoSuffixes.length; i++)
				{
				statementSb.append(",BRUTO" + PurchaseInvoiceWriter.brutoSuffixes[i]);
				statementSb.append(",IDCOM" + PurchaseInvoiceWriter.brutoSuffixes[i]);
				statementSb.append(",IDESP" + PurchaseInvoiceWriter.brutoSuffixes[i]);
				statementSb.append(",IDPPAG" + PurchaseInvoiceWriter.brutoSuffixes[i]);
				}

			statementSb.append(") VALUES (?");

			// 18 fixed columns plus 4 per suffix for 5 suffixes make 38 placeholders: one is
			// written above and this loop adds 37 more.
			for (int i = 1; i < 18 + 4 * PurchaseInvoiceWriter.brutoSuffixes.length; i++)
				statementSb.append(",?");

			statementSb.append(')');

			invoiceInsert = this.prepareStatement2(statementSb.toString());
			}

		// Positions 1 to 18 fill the fixed columns in their SQL order, and the loop below fills 19
		// to 38.
		int pos = 1;

		invoiceInsert.setObject(pos++,this.supplierCode);
		invoiceInsert.setObject(pos++,this.invoiceRow.get("FACFECHA"));
		// invoiceNumber also stores the chosen number in resultRow.
		invoiceInsert.setObject(pos++,this.invoiceNumber());

		invoiceInsert.setObject(pos++,this.invoiceRow.get("DTOCOM"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("DTOESP"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("DTOPPAG"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("PGASFIN"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("GASTOSMC"));

		invoiceInsert.setObject(pos++,this.invoiceRow.get("PORTES"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("PORTESI"));

		invoiceInsert.setObject(pos++,this.invoiceRow.get("EMBALAJES"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("EMBALAJESI"));

		invoiceInsert.setObject(pos++,this.invoiceRow.get("IVAPORTES"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("IVAEMBAL"));

		invoiceInsert.setObject(pos++,this.invoiceRow.get("IVAANYO"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("IVASERIE"));
		invoiceInsert.setObject(pos++,this.invoiceRow.get("IVANUMERO"));

		invoiceInsert.setObject(pos++,this.invoiceRow.get("OBSERV"));

		for (int i = 0; i < PurchaseInvoiceWriter.brutoSuffixes.length; i++)
			{
			invoiceInsert.setObject(pos++,this.invoiceRow.get("BRUTO" + PurchaseInvoiceWriter.brutoSuffixes[i]));
			invoiceInsert.setObject(pos++,this.invoiceRow.get("IDCOM" + PurchaseInvoiceWriter.brutoSuffixes[i]));
			invoiceInsert.setObject(pos++,this.invoiceRow.get("IDESP" + PurchaseInvoiceWriter.brutoSuffixes[i]));
			invoiceInsert.setObject(pos++,this.invoiceRow.get("IDPPAG" + PurchaseInvoiceWriter.brutoSuffixes[i]));
			}

		invoiceInsert.executeUpdate();
		}

	/**
	 * Uses FACNUMERO when given, or else the register key as ANYO-SERIE.NUMERO, and records the
	 * choice in resultRow. insertInvoice and updateLines both call it, and the result is the same
	 * each time because invoiceRow does not change in between.
	 */
	private String invoiceNumber ()
		{
		String g_invoiceNumber = this.invoiceRow.getString("FACNUMERO");

		if (g_invoiceNumber == null)
			// Sin número de factura se usa el del registro de IVA:
			g_invoiceNumber = this.invoiceRow.get("IVAANYO") + "-" + this.invoiceRow.get("IVASERIE") + "." + this.invoiceRow.get("IVANUMERO");

		this.resultRow.set("FACNUMERO",g_invoiceNumber);

		return(g_invoiceNumber);
		}

	/**
	 * Copies the invoice's payment form, discounts, rate, invoice date and number onto each
	 * albaran header. Setting FACFECHA is what makes checkAlbaranes reject the same albaran later.
	 */
	private void updateLines ()
		throws SQLException
		{
		if (this.albaranLines == null)
			{
			this.albaranLines = new PurchaseDeliveryNote();
			this.albaranLines.copyFrom(this);
			}

		this.albaranLines.defineKeys();

		XDate date;
		String numero;

		for (Object object : this.albaranes)
			{
			date = (XDate)(((XArray)object).get(0));
			numero = (String)(((XArray)object).get(1));

			this.albaranLines.seek(this.supplierCode,date,numero);

			SQLRow buffer = this.albaranLines.getRow();

			buffer.set("FORMAPAGO",this.invoiceRow.get("FORMAPAGO"));

			buffer.set("DTOCOM",this.invoiceRow.get("DTOCOM"));
			buffer.set("DTOESP",this.invoiceRow.get("DTOESP"));
			buffer.set("DTOPPAG",this.invoiceRow.get("DTOPPAG"));
			buffer.set("CAMBIO",this.invoiceRow.get("CAMBIO"));

			buffer.set("FACFECHA",this.invoiceRow.get("FACFECHA"));
			buffer.set("FACNUMERO",this.invoiceNumber());

			this.albaranLines.update();
			}
		}

	/**
	 * Totals the gross of every albaran line and, when needDoc is set, subtracts that total from
	 * the supplier's PDTFACT. When needSum is set and REGASIENTO was given, it also builds
	 * per-account amounts after DTOCOM and DTOESP, converted by CAMBIO, adds freight and
	 * packaging, and posts any rounding difference against the IVA bucket total to the largest
	 * account. Returns rows of account, imputation and amount, or null when no sums were built.
	 */
	private XArray buildAccountLines (boolean needSum, boolean needDoc)
		throws SQLException
		{
		// Without REGASIENTO, even a call that asks for sums only totals the gross for the
		// balance.
		boolean onlySum = needSum & this.hasRegAsiento;

		TreeMap<String,BigDecimal> sumMap = (onlySum ? new TreeMap<String,BigDecimal>() : null);

		Iterator it = this.albaranes.iterator();
		// total sums the line gross before the invoice discounts and before CAMBIO.
		BigDecimal total = Numbers.ZERO;
		BigDecimal com = this.invoiceRow.getBigDecimal("DTOCOM");
		BigDecimal esp = this.invoiceRow.getBigDecimal("DTOESP");

		while (it.hasNext())
			{
			// Each albaran gets its own map, so addDiscountEntries sees only that albaran's
			// accounts before they are merged.
			TreeMap<String,BigDecimal> subMap = (onlySum ? new TreeMap<String,BigDecimal>() : null);

			Iterator g_it = ((XArray)(it.next())).iterator();

			XDate g_date = (XDate)(g_it.next());
			String g_albaran = (String)(g_it.next());

			ResultSet rs = this.queryAlbaranLines(this.supplierCode,g_date,g_albaran);

			BigDecimal gross;

			while (rs.next())
				{
				gross = ArticlePricing.applyDiscountTotal(rs.getBigDecimal("UNIDADES"),rs.getBigDecimal("PRECIO"),rs.getBigDecimal("DESCUENTO"));

				total = total.add(gross);

				if (onlySum)
					{
					// DTOCOM and then DTOESP are applied in turn to the line gross.
					BigDecimal g_bruto = ArticlePricing.applyDiscount(gross,com);
					g_bruto = ArticlePricing.applyDiscount(g_bruto,esp);
					if (g_bruto.signum() != 0)
						{
						// The sign picks the account column: a positive amount uses COMPRAS and a
						// negative one ABCOMPRAS, while zero amounts are skipped. The article's
						// account wins over the family's, and CONTRAP is the last fallback.
						String dbField = (g_bruto.signum() > 0 ? "COMPRAS" : "ABCOMPRAS");
						String cuenta = rs.getString("A." + dbField);

						if (cuenta == null)
							{
							cuenta = rs.getString("F." + dbField);

							if (cuenta == null)
								cuenta = this.invoiceRow.getString("CONTRAP");
							}

						// Each line is converted on its own, so the rounded sum can differ from
						// converting the bucket totals; the difference is settled below.
						this.addToAccount(subMap,cuenta,this.convertAmount(g_bruto));
						}
					}
				}

			if (onlySum)
				{
				this.addDiscountEntries(this.supplierCode,g_date,g_albaran,this.invoiceRow,subMap);

				this.mergeAccounts(sumMap,subMap);
				}
			}

		if (needDoc)
			this.updateSupplierBalance(total);

		if (! onlySum)
			return(null);

		// Charges flagged with PORTESI or EMBALAJESI are posted to their parameter account, or to
		// CONTRAP when none is set.
		if (this.invoiceRow.getBoolean("PORTESI"))
			this.addToAccount(sumMap,(this.portesAccount != null ? this.portesAccount : this.invoiceRow.getString("CONTRAP")),this.convertedField("PORTES"));

		if (this.invoiceRow.getBoolean("EMBALAJESI"))
			this.addToAccount(sumMap,(this.embalajeAccount != null ? this.embalajeAccount : this.invoiceRow.getString("CONTRAP")),this.convertedField("EMBALAJES"));

		// Cuenta de mayor importe absoluto, que recibe la diferencia de redondeo:
		String vatAccount = null;
		BigDecimal vatAmount = Numbers.ZERO;
		BigDecimal g_bruto = Numbers.ZERO;

		// g_bruto here accumulates the signed map total while the largest absolute amount is
		// tracked; on a tie the first key in sorted order is kept, because the comparison is
		// strict.
		for (Map.Entry<String,BigDecimal> entry : sumMap.entrySet())
			{
			BigDecimal lineAmount = entry.getValue();

			g_bruto = g_bruto.add(lineAmount);
			lineAmount = lineAmount.abs();

			if (vatAmount.compareTo(lineAmount) < 0)
				{
				vatAmount = lineAmount;
				vatAccount = entry.getKey();
				}
			}

		BigDecimal g_brutoIva = Numbers.ZERO;

		// Recomputes the same amount from the invoice's IVA buckets: gross minus IDCOM minus IDESP
		// per bucket, plus freight and packaging in their chosen bucket.
		for (int i = 0; i < PurchaseInvoiceWriter.brutoSuffixes.length; i++)
			{
			BigDecimal brutoLine = this.invoiceRow.getBigDecimal("BRUTO" + PurchaseInvoiceWriter.brutoSuffixes[i]).subtract(this.invoiceRow.getBigDecimal("IDCOM" + PurchaseInvoiceWriter.brutoSuffixes[i]))
				.subtract(this.invoiceRow.getBigDecimal("IDESP" + PurchaseInvoiceWriter.brutoSuffixes[i]));

			if (this.invoiceRow.getBoolean("PORTESI"))
				{
				Integer g_tipoIva = (Integer)(this.invoiceRow.get("IVAPORTES"));

				// A null IVAPORTES matches index 0, the X bucket; IVAPORTES 2 matches index 2,
				// suffix '2'.
				if ((g_tipoIva == null && i == 0) || (g_tipoIva != null && i == g_tipoIva.intValue()))
					brutoLine = brutoLine.add(this.invoiceRow.getBigDecimal("PORTES"));
				}

			if (this.invoiceRow.getBoolean("EMBALAJESI"))
				{
				Integer g_tipoIva = (Integer)(this.invoiceRow.get("IVAEMBAL"));

				if ((g_tipoIva == null && i == 0) || (g_tipoIva != null && i == g_tipoIva.intValue()))
					brutoLine = brutoLine.add(this.invoiceRow.getBigDecimal("EMBALAJES"));
				}

			// Each bucket is converted separately, with the same rounding as convertAmount.
			g_brutoIva = g_brutoIva.add(this.convertAmount(brutoLine));
			}

		// g_bruto now becomes the difference: if the buckets give 100.00 and the accounts 99.99,
		// 0.01 is added to the largest account.
		g_bruto = g_brutoIva.subtract(g_bruto);

		if (g_bruto.signum() != 0)
			{
			// With an empty map the difference goes to CONTRAP, and addToAccount throws if that is
			// null too.
			if (vatAccount == null)
				vatAccount = this.invoiceRow.getString("CONTRAP");
			else if (! sumMap.containsKey(vatAccount))
				throw new SQLException();

			this.addToAccount(sumMap,vatAccount,g_bruto);
			}

		String imputationCode = this.invoiceRow.getString("IMPUTACION");

		// Rows come out in ascending account-code order because sumMap is a TreeMap.
		XArray g_lines = new XArray(sumMap.size());
		XArray rec;

		for (Map.Entry<String,BigDecimal> entry : sumMap.entrySet())
			{
			rec = new XArray(3);

			rec.add(entry.getKey());
			rec.add(imputationCode);
			rec.add(entry.getValue());

			g_lines.add(rec);
			}

		return(g_lines);
		}

	/**
	 * Called only when account sums are built, once per albaran with that albaran's own map before
	 * it is merged, so any amounts it adds also count in the rounding adjustment.
	 */
	protected void addDiscountEntries (Integer g_supplier, XDate g_date, String g_albaran, SQLRow g_invoiceRow, TreeMap<String,BigDecimal> accounts)
		{
		// Sin efecto; puede redefinirse en subclases.
		}

	/**
	 * Lowers PDTFACT by the gross total; an update that touches no row means no supplier matched
	 * the code, and raises SQLException.
	 */
	private void updateSupplierBalance (BigDecimal total)
		throws SQLException
		{
		if (this.supplierBalanceUpdate == null)
			this.supplierBalanceUpdate = this.prepareStatement2("UPDATE PROVEEDORES SET PDTFACT=PDTFACT-? WHERE CODIGO=?");

		this.supplierBalanceUpdate.setObject(1,total);
		this.supplierBalanceUpdate.setObject(2,this.supplierCode);

		if (this.supplierBalanceUpdate.executeUpdate() == 0)
			throw new SQLException();
		}

	/**
	 * Accumulates an amount on an account; a null account means no counterpart was configured and
	 * raises an error. An account whose total returns to zero is removed, so 50.00 then -50.00
	 * leaves no entry, and the map holds only non-zero amounts.
	 */
	protected void addToAccount (TreeMap<String,BigDecimal> accounts, String cuenta, BigDecimal amount)
		throws SQLException
		{
		if (cuenta == null)
			throw new SQLException("No se ha definido la contrapartida.");

		BigDecimal cuentaAmount = accounts.get(cuenta);

		if (cuentaAmount == null)
			cuentaAmount = amount;
		else
			cuentaAmount = cuentaAmount.add(amount);

		if (cuentaAmount.signum() == 0)
			accounts.remove(cuenta);
		else
			accounts.put(cuenta,cuentaAmount);
		}

	/**
	 * Merging through addToAccount drops accounts that cancel out across albaranes.
	 */
	private void mergeAccounts (TreeMap<String,BigDecimal> dst, TreeMap<String,BigDecimal> src)
		throws SQLException
		{
		for (Map.Entry<String,BigDecimal> entry : src.entrySet())
			this.addToAccount(dst,entry.getKey(),entry.getValue());
		}

	/**
	 * Parameters bind PROVEEDOR, FECHA and NUMERO in that order. Because the statement is reused,
	 * each returned ResultSet must be read fully before the next albaran's lines are queried, as
	 * both callers do.
	 */
	private ResultSet queryAlbaranLines (Integer g_supplier, XDate g_date, String g_albaran)
		throws SQLException
		{
		if (this.albaranLinesQuery == null)
			this.albaranLinesQuery = this.prepareStatement2("SELECT UNIDADES,PRECIO,DESCUENTO,TIPOIVA,A.COMPRAS," +
				"A.ABCOMPRAS,F.COMPRAS,F.ABCOMPRAS FROM COMALBLIN,ARTICULOS A,FAMILIAS F WHERE ARTICULO=A.CODIGO " +
				"AND A.FAMILIA=F.CODIGO ORDER BY PROVEEDOR,FECHA,NUMERO " + "INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");

		int pos = 1;

		this.albaranLinesQuery.setObject(pos++,g_supplier);
		this.albaranLinesQuery.setObject(pos++,g_date);
		this.albaranLinesQuery.setObject(pos++,g_albaran);

		return(this.albaranLinesQuery.executeQuery());
		}

	/**
	 * Returns the amount unchanged when CAMBIO equals 1 in value (1.000 counts). Otherwise it
	 * multiplies and rounds to 2 decimals half up: 12.35 at 1.1 gives 13.585, stored as 13.59.
	 */
	protected BigDecimal convertAmount (BigDecimal amount)
		{
		BigDecimal rate = this.invoiceRow.getBigDecimal("CAMBIO");

		return(rate.compareTo(Numbers.ONE) == 0 ? amount : amount.multiply(rate).setScale(2,RoundingMode.HALF_UP));
		}

	private BigDecimal convertedField (String field)
		{
		return(this.convertAmount(this.invoiceRow.getBigDecimal(field)));
		}

	/**
	 * @param docFile is null, or a {@code XArray} of length 3: {String}name, {Integer}jdbcType, {InputStream}blob.
	 */
	private void attachDocument (XArray docFile)
		throws SQLException
		{
		// Without a document file, nothing in the document table is touched.
		if (docFile == null)
			return;

		int i = 0;

		String name = (String) docFile.get(i++);
		// Unboxing throws NullPointerException if the type entry is null.
		int jdbcType = (Integer) docFile.get(i++);
		InputStream blob = (InputStream) docFile.get(i++);

		assert(i == docFile.size());

		// Reads the register key and FECHAREG from the ivaRegister row, so this must run after
		// registerIva.
		SQLRow ivaRecord = this.ivaRegister.getRow();

		XMap filterMap = new XMap();

		filterMap.put("ANYO",ivaRecord.get("ANYO"));
		filterMap.put("SERIE",ivaRecord.get("SERIE"));
		filterMap.put("NUMERO",ivaRecord.get("NUMERO"));
		filterMap.put("FECHA",ivaRecord.get("FECHAREG"));
		filterMap.put("NOMBRE",name);

		if (this.documentAttacher == null)
			{
			this.documentAttacher = new BlobFileTable();
			this.documentAttacher.copyFrom(this);
			this.documentAttacher.setTable("DOCIVASOP","FILE");
			}

		// removeMatching runs with the register key ANYO, SERIE and NUMERO before insertFile adds
		// the new file under filterMap.
		this.documentAttacher.removeMatching("IVASOP","ANYO,SERIE,NUMERO",ivaRecord.get("ANYO"),ivaRecord.get("SERIE"),ivaRecord.get("NUMERO"));

		this.documentAttacher.insertFile(filterMap,name,jdbcType,blob);
		}

	/**
	 * Returns queued rows in the order execute added them, then null once the queue is empty.
	 */
	@Override
	public SQLRow nextRow ()
		{
		return(this.resultQueue.isEmpty() ? null : (SQLRow)(this.resultQueue.removeFirst()));
		}

	/**
	 * Closes every prepared statement and nulls it so that a later execute prepares it again,
	 * closes the three helpers, and empties the queue so that nextRow returns null.
	 */
	@Override
	public void close ()
		throws SQLException
		{
		this.closeResource(this.supplierQuery);
		this.supplierQuery = null;

		this.closeResource(this.seriesQuery);
		this.seriesQuery = null;

		this.closeResource(this.reccQuery);
		this.reccQuery = null;

		this.closeResource(this.albaranCheckQuery);
		this.albaranCheckQuery = null;

		this.closeResource(this.albaranLinesQuery);
		this.albaranLinesQuery = null;

		this.closeResource(this.paymentFormQuery);
		this.paymentFormQuery = null;

		this.closeResource(this.accountNameQuery);
		this.accountNameQuery = null;

		this.closeResource(this.imputationNameQuery);
		this.imputationNameQuery = null;

		this.closeResource(this.invoiceCheckQuery);
		this.invoiceCheckQuery = null;

		this.closeResource(this.invoiceInsert);
		this.invoiceInsert = null;

		this.closeResource(this.supplierBalanceUpdate);
		this.supplierBalanceUpdate = null;

		this.closeResource(this.ivaRegister);

		this.closeResource(this.albaranLines);

		this.closeResource(this.documentAttacher);

		this.resultQueue.clear();
		}
	}
