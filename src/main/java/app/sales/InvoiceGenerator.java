/*
 * Builds a sales invoice from a set of delivery notes and finished jobs, in two phases that share
 * one instance. First, createInvoice or createInvoiceForClient loads the sales and IVA parameters
 * once and rechecks every document against the database, which fixes the billed client and IVA
 * serie. It then adds the line amounts per IVA type into workRow, computes the totals and hands
 * workRow out through nextRow. Next, generateInvoice turns workRow and the saved totals into
 * invoiceRow (or run receives invoiceRow values ready made), and finishInvoice writes the IVAREP
 * register entry, which numbers the invoice, before inserting into VENFACTURAS and marking every
 * note and job as invoiced; nextRow then yields keyRow with the assigned key and document.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public class InvoiceGenerator extends TypedConnection {
   /**
    * Set per connection by setConnection; together with the serie's TBAI flag it becomes the
    * ENVIAR value of the inserted invoice.
    */
   private boolean tbaiEnabled;
   /**
    * Set by finishInvoice from invoiceRow; it decides whether buildAccountingEntries builds
    * account lines or only updates client pending amounts.
    */
   private boolean accounted;
   /**
    * Billed client and IVA serie (next field) are taken from the first validated document and must
    * match in every later one; validateDocuments resets both to null before each batch.
    */
   private Integer invoiceClient;
   private String ivaSerie;
   private String cuentaPortes;
   private String cuentaEmbalajes;
   Integer ivaPortes;
   Integer ivaEmbalajes;
   /**
    * Makes loadParameters read PARVENTAS, PARIVA and IVATIPOS once per instance; it turns false
    * only after all three reads succeed, so a failed load is tried again on the next call.
    */
   private boolean parametersPending = true;
   /**
    * Indexed by IVA type code 1 to 4 with slot 0 unused, so IVATIPOS codes must stay within 1..4.
    */
   private BigDecimal[] ivaPercents = new BigDecimal[5];
   BigDecimal[] reqEquivPercents = new BigDecimal[5];
   private BigDecimal defaultRetPercent;
   /**
    * Each statement is prepared lazily on first use and reused by later calls; close closes and
    * nulls it, so a later call prepares it again.
    */
   private PreparedStatement clientQuery;
   private PreparedStatement accountsQuery;
   private PreparedStatement paymentFormQuery;
   private PreparedStatement ivaSerieQuery;
   private PreparedStatement deliveryNoteQuery;
   private PreparedStatement salesLinesQuery;
   private PreparedStatement jobQuery;
   private PreparedStatement materialLinesQuery;
   private PreparedStatement laborLinesQuery;
   private PreparedStatement ivaRepInsert;
   private PreparedStatement invoiceInsert;
   private PreparedStatement deliveryNoteUpdate;
   private PreparedStatement jobUpdate;
   /**
    * Helpers created lazily on first use and attached to, or copied from, this generator; close
    * releases them.
    */
   private BalanceUpdater pendingUpdater;
   private ArticlePricing exchangeRates;
   private IvaRegister ivaRepWriter;
   private XArray accountingEntry;
   private InvoiceTotals invoiceTotals;
   /**
    * The row handed out once by nextRow: workRow after prepareInvoice, keyRow after finishInvoice.
    */
   private SQLRow resultRow;
   /**
    * Receives the invoice key and document text that the register assigns during
    * registerAccounting.
    */
   private SQLRow keyRow;
   /**
    * Draft invoice filled by prepareInvoice from the client, serie, payment form and document
    * lines, before any number exists.
    */
   protected SQLRow workRow;
   /**
    * The values that are registered and inserted, built either by buildInvoiceRecord or
    * positionally from the caller's list in createInvoiceWithRegistration.
    */
   protected SQLRow invoiceRow;
   protected static final SQLRowType workRowType;
   protected static final SQLRowType invoiceRowType;
   private static final SQLRowType keyRowType;
   private WorkHeaderTable jobStatusUpdater;
   /**
    * invoiceColumns lists the VENFACTURAS columns that insertInvoice writes, in order;
    * clientColumns lists the client fields that queryClient selects and prepareInvoice copies by
    * name into workRow.
    */
   private static final String[] invoiceColumns;
   private static final String[] clientColumns;

   /**
    * Each row object is created once and reused for every invoice this instance builds.
    */
   public InvoiceGenerator() {
      this.accountingEntry = new XArray();
      this.keyRow = new SQLRow(keyRowType);
      this.workRow = new SQLRow(workRowType);
      this.invoiceRow = new SQLRow(invoiceRowType);
   }

   /**
    * The TBAI flag depends on the connection, so it is read again whenever a new connection is
    * set.
    */
   @Override
   public void setConnection(Connection c) {
      super.setConnection(c);
      this.tbaiEnabled = TbaiUtil2.isTbaiEnabled(c);
   }

   // Arguments: delivery notes, jobs and, when already registered, the invoice data.
   @Override
   public void run(XArray args) throws SQLException {
      // Expects exactly three entries: delivery notes, jobs and invoice data. A null third entry
      // only prepares the draft; any other value registers the invoice. The assert is checked only
      // when assertions are enabled.
      Iterator<?> arg = args.iterator();
      XArray deliveryNotes = (XArray)arg.next();
      XArray jobs = (XArray)arg.next();
      XArray registro = (XArray)arg.next();
      assert !arg.hasNext();

      if (registro == null) {
         this.createInvoice(deliveryNotes, jobs);
      } else {
         this.createInvoiceWithRegistration(deliveryNotes, jobs, registro);
      }
   }

   /**
    * Preparation phase in which the client and serie come from the documents themselves; a null
    * list is treated as empty.
    */
   public void createInvoice(XArray deliveryNotes, XArray jobs) throws SQLException {
      this.loadParameters();
      deliveryNotes = this.orEmpty(deliveryNotes);
      jobs = this.orEmpty(jobs);
      this.validateDocuments(deliveryNotes, jobs);
      // invoiceClient and ivaSerie were just set by validateDocuments, so they are passed on as
      // found.
      this.prepareInvoice(deliveryNotes, jobs, this.invoiceClient, this.ivaSerie);
   }

   /**
    * Same as createInvoice, but the caller states which client and serie it expects. Validation
    * still derives them from the documents, and a mismatch on either aborts before any line is
    * added, with both values in the message.
    */
   public void createInvoiceForClient(XArray deliveryNotes, XArray jobs, Integer cliente, String IVASerie) throws SQLException {
      this.loadParameters();
      deliveryNotes = this.orEmpty(deliveryNotes);
      jobs = this.orEmpty(jobs);
      this.validateDocuments(deliveryNotes, jobs);
      if (!valuesEqual(cliente, this.invoiceClient)) {
         throw new SQLException("Error en el cliente a facturar: " + cliente + " <> " + this.invoiceClient);
      } else if (!valuesEqual(IVASerie, this.ivaSerie)) {
         throw new SQLException("Error en la serie de IVA: " + IVASerie + " <> " + this.ivaSerie);
      } else {
         this.prepareInvoice(deliveryNotes, jobs, cliente, IVASerie);
      }
   }

   /**
    * Requires validateDocuments to have run first, since the documents' field values are read from
    * the same lists without being checked again.
    */
   private void prepareInvoice(XArray deliveryNotes, XArray jobs, Integer cliente, String IVASerie) throws SQLException {
      // Both result sets stay on their single row and are read throughout this method; each stays
      // valid only until its own statement runs again.
      ResultSet clienteData = this.queryClient(cliente);
      ResultSet serieData = this.queryIvaSerie(IVASerie);
      // Resets the draft to the defaults declared in workRowType, so the added amount columns
      // start again from zero for this invoice.
      this.workRow.setDefaults();
      this.workRow.set("CLIENTE", cliente);
      String[] columns = clientColumns;
      int count = columns.length;

      for(int j = 0; j < count; ++j) {
         String c = columns[j];
         this.workRow.set(c, clienteData);
      }

      // A client without its own PORRET falls back to the PARIVA default read in loadParameters.
      if (this.workRow.isNull("PORRET")) {
         this.workRow.set("PORRET", this.defaultRetPercent);
      }

      // An EXENTO or ISP serie turns IVA and REQUIV off for the whole invoice, so every line
      // amount lands in BRUTOX instead of a numbered type.
      if (serieData.getBoolean("EXENTO") || serieData.getBoolean("ISP")) {
         this.workRow.set("IVA", Boolean.valueOf(false));
         this.workRow.set("REQUIV", Boolean.valueOf(false));
      }

      boolean iva = this.workRow.getBoolean("IVA");
      boolean reqEquiv = this.workRow.getBoolean("REQUIV");
      // Delivery notes go first. Jobs compare their payment form and discounts against the notes'
      // merged values, and start fresh only when there are no notes.
      this.addDeliveryNoteLines(deliveryNotes, iva, reqEquiv);
      this.addJobLines(jobs, iva, reqEquiv, deliveryNotes.isEmpty());
      // Fields that the documents left null, or that disagreed between documents and were cleared,
      // fall back to the client's own values here.
      setIfNull(this.workRow, "FORMAPAGO", clienteData);
      setIfNull(this.workRow, "DTOCOM", clienteData);
      setIfNull(this.workRow, "DTOESP", clienteData);
      setIfNull(this.workRow, "DTOPPAG", clienteData);
      // Name, type and DIASVEN come from FORMASPAGO for whichever code ended up in FORMAPAGO after
      // merging.
      ResultSet paymentFormData = this.queryPaymentForm(this.workRow.get("FORMAPAGO"));
      this.workRow.set("F.NOMBRE", paymentFormData, "NOMBRE");
      this.workRow.set("F.TIPO", paymentFormData, "TIPO");
      this.workRow.set("DIASVEN", paymentFormData);
      this.workRow.set("SERIE", IVASerie);
      this.workRow.set("S.NOMBRE", serieData, "NOMBRE");
      this.workRow.set("S.TIPOFAC", serieData, "TIPOFAC");
      this.workRow.set("S.CONTRAP", serieData, "CONTRAP");
      this.workRow.set("SC.NOMBRE", serieData, "C.NOMBRE");
      this.workRow.set("IMPUTACION", serieData, "C.IMPUTACION");
      this.workRow.set("I.NOMBRE", serieData);

      // Each IVA percent comes from the serie when the serie sets one, otherwise from IVATIPOS;
      // the surcharge percents always come from IVATIPOS. Example: with IVAPOR2 null in the serie
      // and type 2 at 10, IVAPOR2 becomes 10.
      for(int i = 1; i <= 4; ++i) {
         BigDecimal ivaPorc = serieData.getBigDecimal("IVAPOR" + i);
         this.workRow.set("IVAPOR" + i, ivaPorc == null ? this.ivaPercents[i] : ivaPorc);
         this.workRow.set("RECPOR" + i, this.reqEquivPercents[i]);
      }

      // Runs after all amounts and percents are in workRow, since InvoiceTotals is built from this
      // generator's current state; generateInvoice later reuses this same object.
      this.computeTotals();
      this.setRowType(workRowType);
      this.resultRow = this.workRow;
   }

   /**
    * Replaces invoiceTotals and stores its total in FACTURATOT; tryCreateInvoice and
    * buildInvoiceRecord read the figures stored here, not freshly computed ones.
    */
   public void computeTotals() {
      this.invoiceTotals = new InvoiceTotals(this);
      this.workRow.set("FACTURATOT", this.invoiceTotals.total);
   }

   /**
    * Registration path where the caller supplies every invoiceRow value: one per invoiceRowType
    * column in declaration order, followed by the accounting entry list and the IVA register link
    * list. With n columns the list needs n + 2 entries.
    */
   public void createInvoiceWithRegistration(XArray deliveryNotes, XArray jobs, XArray datosFactura) throws SQLException {
      this.loadParameters();
      deliveryNotes = this.orEmpty(deliveryNotes);
      jobs = this.orEmpty(jobs);
      this.validateDocuments(deliveryNotes, jobs);
      Iterator<?> arg = datosFactura.iterator();

      int i;
      // Columns are set by position from 1 up to getColumnCount, so the caller's order must match
      // invoiceRowType exactly.
      for(i = 1; i <= invoiceRowType.getColumnCount(); ++i) {
         this.invoiceRow.set(i, arg.next());
      }

      XArray registroAsientos = (XArray)arg.next();
      XArray registroIva = (XArray)arg.next();

      assert !arg.hasNext();

      this.finishInvoice(deliveryNotes, jobs, registroAsientos, registroIva);
   }

   /**
    * Shared by both registration paths; it expects invoiceRow fully filled except for NUMERO,
    * which the register provides.
    */
   private void finishInvoice(XArray deliveryNotes, XArray jobs, XArray registroAsientos, XArray registroIva) throws SQLException {
      // accounted is true whenever REGASIENTO holds any value, FALSE included. Only a null leaves
      // it false, and that null is replaced so the register and the insert receive a boolean.
      this.accounted = !this.invoiceRow.isNull("REGASIENTO");
      if (!this.accounted) {
         this.invoiceRow.set("REGASIENTO", Boolean.FALSE);
      }

      // Order matters: registerAccounting obtains NUMERO from the register, and linkIvaReps,
      // insertInvoice and both updates write that number, so none of them may run before it.
      this.registerAccounting(deliveryNotes, jobs, registroAsientos);
      this.linkIvaReps(registroIva);
      this.insertInvoice();
      this.updateDeliveryNotes(deliveryNotes);
      this.updateJobs(jobs);
      // From here on, nextRow returns the key row instead of the draft.
      this.setRowType(keyRowType);
      this.resultRow = this.keyRow;
   }

   private void loadParameters() throws SQLException {
      if (this.parametersPending) {
         // The statement is closed in finally whether the loads succeed or not. When an error is
         // already propagating, a failure to close is attached to it as suppressed instead of
         // replacing it.
         Statement st = this.createStatement2();
         Throwable primaryError = null;

         try {
            // The same statement runs all three queries, so each result set is read completely
            // before the next executeQuery closes it under JDBC rules; only the row with CODIGO 1
            // is read from PARVENTAS and PARIVA.
            ResultSet paramsRow = st.executeQuery("SELECT CUPORTES,CUEMBAL,IVAPORTES,IVAEMBAL FROM PARVENTAS WHERE CODIGO=1");
            paramsRow.next();
            this.cuentaPortes = paramsRow.getString("CUPORTES");
            this.cuentaEmbalajes = paramsRow.getString("CUEMBAL");
            this.ivaPortes = (Integer)paramsRow.getObject("IVAPORTES");
            this.ivaEmbalajes = (Integer)paramsRow.getObject("IVAEMBAL");
            ResultSet ivarRow = st.executeQuery("SELECT PORRET FROM PARIVA WHERE CODIGO=1");
            ivarRow.next();
            this.defaultRetPercent = ivarRow.getBigDecimal("PORRET");
            st.setFetchSize(5);
            ResultSet ivaRows = st.executeQuery("SELECT CODIGO,PORCENT,REQUIV FROM IVATIPOS ORDER BY CODIGO");

            // IVA types must be numbered 1, 2, 3... without gaps
            int i;
            // Example: codes 1, 2, 4 throw when the third row reads 4 instead of 3. A fifth type
            // would go past the five-slot arrays with ArrayIndexOutOfBoundsException.
            for(i = 1; ivaRows.next(); ++i) {
               if (i != ivaRows.getInt("CODIGO")) {
                  throw new SQLException();
               }

               this.ivaPercents[i] = ivaRows.getBigDecimal("PORCENT");
               this.reqEquivPercents[i] = ivaRows.getBigDecimal("REQUIV");
            }

            this.parametersPending = false;
         } catch (Throwable error) {
            primaryError = error;
            throw error;
         } finally {
            if (st != null) {
               if (primaryError != null) {
                  try {
                     st.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  st.close();
               }
            }

         }

      }
   }

   /**
    * Clearing both first lets the first document of this batch set them, instead of values left
    * over from a previous invoice.
    */
   private void validateDocuments(XArray deliveryNotes, XArray jobs) throws SQLException {
      this.ivaSerie = null;
      this.invoiceClient = null;
      this.validateDeliveryNotes(deliveryNotes);
      this.validateJobs(jobs);
   }

   /**
    * Each note entry holds year, serie and number, then the CLIENTE, FORMAPAGO, DTOCOM, DTOESP,
    * DTOPPAG, PORTES, EMBALAJES and TOTALBARAN values the caller saw. Any difference from the
    * current row, a deleted note or a note already invoiced aborts the whole invoice.
    */
   private void validateDeliveryNotes(XArray deliveryNotes) throws SQLException {
      if (this.deliveryNoteQuery == null) {
         this.deliveryNoteQuery = this.prepareStatement2("SELECT EXCLUSIVE CLIENTE,C.MONEDA,CF.MONEDA,C.IVA,CF.IVA,C.REQUIV,CF.REQUIV,C.CFACTURAR,C.IMPORTEMINF,CF.IMPORTEMINF,C.IMPORTEMING,CF.IMPORTEMING,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,TOTALBARAN,PORTES,EMBALAJES,FACANYO,S.IVASERIE FROM VENALBARANES,CLIENTES C,CLIENTES CF,VENSERIES S WHERE ANYO=? AND SERIE=? AND NUMERO=? AND CLIENTE=C.CODIGO AND C.CFACTURAR*=CF.CODIGO AND SERIE=S.CODIGO");
      }

      Iterator<?> notes = deliveryNotes.iterator();

      while(notes.hasNext()) {
         XArray dn = (XArray)notes.next();
         Iterator<?> arg = dn.iterator();
         Integer anyoAlbaran = (Integer)arg.next();
         String serieAlbaran = (String)arg.next();
         Integer nAlbaran = (Integer)arg.next();
         // Key text used only in error messages, in the form year.serie-number.
         String claveAlbaran = anyoAlbaran + "." + serieAlbaran + "-" + nAlbaran;
         this.deliveryNoteQuery.setObject(1, anyoAlbaran);
         this.deliveryNoteQuery.setObject(2, serieAlbaran);
         this.deliveryNoteQuery.setObject(3, nAlbaran);
         ResultSet albaran = this.deliveryNoteQuery.executeQuery();
         if (!albaran.next()) {
            throw new SQLException("Se ha borrado un albarán: " + claveAlbaran);
         }

         // The remaining entry values are read in this fixed order, which addDeliveryNoteLines and
         // addDeliveryNoteAccounts also rely on.
         checkUnchanged("albarán", claveAlbaran, albaran, "CLIENTE", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "FORMAPAGO", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "DTOCOM", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "DTOESP", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "DTOPPAG", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "PORTES", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "EMBALAJES", arg.next());
         checkUnchanged("albarán", claveAlbaran, albaran, "TOTALBARAN", arg.next());
         // updateDeliveryNotes sets FACANYO when a note is invoiced, so a non-null value here
         // means the note already belongs to an invoice.
         if (albaran.getObject("FACANYO") != null) {
            throw new SQLException("Ya se ha facturado un albarán: " + claveAlbaran);
         }

         // Checked only after all field comparisons have passed for this note.
         this.checkSerieAndClient(albaran, "S.IVASERIE", "albaranes");
      }

   }

   /**
    * Job entries hold year, department and number, then CLIENTE, FORMAPAGO, DTOCOM, DTOESP,
    * DTOPPAG, IVAFIJO, IMPORTEFAC, TOTALMAT and TOTALMOB as the caller saw them, then the expected
    * PREFACMAT and PREFACMOB. addJobLines and addJobAccounts read the same positions.
    */
   private void validateJobs(XArray jobs) throws SQLException {
      if (this.jobQuery == null) {
         this.jobQuery = this.prepareStatement2("SELECT EXCLUSIVE CLIENTE,C.MONEDA,C.IVA,C.REQUIV,C.CFACTURAR,CF.MONEDA,CF.IVA,CF.REQUIV,D.IVASERIE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,FACANYO,PREFACTURA,TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,IVAFIJO,IMPORTEFAC,SITUACION,A.NOFACTFIN,A.SITUACION FROM TRABAJOS,CLIENTES C,CLIENTES CF,DEPARTAMENTOS D,AVISOS A WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=? AND CLIENTE=C.CODIGO AND C.CFACTURAR*=CF.CODIGO AND DEPARTAMENTO=D.CODIGO AND AVIANYO*=A.ANYO AND AVINUMERO*=A.NUMERO");
      }

      Iterator<?> jobIterator = jobs.iterator();

      while(jobIterator.hasNext()) {
         XArray job = (XArray)jobIterator.next();
         Iterator<?> arg = job.iterator();
         Integer anyoTrabajo = (Integer)arg.next();
         String deptoTrabajo = (String)arg.next();
         Integer nTrabajo = (Integer)arg.next();
         String claveTrabajo = anyoTrabajo + "." + deptoTrabajo + "-" + nTrabajo;
         this.jobQuery.setObject(1, anyoTrabajo);
         this.jobQuery.setObject(2, deptoTrabajo);
         this.jobQuery.setObject(3, nTrabajo);
         ResultSet trabajo = this.jobQuery.executeQuery();
         if (!trabajo.next()) {
            throw new SQLException("Se ha borrado un trabajo: " + claveTrabajo);
         }

         checkUnchanged("trabajo", claveTrabajo, trabajo, "CLIENTE", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "FORMAPAGO", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "DTOCOM", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "DTOESP", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "DTOPPAG", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "IVAFIJO", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "IMPORTEFAC", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "TOTALMAT", arg.next());
         checkUnchanged("trabajo", claveTrabajo, trabajo, "TOTALMOB", arg.next());
         // The preinvoice totals are compared only when the caller passed them; a null skips that
         // check.
         BigDecimal preMat = (BigDecimal)arg.next();
         BigDecimal preMOB = (BigDecimal)arg.next();
         if (preMat != null && !valuesEqual(preMat, trabajo.getObject("PREFACMAT")) || preMOB != null && !valuesEqual(preMOB, trabajo.getObject("PREFACMOB"))) {
            throw new SQLException("Se ha modificado una prefactura: " + claveTrabajo);
         }

         this.checkSerieAndClient(trabajo, "D.IVASERIE", "trabajos");
         // SITUACION must equal "2"; when the linked record has NOFACTFIN set, its SITUACION must
         // equal "3". A null NOFACTFIN skips the second check.
         if (!trabajo.getObject("SITUACION").equals("2")) {
            throw new SQLException("El trabajo no está finalizado.");
         }

         Boolean nofactfin = (Boolean)trabajo.getObject("A.NOFACTFIN");
         if (nofactfin != null && nofactfin && !trabajo.getObject("A.SITUACION").equals("3")) {
            throw new SQLException("El aviso no está finalizado.");
         }

         // A job without PREFACTURA gets one created through WorkHeaderTable during validation, so
         // this step writes before any invoice exists; the updater is created once and attached to
         // this generator.
         if (trabajo.getObject("PREFACTURA") == null) {
            if (this.jobStatusUpdater == null) {
               this.jobStatusUpdater = new WorkHeaderTable();
               this.jobStatusUpdater.attach(this);
            }

            this.jobStatusUpdater.createPreinvoice(anyoTrabajo, deptoTrabajo, nTrabajo, "A");
         }
      }

   }

   /**
    * Compares the column's current value with the one the caller saw, using valuesEqual; any
    * difference aborts with the document key, the column and both values.
    */
   private void checkUnchanged(String msg, String clave, ResultSet row, String col, Object prev) throws SQLException {
      Object cur = row.getObject(col);
      if (!valuesEqual(cur, prev)) {
         throw new SQLException("Se ha modificado un " + msg + ": " + clave + "\n" + col + ": " + cur + " <> " + prev);
      }
   }

   /**
    * The first document fixes the IVA serie and the billed client, and later documents must match
    * both. When the document's client has CFACTURAR, that other client is billed instead, provided
    * MONEDA, IVA and REQUIV agree between the two. Example: client 10 with CFACTURAR 20 bills 20,
    * so a second note for client 20, which has no CFACTURAR, is accepted.
    */
   private void checkSerieAndClient(ResultSet rs, String col, String msg) throws SQLException {
      String serie = rs.getString(col);
      if (this.ivaSerie == null) {
         this.ivaSerie = serie;
      } else if (!this.ivaSerie.equals(serie)) {
         throw new SQLException("La serie de IVA no es la misma en todos los trabajos.");
      }

      Integer cliente = (Integer)rs.getObject("C.CFACTURAR");
      if (cliente == null) {
         cliente = (Integer)rs.getObject("CLIENTE");
      } else {
         if (!valuesEqual(rs.getObject("C.MONEDA"), rs.getObject("CF.MONEDA"))) {
            throw new SQLException("La moneda del cliente " + cliente + "no coincide con la del cliente a facturar.");
         }

         if (!valuesEqual(rs.getObject("C.IVA"), rs.getObject("CF.IVA")) || !valuesEqual(rs.getObject("C.REQUIV"), rs.getObject("CF.REQUIV"))) {
            throw new SQLException("El cliente " + cliente + " no tiene el mismo tipo de IVA que el cliente a facturar.");
         }
      }

      if (this.invoiceClient == null) {
         this.invoiceClient = cliente;
      } else if (!this.invoiceClient.equals(cliente)) {
         throw new SQLException("El cliente a facturar no coincide en todos los " + msg + ".");
      }

   }

   /**
    * The loop update clears primero after the first note, so the first note sets FORMAPAGO and the
    * discounts and later notes only clear them on disagreement; PORTES and EMBALAJES are summed
    * over all notes.
    */
   private void addDeliveryNoteLines(XArray deliveryNotes, boolean iva, boolean reqEquiv) throws SQLException {
      boolean primero = true;

      for(Iterator<?> notes = deliveryNotes.iterator(); notes.hasNext(); primero = false) {
         XArray dn = (XArray)notes.next();
         Iterator<?> arg = dn.iterator();
         Integer anyoAlbaran = (Integer)arg.next();
         String serieAlbaran = (String)arg.next();
         Integer nAlbaran = (Integer)arg.next();
         // Skips CLIENTE, which validation already checked.
         arg.next();
         setOrClear(this.workRow, primero, "FORMAPAGO", arg.next());
         setOrClear(this.workRow, primero, "DTOCOM", arg.next());
         setOrClear(this.workRow, primero, "DTOESP", arg.next());
         setOrClear(this.workRow, primero, "DTOPPAG", arg.next());
         this.workRow.add("PORTES", (BigDecimal)arg.next());
         this.workRow.add("EMBALAJES", (BigDecimal)arg.next());
         // Each result set is fully consumed before the next note runs the same statement again.
         ResultSet lineas = this.querySalesLines(anyoAlbaran, serieAlbaran, nAlbaran);
         this.addLineAmounts("UNIDADES", iva, reqEquiv, lineas);
      }

   }

   /**
    * primero arrives true only when there were no delivery notes, so the first job sets the shared
    * fields only in that case.
    */
   private void addJobLines(XArray jobs, boolean iva, boolean reqEquiv, boolean primero) throws SQLException {
      Iterator<?> jobIterator = jobs.iterator();

      while(jobIterator.hasNext()) {
         XArray job = (XArray)jobIterator.next();
         Iterator<?> arg = job.iterator();
         Integer anyoTrabajo = (Integer)arg.next();
         String deptoTrabajo = (String)arg.next();
         Integer nTrabajo = (Integer)arg.next();
         arg.next();
         setOrClear(this.workRow, primero, "FORMAPAGO", arg.next());
         setOrClear(this.workRow, primero, "DTOCOM", arg.next());
         setOrClear(this.workRow, primero, "DTOESP", arg.next());
         setOrClear(this.workRow, primero, "DTOPPAG", arg.next());
         primero = false;
         Integer ivaFijo = (Integer)arg.next();
         BigDecimal impFac = (BigDecimal)arg.next();
         // A job without IMPORTEFAC contributes its material lines by UNIDADES and its labour
         // lines by HORAS; with IMPORTEFAC, that single amount replaces all its lines.
         if (impFac == null) {
            ResultSet prefactura = this.queryMaterialLines(anyoTrabajo, deptoTrabajo, nTrabajo);
            this.addLineAmounts("UNIDADES", iva, reqEquiv, prefactura);
            prefactura = this.queryLaborLines(anyoTrabajo, deptoTrabajo, nTrabajo);
            this.addLineAmounts("HORAS", iva, reqEquiv, prefactura);
         } else {
            // POSITIVO records that at least one amount is positive; nothing here resets it, so
            // negative amounts cannot clear it.
            if (impFac.signum() > 0) {
               this.workRow.set("POSITIVO", Boolean.valueOf(true));
            }

            // "X" collects amounts without IVA; a fixed amount without IVA type goes to type 1
            Object index = !iva ? "X" : (ivaFijo == null ? "1" : ivaFijo);
            // Example: with IVA on and IVAFIJO 3, an amount of 200.00 is added to BRUTO3 and,
            // under REQUIV, also to BRUREC3.
            this.workRow.add("BRUTO" + index, impFac);
            if (iva && reqEquiv) {
               this.workRow.add("BRUREC" + index, impFac);
            }
         }
      }

   }

   /**
    * Routes each line's getLineAmount value to BRUTO plus its TIPOIVA code, or to BRUTOX when IVA
    * is off or the line has no type. Under REQUIV it also adds the value to BRUREC, unless the
    * article's REQUIV is explicitly false. Example: TIPOIVA 2, 40.00, IVA and REQUIV on, article
    * REQUIV true adds 40.00 to BRUTO2 and BRUREC2.
    */
   private void addLineAmounts(String nCol, boolean iva, boolean reqEquiv, ResultSet lineas) throws SQLException {
      boolean horas = nCol.equals("HORAS");

      while(lineas.next()) {
         Object index = lineas.getObject("TIPOIVA");
         if (!iva || index == null) {
            index = "X";
         }

         BigDecimal importe = this.getLineAmount(lineas, nCol);
         if (importe.signum() > 0) {
            this.workRow.set("POSITIVO", Boolean.valueOf(true));
         }

         this.workRow.add("BRUTO" + index, importe);
         if (iva && reqEquiv && !"X".equals(index)) {
            // labour lines have no article, so the surcharge always applies to them
            Boolean reqarticulo = horas ? null : (Boolean)lineas.getObject("A.REQUIV");
            // A null article REQUIV counts as applying. The continue skips only the BRUREC
            // addition, since BRUTO was already updated for this line.
            if (reqarticulo != null && !reqarticulo) {
               continue;
            }

            this.workRow.add("BRUREC" + index, importe);
         }
      }
   }

   /**
    * Merges one field across documents: the first document sets it, a later one nulls it if it
    * holds a differing value, and once null it stays null. Example: DTOCOM 5, 5, 10 ends null; a
    * first value of null also stays null, and prepareInvoice then fills it from the client.
    */
   private void setOrClear(SQLRow row, boolean asignar, String column, Object valor) {
      if (asignar) {
         row.set(column, valor);
      } else {
         Object anterior = row.get(column);
         if (anterior != null && !valuesEqual(anterior, valor)) {
            row.setNull(column);
         }
      }

   }

   /**
    * Copies the same-named column from the given result row only where the draft holds null,
    * keeping the values the documents agreed on.
    */
   private void setIfNull(SQLRow row, String column, ResultSet origen) throws SQLException {
      if (row.isNull(column)) {
         row.set(column, origen.getObject(column));
      }

   }

   /**
    * Returns the result set moved to its first row; it stays valid until the next call, which runs
    * the statement again.
    */
   private ResultSet queryPaymentForm(Object codigo) throws SQLException {
      if (this.paymentFormQuery == null) {
         this.paymentFormQuery = this.prepareStatement2("SELECT NOMBRE,TIPO,DIASVEN FROM FORMASPAGO WHERE CODIGO=?");
      }

      this.paymentFormQuery.setObject(1, codigo);
      ResultSet fila = this.paymentFormQuery.executeQuery();
      fila.next();
      return fila;
   }

   /**
    * The SELECT list is built from clientColumns, the same array prepareInvoice copies by name;
    * each of its entries also exists in workRowType.
    */
   private ResultSet queryClient(Integer cliente) throws SQLException {
      if (this.clientQuery == null) {
         StringBuilder query = new StringBuilder();
         query.append("SELECT ");
         query.append(joinStrings(clientColumns));
         query.append(" FROM CLIENTES,CONTACTOS C,MONEDAS M");
         query.append(" WHERE CODIGO=? AND MONEDA=M.CODIGO");
         query.append(" AND TIPO=C.TIPO AND CODIGO=C.CODIGO");
         this.clientQuery = this.prepareStatement2(query.toString());
      }

      this.clientQuery.setObject(1, cliente);
      ResultSet fila = this.clientQuery.executeQuery();
      fila.next();
      return fila;
   }

   /**
    * Shared by prepareInvoice and serieUsesTbai; the four IVAPOR columns are appended in a loop to
    * match the four numbered IVA types.
    */
   private ResultSet queryIvaSerie(String serie) throws SQLException {
      if (this.ivaSerieQuery == null) {
         StringBuilder query = new StringBuilder();
         query.append("SELECT NOMBRE,TIPOFAC,");
         query.append("CONTRAP,C.NOMBRE,EXENTO,ISP,TBAI,");
         query.append("C.IMPUTACION,I.NOMBRE");

         for(int i = 1; i <= 4; ++i) {
            query.append(",IVAPOR").append(i);
         }

         query.append(" FROM IVASREP,CUENTAS C,IMPUTACIONES I");
         query.append(" WHERE CODIGO=? AND CONTRAP*=C.CODIGO");
         query.append(" AND C.IMPUTACION=I.CODIGO");
         this.ivaSerieQuery = this.prepareStatement2(query.toString());
      }

      this.ivaSerieQuery.setObject(1, serie);
      ResultSet fila = this.ivaSerieQuery.executeQuery();
      fila.next();
      return fila;
   }

   /**
    * Fills the writer's row from invoiceRow, writes it, and reads back the number the register
    * assigned; the account lines are built here too, so client pending amounts change during this
    * step.
    */
   private void registerAccounting(XArray deliveryNotes, XArray jobs, XArray registroAsientos) throws SQLException {
      int i;
      if (this.ivaRepWriter == null) {
         this.ivaRepWriter = new IvaRegister();
         this.ivaRepWriter.attach(this);
      }

      // Most columns copy from same-named invoiceRow columns; CONCOD takes CLIENTE, and both
      // register and document dates take FECHA.
      this.ivaRepWriter.setTable("IVAREP");
      SQLRow registro = this.ivaRepWriter.getRow();
      registro.set("ANYO", this.invoiceRow);
      registro.set("SERIE", this.invoiceRow);
      registro.set("NUMERO", this.invoiceRow);
      registro.set("CONTIP", "C");
      registro.set("CONCOD", this.invoiceRow, "CLIENTE");
      registro.set("FECHAREG", this.invoiceRow, "FECHA");
      registro.set("HORAREG", this.invoiceRow, "HORA");
      registro.set("FECHADOC", this.invoiceRow, "FECHA");
      registro.set("CAMBIO", this.invoiceRow);
      // DOCUMENTO (series.number) is given by the register once it has numbered the invoice.

      for(i = 1; i <= 4; ++i) {
         registro.set("IVABIM" + i, this.invoiceRow);
         registro.set("IVAPOR" + i, this.invoiceRow);
         registro.set("IVAIMP" + i, this.invoiceRow);
         registro.set("RECBIM" + i, this.invoiceRow);
         registro.set("RECPOR" + i, this.invoiceRow);
         registro.set("RECIMP" + i, this.invoiceRow);
      }

      // Example: BIMX 120.00 with GASTOSF 20.00 gives BASEEX 100.00.
      registro.set("BASEEX", this.invoiceRow.getBigDecimal("BIMX").subtract(this.invoiceRow.getBigDecimal("GASTOSF")));
      registro.set("PRONPAGO", this.invoiceRow, "IDPPAG");
      registro.set("GASTOSF", this.invoiceRow);
      registro.set("BASERET", this.invoiceRow);
      registro.set("PORRET", this.invoiceRow);
      registro.set("IMPRET", this.invoiceRow);
      registro.set("FORMAPAGO", this.invoiceRow);
      registro.set("DFPAGO1", this.invoiceRow);
      registro.set("DFPAGO2", this.invoiceRow);
      registro.set("RECTIFM", this.invoiceRow);
      // The options list is rebuilt each time in a fixed order: REGASIENTO, REGCOBROS, false, the
      // account lines built here, and the caller's registroAsientos.
      this.accountingEntry.clear();
      this.accountingEntry.add(this.invoiceRow.get("REGASIENTO"));
      this.accountingEntry.add(this.invoiceRow.get("REGCOBROS"));
      this.accountingEntry.add(Boolean.valueOf(false));
      this.accountingEntry.add(this.buildAccountingEntries(deliveryNotes, jobs));
      this.accountingEntry.add(registroAsientos);
      this.ivaRepWriter.setOptions(this.accountingEntry);
      this.ivaRepWriter.write();
      // the register assigns the invoice number
      this.invoiceRow.set("NUMERO", registro);
      // keyRow takes the register's key and document so that finishInvoice can return them through
      // nextRow.
      this.keyRow.set("ANYO", registro);
      this.keyRow.set("SERIE", registro);
      this.keyRow.set("NUMERO", registro);
      this.keyRow.set("DOCUMENTO", registro);
   }

   /**
    * Parameters 1 to 3 hold the new invoice key for every link; each registroIva entry supplies
    * the three values for parameters 4 to 6, and one row is inserted per entry. A null or empty
    * list inserts nothing.
    */
   private void linkIvaReps(XArray registroIva) throws SQLException {
      if (registroIva != null && !registroIva.isEmpty()) {
         if (this.ivaRepInsert == null) {
            this.ivaRepInsert = this.prepareInsert("IVAREPR", "ANYO", "SERIE", "NUMERO", "RANYO", "RSERIE", "RNUMERO");
         }

         int i = 1;
         this.ivaRepInsert.setObject(i++, this.invoiceRow.get("ANYO"));
         this.ivaRepInsert.setObject(i++, this.invoiceRow.get("SERIE"));
         this.ivaRepInsert.setObject(i++, this.invoiceRow.get("NUMERO"));
         Iterator<?> regs = registroIva.iterator();

         while(regs.hasNext()) {
            XArray reg = (XArray)regs.next();
            assert reg.size() == 3;

            for(int j = 0; j < reg.size(); ++j) {
               this.ivaRepInsert.setObject(i + j, reg.get(j));
            }

            this.ivaRepInsert.executeUpdate();
         }

      }
   }

   /**
    * IMPRIMIR is written as TRUE and ENVIAR is the first parameter, followed by one placeholder
    * per invoiceColumns entry, so the statement has invoiceColumns.length + 1 parameters, 20 with
    * the current 19 columns.
    */
   private void insertInvoice() throws SQLException {
      if (this.invoiceInsert == null) {
         StringBuilder query = new StringBuilder();
         query.append("INSERT INTO VENFACTURAS (IMPRIMIR,ENVIAR,");
         query.append(joinStrings(invoiceColumns));
         query.append(") VALUES (TRUE,?");
         int i = 0;

         for(int length = invoiceColumns.length; i < length; ++i) {
            query.append(",?");
         }

         query.append(')');
         this.invoiceInsert = this.prepareStatement2(query.toString());
      }

      int i = 1;
      // ENVIAR is true only when the connection has TBAI enabled and the serie has its TBAI flag;
      // the serie lookup is skipped when the connection flag is false.
      this.invoiceInsert.setObject(i++, this.tbaiEnabled && this.serieUsesTbai());
      String[] columns = invoiceColumns;
      int count = columns.length;

      for(int j = 0; j < count; ++j) {
         String s = columns[j];
         this.invoiceInsert.setObject(i++, this.invoiceRow.get(s));
      }

      this.invoiceInsert.executeUpdate();
   }

   /**
    * Runs the serie query again for invoiceRow's SERIE, since on the registration path no serie
    * row was read earlier.
    */
   private boolean serieUsesTbai() throws SQLException {
      return this.queryIvaSerie(this.invoiceRow.getString("SERIE")).getBoolean("TBAI");
   }

   /**
    * Parameters 1 to 8 copy the invoice's FORMAPAGO, DTOCOM, DTOESP, DTOPPAG, CAMBIO and key into
    * every note; 9 to 11 take each note's year, serie and number from its first three entries. An
    * update that touches no row aborts.
    */
   private void updateDeliveryNotes(XArray deliveryNotes) throws SQLException {
      if (this.deliveryNoteUpdate == null) {
         this.deliveryNoteUpdate = this.prepareStatement2("UPDATE VENALBARANES SET FORMAPAGO=?,DTOCOM=?,DTOESP=?,DTOPPAG=?,CAMBIO=?,FACANYO=?,FACSERIE=?,FACNUMERO=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
      }

      int i = 1;
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("FORMAPAGO"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("DTOCOM"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("DTOESP"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("DTOPPAG"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("CAMBIO"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("ANYO"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("SERIE"));
      this.deliveryNoteUpdate.setObject(i++, this.invoiceRow.get("NUMERO"));
      // j, k and l are 9, 10 and 11, the key placeholders that are rebound for each note while 1
      // to 8 stay set.
      int j = i++;
      int k = i++;
      int l = i++;
      Iterator<?> notes = deliveryNotes.iterator();

      while(notes.hasNext()) {
         XArray dn = (XArray)notes.next();
         Iterator<?> arg = dn.iterator();
         this.deliveryNoteUpdate.setObject(j, arg.next());
         this.deliveryNoteUpdate.setObject(k, arg.next());
         this.deliveryNoteUpdate.setObject(l, arg.next());
         if (this.deliveryNoteUpdate.executeUpdate() == 0) {
            throw new SQLException();
         }
      }
   }

   /**
    * Same parameter layout as updateDeliveryNotes, keyed by year, department and number; a job
    * that matches no row aborts the invoice.
    */
   private void updateJobs(XArray jobs) throws SQLException {
      if (this.jobUpdate == null) {
         this.jobUpdate = this.prepareStatement2("UPDATE TRABAJOS SET FORMAPAGO=?,DTOCOM=?,DTOESP=?,DTOPPAG=?,CAMBIO=?,FACANYO=?,FACSERIE=?,FACNUMERO=? WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?");
      }

      int i = 1;
      this.jobUpdate.setObject(i++, this.invoiceRow.get("FORMAPAGO"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("DTOCOM"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("DTOESP"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("DTOPPAG"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("CAMBIO"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("ANYO"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("SERIE"));
      this.jobUpdate.setObject(i++, this.invoiceRow.get("NUMERO"));
      int j = i++;
      int k = i++;
      int l = i++;
      Iterator<?> jobIterator = jobs.iterator();

      while(jobIterator.hasNext()) {
         XArray job = (XArray)jobIterator.next();
         Iterator<?> arg = job.iterator();
         this.jobUpdate.setObject(j, arg.next());
         this.jobUpdate.setObject(k, arg.next());
         this.jobUpdate.setObject(l, arg.next());
         if (this.jobUpdate.executeUpdate() == 0) {
            throw new SQLException();
         }
      }
   }

   /**
    * Returns null when not accounted, otherwise the list of account lines whose total is adjusted
    * to the invoice net.
    */
   private XArray buildAccountingEntries(XArray deliveryNotes, XArray jobs) throws SQLException {
      // The map is null when the invoice is not accounted, yet both add methods still run so
      // client pending amounts are updated either way; they skip every map step in that case.
      TreeMap<String, BigDecimal> cuentas = this.accounted ? new TreeMap<>() : null;
      // CUVENTAS and CUABONOS of the invoice CLIENTE are the fallbacks when no article, family or
      // department account is found.
      ResultSet clienteData = this.queryAccounts();
      String cuentaVentas = clienteData.getString("CUVENTAS");
      String cuentaAbVentas = clienteData.getString("CUABONOS");
      this.addDeliveryNoteAccounts(deliveryNotes, cuentas, cuentaVentas, cuentaAbVentas);
      this.addJobAccounts(jobs, cuentas, cuentaVentas, cuentaAbVentas);
      if (!this.accounted) {
         return null;
      } else {
         // Finds the account with the largest absolute amount; zero-sum accounts have been
         // removed, so a non-empty map always yields one.
         String cuentaMaxima = null;
         BigDecimal valorMaximo = Numbers.ZERO;
         BigDecimal totalAsiento = Numbers.ZERO;
         Iterator<Map.Entry<String, BigDecimal>> entries = cuentas.entrySet().iterator();

         BigDecimal importeNeto;
         while(entries.hasNext()) {
            Map.Entry<String, BigDecimal> e = entries.next();
            importeNeto = e.getValue();
            totalAsiento = totalAsiento.add(importeNeto);
            BigDecimal valor = importeNeto.abs();
            if (valorMaximo.compareTo(valor) < 0) {
               cuentaMaxima = e.getKey();
               valorMaximo = valor;
            }
         }

         // Expected net: all BRUTO columns less IDCOM and IDESP plus PORTES and EMBALAJES,
         // converted once as a whole, while the account lines were converted one by one, so small
         // rounding gaps can appear.
         importeNeto = this.convertCurrency(this.invoiceRow.getBigDecimal("BRUTOX").add(this.invoiceRow.getBigDecimal("BRUTO1")).add(this.invoiceRow.getBigDecimal("BRUTO2")).add(this.invoiceRow.getBigDecimal("BRUTO3")).add(this.invoiceRow.getBigDecimal("BRUTO4")).subtract(this.invoiceRow.getBigDecimal("IDCOM")).subtract(this.invoiceRow.getBigDecimal("IDESP")).add(this.invoiceRow.getBigDecimal("PORTES")).add(this.invoiceRow.getBigDecimal("EMBALAJES")));
         if (!cuentas.isEmpty()) {
            // the rounding difference goes to the account with the largest amount
            BigDecimal ajuste = importeNeto.subtract(totalAsiento);
            // Example: accounts at 33.33 and 66.67 total 100.00 against a net of 100.01, so 0.01
            // is added to the 66.67 account.
            if (ajuste.signum() != 0) {
               if (!cuentas.containsKey(cuentaMaxima)) {
                  throw new SQLException();
               }

               this.addAccountAmount(cuentas, cuentaMaxima, ajuste);
            }
         }

         // Each account line is [account, invoice IMPUTACION, amount], in the TreeMap's ascending
         // account order.
         XArray result = new XArray(cuentas.size());
         Iterator<Map.Entry<String, BigDecimal>> resultEntries = cuentas.entrySet().iterator();

         while(resultEntries.hasNext()) {
            Map.Entry<String, BigDecimal> e = resultEntries.next();
            XArray registroAsiento = new XArray(3);
            registroAsiento.add(e.getKey());
            registroAsiento.add(this.invoiceRow.get("IMPUTACION"));
            registroAsiento.add(e.getValue());
            result.add(registroAsiento);
         }

         return result;
      }
   }

   /**
    * For each note, sums the gross line amounts into productos for the pending balance. When
    * accounted, it applies DTOCOM and DTOESP and books each non-zero net line to an account chosen
    * by sign. Example: a net of -12.00 looks up the ABVENTAS columns and then cuentaAbVentas.
    */
   private void addDeliveryNoteAccounts(XArray deliveryNotes, TreeMap<String, BigDecimal> cuentas, String cuentaVentas, String cuentaAbVentas) throws SQLException {
      Iterator<?> notes = deliveryNotes.iterator();

      while(notes.hasNext()) {
         XArray dn = (XArray)notes.next();
         Iterator<?> arg = dn.iterator();
         Integer anyoAlb = (Integer)arg.next();
         String serieAlb = (String)arg.next();
         Integer nAlb = (Integer)arg.next();
         // The note's own client, not the billed one, is the client whose pending amount changes.
         Integer clienteAlb = (Integer)arg.next();
         BigDecimal productos = Numbers.ZERO;
         ResultSet lineas = this.querySalesLines(anyoAlb, serieAlb, nAlb);

         while(lineas.next()) {
            BigDecimal bruto = this.getLineAmount(lineas, "UNIDADES");
            productos = productos.add(bruto);
            if (!this.accounted) {
               continue;
            }

            BigDecimal neto = this.applyDiscounts(bruto);
            if (neto.signum() == 0) {
               continue;
            }

            // article account, then family account, then client account, then the serie's counterpart
            String nPart = neto.signum() > 0 ? "VENTAS" : "ABVENTAS";
            String cuenta = lineas.getString("A." + nPart);
            if (cuenta == null) {
               cuenta = lineas.getString("F." + nPart);
            }

            if (cuenta == null) {
               cuenta = neto.signum() > 0 ? cuentaVentas : cuentaAbVentas;
            }

            if (cuenta == null) {
               cuenta = this.invoiceRow.getString("CONTRAP");
            }

            this.addAccountAmount(cuentas, cuenta, this.convertCurrency(neto));
         }

         this.addPendingAmount(clienteAlb, productos);
      }

      // Must return before the charges: with accounting off the map is null, and addAccountAmount
      // would fail on it.
      if (!this.accounted) {
         return;
      }

      // PORTES and EMBALAJES are booked once per invoice, to the PARVENTAS account or else the
      // invoice CONTRAP.
      this.addAccountAmount(cuentas, this.cuentaPortes != null ? this.cuentaPortes : this.invoiceRow.getString("CONTRAP"), this.convertedField("PORTES"));
      this.addAccountAmount(cuentas, this.cuentaEmbalajes != null ? this.cuentaEmbalajes : this.invoiceRow.getString("CONTRAP"), this.convertedField("EMBALAJES"));
   }

   /**
    * Same scheme as addDeliveryNoteAccounts, with jobs read by the layout checked in validateJobs.
    */
   private void addJobAccounts(XArray jobs, TreeMap<String, BigDecimal> cuentas, String cuentaVentas, String cuentaAbVentas) throws SQLException {
      Iterator<?> jobIterator = jobs.iterator();

      while(jobIterator.hasNext()) {
         XArray job = (XArray)jobIterator.next();
         Iterator<?> arg = job.iterator();
         Integer anyoRep = (Integer)arg.next();
         String deptoRep = (String)arg.next();
         Integer nRep = (Integer)arg.next();
         Integer clienteRep = (Integer)arg.next();
         // fixed invoice amount (IMPORTEFAC) of the job
         BigDecimal prefactura = (BigDecimal)job.get(9);
         // A fixed-amount job books one line chosen by the sign of its amount before discounts,
         // reduces the pending balance by that amount, and skips its material and labour lines.
         if (prefactura != null) {
            if (this.accounted) {
               String cuenta = prefactura.signum() > 0 ? cuentaVentas : cuentaAbVentas;
               if (cuenta == null) {
                  cuenta = this.invoiceRow.getString("CONTRAP");
               }

               this.addAccountAmount(cuentas, cuenta, this.convertCurrency(this.applyDiscounts(prefactura)));
            }

            this.addPendingAmount(clienteRep, prefactura);
            continue;
         }

         BigDecimal productos = Numbers.ZERO;
         ResultSet lineas = this.queryMaterialLines(anyoRep, deptoRep, nRep);

         while(lineas.next()) {
            BigDecimal material = this.getLineAmount(lineas, "UNIDADES");
            productos = productos.add(material);
            if (!this.accounted) {
               continue;
            }

            BigDecimal neto = this.applyDiscounts(material);
            if (neto.signum() == 0) {
               continue;
            }

            String nPart = neto.signum() > 0 ? "VENTAS" : "ABVENTAS";
            String cuenta = lineas.getString("A." + nPart);
            if (cuenta == null) {
               cuenta = lineas.getString("F." + nPart);
            }

            if (cuenta == null) {
               cuenta = neto.signum() > 0 ? cuentaVentas : cuentaAbVentas;
            }

            if (cuenta == null) {
               cuenta = this.invoiceRow.getString("CONTRAP");
            }

            this.addAccountAmount(cuentas, cuenta, this.convertCurrency(neto));
         }

         // Labour lines take the department's sales account first, since they carry no article or
         // family account.
         ResultSet horas = this.queryLaborLines(anyoRep, deptoRep, nRep);

         while(horas.next()) {
            BigDecimal mobra = this.getLineAmount(horas, "HORAS");
            productos = productos.add(mobra);
            if (!this.accounted) {
               continue;
            }

            BigDecimal neto = this.applyDiscounts(mobra);
            if (neto.signum() == 0) {
               continue;
            }

            String cuenta = horas.getString("D.VENTAS");
            if (cuenta == null) {
               cuenta = neto.signum() > 0 ? cuentaVentas : cuentaAbVentas;
            }

            if (cuenta == null) {
               cuenta = this.invoiceRow.getString("CONTRAP");
            }

            this.addAccountAmount(cuentas, cuenta, this.convertCurrency(neto));
         }

         // The pending balance changes by the material and labour totals before invoice discounts.
         this.addPendingAmount(clienteRep, productos);
      }
   }

   /**
    * Passes the quantity column (UNIDADES or HORAS), PRECIO and DESCUENTO to
    * ArticlePricing.applyDiscountTotal; the draft lines and the account lines both use it, so they
    * agree on each line's amount.
    */
   protected BigDecimal getLineAmount(ResultSet rs, String colImporte) throws SQLException {
      BigDecimal importe = rs.getBigDecimal(colImporte);
      return ArticlePricing.applyDiscountTotal(importe, rs.getBigDecimal("PRECIO"), rs.getBigDecimal("DESCUENTO"));
   }

   /**
    * Applies DTOCOM and then DTOESP; DTOPPAG is not applied, which matches the net in
    * buildAccountingEntries, where only IDCOM and IDESP are subtracted.
    */
   private BigDecimal applyDiscounts(BigDecimal importe) {
      importe = ArticlePricing.applyDiscount(importe, this.invoiceRow.getBigDecimal("DTOCOM"));
      importe = ArticlePricing.applyDiscount(importe, this.invoiceRow.getBigDecimal("DTOESP"));
      return importe;
   }

   /**
    * Example: 1234.50 at 15 gives 18517.50 / 100 = 185.175, rounded half up to 185.18.
    */
   BigDecimal multiplyPercent(BigDecimal quantity, BigDecimal percent) {
      return quantity.multiply(percent).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
   }

   /**
    * Keyed by invoiceRow's CLIENTE, so it must run after invoiceRow is filled.
    */
   private ResultSet queryAccounts() throws SQLException {
      if (this.accountsQuery == null) {
         this.accountsQuery = this.prepareStatement2("SELECT CUVENTAS,CUABONOS FROM CLIENTES WHERE CODIGO=?");
      }

      this.accountsQuery.setObject(1, this.invoiceRow.get("CLIENTE"));
      ResultSet fila = this.accountsQuery.executeQuery();
      fila.next();
      return fila;
   }

   /**
    * Negates the amount, so 150.00 of invoiced goods applies -150.00 to the client's PDTFACT; the
    * updater is created on first use, copied from this generator.
    */
   protected void addPendingAmount(Integer clienteRep, BigDecimal importe) throws SQLException {
      if (this.pendingUpdater == null) {
         this.pendingUpdater = new BalanceUpdater();
         this.pendingUpdater.copyFrom(this);
      }

      this.pendingUpdater.applyAmount("C", clienteRep, "PDTFACT", importe.negate());
   }

   /**
    * A null account means every fallback was empty and aborts with the serie named. Amounts add up
    * per account, and an account that sums to zero is removed: +50.00 then -50.00 leaves no entry.
    */
   private void addAccountAmount(TreeMap<String, BigDecimal> cuentas, String cuenta, BigDecimal importe) throws SQLException {
      if (cuenta == null) {
         throw new SQLException("No se ha especificado la contrapartida en la serie de IVA '" + this.invoiceRow.get("SERIE") + "'.");
      } else {
         BigDecimal actual = cuentas.get(cuenta);
         actual = actual == null ? importe : actual.add(importe);
         if (actual.signum() == 0) {
            cuentas.remove(cuenta);
         } else {
            cuentas.put(cuenta, actual);
         }

      }
   }

   /**
    * Lines with TIPOLIN 'I' are left out; the result set stays valid only until the next call, so
    * callers read it fully first.
    */
   protected ResultSet querySalesLines(Integer anyoAlb, String serieAlb, Integer nAlb) throws SQLException {
      if (this.salesLinesQuery == null) {
         StringBuilder query = new StringBuilder();
         query.append("SELECT ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,");
         query.append("A.REQUIV,A.VENTAS,A.ABVENTAS,F.VENTAS,F.ABVENTAS");
         query.append(" FROM VENALBLIN,ARTICULOS A,FAMILIAS F");
         query.append(" WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO");
         query.append(" AND TIPOLIN<>'I'");
         query.append(" ORDER BY ANYO,SERIE,NUMERO,LINEA");
         query.append(" INDEX ANYO=?,SERIE=?,NUMERO=?");
         this.salesLinesQuery = this.prepareStatement2(query.toString());
      }

      this.salesLinesQuery.setObject(1, anyoAlb);
      this.salesLinesQuery.setObject(2, serieAlb);
      this.salesLinesQuery.setObject(3, nAlb);
      return this.salesLinesQuery.executeQuery();
   }

   /**
    * Selects the same amount, IVA and account columns as the sales lines, so getLineAmount and
    * addLineAmounts handle both alike.
    */
   private ResultSet queryMaterialLines(Integer anyoRep, String deptoRep, Integer nRep) throws SQLException {
      if (this.materialLinesQuery == null) {
         StringBuilder query = new StringBuilder();
         query.append("SELECT UNIDADES,PRECIO,DESCUENTO,TIPOIVA,");
         query.append("A.REQUIV,A.VENTAS,A.ABVENTAS,F.VENTAS,F.ABVENTAS");
         query.append(" FROM PREFACMAT,ARTICULOS A,FAMILIAS F");
         query.append(" WHERE ARTICULO=A.CODIGO AND A.FAMILIA=F.CODIGO");
         query.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA");
         query.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
         this.materialLinesQuery = this.prepareStatement2(query.toString());
      }

      this.materialLinesQuery.setObject(1, anyoRep);
      this.materialLinesQuery.setObject(2, deptoRep);
      this.materialLinesQuery.setObject(3, nRep);
      return this.materialLinesQuery.executeQuery();
   }

   /**
    * Has no article columns, which is why addLineAmounts treats HORAS lines without reading
    * A.REQUIV and addJobAccounts uses D.VENTAS.
    */
   private ResultSet queryLaborLines(Integer anyoRep, String deptoRep, Integer nRep) throws SQLException {
      if (this.laborLinesQuery == null) {
         this.laborLinesQuery = this.prepareStatement2("SELECT HORAS,PRECIO,DESCUENTO,TIPOIVA,D.VENTAS,S.CONTRAP FROM PREFACMOB,OPERARIOS T,DEPARTAMENTOS D,IVASREP S WHERE OPERARIO=T.CODIGO AND T.DEPARTAMENTO=D.CODIGO AND D.IVASERIE=S.CODIGO ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");
      }

      this.laborLinesQuery.setObject(1, anyoRep);
      this.laborLinesQuery.setObject(2, deptoRep);
      this.laborLinesQuery.setObject(3, nRep);
      return this.laborLinesQuery.executeQuery();
   }

   /**
    * A rate equal to 1 by value, 1.000 included, returns the amount untouched and unscaled; any
    * other rate multiplies and rounds half up to 2 decimals. Example: 12.35 at 0.9 gives 11.115,
    * stored as 11.12.
    */
   private BigDecimal convertCurrency(BigDecimal amount) {
      BigDecimal exchangeRate = this.invoiceRow.getBigDecimal("CAMBIO");
      return exchangeRate.compareTo(Numbers.ONE) == 0 ? amount : amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
   }

   /**
    * Converts an invoiceRow amount column; used for PORTES and EMBALAJES.
    */
   private BigDecimal convertedField(String nCol) {
      return this.convertCurrency(this.invoiceRow.getBigDecimal(nCol));
   }

   /**
    * Accepts the draft only when FACTURATOT is positive and reaches IMPORTEMINF, and may then
    * switch the payment form. Example: 80.00 against a minimum of 50.00 returns true; a zero or
    * negative total returns false.
    */
   public boolean tryCreateInvoice() throws SQLException {
      BigDecimal facturaTot = this.workRow.getBigDecimal("FACTURATOT");
      BigDecimal impMinF = this.workRow.getBigDecimal("IMPORTEMINF");
      BigDecimal impMinM = this.workRow.getBigDecimal("IMPORTEMING");
      if (facturaTot.signum() > 0 && facturaTot.compareTo(impMinF) >= 0) {
         this.setCashPaymentForm(facturaTot, impMinM);
         return true;
      } else {
         return false;
      }
   }

   /**
    * When the current payment form has F.TIPO 1 and the positive total stays below IMPORTEMING,
    * FORMAPAGO becomes code 1 and its name, type and DIASVEN are reloaded, so buildInvoiceRecord
    * and the due dates use it.
    */
   protected void setCashPaymentForm(BigDecimal facturaTot, BigDecimal impMinM) throws SQLException {
      if (this.workRow.getInt("F.TIPO") == 1 && facturaTot.signum() > 0 && facturaTot.compareTo(impMinM) < 0) {
         Integer formaPago = 1;
         ResultSet paymentFormData = this.queryPaymentForm(formaPago);
         this.workRow.set("FORMAPAGO", formaPago);
         this.workRow.set("F.NOMBRE", paymentFormData, "NOMBRE");
         this.workRow.set("F.TIPO", paymentFormData, "TIPO");
         this.workRow.set("DIASVEN", paymentFormData);
      }

   }

   /**
    * Second phase, after a create call on this instance: it uses that call's workRow and
    * invoiceTotals and does not validate again; without that call invoiceTotals is null. The list
    * from buildInvoiceRecord reaches finishInvoice as registroAsientos, and no IVA register links
    * are written.
    */
   public void generateInvoice(XArray deliveryNotes, XArray jobs, Integer anyo, XDate fecha, XTime hora, String nContrap, Boolean regContab, boolean regCobros) throws SQLException {
      deliveryNotes = this.orEmpty(deliveryNotes);
      jobs = this.orEmpty(jobs);
      XArray datosFactura = this.buildInvoiceRecord(anyo, fecha, hora, nContrap, regContab, regCobros);
      this.finishInvoice(deliveryNotes, jobs, datosFactura, null);
   }

   /**
    * Builds invoiceRow from workRow and invoiceTotals, then returns the due-date list for the
    * total after IMPRET.
    */
   private XArray buildInvoiceRecord(Integer anyo, XDate fecha, XTime hora, String nContrap, Boolean regContab, boolean regCobros) throws SQLException {
      Integer diasPagoOrig = this.workRow.getInteger("DFPAGO1");
      Integer diasPago2Orig = this.workRow.getInteger("DFPAGO2");
      boolean iva = this.workRow.getBoolean("IVA");
      boolean reqEquiv = this.workRow.getBoolean("REQUIV");
      BigDecimal porRet = this.workRow.getBigDecimal("PORRET");
      // Example: BASERET 1000.00 at PORRET 15 gives IMPRET 150.00; with a total of 1210.00, the
      // due dates are computed on 1060.00.
      BigDecimal impRet = this.multiplyPercent(this.invoiceTotals.baseSum, porRet);
      BigDecimal total2 = this.invoiceTotals.total.subtract(impRet);
      Integer formaPago = this.workRow.getInteger("FORMAPAGO");
      Integer moneda = this.workRow.getInteger("MONEDA");
      if (nContrap == null) {
         nContrap = this.workRow.getString("IMPUTACION");
      }

      this.invoiceRow.set("ANYO", anyo);
      this.invoiceRow.set("SERIE", this.workRow);
      // NUMERO stays null until registerAccounting copies the register's number.
      this.invoiceRow.setNull("NUMERO");
      this.invoiceRow.set("FECHA", fecha);
      this.invoiceRow.set("HORA", hora);
      this.invoiceRow.set("CLIENTE", this.workRow);
      this.invoiceRow.set("DTOCOM", this.workRow);
      this.invoiceRow.set("DTOESP", this.workRow);
      this.invoiceRow.set("DTOPPAG", this.workRow);
      this.invoiceRow.set("PGASFIN", this.workRow);
      // CAMBIO is looked up for the client's MONEDA on the invoice date.
      this.invoiceRow.set("CAMBIO", this.getExchangeRate(moneda, fecha));
      this.invoiceRow.set("PORTES", this.workRow);
      // IVAPORTES and IVAEMBAL carry the PARVENTAS types only when the invoice has IVA; otherwise
      // they are null.
      this.invoiceRow.set("IVAPORTES", iva ? this.ivaPortes : null);
      this.invoiceRow.set("EMBALAJES", this.workRow);
      this.invoiceRow.set("IVAEMBAL", iva ? this.ivaEmbalajes : null);
      this.invoiceRow.set("BRUTOX", this.workRow);
      this.invoiceRow.set("BRUTO1", this.workRow);
      this.invoiceRow.set("BRUTO2", this.workRow);
      this.invoiceRow.set("BRUTO3", this.workRow);
      this.invoiceRow.set("BRUTO4", this.workRow);
      this.invoiceRow.set("IDCOM", this.invoiceTotals.discountSum);
      this.invoiceRow.set("IDESP", this.invoiceTotals.secondDiscountSum);
      this.invoiceRow.set("IDPPAG", this.invoiceTotals.thirdDiscountSum);
      this.invoiceRow.set("GASTOSF", this.invoiceTotals.globalCharge);
      this.invoiceRow.set("BIMX", this.invoiceTotals.lineNetAmounts[0]);

      for(int i = 1; i <= 4; ++i) {
         this.invoiceRow.set("IVABIM" + i, this.invoiceTotals.lineNetAmounts[i]);
         this.invoiceRow.set("IVAPOR" + i, this.workRow);
         this.invoiceRow.set("IVAIMP" + i, this.invoiceTotals.vatAmounts[i]);
         // Without REQUIV the surcharge bases are written as zero.
         this.invoiceRow.set("RECBIM" + i, reqEquiv ? this.invoiceTotals.surchargeAmounts[i] : Numbers.ZERO);
         this.invoiceRow.set("RECPOR" + i, this.workRow);
         this.invoiceRow.set("RECIMP" + i, this.invoiceTotals.equivalenceSurcharges[i]);
      }

      this.invoiceRow.set("BASERET", this.invoiceTotals.baseSum);
      this.invoiceRow.set("PORRET", porRet);
      this.invoiceRow.set("IMPRET", impRet);
      this.invoiceRow.set("REGASIENTO", regContab);
      this.invoiceRow.set("REGCOBROS", Boolean.valueOf(regCobros));
      this.invoiceRow.set("CONTRAP", this.workRow, "S.CONTRAP");
      this.invoiceRow.set("IMPUTACION", nContrap);
      this.invoiceRow.set("FORMAPAGO", formaPago);
      this.invoiceRow.set("DFPAGO1", diasPagoOrig);
      this.invoiceRow.set("DFPAGO2", diasPago2Orig);
      this.invoiceRow.setNull("RECTIFM");
      this.invoiceRow.setNull("OBSERV");
      // DueDateCalculator receives the date, the total after IMPRET, the payment form type,
      // DIASVEN, the eight VAC fields and both DFPAGO days.
      return DueDateCalculator.calculate(fecha, total2, this.workRow.getInt("F.TIPO"), this.workRow.getString("DIASVEN"), this.workRow.getInteger("VACINID1"), this.workRow.getInteger("VACINIM1"), this.workRow.getInteger("VACFIND1"), this.workRow.getInteger("VACFINM1"), this.workRow.getInteger("VACINID2"), this.workRow.getInteger("VACINIM2"), this.workRow.getInteger("VACFIND2"), this.workRow.getInteger("VACFINM2"), diasPagoOrig, diasPago2Orig);
   }

   /**
    * Delegates to an ArticlePricing created on first use and copied from this generator.
    */
   public BigDecimal getExchangeRate(Integer moneda, XDate fecha) throws SQLException {
      if (this.exchangeRates == null) {
         this.exchangeRates = new ArticlePricing();
         this.exchangeRates.copyFrom(this);
      }

      return this.exchangeRates.getExchangeRate(moneda, fecha);
   }

   /**
    * A null list becomes a new empty one, so callers iterate without null checks.
    */
   private XArray orEmpty(XArray arg) {
      return arg == null ? new XArray() : arg;
   }

   /**
    * Hands out the pending row once and then null, so a second call after a phase returns null.
    */
   @Override
   public SQLRow nextRow() {
      SQLRow next = this.resultRow;
      this.resultRow = null;
      return next;
   }

   /**
    * Drops the totals and closes every prepared statement, nulling each so a reused instance
    * prepares them again; the helper objects are closed as well.
    */
   @Override
   public void close() throws SQLException {
      this.invoiceTotals = null;
      closeResource(this.clientQuery);
      this.clientQuery = null;
      closeResource(this.accountsQuery);
      this.accountsQuery = null;
      closeResource(this.paymentFormQuery);
      this.paymentFormQuery = null;
      closeResource(this.ivaSerieQuery);
      this.ivaSerieQuery = null;
      closeResource(this.deliveryNoteQuery);
      this.deliveryNoteQuery = null;
      closeResource(this.salesLinesQuery);
      this.salesLinesQuery = null;
      closeResource(this.jobQuery);
      this.jobQuery = null;
      closeResource(this.materialLinesQuery);
      this.materialLinesQuery = null;
      closeResource(this.laborLinesQuery);
      this.laborLinesQuery = null;
      closeResource(this.ivaRepInsert);
      this.ivaRepInsert = null;
      closeResource(this.invoiceInsert);
      this.invoiceInsert = null;
      closeResource(this.deliveryNoteUpdate);
      this.deliveryNoteUpdate = null;
      closeResource(this.jobUpdate);
      this.jobUpdate = null;
      closeResource(this.pendingUpdater);
      closeResource(this.exchangeRates);
      closeResource(this.ivaRepWriter);
      closeResource(this.jobStatusUpdater);
   }

   static {
      // The columns with a declared default (the BRUTO, BRUREC, PORTES and EMBALAJES amounts at
      // zero and POSITIVO at false) are the ones built up by addition or flagging across lines.
      workRowType = new SQLRowType();
      workRowType.add("CLIENTE", Types.INTEGER);
      workRowType.add("C.NOMBREF", Types.CHAR);
      workRowType.add("IVA", Types.BIT);
      workRowType.add("REQUIV", Types.BIT);
      workRowType.add("PORRET", Types.DECIMAL);
      workRowType.add("SERIE", Types.CHAR);
      workRowType.add("S.NOMBRE", Types.CHAR);
      workRowType.add("S.TIPOFAC", Types.CHAR);
      workRowType.add("S.CONTRAP", Types.CHAR);
      workRowType.add("SC.NOMBRE", Types.CHAR);
      workRowType.add("IMPUTACION", Types.CHAR);
      workRowType.add("I.NOMBRE", Types.CHAR);

      int i;
      for(i = 1; i <= 4; ++i) {
         workRowType.add("IVAPOR" + i, Types.DECIMAL);
      }

      for(i = 1; i <= 4; ++i) {
         workRowType.add("RECPOR" + i, Types.DECIMAL);
      }

      workRowType.add("MONEDA", Types.INTEGER);
      workRowType.add("M.NOMBRE", Types.CHAR);
      workRowType.add("M.SIMBOLO", Types.CHAR);
      workRowType.add("FORMAPAGO", Types.INTEGER);
      workRowType.add("F.NOMBRE", Types.CHAR);
      workRowType.add("F.TIPO", Types.INTEGER);
      workRowType.add("DIASVEN", Types.CHAR);
      workRowType.add("VACINID1", Types.INTEGER);
      workRowType.add("VACINIM1", Types.INTEGER);
      workRowType.add("VACFIND1", Types.INTEGER);
      workRowType.add("VACFINM1", Types.INTEGER);
      workRowType.add("VACINID2", Types.INTEGER);
      workRowType.add("VACINIM2", Types.INTEGER);
      workRowType.add("VACFIND2", Types.INTEGER);
      workRowType.add("VACFINM2", Types.INTEGER);
      workRowType.add("DFPAGO1", Types.INTEGER);
      workRowType.add("DFPAGO2", Types.INTEGER);
      workRowType.add("DTOCOM", Types.DECIMAL);
      workRowType.add("DTOESP", Types.DECIMAL);
      workRowType.add("DTOPPAG", Types.DECIMAL);
      workRowType.add("PGASFIN", Types.DECIMAL);
      workRowType.add("BRUTOX", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUTO1", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUTO2", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUTO3", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUTO4", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUREC1", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUREC2", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUREC3", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("BRUREC4", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("PORTES", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("EMBALAJES", Types.DECIMAL, Numbers.ZERO);
      workRowType.add("POSITIVO", Types.BIT, Boolean.valueOf(false));
      workRowType.add("IMPORTEMINF", Types.DECIMAL);
      workRowType.add("IMPORTEMING", Types.DECIMAL);
      workRowType.add("FACTURATOT", Types.DECIMAL);
      // Declaration order is the order in which createInvoiceWithRegistration reads the caller's
      // values by position, so inserting or moving a column changes that contract.
      invoiceRowType = new SQLRowType();
      invoiceRowType.add("ANYO", Types.INTEGER);
      invoiceRowType.add("SERIE", Types.CHAR);
      invoiceRowType.add("NUMERO", Types.INTEGER);
      invoiceRowType.add("FECHA", Types.DATE);
      invoiceRowType.add("HORA", Types.TIME);
      invoiceRowType.add("CLIENTE", Types.INTEGER);
      invoiceRowType.add("DTOCOM", Types.DECIMAL);
      invoiceRowType.add("DTOESP", Types.DECIMAL);
      invoiceRowType.add("DTOPPAG", Types.DECIMAL);
      invoiceRowType.add("PGASFIN", Types.DECIMAL);
      invoiceRowType.add("CAMBIO", Types.DECIMAL);
      invoiceRowType.add("PORTES", Types.DECIMAL);
      invoiceRowType.add("IVAPORTES", Types.INTEGER);
      invoiceRowType.add("EMBALAJES", Types.DECIMAL);
      invoiceRowType.add("IVAEMBAL", Types.INTEGER);
      invoiceRowType.add("BRUTOX", Types.DECIMAL);
      invoiceRowType.add("BRUTO1", Types.DECIMAL);
      invoiceRowType.add("BRUTO2", Types.DECIMAL);
      invoiceRowType.add("BRUTO3", Types.DECIMAL);
      invoiceRowType.add("BRUTO4", Types.DECIMAL);
      invoiceRowType.add("IDCOM", Types.DECIMAL);
      invoiceRowType.add("IDESP", Types.DECIMAL);
      invoiceRowType.add("IDPPAG", Types.DECIMAL);
      invoiceRowType.add("GASTOSF", Types.DECIMAL);
      invoiceRowType.add("BIMX", Types.DECIMAL);

      for(i = 1; i <= 4; ++i) {
         invoiceRowType.add("IVABIM" + i, Types.DECIMAL);
      }

      for(i = 1; i <= 4; ++i) {
         invoiceRowType.add("IVAPOR" + i, Types.DECIMAL);
      }

      for(i = 1; i <= 4; ++i) {
         invoiceRowType.add("IVAIMP" + i, Types.DECIMAL);
      }

      for(i = 1; i <= 4; ++i) {
         invoiceRowType.add("RECBIM" + i, Types.DECIMAL);
      }

      for(i = 1; i <= 4; ++i) {
         invoiceRowType.add("RECPOR" + i, Types.DECIMAL);
      }

      for(i = 1; i <= 4; ++i) {
         invoiceRowType.add("RECIMP" + i, Types.DECIMAL);
      }

      invoiceRowType.add("BASERET", Types.DECIMAL);
      invoiceRowType.add("PORRET", Types.DECIMAL);
      invoiceRowType.add("IMPRET", Types.DECIMAL);
      invoiceRowType.add("REGASIENTO", Types.BIT);
      invoiceRowType.add("REGCOBROS", Types.BIT);
      invoiceRowType.add("CONTRAP", Types.CHAR);
      invoiceRowType.add("IMPUTACION", Types.CHAR);
      invoiceRowType.add("FORMAPAGO", Types.INTEGER);
      invoiceRowType.add("DFPAGO1", Types.INTEGER);
      invoiceRowType.add("DFPAGO2", Types.INTEGER);
      invoiceRowType.add("RECTIFM", Types.CHAR);
      invoiceRowType.add("OBSERV", Types.CHAR);
      // The four values returned through nextRow after registration.
      keyRowType = new SQLRowType();
      keyRowType.add("ANYO", Types.INTEGER);
      keyRowType.add("SERIE", Types.CHAR);
      keyRowType.add("NUMERO", Types.INTEGER);
      keyRowType.add("DOCUMENTO", Types.CHAR);
      // invoiceColumns drives both the column list and the parameter binding in insertInvoice, so
      // the two stay in the same order.
      invoiceColumns = new String[]{"ANYO", "SERIE", "NUMERO", "CLIENTE", "FECHA", "DTOCOM", "DTOESP", "DTOPPAG", "PGASFIN", "PORTES", "EMBALAJES", "IVAPORTES", "IVAEMBAL", "BRUTOX", "BRUTO1", "BRUTO2", "BRUTO3", "BRUTO4", "OBSERV"};
      clientColumns = new String[]{"C.NOMBREF", "IVA", "REQUIV", "PORRET", "MONEDA", "M.NOMBRE", "M.SIMBOLO", "FORMAPAGO", "DTOCOM", "DTOESP", "DTOPPAG", "VACINID1", "VACINIM1", "VACFIND1", "VACFINM1", "VACINID2", "VACINIM2", "VACFIND2", "VACFINM2", "DFPAGO1", "DFPAGO2", "PGASFIN", "IMPORTEMINF", "IMPORTEMING"};
   }
}
