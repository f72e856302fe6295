/*
 * Produces the print rows of one work notice together with its print format. runReport first loads
 * the format row, joined to its logo and letterhead, and then runs the notice query. nextRow
 * copies each notice row into the shared outRow and adds the format columns only on the first row;
 * after that they stay null. The column list is split at formatStart: notice columns come before
 * it, and format, logo and letterhead columns start there. Both SELECT lists are built from those
 * two ranges. close resets the first-row flag and drops both queries, so the next run rebuilds
 * them.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Rows of a single work notice; the print format, logo and letterhead
 * columns are filled only in the first row.
 */
public class NoticePrintReport2 extends TypedConnection {
    
    /**
     * Built lazily on first use and kept across calls until close; its parameters are rebound on
     * each run.
     */
    protected SQLQuery noticeQuery;
    protected SQLQuery formatQuery;
    
    /**
     * True until nextRow has copied the format columns once; only close sets it back.
     */
    private boolean formatFirst = true;
    
    protected final SQLRow outRow = newRowOf(columns);
    protected static final SQLRowType columns = new SQLRowType();
    
    /**
     * 1-based index of the first format column; the ten notice columns and nine client columns put
     * it at 20. Both queries and nextRow split the row at this index.
     */
    private static final int formatStart;

    static {
        columns.add("ANYO", Types.INTEGER);
        columns.add("NUMERO", Types.INTEGER);
        columns.add("FECHA", Types.DATE);
        columns.add("USUARIO", Types.CHAR);
        columns.add("OPERARIO", Types.INTEGER);
        columns.add("T.NOMBREF", Types.CHAR);
        columns.add("DEPARTAMENTO", Types.CHAR);
        columns.add("D.NOMBRE", Types.CHAR);
        columns.add("OBSERV", Types.CHAR);
        columns.add("CLIENTE", Types.INTEGER);
        
        for (String column : new String[] { "NOMBREF", "NOMBREC", "DOMICILIO", 
                    "DOMICILIO2", "CPOSTAL", "POBLACION", "PROVINCIA", 
                    "TELEFONO1", "TELEFONO2" })
        {
            columns.add("C."+column, Types.CHAR);
        }

        formatStart = columns.getColumnCount()+1;
        for (String column : new String[] { "TIPO", "CLIENTE", "AVISO", "FECHA", 
                            "USUARIO", "OPERARIO", "TELEFONO", "COPIA", "LENGUAJE", 
                            "FFECHA", "OBSERV", "PIE1", "PIE2", "IMPRESORA" })
        {
            columns.add("F."+column, Types.CHAR);
        }
        for (String column : new String[] { "XUSUARIO", "COLORORG", "COLORCOP", 
                                            "DUPLEX" })
        {
            columns.add("F."+column, Types.BIT);
        }
        for (String column : new String[] { "PAGMARSUP", "PAGMARIZQ", "PAGMARINF", 
                                            "PAGMARDER" })
        {
            columns.add("F."+column, Types.INTEGER);
        }
        
        columns.add("L.IMAGEN", Types.BINARY);
        columns.add("M.MEMBRETN", Types.CHAR);
        columns.add("M.MEMBRETR", Types.CHAR);
    }

    @Override
    public void run(XArray params) throws SQLException {
        Iterator<Object> itr = params.iterator();
        Integer anyo = (Integer) itr.next();
        Integer numero = (Integer) itr.next();
        Integer formato = (Integer) itr.next();
        assert !itr.hasNext();
        runReport(anyo, numero, formato);
    }
    
    public void runReport(Integer anyo, Integer numero, Integer formato) 
                                                            throws SQLException {
        loadFormat(formato);
        loadNotice(anyo, numero);
    }
    
    private void loadFormat(Integer formato) throws SQLException {
        // A format row that is still current is kept and the query is not rerun; close sets
        // formatQuery to null so the next run binds formato again.
        if (formatQuery!=null && formatQuery.hasNext())
        {
            return;
        }

        if (formatQuery==null)
        {
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT "+columns.getName(formatStart));
            for (int i=formatStart+1; i<=columns.getColumnCount(); i++)
            {
                buf.append(","+columns.getName(i));
            }
            buf.append(" FROM FORAVISOS F,LOGOTIPOS L,MEMBRETES M ");
            buf.append("WHERE CODIGO=? AND F.LOGOTIPO=L.CODIGO ");
            buf.append("AND F.MEMBRETE=M.CODIGO");
            formatQuery = newQuery(buf.toString());
        }
        
        formatQuery.set(1, formato);
        formatQuery.run();
        // A missing format stops the run here, before the notice query is built or run.
        if (!formatQuery.hasNext())
        {
            throw new SQLException(
                    "No se ha encontrado el formato: "+formato);
        }
    }

    private void loadNotice(Integer anyo, Integer numero) {
        if (noticeQuery==null)
        {
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT "+columns.getName(1));
            for (int i=2; i<formatStart; i++)
            {
                buf.append(","+columns.getName(i));
            }
            buf.append(" FROM AVISOS,CONTACTOS T,CONTACTOS C,");
            buf.append("DEPARTAMENTOS D ");
            buf.append("WHERE ANYO=? AND NUMERO=? ");
            // The *= conditions join the operator contact as an outer join, so a notice without an
            // operator still yields a row with T.NOMBREF null, while client and department must
            // match.
            buf.append("AND 'O'*=T.TIPO AND OPERARIO*=T.CODIGO ");
            buf.append("AND 'C'=C.TIPO AND CLIENTE=C.CODIGO ");
            buf.append("AND DEPARTAMENTO=D.CODIGO");
            noticeQuery = newQuery(buf.toString());
        }
        
        noticeQuery.set(1, anyo);
        noticeQuery.set(2, numero);
        noticeQuery.run();
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        // Before any run, or once every notice row is read, there is nothing more to return.
        if (noticeQuery==null || !noticeQuery.hasNext())
        {
            return null;
        }
        
        // Clearing first leaves the format columns null on every row after the first.
        outRow.setNulls();
        for (int i=1; i<formatStart; i++)
        {
            outRow.set(i, noticeQuery.get(columns.getName(i)));
        }
        
        if (formatFirst)
        {
            for (int i=formatStart; i<=columns.getColumnCount(); i++)
            {
                outRow.set(i, formatQuery.get(columns.getName(i)));
            }
            formatFirst = false;
        }
        
        noticeQuery.next();
        return outRow;
    }

    @Override
    public void close() throws SQLException {
        formatFirst = true;
        closeResource(noticeQuery);
        noticeQuery = null;
        closeResource(formatQuery);
        formatQuery = null;
    }

}
