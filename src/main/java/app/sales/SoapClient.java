package app.sales;

import java.net.URL;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;

/**
 * Sends SOAP messages to one service address and gives back its answer. An address that can't be
 * reached, or an answer that is a SOAP fault, is an error.
 */
public class SoapClient implements AutoCloseable {

   private final URL url;
   private final SOAPConnection connection;

   public SoapClient(URL url) throws SOAPException {
      this.url = url;
      this.connection = SOAPConnectionFactory.newInstance().createConnection();
   }

   public SiiResponse send(SiiResponse request) throws SOAPException {
      request.getMessage().saveChanges();
      SiiResponse response = new SiiResponse(connection.call(request.getMessage(), url));
      if (response.getMessage().getSOAPBody().hasFault())
         throw new SOAPException(response.getMessage().getSOAPBody().getFault().getFaultString());
      return response;
   }

   @Override
   public void close() throws SOAPException {
      connection.close();
   }
}
