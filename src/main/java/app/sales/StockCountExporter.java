/*
 * Writes the stock count as table rows: the constructor runs the query and emits one heading row,
 * and each nextRow call emits one data row and advances the cursor, returning false once rows run
 * out. Location order puts location first and drops the family columns; the two count columns are
 * always left empty.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Exportador con los resultados del listado.
 */
class StockCountExporter extends ReportRows
{ private final StockCountReport owner;
  private SQLQuery rows;
  private boolean porubi;

  StockCountExporter(StockCountReport owner, ReportOutput output, Connection cnx, FieldMap param) throws IOException
  { super(output);
    this.owner=owner;
    // Ejecutar consulta con los parámetros indicados
    rows=owner.runQuery(cnx,param);
    // Computed before the headings, which depend on it; nextRow uses it to pick the same column
    // layout.
    porubi=param.getString("ORDEN").equals("UBICACION");

    // Imprimir los títulos de los campos
    if (!porubi)
    { addCell("Familia");
      addCell("Nombre familia");
      addCell("Artículo");
      addCell("Nombre artículo");
      addCell("Ubicación");
    }
    else
    { addCell("Ubicación");
      addCell("Artículo");
      addCell("Nombre artículo");
    }
    addCell("Serie");
    addCell("Stock cajas");
    addCell("Stock unidades");
    addCell("Recuento cajas");
    addCell("Recuento unidades");
    endRow();
  }

  @Override
  public boolean nextRow() throws IOException
  { if (!rows.hasNext()) return false;
    if (!porubi)
    { addCell(rows.get("FAMILIA"));
      addCell(rows.get("F.NOMBRE"));
      addCell(rows.get("CODIGO"));
      addCell(rows.get("NOMBRE"));
      addCell(rows.get("UBICACION"));
    }
    else
    { addCell(rows.get("UBICACION"));
      addCell(rows.get("CODIGO"));
      addCell(rows.get("NOMBRE"));
    }
    addCell(rows.get("SERIE"));
    addCell(rows.get("STOCKCAJ"));
    addCell(rows.get("STOCKUNI"));
    // Las columnas de recuento quedan vacías
    addEmptyCell();
    addEmptyCell();
    endRow();
    rows.next();
    return true;
  }
}
