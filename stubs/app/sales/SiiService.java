/*
 * Parses each posted SOAP batch in handle, lets answer check every record through check and build
 * the reply, and keeps the accepted keys and a batch count in the instance, with answer
 * synchronized so concurrent requests use them one at a time.
 */
package app.sales;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the SII web service of the Spanish tax agency (AEAT, "Suministro Inmediato de
 * Información"), which receives the VAT books (issued and received invoices) as SOAP batches and
 * answers, for each record, whether it was accepted. That service, and the certificate it asks
 * for, can't be had here: this small HTTP listener on this machine takes the batch that
 * SiiSubmitter sends (SuministroLRFacturasEmitidas / SuministroLRFacturasRecibidas), checks each
 * record (issuer, number, date, period, counterparty, the VAT of each rate against its base, a
 * record sent before) and answers Correcto or Incorrecto for each, with the reasons, and a CSV when
 * some record was accepted. Run: java -cp ... app.sales.SiiService [port]; the program reaches it
 * with -Dfact.sii=http://127.0.0.1:port/ (SiiSubmitter).
 */
public final class SiiService {

   static final String SII = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroInformacion.xsd";
   static final String SII_LR = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroLR.xsd";
   static final String SII_R = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/RespuestaSuministro.xsd";

   /** The records accepted so far: issuer and number. */
   private final Set<String> registered = new HashSet<>();
   private int batches;

   public static void main(String[] args) throws IOException {
      HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
      System.out.println("SII en http://127.0.0.1:" + server.getAddress().getPort() + "/");
   }

   /** Listens on the port (0: any free one) of this machine. */
   public static HttpServer start(int port) throws IOException {
      SiiService service = new SiiService();
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", service::handle);
      server.start();
      return server;
   }

   private void handle(HttpExchange exchange) throws IOException {
      byte[] answer;
      int status = 200;
      try {
         DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
         f.setNamespaceAware(true);
         answer = answer(f.newDocumentBuilder().parse(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
      } catch (Exception e) {
         status = 500;
         answer = ("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body><env:Fault>"
            + "<faultcode>env:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
            + "</faultstring></env:Fault></env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
      exchange.sendResponseHeaders(status, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(answer);
      }
   }

   /** The answer to one batch. */
   synchronized String answer(Document request) {
      Element batch = first(request.getDocumentElement(), SII_LR, null);
      if (batch == null || !batch.getLocalName().startsWith("SuministroLR"))
         throw new IllegalArgumentException("No es un envío de libros de IVA del SII.");
      String book = batch.getLocalName().substring("SuministroLR".length());
      boolean issued = book.equals("FacturasEmitidas");
      Element header = first(batch, SII, "Cabecera");
      String holder = text(first(header, SII, "Titular"), "NIF");
      StringBuilder lines = new StringBuilder();
      int accepted = 0, records = 0;
      NodeList list = batch.getElementsByTagNameNS(SII_LR, "RegistroLR" + book);
      for (int i = 0; i < list.getLength(); i++) {
         Element record = (Element) list.item(i);
         Element id = first(record, SII_LR, "IDFactura");
         Element issuer = first(id, SII, "IDEmisorFactura");
         String nif = issuer == null ? null : text(issuer, "NIF");
         String otherId = issuer == null || first(issuer, SII, "IDOtro") == null ? null : text(first(issuer, SII, "IDOtro"), "ID");
         String number = text(id, "NumSerieFacturaEmisor");
         String date = text(id, "FechaExpedicionFacturaEmisor");
         List<String> faults = check(record, issued ? first(record, SII_LR, "FacturaExpedida") : first(record, SII_LR, "FacturaRecibida"),
                                     issued, holder, nif, otherId, number, date);
         String key = (nif != null ? nif : otherId) + " " + number;
         // Accepted records are remembered only in this instance's memory, so a restart forgets
         // them, unlike the tax agency's register.
         if (faults.isEmpty() && !registered.add(key))
            faults.add("Factura ya registrada en el SII.");
         records++;
         if (faults.isEmpty())
            accepted++;
         lines.append("<siiR:RespuestaLinea><siiR:IDFactura><sii:IDEmisorFactura>")
            .append(nif != null ? "<sii:NIF>" + escape(nif) + "</sii:NIF>"
                                : "<sii:IDOtro><sii:ID>" + escape(String.valueOf(otherId)) + "</sii:ID></sii:IDOtro>")
            .append("</sii:IDEmisorFactura><sii:NumSerieFacturaEmisor>").append(escape(String.valueOf(number)))
            .append("</sii:NumSerieFacturaEmisor><sii:FechaExpedicionFacturaEmisor>").append(escape(String.valueOf(date)))
            .append("</sii:FechaExpedicionFacturaEmisor></siiR:IDFactura><siiR:EstadoRegistro>")
            .append(faults.isEmpty() ? "Correcto" : "Incorrecto").append("</siiR:EstadoRegistro>");
         if (!faults.isEmpty())
            lines.append("<siiR:CodigoErrorRegistro>1100</siiR:CodigoErrorRegistro><siiR:DescripcionErrorRegistro>")
               .append(escape(String.join(" ", faults))).append("</siiR:DescripcionErrorRegistro>");
         lines.append("</siiR:RespuestaLinea>");
      }
      String state = accepted == records ? "Correcto" : accepted == 0 ? "Incorrecto" : "ParcialmenteCorrecto";
      StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
         .append("<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:siiR=\"").append(SII_R)
         .append("\" xmlns:sii=\"").append(SII).append("\"><env:Body><siiR:RespuestaLR").append(book).append('>');
      if (accepted > 0)
         out.append("<siiR:CSV>").append(String.format("PRUEBA%010d", ++batches)).append("</siiR:CSV>");
      out.append("<siiR:Cabecera><sii:IDVersionSii>").append(escape(String.valueOf(text(header, "IDVersionSii"))))
         .append("</sii:IDVersionSii><sii:Titular><sii:NIF>").append(escape(String.valueOf(holder)))
         .append("</sii:NIF></sii:Titular></siiR:Cabecera><siiR:EstadoEnvio>").append(state).append("</siiR:EstadoEnvio>")
         .append(lines).append("</siiR:RespuestaLR").append(book).append("></env:Body></env:Envelope>");
      return out.toString();
   }

   /** What the record lacks or gets wrong; empty when it is accepted. */
   private static List<String> check(Element record, Element invoice, boolean issued, String holder,
                                     String nif, String otherId, String number, String date) {
      List<String> faults = new ArrayList<>();
      if (nif == null && otherId == null)
         faults.add("Falta el emisor de la factura.");
      else if (nif != null && !nif.matches("[0-9A-Z][0-9]{7}[0-9A-Z]"))
         faults.add("NIF del emisor no válido: " + nif + ".");
      else if (issued && !nif.equals(holder))
         faults.add("El emisor de una factura expedida debe ser el titular.");
      if (number == null || number.isBlank() || number.length() > 60)
         faults.add("Número de factura vacío o de más de 60 caracteres.");
      String[] period = { text(first(record, SII, "PeriodoLiquidacion"), "Ejercicio"),
                          text(first(record, SII, "PeriodoLiquidacion"), "Periodo") };
      if (parse(date) == null)
         faults.add("Fecha de expedición no válida: " + date + ".");
      if (period[0] == null || !period[0].matches("\\d{4}") || period[1] == null || !period[1].matches("0[1-9]|1[0-2]|0A"))
         faults.add("Periodo de liquidación no válido.");
      if (invoice == null) {
         faults.add("Falta la factura.");
         return faults;
      }
      String type = text(invoice, "TipoFactura");
      if (type == null)
         faults.add("Falta el tipo de factura.");
      boolean simplified = "F2".equals(type) || "F4".equals(type);
      Element party = first(invoice, SII, "Contraparte");
      if (!simplified && (party == null || text(party, "NombreRazon") == null
                          || text(party, "NIF") == null && first(party, SII, "IDOtro") == null))
         faults.add("Falta la contraparte (nombre y NIF).");
      else if (party != null && text(party, "NIF") != null && !text(party, "NIF").matches("[0-9A-Z][0-9]{7}[0-9A-Z]"))
         faults.add("NIF de la contraparte no válido: " + text(party, "NIF") + ".");
      String feeName = issued ? "CuotaRepercutida" : "CuotaSoportada";
      NodeList details = invoice.getElementsByTagNameNS(SII, "DetalleIVA");
      for (int i = 0; i < details.getLength(); i++) {
         Element detail = (Element) details.item(i);
         BigDecimal base = amount(text(detail, "BaseImponible"));
         BigDecimal rate = amount(text(detail, "TipoImpositivo"));
         BigDecimal fee = amount(text(detail, feeName));
         if (base == null)
            faults.add("Falta la base imponible de un tipo de IVA.");
         else if (rate != null && fee != null
                  && base.multiply(rate).movePointLeft(2).subtract(fee).abs().compareTo(new BigDecimal("0.01")) > 0)
            faults.add("La cuota " + fee + " no es el " + rate + "% de la base " + base + ".");
      }
      if (details.getLength() == 0 && invoice.getElementsByTagNameNS(SII, "DetalleExenta").getLength() == 0)
         faults.add("Falta el desglose de la factura.");
      return faults;
   }

   private static java.util.Date parse(String date) {
      if (date == null || !date.matches("\\d{2}-\\d{2}-\\d{4}"))
         return null;
      SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
      format.setLenient(false);
      try {
         return format.parse(date);
      } catch (ParseException e) {
         return null;
      }
   }

   private static BigDecimal amount(String text) {
      try {
         return text == null ? null : new BigDecimal(text.trim());
      } catch (NumberFormatException e) {
         return null;
      }
   }

   /** The first element under the parent with the namespace and name (any name when null). */
   private static Element first(Element parent, String ns, String name) {
      if (parent == null)
         return null;
      NodeList list = parent.getElementsByTagNameNS(ns, name == null ? "*" : name);
      return list.getLength() == 0 ? null : (Element) list.item(0);
   }

   private static String text(Element parent, String name) {
      Element e = first(parent, SII, name);
      return e == null ? null : e.getTextContent().trim();
   }

   private static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
