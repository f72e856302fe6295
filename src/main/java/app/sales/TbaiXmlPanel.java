package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.SystemUtil;
import lib.util.TextUtils;

/**
 * Panel de documento XML.
 */
public class TbaiXmlPanel extends JPanel
{
  /** Identificador TBAI de la factura. */
  private TextField tbaiId;

  /** Vista de XML. */
  TextAreaPanel xmlView;

  /** Procesador XML. */
  DocumentBuilder parser;

  /** XML de envío. */
  private MutableValueHolder sentXml;

  /** XML de respuesta. */
  private MutableValueHolder receivedXml;

  /** Crea un panel de documento XML. */
  public TbaiXmlPanel( AppSession app, String procUi )
  {
    // Searchable by default, which adds a TBAI identifier field.
    this(app, procUi, true);
  }

  /** Crea un panel de documento XML. */
  public TbaiXmlPanel( AppSession app, String procUi, boolean searchable )
  {
    super(new BorderLayout());
    this.xmlView = new TextAreaPanel(9,9);
    this.parser = XmlDocument.newDocumentBuilder();
    this.sentXml = new MutableValueHolder();
    // The response holder refreshes the viewer whenever a value is set. Only the sent XML is a
    // plain holder.
    this.receivedXml = new XmlResponseField(this);
    if (searchable)
    {
      this.tbaiId = new TextField(39);
      // The identifier is registered with the session, so it can be searched as well as shown.
      app.registerField(this.tbaiId, false);
    }
    // The fields must be linked to the detail query before the panel is built.
    this.submitXml(app, procUi);
    this.buildPanel();
  }

  /** Enlaza los campos del panel con la consulta de detalle dada. */
  private void submitXml( AppSession app, String procUi )
  {
    app.setDefaultValue((ObjectHolder)this.xmlView, (Object)null);
    FieldMap f = new FieldMap();
    // The detail query is keyed by the session's own key fields, so the XML follows the current
    // record.
    String[] names = app.getKeyNames().split(",");
    for (String name : names)
      f.put(name, app.getFields().getField(name));
    // The TBAI column is only requested when the identifier field exists.
    if (this.tbaiId != null)
      f.put("TBAI", this.tbaiId);
    f.put("XMLENV", this.sentXml);
    f.put("XMLRES", this.receivedXml);
    app.addDetailQuery(TextUtils.joinCsv(names), f, procUi);
  }

  private void buildPanel()
  {
    this.xmlView.setEditable(false);
    SearchField f1 = new SearchField("Envío XML", AppIcons.ACTION, false);
    SearchField f2 = new SearchField("Respuesta", AppIcons.ACTION, false);
    f1.addActionListener(e -> this.saveXml(this.sentXml));
    f2.addActionListener(e -> this.saveXml(this.receivedXml));
    JPanel fvalue = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
    fvalue.add(f1);
    fvalue.add(f2);
    if (this.tbaiId != null)
    {
      FormPanel f = new FormPanel();
      f.setBorder(new EmptyBorder(1,0,0,0));
      f.addRow("  Identificador:", this.tbaiId);
      fvalue.add(f);
    }
    this.add(fvalue, BorderLayout.NORTH);
    this.add(this.xmlView, BorderLayout.CENTER);
  }

  /**
   * Guarda en disco el XML dado (de envío o respuesta).
   * @param xmlHolder XML a guardar.
   */
  private void saveXml( ObjectHolder xmlHolder )
  {
    // Both holders contain raw bytes, possibly gzip-compressed. The sent XML is required even when
    // saving the response, because the file name comes from it.
    byte[] xmlBytes = (byte[])xmlHolder.getObject();
    byte[] sentBytes = (byte[])this.sentXml.getObject();
    if (xmlBytes == null || sentBytes == null)
      return; // XML aún no disponible.

    try {
      XmlDocument sentXml = new XmlDocument(this.parser, sentBytes);
      // Reference equality with the sent holder decides the file label.
      String title = xmlHolder == this.sentXml ? "envío" : "respuesta";

      ExportDialog exportDialog = new ExportDialog();
      exportDialog.setCaption("Guardar " + title + " XML");
      exportDialog.setExtension("xml");
      // For example, if the sent XML yields number 42, the file is named TBAI_envío_42.xml.
      exportDialog.setFileName("TBAI_" + title + "_" + TbaiUtil2.getNumero(sentXml) + ".xml");
      if (exportDialog.showSave(this))
      {
        // The bytes are written as they are after decompression, not reformatted, so the saved
        // file matches what was stored.
        try (InputStream in = openXmlStream(xmlBytes))
        {
          try (OutputStream out = new FileOutputStream(exportDialog.getFile()))
          {
            byte[] copyBuffer = new byte[4096];
            int i;
            while ((i = in.read(copyBuffer)) != -1)
              out.write(copyBuffer, 0, i);
          }
        }
      }
    } catch (Exception ex) {
      // Errors are only printed. The user receives no dialog.
      SystemUtil.printError(ex);
    }
  }

  /**
   * Abre un flujo de lectura para el XML dado.
   * @param xmlBytes Versión binaria del XML.
   * @return InputStream para el XML dado. El llamador debe cerrarlo.
   * @throws IOException si no puede abrirse el flujo.
   */
  private static InputStream openXmlStream( byte[] xmlBytes )
    throws IOException
  {
    InputStream b = new ByteArrayInputStream(xmlBytes);
    // Comprueba si el XML viene comprimido en formato GZIP.
    if (xmlBytes.length >= 2
     && (xmlBytes[0] & 0xFF) == 0x1F
     && (xmlBytes[1] & 0xFF) == 0x8B)
      b = new GZIPInputStream(b);
    return b;
  }
}
