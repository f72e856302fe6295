/*
 * Turns the rows of the order needs query into report rows, split into three sections chosen by
 * the owner's rowPrefix: selected orders (P.), finished and semi-finished articles (E.) and raw
 * materials (S.). advance is called once per query row. Whenever the prefix changes, it writes a
 * section title and a header before the data row. The VALORADO parameter adds price and amount
 * columns to both headers and rows. The needed quantity is computed here from the queried
 * quantities and is floored at zero.
 */
package app.sales;

import data.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

class OrderReportRows extends ReportRows {

  private SQLQuery query;
  private boolean valued;
  /**
   * Prefix of the section being written. It stays null until the first row, which lets advance
   * skip the extra endRow before the first header.
   */
  private String rowType;
  /**
   * Family code and name persist across rows, so a row with a null FAMILIA repeats the last family
   * shown.
   */
  private String familyCode;
  private String familyName;
  final OrderNeedsReport owner;

  OrderReportRows(OrderNeedsReport owner, ReportOutput output,
      Connection c, ParamSet params) {
    super(output);
    this.owner = owner;
    // VALORADO decides the extra price and amount columns for the whole report.
    valued = params.getBoolean("VALORADO");
    query = owner.queryOrderNeeds(c, params);
  }

  /**
   * Column order here must match writeSectionRow for the same section.
   */
  private void writeHeader() throws IOException {
    if ("P.".equals(rowType)) {
      writeCell("Pedidos seleccionados");
      endRow();
      writeCell("Cliente");
      writeCell("Nombre cliente");
      writeCell("Nº pedido");
      writeCell("Fecha pedido");
      writeCell("Referencia");
      writeCell("Fecha servicio");
      if (valued) {
        writeCell("Importe pdte.");
      }
    } else if ("E.".equals(rowType)) {
      writeCell("Acabados y semiacabados");
      endRow();
      writeCell("Familia");
      writeCell("Nombre familia");
      writeCell("Artículo");
      writeCell("Nombre Artículo");
      writeCell("Pdte. servir");
      writeCell("Stock");
      writeCell("Pdte. recibir");
      writeCell("Necesario");
      if (valued) {
        writeCell("Precio");
        writeCell("Importe");
      }
    } else {
      assert "S.".equals(rowType);
      writeCell("Materias primas");
      endRow();
      writeCell("Familia");
      writeCell("Nombre familia");
      writeCell("Artículo");
      writeCell("Nombre Artículo");
      writeCell("Unidades");
      writeCell("Stock");
      writeCell("Pdte. recibir");
      writeCell("Pdte. servir");
      writeCell("Necesario");
      if (valued) {
        writeCell("Precio");
        writeCell("Importe");
      }
    }
  }

  private void writeSectionRow() throws IOException {
    if ("P.".equals(rowType)) {
      writeCell(query.get("CLIENTE"));
      writeCell(query.get("NOMBRE"));
      writeCell(query.get("PEDIDO"));
      writeCell(query.get("FPEDIDO"));
      writeCell(query.get("REFERENCIA"));
      writeCell(query.get("FSERVICIO"));
      if (valued) {
        writeCell(query.getBigDecimal("PDTSERV"));
      }
    } else {
      // FAMILIA holds code and name separated by two spaces; keep the last one seen
      String family = query.getString("FAMILIA");
      if (family != null) {
        // The code is the text before the first double space and the name is the rest; for
        // example, "F01  Tornillos" gives F01 and Tornillos.
        int space = family.indexOf("  ");
        familyCode = family.substring(0, space).trim();
        familyName = family.substring(space).trim();
      }
      writeCell(familyCode);
      writeCell(familyName);

      if ("E.".equals(rowType)) {
        BigDecimal qPdtServir = query.getBigDecimal("PDTSERV");
        BigDecimal qStock = query.getBigDecimal("STOCKUNI");
        BigDecimal qPdtRecibir = query.getBigDecimal("PDTREC");
        // Needed is pending to serve minus pending to receive minus stock, floored at zero: 10 - 3
        // - 4 gives 3, and 2 - 3 - 4 gives 0.
        BigDecimal qNecesario = qPdtServir
          .subtract(qPdtRecibir).subtract(qStock);
        if (qNecesario.signum() < 0) {
          qNecesario = Numbers.ZERO;
        }
        writeCell(query.get("ARTICULO"));
        writeCell(query.get("NOMBRE"));
        writeCell(qPdtServir);
        writeCell(qStock);
        writeCell(qPdtRecibir);
        writeCell(qNecesario);
        if (valued) {
          BigDecimal precio = query.getBigDecimal("PRECIO");
          // The amount uses the floored quantity; for example, 3 at 2.50 gives 7.50, and a zero
          // need gives a zero amount.
          BigDecimal importe = qNecesario.multiply(precio);
          writeCell(precio);
          writeCell(importe);
        }
      } else {
        assert "S.".equals(rowType);
        BigDecimal qUnidades = query.getBigDecimal("UNIDADES");
        BigDecimal qPdtServir = query.getBigDecimal("PDTSERV");
        BigDecimal qStock = query.getBigDecimal("STOCKUNI");
        BigDecimal qPdtRecibir = query.getBigDecimal("PDTREC");
        // Raw material need adds units and pending to serve, then subtracts stock and pending to
        // receive: 5 + 2 - 4 - 1 gives 2. Negative results become 0.
        BigDecimal qNecesario = qUnidades
          .add(qPdtServir).subtract(qStock).subtract(qPdtRecibir);
        if (qNecesario.signum() < 0) {
          qNecesario = Numbers.ZERO;
        }
        // Values follow the S. header order, in which pending to serve comes after pending to
        // receive.
        writeCell(query.get("MATPRIMA"));
        writeCell(query.get("NOMBRE"));
        writeCell(qUnidades);
        writeCell(qStock);
        writeCell(qPdtRecibir);
        writeCell(qPdtServir);
        writeCell(qNecesario);
        if (valued) {
          BigDecimal precio = query.getBigDecimal("PRECIO");
          BigDecimal importe = qNecesario.multiply(precio);
          writeCell(precio);
          writeCell(importe);
        }
      }
    }
  }

  @Override
  public boolean advance() throws IOException, SQLException {
    // No more rows ends the output, and the last data row has already been ended.
    if (!query.hasNext()) {
      return false;
    }

    // A new section ("P.", "E." or "S.") starts with its own header
    String t = owner.rowPrefix(query);
    if (!t.equals(rowType)) {
      // The previous data row is already ended, so this extra endRow is added only between
      // sections, never before the first one.
      if (rowType != null) {
        endRow();
      }
      rowType = t;
      writeHeader();
      endRow();
    }
    writeSectionRow();
    endRow();
    // The cursor moves only after the row is written, so rowPrefix and every get read the same
    // row. The first call reads the row the query is on when advance starts.
    query.next();
    return true;
  }
}
