/*
 * Flattens the materials query into rows: the constructor writes a 15-cell title row, and each
 * nextRow call writes one material line prefixed with the 12 job values most recently read from a
 * job record.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

class MaterialRowSource
  extends ReportRows {

  private SQLQuery query;

  // current line //
  private Object anyo;
  private Object dpt;
  private Object num;
  private Object fecha;
  private Object empresa;
  private Object clinome;
  private Object proyecto;
  private Object pronome;
  private Object causa;
  private Object causanome;
  private Object tarefa;
  private Object tanome;

  final MaterialReport owner;

  MaterialRowSource (MaterialReport owner, ReportOutput o, Connection c, FieldMap rpf)
    throws IOException, SQLException {

    super(o);
    this.owner = owner;

    query = owner.buildQuery(c, rpf);

    addCell("Año");
    addCell("Dpto.");
    addCell("Nº");
    addCell("Fecha");
    addCell("Cliente");
    addCell("Nombre cliente");
    addCell("Proyecto");
    addCell("Nombre proyecto");
    addCell("Motivo");
    addCell("Nombre motivo");
    addCell("Tarea");
    addCell("Nombre tarea");
    addCell("Artículo");
    addCell("Descripción");
    addCell("Unidades");
    endRow();
  }

  @Override
  public boolean nextRow ()
    throws IOException {

    if (!query.hasNext()) {
      return false;
    }

    // a job row carries the job data repeated on each of its
    // following material rows
    if (query.get("ANYO") != null) {
      anyo = query.get("ANYO");
      dpt = query.get("DEPARTAMENTO");
      num = query.get("NUMERO");
      fecha = query.get("FECHA");
      empresa = query.get("CLIENTE");
      clinome = query.get("C.NOMBRE");
      proyecto = query.get("PROYECTO");
      pronome = query.get("P.NOMBRE");
      causa = query.get("MOTIVANUL");
      causanome = query.get("M.NOMBRE");
      tarefa = query.get("TAREA");
      tanome = query.get("T.NOMBRE");
      query.next();
    }

    addCell(anyo);
    addCell(dpt);
    addCell(num);
    addCell(fecha);
    addCell(empresa);
    addCell(clinome);
    addCell(proyecto);
    addCell(pronome);
    addCell(causa);
    addCell(causanome);
    addCell(tarefa);
    addCell(tanome);
    // Requires a material record after each job record; the job record has already been consumed
    // by the query.next call above.
    assert query.get("ANYO") == null;
    addCell(query.get("ARTICULO"));
    addCell(query.get("DESCRIP"));
    addCell(query.get("UNIDADES"));
    endRow();
    // Advances past the material record, so the next call sees either another material line or a
    // new job.
    query.next();
    return true;
  }
}
