/*
 * Lists a client's collections from COBROS as a read-only detail of the parent frame's header
 * panel, linked on CODIGO. Rows with SITUACION '3' are filtered out, and a computed column turns
 * the status, group and unpaid columns into a three-letter code. Opening a row passes its whole
 * record to the COBROS form.
 */
package app.sales;

import java.util.function.Function;

class CollectionsForm
extends BaseAccessPanel
{
  final ContractFrame parent;

  CollectionsForm(ContractFrame parent) {
    super(parent, "COBROS","Todos los cobros");
    this.parent = parent;
    // Searching, editing, inserting and deleting are all off, so the panel only lists rows and
    // opens them.
    setSearchEnabled(false); setDeleteEnabled(false); setEditEnabled(false); setInsertEnabled(false);
    setQueryMode(true);
    initFields();
  }

  private void initFields() {
    // Record's data
    FieldMap rec = getRecord();
    rec.addColumn("CLIENTE");
    rec.addColumn("FECHAVEN");
    rec.addColumn("CODIGO");
    // Key is client, due date and code; the due-date column sorts on the same three in descending
    // order, newest first.
    setKeyFields("CLIENTE,FECHAVEN,CODIGO");
    // Map (master)
    setMaster(parent.headerPanel,"CODIGO");
    defineColumns();
  }

  private void defineColumns() {
    ColumnSet cols = getTable();
    cols.setFixedColumns(1);
    cols.addDateColumn("FECHAVEN","Vencimiento",
        "CLIENTE DESC,FECHAVEN DESC,CODIGO DESC");
    cols.addColumn("DOCUMENTO","Documento",20);
    cols.addHiddenColumn("SITUACION");
    cols.addHiddenColumn("GRUPO");
    cols.addHiddenColumn("IMPAGADO");
    cols.addHiddenColumn("IMPAGASTO");
    // Status abbreviation; grouped collections only show "Agr" once paid
    cols.addComputedColumn("Sit.",3,(Function<FieldMap, Object>) rec -> {
      // Example: no group, status '0', IMPAGADO set and IMPAGASTO true gives "ImG"; without
      // IMPAGADO it gives "Pen"; a grouped row gives "Agr" only for status '2', otherwise "???".
      char status = rec.getChar("SITUACION");
      if (rec.isNull("GRUPO")) {
        if (status=='0') {
          return (rec.get("IMPAGADO")==null) ? "Pen" :
            (rec.getBoolean("IMPAGASTO")) ? "ImG" : "Imp";
        }
        else if (status=='1') { return "Rem"; } else
        if (status=='2') { return "Pag"; }
      }
      else { return (status=='2') ? "Agr" : "???"; }
      return "???";
    });
    cols.addNumberColumn("FORMAPAGO","",2);
    cols.addJoin("FORMAPAGO","CODIGO","FORMASPAGO");
    cols.addTextColumn("FORMASPAGO.NOMBRE","Forma de pago",22);
    cols.addDecimalColumn("IMPORTE","Importe",9,2);
    // Excludes status '3' rows from every listing, so the computed column never sees that value.
    cols.setFilter("SITUACION<>'3'");
  }

  @Override
  public FieldMap createNewRecord() {
    // New records start in status "0" for the header's current client, leaving due date and code
    // empty.
    FieldMap element = new FieldMap("SITUACION","CLIENTE","FECHAVEN","CODIGO");
    element.put("SITUACION","0");
    element.put("CLIENTE",parent.headerPanel.code.getObject());
    return element;
  }

  @Override
  public void openRecord() {
    FieldMap rec = new FieldMap("CODIGO");
    // The target record is declared with CODIGO but then receives every column of the current
    // record.
    rec.putAll(getRecord());
    getApplication().openForm("COBROS",rec);
  }

}
