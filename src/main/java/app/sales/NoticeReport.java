/*
 * Lists work notices that match the given filters, merged in ascending year and number order, and
 * can follow each notice with its follow-up lines and its jobs. run reads twelve parameters,
 * closes earlier queries and builds one notice query per status character; the line and job
 * queries are only prepared there. nextRow drains the pending lines of the current notice, then
 * its jobs, and only then takes the next notice. Taking a notice rebinds and reruns the line and
 * job queries for it. All output shares one row layout, so each row type fills only its own
 * columns.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

public class NoticeReport extends TypedConnection {
    
    /**
     * One query per status character, each already run and positioned on its first row; nextNotice
     * merges them.
     */
    private SQLQuery[] noticeQueries;
    private SQLQuery lineQuery;
    private SQLQuery jobQuery;
    
    private final SQLRow outRow = newRowOf(columns);
    private static final SQLRowType columns = new SQLRowType();
    
    static {
        columns.add("ANYO", Types.INTEGER);
        columns.add("AVISO", Types.INTEGER);
        columns.add("FECHA", Types.DATE);
        columns.add("SITUACION", Types.CHAR);
        columns.add("CLIENTE", Types.INTEGER);
        columns.add("C.NOMBRE", Types.CHAR);    // NOMBREF
        columns.add("C.TELEFONO", Types.CHAR);  // TELEFONO1
        columns.add("OPERARIO", Types.INTEGER);
        columns.add("O.NOMBRE", Types.CHAR);    // NOMBREF
        columns.add("DEPARTAMENTO", Types.CHAR);
        columns.add("D.NOMBRE", Types.CHAR);    // DEPARTAMENTO
        columns.add("PROYECTO", Types.INTEGER);
        columns.add("P.NOMBRE", Types.CHAR);    // PROYECTO
        columns.add("SEGTIPO", Types.INTEGER);
        columns.add("S.NOMBRE", Types.CHAR);    // SEGTIPO
        columns.add("TRABAJO", Types.INTEGER);  // ANYO-DEPARTAMENTO-NUMERO
        columns.add("FECHAFIN", Types.DATE);
        columns.add("IMPORTE", Types.DECIMAL);
        columns.add("OBSERV", Types.CHAR);
    }
    
    @Override
    public void run(XArray params) throws SQLException {
        // Load filtering and data retrieving parameters
        Iterator<Object> itr = params.iterator();
        Integer anyo = (Integer) itr.next();
        Integer numero = (Integer) itr.next();
        Integer operario = (Integer) itr.next();
        String departamento = (String) itr.next();
        Integer proyecto = (Integer) itr.next();
        String situaciones = (String) itr.next();
        boolean venceFin = (Boolean) itr.next();
        XDate fInicio = XDate.get(itr.next());
        XDate fFin = XDate.get(itr.next());
        Integer cliente = (Integer) itr.next();
        boolean detalles = (Boolean) itr.next();
        boolean trabajos = (Boolean) itr.next();
        assert !itr.hasNext();
        
        // Releases the queries of an earlier run and leaves the line and job queries null, so they
        // stay off unless requested below.
        close();
        
        // Valid single notices are always reported, regardless their status
        if (anyo!=null && numero!=null)
        {
            // With one status character a single query is built, and buildQuery applies no status
            // or other filter when year and number are given.
            situaciones = "0";
        }

        // Prepare queries to run
        buildQueries(anyo, numero, operario, departamento, proyecto, 
                     situaciones, venceFin, fInicio, fFin, cliente);
        if (detalles) {
            loadLines();
        }
        if (trabajos) {
            loadJobs();
        }
    }

    private void buildQueries(Integer anyo, Integer numero, Integer operario,
                              String departamento, Integer proyecto, String situaciones,
                              boolean venceFin, XDate fInicio, XDate fFin, Integer cliente) {
        Set<String> codes = new HashSet<>();
        // An empty situaciones string gives no queries, so nextRow returns null at once.
        noticeQueries = new SQLQuery[situaciones.length()];
        for (int i=0; i<noticeQueries.length; i++) {
            String situacion = situaciones.substring(i, i+1);
            assert codes.add(situacion);
            noticeQueries[i] =
                buildQuery(anyo, numero, operario, departamento, proyecto,
                           fInicio, fFin, cliente, situacion, venceFin);
        }
    }
    
    private SQLQuery buildQuery(Integer anyo, Integer numero, Integer operario,
                                String departamento, Integer proyecto,
                                XDate fInicio, XDate fFin, Integer cliente,
                                String situacion, boolean venceFin) {
        assert situacion.length()==1 && 
               situacion.compareTo("0")>=0 && situacion.compareTo("3")<=0;

        StringBuilder buf = new StringBuilder();
        List<Object> args = new ArrayList<>();
        buf.append("SELECT ANYO,NUMERO,FECHA,FECHAFIN,SITUACION,");
        buf.append("CLIENTE,C.NOMBREF,C.TELEFONO1,OPERARIO,O.NOMBREF,");
        buf.append("DEPARTAMENTO,D.NOMBRE,PROYECTO,P.NOMBRE,OBSERV ");
        buf.append("FROM AVISOS,CONTACTOS C,CONTACTOS O,DEPARTAMENTOS D,");
        buf.append("PROYECTOS P WHERE ");
        // A single notice is selected by key, with the values written into the SQL text, and the
        // filtering block below is skipped.
        if (anyo!=null && numero!=null) {
            buf.append("ANYO="+anyo+" AND NUMERO="+numero+" AND ");
        }
        buf.append("'C'=C.TIPO AND CLIENTE=C.CODIGO ");
        buf.append("AND 'O'*=O.TIPO AND OPERARIO*=O.CODIGO ");
        buf.append("AND DEPARTAMENTO=D.CODIGO AND PROYECTO=P.CODIGO");
        
        // Filtering
        if (anyo==null || numero==null) 
        {
            if (fInicio!=null) {
                buf.append(" AND FECHA>='"+fInicio+"'");
            }
            if (fFin!=null) {
                buf.append(" AND FECHA<='"+fFin+"'");
            }
            if (proyecto!=null) {
                buf.append(" AND PROYECTO="+proyecto);
            }
            if (venceFin) {
                // Keeps only notices whose end date is set and earlier than today.
                buf.append(" AND FECHAFIN<>NULL AND FECHAFIN<'");
                buf.append(new XDate()).append('\'');
            }
            // The INDEX clause picks one seek key by priority: client, then operator, then
            // department, then status alone, and ORDER BY starts with the same column. Less
            // specific filters become plain conditions under the client or operator branch. For
            // example, cliente=15 with a department, status 1 and anyo=21 gives ORDER BY
            // CLIENTE,SITUACION,ANYO,NUMERO INDEX CLIENTE=15,SITUACION=?,ANYO=21, with the
            // department and the status bound as parameters 1 and 2.
            if (cliente!=null) {
                if (operario!=null) {
                    buf.append(" AND OPERARIO="+operario);
                }
                if (departamento!=null) {
                    buf.append(" AND DEPARTAMENTO=?");
                    args.add(departamento);
                }
                buf.append(" ORDER BY CLIENTE,SITUACION,ANYO,NUMERO");
                buf.append(" INDEX CLIENTE="+cliente+",");
            } else if (operario!=null) {
                if (departamento!=null) {
                    buf.append(" AND DEPARTAMENTO=?");
                    args.add(departamento);
                }
                buf.append(" ORDER BY OPERARIO,SITUACION,ANYO,NUMERO");
                buf.append(" INDEX OPERARIO="+operario+",");
            } else if (departamento!=null) {
                buf.append(" ORDER BY DEPARTAMENTO,SITUACION,ANYO,NUMERO");
                buf.append(" INDEX DEPARTAMENTO=?,");
                args.add(departamento);
            } else {
                buf.append(" ORDER BY SITUACION,ANYO,NUMERO INDEX ");
            }
            // Every index ends with the status, so each query returns one status only, sorted by
            // year and number within it.
            buf.append("SITUACION=?");
            args.add(situacion);
            if (anyo!=null) {
                buf.append(",ANYO="+anyo);
            }
        }
        
        // Run!
        SQLQuery query = newQuery(buf.toString());
        // Placeholders are bound in the order they were appended, so args must follow the text:
        // department before status.
        for (int i=0; i<args.size(); i++) {
            query.set(i+1, args.get(i));
        }
        query.run();
        return query;
    }
    
    /** 
     * @return Which notice to output first
     */
    private SQLQuery nextNotice() {
        // Returns the query whose current row has the smallest ANYO and then the smallest NUMERO;
        // a tie keeps the earlier query in noticeQueries. With current rows (21, 5) and (20, 9)
        // the second is chosen. Because each query is already sorted by year and number, repeated
        // picks give one ascending sequence. Null means all queries are exhausted.
        SQLQuery aviso = null;
        int min_anyo = 0, min_numero = 0;
        for (SQLQuery maybe : noticeQueries)
        {
            if (maybe.hasNext() &&
                (aviso==null || min_anyo > maybe.getInt("ANYO") ||
                 min_anyo==maybe.getInt("ANYO") && 
                 min_numero > maybe.getInt("NUMERO")) )
            {
                aviso = maybe;
                min_anyo = maybe.getInt("ANYO");
                min_numero = maybe.getInt("NUMERO");
            }
        }
        return aviso;
    }

    private void loadLines() {
        // Prepared without running; its ANYO and NUMERO parameters are bound and the query run in
        // nextRow for each notice output.
        lineQuery = newQuery(
            "SELECT FECHA,OPERARIO,O.NOMBREF,SEGTIPO,S.NOMBRE,OBSERV "+
            "FROM AVISOSLIN,CONTACTOS O,SEGTIPOS S "+
            "WHERE 'O'=O.TIPO AND OPERARIO=O.CODIGO AND "+
            "SEGTIPO=S.CODIGO ORDER BY ANYO,NUMERO,FECHA,LINEA INDEX "+
            "ANYO=?,NUMERO=?");
    }

    private void loadJobs() {
        // The responsible person is outer-joined, so jobs without one still appear; jobs are
        // selected through the notice key AVIANYO, AVINUMERO.
        jobQuery = newQuery(
            "SELECT ANYO,DEPARTAMENTO,NUMERO,FECHA,SITUACION,FECHAFIN,"+
            "RESPONSABLE,R.NOMBREF,IMPORTEFAC,TOTALMAT,TOTALMOB,PREFACMAT,"+
            "PREFACMOB,FACANYO,OBSERV FROM TRABAJOS,CONTACTOS R WHERE "+
            "'O'*=R.TIPO AND RESPONSABLE*=R.CODIGO ORDER BY AVIANYO,AVINUMERO,"+
            "ANYO,DEPARTAMENTO,NUMERO INDEX AVIANYO=?,AVINUMERO=?");
    }

    private String jobStatus() {
        String code;
        switch (jobQuery.getString("SITUACION").charAt(0)) {
            case '0': code="Pendiente"; break;
            case '1': code="En curso";  break;
            // A finished job counts as invoiced once FACANYO is set.
            case '2': code=jobQuery.get("FACANYO")==null? "Finalizado" : 
                                                          "Facturado";  break;
            case '3': code="Anulado";   break;
            default:  code="???";
        }
        return code;
    }

    /**
     * Uses the invoiced amount if there is one, otherwise the prebilled material plus labour,
     * otherwise the material total plus the labour total. A null term in a sum counts as zero.
     */
    private BigDecimal jobAmount() {
        BigDecimal total = jobQuery.getBigDecimal("IMPORTEFAC");
        if (total!=null) {
            return total;
        }
        BigDecimal prefacMat = jobQuery.getBigDecimal("PREFACMAT");
        if (prefacMat!=null) {
            return prefacMat.add(orZero(jobQuery.getBigDecimal("PREFACMOB")));
        }
        return orZero(jobQuery.getBigDecimal("TOTALMAT"))
                       .add(orZero(jobQuery.getBigDecimal("TOTALMOB")));
    }

    private static BigDecimal orZero(BigDecimal value) {
        return value!=null? value : BigDecimal.ZERO;
    }

    private String noticeStatus(SQLQuery aviso) {
        String code;
        // Notice status codes differ from job codes: here 1 means read and 2 in progress, while
        // jobStatus maps 1 to in progress and 3 to cancelled.
        switch (aviso.getString("SITUACION").charAt(0)) {
            case '0': code="Pendiente"; break;
            case '1': code="Leído";     break;
            case '2': code="En curso";  break;
            case '3': code="Finalizado";break;
            default:  code="???";
        }
        return code;
    }

    @Override
    public SQLRow nextRow() {
        // Clearing first stops values from the previous row type, such as notice columns before a
        // line row, from leaking into this row.
        outRow.setNulls();

        // First output the current notice details
        if (lineQuery!=null && lineQuery.hasNext()) {
            // The two-argument set copies the same-named column of the query; the three-argument
            // form names the source column.
            outRow.set("FECHA", lineQuery);
            outRow.set("OPERARIO", lineQuery);
            outRow.set("O.NOMBRE", lineQuery, "O.NOMBREF");
            outRow.set("SEGTIPO", lineQuery);
            outRow.set("S.NOMBRE", lineQuery);
            outRow.set("OBSERV", lineQuery);
            lineQuery.next();
            return outRow;
        }

        if (jobQuery!=null && jobQuery.hasNext()) {
            outRow.set("ANYO", jobQuery);
            outRow.set("DEPARTAMENTO", jobQuery);
            // Job rows reuse the notice columns ANYO, DEPARTAMENTO, OPERARIO and O.NOMBRE, with
            // the job number in TRABAJO and its amount in IMPORTE.
            outRow.set("TRABAJO", jobQuery, "NUMERO");
            outRow.set("FECHA", jobQuery);
            outRow.set("SITUACION", jobStatus());
            outRow.set("FECHAFIN", jobQuery);
            outRow.set("OPERARIO", jobQuery, "RESPONSABLE");
            outRow.set("O.NOMBRE", jobQuery, "R.NOMBREF");
            outRow.set("IMPORTE", jobAmount());
            outRow.set("OBSERV", jobQuery);
            jobQuery.next();
            return outRow;
        }

        // Then jump to the next notice
        SQLQuery aviso = nextNotice();
        if (aviso!=null) {
            // The key is read before aviso.next() below moves the query on, because the line and
            // job queries need it.
            Integer anyo = (Integer) aviso.get("ANYO");
            Integer numero = (Integer) aviso.get("NUMERO");
            outRow.set("ANYO", anyo);
            outRow.set("AVISO", numero);
            outRow.set("FECHA", aviso);
            outRow.set("FECHAFIN", aviso);
            outRow.set("SITUACION", noticeStatus(aviso));
            outRow.set("CLIENTE", aviso);
            outRow.set("C.NOMBRE", aviso, "C.NOMBREF");
            outRow.set("C.TELEFONO", aviso, "C.TELEFONO1");
            outRow.set("OPERARIO", aviso);
            outRow.set("O.NOMBRE", aviso, "O.NOMBREF");
            outRow.set("DEPARTAMENTO", aviso);
            outRow.set("D.NOMBRE", aviso);
            outRow.set("PROYECTO", aviso);
            outRow.set("P.NOMBRE", aviso);
            outRow.set("OBSERV", aviso);

            // Rerunning here means the next calls return this notice's lines and then its jobs
            // before nextNotice is asked again.
            if (lineQuery!=null) {
                lineQuery.set(1, anyo);
                lineQuery.set(2, numero);
                lineQuery.run();
            }

            if (jobQuery!=null) {
                jobQuery.set(1, anyo);
                jobQuery.set(2, numero);
                jobQuery.run();
            }

            aviso.next();
            return outRow;
        }

        return null;
    }

    @Override
    public void close() throws SQLException {
        // Each status query is closed and the array dropped; run calls this before building new
        // queries.
        if (noticeQueries!=null) {
            for (SQLQuery query : noticeQueries) {
                closeResource(query);
            }
            noticeQueries = null;
        }
        closeResource(lineQuery);
        lineQuery = null;
        closeResource(jobQuery);
        jobQuery = null;
    }

}
