/*
 * Reads the same stored procedure rows as the page report and writes them as a flat table of
 * cells, one header row and then one row per detail line. The constructor runs the query and
 * writes the column titles, which follow the same detail, serial and valuation flags as the data
 * cells. nextRow writes one data row per call and closes the statement and results as soon as it
 * returns false or throws.
 */
package app.sales;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

class SalesRowReader extends ReportRows
{
  private PreparedStatement statement;
  private ResultSet results;
  private boolean valued;
  private boolean serialDetail;
  private String detailType;
  /**
   * Subject of the latest header row, repeated on every detail row that follows it.
   */
  private Integer subjectId;
  private String subjectName;

  SalesRowReader (ArticleByPartyReport m, ReportOutput report, Connection conn, FieldMap q) throws IOException, SQLException
  {
    super (report);
    this.valued = q.getBoolean ("VALORAR");
    this.detailType = q.getString ("DETALLAR");
    this.serialDetail = q.getBoolean ("DETALLSER");
    
    XArray params = new XArray();
    params.add (detailType);
    params.add (serialDetail);
    params.add (q.getValue ("ORDENCP"));
    params.add (q.getValue ("ORDENAF"));

    // Passes the same parameter array as SalesReportPager, so both outputs read the same rows.
    this.statement = conn.prepareStatement ("CALL "+m.procedure+" (?)");
    this.statement.setObject (1, params);
    this.results = this.statement.executeQuery();
    
    addCell (m.partyLabel);
    addCell ("Nombre "+m.partyLabel.toLowerCase());
    if (detailType != null)
    {
      if (detailType.equals ("ARTICULOS"))
      {
        addCell ("Artículo");
        addCell ("Nombre artículo");
        if (serialDetail)
          addCell ("Serie");
        addCell ("Cajas");
      }
      else
      {
        if (!detailType.equals ("FAMILIAS"))
          throw new AssertionError();
        addCell ("Familia");
        addCell ("Nombre familia");
      }
    }
    addCell ("Unidades");
    if (valued)
    {
      addCell ("Importe");
      addCell ("Precio medio");
      addCell ("% "+m.kindTitle);
    }
    endRow();
  }
  
  @Override
  public boolean nextRow() throws IOException, SQLException
  {
    // The statement and its rows are closed once the rows end or a read fails.
    boolean more = false;
    try
    {
      more = readResult();
      return more;
    }
    finally
    {
      if (!more)
      {
        results.close();
        statement.close();
      }
    }
  }

  /**
   * Writes the cells of one row; titles and cells must stay in step, or columns shift.
   */
  private boolean readResult() throws IOException, SQLException
  {
    if (!results.next())
      return false;
  
    if (detailType == null)
    {
      addCell (results.getObject ("SUJETO"));
      addCell (results.getObject ("NOMBRE"));
    }
    else
    {
      // Una fila con SUJETO es la cabecera del sujeto que sigue
      Integer c = (Integer) results.getObject ("SUJETO");
      // A header row is not written by itself: its subject is stored and the cursor moves to the
      // row after it, so that row is written with the subject filled in.
      if (c != null)
      {
        this.subjectId = c;
        this.subjectName = results.getString ("NOMBRE");
        results.next();
      }

      addCell (this.subjectId);
      addCell (this.subjectName);
      addCell (results.getObject ("CODIGO"));
      addCell (results.getObject ("NOMBRE"));
      if ("ARTICULOS".equals (detailType))
      {
        if (serialDetail)
          addCell (results.getObject ("ARTSERIE"));
        addCell (results.getObject ("CAJAS"));
      }
    }

    addCell (results.getObject ("UNIDADES"));
    if (valued)
    {
      addCell (results.getObject ("IMPORTE"));
      addCell (results.getObject ("PRECIO"));
      addCell (results.getObject ("PORCENT"));
    }

    endRow();
    return true;
  }
}
