package app.sales;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A stored XML document (a TicketBAI record sent or received), read from its bytes, which may be
 * gzip-compressed. It finds values by the path of element names from the root, whatever their
 * namespace prefix, and prints itself indented.
 */
public class XmlDocument {

   private final Document document;

   public XmlDocument(DocumentBuilder parser, byte[] bytes) throws IOException, SAXException {
      InputStream in = new ByteArrayInputStream(bytes);
      if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B)
         in = new GZIPInputStream(in);
      document = parser.parse(in);
   }

   /** A parser that keeps namespaces. */
   public static DocumentBuilder newDocumentBuilder() {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      try {
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         return factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * The text of the element at a path of local names, the first being the root's; null when the
    * path is not in the document.
    */
   public String findValue(String[] path) {
      Element element = document.getDocumentElement();
      if (element == null || !path[0].equals(localName(element)))
         return null;
      for (int i = 1; i < path.length && element != null; i++)
         element = findChild(element, path[i]);
      return element == null ? null : element.getTextContent();
   }

   private static Element findChild(Element parent, String name) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
         if (n instanceof Element && name.equals(localName((Element) n)))
            return (Element) n;
      return null;
   }

   private static String localName(Element e) {
      return e.getLocalName() != null ? e.getLocalName() : e.getNodeName().replaceFirst("^.*:", "");
   }

   @Override
   public String toString() {
      try {
         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.INDENT, "yes");
         t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
         StringWriter out = new StringWriter();
         t.transform(new DOMSource(document), new StreamResult(out));
         return out.toString();
      }
      catch (TransformerException e) {
         throw new IllegalStateException(e);
      }
   }
}
