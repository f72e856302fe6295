/*
 * Serves as the report data source for sales invoices: it names the header and line fields the
 * query fills, creates the page view as an InvoiceJob and the print view as an InvoiceRowProvider
 * over rows. It also handles the invoice XML, fetching it through VENFACTURAS_XML into a temporary
 * file and storing XML and signature through VENFACTURAS_ARCHIVAR. archive and archiveInvoice take
 * the current invoice's key and its ENVIAR flag from headerFields. The empty hooks at the end are
 * for subclasses to override.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lib.util.SmtpMailer;
import lib.util.XArray;
import lib.util.XMap;

/**
 Factura.
 */

public class InvoiceReport extends ExportFormat {
    
    /**
     * Null when built by the no-argument constructor, until createPageView creates one from the
     * database.
     */
    ManagementParams context;
    /**
     * The owner frame's pending-invoice set, shared by reference; null from the no-argument
     * constructor.
     */
    final Set pendingInvoices;
    
    // lo que procede de la consulta:
    FieldMap headerFields = new FieldMap(
        "ANYO", "SERIE", "NUMERO", "FECHA", "PROVEEDOR", "CLIENTE",
        "NOMBREF", "NOMBREC", "DNICIF", "DOMICILIO", "DOMICILIO2",
        "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS", "TELEFONO", "MONEDA",
        "FACMAIL", "FARTDESGL", "RECTIFD", "RECTIFM", "VENSEGURO",
        "BRUTO", "XDTOCOM", "DTOCOM", "XDTOESP", "DTOESP", "XDTOPPAG",
        "DTOPPAG", "PORTES", "EMBALAJES", "PGASFIN", "GASTOSF",
        "RETBASE", "RETPOR", "RETIMP", "BASEEX",
        "IVABIM1", "IVAPOR1", "IVAIMP1", "RECPOR1", "RECIMP1",
        "IVABIM2", "IVAPOR2", "IVAIMP2", "RECPOR2", "RECIMP2",
        "IVABIM3", "IVAPOR3", "IVAIMP3", "RECPOR3", "RECIMP3",
        "IVABIM4", "IVAPOR4", "IVAIMP4", "RECPOR4", "RECIMP4",
        "FORMAPAGO", "FPOBSERV", "DFPAGO", "BANCO",
        "REPRESENTANTE", "COMISION", "ATRANSPORTE", "BULTOS",
        "OBSERV", "ENVIAR", "TBAI", "NUMCOPIAS", "IVANUL",
        "FORMATO");
    
    ArrayList lineFields = new ArrayList(Arrays.asList(
        "TIPO", "ARTICULO", "OPERARIO", "NOMBRE", "REFERENCIA",
        "ARTSERIE", "SUREFERENCIA", "GRUPO",
        "UNIDADES", "MEDIDA", "UNICAJA", "CAJAS", "PRECIO",
        "DESCUENTO", "DTO1", "DTO2", "DTO3",
        "NETO", "IMPORTE", "IVAPOR",
        "FECHA", "FECHAFIN",
        "TITULO"));
    
    /**
     * The constructor adds NEGRITA to this map only, not to the lineFields list.
     */
    FieldMap lineFieldMap = new FieldMap(lineFields);
    
    HashMap rowIndex = new HashMap();
    HashMap columnIndex = new HashMap();
    /**
     * Holds InvoicePage objects that InvoiceRowProvider turns into pages, in page order.
     */
    ArrayList rows = new ArrayList();
    XArray rowData;
    
    //////////////////////////////////////////////////////////////////////
    
    int defaultWidth = 110;
    
    ////////////////////////////////////////////////////////////////////////
    
    public InvoiceReport() {
        this(null, null);
    }
    
    protected InvoiceReport(ManagementParams context,
                            Set pendingInvoices) {
        // setUp runs before context and the pending set are assigned.
        setUp();
        this.context = context;
        this.pendingInvoices = pendingInvoices;
        lineFieldMap.addField("NEGRITA");
    }
    
    ////////////////////////////////////////////////////////////////////////
    
    protected String getReportName() {
        return "INF_VENFACPRN";
    }
    
    ////////////////////////////////////////////////////////////////////////
    
    @Override
    public PageSource createPageView(Rectangle pageBounds, XMap config)
      throws SQLException {
        // The context is created lazily, on first page view.
        if (context == null)
            context = new ManagementParams(getDatabase());
        return new InvoiceJob(this, pageBounds, config);
    }
    
    @Override
    public PageSource createPrintView(Rectangle pageBounds, XMap config) {
        // The print view only reads pages already collected in rows; it builds no query of its
        // own.
        return new InvoiceRowProvider(this, pageBounds);
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected InvoiceForm createForm(Rectangle pageBounds, SQLQuery query) {
        return new InvoiceForm(this, pageBounds, query);
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected Map getColumnDefaults(InvoiceForm form) {
        // Starting sums for each total the form enables: GRUPO and CAJAS start as the integer 0,
        // UNIDADES as Numbers.ZERO.
        HashMap serialisedSums = new HashMap();
        if (form.groupTotal)  serialisedSums.put("GRUPO", 0);
        if (form.boxesTotal)  serialisedSums.put("CAJAS", 0);
        if (form.unitsTotal)  serialisedSums.put("UNIDADES", Numbers.ZERO);
        return serialisedSums;
    }
    
    //////////////////////////////////////////////////////////////////////
    
    protected void enableColumns(ReportTable reportFormBase) {
        // After a reset, each listed column is shown only if the table has it; missing ones are
        // skipped.
        reportFormBase.resetColumns();
        String[] columns = {
            "ARTSERIE", "SUREFERENCIA", "GRUPO",
            "CAJAS", "UNICAJA", "UNIDADES", "MEDIDA",
            "PRECIO", "DESCUENTO", "NETO", "IMPORTE" };
        for (String column : columns) {
            if (reportFormBase.hasColumn(column))
                reportFormBase.showColumn(column, column);
        }
    }
    
    @Override
    public SmtpMailer getPrintSettings() {
        return context.getSalesParams().getMailConfig();
    }
    
    @Override
    public File fetchInvoiceXml(XMap fields, byte[] alteration)
      throws IOException, SQLException {
        Integer year = fields.getInteger("ANYO");
        String series = (fields.getString("SERIE"));
        Integer number = fields.getInteger("NUMERO");
        return exportInvoiceXml(year, series, number, alteration);
    }
    
    File exportInvoiceXml(Integer year, String series, Integer number,
                                  byte[] alteration)
      throws IOException, SQLException {
        // Parameters go in the order year, series, number, alteration; the first result row's
        // FACTURA column holds the XML bytes.
        try (PreparedStatement st = prepare(
                 "CALL VENFACTURAS_XML (?,?,?,?)")) {
            int index = 1;  // MUST be 1!!
            st.setObject(index++, year);
            st.setObject(index++, series);
            st.setObject(index++, number);
            st.setObject(index++, alteration);
            
            ResultSet rs = st.executeQuery();
            rs.next();
            
            byte[] xml = rs.getBytes("FACTURA");
            // No XML yields null and no temporary file is made.
            if (xml == null)  return null;
            
            String extension;
            boolean signed = context.getGeneralParams().isSigningEnabled();
            // ".xml" only when there is no alteration and signing is disabled; an alteration or
            // enabled signing gives ".xsig".
            if (alteration == null && ! signed)
                extension = ".xml";
            else
                extension = ".xsig";
            // The flag stays true if writing fails, so the finally block deletes the partial
            // temporary file while the exception still propagates.
            boolean err = true;  File file =
                File.createTempFile("Factura_", extension);
            try {
                try (OutputStream out = new BufferedOutputStream(
                         new FileOutputStream(file))) {
                    out.write(xml);
                    err = false;
                }
            } finally {
                if (err)  file.delete();
            }
            return file;
        }
    }
    
    void archiveInvoice(
    Integer year, String series, Integer number,
    File xml, File sig) throws IOException, SQLException {
        // Archiving is skipped when the current header's ENVIAR is true, whatever key was passed
        // in.
        if (headerFields.getBoolean("ENVIAR"))
            return;
        
        String signatureType = null;
        if (sig != null) {
            String sigName = sig.getName();
            // The type is the text after the last dot, so "Factura_1.xsig" gives "xsig"; a name
            // with no dot gives the whole name, which is neither "xml" nor "xsig" and so becomes
            // "xml".
            signatureType = (sigName.substring(
                sigName.lastIndexOf('.') + 1));
            if (! signatureType.equals("xml") &&
                    ! signatureType.equals("xsig"))
                signatureType = "xml";
        }
        
        try (PreparedStatement st = prepare(
                 "CALL VENFACTURAS_ARCHIVAR (?,?,?,?,?,?,?,?)")) {
            // Both streams close when the call finishes; the signature stream is null when there
            // is no signature file.
            try (InputStream
                 xmlInput = new BufferedInputStream(new FileInputStream(xml));
                 InputStream
                 sigInput = sig == null ? null :
                 new BufferedInputStream(new FileInputStream(sig))) {
                int index = 1;  // MUST be 1!!
                st.setObject(index++, year);
                st.setObject(index++, series);
                st.setObject(index++, number);
                st.setObject(index++, sigInput);
                // Lengths are cast to int, and the signature length is 0 when no signature is
                // given.
                st.setObject(index++, Integer.valueOf(sig == null ? 0 : (int) sig.length()));
                st.setObject(index++, signatureType);
                st.setObject(index++, xmlInput);
                st.setObject(index++, Integer.valueOf((int) xml.length()));
                
                st.executeUpdate();
            }
        }
    }
    
    @Override
    public void archive(File xml, File sig)
      throws IOException, SQLException {
        archiveInvoice(
            headerFields.getInteger("ANYO"),
            headerFields.getString("SERIE"),
            headerFields.getInteger("NUMERO"),
            xml, sig);
    }
    
    /**
     * Default hooks: no file title and no extra field or table preparation.
     */
    protected String getFileTitle(FieldMap headerValues) {
        return null;
    }
    
    protected void prepareFields(FieldMap headerValues) {  }
    protected void configureReport(ReportTable t, FieldMap h) {  }
    
    //////////////////////////////////////////////////////////////////////
    
} // InvoiceReport
