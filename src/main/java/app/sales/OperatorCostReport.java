/*
 * Computes per operator, over a date range, the cost of the period, the labour sales of finished
 * and cancelled jobs and the value of extra hours. run reads the parameters, closes earlier
 * queries, counts working and total days with HolidayCalendar and runs the operator query. nextRow
 * then loads that operator's time entries and sums them. diasLab and diasUse, set by
 * contarDiasLab, are shared by every row of the run, so run must come before nextRow.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

public class OperatorCostReport extends TypedConnection {
    
    private SQLQuery operatorQuery;
    private SQLQuery timeQuery;
    
    private HolidayCalendar calendar;
    private XDate fInicio;
    private XDate fFin;
    private boolean usarDtos;
    /**
     * Working days in the range, those the calendar does not mark as holidays, used to get the
     * expected hours.
     */
    private BigDecimal diasLab;
    /**
     * Total days in the range after contarDiasLab, used to cost the period.
     */
    private BigDecimal diasUse;
    
    private final SQLRow outRow = newRowOf(columns);
    private static final SQLRowType columns = new SQLRowType();
    
    static {
        // Agrupación
        columns.add("DEPARTAMENTO", Types.CHAR);
        columns.add("D.NOMBRE", Types.CHAR);
        // Operario
        columns.add("OPERARIO", Types.INTEGER);
        columns.add("O.NOMBRE", Types.CHAR);    // NOMBREF
        // Columnas para el cálculo del resultado
        columns.add("EXTRAI", Types.DECIMAL);
        columns.add("PERIODOI", Types.DECIMAL);
        columns.add("VENTAFIN", Types.DECIMAL);
        columns.add("VENTANUL", Types.DECIMAL);
    }
    
    @Override
    public void run(XArray params) throws SQLException {
        Iterator<Object> itr = params.iterator();
        fInicio = XDate.get(itr.next());
        fFin = XDate.get(itr.next());
        Integer operario = (Integer) itr.next();
        String departamento = (String) itr.next();
        usarDtos = (Boolean) itr.next();
        assert !itr.hasNext();

        assert fInicio.compareTo(fFin)<=0;

        close();
        contarDiasLab();
        loadOperators(operario, departamento);
    }

    private void contarDiasLab() throws SQLException {
        if (calendar==null)
        {
            // Built on first use and reused by later runs.
            calendar = new HolidayCalendar();
            calendar.copyFrom(this);
        }
        
        // Get and collect all holidays in that range
        Set<XDate> festivos = calendar.queryHolidays(fInicio, fFin);

        // Count working and total days
        GregorianCalendar fecha = new GregorianCalendar();
        fecha.setTime(fInicio);
        diasUse = BigDecimal.ZERO;
        XDate fHoy;
        int days = 1;
        // days is one plus XDate.getElapsedDays for the range, giving the total day count later
        // stored in diasUse.
        days += XDate.getElapsedDays(fInicio, fFin);
        // Walks each day from fInicio to fFin inclusive, counting into diasUse the days isHoliday
        // rejects; for a 7-day range with 2 holidays this leaves 5.
        while ( (fHoy=new XDate(fecha)).compareTo(fFin)<=0)
        {
            if (!calendar.isHoliday(fHoy, festivos))
            {
                diasUse = diasUse.add(BigDecimal.ONE);
            }
            fecha.add(Calendar.DATE, 1);
        }
        
        // diasUse is reused: its working-day count moves to diasLab and it then takes the total,
        // so for that range diasLab is 5 and diasUse 7.
        diasLab = BigDecimal.valueOf(diasUse.intValue());
        diasUse = BigDecimal.valueOf(days);
    }

    private void loadOperators(Integer operario, String departamento) {
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT CODIGO,X.NOMBREF,DEPARTAMENTO,");
        buf.append("D.NOMBRE,COSTEDIA,HORASDIA,C.PHORAEXTRA ");
        buf.append("FROM OPERARIOS,CONTACTOS X,DEPARTAMENTOS D,CATEGORIAS C ");
        buf.append("WHERE");
        // A single operator is selected by a code written into the SQL; otherwise operators are
        // ordered by department, and a department narrows the index seek.
        if (operario!=null) {
            buf.append(" CODIGO="+operario+" AND");
        }
        buf.append(" TIPO=X.TIPO AND CODIGO=X.CODIGO");
        buf.append(" AND DEPARTAMENTO=D.CODIGO AND CATEGORIA=C.CODIGO");
        if (operario==null) {
            buf.append(" ORDER BY DEPARTAMENTO,CODIGO");
            if (departamento!=null)
            {
                buf.append(" INDEX DEPARTAMENTO=?");
            }
        }
        operatorQuery = newQuery(buf.toString());
        // Only the department seek has a placeholder, so it is bound only in that case.
        if (operario==null && departamento!=null) {
            operatorQuery.set(1, departamento);
        }
        operatorQuery.run();
    }

    private void loadTimes() {
        if (timeQuery==null)
        {
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT HORAS,PRECIO,DESCUENTO,PCOSTE,");
            buf.append("T.CAMBIO,T.DTOCOM,T.DTOESP,T.DTOPPAG,T.SITUACION ");
            buf.append("FROM TRABAMOB,TRABAJOS T ");
            buf.append("WHERE ANYO=T.ANYO AND DEPARTAMENTO=T.DEPARTAMENTO ");
            buf.append("AND NUMERO=T.NUMERO ");
            buf.append("ORDER BY OPERARIO,FECHA ");
            buf.append("INDEX OPERARIO=?,FECHA>?,FECHA<?");
            timeQuery = newQuery(buf.toString());
            // The date bounds are bound only when the query is first built; they stay correct
            // because run calls close first, which sets timeQuery back to null. The INDEX seek
            // FECHA>,FECHA< takes both end days in.
            timeQuery.set(2, fInicio);
            timeQuery.set(3, fFin);
        }
        
        // Called once per operator from nextRow; only the operator code is rebound before each
        // run.
        timeQuery.set(1, operatorQuery.get("CODIGO"));
        timeQuery.run();
    }
    
    private BigDecimal scaledProduct(BigDecimal a, BigDecimal b) {
        // Products are rounded half up to two decimals, so 5 times 7.5 gives 37.50.
        return a.multiply(b).setScale(2, RoundingMode.HALF_UP);
    }
    
    @Override
    public SQLRow nextRow() {
        // Every output column is set on each call, so outRow needs no clearing.
        if (!operatorQuery.hasNext()) {
            return null;
        }
        
        outRow.set("DEPARTAMENTO", operatorQuery);
        outRow.set("D.NOMBRE", operatorQuery);
        outRow.set("OPERARIO", operatorQuery, "CODIGO");
        outRow.set("O.NOMBRE", operatorQuery, "X.NOMBREF");
        
        BigDecimal horas_dia = operatorQuery.getBigDecimal("HORASDIA");
        // An operator saved without hours or cost per day counts them as zero.
        if (horas_dia == null) horas_dia = Numbers.ZERO;
        // Expected hours are working days times hours per day; 5 days at 8 hours gives 40.00.
        BigDecimal horasLab = scaledProduct(diasLab, horas_dia);
        BigDecimal costeDia = operatorQuery.getBigDecimal("COSTEDIA");
        if (costeDia == null) costeDia = Numbers.ZERO;
        // The period cost uses all days in the range, not only working days.
        outRow.set("PERIODOI", scaledProduct(costeDia, diasUse));
        
        BigDecimal horas = Numbers.ZERO;
        BigDecimal ventaFin = Numbers.ZERO;
        BigDecimal ventaExt = Numbers.ZERO;
        BigDecimal ventaNul = Numbers.ZERO;
        loadTimes();
        while (timeQuery.hasNext()) {
            BigDecimal q = timeQuery.getBigDecimal("HORAS");
            BigDecimal prUnit = timeQuery.getBigDecimal("PRECIO");
            BigDecimal discount = timeQuery.getBigDecimal("DESCUENTO");
            BigDecimal exchange = timeQuery.getBigDecimal("T.CAMBIO");
            BigDecimal cDto = timeQuery.getBigDecimal("T.DTOCOM");
            BigDecimal sDto = timeQuery.getBigDecimal("T.DTOESP");
            BigDecimal pDto = timeQuery.getBigDecimal("T.DTOPPAG");
            horas = horas.add(q);
            // Each entry's amount comes from ArticlePricing, using its hours, its unit price
            // scaled by the job exchange rate and its line discount. The amount goes to ventaNul
            // when the job status is 3 and to ventaFin otherwise.
            prUnit = ArticlePricing.scalePrice(prUnit, exchange, 4);
            BigDecimal importe = ArticlePricing.applyDiscountTotal(q, prUnit, discount);
            // usarDtos is the report's "Calcular importes brutos" (IMPBRUTOS): the discount chain
            // is applied only when it is false.
            if (!usarDtos) {
                importe = ArticlePricing.applyDiscountChain(importe, cDto, sDto, pDto);
            }
            if (timeQuery.getString("T.SITUACION").equals("3")) {
                ventaNul = ventaNul.add(importe);
            } else {
                ventaFin = ventaFin.add(importe);
            }
            timeQuery.next();
        }
        
        // Extra hours are the logged hours beyond the expected ones, counted only for operators
        // with hours per day set. With 43.5 hours against 40.00, the 3.50 extra hours at a
        // PHORAEXTRA of 12 give an EXTRAI of 42.00.
        if (horas_dia.signum()>0 && horas.compareTo(horasLab)>0) {
            ventaExt = horas.subtract(horasLab);
        }
        
        BigDecimal phe = operatorQuery.getBigDecimal("C.PHORAEXTRA");
        if (phe == null) phe = Numbers.ZERO;
        outRow.set("EXTRAI", scaledProduct(ventaExt, phe));
        outRow.set("VENTAFIN", ventaFin);
        outRow.set("VENTANUL", ventaNul);
                
        operatorQuery.next();
        return outRow;
    }

    @Override
    public void close() throws SQLException {
        closeResource(operatorQuery);
        operatorQuery = null;
        closeResource(timeQuery);
        timeQuery = null;
        closeResource(calendar);
    }

}
