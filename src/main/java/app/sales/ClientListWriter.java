/*
 * Exports the client listing row by row: the constructor runs owner.buildQuery and writes the
 * header, and each nextRow call writes the current query row in the same column order, then
 * advances. The Observaciones column appears in the header and in the rows only when OBSERV is
 * set.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class ClientListWriter extends ReportRows {

  private SQLQuery rows;

  private boolean withObservations;

  final ClientListPrint owner;

  //---------------------------------------------------------------------------

  ClientListWriter(ClientListPrint owner, 
                   ReportOutput output, Connection conn, FieldMap params) throws IOException {
    
    super(output);

    this.owner = owner;

    // Read from the same params as buildQuery, so OBSERV is read from the rows only when the query
    // selected it.
    withObservations = params.getBoolean("OBSERV");

    rows = owner.buildQuery(conn, params);

    // Cabecera:

    addCell("Operario");
    addCell("Nombre operario");
    addCell("Cliente");
    addCell("Nombre fiscal");
    addCell("Nombre comercial");
    addCell("Domicilio");
    addCell("Domicilio 2");
    addCell("Código postal");
    addCell("Población");
    addCell("Provincia");
    addCell("Código país");
    addCell("País");
    addCell("DNI/CIF");
    addCell("Error DNI/CIF");
    addCell("Teléfono");
    addCell("Fax");
    addCell("e-mail");
    addCell("Web");
    addCell("Contacto");
    addCell("Fecha de alta");
    if (withObservations) addCell("Observaciones");

    endRow();
  }

  //---------------------------------------------------------------------------
  
  @Override
  public boolean nextRow() throws IOException {

    // Returns false once the query has no current row, ending the export.
    if (!rows.hasNext())
      return false;
      
    addCell(rows.get("OPERARIO"));
    addCell(rows.get("X.NOMBREF"));
    addCell(rows.get("CODIGO"));
    addCell(rows.get("NOMBREF"));
    addCell(rows.get("NOMBREC"));

    addCell(rows.get("DOMICILIO"));
    addCell(rows.get("DOMICILIO2"));
    addCell(rows.get("CPOSTAL"));
    addCell(rows.get("POBLACION"));
    addCell(rows.get("PROVINCIA"));

    addCell(rows.get("CODPAIS"));
    addCell(rows.get("PAIS"));

    String dnicif = rows.getString("DNICIF");
    addCell(dnicif);
    // The Error DNI/CIF cell is X when TaxIdChecker rejects the tax id and null otherwise; it has
    // no query column of its own.
    addCell(TaxIdChecker.isValid(dnicif) ? null : "X");

    addCell(rows.get("TELEFONO"));
    addCell(rows.get("FAX"));
    addCell(rows.get("EMAIL"));
    addCell(rows.get("WEB"));
    addCell(rows.get("CONTACTO"));

    addCell(rows.get("FALTA"));
    if (withObservations) addCell(rows.get("OBSERV"));

    endRow();

    // Advance only after every cell is written, since the cells read the current row.
    rows.next();
    return true;
  }
}
