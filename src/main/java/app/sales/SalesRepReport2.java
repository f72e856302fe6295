/*
 * Builds a sales-by-representative report in two passes over temporary tables. A run with the full
 * filter list creates #REPRESENTANTES, #CLIENTES (optional) and #TOTIMPORTE, walks every selected
 * client, and runs the delivery-note, ticket and job queries for that client. Each document's
 * amount is added to a grand total, to its representative's row and, when clients are listed, to a
 * (representative, client) row. A later run with only the ordering options reads those tables
 * back, and nextRow then emits each representative followed by that representative's clients, with
 * percentages of the matching total.
 */
package app.sales;

import data.jdbc.RowSource;
import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class SalesRepReport2 extends RowSource {

  /**
   * Date bounds for documents and for their invoices; a null bound leaves that side of the range
   * open.
   */
  private XDate fechaDesde, fechaHasta, fechaFacturaDesde, fechaFacturaHasta;
  private Integer filtroRepresentante, filtroCliente;
  private String tipoFactura, ordenRepresentantes, ordenClientes;
  /**
   * Options that choose which document kinds are read, whether client rows are produced, and
   * whether the discount chain and rows without a representative are applied.
   */
  private boolean incluirAlbaranes, incluirTickets, incluirTrabajos, incluirClientes,
                  sinDescuentos, incluirSinRepresentante;
  private Boolean tipoClientes;
  /**
   * Optional filter lists; a null list adds no condition, and each paired Excluir flag picks the
   * comparison used for it.
   */
  private XArray tiposComprobar, listaSeries, listaDepartamentos, listaSeriesIva;
  private boolean seriesExcluir, departamentosExcluir, seriesIvaExcluir;

  private Statement statement;
  private SQLQuery clientes, albaranes, tickets, trabajos, representantes;
  /**
   * total is the grand total across all documents; totalRepresentante holds the current
   * representative's total while its client rows are emitted, so client percentages can be taken
   * against it.
   */
  private BigDecimal total = Numbers.ZERO, totalRepresentante = Numbers.ZERO;
  private PreparedStatement insertRepresentante, insertCliente, updateRepresentante, updateCliente;
  /**
   * One row object, cleared and refilled on every nextRow call, so callers must copy it before
   * asking for the next row.
   */
  private final SQLRow fila = new SQLRow(tipoFila);

  @Override public SQLRowType getRowType(XArray filtros) {
    // More than three filters means the generation step, which uses EMPTY_ROW_TYPE.
    return ((XArray)filtros.get(0)).size() > 3 ? EMPTY_ROW_TYPE : tipoFila; }

  @Override public void run(XArray filters) throws SQLException {
    // Exactly one filter element, itself an XArray of options, is accepted.
    if (filters.size() != 1) throw new SQLException();
    Iterator<?> it = ((XArray)filters.get(0)).iterator();
    // Closing first discards statements and queries from an earlier run, so every run starts from
    // new resources.
    close(); statement = createStatement2();
    // full filter set: fill the temporary tables; otherwise only the ordering is read
    if (isFirstPass()) {
      // Values are read by position, so the caller's list must keep exactly this order of 23
      // entries.
      fechaDesde = XDate.get(it.next());
      fechaHasta = XDate.get(it.next());
      fechaFacturaDesde = XDate.get(it.next());
      fechaFacturaHasta = XDate.get(it.next());
      filtroRepresentante = (Integer)it.next();
      filtroCliente = (Integer)it.next();
      tipoFactura = (String)it.next();
      incluirClientes = (Boolean)it.next();
      ordenRepresentantes = (String)it.next();
      ordenClientes = (String)it.next();
      sinDescuentos = (Boolean)it.next();
      incluirSinRepresentante = (Boolean)it.next();
      incluirAlbaranes = (Boolean)it.next();
      incluirTickets = (Boolean)it.next();
      incluirTrabajos = (Boolean)it.next();
      tipoClientes = (Boolean)it.next();
      tiposComprobar = (XArray)it.next();
      seriesExcluir = (Boolean)it.next();
      listaSeries = (XArray)it.next();
      departamentosExcluir = (Boolean)it.next();
      listaDepartamentos = (XArray)it.next();
      seriesIvaExcluir = (Boolean)it.next();
      listaSeriesIva = (XArray)it.next();
      assert !it.hasNext();
      generate();
    } else {
      incluirClientes = (Boolean)it.next();
      ordenRepresentantes = (String)it.next();
      ordenClientes = (String)it.next();
      assert !it.hasNext();
      openRepresentantes();
    }
  }

  /**
   * Tables must exist before the queries run, because accumulation updates them row by row; the
   * total is written only after every client has been processed.
   */
  private void generate() throws SQLException {
    createRepresentantesTable();
    createClientesTable();
    createTotalTable();
    buildClientesQuery();
    buildAlbaranesQuery();
    buildTicketsQuery();
    buildTrabajosQuery();
    clientes.run();
    // For each client, the three document queries are rerun bound to that client's code, so
    // per-client work is one indexed lookup per document kind.
    while (clientes.hasNext()) {
      accumulateClient(albaranes, "Albaranes");
      accumulateClient(tickets, "Tickets");
      accumulateClient(trabajos, "Trabajos");
      clientes.next();
    }
    storeTotal();
  }

  private void accumulateClient(SQLQuery q, String tipo) throws SQLException {
    // A null query means that document kind was switched off or not built, so it contributes
    // nothing.
    if (q == null) return;
    int n = 1;
    Integer cliente = (Integer)clientes.get("CODIGO");
    String msg = "Cliente " + cliente + " - " + tipo + "  ...  ";
    showProgress(msg);
    // Parameter 1 is the INDEX CLIENTE=? placeholder appended by each document query builder.
    q.set(1, cliente); q.run();
    while (q.hasNext()) {
      showProgress(msg + (n++));
      BigDecimal importe = amountOf(q);
      total = total.add(importe);
      addToRepresentante(q, importe);
      addToCliente(q, importe);
      q.next();
    }
  }

  /**
   * Dispatch compares query identity, so a query that is not one of the three fields fails with an
   * AssertionError.
   */
  private BigDecimal amountOf(SQLQuery q) {
    if (q == albaranes) return albaranAmount();
    if (q == tickets) return ticketAmount();
    if (q == trabajos) return jobAmount();
    throw new AssertionError();
  }

  private BigDecimal albaranAmount() {
    BigDecimal importe = albaranes.getBigDecimal("TOTALBARAN");
    return applyDiscounts(albaranes, importe);
  }

  private BigDecimal ticketAmount() {
    // Tickets get no exchange rate or discounts; for example, 3 units at 1.255 gives 3.765, which
    // rounds HALF_UP to 3.77.
    return tickets.getBigDecimal("UNIDADES").multiply(tickets.
      getBigDecimal("PRECIO")).setScale(2, RoundingMode.HALF_UP);
  }

  private BigDecimal jobAmount() {
    // Falls back in order: invoiced amount, then pre-invoiced material plus labour when PREFACMAT
    // is present, else the total material plus labour.
    BigDecimal importe = trabajos.getBigDecimal("IMPORTEFAC");
    if (importe == null) {
      BigDecimal pfm = trabajos.getBigDecimal("PREFACMAT");
      if (pfm != null)
        importe = pfm.add(trabajos.getBigDecimal("PREFACMOB"));
      else importe = trabajos.getBigDecimal("TOTALMAT").
                     add(trabajos.getBigDecimal("TOTALMOB"));
    }
    return applyDiscounts(trabajos, importe);
  }

  private BigDecimal applyDiscounts(SQLQuery q, BigDecimal importe) {
    // CAMBIO and the three discount columns are read from the current row of whichever query is
    // passed, so the query must select all four.
    BigDecimal cambio = q.getBigDecimal("CAMBIO");
    BigDecimal dtocom = q.getBigDecimal("DTOCOM");
    BigDecimal dtoesp = q.getBigDecimal("DTOESP");
    BigDecimal dtoppag = q.getBigDecimal("DTOPPAG");
    // The amount and CAMBIO go to ArticlePricing.scalePrice with scale 2 first; the discount chain
    // is then applied to that result unless sinDescuentos is set.
    BigDecimal result = ArticlePricing.scalePrice(importe, cambio, 2);
    if (!sinDescuentos)
      result = ArticlePricing.applyDiscountChain(
          result, dtocom, dtoesp, dtoppag);
    return result;
  }

  private void openRepresentantes() throws SQLException {
    // Reads back the single grand-total row written by storeTotal in the generating run;
    // percentages of representatives depend on it.
    ResultSet rs = statement.executeQuery("SELECT IMPORTE " +
                                          "FROM #TOTIMPORTE WHERE CODIGO=1");
    rs.next(); total = rs.getBigDecimal("IMPORTE");
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT * FROM #REPRESENTANTES ORDER BY ");
    if (ordenRepresentantes.equals("N"))
      sb.append("NOMBRE,CODIGO");
    else if (ordenRepresentantes.equals("I"))
      sb.append("IMPORTE DESC,CODIGO");
    else if (ordenRepresentantes.equals("C"))
      sb.append("CODIGO");
    else throw new SQLException();
    representantes = newQuery(sb.toString()); representantes.run();
    if (incluirClientes) {
      sb.setLength(0); sb.append("SELECT * FROM #CLIENTES ORDER BY REPRESENTANTE,");
      if (ordenClientes.equals("N"))
        sb.append("NOMBRE,CODIGO");
      else if (ordenClientes.equals("I"))
        sb.append("IMPORTE DESC,CODIGO");
      else if (ordenClientes.equals("C"))
        sb.append("CODIGO");
      else throw new SQLException();
      // Client rows are fetched per representative through this index parameter, which nextRow
      // binds before rerunning the query.
      sb.append(" INDEX REPRESENTANTE=?");
      clientes = newQuery(sb.toString()); clientes.run();
    }
  }

  private void createRepresentantesTable() throws SQLException {
    showProgress("Creando tabla de representantes...");
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE #REPRESENTANTES (");
    sb.append("CODIGO INTEGER NOT NULL,");
    sb.append("NOMBRE CHAR(40),");
    sb.append("IMPORTE DECIMAL(2) NOT NULL,");
    sb.append("PRIMARY KEY (CODIGO)");
    // The UNIQUE constraint matches the ORDER BY later used in openRepresentantes for the same
    // ordering code; code order needs only the primary key.
    if (ordenRepresentantes.equals("N"))
      sb.append(",UNIQUE (NOMBRE,CODIGO)");
    else if (ordenRepresentantes.equals("I"))
      sb.append(",UNIQUE (IMPORTE DESC,CODIGO)");
    else if (!ordenRepresentantes.equals("C"))
      throw new SQLException();
    sb.append(")");
    statement.executeUpdate(sb.toString());
  }

  private void createClientesTable() throws SQLException {
    // No client table is created when clients are not listed; addToCliente and openRepresentantes
    // also skip it then.
    if (!incluirClientes) return;
    showProgress("Creando tabla de clientes...");
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE #CLIENTES (");
    sb.append("REPRESENTANTE INTEGER NOT NULL,");
    sb.append("CODIGO INTEGER NOT NULL,");
    sb.append("NOMBRE CHAR(40) NOT NULL,");
    sb.append("IMPORTE DECIMAL(2) NOT NULL,");
    // The key is (representative, client), so a client whose documents carry two representatives
    // gets two rows.
    sb.append("PRIMARY KEY (REPRESENTANTE,CODIGO)");
    if (ordenClientes.equals("N"))
      sb.append(",UNIQUE (REPRESENTANTE,NOMBRE,CODIGO)");
    else if (ordenClientes.equals("I"))
      sb.append(",UNIQUE (REPRESENTANTE,IMPORTE DESC,CODIGO)");
    else if (!ordenClientes.equals("C"))
      throw new SQLException();
    sb.append(")");
    statement.executeUpdate(sb.toString());
  }

  private void createTotalTable() throws SQLException {
    showProgress("Inicializando total importe...");
    statement.executeUpdate("CREATE TABLE #TOTIMPORTE (" +
      "CODIGO INTEGER NOT NULL,IMPORTE DECIMAL(2) NOT NULL" +
      ",PRIMARY KEY (CODIGO))");
  }

  private void buildClientesQuery() {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT CODIGO");
    // Client names and the CONTACTOS join are needed only when client rows are produced.
    if (incluirClientes) sb.append(",C.NOMBREF");
    sb.append(" FROM CLIENTES");
    ArrayList<String> filtros = new ArrayList<String>();
    if (filtroCliente != null)
      filtros.add("CODIGO="+filtroCliente);
    if (incluirClientes) {
      sb.append(",CONTACTOS C");
      filtros.add("TIPO=C.TIPO AND CODIGO=C.CODIGO");
    }
    if (tiposComprobar != null) {
      // The two placeholders here are bound right after the query is built, to tipoClientes and
      // tiposComprobar.
      sb.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CODIGO,?,?)");
      filtros.add("TIPOS_COMPROBAR");
    }
    // The first condition gets WHERE and the rest AND; with no conditions every client is read.
    for (int i = 0; i < filtros.size(); i++) {
      sb.append(i == 0 ? " WHERE " : " AND ");
      sb.append(filtros.get(i));
    }
    // Codes ascend, and accumulation relies on this order only for progress messages.
    sb.append(" ORDER BY CODIGO");
    clientes = newQuery(sb.toString());
    if (tiposComprobar != null) {
      clientes.set(1, tipoClientes);
      clientes.set(2, tiposComprobar);
    }
  }

  private void buildAlbaranesQuery() throws SQLException {
    if (!incluirAlbaranes) return;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT R.CODIGO,R.NOMBREF,");
    sb.append("TOTALBARAN,CAMBIO,DTOCOM,DTOESP,DTOPPAG ");
    sb.append("FROM VENALBARANES,CONTACTOS R");
    ArrayList<String> filtros = new ArrayList<String>();
    // outer join: rows without a sales rep are kept
    filtros.add("'R'*=R.TIPO AND REPRESENTANTE*=R.CODIGO");
    // Invoices are joined only when invoice dates must be checked; otherwise invoiced state comes
    // from FACANYO alone.
    if ("F".equals(tipoFactura) && (fechaFacturaDesde != null || fechaFacturaHasta != null)) {
      sb.append(",VENFACTURAS F");
      filtros.add("FACANYO=F.ANYO AND FACSERIE=F.SERIE AND FACNUMERO=F.NUMERO");
    }
    // The series table is joined to reach its IVASERIE column for the VAT-series filter below.
    if (listaSeriesIva != null) {
      sb.append(",VENSERIES S");
      filtros.add("SERIE=S.CODIGO");
    }
    // Type P keeps uninvoiced delivery notes and F keeps invoiced ones; any other non-null type
    // raises SQLException.
    if (tipoFactura != null) {
      if (tipoFactura.equals("P"))
        filtros.add("FACANYO=NULL");
      else if (tipoFactura.equals("F")) {
        filtros.add("FACANYO<>NULL");
        if (fechaFacturaDesde != null)
          filtros.add("F.FECHA>='"+fechaFacturaDesde+"'");
        if (fechaFacturaHasta != null)
          filtros.add("F.FECHA<='"+fechaFacturaHasta+"'");
      } else throw new SQLException();
    }
    // A specific representative overrides incluirSinRepresentante; without one, rows lacking a
    // representative are dropped unless that option is set.
    if (filtroRepresentante != null)
      filtros.add("REPRESENTANTE="+filtroRepresentante);
    else if (!incluirSinRepresentante)
      filtros.add("REPRESENTANTE<>NULL");
    if (listaSeries != null) {
      StringBuilder filtro = new StringBuilder();
      // With seriesExcluir true, a list A, B yields (SERIE='A' OR SERIE='B'); with false it yields
      // (SERIE<>'A' AND SERIE<>'B').
      String oper = (seriesExcluir?"=":"<>");
      String sep = (seriesExcluir?" OR ":" AND ");
      for (int i = 0; i < listaSeries.size(); i++) {
        if (i > 0) filtro.append(sep);
        filtro.append("SERIE"+oper+literal(listaSeries.get(i)));
      }
      filtros.add("("+filtro+")");
    }
    // Uninvoiced rows (FACSERIE null) are tested on their series' IVASERIE, and invoiced rows on
    // FACSERIE itself, using the same operator and separator.
    if (listaSeriesIva != null) {
      StringBuilder filtroSerieVen = new StringBuilder();
      StringBuilder filtroSerieFac = new StringBuilder();
      String oper = (seriesIvaExcluir?"=":"<>");
      String sep = (seriesIvaExcluir?" OR ":" AND ");
      for (int i = 0; i < listaSeriesIva.size(); i++) {
        if (i > 0) {
          filtroSerieVen.append(sep);
          filtroSerieFac.append(sep); }
        filtroSerieVen.append("S.IVASERIE"+oper+literal(listaSeriesIva.get(i)));
        filtroSerieFac.append("FACSERIE"+oper+literal(listaSeriesIva.get(i)));
      }
      filtros.add("((FACSERIE=NULL AND ("+filtroSerieVen+")) OR " +
        "(FACSERIE<>NULL AND ("+filtroSerieFac+")))");
    }
    for (int i = 0; i < filtros.size(); i++) {
      sb.append(i == 0 ? " WHERE " : " AND ");
      sb.append(filtros.get(i));
    }
    // The date bounds here are strict (> and <), unlike the inclusive invoice-date bounds in the
    // WHERE part.
    sb.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
    if (fechaDesde != null) sb.append(",FECHA>'"+fechaDesde+"'");
    if (fechaHasta != null) sb.append(",FECHA<'"+fechaHasta+"'");
    albaranes = newQuery(sb.toString());
  }

  private void buildTicketsQuery() {
    // Tickets are skipped when only uninvoiced documents are asked for.
    if (!incluirTickets || "P".equals(tipoFactura)) return;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT R.CODIGO,R.NOMBREF,UNIDADES,PRECIO ");
    sb.append("FROM TICKETSLIN,TICKETS T,CONTACTOS R ");
    sb.append("WHERE TICKET=T.CODIGO");
    // An inner join on VENDEDOR, so tickets without a seller never appear, whatever
    // incluirSinRepresentante says.
    sb.append(" AND 'R'=R.TIPO AND T.VENDEDOR=R.CODIGO");
    if (filtroRepresentante != null)
      sb.append(" AND T.VENDEDOR="+filtroRepresentante);
    sb.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
    // narrowest of the delivery and invoice date ranges
    XDate desde = fechaDesde, hasta = fechaHasta;
    // The later of the two start dates and the earlier of the two end dates are used, since
    // tickets have a single date that is checked against both ranges.
    if (fechaFacturaDesde != null &&
        (desde == null || fechaFacturaDesde.compareTo(desde) > 0))
      desde = fechaFacturaDesde;
    if (fechaFacturaHasta != null &&
        (hasta == null || fechaFacturaHasta.compareTo(hasta) < 0))
      hasta = fechaFacturaHasta;
    if (desde != null) sb.append(",FECHA>'"+desde+"'");
    if (hasta != null) sb.append(",FECHA<'"+hasta+"'");
    tickets = newQuery(sb.toString());
  }

  private void buildTrabajosQuery() throws SQLException {
    if (!incluirTrabajos) return;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT R.CODIGO,R.NOMBREF,");
    sb.append("TOTALMAT,TOTALMOB,PREFACMAT,PREFACMOB,");
    sb.append("IMPORTEFAC,CAMBIO,DTOCOM,DTOESP,DTOPPAG ");
    sb.append("FROM TRABAJOS,CONTACTOS R");
    ArrayList<String> filtros = new ArrayList<String>();
    filtros.add("'R'*=R.TIPO AND REPRESENTANTE*=R.CODIGO");
    if ("F".equals(tipoFactura) && (fechaFacturaDesde != null || fechaFacturaHasta != null)) {
      sb.append(",VENFACTURAS F");
      filtros.add("FACANYO=F.ANYO AND FACSERIE=F.SERIE AND FACNUMERO=F.NUMERO");
    }
    if (listaSeriesIva != null) {
      // Departments are joined to reach their IVASERIE for the VAT-series filter.
      sb.append(",DEPARTAMENTOS D");
      filtros.add("DEPARTAMENTO=D.CODIGO");
    }
    filtros.add("SITUACION='2'");
    if (tipoFactura != null) {
      if (tipoFactura.equals("P"))
        filtros.add("FACANYO=NULL");
      else if (tipoFactura.equals("F")) {
        filtros.add("FACANYO<>NULL");
        if (fechaFacturaDesde != null)
          filtros.add("F.FECHA>='"+fechaFacturaDesde+"'");
        if (fechaFacturaHasta != null)
          filtros.add("F.FECHA<='"+fechaFacturaHasta+"'");
      } else throw new SQLException();
    }
    if (filtroRepresentante != null)
      filtros.add("REPRESENTANTE="+filtroRepresentante);
    else if (!incluirSinRepresentante)
      filtros.add("REPRESENTANTE<>NULL");
    // This follows the same operator rule as the series list: true matches any listed department,
    // false matches none of them.
    if (listaDepartamentos != null) {
      StringBuilder filtro = new StringBuilder();
      String oper = (departamentosExcluir?"=":"<>");
      String sep = (departamentosExcluir?" OR ":" AND ");
      for (int i = 0; i < listaDepartamentos.size(); i++) {
        if (i > 0) filtro.append(sep);
        filtro.append(
          "DEPARTAMENTO"+oper+literal(listaDepartamentos.get(i)));
      }
      filtros.add("("+filtro+")");
    }
    if (listaSeriesIva != null) {
      StringBuilder filtroSerieIva = new StringBuilder();
      StringBuilder filtroSerieFac = new StringBuilder();
      String oper = (seriesIvaExcluir?"=":"<>");
      String sep = (seriesIvaExcluir?" OR ":" AND ");
      for (int i = 0; i < listaSeriesIva.size(); i++) {
        if (i > 0) {
          filtroSerieIva.append(sep);
          filtroSerieFac.append(sep); }
        filtroSerieIva.append("D.IVASERIE"+oper+literal(listaSeriesIva.get(i)));
        filtroSerieFac.append("FACSERIE"+oper+literal(listaSeriesIva.get(i)));
      }
      filtros.add("((FACSERIE=NULL AND ("+filtroSerieIva+")) OR " +
        "(FACSERIE<>NULL AND ("+filtroSerieFac+")))");
    }
    for (int i = 0; i < filtros.size(); i++) {
      sb.append(i == 0 ? " WHERE " : " AND ");
      sb.append(filtros.get(i));
    }
    sb.append(" ORDER BY CLIENTE,FECHA INDEX CLIENTE=?");
    if (fechaDesde != null) sb.append(",FECHA>'"+fechaDesde+"'");
    if (fechaHasta != null) sb.append(",FECHA<'"+fechaHasta+"'");
    trabajos = newQuery(sb.toString());
  }

  /**
   * Works as an upsert: the UPDATE adds to an existing row, and only when it touches no row is a
   * new one inserted with this amount.
   */
  private void addToRepresentante(SQLQuery q, BigDecimal importe)
    throws SQLException {
    Integer codigo = (Integer)q.get("R.CODIGO");
    String nombre = q.getString("R.NOMBREF");
    // -1 groups the rows without a sales rep
    if (codigo == null) codigo = -1;
    // Statements are prepared on first use and reused for every later document until close.
    if (updateRepresentante == null)
      updateRepresentante = prepareStatement2("UPDATE #REPRESENTANTES " +
        "SET IMPORTE=IMPORTE+? WHERE CODIGO=?");
    int p = 1;
    updateRepresentante.setObject(p++, importe);
    updateRepresentante.setObject(p++, codigo);
    if (updateRepresentante.executeUpdate() > 0) return;
    if (insertRepresentante == null)
      insertRepresentante = prepareStatement2("INSERT INTO #REPRESENTANTES (" +
        "CODIGO,NOMBRE,IMPORTE) VALUES (?,?,?)");
    p = 1;
    insertRepresentante.setObject(p++, codigo);
    // The name stored is the one from the first document seen for that representative.
    insertRepresentante.setObject(p++, nombre);
    insertRepresentante.setObject(p++, importe);
    insertRepresentante.executeUpdate();
  }

  private void addToCliente(SQLQuery q, BigDecimal importe)
    throws SQLException {
    // Client code and name come from the outer clientes cursor, which accumulateClient has
    // positioned on the client being processed.
    if (!incluirClientes) return;
    Integer representante = (Integer)q.get("R.CODIGO");
    // Uses -1 for a missing representative, matching addToRepresentante so both tables group the
    // same documents.
    if (representante == null) representante = -1;
    Object codigo = clientes.get("CODIGO");
    Object nombre = clientes.get("C.NOMBREF");
    if (updateCliente == null)
      updateCliente = prepareStatement2("UPDATE #CLIENTES " +
        "SET IMPORTE=IMPORTE+? WHERE REPRESENTANTE=? AND CODIGO=?");
    int p = 1;
    updateCliente.setObject(p++, importe);
    updateCliente.setObject(p++, representante);
    updateCliente.setObject(p++, codigo);
    if (updateCliente.executeUpdate() > 0) return;
    if (insertCliente == null)
      insertCliente = prepareStatement2("INSERT INTO #CLIENTES (" +
        "REPRESENTANTE,CODIGO,NOMBRE,IMPORTE) VALUES (?,?,?,?)");
    p = 1;
    insertCliente.setObject(p++, representante);
    insertCliente.setObject(p++, codigo);
    insertCliente.setObject(p++, nombre);
    insertCliente.setObject(p++, importe);
    insertCliente.executeUpdate();
  }

  private void storeTotal() throws SQLException {
    // Stored under the fixed key 1, which openRepresentantes queries.
    PreparedStatement p = prepareStatement2("INSERT INTO #TOTIMPORTE (CODIGO,IMPORTE) " +
                                  "VALUES (1,?)");
    p.setObject(1, total); p.executeUpdate(); p.close();
  }

  /**
   * Wraps the value in single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil'.
   */
  private static String literal(Object value) {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  @Override public SQLRow nextRow() {
    // Clearing first leaves REPRESENTANTE null on client rows and CODIGO null on representative
    // rows, which tells the two kinds apart.
    fila.setNulls();
    // Pending client rows of the current representative are drained before the next representative
    // is emitted.
    if (clientes != null && clientes.hasNext()) {
      BigDecimal importe = clientes.getBigDecimal("IMPORTE");
      BigDecimal porcent = Numbers.ZERO;
      // With clients listed, the share is against the representative's total, for example 50 of
      // 200 giving 25.00; otherwise it is against the grand total, and a zero base leaves 0.
      BigDecimal encima = (incluirClientes ? totalRepresentante : total);
      if (encima.signum() != 0)
        porcent = importe.multiply(Numbers.HUNDRED).
          divide(encima, 2, RoundingMode.HALF_UP);
      fila.set("CODIGO", clientes);
      fila.set("NOMBRE", clientes);
      fila.set("IMPORTE", importe);
      fila.set("PORCENT", porcent);
      clientes.next(); return fila;
    } else if (representantes != null && representantes.hasNext()) {
      Integer codigo = (Integer)representantes.get("CODIGO");
      String nombre = representantes.getString("NOMBRE");
      // Rebinds and reruns the client query for this representative, so the following calls emit
      // its clients.
      if (clientes != null) { clientes.set(1, codigo); clientes.run(); }
      BigDecimal porcent = Numbers.ZERO;
      totalRepresentante = representantes.getBigDecimal("IMPORTE");
      if (total.signum() != 0)
        porcent = totalRepresentante.multiply(Numbers.HUNDRED).
          divide(total, 2, RoundingMode.HALF_UP);
      fila.set("REPRESENTANTE", codigo);
      fila.set("NOMBRE", nombre);
      fila.set("IMPORTE", totalRepresentante);
      fila.set("PORCENT", porcent);
      representantes.next(); return fila;
    } else return null;
  }

  @Override public void close() throws SQLException {
    // Each resource is set to null after closing, so closing twice or closing an unused report is
    // harmless to the nulled fields.
    closeResource(statement); statement = null;
    closeResource(insertCliente); insertCliente = null;
    closeResource(updateCliente); updateCliente = null;
    closeResource((AutoCloseable)clientes); clientes = null;
    closeResource((AutoCloseable)albaranes); albaranes = null;
    closeResource((AutoCloseable)tickets); tickets = null;
    closeResource((AutoCloseable)trabajos); trabajos = null;
    closeResource(insertRepresentante); insertRepresentante = null;
    closeResource(updateRepresentante); updateRepresentante = null;
    closeResource((AutoCloseable)representantes); representantes = null;
  }

  /**
   * Column layout shared by both row kinds; getRowType returns it for the reading pass.
   */
  private static final SQLRowType tipoFila = new SQLRowType();
  static {
    tipoFila.add("REPRESENTANTE", Types.INTEGER);
    tipoFila.add("CODIGO", Types.INTEGER);
    tipoFila.add("NOMBRE", Types.CHAR);
    tipoFila.add("IMPORTE", Types.DECIMAL);
    tipoFila.add("PORCENT", Types.DECIMAL);
  }
}
