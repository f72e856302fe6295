/*
 * Builds the filter form for the agency shipment listing: an agency code with its name, a start
 * and end date, and a check box to give each agency its own pages. Each control is registered in
 * the dialog's field map under the key that AgencyShipmentReport and AgencyShipmentPages read
 * back, then laid out in a form panel.
 */
package app.sales;

import lib.util.XDate;

class AgencyShipmentFilterPanel extends FilterDialog {
    private TextField agencyField;
    private TextField nameField;
    private TextField fromDate;
    private TextField toDate;
    private CheckBox separateCheck;
    final AgencyShipmentReport owner;

    AgencyShipmentFilterPanel(AgencyShipmentReport report) {
        super(report);
        this.owner = report;
        // The code field's width comes from the session's codeDigits, the same value the listing
        // uses for its customer column width.
        this.agencyField = new NumberField(report.agencyList.codeDigits());
        this.nameField = new TextField(40);
        this.fromDate = new DateField();
        this.toDate = new DateField();
        this.separateCheck = new CheckBox("Separar páginas por agencia");
        bindFields();
        layoutFields();
    }

    /**
     * The keys set here are the names read back from the filter by runQuery and
     * AgencyShipmentPages, so renaming one here breaks that lookup.
     */
    private void bindFields() {
        FieldMap fields = getFields();
        fields.set("ATRANSPORTE", this.agencyField);
        fields.set("NOMBRE", this.nameField);
        fields.set("FECHAINI", this.fromDate);
        fields.set("FECHAFIN", this.toDate);
        fields.set("SEPARAR", this.separateCheck);
        // Links the code field and the name field through TransportAgencyWindow under the given
        // caption.
        TransportAgencyWindow.linkAgency(this, this.agencyField, this.nameField, "Agencia transporte");
        // Both dates start as today, so by default today's shipments are listed (an INDEX range
        // includes its bounds).
        setInitial(this.fromDate, new XDate());
        setInitial(this.toDate, new XDate());
    }

    private void layoutFields() {
        FormPanel2 form = new FormPanel2();
        form.addRow("Agencia transporte:", this.agencyField, this.nameField);
        // The end date is appended to the start date's row after the "Fin:" label, so both dates
        // share one line.
        form.addLabeledRow("Fecha inicio:", this.fromDate, "  Fin:");
        form.addToRow(this.toDate);
        form.addWideRow("", this.separateCheck);
        getContentPane().add(form);
    }
}
