/*
 * Shows, read-only, the delivery notes (CTOSALB) linked to the selected contract. Each row is
 * keyed by the contract plus the note's year, series and number. The grid joins each row to
 * VENALBARANES for the date and total, and through it to VENFACTURAS for the invoice.
 * linkSalesNotes opens the VENALBARANES form for the current row.
 */
package app.sales;

//---------------------------------------------------------------------------//

class DeliveryNoteForm extends BaseAccessPanel {

  final ContractForm main;

  DeliveryNoteForm(ContractForm main) {
    super(main, "CTOSALB", "Albaranes");
    this.main = main;
    setInsertable(false);
    setUpdatable(false);
    setDeletable(false);
    setAutoRefresh(true);
    bindFields();
    buildGrid();
  }

  //-------------------------------------------------------------------------//

  private void bindFields() {

    FieldMap regs = getFieldMap();
    // These columns have no editing fields, since the panel cannot insert, update or delete.
    regs.addColumn("CONTRATO");
    regs.addColumn("ALBANYO");
    regs.addColumn("ALBSERIE");
    regs.addColumn("ALBNUMERO");

    setKeyColumns("CONTRATO,ALBANYO,ALBSERIE,ALBNUMERO");

    setMaster(main.contracts);
  }

  //-------------------------------------------------------------------------//

  private void buildGrid() {

    ColumnSet g = getGrid();
    String deliveryNoteOrder = "CONTRATO DESC,ALBANYO DESC,ALBSERIE DESC," +
      "ALBNUMERO DESC";

    // All three sortable columns share one descending order, so sorting on any of them lists the
    // newest notes first within the contract.
    g.addSortableNumberColumn("ALBANYO", "Año", 4, deliveryNoteOrder);
    g.addSortableTextColumn("ALBSERIE", "S", 2, deliveryNoteOrder);
    g.addSortableNumberColumn("ALBNUMERO", "Nº", 6, deliveryNoteOrder);

    g.addJoin("ALBANYO,ALBSERIE,ALBNUMERO", "ANYO,SERIE,NUMERO", "VENALBARANES A");
    g.addDateColumn("A.FECHA", "Fecha");
    g.addDecimalColumn("A.TOTALBARAN", "Total bruto", 9, 2);

    g.addTextColumn("A.FACSERIE", "", 2);
    g.addNumberColumn("A.FACNUMERO", "Factura", 6);
    // This join uses the invoice columns of alias A, so it depends on the VENALBARANES join above.
    g.addJoin("A.FACANYO,A.FACSERIE,A.FACNUMERO", "ANYO,SERIE,NUMERO", "VENFACTURAS F");
    g.addDateColumn("F.FECHA", "F. factura");
  }

  //-------------------------------------------------------------------------//

  /**
    Links the current row to its record in the VENALBARANES table.
  */

  @Override public void linkSalesNotes() {

    FieldMap salesNoteId = getFieldMap();

    // The note key from the ALB columns is renamed to ANYO, SERIE and NUMERO, the same columns the
    // grid joins on.
    FieldMap link = new FieldMap("ANYO", "SERIE", "NUMERO");
    link.put("ANYO", salesNoteId.get("ALBANYO"));
    link.put("SERIE", salesNoteId.get("ALBSERIE"));
    link.put("NUMERO", salesNoteId.get("ALBNUMERO"));

    getApplication().openForm("VENALBARANES", link);
  }

  //-------------------------------------------------------------------------//
}
