/*
 * Lays out a project summary over pages from one INF_PROYECTOS result. buildColumns defines a
 * template table with four groups of column rows. Each pageAt call copies that template, walks the
 * shared query and chooses what to print by which fields the current row fills. Pending wrapped
 * lines, the running expense total and the firstPass and showProfit flags carry over between
 * calls, and the page number is never read, so pages must be requested in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

class ProjectSummaryReport extends PageSource {
        // Resultado de la query:
    private SQLQuery query;
        // Información de cada página del documento:
    private ReportTable table;
    /**
     * Column groups taken with getRowColumns for printHeader: the expense header, the summary
     * block and the profitability block.
     */
    private ArrayList headerRows, summaryRows, profitRows;
    /**
     * Running sum of the amounts in the current expense block; null means no block is open, and
     * pageAt uses that to decide when to print the total.
     */
    private BigDecimal expenseTotal;
    /**
     * firstPass stays true until the summary is printed. showProfit starts from the RENTABILIDAD
     * filter and is cleared by writeProfitability, so each block prints at most once.
     */
    private boolean firstPass, showProfit;
        // Líneas pendientes de las observaciones del proyecto y del concepto del gasto:
    private LinkedList observations = new LinkedList();
    /**
     * Holds the continuation lines of the current expense concept, printed before the next row is
     * read.
     */
    private LinkedList expenseConcepts = new LinkedList();
    final ProjectListReport owner;


    ProjectSummaryReport(ProjectListReport owner, Rectangle size,
                         Connection connection, FieldMap fields) {
        super(size);
        this.owner = owner;
        buildColumns(fields);
        // The procedure runs once here, and every later pageAt call reads the same query.
        query = owner.runProcedure(connection, fields);
        firstPass = true;
        showProfit = fields.getBoolean("RENTABILIDAD");
    }



    /**
     * Defines the template row by row; each getRowColumns call comes at the end of a group, just
     * before newColumnRow starts the next one.
     */
    private void buildColumns(FieldMap fields) {
        AmountFormatter incomeFormat = new AmountFormatter(10, 2);
        table = new ReportTable(getSize(), FontStyle.TITLE);

            // Cabecera del proyecto: observaciones y gastos:
        table.addColumn("TCLIENTE", FontStyle.LABEL,
                new TextFormat("Cliente:"), Alignment.RIGHT);
        table.nextColumn();
        table.addColumn("CLIENTE", FontStyle.LABEL);
        table.newColumnRow();
        table.addColumn("OBSERV", FontStyle.TEXT);
        table.newColumnRow();

        table.addColumn("BLOQUE", FontStyle.TITLE);
        table.newColumnRow();
        table.addColumn("G_FECHA", "Fecha", new DateFormatter());
        table.nextColumn();
        table.addColumn("G_CONCEPTO", "Concepto del gasto");
        table.nextColumn();
        table.addColumn("G_IMPORTE", "Importe", incomeFormat);

        headerRows = table.getRowColumns();
        table.newColumnRow();
        // G_TOTAL is placed using the concept column's bounds, r.x + r.width being its right edge
        // (x 120 and width 200 give 320), so the right-aligned Total gastos label ends beside
        // G_IMPORTE.
        Rectangle r = table.getBounds("G_CONCEPTO");
        table.addColumn("G_TOTAL", 0, r.x + r.width, Alignment.RIGHT);

            // Totales para cada collection de datos:
        table.addColumn("RESUMEN_IZQ", "");
        // The longest label is the one given to TextFormat here; writeSummary sets the TITULO text
        // of each line itself.
        table.addColumn("TITULO", "", new TextFormat(" Presupuestos - Aceptado:"),
                Alignment.RIGHT);
        table.nextColumn();
        table.addColumn("VALOR", FontStyle.AMOUNT, "", incomeFormat);
        table.nextColumn();
        table.addColumn("TITULO1", "", new TextFormat(" Materiales:"), Alignment.RIGHT);
        table.nextColumn();
        table.addColumn("VALOR1", FontStyle.AMOUNT, "", incomeFormat);
        table.nextColumn();
        table.addColumn("TITULO2", "", new TextFormat(" Mano de obra:"),
                Alignment.RIGHT);
        table.nextColumn();
        table.addColumn("VALOR2", FontStyle.AMOUNT, "", incomeFormat);
        table.nextColumn();
        table.addColumn("TITULO3", "", new TextFormat(" Pendiente:"), Alignment.RIGHT);
        table.nextColumn();
        table.addColumn("VALOR3", FontStyle.AMOUNT, "", incomeFormat);
        table.addColumn("RESUMEN_DER", "");

        summaryRows = table.getRowColumns();
        table.newColumnRow();

            // Totales de rentabilidad:
        table.addColumn("RENTABILIDAD_IZQ", "");
        table.addColumn("RENTABILIDAD", "", new TextFormat(" Mano de obra:"),
                Alignment.RIGHT);
        table.nextColumn();
        table.addColumn("VENTAS", FontStyle.AMOUNT, "Ventas", incomeFormat);
        table.nextColumn();
        table.addColumn("COSTES", FontStyle.AMOUNT, "Costes", incomeFormat);
        table.nextColumn();
        table.addColumn("BENEFICIO", FontStyle.AMOUNT, "Beneficio", incomeFormat);
        table.nextColumn();
        table.addColumn("PORCENT", FontStyle.AMOUNT, new TextFormat("1000,00 %"),
                Alignment.RIGHT);
        table.addColumn("RENTABILIDAD_DER", "");
        profitRows = table.getRowColumns();
        table.newColumnRow();
    }



    /**
     * Starts a project: it splits the observations into the pending list and prints the client
     * line when there is one. A null is appended to a non-empty list so one empty OBSERV line
     * follows the text; three wrapped lines give four pending entries.
     */
    private void writeProject(ReportTable t) {
        String client = query.getString("CLIENTE");
        observations = t.splitLines("OBSERV", query.getString("OBSERV"));

        // With no client, the separator and the two line advances are skipped, so the observations
        // start on the current line.
        if (client != null) {
            t.drawSeparator("OBSERV", "OBSERV");
            t.setValue("TCLIENTE", "Cliente:");
            t.setValue("CLIENTE", client);
            t.nextLine();
            t.nextLine();
        }
        if (!observations.isEmpty())
            observations.add(null);
    }



    /**
     * Prints one pending observation line. When linesLeft still equals the height of the fresh
     * copy, nothing is on the page yet, so a separator is drawn first to set off text carried over
     * from the previous page. removeFirst needs a non-empty list, which pageAt checks.
     */
    private void writeObservation(ReportTable t, int headerHeight) {
        if (t.linesLeft() == headerHeight)
            t.drawSeparator("OBSERV", "OBSERV");

        t.setValue("OBSERV", observations.removeFirst());
        t.nextLine();
    }



    /**
     * Prints the first line of an expense and adds its amount to the running total. The expense
     * header prints when a block opens (total null, then set to zero) and again at the top of each
     * new page. Further wrapped concept lines wait in expenseConcepts. Amounts of 100.00 and 25.50
     * leave the total at 125.50.
     */
    private void writeExpense(ReportTable t, int headerHeight) {
        if (expenseTotal == null || t.linesLeft() == headerHeight) {
            if (expenseTotal == null)
                expenseTotal = Numbers.ZERO;
            t.printHeader(headerRows);
        }
        expenseConcepts = t.splitLines("G_CONCEPTO", query.getString("G_CONCEPTO"));
        BigDecimal importe = query.getBigDecimal("G_IMPORTE");
        expenseTotal = expenseTotal.add(importe);

        t.setValue("G_FECHA", query.get("G_FECHA"));
        t.setValue("G_CONCEPTO", expenseConcepts.removeFirst());
        t.setValue("G_IMPORTE", importe);
        t.closeLine();
    }



    /**
     * Continues a wrapped expense concept on its own line, with the same top-of-page separator as
     * the observations.
     */
    private void writeExpenseConcept(ReportTable t, int headerHeight) {
        if (t.linesLeft() == headerHeight)
            t.drawSeparator("OBSERV", "OBSERV");

        t.setValue("G_CONCEPTO", expenseConcepts.removeFirst());
        t.nextLine();
    }



    /**
     * Closes an expense block by boxing the total beside Total gastos. Resetting the total to null
     * makes the next expense open a new block with its header. On a fresh page it first draws a
     * separator and skips a line.
     */
    private void writeExpenseTotal(ReportTable t, int headerHeight) {
        if (t.linesLeft() == headerHeight) {
            t.drawSeparator("OBSERV", "OBSERV");
            t.nextLine();
        }
        t.setValue("G_TOTAL", "Total gastos:");
        t.setValue("G_IMPORTE", expenseTotal);
        t.openBox("G_IMPORTE", "G_IMPORTE");
        if (t.linesLeft() > 0) t.nextLine();
        expenseTotal = null;
    }



    /**
     * Prints the Resumen block from the current row: purchase and sale orders and delivery notes,
     * quotes, contracts and works, each figure boxed. Clearing firstPass first keeps the block
     * from printing again.
     */
    private void writeSummary(ReportTable t) {
        firstPass = false;
        t.setValue("BLOQUE", "Resumen");
        t.printHeader(summaryRows);

        t.setValue("TITULO", "Albaranes de compra:");
        t.setValue("VALOR", query.get("COMALBARANES"));
        t.openBox("VALOR", "VALOR");

        t.setValue("TITULO", "Pedidos de compra:");
        t.setValue("VALOR", query.get("COMPEDIDOS"));
        t.continueBox("VALOR", "VALOR");
        t.setValue("TITULO1", "Servido:");
        t.setValue("VALOR1", query.get("COMPED_SERV"));
        t.continueBox("VALOR1", "VALOR1");
        t.setValue("TITULO2", "Anulado:");
        t.setValue("VALOR2", query.get("COMPED_ANUL"));
        t.continueBox("VALOR2", "VALOR2");
        t.setValue("TITULO3", "Pendiente:");
        t.setValue("VALOR3", query.get("COMPED_PDTE"));
        t.continueBox("VALOR3", "VALOR3");
        t.nextLine();
        t.nextLine();

        t.setValue("TITULO", "Albaranes de venta:");
        t.setValue("VALOR", query.get("VENALBARANES"));
        t.openBox("VALOR", "VALOR");

        t.setValue("TITULO", "Pedidos de venta:");
        t.setValue("VALOR", query.get("VENPEDIDOS"));
        t.continueBox("VALOR", "VALOR");
        t.setValue("TITULO1", "Servido:");
        t.setValue("VALOR1", query.get("VENPED_SERV"));
        t.continueBox("VALOR1", "VALOR1");
        t.setValue("TITULO2", "Anulado:");
        t.setValue("VALOR2", query.get("VENPED_ANUL"));
        t.continueBox("VALOR2", "VALOR2");
        t.setValue("TITULO3", "Pendiente:");
        t.setValue("VALOR3", query.get("VENPED_PDTE"));
        t.continueBox("VALOR3", "VALOR3");
        t.nextLine();

        t.setValue("TITULO", "Presupuestos - Aceptado:");
        t.setValue("VALOR", query.get("PRESUP_ACEP"));
        t.continueBox("VALOR", "VALOR");
        t.setValue("TITULO1", "Estudio:");
        t.setValue("VALOR1", query.get("PRESUP_ESTU"));
        t.continueBox("VALOR1", "VALOR1");
        t.setValue("TITULO2", "Presentado:");
        t.setValue("VALOR2", query.get("PRESUP_PRES"));
        t.continueBox("VALOR2", "VALOR2");
        t.setValue("TITULO3", "Anulado:");
        t.setValue("VALOR3", query.get("PRESUP_ANUL"));
        t.continueBox("VALOR3", "VALOR3");
        t.nextLine();
        t.nextLine();

        t.setValue("TITULO", "Contratos:");
        t.setValue("VALOR", query.get("CONTRATOS"));
        t.continueBox("VALOR", "VALOR");
        t.nextLine();

        t.setValue("TITULO", "Trabajos:");
        t.setValue("VALOR", query.get("TRABAJOS"));
        t.continueBox("VALOR", "VALOR");
        t.setValue("TITULO1", "Materiales:");
        t.setValue("VALOR1", query.get("TRABAMAT"));
        t.continueBox("VALOR1", "VALOR1");
        t.setValue("TITULO2", "Mano de obra:");
        t.setValue("VALOR2", query.get("TRABAMOB"));
        t.continueBox("VALOR2", "VALOR2");
        t.setValue("TITULO3", "Gastos:");
        t.setValue("VALOR3", query.get("TRABAGAS"));
        t.continueBox("VALOR3", "VALOR3");
        t.nextLine();

        // Leaves a blank line after the block unless the page is exactly full.
        if (t.linesLeft() > 0) t.nextLine();
    }



    /**
     * Prints the Rentabilidad block: sales and costs for materials, labour and other expenses,
     * then a total line that adds profit and percentage. Clearing showProfit keeps it from
     * printing twice.
     */
    private void writeProfitability(ReportTable t) {
        showProfit = false;
        t.setValue("BLOQUE", "Rentabilidad");
        t.printHeader(profitRows);

        t.setValue("RENTABILIDAD", "Materiales:");
        t.setValue("VENTAS", query.get("VENTAS_MAT"));
        t.setValue("COSTES", query.get("COSTES_MAT"));
        t.openBox("VENTAS", "COSTES");

        t.setValue("RENTABILIDAD", "Mano de obra:");
        t.setValue("VENTAS", query.get("VENTAS_MOB"));
        t.setValue("COSTES", query.get("COSTES_MOB"));
        t.openBox("VENTAS", "COSTES");

        t.setValue("RENTABILIDAD", "Otros / Gastos:");
        t.setValue("VENTAS", query.get("VENTAS_OTR"));
        t.setValue("COSTES", query.get("COSTES_GAS"));
        t.openBox("VENTAS", "COSTES");

        t.setValue("RENTABILIDAD", "Total:");
        t.setValue("VENTAS", query.get("VENTAS"));
        t.setValue("COSTES", query.get("COSTES"));
        t.setValue("BENEFICIO", query.get("BENEFICIO"));
        t.setValue("PORCENT", query.get("PORCENT"));
        t.openBox("VENTAS", "PORCENT");

        // Adds a trailing blank line only if room is left.
        if (t.linesLeft() > 0) t.nextLine();
    }



    /**
     * Fills one page from the query. Rows are classified by the columns they fill, and pending
     * wrapped lines and an open expense total are handled before the next row is read. Branches
     * ending in continue print without advancing the query, so the same row is examined again on
     * the next pass.
     */
    @Override
    public PageBox pageAt(int page) {
        PageBox pageBox = toPageBox();
        // Copies the template, so each page starts with its full line count while sharing the
        // column layout.
        ReportTable t = new ReportTable(table);
        // Lines free on an empty page; comparing linesLeft with it shows whether anything has been
        // written yet.
        int headerHeight = t.linesLeft();
        pageBox.add(t);

        while (query.hasNext() && t.linesLeft() > 0) {
            // A PROYECTO row starts a project; the next branches drain its observation lines
            // before any expense row is read.
            if (query.get("PROYECTO") != null) {
                writeProject(t);
            } else if (!observations.isEmpty()) {
                writeObservation(t, headerHeight);
                continue;
            } else if (!expenseConcepts.isEmpty()) {
                writeExpenseConcept(t, headerHeight);
                continue;
            } else if (query.get("G_FECHA") != null) {
                writeExpense(t, headerHeight);
            } else if (expenseTotal != null) {
                // Reached on a row with neither PROYECTO nor G_FECHA while an expense block is
                // open: the total prints first, then the same row is examined again.
                writeExpenseTotal(t, headerHeight);
                continue;
            } else if (firstPass) {
                    // El resumen no se parte entre páginas:
                if (t.linesLeft() < 11) break;
                // Reached only with 11 or more free lines; with 9 left, the break above ends the
                // page and the summary starts on the next one.
                writeSummary(t);
                continue;
            } else if (showProfit) {
                // The profitability block likewise needs 6 free lines, or it moves to the next
                // page.
                if (t.linesLeft() < 6) break;
                writeProfitability(t);
            }
            // Reached after a project, an expense or the profitability block, and for rows no
            // branch uses, which are skipped.
            query.next();
        }
        // A page that received no line returns null.
        return (t.linesLeft() < headerHeight) ? pageBox : null;
    }



} // Fin de la clase ProjectSummaryReport
