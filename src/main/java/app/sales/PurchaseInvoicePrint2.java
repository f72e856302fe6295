/*
 * Builds the rows for printing one purchase invoice, which a caller reads one at a time through
 * nextRow. run loads the print-form settings first, then the invoice header with its supplier, VAT
 * and totals data, then the lines of every delivery note billed on the invoice, then the payment
 * due dates. Each step appends rows to a shared queue in that order. Later steps read values that
 * earlier steps stored in the shared header row, such as the language code, the series label and
 * the VAT rates, so the order of the calls must stay as it is.
 */
package app.sales;

import java.math.BigDecimal;

public class PurchaseInvoicePrint2 extends data.jdbc.TypedConnection {

  /**
   * Column layout for every row this class produces. It holds the invoice header fields, then the
   * line fields, then the form settings and flags with the F., M., L. and IF. prefixes. Header,
   * line and payment rows all share this one layout, so a line row or a payment row fills only the
   * columns it needs.
   */
  private static final data.jdbc.SQLRowType headerType = new data.jdbc.SQLRowType();
  static {
    headerType.add("PROVEEDOR",java.sql.Types.INTEGER);
    headerType.add("FECHA",java.sql.Types.DATE);
    headerType.add("NUMERO",java.sql.Types.CHAR);
    headerType.add("NOMBREF",java.sql.Types.CHAR);
    headerType.add("NOMBREC",java.sql.Types.CHAR);
    headerType.add("DNICIF",java.sql.Types.CHAR);
    headerType.add("DOMICILIO",java.sql.Types.CHAR);
    headerType.add("DOMICILIO2",java.sql.Types.CHAR);
    headerType.add("CPOSTAL",java.sql.Types.CHAR);
    headerType.add("POBLACION",java.sql.Types.CHAR);
    headerType.add("PROVINCIA",java.sql.Types.CHAR);
    headerType.add("PAIS",java.sql.Types.CHAR);
    headerType.add("TELEFONO",java.sql.Types.CHAR);
    headerType.add("MONEDA",java.sql.Types.CHAR);
    headerType.add("EMAIL",java.sql.Types.CHAR);
    headerType.add("RECTIFD",java.sql.Types.CHAR);
    headerType.add("RECTIFM",java.sql.Types.CHAR);
    headerType.add("BRUTO",java.sql.Types.DECIMAL);
    headerType.add("XDTOCOM",java.sql.Types.DECIMAL);
    headerType.add("DTOCOM",java.sql.Types.DECIMAL);
    headerType.add("XDTOESP",java.sql.Types.DECIMAL);
    headerType.add("DTOESP",java.sql.Types.DECIMAL);
    headerType.add("XDTOPPAG",java.sql.Types.DECIMAL);
    headerType.add("DTOPPAG",java.sql.Types.DECIMAL);
    headerType.add("PORTES",java.sql.Types.DECIMAL);
    headerType.add("EMBALAJES",java.sql.Types.DECIMAL);
    headerType.add("PGASFIN",java.sql.Types.DECIMAL);
    headerType.add("GASTOSF",java.sql.Types.DECIMAL);
    headerType.add("RETBASE",java.sql.Types.DECIMAL);
    headerType.add("RETPOR",java.sql.Types.DECIMAL);
    headerType.add("RETIMP",java.sql.Types.DECIMAL);
    headerType.add("BASEEX",java.sql.Types.DECIMAL);
    // Four VAT slots, numbered 1 to 4, each with a base, a VAT rate and amount, and a surcharge
    // rate and amount. addDeliveryLines picks the slot by a line's TIPOIVA.
    for (int i=1; i<=4; i++) {
      headerType.add("IVABIM"+i, java.sql.Types.DECIMAL);
      headerType.add("IVAPOR"+i, java.sql.Types.DECIMAL);
      headerType.add("IVAIMP"+i, java.sql.Types.DECIMAL);
      headerType.add("RECPOR"+i, java.sql.Types.DECIMAL);
      headerType.add("RECIMP"+i, java.sql.Types.DECIMAL);
    }
    headerType.add("FORMAPAGO",java.sql.Types.CHAR);
    headerType.add("FPOBSERV",java.sql.Types.CHAR);
    headerType.add("OBSERV",java.sql.Types.CHAR);
    //Line
    headerType.add("ARTICULO",java.sql.Types.CHAR);
    headerType.add("ARTSERIE",java.sql.Types.CHAR);
    headerType.add("NOMBRE",java.sql.Types.CHAR);
    headerType.add("UNIDADES",java.sql.Types.DECIMAL);
    headerType.add("MEDIDA",java.sql.Types.CHAR);
    headerType.add("UNICAJA",java.sql.Types.DECIMAL);
    headerType.add("CAJAS",java.sql.Types.INTEGER);
    headerType.add("PRECIO",java.sql.Types.DECIMAL);
    headerType.add("DESCUENTO",java.sql.Types.DECIMAL);
    headerType.add("DTO1",java.sql.Types.DECIMAL);
    headerType.add("DTO2",java.sql.Types.DECIMAL);
    headerType.add("DTO3",java.sql.Types.DECIMAL);
    headerType.add("NETO",java.sql.Types.DECIMAL);
    headerType.add("IMPORTE",java.sql.Types.DECIMAL);
    headerType.add("IVAPOR",java.sql.Types.DECIMAL);
    //Settings and publicity/logo
    String prefixF = "F.";
    String prefixM = "M.";
    headerType.add(prefixF+"FACTURA", java.sql.Types.CHAR);
    headerType.add(prefixF+"MAILTEXT", java.sql.Types.CHAR);
    headerType.add(prefixF+"FECHA", java.sql.Types.CHAR);
    headerType.add(prefixF+"VENDEDOR", java.sql.Types.CHAR);
    headerType.add(prefixF+"DNICIF", java.sql.Types.CHAR);
    headerType.add(prefixF+"PAGINA", java.sql.Types.CHAR);
    headerType.add(prefixF+"RECTIFD", java.sql.Types.CHAR);
    headerType.add(prefixF+"RECTIFM", java.sql.Types.CHAR);
    headerType.add(prefixF+"ARTICULO", java.sql.Types.CHAR);
    headerType.add(prefixF+"ARTSERIE", java.sql.Types.CHAR);
    headerType.add(prefixF+"CONCEPTO", java.sql.Types.CHAR);
    headerType.add(prefixF+"CAJAS", java.sql.Types.CHAR);
    headerType.add(prefixF+"UNICAJA", java.sql.Types.CHAR);
    headerType.add(prefixF+"UNIDADES", java.sql.Types.CHAR);
    headerType.add(prefixF+"MEDIDA", java.sql.Types.CHAR);
    headerType.add(prefixF+"PRECIO", java.sql.Types.CHAR);
    headerType.add(prefixF+"DESCUENTO", java.sql.Types.CHAR);
    headerType.add(prefixF+"NETO", java.sql.Types.CHAR);
    headerType.add(prefixF+"IMPORTE", java.sql.Types.CHAR);
    headerType.add(prefixF+"VENCIMIENTO", java.sql.Types.CHAR);
    headerType.add(prefixF+"SUMAYSIGUE", java.sql.Types.CHAR);
    headerType.add(prefixF+"SUMA",java.sql.Types.CHAR);
    headerType.add(prefixF+"DTOCOM",java.sql.Types.CHAR);
    headerType.add(prefixF+"DTOESP",java.sql.Types.CHAR);
    headerType.add(prefixF+"DTOPPAG",java.sql.Types.CHAR);
    headerType.add(prefixF+"GASTOSF",java.sql.Types.CHAR);
    headerType.add(prefixF+"PORTES",java.sql.Types.CHAR);
    headerType.add(prefixF+"EMBALAJES",java.sql.Types.CHAR);
    headerType.add(prefixF+"FORMAPAGO", java.sql.Types.CHAR);
    headerType.add(prefixF+"BASE", java.sql.Types.CHAR);
    headerType.add(prefixF+"IVAPOR", java.sql.Types.CHAR);
    headerType.add(prefixF+"IVAIMP", java.sql.Types.CHAR);
    headerType.add(prefixF+"RECPOR", java.sql.Types.CHAR);
    headerType.add(prefixF+"RECIMP", java.sql.Types.CHAR);
    headerType.add(prefixF+"TOTALF", java.sql.Types.CHAR);
    headerType.add(prefixF+"RETBASE", java.sql.Types.CHAR);
    headerType.add(prefixF+"RETPOR", java.sql.Types.CHAR);
    headerType.add(prefixF+"RETIMP", java.sql.Types.CHAR);
    headerType.add(prefixF+"TOTPAG", java.sql.Types.CHAR);
    //Logic
    headerType.add(prefixF+"XDNICIF", java.sql.Types.BIT);
    headerType.add(prefixF+"XRECTIF", java.sql.Types.BIT);
    headerType.add(prefixF+"XARTICULO", java.sql.Types.BIT);
    headerType.add(prefixF+"XARTSERIE", java.sql.Types.BIT);
    headerType.add(prefixF+"YARTSERIE", java.sql.Types.BIT);
    headerType.add(prefixF+"XCAJAS", java.sql.Types.BIT);
    headerType.add(prefixF+"XTOTCAJAS", java.sql.Types.BIT);
    headerType.add(prefixF+"XUNICAJA", java.sql.Types.BIT);
    headerType.add(prefixF+"XUNIDADES", java.sql.Types.BIT);
    headerType.add(prefixF+"XTOTUNIDADES", java.sql.Types.BIT);
    headerType.add(prefixF+"XMEDIDA", java.sql.Types.BIT);
    headerType.add(prefixF+"XPRECIO", java.sql.Types.BIT);
    headerType.add(prefixF+"XDESCUENTO", java.sql.Types.BIT);
    headerType.add(prefixF+"XNETO", java.sql.Types.BIT);
    headerType.add(prefixF+"XIVAPOR", java.sql.Types.BIT);
    headerType.add(prefixF+"XVENCIMIENTO", java.sql.Types.BIT);
    headerType.add(prefixF+"XFORMAPAGO", java.sql.Types.BIT);
    //Layout
    headerType.add(prefixF+"TITULO", java.sql.Types.CHAR);
    headerType.add(prefixF+"XTITULO", java.sql.Types.BIT);
    headerType.add(prefixF+"PAUTADO", java.sql.Types.BIT);
    headerType.add(prefixF+"AHORRAR", java.sql.Types.BIT);
    headerType.add(prefixF+"COPIA", java.sql.Types.CHAR);
    headerType.add(prefixF+"ARTIDIOMA", java.sql.Types.CHAR);
    headerType.add(prefixF+"LENGUAJE", java.sql.Types.CHAR);
    headerType.add(prefixF+"COMADECIMAL", java.sql.Types.BIT);
    headerType.add(prefixF+"FFECHA", java.sql.Types.CHAR);
    headerType.add(prefixF+"FFECHAVTO", java.sql.Types.CHAR);
    headerType.add(prefixF+"FONTOBSERV", java.sql.Types.CHAR); //Font for OBSERV
    headerType.add(prefixF+"OBSERV", java.sql.Types.CHAR);
    headerType.add(prefixF+"PIE1", java.sql.Types.CHAR);
    headerType.add(prefixF+"PIE2", java.sql.Types.CHAR);
    headerType.add(prefixF+"PAGMARSUP", java.sql.Types.INTEGER);
    headerType.add(prefixF+"PAGMARIZQ", java.sql.Types.INTEGER);
    headerType.add(prefixF+"PAGMARINF", java.sql.Types.INTEGER);
    headerType.add(prefixF+"PAGMARDER", java.sql.Types.INTEGER);
    headerType.add("L.IMAGEN", java.sql.Types.BINARY);
    headerType.add(prefixM+"MEMBRETN", java.sql.Types.CHAR);
    headerType.add(prefixM+"MEMBRETR", java.sql.Types.CHAR);
    headerType.add("IF.IMAGEN", java.sql.Types.BINARY);
    headerType.add(prefixF + "DUPLEX", java.sql.Types.BIT);
    headerType.add(prefixF + "COLORORG", java.sql.Types.BIT);
    headerType.add(prefixF + "COLORCOP", java.sql.Types.BIT);
  }
  
  /**
   * Names of the columns read from the settings query, in layout order. It holds every headerType
   * column whose name starts with F., M., L. or IF., so it includes all the form labels, flags,
   * margins, letterhead and both images.
   */
  private static final java.util.ArrayList selectColumns = new java.util.ArrayList();
  static {
    String prefixF = "F.";
    String prefixM = "M.";
    // Column indexes of the layout start at 1, so the loop runs from 1 through getColumnCount
    // inclusive.
    for (int i=1; i <= headerType.getColumnCount(); i++) {
      String name = headerType.getName(i);
      if (name.startsWith(prefixF) || name.startsWith(prefixM) || name.startsWith("L.") || name.startsWith("IF."))
        selectColumns.add(name);
    }
  }

  /**
   * Statement fields kept open while rows are built; close releases them. deliveryLinesQuery,
   * articleDescQuery and paymentsQuery are prepared lazily and reused across calls within one run.
   */
  private java.sql.PreparedStatement headerQuery;
  private java.sql.PreparedStatement deliveryNotesQuery;
  private java.sql.PreparedStatement deliveryLinesQuery;
  private java.sql.PreparedStatement articleDescQuery;
  private java.sql.PreparedStatement paymentsQuery;
  private java.sql.PreparedStatement settingsQuery;
  /**
   * FIFO queue of pending output rows that nextRow drains. The header row comes first, then the
   * delivery lines, then the payments.
   */
  protected lib.util.RingDeque rows = new lib.util.RingDeque();
  /**
   * Label printed before a line's series in describeLine. It is null when series should not be
   * appended to the description.
   */
  private String articleSerieLabel;
  
  /**
   * Shared header row. It receives the settings first and the invoice data second, and the line
   * code later reads VAT rates and the language code from it.
   */
  private data.jdbc.SQLRow header = newRowOf(headerType);

  /* run(lib.util.XArray) ***********************************************************************/ 
  
  @Override
  public void run(lib.util.XArray arrArgs) throws java.sql.SQLException {
    // Releases the statements of any previous run, so the lazily prepared ones are built again.
    // The queue and header are also replaced, so nothing from an earlier invoice leaks into this
    // one.
    close();
    rows = new lib.util.RingDeque();
    header = newRowOf(headerType);
    assert arrArgs.size() == 1;
    // The only argument is a list of four values in this order: supplier code, invoice date,
    // invoice number and settings code.
    java.util.Iterator i = ((lib.util.XArray)arrArgs.get(0)).iterator();
    Integer supplier = (Integer) i.next();
    lib.util.XDate date = lib.util.XDate.get(i.next());
    String invoiceNumber = (String) i.next();
    Integer settings = (Integer) i.next();
    assert !i.hasNext();
    // Settings must load before the header and lines. describeLine needs F.ARTIDIOMA and
    // articleSerieLabel from this step.
    loadFormSettings(settings);
    java.sql.ResultSet rsHeader = queryInvoiceHeader(supplier, date, invoiceNumber); 
    // queryInvoiceHeader returns its result set still on the header row, so these VAT register
    // keys can be read here and later used to find the payments.
    Integer vatYear = (Integer) rsHeader.getObject("IVAANYO");
    String vatSeries = rsHeader.getString("IVASERIE");
    Integer vatCode = (Integer) rsHeader.getObject("IVANUMERO");
    java.sql.ResultSet rsLines = queryDeliveryNotes(supplier, date, invoiceNumber);
    // Each delivery note billed on this invoice adds its own lines, in the order the
    // delivery-notes query returns them.
    while (rsLines.next())
      addDeliveryLines(supplier, (lib.util.XDate)rsLines.getObject("FECHA"), rsLines.getString("NUMERO"));
    addPaymentRows(vatYear, vatSeries, vatCode);
  }
  
  /* loadFormSettings(Integer) ******************************************************************/
  
  private void loadFormSettings(Integer i) throws java.sql.SQLException {
    // Builds a SELECT of every column in selectColumns, separated by commas. The first name is
    // taken before the loop so no comma comes before it; the list is never empty because the
    // layout defines F. columns.
    java.util.Iterator j = selectColumns.iterator();
    StringBuilder querySQL = new StringBuilder("SELECT ").append((String)j.next());
    while (j.hasNext())
      querySQL.append(',').append((String)j.next());
    // Joins the form row with its letterhead, with one logo entry for the logo and a second logo
    // entry, aliased IF, for the background image.
    querySQL.append(" FROM FORCOMFAC F,MEMBRETES M,LOGOTIPOS L,LOGOTIPOS IF ");
    querySQL.append("WHERE CODIGO=? AND MEMBRETE=M.CODIGO ");
    querySQL.append("AND F.LOGOTIPO=L.CODIGO AND F.IMAGENFONDO=IF.CODIGO");
    settingsQuery = prepareStatement2(querySQL.toString());
    settingsQuery.setObject(1,i);
    java.sql.ResultSet rsSettings = settingsQuery.executeQuery();
    rsSettings.next();
    // The series label is used only when XARTSERIE is on and YARTSERIE is off. For example,
    // XARTSERIE true with YARTSERIE false gives the F.ARTSERIE text; any other combination gives
    // null.
    boolean XARTSERIE = rsSettings.getBoolean("F.XARTSERIE");
    boolean YARTSERIE = rsSettings.getBoolean("F.YARTSERIE");
    String ARTSERIE = rsSettings.getString("F.ARTSERIE");
    articleSerieLabel = (XARTSERIE && !YARTSERIE)? ARTSERIE  : null;
    //Store settings
    for (String name: (java.util.ArrayList<String>)selectColumns)
      this.header.set(name, rsSettings);
  }
  
  /* queryInvoiceHeader(Integer,XDate,String) */
  
  private java.sql.ResultSet queryInvoiceHeader(Integer supplier, lib.util.XDate date, 
      String invoiceNumber) throws java.sql.SQLException {
    StringBuilder querySQL = new StringBuilder();
    // The totals come in parts: an X column plus one column per VAT slot 1 to 4. They are summed
    // below.
    querySQL.append("SELECT DTOCOM,DTOESP,DTOPPAG,PGASFIN,PORTES,EMBALAJES,");
    querySQL.append("IVAANYO,IVASERIE,IVANUMERO,OBSERV,");
    querySQL.append("BRUTOX,IDCOMX,IDESPX,IDPPAGX,");
    for (int i=1; i<=4; i++) {
      querySQL.append("BRUTO" + i + ",");
      querySQL.append("IDCOM" + i + ",IDESP" + i + ",IDPPAG" + i + ",");
      querySQL.append("I.IVABIM" + i + ",I.IVAPOR" + i + ",I.IVAIMP" + i + ",");
      querySQL.append("I.RECBIM" + i + ",I.RECPOR" + i + ",I.RECIMP" + i + ",");
    }
    querySQL.append("I.BASEEX,I.GASTOSF,");
    querySQL.append("I.BASERET,I.PORRET,I.IMPRET,");
    querySQL.append("I.RECTIFD,I.RECTIFM,");
    querySQL.append("C.NOMBREF,C.NOMBREC,C.DNICIF,C.DOMICILIO,C.DOMICILIO2,");
    querySQL.append("C.POBLACION,C.CPOSTAL,C.PROVINCIA,C.PAIS,C.CODPAIS,");
    querySQL.append("C.TELEFONO1,C.EMAIL,F.NOMBRE,F.OBSERV,M.SIMBOLO ");
    // Joins the invoice to its VAT register entry, the supplier, the supplier's contact of type
    // 'P', the payment method and the supplier's currency. Each join must match, or no header row
    // is found.
    querySQL.append("FROM COMFACTURAS,IVASOP I,PROVEEDORES P,");
    querySQL.append("CONTACTOS C,FORMASPAGO F,MONEDAS M ");
    querySQL.append("WHERE PROVEEDOR=? AND FECHA=? AND NUMERO=? ");
    querySQL.append("AND IVAANYO=I.ANYO AND IVASERIE=I.SERIE ");
    querySQL.append("AND IVANUMERO=I.NUMERO AND PROVEEDOR=P.CODIGO ");
    querySQL.append("AND 'P'=C.TIPO AND PROVEEDOR=C.CODIGO ");
    querySQL.append("AND I.FORMAPAGO=F.CODIGO AND P.MONEDA=M.CODIGO ");
    headerQuery = prepareStatement2(querySQL.toString());
    // The placeholders are bound in order: supplier, date, number.
    int i = 0;
    headerQuery.setObject(++i, supplier);
    headerQuery.setObject(++i, date);
    headerQuery.setObject(++i, invoiceNumber);
    java.sql.ResultSet rs = headerQuery.executeQuery();
    rs.next();
    final String C = "C.";
    final String I = "I.";
    /*totals*/
    BigDecimal bruto = rs.getBigDecimal("BRUTOX");
    BigDecimal dtoCom = rs.getBigDecimal("IDCOMX");
    BigDecimal dtoEsp = rs.getBigDecimal("IDESPX");
    BigDecimal dtoPPag = rs.getBigDecimal("IDPPAGX");
    for (int j=1; j<=4; j++) {
      bruto = bruto.add(rs.getBigDecimal("BRUTO"+j));
      dtoCom = dtoCom.add(rs.getBigDecimal("IDCOM"+j));
      dtoEsp = dtoEsp.add(rs.getBigDecimal("IDESP"+j));
      dtoPPag = dtoPPag.add(rs.getBigDecimal("IDPPAG"+j));
    }
    /*Store*/
    header.set("PROVEEDOR", supplier);
    header.set("FECHA", date);
    header.set("NUMERO", invoiceNumber);
    header.set("NOMBREF", rs, C+"NOMBREF");
    header.set("NOMBREC", rs, C+"NOMBREC");
    header.set("DNICIF", rs, C+"DNICIF");
    header.set("DOMICILIO", rs, C+"DOMICILIO");
    header.set("DOMICILIO2", rs, C+"DOMICILIO2");
    header.set("CPOSTAL", rs, C+"CPOSTAL");
    header.set("POBLACION", rs, C+"POBLACION");
    header.set("PROVINCIA", rs, C+"PROVINCIA");
    header.set("PAIS", rs, C+"PAIS");
    header.set("TELEFONO", rs, C+"TELEFONO1");
    header.set("MONEDA", rs, "M.SIMBOLO");
    header.set("EMAIL", rs, C+"EMAIL");
    header.set("RECTIFD", rs, I+"RECTIFD");
    header.set("RECTIFM", rs, I+"RECTIFM");
    header.set("BRUTO", bruto);
    // The X-prefixed header columns keep the discount percentages from the invoice. The unprefixed
    // ones hold the discount amounts summed above.
    header.set("XDTOCOM", rs, "DTOCOM");
    header.set("DTOCOM", dtoCom);
    header.set("XDTOESP", rs, "DTOESP");
    header.set("DTOESP", dtoEsp);
    header.set("XDTOPPAG", rs, "DTOPPAG");
    header.set("DTOPPAG", dtoPPag);
    // These set calls without a column name read the result-set column with the same name as the
    // header column.
    header.set("PORTES", rs);
    header.set("EMBALAJES", rs);
    header.set("PGASFIN", rs);
    BigDecimal gastosF = rs.getBigDecimal(I+"GASTOSF");
    header.set("GASTOSF", gastosF);
    header.set("RETBASE", rs, I+"BASERET");
    header.set("RETPOR", rs, I+"PORRET");
    header.set("RETIMP", rs, I+"IMPRET");
    BigDecimal b2 = rs.getBigDecimal(I+"BASEEX");
    // For example, a BASEEX of 100 with a GASTOSF of 3 stores 103 as the exempt base.
    BigDecimal baseEx = b2.add(gastosF); //GASTOSF is added to BASEEX
    header.set("BASEEX", baseEx); //IVASOP
    for (int j=1; j<=4; j++) {
      header.set("IVABIM"+j, rs, I+"IVABIM"+j);
      header.set("IVAPOR"+j, rs, I+"IVAPOR"+j);
      header.set("IVAIMP"+j, rs, I+"IVAIMP"+j);
      header.set("RECPOR"+j, rs, I+"RECPOR"+j);
      header.set("RECIMP"+j, rs, I+"RECIMP"+j);
    }
    header.set("FORMAPAGO", rs, "F.NOMBRE");
    header.set("FPOBSERV", rs, "F.OBSERV");
    header.set("OBSERV", rs);
    //add a row for COMFACTURAS to part
    rows.add(header);
    // The result set is returned still on its row, because run reads the VAT register keys from
    // it.
    return rs;
  }

  /* queryDeliveryNotes(Integer,XDate,String) */
  
  private java.sql.ResultSet queryDeliveryNotes(Integer supplier, lib.util.XDate date, 
      String invoiceNumber) throws java.sql.SQLException {
    StringBuilder querySQL = new StringBuilder();
    // Lists the delivery notes billed on the given invoice. The index values bind supplier,
    // invoice date and invoice number in that order, and the notes come back sorted by date and
    // number.
    querySQL.append("SELECT PROVEEDOR,FECHA,NUMERO ");
    querySQL.append("FROM COMALBARANES ");
    querySQL.append("ORDER BY PROVEEDOR,FACFECHA,FACNUMERO,FECHA,NUMERO ");
    querySQL.append("INDEX PROVEEDOR=?,FACFECHA=?,FACNUMERO=?");
    deliveryNotesQuery = prepareStatement2(querySQL.toString());
    int i = 0;
    deliveryNotesQuery.setObject(++i, supplier);
    deliveryNotesQuery.setObject(++i, date);
    deliveryNotesQuery.setObject(++i, invoiceNumber);
    return deliveryNotesQuery.executeQuery();
  }
  
  /* addDeliveryLines(Integer,lib.util.XDate,String) ********************************************/
  
  private void addDeliveryLines(Integer supplier, lib.util.XDate date, String number) 
      throws java.sql.SQLException {
    // The lines statement is prepared once per run and then bound again for each delivery note.
    if (deliveryLinesQuery == null) {
      StringBuilder querySQL = new StringBuilder();
      querySQL.append("SELECT ARTICULO,ARTSERIE,");
      querySQL.append("A.NOMBRE,A.DESCRIP,A.MEDIDA,A.UNICAJA,");
      querySQL.append("TIPOIVA,NOMBRE,OBSERV,ST.IMPRIMIR,");
      querySQL.append("UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3 ");
      querySQL.append("FROM COMALBLIN,ARTICULOS A,ARTSERIES S,ARTSERTIP ST ");
      // ARTSERIES and ARTSERTIP are joined through *= markers, so a line without a matching series
      // row still appears.
      querySQL.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO ");
      querySQL.append("AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO ");
      querySQL.append("ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA ");
      querySQL.append("INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");
      deliveryLinesQuery = prepareStatement2(querySQL.toString());
    }
    int i = 0;
    deliveryLinesQuery.setObject(++i, supplier);
    deliveryLinesQuery.setObject(++i, date);
    deliveryLinesQuery.setObject(++i, number);
    java.sql.ResultSet rs = deliveryLinesQuery.executeQuery();
    while (rs.next()) {
      // The series is kept only when its series type is flagged for printing. A SQL NULL flag
      // reads as false through getBoolean, so the series is dropped in that case.
      String ARTSERIE = rs.getBoolean("ST.IMPRIMIR")? rs.getString("ARTSERIE") : null;
      String ARTICULO = rs.getString("ARTICULO");
      int TIPOIVA = rs.getInt("TIPOIVA");
      BigDecimal units = rs.getBigDecimal("UNIDADES");
      BigDecimal UNICAJA = rs.getBigDecimal("A.UNICAJA");
      Integer CAJAS = (Integer) rs.getObject("CAJAS");
      BigDecimal PRECIO = rs.getBigDecimal("PRECIO");
      BigDecimal DESCUENTO = rs.getBigDecimal("DESCUENTO");
      BigDecimal IMPORTE = ArticlePricing.applyDiscountTotal(units, PRECIO, DESCUENTO);
      // The line's VAT rate comes from the header slot named by TIPOIVA. For example, TIPOIVA 2
      // reads IVAPOR2, and TIPOIVA 0 gives zero.
      BigDecimal iva = (TIPOIVA == 0)? Numbers.ZERO : header.getBigDecimal("IVAPOR"+TIPOIVA);
      //add a row for COMALBLIN to part
      data.jdbc.SQLRow row = newRow();
      row.set("ARTICULO", ARTICULO);
      row.set("ARTSERIE", ARTSERIE);
      row.set("NOMBRE", describeLine(rs));
      row.set("UNIDADES", units);
      row.set("MEDIDA", rs, "A.MEDIDA");
      row.set("CAJAS", StockLookup.boxCount(units, UNICAJA, CAJAS));
      // The units per box are set only when present and nonzero, and are stored as an absolute
      // value. For example, -12 is stored as 12.
      if (UNICAJA != null && UNICAJA.signum() != 0)
        row.set("UNICAJA", UNICAJA.abs());
      row.set("PRECIO", PRECIO);
      row.set("DESCUENTO", DESCUENTO);
      row.set("DTO1", rs);
      row.set("DTO2", rs);
      row.set("DTO3", rs);
      // NETO uses the same pricing call as IMPORTE but with a quantity of one, so it holds the
      // discounted price of a single unit.
      row.set("NETO", ArticlePricing.applyDiscountTotal(Numbers.ONE, PRECIO, DESCUENTO));
      row.set("IMPORTE", IMPORTE);
      row.set("IVAPOR", iva);
      rows.add(row);
    }
  }
  
  /* describeLine(java.sql.ResultSet) ***********************************************************/

  protected String describeLine(java.sql.ResultSet rs) throws java.sql.SQLException {
    // The description comes from one of three sources. A line without an article uses its
    // free-text NOMBRE. An article uses the translation for the form's language if one exists,
    // else the article's DESCRIP, else its NOMBRE. Observations and the series label are then
    // appended.
    StringBuilder concepto = new StringBuilder();
    String article = rs.getString("ARTICULO");
    String serie = rs.getString("ARTSERIE");
    String observ = rs.getString("OBSERV");
    if (article == null) {
      concepto.append(rs.getString("NOMBRE"));
    } else {
      // Prepared once per run and bound again for each article line.
      if (articleDescQuery == null)
        articleDescQuery = prepareStatement2("SELECT DESCRIP FROM ARTIDIOMAS WHERE ARTICULO=? AND IDIOMA=?");
      articleDescQuery.setObject(1, article);
      // The language code comes from the form settings, so loadFormSettings must have run first.
      articleDescQuery.setObject(2, header.getString("F.ARTIDIOMA"));
      java.sql.ResultSet rs2 = articleDescQuery.executeQuery();
      if (rs2.next())
        concepto.append(rs2.getString("DESCRIP"));
      else {
        String desc = rs.getString("A.DESCRIP");
        if (desc == null) desc = rs.getString("A.NOMBRE");
        concepto.append(desc);
      }
    }
    if (observ != null)
      concepto.append(" " + observ);
    // The series goes on its own line only when the settings enabled a label and the line kept a
    // series. For example, "Bolt zinc" becomes "Bolt zinc", a line break, then "Lot: A12".
    if (articleSerieLabel != null && serie != null) {
      concepto.append('\n');
      concepto.append(articleSerieLabel + ": " + serie);
    }
    return concepto.toString();
  }
  
  /* addPaymentRows(Integer,String,Integer) *****************************************************/
  
  private void addPaymentRows(Integer vatYear, String vatSeries, Integer vatCode) throws java.sql.SQLException {
    //add one row for each payment-record to part
    if (paymentsQuery == null)
      paymentsQuery = prepareStatement2("SELECT P.FECHAVEN,P.IMPORTE FROM PAGOSIVA,PAGOS P WHERE PAGO=P.CODIGO ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");
    // The payments are bound by VAT register year, series and number, the keys read from the
    // invoice header. Each payment becomes a row with only its due date and amount set.
    int i = 0;
    paymentsQuery.setObject(++i, vatYear);
    paymentsQuery.setObject(++i, vatSeries);
    paymentsQuery.setObject(++i, vatCode);
    java.sql.ResultSet rs = paymentsQuery.executeQuery();
    while (rs.next()) {
      data.jdbc.SQLRow row = newRow();
      rows.add(row);
      row.set("FECHA", rs, "P.FECHAVEN");
      row.set("IMPORTE", rs, "P.IMPORTE");
    }
  }
  
  /* nextRow() **********************************************************************************/
  
  @Override
  public data.jdbc.SQLRow nextRow() {
    // Returns the queued rows in insertion order. It returns null once the queue is empty, which
    // tells the caller there are no more rows.
    return rows.isEmpty()? null : (data.jdbc.SQLRow) rows.removeFirst();
  }

  @Override
  public void close() throws java.sql.SQLException {
    // Each statement is closed and its field set to null, so the lazy checks prepare fresh
    // statements on the next run.
    closeResource(headerQuery);
    headerQuery = null;
    closeResource(deliveryNotesQuery);
    deliveryNotesQuery = null;
    closeResource(deliveryLinesQuery);
    deliveryLinesQuery = null;
    closeResource(articleDescQuery);
    articleDescQuery = null;
    closeResource(paymentsQuery);
    paymentsQuery = null;
    closeResource(settingsQuery);
    settingsQuery = null;
  }
}
