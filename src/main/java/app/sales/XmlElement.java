package app.sales;

import java.math.BigDecimal;
import java.util.Date;

import org.w3c.dom.Element;

import lib.util.XDate;

/**
 * An element of an XML document being built or read (the SII messages): children are added
 * under a namespace prefix that the document declares, and values are written in the forms the
 * tax agency expects (dates as dd-mm-yyyy, amounts as plain decimals).
 */
public class XmlElement {

   private final Element element;

   public XmlElement(Element element) {
      this.element = element;
   }

   public Element getElement() { return element; }

   /** The qualified name, such as "siiR:CSV". */
   public String name() { return element.getNodeName(); }

   public String text() { return element.getTextContent(); }

   /** Adds an empty element under this one and returns it. */
   public XmlElement child(String prefix, String localName) {
      String uri = element.lookupNamespaceURI(prefix);
      Element child = element.getOwnerDocument().createElementNS(uri, prefix + ":" + localName);
      element.appendChild(child);
      return new XmlElement(child);
   }

   /** Adds an element with a value under this one and returns this element. */
   public XmlElement value(String prefix, String localName, Object value) {
      child(prefix, localName).element.setTextContent(format(value));
      return this;
   }

   static String format(Object value) {
      if (value == null)
         return "";
      if (value instanceof XDate)
         return ((XDate) value).getDMY();
      if (value instanceof Date)
         return new XDate((Date) value).getDMY();
      if (value instanceof BigDecimal)
         return ((BigDecimal) value).toPlainString();
      return value.toString();
   }
}
