/*
 * Two-step form for collecting invoice payments. In customer mode, accept loads that customer's
 * pending COBROS rows into the grid. In grid mode, accept validates the rows and opens the
 * confirmation frame. customerMode records which step is active, and cancel goes from grid mode
 * back to customer mode before it lets the window close. Edit opens the split dialog for the
 * selected row, and when that dialog completes it calls resetCollection to reload the grid.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JComponent;

import lib.util.ConstantValueHolder;

class PaymentCollectionForm extends BaseWindow2
{
  /**
   * True while the customer field is editable. onAccept and onCancel branch on it, and
   * resetCollection sets it back when the grid empties.
   */
  private boolean customerMode = true;
  TextField customerCode;
  private TextField customerName;
  ColumnSet collectionsGrid;
  private DecimalField totalField;
  private PaymentSplitDialog splitDialog;
  private InvoiceCollectionFrame confirmDialog;
  final PaymentCollectionReport report;


  PaymentCollectionForm(PaymentCollectionReport report)
  {
    super(report);
    this.report = report;
    customerCode = new CodeField(this.report.params.getCodeLength());
    customerName = new TextField(40);
    totalField = new DecimalField(9, 2);
    setResizable(true);
    setMaximizable(true);
    initCustomerFields();
    initCollectionGrid();
    layoutPanel();
    totalField.setEnabled(false);
    totalField.setValue((Object) Numbers.ZERO);
  }

  private void initCustomerFields()
  {
    getFieldMap().bind("CLIENTE", customerCode);
    FieldMap extraParams = new FieldMap();
    // The lookup searches CONTACTOS on the composite key TIPO,CODIGO with TIPO fixed to "C". The
    // exists check validates the same code against CLIENTES.
    extraParams.bind("TIPO", new ConstantValueHolder("C"));
    extraParams.bind("CODIGO", customerCode);
    extraParams.bind("NOMBREF", customerName);
    addLookup("TIPO,CODIGO", extraParams, "CONTACTOS", "Cliente");
    addExistsCheck("CODIGO", extraParams, "CLIENTES");
    requireField(customerCode, "Cliente");
  }

  private void initCollectionGrid()
  {
    collectionsGrid = new ColumnSet(9, getConnection(), "COBROS", 
        "CODIGO", 2, true);
    collectionsGrid.setVisibleRows(7);
    collectionsGrid.addSortColumn("FECHAVEN", "Vencimiento", "SITUACION,CLIENTE,FECHAVEN,CODIGO");
    collectionsGrid.addTextColumn("DOCUMENTO", "Documento", 20);
    collectionsGrid.addCodeColumn("FORMAPAGO", "", 2);
    collectionsGrid.addJoin("FORMAPAGO", "CODIGO", "FORMASPAGO F");
    collectionsGrid.addJoin("F.TIPO", "CODIGO", "FORMASPAGOT T");
    collectionsGrid.addJoinedColumn("F.NOMBRE", "Forma pago", 25);
    // These columns are loaded but not shown, so that the computed columns and updateTotal can
    // read them from each row.
    collectionsGrid.addHiddenColumn("CAMBIO");
    collectionsGrid.addHiddenColumn("IMPORTE");
    collectionsGrid.addHiddenColumn("IMPAGADO");
    collectionsGrid.addHiddenColumn("IMPAGASTO");
    // Amount in cents, rounded half-up. For example, IMPORTE 10.00 times CAMBIO 1.1666 is 11.666,
    // which shows as 11.67.
    collectionsGrid.addComputedDecimal("Importe", 9, 2, (Function<FieldMap, Object>) (row) -> {
                BigDecimal cambio = row.getDecimal("CAMBIO");
                return (row.getDecimal("IMPORTE").multiply(cambio)).setScale(2, RoundingMode.HALF_UP);
              });
    // Blank when IMPAGADO is false. When IMPAGADO is set, the column shows "G" if IMPAGASTO is
    // true and "X" otherwise.
    collectionsGrid.addComputedColumn("i", 1, (Function<FieldMap, Object>) (row) -> row.isFalse("IMPAGADO") ? "" : (row.isTrue("IMPAGASTO") ? "G" : "X"));
    collectionsGrid.build();
    collectionsGrid.setFilter("NOT RECIBIDO");
    // The total is recomputed on every grid change.
    collectionsGrid.setChangeListener(this::updateTotal);
  }

  private void updateTotal()
  {
    // Each row is rounded before it is added, the same way the "Importe" column is, so the total
    // matches the displayed amounts. For example, two rows of 0.005 give 0.02, not 0.01.
    BigDecimal total = Numbers.ZERO;
    for (FieldMap element : (ArrayList<FieldMap>) collectionsGrid.getRows())
      {
        BigDecimal cambio = element.getDecimal("CAMBIO");
        total = total.add(element.getDecimal("IMPORTE").multiply(cambio).setScale(2, RoundingMode.HALF_UP));
      }
    totalField.setValue((Object) total);
  }

  private void layoutPanel()
  {
    FormPanel container = new FormPanel();
    container.setBorder(new FormBorder());
    container.addRow("Cliente:", customerCode, customerName);
    container.append(AppIcons.ACCEPT);
    container.append("  Total:");
    container.append(totalField);
    setFocusComponents(new JComponent[] { customerCode });
    getContentPane().add(container, "North");
    getContentPane().add(collectionsGrid, "Center");
  }


  @Override
  public void onEdit()
  {
    FieldMap selectedRow = collectionsGrid.getSelectedRow();
    if (selectedRow == null)
      return;
    if (splitDialog == null)
      splitDialog = new PaymentSplitDialog(report);
    BigDecimal cambio = selectedRow.getDecimal("CAMBIO");
    // Same rounding as the grid column, so the split dialog starts from the amount the user sees.
    BigDecimal amount = (selectedRow.getDecimal("IMPORTE").multiply(cambio)).setScale(2, RoundingMode.HALF_UP);
    splitDialog.setAmounts((Integer) selectedRow.getValue("CODIGO"), amount);
  }

  final void resetCollection()
  {
    // Called after a split. The grid is reloaded, and if no rows remain the form returns to
    // customer entry.
    totalField.setDecimal(Numbers.ZERO);
    collectionsGrid.refresh();
    if (!collectionsGrid.hasRows())
      {
        customerMode = true;
        customerCode.setEnabled(true);
        FormUtils.focus(customerCode);
      }
  }


  @Override
  public void onAccept() throws SQLException
  {
    if (customerMode)
      {
        // Only rows with SITUACION '0' for the entered customer are loaded. With none, the
        // SQLException leaves the form in customer mode.
        FieldMap filter = new FieldMap("SITUACION", "CLIENTE");
        filter.put("SITUACION", Character.valueOf('0'));
        filter.put("CLIENTE", customerCode.getObject());
        collectionsGrid.loadWhere(filter);
        if (!collectionsGrid.hasRows())
          throw new SQLException("El cliente no tiene cobros pendientes.");
        collectionsGrid.focusTable();
        customerMode = false;
        customerCode.setEnabled(false);
      }
    else if (this.report.collectionForm.collectionsGrid.validateRows())
      {
        // The confirmation frame is created on first use and reused afterwards.
        if (confirmDialog == null)
          confirmDialog = new InvoiceCollectionFrame(this.report);
        confirmDialog.open();
      }
  }


  @Override
  public boolean onCancel()
  {
    // Returning true lets the window close only from customer mode. In grid mode cancel clears the
    // grid, unlocks the customer field and returns false, so the window stays open.
    if (customerMode)
      return true;
    customerMode = true;
    collectionsGrid.clear();
    customerCode.setEnabled(true);
    FormUtils.focus(customerCode);
    return false;
  }
}
