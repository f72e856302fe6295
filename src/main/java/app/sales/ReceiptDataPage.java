/*
 * Runs one receipt query when built, then turns each fetched row into printed rows holding the
 * receipt's fields, page by page. The result set is a cursor shared across pageAt calls. Each
 * receipt fills copies consecutive rows, and rowsOnPage counts how many of those the current
 * receipt has used. A new row is fetched only when that count reaches copies, and each fetch
 * raises the owner's pageCounter, which ReceiptContinuationPage reads. When rows run out the
 * statement is closed, and later calls produce no rows.
 */
package app.sales;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Una página con datos para rellenar. */
class ReceiptDataPage extends PageSource {

  private PreparedStatement statement;
  private ResultSet resultSet;
  private int rowsOnPage;

  final ReceiptReportDef owner;

  // Constructor.
  ReceiptDataPage(ReceiptReportDef owner, Rectangle rectangle, Connection connection,
      FieldMap params) throws SQLException {

    super(rectangle);
    this.owner = owner;
    // Starting at copies makes the very first line fetch a row before anything is printed.
    rowsOnPage = owner.copies;
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT CODIGO,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,");
    builder.append("CLAUSULAS,CLIENTE,CX.NOMBREF,CX.NOMBREC,CX.CPOSTAL,");
    builder.append("CX.DOMICILIO,CX.DOMICILIO2,CX.POBLACION,CX.PROVINCIA,");
    builder.append("CX.PAIS,M.SIMBOLO,M.NOMBRE,");
    builder.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA,");
    builder.append("B.NOMBRE,B.DOMICILIO,B.DOMICILIO2,");
    builder.append("B.CPOSTAL,B.POBLACION,B.PROVINCIA ");
    builder.append("FROM RECIBOS,CLIENTES C,CONTACTOS CX,");
    builder.append("MONEDAS M,CLICUBAN B ");
    builder.append("WHERE CLIENTE=C.CODIGO ");
    builder.append("AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO ");
    builder.append("AND C.MONEDA=M.CODIGO ");
    // The *= conditions are outer joins on the bank table, so a client without a matching bank row
    // still appears, with every B column null.
    builder.append("AND CLIENTE*=B.CLIENTE AND C.CUEBAN*=B.CODIGO ");
    // Each filter is added only when its parameter is filled in, and the binding below repeats the
    // same checks in the same order, so every placeholder gets its own value.
    if (!params.isBlank("DOCUMENTO")) {
      builder.append("AND DOCUMENTO=? ");
    }
    if (!params.isBlank("ANYO")) {
      builder.append("AND ANYO=? ");
    }
    if (!params.isBlank("SERIE")) {
      builder.append("AND SERIE=? ");
    }
    if (!params.isBlank("NUMERO")) {
      builder.append("AND NUMERO=? ");
    }
    builder.append("ORDER BY CLIENTE,FECHAVEN,CODIGO");
    // The INDEX clause comes after ORDER BY, so its CLIENTE placeholder, plus FECHAVEN and CODIGO
    // when a code is given, is bound after the WHERE placeholders.
    if (!params.isBlank("CLIENTE")) {
      builder.append(" INDEX CLIENTE=?");
      if (!params.isBlank("CODIGO")) {
        builder.append(",FECHAVEN=?,CODIGO=?");
      }
    }
    int parameterIndex = 1;
    statement = connection.prepareStatement(builder.toString());
    if (!params.isBlank("DOCUMENTO")) {
      statement.setObject(parameterIndex++, params.getObject("DOCUMENTO"));
    }
    if (!params.isBlank("ANYO")) {
      statement.setObject(parameterIndex++, params.getObject("ANYO"));
    }
    if (!params.isBlank("SERIE")) {
      statement.setObject(parameterIndex++, params.getObject("SERIE"));
    }
    if (!params.isBlank("NUMERO")) {
      statement.setObject(parameterIndex++, params.getObject("NUMERO"));
    }
    if (!params.isBlank("CLIENTE")) {
      statement.setObject(parameterIndex++, params.getObject("CLIENTE"));
      if (!params.isBlank("CODIGO")) {
        // FECHAVEN is bound under the CODIGO check, matching the three-placeholder form of the
        // INDEX clause.
        statement.setObject(parameterIndex++, params.getObject("FECHAVEN"));
        statement.setObject(parameterIndex++, params.getObject("CODIGO"));
      }
    }
    resultSet = statement.executeQuery();
  }

  @Override
  public PageBox pageAt(int pageNumber) throws SQLException {
    PageBox page = toPageBox();
    // In duplex mode even pages come back empty but not null, unlike the null returned when no
    // rows are left.
    if (owner.layout.duplex && pageNumber % 2 == 0) {
      return page;
    }
    for (int lineIndex = 0; lineIndex < owner.layout.linesPerPage; lineIndex++) {
      // The current receipt has all its copies printed, so the next row is fetched; with no rows
      // left the query is closed and the page ends early.
      if (rowsOnPage >= owner.copies) {
        if (resultSet == null || !resultSet.next()) {
          closeQuery();
          break;
        }
        rowsOnPage = 0;
        // Counted once per receipt, not per copy, which is why ReceiptContinuationPage divides its
        // row index by copies before comparing.
        owner.pageCounter++;
        ReceiptWindow.selectCode(owner.owner, resultSet.getObject("CODIGO"));
      }
      // Every copy of a receipt prints the same fields from the same result set row.
      rowsOnPage++;
      Row row = owner.layout.createLine(lineIndex);
      page.add(row);
      addTextCell(row, owner.layout.documentRect, resultSet.getString("DOCUMENTO"));
      addAmountCell(row);
      addAmountWords(row);
      addFormattedCell(row, owner.layout.dateRect, "FECHADOC");
      addFormattedCell(row, owner.layout.dueDateRect, "FECHAVEN");
      addClausulas(row);
      addBankAccount(row);
      addClientCode(row);
      addClientAddress(row);
      addSenderAddress(row);
    }
    // Null signals that no receipt was left for this page.
    return page.hasRows() ? page : null;
  }

  // Cierra la sentencia y su cursor cuando ya no quedan filas.
  private void closeQuery() throws SQLException {
    if (statement != null) {
      statement.close();
      statement = null;
      resultSet = null;
    }
  }

  // Añade una celda de texto dentro del rectángulo, con margen.
  private void addTextCell(Row row, Rectangle rectangle, String text) {
    int padding = 4;
    int doublePadding = padding * 2;
    // Text starts about half a regular line below the rectangle top, leaving room for the label
    // that ReceiptLayout.addTextField draws at the top of the same rectangle.
    int textTop =
        1 + (FontStyle.REGULAR.getAscent() + FontStyle.REGULAR.getDescent()) / 2;
    row.add(new TextBlock(
        rectangle.x + padding,
        rectangle.y + textTop,
        rectangle.width - doublePadding,
        rectangle.height - textTop,
        text, FontStyle.SMALL, null, Color.black));
  }

  private void addAmountCell(Row row) throws SQLException {
    BigDecimal amount = resultSet.getBigDecimal("IMPORTE");
    // Only positive amounts get the highlight colour on their label; zero and negative amounts get
    // none.
    Color color = amount.signum() > 0 ? Fonts.highlightColor() : null;
    TextBlock block = new TextBlock(
        owner.layout.amountRect,
        owner.layout.amountText, FontStyle.REGULAR, color, Color.black, Fonts.bodyFont());
    block.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    row.add(block);
    StringBuilder builder = new StringBuilder();
    builder.append(owner.layout.amountFormat.format(amount));
    builder.append(" ");
    builder.append(resultSet.getString("M.SIMBOLO"));
    // The label block and the value text share amountRect, and the value is padded with asterisks
    // to the rectangle width.
    addTextCell(row, owner.layout.amountRect, fitToWidth(builder.toString(),
        owner.layout.amountRect.width));
  }

  private void addAmountWords(Row row) throws SQLException {
    // Rounding to two places first means 1234.567 becomes 1234.57, and a negative amount such as
    // -12.5 is turned into 12.50 before splitting.
    BigDecimal amount = resultSet.getBigDecimal("IMPORTE").setScale(2, RoundingMode.HALF_UP);
    boolean negative = amount.signum() < 0;
    if (negative) {
      amount = amount.negate();
    }
    BigDecimal wholePart = amount.setScale(0, RoundingMode.DOWN);
    // The cents are the fraction times 100; 1234.57 gives a whole part of 1234 and 57 cents,
    // printed as the words for 1234, the currency name, then con and the words for 57.
    BigDecimal cents = amount.subtract(wholePart).multiply(Numbers.HUNDRED);
    StringBuilder builder = new StringBuilder();
    builder.append(NumberToWords.toWords(wholePart.intValue()));
    builder.append(' ');
    builder.append(resultSet.getString("M.NOMBRE"));
    // Whole amounts such as 20.00 print no cents part at all.
    if (cents.signum() != 0) {
      builder.append(" con ");
      builder.append(NumberToWords.toWords(cents.intValue()));
      builder.append(" céntimos");
    }
    // The sign shows only through the choice of label text; the words always describe the absolute
    // value.
    String text = negative ? owner.layout.amountWordsNegText : owner.layout.amountWordsText;
    TextBlock block = new TextBlock(
        owner.layout.amountWordsRect,
        text, FontStyle.REGULAR, null, Color.black, Fonts.bodyFont());
    block.setAlignment(Alignment.LEFT, VerticalAlignment.TOP);
    row.add(block);
    addTextCell(row, owner.layout.amountWordsRect, fitToWidth(builder.toString(),
        owner.layout.amountWordsRect.width));
  }

  // Rellena con asteriscos a cada lado el ancho que sobra.
  private String fitToWidth(String text, int width) {
    // Stars per side are half the free width measured in star widths; for a width of 200, text 120
    // wide and 20 stars 80 wide, the result is 10 stars each side, filling the 80 spare units.
    double textWidth = FontStyle.SMALL.measure(text);
    // Text as wide as the field or wider is returned unchanged.
    if (textWidth < width) {
      int stars =
          (int) ((width - textWidth) * 10.0 / FontStyle.SMALL.measure("********************"));
      StringBuilder builder = new StringBuilder();
      for (int k = 0; k < stars; k++) {
        builder.append('*');
      }
      builder.append(' ');
      builder.append(text);
      builder.append(' ');
      for (int k = 0; k < stars; k++) {
        builder.append('*');
      }
      text = builder.toString();
    }
    return text;
  }

  private void addFormattedCell(Row row, Rectangle rectangle, String columnName)
      throws SQLException {

    addTextCell(row, rectangle, owner.layout.dateFormat.format(
        resultSet.getObject(columnName)));
  }

  private void addClausulas(Row row) throws SQLException {
    if (owner.layout.clausulasRect != null) {
      String text = resultSet.getString("CLAUSULAS");
      // A receipt without its own clauses falls back to the layout's default clause text, and
      // nothing prints when both are null.
      if (text == null) {
        text = owner.layout.clausulasText;
      }
      if (text != null) {
        addTextCell(row, owner.layout.clausulasRect, text);
      }
    }
  }

  private void addBankAccount(Row row) throws SQLException {
    if (owner.layout.accountRect != null) {

      // Si tiene el código IBAN, entonces imprimir directamente el número IBAN.

      String iban = resultSet.getString("B.IBAN");
      String entity = resultSet.getString("B.ENTIDAD");
      if (iban == null) {
        iban = "";
      }
      // An IBAN of four characters or fewer is completed with the entity, branch, check digits and
      // account joined by dashes, with a dash after any IBAN prefix; with no entity the short IBAN
      // prints as it is.
      if (iban.length() <= 4 && entity != null) {

        // No tiene definido el código IBAN, utilizar el CCC.

        if (iban.length() > 0) {
          iban += "-";
        }
        iban += entity + "-" + resultSet.getString("B.SUCURSAL") + "-"
            + resultSet.getString("B.DCONTROL") + "-" + resultSet.getString("B.CUENTA");
      }
      // Empty means there was neither an IBAN nor a bank entity, so nothing prints.
      if (!iban.isEmpty()) {
        addTextCell(row, owner.layout.accountRect, iban);
      }
    }
  }

  private void addClientCode(Row row) throws SQLException {
    if (owner.layout.clientRect != null) {
      addTextCell(row, owner.layout.clientRect, resultSet.getObject("CLIENTE").toString());
    }
  }

  /** Añade el nombre y domicilio de la cuenta bancaria del cliente. */
  private void addClientAddress(Row row) throws SQLException {
    String name = resultSet.getString("B.NOMBRE");
    // Without a bank name the whole box is left out, even when other bank columns have values.
    if (name == null) {
      return;
    }
    String street = resultSet.getString("B.DOMICILIO");
    String street2 = resultSet.getString("B.DOMICILIO2");
    String postalCode = resultSet.getString("B.CPOSTAL");
    String city = resultSet.getString("B.POBLACION");
    String province = resultSet.getString("B.PROVINCIA");
    Cell cell = owner.layout.clientBox.toTextBox();
    row.add(cell);
    cell.add(name);
    if (street != null) {
      cell.add(street);
    }
    if (street2 != null) {
      cell.add(street2);
    }
    // Postal code and city share one line, two spaces apart, when both exist; otherwise whichever
    // one exists gets its own line.
    if (postalCode != null && city != null) {
      cell.add(postalCode + "  " + city);
    } else {
      if (postalCode != null) {
        cell.add(postalCode);
      }
      if (city != null) {
        cell.add(city);
      }
    }
    if (province != null) {
      cell.add(province);
    }
  }

  /** Añade el nombre y la dirección del contacto del cliente. */
  private void addSenderAddress(Row row) throws SQLException {
    String name = resultSet.getString("CX.NOMBREF");
    String recipient = resultSet.getString("CX.NOMBREC");
    String street = resultSet.getString("CX.DOMICILIO");
    String street2 = resultSet.getString("CX.DOMICILIO2");
    String postalCode = resultSet.getString("CX.CPOSTAL");
    String city = resultSet.getString("CX.POBLACION");
    String province = resultSet.getString("CX.PROVINCIA");
    String country = resultSet.getString("CX.PAIS");
    Cell cell = owner.layout.senderBox.toTextBox();
    row.add(cell);
    if (name != null) {
      cell.add(name);
    }
    if (recipient != null) {
      cell.add(recipient);
    }
    if (street != null) {
      cell.add(street);
    }
    if (street2 != null) {
      cell.add(street2);
    }
    if (postalCode != null && city != null) {
      cell.add(postalCode + "  " + city);
    } else {
      if (postalCode != null) {
        cell.add(postalCode);
      }
      if (city != null) {
        cell.add(city);
      }
    }
    // Province and country go through append instead of add, joined by the dash separator only
    // when both are present.
    if (province != null) {
      cell.append(province);
      if (country != null) {
        cell.append("  -  ");
      }
    }
    if (country != null) {
      cell.append(country);
    }
  }
}
