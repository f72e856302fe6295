package app.sales;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

/**
 * The SOAP message of one SII batch ("Suministro Inmediato de Información" of the Spanish tax
 * agency): a header naming the taxpayer and the kind of communication, then one record for each
 * invoice that root adds. Being a message, it is stored next to the agency's answer.
 */
public class EnvelopeBuilder extends SiiResponse {

   static final String SII_LR = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroLR.xsd";
   static final String SII = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/ssii/fact/ws/SuministroInformacion.xsd";
   static final String VERSION = "1.1";

   private final SOAPElement batch;
   private final String book;

   /**
    * @param communication the kind of communication (A0 new records, A1 changes)
    * @param book "FacturasEmitidas" or "FacturasRecibidas"
    */
   public EnvelopeBuilder(String communication, String book, String taxpayerName, String taxpayerNif)
         throws SOAPException {
      this(MessageFactory.newInstance().createMessage(), communication, book, taxpayerName, taxpayerNif);
   }

   private EnvelopeBuilder(SOAPMessage message, String communication, String book,
                           String taxpayerName, String taxpayerNif) throws SOAPException {
      super(message);
      this.book = book;
      SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
      envelope.addNamespaceDeclaration("siiLR", SII_LR);
      envelope.addNamespaceDeclaration("sii", SII);
      SOAPBody body = envelope.getBody();
      batch = body.addChildElement("SuministroLR" + book, "siiLR");
      XmlElement header = new XmlElement(batch).child("sii", "Cabecera");
      header.value("sii", "IDVersionSii", VERSION);
      header.child("sii", "Titular")
         .value("sii", "NombreRazon", taxpayerName)
         .value("sii", "NIF", taxpayerNif);
      header.value("sii", "TipoComunicacion", communication);
   }

   /** Adds the record of one more invoice and returns it. */
   public XmlElement root() throws SOAPException {
      return new XmlElement(batch.addChildElement("RegistroLR" + book, "siiLR"));
   }
}
