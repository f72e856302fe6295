package app.sales;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SOAP message of the SII service, sent or received: its elements can be walked in document
 * order, and its text is the XML that is stored with the batch.
 */
public class SiiResponse implements Iterable<XmlElement> {

   private final SOAPMessage message;

   public SiiResponse(SOAPMessage message) {
      this.message = message;
   }

   public SOAPMessage getMessage() {
      return message;
   }

   /** Every element of the body, in document order. */
   @Override
   public Iterator<XmlElement> iterator() {
      List<XmlElement> elements = new ArrayList<>();
      try {
         collect(message.getSOAPBody(), elements);
      } catch (SOAPException e) {
         throw new IllegalStateException(e);
      }
      return elements.iterator();
   }

   private static void collect(Node node, List<XmlElement> elements) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element) {
            elements.add(new XmlElement((Element) child));
            collect(child, elements);
         }
      }
   }

   @Override
   public String toString() {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         message.writeTo(out);
         return out.toString(StandardCharsets.UTF_8);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
