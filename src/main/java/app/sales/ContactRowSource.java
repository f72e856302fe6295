/*
 * Builds a contact listing in two passes that share a temporary #PERSONAL table. On the first
 * pass, run reads thirteen parameters and walks CONTACTOS, then OPERCLIENTES, or only the one the
 * type code selects. Each record is kept only if a prepared existence query finds a matching
 * segment line and the reject query finds none, and kept records are inserted into #PERSONAL. On
 * the second pass, run reads eight parameters and reopens #PERSONAL along with optional
 * segment-detail queries. nextRow then emits each person row followed by that person's segment
 * rows, all through one reused SQLRow of the static rowType.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.XArray;
import lib.util.XDate;

public class ContactRowSource extends RowSource {

  /**
   * Open cursor over CONTACTOS during the first pass; close() releases it and sets it to null.
   */
  private SQLQuery contacts;
  private SQLQuery operatorClients;
  /**
   * Second-pass cursor over #PERSONAL, which drives nextRow.
   */
  private SQLQuery personal;
  /**
   * Segment-detail query for the current contact; it has two placeholders and is rerun by
   * buildPersonalRow for each person of type 0 to 6.
   */
  private SQLQuery contactSegments;
  /**
   * Segment-detail query for the current operator client; it has one placeholder and is rerun for
   * each person of type 7.
   */
  private SQLQuery clientSegments;
  /**
   * Set by either pass; decides whether buildSegmentRow fills OBSERV.
   */
  private boolean withObservations;

  /**
   * Existence check against CONTACTOSEG using the accepted segments; it is never null while
   * contacts are read.
   */
  private PreparedStatement contactSegmentStatement;
  /**
   * Existence check using the rejected segments; it is null when no reject segments were given.
   */
  private PreparedStatement contactFilterStatement;
  private PreparedStatement clientSegmentStatement;
  private PreparedStatement clientFilterStatement;
  /**
   * Insert into #PERSONAL, prepared only after createPersonalTable has created the table.
   */
  private PreparedStatement personalInsert;

  /**
   * A letter's index in this string is the numeric TIPO stored in #PERSONAL, so C is 0 and L is 7.
   * Index 7 is reserved for operator clients.
   */
  private final String typeCodes = "CPARBOXL";
  /**
   * A single row instance is reused by every nextRow call, so callers must read a row before
   * asking for the next one.
   */
  private final SQLRow row = newRowOf(rowType);

  /**
   * Closes whatever an earlier run left open, then unwraps the one-element parameter list and
   * dispatches to the first-pass or second-pass reader.
   */
  @Override
  public void run(XArray parameters) throws SQLException {
    close();
    assert parameters.size() == 1;
    Iterator it = ((XArray) parameters.get(0)).iterator();
    if (isFirstPass()) {
      readParameters(it);
    } else {
      readSegmentParameters(it);
    }
  }

  /**
   * Reads the thirteen first-pass values in fixed order; that count is what getRowType uses to
   * tell the passes apart. The asignado value is read only to keep the iterator aligned.
   */
  private void readParameters(Iterator it) throws SQLException {
    XDate fechaDesde = XDate.get(it.next());
    XDate fechaHasta = XDate.get(it.next());
    Integer operario = (Integer) it.next();
    String observ = (String) it.next();
    withObservations = (Boolean) it.next();
    XArray segmentosAdd = (XArray) it.next();
    XArray segmentosReject = (XArray) it.next();
    String asignado = (String) it.next();
    String tipo = (String) it.next();
    Integer codigo = (Integer) it.next();
    String order = (String) it.next();
    boolean distinto = (Boolean) it.next();
    XArray tiposComprobar = (XArray) it.next();
    assert !it.hasNext();
    
    loadContacts(tipo,codigo,fechaDesde,fechaHasta,operario,observ,order,
        distinto,tiposComprobar,segmentosAdd,segmentosReject);
  }

  private void loadContacts(String tipo, Integer codigo, XDate fechaDesde,
     XDate fechaHasta, Integer operario, String observ, String order, 
     boolean distinto, XArray tiposComprobar, 
     XArray segmentosAdd, XArray segmentosReject) throws SQLException {
    assert tipo == null || this.typeCodes.contains(tipo);
    // Requiring length 1 matters because contains alone would accept a substring such as "CP".
    if (tipo != null
        && (tipo.length() != 1 || this.typeCodes.indexOf(tipo) < 0)) {
      throw new SQLException();
    }
    // The table must exist before any insert; an invalid order value throws here, before any query
    // is opened.
    createPersonalTable(order);
    // One progress counter spans both loops, so numbering continues from contacts into operator
    // clients.
    int n = 1;
    if (tipo == null) {
      // Type checks are applied only when a single type was requested.
      tiposComprobar = null;
    }
    // Any type other than L reads CONTACTOS; a null type reads both sources, first contacts and
    // then operator clients.
    if (tipo == null || !"L".equals(tipo)) {
      contactSegmentStatement = prepareContactSegments(segmentosAdd,
          fechaDesde,fechaHasta,operario,observ,false);
      contactFilterStatement = prepareContactSegments(segmentosReject,
          fechaDesde,fechaHasta,operario,observ,true);
      openContactsQuery(tipo,codigo,distinto,tiposComprobar);
      while (contacts.hasNext()) {
        showProgress("Leyendo",n++);
        // A contact needs at least one matching segment line and no rejected one. With no accepted
        // segments given, any segment line inside the date, operator and observation limits is
        // enough.
        if (hasContactSegment() && !hasContactFilter()) {
          int t = this.typeCodes.indexOf(contacts.getString("TIPO"));
          // CONTACTOS is expected to hold only the first seven letters; L belongs to operator
          // clients.
          assert t >= 0 && t <= 6;
          insertPersonal(t,
              contacts.getInteger("CODIGO"),
              contacts.getString("NOMBREF"),
              contacts.getString("NOMBREC"),
              contacts.getString("DOMICILIO"),
              contacts.getString("DOMICILIO2"),
              contacts.getString("CPOSTAL"),
              contacts.getString("POBLACION"),
              contacts.getString("PROVINCIA"),
              contacts.getString("CODPAIS"),
              contacts.getString("PAIS"),
              contacts.getString("DNICIF"),
              contacts.getString("TELEFONO1"),
              contacts.getString("TELEFONO2"),
              contacts.getString("FAX"),
              contacts.getString("EMAIL"),
              contacts.getString("WEB"),
              contacts.getString("CONTACTO")
          );
        }
        contacts.next();
      }
    }
    // Operator clients are stored with TIPO 7. Their source has a single TELEFONO column, so
    // TELEFONO2 is passed as null.
    if (tipo == null || "L".equals(tipo)) {
      clientSegmentStatement = prepareClientSegments(segmentosAdd,
          fechaDesde,fechaHasta,operario,observ,false);
      clientFilterStatement = prepareClientSegments(segmentosReject,
          fechaDesde,fechaHasta,operario,observ,true);
      openOperatorClientsQuery(operario,distinto,tiposComprobar);
      while (operatorClients.hasNext()) {
        showProgress("Leyendo",n++);
        if (hasClientSegment() && !hasClientFilter()) {
          insertPersonal(7,
              operatorClients.getInteger("CODIGO"),
              operatorClients.getString("NOMBREF"),
              operatorClients.getString("NOMBREC"),
              operatorClients.getString("DOMICILIO"),
              operatorClients.getString("DOMICILIO2"),
              operatorClients.getString("CPOSTAL"),
              operatorClients.getString("POBLACION"),
              operatorClients.getString("PROVINCIA"),
              operatorClients.getString("CODPAIS"),
              operatorClients.getString("PAIS"),
              operatorClients.getString("DNICIF"),
              operatorClients.getString("TELEFONO"),
              null,
              operatorClients.getString("FAX"),
              operatorClients.getString("EMAIL"),
              operatorClients.getString("WEB"),
              operatorClients.getString("CONTACTO")
          );
        }
        operatorClients.next();
      }
    }
  }

  /**
   * Creates the temporary #PERSONAL table and prepares its insert statement.
   * @param order "CODIGO", "NOMBREF", or "NOMBREC"
   * @throws SQLException if the order is not valid or the operation fails.
   */
  private void createPersonalTable(String order) throws SQLException {
    // The table holds the same columns that insertPersonal fills, in the same order.
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE #PERSONAL (");
    sb.append("TIPO       TINYINT NOT NULL,");
    sb.append("CODIGO     INTEGER NOT NULL,");
    sb.append("NOMBREF    CHAR(40) NOT NULL,");
    sb.append("NOMBREC    CHAR(40),");
    sb.append("DOMICILIO  CHAR(40),");
    sb.append("DOMICILIO2 CHAR(40),");
    sb.append("CPOSTAL    CHAR(8),");
    sb.append("POBLACION  CHAR(40),");
    sb.append("PROVINCIA  CHAR(40),");
    sb.append("CODPAIS    CHAR(2),");
    sb.append("PAIS       CHAR(40),");
    sb.append("DNICIF     CHAR(15),");
    sb.append("TELEFONO   CHAR(15),");
    sb.append("TELEFONO2  CHAR(15),");
    sb.append("FAX        CHAR(15),");
    sb.append("EMAIL      CHAR(120),");
    sb.append("WEB        CHAR(40),");
    sb.append("CONTACTO   CHAR(40),");
    // The key is TIPO followed by the chosen order column, with CODIGO last when it is not the
    // order column. For example, order NOMBREF gives PRIMARY KEY (TIPO,NOMBREF,CODIGO). A second
    // insert with the same key values fails.
    sb.append("PRIMARY KEY (TIPO,");
    if ("CODIGO".equals(order)) {
      sb.append("CODIGO))");
    } else if ("NOMBREF".equals(order)) {
      sb.append("NOMBREF,CODIGO))");
    } else if ("NOMBREC".equals(order)) {
      sb.append("NOMBREC,CODIGO))");
    } else {
      throw new SQLException();
    }
    // The statement is closed as soon as the DDL has run; only the prepared insert is kept.
    try (Statement st = createStatement2()) {
      st.executeUpdate(sb.toString());
    }
    this.personalInsert = prepareInsert("#PERSONAL",
        new String[]{
          "TIPO","CODIGO","NOMBREF","NOMBREC","DOMICILIO","DOMICILIO2",
          "CPOSTAL","POBLACION","PROVINCIA","CODPAIS","PAIS","DNICIF",
          "TELEFONO","TELEFONO2","FAX","EMAIL","WEB","CONTACTO",
        });
  }

  /**
   * Opens the contacts cursor. It can join the TIPOS_COMPROBAR check and narrow the INDEX clause
   * to one type and, optionally, one code.
   */
  private void openContactsQuery(String tipo, Integer codigo, boolean distinto,
      XArray tiposComprobar) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT TIPO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,DOMICILIO2,");
    sb.append("CPOSTAL,POBLACION,PROVINCIA,CODPAIS,PAIS,DNICIF,");
    sb.append("TELEFONO1,TELEFONO2,FAX,EMAIL,WEB,CONTACTO ");
    sb.append("FROM CONTACTOS");
    // The type check joins only for C, P or A. For any other type, tiposComprobar is cleared here
    // so that no placeholders are bound below.
    if (tipo != null && tiposComprobar != null) {
      String tableName = tableForCode(tipo);
      if (tableName == null) {
        tiposComprobar = null;
      } else {
        sb.append(",TIPOS_COMPROBAR (");
        // The first argument is the first three letters of the table plus TIPOS; for example,
        // PROVEEDOR gives 'PROTIPOS'.
        sb.append("'"+tableName.substring(0,3)+"TIPOS',");
        sb.append("'"+tableName+"',CODIGO,?,?)");
        sb.append(" WHERE TIPOS_COMPROBAR");
      }
    }
    sb.append(" ORDER BY TIPO,CODIGO");
    // The type is quoted into the INDEX clause; loadContacts has already limited it to one letter
    // of typeCodes.
    if (tipo != null) {
      sb.append(" INDEX TIPO='"+tipo+"'");
      if (codigo != null) {
        sb.append(",CODIGO="+codigo);
      }
    }
    this.contacts = newQuery(sb.toString());
    // Placeholder 1 takes distinto and placeholder 2 the list of types, matching the two ? marks
    // appended above.
    if (tipo != null && tiposComprobar != null) {
      this.contacts.set(1,distinto);
      this.contacts.set(2,tiposComprobar);
    }
    this.contacts.run();
  }

  /**
   * Returns null for the letters that have no TIPOS_COMPROBAR support, which disables the check.
   */
  private String tableForCode(String tipo) {
    if (tipo.equals("C")) {
      return "CLIENTE";
    }
    if (tipo.equals("P")) {
      return "PROVEEDOR";
    }
    if (tipo.equals("A")) {
      return "ACREEDOR";
    }
    return null;
  }

  /**
   * Operator clients reach TIPOS_COMPROBAR only when tiposComprobar is non-null, and loadContacts
   * clears it when no type was chosen, so in practice only for type L.
   */
  private void openOperatorClientsQuery(Integer operario, boolean distinto,
      XArray tiposComprobar) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT OPERARIO,CODIGO,NOMBREF,NOMBREC,DOMICILIO,");
    sb.append("DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,CODPAIS,");
    sb.append("PAIS,DNICIF,TELEFONO,FAX,EMAIL,WEB,CONTACTO ");
    sb.append("FROM OPERCLIENTES");
    if (tiposComprobar != null) {
      sb.append(",TIPOS_COMPROBAR (");
      sb.append("'OPERCLITIPOS','CLIENTE',CODIGO,?,?)");
      sb.append(" WHERE TIPOS_COMPROBAR");
    }
    sb.append(" ORDER BY OPERARIO");
    // Without an operator, every OPERCLIENTES row is read in OPERARIO order.
    if (operario != null) {
      sb.append(" INDEX OPERARIO="+operario);
    }
    this.operatorClients = newQuery(sb.toString());
    if (tiposComprobar != null) {
      this.operatorClients.set(1,distinto);
      this.operatorClients.set(2,tiposComprobar);
    }
    this.operatorClients.run();
  }

  /**
   * Builds a one-row existence probe. The WHERE part comes from segments, operator and observation
   * words, and CONTIP and CONCOD are bound per contact through the INDEX placeholders.
   */
  private PreparedStatement prepareContactSegments(XArray segmentos,
      XDate fechaDesde, XDate fechaHasta, Integer operario,
      String observ, boolean filter) throws SQLException {
    // A reject probe without segments would match every contact, so null stands for "reject
    // nothing".
    if (filter && (segmentos == null || segmentos.isEmpty())) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CONTIP FROM CONTACTOSEG");
    // pos marks the end of the fixed text; if the length is unchanged, no WHERE has been written
    // yet. For example, segments [3,5] with operator 12 give " WHERE (SEGTIPO=3 OR SEGTIPO=5) AND
    // OPERARIO=12".
    int pos = sb.length();
    appendSegmentFilter(sb,"WHERE",segmentos);
    if (operario != null) {
      sb.append((sb.length()==pos ? " WHERE " : " AND "));
      sb.append("OPERARIO="+operario);
    }
    appendObservationFilter(sb,(sb.length()==pos ? "WHERE" : "AND"),observ);
    sb.append(" ORDER BY CONTIP,CONCOD,FECHA,LINEA");
    // Both date bounds are exclusive: FECHA must be strictly after fechaDesde and strictly before
    // fechaHasta.
    sb.append(" INDEX CONTIP=?,CONCOD=?");
    if (fechaDesde != null) {
      sb.append(",FECHA>'"+fechaDesde+"'");
    }
    if (fechaHasta != null) {
      sb.append(",FECHA<'"+fechaHasta+"'");
    }
    PreparedStatement st = prepareStatement2(sb.toString());
    // Only the existence of a row matters, so a fetch size of 1 is enough.
    st.setFetchSize(1);
    return st;
  }

  /**
   * Prepares an statement to check whether a given client must be 
   * contained or rejected in the final list.
   * @param segmentos an array with contact segments (null = treat
   *    all clients as belonging to a segment).
   * @param fechaDesde date from (or null)
   * @param fechaHasta date to (or null)
   * @param operario operator code (or null for all operator clients).
   * @param observ words to look for in the OBSERV field (or null).
   * @param filter false if the statement checks for acceptable clients,
   *    or true if the statement checks for clients to reject.
   * @return a preparedStatement, or null if filter is true and there
   *    are no segments.
   * @throws SQLException if the operation fails.
   */
  private PreparedStatement prepareClientSegments(XArray segmentos,
      XDate fechaDesde, XDate fechaHasta, Integer operario,
      String observ, boolean filter) throws SQLException {
    if (filter && (segmentos == null || segmentos.isEmpty())) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT OPERARIO FROM OPERCLISEG");
    int pos = sb.length();
    appendSegmentFilter(sb,"WHERE",segmentos);
    appendObservationFilter(sb,(sb.length()==pos ? "WHERE" : "AND"),observ);
    // Here the operator limit goes into the INDEX clause rather than into a WHERE condition. This
    // leaves CLIENTE=? as the only placeholder in both branches.
    if (operario == null) {
      sb.append(" ORDER BY CLIENTE,FECHA,LINEA");
      sb.append(" INDEX CLIENTE=?");
    } else {
      sb.append(" ORDER BY OPERARIO,CLIENTE,FECHA,LINEA");
      sb.append(" INDEX OPERARIO="+operario+",CLIENTE=?");
    }
    if (fechaDesde != null) {
      sb.append(",FECHA>'"+fechaDesde+"'");
    }
    if (fechaHasta != null) {
      sb.append(",FECHA<'"+fechaHasta+"'");
    }
    PreparedStatement st = prepareStatement2(sb.toString());
    st.setFetchSize(1);
    return st;
  }

  /**
   * Binds the current contact's TIPO and CODIGO and reports whether the probe returns any row. The
   * contacts cursor must still be positioned on that contact.
   */
  private boolean hasContactSegment() throws SQLException {
    contactSegmentStatement.setObject(1,contacts.get("TIPO"));
    contactSegmentStatement.setObject(2,contacts.get("CODIGO"));
    return contactSegmentStatement.executeQuery().next();
  }

  /**
   * A missing reject probe means nothing is rejected.
   */
  private boolean hasContactFilter() throws SQLException {
    if (contactFilterStatement == null) {
      return false;
    }
    contactFilterStatement.setObject(1,contacts.get("TIPO"));
    contactFilterStatement.setObject(2,contacts.get("CODIGO"));
    return contactFilterStatement.executeQuery().next();
  }

  /**
   * Binds only the current operator client's CODIGO; any operator limit is already fixed in the
   * statement text.
   */
  private boolean hasClientSegment() throws SQLException {
    clientSegmentStatement.setObject(1,operatorClients.get("CODIGO"));
    return clientSegmentStatement.executeQuery().next();
  }

  private boolean hasClientFilter() throws SQLException {
    if (clientFilterStatement == null) {
      return false;
    }
    clientFilterStatement.setObject(1,operatorClients.get("CODIGO"));
    return clientFilterStatement.executeQuery().next();
  }

  /**
   * Parameters are set in the column order given to prepareInsert in createPersonalTable,
   * positions 1 to 18.
   */
  private void insertPersonal(int tipo, Integer codigo, String nombref,
     String nombrec, String domicilio, String domicilio2, String cpostal,
     String poblacion, String provincia, String codpais, String pais,
     String dnicif, String telefono, String telefono2, String fax, 
     String email, String web, String contacto
  ) throws SQLException {
    int pos = 1;
    personalInsert.setObject(pos++,tipo);
    personalInsert.setObject(pos++,codigo);
    personalInsert.setObject(pos++,nombref);
    // A null NOMBREC is stored as an empty string. This lets the row still fit the key when
    // NOMBREC is the order column.
    personalInsert.setObject(pos++,nombrec != null ? nombrec : "");
    personalInsert.setObject(pos++,domicilio);
    personalInsert.setObject(pos++,domicilio2);
    personalInsert.setObject(pos++,cpostal);
    personalInsert.setObject(pos++,poblacion);
    personalInsert.setObject(pos++,provincia);
    personalInsert.setObject(pos++,codpais);
    personalInsert.setObject(pos++,pais);
    personalInsert.setObject(pos++,dnicif);
    personalInsert.setObject(pos++,telefono);
    personalInsert.setObject(pos++,telefono2);
    personalInsert.setObject(pos++,fax);
    personalInsert.setObject(pos++,email);
    personalInsert.setObject(pos++,web);
    personalInsert.setObject(pos++,contacto);
    personalInsert.executeUpdate();
  }

  /**
   * Reads the eight second-pass values; segmentosReject is read only to keep the iterator aligned.
   */
  private void readSegmentParameters(Iterator it) {
    XDate fechaDesde = XDate.get(it.next());
    XDate fechaHasta = XDate.get(it.next());
    Integer operario = (Integer) it.next();
    String observ = (String) it.next();
    this.withObservations = (Boolean) it.next();
    XArray segmentosAdd = (XArray) it.next();
    XArray segmentosReject = (XArray) it.next();
    String asignado = (String) it.next();
    assert !it.hasNext();
    XArray segmentos;
    switch (asignado) {
      case "T": segmentos = new XArray(); break;
      case "I": segmentos = segmentosAdd; break;
      case "N": segmentos = null; break;
      default:
        throw new AssertionError();
    }
    openSegmentQueries(fechaDesde,fechaHasta,operario,observ,segmentos);
  }

  /**
   * #PERSONAL must already hold the first pass's rows on this connection. The segment queries are
   * only built here; buildPersonalRow binds and runs them.
   */
  private void openSegmentQueries(XDate fechaDesde, XDate fechaHasta,
     Integer operario, String observ, XArray segmentos) {
    openPersonalQuery();
    if (segmentos != null) {
      openContactSegmentQuery(fechaDesde,fechaHasta,operario,observ,segmentos);
      openClientSegmentQuery(fechaDesde,fechaHasta,operario,observ,segmentos);
    }
  }

  /**
   * Rows come back grouped by TIPO, which buildPersonalRow maps to a label.
   */
  private void openPersonalQuery() {
    this.personal = newQuery("SELECT * FROM #PERSONAL ORDER BY TIPO");
    this.personal.run();
  }

  private void openContactSegmentQuery(XDate fechaDesde, XDate fechaHasta, 
      Integer operario, String observ, XArray segmentos) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT FECHA,OPERARIO,O.NOMBREF,SEGTIPO,T.NOMBRE,OBSERV ");
    sb.append("FROM CONTACTOSEG,CONTACTOS O,SEGTIPOS T ");
    // The operator's name comes from the CONTACTOS record of type 'O' whose code equals OPERARIO,
    // and the segment name comes from SEGTIPOS.
    sb.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
    sb.append("AND SEGTIPO=T.CODIGO");
    if (operario != null) {
      sb.append(" AND OPERARIO="+operario);
    }
    // A WHERE is already present, so both filters attach with AND.
    appendObservationFilter(sb,"AND",observ);
    appendSegmentFilter(sb,"AND",segmentos);
    sb.append(" ORDER BY CONTIP,CONCOD,FECHA,LINEA");
    sb.append(" INDEX CONTIP=?,CONCOD=?");
    if (fechaDesde != null) {
      sb.append(",FECHA>'"+fechaDesde+"'");
    }
    if (fechaHasta != null) {
      sb.append(",FECHA<'"+fechaHasta+"'");
    }
    this.contactSegments = newQuery(sb.toString());
  }

  /**
   * This mirrors openContactSegmentQuery for OPERCLISEG. The operator limit moves into the INDEX
   * clause, leaving a single CLIENTE placeholder.
   */
  private void openClientSegmentQuery(XDate fechaDesde, XDate fechaHasta, 
      Integer operario, String observ, XArray segmentos) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT FECHA,OPERARIO,O.NOMBREF,SEGTIPO,T.NOMBRE,OBSERV ");
    sb.append("FROM OPERCLISEG,CONTACTOS O,SEGTIPOS T ");
    sb.append("WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO ");
    sb.append("AND SEGTIPO=T.CODIGO");
    appendObservationFilter(sb,"AND",observ);
    appendSegmentFilter(sb,"AND",segmentos);
    if (operario == null) {
      sb.append(" ORDER BY CLIENTE,FECHA,LINEA");
      sb.append(" INDEX CLIENTE=?");
    } else {
      sb.append(" ORDER BY OPERARIO,CLIENTE,FECHA,LINEA");
      sb.append(" INDEX OPERARIO="+operario+",CLIENTE=?");
    }
    if (fechaDesde != null) {
      sb.append(",FECHA>'"+fechaDesde+"'");
    }
    if (fechaHasta != null) {
      sb.append(",FECHA<'"+fechaHasta+"'");
    }
    this.clientSegments = newQuery(sb.toString());
  }

  /**
   * Builds a single LIKE pattern from the whitespace-separated words. The words must appear in the
   * given order, with anything between them.
   */
  private void appendObservationFilter(StringBuilder sb, String where,
      String observ) {
    if (observ == null || observ.length() == 0) { return; }
    // Input made only of whitespace has no tokens and adds nothing. For example, "call back" gives
    // " AND OBSERV LIKE '%call%back%'".
    StringTokenizer st = new StringTokenizer(observ);
    if (!st.hasMoreTokens()) { return; }
    sb.append(" "+where+" ");
    sb.append("OBSERV LIKE '%");
    while (st.hasMoreTokens()) {
      // quotes are doubled so the words stay inside the literal
      sb.append(st.nextToken().replace("'","''")+"%");
    }
    sb.append("'");
  }
  
  /**
   * Adds an OR chain of segment codes in parentheses; a null or empty list adds nothing. For
   * example, [2,9] gives " WHERE (SEGTIPO=2 OR SEGTIPO=9)".
   */
  private void appendSegmentFilter(StringBuilder sb, String where, 
      XArray segmentos) {
    if (segmentos == null || segmentos.isEmpty()) { return; }
    Iterator it = segmentos.iterator();
    sb.append(" "+where+" ");
    sb.append("(SEGTIPO="+it.next());
    while (it.hasNext()) {
      sb.append(" OR SEGTIPO="+it.next());
    }
    sb.append(")");
  }

  /**
   * Fills the shared row from the current #PERSONAL record, starts the segment query for that
   * person, and advances the cursor.
   */
  private SQLRow buildPersonalRow() {
    final String[] names = new String[] {
      "CODIGO","NOMBREF","NOMBREC","DOMICILIO","DOMICILIO2",
      "CPOSTAL","POBLACION","PROVINCIA","CODPAIS","PAIS",
      "DNICIF","TELEFONO","TELEFONO2","FAX","EMAIL","WEB","CONTACTO",
    };
    // Clearing first leaves the segment columns null on person rows.
    row.setNulls();
    switch (personal.getInt("TIPO")) {
      case 0: row.set("TIPO","Cliente"); break;
      case 1: row.set("TIPO","Proveedor"); break;
      case 2: row.set("TIPO","Acreedor"); break;
      case 3: row.set("TIPO","Representante"); break;
      case 4: row.set("TIPO","Banco"); break;
      case 5: row.set("TIPO","Operario"); break;
      case 6: row.set("TIPO","Otro contacto"); break;
      case 7: row.set("TIPO","Posible cli."); break;
      default: row.set("TIPO","?"); break;
    }
    for (String name : names) {
      row.set(name,personal);
    }
    int t = personal.getInt("TIPO");
    // Types 0 to 6 look up CONTACTOSEG by letter and code, and type 7 looks up OPERCLISEG by code.
    // The asserts rely on nextRow draining the previous person's segment rows before building the
    // next person.
    if (t < 7 && contactSegments != null) {
      assert !contactSegments.hasNext();
      contactSegments.set(1,this.typeCodes.charAt(t));
      contactSegments.set(2,personal.get("CODIGO"));
      contactSegments.run();
    } else if (t == 7 && clientSegments != null) {
      assert !clientSegments.hasNext();
      clientSegments.set(1,personal.get("CODIGO"));
      clientSegments.run();
    }
    // The cursor moves on only after CODIGO has been read for the segment query.
    personal.next();
    return row;
  }

  /**
   * Copies one segment line into the shared row and advances q; the person columns stay null.
   */
  private SQLRow buildSegmentRow(SQLQuery q) {
    row.setNulls();
    row.set("FECHA",q);
    row.set("OPERARIO",q);
    row.set("OPERARIO_NOM",q,"O.NOMBREF");
    row.set("SEGTIPO",q);
    row.set("SEGTIPO_NOM",q,"T.NOMBRE");
    // OBSERV stays null unless the pass asked for observations.
    if (this.withObservations) {
      row.set("OBSERV",q);
    }
    q.next();
    return row;
  }

  /**
   * Drains pending segment rows before moving to the next person, so each person row is followed
   * by its segment rows. Returns null once everything is exhausted.
   */
  @Override
  public SQLRow nextRow() {
    if (contactSegments != null && contactSegments.hasNext()) {
      return buildSegmentRow(contactSegments);
    }
    if (clientSegments != null && clientSegments.hasNext()) {
      return buildSegmentRow(clientSegments);
    }
    if (personal != null && personal.hasNext()) {
      return buildPersonalRow();
    }
    return null;
  }

  /**
   * Thirteen inner parameters mean the first pass, which fills #PERSONAL and emits no rows.
   */
  @Override
  public SQLRowType getRowType(XArray parameters) {
    return ((XArray) parameters.get(0)).size() == 13 ? EMPTY_ROW_TYPE : rowType;
  }

  /**
   * Releases every cursor and statement and sets each field to null, so that nextRow and a later
   * run start clean.
   */
  @Override
  public void close() throws SQLException {
    closeResource((AutoCloseable) contacts);
    contacts = null;
    closeResource((AutoCloseable) this.operatorClients);
    this.operatorClients = null;
    closeResource((AutoCloseable) this.personal);
    this.personal = null;
    closeResource((AutoCloseable) this.contactSegments);
    this.contactSegments = null;
    closeResource((AutoCloseable) this.clientSegments);
    this.clientSegments = null;
    closeResource(this.contactSegmentStatement);
    this.contactSegmentStatement = null;
    closeResource(this.contactFilterStatement);
    this.contactFilterStatement = null;
    closeResource(this.clientSegmentStatement);
    this.clientSegmentStatement = null;
    closeResource(this.clientFilterStatement);
    this.clientFilterStatement = null;
    closeResource(this.personalInsert);
    this.personalInsert = null;
  }
  
  /**
   * Twenty-four columns: eighteen person fields followed by six segment fields.
   */
  private static final SQLRowType rowType;
  
  static {
    rowType = new SQLRowType();
    rowType.add("TIPO",Types.CHAR);
    rowType.add("CODIGO",Types.INTEGER);
    rowType.add("NOMBREF",Types.CHAR);
    rowType.add("NOMBREC",Types.CHAR);
    rowType.add("DOMICILIO",Types.CHAR);
    rowType.add("DOMICILIO2",Types.CHAR);
    rowType.add("CPOSTAL",Types.CHAR);
    rowType.add("POBLACION",Types.CHAR);
    rowType.add("PROVINCIA",Types.CHAR);
    rowType.add("CODPAIS",Types.CHAR);
    rowType.add("PAIS",Types.CHAR);
    rowType.add("DNICIF",Types.CHAR);
    rowType.add("TELEFONO",Types.CHAR);
    rowType.add("TELEFONO2",Types.CHAR);
    rowType.add("FAX",Types.CHAR);
    rowType.add("EMAIL",Types.CHAR);
    rowType.add("WEB",Types.CHAR);
    rowType.add("CONTACTO",Types.CHAR);
    // The segment columns are filled by buildSegmentRow; the person columns before them are filled
    // by buildPersonalRow.
    rowType.add("FECHA",Types.DATE);
    rowType.add("OPERARIO",Types.INTEGER);
    rowType.add("OPERARIO_NOM",Types.CHAR);
    rowType.add("SEGTIPO",Types.INTEGER);
    rowType.add("SEGTIPO_NOM",Types.CHAR);
    rowType.add("OBSERV",Types.CHAR);
  }
  
}
