/*
 * Produces label rows, returning the one reused labelRow per label, in one of two modes chosen by
 * run's parameters. Given only date, carrier, format and copy count, it runs a joined query over
 * VENALBATPRN rows with IMPORD true, and nextRow turns each result into a label. Given extra
 * trailing values, it builds a single manual label from them instead. nextRow fills labelRow
 * through fillAgency, fillForm, fillPortes and fillDestination in that order, because fillForm
 * reads the FORMATO that fillAgency sets. Prepared statements are created lazily and kept until
 * close, which run calls first.
 */
package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.IntSparseSet;
import lib.util.XArray;
import lib.util.XDate;

public class LabelReader extends TypedConnection
{
  private XDate						date;
  /**
   * agencyCode and formatCode may be null. A non-null formatCode overrides the format taken from
   * the carrier, and copies goes into NUMCOPIAS of every label.
   */
  private Integer					agencyCode, formatCode, copies;

  private PreparedStatement mainStatement, portesStatement, agencyStatement,
      formatStatement, logoStatement;
  private ResultSet mainResults;

  /**
   * labelRow is reused and returned by every nextRow call. manualRow holds the manual label values
   * and is non-null only between run and the first nextRow.
   */
  private SQLRow labelRow, manualRow;

  /**
   * These sets hold the format and logo codes already read since the last close; close clears them
   * so each run reads that data again.
   */
  private IntSparseSet formatFilter = new IntSparseSet();
  private IntSparseSet logoFilter = new IntSparseSet();

  public LabelReader()
  {
    setRowType(labelType);
    labelRow = newRow();
  }

  @Override
  public void run(XArray params) throws SQLException
  {
    // Closing first drops the statements prepared for the previous run, so the main query's text
    // is rebuilt to match which of date and agencyCode are null now. It also clears manualRow and
    // both seen-code sets.
    close();
    assert params.size() == 1;
    // The single parameter is itself an array: date, agency code, format code, copies, then
    // optionally the manual label values.
    Iterator i = ((XArray) params.get(0)).iterator();
    date = XDate.get(i.next());
    agencyCode = (Integer) i.next();
    formatCode = (Integer) i.next();
    copies = (Integer) i.next();
    // Any further values make this a manual label. Column 1 gets the run date and the rest fill
    // columns 2 onward in manualType order, so exactly 15 extra values are expected: after the
    // date n is 2, after 15 values n is 17, and n - 1 equals the 16 columns.
    if (i.hasNext())
    {
      int n = 1;
      manualRow = new SQLRow(manualType);
      manualRow.set(n++, date);
      while (i.hasNext())
        manualRow.set(n++, i.next());
      assert n - 1 == manualType.getColumnCount();
    }
    // In manual mode no query runs, which leaves mainResults null.
    if (manualRow == null)
      runMainQuery();
  }

  private void runMainQuery() throws SQLException
  {
    // The statement is built only once per run, and close at the start of run resets it, so the
    // optional clauses below always reflect this run's date and agencyCode.
    if (mainStatement == null)
    {
      // This assumes that VENALBARANES.ATRANSPORTE->ACREEDORES.CODIGO
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT ANYO,SERIE,NUMERO,");
      sql.append("CT.NOMBREF,CT.NOMBREC,CT.DOMICILIO,CT.DOMICILIO2,");
      sql.append("CT.CPOSTAL,CT.POBLACION,CT.PROVINCIA,CT.PAIS,");
      sql.append("T.FORATORD,P.NOMBRE,V.FECHA,");
      sql.append("V.REFERENCIA,V.BULTOS,V.PESO,V.VOLUMEN,V.TOBSERV,");
      sql.append("V.ENOMBREF,V.ENOMBREC,V.EDOMICILIO,V.EDOMICILIO2,");
      sql.append("V.ECPOSTAL,V.EPOBLACION,V.EPROVINCIA,V.EPAIS,");
      sql.append("V.TNOMBREF,V.TNOMBREC,V.TDOMICILIO,V.TDOMICILIO2,");
      sql.append("V.TCPOSTAL,V.TPOBLACION,V.TPROVINCIA,V.TPAIS,");
      sql.append("D.TNOMBREF,D.TNOMBREC,D.TDOMICILIO,D.TDOMICILIO2,");
      sql.append("D.TCPOSTAL,D.TPOBLACION,D.TPROVINCIA,D.TPAIS,");
      sql.append("CD.TELEFONO1,CT.TELEFONO1,CT.FAX ");
      sql.append("FROM VENALBATPRN,VENALBARANES V,ATRANSPORTES T,");
      sql.append("ACREEDORES A,CONTACTOS CT,TPORTES P,");
      sql.append("CLIENTES D,CONTACTOS CD ");
      sql.append("WHERE IMPORD=TRUE AND ANYO=V.ANYO ");
      sql.append("AND SERIE=V.SERIE AND NUMERO=V.NUMERO ");
      sql.append("AND V.ATRANSPORTE=T.CODIGO AND T.CODIGO=A.CODIGO ");
      sql.append("AND A.TIPO=CT.TIPO AND A.CODIGO=CT.CODIGO ");
      sql.append("AND V.TPORTES=P.CODIGO ");
      sql.append("AND V.CLIENTE=D.CODIGO ");
      sql.append("AND D.TIPO=CD.TIPO AND D.CODIGO=CD.CODIGO ");
      if (date != null)
        sql.append("AND V.FECHA=? ");
      sql.append("ORDER BY ATRANSPORTE,ANYO,SERIE,NUMERO");
      // The INDEX clause comes after ORDER BY, so when a date is also given its placeholder is the
      // second one.
      if (agencyCode != null)
        sql.append(" INDEX ATRANSPORTE=?");
      mainStatement = prepareStatement2(sql.toString());
    }
    // Parameter positions shift with the optional clauses: with both present the date is 1 and the
    // agency 2, and with only an agency the agency is 1.
    int n = 1;
    if (date != null)
      mainStatement.setObject(n++, date);
    if (agencyCode != null)
      mainStatement.setObject(n++, agencyCode);
    mainResults = mainStatement.executeQuery();
  }

  /**
   * Sets the carrier address, phone, fax and default format, either from the current main result
   * or, for a manual label, by looking up agencyCode among contacts of type 'A'.
   */
  private void fillAgency() throws SQLException
  {
    String str;
    if (manualRow == null)
    {
      str = formatAddress(mainResults.getString("CT.NOMBREF"),
          mainResults.getString("CT.NOMBREC"),
          mainResults.getString("CT.DOMICILIO"),
          mainResults.getString("CT.DOMICILIO2"),
          mainResults.getString("CT.CPOSTAL"),
          mainResults.getString("CT.POBLACION"),
          mainResults.getString("CT.PROVINCIA"),
          mainResults.getString("CT.PAIS"));
      labelRow.set("ATRANSPORTE", str);
      labelRow.set("AGTELEFONO", mainResults, "CT.TELEFONO1");
      labelRow.set("AGFAX", mainResults, "CT.FAX");
      labelRow.set("FORMATO", mainResults, "T.FORATORD");
    }
    else
    {
      if (agencyStatement == null)
        agencyStatement = prepareStatement2("SELECT NOMBREF,NOMBREC,"
            + "DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,"
            + "PAIS,TELEFONO1,FAX,A.FORATORD "
            + "FROM CONTACTOS,ATRANSPORTES A WHERE CODIGO=A.CODIGO "
            + "ORDER BY TIPO,CODIGO INDEX TIPO='A',CODIGO=?");
      agencyStatement.setObject(1, agencyCode);
      ResultSet results = agencyStatement.executeQuery();
      results.next();
      str = formatAddress(results.getString("NOMBREF"),
          results.getString("NOMBREC"), results.getString("DOMICILIO"),
          results.getString("DOMICILIO2"), results.getString("CPOSTAL"),
          results.getString("POBLACION"), results.getString("PROVINCIA"),
          results.getString("PAIS"));
      labelRow.set("ATRANSPORTE", str);
      labelRow.set("AGTELEFONO", results, "TELEFONO1");
      labelRow.set("AGFAX", results, "FAX");
      labelRow.set("FORMATO", results, "A.FORATORD");
    }
    // This runs after both branches so an explicit format wins over the carrier's.
    if (formatCode != null)
      labelRow.set("FORMATO", formatCode);
  }

  /**
   * In manual mode PORTES holds a code that is resolved to its name through TPORTES; a null code
   * leaves PORTES unset for this label.
   */
  private void fillPortes() throws SQLException
  {
    if (manualRow == null)
      labelRow.set("PORTES", mainResults, "P.NOMBRE");
    else
    {
      Object code = manualRow.get("PORTES");
      if (code != null)
      {
        if (portesStatement == null)
          portesStatement = prepareStatement2("SELECT NOMBRE "
              + "FROM TPORTES WHERE CODIGO=?");
        portesStatement.setObject(1, code);
        ResultSet results = portesStatement.executeQuery();
        results.next();
        labelRow.set("PORTES", results, "NOMBRE");
      }
    }
  }

  // Format and logo data are only read the first time each code is seen
  private void fillForm() throws SQLException
  {
    // Selects every F. and M. column of labelType from the format joined to its letterhead. The
    // statement is kept for the whole run.
    if (formatStatement == null)
    {
      StringBuilder sql = new StringBuilder("SELECT F.RDOMICILIO2");
      for (String name : formFieldNames)
        sql.append("," + name);
      sql.append(" FROM FORATORDENES F,MEMBRETES M");
      sql.append(" WHERE CODIGO=? AND MEMBRETE=M.CODIGO");
      formatStatement = prepareStatement2(sql.toString());
    }
    Integer code = (Integer) labelRow.get("FORMATO");
    // Only the first label of each format since close gets the form and letterhead columns
    // written; a null FORMATO skips the lookup entirely.
    if (code != null && formatFilter.add(code.intValue()))
    {
      formatStatement.setObject(1, code);
      ResultSet results = formatStatement.executeQuery();
      results.next();
      // Each form column is read from the result under the same qualified name, such as
      // F.PAGMARSUP.
      for (String name : formFieldNames)
        labelRow.set(name, results);
      // The logo code comes from the format just read, and its image follows the same first-time
      // rule through logoFilter, so two formats sharing a logo load it once per run.
      code = (Integer) results.getObject("F.LOGOTIPO");
      if (code != null && logoFilter.add(code.intValue()))
      {
        if (logoStatement == null)
          logoStatement = prepareStatement2("SELECT IMAGEN FROM LOGOTIPOS "
              + "WHERE CODIGO=?");
        logoStatement.setObject(1, code);
        results = logoStatement.executeQuery();
        results.next();
        labelRow.set("L.IMAGEN", results, "IMAGEN");
      }
    }
  }

  /**
   * Sets the copy count, destination address and shipment details. Main-mode labels also get the
   * delivery note's ANYO, SERIE and NUMERO, which manual labels do not have.
   */
  private void fillDestination() throws SQLException
  {
    labelRow.set("NUMCOPIAS", copies);
    String str;
    if (manualRow == null)
    {
      // Use the ship-to address of the delivery note if there is one,
      // else its delivery address, else the customer's ship-to address
      labelRow.set("ANYO", mainResults);
      labelRow.set("SERIE", mainResults);
      labelRow.set("NUMERO", mainResults);
      // For example, a note with V.TNOMBREF null and V.ENOMBREF set reads V.ENOMBREF, V.ENOMBREC
      // and so on. Only the name column decides; the other address columns are not checked.
      String prefix = "V.T";
      if (mainResults.getObject("V.TNOMBREF") == null)
      {
        if (mainResults.getObject("V.ENOMBREF") != null)
          prefix = "V.E";
        else
          prefix = "D.T";
      }
      str = formatAddress(mainResults.getString(prefix + "NOMBREF"),
          mainResults.getString(prefix + "NOMBREC"),
          mainResults.getString(prefix + "DOMICILIO"),
          mainResults.getString(prefix + "DOMICILIO2"),
          mainResults.getString(prefix + "CPOSTAL"),
          mainResults.getString(prefix + "POBLACION"),
          mainResults.getString(prefix + "PROVINCIA"),
          mainResults.getString(prefix + "PAIS"));
      labelRow.set("DESTINO", str);
      labelRow.set("TELEFONO", mainResults, "CD.TELEFONO1");
      labelRow.set("FECHA", mainResults, "V.FECHA");
      labelRow.set("REFERENCIA", mainResults, "V.REFERENCIA");
      labelRow.set("BULTOS", mainResults, "V.BULTOS");
      labelRow.set("PESO", mainResults, "V.PESO");
      labelRow.set("VOLUMEN", mainResults, "V.VOLUMEN");
      labelRow.set("OBSERV", mainResults, "V.TOBSERV");
    }
    else
    {
      str = formatAddress(manualRow.getString("NOMBREF"),
          manualRow.getString("NOMBREC"), manualRow.getString("DOMICILIO"),
          manualRow.getString("DOMICILIO2"), manualRow.getString("CPOSTAL"),
          manualRow.getString("POBLACION"), manualRow.getString("PROVINCIA"),
          manualRow.getString("PAIS"));
      labelRow.set("DESTINO", str);
      // These copy the same-named columns from manualRow, which run filled in manualType order.
      labelRow.set("TELEFONO", manualRow);
      labelRow.set("FECHA", manualRow);
      labelRow.set("REFERENCIA", manualRow);
      labelRow.set("BULTOS", manualRow);
      labelRow.set("PESO", manualRow);
      labelRow.set("VOLUMEN", manualRow);
      labelRow.set("OBSERV", manualRow);
    }
  }

  // Accept a set of address parameters and format for readability
  private String formatAddress(String nombref, String nombrec,
      String domicilio, String domicilio2, String cpostal, String poblacion,
      String provincia, String pais)
  {
    // Builds the lines for names, street, postal code with town and province, then country. A
    // second street part joins the street line, the town joins the postal code, and the province
    // in parentheses joins the town; each starts a new line when the part it would join is null.
    // For example, Name, null, Street 1, Floor 2, 12345, Town, Region, null gives Name / Street 1
    // Floor 2 / 12345 Town (Region), with / marking line breaks.
    StringBuilder s = new StringBuilder();
    s.append(nombref);
    if (nombrec != null)
      s.append("\n" + nombrec);
    if (domicilio != null)
      s.append("\n" + domicilio);
    if (domicilio2 != null)
    {
      s.append(domicilio == null ? "\n" : " ");
      s.append(domicilio2);
    }
    if (cpostal != null)
      s.append("\n" + cpostal);
    if (poblacion != null)
    {
      s.append(cpostal == null ? "\n" : " ");
      s.append(poblacion);
    }
    if (provincia != null)
    {
      // Only the town decides here: with a postal code but no town, the province starts its own
      // line.
      s.append(poblacion == null ? "\n" : " ");
      s.append("(" + provincia + ")");
    }
    if (pais != null)
      s.append("\n" + pais);
    return s.toString();
  }

  @Override
  public SQLRow nextRow() throws SQLException
  {
    // In main mode there is one label per result row. In manual mode mainResults is null, and only
    // a non-null manualRow allows a label.
    if (manualRow == null && (mainResults == null || !mainResults.next()))
      return null;
    // Clearing first keeps values from the previous label out of this one.
    labelRow.setNulls();
    fillAgency();
    fillForm();
    fillPortes();
    fillDestination();
    // Dropping manualRow makes the next call return null, which ends a manual run after its single
    // label. This must come after the fill methods, which test it.
    manualRow = null;
    return labelRow;
  }

  @Override
  public void close() throws SQLException
  {
    closeResource(mainStatement);
    mainStatement = null;
    closeResource(portesStatement);
    portesStatement = null;
    closeResource(agencyStatement);
    agencyStatement = null;
    closeResource(formatStatement);
    formatStatement = null;
    closeResource(logoStatement);
    logoStatement = null;
    manualRow = null;
    mainResults = null;
    formatFilter.clear();
    logoFilter.clear();
  }

  private static final SQLRowType labelType = new SQLRowType();
  private static final SQLRowType manualType = new SQLRowType();
  /**
   * Holds the names of all F. and M. columns of labelType. They serve both as the select list of
   * the format query and as the names used to copy its results; L.IMAGEN is not among them and is
   * filled separately.
   */
  private static final ArrayList<String> formFieldNames = new ArrayList<String>();
  static
  {
    labelType.add("ANYO", Types.INTEGER);
    labelType.add("SERIE", Types.CHAR);
    labelType.add("NUMERO", Types.INTEGER);
    labelType.add("ATRANSPORTE", Types.CHAR);
    labelType.add("AGTELEFONO", Types.CHAR);
    labelType.add("AGFAX", Types.CHAR);
    labelType.add("FORMATO", Types.INTEGER);
    labelType.add("PORTES", Types.CHAR);
    labelType.add("FECHA", Types.DATE);
    labelType.add("NUMCOPIAS", Types.INTEGER);
    labelType.add("DESTINO", Types.CHAR);
    labelType.add("TELEFONO", Types.CHAR);
    labelType.add("REFERENCIA", Types.CHAR);
    labelType.add("BULTOS", Types.INTEGER);
    labelType.add("PESO", Types.DECIMAL);
    labelType.add("VOLUMEN", Types.CHAR);
    labelType.add("OBSERV", Types.CHAR);
    String f = "F.", m = "M.";
    labelType.add(f + "AGENCIA", Types.CHAR);
    labelType.add(f + "AGTELEFONO", Types.CHAR);
    labelType.add(f + "AGFAX", Types.CHAR);
    labelType.add(f + "FECHA", Types.CHAR);
    labelType.add(f + "PAGINA", Types.CHAR);
    labelType.add(f + "REMITENTE", Types.CHAR);
    labelType.add(f + "DESTINOS", Types.CHAR);
    labelType.add(f + "RNOMBREF", Types.CHAR);
    labelType.add(f + "RNOMBREC", Types.CHAR);
    labelType.add(f + "RDOMICILIO", Types.CHAR);
    labelType.add(f + "RDOMICILIO2", Types.CHAR);
    labelType.add(f + "RCPOSTAL", Types.CHAR);
    labelType.add(f + "RPOBLACION", Types.CHAR);
    labelType.add(f + "RPROVINCIA", Types.CHAR);
    labelType.add(f + "RPAIS", Types.CHAR);
    labelType.add(f + "RTELEFONO", Types.CHAR);
    labelType.add(f + "REFERENCIA", Types.CHAR);
    labelType.add(f + "BULTOS", Types.CHAR);
    labelType.add(f + "PESO", Types.CHAR);
    labelType.add(f + "VOLUMEN", Types.CHAR);
    labelType.add(f + "PORTES", Types.CHAR);
    labelType.add(f + "CONTENIDO", Types.CHAR);
    labelType.add(f + "CONTENIDOV", Types.CHAR);
    labelType.add(f + "TOTBULTOS", Types.CHAR);
    labelType.add(f + "TOTPESO", Types.CHAR);
    labelType.add(f + "AGFIRMA", Types.CHAR);
    labelType.add(f + "REFIRMA", Types.CHAR);
    labelType.add(f + "XAGTELEFONO", Types.BIT);
    labelType.add(f + "XAGFAX", Types.BIT);
    labelType.add(f + "XREFERENCIA", Types.BIT);
    labelType.add(f + "XTOTBULTOS", Types.BIT);
    labelType.add(f + "XTOTPESO", Types.BIT);
    labelType.add(f + "TITULO", Types.CHAR);
    labelType.add(f + "XTITULO", Types.BIT);
    labelType.add(f + "COPIA", Types.CHAR);
    labelType.add(f + "LENGUAJE", Types.CHAR);
    labelType.add(f + "COMADECIMAL", Types.BIT);
    labelType.add(f + "FFECHA", Types.CHAR);
    labelType.add(f + "FONTOBSERV", Types.CHAR);
    labelType.add(f + "OBSERV", Types.CHAR);
    labelType.add(f + "PIE1", Types.CHAR);
    labelType.add(f + "PIE2", Types.CHAR);
    labelType.add(f + "PAGMARSUP", Types.INTEGER);
    labelType.add(f + "PAGMARIZQ", Types.INTEGER);
    labelType.add(f + "PAGMARINF", Types.INTEGER);
    labelType.add(f + "PAGMARDER", Types.INTEGER);
    labelType.add(f + "LOGOTIPO", Types.INTEGER);
    labelType.add("L.IMAGEN", Types.BINARY);
    labelType.add(m + "MEMBRETN", Types.CHAR);
    labelType.add(m + "MEMBRETR", Types.CHAR);
    labelType.add(f + "DUPLEX", Types.BIT);
    labelType.add(f + "COLORORG", Types.BIT);
    labelType.add(f + "COLORCOP", Types.BIT);
    // Remember which columns are read from the format and letterhead tables
    for (int i = 1; i <= labelType.getColumnCount(); ++i)
    {
      String name = labelType.getName(i);
      if (name.startsWith(f) || name.startsWith(m))
        formFieldNames.add(name);
    }
    // Column order here is the order of the manual values passed to run after the copy count, with
    // FECHA taken from the run date.
    manualType.add("FECHA", Types.DATE);
    manualType.add("PORTES", Types.INTEGER);
    manualType.add("NOMBREF", Types.CHAR);
    manualType.add("NOMBREC", Types.CHAR);
    manualType.add("DOMICILIO", Types.CHAR);
    manualType.add("DOMICILIO2", Types.CHAR);
    manualType.add("CPOSTAL", Types.CHAR);
    manualType.add("POBLACION", Types.CHAR);
    manualType.add("PROVINCIA", Types.CHAR);
    manualType.add("PAIS", Types.CHAR);
    manualType.add("TELEFONO", Types.CHAR);
    manualType.add("REFERENCIA", Types.CHAR);
    manualType.add("BULTOS", Types.INTEGER);
    manualType.add("PESO", Types.DECIMAL);
    manualType.add("VOLUMEN", Types.CHAR);
    manualType.add("OBSERV", Types.CHAR);
  }
}
