/*
 * Recomputes prices in TARIFASPRE for rows whose MARGEN is null. It reprices either every tariff
 * of one article or every article of one tariff, optionally limited by an article range and a
 * family. run decodes the parameters, selectPrices opens the rows to change, and prepareUpdate
 * builds one UPDATE whose third placeholder is fixed to the given code. updatePrices then walks
 * the rows, setting the price and the varying key for each. close runs before and after, so the
 * query and the statement are released between runs.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLQuery;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

public class PriceUpdater extends ConnectionBase
{

    private SQLQuery query;
    private PreparedStatement updateStatement;

    @Override
    public void run(XArray parameters) throws SQLException
    {
        // Decodificación de parámetros
        final boolean perArticle = parameters.size() > 3;
        final Iterator i = parameters.iterator();
        final Object codigo     = i.next();
        final BigDecimal margen = (BigDecimal) i.next();
        final XDate fecha       = (XDate)      i.next();
        String articuloInicial = null;
        String articuloFinal   = null;
        String filtroFamilia   = null;
        if (perArticle) {
            articuloInicial = (String) i.next();
            articuloFinal   = (String) i.next();
            filtroFamilia   = (String) i.next();
        }
        assert !i.hasNext();
        // Actualización de precios
        close();
        selectPrices(perArticle, codigo, articuloInicial, articuloFinal,
                filtroFamilia);
        prepareUpdate(perArticle, codigo, fecha);
        // Only the code placeholder stays fixed for all rows; updatePrices sets the price and the
        // other key for each row.
        this.updateStatement.setObject(3, codigo);
        updatePrices(margen);
        // Limpieza final
        close();
    }

    private void selectPrices(final boolean perArticle, final Object codigo,
            final String articuloInicial, final String articuloFinal,
            final String filtroFamilia)
    {
        final StringBuilder b = new StringBuilder();
        b.append("SELECT EXCLUSIVE ");
        if (perArticle) {
            b.append("ARTICULO");
        } else {
            b.append("TARIFA");
        }
        b.append(",A.ESCALAV,PRECIO ");
        b.append("FROM TARIFASPRE,ARTICULOS A ");
        // Only rows without their own margin are repriced.
        b.append("WHERE ARTICULO=A.CODIGO AND MARGEN=NULL ");
        if (perArticle) {
            if (filtroFamilia != null) {
                b.append("AND A.FAMILIA=? ");
            }
            // In per-article mode the code is a tariff, and the bounds ARTICULO>? and ARTICULO<?
            // exclude the given end articles.
            b.append("ORDER BY TARIFA,ARTICULO INDEX TARIFA=?");
            if (articuloInicial != null) {
                b.append(",ARTICULO>?");
            }
            if (articuloFinal != null) {
                b.append(",ARTICULO<?");
            }
        } else {
            b.append("ORDER BY ARTICULO,TARIFA INDEX ARTICULO=?");
        }
        this.query = this.newQuery(b.toString());
        // Placeholders are bound in text order: the family from WHERE first, then the code, then
        // the optional bounds. For example, with a family and a start article given, the family is
        // 1, the code is 2 and the start is 3.
        int p = 1;
        if (perArticle && filtroFamilia != null) {
            this.query.set(p++, filtroFamilia);
        }
        this.query.set(p++, codigo);
        if (perArticle && articuloInicial != null) {
            this.query.set(p++, articuloInicial);
        }
        if (perArticle && articuloFinal != null) {
            this.query.set(p++, articuloFinal);
        }
        this.query.run();
    }

    /**
     * SneakyThrows lets checked SQLExceptions from prepareStatement2 pass without a throws clause.
     */
    @SneakyThrows
    private void prepareUpdate(final boolean perArticle, final Object codigo,
            final XDate fecha)
    {
        final StringBuilder b = new StringBuilder();
        b.append("UPDATE TARIFASPRE SET PRECIO=?");
        // The date is written into the SQL text rather than bound; without a date, FECHA is left
        // unchanged.
        if (fecha != null) {
            b.append(",FECHA='" + fecha + "'");
        }
        b.append(" WHERE ");
        // Placeholder 2 always receives column 1 of the select (ARTICULO or TARIFA) and
        // placeholder 3 receives the code, so the key order follows the mode.
        if (perArticle) {
            b.append("ARTICULO=? AND TARIFA=?");
        } else {
            b.append("TARIFA=? AND ARTICULO=?");
        }
        this.updateStatement = this.prepareStatement2(b.toString());
    }

    private void updatePrices(final BigDecimal margen) throws SQLException
    {
        while (this.query.hasNext()) {
            final Object articulo = this.query.get(1);
            // The article's ESCALAV is passed as the VAT argument along with the stored price and
            // the margin.
            final int iva = this.query.getInt("A.ESCALAV");
            final BigDecimal precio =
                    ArticlePricing.addVat(
                    this.query.getBigDecimal("PRECIO"), margen, iva);
            this.updateStatement.setObject(1, precio);
            this.updateStatement.setObject(2, articulo);
            // A row that matches nothing stops the run with an SQLException. The final close in
            // run is then skipped, and the close at the start of the next run releases the
            // resources.
            if (this.updateStatement.executeUpdate() == 0) {
                throw new SQLException();
            }
            this.query.next();
        }
    }

    @Override
    public void close() throws SQLException
    {
        this.closeResource(this.query);
        this.query = null;
        this.closeResource(this.updateStatement);
        this.updateStatement = null;
    }

}
