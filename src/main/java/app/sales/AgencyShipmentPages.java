/*
 * Turns the shipment query into pages of a listing grouped by agency and, within each agency, by
 * date. The constructor turns the filter into header text lines, defines the column layout once
 * and runs the query. Each pageAt call then copies that layout into a fresh table and reads rows
 * from the cursor until the page fills or a break ends it. The day, agency and grand-total
 * counters are fields that carry over between pageAt calls, so pages must be requested in order. A
 * null currentAgency tells addShipmentRow to print an agency heading before its row.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

import lib.util.XDate;

class AgencyShipmentPages extends PageSource {
    private SQLQuery query;
    private ReportTable columns;
    /**
     * Title rows captured before the second and third layout rows are added; every page repeats
     * them under the filter lines.
     */
    private ArrayList headerRows;
    private AddressLines addressLines = new AddressLines();
    private XDate currentDate;
    /**
     * Agency whose heading was printed last. It is null before the first row and after each agency
     * total, which makes the next shipment row print a new heading.
     */
    private Integer currentAgency;
    private boolean separate;
    /**
     * Rows printed for the current date. A day total prints only when this exceeds one, so a day
     * with a single shipment has no subtotal.
     */
    private int dayCount;
    private int dayBultos;
    private int dayShipments;
    private int agencyBultos;
    private int agencyShipments;
    private int totalBultos;
    private int totalShipments;
    private BigDecimal dayWeight = Numbers.ZERO;
    private BigDecimal agencyWeight = Numbers.ZERO;
    private BigDecimal totalWeight = Numbers.ZERO;
    final AgencyShipmentReport owner;

    AgencyShipmentPages(AgencyShipmentReport report, Rectangle bounds, Connection connection,
            FieldMap filter) {
        super(bounds);
        this.owner = report;
        this.separate = filter.getBoolean("SEPARAR");
        describeFilter(filter);
        defineColumns(filter);
        // The query runs once, here; each pageAt call reads on from where the previous call
        // stopped.
        this.query = report.runQuery(connection, filter);
    }

    private void describeFilter(FieldMap filter) {
        this.addressLines.addValue("Agencia", filter.get("ATRANSPORTE"), filter.get("NOMBRE"));
        this.addressLines.addRange("Fecha", filter.get("FECHAINI"), filter.get("FECHAFIN"));
        this.addressLines.build();
    }

    private void defineColumns(FieldMap filter) {
        // One shared six-digit format for the shipment and package count columns.
        IntegerFormat countFormat = new IntegerFormat(6);
        ReportTable table = this.columns = new ReportTable(getSize(), FontStyle.LIST);
        table.addColumn("FECHA", "Fecha", new DateFormatter());
        table.addSpacing();
        table.addColumn("ANYO", "Año", new IntegerFormat(4));
        table.addSpacing();
        table.addSampleColumn("SERIE", "S", "WW");
        table.addSpacing();
        table.addColumn("NUMERO", "Albarán", new IntegerFormat(6));
        table.addSpacing();
        table.addColumn("CLIENTE", "", new IntegerFormat(this.owner.agencyList.codeDigits()));
        table.addSpacing();
        table.addFlexColumn("NOMBREF", "Cliente", -2);
        table.addSpacing();
        table.addColumn("CPOSTAL", "C.postal", new TextFormat(8));
        table.addSpacing();
        table.addFlexColumn("TITULO", "Población", -1);
        table.addSpacing();
        table.addColumn("ALBARANES", "Albaranes", countFormat);
        table.addSpacing();
        table.addColumn("BULTOS", "Bultos", countFormat);
        table.addSpacing();
        table.addColumn("PESO", "Kilos", new AmountFormatter(9, 3));
        table.addSpacing();
        table.addStyledColumn("VOLUMEN", FontStyle.REGULAR, "Volumen", new TextFormat(15));
        this.headerRows = table.titleRows();
        // Second line: town under the title column, totals under the count columns
        table.newLayoutRow();
        table.moveTo(table.column("TITULO").x);
        table.addField("POBLACION");
        table.addSpacing();
        table.setSpan(0, table.column("BULTOS").x);
        // Right alignment places the total caption hard against the count values on the same row.
        table.addAlignedField("TOTAL", -1, Alignment.RIGHT);
        table.addSpacing();
        table.setSpan(0, table.column("ALBARANES").x);
        table.addStyledField("TEXTO", FontStyle.REGULAR);
        table.newLayoutRow();
        // Third layout row holds the agency heading in title style; addShipmentRow fills it.
        table.addStyledField("ATRANSPORTE", FontStyle.TITLE);
        table.newLayoutRow();
    }

    private void addPageHeader(ReportTable table) {
        // Each filter description line is written into TEXTO on its own table line.
        while (!this.addressLines.isDone()) {
            table.set("TEXTO", (Object) this.addressLines.nextLine());
            table.newLine();
        }
        table.addTitles(this.headerRows);
        // A blank line follows the titles only when the next row's agency differs from
        // currentAgency, that is, when a new heading comes next. This includes the start, when
        // currentAgency is still null.
        if ((this.query.hasNext()) && (!this.query.get("ATRANSPORTE").equals(this.currentAgency)))
            table.newLine();
    }

    private void addDayTotal(ReportTable table) {
        if (this.dayCount > 1) {
            table.set("TOTAL", (Object) ("Total " + this.currentDate.getDMY() + ":"));
            table.set("ALBARANES", Integer.valueOf(this.dayShipments));
            table.set("BULTOS", Integer.valueOf(this.dayBultos));
            table.set("PESO", this.dayWeight);
            table.endRow("ALBARANES", "PESO");
        }
        // Counters reset whether or not a total was printed, so a one-row day never leaks into the
        // next date's totals.
        this.dayBultos = (this.dayShipments = this.dayCount = 0);
        this.dayWeight = Numbers.ZERO;
    }

    private void addAgencyTotal(ReportTable table) {
        // The query keeps only rows with BULTOS>0, so any agency that printed a row passes this
        // test.
        if (this.agencyBultos > 0) {
            table.set("TOTAL", (Object) "Total agencia:");
            table.set("ALBARANES", Integer.valueOf(this.agencyShipments));
            table.set("BULTOS", Integer.valueOf(this.agencyBultos));
            table.set("PESO", this.agencyWeight);
            table.endRow("ALBARANES", "PESO");
        }
        // Day counters are cleared too, so a new agency always starts its first day from zero.
        this.agencyBultos = (this.agencyShipments = this.dayBultos = this.dayShipments = this.dayCount = 0);
        this.agencyWeight = (this.dayWeight = Numbers.ZERO);
    }

    // Prints the day and agency totals when the date or agency changes; false ends the page
    private boolean checkBreaks(ReportTable table) {
        // Example: the cursor moves from agency 3 to agency 5 on a later date. The date branch
        // prints agency 3's last day total. The agency branch then calls addDayTotal again, which
        // prints nothing on the just-zeroed counters, prints agency 3's total and clears
        // currentAgency.
        XDate date = this.query.getDate("FECHA");
        Integer agency = this.query.getInteger("ATRANSPORTE");
        if (!date.equals(this.currentDate)) {
            addDayTotal(table);
            this.currentDate = date;
            // Returning false leaves the cursor on this row. currentDate is already updated, so
            // the next page does not print the same day total twice.
            if (table.remainingRows() < 1)
                return false;
        }
        if (!agency.equals(this.currentAgency)) {
            addDayTotal(table);
            // If the page fills here, the next page enters this branch again. addDayTotal finds
            // zeroed counters and prints nothing, and the agency total prints there.
            if (table.remainingRows() < 1)
                return false;
            addAgencyTotal(table);
            Integer previousAgency = this.currentAgency;
            this.currentAgency = null;
            this.currentDate = date;
            // With SEPARAR set, the page ends after each agency total. On the next page
            // currentAgency is null, so the branch runs again, prints nothing, and passes because
            // previousAgency is then null.
            if ((table.remainingRows() < 1) || ((this.separate) && (previousAgency != null)))
                return false;
        }
        return true;
    }

    private void addGrandTotal(ReportTable table) {
        if (this.totalShipments > 0) {
            table.newLine();
            table.set("TOTAL", (Object) "Total General:");
            table.set("ALBARANES", Integer.valueOf(this.totalShipments));
            table.set("BULTOS", Integer.valueOf(this.totalBultos));
            table.set("PESO", this.totalWeight);
            table.endRow("ALBARANES", "PESO");
        }
        // Only the shipment count is reset, since it alone guards the grand total. A later pageAt
        // call then adds no rows and returns null.
        this.totalShipments = 0;
    }

    private boolean addShipmentRow(ReportTable table) {
        // A heading needs three free rows, so it is never left at the foot of a page without a
        // shipment under it.
        if (this.currentAgency == null) {
            if (table.remainingRows() < 3)
                return false;
            this.currentAgency = this.query.getInteger("ATRANSPORTE");
            table.set("ATRANSPORTE", (Object) ("Agencia:  " + this.currentAgency + "  :  " + this.query.get("A.NOMBREF")));
            table.newLine();
            table.newLine();
        }
        String town = this.query.getString("EPOBLACION");
        String postalCode = this.query.getString("ECPOSTAL");
        // When the delivery note has no town of its own, both town and postal code come from the
        // customer record, so the two stay a matching pair.
        if (town == null) {
            town = this.query.getString("C.EPOBLACION");
            postalCode = this.query.getString("C.ECPOSTAL");
        }
        int packages = this.query.getInt("BULTOS");
        BigDecimal weight = this.query.getBigDecimal("PESO");
        table.set("FECHA", this.query.get("FECHA"));
        table.set("ANYO", this.query.get("ANYO"));
        table.set("SERIE", this.query.get("SERIE"));
        table.set("NUMERO", this.query.get("NUMERO"));
        table.set("CLIENTE", this.query.get("CLIENTE"));
        table.set("NOMBREF", this.query.get("CC.NOMBREF"));
        table.set("CPOSTAL", (Object) postalCode);
        table.set("POBLACION", (Object) town);
        table.set("BULTOS", Integer.valueOf(packages));
        table.set("PESO", weight);
        table.set("VOLUMEN", this.query.get("VOLUMEN"));
        table.endRow("FECHA", "VOLUMEN");
        // Counters are updated only after the row is on the page, so a row deferred to the next
        // page is not counted twice.
        this.dayCount += 1;
        this.dayBultos += packages;
        this.agencyBultos += packages;
        this.totalBultos += packages;
        this.dayWeight = this.dayWeight.add(weight);
        this.agencyWeight = this.agencyWeight.add(weight);
        this.totalWeight = this.totalWeight.add(weight);
        this.dayShipments += 1;
        this.agencyShipments += 1;
        this.totalShipments += 1;
        return true;
    }

    @Override
    public PageBox pageAt(int pageIndex) {
        PageBox page = toPageBox();
        ReportTable table = new ReportTable(this.columns);
        addPageHeader(table);
        int startRows = table.remainingRows();
        page.add(table);
        // The loop stops at end of data, a full page, a break that ends the page, or no room for a
        // heading. next() runs only after a row was printed, so a stopped row is retried on the
        // next page.
        while ((this.query.hasNext()) && (table.remainingRows() > 0) && (checkBreaks(table)) && (addShipmentRow(table)))
            this.query.next();
        // Each closing total is added only while room remains. One that was left out is added by
        // the next call, which finds no rows and comes straight here.
        if ((!this.query.hasNext()) && (table.remainingRows() > 0))
            addDayTotal(table);
        if ((!this.query.hasNext()) && (table.remainingRows() > 0))
            addAgencyTotal(table);
        // The grand total needs two rows: a blank line and the total itself.
        if ((!this.query.hasNext()) && (table.remainingRows() > 1))
            addGrandTotal(table);
        // A page that gained nothing beyond its header returns null instead of a page.
        if (table.remainingRows() < startRows)
            return page;
        return null;
    }
}
