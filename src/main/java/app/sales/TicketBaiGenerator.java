package app.sales;

import data.jdbc.ConnectionBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import lombok.SneakyThrows;

import lib.util.XDate;
import lib.util.XTime;
import lib.util.XorStringCodec;

/**
 * The TicketBAI record of a sale (the Basque tax agencies' register of invoices): it writes the
 * XML of an invoice or of its cancellation from the sale's data, and keeps what was sent and what
 * came back in a table of its own, keyed by the sale (TBAIFAC for invoices, with the number of
 * the send, and TBAINUL for their cancellations; TBAITPV for tickets).
 */
public abstract class TicketBaiGenerator extends ConnectionBase {

   static final String EMISSION = "urn:ticketbai:emision";
   static final String CANCELLATION = "urn:ticketbai:anulacion";
   static final String VERSION = "1.2";

   private final String table;
   private final String[] keyColumns;

   /**
    * @param table the table of the records
    * @param keyColumns its key; for invoices the first is the send (TBAIENV) and the rest name the
    *        invoice
    */
   protected TicketBaiGenerator(String table, String... keyColumns) {
      this.table = table;
      this.keyColumns = keyColumns;
   }

   /** Works on the connection of the handler that owns it. */
   public void attach(ConnectionBase owner) { copyFrom(owner); }

   public void setOwner(ConnectionBase owner) { attach(owner); }

   /** Whether the company is under the equivalence surcharge regime. */
   @SneakyThrows
   protected boolean isRequiv() {
      try (PreparedStatement ps = prepareStatement2("SELECT REQUIV FROM PARIVA WHERE CODIGO=1")) {
         ResultSet rs = ps.executeQuery();
         return rs.next() && rs.getBoolean(1);
      }
   }

   //<editor-fold defaultstate="collapsed" desc="XML">

   private static Document newDocument() {
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         return f.newDocumentBuilder().newDocument();
      }
      catch (ParserConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static Element add(Element parent, String name) {
      Element e = parent.getOwnerDocument().createElement(name);
      parent.appendChild(e);
      return e;
   }

   private static void add(Element parent, String name, Object value) {
      if (value != null)
         add(parent, name).setTextContent(text(value));
   }

   static String text(Object value) {
      if (value instanceof XDate)
         return ((XDate) value).getDMY();
      if (value instanceof XTime)
         return value.toString();
      if (value instanceof BigDecimal)
         return ((BigDecimal) value).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
      return value.toString();
   }

   private static String print(Document doc) {
      try {
         StringWriter out = new StringWriter();
         TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
         return out.toString();
      }
      catch (TransformerException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The root with the version and the issuer, the company. */
   private Element start(Document doc, String namespace, String root) throws SQLException {
      Element r = doc.createElementNS(namespace, "T:" + root);
      doc.appendChild(r);
      add(add(r, "Cabecera"), "IDVersionTBAI", VERSION);
      Element issuer = add(r, root.equals("TicketBai") ? "Sujetos" : "IDFactura");
      issuer = add(issuer, "Emisor");
      try (PreparedStatement ps = prepareStatement2("SELECT DNICIF,EMPRESA FROM PARCONT")) {
         ResultSet rs = ps.executeQuery();
         if (rs.next()) {
            add(issuer, "NIF", rs.getString(1));
            add(issuer, "ApellidosNombreRazonSocial", rs.getString(2));
         }
      }
      return r;
   }

   /** The record of an invoice or ticket, not yet signed. */
   protected String buildInvoiceXml(InvoiceData d) throws SQLException {
      Document doc = newDocument();
      Element root = start(doc, EMISSION, "TicketBai");
      CustomerInfo c = d.customer;
      if (c != null) {
         Element to = add(add((Element) root.getElementsByTagName("Sujetos").item(0), "Destinatarios"), "IDDestinatario");
         if ("ES".equals(c.countryCode) && (c.taxIdType == null || "02".equals(c.taxIdType)))
            add(to, "NIF", c.taxId);
         else {
            Element other = add(to, "IDOtro");
            add(other, "CodigoPais", c.countryCode);
            add(other, "IDType", c.taxIdType);
            add(other, "ID", c.taxId);
         }
         add(to, "ApellidosNombreRazonSocial", c.name);
         add(to, "CodigoPostal", c.postalCode);
         add(to, "Direccion", c.address);
      }

      Element invoice = add(root, "Factura");
      Element head = add(invoice, "CabeceraFactura");
      add(head, "SerieFactura", d.invoiceId);
      add(head, "NumFactura", d.invoiceNumber);
      add(head, "FechaExpedicionFactura", d.date);
      add(head, "HoraExpedicionFactura", d.time);
      add(head, "FacturaSimplificada", d.pending ? "S" : "N");
      if (d.rectified) {
         Element r = add(head, "FacturaRectificativa");
         add(r, "Codigo", "R1");
         add(r, "Tipo", "I");
         if (d.rectifiedInvoices != null && !d.rectifiedInvoices.isEmpty()) {
            Element list = add(head, "FacturasRectificadasSustituidas");
            for (Object o : d.rectifiedInvoices) {
               TbaiRef ref = (TbaiRef) o;
               Element id = add(list, "IDFacturaRectificadaSustituida");
               add(id, "SerieFactura", ref.series);
               add(id, "NumFactura", ref.number);
               add(id, "FechaExpedicionFactura", ref.date);
            }
         }
      }

      Element data = add(invoice, "DatosFactura");
      add(data, "DescripcionFactura", d.clientName);
      Element details = add(data, "DetallesFactura");
      for (Object o : list(d.lines)) {
         InvoiceLine line = (InvoiceLine) o;
         Element detail = add(details, "IDDetalleFactura");
         add(detail, "DescripcionDetalle", line.description);
         add(detail, "Cantidad", line.quantity);
         add(detail, "ImporteUnitario", line.amount);
         add(detail, "Descuento", line.extra == null ? Numbers.ZERO : line.extra);
         add(detail, "ImporteTotal", line.share);
      }
      add(data, "ImporteTotalFactura", d.total);
      Element keys = add(data, "Claves");
      for (Object key : list(d.operationKeys))
         add(add(keys, "IDClave"), "ClaveRegimenIvaOpTrascendencia", key);

      Element breakdown = add(invoice, "TipoDesglose");
      Element subject = d.domestic
         ? add(add(breakdown, "DesgloseFactura"), "Sujeta")
         : add(add(add(breakdown, "DesgloseTipoOperacion"), d.services ? "PrestacionServicios" : "Entrega"), "Sujeta");
      if (!list(d.taxBases).isEmpty()) {
         Element exempt = add(subject, "Exenta");
         for (Object o : d.taxBases) {
            TaxBaseEntry e = (TaxBaseEntry) o;
            Element item = add(exempt, "DetalleExenta");
            add(item, "CausaExencion", e.code);
            add(item, "BaseImponible", e.base);
         }
      }
      if (!list(d.vatBreakdown).isEmpty()) {
         Element notExempt = add(subject, "NoExenta");
         for (Object o : d.vatBreakdown) {
            TaxRegimeGroup group = (TaxRegimeGroup) o;
            Element item = add(notExempt, "DetalleNoExenta");
            add(item, "TipoNoExenta", group.regime);
            Element vat = add(item, "DesgloseIVA");
            for (Object v : list(group.items)) {
               VatBreakdown b = (VatBreakdown) v;
               Element line = add(vat, "DetalleIVA");
               add(line, "BaseImponible", b.base);
               add(line, "TipoImpositivo", b.vatRate);
               add(line, "CuotaImpuesto", b.vat);
               add(line, "TipoRecargoEquivalencia", b.surchargeRate);
               add(line, "CuotaRecargoEquivalencia", b.surcharge);
            }
         }
      }

      Element print = add(root, "HuellaTBAI");
      TbaiRecord previous = d.tbaiRecord;
      if (previous != null) {
         Element chain = add(print, "EncadenamientoFacturaAnterior");
         add(chain, "SerieFacturaAnterior", previous.series);
         add(chain, "NumFacturaAnterior", previous.number);
         add(chain, "FechaExpedicionFacturaAnterior", previous.date);
         add(chain, "SignatureValueFirmaFacturaAnterior", previous.xml == null ? null
             : previous.xml.length() > 100 ? previous.xml.substring(0, 100) : previous.xml);
      }
      return print(doc);
   }

   /** The cancellation of an invoice already recorded. */
   protected String buildCancelXml(InvoiceData d) throws SQLException {
      Document doc = newDocument();
      Element root = start(doc, CANCELLATION, "AnulaTicketBai");
      Element head = add((Element) root.getElementsByTagName("IDFactura").item(0), "CabeceraFactura");
      add(head, "SerieFactura", d.invoiceId);
      add(head, "NumFactura", d.invoiceNumber);
      add(head, "FechaExpedicionFactura", d.date);
      add(root, "HuellaTBAI");
      return print(doc);
   }

   private static List list(List l) { return l == null ? java.util.Collections.emptyList() : l; }

   /**
    * The signature value of a record as stored, which may be gzip-compressed; null when the record
    * is not signed or cannot be read.
    */
   protected String extractSignature(byte[] xml) {
      if (xml == null)
         return null;
      try {
         InputStream in = new ByteArrayInputStream(xml);
         if (xml.length >= 2 && (xml[0] & 0xFF) == 0x1F && (xml[1] & 0xFF) == 0x8B)
            in = new GZIPInputStream(in);
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         NodeList values = f.newDocumentBuilder().parse(in)
            .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
         return values.getLength() == 0 ? null : values.item(0).getTextContent().replaceAll("\\s", "");
      }
      catch (IOException | ParserConfigurationException | org.xml.sax.SAXException e) {
         return null;
      }
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Records">

   /**
    * Keeps a record: the values of the key columns (the first skipped ones only written, not
    * looked up), what was sent, the TicketBAI identifier when the agency accepted it and the
    * agency's answer, in the table of the records or, for an invoice's cancellation, in TBAINUL
    * (which keeps no identifier). A record already kept for the sale is replaced.
    */
   private void store(String into, Object[] key, int skipped, String tbai, String sent, String answer) throws SQLException {
      StringBuilder where = new StringBuilder();
      StringBuilder columns = new StringBuilder();
      for (int i = 0; i < keyColumns.length; i++) {
         columns.append(keyColumns[i]).append(',');
         if (i >= skipped)
            where.append(i > skipped ? " AND " : "").append(keyColumns[i]).append("=?");
      }
      boolean cancellation = !into.equals(table);
      try (PreparedStatement delete = prepareStatement2("DELETE FROM " + into + " WHERE " + where)) {
         for (int i = skipped; i < key.length; i++)
            delete.setObject(i - skipped + 1, key[i]);
         delete.executeUpdate();
      }
      try (PreparedStatement insert = prepareStatement2("INSERT INTO " + into + " (" + columns
               + (cancellation ? "" : "TBAI,") + "XMLENV,XMLRES) VALUES (" + "?,".repeat(keyColumns.length) + (cancellation ? "" : "?,") + "?,?)")) {
         int n = 1;
         for (Object k : key)
            insert.setObject(n++, k);
         if (!cancellation)
            insert.setObject(n++, tbai);
         insert.setObject(n++, sent.getBytes(StandardCharsets.UTF_8));
         insert.setObject(n++, answer == null ? null : answer.getBytes(StandardCharsets.UTF_8));
         insert.executeUpdate();
      }
   }

   /**
    * Records a ticket's XML to be sent later, with no answer yet.
    *
    * @return the XML recorded
    */
   protected String generate(String xml, Object... key) throws SQLException {
      xml = sign(xml);
      store(table, key, 0, null, xml, null);
      return xml;
   }

   /**
    * Sends an invoice's record with the given send and keeps it.
    *
    * @return the TicketBAI identifier, or null when the agency did not accept it
    */
   protected String registerInvoice(String xml, Integer send, Object... key) throws SQLException {
      return register("TBAIALTA", xml, send, key);
   }

   /** Sends the cancellation of an invoice with the given send and keeps it. */
   protected String registerCancellation(String xml, Integer send, Object... key) throws SQLException {
      return register("TBAIBAJA", xml, send, key);
   }

   /**
    * Sends a record kept with {@link #generate} and keeps the answer in its place.
    *
    * @return the TicketBAI identifier, or null when the agency did not accept it
    */
   protected String sendRecord(String xml, Object... key) throws SQLException {
      String answer = post("TBAIALTA", xml);
      String identifier = identifier(answer);
      store(table, key, 0, identifier, xml, answer);
      return identifier;
   }

   private String register(String address, String xml, Integer send, Object[] key) throws SQLException {
      xml = sign(xml);
      String answer = post(address, xml);
      String identifier = identifier(answer);
      Object[] row = new Object[key.length + 1];
      row[0] = send;
      System.arraycopy(key, 0, row, 1, key.length);
      store(address.equals("TBAIBAJA") ? "TBAINUL" : table, row, 1, identifier, xml, answer);
      return identifier;
   }

   /**
    * The record signed (XML-DSig, enveloped), as the agency asks, with the certificate of
    * PARKEYSTORE (Certificado digital) when its password is kept there; else as it is. The next
    * record chains to this one by its signature (extractSignature).
    */
   private String sign(String xml) throws SQLException {
      byte[] keystore, password;
      try (PreparedStatement ps = prepareStatement2("SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1")) {
         ResultSet rs = ps.executeQuery();
         if (!rs.next() || (keystore = rs.getBytes("KEYSTORE")) == null || (password = rs.getBytes("PASSWD")) == null)
            return xml;
      }
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
         BaseLinesReport.sign(doc, keystore, XorStringCodec.decode(password));
         return print(doc);
      }
      catch (SQLException e) {
         throw e;
      }
      catch (Exception e) {
         throw new SQLException("TicketBAI: no se puede firmar el registro: " + e.getMessage(), e);
      }
   }

   /**
    * Posts a record to the agency's address that the sales parameters keep (Ventas >
    * Configuración: TBAIALTA for records, TBAIBAJA for cancellations) and gives its answer.
    */
   private String post(String address, String xml) throws SQLException {
      String url;
      try (PreparedStatement ps = prepareStatement2("SELECT " + address + " FROM PARVENTAS WHERE CODIGO=1")) {
         ResultSet rs = ps.executeQuery();
         url = rs.next() ? rs.getString(1) : null;
      }
      try {
         byte[] answer = new HttpPoster(new java.net.URL(url == null ? null : url.trim()))
            .post(new java.util.HashMap(), xml.getBytes(StandardCharsets.UTF_8));
         return new String(answer, StandardCharsets.UTF_8);
      }
      catch (IOException e) {
         throw new SQLException("TicketBAI (" + url + "): " + e.getMessage(), e);
      }
   }

   /** The TicketBAI identifier of an answer (Salida/IdentificadorTBAI), or null when refused. */
   private static String identifier(String answer) throws SQLException {
      try {
         NodeList ids = XmlDocument.newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)))
            .getElementsByTagName("IdentificadorTBAI");
         return ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
      }
      catch (IOException | org.xml.sax.SAXException e) {
         throw new SQLException("Respuesta de TicketBAI no válida: " + e.getMessage(), e);
      }
   }

   //</editor-fold>
}
