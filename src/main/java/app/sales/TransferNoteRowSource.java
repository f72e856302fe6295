/*
 * Holds the state of one transfer note document and supplies its two page sources: a TransferPage
 * body and a TransferNoteTailPage footer. The footer reads rowTemplate, firstPageIndex and
 * rowFilter from this object.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.IntSparseSet;

/**
 * Document builder for transfer notes.
 */
class TransferNoteRowSource extends BaseDocument2 {

  final TransferNoteReport report;

  // Row parameters
  FieldMap fieldNames = new FieldMap(
      "ARTICULO", "ARTSERIE", "CADUCIDAD",
      "NOMBRE", "GRUPO", "CAJAS", "UNIDADES", "MEDIDA");

  NoteHeader rowTemplate;
  /**
   * The tail page stamps pages below this index as originals, so MAX_VALUE makes every page an
   * original until it is lowered.
   */
  int firstPageIndex = Integer.MAX_VALUE;
  /**
   * The tail page returns no page for any index held here.
   */
  IntSparseSet rowFilter = new IntSparseSet();

  TransferNoteRowSource(TransferNoteReport report, FieldMap parameters) {
    super(report, parameters);

    this.report = report;
  }

  @Override
  public PageSource buildBody(Rectangle bounds, Connection con, FieldMap parameters) throws SQLException {
    return new TransferPage(this, bounds, con, parameters);
  }

  @Override
  public PageSource buildFooter(Rectangle bounds, Connection con, FieldMap parameters) {
    return new TransferNoteTailPage(this, bounds);
  }
}
