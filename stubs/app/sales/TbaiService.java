package app.sales;

/**
 * Stands in for the TicketBAI service of the Basque provincial tax agencies (Araba, Bizkaia,
 * Gipuzkoa), which receives the signed record of each invoice and answers with its identifier.
 * That service, and the company certificate that signs the records, cannot be had here: this
 * stand-in accepts nothing. Every record is answered as not received, with no identifier, so the
 * invoice stays pending to be sent again and no TicketBAI code is ever made up.
 */
final class TbaiService {

   /** The agency's answer: its XML, and the identifier of the record when it was accepted. */
   static final class Answer {
      final String xml;
      final String identifier;

      Answer(String xml, String identifier) {
         this.xml = xml;
         this.identifier = identifier;
      }
   }

   private TbaiService() { }

   static Answer send(String record) {
      String reason = "Servicio TicketBAI no disponible";
      return new Answer("<TicketBaiResponse><Salida><Estado>01</Estado><Descripcion>" + reason
                        + "</Descripcion></Salida></TicketBaiResponse>", null);
   }
}
