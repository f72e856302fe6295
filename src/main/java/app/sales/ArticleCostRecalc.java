/*
 * Recomputes article costs from their component breakdowns and, on request, stores the new costs.
 * run reads a SELECT or UPDATE request and opens the main price query. Each nextRow call then
 * walks that result and sums each article's components through the recursive computeCost, which
 * shares the expanding set with enter and leave to detect cycles. In UPDATE mode, changed costs of
 * non-manual articles are written through a lazily created ArticlePricing that copies this
 * connection. Statements are kept between runs and closed only when the mode or the one-or-all
 * choice changes.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import lib.util.XArray;

public class ArticleCostRecalc extends TypedConnection
{
    private boolean updateMode = false;
    private boolean allArticles = false;
    private boolean storeCost = false;
    /**
     * Holds the articles on the current recursion path of computeCost. Entries are added by enter
     * and removed by leave.
     */
    private TreeSet expanding = new TreeSet();
    /**
     * A single buffer row is reused, so each nextRow call overwrites the row returned by the
     * previous call.
     */
    private SQLRow resultRow = newRowOf(ArticlePricing.getRowType());
    private ArticlePricing costCalculator;
    // statements
    private PreparedStatement mainStmt;
    private PreparedStatement breakdownStmt;
    // work variables
    private ResultSet results;

    @Override
    public void run(XArray iterator) throws SQLException
    {
        Iterator<Object> it = iterator.iterator();
        // SELECT may be followed by one article code, and its absence selects all articles. UPDATE
        // is followed by a Boolean that is later passed to updateArticlePrices.
        String operation = (String) it.next();

        String article = null;
        if (operation.equals("SELECT"))
        {
            storeCost = false;

            if (it.hasNext())
                article = (String) it.next();
        }
        else
        {
            assert operation.equals("UPDATE");

            storeCost = ((Boolean) it.next()).booleanValue();
        }
        assert !it.hasNext();

        boolean all = (article == null);
        boolean update = operation.equals("UPDATE");
        // The text of mainStmt depends on allArticles and is prepared only once, so a change of
        // mode must close it before openQuery prepares it again.
        if (allArticles != all || updateMode != update)
        {
            close();
            updateMode = update;
            allArticles = all;
        }
        openQuery(article);
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        // Start time for the 500 ms progress row returned in update mode.
        long ini = System.currentTimeMillis();

        while (results.next())
        {
            // Clearing the set per row stops entries left by an earlier expansion that threw from
            // being reported as a false cycle.
            expanding.clear();

            String article = results.getString("CODIGO");
            BigDecimal brute = results.getBigDecimal("COSTEBRUTO");
            BigDecimal fixed = results.getBigDecimal("COSTEFIJO");
            int scale=results.getInt("ESCALAC");
            // cost0 is the stored cost. computeCost returns it unchanged when the article has no
            // breakdown rows.
            BigDecimal cost0 = brute.add(fixed);
            BigDecimal cost = computeCost(article,cost0,scale); // changes expanding

            boolean manual = results.getBoolean("COSTEMANUAL");

            // For example, a stored cost of 10.00 and a computed cost of 12.50 count as changed. A
            // computed cost of zero never counts as changed.
            boolean changed = (cost.signum() != 0) &&
                (cost.compareTo(cost0) != 0);
            if (changed && updateMode && !manual)
            {
                if (costCalculator == null)
                {
                    costCalculator = new ArticlePricing();
                    costCalculator.copyFrom(this);
                }
                // Only the base part is passed, with fixed kept separate. For example, a cost of
                // 12.50 and a fixed cost of 2.00 give a base of 10.50.
                BigDecimal costBase = cost.subtract(fixed);

                costCalculator.updateArticlePrices(article,costBase,fixed,
					Numbers.ZERO,true,storeCost);
            }

            // Because && binds tighter than ||, a single article is always returned, and over all
            // articles only changed costs outside update mode are returned.
            if (!allArticles || changed &&
				(!updateMode) )
            {
                ArticlePricing.fillRow(
                    resultRow,results,
                    cost,Numbers.ZERO,true);

                return resultRow;
            }

            // in update mode, return a row with only CODIGO set after 500 ms
            if (updateMode && System.currentTimeMillis()-ini > 500)
            {
                resultRow.setNulls();
                resultRow.set("CODIGO", article);
                return resultRow;
            }
        }

        // null tells the caller that the result set is exhausted.
        return null; // end of set
    }

    // throws SQLException if a child is equal to ancestor,
    // make sure you enter() and leave()
    private BigDecimal computeCost(String article, BigDecimal cost0, int scale) throws SQLException
    {
        enter(article);
        
        // All breakdown rows are buffered before recursing, because the recursive calls execute
        // the shared breakdownStmt again, and JDBC closes a statement's open ResultSet when it is
        // executed again.
        ArrayList children = new ArrayList();
        ArrayList children_qty = new ArrayList();
        ArrayList children_cost = new ArrayList();
        

        breakdownStmt.setObject(1, article);
        ResultSet rs = breakdownStmt.executeQuery();
        while (rs.next())
        {
            String matprima = rs.getString("MATPRIMA");
            BigDecimal qty = rs.getBigDecimal("UNIDADES");
            BigDecimal chcost = rs.getBigDecimal("A.COSTEBRUTO").add(rs.getBigDecimal("A.COSTEFIJO"));
            children.add(matprima);
            children_qty.add(qty);
            children_cost.add(chcost);
        }
        
        // A leaf article keeps its stored cost.
        int n=children.size();
        if (n==0)
        {
            leave(article);
            return cost0;
        }
        
        // get cost of components and calculate total cost
        BigDecimal cost = Numbers.ZERO;
        for (int i=0;i<n; i++)
        {
            String matprima = (String)children.get(i);
            BigDecimal qty = (BigDecimal)children_qty.get(i);
            BigDecimal cost0h = (BigDecimal)children_cost.get(i);
            // Each component falls back to its own stored cost, but the top article's scale is
            // used at every level. After each addition the sum is rounded. For example, at scale 2
            // a component cost of 1.234 times 3 units adds 3.70.
            BigDecimal costh = computeCost(matprima,cost0h,scale);
            
            // add one component cost, correctly scaled
            cost = cost.add(costh.multiply(qty)).
                setScale(scale,RoundingMode.HALF_UP);
        }
        // Removing the article here means a component shared by two siblings is not mistaken for a
        // cycle. Only the ancestors stay in the set.
        leave(article);            
        return cost;
    }

    private void enter(String article) throws SQLException
    {
        // TreeSet.add returns false when the article is already an ancestor on the current path.
        if (! expanding.add(article))
            throw new SQLException("El artículo '" +
			article+
			"' aparece en su propio desglose o en el de alguna de sus materias primas.");
    }
        
    private void leave(String article) throws SQLException
    {
        // A failed remove means enter and leave calls were not paired.
        if (! expanding.remove(article))
            throw new SQLException();
    }

    private void openQuery(String article) throws SQLException
    {
        if (mainStmt == null)
        {
            mainStmt = prepareStatement2( ArticlePricing.buildPriceQuery(allArticles));
        }
        // One article is read with its own prices: no series.
        if (article != null)
        {
            mainStmt.setObject(1, article);
            // Binds both parameters for the single-article query. The second one is null.
            mainStmt.setObject(2, null);
        }

        results = mainStmt.executeQuery();

        // One statement serves every recursion level. Its single parameter is the parent article
        // code, which is bound in computeCost.
        if (breakdownStmt == null)
        {
			StringBuilder sb = new StringBuilder();
            sb.append("SELECT MATPRIMA,UNIDADES,A.COSTEBRUTO,A.COSTEFIJO ");
            sb.append("FROM ARTICDESGL,ARTICULOS A ");
            sb.append("WHERE MATPRIMA=A.CODIGO ");
            sb.append("ORDER BY ARTICULO INDEX ARTICULO=?");

            breakdownStmt = prepareStatement2(sb.toString());
        }
    }

    @Override
    public void close() throws SQLException
    {
        // Nulling the statements makes openQuery prepare them again on the next run.
        closeResource(mainStmt);            mainStmt = null;
        results = null;
        closeResource(breakdownStmt);       breakdownStmt = null;
        closeResource(costCalculator);      costCalculator = null;
        expanding.clear();
    }
}
