/*
 * Produces the rows that print sales invoices, one invoice header row followed by its line rows.
 * run reads the parameter array and builds the invoice query. Each nextRow call first drains
 * rowBuffer. When the buffer is empty, nextRow moves to the next matching invoice, fills the
 * shared row with its header, totals and format data, and queues that invoice's delivery-note,
 * article, job, material, labor and payment lines. Grouped article and labor lines collect in the
 * groups map and are flushed into the buffer in key order. The same row object is returned for
 * every result, so callers must consume each row before calling nextRow again.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lib.util.IntSparseSet;
import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

public class InvoiceRowSource extends TypedConnection
 {
  /**
   * query is the invoice query built by buildSelect and advanced by nextRow. jobQuery lists the
   * jobs billed on the current invoice; runJobs builds it on first use and reruns it for each
   * invoice.
   */
  protected SQLQuery query,jobQuery;
  /**
   * Each statement from here to agentStmt is prepared on its first use and kept for the rest of
   * the run, then closed and set to null by close.
   */
  private PreparedStatement linkedInvoiceStmt;
  private PreparedStatement deliveryNoteStmt;
  private PreparedStatement lineStmt;
  private PreparedStatement prefactLineStmt;
  private PreparedStatement prefactLaborStmt;
  private PreparedStatement formatStmt;
  private PreparedStatement logoStmt;
  private PreparedStatement paymentStmt;
  private PreparedStatement descriptionStmt;
  private PreparedStatement agentStmt;
  /**
   * Cached by setConnection; tbaiStatus fills the TBAI column only when this flag and the series'
   * S.TBAI flag are both set.
   */
  private boolean tbaiEnabled;
  /**
   * Non-null only in batch mode with a non-empty key list. Each element is an XArray of year,
   * series and number that nextBatch binds to the three placeholders buildSelect puts at the start
   * of the WHERE clause.
   */
  protected Iterator keyIterator;
  /**
   * FIFO of line rows for the current invoice. The load methods fill it while the header is read,
   * and later nextRow calls return its rows one by one before the next invoice is read.
   */
  protected RingDeque rowBuffer=new RingDeque();
  /**
   * Sorted by key, so flushed lines come out in key string order. It holds grouped article lines,
   * or labor lines grouped by category, and must be empty when a job's labor lines start (asserted
   * in addLaborLines).
   */
  protected Map groups=new TreeMap();

  // Imprimir albaranes con la factura, y opciones de como se imprimen
  protected boolean deliveryNoteDetail,articleDetail,articleGrouping;
  /**
   * Copied from the customer's TRADESGL and MATDESGL flags in fillRow; addJobs reads them to
   * choose between detail lines and summary lines.
   */
  protected boolean jobDetail,materialDetail;

  /**
   * Taken from C.MOBDESGL. null shows labor as a single amount line, "O" gives one line per
   * operator and "C" groups the hours by category. Any other value raises AssertionError in
   * addLaborLines.
   */
  private String laborGrouping;
  /**
   * True for batch runs. It picks the FACMAIL filter in buildSelect, sets copies to zero and turns
   * off F.DUPLEX in loadFormat.
   */
  private boolean batchMode;
  /**
   * A non-null copies value replaces the customer's NCOPIASF in fillRow. A non-null forcedFormat
   * is used before the customer and series formats. currentFormat is the format whose labels are
   * loaded. A non-null agentCode makes agentMatches skip invoices that have no delivery note for
   * that agent.
   */
  private Integer copies,forcedFormat,currentFormat,agentCode;
  /**
   * Labels and the delivery-note order code, read from the current format by loadFormat.
   */
  private String
   deliveryNoteLabel,
   deliveryNoteRefLabel,
   deliveryNoteOrder;
  /**
   * Display flags from the current format. showDeliveryNotes is also set when any one of notes,
   * references or project is shown.
   */
  private boolean
   showDeliveryNotes,showNotes,showDeliveryNoteRefs,showDeliveryNoteProject,
   showJobRefs,showJobProject,showSerials,serialSeparated;
  /**
   * serialLabel, referenceLabel and expiryLabel stay null when the format hides that item or
   * prints it in its own column. The text is then left out of line descriptions.
   */
  private String serialLabel,
   referenceLabel,languageCode,orderLabel,orderMode,
   jobLabel,jobRefLabel,expiryLabel;
  /**
   * Built from the F.FFECHACAD pattern only while an expiry label is active; otherwise null.
   */
  private SimpleDateFormat expiryFormat;
  protected String jobMaterialLabel,jobMobileLabel,jobTotalLabel;
  /**
   * Record which format codes and logo codes have already been copied into the row during this
   * run. nextRow nulls the row on every call, so later invoices with the same format carry null
   * values in those columns.
   */
  private IntSparseSet
   formatSet=new IntSparseSet(),logoSet=new IntSparseSet();

  /**
   * Names of the invoiceType columns that start with "F.", "M." or "RM.", kept in declaration
   * order. loadFormat uses this one list both for its SELECT column list and for copying values
   * into the row.
   */
  private static final ArrayList formColumns=new ArrayList();

  /**
   * Static initialisation finishes before any instance is created, so invoiceType is fully built
   * here even though it is declared further down.
   */
  protected SQLRow row=newRowOf(invoiceType);

  /**
   * invoiceType is the shape of every returned row. It holds the header columns, the format
   * columns and a same-named column for each lineType column, which lets nextRow copy a buffered
   * line into the shared row by name. lineType is the shape of the buffered lines.
   */
  private static final SQLRowType invoiceType=new SQLRowType(),
   lineType=new SQLRowType();

  /**
   * Column order matters only for formColumns, which keeps the order in which the F., M. and RM.
   * columns are added below.
   */
  static
   {
    invoiceType.add("IMPRIMIR",Types.BIT);
    invoiceType.add("ANYO",Types.INTEGER);
    invoiceType.add("SERIE",Types.CHAR);
    invoiceType.add("NUMERO",Types.INTEGER);
    invoiceType.add("FECHA",Types.DATE);
    invoiceType.add("FECHAFIN",Types.DATE);
    invoiceType.add("PROVEEDOR",Types.CHAR);
    invoiceType.add("CLIENTE",Types.INTEGER);
    invoiceType.add("NOMBREF",Types.CHAR);
    invoiceType.add("NOMBREC",Types.CHAR);
    invoiceType.add("DNICIF",Types.CHAR);
    invoiceType.add("DOMICILIO",Types.CHAR);
    invoiceType.add("DOMICILIO2",Types.CHAR);
    invoiceType.add("CPOSTAL",Types.CHAR);
    invoiceType.add("POBLACION",Types.CHAR);
    invoiceType.add("PROVINCIA",Types.CHAR);
    invoiceType.add("PAIS",Types.CHAR);
    invoiceType.add("TELEFONO",Types.CHAR);
    invoiceType.add("MONEDA",Types.CHAR);
    invoiceType.add("FACMAIL",Types.CHAR);
    invoiceType.add("FARTDESGL",Types.BIT);
    invoiceType.add("RECTIFD",Types.CHAR);
    invoiceType.add("RECTIFM",Types.CHAR);
    invoiceType.add("VENSEGURO",Types.CHAR);

    invoiceType.add("BRUTO",Types.DECIMAL);
    invoiceType.add("XDTOCOM",Types.DECIMAL);
    invoiceType.add("DTOCOM",Types.DECIMAL);
    invoiceType.add("XDTOESP",Types.DECIMAL);
    invoiceType.add("DTOESP",Types.DECIMAL);
    invoiceType.add("XDTOPPAG",Types.DECIMAL);
    invoiceType.add("DTOPPAG",Types.DECIMAL);
    invoiceType.add("PORTES",Types.DECIMAL);
    invoiceType.add("EMBALAJES",Types.DECIMAL);
    invoiceType.add("PGASFIN",Types.DECIMAL);
    invoiceType.add("GASTOSF",Types.DECIMAL);

    invoiceType.add("RETBASE",Types.DECIMAL);
    invoiceType.add("RETPOR",Types.DECIMAL);
    invoiceType.add("RETIMP",Types.DECIMAL);

    // Sumar BASEEX (IVA exento) y GASTOSF (Gastos financieros), porque se
    // muestran literalmente y los gastos del cliente modifican el total.

    invoiceType.add("BASEEX",Types.DECIMAL);

    // Adds five columns for each of the four VAT brackets, for example IVABIM1 to RECIMP1 for
    // bracket 1. Article, material and labor lines later read IVAPOR plus their TIPOIVA value from
    // these columns.
    for (int n=1;n<=4;n++)
     {
      invoiceType.add("IVABIM"+n,Types.DECIMAL);
      invoiceType.add("IVAPOR"+n,Types.DECIMAL);
      invoiceType.add("IVAIMP"+n,Types.DECIMAL);
      invoiceType.add("RECPOR"+n,Types.DECIMAL);
      invoiceType.add("RECIMP"+n,Types.DECIMAL);
     }

    invoiceType.add("FORMAPAGO",Types.CHAR);
    invoiceType.add("FPOBSERV",Types.CHAR); // Observac. de forma pago
    invoiceType.add("DFPAGO",Types.CHAR);
    invoiceType.add("BANCO",Types.CHAR);
    invoiceType.add("REPRESENTANTE",Types.CHAR);
    invoiceType.add("COMISION",Types.DECIMAL);
    invoiceType.add("ATRANSPORTE",Types.CHAR);
    invoiceType.add("BULTOS",Types.CHAR);
    invoiceType.add("OBSERV",Types.CHAR);
    invoiceType.add("REFERENCIA",Types.CHAR);
    invoiceType.add("ENVIAR",Types.BIT);
    invoiceType.add("TBAI",Types.CHAR);
    invoiceType.add("IVANUL",Types.BIT);

    invoiceType.add("TIPO",Types.CHAR); // Para lineas extra
    invoiceType.add("ARTICULO",Types.CHAR);
    invoiceType.add("ARTSERIE",Types.CHAR);
    invoiceType.add("CADUCIDAD",Types.DATE);
    invoiceType.add("OPERARIO",Types.INTEGER);
    invoiceType.add("NOMBRE",Types.CHAR);
    invoiceType.add("SUREFERENCIA",Types.CHAR);
    invoiceType.add("GRUPO",Types.INTEGER); // Registros agrupados
    invoiceType.add("UNIDADES",Types.DECIMAL);
    invoiceType.add("MEDIDA",Types.CHAR);
    invoiceType.add("UNICAJA",Types.DECIMAL);
    invoiceType.add("CAJAS",Types.INTEGER);
    invoiceType.add("PRECIO",Types.DECIMAL);
    invoiceType.add("DESCUENTO",Types.DECIMAL);
    invoiceType.add("DTO1",Types.DECIMAL);
    invoiceType.add("DTO2",Types.DECIMAL);
    invoiceType.add("DTO3",Types.DECIMAL);
    invoiceType.add("NETO",Types.DECIMAL);
    invoiceType.add("IMPORTE",Types.DECIMAL);
    invoiceType.add("IVAPOR",Types.DECIMAL);
    invoiceType.add("TITULO",Types.CHAR);

    // Campos para filtrar y generar registros

    invoiceType.add("NUMCOPIAS",Types.INTEGER);
    // Set by loadFormat to the format code that was actually chosen for the invoice.
    invoiceType.add("FORMATO",Types.INTEGER);

    // Campos de FORVENFAC traidos con el mismo
    //  nombre para preparar subformularios

    final String F="F.",M="M.";

    // These names match the FORVENFAC columns selected in loadFormat exactly, so row.set(name,rs)
    // can copy each value across by its own name.
    invoiceType.add(F+"FACTURA",Types.CHAR);
    invoiceType.add(F+"MAILTEXT",Types.CHAR);
    invoiceType.add(F+"FECHA",Types.CHAR);
    invoiceType.add(F+"PROVEEDOR",Types.CHAR);
    invoiceType.add(F+"DNICIF",Types.CHAR);
    invoiceType.add(F+"PAGINA",Types.CHAR);
    invoiceType.add(F+"RECTIFD",Types.CHAR);
    invoiceType.add(F+"RECTIFM",Types.CHAR);
    invoiceType.add(F+"ARTICULO",Types.CHAR);
    invoiceType.add(F+"ARTSERIE",Types.CHAR);
    invoiceType.add(F+"CADUCIDAD",Types.CHAR);
    invoiceType.add(F+"CONCEPTO",Types.CHAR);
    invoiceType.add(F+"SUREFERENCIA",Types.CHAR);
    invoiceType.add(F+"GRUPO",Types.CHAR); // No confundir con GRUPO
    invoiceType.add(F+"CAJAS",Types.CHAR);
    invoiceType.add(F+"UNICAJA",Types.CHAR);
    invoiceType.add(F+"UNIDADES",Types.CHAR);
    invoiceType.add(F+"MEDIDA",Types.CHAR);
    invoiceType.add(F+"PRECIO",Types.CHAR);
    invoiceType.add(F+"DESCUENTO",Types.CHAR);
    invoiceType.add(F+"NETO",Types.CHAR);
    invoiceType.add(F+"IMPORTE",Types.CHAR);
    invoiceType.add(F+"ORDENALB",Types.CHAR); // FECHA o NUMERO
    invoiceType.add(F+"ALBARAN",Types.CHAR);
    invoiceType.add(F+"ALBARANREF",Types.CHAR);
    invoiceType.add(F+"PEDIDOS",Types.CHAR);
    invoiceType.add(F+"PEDIDOSDES",Types.CHAR);
    invoiceType.add(F+"TRABAJO",Types.CHAR); // Ejercicio, dpto., numero
    invoiceType.add(F+"TRABAJOFFIN",Types.BIT); // Formatear las fechas
    invoiceType.add(F+"TRABAJOREF",Types.CHAR);
    invoiceType.add(F+"TRABAJOMAT",Types.CHAR);
    invoiceType.add(F+"TRABAJOMOB",Types.CHAR);
    invoiceType.add(F+"TRABAJOTOT",Types.CHAR);
    invoiceType.add(F+"VENCIMIENTO",Types.CHAR);
    invoiceType.add(F+"SUMAYSIGUE",Types.CHAR);
    invoiceType.add(F+"VENSEGURO",Types.CHAR);
    invoiceType.add(F+"SUMA",Types.CHAR);
    invoiceType.add(F+"DTOCOM",Types.CHAR);
    invoiceType.add(F+"DTOESP",Types.CHAR);
    invoiceType.add(F+"DTOPPAG",Types.CHAR);
    invoiceType.add(F+"GASTOSF",Types.CHAR); // Gastos financieros
    invoiceType.add(F+"PORTES",Types.CHAR);
    invoiceType.add(F+"EMBALAJES",Types.CHAR);
    invoiceType.add(F+"FORMAPAGO",Types.CHAR);
    invoiceType.add(F+"DFPAGO",Types.CHAR);
    invoiceType.add(F+"BANCO",Types.CHAR);
    invoiceType.add(F+"REPRESENTANTE",Types.CHAR);
    invoiceType.add(F+"ATRANSPORTE",Types.CHAR);
    invoiceType.add(F+"BULTOS",Types.CHAR);
    invoiceType.add(F+"BASE",Types.CHAR);
    invoiceType.add(F+"IVAPOR",Types.CHAR);
    invoiceType.add(F+"IVAIMP",Types.CHAR);
    invoiceType.add(F+"RECPOR",Types.CHAR);
    invoiceType.add(F+"RECIMP",Types.CHAR);
    invoiceType.add(F+"TOTALF",Types.CHAR);
    invoiceType.add(F+"RETBASE",Types.CHAR);
    invoiceType.add(F+"RETPOR",Types.CHAR);
    invoiceType.add(F+"RETIMP",Types.CHAR);
    invoiceType.add(F+"TOTPAG",Types.CHAR);

    // Resguardo

    invoiceType.add(F+"RESGUARDO",Types.BIT);
    invoiceType.add(F+"RESALTURA",Types.INTEGER);
    invoiceType.add(F+"RESMARGEN",Types.INTEGER);
    invoiceType.add(F+"RESLOGOTIPO",Types.INTEGER);
    // RL.IMAGEN, L.IMAGEN and IF.IMAGEN do not start with a prefix that formColumns collects, so
    // the format SELECT leaves them out. addImage fills them instead.
    invoiceType.add("RL.IMAGEN",Types.BINARY);
    invoiceType.add("RM.MEMBRETN",Types.CHAR);
    invoiceType.add("RM.MEMBRETR",Types.CHAR);

    // Otros

    invoiceType.add(F+"TELEFONO",Types.CHAR);
    invoiceType.add(F+"CLIENTE",Types.CHAR);
    invoiceType.add(F+"COMISION",Types.CHAR);

    // Las X permiten comprobar si merece la pena incluir
    //  las columnas (no se muestran las vacías)

    invoiceType.add(F+"XPROVEEDOR",Types.BIT);
    invoiceType.add(F+"XDNICIF",Types.BIT);
    invoiceType.add(F+"XRECTIF",Types.BIT);
    invoiceType.add(F+"XARTICULO",Types.BIT);
    invoiceType.add(F+"XARTSERIE",Types.BIT);
    invoiceType.add(F+"YARTSERIE",Types.BIT);
    invoiceType.add(F+"XCADUCIDAD",Types.BIT);
    invoiceType.add(F+"XSUREFERENCIA",Types.BIT);
    invoiceType.add(F+"YSUREFERENCIA",Types.BIT);
    invoiceType.add(F+"XGRUPO",Types.BIT);
    invoiceType.add(F+"XTOTGRUPO",Types.BIT); // No confundir con GRUPO
    invoiceType.add(F+"XCAJAS",Types.BIT);
    invoiceType.add(F+"XTOTCAJAS",Types.BIT);
    invoiceType.add(F+"XUNICAJA",Types.BIT);
    invoiceType.add(F+"XUNIDADES",Types.BIT);
    invoiceType.add(F+"XTOTUNIDADES",Types.BIT);
    invoiceType.add(F+"XMEDIDA",Types.BIT);
    invoiceType.add(F+"XPRECIO",Types.BIT);
    invoiceType.add(F+"XDESCUENTO",Types.BIT);
    invoiceType.add(F+"XNETO",Types.BIT);
    invoiceType.add(F+"XIVAPOR",Types.BIT);
    invoiceType.add(F+"XALBARAN",Types.BIT);
    invoiceType.add(F+"XALBARANREF",Types.BIT);
    invoiceType.add(F+"XALBARANPRO",Types.BIT);
    invoiceType.add(F+"XALBARANOBS",Types.BIT);
    invoiceType.add(F+"XTRABAJO",Types.BIT);
    invoiceType.add(F+"XTRABAJOREF",Types.BIT);
    invoiceType.add(F+"XTRABAJOPRO",Types.BIT);
    invoiceType.add(F+"XVENCIMIENTO",Types.BIT);
    invoiceType.add(F+"XVENSEGURO",Types.BIT);
    invoiceType.add(F+"XFORMAPAGO",Types.BIT);
    invoiceType.add(F+"XDFPAGO",Types.BIT);
    invoiceType.add(F+"XBANCO",Types.BIT);
    invoiceType.add(F+"XREPRESENTANTE",Types.BIT);
    invoiceType.add(F+"XATRANSPORTE",Types.BIT);
    invoiceType.add(F+"XBULTOS",Types.BIT);
    invoiceType.add(F+"XTELEFONO",Types.BIT);
    invoiceType.add(F+"XCLIENTE",Types.BIT);
    invoiceType.add(F+"XCOMISION",Types.BIT);
    invoiceType.add(F+"TITULO",Types.CHAR); // Sin formato
    invoiceType.add(F+"XTITULO",Types.BIT);
    invoiceType.add(F+"PAUTADO",Types.BIT);

    // Campos para ocultar secciones

    invoiceType.add(F+"AHORRAR",Types.BIT);

    // Al usar el formato se asignan columnas

    invoiceType.add(F+"COPIA",Types.CHAR);
    invoiceType.add(F+"ARTIDIOMA",Types.CHAR);
    invoiceType.add(F+"LENGUAJE",Types.CHAR);
    invoiceType.add(F+"COMADECIMAL",Types.BIT);

    // Formato de fechas del formato

    invoiceType.add(F+"FFECHA",Types.CHAR);
    invoiceType.add(F+"FFECHALB",Types.CHAR);
    invoiceType.add(F+"FFECHACAD",Types.CHAR);
    invoiceType.add(F+"FFECHAVTO",Types.CHAR);

    // Observaciones

    invoiceType.add(F+"FONTOBSERV",Types.CHAR);
    invoiceType.add(F+"OBSERV",Types.CHAR);
    invoiceType.add(F+"PIE1",Types.CHAR);
    invoiceType.add(F+"PIE2",Types.CHAR);

    // Al usar el formato se asignan columnas

    invoiceType.add(F+"LOGOTIPO",Types.INTEGER);
    invoiceType.add(F+"IMAGENFONDO",Types.INTEGER);
    invoiceType.add(F+"PAGMARSUP",Types.INTEGER);
    invoiceType.add(F+"PAGMARIZQ",Types.INTEGER);
    invoiceType.add(F+"PAGMARINF",Types.INTEGER);
    invoiceType.add(F+"PAGMARDER",Types.INTEGER);
    invoiceType.add("L.IMAGEN",Types.BINARY);
    invoiceType.add(M+"MEMBRETN",Types.CHAR);
    invoiceType.add(M+"MEMBRETR",Types.CHAR);
    invoiceType.add("IF.IMAGEN",Types.BINARY);

    // Impresión a doble cara

    invoiceType.add(F+"DUPLEX",Types.BIT);

    // Impresora

    invoiceType.add(F+"COLORORG",Types.BIT); // Color en original
    invoiceType.add(F+"COLORCOP",Types.BIT); // Color en copias

    // Column indexes start at 1. Only the three prefixes checked here go into formColumns.
    for (int n=1;n<=invoiceType.getColumnCount();n++)
     {
      String col=invoiceType.getName(n);

      if (col.startsWith(F) || col.startsWith(M) ||
       col.startsWith("RM."))

       formColumns.add(col);
     }

    // Line rows need only these columns. nextRow copies exactly these names into the shared row
    // and leaves every other column null.
    lineType.add("TIPO",Types.CHAR);
    lineType.add("ARTICULO",Types.CHAR);
    lineType.add("ARTSERIE",Types.CHAR);
    lineType.add("CADUCIDAD",Types.DATE);
    lineType.add("OPERARIO",Types.INTEGER);
    lineType.add("NOMBRE",Types.CHAR);
    lineType.add("REFERENCIA",Types.CHAR);
    lineType.add("SUREFERENCIA",Types.CHAR);
    lineType.add("GRUPO",Types.INTEGER); // Para registros agrupados
    lineType.add("UNIDADES",Types.DECIMAL);
    lineType.add("MEDIDA",Types.CHAR);
    lineType.add("UNICAJA",Types.DECIMAL);
    lineType.add("CAJAS",Types.INTEGER);
    lineType.add("PRECIO",Types.DECIMAL);
    lineType.add("DESCUENTO",Types.DECIMAL);
    lineType.add("DTO1",Types.DECIMAL);
    lineType.add("DTO2",Types.DECIMAL);
    lineType.add("DTO3",Types.DECIMAL);
    lineType.add("NETO",Types.DECIMAL);
    lineType.add("IMPORTE",Types.DECIMAL);
    lineType.add("IVAPOR",Types.DECIMAL);
    lineType.add("FECHA",Types.DATE); // Albaranes
    lineType.add("FECHAFIN",Types.DATE); // Trabajos
    lineType.add("TITULO",Types.CHAR);
   }

  @Override
  public void setConnection(Connection conn)
   {
    super.setConnection(conn);
    // Computed once per connection instead of once per invoice; tbaiStatus reads the cached flag.
    tbaiEnabled=TbaiUtil2.isTbaiEnabled(conn);
   }

  /**
   * nextRow and every line builder take the line shape from this method, so an override changes
   * both the buffered lines and the columns copied out of them.
   */
  protected SQLRowType lineRowType()
   { return lineType; }

  // Recibe un XArray como único parámetro, con los campos
  //  y filtros para el informe

  @Override
  public void run(XArray params) throws SQLException
   {
    // params holds one XArray. If its first value is a Boolean, it reads: ordered-by-number flag,
    // batch flag, then either the key list (batch) or year, series, from, to, customer, agent,
    // payment type, date from, date to and order. Otherwise it reads year, series, number, copies
    // and forced format for a single invoice.
    assert params.size()==1;

    XArray values=(XArray)params.get(0);

    // Releases the statements, queue and caches of any previous run, so one instance can be run
    // again.
    close();

    Iterator it=values.iterator();
    Object first=it.next();
    String order="NUMERO";
    boolean orderedByNumber;
    Integer year;
    String serie;
    Integer fromNumber,toNumber;
    Integer customer,paymentType;
    XDate dateFrom,dateTo;

    if (first instanceof Boolean)
     {
      orderedByNumber=((Boolean)first).booleanValue();
      batchMode=((Boolean)it.next()).booleanValue();

      if (batchMode)
       {
        XArray keys=(XArray)it.next();

        // A null or empty key list leaves keyIterator null, and buildSelect then produces a single
        // unkeyed query with none of the optional filters.
        keyIterator=(keys==null || keys.isEmpty()) ? null : keys.iterator();
        year=null; serie=null; fromNumber=null; toNumber=null;
        customer=null; agentCode=null; paymentType=null;
        dateFrom=null; dateTo=null;
       }
      else
       {
        year=(Integer)it.next();
        serie=(String)it.next();
        fromNumber=(Integer)it.next();
        toNumber=(Integer)it.next();
        customer=(Integer)it.next();
        agentCode=(Integer)it.next();
        paymentType=(Integer)it.next();
        dateFrom=XDate.get(it.next());
        dateTo=XDate.get(it.next());
        order=(String)it.next();
       }

      // In batch mode NUMCOPIAS becomes 0. In a range run, null lets each customer's own NCOPIASF
      // apply.
      copies=batchMode ? Integer.valueOf(0) : null;
      forcedFormat=null;
     }
    else
     {
      // Single-invoice form. fromNumber and toNumber get the same value, which is the condition
      // buildSelect checks before calling markPrinted.
      orderedByNumber=batchMode=false;
      year=(Integer)first;
      serie=(String)it.next();
      toNumber=fromNumber=(Integer)it.next();
      copies=(Integer)it.next();
      forcedFormat=(Integer)it.next();
      paymentType=null;
      agentCode=null;
      customer=null;
      dateFrom=null;
      dateTo=null;
     }

    // Every value in the array must have been consumed; the number of elements read depends on the
    // branch taken above.
    assert it.hasNext()==false;

    // Only keyIterator, batchMode, copies and forcedFormat are kept in fields; the remaining
    // filters are used only while the SQL is built.
    buildSelect(orderedByNumber,year,serie,fromNumber,toNumber,
     customer,paymentType,dateFrom,dateTo,order);
   }

  private void buildSelect
   (boolean orderedByNumber,Integer year,String serie,
   Integer fromNumber,Integer toNumber,Integer customer,Integer paymentType,
   XDate dateFrom,XDate dateTo,String order)
   {
    // Builds the invoice SELECT and its optional filters, then adds either keyed placeholders or
    // an ORDER BY and INDEX clause. It creates the query and, when it is not keyed, runs it
    // immediately.
    StringBuilder sb=new StringBuilder();

    sb.append("SELECT IMPRIMIR,ANYO,SERIE,NUMERO,");
    sb.append("CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,PGASFIN,");
    // BRUTOX and BRUTO1 to BRUTO4 are the per-bracket gross amounts that fillRow spreads the
    // header discounts over.
    sb.append("PORTES,EMBALAJES,OBSERV,BRUTOX");

    for (int n=1;n<=4;n++)
     {
      sb.append(",BRUTO"+n);
      sb.append(",I.IVABIM"+n); // BASE
      sb.append(",I.IVAPOR"+n);
      sb.append(",I.IVAIMP"+n);
      sb.append(",I.RECPOR"+n);
      sb.append(",I.RECIMP"+n);
     }

    sb.append(",I.BASEEX,I.PRONPAGO,I.GASTOSF,");
    sb.append("I.BASERET,I.PORRET,I.IMPRET,I.DFPAGO1,I.DFPAGO2,");
    sb.append("I.RECTIFM,");
    sb.append("S.FORMATO,C.FORVENFAC,");
    sb.append("F.NOMBRE,F.OBSERV,M.SIMBOLO,B.CLAVE,");
    sb.append("CX.NOMBREF,CX.NOMBREC,CX.DNICIF,");
    sb.append("CX.DOMICILIO,CX.DOMICILIO2,CX.CPOSTAL,");
    sb.append("CX.POBLACION,CX.PROVINCIA,CX.PAIS,CX.TELEFONO1,");
    sb.append("C.FACMAIL,C.ALBDESGL,C.FARTDESGL,C.FARTAGRUP,");
    sb.append("C.TRADESGL,C.MATDESGL,C.MOBDESGL,");
    sb.append("C.NCOPIASF,C.PROVEEDOR,VENSEGUROS.NOMBRE,");
    sb.append("ENVIAR,S.TBAI,T.TBAI,N.ANYO");

    // Empty here. A subclass can append extra columns, each starting with a comma, before FROM is
    // added.
    appendSelectColumns(sb);

    sb.append(" FROM VENFACTURAS,");
    sb.append("IVAREP I,CLIENTES C,CONTACTOS CX,CLICUBAN B,");
    sb.append("IVASREP S,FORMASPAGO F,MONEDAS M,VENSEGUROS,");
    sb.append("TBAIFAC T,IVANUL N ");
    sb.append("WHERE ");

    // These placeholders come first, so nextBatch binds them as parameters 1 to 3.
    if (keyIterator!=null)
     sb.append("ANYO=? AND SERIE=? AND NUMERO=? AND ");

    sb.append("ANYO=I.ANYO AND SERIE=I.SERIE AND NUMERO=I.NUMERO ");
    sb.append("AND SERIE=S.CODIGO AND I.FORMAPAGO=F.CODIGO ");
    sb.append("AND CLIENTE=C.CODIGO ");
    sb.append("AND C.TIPO=CX.TIPO AND C.CODIGO=CX.CODIGO ");
    sb.append("AND C.MONEDA=M.CODIGO ");
    // *= is the outer-join form used by this SQL dialect. Customers without a bank account,
    // insurer, TicketBAI record or IVANUL record still produce a row, with those columns null.
    sb.append("AND C.CODIGO*=B.CLIENTE AND C.CUEBAN*=B.CODIGO ");
    sb.append("AND C.SEGUROCOD*=VENSEGUROS.CODIGO ");
    sb.append("AND ANYO*=T.ANYO AND SERIE*=T.SERIE ");
    sb.append("AND NUMERO*=T.NUMERO ");
    sb.append("AND ANYO*=N.ANYO AND SERIE*=N.SERIE ");
    sb.append("AND NUMERO*=N.NUMERO ");

    // customer and paymentType are Integers, so they are appended as literal numbers.
    if (customer!=null)
     sb.append("AND CLIENTE="+customer+" ");

    if (paymentType!=null)
     sb.append("AND I.FORMAPAGO="+paymentType+" ");

    // With NUMERO order the date range goes into WHERE and the key range into the INDEX clause.
    // With FECHA order the series and number limits go into WHERE and the date range into INDEX.
    if ("NUMERO".equals(order))
     {
      if (dateFrom!=null)
       sb.append("AND FECHA>='"+dateFrom+"' ");

      if (dateTo!=null)
       sb.append("AND FECHA<='"+dateTo+"' ");
     }
    else
     {
      assert "FECHA".equals(order);

      if (serie!=null)
       {
        assert year!=null;
        // Single quotes in the series are doubled so the value stays one SQL string literal.
        sb.append("AND SERIE='"+serie.replace("'","''")+"' ");
       }

      if (fromNumber!=null)
       {
        assert serie!=null;
        sb.append("AND NUMERO>="+fromNumber+" ");
       }

      if (toNumber!=null)
       {
        assert serie!=null;
        sb.append("AND NUMERO<="+toNumber+" ");
       }
     }

    // A keyed query selects one invoice per run, so it gets no ORDER BY or INDEX clause.
    if (keyIterator==null)
     {
      // In batch mode this keeps customers whose C.FACMAIL compares <>NULL; otherwise it keeps
      // those that compare =NULL. Both variants order by IMPRIMIR and open the INDEX clause with
      // IMPRIMIR=TRUE.
      if (orderedByNumber)
       {
        sb.append("AND C.FACMAIL");
        sb.append(batchMode ? "<>NULL" : "=NULL");
        sb.append(" ORDER BY IMPRIMIR,ANYO,SERIE,NUMERO");
        sb.append(" INDEX IMPRIMIR=TRUE");
       }
      else if ("NUMERO".equals(order))
       sb.append("ORDER BY ANYO,SERIE,NUMERO");
      else
       {
        if (!"FECHA".equals(order))
         throw new AssertionError();

        sb.append("ORDER BY FECHA,ANYO,SERIE,NUMERO");
       }

      if ("NUMERO".equals(order))
       {
        if (year!=null)
         {
          // When orderedByNumber has already opened the INDEX clause, the year is added after a
          // comma; otherwise this term opens it. For example, year 10, series A and from 5 give "
          // INDEX ANYO=10,SERIE='A',NUMERO>5".
          sb.append(orderedByNumber ? "," : " INDEX ");
          sb.append("ANYO="+year);
         }

        // Each later term starts with a comma. The asserts therefore require a series only when a
        // year is given, and numbers only when a series is given.
        if (serie!=null)
         {
          assert year!=null;
          sb.append(",SERIE='"+serie.replace("'","''")+"'");
         }

        if (fromNumber!=null)
         {
          assert serie!=null;
          sb.append(",NUMERO>"+fromNumber);
         }

        if (toNumber!=null)
         {
          assert serie!=null;
          sb.append(",NUMERO<"+toNumber);
         }
       }
      else
       {
        assert "FECHA".equals(order);
        // Date order needs both bounds, because the INDEX clause is always written with both.
        assert dateFrom!=null && dateTo!=null;

        sb.append(" INDEX FECHA>'"+dateFrom+"',");
        sb.append("FECHA<'"+dateTo+"'");
       }
     }

    // A keyed query is created but not run here; nextBatch binds each key and runs it.
    query=newQuery(sb.toString());

    if (keyIterator==null)
     {
      query.run();

      // Si los campos desde y hasta coinciden, marcar la factura
      //  como impresa

      if (query.hasNext() && query.get("C.FACMAIL")==null &&
       forcedFormat!=null && valuesEqual(fromNumber,toNumber))

       markPrinted(year,serie,fromNumber);
     }
   }

  protected void appendSelectColumns(StringBuilder sb)
   {}

  /**
   * Copies ENVIAR into IMPRIMIR for one invoice key. The statement is closed by
   * try-with-resources, and disableAutoCommit follows the update.
   */
  private void markPrinted(Integer year,String serie,Integer number)
   {
    try (PreparedStatement stmt=
     prepareStatement2("UPDATE VENFACTURAS SET IMPRIMIR=ENVIAR WHERE ANYO=? AND SERIE=? AND NUMERO=?"))
     {
      int n=1;

      stmt.setObject(n++,year);
      stmt.setObject(n++,serie);
      stmt.setObject(n++,number);
      stmt.executeUpdate();
      disableAutoCommit();
     }
    catch (SQLException ex)
     {}
   }

  protected void fillRow() throws SQLException
   {
    // Copies the current invoice from query into row and works out the discount amounts. It also
    // stores the customer's detail flags in fields for the line loaders. Must run before
    // loadDeliveryNotes and runJobs, which read ANYO, SERIE, NUMERO and the IVAPOR columns from
    // row.
    final String C="C.",CX="CX.",I="I.";

    // Index 0 holds BRUTOX and indexes 1 to 4 hold BRUTO1 to BRUTO4. totalBruto is the sum of all
    // five.
    BigDecimal[] bases=new BigDecimal[5];
    BigDecimal totalBruto,comisionDto,espDto,ppagDto,comisionImporte,
     espImporte,ppagImporte;

    totalBruto=query.getBigDecimal("BRUTOX");
    bases[0]=totalBruto;

    for (int n=1;n<=4;n++)
     {
      bases[n]=query.getBigDecimal("BRUTO"+n);
      totalBruto=totalBruto.add(bases[n]);
     }

    comisionDto=query.getBigDecimal("DTOCOM");
    espDto=query.getBigDecimal("DTOESP");
    ppagDto=query.getBigDecimal("DTOPPAG");

    // The three discounts are applied in this order, and allocateDiscount lowers bases each time.
    // Example: a base of 100 with DTOCOM 10 and DTOESP 5 gives a commercial discount of -10 and a
    // special discount of -4.5, taken from the remaining 90.
    comisionImporte=allocateDiscount(bases,comisionDto);
    espImporte=allocateDiscount(bases,espDto);
    ppagImporte=allocateDiscount(bases,ppagDto);

    row.set("IMPRIMIR",query);
    row.set("ANYO",query);
    row.set("SERIE",query);
    row.set("NUMERO",query);

    row.set("FECHA",query);

    row.set("CLIENTE",query);
    row.set("NOMBREF",query,CX+"NOMBREF");
    row.set("NOMBREC",query,CX+"NOMBREC");
    row.set("DNICIF",query,CX+"DNICIF");
    row.set("DOMICILIO",query,CX+"DOMICILIO");
    row.set("DOMICILIO2",query,CX+"DOMICILIO2");
    row.set("CPOSTAL",query,CX+"CPOSTAL");
    row.set("POBLACION",query,CX+"POBLACION");
    row.set("PROVINCIA",query,CX+"PROVINCIA");
    row.set("PAIS",query,CX+"PAIS");
    row.set("TELEFONO",query,CX+"TELEFONO1");
    row.set("MONEDA",query,"M.SIMBOLO");
    row.set("FACMAIL",query,C+"FACMAIL");

    // null when the invoice rectifies no other invoice; otherwise one key per line.
    row.set("RECTIFD",linkedInvoices());
    row.set("RECTIFM",query,I+"RECTIFM");
    row.set("VENSEGURO",query,"VENSEGUROS.NOMBRE");

    row.set("BRUTO",totalBruto);
    row.set("XDTOCOM",comisionDto);
    row.set("DTOCOM",comisionImporte);
    row.set("XDTOESP",espDto);
    row.set("DTOESP",espImporte);
    row.set("XDTOPPAG",ppagDto);
    row.set("DTOPPAG",ppagImporte);
    row.set("PORTES",query);
    row.set("EMBALAJES",query);
    row.set("PGASFIN",query);

    BigDecimal gastosF=query.getBigDecimal(I+"GASTOSF");

    row.set("GASTOSF",gastosF);

    row.set("RETBASE",query,I+"BASERET");
    row.set("RETPOR",query,I+"PORRET");
    row.set("RETIMP",query,I+"IMPRET");

    // BASEEX shown is I.BASEEX plus I.GASTOSF.
    BigDecimal totalIvaExento=query.getBigDecimal(I+"BASEEX").
     add(gastosF);

    row.set("BASEEX",totalIvaExento);

    for (int n=1;n<=4;n++)
     {
      row.set("IVABIM"+n,query,I+"IVABIM"+n);
      row.set("IVAPOR"+n,query,I+"IVAPOR"+n);
      row.set("IVAIMP"+n,query,I+"IVAIMP"+n);
      row.set("RECPOR"+n,query,I+"RECPOR"+n);
      row.set("RECIMP"+n,query,I+"RECIMP"+n);
     }

    row.set("FORMAPAGO",query,"F.NOMBRE");
    row.set("FPOBSERV",query,"F.OBSERV");
    row.set("DFPAGO",paymentDays());
    row.set("BANCO",query,"B.CLAVE");

    row.set("OBSERV",query);
    row.set("PROVEEDOR",query,C+"PROVEEDOR");
    row.set("FARTDESGL",query,C+"FARTDESGL");
    // copies is 0 in batch mode, the caller's value for a single invoice, and null for a range
    // run, which falls back to the customer's NCOPIASF.
    row.set("NUMCOPIAS",copies!=null ? copies :
     query.get(C+"NCOPIASF"));

    row.set("ENVIAR",query);
    row.set("TBAI",tbaiStatus());
    // True when the IVANUL outer join found a row for this invoice.
    row.set("IVANUL",Boolean.valueOf(query.get("N.ANYO")!=null));

    // Kept in fields because loadDeliveryNotes, addInvoiceLines, addJobs and the line builders
    // read them after fillRow has returned.
    deliveryNoteDetail=query.getBoolean(C+"ALBDESGL");
    articleDetail=query.getBoolean(C+"FARTDESGL");
    articleGrouping=query.getBoolean(C+"FARTAGRUP");
    jobDetail=query.getBoolean(C+"TRADESGL");
    materialDetail=query.getBoolean(C+"MATDESGL");
    laborGrouping=query.getString(C+"MOBDESGL");
   }

  /**
   * Returns null unless TBAI is enabled on the connection and the series' S.TBAI flag is set.
   */
  private String tbaiStatus()
   { // Si NULL, inscribir como "BORRADOR"
    if (tbaiEnabled && query.getBoolean("S.TBAI"))
     {
      String status=query.getString("T.TBAI");

      return status==null ? "BORRADOR" : status;
     }

    return null;
   }

  /**
   * Applies a percentage discount to every base in place and returns the sum of the changes, which
   * is negative or ZERO. A zero discount leaves bases unchanged and returns ZERO.
   */
  private BigDecimal allocateDiscount
   (BigDecimal[] bases,BigDecimal discount)
   {
    BigDecimal total=Numbers.ZERO;

    if (discount.signum()!=0)

     for (int n=0;n<bases.length;n++)
      {
       // Each bracket is rounded half-up on its own, so the total is the sum of the rounded
       // bracket amounts.
       BigDecimal amount=bases[n].multiply(discount).divide(
        Numbers.HUNDRED,RoundingMode.HALF_UP).negate();

       bases[n]=bases[n].add(amount);
       total=total.add(amount);
      }

    return total;
   }

  // Si no rectifica a ninguna factura devuelve nulo

  private String linkedInvoices() throws SQLException
   {
    // The three placeholders of the INDEX clause take the current invoice's year, series and
    // number, bound in that order below.
    if (linkedInvoiceStmt==null)
     linkedInvoiceStmt=prepareStatement2(
      "SELECT RANYO,RSERIE,RNUMERO FROM IVAREPR"+
      " ORDER BY ANYO,SERIE,NUMERO,RANYO,RSERIE,RNUMERO"+
      " INDEX ANYO=?,SERIE=?,NUMERO=?");

    int n=1;

    linkedInvoiceStmt.setObject(n++,query.get("ANYO"));
    linkedInvoiceStmt.setObject(n++,query.get("SERIE"));
    linkedInvoiceStmt.setObject(n++,query.get("NUMERO"));

    ResultSet rs=linkedInvoiceStmt.executeQuery();
    StringBuilder sb=new StringBuilder();

    // Each rectified invoice becomes "year-series.number" on its own line. For example, two rows
    // give "1-A.3" and "1-A.4" separated by a newline.
    while (rs.next())
     {if (sb.length()>0)
       sb.append('\n');

      sb.append(rs.getObject("RANYO"));
      sb.append('-');
      sb.append(rs.getObject("RSERIE"));
      sb.append('.');
      sb.append(rs.getObject("RNUMERO"));
     }

    return sb.length()>0 ? sb.toString() : null;
   }

  // Consultar cada vez que se avance la factura

  private void loadDeliveryNotes() throws SQLException
   {
    // The SQL is built on first use from the deliveryNoteOrder of the format loaded at that
    // moment, and stays in use until close.
    if (deliveryNoteStmt==null)
     deliveryNoteStmt=
      prepareStatement2(buildDeliveryNoteSql(deliveryNoteOrder));

    int n=1;

    deliveryNoteStmt.setObject(n++,row.get("ANYO"));
    deliveryNoteStmt.setObject(n++,row.get("SERIE"));
    deliveryNoteStmt.setObject(n++,row.get("NUMERO"));

    ResultSet rs=deliveryNoteStmt.executeQuery();

    Integer year,number;
    String serie;
    String representante,oldRep;
    String aTransporte,oldATrans;
    BigDecimal comision;
    boolean firstRep,firstATrans;
    int cajas;

    // These track whether every delivery note of the invoice names the same agent and the same
    // carrier. Boxes are added up over all notes.
    oldRep=null;
    comision=null;

    oldATrans=null;

    firstRep=firstATrans=true;
    cajas=0;

    while (rs.next())
     {
      year=(Integer)rs.getObject("ANYO");
      serie=rs.getString("SERIE");
      number=(Integer)rs.getObject("NUMERO");
      representante=rs.getString("RX.NOMBREC");
      aTransporte=rs.getString("A.NOMBREC");

      // The NOMBREC contact name is used first, then NOMBREF.
      if (representante==null)
       representante=rs.getString("RX.NOMBREF");

      if (aTransporte==null)
       aTransporte=rs.getString("A.NOMBREF");

      // A null BULTOS counts as 0 through getInt. A total of 0 leaves the header BULTOS null.
      cajas+=rs.getInt("BULTOS");

      // The first note with an agent sets oldRep and its commission. After that, any note with no
      // agent or a different agent clears firstRep, and REPRESENTANTE stays null. For example,
      // notes with agents X, X give X; X, Y give null. Carriers follow the same rule.
      if (firstRep)
       {
        if (oldRep==null && representante!=null)
         {
          oldRep=representante;
          comision=rs.getBigDecimal("R.COMISION");
         }
        else
         firstRep=representante!=null && representante.equals(oldRep);
       }

      if (firstATrans)
       {
        if (oldATrans==null && aTransporte!=null)
         oldATrans=aTransporte;
        else
         firstATrans=aTransporte!=null && aTransporte.equals(oldATrans);
       }

      // A header line is queued for each note only when both the customer and the format ask for
      // it. It is followed by its note text and its article lines.
      if (deliveryNoteDetail && showDeliveryNotes)
       {
        SQLRow line=new SQLRow(lineRowType());

        rowBuffer.add(line);
        line.set("TIPO","ALBARAN");
        line.set("NOMBRE",deliveryNoteName(deliveryNoteLabel,rs));
        line.set("FECHA",rs);
        line.set("REFERENCIA",referenceText(rs));

        // With article detail the articles carry the amounts, so the note total is shown only when
        // articles are not detailed.
        if (!articleDetail)

         // Total del albarán

         line.set("IMPORTE",rs.getObject("TOTALBARAN"));

        if (showNotes)
         {
          String obs=rs.getString("OBSERV");

          if (obs!=null)
           addNote(obs);
         }
       }

      // Queues the article lines right after their delivery-note header line.
      addInvoiceLines(year,serie,number);
     }

    // Agent, commission and carrier are set only when they were the same on every note.
    row.set("REPRESENTANTE",(firstRep ? oldRep : null));
    row.set("COMISION",(firstRep ? comision : null));

    row.set("ATRANSPORTE",(firstATrans ? oldATrans : null));
    row.set("BULTOS",(cajas==0 ? (String)null : Integer.toString(cajas)));

    // When no per-note headers are shown, grouped articles build up across all the invoice's
    // delivery notes and are flushed here once.
    flushGroups();
   }

  /**
   * Queues a line whose only value is NOMBRE, used for free text such as notes and job
   * descriptions.
   */
  protected void addNote(String note)
   {
    SQLRow line=new SQLRow(lineRowType());

    rowBuffer.add(line);
    line.set("NOMBRE",note);
   }

  /**
   * Article lines are loaded only when the customer's FARTDESGL flag is set. With per-note
   * headers, groups are flushed after each note so grouped articles stay under their own note.
   */
  protected void addInvoiceLines
   (Integer year,String serie,Integer number) throws SQLException
   {
    if (articleDetail)
     addArticleLines(year,serie,number);

    if (deliveryNoteDetail && showDeliveryNotes)
     flushGroups();
   }

  // FECHA se utiliza como segundo criterio de ordenación, cuando el
  //  primero es FACANYO,FACSERIE,FACNUMERO

  protected String buildDeliveryNoteSql(String order)
   {
    // Builds the per-invoice delivery-note query. Order "N" sorts by note key and "F" by date; any
    // other code raises AssertionError. The three hooks let a subclass add columns, tables and
    // conditions at fixed points in the SQL.
    StringBuilder sb=new StringBuilder();

    sb.append("SELECT ANYO,SERIE,NUMERO,FECHA,");
    sb.append("REFERENCIA,Y.NOMBRE,TOTALBARAN,OBSERV,");
    sb.append("RX.NOMBREF,RX.NOMBREC,R.COMISION,");
    sb.append("A.NOMBREF,A.NOMBREC,BULTOS");

    appendDeliveryNoteColumns(sb);

    sb.append(" FROM VENALBARANES,");
    sb.append("REPRESENTANTES R,CONTACTOS RX,CONTACTOS A,PROYECTOS Y");

    appendDeliveryNoteTables(sb);

    sb.append(" WHERE REPRESENTANTE=R.CODIGO");
    sb.append(" AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO");
    // The constant 'A' limits the carrier join to contacts of type A.
    sb.append(" AND 'A'*=A.TIPO AND ATRANSPORTE*=A.CODIGO");
    sb.append(" AND PROYECTO=Y.CODIGO");

    appendDeliveryNoteConditions(sb);

    sb.append(" ORDER BY FACANYO,FACSERIE,FACNUMERO,");

    if ("N".equals(order))
     sb.append("ANYO,SERIE,NUMERO");
    else
     {
      if (!"F".equals(order))
       throw new AssertionError();

      sb.append("FECHA,SERIE,NUMERO");
     }

    // Bound in loadDeliveryNotes with the invoice's year, series and number.
    sb.append(" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");
    return sb.toString();
   }

  protected void appendDeliveryNoteColumns(StringBuilder sb)
   {}

  protected void appendDeliveryNoteTables(StringBuilder sb)
   {}

  protected void appendDeliveryNoteConditions(StringBuilder sb)
   {}

  /**
   * Separates label and key with two spaces, for example "Albaran  A.7" for series A and number 7.
   */
  protected String deliveryNoteName
   (String label,ResultSet rs) throws SQLException
   { return label+"  "+rs.getString("SERIE")+"."+rs.getObject("NUMERO"); }

  /**
   * Returns null when neither item is shown or both values are null. Otherwise it returns the
   * label and the values joined by " - ", for example "Ref: R1 - Project".
   */
  private String referenceText(ResultSet rs) throws SQLException
   {
    String ref=null,project=null;

    if (showDeliveryNoteRefs)
     ref=rs.getString("REFERENCIA");

    if (showDeliveryNoteProject)
     project=rs.getString("Y.NOMBRE");

    if (ref==null && project==null)
     return null;

    StringBuilder sb=new StringBuilder();

    sb.append(deliveryNoteRefLabel+": ");

    if (ref!=null)
     sb.append(ref);

    if (project!=null)
     {
      if (ref!=null)
       sb.append(" - ");

      sb.append(project);
     }

    return sb.toString();
   }

  /**
   * Builds a line's text: the stored NOMBRE when there is no article, otherwise the article's
   * description in languageCode passed through decorateDescription. The note, the customer
   * reference and, when asked for, the order key follow.
   */
  protected String lineDescription
   (ResultSet rs,boolean includeOrderNumber) throws SQLException
   {
    StringBuilder sb=new StringBuilder();
    String articleCode=rs.getString("ARTICULO"),
     note=rs.getString("OBSERV"),reference=lineReference(rs);

    if (articleCode==null)
     sb.append(rs.getString("NOMBRE"));
    else
     {
      // A translation row in ARTIDIOMAS comes first. Without one, A.DESCRIP is used, and A.NOMBRE
      // when A.DESCRIP is null.
      if (descriptionStmt==null)
       descriptionStmt=prepareStatement2(
        "SELECT DESCRIP FROM ARTIDIOMAS WHERE ARTICULO=? AND IDIOMA=?");

      descriptionStmt.setObject(1,articleCode);
      descriptionStmt.setObject(2,languageCode);

      ResultSet descRs=descriptionStmt.executeQuery();

      if (descRs.next())
       sb.append(descRs.getString("DESCRIP"));
      else
       {
        String articleName=rs.getString("A.DESCRIP");

        if (articleName==null)
         articleName=rs.getString("A.NOMBRE");

        sb.append(articleName);
       }

      sb=decorateDescription(sb,rs);
     }

    // The note follows on the same line after a space. The reference already starts with a
    // newline.
    if (note!=null)
     sb.append(" "+note);

    if (reference!=null)
     sb.append(reference);
    // Order data is added only for ungrouped detailed articles, because a grouped line can merge
    // lines from different orders. Material lines pass false and never read the PED columns, which
    // their query does not select.
    if (includeOrderNumber && orderMode!=null &&
     articleDetail && !articleGrouping)
     {
      Object year=rs.getObject("PEDANYO");
      Object series=rs.getObject("PEDSERIE");
      Object number=rs.getObject("PEDNUMERO");
      Object reference2=rs.getObject("P.REFERENCIA");

      if (year!=null && series!=null && number!=null)
       {
        // "N" prints the order key, "A" prints the key followed by the reference in parentheses,
        // and "R" prints only the reference. For example, mode A with key 3.B.9 and reference X
        // appends "Pedido: 3.B.9 (X)" on a new line when the label is "Pedido".
        if (orderMode.equals("N") || orderMode.equals("A"))

         sb.append("\n"+orderLabel+": "+
          year+"."+series+"."+number);
        else
         assert orderMode.equals("R");

        if (reference2!=null)

         if (orderMode.equals("A"))
          sb.append(" ("+reference2+")");
         else if (orderMode.equals("R"))
          sb.append("\n"+orderLabel+": "+reference2);
         else
          assert orderMode.equals("N");
       }
     }

    return sb.toString();
   }

  /**
   * Returns the customer's own article reference on a new line after its label, or null when the
   * format hides it or there is none.
   */
  private String lineReference(ResultSet rs) throws SQLException
   {
    String reference=rs.getString("R.REFERENCIA");

    return referenceLabel!=null && reference!=null ?
     "\n"+referenceLabel+": "+reference : null;
   }

  /**
   * Empty here. A subclass can change an article description; the result replaces the builder in
   * lineDescription.
   */
  protected StringBuilder decorateDescription
   (StringBuilder sb,ResultSet rs)
   { return sb; }

  /**
   * Returns serial text only when serials are printed inline (serialLabel set) and the serial type
   * is flagged for printing. The expiry date is added in the format's date pattern when an expiry
   * label is active and the serial has a date.
   */
  protected String serialText
   (ResultSet rs,boolean includeExpiry) throws SQLException
   {
    if (serialLabel!=null && rs.getBoolean("ST.IMPRIMIR"))
     {
      StringBuilder sb=new StringBuilder();
      XDate date;

      sb.append("\n"+serialLabel+": "+
       rs.getString("ARTSERIE"));
      date=(XDate)rs.getObject("S.CADUCIDAD");

      if (expiryLabel!=null && date!=null)
       {
        sb.append(". "+expiryLabel+": ");
        sb.append(expiryFormat.format(date));
       }

      return sb.toString();
     }

    return null;
   }

  // Estos registros se añaden en la misma query que las lineas
  //  del albarán y se guardan en una cola que se vacía al leer
  //  las filas de la factura

  protected void addArticleLines
   (Integer year,String serie,Integer number) throws SQLException
   {
    // Lines of type 'I' are left out. Serial, customer-reference and series-type data come through
    // outer joins or joins on the serial tables, and PED columns link each line to its order.
    if (lineStmt==null)
     {
      StringBuilder sb=new StringBuilder();

      sb.append("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,");
      sb.append("A.MEDIDA,A.UNICAJA,NOMBRE,OBSERV,");
      sb.append("ARTSERIE,S.CADUCIDAD,ST.IMPRIMIR,");
      sb.append("UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,");
      sb.append("TIPOIVA,R.REFERENCIA,");
      sb.append("PEDANYO,PEDSERIE,PEDNUMERO,P.REFERENCIA");

      appendArticleColumns(sb);

      sb.append(" FROM VENALBLIN,ARTICULOS A,");
      sb.append("ARTSERIES S,ARTSERTIP ST,");
      sb.append("VENALBARANES V,CLIREFART R,VENPEDIDOS P ");
      sb.append("WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO ");
      sb.append("AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO ");
      sb.append("AND ANYO=V.ANYO AND SERIE=V.SERIE ");
      sb.append("AND NUMERO=V.NUMERO ");
      sb.append("AND V.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO ");
      sb.append("AND PEDANYO=P.ANYO AND PEDSERIE=P.SERIE ");
      sb.append("AND PEDNUMERO=P.NUMERO AND TIPOLIN<>'I' ");
      sb.append("ORDER BY ANYO,SERIE,NUMERO,LINEA ");
      sb.append("INDEX ANYO=?,SERIE=?,NUMERO=?");

      lineStmt=prepareStatement2(sb.toString());
     }

    int n=1;

    lineStmt.setObject(n++,year);
    lineStmt.setObject(n++,serie);
    lineStmt.setObject(n++,number);

    ResultSet rs=lineStmt.executeQuery();

    while (rs.next())
     {
      // The serial code is kept only when its type is flagged for printing.
      String serialName=rs.getBoolean("ST.IMPRIMIR") ?
       rs.getString("ARTSERIE") : null,articleCode;
      int tipoIva;
      BigDecimal unidades,unicaja,precio,descuento,importe,ivapor;
      Integer cajas;

      articleCode=rs.getString("ARTICULO");
      tipoIva=rs.getInt("TIPOIVA");
      unidades=rs.getBigDecimal("UNIDADES");
      unicaja=rs.getBigDecimal("A.UNICAJA");
      cajas=(Integer)rs.getObject("CAJAS");
      precio=rs.getBigDecimal("PRECIO");
      descuento=rs.getBigDecimal("DESCUENTO");
      importe=ArticlePricing.applyDiscountTotal(unidades,precio,descuento);
      // VAT type 0 means a zero rate; types 1 to 4 read the header rate that fillRow has already
      // set.
      ivapor=tipoIva==0 ? Numbers.ZERO :
       row.getBigDecimal("IVAPOR"+tipoIva);

      SQLRow line=new SQLRow(lineRowType());

      line.set("ARTICULO",articleCode);
      line.set("ARTSERIE",serialName);
      line.set("CADUCIDAD",rs,"S.CADUCIDAD");
      line.set("SUREFERENCIA",rs,"R.REFERENCIA");
      line.set("UNIDADES",unidades);
      line.set("MEDIDA",rs,"A.MEDIDA");
      line.set("CAJAS",StockLookup.boxCount(unidades,unicaja,cajas));

      // UNICAJA is set only when it is non-zero, and as an absolute value.
      if (unicaja!=null && unicaja.signum()!=0)
       line.set("UNICAJA",unicaja.abs());

      line.set("PRECIO",precio);
      line.set("DESCUENTO",descuento);
      line.set("DTO1",rs);
      line.set("DTO2",rs);
      line.set("DTO3",rs);
      line.set("NETO",ArticlePricing.applyDiscountTotal(Numbers.HUNDRED,precio,descuento));
      line.set("IMPORTE",importe);
      line.set("IVAPOR",ivapor);

      // Hook runs before grouping, so anything a subclass sets on the line is in place when it
      // becomes a group's first line.
      onArticleLine(line,rs);
      addGroupedLine(rs,line,articleCode,tipoIva,unidades,
       cajas,unicaja,precio,importe);
     }
   }

  /**
   * With article grouping, lines of the same article, price, discounts, VAT type and note merge
   * into one line. Otherwise the line is described and queued at once. Grouped lines get their
   * serial text later in formatSerialName, ungrouped ones through appendSerialText here.
   */
  protected void addGroupedLine(ResultSet rs,SQLRow line,
   String articleCode,int tipoIva,BigDecimal unidades,
   Integer cajas,BigDecimal unicaja,BigDecimal precio,
   BigDecimal importe) throws SQLException
   {
    if (articleGrouping && articleCode!=null)
     {
      StringBuilder sb=new StringBuilder();
      String key;
      SQLRow previous;

      sb.append(articleCode);

      // Cuando coinciden artículo, precio y descuentos, agrupa y
      //  suma cantidades y precios

      if (showSerials && serialSeparated && !line.isNull("ARTSERIE"))
       sb.append(" "+line.get("ARTSERIE"));

      // For example, article A1 at price 2.50 with discounts 10, 0, 0 and VAT type 1 gives the key
      // "A1 2.50 10 0 0 1", plus the note's hash when it has a note.
      sb.append(" "+precio);
      sb.append(" "+rs.getBigDecimal("DTO1"));
      sb.append(" "+rs.getBigDecimal("DTO2"));
      sb.append(" "+rs.getBigDecimal("DTO3"));
      sb.append(" "+tipoIva);

      if (rs.getString("OBSERV")!=null)
       sb.append(" "+rs.getString("OBSERV").hashCode());

      key=sb.toString();
      previous=(SQLRow)groups.get(key);

      // The first line of a group gets the description and GRUPO 1 and becomes the line that is
      // flushed later.
      if (previous==null)
       {
        line.set("NOMBRE",lineDescription(rs,true));
        line.set("GRUPO",Integer.valueOf(1));
        groups.put(key,line);
       }
      else
       {
        BigDecimal newCantidad,newImporte;
        Integer newCajas;

        newCantidad=previous.getBigDecimal("UNIDADES").
         add(unidades);

        newImporte=previous.getBigDecimal("IMPORTE").
         add(importe);

        // Boxes stay null only when both the group and the new line have none; otherwise a missing
        // side counts as 0.
        newCajas=cajas==null && previous.isNull("CAJAS") ? null :
         Integer.valueOf((previous.isNull("CAJAS") ? 0 : previous.getInt("CAJAS"))+
         (cajas==null ? 0 : cajas.intValue()));

        // onGroupedLine runs after the units and boxes are updated but before IMPORTE is, so an
        // override sees the previous amount.
        previous.set("GRUPO",Integer.valueOf(previous.getInt("GRUPO")+1));
        previous.set("UNIDADES",newCantidad);
        previous.set("CAJAS",StockLookup.boxCount(newCantidad,unicaja,newCajas));
        onGroupedLine(previous,rs);
        previous.set("IMPORTE",newImporte);
        mergeSerial(previous,line.getString("ARTSERIE"));
       }
     }
    else if (!articleGrouping || unidades.signum()!=0)
     {
      line.set("NOMBRE",lineDescription(rs,true));
      appendSerialText(line,rs,true);

      rowBuffer.add(line);
     }
   }

  // Añade al nombre de una linea agrupada sus series y caducidad

  private void formatSerialName(SQLRow line)
   {
    // Applied at flush time to grouped lines. It adds the merged serial list and the expiry date
    // on a new line under the description.
    if (serialLabel!=null && !line.isNull("ARTSERIE"))
     {
      StringBuilder sb=new StringBuilder();

      sb.append(line.get("NOMBRE")+"\n");
      sb.append(serialLabel+": "+line.get("ARTSERIE"));

      if (expiryLabel!=null && !line.isNull("CADUCIDAD"))
       {
        sb.append(". "+expiryLabel+": ");
        sb.append(expiryFormat.format(line.getDate("CADUCIDAD")));
       }

      line.set("NOMBRE",sb.toString());
     }
   }

  /**
   * Adds a serial to the comma-separated list unless it is already there. For example, "S1, S2"
   * stays the same for S2 and becomes "S1, S2, S3" for S3.
   */
  private void mergeSerial(SQLRow line,String serial)
   {
    if (serial!=null)
     {
      String old,separator=", ";

      old=line.getString("ARTSERIE");

      if (old==null)
       line.set("ARTSERIE",serial);
      else if (!old.equals(serial))
       {
        // Merging is expected only for inline serials, since separated serials are part of the
        // group key.
        assert !serialSeparated;

        if (!old.contains(separator+serial+separator) &&
         !old.startsWith(serial+separator) &&
         !old.endsWith(separator+serial))

         line.set("ARTSERIE",old+separator+serial);
       }
     }
   }

  private void appendSerialText
   (SQLRow line,ResultSet rs,boolean includeExpiry) throws SQLException
   {
    // Appends the inline serial text to the line's NOMBRE, and does nothing when serialText
    // returns null.
    String text=serialText(rs,includeExpiry);

    if (text!=null)
     line.set("NOMBRE",line.get("NOMBRE")+text);
   }

  // Operarios

  private void addLaborLines(Integer year,String department,
   Integer number,boolean priceDetail) throws SQLException
   {
    // Loads a job's labor lines; addJobs calls it only when laborGrouping is set. Prices are shown
    // only when priceDetail is true, which addJobs passes when the job has no billed amount.
    if (prefactLaborStmt==null)
     prefactLaborStmt=prepareStatement2("SELECT OPERARIO,"+
      "X.NOMBREF,O.CATEGORIA,C.NOMBRE,HORAS,PRECIO,DESCUENTO,TIPOIVA,OBSERV"+
      " FROM PREFACMOB,OPERARIOS O,CONTACTOS X,CATEGORIAS C"+
      " WHERE OPERARIO=O.CODIGO AND O.CATEGORIA=C.CODIGO"+
      " AND O.TIPO=X.TIPO AND OPERARIO=X.CODIGO"+
      " ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA"+
      " INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");

    int n=1;

    prefactLaborStmt.setObject(n++,year);
    prefactLaborStmt.setObject(n++,department);
    prefactLaborStmt.setObject(n++,number);

    ResultSet rs=prefactLaborStmt.executeQuery();

    // Article groups have already been flushed by loadDeliveryNotes, so the map is free for labor
    // grouping.
    assert groups.isEmpty();

    while (rs.next())
     {
      String key;
      SQLRow line,cached;
      int tipoIva=rs.getInt("TIPOIVA");
      BigDecimal unidades=rs.getBigDecimal("HORAS"),
       precio,descuento,importe,ivapor;

      precio=rs.getBigDecimal("PRECIO");
      descuento=rs.getBigDecimal("DESCUENTO");
      importe=ArticlePricing.applyDiscountTotal(unidades,precio,descuento);
      ivapor=tipoIva==0 ? Numbers.ZERO :
       row.getBigDecimal("IVAPOR"+tipoIva);

      line=new SQLRow(lineRowType());
      line.set("UNIDADES",unidades);
      line.set("MEDIDA","h");

      if (priceDetail)
       {
        line.set("PRECIO",precio);
        line.set("DESCUENTO",descuento);
        // Labor has one discount, so it goes into DTO1 and the other two are set to zero.
        line.set("DTO1",descuento);
        line.set("DTO2",Numbers.ZERO);
        line.set("DTO3",Numbers.ZERO);
        line.set("IMPORTE",importe);
        line.set("IVAPOR",ivapor);

        line.set("NETO",
         ArticlePricing.applyDiscountTotal(Numbers.HUNDRED,precio,descuento));
       }

      // One line per operator, named after the contact, with the notes on a new line.
      if (laborGrouping.equals("O"))
       {
        String labor=rs.getString("X.NOMBREF"),
         notes=rs.getString("OBSERV");

        if (notes!=null)
         labor+="\n"+notes;

        line.set("OPERARIO",rs);
        line.set("NOMBRE",labor);
        rowBuffer.add(line);
       }
      else if (laborGrouping.equals("C"))
       {
        StringBuilder sb=new StringBuilder();

        // One-character category codes get a leading zero so the sorted map orders them as text,
        // for example "5" becomes "05" and sorts before "10". With prices shown, price, discount
        // and VAT type join the key so different rates stay on separate lines.
        sb.append(rs.getObject("O.CATEGORIA"));
        if (sb.length()==1)
         sb.insert(0,'0');
        if (priceDetail)
         sb.append(" "+precio+" "+
          descuento+" "+tipoIva);
        key=sb.toString();
        cached=(SQLRow)groups.get(key);

        if (cached==null)
         {
          line.set("OPERARIO",rs.getObject("O.CATEGORIA"));
          line.set("NOMBRE",rs.getObject("C.NOMBRE"));
          groups.put(key,line);
         }
        else
         {
          // Merging adds the hours, and the amount too when prices are shown.
          cached.set("UNIDADES",cached.getBigDecimal("UNIDADES").add(unidades));

          if (!cached.isNull("IMPORTE"))
           cached.set("IMPORTE",cached.getBigDecimal("IMPORTE").add(importe));
         }
       }
      else
       throw new AssertionError();
     }

    if (laborGrouping.equals("O"))
     assert groups.isEmpty();
    else if (laborGrouping.equals("C"))
     {
      // Category lines are queued in key order, then the map is emptied for the next job.
      rowBuffer.addAll(groups.values());
      groups.clear();
     }
    else
     throw new AssertionError();
   }

  // Materiales

  private void addMaterialLines(Integer year,String department,
   Integer number,boolean priceDetail) throws SQLException
   {
    // Loads a job's materials, one line each with no grouping, and adds prices only when
    // priceDetail is true. The description passes false, so order data is never added here.
    if (prefactLineStmt==null)
     {
      StringBuilder sb=new StringBuilder();

      sb.append("SELECT ARTICULO,A.NOMBRE,A.DESCRIP,NOMBRE,OBSERV,");
      sb.append("ARTSERIE,S.CADUCIDAD,UNIDADES,CAJAS,");
      sb.append("PRECIO,DESCUENTO,TIPOIVA,");
      sb.append("A.MEDIDA,R.REFERENCIA,A.UNICAJA,ST.IMPRIMIR ");
      sb.append("FROM PREFACMAT,ARTICULOS A,ARTSERIES S,ARTSERTIP ST,");
      sb.append("TRABAJOS T,CLIREFART R");
      sb.append(" WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO");
      sb.append(" AND ARTSERIE*=S.SERIE AND S.TIPO=ST.CODIGO");
      sb.append(" AND ANYO=T.ANYO");
      sb.append(" AND DEPARTAMENTO=T.DEPARTAMENTO AND NUMERO=T.NUMERO");
      sb.append(" AND T.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO");
      sb.append(" ORDER BY ANYO,DEPARTAMENTO,NUMERO,LINEA");
      sb.append(" INDEX ANYO=?,DEPARTAMENTO=?,NUMERO=?");

      prefactLineStmt=prepareStatement2(sb.toString());
     }

    int n=1;

    prefactLineStmt.setObject(n++,year);
    prefactLineStmt.setObject(n++,department);
    prefactLineStmt.setObject(n++,number);

    ResultSet rs=prefactLineStmt.executeQuery();

    while (rs.next())
     {
      BigDecimal unidades,unicaja;
      Integer cajas;
      SQLRow line;

      unidades=rs.getBigDecimal("UNIDADES");
      unicaja=rs.getBigDecimal("A.UNICAJA");
      cajas=(Integer)rs.getObject("CAJAS");

      line=new SQLRow(lineRowType());
      // The line is queued before its values are set; the buffer holds the same object, so the
      // values set afterwards are included.
      rowBuffer.add(line);

      line.set("ARTICULO",rs);
      line.set("NOMBRE",lineDescription(rs,false));

      appendSerialText(line,rs,true);

      // The serial column is set only for printable serial types; the inline serial text has
      // already been added to NOMBRE.
      if (rs.getBoolean("ST.IMPRIMIR"))

       line.set("ARTSERIE",rs.getString("ARTSERIE"));
      line.set("SUREFERENCIA",rs,"R.REFERENCIA");
      line.set("UNIDADES",unidades);
      line.set("MEDIDA",rs,"A.MEDIDA");
      line.set("CAJAS",StockLookup.boxCount(unidades,unicaja,cajas));

      if (unicaja!=null && unicaja.signum()!=0)

       line.set("UNICAJA",unicaja.abs());

      if (priceDetail)
       {
        int tipoIva=rs.getInt("TIPOIVA");
        BigDecimal precio,descuento;

        precio=rs.getBigDecimal("PRECIO");
        descuento=rs.getBigDecimal("DESCUENTO");

        line.set("PRECIO",precio);
        line.set("DESCUENTO",descuento);
        line.set("DTO1",descuento);
        line.set("DTO2",Numbers.ZERO);
        line.set("DTO3",Numbers.ZERO);

        line.set("NETO",
         ArticlePricing.applyDiscountTotal(Numbers.HUNDRED,precio,descuento));

        line.set("IMPORTE",
         ArticlePricing.applyDiscountTotal(unidades,precio,descuento));

        line.set("IVAPOR",tipoIva==0 ?
         Numbers.ZERO : row.getBigDecimal("IVAPOR"+tipoIva));
       }
     }
   }

  /**
   * Copies a logo's image into the given column the first time that logo code is seen in the run.
   * logoSet is shared by all three image columns.
   */
  private void addImage(Integer logotipo,String column) throws SQLException
   {
    if (logotipo!=null && logoSet.add(logotipo.intValue()))
     {
      if (logoStmt==null)
       logoStmt=prepareStatement2(
        "SELECT IMAGEN FROM LOGOTIPOS WHERE CODIGO=?");

      logoStmt.setObject(1,logotipo);

      ResultSet rs=logoStmt.executeQuery();
      rs.next();
      row.set(column,rs,"IMAGEN");
     }
   }

  private void loadFormat() throws SQLException
   {
    // The SELECT lists formColumns in the same order that is used later to copy them into the row.
    if (formatStmt==null)
     {
      Iterator it=formColumns.iterator(); // Mismo orden siempre

      StringBuilder sb=new StringBuilder("SELECT ");

      sb.append(it.next());

      while (it.hasNext())
       sb.append(","+it.next());

      sb.append(" FROM FORVENFAC F,MEMBRETES M,MEMBRETES RM");
      sb.append(" WHERE CODIGO=? AND MEMBRETE=M.CODIGO ");
      sb.append(" AND RESMEMBRETE=RM.CODIGO");

      formatStmt=prepareStatement2(sb.toString());
     }

    // Format choice: forcedFormat first, then the customer's FORVENFAC, then the series' FORMATO.
    // If none is set, an SQLException names the series.
    Integer format=forcedFormat!=null ? forcedFormat :
     query.getInteger("C.FORVENFAC");

    if (format==null)
     format=query.getInteger("S.FORMATO");

    if (format==null)
     throw new SQLException("No se ha definido el formato de factura"+
      " para la serie '"+query.get("SERIE")+"'.");

    row.set("FORMATO",format);

    // Labels and flags are reloaded only when the format differs from the previous invoice's
    // format.
    if (!valuesEqual(currentFormat,format))
     {
      ResultSet rs;

      formatStmt.setObject(1,format);
      rs=formatStmt.executeQuery();
      rs.next();

      currentFormat=format;
      deliveryNoteLabel=rs.getString("F.ALBARAN");
      deliveryNoteRefLabel=rs.getString("F.ALBARANREF");
      showNotes=rs.getBoolean("F.XALBARANOBS");
      showDeliveryNoteRefs=rs.getBoolean("F.XALBARANREF");
      showDeliveryNoteProject=rs.getBoolean("F.XALBARANPRO");
      showJobRefs=rs.getBoolean("F.XTRABAJOREF");
      showJobProject=rs.getBoolean("F.XTRABAJOPRO");
      // Delivery-note headers are needed when any part of them is shown, even if the note name
      // itself is hidden.
      showDeliveryNotes=rs.getBoolean("F.XALBARAN") ||
       showNotes || showDeliveryNoteRefs || showDeliveryNoteProject;
      deliveryNoteOrder=rs.getString("F.ORDENALB");
      orderLabel=rs.getString("F.PEDIDOS");
      orderMode=rs.getString("F.PEDIDOSDES");
      languageCode=rs.getString("F.ARTIDIOMA");
      showSerials=rs.getBoolean("F.XARTSERIE");
      serialSeparated=rs.getBoolean("F.YARTSERIE");
      // Inline serial text needs serials shown but not in their own column. Expiry is shown only
      // together with inline serials.
      serialLabel=showSerials && !serialSeparated ?
       rs.getString("F.ARTSERIE") : null;

      if (serialLabel!=null && rs.getBoolean("F.XCADUCIDAD"))
       {
        expiryLabel=rs.getString("F.CADUCIDAD");
        expiryFormat=new SimpleDateFormat(rs.getString("F.FFECHACAD"));
       }
      else
       {
        expiryLabel=null;
        expiryFormat=null;
       }

      // Inline references need XSUREFERENCIA set and YSUREFERENCIA clear.
      referenceLabel=
       rs.getBoolean("F.XSUREFERENCIA") && !rs.getBoolean("F.YSUREFERENCIA") ?
       rs.getString("F.SUREFERENCIA") : null;
      jobLabel=rs.getString("F.TRABAJO");
      jobRefLabel=rs.getString("F.TRABAJOREF");
      jobMaterialLabel=rs.getString("F.TRABAJOMAT");
      jobMobileLabel=rs.getString("F.TRABAJOMOB");
      jobTotalLabel=rs.getString("F.TRABAJOTOT");

      // The first invoice of each format in the run gets every form column. The two reference
      // flags are then replaced by their combined values, and batch runs clear F.DUPLEX.
      if (formatSet.add(format.intValue()))
       {
        Iterator it;

        for (it=formColumns.iterator();it.hasNext();)
         row.set((String)it.next(),rs);

        row.set("F.XALBARANREF",
         Boolean.valueOf(showDeliveryNoteRefs || showDeliveryNoteProject));
        row.set("F.XTRABAJOREF",
         Boolean.valueOf(showJobRefs || showJobProject));

        if (batchMode)
         row.set("F.DUPLEX",Boolean.valueOf(false));

        addImage((Integer)rs.getObject("F.IMAGENFONDO"),"IF.IMAGEN");
        addImage((Integer)rs.getObject("F.LOGOTIPO"),"L.IMAGEN");

        // The receipt logo is loaded only when the format prints a receipt.
        if (rs.getBoolean("F.RESGUARDO"))

         addImage((Integer)rs.getObject("F.RESLOGOTIPO"),"RL.IMAGEN");
       }
     }
   }

  /**
   * Joins the two payment days with ", ", for example 5 and 20 give "5, 20" and only 20 gives
   * "20". Returns null when both are null.
   */
  private String paymentDays()
   {
    Integer day1=query.getInteger("I.DFPAGO1");
    Integer day2=query.getInteger("I.DFPAGO2");

    if (day1==null && day2==null)
     return null;

    String result="";

    if (day1!=null)
     result=day1.toString();
    if (day2!=null)
     result+=(day1!=null ? ", " : "")+day2.toString();
    return result;
   }

  /**
   * Queues every grouped line in key order after adding its serial text, then empties the map.
   */
  protected void flushGroups()
   {
    // Groups can hold lines only when article grouping is on.
    assert articleGrouping || groups.isEmpty();

    for (Iterator it=groups.values().iterator();it.hasNext();)
     {SQLRow line;

      line=(SQLRow)it.next();
      formatSerialName(line);
      rowBuffer.add(line);
     }

    groups.clear();
   }

  /**
   * Reruns the job query for the invoice key already in row, so it must follow fillRow. addJobs
   * then reads the result with hasNext, get and next.
   */
  private void runJobs()
   {
    if (jobQuery==null)
     {
      StringBuilder sb=new StringBuilder();

      sb.append("SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,FECHAFIN,");
      sb.append("REFERENCIA,Y.NOMBRE,IMPORTEFAC,");
      sb.append("PREFACMAT,PREFACMOB,IVAFIJO,DESCRIP ");
      sb.append("FROM TRABAJOS,PROYECTOS Y ");
      sb.append("WHERE PROYECTO=Y.CODIGO ORDER BY ");
      sb.append("FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO");
      sb.append(" INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");

      jobQuery=newQuery(sb.toString());
     }

    int n=1;

    jobQuery.set(n++,row.get("ANYO"));
    jobQuery.set(n++,row.get("SERIE"));
    jobQuery.set(n++,row.get("NUMERO"));
    jobQuery.run();
   }

  /**
   * Queues, for each job of the invoice, a TRABAJO line followed by its description, its amount
   * and its material and labor details or totals. The job line shows name, dates and reference
   * only when the customer asks for job detail.
   */
  private void addJobs() throws SQLException
   {
    Integer year,number;
    String dept,name;
    BigDecimal importe;

    while (jobQuery.hasNext())
     {
      year=(Integer)jobQuery.get("ANYO");
      dept=jobQuery.getString("DEPARTAMENTO");
      number=(Integer)jobQuery.get("NUMERO");
      importe=jobQuery.getBigDecimal("IMPORTEFAC");

      SQLRow line=new SQLRow(lineRowType());
      rowBuffer.add(line);

      line.set("TIPO","TRABAJO");

      name=jobLabel+"  "+year+"-"+dept+"."+number;

      String description=jobQuery.getString("DESCRIP");

      if (description!=null)
       addNote(description);

      if (jobDetail)
       {
        line.set("NOMBRE",name);
        line.set("FECHA",jobQuery.getDate("FECHA"));
        line.set("FECHAFIN",jobQuery.getDate("FECHAFIN"));
        line.set("REFERENCIA",jobReference());
       }

      // A billed amount goes on the job line itself with job detail; without detail it gets its
      // own total line.
      if (importe!=null)
       if (jobDetail)
        line.set("IMPORTE",importe);
       else
        {
         SQLRow importeLine=new SQLRow(lineRowType());

         rowBuffer.add(importeLine);

         importeLine.set("TITULO",jobTotalLabel+":");
         importeLine.set("IMPORTE",importe);
        }

      // A blank line separates the job from any material or labor detail that follows.
      if (materialDetail || laborGrouping!=null)
       rowBuffer.add(new SQLRow(lineRowType()));

      // Material detail is priced only when the job has no billed amount. Without detail and
      // without an amount, one material total line is added instead.
      if (materialDetail)
       addMaterialLines(year,dept,number,importe==null);
      else if (importe==null)
       {
        SQLRow materialLine=new SQLRow(lineRowType());

        rowBuffer.add(materialLine);
        materialLine.set("TITULO",jobMaterialLabel+":");
        materialLine.set("IMPORTE",jobQuery.getBigDecimal("PREFACMAT"));
       }

      if (laborGrouping!=null)
       addLaborLines(year,dept,number,importe==null);
      else if (importe==null)
       {
        BigDecimal importeMobile=jobQuery.getBigDecimal("PREFACMOB");

        // The labor total line is added only when the amount is non-zero.
        if (importeMobile.signum()!=0)
         {
          SQLRow mobileLine=new SQLRow(lineRowType());

          rowBuffer.add(mobileLine);
          mobileLine.set("TITULO",jobMobileLabel+":");
          mobileLine.set("IMPORTE",importeMobile);
         }
       }

      // Moves to the next job; the loop ends when the query has no more rows.
      jobQuery.next();
     }
   }

  private String jobReference()
   {
    String ref=null,project=null;

    if (showJobRefs)
     ref=jobQuery.getString("REFERENCIA");

    if (showJobProject)
     project=jobQuery.getString("Y.NOMBRE");

    if (ref==null && project==null)
     return null;

    StringBuilder sb=new StringBuilder();

    sb.append(jobRefLabel+": ");

    if (ref!=null)
     sb.append(ref);

    if (project!=null)
     {
      if (ref!=null)
       sb.append(" - ");

      sb.append(project);
     }

    return sb.toString();
   }

  // Vencimientos de cobro de la factura

  private void addPayments() throws SQLException
   {
    // Adds one line per collection due date of the invoice, with the date in FECHA and the amount
    // in IMPORTE.
    if (paymentStmt==null)
     paymentStmt=prepareStatement2(
      "SELECT C.FECHAVEN,C.IMPORTE"+
      " FROM COBROSIVA,COBROS C WHERE COBRO=C.CODIGO"+
      " ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");

    int n=1;

    paymentStmt.setObject(n++,row.get("ANYO"));
    paymentStmt.setObject(n++,row.get("SERIE"));
    paymentStmt.setObject(n++,row.get("NUMERO"));

    ResultSet rs=paymentStmt.executeQuery();

    while (rs.next())
     {
      SQLRow line=new SQLRow(lineRowType());

      rowBuffer.add(line);
      line.set("FECHA",rs,"C.FECHAVEN");
      line.set("IMPORTE",rs,"C.IMPORTE");
     }
   }

  /**
   * true when no agent filter is set. Otherwise true when at least one delivery note billed on the
   * current invoice has that agent. The fetch size of 1 fits this check, which only needs one row.
   */
  private boolean agentMatches() throws SQLException
   {
    if (agentCode==null)
     return true;

    if (agentStmt==null)
     {
      agentStmt=prepareStatement2(
       "SELECT ANYO FROM VENALBARANES"+
       " WHERE REPRESENTANTE=? ORDER BY FACANYO,FACSERIE,FACNUMERO"+
       " INDEX FACANYO=?,FACSERIE=?,FACNUMERO=?");

      agentStmt.setFetchSize(1);
     }

    int n=1;

    agentStmt.setObject(n++,agentCode);
    agentStmt.setObject(n++,query.get("ANYO"));
    agentStmt.setObject(n++,query.get("SERIE"));
    agentStmt.setObject(n++,query.get("NUMERO"));

    return agentStmt.executeQuery().next();
   }

  /**
   * true while the query has a current row. In keyed mode it binds and runs successive keys until
   * one returns a row, skipping keys that match no invoice, and returns false when the keys run
   * out.
   */
  private boolean nextBatch()
   {
    while (!query.hasNext())
     {XArray keys;

      if (keyIterator==null || !keyIterator.hasNext())
       return false;

      keys=(XArray)keyIterator.next();
      assert keys.size()==3;

      for (int n=0;n<3;n++)
       query.set(n+1,keys.get(n));

      query.run();
     }

    return true;
   }

  @Override
  public SQLRow nextRow() throws SQLException
   {
    // Every column is cleared, so nothing from an earlier header or line carries into this result.
    row.setNulls();

    // Queued lines of the current invoice come out before the next invoice is read. Only the line
    // columns are copied; the rest stay null.
    if (!rowBuffer.isEmpty())
     {SQLRow copy;

      copy=(SQLRow)rowBuffer.removeFirst();

      for (int n=1,cc=lineRowType().getColumnCount();n<=cc;n++)
       {String name=lineRowType().getName(n);

        row.set(name,copy.get(name));
       }

      return row;
     }

    // Invoices that fail the agent filter are skipped. The load order matters: fillRow sets the
    // key and rates, loadFormat sets the labels and flags the notes use, loadDeliveryNotes flushes
    // groups before addJobs reuses them, and query.next prepares the next invoice.
    while (nextBatch())

     if (agentMatches())
      {
       fillRow();
       runJobs();
       loadFormat();
       loadDeliveryNotes();
       addJobs();
       addPayments();
       query.next();
       return row;
      }
     else
      query.next();

    // null marks the end of the invoices.
    return null;
   }

  @Override
  public void close() throws SQLException
   {
    // Clearing currentFormat and the format and logo sets makes a later run reload the format and
    // copy the images again.
    currentFormat=null;
    keyIterator=null;
    closeResource(query); query=null;
    closeResource(linkedInvoiceStmt); linkedInvoiceStmt=null;
    closeResource(deliveryNoteStmt); deliveryNoteStmt=null;
    closeResource(lineStmt); lineStmt=null;
    closeResource(jobQuery); jobQuery=null;
    closeResource(prefactLineStmt); prefactLineStmt=null;
    closeResource(prefactLaborStmt); prefactLaborStmt=null;
    closeResource(formatStmt); formatStmt=null;
    closeResource(logoStmt); logoStmt=null;
    closeResource(paymentStmt); paymentStmt=null;
    closeResource(descriptionStmt); descriptionStmt=null;
    closeResource(agentStmt); agentStmt=null;

    rowBuffer.clear();
    groups.clear();
    formatSet.clear();
    logoSet.clear();
   }

  /**
   * Empty here. A subclass can add columns to the article line query, each starting with a comma.
   */
  protected void appendArticleColumns(StringBuilder sb)
   {}

  /**
   * Empty here. Called with each new article line before grouping.
   */
  protected void onArticleLine(SQLRow line,ResultSet rs)
   {}

  /**
   * Empty here. Called when a line merges into a group, after units and boxes change and before
   * the amount does.
   */
  protected void onGroupedLine(SQLRow line,ResultSet rs)
   {}
 }
