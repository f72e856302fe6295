/*
 * Ticket selection window for ticket invoicing. It works in two phases: first the client and date
 * filter fields are editable, then they are locked and one of two ticket tables is shown and
 * loaded. The anonymous table is keyed by date and the client table by client then date. A running
 * total follows the rows the tables report through TicketListTable. Once tickets are selected,
 * openSelected opens or reuses the owner's TicketRedeemWindow, which reads the client, name, total
 * and current table from this window.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.XDate;

class TicketFilterWindow extends BaseWindow2 {
  final TicketInvoiceFrame owner;
  NumberField   clientSelector;
  TextField     clientName;
  private DateField     dateFromField, dateToField;
  private JPanel        cardPanel;
  /**
   * Points at whichever of the two tables applyFilters last showed; TicketRedeemWindow reads its
   * selection.
   */
  ColumnSet   currentTable;
  private ColumnSet         clientTable, anonymousTable;
  DecimalField  totalField;

  /**
   * Crea la ventana de filtro de selección de tickets.
   */
  TicketFilterWindow(TicketInvoiceFrame frame) {
    super(frame);
    owner = frame;
    // The client code width comes from the session, matching the CLIENTE column width in the
    // tables.
    clientSelector = new NumberField(owner.session.getClientCodeLength());
    clientName = new TextField(40);
    dateFromField = new DateField();
    dateToField = new DateField();
    cardPanel = new JPanel(new CardLayout());
    totalField = new DecimalField(9, 2);

    setResizable(true);
    bindFields();
    // Both tables are built up front. The anonymous one is current until a client filter is
    // applied.
    anonymousTable = buildTable(false);
    clientTable = buildTable(true);
    currentTable = anonymousTable;
    layoutPanels();
  }

  private void bindFields() {
    FieldMap fieldMap = getFieldMap();
    fieldMap.put("CLIENTE", clientSelector);
    fieldMap.put("FECHAINI", dateFromField);
    fieldMap.put("FECHAFIN", dateToField);
    LookupBinder.bind(this, clientSelector, clientName, "CLIENTES", "Cliente");
    totalField.setEnabled(false);
    setDefaultValue(totalField, Numbers.ZERO);
  }

  // Crea la tabla de tickets, con o sin el cliente como primera clave.
  private ColumnSet buildTable(boolean withClient) {
    // With a client, the key mode is 1 and CLIENTE leads the sort. The three-column joins fetch
    // the client name and the till record; tickets come only from type T, unredeemed, with a set
    // IVAANYO on the till record.
    ColumnSet table = new TicketListTable(this, 9, getConnection(), "TICKETS", "CODIGO", withClient ? 1 : 0, true);
    String col = withClient ? "CLIENTE," : "";
    table.addKeyColumn("FECHA", "Fecha", col + "FECHA,ALMACEN,CAJA,TIPO,NUMERO");
    table.addTimeColumn("HORA", " Hora ");
    table.addNumberColumn("ALMACEN", " Alm ", 3);
    table.addNumberColumn("CAJA", " Caj ", 2);
    table.addNumberColumn("NUMERO", "Nº", 6);
    table.addNumberColumn("CLIENTE", "", owner.session.getClientCodeLength());
    table.addJoin("'C',CLIENTE", "TIPO,CODIGO", "CONTACTOS C");
    table.addTextColumn("C.NOMBREF", "Cliente", 30);
    table.addDecimalColumn("TOTAL", "Total", 8, 2);
    table.addJoin("ALMACEN,CAJA,FECHA", "ALMACEN,NUMERO,FECHA", "CAJASPVH H");
    table.setWhere("TIPO='T' AND CANJEADO=NULL AND H.IVAANYO<>NULL");
    table.complete();
    return table;
  }

  /**
   * Adds the ticket total when skip is true and subtracts it otherwise. Example: total 50.00,
   * ticket 20.00 gives 70.00 with skip or 30.00 without. It always returns true, so no row is
   * excluded.
   */
  boolean adjustTotal(FieldMap record, boolean skip) {
    BigDecimal total = totalField.getNumber();
    BigDecimal ticketTotal = record.getDecimal("TOTAL");
    if (skip)
      totalField.setValue(total.add(ticketTotal));
    else
      totalField.setValue(total.subtract(ticketTotal));
    return true;
  }

  private void layoutPanels() {
    FormPanel form = new FormPanel();
    form.setBorder(new FormBorder());
    form.addFieldPair("Cliente:", clientSelector, clientName);
    form.addField("Fecha inicio:", dateFromField);
    form.addFieldPair("Fecha fin:", dateToField, new JLabel(AppIcons.ACCEPT));
    // The end date is marked as the final filter field; the accept icon is placed beside it.
    setFinalFields(new JComponent[]{dateToField});
    form.addField("Total:", totalField);
    // Card names "anonima" and "cliente" are the ones applyFilters shows.
    cardPanel.add(anonymousTable, "anonima");
    cardPanel.add(clientTable, "cliente");
    getContentPane().add(form, BorderLayout.NORTH);
    getContentPane().add(cardPanel, BorderLayout.CENTER);
  }

  /**
   * The client field's enabled state is the phase flag: enabled means the filter is being edited.
   */
  private boolean isFilterOn() {
    return clientSelector.isEnabled();
  }

  private void setFilterEnabled(boolean flag) {
    clientSelector.setEnabled(flag);
    dateFromField.setEnabled(flag);
    dateToField.setEnabled(flag);
  }

  /** {@inheritDoc} */
  @Override
  public boolean resetFilters() {
    if (isFilterOn())
      return true;

    setFilterEnabled(true);
    totalField.setValue(Numbers.ZERO);
    FormUtils.focus(clientSelector);
    anonymousTable.clearRows();
    anonymousTable.setEnabled(false);
    clientTable.clearRows();
    clientTable.setEnabled(false);
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void openSelected() throws SQLException {
    // First call applies the filter and switches to table mode. Later calls need a selected ticket
    // and then open the redeem dialog.
    if (isFilterOn()) {
      setFilterEnabled(false);
      applyFilters();
    }
    else {
      if (!currentTable.hasSelection())
        throw new SQLException("No se ha seleccionado ningún ticket.");
      // The redeem dialog is created once and kept on the owner. Each later open refreshes it
      // through loadDefaults.
      if (owner.ticketSummary == null)
        owner.ticketSummary = new TicketRedeemWindow(owner, getContext());
      owner.ticketSummary.loadDefaults();
    }
  }

  private void applyFilters() {
    Integer clientId = clientSelector.getNumber();
    XDate dateFrom = dateFromField.getDate();
    XDate dateTo = dateToField.getDate();
    CardLayout cl = (CardLayout)cardPanel.getLayout();
    // No client code means the anonymous table, keyed only by FECHA. Otherwise the client table,
    // keyed by CLIENTE and FECHA.
    cl.show(cardPanel, clientId == null ? "anonima" : "cliente");
    if (clientId == null) {
      // Ticket anónimo
      if (dateFrom == null)
        anonymousTable.setStartKey(null);
      else {
        FieldMap filterValues = new FieldMap("FECHA");
        filterValues.put("FECHA", dateFrom);
        anonymousTable.setStartKey(filterValues);
      }
      if (dateTo == null)
        anonymousTable.setEndKey(null);
      else {
        FieldMap filterValues = new FieldMap("FECHA");
        filterValues.put("FECHA", dateTo);
        anonymousTable.setEndKey(filterValues);
      }
      anonymousTable.setEnabled(true);
      // The anonymous table reloads its whole key range, while the client table below loads by the
      // client key.
      anonymousTable.reload();
      anonymousTable.focusTable();
      currentTable = anonymousTable;
    }
    else {
      // Ticket de cliente
      FieldMap filterValues = new FieldMap("CLIENTE", "FECHA");
      filterValues.put("CLIENTE", clientId);
      if (dateFrom == null)
        clientTable.setStartKey(null);
      else {
        FieldMap keyValues = new FieldMap(filterValues);
        keyValues.put("FECHA", dateFrom);
        clientTable.setStartKey(keyValues);
      }
      if (dateTo == null)
        clientTable.setEndKey(null);
      else {
        FieldMap keyValues = new FieldMap(filterValues);
        keyValues.put("FECHA", dateTo);
        clientTable.setEndKey(keyValues);
      }
      clientTable.setEnabled(true);
      clientTable.loadKey(filterValues);
      clientTable.focusTable();
      currentTable = clientTable;
    }
  }
}
