package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.IntSparseSet;
import lib.util.RingDeque;
import lib.util.XArray;
import lib.util.XDate;

/** Conector que expone los albaranes de venta y sus líneas como filas para imprimir */
public class SalesNoteRows extends TypedConnection {

  private static final SQLRowType ROW_TYPE = new SQLRowType();

  /** Datos generales del albarán en curso de exportación */
  protected SQLQuery query;
  /** Conector con las líneas del albarán actual */
  protected SQLQuery lineQuery;

  private PreparedStatement formStatement;
  private PreparedStatement langStatement;
  private PreparedStatement logoStatement;
  private RingDeque buffer = new RingDeque();

  /** Claves (año, serie, número) de los albaranes en exportación múltiple */
  protected Iterator batchIterator;
  /** Indicador de albarán valorado recibido en la llamada */
  private Boolean albValor;
  /** Número de copias recibido en la llamada */
  private Integer numCopias;
  /** Formato de albarán recibido en la llamada */
  private Integer formato;
  /** Código del último formato cargado */
  private Integer lastFormat;
  /** Escala de venta por defecto para artículos sin escala */
  private Integer defaultEscalaV;
  /** Mostrar los números de serie de los artículos */
  private boolean serieInName;
  /** Segunda opción de números de serie del formato (F.YARTSERIE) */
  private boolean serieSuppressed;
  /** Imprimir el campo de referencia de la cabecera */
  private boolean referenceEnabled;
  /** Imprimir el contenido del campo de proyecto */
  private boolean projectEnabled;
  /** Etiqueta utilizada para números de serie en albaranes */
  private String serieLabel;
  /** Etiqueta utilizada para mostrar referencias del cliente */
  private String surefLabel;
  /** Forma de mostrar el pedido: N número, R referencia, A ambos */
  private String pedidoMode;
  /** Etiqueta utilizada para códigos de barras en albaranes */
  private String cbarrasLabel;
  /** Idioma para presentar descripciones de artículos */
  private String language;
  /** Etiqueta utilizada para fechas de caducidad en albaranes */
  private String caducidadLabel;
  /** Presentación de las fechas de caducidad en albaranes */
  private SimpleDateFormat expiryFormat;
  /** Formatos ya cargados durante la exportación */
  private IntSparseSet formatSeen = new IntSparseSet();
  /** Logotipos ya cargados durante la exportación */
  private IntSparseSet logoSeen = new IntSparseSet();
  /** Columnas con campos de dirección y contacto */
  private static final String[] CONTACT_FIELDS = {
    "NOMBREF", "NOMBREC", "DOMICILIO", "DOMICILIO2",
    "CPOSTAL", "POBLACION", "PROVINCIA", "PAIS"};
  /** Columnas leídas de las tablas de formatos de albarán y membretes */
  private static final ArrayList FORM_FIELDS = new ArrayList();


  static {
    ROW_TYPE.add("PENDIENTE", Types.BIT);
    ROW_TYPE.add("ANYO", Types.INTEGER);
    ROW_TYPE.add("SERIE", Types.CHAR);
    ROW_TYPE.add("NUMERO", Types.INTEGER);
    ROW_TYPE.add("CLIENTE", Types.INTEGER);
    ROW_TYPE.add("DNICIF", Types.CHAR);
    ROW_TYPE.add("TELEFONO", Types.CHAR);
    ROW_TYPE.add("FECHA", Types.DATE);
    ROW_TYPE.add("FORMAPAGO", Types.CHAR);
    ROW_TYPE.add("FPOBSERV", Types.CHAR);
    ROW_TYPE.add("PROVEEDOR", Types.CHAR);
    ROW_TYPE.add("REFERENCIA", Types.CHAR);
    ROW_TYPE.add("IVA", Types.BIT);
    ROW_TYPE.add("IVAPOR1", Types.DECIMAL);
    ROW_TYPE.add("IVAPOR2", Types.DECIMAL);
    ROW_TYPE.add("IVAPOR3", Types.DECIMAL);
    ROW_TYPE.add("IVAPOR4", Types.DECIMAL);
    ROW_TYPE.add("RECPOR1", Types.DECIMAL);
    ROW_TYPE.add("RECPOR2", Types.DECIMAL);
    ROW_TYPE.add("RECPOR3", Types.DECIMAL);
    ROW_TYPE.add("RECPOR4", Types.DECIMAL);
    ROW_TYPE.add("REQUIV", Types.BIT);
    ROW_TYPE.add("ALBVALOR", Types.BIT);
    ROW_TYPE.add("DTOCOM", Types.DECIMAL);
    ROW_TYPE.add("DTOESP", Types.DECIMAL);
    ROW_TYPE.add("DTOPPAG", Types.DECIMAL);
    ROW_TYPE.add("MONEDA", Types.CHAR);
    ROW_TYPE.add("PORTES", Types.DECIMAL);
    ROW_TYPE.add("EMBALAJES", Types.DECIMAL);
    ROW_TYPE.add("REPRESENTANTE", Types.CHAR);
    ROW_TYPE.add("RUTA", Types.CHAR);
    ROW_TYPE.add("AGENCIA", Types.CHAR);
    ROW_TYPE.add("TPORTES", Types.CHAR);
    ROW_TYPE.add("BULTOS", Types.INTEGER);
    ROW_TYPE.add("PESO", Types.DECIMAL);
    ROW_TYPE.add("VOLUMEN", Types.CHAR);
    ROW_TYPE.add("OBSERV", Types.CHAR);
    ROW_TYPE.add("FIRMA", Types.CHAR);
    ROW_TYPE.add("FACMAIL", Types.CHAR);
    for (String field : CONTACT_FIELDS) {
      ROW_TYPE.add(field, Types.CHAR);
      ROW_TYPE.add("E" + field, Types.CHAR);
    }
    ROW_TYPE.add("R.EMAIL", Types.CHAR);
    ROW_TYPE.add("R.MAILBCC", Types.CHAR);
    ROW_TYPE.add("R.MAILSMTP", Types.CHAR);
    ROW_TYPE.add("R.MAILPORT", Types.INTEGER);
    ROW_TYPE.add("R.MAILSECUR", Types.CHAR);
    ROW_TYPE.add("R.MAILTRUST", Types.BIT);
    ROW_TYPE.add("R.MAILUSER", Types.CHAR);
    ROW_TYPE.add("R.MAILPASS", Types.BINARY);
    ROW_TYPE.add("ARTICULO", Types.CHAR);
    ROW_TYPE.add("NOMBRE", Types.CHAR);
    ROW_TYPE.add("ARTSERIE", Types.CHAR);
    ROW_TYPE.add("UBICACION", Types.CHAR);
    ROW_TYPE.add("CADUCIDAD", Types.DATE);
    ROW_TYPE.add("SUREFERENCIA", Types.CHAR);
    ROW_TYPE.add("GRUPO", Types.INTEGER);
    ROW_TYPE.add("UNIDADES", Types.DECIMAL);
    ROW_TYPE.add("MEDIDA", Types.CHAR);
    ROW_TYPE.add("UNICAJA", Types.DECIMAL);
    ROW_TYPE.add("CAJAS", Types.INTEGER);
    ROW_TYPE.add("PRECIO", Types.DECIMAL);
    ROW_TYPE.add("DESCUENTO", Types.DECIMAL);
    ROW_TYPE.add("DTO1", Types.DECIMAL);
    ROW_TYPE.add("DTO2", Types.DECIMAL);
    ROW_TYPE.add("DTO3", Types.DECIMAL);
    ROW_TYPE.add("TIPOIVA", Types.INTEGER);
    ROW_TYPE.add("ESCALAV", Types.INTEGER);
    ROW_TYPE.add("PEDNUMERO", Types.CHAR);
    ROW_TYPE.add("NUMCOPIAS", Types.INTEGER);
    ROW_TYPE.add("FORMATO", Types.INTEGER);
    String form = "F.";
    String memb = "M.";
    ROW_TYPE.add(form + "TIPO", Types.CHAR);
    ROW_TYPE.add(form + "CLIENTE", Types.CHAR);
    ROW_TYPE.add(form + "ALBARAN", Types.CHAR);
    ROW_TYPE.add(form + "MAILTEXT", Types.CHAR);
    ROW_TYPE.add(form + "FECHA", Types.CHAR);
    ROW_TYPE.add(form + "PROVEEDOR", Types.CHAR);
    ROW_TYPE.add(form + "DNICIF", Types.CHAR);
    ROW_TYPE.add(form + "TELEFONO", Types.CHAR);
    ROW_TYPE.add(form + "PAGINA", Types.CHAR);
    ROW_TYPE.add(form + "DIRFISCAL", Types.CHAR);
    ROW_TYPE.add(form + "ARTICULO", Types.CHAR);
    ROW_TYPE.add(form + "ARTSERIE", Types.CHAR);
    ROW_TYPE.add(form + "UBICACION", Types.CHAR);
    ROW_TYPE.add(form + "CADUCIDAD", Types.CHAR);
    ROW_TYPE.add(form + "CBARRAS", Types.CHAR);
    ROW_TYPE.add(form + "CONCEPTO", Types.CHAR);
    ROW_TYPE.add(form + "SUREFERENCIA", Types.CHAR);
    ROW_TYPE.add(form + "GRUPO", Types.CHAR);
    ROW_TYPE.add(form + "CAJAS", Types.CHAR);
    ROW_TYPE.add(form + "UNICAJA", Types.CHAR);
    ROW_TYPE.add(form + "UNIDADES", Types.CHAR);
    ROW_TYPE.add(form + "MEDIDA", Types.CHAR);
    ROW_TYPE.add(form + "PRECIO", Types.CHAR);
    ROW_TYPE.add(form + "DESCUENTO", Types.CHAR);
    ROW_TYPE.add(form + "NETO", Types.CHAR);
    ROW_TYPE.add(form + "IMPORTE", Types.CHAR);
    ROW_TYPE.add(form + "PEDIDOS", Types.CHAR);
    ROW_TYPE.add(form + "PEDIDOSPOS", Types.CHAR);
    ROW_TYPE.add(form + "PEDIDOSDES", Types.CHAR);
    ROW_TYPE.add(form + "SUMAYSIGUE", Types.CHAR);
    ROW_TYPE.add(form + "IVAINCL", Types.BIT);
    ROW_TYPE.add(form + "SUMA", Types.CHAR);
    ROW_TYPE.add(form + "DTOCOM", Types.CHAR);
    ROW_TYPE.add(form + "DTOESP", Types.CHAR);
    ROW_TYPE.add(form + "DTOPPAG", Types.CHAR);
    ROW_TYPE.add(form + "PORTES", Types.CHAR);
    ROW_TYPE.add(form + "EMBALAJES", Types.CHAR);
    ROW_TYPE.add(form + "FORMAPAGO", Types.CHAR);
    ROW_TYPE.add(form + "REFERENCIA", Types.CHAR);
    ROW_TYPE.add(form + "REPRESENTANTE", Types.CHAR);
    ROW_TYPE.add(form + "RUTA", Types.CHAR);
    ROW_TYPE.add(form + "AGENCIA", Types.CHAR);
    ROW_TYPE.add(form + "TPORTES", Types.CHAR);
    ROW_TYPE.add(form + "BULTOS", Types.CHAR);
    ROW_TYPE.add(form + "PESO", Types.CHAR);
    ROW_TYPE.add(form + "VOLUMEN", Types.CHAR);
    ROW_TYPE.add(form + "BASE", Types.CHAR);
    ROW_TYPE.add(form + "IVAPOR", Types.CHAR);
    ROW_TYPE.add(form + "IVAIMP", Types.CHAR);
    ROW_TYPE.add(form + "RECPOR", Types.CHAR);
    ROW_TYPE.add(form + "RECIMP", Types.CHAR);
    ROW_TYPE.add(form + "TOTALB", Types.CHAR);
    ROW_TYPE.add(form + "RECIBIDO", Types.CHAR);
    ROW_TYPE.add(form + "FIRMA", Types.CHAR);
    ROW_TYPE.add(form + "XPROVEEDOR", Types.BIT);
    ROW_TYPE.add(form + "XDNICIF", Types.BIT);
    ROW_TYPE.add(form + "XTELEFONO", Types.BIT);
    ROW_TYPE.add(form + "XDIRFISCAL", Types.BIT);
    ROW_TYPE.add(form + "XARTICULO", Types.BIT);
    ROW_TYPE.add(form + "XARTSERIE", Types.BIT);
    ROW_TYPE.add(form + "YARTSERIE", Types.BIT);
    ROW_TYPE.add(form + "XCADUCIDAD", Types.BIT);
    ROW_TYPE.add(form + "XCBARRAS", Types.BIT);
    ROW_TYPE.add(form + "XUBICACION", Types.BIT);
    ROW_TYPE.add(form + "XSUREFERENCIA", Types.BIT);
    ROW_TYPE.add(form + "YSUREFERENCIA", Types.BIT);
    ROW_TYPE.add(form + "XGRUPO", Types.BIT);
    ROW_TYPE.add(form + "XTOTGRUPO", Types.BIT);
    ROW_TYPE.add(form + "XCAJAS", Types.BIT);
    ROW_TYPE.add(form + "XTOTCAJAS", Types.BIT);
    ROW_TYPE.add(form + "XUNICAJA", Types.BIT);
    ROW_TYPE.add(form + "XUNIDADES", Types.BIT);
    ROW_TYPE.add(form + "XTOTUNIDADES", Types.BIT);
    ROW_TYPE.add(form + "XMEDIDA", Types.BIT);
    ROW_TYPE.add(form + "XPRECIO", Types.BIT);
    ROW_TYPE.add(form + "XDESCUENTO", Types.BIT);
    ROW_TYPE.add(form + "XNETO", Types.BIT);
    ROW_TYPE.add(form + "XIMPORTE", Types.BIT);
    ROW_TYPE.add(form + "XIVAPOR", Types.BIT);
    ROW_TYPE.add(form + "XFORMAPAGO", Types.BIT);
    ROW_TYPE.add(form + "XFPOBSERV", Types.BIT);
    ROW_TYPE.add(form + "XREFERENCIA", Types.BIT);
    ROW_TYPE.add(form + "XPROYECTO", Types.BIT);
    ROW_TYPE.add(form + "XREPRESENTANTE", Types.BIT);
    ROW_TYPE.add(form + "XRUTA", Types.BIT);
    ROW_TYPE.add(form + "XAGENCIA", Types.BIT);
    ROW_TYPE.add(form + "XTPORTES", Types.BIT);
    ROW_TYPE.add(form + "XBULTOS", Types.BIT);
    ROW_TYPE.add(form + "XPESO", Types.BIT);
    ROW_TYPE.add(form + "XVOLUMEN", Types.BIT);
    ROW_TYPE.add(form + "TITULO", Types.CHAR);
    ROW_TYPE.add(form + "XTITULO", Types.BIT);
    ROW_TYPE.add(form + "PAUTADO", Types.BIT);
    ROW_TYPE.add(form + "AHORRAR", Types.BIT);
    ROW_TYPE.add(form + "COPIA", Types.CHAR);
    ROW_TYPE.add(form + "ARTIDIOMA", Types.CHAR);
    ROW_TYPE.add(form + "LENGUAJE", Types.CHAR);
    ROW_TYPE.add(form + "COMADECIMAL", Types.BIT);
    ROW_TYPE.add(form + "FFECHA", Types.CHAR);
    ROW_TYPE.add(form + "FFECHACAD", Types.CHAR);
    ROW_TYPE.add(form + "FONTOBSERV", Types.CHAR);
    ROW_TYPE.add(form + "OBSERV", Types.CHAR);
    ROW_TYPE.add(form + "PIE1", Types.CHAR);
    ROW_TYPE.add(form + "PIE2", Types.CHAR);
    ROW_TYPE.add(form + "LOGOTIPO", Types.INTEGER);
    ROW_TYPE.add(form + "IMAGENFONDO", Types.INTEGER);
    ROW_TYPE.add(form + "PAGMARSUP", Types.INTEGER);
    ROW_TYPE.add(form + "PAGMARIZQ", Types.INTEGER);
    ROW_TYPE.add(form + "PAGMARINF", Types.INTEGER);
    ROW_TYPE.add(form + "PAGMARDER", Types.INTEGER);
    ROW_TYPE.add("L.IMAGEN", Types.BINARY);
    ROW_TYPE.add(memb + "MEMBRETN", Types.CHAR);
    ROW_TYPE.add(memb + "MEMBRETR", Types.CHAR);
    ROW_TYPE.add("IF.IMAGEN", Types.BINARY);
    ROW_TYPE.add(form + "DUPLEX", Types.BIT);
    ROW_TYPE.add(form + "COLORORG", Types.BIT);
    ROW_TYPE.add(form + "COLORCOP", Types.BIT);
    // FORM_FIELDS is every registered column whose name starts with "F." or "M.", so all such
    // columns must be added before this loop. "L.IMAGEN" and "IF.IMAGEN" do not match these
    // prefixes and are set separately by loadImage.
    for (int i = 1; i <= ROW_TYPE.getColumnCount(); i++) {
      String name = ROW_TYPE.getName(i);
      if (name.startsWith(form) || name.startsWith(memb))
        FORM_FIELDS.add(name);
    }
  }


  /**
   * One output row is reused for every note header. nextRow returns this same object each time, so
   * a caller that keeps a header row must copy it before asking for the next one.
   */
  private final SQLRow outRow = newRowOf(ROW_TYPE);


  @Override
  public void run(XArray args) throws SQLException {
    // Expects exactly one argument, an array. Its first element selects the mode: a nested array
    // of (year, series, number) keys for a batch, a Boolean for a range export, or otherwise the
    // year of a single note.
    if (args.size() != 1)
      throw new SQLException();
    Iterator it = ((XArray) args.get(0)).iterator();
    Object temp = it.next();
    if (temp instanceof XArray) {
      close();
      loadEscalaV();
      batchIterator = ((XArray) temp).iterator();
      assert !it.hasNext();
      albValor = null;
      // In a batch the copy count is fixed at 0 rather than null, so the customer's NCOPIASA is
      // never used there.
      numCopias = 0;
      formato = null;
      openMainQuery();
      return;
    }
    boolean forInvoice;
    boolean rebill;
    Integer year;
    String serie;
    Integer first;
    Integer last;
    Integer customer = null;
    XDate fromDate = null;
    XDate toDate = null;
    if (temp instanceof Boolean) {
      forInvoice = ((Boolean) temp).booleanValue();
      rebill = ((Boolean) it.next()).booleanValue();
      year = (Integer) it.next();
      serie = (String) it.next();
      first = (Integer) it.next();
      last = (Integer) it.next();
      customer = (Integer) it.next();
      fromDate = XDate.get(it.next());
      toDate = XDate.get(it.next());
      albValor = null;
      numCopias = null;
      formato = null;
    } else {
      forInvoice = false;
      rebill = false;
      year = (Integer) temp;
      serie = (String) it.next();
      first = (Integer) it.next();
      last = first;
      albValor = (Boolean) it.next();
      numCopias = (Integer) it.next();
      formato = (Integer) it.next();
    }
    assert !it.hasNext();
    // Releases queries and statements from any previous run and empties the seen-format and
    // seen-image sets, so formats and images are loaded again for this run.
    close();
    loadEscalaV();
    // Only a call for one note number with an explicit format clears that note's pending-print
    // mark.
    if (formato != null && valuesEqual(first, last))
      markNotPrinted(year, serie, first);
    openQuery(forInvoice, rebill,
      year, serie, first, last, customer, fromDate, toDate);
  }


  private void loadEscalaV() throws SQLException {
    // The default sale scale is read once and kept across runs; close does not reset it.
    if (defaultEscalaV != null)
      return;
    try (Statement st = createStatement2()) {
      ResultSet rs = st.executeQuery(
        "SELECT ESCALAV FROM PARGEST WHERE CODIGO=1");
      // Assumes PARGEST has a row with CODIGO=1; the result of next() is not checked.
      rs.next();
      defaultEscalaV = (Integer) rs.getObject("ESCALAV");
    }
  }


  /** Quita la marca de pendiente de impresión de un albarán */
  public void markNotPrinted(Integer year, String serie, Integer number) {
    try (PreparedStatement st = prepareStatement2(
      "UPDATE VENALBARANES SET " +
      "IMPRIMIR=FALSE WHERE ANYO=? AND SERIE=? AND NUMERO=?"
    )) {
      int column = 1;
      st.setObject(column++, year);
      st.setObject(column++, serie);
      st.setObject(column++, number);
      st.executeUpdate();
      // Called only after the update succeeds. Any SQLException inside is swallowed, so a failed
      // update leaves the note marked and the export still runs.
      disableAutoCommit();
    } catch (SQLException nonfatal) {}
  }


  private StringBuilder buildSelect() {
    StringBuilder out = new StringBuilder();
    out.append("SELECT IMPRIMIR,ANYO,SERIE,NUMERO,");
    out.append("CLIENTE,FECHA,DTOCOM,DTOESP,DTOPPAG,");
    out.append("PORTES,EMBALAJES,REFERENCIA,Y.NOMBRE,");
    out.append("BULTOS,PESO,VOLUMEN,OBSERV,FIRMA,V.FORMATO,");
    out.append("S.EXENTO,S.IVAPOR1,S.IVAPOR2,S.IVAPOR3,S.IVAPOR4,");
    out.append("I.IVAPOR1,I.IVAPOR2,I.IVAPOR3,I.IVAPOR4,");
    out.append("I.RECPOR1,I.RECPOR2,I.RECPOR3,I.RECPOR4,");
    out.append("C.FORVENALB,F.NOMBRE,F.OBSERV,");
    out.append("CX.DNICIF,CX.TELEFONO1,CX.TELEFONO2,");
    out.append("ETELEFONO,C.ETELEFONO,");
    out.append("TX.NOMBREF,RX.NOMBREF,C.FACMAIL,");
    out.append("C.NCOPIASA,C.IVA,C.REQUIV,C.PROVEEDOR,C.ALBVALOR,");
    out.append("C.FARTAGRUP,M.SIMBOLO,P.NOMBRE,CLIRUTAS.NOMBRE,");
    out.append("RX.EMAIL,R.MAILBCC,R.MAILSMTP,R.MAILPORT,");
    out.append("R.MAILSECUR,R.MAILTRUST,R.MAILUSER,R.MAILPASS");
    for (String field : CONTACT_FIELDS) {
      out.append(",E" + field);
      out.append(",C." + "E" + field);
      out.append(",CX." + field);
    }
    out.append(extraColumns());
    out.append(" FROM VENALBARANES,");
    out.append("VENSERIES V,IVASREP S,IVAREP I,FORMASPAGO F,");
    out.append("CLIENTES C,CONTACTOS CX,");
    out.append("ACREEDORES T,CONTACTOS TX,");
    out.append("REPRESENTANTES R,CONTACTOS RX,");
    out.append("MONEDAS M,TPORTES P,CLIRUTAS,PROYECTOS Y");
    out.append(extraTables());
    out.append(" WHERE ");
    // Reducir ámbito de la consulta de datos generales
    if (batchIterator != null)
      out.append("ANYO=? AND SERIE=? AND NUMERO=? AND ");
    // Enlazar con tablas relacionadas imprescindibles
    out.append("SERIE=V.CODIGO AND V.IVASERIE=S.CODIGO ");
    out.append("AND FACANYO=I.ANYO AND FACSERIE=I.SERIE ");
    out.append("AND FACNUMERO=I.NUMERO ");
    out.append("AND FORMAPAGO=F.CODIGO ");
    out.append("AND CLIENTE=C.CODIGO ");
    out.append("AND C.TIPO=CX.TIPO AND C.CODIGO=CX.CODIGO ");
    out.append("AND ATRANSPORTE=T.CODIGO ");
    out.append("AND T.TIPO=TX.TIPO AND T.CODIGO=TX.CODIGO ");
    out.append("AND REPRESENTANTE=R.CODIGO ");
    out.append("AND R.TIPO=RX.TIPO AND R.CODIGO=RX.CODIGO ");
    out.append("AND C.MONEDA=M.CODIGO AND TPORTES=P.CODIGO ");
    out.append("AND RUTA=CLIRUTAS.CODIGO AND PROYECTO=Y.CODIGO");
    out.append(extraWhere());
    return out;
  }


  private void openMainQuery() {
    query = newQuery(buildSelect().toString());
  }


  private void openQuery(boolean forInvoice, boolean rebill, Integer year,
      String serie, Integer first, Integer last, Integer customer,
      XDate fromDate, XDate toDate) {
    StringBuilder out = buildSelect();
    // The customer code and the dates are written into the SQL text, not bound. Only year, series
    // and the number range use parameters.
    if (customer != null)
      out.append(" AND CLIENTE=" + customer);
    if (fromDate != null)
      out.append(" AND FECHA>='" + fromDate + "'");
    if (toDate != null)
      out.append(" AND FECHA<='" + toDate + "'");
    if (rebill)
      out.append(" AND FACANYO=NULL");
    // With forInvoice the INDEX already starts with IMPRIMIR=TRUE, so the year term is joined with
    // a comma. Otherwise the year term opens the INDEX clause itself.
    if (forInvoice) {
      out.append(" ORDER BY IMPRIMIR,ANYO,SERIE,NUMERO");
      out.append(" INDEX IMPRIMIR=TRUE");
    } else
      out.append(" ORDER BY ANYO,SERIE,NUMERO");
    if (year != null)
      out.append(forInvoice ? "," : " INDEX ").append("ANYO=?");
    if (serie != null) {
      assert year != null;
      out.append(",SERIE=?");
    }
    if (first != null) {
      assert serie != null;
      out.append(",NUMERO>?");
    }
    if (last != null) {
      assert serie != null;
      out.append(",NUMERO<?");
    }
    query = newQuery(out.toString());
    // Parameters are bound in the same order and under the same null tests as the INDEX terms
    // appended above. Changing one list without the other shifts every later value.
    int column = 1;
    if (year != null)
      query.set(column++, year);
    if (serie != null)
      query.set(column++, serie);
    if (first != null)
      query.set(column++, first);
    if (last != null)
      query.set(column++, last);
    query.run();
  }


  /** Devuelve/genera en el procesador derivado columnas adicionales */
  protected String extraColumns() {
    return "";
  }


  /** Incorpora en el procesador derivado más datos a la fila de salida */
  protected void prepareRow(SQLRow row) {}


  /** Devuelve tablas adicionales o expresiones JOIN para el enlace */
  protected String extraTables() {
    return "";
  }


  /** Devuelve condiciones adicionales de selección */
  protected String extraWhere() {
    return "";
  }


  /** Recopila el conjunto de líneas asociadas a un mismo albarán */
  private void loadLines() throws SQLException {
    if (lineQuery == null)
      lineQuery = newQuery(
        "SELECT LINEA,ARTICULO,A.NOMBRE,A.DESCRIP,A.UNICAJA,NOMBRE," +
        "OBSERV,ARTSERIE,S.CADUCIDAD,S.UBICACION,M.UBICACION," +
        "T.IMPRIMIR,A.CBARRAS,A.REQUIV," +
        "UNIDADES,CAJAS,PRECIO,DESCUENTO,DTO1,DTO2,DTO3,TIPOIVA," +
        "PEDANYO,PEDSERIE,PEDNUMERO,P.REFERENCIA,A.MEDIDA," +
        "R.REFERENCIA,A.ESCALAV" + extraLineColumns() +
        " FROM VENALBLIN,ARTICULOS A,ARTSERIES S," +
        "ARTSERTIP T,ARTICALM M,VENALBARANES V,CLIREFART R,VENPEDIDOS P" +
        " WHERE ARTICULO=A.CODIGO AND ARTICULO*=S.ARTICULO AND " +
        "ARTSERIE*=S.SERIE AND S.TIPO=T.CODIGO " +
        "AND ARTICULO*=M.ARTICULO AND ALMACEN*=M.ALMACEN " +
        "AND ANYO=V.ANYO AND SERIE=V.SERIE AND NUMERO=V.NUMERO " +
        "AND V.CLIENTE*=R.CLIENTE AND ARTICULO*=R.ARTICULO " +
        "AND PEDANYO=P.ANYO AND PEDSERIE=P.SERIE AND PEDNUMERO=P.NUMERO " +
        "AND TIPOLIN<>'I' ORDER BY ANYO,SERIE,NUMERO,LINEA " +
        "INDEX ANYO=?,SERIE=?,NUMERO=?"
      );
    int column = 1;
    lineQuery.set(column++, query.get("ANYO"));
    lineQuery.set(column++, query.get("SERIE"));
    lineQuery.set(column++, query.get("NUMERO"));
    // Grouping is used when the customer has FARTAGRUP. Only ungrouped notes let a subclass put
    // rows ahead of the lines through fillBuffer.
    Map groups = null;
    if (query.getBoolean("C.FARTAGRUP"))
      groups = new LinkedHashMap();
    if (groups == null)
      fillBuffer(buffer);
    for (lineQuery.run(); lineQuery.hasNext(); lineQuery.next()) {
      SQLRow row = readLineRow();
      // Permitir al procesador derivado completar la línea
      onLineRow(row);
      if (groups != null) {
        // Agrupar líneas cuyo artículo coincida en precio, descuentos e IVA
        if (row.isNull("ARTICULO")) {
          row.set("NOMBRE", buildDescription());
          // Lines with no article are keyed by their line number, so they are never merged and
          // keep their place in insertion order.
          groups.put(lineQuery.get("LINEA").toString(), row);
        } else {
          // The first line with a given key becomes the summary row. Later lines only add to it
          // and are not emitted themselves.
          String key = groupKey(row);
          SQLRow dup = (SQLRow) groups.get(key);
          if (dup == null) {
            // La primera línea del grupo fija la descripción
            row.set("NOMBRE", buildDescription());
            // GRUPO counts the lines merged into the row, starting at 1.
            row.set("GRUPO", Integer.valueOf(1));
            groups.put(key, row);
          } else {
            BigDecimal units = dup.getBigDecimal("UNIDADES");
            units = units.add(row.getBigDecimal("UNIDADES"));
            // Boxes are summed as stored and then recomputed by boxCount from the summed units and
            // the article's box size.
            Integer boxes = dup.getInt("CAJAS") + row.getInt("CAJAS");
            dup.add("GRUPO", 1);
            dup.set("UNIDADES", units);
            dup.set("CAJAS", StockLookup.boxCount(units,
              lineQuery.getBigDecimal("A.UNICAJA"), boxes));
            // Actualizar el grupo y añadir el número de serie de la línea
            onGroupRow(dup);
            // The series of each merged line is appended to the summary row. The first line's
            // series was already set when the row was read.
            appendArtSerie(dup, row.getString("ARTSERIE"));
          }
        }
      } else {
        // Componer la descripción de la línea
        row.set("NOMBRE", buildDescription());
        // Reflejar número de serie asignado al producto
        appendLabel(row);
        buffer.add(row);
      }
    }
    if (groups == null)
      return;
    // Incorporar el resumen de las líneas agrupadas en la salida
    for (Iterator<SQLRow> it = groups.values().iterator(); it.hasNext();) {
      SQLRow row = it.next();
      // Añadir los números de serie a la descripción del artículo
      decorateName(row);
      buffer.add(row);
    }
  }


  /** Permite al procesador derivado añadir filas al búfer antes de las líneas */
  protected void fillBuffer(RingDeque deque) {}


  private SQLRow readLineRow() {
    String articulo = lineQuery.getString("ARTICULO");
    BigDecimal units = lineQuery.getBigDecimal("UNIDADES");
    BigDecimal unicaja = lineQuery.getBigDecimal("A.UNICAJA");
    Integer boxes = lineQuery.getInteger("CAJAS");
    // Número de serie sólo si su tipo se imprime
    String artserie = null;
    if (lineQuery.getBoolean("T.IMPRIMIR"))
      artserie = lineQuery.getString("ARTSERIE");
    SQLRow row = newRow();
    row.set("ARTICULO", articulo);
    row.set("ARTSERIE", artserie);
    row.set("CADUCIDAD", lineQuery, "S.CADUCIDAD");
    row.set("UBICACION", readUbicacion());
    row.set("SUREFERENCIA", lineQuery, "R.REFERENCIA");
    row.set("UNIDADES", lineQuery);
    row.set("MEDIDA", lineQuery, "A.MEDIDA");
    row.set("CAJAS", StockLookup.boxCount(units, unicaja, boxes));
    // A box size of zero or null leaves UNICAJA empty. Negative sizes are printed as positive
    // values.
    if (unicaja != null && unicaja.signum() != 0)
      row.set("UNICAJA", unicaja.abs());
    row.set("PRECIO", lineQuery);
    row.set("DESCUENTO", lineQuery);
    row.set("DTO1", lineQuery);
    row.set("DTO2", lineQuery);
    row.set("DTO3", lineQuery);
    row.set("TIPOIVA", lineQuery);
    row.set("ESCALAV", readEscalaV());
    row.set("REQUIV", lineQuery, "A.REQUIV");
    Object year = lineQuery.get("PEDANYO");
    Object serie = lineQuery.get("PEDSERIE");
    Object number = lineQuery.get("PEDNUMERO");
    Object reference = lineQuery.get("P.REFERENCIA");
    // The order number is shown only when year, series and number are all present. Mode A gives
    // e.g. "24.A.15 (REF)", N gives "24.A.15", and R gives "REF".
    if (year != null && serie != null && number != null) {
      StringBuilder out = new StringBuilder();
      if (pedidoMode.equals("N") || pedidoMode.equals("A"))
        out.append(year + "." + serie + "." + number);
      else
        assert pedidoMode.equals("R");
      if (reference != null) {
        if (pedidoMode.equals("A"))
          out.append(" (" + reference + ")");
        else if (pedidoMode.equals("R"))
          out.append(reference);
        else
          assert pedidoMode.equals("N");
      }
      // Mode R with no order reference yields an empty text, which is stored as null.
      row.set("PEDNUMERO", out.length() > 0 ? out.toString() : null);
    }
    return row;
  }


  private String readUbicacion() {
    String ubicarti = lineQuery.getString("S.UBICACION");
    if (ubicarti != null)
      return ubicarti;
    return lineQuery.getString("M.UBICACION");
  }


  private Integer readEscalaV() {
    // Escala por defecto si el artículo no tiene escala propia
    Integer escalaV = lineQuery.getInteger("A.ESCALAV");
    if (escalaV != null)
      return escalaV;
    return defaultEscalaV;
  }


  private String groupKey(SQLRow row) {
    StringBuilder out = new StringBuilder();
    out.append(row.getString("ARTICULO"));
    // Distinguir líneas en parte por el campo serie si se utiliza
    if (serieInName && serieSuppressed && !row.isNull("ARTSERIE"))
      out.append(" " + row.get("ARTSERIE"));
    // Incorporar precio, descuentos y tipo de IVA a la clave
    out.append(" " + row.getBigDecimal("PRECIO"));
    out.append(" " + row.getBigDecimal("DTO1"));
    out.append(" " + row.getBigDecimal("DTO2"));
    out.append(" " + row.getBigDecimal("DTO3"));
    out.append(" " + row.getInt("TIPOIVA"));
    // Distinguir líneas con distinta observación
    if (lineQuery.get("OBSERV") != null)
      out.append(" " + lineQuery.get("OBSERV").hashCode());
    return out.toString();
  }


  private void appendArtSerie(SQLRow row, String artserie) {
    if (artserie == null)
      return;
    String dup = row.getString("ARTSERIE");
    if (dup == null)
      // Incluir el número de serie del producto en la fila
      row.set("ARTSERIE", artserie);
    else if (!dup.equals(artserie)) {
      assert !serieSuppressed;
      String comma = ", ";
      // Checks whether the series is already in the comma list as a whole entry. For "A1, B2, C3",
      // "B2" matches the middle test and "A1" matches the start test, while "A" matches none.
      if (dup.contains(comma + artserie + comma) ||
          dup.startsWith(artserie + comma) ||
          dup.endsWith(comma + artserie))
        return; // La serie ya se encuentra en el conjunto
      // Añadir la serie a las mostradas en la línea
      row.set("ARTSERIE", dup + comma + artserie);
    }
  }


  private void appendLabel(SQLRow flag) {
    // Informar del número de serie asignado a la línea
    String label = serieSuffix();
    if (label != null)
      flag.set("NOMBRE", flag.get("NOMBRE") + label);
  }


  private void decorateName(SQLRow row) {
    // Generar la información de series tras descripción del producto
    if (serieLabel != null && !row.isNull("ARTSERIE")) {
      StringBuilder out = new StringBuilder();
      out.append(row.get("NOMBRE") + "\n");
      out.append(serieLabel + ": " + row.get("ARTSERIE"));
      if (caducidadLabel != null && !row.isNull("CADUCIDAD"))
        out.append(". " + caducidadLabel + ": ").append(
          expiryFormat.format(row.getDate("CADUCIDAD")));
      row.set("NOMBRE", out.toString());
    }
  }


  /** Recoge columnas adicionales asociadas a cada línea del albarán */
  protected String extraLineColumns() {
    return "";
  }


  /** Transfiere cualquier dato relevante de la línea a la fila de salida */
  protected void onLineRow(SQLRow row) {}


  /** Actualiza la fila resumen tras sumarle otra línea del grupo */
  protected void onGroupRow(SQLRow row) {}


  private void loadForm() throws SQLException {
    if (formStatement == null) {
      Iterator it = FORM_FIELDS.iterator();
      StringBuilder sql = new StringBuilder("SELECT ");
      // Calls next() without checking hasNext, relying on FORM_FIELDS never being empty.
      sql.append(it.next());
      while (it.hasNext())
        sql.append("," + it.next());
      sql.append(" FROM FORVENALB F,MEMBRETES M");
      sql.append(" WHERE CODIGO=? AND MEMBRETE=M.CODIGO");
      formStatement = prepareStatement2(sql.toString());
    }
    // A format passed in the call overrides both the customer's and the series' format.
    Integer form = formato;
    if (form == null) {
      // Formato del cliente o, si no tiene, el de la serie
      form = query.getInteger("C.FORVENALB");
      if (form == null)
        form = query.getInteger("V.FORMATO");
    }
    // FORMATO is set before the early return, because setNulls has already cleared it for this
    // row.
    outRow.set("FORMATO", form);
    // Consecutive notes with the same format skip the query, and the option fields read below keep
    // their values from the earlier note.
    if (valuesEqual(lastFormat, form))
      return;
    // Leer el formato sólo si cambia respecto al anterior
    formStatement.setObject(1, form);
    ResultSet rs = formStatement.executeQuery();
    // Assumes the format code exists in FORVENALB with a matching letterhead; the result of next()
    // is not checked.
    rs.next();
    lastFormat = form;
    // Leer las opciones del formato
    pedidoMode = rs.getString("F.PEDIDOSDES");
    language = rs.getString("F.ARTIDIOMA");
    serieInName = rs.getBoolean("F.XARTSERIE");
    serieSuppressed = rs.getBoolean("F.YARTSERIE");
    // A series label is kept only when series numbers are shown and the second option is off. With
    // both on, the series goes into the grouping key instead.
    if (serieInName && !serieSuppressed)
      serieLabel = rs.getString("F.ARTSERIE");
    else
      serieLabel = null;
    // Expiry dates are printed only together with a series label, so caducidadLabel is never set
    // without serieLabel.
    if (serieLabel != null && rs.getBoolean("F.XCADUCIDAD")) {
      caducidadLabel = rs.getString("F.CADUCIDAD");
      expiryFormat = new SimpleDateFormat(rs.getString("F.FFECHACAD"));
    } else {
      caducidadLabel = null;
      expiryFormat = null;
    }
    this.surefLabel = null;
    if (rs.getBoolean("F.XSUREFERENCIA") && !rs.getBoolean("F.YSUREFERENCIA"))
      surefLabel = rs.getString("F.SUREFERENCIA");
    cbarrasLabel = rs.getBoolean("F.XCBARRAS") ?
      rs.getString("F.CBARRAS") : null;
    referenceEnabled = rs.getBoolean("F.XREFERENCIA");
    projectEnabled = rs.getBoolean("F.XPROYECTO");
    // Format columns and images are copied only on the first note that uses this format in the
    // run.
    if (formatSeen.add(form.intValue())) {
      for (Iterator<String> it = FORM_FIELDS.iterator(); it.hasNext();)
        outRow.set(it.next(), rs);
      // Mostrar la referencia si se imprime la referencia o el proyecto
      outRow.set("F.XREFERENCIA", Boolean.valueOf(
        referenceEnabled || projectEnabled));
      // Cargar la imagen de fondo y el logotipo del formato
      loadImage((Integer) rs.getObject("F.IMAGENFONDO"), "IF.IMAGEN");
      loadImage((Integer) rs.getObject("F.LOGOTIPO"), "L.IMAGEN");
    }
  }


  private void loadImage(Integer codigo, String column) throws SQLException {
    // Background and logo images share one seen-set. An image code already loaded under one column
    // is not loaded again for the other.
    if (codigo != null && logoSeen.add(codigo.intValue())) {
      if (logoStatement == null)
        logoStatement = prepareStatement2(
          "SELECT IMAGEN FROM LOGOTIPOS WHERE CODIGO=?");
      logoStatement.setObject(1, codigo);
      ResultSet rs = logoStatement.executeQuery();
      rs.next();
      // Almacenar los datos de la imagen
      outRow.set(column, rs, "IMAGEN");
    }
  }


  private String buildDescription() throws SQLException {
    StringBuilder out = new StringBuilder();
    String articulo = lineQuery.getString("ARTICULO");
    String cbarras = lineQuery.getString("A.CBARRAS");
    String observ = lineQuery.getString("OBSERV");
    String surefer = surefixReference();
    // Lines without an article use their own NOMBRE. Otherwise the text is the description in the
    // format's language, then the article's description, then the article's name.
    if (articulo == null) {
      // Línea sin artículo: usar su propio nombre
      out.append(lineQuery.getString("NOMBRE"));
    } else {
      if (langStatement == null)
        langStatement = prepareStatement2(
          "SELECT DESCRIP FROM ARTIDIOMAS WHERE ARTICULO=? AND IDIOMA=?");
      langStatement.setObject(1, articulo);
      langStatement.setObject(2, language);
      ResultSet rs = langStatement.executeQuery();
      if (rs.next())
        // Añadir descripción alternativa en el idioma del formato
        out.append(rs.getString("DESCRIP"));
      else {
        String descrip = lineQuery.getString("A.DESCRIP");
        if (descrip == null)
          descrip = lineQuery.getString("A.NOMBRE");
        out.append(descrip);
      }
    }
    // Añadir observación de línea tras descripción del producto
    if (observ != null)
      out.append(" " + observ);
    // Añadir la referencia del cliente
    if (surefer != null)
      out.append(surefer);
    // Añadir el código de barras
    if (cbarrasLabel != null && cbarras != null)
      out.append("\n" + cbarrasLabel + ": " + cbarras);
    return out.toString();
  }


  /** Recupera los datos de un número de serie de la línea activa */
  protected String serieSuffix() {
    // Nothing is added when there is no series label or the line's series type is not printed.
    if (serieLabel == null || !lineQuery.getBoolean("T.IMPRIMIR"))
      return null;
    StringBuilder out = new StringBuilder();
    out.append("\n" + serieLabel + ": " + lineQuery.getString("ARTSERIE"));
    XDate expiry = lineQuery.getDate("S.CADUCIDAD");
    if (caducidadLabel != null && expiry != null)
      out.append(". " + caducidadLabel + ": ").append(
        expiryFormat.format(expiry));
    return out.toString();
  }


  private String surefixReference() {
    // Referencia del artículo para el cliente
    String surefer = lineQuery.getString("R.REFERENCIA");
    if (surefLabel != null && surefer != null)
      return "\n" + surefLabel + ": " + surefer;
    return null;
  }


  /** Devuelve la observación del albarán */
  protected String readObserv() {
    return query.getString("OBSERV");
  }


  private void copyContactFields() {
    // If the note has its own delivery name, all delivery fields come from the note ("E" columns).
    // Otherwise they all come from the customer ("C.E" columns), so the two sources are never
    // mixed.
    String prefix = query.get("ENOMBREF") == null ? "C.E" : "E";
    for (String field: CONTACT_FIELDS) {
      // Leer la dirección de entrega y la información de contacto
      outRow.set("E" + field, query, prefix + field);
      outRow.set(field, query, "CX." + field);
    }
    // Comprobar si la dirección de entrega coincide con la del cliente
    boolean same = true;
    for (String field: CONTACT_FIELDS)
      if (!valuesEqual(outRow.getString("E" + field),
           outRow.getString(field))) {
        same = false;
        break;
      }
    // When all eight delivery fields equal the customer's contact fields, only the delivery copy
    // is kept.
    if (same)
      // Suprimir dirección repetida en el albarán
      for (String field: CONTACT_FIELDS)
        outRow.setNull(field);
  }


  /** Devuelve el teléfono de entrega o, si no hay, los del cliente */
  protected String readPhone() {
    String cxphone = query.getString("CX.TELEFONO1");
    // Teléfono de entrega del albarán o del cliente
    String phone = query.getString("ETELEFONO");
    // A delivery phone equal to the customer's first phone is skipped, so the fallback lists the
    // customer phones instead. For example, with phones 111 and 222 the result is "111, 222".
    if (phone != null && !phone.equals(cxphone))
      return phone;
    phone = query.getString("C.ETELEFONO");
    if (phone != null && !phone.equals(cxphone))
      return phone;
    // Recurrir si falta, a los teléfonos de contacto
    StringBuilder res = new StringBuilder();
    if (cxphone != null)
      res.append(cxphone);
    phone = query.getString("CX.TELEFONO2");
    if (phone != null) {
      if (res.length() > 0)
        res.append(", ");
      res.append(phone);
    }
    return res.length() == 0 ? null : res.toString();
  }


  private String readReference() {
    String reference = null;
    String project = null;
    if (referenceEnabled)
      reference = query.getString("REFERENCIA");
    if (projectEnabled)
      project = query.getString("Y.NOMBRE");
    if (reference == null)
      return project;
    // With reference "R1" and project "P", the result is "R1 - P". Either one alone is returned as
    // is, and null comes back when both are off or empty.
    return project == null ? reference : reference + " - " + project;
  }


  private void copyMail() {
    // Mail fields stay null in batch mode, because setNulls cleared them and they are not
    // refilled.
    if (batchIterator == null) {
      // Datos de correo del representante, salvo en exportación múltiple
      outRow.set("R.EMAIL", query, "RX.EMAIL");
      outRow.set("R.MAILBCC", query);
      outRow.set("R.MAILSMTP", query);
      outRow.set("R.MAILPORT", query);
      outRow.set("R.MAILSECUR", query);
      outRow.set("R.MAILTRUST", query);
      outRow.set("R.MAILUSER", query);
      outRow.set("R.MAILPASS", query);
    }
  }


  @Override
  public SQLRow nextRow() throws SQLException {
    // Lines queued by loadLines are handed out before the next header. The stream is therefore
    // each header row followed by its lines.
    if (!buffer.isEmpty())
      return (SQLRow) buffer.removeFirst();
    if (!advanceBatch())
      return null;
    // Generar el campo que define si se calcula el Iva del albarán
    boolean iva = query.getBoolean("C.IVA") && !query.getBoolean("S.EXENTO");
    // Clears every column, including the F./M. format fields and images. loadForm only refills
    // those the first time a format code appears in a run, so later notes with the same format
    // come out with them null.
    outRow.setNulls();
    // Indicar si el albarán está pendiente de imprimir
    outRow.set("PENDIENTE", query, "IMPRIMIR");
    outRow.set("ANYO", query);
    outRow.set("SERIE", query);
    outRow.set("NUMERO", query);
    outRow.set("CLIENTE", query);
    outRow.set("DNICIF", query, "CX.DNICIF");
    outRow.set("TELEFONO", readPhone());
    outRow.set("FECHA", query);
    // Forma de pago del albarán
    outRow.set("FORMAPAGO", query, "F.NOMBRE");
    outRow.set("FPOBSERV", query, "F.OBSERV");
    outRow.set("PROVEEDOR", query, "C.PROVEEDOR");
    outRow.set("IVA", Boolean.valueOf(iva));
    outRow.set("REQUIV", query, "C.REQUIV");
    // A Boolean passed in the call overrides the customer's ALBVALOR setting.
    outRow.set("ALBVALOR", albValor != null ? albValor : query.get("C.ALBVALOR"));
    for (int i = 1; i <= 4; i++) {
      outRow.set("IVAPOR" + i, readIvaPor(i));
      outRow.set("RECPOR" + i, query, "I.RECPOR" + i);
    }
    outRow.set("DTOCOM", query);
    outRow.set("DTOESP", query);
    outRow.set("DTOPPAG", query);
    outRow.set("MONEDA", query, "M.SIMBOLO");
    outRow.set("PORTES", query);
    outRow.set("EMBALAJES", query);
    outRow.set("REPRESENTANTE", query, "RX.NOMBREF");
    outRow.set("RUTA", query, "CLIRUTAS.NOMBRE");
    outRow.set("AGENCIA", query, "TX.NOMBREF");
    outRow.set("TPORTES", query, "P.NOMBRE");
    // Omitir bultos y peso a cero
    Integer tempBultos = query.getInteger("BULTOS");
    // A zero for packages or weight is printed as empty, the same as a missing value.
    if (tempBultos != null && tempBultos.intValue() == 0)
      tempBultos = null;
    BigDecimal tempPeso = query.getBigDecimal("PESO");
    if (tempPeso != null && tempPeso.signum() == 0)
      tempPeso = null;
    outRow.set("BULTOS", tempBultos);
    outRow.set("PESO", tempPeso);
    outRow.set("VOLUMEN", query);
    outRow.set("OBSERV", readObserv());
    outRow.set("FIRMA", query);
    outRow.set("FACMAIL", query, "C.FACMAIL");
    // Copias indicadas en la llamada o, si no, las del cliente
    outRow.set("NUMCOPIAS", numCopias != null ? numCopias :
      query.get("C.NCOPIASA"));
    // Copiar las direcciones de entrega y del cliente
    copyContactFields();
    // Copiar los datos de correo del representante
    copyMail();
    // Cargar los datos del formato del albarán
    loadForm();
    outRow.set("REFERENCIA", readReference());
    // Rellenar campos adicionales en la fila del albarán
    prepareRow(outRow);
    // Recopilar las líneas del albarán en el búfer
    loadLines();
    // Pasar al siguiente albarán
    query.next();
    return outRow;
  }


  /** Avanza al siguiente albarán, consultando la siguiente clave en exportación múltiple */
  private boolean advanceBatch() {
    // In a batch, each key re-runs the same parameterised query. A key with no matching note
    // leaves hasNext false, so the loop moves on to the next key instead of ending the batch.
    while (query == null || !query.hasNext()) {
      if (batchIterator == null || !batchIterator.hasNext())
        return false;
      XArray keys = (XArray) batchIterator.next();
      assert keys.size() == 3;
      // The keys are bound as parameters 1 to 3 in the order year, series, number. This matches
      // the "ANYO=? AND SERIE=? AND NUMERO=?" prefix that buildSelect puts first in the WHERE
      // clause.
      for (int i = 0; i < 3; i++)
        query.set(i + 1, keys.get(i));
      query.run();
    }
    return true;
  }


  private BigDecimal readIvaPor(int index) {
    // Porcentaje de IVA de la factura o, si falta, el de la serie
    BigDecimal ivapor = query.getBigDecimal("I.IVAPOR" + index);
    if (ivapor != null)
      return ivapor;
    return query.getBigDecimal("S.IVAPOR" + index);
  }


  /** Cierra las consultas y libera los recursos asociados */
  @Override
  public void close() throws SQLException {
    // Forgetting the last format makes the next run re-read it, even when the code is the same.
    lastFormat = null;
    batchIterator = null;
    closeResource(query);
    query = null;
    closeResource(lineQuery);
    lineQuery = null;
    closeResource(formStatement);
    formStatement = null;
    closeResource(langStatement);
    langStatement = null;
    closeResource(logoStatement);
    logoStatement = null;
    formatSeen.clear();
    logoSeen.clear();
  }

}
