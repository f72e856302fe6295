package app.sales;

import lib.util.MutableValueHolder;

/**
 * Response holder that also parses the XML into the shared viewer each time it is set.
 */
class XmlResponseField extends MutableValueHolder
{
  final TbaiXmlPanel owner;
  
  XmlResponseField( TbaiXmlPanel owner )
  {
    this.owner = owner;
  }
  
  @Override
  public void setObject( Object value )
  {
    // The raw bytes are stored first, so saving still works even if parsing fails.
    super.setObject(value);
    // A null value or an empty array both count as no response.
    if (value == null || ((byte[])value).length == 0)
      // Sin respuesta: limpia el visor.
      this.owner.xmlView.setObject((Object)null);
    else
    {
      // Se ha recibido el XML de respuesta. Cárgalo en el visor.
      try {
        XmlDocument recvXml = new XmlDocument(this.owner.parser, (byte[])value);
        this.owner.xmlView.setObject((Object)recvXml.toString());
      } catch (Exception e) {
        // A parse failure is shown in the viewer as the exception text instead of being thrown.
        this.owner.xmlView.setObject((Object)e.toString());
      }
    }
  }
}
