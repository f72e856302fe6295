/*
 * Lays out the article profit listing page by page for ArticleProfitReport. The constructor reads
 * the detail flags, prepares the optional selection summary and the column template, then takes
 * the report's detail query. pageAt consumes that query one row at a time while the page has room,
 * keeping running grand totals and, when detailing by article and family, the figures of the open
 * family. The family total and the grand total are each written at most once, because printing
 * them clears the state that triggers them, and a page that adds no lines returns null.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class ProfitDetailSection extends PageSource {
    /**
     * initTable must follow the flag assignments, because the code column depends on them.
     */
    ProfitDetailSection(ArticleProfitReport report, Rectangle pageSize, Connection connection, FieldMap params) {
        super(pageSize);
        this.owner = report;
        this.detailByArticle = params.getBoolean("DETALLART");
        this.detailByFamily = params.getBoolean("DETALLFAM");
        this.salesBenefit = params.getBoolean("BENEFVENT");
        initSelection(params);
        initTable(params);
        query = report.createDetailQuery(connection, params);
    }

    @Override
    public PageBox pageAt(int index) {
        PageBox page = toPageBox();
        ReportTable rows = new ReportTable(detailTable);
        page.add(rows);
        // The starting free line count is kept so that a page with nothing written can be
        // detected.
        int startRows = rows.remainingLines();
        while (query.hasNext() && rows.remainingLines() >= 1) {
            // When detailing by article and family, a row carrying FAMILIA opens a new family group
            if (detailByArticle && detailByFamily && query.get("FAMILIA") != null) {
                if (rows.remainingLines() < 2) {
                    break;
                }
                flushFamilyTotal(rows);
                if (rows.remainingLines() < 4) {
                    break;
                }
                family = query.getString("FAMILIA");
                // The family row already carries the family's figures; they are kept for its total
                // line and are not added to the grand totals.
                familyUnits = query.getBigDecimal("UNIDADES");
                familyCostActual = query.getBigDecimal("COSTEACT");
                familyCost = query.getBigDecimal("COSTE");
                warning = query.getString("AVISO");
                familySales = query.getBigDecimal("VENTA");
                familyProfit = query.getBigDecimal("BENEFICIO");
                familyPercent = query.getBigDecimal("PORCENT");
                rows.newLine();
                rows.put("FAMILIA", (Object)("Familia:  " + family + "  :  " + query.get("NOMBRE")));
                rows.newLine();
                rows.newLine();
            } else {
                BigDecimal units = query.getBigDecimal("UNIDADES");
                BigDecimal costActual = query.getBigDecimal("COSTEACT");
                BigDecimal cost = query.getBigDecimal("COSTE");
                BigDecimal sales = query.getBigDecimal("VENTA");
                // Only detail rows feed the grand totals, and each amount must be non-null, since
                // BigDecimal.add rejects null.
                totalUnits = totalUnits.add(units);
                totalCostActual = totalCostActual.add(costActual);
                totalCost = totalCost.add(cost);
                totalSales = totalSales.add(sales);
                if (detailByArticle) {
                    rows.put("CODIGO", query.get("ARTICULO"));
                } else {
                    rows.put("CODIGO", query.get("FAMILIA"));
                }
                rows.put("NOMBRE", query.get("NOMBRE"));
                rows.put("UNIDADES", units);
                rows.put("COSTEACT", costActual);
                rows.put("COSTE", cost);
                rows.put("AVISO", query.get("AVISO"));
                rows.put("VENTA", sales);
                rows.put("BENEFICIO", query.get("BENEFICIO"));
                rows.put("PORCENT", query.get("PORCENT"));
                rows.addRow();
            }
            query.next();
        }
        // At the end of every page, the stored family figures are written if two lines remain, and
        // family is cleared.
        if (detailByArticle && detailByFamily && rows.remainingLines() >= 2) {
            flushFamilyTotal(rows);
        }
        // The grand total and the selection come only after the last row and only with two free
        // lines; otherwise a later page writes them. If the selection runs past the page, the next
        // call finds no rows or totals left and prints the rest, and once that is done a call adds
        // nothing and returns null.
        if (!query.hasNext() && rows.remainingLines() >= 2) {
            flushTotal(rows);
            flushSelection(rows);
        }
        if (startRows == rows.remainingLines()) {
            return null;
        }
        return page;
    }

    /**
     * Builds the summary only when SELECCION is set; otherwise selection stays null and
     * flushSelection writes nothing.
     */
    private void initSelection(FieldMap params) {
        if (!params.getBoolean("SELECCION")) {
            return;
        }
        selection = new AddressLines();
        selection.addCodeLine("Artículo inicio", params.getString("ARTINI"), 
                params.getString("ARTINI_NOM"));
        selection.addCodeLine("Artículo fin", params.getString("ARTFIN"), 
                params.getString("ARTFIN_NOM"));
        selection.addCodeLine("Familia", params.getString("FAMILIA"), 
                params.getString("FAMILIA_NOM"));
        selection.addCodeLine("Almacén", params.getString("ALMACEN"), 
                params.getString("ALMACEN_NOM"));
        selection.addCodeLine("Representante", params.getString("REPRESENTANTE"), 
                params.getString("REPRESENTANTE_NOM"));
        if (params.getBoolean("ALBARANES") || 
                params.getBoolean("TICKETS") || 
                params.getBoolean("TRABAJOS")) {
            StringBuilder buf = new StringBuilder();
            if (params.getBoolean("ALBARANES")) {
                buf.append("albaranes, ");
            }
            if (params.getBoolean("TICKETS")) {
                buf.append("tickets, ");
            }
            if (params.getBoolean("TRABAJOS")) {
                buf.append("trabajos, ");
            }
            // Each kind appends its word plus a comma and a space, and the last two characters are
            // cut, so albaranes and trabajos give "albaranes, trabajos".
            selection.addLine("Ventas", buf.substring(0, buf.length() - 2));
        }
        // The situation is shown only when set and albaranes or trabajos are included; tickets
        // alone do not show it. Only P and F are expected, and the invoice date range is added for
        // F.
        if (!params.isNull("SITUACION") && 
                (params.getBoolean("ALBARANES") || params.getBoolean("TRABAJOS"))) {
            String situation;
            if (params.getString("SITUACION").equals("P")) {
                situation = "pendientes";
            } else if (params.getString("SITUACION").equals("F")) {
                situation = "facturados";
            } else {
                throw new AssertionError();
            }
            selection.addLine("Situación", situation);
            if (params.getString("SITUACION").equals("F")) {
                selection.addDateRange("Fecha de factura", params.getString("FACFECHAINI"), 
                        params.getString("FACFECHAFIN"));
            }
        }
        selection.addClassification(owner.articleTypes, "artículos");
        selection.nextGroup();
        selection.addInclusion(owner.saleSeries, "series de albaranes");
        selection.addInclusion(owner.departments, "departamentos");
        selection.addInclusion(owner.invoiceSeries, "series de facturación");
        selection.finish();
    }

    /**
     * Builds the column template that every page copies. One of the two detail flags must be set,
     * or no code column can be chosen and an AssertionError is thrown.
     */
    private void initTable(FieldMap params) {
        detailTable = new ReportTable(getSize(), FontStyle.REGULAR);
        AmountFormatter percentField = new AmountFormatter(9, 2);
        AmountFormatter moneyField = new AmountFormatter(10, 2);
        AmountFormatter unitsField = ScaledNumberField.newScaledField(8, owner.params);
        if (detailByArticle) {
            detailTable.addStyledColumn("CODIGO", FontStyle.CODE, "Artículo", new TextFormat(15));
        } else if (detailByFamily) {
            detailTable.addStyledColumn("CODIGO", FontStyle.CODE, "Familia", new TextFormat(10));
        } else {
            throw new AssertionError();
        }
        detailTable.stretchNext();
        detailTable.addColumn("NOMBRE", "Nombre");
        detailTable.addGap(4);
        detailTable.addNumberColumn("UNIDADES", "Unidades", unitsField);
        detailTable.addGap(4);
        detailTable.addNumberColumn("COSTEACT", "Coste act.", moneyField);
        detailTable.addGap(4);
        detailTable.addNumberColumn("COSTE", "Coste", moneyField);
        detailTable.addGap(2);
        detailTable.addTextColumn("AVISO", "", "x");
        detailTable.addGap(4);
        detailTable.addNumberColumn("VENTA", "Venta", moneyField);
        detailTable.addGap(4);
        detailTable.addNumberColumn("BENEFICIO", "Beneficio", percentField);
        detailTable.addGap(4);
        detailTable.addNumberColumn("PORCENT", "%", new AmountFormatter(6, 2));
        // The main line's layout is captured here and reinstated by setLayout at the end, after
        // the family, total and note lines have been defined.
        ArrayList columns = detailTable.getLayout();
        detailTable.endLine();
        if (detailByArticle && detailByFamily) {
            // Family header line, indented by the width of the code column
            detailTable.addGap(detailTable.getBounds("CODIGO").width);
            detailTable.stretchNext();
            detailTable.addSpanColumn("FAMILIA", FontStyle.GROUP, -1);
            detailTable.endLine();
        }
        Rectangle area = detailTable.getBounds("NOMBRE");
        // The total label is right-aligned to end at the name column's right edge: with NOMBRE at
        // x 120 and width 200, it ends at 320.
        detailTable.addAlignedColumn("TOTAL", 0, area.x + area.width, Alignment.RIGHT);
        detailTable.endLine();
        detailTable.addLineColumn("TEXTO", FontStyle.NOTE);
        detailTable.endLine();
        // With either date set, the note line shows Desde and Hasta parts for the dates present,
        // followed by two blank lines.
        if (!params.isNull("FECHAINI") || !params.isNull("FECHAFIN")) {
            if (!params.isNull("FECHAINI")) {
                detailTable.putText("TEXTO", "Desde  " + params.getDate("FECHAINI").getDMY() + "  ");
            }
            if (!params.isNull("FECHAFIN")) {
                detailTable.put("TEXTO", (Object)("Hasta  " + params.getDate("FECHAFIN").getDMY()));
            }
            detailTable.newLine();
            detailTable.newLine();
        }
        detailTable.setLayout(columns);
    }

    /**
     * Writes the stored family figures under their label and clears family, so each family total
     * is written once, until a new family row sets it again.
     */
    private void flushFamilyTotal(ReportTable rows) {
        if (family != null) {
            rows.newLine();
            rows.put("TOTAL", (Object)("Total familia  " + family + ":"));
            rows.put("UNIDADES", familyUnits);
            rows.put("COSTEACT", familyCostActual);
            rows.put("COSTE", familyCost);
            rows.put("AVISO", (Object)warning);
            rows.put("VENTA", familySales);
            rows.put("BENEFICIO", familyProfit);
            rows.put("PORCENT", familyPercent);
            rows.addTotalRow("UNIDADES", "PORCENT");
            family = null;
        }
    }

    private void flushTotal(ReportTable rows) {
        if (totalUnits != null) {
            rows.newLine();
            rows.put("TOTAL", (Object)"Total:");
            rows.put("UNIDADES", totalUnits);
            rows.put("COSTEACT", totalCostActual);
            rows.put("COSTE", totalCost);
            rows.put("VENTA", totalSales);
            // Profit is sales minus cost: for example, 150 minus 100 gives 50. The percentage
            // comes from ArticlePricing.computeMargin with the sales-benefit flag.
            rows.put("BENEFICIO", totalSales.subtract(totalCost));
            rows.put("PORCENT", 
                    ArticlePricing.computeMargin(salesBenefit, 
                    totalCost, totalSales));
            rows.addTotalRow("UNIDADES", "PORCENT");
            // A null totalUnits marks the grand total as written.
            totalUnits = null;
        }
    }

    private void flushSelection(ReportTable rows) {
        if (selection != null) {
            // Writes selection lines until the page is full or the summary is done; any remaining
            // lines continue on the next page.
            while (rows.remainingLines() > 0 && !selection.isDone()) {
                rows.put("TEXTO", (Object) selection.nextLine());
                rows.newLine();
            }
        }
    }

    private SQLQuery query;
    private ReportTable detailTable;
    private boolean detailByArticle;
    private boolean detailByFamily;
    private boolean salesBenefit;
    private AddressLines selection;
    /**
     * The grand totals start at zero, and only detail rows add to them.
     */
    private BigDecimal totalUnits = Numbers.ZERO;
    private BigDecimal totalCostActual = Numbers.ZERO;
    private BigDecimal totalCost = Numbers.ZERO;
    private BigDecimal totalSales = Numbers.ZERO;
    /**
     * family is null when no family group is open or its total has been written.
     */
    private String family;
    private String warning;
    private BigDecimal familyUnits;
    private BigDecimal familyCostActual;
    private BigDecimal familyCost;
    private BigDecimal familySales;
    private BigDecimal familyProfit;
    private BigDecimal familyPercent;
    final ArticleProfitReport owner;
}
