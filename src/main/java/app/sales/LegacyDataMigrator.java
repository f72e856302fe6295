/*
 * Copies a legacy database into a new one, on top of the default seeding in DefaultDataSeeder.
 * migrate takes the last argument as the legacy source path and opens that connection into
 * legacyConnection. It keeps that connection open while the parent migration runs and closes it
 * afterwards. The seedData and copyCatalogTables overrides copy table groups with copyTable from
 * the legacy connection to the target one, in a fixed order. Some columns are written afterwards
 * by UPDATE loops, and each loop throws SQLException when a row it reads has no matching row in
 * the target.
 */
package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import lib.util.XArray;

/**
 * Extracts data from a legacy data source and injects it
 * in a new database. The old data source must be specified
 * as the last argument.
 */

public class LegacyDataMigrator extends DefaultDataSeeder {
  /**
   * The legacy source connection used by every copy method. It is assigned in migrate and stays
   * open only while super.migrate runs, so the copy methods work only when they are reached during
   * that call.
   */
  private Connection legacyConnection;

  /**
   * All arguments except the last go to the parent, and the last must be the legacy path as a
   * String. For arguments [a, b, p], count is 2, migrationArgs holds a and b, and path becomes p.
   * With no arguments, count is -1, the loop is skipped and it.next() throws
   * NoSuchElementException.
   */
  @Override
  public void migrate(XArray args)throws SQLException {
    int count=args.size()-1;
    XArray migrationArgs=new XArray(count);
    Iterator it=args.iterator();

    for (int index=0; index<count; index++)
      migrationArgs.add(it.next());

    String path=(String)it.next();

    // Because count is size-1, exactly one element is left after the path is read, so this holds
    // for any non-empty args.
    assert !it.hasNext();
    legacyConnection=openConnection(path);

    // The try-with-resources closes the legacy connection whether super.migrate returns or throws.
    try (Connection connection=legacyConnection) {
      super.migrate(migrationArgs);
    }
  }

  /**
   * Runs the parent's seeding first, then copies FILES keyed on CODE. The contact, entry,
   * amortization, inventory, collection, payment and tax groups follow in that order, and several
   * of them copy DOC tables keyed on FILE.
   */
  @Override
  protected void seedData(Connection targetConnection)throws SQLException {
    super.seedData(targetConnection);

    copyTable("Documentos",
      legacyConnection,targetConnection,"FILES","CODE");

    copyContactTables(targetConnection);
    copyEntryTables(targetConnection);
    copyAmortizationTables(targetConnection);
    copyInventoryTables(targetConnection);
    copyCollectionTables(targetConnection);
    copyPaymentTables(targetConnection);
    copyTaxRecords(targetConnection);
  }

  /**
   * Copies catalogue tables in a fixed order: FORMASPAGOT before FORMASPAGO, CUENTAS before
   * ACUMDIA, MONEDAS before CAMBIOS. The last argument names one column or a comma-separated list
   * of columns.
   */
  @Override
  protected void copyCatalogTables(Connection targetConnection)
    throws SQLException {
    copyTable("Países",
      legacyConnection,targetConnection,"PAISES","CODIGO");
    copyTable("Conceptos contables",
      legacyConnection,targetConnection,"CONCONT","CODIGO");
    copyTable("Tipos de diario",
      legacyConnection,targetConnection,"TDIARIOS","CODIGO");
    copyTable("Tipos de retención",
      legacyConnection,targetConnection,"TIPOSRET","CODIGO");
    copyTable("Tipos de formas de pago",
      legacyConnection,targetConnection,"FORMASPAGOT","CODIGO");
    copyTable("Formas de pago",
      legacyConnection,targetConnection,"FORMASPAGO","CODIGO");
    copyTable("Imputaciones",
      legacyConnection,targetConnection,"IMPUTACIONES","CODIGO");
    copyFormatTables(targetConnection);
    copyAccountTables(targetConnection);
    copyCurrencyTables(targetConnection);
    copyBalanceTables(targetConnection);
    copyRatioTables(targetConnection);
    copyParameterTables(targetConnection);
  }

  private void copyFormatTables(Connection targetConnection)
    throws SQLException {
    copyTable("Logotipos",
      legacyConnection,targetConnection,"LOGOTIPOS","CODIGO");
    copyTable("Membretes",
      legacyConnection,targetConnection,"MEMBRETES","CODIGO");
    copyTable("Formatos cartas cobro",
      legacyConnection,targetConnection,"FORCOBROSCARTA","CODIGO");
    copyTable("Formatos IVA repercutido",
      legacyConnection,targetConnection,"FORIVAREP","CODIGO");
    copyTable("Formatos recibos",
      legacyConnection,targetConnection,"FORRECIBOS","CODIGO");
    copyTable("Formatos talonario",
      legacyConnection,targetConnection,"FORTALONARIO","CODIGO");
    copyTable("Formatos cartas talonario",
      legacyConnection,targetConnection,"FORTALONCARTA","CODIGO");
  }

  private void copyAccountTables(Connection targetConnection)
    throws SQLException {
    copyTable("Cuentas",
      legacyConnection,targetConnection,"CUENTAS","CODIGO");
    copyTable("Acumulados Diarios",
      legacyConnection,targetConnection,"ACUMDIA","CUENTA");
  }

  private void copyCurrencyTables(Connection targetConnection)
    throws SQLException {
    copyTable("Monedas",
      legacyConnection,targetConnection,"MONEDAS","CODIGO");
    copyTable("Cambios Monedas",
      legacyConnection,targetConnection,"CAMBIOS","MONEDA");
  }

  private void copyBalanceTables(Connection targetConnection)
    throws SQLException {
    copyTable("Balances",
      legacyConnection,targetConnection,"BALANCES","CODIGO");
    copyTable("Epígrafes Balances",
      legacyConnection,targetConnection,"BALANEPI","BALANCE");
    copyTable("Cuentas Epígrafes Balances",
      legacyConnection,targetConnection,"BALEPICU","BALANCE");
    // BALEPISUM passes six columns, the longest column list given to copyTable in this class.
    copyTable("Sumandos Epígrafes Balances",
      legacyConnection,targetConnection,"BALEPISUM",
      "BALANCE,GRUPO,EPIGRAFE,BALASUM,GRUPOSUM,EPISUM");
  }

  private void copyRatioTables(Connection targetConnection)
    throws SQLException {
    copyTable("Ratios",
      legacyConnection,targetConnection,"RATIOS","CODIGO");
    copyTable("Epígrafes de ratios",
      legacyConnection,targetConnection,"RATIOSEPI","RATIO,CODIGO");
  }

  private void copyParameterTables(Connection targetConnection)
    throws SQLException {
    copyTable("Parámetros contables",
      legacyConnection,targetConnection,"PARCONT","CODIGO");
    copyTable("Parámetros amortizaciones",
      legacyConnection,targetConnection,"PARAMOR","CODIGO");
    copyTable("Parámetros cobros y pagos",
      legacyConnection,targetConnection,"PARCYP","CODIGO");
    copyTable("Parámetros inventario",
      legacyConnection,targetConnection,"PARINVEN","CODIGO");
    copyTable("Parámetros IVA",
      legacyConnection,targetConnection,"PARIVA","CODIGO");
    copyTable("Tipos IVA",
      legacyConnection,targetConnection,"IVATIPOS","CODIGO");
  }

  private void copyContactTables(Connection targetConnection)
    throws SQLException {
    copyTable("Contactos",
      legacyConnection,targetConnection,"CONTACTOS","TIPO,CODIGO");
    copyTable("Bancos",
      legacyConnection,targetConnection,"BANCOS","CODIGO");
    copyTable("Documentos contactos",
      legacyConnection,targetConnection,"DOCCONTACTOS","FILE");
    copySupplierTables(targetConnection);
    copyCreditorTables(targetConnection);
    copyRepresentativeTables(targetConnection);
    copyClientTables(targetConnection);
    copyCustomerBankAccounts(targetConnection);
    copyPartyTypeTables(targetConnection);
  }

  /**
   * Each pair in defs gives a column name and a value in SQL literal text. The two nulls fill the
   * positions between the column list and defs.
   */
  private void copySupplierTables(Connection targetConnection)
    throws SQLException {
    String[][] defs={{"TIPOG","1"},{"DTOCOM","0"},{"DTOESP","0"},
      {"DTOPPAG","0"},{"PGASFIN","0"},{"PDTSERV","0"},{"PDTFACT","0"}};

    copyTable("Proveedores",
      legacyConnection,targetConnection,"PROVEEDORES","CODIGO",
      null,null,defs);
  }

  private void copyCreditorTables(Connection targetConnection)
    throws SQLException {
    String[][] defs={{"TIPOG","1"}};

    copyTable("Acreedores",
      legacyConnection,targetConnection,"ACREEDORES","CODIGO",
      null,null,defs);
  }

  private void copyRepresentativeTables(Connection targetConnection)
    throws SQLException {
    String[][] defs={{"COMISION","0"},{"COMISIONJ","0"},
      {"MAILTRUST","FALSE"}};

    copyTable("Representantes",
      legacyConnection,targetConnection,"REPRESENTANTES","CODIGO",
      null,null,defs);
  }

  /**
   * Copies CLIENTES with CUEBAN as the extra column argument, and copyCustomerBankAccounts writes
   * CUEBAN later. Then each client gets its invoicing type and both address blocks rewritten from
   * its contact row. The defs values mix numbers, TRUE/FALSE and quoted strings such as 'P'.
   */
  private void copyClientTables(Connection targetConnection)
    throws SQLException {
    String[][] defs={{"TIPOG","1"},{"TARIFA","1"},
      {"ALBVALOR","TRUE"},{"ALBAGRUP","TRUE"},{"ALBDESGL","TRUE"},
      {"FARTDESGL","TRUE"},{"FARTAGRUP","FALSE"},
      {"FACAUTO","TRUE"},{"DTOCOM","0"},{"DTOESP","0"},
      {"DTOPPAG","0"},{"PGASFIN","0"},{"ENOMBREF","'ENOMBREF'"},
      {"TNOMBREF","'TNOMBREF'"},{"NCOPIASA","1"},{"NCOPIASF","1"},
      {"IMPORTEMINF","0"},{"IMPORTEMING","0"},{"PDTSERV","0"},
      {"PDTFACT","0"},{"BLOQUEADO","FALSE"},{"TRADESGL","TRUE"},
      {"MATDESGL","TRUE"},{"WEBIVAINCL","FALSE"},
      {"WEBCOMPRA","'P'"},{"FACETIPO","'F'"}};

    copyTable("Clientes",
      legacyConnection,targetConnection,"CLIENTES","CODIGO",
      "CUEBAN",null,defs);

    // With eight fields the UPDATE has 1 + 8*2 + 1 = 18 parameters: FACETIPO, then the E and T
    // column for each field, then CODIGO.
    String[] addressFields={"NOMBREF","NOMBREC","DOMICILIO","DOMICILIO2",
      "CPOSTAL","POBLACION","PROVINCIA","PAIS"};
    StringBuilder sql=new StringBuilder();
    sql.append("UPDATE CLIENTES SET FACETIPO=?");

    // Each contact field fills both the E- and the T- column of the client
    for (String fieldName : addressFields) {
      sql.append(",E"+fieldName+"=?");
      sql.append(",T"+fieldName+"=?");
    }

    sql.append(" WHERE CODIGO=?");

    // Both statements use the target connection, so the contacts are read from the CONTACTOS table
    // copied earlier in copyContactTables, not from the legacy source.
    try (Statement in=targetConnection.createStatement();
         PreparedStatement out=targetConnection.prepareStatement(sql.toString())) {
      ResultSet set=in.executeQuery(
        "SELECT CODIGO,DNICIF,"+columnList(addressFields)+
        " FROM CONTACTOS ORDER BY TIPO,CODIGO INDEX TIPO='C'");
      int index=1;

      while (set.next()) {
        showProgress("Direcciones envío clientes... "+index++);
        // num must advance in the order the SQL was built: 1 for FACETIPO, 2 and 3 for ENOMBREF
        // and TNOMBREF, and so on up to 18 for CODIGO.
        int num=1;
        String dnicif=set.getString("DNICIF");
        // A tax id that TaxIdChecker.isNaturalPerson accepts gives "F", and any other gives "J".
        // This replaces the 'F' default that defs supplied.
        out.setObject(num++,TaxIdChecker.isNaturalPerson(dnicif) ? "F" : "J");

        for (String fieldName : addressFields) {
          out.setObject(num++,set.getObject(fieldName));
          out.setObject(num++,set.getObject(fieldName));
        }

        out.setObject(num++,set.getObject("CODIGO"));

        // A contact whose CODIGO has no CLIENTES row updates nothing and aborts the migration.
        if (out.executeUpdate()==0)
          throw new SQLException();
      }
    }
  }

  private void copyPartyTypeTables(Connection targetConnection)
    throws SQLException {
    copyTable("Tipos clientes",
      legacyConnection,targetConnection,"TIPOSCLI","CODIGO");
    copyTable("Tipos proveedores",
      legacyConnection,targetConnection,"TIPOSPRO","CODIGO");
    copyTable("Tipos acreedores",
      legacyConnection,targetConnection,"TIPOSACR","CODIGO");
    copyTable("Clasificación clientes",
      legacyConnection,targetConnection,"CLITIPOS","CLIENTE,TIPO");
    copyTable("Clasificación proveedores",
      legacyConnection,targetConnection,"PROTIPOS","PROVEEDOR,TIPO");
    copyTable("Clasificación acreedores",
      legacyConnection,targetConnection,"ACRTIPOS","ACREEDOR,TIPO");
  }

  /**
   * Runs after copyClientTables and after CLICUBAN has been copied, so the default account is
   * written onto clients that already exist in the target. Values are read by position: 1 is
   * CUEBAN and 2 is CODIGO.
   */
  private void copyCustomerBankAccounts(Connection targetConnection)
    throws SQLException {
    copyTable("Cuentas bancarias clientes",
      legacyConnection,targetConnection,"CLICUBAN","CLIENTE,CODIGO");

    try (PreparedStatement out=targetConnection.prepareStatement(
           "UPDATE CLIENTES SET CUEBAN=? WHERE CODIGO=?");
         Statement in=legacyConnection.createStatement()) {
      ResultSet set=in.executeQuery(
        "SELECT CUEBAN,CODIGO FROM CLIENTES"+
        " WHERE CUEBAN<>NULL ORDER BY CODIGO");
      int index=1;

      while (set.next()) {
        showProgress("Cuentas bancarias por defecto... "+index++);
        out.setObject(1,set.getObject(1));
        out.setObject(2,set.getObject(2));

        if (out.executeUpdate()==0)
          throw new SQLException("Error durante el traspaso de clientes");
      }
    }
  }

  private void copyEntryTables(Connection targetConnection)
    throws SQLException {
    copyTable("Asientos",
      legacyConnection,targetConnection,"ASIENTOS","CODIGO");
    copyTable("Apuntes",
      legacyConnection,targetConnection,"APUNTES","ASIENTO,LINEA");
    copyTable("Documentos asientos",
      legacyConnection,targetConnection,"DOCASIENTOS","FILE");
  }

  private void copyAmortizationTables(Connection targetConnection)
    throws SQLException {
    copyTable("Métodos amortización",
      legacyConnection,targetConnection,"AMORMET","CODIGO");
    copyTable("Tipos amortización",
      legacyConnection,targetConnection,"AMORTIP","CODIGO");
    copyTable("Fichas amortizaciones",
      legacyConnection,targetConnection,"AMORTIZ","TIPO");
    copyTable("Datos amortizaciones",
      legacyConnection,targetConnection,"AMORDAT","TIPO");
    copyTable("Líneas amortización",
      legacyConnection,targetConnection,"AMORLIN","TIPO");
    copyTable("Documentos amortizaciones",
      legacyConnection,targetConnection,"DOCAMORTIZ","FILE");
  }

  private void copyInventoryTables(Connection targetConnection)
    throws SQLException {
    copyTable("Inventario",
      legacyConnection,targetConnection,"INVENCAB","CUENTA");
    copyTable("Líneas inventario",
      legacyConnection,targetConnection,"INVENLIN","CUENTA,LINEA");
  }

  /**
   * COBROS is copied with GRUPO as the extra column argument. The loop after it then sets GRUPO on
   * each target row from the legacy rows selected by the GRUPO>0 INDEX clause, matching rows by
   * CODIGO.
   */
  private void copyCollectionTables(Connection targetConnection)
    throws SQLException {
    copyTable("Cobros",
      legacyConnection,targetConnection,"COBROS","CODIGO","GRUPO");

    try (PreparedStatement out=targetConnection.prepareStatement(
           "UPDATE COBROS SET GRUPO=? WHERE CODIGO=?");
         Statement in=legacyConnection.createStatement()) {
      ResultSet set=in.executeQuery(
        "SELECT GRUPO,CODIGO FROM COBROS ORDER BY GRUPO INDEX GRUPO>0");

      while (set.next()) {
        out.setObject(1,set.getObject(1));
        out.setObject(2,set.getObject(2));

        if (out.executeUpdate()==0)
          throw new SQLException();
      }
    }

    copyTable("Realizaciones cobros",
      legacyConnection,targetConnection,"GCOBROS","CODIGO");
    copyTable("Cobros realizaciones",
      legacyConnection,targetConnection,"COBROSG","COBRO");
    copyTable("Remesas",
      legacyConnection,targetConnection,"REMESAS","CODIGO");
    copyTable("Cobros remesas",
      legacyConnection,targetConnection,"COBROSREM","COBRO");
  }

  private void copyPaymentTables(Connection targetConnection)
    throws SQLException {
    copyTable("Pagos",
      legacyConnection,targetConnection,"PAGOS","CODIGO");
    copyTable("Realizaciones pagos",
      legacyConnection,targetConnection,"GPAGOS","CODIGO");
    copyTable("Pagos realizaciones",
      legacyConnection,targetConnection,"PAGOSG","PAGO");
    copyTable("Pagos domiciliados",
      legacyConnection,targetConnection,"DOMPAGOS","CODIGO");
    copyTable("Previsiones pagos",
      legacyConnection,targetConnection,"PAGOSPREV","CODIGO");
    copyTable("Talonario",
      legacyConnection,targetConnection,"TALONARIO","TIPO");
    copyTable("Pagos talonario",
      legacyConnection,targetConnection,"PAGOSTAL","PAGO");
  }

  /**
   * Both VAT series are copied before COBROSIVA, PAGOSIVA, RECIBOS and IVAREPLIN.
   */
  private void copyTaxRecords(Connection targetConnection)
    throws SQLException {
    copyTaxSeries(targetConnection,"repercutido");
    copyTaxSeries(targetConnection,"soportado");
    copyTable("Cobros IVA",
      legacyConnection,targetConnection,"COBROSIVA","COBRO");
    copyTable("Pagos IVA",
      legacyConnection,targetConnection,"PAGOSIVA","PAGO");
    copyTable("Recibos",
      legacyConnection,targetConnection,"RECIBOS","CODIGO");
    copyTable("Líneas IVA repercutido",
      legacyConnection,targetConnection,"IVAREPLIN","ANYO,SERIE,NUMERO,LINEA");
  }

  /**
   * The first three letters of type, in upper case, form the table suffix. For example,
   * "repercutido" gives REP and the tables IVASREP, IVAREP, IVADREP and DOCIVAREP, while
   * "soportado" gives SOP. Only REP adds the TBAI default and the IVAREPR table. A type shorter
   * than three characters makes substring throw StringIndexOutOfBoundsException.
   */
  private void copyTaxSeries(Connection targetConnection,String type)
    throws SQLException {
    String suffix=type.substring(0,3).toUpperCase();
    String[][] defs=null;

    if ("REP".equals(suffix))
      defs=new String[][]{{"TBAI","TRUE"}};

    copyTable("Series IVA "+type,
      legacyConnection,targetConnection,"IVAS"+suffix,"CODIGO",
      null,null,defs);
    // The three DIF columns are passed as the extra argument. fixTaxDifferences then writes them
    // from the legacy rows once the whole series is in the target.
    copyTable("IVA "+type,
      legacyConnection,targetConnection,"IVA"+suffix,"ANYO",
      "DIFANYO,DIFSERIE,DIFNUMERO");
    copyTable("Desgloses IVA "+type,
      legacyConnection,targetConnection,"IVAD"+suffix,"ANYO");
    copyTable("Documentos IVA "+type,
      legacyConnection,targetConnection,"DOCIVA"+suffix,"FILE");

    if ("REP".equals(suffix)) {
      copyTable("Facturas rectificadas de IVA repercutido",
        legacyConnection,targetConnection,"IVAREPR","ANYO");
    }

    fixTaxDifferences(targetConnection,suffix);
  }

  /**
   * The select and the update list the same six columns in the same order: DIFANYO, DIFSERIE and
   * DIFNUMERO, then the key ANYO, SERIE, NUMERO. So select column i goes straight to parameter i.
   * Only rows that pass the DIFANYO>0 INDEX clause are read, and any row with no target
   * counterpart throws SQLException.
   */
  private void fixTaxDifferences(Connection targetConnection,String suffix)
    throws SQLException {
    try (PreparedStatement in=legacyConnection.prepareStatement(
           "SELECT DIFANYO,DIFSERIE,DIFNUMERO,ANYO,SERIE,NUMERO FROM IVA"+suffix+
           " ORDER BY DIFANYO,DIFSERIE,DIFNUMERO INDEX DIFANYO>0");
         PreparedStatement out=targetConnection.prepareStatement(
           "UPDATE IVA"+suffix+" SET DIFANYO=?,DIFSERIE=?,DIFNUMERO=?"+
           " WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
      ResultSet set=in.executeQuery();

      while (set.next()) {
        for (int index=1; index<=6; index++)
          out.setObject(index,set.getObject(index));

        if (out.executeUpdate()==0)
          throw new SQLException();
      }
    }
  }
}
