/*
 * Base for reports that call a stored procedure with seven filter parameters and a list of invoice
 * series. The constructor sets up the editable series table, with a lookup on each edited row, and
 * creates the representative filter dialog. createQuery sends the series codes as the eighth
 * argument, and createPageSource hands page layout to the commission section.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.function.Function;

import lib.util.XArray;

public abstract class SeriesReportBase extends ReportBase
{
  protected Session owner;
  CodeTable seriesTable;
  String procedureName;

  public SeriesReportBase (AppContext c, Session s, String id, String proc, String title)
  {
    super (c, title);
    this.owner = s;
    this.procedureName = proc;
    this.seriesTable = new CodeTable (this.context());
    this.seriesTable.setVisibleRows (5);
    this.seriesTable.addKeyColumn ("CODIGO", "", 2);
    this.seriesTable.addColumn ("NOMBRE", "Series de facturas", 30);

    // Each row editor links its code to the series lookup so the name fills in from the code.
    this.seriesTable.setEditorSetup ((Function<FieldMap, Object>) q ->
    {
      TextField codeField = (TextField) q.getField ("CODIGO");
      TextField nameField = (TextField) q.getField ("NOMBRE");
      this.seriesTable.linkLookup (codeField, nameField, "IVASREP", "Serie factura");
      return null;
    });

    // Created last, since the dialog places seriesTable and reads owner.
    new RepresentativeFilterDialog (this, id);
  }
  
  protected abstract void addExtraRows (ReportTable rt, ArrayList ac);

  @Override
  public PageSource createPageSource (Rectangle size, Connection conn, FieldMap q)
  {
    return new CommissionRepresentativeSection (this, size, conn, q);
  }
  
  @Override
  public SQLQuery createQuery (Connection conn, FieldMap q)
  {
    // Copies dialog parameters 1 to 7 in order and puts the series list in the eighth place.
    SQLQuery query = new SQLQuery (conn, "CALL "+procedureName+" (?,?,?,?,?,?,?,?)");
    for (int index = 1; index <= 7; index++)
      query.set (index, q.getParameter (index));
    query.set (8, this.seriesParams());
    return query;
  }

  // Series seleccionadas, o null si no hay ninguna
  final XArray seriesParams()
  {
    XArray list = null;
    int count = this.seriesTable.getRowCount();
    if (count > 0)
    {
      list = new XArray (count);
      for (int index = 0; index < count; index++)
        list.add (this.seriesTable.getCell (index, 1));
    }
    return list;
  }
}
