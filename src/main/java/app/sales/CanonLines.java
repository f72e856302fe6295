/*
 * Keeps the extra lines that an article's canons generate in a document's line table in step with
 * that article line. insert, update, delete and load each attach a LineContext and then work
 * through its current row (new values) and its other row (previous values). Canons of the old
 * article are removed with removeCanons, the line itself is written, and canons of the new article
 * are added with rebuildCanons. Unit and percentage canons become numbered lines right after the
 * article line, while article canons add to or subtract from one shared line of the canon article.
 * Five prepared statements and the unit scale are built on first use and then reused.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lib.util.XDate;

public class CanonLines extends ConnectionBase {
    /**
     * Fixed by the first attach; the cached statements are built from its table name and key spec.
     */
    private LineContext context;
    /**
     * Key columns before LINEA as a comma list, e.g. "K1,K2" for the spec "K1,K2,LINEA".
     */
    private String sortKey;
    private String[] keyColumns;
    /**
     * One slot per key column plus a last slot for the line number, filled by removeCanons and
     * passed to renumber.
     */
    private Object[] keyValues;
    /**
     * Unit scale read from PARGEST; null until scale() first runs, then kept for the life of the
     * instance.
     */
    private Integer scale;
    // next line statement
    private PreparedStatement nsStmt;
    // max line statement
    private PreparedStatement mxStmt;
    // canons statement
    private PreparedStatement csStmt;
    // article statement
    private PreparedStatement asStmt;
    // lines statement
    private PreparedStatement lsStmt;

    /**
     * Works on the connection of the handler that owns it.
     */
    public void attach(ConnectionBase owner) {
        copyFrom(owner);
    }

    public void setOwner(ConnectionBase owner) {
        attach(owner);
    }

    /**
     * Parses the key spec once, and the spec must end in ",LINEA". With "K1,K2,LINEA", sortKey
     * becomes "K1,K2", keyColumns holds two names and keyValues gets three slots.
     */
    private void attach(LineContext context) {
        if (this.context != context) {
            // not attached
            assert this.context == null;

            String indexPrefix = ",LINEA";
            String indexField = context.getKeySpec();
            assert (indexField.endsWith(indexPrefix));
            this.context = context;
            this.sortKey = indexField.substring(0, indexField.indexOf(indexPrefix));
            this.keyColumns = splitList(this.sortKey);
            this.keyValues = new Object[this.keyColumns.length + 1];
        }
    }

    /**
     * Returns the unit scale used to round units and unit ratios. The boxed value is cached, so
     * the PARGEST query runs only on the first call.
     */
    private int scale() throws SQLException {
        if (scale == null) {
            try (Statement st = createStatement2()) {
                ResultSet rs = st.executeQuery("SELECT ESCALAU FROM PARGEST WHERE CODIGO=1");
                rs.next();
                scale = (Integer)rs.getObject(1);
            }
        }

        return scale;
    }

    /**
     * Adds a line. A line number is picked first, so the row goes ahead of the next plain line and
     * after the canon lines of the line before it. The row is then written, and its canon lines
     * follow it.
     */
    public void insert(LineContext context) throws SQLException {
        attach(context);

        // 1st) assign a line number
        if (this.context.hasCanons()) {
            assignLineNumber(this.context.getCurrentRow());
        }

        // 2nd) insert modified line
        this.context.addRow();

        // 3rd) build canons
        if (this.context.hasCanons()) {
            rebuildCanons();
        }
    }

    /**
     * Replaces a line. Canons of the previous article, held on the other row, go first; the row
     * then gets a fresh position and is written. Canons of the new article are built from it last.
     */
    public void update(LineContext context) throws SQLException {
        attach(context);

        SQLRow curRow = this.context.getCurrentRow();
        SQLRow othRow = this.context.getOtherRow();

        // 1st) remove canons
        if (this.context.hasCanons()) {
            removeCanons();

            boolean found = assignLineNumber(curRow);
            if (found) {
                // the line moves past its old position
                if (othRow.getInt("LINEA") < curRow.getInt("LINEA")) {
                    curRow.set("LINEA", curRow.getInt("LINEA") - 1);
                }
            }
        }

        // 2nd) update modified line
        this.context.updateRow();

        // 3rd) build canons
        if (this.context.hasCanons()) {
            rebuildCanons();
        }
    }

    /**
     * Removes the canon lines of the previous article before deleting the row. removeCanons puts
     * back the current and other rows it borrowed, so deleteRow still acts on the original line.
     */
    public void delete(LineContext context) throws SQLException {
        attach(context);

        // 1st) remove canons
        boolean canons = this.context.hasCanons();
        if (canons) {
            removeCanons();
        }

        // 2nd) delete modified line
        this.context.deleteRow();
    }

    /**
     * Creates the canon lines for the article on the current row, reading canons from queryCanons
     * in CANON order. The add methods overwrite the context's current and other rows, so both are
     * copied on the first canon and put back at the end. With no article or no canons nothing
     * changes, not even the header flag.
     */
    private void rebuildCanons() throws SQLException {
        SQLRow curRow = context.getCurrentRow();
        SQLRow othRow = context.getOtherRow();

        if (curRow.isNull("ARTICULO")) {
            return;
        }

        SQLRow oldRow = null;
        SQLRow newRow = null;

        // canon lines follow the article line
        int maxLine = 1 + curRow.getInt("LINEA");
        // load canons
        ResultSet rs = queryCanons(curRow);

        // foreach canon (article line)
        while (rs.next()) {
            if (newRow == null) {
                // preserve initial state
                oldRow = new SQLRow(curRow);
                newRow = new SQLRow(othRow);
                // Marks the document header as carrying canons.
                context.getHeader().set("CANONES", true);
            }

            // add a line per canon
            switch (rs.getString("TIPO")) {
                case "U":
                    // unit canon
                    addUnitLine(oldRow, rs, maxLine++);
                    break;
                case "%":
                    // percentage canon
                    addPercentLine(oldRow, rs, maxLine++);
                    break;
                case "A":
                    // increase quantity of canon
                    addArticleLine(oldRow, rs);
                    break;
                default:
                    // Any other TIPO value raises AssertionError whatever the assertion settings.
                    throw new AssertionError();
            }
        }

        // Runs only when at least one canon was read, so both snapshots exist.
        if (newRow != null) {
            // restore initial state
            curRow.set(oldRow);
            othRow.set(newRow);
        }
    }

    /**
     * Adds one percentage canon line of one unit whose price is a share of the article line's
     * total. ArticlePricing.applyDiscountTotal gives that total from the article quantity, price
     * and discount; it is multiplied by FACTOR and divided by 100 at the canon article's ESCALAV
     * scale. A total of 200 with FACTOR 3 and scale 2 gives 6.00, and PRECIOINI follows the same
     * rule from the article's PRECIOINI.
     */
    private void addPercentLine(SQLRow curRow, ResultSet rs, Integer lineNo) throws SQLException {
        // canon field values
        int scale = rs.getInt("A.ESCALAV");
        BigDecimal unitsBox = rs.getBigDecimal("A.UNICAJA");
        BigDecimal percentage = rs.getBigDecimal("FACTOR");
        BigDecimal quantity = curRow.getBigDecimal("UNIDADES");
        BigDecimal amount = curRow.getBigDecimal("PRECIO");
        // Stays zero when the table has no DESCUENTO column.
        BigDecimal discount = Numbers.ZERO;

        SQLRow newRow = context.getCurrentRow();
        SQLRowType type = newRow.getType();

        // add percentage line
        resetLine();

        // discount values
        if (type.contains("DESCUENTO")) {
            discount = curRow.getBigDecimal("DESCUENTO");
        }

        // update served units
        for (String field : new String[]{"UNISERVIDO", "UNIANULADO"}) {
            if (type.contains(field)) {
                // Served and cancelled units become the article's fraction, served over ordered at
                // scale(): 4 of 10 gives 0.40 at scale 2. A zero article quantity makes divide
                // throw ArithmeticException.
                newRow.set(field, curRow.getBigDecimal(field).divide(quantity, scale(), RoundingMode.HALF_UP));
            }
        }

        newRow.set("LINEA", lineNo);
        // ARTICULO takes the canon article code from the CANON column.
        newRow.set("ARTICULO", rs, "CANON");
        newRow.set("UNIDADES", Numbers.ONE);
        newRow.set("CANON", "%");

        if (type.contains("CAJAS")) {
            newRow.set("CAJAS", StockLookup.boxCountAbsOrZero(Numbers.ONE, unitsBox, 0));
        }

        if (type.contains("TIPOIVA")) {
            newRow.set("TIPOIVA", rs, "A.TIPOIVA");
        }

        if (type.contains("PCOSTE")) {
            // Cost is the canon article's gross cost plus its fixed cost.
            newRow.set("PCOSTE", rs.getBigDecimal("A.COSTEBRUTO").add(rs.getBigDecimal("A.COSTEFIJO")));
        }

        if (isSaleable(rs)) {
            amount = ArticlePricing.applyDiscountTotal(quantity, amount, discount).multiply(percentage).divide(Numbers.HUNDRED, scale, RoundingMode.HALF_UP);
            newRow.set("PRECIO", amount);

            if (type.contains("DESCUENTO")) {
                newRow.set("DESCUENTO", rs, "A.DESCUENTO");
            }

            if (type.contains("PRECIOINI")) {
                amount = curRow.getBigDecimal("PRECIOINI");
                amount = ArticlePricing.applyDiscountTotal(quantity, amount, discount).multiply(percentage).divide(Numbers.HUNDRED, scale, RoundingMode.HALF_UP);
                newRow.set("PRECIOINI", amount);
            }

            if (type.contains("COMISION")) {
                newRow.set("COMISION", rs, "A.COMISION");
                newRow.set("COMISIONJ", rs, "A.COMISIONJ");
            }
        }
        else {
            // Canon articles not valid for sale still get a line, but priced at zero.
            clearPrices();
        }

        // line visible/invisible
        if (type.contains("INVISIBLE")) {
            // Tables with an INVISIBLE column copy the canon's flag; otherwise TIPOLIN encodes it
            // as "I" or "N".
            newRow.set("INVISIBLE", rs);
        }
        else if (type.contains("TIPOLIN")) {
            newRow.set("TIPOLIN", (rs.getBoolean("INVISIBLE") ? "I" : "N"));
        }

        context.addRow();
    }

    /**
     * Adds one unit canon line whose quantity is the article quantity times FACTOR, rounded by
     * scaleProduct: 3 units with FACTOR 2 give 6. A zero FACTOR gives a fixed single unit instead.
     * Prices come straight from the canon article's own tariff values.
     */
    private void addUnitLine(SQLRow curRow, ResultSet rs, Integer lineNo) throws SQLException {
        // canon field values
        BigDecimal unitsBox = rs.getBigDecimal("A.UNICAJA");
        BigDecimal canonUnits = rs.getBigDecimal("FACTOR");
        BigDecimal articleUnits = curRow.getBigDecimal("UNIDADES");
        BigDecimal quantity;

        // a zero factor means one unit
        if (canonUnits.signum() == 0) {
            quantity = Numbers.ONE;
        }
        else {
            quantity = scaleProduct(articleUnits, canonUnits);
        }

        SQLRow newRow = context.getCurrentRow();
        SQLRowType type = newRow.getType();

        // add new unit line
        resetLine();

        newRow.set("LINEA", lineNo);
        newRow.set("ARTICULO", rs, "CANON");
        newRow.set("UNIDADES", quantity);
        newRow.set("CANON", "U");

        if (type.contains("CAJAS")) {
            newRow.set("CAJAS", StockLookup.boxCountAbsOrZero(quantity, unitsBox, 0));
        }

        if (type.contains("TIPOIVA")) {
            newRow.set("TIPOIVA", rs, "A.TIPOIVA");
        }

        if (type.contains("PCOSTE")) {
            newRow.set("PCOSTE", rs.getBigDecimal("A.COSTEBRUTO").add(rs.getBigDecimal("A.COSTEFIJO")));
        }

        // update served units
        for (String field : new String[]{"UNISERVIDO", "UNIANULADO"}) {
            if (type.contains(field)) {
                // Served and cancelled units keep the article's proportion: 6 × 2 served ÷ 3
                // ordered gives 4.
                newRow.set(field, quantity.multiply(curRow.getBigDecimal(field)).divide(articleUnits, scale(), RoundingMode.HALF_UP));
            }
        }

        if (isSaleable(rs)) {
            newRow.set("PRECIO", rs, "A.PRECIO");

            if (type.contains("DESCUENTO")) {
                newRow.set("DESCUENTO", rs, "A.DESCUENTO");
            }

            if (type.contains("PRECIOINI")) {
                // PRECIOINI takes the canon article's PVENTAIVA value.
                newRow.set("PRECIOINI", rs, "A.PVENTAIVA");
            }

            if (type.contains("COMISION")) {
                newRow.set("COMISION", rs, "A.COMISION");
                newRow.set("COMISIONJ", rs, "A.COMISIONJ");
            }
        }
        else {
            clearPrices();
        }

        // line visible/invisible
        if (type.contains("INVISIBLE")) {
            newRow.set("INVISIBLE", rs);
        }
        else if (type.contains("TIPOLIN")) {
            newRow.set("TIPOLIN", (rs.getBoolean("INVISIBLE") ? "I" : "N"));
        }

        context.addRow();
    }

    /**
     * Folds an article canon into the newest line of the canon article in the same document, or
     * adds such a line when there is none. The units are the article line's units times FACTOR,
     * and served and cancelled units are scaled the same way when the table has them. An existing
     * line of 10 units gaining 2 × 3 ends with 16.
     */
    private void addArticleLine(SQLRow curRow, ResultSet rs) throws SQLException {
        SQLRow newRow = context.getCurrentRow();
        SQLRowType type = newRow.getType();

        // canon field values
        String article = rs.getString("CANON");
        BigDecimal unitsBox = rs.getBigDecimal("A.UNICAJA");
        BigDecimal canonUnits = rs.getBigDecimal("FACTOR");
        BigDecimal quantity = scaledField(curRow, "UNIDADES", canonUnits);
        BigDecimal unitServed = null;
        BigDecimal unitCancel = null;

        if (type.contains("UNISERVIDO")) {
            unitServed = scaledField(curRow, "UNISERVIDO", canonUnits);
        }

        if (type.contains("UNIANULADO")) {
            unitCancel = scaledField(curRow, "UNIANULADO", canonUnits);
        }

        // find canon (may not exist)
        boolean found = findCanonRow(newRow, article);

        if (found) {
            // last canon date
            if (type.contains("FECHA")) {
                XDate date = curRow.getDate("FECHA");

                // The merged line keeps the later of its own date and the article line's date.
                if (newRow.getDate("FECHA").compareTo(date) < 0) {
                    newRow.set("FECHA", date);
                }
            }

            quantity = newRow.getBigDecimal("UNIDADES").add(quantity);

            // A zero sum, e.g. -6 plus 6, removes the merged line rather than keeping a zero-unit
            // row.
            if (quantity.signum() == 0) {
                context.deleteRow();
            }
            else {
                newRow.set("UNIDADES", quantity);

                if (type.contains("CAJAS")) {
                    newRow.set("CAJAS", StockLookup.boxCountAbsOrZero(quantity, unitsBox, 0));
                }

                if (unitServed != null) {
                    newRow.add("UNISERVIDO", unitServed);
                }

                if (unitCancel != null) {
                    newRow.add("UNIANULADO", unitCancel);
                }

                context.updateRow();
            }
        }
        else {
            // add a new article line
            resetLine();
            // article fields
            newRow.set("ARTICULO", article);
            newRow.set("UNIDADES", quantity);
            newRow.set("CANON", "A");

            if (type.contains("CAJAS")) {
                newRow.set("CAJAS", StockLookup.boxCountAbsOrZero(quantity, unitsBox, 0));
            }

            if (type.contains("TIPOIVA")) {
                newRow.set("TIPOIVA", rs, "A.TIPOIVA");
            }

            if (type.contains("PCOSTE")) {
                newRow.set("PCOSTE", rs.getBigDecimal("A.COSTEBRUTO").add(rs.getBigDecimal("A.COSTEFIJO")));
            }

            if (unitServed != null) {
                newRow.set("UNISERVIDO", unitServed);
            }

            if (unitCancel != null) {
                newRow.set("UNIANULADO", unitCancel);
            }

            if (isSaleable(rs)) {
                newRow.set("PRECIO", rs, "A.PRECIO");

                if (type.contains("DESCUENTO")) {
                    newRow.set("DESCUENTO", rs, "A.DESCUENTO");
                }

                if (type.contains("PRECIOINI")) {
                    newRow.set("PRECIOINI", rs, "A.PVENTAIVA");
                }

                if (type.contains("COMISION")) {
                    newRow.set("COMISION", rs, "A.COMISION");
                    newRow.set("COMISIONJ", rs, "A.COMISIONJ");
                }
            }
            else {
                clearPrices();
            }

            // line visible/invisible
            if (type.contains("INVISIBLE")) {
                newRow.set("INVISIBLE", rs);
            }
            else if (type.contains("TIPOLIN")) {
                newRow.set("TIPOLIN", (rs.getBoolean("INVISIBLE") ? "I" : "N"));
            }

            context.addRow();
        }
    }

    /**
     * Undoes the canons of the article on the other row, the previous state. Article canons are
     * subtracted from their shared lines one by one. Unit and percentage lines are then found by
     * position, as the block directly after the article line, and deleted. As in rebuildCanons,
     * the current and other rows are copied on the first canon and restored at the end.
     */
    private void removeCanons() throws SQLException {
        SQLRow curRow = context.getCurrentRow();
        SQLRow othRow = context.getOtherRow();

        if (othRow.isNull("ARTICULO")) {
            return;
        }

        SQLRow oldRow = null;
        SQLRow newRow = null;

        // load canons
        ResultSet rs = queryCanons(othRow);

        // foreach canon (article line)
        while (rs.next()) {
            if (newRow == null) {
                // preserve initial state
                oldRow = new SQLRow(curRow);
                newRow = new SQLRow(othRow);
                context.getHeader().set("CANONES", true);
            }

            String tipo = rs.getString("TIPO");
            if (tipo.equals("A")) {
                // subtract quantity of canon
                subtractArticleLine(newRow, rs);
                continue;
            }
            // unit and percentage lines are deleted below
            assert (tipo.equals("U") || tipo.equals("%"));
        }

        if (newRow != null) {
            // first line after the article line
            int maxLine = 1 + newRow.getInt("LINEA");

            othRow.set(newRow);
            othRow.set("LINEA", maxLine);
            // assignLineNumber moves LINEA from the first canon slot to the lower of the next
            // plain line and one past the last line that is not an article canon. The gap is the
            // number of canon lines: with the article at 5, canons at 6 and 7 and a plain line at
            // 8, count is 8 - 6 = 2.
            assignLineNumber(othRow);

            // seek canon
            keyValues[keyColumns.length] = maxLine;
            for (int i = 0; i < keyColumns.length; ++i) {
                keyValues[i] = othRow.get(keyColumns[i]);
            }

            int count = othRow.getInt("LINEA") - maxLine;
            for (int i = 0; i < count; ++i) {
                // Each pass renumbers with the same key and first canon slot, then deletes the
                // current row, which must be a unit or percentage canon.
                context.renumber(keyValues);
                String canon = curRow.getString("CANON");
                assert (canon.equals("U") || canon.equals("%"));
                context.deleteRow();
            }

            // restore initial state
            curRow.set(oldRow);
            othRow.set(newRow);
        }
    }

    /**
     * Takes the article canon's share back off the newest line of the canon article, using the
     * article line snapshot in canonRow. Units lose their scaled value, and so do served and
     * cancelled units where present; boxes are recomputed. A line left at zero units is deleted,
     * otherwise it is updated, and with no such line nothing is written.
     */
    private void subtractArticleLine(SQLRow canonRow, ResultSet rs) throws SQLException {
        boolean found = findCanonRow(canonRow, rs.getString("CANON"));

        if (!found) {
            // no line for the canon article
            return;
        }

        BigDecimal unitsBox = rs.getBigDecimal("A.UNICAJA");
        BigDecimal canonUnits = rs.getBigDecimal("FACTOR");
        BigDecimal quantity = scaledField(canonRow, "UNIDADES", canonUnits);

        SQLRow newRow = context.getCurrentRow();

        quantity = newRow.getBigDecimal("UNIDADES").subtract(quantity);

        newRow.set("UNIDADES", quantity);

        for (String field : new String[]{"UNISERVIDO", "UNIANULADO"}) {
            if (newRow.getType().contains(field)) {
                newRow.add(field, scaledField(canonRow, field, canonUnits).negate());
            }
        }

        if (newRow.getType().contains("CAJAS")) {
            newRow.set("CAJAS", StockLookup.boxCountAbsOrZero(quantity, unitsBox, 0));
        }

        if (newRow.getBigDecimal("UNIDADES").signum() == 0) {
            context.deleteRow();
        }
        else {
            context.updateRow();
        }
    }

    private BigDecimal scaledField(SQLRow row, String field, BigDecimal facUnidades) throws SQLException {
        return scaleProduct(row.getBigDecimal(field), facUnidades);
    }

    /**
     * Multiplies and rounds half up to the unit scale: 2.5 × 1.333 = 3.3325 becomes 3.33 at scale
     * 2.
     */
    private BigDecimal scaleProduct(BigDecimal unidades, BigDecimal facUnidades) throws SQLException {
        return unidades.multiply(facUnidades).setScale(scale(), RoundingMode.HALF_UP);
    }

    private boolean assignLineNumber(SQLRow newRow) throws SQLException {
        boolean found = false;
        Integer baseline = (Integer) newRow.get("LINEA");

        if (baseline != null) {
            // next line without canon after the current one
            if (nsStmt == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT LINEA FROM " + context.tableName());
                sb.append(" WHERE CANON=NULL");
                sb.append(" ORDER BY " + sortKey + ",LINEA");
                // Parameters are one per key column, then the baseline line number.
                sb.append(" INDEX " + keyColumns[0] + "=?");
                for (int i = 1; i < keyColumns.length; ++i) {
                    sb.append("," + keyColumns[i] + "=?");
                }
                sb.append(",LINEA>?");

                nsStmt = prepareStatement2(sb.toString());
                nsStmt.setFetchSize(1);
            }

            int i = 1;
            for (String column: keyColumns) {
                nsStmt.setObject(i++, newRow.get(column));
            }
            nsStmt.setObject(i++, baseline);

            ResultSet rs = nsStmt.executeQuery();

            if (rs.next()) {
                found = true;
                baseline = (Integer) rs.getObject("LINEA");
            }
            else {
                // no next line
                baseline = null;
            }
        }

        // last line that is not an article canon
        if (mxStmt == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT LINEA FROM " + context.tableName());
            sb.append(" WHERE CANON<>'A' ORDER BY ");
            for (String column: keyColumns) {
                sb.append(column + " DESC,");
            }
            sb.append("LINEA DESC INDEX ");
            for (String column: keyColumns) {
                sb.append(column + "=?,");
            }
            // remove the dangling comma
            sb.setLength(sb.length() - 1);

            mxStmt = prepareStatement2(sb.toString());
            mxStmt.setFetchSize(1);
        }

        int i = 1;
        for (String column: keyColumns) {
            mxStmt.setObject(i++, newRow.get(column));
        }

        ResultSet rs = mxStmt.executeQuery();

        if (rs.next()) {
            found = true;
            int count = 1 + rs.getInt("LINEA");
            // keep the lower line number
            if (baseline == null || baseline > count) {
                baseline = count;
            }
        }

        newRow.set("LINEA", baseline);

        return found;
    }

    /**
     * Runs the canon query for the article on the given row. The statement is built on first use
     * with the transaction type written into the SQL, "C" filtering on VENTA and "P" on COMPRA, so
     * that type stays fixed until close. Parameters are the tariff id and base amount for
     * CBARTICULO, then the article.
     */
    private ResultSet queryCanons(SQLRow curRow) throws SQLException {
        if (csStmt == null) {
            String tipoTarifa = context.getTransactionType();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT EXCLUSIVE CANON,TIPO,FACTOR,");
            sb.append("INVISIBLE,VALVENTA,A.UNICAJA,A.ESCALAV,");
            sb.append("A.COSTEBRUTO,A.COSTEFIJO,A.PRECIO,A.DESCUENTO,");
            sb.append("A.TIPOIVA,A.PVENTAIVA,A.COMISION,A.COMISIONJ ");
            sb.append("FROM CANONES,CBARTICULO(CANON,'" + tipoTarifa + "',?,?) A");

            if ("C".equals(tipoTarifa)) {
                // venta
                sb.append(" WHERE VENTA ");
            }
            else if ("P".equals(tipoTarifa)) {
                // compra
                sb.append(" WHERE COMPRA ");
            }
            else {
                throw new AssertionError();
            }

            sb.append("ORDER BY ARTICULO,CANON INDEX ARTICULO=?");

            csStmt = prepareStatement2(sb.toString());
        }

        int i = 1;
        csStmt.setObject(i++, context.getTariffId());
        csStmt.setObject(i++, context.getBaseAmount());
        csStmt.setObject(i++, curRow.get("ARTICULO"));

        return csStmt.executeQuery();
    }

    /**
     * Loads the newest article canon line of the given article, in the document keyed by newRow,
     * into both context rows and returns true. When there is none it returns false and leaves the
     * rows as they were.
     */
    private boolean findCanonRow(SQLRow newRow, String article) throws SQLException {
        if (asStmt == null) {
            // descending order to select the last (newer) line
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM " + context.tableName());
            sb.append(" WHERE CANON='A' ORDER BY ");
            for (String column: keyColumns) {
                sb.append(column + " DESC,");
            }
            sb.append("ARTICULO DESC,LINEA DESC INDEX ");
            for (String column: keyColumns) {
                sb.append(column + "=?,");
            }
            sb.append("ARTICULO=?");

            asStmt = prepareStatement2(sb.toString());
            asStmt.setFetchSize(1);
        }

        int i = 1;
        for (String column: keyColumns) {
            asStmt.setObject(i++, newRow.get(column));
        }
        asStmt.setObject(i++, article);

        ResultSet rs = asStmt.executeQuery();

        if (rs.next()) {
            context.getCurrentRow().set(rs);
            context.getOtherRow().set(context.getCurrentRow());
            return true;
        }

        return false;
    }

    /**
     * Turns both context rows into a blank line of the same document. Every field is null except
     * the key columns and CLIENTE, FECHA and ALMACEN, which come from the current row; TIPOLIN is
     * "N" and PRECIOFIN zero. The other row is built first because its source, the current row, is
     * overwritten last.
     */
    private void resetLine() {
        SQLRow curRow = context.getCurrentRow();
        SQLRow othRow = context.getOtherRow();

        // reset other row
        othRow.setNulls();

        // collect index values
        for (String column: keyColumns) {
            othRow.set(column, curRow);
        }

        SQLRowType type = curRow.getType();

        // document fields
        for (String column: new String[]{"CLIENTE", "FECHA", "ALMACEN"}) {
            if (type.contains(column)) {
                othRow.set(column, curRow);
            }
        }

        // line visible/invisible
        if (type.contains("TIPOLIN")) {
            othRow.set("TIPOLIN", "N");
        }

        // final price
        if (type.contains("PRECIOFIN")) {
            othRow.set("PRECIOFIN", Numbers.ZERO);
        }

        // reset current row
        curRow.set(othRow);
    }

    /**
     * Rebuilds every canon line of the document keyed by the current row, in two passes. The first
     * pass deletes all lines that carry a CANON value. The second walks the remaining lines from
     * the highest LINEA down, loads each as the current row and rebuilds its canons.
     */
    public void load(LineContext context) throws SQLException {
        attach(context);

        SQLRow curRow = this.context.getCurrentRow();
        SQLRow othRow = this.context.getOtherRow();

        // remove canons
        ResultSet rs = queryLines();
        while (rs.next()) {
            if (rs.getObject("CANON") != null) {
                // delete canon
                othRow.set(rs);
                this.context.deleteRow();
            }
        }

        // rebuild canons
        rs = queryLines();
        while (rs.next()) {
            assert (rs.getObject("CANON") == null);
            curRow.set(rs);
            if (this.context.hasCanons()) {
                // add canon
                rebuildCanons();
            }
        }
    }

    /**
     * Selects every line of the document whose key is on the current row, highest LINEA first.
     */
    private ResultSet queryLines() throws SQLException {
        if (lsStmt == null) {
            // descending order to select the last line
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM " + context.tableName());
            sb.append(" ORDER BY ");
            for (String column: keyColumns) {
                sb.append(column + " DESC,");
            }
            sb.append("LINEA DESC INDEX ");
            for (String column: keyColumns) {
                sb.append(column + "=?,");
            }
            // remove the dangling comma
            sb.setLength(sb.length() - 1);

            lsStmt = prepareStatement2(sb.toString());
        }

        SQLRow curRow = context.getCurrentRow();
        int i = 1;
        for (String column: keyColumns) {
            lsStmt.setObject(i++, curRow.get(column));
        }

        return lsStmt.executeQuery();
    }

    /**
     * Purchase lines always count as saleable; sale lines need the canon article's VALVENTA flag.
     */
    private boolean isSaleable(ResultSet rs) throws SQLException {
        // filter saleable articles (only case "C": sale)
        return !"C".equals(context.getTransactionType()) || rs.getBoolean("VALVENTA");
    }

    /**
     * Zeroes the price fields of the current row and nulls its commissions, for canon articles not
     * valid for sale.
     */
    private void clearPrices() {
        SQLRow curRow = context.getCurrentRow();
        SQLRowType type;
        type = curRow.getType();

        curRow.set("PRECIO", Numbers.ZERO);

        if (type.contains("DESCUENTO")) {
            curRow.set("DESCUENTO", Numbers.ZERO);
        }

        if (type.contains("PRECIOINI")) {
            curRow.set("PRECIOINI", Numbers.ZERO);
        }

        if (type.contains("COMISION")) {
            curRow.setNull("COMISION");
            curRow.setNull("COMISIONJ");
        }
    }

    /**
     * Closes the five cached statements and clears them so the next call rebuilds them; context,
     * key columns and scale stay as set.
     */
    @Override
    public void close() throws SQLException {
        closeResource(nsStmt);
        nsStmt = null;

        closeResource(mxStmt);
        mxStmt = null;

        closeResource(csStmt);
        csStmt = null;

        closeResource(asStmt);
        asStmt = null;

        closeResource(lsStmt);
        lsStmt = null;
    }
}
