package app.sales;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the TicketBAI service of the Basque provincial tax agencies (Araba, Bizkaia,
 * Gipuzkoa), which receives the record of each invoice (TicketBai) or of its cancellation
 * (AnulaTicketBai) and answers whether it was received, with the reasons when it was not. That
 * service can't be had here: this small HTTP listener on this machine takes the record that the
 * program posts (TicketBaiGenerator, through HttpPoster, to the addresses of Ventas >
 * Configuración: PARVENTAS.TBAIALTA and TBAIBAJA) and checks what TicketBAI asks of it: a
 * signature (XML-DSig; whose certificate is not checked), the issuer (NIF and name), the number,
 * date and time of the invoice, the lines adding up to the invoice's total, the VAT of each rate
 * being its rate of the base, the bases and VAT adding up to the total, and the chain to the last
 * record it received of the same series. It answers Estado 00 (Recibido) with an identifier made from what it received,
 * or 01 (Rechazado) with the reasons; the program keeps the answer (TBAIFAC / TBAITPV) as it would
 * the agency's. Run: java -cp ... app.sales.TbaiService [port]; the addresses point at
 * http://127.0.0.1:port/.
 */
public final class TbaiService {

   /** The last record received of each issuer and series: its number and date. */
   private static final Map<String, String[]> last = new HashMap<>();

   private static final BigDecimal CENT = new BigDecimal("0.01");

   private TbaiService() { }

   public static void main(String[] args) throws IOException {
      HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
      System.out.println("TicketBAI en http://127.0.0.1:" + server.getAddress().getPort() + "/");
   }

   /** Listens on the port (0: any free one) of this machine. */
   public static HttpServer start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", TbaiService::handle);
      server.start();
      return server;
   }

   private static void handle(HttpExchange exchange) throws IOException {
      byte[] answer = send(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(answer);
      }
   }

   static synchronized String send(String record) {
      List<String> faults = new ArrayList<>();
      Element root;
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(record.getBytes(StandardCharsets.UTF_8)));
         root = doc.getDocumentElement();
      } catch (Exception e) {
         return answer(null, List.of("El registro no es un XML válido: " + e.getMessage()));
      }
      boolean cancellation = root.getLocalName().equals("AnulaTicketBai");
      if (!cancellation && !root.getLocalName().equals("TicketBai"))
         return answer(null, List.of("El registro no es TicketBai ni AnulaTicketBai."));
      if (root.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").getLength() == 0)
         faults.add("El registro no está firmado.");
      Element issuer = first(root, "Emisor");
      String nif = text(issuer, "NIF");
      if (nif == null || !nif.matches("[0-9A-Z][0-9]{7}[0-9A-Z]"))
         faults.add("NIF del emisor no válido: " + nif + ".");
      if (text(issuer, "ApellidosNombreRazonSocial") == null)
         faults.add("Falta el nombre o razón social del emisor.");
      NodeList recipients = root.getElementsByTagName("IDDestinatario");
      for (int i = 0; i < recipients.getLength(); i++) {
         Element to = (Element) recipients.item(i);
         String id = text(to, "NIF"), type = text(to, "IDType");
         if (id != null && !id.matches("[0-9A-Z][0-9]{7}[0-9A-Z]"))
            faults.add("NIF del destinatario no válido: " + id + ".");
         else if (id == null && (text(to, "ID") == null || type == null || !type.matches("0[2-6]")))
            faults.add("Identificación del destinatario no válida (IDType " + type + ").");
      }
      Element head = first(root, "CabeceraFactura");
      String series = text(head, "SerieFactura"), number = text(head, "NumFactura"), date = text(head, "FechaExpedicionFactura");
      if (number == null || number.length() > 20)
         faults.add("Número de factura vacío o de más de 20 caracteres.");
      Date issued = parse(date, "dd-MM-yyyy");
      if (issued == null)
         faults.add("Fecha de expedición no válida: " + date + ".");
      else if (issued.after(new Date()))
         faults.add("La fecha de expedición " + date + " es posterior a la de recepción.");
      if (!cancellation) {
         if (parse(text(head, "HoraExpedicionFactura"), "HH:mm:ss") == null)
            faults.add("Hora de expedición no válida: " + text(head, "HoraExpedicionFactura") + ".");
         checkAmounts(root, faults);
         checkChain(root, nif + " " + series, date, faults);
      }
      String identifier = null;
      if (faults.isEmpty()) {
         if (!cancellation)
            last.put(nif + " " + series, new String[] { number, date });
         identifier = identifier(nif, issued, record);
      }
      return answer(identifier, faults);
   }

   /** The lines add up to the total, and so do the bases with their VAT; each VAT is its rate of its base. */
   private static void checkAmounts(Element root, List<String> faults) {
      BigDecimal total = amount(text(first(root, "DatosFactura"), "ImporteTotalFactura"));
      if (total == null) {
         faults.add("Falta el importe total de la factura.");
         return;
      }
      BigDecimal lines = BigDecimal.ZERO;
      NodeList details = root.getElementsByTagName("IDDetalleFactura");
      for (int i = 0; i < details.getLength(); i++) {
         BigDecimal line = amount(text((Element) details.item(i), "ImporteTotal"));
         if (line == null)
            faults.add("Falta el importe de la línea " + (i + 1) + ".");
         else
            lines = lines.add(line);
      }
      if (details.getLength() == 0)
         faults.add("La factura no tiene líneas.");
      else if (lines.subtract(total).abs().compareTo(CENT) > 0)
         faults.add("Las líneas suman " + lines + " y el total de la factura es " + total + ".");
      BigDecimal breakdown = BigDecimal.ZERO;
      NodeList exempt = root.getElementsByTagName("DetalleExenta");
      for (int i = 0; i < exempt.getLength(); i++) {
         BigDecimal base = amount(text((Element) exempt.item(i), "BaseImponible"));
         breakdown = breakdown.add(base == null ? BigDecimal.ZERO : base);
      }
      NodeList vat = root.getElementsByTagName("DetalleIVA");
      for (int i = 0; i < vat.getLength(); i++) {
         Element e = (Element) vat.item(i);
         BigDecimal base = amount(text(e, "BaseImponible")), rate = amount(text(e, "TipoImpositivo"));
         BigDecimal fee = amount(text(e, "CuotaImpuesto")), surchargeRate = amount(text(e, "TipoRecargoEquivalencia"));
         BigDecimal surcharge = amount(text(e, "CuotaRecargoEquivalencia"));
         if (base == null || rate == null || fee == null) {
            faults.add("Falta la base, el tipo o la cuota de un tipo de IVA.");
            continue;
         }
         if (base.multiply(rate).movePointLeft(2).subtract(fee).abs().compareTo(CENT) > 0)
            faults.add("La cuota " + fee + " no es el " + rate + "% de la base " + base + ".");
         if (surchargeRate != null && surcharge != null
             && base.multiply(surchargeRate).movePointLeft(2).subtract(surcharge).abs().compareTo(CENT) > 0)
            faults.add("El recargo " + surcharge + " no es el " + surchargeRate + "% de la base " + base + ".");
         breakdown = breakdown.add(base).add(fee).add(surcharge == null ? BigDecimal.ZERO : surcharge);
      }
      if (exempt.getLength() + vat.getLength() == 0)
         faults.add("Falta el desglose de la factura.");
      else if (breakdown.subtract(total).abs().compareTo(CENT) > 0)
         faults.add("Las bases y cuotas suman " + breakdown + " y el total de la factura es " + total + ".");
   }

   /** The chain names the last record received of the series, when one was received here. */
   private static void checkChain(Element root, String key, String date, List<String> faults) {
      Element chain = first(root, "EncadenamientoFacturaAnterior");
      String[] previous = last.get(key);
      if (chain == null) {
         if (previous != null)
            faults.add("Falta el encadenamiento con la factura anterior " + previous[0] + ".");
         return;
      }
      String number = text(chain, "NumFacturaAnterior"), before = text(chain, "FechaExpedicionFacturaAnterior");
      if (number == null || parse(before, "dd-MM-yyyy") == null)
         faults.add("Encadenamiento sin número o fecha de la factura anterior.");
      else if (previous != null && !(previous[0].equals(number) && previous[1].equals(before)))
         faults.add("El encadenamiento nombra la factura " + number + " del " + before + " y la anterior recibida es la "
                    + previous[0] + " del " + previous[1] + ".");
      else if (parse(date, "dd-MM-yyyy") != null && parse(before, "dd-MM-yyyy").after(parse(date, "dd-MM-yyyy")))
         faults.add("La factura anterior del encadenamiento es posterior a esta.");
   }

   /** TBAI-NIF-DDMMYY-13 characters of the record's digest-CRC. */
   private static String identifier(String nif, Date issued, String record) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(record.getBytes(StandardCharsets.UTF_8));
         String id = "TBAI-" + nif + "-" + new SimpleDateFormat("ddMMyy").format(issued) + "-"
            + Base64.getEncoder().encodeToString(digest).substring(0, 13) + "-";
         int crc = 0;
         for (byte b : id.getBytes(StandardCharsets.UTF_8)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++)
               crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
         }
         return id + String.format("%03d", crc);
      } catch (java.security.NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   private static String answer(String identifier, List<String> faults) {
      StringBuilder xml = new StringBuilder("<TicketBaiResponse><Salida>");
      if (identifier != null)
         xml.append("<IdentificadorTBAI>").append(identifier).append("</IdentificadorTBAI>");
      xml.append("<FechaRecepcion>").append(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()))
         .append("</FechaRecepcion><Estado>").append(faults.isEmpty() ? "00" : "01").append("</Estado><Descripcion>")
         .append(faults.isEmpty() ? "Recibido" : "Rechazado").append("</Descripcion>");
      for (String fault : faults)
         xml.append("<ResultadosValidacion><Descripcion>").append(escape(fault)).append("</Descripcion></ResultadosValidacion>");
      return xml.append("</Salida></TicketBaiResponse>").toString();
   }

   private static Date parse(String text, String pattern) {
      if (text == null)
         return null;
      SimpleDateFormat format = new SimpleDateFormat(pattern);
      format.setLenient(false);
      try {
         return text.length() == pattern.length() ? format.parse(text) : null;
      } catch (ParseException e) {
         return null;
      }
   }

   private static BigDecimal amount(String text) {
      try {
         return text == null ? null : new BigDecimal(text);
      } catch (NumberFormatException e) {
         return null;
      }
   }

   private static Element first(Element parent, String name) {
      if (parent == null)
         return null;
      NodeList list = parent.getElementsByTagName(name);
      return list.getLength() == 0 ? null : (Element) list.item(0);
   }

   private static String text(Element parent, String name) {
      Element e = first(parent, name);
      return e == null || e.getTextContent().isBlank() ? null : e.getTextContent().trim();
   }

   private static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
