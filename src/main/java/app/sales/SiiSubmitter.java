/*
 * Sends pending issued and received VAT invoice records to the Spanish tax agency's SII SOAP
 * services and stores the answers in the database. open loads the mail and certificate settings,
 * then runs the issued step and then the received step, each repeated in batches of at most 10000
 * invoices. A batch locks the tables and inserts a SIIENVIOS row. It then walks each series query
 * and that series' detail query, adding one XML record per invoice while flagging the invoice as
 * sent and logging it. Finally it sends the envelope and writes the batch status and each rejected
 * record back. Queries and prepared statements are cached in fields across batches and released by
 * close, which open calls first.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.ConnectionBase;

import jakarta.xml.soap.SOAPException;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lib.util.SmtpMailer;
import lib.util.SystemUtil;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;
import lib.util.XorStringCodec;

/**
 * One instance keeps its configuration and cached statements in fields between calls, so it
 * handles one run at a time: each open starts by calling close and then overwrites every setting
 * field.
 */
public class SiiSubmitter extends ConnectionBase {

    /**
     * Series queries, one per direction: each returns the CODIGO of every series of the wanted
     * invoice and operation type. The SQL text is built on first use and then reused with new
     * parameters.
     */
    private SQLQuery issuedQuery;
    private SQLQuery receivedQuery;
    /**
     * Per-series detail queries. recordSentInvoice, addVatBreakdown, totalVat and getDescription
     * choose between issued and received behaviour by comparing a query's identity with these two
     * fields.
     */
    private SQLQuery issuedDetailQuery;
    private SQLQuery receivedDetailQuery;
    private Statement lockStatement;
    private PreparedStatement posLookupStatement;
    /**
     * SIIENVIO flag updates for IVAREP and IVASOP. They are created in recordSentInvoice and are
     * also used by resetSentFlags to clear the flags again.
     */
    private PreparedStatement issuedFlagUpdate;
    private PreparedStatement receivedFlagUpdate;
    private PreparedStatement batchInsertStatement;
    private PreparedStatement issuedInsertStatement;
    private PreparedStatement receivedInsertStatement;
    private PreparedStatement batchUpdateStatement;
    private PreparedStatement issuedResultUpdate;
    private PreparedStatement receivedResultUpdate;
    private PreparedStatement issuedResetSelect;
    private PreparedStatement receivedResetSelect;
    private Certificate certificate;
    private String taxpayerName;
    private String taxpayerNif;
    private String mailTo;
    private boolean autoSend;
    private boolean production;
    /**
     * Upper bound on FECHAREG, embedded in the detail queries' SQL when they are built. It stays
     * null when explicit keys are selected, and then no upper bound applies.
     */
    private XDate cutoffDate;
    private SmtpMailer mailer;
    /**
     * When set, this forces the regime key (16 for issued invoices, 14 for most received ones) and
     * gives a fixed description to every record.
     */
    private boolean priorPeriod;
    private String xmlVersion;
    private String batchType;
    private String codeFilter;
    /**
     * Formatted invoice numbers from formatInvoiceNumber that restrict the run. Null means every
     * pending invoice is eligible.
     */
    private Set selectedKeys;
    /**
     * Lazily cached answer to whether CAJASPVH exists. close resets it to null so the next run
     * checks again.
     */
    private Boolean posTableExists;

    private static final String productionIssuedUrl;
    private static final String productionReceivedUrl;
    private static final String testIssuedUrl;
    private static final String testReceivedUrl;

    static {
        // Production and test hosts share the same service paths, so the four endpoints are the
        // two bases crossed with the issued (fe) and received (fr) paths.
        String productionBase = "https://www1.agenciatributaria.gob.es/wlpl/SSII-FACT/ws/";
        String testBase = "https://prewww1.aeat.es/wlpl/SSII-FACT/ws/";
        String issuedPath = "fe/SiiFactFEV1SOAP";
        productionIssuedUrl = productionBase + issuedPath;
        testIssuedUrl = testBase + issuedPath;
        String receivedPath = "fr/SiiFactFRV1SOAP";
        productionReceivedUrl = productionBase + receivedPath;
        testReceivedUrl = testBase + receivedPath;
    }

    // The argument array contains the following arguments:
    //
    // taxpayer-name, taxpayer-nif, keystore-password, [prior-period, xml-version, batch-type, code-filter, selected-keys]
    @Override
    public void run(XArray arguments) throws SQLException {
        // The first three arguments are required and cast in order. The remaining five are read
        // only together: when a sixth element exists, all five optional values must follow it in
        // the listed order.
        Iterator iterator = arguments.iterator();
        String taxpayerNameArg = (String) iterator.next();
        String taxpayerNifArg = (String) iterator.next();
        String keystorePassword = (String) iterator.next();
        boolean priorPeriodArg = false;
        String xmlVersionArg = "A0";
        String batchTypeArg = null;
        String codeFilterArg = null;
        // With no optional arguments the run keeps the defaults: current period, version A0, both
        // directions, no series filter and no key selection.
        HashSet keys = null;
        if (iterator.hasNext()) {
            priorPeriodArg = (Boolean) iterator.next();
            xmlVersionArg = (String) iterator.next();
            batchTypeArg = (String) iterator.next();
            codeFilterArg = (String) iterator.next();
            // An empty or null key array becomes null here, so it means "no selection" rather than
            // "select nothing".
            keys = toStringSet((XArray) iterator.next());
            assert !iterator.hasNext();
        }
        // An interactive call: any failure is thrown back as an SQLException instead of being
        // mailed, and the disabled automatic-send setting does not stop the run.
        open(taxpayerNameArg, taxpayerNifArg, keystorePassword,
             /* requireAutoSend= */ false, priorPeriodArg, xmlVersionArg, batchTypeArg, codeFilterArg, keys);
    }

    /**
     * Converts each element with toString so that matchesFilter can compare it against formatted
     * invoice numbers.
     */
    private HashSet toStringSet(XArray array) {
        if (array == null || array.isEmpty())
            return null;
        HashSet set = new HashSet();
        for (Object element: array)
            set.add(element.toString());
        return set;
    }

    /**
     * Unattended entry point. It returns false without sending when automatic sending is off. The
     * certificate password comes from the database, and failures other than SQL errors are mailed
     * instead of thrown.
     */
    public boolean connect(String taxpayerNameArg, String taxpayerNifArg) throws SQLException {
        return open(taxpayerNameArg, taxpayerNifArg, null,
                    /* requireAutoSend= */ true, /* priorPeriod= */ false, "A0",
                    /* batchType= */ null, /* codeFilter= */ null, /* selectedKeys= */ null);
    }

    private boolean open(String taxpayerNameArg, String taxpayerNifArg, String keystorePassword,
                         boolean requireAutoSend, boolean priorPeriodArg, String xmlVersionArg,
                         String batchTypeArg, String codeFilterArg, Set keys) throws SQLException {
        // close has to run before the new settings are stored. The cached queries embed codeFilter
        // and cutoffDate in their SQL text, so stale statements would otherwise keep the previous
        // run's filters.
        close();
        taxpayerName = taxpayerNameArg;
        taxpayerNif  = taxpayerNifArg;
        priorPeriod  = priorPeriodArg;
        xmlVersion   = xmlVersionArg;
        batchType    = batchTypeArg;
        codeFilter   = codeFilterArg;
        selectedKeys = keys;
        // loadSiiConfig also computes cutoffDate from selectedKeys, so selectedKeys must be
        // assigned before this call.
        if (!loadSiiConfig(requireAutoSend))
            return false;
        try {
            loadKeystore(keystorePassword);

            // Issued invoices are sent to completion before any received batch starts. A failure
            // in the issued step skips the received step entirely for this run.
            runUntilDone(this::sendIssued);
            runUntilDone(this::sendReceived);

        }
        catch (Exception e) {
            // Reached only for non-SQL failures or SQL failures thrown inside the sends. The batch
            // that failed is rolled back, so its invoices stay pending for the next run. In
            // unattended mode the error is mailed and open still returns true.
            rollbackTransaction();
            reportError(requireAutoSend, e);
        }
        return true;
    }

    // Repeats the step while it reports a full batch of 10000 invoices.
    private void runUntilDone(BatchStep step) throws SOAPException,
        InterruptedIOException, SocketException, SQLException {
        int n;
        do {
            // Each call builds and sends one new batch. Invoices flagged in earlier batches drop
            // out of the detail queries' SIIENVIO=FALSE range, so the next call continues with the
            // ones still pending. A count of exactly 10000 means more may remain; any lower count
            // ends the loop, including a run that lands on exactly 10000 with nothing left, which
            // just costs one empty call.
            n = step.run();
            assert n <= 10000;
        }
        while (n == 10000);
    }

    private boolean loadSiiConfig(boolean requireAutoSend) throws SQLException {
        try (Statement statement = createStatement2()) {
            // Settings are read from the single PARIVA row with CODIGO 1, covering both the SII
            // switches and the SMTP account used for reports.
            ResultSet resultSet = statement.executeQuery("SELECT SIIAUTO,SIIPROD,SIIDIAS," +
                                                         "MAILFROM,MAILTO,MAILSMTP,MAILPORT," +
                                                         "MAILSECUR,MAILTRUST,MAILUSER,MAILPASS " +
                                                         "FROM PARIVA WHERE CODIGO=1");
            resultSet.next();
            production = resultSet.getBoolean("SIIPROD");
            // Automatic sending counts as enabled only in production. For example, SIIAUTO true
            // with SIIPROD false makes connect return false.
            autoSend = resultSet.getBoolean("SIIAUTO") && production;
            if (requireAutoSend && !autoSend)
                return false;
            mailTo = resultSet.getString("MAILTO");
            cutoffDate = null;
            // The cutoff applies only to unselected runs. Its date is today minus (1 + SIIDIAS)
            // days, so with SIIDIAS 3 and today being the 10th, only invoices registered before
            // the 6th are sent.
            if (selectedKeys == null) {
                int days = resultSet.getInt("SIIDIAS");
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(new XDate());
                calendar.add(Calendar.DAY_OF_MONTH, -1 - days);
                cutoffDate = new XDate(calendar);
            }
            // The recipient is required even for interactive runs, because saveResponse mails
            // every batch that is not fully correct.
            if (mailTo == null)
                throw new SQLException("No se ha definido el la dirección de correo " +
                                       "del destinatario de los mensajes del SII.");
            // MAILPORT is read as an object and cast, so a null port reaches SmtpMailer as null
            // rather than zero.
            mailer = new SmtpMailer(resultSet.getString("MAILSMTP"),
                                    (Integer) resultSet.getObject("MAILPORT"),
                                    resultSet.getString("MAILUSER"),
                                    resultSet.getBytes("MAILPASS"),
                                    resultSet.getString("MAILSECUR"),
                                    resultSet.getBoolean("MAILTRUST"),
                                    resultSet.getString("MAILFROM"));
            return true;
        }
    }

    /**
     * Builds the client certificate from the stored keystore row with CODIGO 1. An explicit
     * password wins; otherwise the stored PASSWD is decoded, and an undecodable value stops the
     * run with an SQLException.
     */
    private void loadKeystore(String keystorePassword) throws SQLException {
        try (Statement statement = createStatement2()) {
            ResultSet resultSet = statement.executeQuery("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE " +
                                                         "WHERE CODIGO=1");
            if (!resultSet.next())
                throw new SQLException("No se ha configurado el certificado digital.");
            byte[] keystore = resultSet.getBytes("KEYSTORE");
            if (keystorePassword == null) {
                keystorePassword = XorStringCodec.decode(resultSet.getBytes("PASSWD"));
                if (keystorePassword == null)
                    throw new SQLException("No se ha indicado la contraseña del certificado.");
            }
            certificate = new Certificate(keystore, keystorePassword);
        }
    }

    /**
     * Chooses the production or test endpoint, lets address apply any override, and has the
     * certificate turn the result into the URL the SOAP client connects to.
     */
    private URL issuedUrl() {
        String path = production ? productionIssuedUrl : testIssuedUrl;
        return certificate.urlFor(address(path));
    }

    private URL receivedUrl() {
        String path = production ? productionReceivedUrl : testReceivedUrl;
        return certificate.urlFor(address(path));
    }

    /**
     * The setting fact.sii names another base address for both services (the stand-in on this
     * machine, stubs/app/sales/SiiService); the service's path follows it.
     */
    private static String address(String url) {
        String base = System.getProperty("fact.sii");
        // Everything after "/ws/" is kept, so for the issued endpoint the result is the property's
        // value followed by "fe/SiiFactFEV1SOAP". The base therefore needs its own trailing
        // separator.
        return base == null ? url : base + url.substring(url.indexOf("/ws/") + 4);
    }

    /**
     * SQL errors always propagate unchanged. Other errors are wrapped with their original stack
     * trace, then thrown in interactive mode or mailed in unattended mode, where open afterwards
     * returns normally.
     */
    private void reportError(boolean requireAutoSend, Exception e) throws SQLException {
        if (e instanceof SQLException)
            throw (SQLException) e;
        SQLException sqlException = new SQLException(e);
        sqlException.setStackTrace(e.getStackTrace());
        if (!requireAutoSend)
            throw sqlException;
        try {
            // The stack trace is rendered into memory and mailed as the body. A mail failure
            // becomes an SQLException through SystemUtil, so an unattended run still reports that
            // something went wrong.
            try (CharArrayWriter charArrayWriter = new CharArrayWriter()) {
                try (PrintWriter printWriter = new PrintWriter(charArrayWriter)) {
                    e.printStackTrace(printWriter);
                    mailer.send(mailTo, "Cont4 - SII error", charArrayWriter.toString());
                }
            }
        }
        catch (IOException ioException) {
            throw SystemUtil.toSQLException(ioException);
        }
    }

    //
    // Issued invoices
    //

    private int sendIssued() throws SOAPException, InterruptedIOException, SocketException, SQLException {
        // A batchType of IVAREP limits the run to issued invoices. Any other non-null value skips
        // this step, and the 0 returned here ends runUntilDone.
        if ((batchType != null) && !batchType.equals("IVAREP"))
            return 0;
        // The SOAP client is closed when the batch ends, so each batch opens its own connection.
        try (SoapClient client = new SoapClient(issuedUrl())) {
            return sendIssuedBatch(client);
        }
    }

    private int sendIssuedBatch(SoapClient client) throws SOAPException, InterruptedIOException, SocketException, SQLException {
        if ((batchType != null) && !batchType.equals("IVAREP"))
            return 0;
        // One envelope collects every record of the batch. n2p maps each record's response key to
        // its PendingInvoice so that answer lines can be traced back to database rows.
        EnvelopeBuilder envelope =
            new EnvelopeBuilder(xmlVersion, "FacturasEmitidas",taxpayerName, taxpayerNif);
        int sentInvoicesCount = 0;
        HashMap n2p = new HashMap();
        String batchName = "Facturas emitidas";
        // This call also takes the table locks, so the batch row and every flag change that
        // follows happen under them.
        Integer queueRecordNumber = insertBatch(batchName);
        // The seven series kinds are filled in a fixed order into the same envelope. Once the
        // count reaches 10000, every later processInvoices call returns straight away, so the
        // later kinds wait for the next batch.
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedNormal, this::addIssued);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedRectified, this::addIssuedRectified);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedTicket, this::addIssuedTicket);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedIntraEU, this::addIssuedExemptE5);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedRectifiedIntraEU, this::addIssuedRectifiedExemptE5);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedExport, this::addIssuedExemptE2);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryIssuedRectifiedExport, this::addIssuedRectifiedExemptE2);
        // Nothing was added, so the transaction is rolled back to drop the empty SIIENVIOS row and
        // release the locks instead of sending an empty envelope.
        if (sentInvoicesCount == 0) {
            rollbackTransaction();
            return 0;
        }
        // The envelope itself is passed as the request, so its XML text can be stored next to the
        // response in SIIENVIOS.
        saveIssuedResult(n2p, queueRecordNumber, envelope, client.send(envelope));
        return sentInvoicesCount;
    }

    private boolean addIssued(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildIssuedInvoice(n2p, envelope, /* rectified= */ false);
    }

    private boolean addIssuedRectified(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildIssuedInvoice(n2p, envelope, /* rectified= */ true);
    }

    /**
     * Builds a standard (F1) or rectifying (R1, type I) issued invoice. The regime is 03 when the
     * series is flagged REBU, 01 otherwise, and 16 in prior-period runs. The breakdown goes under
     * services or under the invoice depending on S.SERVICIOS.
     */
    private boolean buildIssuedInvoice(Map n2p, EnvelopeBuilder envelope, boolean rectified) throws SOAPException, SQLException {
        XmlElement root = envelope.root();
        // Period and ID come first because they are read from the current detail row, which must
        // still be positioned on this invoice.
        addPeriod(root, issuedDetailQuery);
        addInvoiceId(n2p, root);
        XmlElement issued = root.child("siiLR", "FacturaExpedida");
        issued.value("sii", "TipoFactura", rectified ? "R1" : "F1");
        if (rectified)
            issued.value("sii", "TipoRectificativa", "I");
        String operationRegime = issuedDetailQuery.getBoolean("S.REBU") ? "03" : "01";
        if (priorPeriod)
            operationRegime = "16";
        issued.value("sii", "ClaveRegimenEspecialOTrascendencia", operationRegime);
        issued.value("sii", "DescripcionOperacion", getDescription(issuedDetailQuery));
        XmlElement counterparty = issued.child("sii", "Contraparte");
        counterparty.value("sii", "NombreRazon", issuedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(counterparty, issuedDetailQuery);
        XmlElement breakdown = issued.child("sii", "TipoDesglose");
        if (issuedDetailQuery.getBoolean("S.SERVICIOS"))
            addServiceBreakdown(breakdown);
        else
            addSubjectBreakdown(breakdown);
        return true;
    }

    /**
     * Ticket series carry no counterparty. A row without TICKETINI is sent as a simplified invoice
     * (F2); a row with a ticket range is sent as a summary (F4), and addInvoiceId then adds the
     * range's end number.
     */
    private boolean addIssuedTicket(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        XmlElement root = envelope.root();
        addPeriod(root, issuedDetailQuery);
        addInvoiceId(n2p, root);
        boolean simplified = issuedDetailQuery.get("TICKETINI") == null;
        XmlElement issued = root.child("siiLR", "FacturaExpedida");
        issued.value("sii", "TipoFactura", simplified ? "F2" : "F4");
        String operationRegime = "01";
        if (priorPeriod)
            operationRegime = "16";
        issued.value("sii", "ClaveRegimenEspecialOTrascendencia", operationRegime);
        issued.value("sii", "DescripcionOperacion", getDescription(issuedDetailQuery));
        XmlElement breakdown = issued.child("sii", "TipoDesglose");
        addSubjectBreakdown(breakdown);
        return true;
    }

    private boolean addIssuedExemptE5(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildIssuedExempt(n2p, envelope, "01", "E5", /* rectified= */ false);
    }

    private boolean addIssuedRectifiedExemptE5(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildIssuedExempt(n2p, envelope, "01", "E5", /* rectified= */ true);
    }

    private boolean addIssuedExemptE2(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildIssuedExempt(n2p, envelope, "02", "E2", /* rectified= */ false);
    }

    private boolean addIssuedRectifiedExemptE2(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildIssuedExempt(n2p, envelope, "02", "E2", /* rectified= */ true);
    }

    /**
     * Fully exempt issued invoices: intra-EU series pass regime 01 with cause E5 and export series
     * pass regime 02 with cause E2. The whole converted base, including exempt base and expenses,
     * is reported as a single exempt amount.
     */
    private boolean buildIssuedExempt(Map n2p, EnvelopeBuilder envelope, String regimeKey, String exemptionCode, boolean rectified) throws SOAPException, SQLException {
        XmlElement root = envelope.root();
        addPeriod(root, issuedDetailQuery);
        addInvoiceId(n2p, root);
        XmlElement issued = root.child("siiLR", "FacturaExpedida");
        issued.value("sii", "TipoFactura", rectified ? "R1" : "F1");
        if (rectified)
            issued.value("sii", "TipoRectificativa", "I");
        String operationRegime = regimeKey;
        if (priorPeriod)
            operationRegime = "16";
        issued.value("sii", "ClaveRegimenEspecialOTrascendencia", operationRegime);
        issued.value("sii", "DescripcionOperacion", getDescription(issuedDetailQuery));
        XmlElement counterparty = issued.child("sii", "Contraparte");
        counterparty.value("sii", "NombreRazon", issuedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(counterparty, issuedDetailQuery);
        XmlElement detail = issued.child("sii", "TipoDesglose")
            .child("sii", "DesgloseTipoOperacion")
            .child("sii", "Entrega")
            .child("sii", "Sujeta")
            .child("sii", "Exenta")
            .child("sii", "DetalleExenta");
        detail.value("sii", "CausaExencion", exemptionCode);
        detail.value("sii", "BaseImponible", totalBase(issuedDetailQuery));
        return true;
    }

    private void addInvoiceId(Map n2p, XmlElement root) throws SOAPException, SQLException {
        // The key is built from the taxpayer's NIF because the answer line echoes the issuer NIF
        // sent under IDEmisorFactura.
        String documentNumber = buildInvoiceNumber();
        n2p.put(invoiceKey(taxpayerNif, documentNumber), new PendingInvoice(issuedDetailQuery));
        XmlElement id = root.child("siiLR", "IDFactura");
        id.child("sii", "IDEmisorFactura")
            .value("sii", "NIF", taxpayerNif);
        id.value("sii", "NumSerieFacturaEmisor", documentNumber);
        // Only ticket-range rows have TICKETFIN, which marks the last ticket of the summarised
        // range.
        Integer ticketEnd = issuedDetailQuery.getInteger("TICKETFIN");
        if (ticketEnd != null)
            id.value("sii", "NumSerieFacturaEmisorResumenFin", ticketEnd);
        id.value("sii", "FechaExpedicionFacturaEmisor", issuedDetailQuery.get("FECHAREG"));
    }

    /**
     * Exempt detail is added before the taxed detail, and either may be left out when its amounts
     * are zero, so an invoice with all amounts zero leaves Sujeta empty.
     */
    private void addSubjectBreakdown(XmlElement breakdown) throws SOAPException {
        XmlElement subject = breakdown.child("sii", "DesgloseFactura")
            .child("sii", "Sujeta");
        addExemptDetail(subject);
        addVatDetail(subject);
    }

    private void addServiceBreakdown(XmlElement breakdown) throws SOAPException {
        XmlElement subject = breakdown.child("sii", "DesgloseTipoOperacion")
            .child("sii", "PrestacionServicios")
            .child("sii", "Sujeta");
        addExemptDetail(subject);
        addVatDetail(subject);
    }

    /**
     * The exempt part is BASEEX plus GASTOSF after currency conversion, reported with cause E6 and
     * left out entirely when it sums to zero.
     */
    private void addExemptDetail(XmlElement subject) throws SOAPException {
        BigDecimal exemptBase = baseWithExpenses(issuedDetailQuery);
        if (exemptBase.signum() != 0) {
            XmlElement detail = subject.child("sii", "Exenta")
                .child("sii", "DetalleExenta");
            detail.value("sii", "CausaExencion", "E6");
            detail.value("sii", "BaseImponible", exemptBase);
        }
    }

    private void addVatDetail(XmlElement subject) throws SOAPException {
        boolean hasAmounts = false;
        // NoExenta is written only if at least one of the four rate slots has a non-zero base or
        // fee. The test reads the stored amounts, not the converted ones.
        for (int i = 1; i <= 4 && !hasAmounts; ++i)
            if (issuedDetailQuery.getBigDecimal("IVABIM" + i).signum() != 0
                || issuedDetailQuery.getBigDecimal("IVAIMP" + i).signum() != 0)
                hasAmounts = true;
        if (!hasAmounts)
            return;
        XmlElement notExempt = subject.child("sii", "NoExenta");
        // Reverse-charge series report S2, others S1.
        notExempt.value("sii", "TipoNoExenta", issuedDetailQuery.getBoolean("S.ISP") ? "S2" : "S1");
        addVatBreakdown(notExempt.child("sii", "DesgloseIVA"), issuedDetailQuery);
    }

    //
    // Received invoices
    //

    private int sendReceived() throws SOAPException, InterruptedIOException, SocketException, SQLException {
        // A batchType of IVASOP limits the run to received invoices; any other non-null value
        // skips this step.
        if (batchType != null && !batchType.equals("IVASOP"))
            return 0;
        try (SoapClient client = new SoapClient(receivedUrl())) {
            return sendReceivedBatch(client);
        }
    }

    private int sendReceivedBatch(SoapClient client) throws SOAPException, InterruptedIOException, SocketException, SQLException {
        EnvelopeBuilder envelope =
            new EnvelopeBuilder(xmlVersion, "FacturasRecibidas", taxpayerName, taxpayerNif);
        int sentInvoicesCount = 0;
        HashMap n2p = new HashMap();
        String batchName = "Facturas recibidas";
        Integer queueRecordNumber = insertBatch(batchName);
        // The import series query runs twice: first with the DUA handler, which accepts only rows
        // flagged S.DUA that have a DUANUMERO, then with the non-DUA handler, which accepts only
        // rows not flagged S.DUA. A handler returning false leaves that row neither recorded nor
        // counted.
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedNormal, this::addReceived);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedRectified, this::addReceivedRectified);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedIntraEU, this::addReceivedIntraEU);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedRectifiedIntraEU, this::addReceivedRectifiedIntraEU);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedImport, this::addReceivedDua);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedRectifiedImport, this::addReceivedRectifiedDua);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedImport, this::addReceivedNoDua);
        sentInvoicesCount = processInvoices(n2p, envelope, queueRecordNumber, batchName, sentInvoicesCount, this::queryReceivedRectifiedImport, this::addReceivedRectifiedNoDua);
        if (sentInvoicesCount == 0) {
            rollbackTransaction();
            return 0;
        }
        saveReceivedResult(n2p, queueRecordNumber, envelope, client.send(envelope));
        return sentInvoicesCount;
    }

    /**
     * Series flagged AGYP use the special-regime compensation layout; all others use the regular
     * received layout.
     */
    private boolean addReceived(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        if (receivedDetailQuery.getBoolean("S.AGYP"))
            return buildReceivedAgyp(n2p, envelope, /* rectified= */ false);
        else
            return buildReceivedRegular(n2p, envelope, /* rectified= */ false);
    }

    private boolean addReceivedRectified(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        if (receivedDetailQuery.getBoolean("S.AGYP"))
            return buildReceivedAgyp(n2p, envelope, /* rectified= */ true);
        else
            return buildReceivedRegular(n2p, envelope, /* rectified= */ true);
    }

    private boolean buildReceivedRegular(Map n2p, EnvelopeBuilder envelope, boolean rectified) throws SOAPException, SQLException {
        String operationRegime = "01";
        // Regime 12 is chosen when the series' S.INMUEBLE column is "A", otherwise 01.
        if ("A".equals(receivedDetailQuery.getString("S.INMUEBLE")))
            operationRegime = "12";
        return buildReceivedInvoice(n2p, envelope, rectified, "F1", operationRegime, true, "operaciones de régimen general");
    }

    private boolean addReceivedIntraEU(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildReceivedIntraEU(n2p, envelope, /* rectified= */ false);
    }

    private boolean addReceivedRectifiedIntraEU(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildReceivedIntraEU(n2p, envelope, /* rectified= */ true);
    }

    private boolean buildReceivedIntraEU(Map n2p, EnvelopeBuilder envelope, boolean rectified) throws SOAPException, SQLException {
        return buildReceivedInvoice(n2p, envelope, rectified, "F1", "09", true, "adquisiciones intracomunitarias");
    }

    /**
     * Shared builder for regular, intra-EU and non-DUA import invoices. invoiceType is replaced by
     * R1 for rectifying ones, priorPeriod forces regime 14, and reverse charge is refused with an
     * SQLException when allowIsp is false, naming the rejected kind through description.
     */
    private boolean buildReceivedInvoice(Map n2p, EnvelopeBuilder envelope, boolean rectified, String invoiceType, String operationRegime, boolean allowIsp, String description) throws SOAPException, SQLException {
        XmlElement root = envelope.root();
        addPeriod(root, receivedDetailQuery);
        addReceivedInvoiceId(n2p, root);
        XmlElement invoice = root.child("siiLR", "FacturaRecibida");
        invoice.value("sii", "TipoFactura", rectified ? "R1" : invoiceType);
        if (rectified)
            invoice.value("sii", "TipoRectificativa", "I");
        XDate operationDate = receivedDetailQuery.getDate("FECHAOPE");
        if (operationDate != null)
            invoice.value("sii", "FechaOperacion", operationDate);
        if (priorPeriod)
            operationRegime = "14";
        invoice.value("sii", "ClaveRegimenEspecialOTrascendencia", operationRegime);
        invoice.value("sii", "DescripcionOperacion", getDescription(receivedDetailQuery));
        XmlElement breakdownInvoice = invoice.child("sii", "DesgloseFactura");
        // The same VAT detail goes under either InversionSujetoPasivo or DesgloseIVA depending on
        // the series' reverse-charge flag.
        boolean reverseCharge = receivedDetailQuery.getBoolean("S.ISP");
        if (reverseCharge && !allowIsp)
            throw new SQLException("No se permiten " + description + " con inversión del sujeto pasivo.");
        XmlElement breakdown =
            breakdownInvoice.child("sii", reverseCharge ? "InversionSujetoPasivo" : "DesgloseIVA");
        addVatBreakdown(breakdown, receivedDetailQuery);
        XmlElement counterparty = invoice.child("sii", "Contraparte");
        counterparty.value("sii", "NombreRazon", receivedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(counterparty, receivedDetailQuery);
        XDate entryDate = receivedDetailQuery.getDate("FECHAREG");
        // The deductible fee is the sum of the four VAT fees (converted when a rate applies).
        // totalVat leaves out the surcharge for received invoices, even though addVatBreakdown
        // adds it to each line's fee.
        BigDecimal deductibleFee = totalVat(receivedDetailQuery);
        invoice.value("sii", "FechaRegContable", entryDate);
        invoice.value("sii", "CuotaDeducible", deductibleFee);
        return true;
    }

    /**
     * Special-regime received invoices (F6 or R1, key 02) report each non-zero rate slot as a
     * compensation percentage and amount, preceded by a line holding only the exempt base when
     * that base is non-zero. Reverse charge is rejected here.
     */
    private boolean buildReceivedAgyp(Map n2p, EnvelopeBuilder envelope, boolean rectified) throws SOAPException, SQLException {
        XmlElement root = envelope.root();
        addPeriod(root, receivedDetailQuery);
        addReceivedInvoiceId(n2p, root);
        XmlElement invoice = root.child("siiLR", "FacturaRecibida");
        invoice.value("sii", "TipoFactura", rectified ? "R1" : "F6");
        if (rectified)
            invoice.value("sii", "TipoRectificativa", "I");
        XDate operationDate = receivedDetailQuery.getDate("FECHAOPE");
        if (operationDate != null)
            invoice.value("sii", "FechaOperacion", operationDate);
        invoice.value("sii", "ClaveRegimenEspecialOTrascendencia", "02");
        invoice.value("sii", "DescripcionOperacion", getDescription(receivedDetailQuery));
        XmlElement breakdownInvoice = invoice.child("sii", "DesgloseFactura");
        if (receivedDetailQuery.getBoolean("S.ISP"))
            throw new SQLException("No se permite el régimen especial A.G. y P.  con inversión del sujeto pasivo.");
        XmlElement breakdown = breakdownInvoice.child("sii", "DesgloseIVA");
        BigDecimal exemptBase = baseWithExpenses(receivedDetailQuery);
        if (exemptBase.signum() != 0)
            breakdown.child("sii", "DetalleIVA")
                .value("sii", "BaseImponible", exemptBase);
        for (int i = 1; i <= 4; ++i) {
            BigDecimal base = convertAmount(receivedDetailQuery, "IVABIM" + i);
            BigDecimal percent = receivedDetailQuery.getBigDecimal("IVAPOR" + i);
            BigDecimal amount = getVatAmount(receivedDetailQuery, "IVA", i);
            if (base.signum() != 0 || amount.signum() != 0) {
                XmlElement detail = breakdown.child("sii", "DetalleIVA");
                detail.value("sii", "BaseImponible", base);
                detail.value("sii", "PorcentCompensacionREAGYP", percent);
                detail.value("sii", "ImporteCompensacionREAGYP", amount);
            }
        }
        XmlElement counterparty = invoice.child("sii", "Contraparte");
        counterparty.value("sii", "NombreRazon", receivedDetailQuery.getString("C.NOMBREF"));
        addCounterpartyId(counterparty, receivedDetailQuery);
        invoice.value("sii", "FechaRegContable", receivedDetailQuery.getDate("FECHAREG"));
        invoice.value("sii", "CuotaDeducible", totalVat(receivedDetailQuery));
        return true;
    }

    private boolean addReceivedDua(Map n2p, EnvelopeBuilder envelope) throws SOAPException {
        return buildReceivedDua(n2p, envelope, /* rectified= */ false);
    }

    private boolean addReceivedRectifiedDua(Map n2p, EnvelopeBuilder envelope) throws SOAPException {
        return buildReceivedDua(n2p, envelope, /* rectified= */ true);
    }

    /**
     * Import documents are reported with the taxpayer as both issuer and counterparty. The DUA
     * number serves as the invoice number, and DUAFECHA and DUAFECHAREG serve as the dates.
     * Amounts come straight from the DUA columns without currency conversion, and the deductible
     * fee is the sum of the fees of every reported line.
     */
    private boolean buildReceivedDua(Map n2p, EnvelopeBuilder envelope, boolean rectified) throws SOAPException {
        String acceptanceNumber = receivedDetailQuery.getString("DUANUMERO");
        // Both checks come before anything is added to n2p or the envelope, so a rejected row
        // leaves no partial record behind.
        if (!receivedDetailQuery.getBoolean("S.DUA"))
            return false;
        if (acceptanceNumber == null)
            return false;
        // This key is built from the NIF text directly, without invoiceKey.
        n2p.put(taxpayerNif + " " + acceptanceNumber, new PendingInvoice(receivedDetailQuery));
        XmlElement root = envelope.root();
        addPeriod(root, receivedDetailQuery);
        XmlElement id = root.child("siiLR", "IDFactura");
        id.child("sii", "IDEmisorFactura")
            .value("sii", "NIF", taxpayerNif);
        id.value("sii", "NumSerieFacturaEmisor", acceptanceNumber);
        id.value("sii", "FechaExpedicionFacturaEmisor", receivedDetailQuery.get("DUAFECHA"));
        XmlElement invoice = root.child("siiLR", "FacturaRecibida");
        invoice.value("sii", "TipoFactura", rectified ? "R1" : "F5");
        if (rectified)
            invoice.value("sii", "TipoRectificativa", "I");
        String operationRegime = "01";
        if (priorPeriod)
            operationRegime = "14";
        invoice.value("sii", "ClaveRegimenEspecialOTrascendencia", operationRegime);
        invoice.value("sii", "DescripcionOperacion", getDescription(receivedDetailQuery));
        XmlElement breakdown = invoice.child("sii", "DesgloseFactura")
            .child("sii", "DesgloseIVA");
        XDate entryDate = receivedDetailQuery.getDate("DUAFECHAREG");
        BigDecimal deductibleFee = Numbers.ZERO;
        BigDecimal exemptBase = receivedDetailQuery.getBigDecimal("DUABASEEX");
        if (exemptBase.signum() != 0)
            breakdown.child("sii", "DetalleIVA")
                .value("sii", "BaseImponible", exemptBase);
        for (int i = 1; i <= 4; ++i) {
            BigDecimal base = receivedDetailQuery.getBigDecimal("DUABIM" + i);
            BigDecimal percent = receivedDetailQuery.getBigDecimal("DUAPOR" + i);
            BigDecimal amount = receivedDetailQuery.getBigDecimal("DUAIMP" + i);
            if (base.signum() != 0 || amount.signum() != 0) {
                XmlElement detail = breakdown.child("sii", "DetalleIVA");
                detail.value("sii", "TipoImpositivo", percent);
                detail.value("sii", "BaseImponible", base);
                detail.value("sii", "CuotaSoportada", amount);
                deductibleFee = deductibleFee.add(amount);
            }
        }
        XmlElement counterparty = invoice.child("sii", "Contraparte");
        counterparty.value("sii", "NombreRazon", taxpayerName);
        counterparty.value("sii", "NIF", taxpayerNif);
        invoice.value("sii", "FechaRegContable", entryDate);
        invoice.value("sii", "CuotaDeducible", deductibleFee);
        return true;
    }

    private boolean addReceivedNoDua(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildReceivedNoDua(n2p, envelope, /* rectified= */ false);
    }

    private boolean addReceivedRectifiedNoDua(Map n2p, EnvelopeBuilder envelope) throws SOAPException, SQLException {
        return buildReceivedNoDua(n2p, envelope, /* rectified= */ true);
    }

    /**
     * Only rows of import series not flagged S.DUA are handled here: they are sent as F6 with
     * regime 13, and reverse charge is not allowed.
     */
    private boolean buildReceivedNoDua(Map n2p, EnvelopeBuilder envelope, boolean rectified) throws SOAPException, SQLException {
        if (receivedDetailQuery.getBoolean("S.DUA"))
            return false;
        return buildReceivedInvoice(n2p, envelope, rectified, "F6", "13", /* allowIsp= */ false, "importaciones sin DUA");
    }

    private void addReceivedInvoiceId(Map n2p, XmlElement root) throws SOAPException {
        // The response echoes the supplier's identifier under IDEmisorFactura, so the supplier's
        // DNICIF together with its own document number keys the record in n2p.
        String counterparty = receivedDetailQuery.getString("C.DNICIF");
        String documentNumber = buildReceivedDocumentNumber();
        n2p.put(invoiceKey(counterparty, documentNumber), new PendingInvoice(receivedDetailQuery));
        XmlElement id = root.child("siiLR", "IDFactura");
        addCounterpartyId(id.child("sii", "IDEmisorFactura"), receivedDetailQuery);
        id.value("sii", "NumSerieFacturaEmisor", documentNumber);
        id.value("sii", "FechaExpedicionFacturaEmisor", receivedDetailQuery.get("FECHADOC"));
    }

    /**
     * A plain NIF is written only for Spanish contacts of identifier type 1. Everyone else gets
     * IDOtro with the country, a two-digit type such as "02" for type 2, and the number.
     */
    private void addCounterpartyId(XmlElement nif, SQLQuery query) throws SOAPException {
        String country = query.getString("C.CODPAIS");
        int type = query.getInteger("C.TIPONIF");
        String number = query.getString("C.DNICIF");
        if ("ES".equals(country) && type == 1)
            nif.value("sii", "NIF", number);
        else {
            XmlElement other = nif.child("sii", "IDOtro");
            other.value("sii", "CodigoPais", country);
            other.value("sii", "IDType", "0" + type);
            other.value("sii", "ID", number);
        }
    }

    private int processInvoices(Map n2p, EnvelopeBuilder envelope, Integer queueRecordNumber,
                                String batchName, int sentInvoicesCount, QuerySource querySource,
                                RecordHandler recordHandler)
        throws SOAPException, SQLException {
        // Once an earlier series kind has filled the batch, this call neither runs the query nor
        // touches the envelope.
        if (sentInvoicesCount >= 10000)
            return sentInvoicesCount;
        SQLQuery query = querySource.run();
        while (query.hasNext() && sentInvoicesCount < 10000) {
            // The detail query is reused. Each call re-runs it with the current series' CODIGO, so
            // only the rows of that series are walked.
            SQLQuery detailQuery = detailQuery(query);
            while (detailQuery.hasNext()) {
                // matchesFilter is checked first, so unselected invoices never reach the handler
                // and never change n2p or the envelope.
                if (matchesFilter(detailQuery) && recordHandler.run(n2p, envelope)) {
                    // Recording happens as soon as the handler accepts the row, inside the batch
                    // transaction. A later failure rolls back both the log row and the sent flag.
                    recordSentInvoice(detailQuery, queueRecordNumber);
                    // Stopping at 10000 skips saveProgress for the last record and leaves the loop
                    // over this series. The outer loop then stops as well, so no further series
                    // adds records to this batch.
                    if (++sentInvoicesCount >= 10000)
                        break;
                    showProgress(batchName, sentInvoicesCount);
                }
                detailQuery.next();
            }
            query.next();
        }
        return sentInvoicesCount;
    }

    /**
     * Shows progress, locks the tables and inserts the batch header with its name, the current
     * date and time, and the taxpayer NIF. The value executeUpdate returns is then used as the
     * batch number in every later insert and update of the batch.
     */
    private Integer insertBatch(String name) throws SQLException {
        showProgress(name);
        // The locks are taken before the insert so that the header and every change made during
        // the batch happen while the five tables are held exclusively.
        lockTables();
        if (batchInsertStatement == null)
            batchInsertStatement = prepareInsert("SIIENVIOS",
                                                 "NOMBRE", "FECHA", "HORA", "DNICIF", "INDEX", "CODIGO");
        int n = 1;
        batchInsertStatement.setObject(n++, name);
        batchInsertStatement.setObject(n++, new XDate());
        batchInsertStatement.setObject(n++, new XTime());
        batchInsertStatement.setObject(n++, taxpayerNif);
        return batchInsertStatement.executeUpdate();
    }

    /**
     * Logs the invoice under the batch with a provisional "Correcto" state and sets its SIIENVIO
     * flag, which takes it out of later detail queries. saveRecordResult later overwrites the
     * state only for records the answer does not report as correct.
     */
    private void recordSentInvoice(SQLQuery query, Integer queueRecordNumber) throws SQLException {
        // All four statements are created together, so checking one of them is enough.
        if (receivedFlagUpdate == null) {
            issuedInsertStatement = createInsertStatement("SIIIVAREP");
            receivedInsertStatement = createInsertStatement("SIIIVASOP");
            issuedFlagUpdate = createUpdateStatement("IVAREP");
            receivedFlagUpdate = createUpdateStatement("IVASOP");
        }
        PreparedStatement insertStatement;
        PreparedStatement updateStatement;
        if (query == issuedDetailQuery) {
            insertStatement = issuedInsertStatement;
            updateStatement = issuedFlagUpdate;
        }
        else {
            assert query == receivedDetailQuery;
            insertStatement = receivedInsertStatement;
            updateStatement = receivedFlagUpdate;
        }
        Integer year = query.getInteger("ANYO");
        String series = query.getString("SERIE");
        Integer number = query.getInteger("NUMERO");
        int n = 1;
        insertStatement.setObject(n++, queueRecordNumber);
        insertStatement.setObject(n++, year);
        insertStatement.setObject(n++, series);
        insertStatement.setObject(n++, number);
        insertStatement.setObject(n++, "Correcto");
        insertStatement.executeUpdate();
        n = 1;
        updateStatement.setObject(n++, true);
        updateStatement.setObject(n++, year);
        updateStatement.setObject(n++, series);
        updateStatement.setObject(n++, number);
        // An update that matches no invoice row raises a bare SQLException, which fails the whole
        // batch.
        if (updateStatement.executeUpdate() == 0)
            throw new SQLException();
    }

    private PreparedStatement createInsertStatement(String tableName) throws SQLException {
        return prepareInsert(tableName, "ENVIO", "ANYO", "SERIE", "NUMERO", "ESTADO");
    }

    private PreparedStatement createUpdateStatement(String tableName) throws SQLException {
        return prepareStatement2("UPDATE " + tableName + " SET SIIENVIO=?" +
                                " WHERE ANYO=? AND SERIE=? AND NUMERO=?");
    }

    /**
     * Issued and received results differ only in the log table they update, so each prepares its
     * own statement once and then delegates to saveResponse.
     */
    private void saveIssuedResult(Map n2p, Integer queueRecordNumber, SiiResponse request, SiiResponse response) throws InterruptedIOException, SocketException, SQLException {
        if (issuedResultUpdate == null)
            issuedResultUpdate = prepareStatement2("UPDATE SIIIVAREP SET ESTADO=?,OBSERV=?" +
                                                  " WHERE ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?");
        saveResponse(n2p, queueRecordNumber, request, response, issuedResultUpdate);
    }

    private void saveReceivedResult(Map n2p, Integer queueRecordNumber, SiiResponse request, SiiResponse response) throws InterruptedIOException, SocketException, SQLException {
        if (receivedResultUpdate == null)
            receivedResultUpdate = prepareStatement2("UPDATE SIIIVASOP SET ESTADO=?,OBSERV=?" +
                                                    " WHERE ENVIO=? AND ANYO=? AND SERIE=? AND NUMERO=?");
        saveResponse(n2p, queueRecordNumber, request, response, receivedResultUpdate);
    }

    private void saveResponse(Map n2p, Integer queueRecordNumber, SiiResponse request,
                              SiiResponse response, PreparedStatement resultUpdate)
        throws InterruptedIOException, SocketException, SQLException {
        // One iterator over the response elements is shared by every following lookup, so the
        // order matters: the CSV first, then the batch status, then the answer lines one after
        // another, each search continuing where the last one stopped.
        Iterator iterator = response.iterator();
        String status = saveBatchStatus(queueRecordNumber, iterator, request, response);
        // A fully correct batch needs no per-record updates and sends no mail.
        if ("Correcto".equals(status)) {
            disableAutoCommit();
            return;
        }
        String title = "Cont4: Errores de SII en el envío " + queueRecordNumber;
        StringBuilder builder = new StringBuilder();
        // A null status means the response had no EstadoEnvio element, so the mail reports a
        // serious error without record details.
        if (status == null)
            builder.append("Se ha producido un error grave.");
        else {
            builder.append("Se han detectado los siguientes errores:\n\n");
            builder.append("Estado del envío: " + status + "\n");
            // Each RespuestaLinea found starts one saveRecordResult, which reads that line's
            // fields from the iterator. The loop ends when no further line is found.
            while (iterator.hasNext()) {
                XmlElement line = findElement(iterator, "siiR:RespuestaLinea");
                if (line == null)
                    break;
                saveRecordResult(n2p, queueRecordNumber, iterator, resultUpdate, builder);
            }
        }
        disableAutoCommit();
        mailer.send(mailTo, title, builder.toString());
    }

    private String saveBatchStatus(Integer queueRecordNumber, Iterator iterator, SiiResponse request,
                                 SiiResponse response) throws SQLException {
        // Prepared once and reused for every batch of the run.
        if (batchUpdateStatement == null)
            batchUpdateStatement =
                prepareStatement2("UPDATE SIIENVIOS SET CSV=?,ESTADO=?,XMLENV=?,XMLRES=?" +
                                 " WHERE CODIGO=?");
        String csv = findCsv(iterator);
        String status = findElementText(iterator, "siiR:EstadoEnvio");
        // The service's compact status text is stored with a space for readability. "Correcto" and
        // other values are stored as they arrive.
        if ("ParcialmenteCorrecto".equals(status))
            status = "Parcialmente correcto";
        // Without a CSV the batch counts as not received: its invoices are unflagged so they
        // become pending again for the next run, while their log rows and the batch row remain
        // with this status.
        if (csv == null) {
            status = "CSV no recibido";
            resetSentFlags(queueRecordNumber);
        }
        int n = 1;
        batchUpdateStatement.setObject(n++, csv);
        batchUpdateStatement.setObject(n++, status);
        // The request and response XML are kept with the batch row, together with the CSV and the
        // status.
        batchUpdateStatement.setObject(n++, request.toString());
        batchUpdateStatement.setObject(n++, response.toString());
        batchUpdateStatement.setObject(n++, queueRecordNumber);
        if (batchUpdateStatement.executeUpdate() == 0)
            throw new SQLException();
        return status;
    }

    private void saveRecordResult(Map n2p, Integer queueRecordNumber, Iterator iterator,
                                  PreparedStatement resultUpdate, StringBuilder details)
        throws SQLException {
        // The three values must be read in this order, because each search starts where the
        // previous one stopped within the same answer line.
        String counterparty = findInvoiceId(iterator);
        String documentNumber = findElementText(iterator, "sii:NumSerieFacturaEmisor");
        String status = findElementText(iterator, "siiR:EstadoRegistro");
        // Correct records keep the provisional state that recordSentInvoice already stored.
        if (status.equals("Correcto"))
            return;
        if (status.equals("AceptadoConErrores"))
            status = "Aceptado con errores";
        String description = findElementText(iterator, "siiR:DescripcionErrorRegistro");
        // The answer line's issuer and number form the same key that addInvoiceId or
        // addReceivedInvoiceId stored, which finds the invoice's year, series and number.
        PendingInvoice pending = (PendingInvoice) n2p.get(invoiceKey(counterparty, documentNumber));
        assert pending != null;
        details.append("Factura:  " + documentNumber + "\n" +
                       description + "\n\n");
        int n = 1;
        resultUpdate.setObject(n++, status);
        resultUpdate.setObject(n++, description);
        resultUpdate.setObject(n++, queueRecordNumber);
        resultUpdate.setObject(n++, pending.year);
        resultUpdate.setObject(n++, pending.series);
        resultUpdate.setObject(n++, pending.number);
        if (resultUpdate.executeUpdate() == 0)
            throw new SQLException();
    }

    /**
     * The select statements are prepared lazily, but the flag updates come from recordSentInvoice.
     * This relies on at least one invoice having been recorded in the run, which holds whenever a
     * batch reaches sending.
     */
    private void resetSentFlags(Integer queueRecordNumber) throws SQLException {
        if (issuedResetSelect == null)
            issuedResetSelect = createSelectStatement("SIIIVAREP");
        if (receivedResetSelect == null)
            receivedResetSelect = createSelectStatement("SIIIVASOP");
        // Both log tables are scanned, because a batch number belongs to either direction and the
        // other table simply returns no rows for it.
        resetFlags(issuedResetSelect, issuedFlagUpdate, queueRecordNumber);
        resetFlags(receivedResetSelect, receivedFlagUpdate, queueRecordNumber);
    }

    /**
     * Clears SIIENVIO for every invoice logged under the batch. A log row whose invoice no longer
     * exists raises an AssertionError rather than an SQLException.
     */
    private void resetFlags(PreparedStatement select, PreparedStatement update, Integer queueRecordNumber) throws SQLException {
        select.setObject(1, queueRecordNumber);
        ResultSet set = select.executeQuery();
        while (set.next()) {
            int n = 1;
            update.setObject(n++, false);
            update.setObject(n++, set.getObject("ANYO"));
            update.setObject(n++, set.getObject("SERIE"));
            update.setObject(n++, set.getObject("NUMERO"));
            if (update.executeUpdate() == 0)
                throw new AssertionError();
        }
    }

    private PreparedStatement createSelectStatement(String tableName) throws SQLException {
        return prepareStatement2("SELECT ANYO,SERIE,NUMERO FROM " + tableName +
                                " ORDER BY ENVIO,ANYO,SERIE,NUMERO" +
                                " INDEX ENVIO=?");
    }

    /**
     * The CSV has to appear before siiR:Cabecera. Reaching the header first yields null, and the
     * header element is consumed, so the following searches continue after it.
     */
    private String findCsv(Iterator iterator) {
        while (iterator.hasNext()) {
            XmlElement element = (XmlElement) iterator.next();
            String name = element.name();
            if (name.equals("siiR:CSV"))
                return element.text();
            if (name.equals("siiR:Cabecera"))
                return null;
        }
        return null;
    }

    /**
     * The key of n2p: the issuer's id and the number as the XML carries them, so that an issuer
     * without NIF (an empty element, echoed empty) matches its answer line.
     */
    private static String invoiceKey(String issuer, String documentNumber) {
        // Example: issuer identifier X and document number 12 give the key formatted X, a space,
        // then 12.
        return XmlElement.format(issuer) + " " + documentNumber;
    }

    private String findElementText(Iterator iterator, String name) {
        XmlElement element = findElement(iterator, name);
        return element == null ? null : element.text();
    }

    /**
     * Consumes elements up to and including the match. When nothing matches, the iterator is left
     * exhausted and null is returned.
     */
    private XmlElement findElement(Iterator iterator, String name) {
        while (iterator.hasNext()) {
            XmlElement element = (XmlElement) iterator.next();
            if (element.name().equals(name))
                return element;
        }
        return null;
    }

    /**
     * Reads the element right after IDEmisorFactura: a NIF gives its text, IDOtro gives the nested
     * ID, and anything else gives null, which builds a key that finds no pending invoice.
     */
    private String findInvoiceId(Iterator iterator) {
        if (findElement(iterator, "sii:IDEmisorFactura") == null)
            return null;
        XmlElement element = (XmlElement) iterator.next();
        switch (element.name()) {
        case "sii:NIF":
            return element.text();
        case "sii:IDOtro":
            return findElementText(iterator, "sii:ID");
        default:
            return null;
        }
    }

    //
    // Queries
    //

    private SQLQuery queryIssuedNormal() {
        return selectIssued("N", "N");
    }

    private SQLQuery queryIssuedRectified() {
        return selectIssued("R", "N");
    }

    private SQLQuery queryIssuedTicket() {
        return selectIssued("T", "N");
    }

    private SQLQuery queryIssuedIntraEU() {
        return selectIssued("N", "I");
    }

    private SQLQuery queryIssuedRectifiedIntraEU() {
        return selectIssued("R", "I");
    }

    private SQLQuery queryIssuedExport() {
        return selectIssued("N", "X");
    }

    private SQLQuery queryIssuedRectifiedExport() {
        return selectIssued("R", "X");
    }

    private SQLQuery queryReceivedNormal() {
        return selectReceived("N", "N");
    }

    private SQLQuery queryReceivedRectified() {
        return selectReceived("R", "N");
    }

    private SQLQuery queryReceivedIntraEU() {
        return selectReceived("N", "I");
    }

    private SQLQuery queryReceivedRectifiedIntraEU() {
        return selectReceived("R", "I");
    }

    private SQLQuery queryReceivedImport() {
        return selectReceived("N", "X");
    }

    private SQLQuery queryReceivedRectifiedImport() {
        return selectReceived("R", "X");
    }

    /**
     * TIPOFAC selects normal (N), rectifying (R) or ticket (T) series, and TIPOPER selects
     * domestic (N), intra-EU (I) or export (X) operations, as the query methods above pair them.
     * Registers of type V or B are included.
     */
    private SQLQuery selectIssued(String invoiceType, String operationType) {
        if (issuedQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT CODIGO FROM IVASREP WHERE SIIOK ");
            builder.append("AND TIPOFAC=? AND TIPOPER=? "); // Parámetros ? 1 y 2
            builder.append("AND (TIPOREG='V' OR TIPOREG='B') ");
            builder.append("ORDER BY CODIGO");
            // The series filter is part of the SQL text, so it is fixed when the query is first
            // built; open's call to close makes a new run rebuild the query.
            if (codeFilter != null)
                builder.append(" INDEX CODIGO=?"); // Parámetro ? 3
            issuedQuery = newQuery(builder.toString());
        }
        issuedQuery.set(1, invoiceType);
        issuedQuery.set(2, operationType);
        if (codeFilter != null)
            issuedQuery.set(3, codeFilter);
        issuedQuery.run();
        return issuedQuery;
    }

    private SQLQuery selectReceived(String invoiceType, String operationType) {
        if (receivedQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT CODIGO FROM IVASSOP WHERE SIIOK ");
            builder.append("AND TIPOFAC=? AND TIPOPER=? "); // Parámetros ? 1 y 2
            builder.append("AND (TIPOREG='C' OR TIPOREG='B') ");
            builder.append("ORDER BY CODIGO");
            if (codeFilter != null)
                builder.append(" INDEX CODIGO=?"); // Parámetro ? 3
            receivedQuery = newQuery(builder.toString());
        }
        receivedQuery.set(1, invoiceType);
        receivedQuery.set(2, operationType);
        if (codeFilter != null)
            receivedQuery.set(3, codeFilter);
        receivedQuery.run();
        return receivedQuery;
    }

    /**
     * Dispatches by the identity of the series query, so only issuedQuery or receivedQuery may be
     * passed in.
     */
    private SQLQuery detailQuery(SQLQuery query) {
        if (query == issuedQuery)
            return issuedDetailQuery(query);
        if (query == receivedQuery)
            return receivedDetailQuery(query);
        throw new AssertionError();
    }

    private SQLQuery issuedDetailQuery(SQLQuery query) {
        if (issuedDetailQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,TICKETINI,");
            builder.append("TICKETFIN,S.ISP,S.REBU,S.SERVICIOS,S.SIIDESCRIP,");
            builder.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            builder.append("CAMBIO,BASEEX,GASTOSF,OBSERV");
            for (int i = 1; i <= 4; ++i) {
                builder.append(",IVABIM" + i);
                builder.append(",IVAPOR" + i);
                builder.append(",IVAIMP" + i);
                builder.append(",RECBIM" + i);
                builder.append(",RECPOR" + i);
                builder.append(",RECIMP" + i);
            }
            // The *= joins keep invoices without an IVANUL row, and N.ANYO=NULL then keeps only
            // those, so invoices that have an IVANUL row are never sent.
            builder.append(" FROM IVAREP,IVASREP S,CONTACTOS C,IVANUL N ");
            builder.append("WHERE SERIE=S.CODIGO ");
            builder.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            builder.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
            builder.append("AND NUMERO*=N.NUMERO AND N.ANYO=NULL ");
            // The INDEX range restricts the walk to unsent rows of the given series registered
            // after the fixed start and, when a cutoff exists, before it. The cutoff is written
            // into the text when the query is first built.
            builder.append("ORDER BY SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO ");
            builder.append("INDEX SIIENVIO=FALSE,SERIE=?"); // Parámetro ? 1
            builder.append(",FECHAREG>'01-01-2017'");
            if (cutoffDate != null)
                builder.append(",FECHAREG<'" + cutoffDate + "'");
            issuedDetailQuery = newQuery(builder.toString());
        }
        // Binds the current series' CODIGO and re-runs the cached query, replacing the rows of the
        // previous series.
        issuedDetailQuery.set(1, query.get("CODIGO"));
        issuedDetailQuery.run();
        return issuedDetailQuery;
    }

    private SQLQuery receivedDetailQuery(SQLQuery query) {
        if (receivedDetailQuery == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ANYO,SERIE,NUMERO,FECHAREG,");
            builder.append("DOCUMENTO,FECHADOC,FECHAOPE,");
            builder.append("S.TIPOREG,S.ISP,S.DUA,S.INMUEBLE,S.SERVICIOS,S.AGYP,");
            builder.append("C.NOMBREF,C.TIPONIF,C.DNICIF,C.CODPAIS,");
            builder.append("CAMBIO,BASEEX,GASTOSF,OBSERV,");
            builder.append("DUANUMERO,DUAFECHA,DUAFECHAREG,DUABASEEX,");
            builder.append("P.SIIDESCRIP,A.SIIDESCRIP");
            for (int i = 1; i <= 4; ++i) {
                builder.append(",IVABIM" + i);
                builder.append(",IVAPOR" + i);
                builder.append(",IVAIMP" + i);
                builder.append(",RECBIM" + i);
                builder.append(",RECPOR" + i);
                builder.append(",RECIMP" + i);
                builder.append(",DUABIM" + i);
                builder.append(",DUAPOR" + i);
                builder.append(",DUAIMP" + i);
            }
            builder.append(" FROM IVASOP,IVASSOP S,CONTACTOS C,");
            builder.append("PROVEEDORES P,ACREEDORES A ");
            builder.append("WHERE SERIE=S.CODIGO ");
            builder.append("AND CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
            // The contact may be a supplier or a creditor, so both are outer-joined and
            // getDescription takes whichever SIIDESCRIP is present.
            builder.append("AND CONTIP*=P.TIPO AND CONCOD*=P.CODIGO ");
            builder.append("AND CONTIP*=A.TIPO AND CONCOD*=A.CODIGO ");
            builder.append("ORDER BY SIIENVIO,SERIE,FECHAREG,ANYO,NUMERO ");
            builder.append("INDEX SIIENVIO=FALSE,SERIE=?"); // Parámetro ? 1
            builder.append(",FECHAREG>'01-01-2017'");
            if (cutoffDate != null)
                builder.append(",FECHAREG<'" + cutoffDate + "'");
            receivedDetailQuery = newQuery(builder.toString());
        }
        receivedDetailQuery.set(1, query.get("CODIGO"));
        receivedDetailQuery.run();
        return receivedDetailQuery;
    }

    //
    // Auxiliary methods
    //

    private void addVatBreakdown(XmlElement breakdown, SQLQuery query) throws SOAPException {
        // For received invoices the exempt base (BASEEX plus GASTOSF) becomes its own line holding
        // only a base, placed ahead of the rate lines.
        if (query == receivedDetailQuery) {
            BigDecimal exemptBase = baseWithExpenses(query);
            if (exemptBase.signum() != 0)
                breakdown.child("sii", "DetalleIVA")
                    .value("sii", "BaseImponible", exemptBase);
        }
        for (int i = 1; i <= 4; ++i) {
            BigDecimal base = convertAmount(query, "IVABIM" + i);
            BigDecimal percent = query.getBigDecimal("IVAPOR" + i);
            BigDecimal fee = getVatAmount(query, "IVA", i);
            BigDecimal surchargePercent = query.getBigDecimal("RECPOR" + i);
            BigDecimal surcharge = getVatAmount(query, "REC", i);
            // Received invoices fold the surcharge into each line: the surcharge base is added to
            // the VAT base and the surcharge fee to the VAT fee. Issued invoices keep the
            // surcharge in separate elements instead.
            if (query == receivedDetailQuery) {
                base = base.add(convertAmount(query, "RECBIM" + i));
                fee = fee.add(surcharge);
            }
            // A rate slot with zero base and zero fee produces no line at all. For example, an
            // invoice using only slots 1 and 3 yields two DetalleIVA lines.
            if (base.signum() != 0 || fee.signum() != 0) {
                XmlElement detail = breakdown.child("sii", "DetalleIVA");
                detail.value("sii", "TipoImpositivo", percent);
                detail.value("sii", "BaseImponible", base);
                if (query == issuedDetailQuery)
                    detail.value("sii", "CuotaRepercutida", fee);
                else {
                    assert query == receivedDetailQuery;
                    detail.value("sii", "CuotaSoportada", fee);
                    // Series with register type B mark each taxed line as a capital good.
                    if ("B".equals(receivedDetailQuery.getString("S.TIPOREG")))
                        detail.value("sii", "BienInversion", "S");
                }
                if (query == issuedDetailQuery)
                    // Recargo de equivalencia sólo en facturas emitidas.
                    if (surcharge.signum() != 0) {
                        detail.value("sii", "TipoRecargoEquivalencia", surchargePercent);
                        detail.value("sii", "CuotaRecargoEquivalencia", surcharge);
                    }
            }
        }
    }

    /**
     * Example for an issued row with IVAIMP1 21.00, RECIMP1 5.20 and the other slots zero at rate
     * 1: the total is 26.20. For a received row the total is 21.00.
     */
    private BigDecimal totalVat(SQLQuery query) {
        BigDecimal total = Numbers.ZERO;
        for (int i = 1; i <= 4; ++i) {
            total = total.add(getVatAmount(query, "IVA", i));
            if (query == issuedDetailQuery)
                // Recargo de equivalencia sólo en facturas emitidas.
                total = total.add(getVatAmount(query, "REC", i));
        }
        return total;
    }

    /**
     * Used for fully exempt issued invoices: the exempt base plus expenses plus all four VAT
     * bases, each converted.
     */
    private BigDecimal totalBase(SQLQuery query) {
        BigDecimal total = baseWithExpenses(query);
        for (int i = 1; i <= 4; ++i)
            total = total.add(convertAmount(query, "IVABIM" + i));
        return total;
    }

    private BigDecimal baseWithExpenses(SQLQuery query) {
        return convertAmount(query, "BASEEX").add(convertAmount(query, "GASTOSF"));
    }

    /**
     * A rate of exactly 1 returns the stored amount with its own scale. Otherwise the result is
     * rounded to cents, for example 100.005 at rate 1.1 gives 110.0055, which becomes 110.01.
     */
    private BigDecimal convertAmount(SQLQuery query, String columnName) {
        BigDecimal exchangeRate = query.getBigDecimal("CAMBIO");
        BigDecimal amount = query.getBigDecimal(columnName);
        return exchangeRate.compareTo(Numbers.ONE) == 0 ? amount :
                  amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
    }

    private BigDecimal getVatAmount(SQLQuery query, String prefix, int index) {
        // With a foreign rate the fee is recomputed from the converted base instead of being
        // converted itself, for example a base of 100 at rate 1.1 and 21 percent gives 110.00 and
        // then 23.10.
        return query.getBigDecimal("CAMBIO").compareTo(Numbers.ONE) == 0 ?
            query.getBigDecimal(prefix + "IMP" + index) :
            percentOf(convertAmount(query, prefix + "BIM" + index), query.getBigDecimal(prefix + "POR" + index));
    }

    private BigDecimal percentOf(BigDecimal value, BigDecimal percent) {
        // value times percent divided by 100, rounded half up to cents: 110.00 at 21 percent gives
        // 23.10.
        return value.multiply(percent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
    }

    private void addPeriod(XmlElement root, SQLQuery query) throws SOAPException {
        // The period comes from the registration date, not the issue date, and takes the positions
        // of a dd-mm-yyyy string: the text after index 6 is the year and the characters at 3 and 4
        // are the month.
        String documentDate = query.getDate("FECHAREG").getDMY();
        String year = documentDate.substring(6);
        String month = documentDate.substring(3, 5);
        XmlElement period = root.child("sii", "PeriodoLiquidacion");
        period.value("sii", "Ejercicio", year);
        period.value("sii", "Periodo", month);
    }

    /**
     * Normal invoices send the formatted year, series and number. Ticket summaries append " / "
     * and the ticket reference, for example the formatted number followed by " / 2.7.100".
     */
    private String buildInvoiceNumber() throws SQLException {
        String documentNumber = formatInvoiceNumber(issuedDetailQuery);
        Object ticketNumber = buildTicketNumber();
        if (ticketNumber != null)
            documentNumber += " / " + ticketNumber;
        return documentNumber;
    }

    private String buildReceivedDocumentNumber() {
        return receivedDetailQuery.getString("DOCUMENTO");
    }

    private String formatInvoiceNumber(SQLQuery query) {
        return query.get("ANYO")
            + "-" + query.get("SERIE")
            + "." + query.get("NUMERO");
    }

    /**
     * Without TICKETINI this returns null. Without the point-of-sale table, or without a matching
     * CAJASPVH row, it returns the start ticket alone. Otherwise it returns store, till number and
     * start ticket joined by dots, for example store 2, number 7 and ticket 100 give "2.7.100".
     */
    private Object buildTicketNumber() throws SQLException {
        Integer startTicket = issuedDetailQuery.getInteger("TICKETINI");
        if (startTicket == null || !hasPosTable())
            return startTicket;
        if (posLookupStatement == null) {
            posLookupStatement =
                prepareStatement2("SELECT ALMACEN,NUMERO FROM CAJASPVH" +
                                 " ORDER BY IVAANYO,IVASERIE,IVANUMERO" +
                                 " INDEX IVAANYO=?,IVASERIE=?,IVANUMERO=?");
            // Only the first matching row is read, so one row per fetch is enough.
            posLookupStatement.setFetchSize(1);
        }
        int n = 1;
        posLookupStatement.setObject(n++, issuedDetailQuery.get("ANYO"));
        posLookupStatement.setObject(n++, issuedDetailQuery.get("SERIE"));
        posLookupStatement.setObject(n++, issuedDetailQuery.get("NUMERO"));
        ResultSet resultSet = posLookupStatement.executeQuery();
        if (!resultSet.next())
            return startTicket;
        return resultSet.getObject("ALMACEN") + "." + resultSet.getObject("NUMERO") + "." + startTicket;
    }

    private boolean hasPosTable() throws SQLException {
        if (posTableExists == null)
            posTableExists = hasTable("CAJASPVH");
        return posTableExists;
    }

    /**
     * Prior-period runs use one fixed text. Otherwise the series description (issued) or the
     * supplier's, falling back to the creditor's (received), is cut to 500 characters, and when
     * none exists a text made of the invoice number and registration date is built.
     */
    private String getDescription(SQLQuery query) {
        if (priorPeriod)
            return "Facturas anteriores a la inclusión en el SII";
        String description;
        if (query == issuedDetailQuery)
            description = query.getString("S.SIIDESCRIP");
        else {
            assert query == receivedDetailQuery;
            description = query.getString("P.SIIDESCRIP");
            if (description == null)
                description = query.getString("A.SIIDESCRIP");
        }
        if (description != null) {
            final int maxLength = 500;
            if (description.length() > maxLength)
                description = description.substring(0, maxLength);
            return description;
        }
        return "Factura " + formatInvoiceNumber(query) + " de fecha " + query.get("FECHAREG");
    }

    private void lockTables() throws SQLException {
        if (lockStatement == null)
            lockStatement = createStatement2();
        // Exclusive locks on the invoice, batch and log tables are taken at the start of every
        // batch, once for each insertBatch call.
        String[] tableNames = { "IVAREP", "IVASOP", "SIIENVIOS", "SIIIVAREP", "SIIIVASOP" };
        for (String tableName: tableNames)
            lockStatement.executeUpdate("LOCK TABLE " + tableName + " IN EXCLUSIVE MODE");
    }

    private boolean matchesFilter(SQLQuery query) {
        // Compares the formatted year-series-number of the current row, so selected keys must use
        // that same form, such as the year, "-", the series, "." and the number.
        return selectedKeys == null ? true : selectedKeys.contains(formatInvoiceNumber(query));
    }

    @Override
    public void close() throws SQLException {
        closeResource(lockStatement);
        lockStatement = null;
        closeResource((AutoCloseable) issuedQuery);
        issuedQuery = null;
        closeResource((AutoCloseable) issuedDetailQuery);
        issuedDetailQuery = null;
        closeResource(issuedFlagUpdate);
        issuedFlagUpdate = null;
        closeResource((AutoCloseable) receivedQuery);
        receivedQuery = null;
        closeResource((AutoCloseable) receivedDetailQuery);
        receivedDetailQuery = null;
        closeResource(receivedFlagUpdate);
        receivedFlagUpdate = null;
        closeResource(posLookupStatement);
        posLookupStatement = null;
        closeResource(batchInsertStatement);
        batchInsertStatement = null;
        closeResource(issuedInsertStatement);
        issuedInsertStatement = null;
        closeResource(receivedInsertStatement);
        receivedInsertStatement = null;
        closeResource(batchUpdateStatement);
        batchUpdateStatement = null;
        closeResource(issuedResultUpdate);
        issuedResultUpdate = null;
        closeResource(issuedResetSelect);
        issuedResetSelect = null;
        closeResource(receivedResultUpdate);
        receivedResultUpdate = null;
        closeResource(receivedResetSelect);
        receivedResetSelect = null;
        posTableExists = null;
    }
}
