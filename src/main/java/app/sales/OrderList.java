/*
 * Read-only list of sales orders from VENPEDIDOS, shown as a detail of the owning contract frame's
 * header panel and linked on CODIGO. The constructor disables every edit operation, registers the
 * five key fields and then the columns. Printing sends the current year, series and number to the
 * VENPEDIDOS report.
 */
package app.sales;

class OrderList extends BaseAccessPanel {
    final ContractFrame owner;

    OrderList(final ContractFrame owner) {
        super(owner, "VENPEDIDOS", "Ventas - Pedidos");
        this.owner = owner;
        setInsertAllowed(false);
        setEditAllowed(false);
        setDeleteAllowed(false);
        setCopyAllowed(false);
        setAutoLoad(true);
        setupFields();
    }

    private void setupFields() {
        final FieldMap fields = getFields();

        fields.add("CLIENTE");
        fields.add("FPEDIDO");
        fields.add("ANYO");
        fields.add("SERIE");
        fields.add("NUMERO");
        // The key adds the order date FPEDIDO between client and year, series and number.
        setKeyFields("CLIENTE,FPEDIDO,ANYO,SERIE,NUMERO");
        setMaster(this.owner.headerPanel, "CODIGO");

        setupColumns();
    }

    private void setupColumns() {
        final ColumnSet columns = getColumns();
        // Only the date column has a sort order, listing the newest orders first per client.
        columns.addSortedDateColumn("FPEDIDO", "Fecha", "CLIENTE DESC,FPEDIDO DESC,ANYO DESC,SERIE DESC,NUMERO DESC");
        columns.addHiddenField("ANYO");
        columns.addCodeColumn("SERIE", "S", 2);
        columns.addNumberColumn("NUMERO", "Nº", 6);
        columns.addTextColumn("REFERENCIA", "Referencia", 30);
        columns.addDateColumn("FSERVICIO", "F. servicio");
        columns.addAutoTextColumn("HSERVICIO", "Hora");
        columns.addDecimalColumn("TOTPEDIDO", "Total", 9, 2);
        columns.addFlagColumn("SERVIDO", "S");
    }

    @Override
    public void printDocument() {
        // CLIENTE and FPEDIDO are not copied into the report filter.
        final FieldMap filters = new FieldMap("ANYO", "SERIE", "NUMERO");
        filters.copyFrom(getFields());
        getReports().printReport("VENPEDIDOS", filters);
    }

} // class OrderList
