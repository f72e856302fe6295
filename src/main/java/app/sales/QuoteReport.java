/*
 * Prints a quote listing across pages from the query that BudgetReport.openQuery returns. Its rows
 * mix quote headers, optional quote lines and optional follow-up entries. buildColumns lays out
 * one row group for each enabled kind, and fillSummary prepares filter text that is printed above
 * the headers until it runs out. pageAt picks a reader by which column the row fills and prints
 * wrapped observation lines before moving on. The observations and the query position carry across
 * calls, so pages are produced in order.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import lombok.SneakyThrows;

class QuoteReport extends PageSource {
    private SQLQuery query;
    private ReportTable table;
    private ArrayList budgetRows, lineRows, followUpRows;
    private AddressLines filters = new AddressLines();
    private LinkedList observations = new LinkedList();
    final BudgetReport owner;


    /**
     * SneakyThrows lets checked exceptions from these calls leave the constructor without a throws
     * clause; the columns are built before the query opens.
     */
    @SneakyThrows
    QuoteReport(BudgetReport owner, Rectangle size,
                Connection connection, FieldMap filters) {
        super(size);
        this.owner = owner;
        buildColumns(filters);
        fillSummary(filters);
        query = owner.openQuery(connection, filters);
    }



    /**
     * The line and follow-up groups are added only when PRESUPLIN or PRESUPSEGUI is set; otherwise
     * their row lists stay null, and fillRows checks for that.
     */
    private void buildColumns(FieldMap f) {
        table = new ReportTable(getSize(), FontStyle.LIST);
        AmountFormatter money = new AmountFormatter(9, 2);
        DateFormatter date = new DateFormatter(false);

        table.addColumn("ANYO", "Año", new IntegerFormat(4));
        table.nextColumn();

        table.addColumn("SERIE", "S", "WW");
        table.nextColumn();

        table.addColumn("NUMERO", "Número", new IntegerFormat(6));
        table.nextColumn();

        table.addColumn("CLIENTE", "", new IntegerFormat(owner.context.codeDigits()));
        table.nextColumn();

        table.addColumn("NOMBRE", "Cliente");
        table.nextColumn();

        table.addColumn("TELEFONO", "Teléfono", new TextFormat(15));
        table.nextColumn();

        table.addColumn("FECHA", "Fecha", date);
        table.nextColumn();

        table.addColumn("SITUACION", "Situación", "Presentado");
        table.nextColumn();

        table.addColumn("FECHAFIN", "", date);
        table.nextColumn();

        table.addColumn("TOTALMOB", "Mano obra", money);
        table.nextColumn();

        table.addColumn("IMPORTE", "Importe", money);
        budgetRows = table.getRowColumns();
        table.newColumnRow();

        if (f.getBoolean("PRESUPLIN")) {
            // Starts the line group at the client column's x, so it is indented under the quote.
            table.moveTo(table.getBounds("CLIENTE").x);
            table.addColumn("L.ARTICULO", FontStyle.CODE, "Artículo", new TextFormat(15));
            table.nextColumn();
            table.addColumn("L.NOMBRE", "Descripción");
            table.nextColumn();
            table.addColumn("L.UNIDADES", "Unidades", ScaledNumberField.newScaledField(6, owner.context));
            table.nextColumn();
            table.addColumn("L.PRECIO", "Precio", new AmountFormatter(10, 4));
            table.nextColumn();
            table.addColumn("L.DESCUENTO", "% Dto.", new AmountFormatter(4, 2));
            table.nextColumn();
            table.addColumn("L.IMPORTE", "Importe", money);

            lineRows = table.getRowColumns();
            table.newColumnRow();
        }
        if (f.getBoolean("PRESUPSEGUI")) {
            table.moveTo(table.getBounds("CLIENTE").x);
            table.addColumn("S.FECHA", "Fecha", date);
            table.nextColumn();
            table.addColumn("S.OPERARIO", "", new IntegerFormat(owner.context.codeDigits()));
            table.nextColumn();
            table.addColumn("S.NOMBRE", "Operario");

            followUpRows = table.getRowColumns();
            table.newColumnRow();
        }
        // OBSERV and TEXTO start at the name column's x, each on its own row.
        table.moveTo(table.getBounds("NOMBRE").x);
        table.addColumn("OBSERV", FontStyle.TEXT);
        table.newColumnRow();
        table.addColumn("TEXTO", FontStyle.TEXT);
        table.newColumnRow();
    }



    private void fillSummary(FieldMap f) {
        // When year, series and number are all filled, no summary is built and the filters list
        // stays empty.
        if (!f.isEmpty("ANYO") && !f.isEmpty("SERIE") && !f.isEmpty("NUMERO")) return;

        filters.addFilter("Año", f.getValue("ANYO"));
        filters.addFilter("Serie", f.getValue("SERIE"), f.getValue("SERIE_NOM"));
        filters.addFilter("Cliente", f.getValue("CLIENTE"), f.getValue("CLIENTE_NOM"));
        filters.addFilter("Representante", f.getValue("REPRESENTANTE"), f.getValue("R.NOMBRE"));
        filters.addFilter("Proyecto", f.getValue("PROYECTO"), f.getValue("PROYECTO_NOM"));

        addDateRange("Fecha", f, "FECHA");
        addDateRange("Presentación", f, "FECHAPRES");
        addDateRange("Finalización", f, "FECHAFIN");

        filters.addList(owner.clientTypes, "clientes");
        filters.close();
    }



    /**
     * Reads the pair code plus INI and code plus FIN; for FECHAPRES that is FECHAPRESINI and
     * FECHAPRESFIN.
     */
    private void addDateRange(String label, FieldMap f, String code) {
        filters.addRange(label, f.getValue(code + "INI"), f.getValue(code + "FIN"));
    }



    /**
     * Prints the pending filter lines, then the header of each active group.
     */
    private void fillRows(ReportTable t) {
        while (!filters.isEmpty()) {
            t.setValue("TEXTO", filters.takeLine());
            t.nextLine();
        }
        t.printHeader(budgetRows);
        if (lineRows != null) t.printHeader(lineRows);
        if (followUpRows != null) t.printHeader(followUpRows);

        // Adds a blank line after the headers when more than the quote group is shown.
        if (followUpRows != null || lineRows != null) t.nextLine();
    }



    /**
     * Returns OBSERV as the section, so the next reader sees a different section and inserts a
     * blank line first.
     */
    private String nextObservation(ReportTable t) {
        t.setValue("OBSERV", observations.removeFirst());
        t.nextLine();
        return "OBSERV";
    }



    /**
     * Each reader leaves a blank line when the previous item belonged to another section. If a
     * line is still free, it fills the row, queues its observations and advances the query. If the
     * blank line used the last line, the row is left for the next page.
     */
    private String readQuote(ReportTable t, String lastSection) {
        if (lastSection != null && !lastSection.equals("PRESUPUESTOS"))
            t.nextLine();

        if (t.linesLeft() > 0) {
            ReportBase.fillRow(query, budgetRows, t);
            // Replaces the pending list, which is empty here because pageAt calls a reader only
            // after the earlier observations are printed.
            observations = t.splitLines("OBSERV", query.getString("OBSERV"));
            query.next();
        }
        return "PRESUPUESTOS";
    }



    private String readQuoteLines(ReportTable t, String lastSection) {
        if (lastSection != null && !lastSection.equals("PRESUPLIN"))
            t.nextLine();

        if (t.linesLeft() > 0) {
            ReportBase.fillRow(query, 2, lineRows, t);
            observations = t.splitLines("OBSERV", query.getString("OBSERV"));
            query.next();
        }
        return "PRESUPLIN";
    }



    private String readFollowUps(ReportTable t, String lastSection) {
        if (lastSection != null && !lastSection.equals("PRESUPSEGUI"))
            t.nextLine();

        if (t.linesLeft() > 0) {
            ReportBase.fillRow(query, 2, followUpRows, t);
            observations = t.splitLines("OBSERV", query.getString("OBSERV"));
            query.next();
        }
        return "PRESUPSEGUI";
    }



    /**
     * Each call starts from a copy of the template with the filters and headers printed, then
     * takes pending observations first and otherwise the reader for the current row. lastSection
     * is reset for each page, so no spacing line opens a page.
     */
    @Override
    public PageBox pageAt(int page) {
        String lastSection = null;

        PageBox pageBox = toPageBox();
        ReportTable t = new ReportTable(table);
        fillRows(t);

        // Height left after the headers; a page that gets no body line returns null.
        int height = t.linesLeft();
        pageBox.add(t);

        while ((!observations.isEmpty() || query.hasNext())
                && t.linesLeft() >= 1) {

            // ANYO marks a quote, UNIDADES a quote line and OPERARIO a follow-up.
            if (!observations.isEmpty()) {
                lastSection =
                    nextObservation(t);
            } else if (query.get("ANYO") != null) {
                lastSection =
                    readQuote(t, lastSection);
            } else if (query.get("UNIDADES") != null) {
                lastSection =
                    readQuoteLines(t, lastSection);
            } else if (query.get("OPERARIO") != null) {
                lastSection =
                    readFollowUps(t, lastSection);
            } else {
                // A row with none of those columns stops the listing.
                throw new AssertionError();
            }
        }

        return (t.linesLeft() < height) ? pageBox : null;
    }



} // Fin de la clase QuoteReport
