/*
 * Creates FORCOMFAC, one row per invoice form layout keyed by CODIGO with a 40-character NOMBRE.
 * Most CHAR(30) columns hold caption text for a part of the printed invoice, as
 * AddVencimientoColumnsMigration shows by filling VENCIMIENTO with 'Vencimiento'; the BIT columns
 * prefixed with X switch those parts on or off. The rest covers images, language, date format,
 * footer and mail texts, printer choice, duplex, page margins and colour settings.
 */
package app.sales;

import java.sql.SQLException;

public class CreateFacturaComboTableMigration extends MigrationStep {

  @Override
  public void apply() throws SQLException {
    try (var s = createStatement()) {
      // MEDIDA, ARTIDIOMA, IMPRESORA, the three image references and the four LONG CHAR texts are
      // the only nullable columns, so any insert must supply every other column. ARTIDIOMA and the
      // image columns point at IDIOMAS, LOGOTIPOS and MEMBRETES, so those tables must exist before
      // this runs; LOGOTIPO and IMAGENFONDO both refer to LOGOTIPOS, while MEMBRETE refers to
      // MEMBRETES. PAGMARSUP, PAGMARIZQ, PAGMARINF and PAGMARDER are integer page margins, and
      // LENGUAJE is a two-character code distinct from the nullable ARTIDIOMA reference.
      s.executeUpdate("CREATE TABLE FORCOMFAC (" +
          "CODIGO       INTEGER NOT NULL," +
          "NOMBRE       CHAR(40) NOT NULL," +
          "FACTURA      CHAR(30) NOT NULL," +
          "FECHA        CHAR(30) NOT NULL," +
          "VENDEDOR     CHAR(30) NOT NULL," +
          "DNICIF       CHAR(30) NOT NULL," +
          "PAGINA       CHAR(30) NOT NULL," +
          "RECTIFD      CHAR(30) NOT NULL," +
          "RECTIFM      CHAR(30) NOT NULL," +
          "ARTICULO     CHAR(30) NOT NULL," +
          "ARTSERIE     CHAR(30) NOT NULL," +
          "CONCEPTO     CHAR(30) NOT NULL," +
          "CAJAS        CHAR(30) NOT NULL," +
          "UNICAJA      CHAR(30) NOT NULL," +
          "UNIDADES     CHAR(30) NOT NULL," +
          "MEDIDA       CHAR(30)," +
          "PRECIO       CHAR(30) NOT NULL," +
          "DESCUENTO    CHAR(30) NOT NULL," +
          "NETO         CHAR(30) NOT NULL," +
          "IMPORTE      CHAR(30) NOT NULL," +
          "SUMAYSIGUE   CHAR(30) NOT NULL," +
          "SUMA         CHAR(30) NOT NULL," +
          "DTOCOM       CHAR(30) NOT NULL," +
          "DTOESP       CHAR(30) NOT NULL," +
          "DTOPPAG      CHAR(30) NOT NULL," +
          "GASTOSF      CHAR(30) NOT NULL," +
          "PORTES       CHAR(30) NOT NULL," +
          "EMBALAJES    CHAR(30) NOT NULL," +
          "FORMAPAGO    CHAR(30) NOT NULL," +
          "BASE         CHAR(30) NOT NULL," +
          "IVAPOR       CHAR(30) NOT NULL," +
          "IVAIMP       CHAR(30) NOT NULL," +
          "RECPOR       CHAR(30) NOT NULL," +
          "RECIMP       CHAR(30) NOT NULL," +
          "TOTALF       CHAR(30) NOT NULL," +
          "RETBASE      CHAR(30) NOT NULL," +
          "RETPOR       CHAR(30) NOT NULL," +
          "RETIMP       CHAR(30) NOT NULL," +
          "TOTPAG       CHAR(30) NOT NULL," +
          "XDNICIF      BIT NOT NULL," +
          "XRECTIF      BIT NOT NULL," +
          "XARTICULO    BIT NOT NULL," +
          "XARTSERIE    BIT NOT NULL," +
          "YARTSERIE    BIT NOT NULL," +
          "XCAJAS       BIT NOT NULL," +
          "XTOTCAJAS    BIT NOT NULL," +
          "XUNICAJA     BIT NOT NULL," +
          "XUNIDADES    BIT NOT NULL," +
          "XTOTUNIDADES BIT NOT NULL," +
          "XMEDIDA      BIT NOT NULL," +
          "XPRECIO      BIT NOT NULL," +
          "XDESCUENTO   BIT NOT NULL," +
          "XNETO        BIT NOT NULL," +
          "XIVAPOR      BIT NOT NULL," +
          "XFORMAPAGO   BIT NOT NULL," +
          "TITULO       CHAR(30) NOT NULL," +
          "XTITULO      BIT NOT NULL," +
          "LOGOTIPO     INTEGER," +
          "MEMBRETE     INTEGER," +
          "IMAGENFONDO  INTEGER," +
          "PAUTADO      BIT NOT NULL," +
          "AHORRAR      BIT NOT NULL," +
          "COPIA        CHAR(30) NOT NULL," +
          "ARTIDIOMA    CHAR(5)," +
          "LENGUAJE     CHAR(2) NOT NULL," +
          "FFECHA       CHAR(30) NOT NULL," +
          "COMADECIMAL  BIT NOT NULL," +
          "FONTOBSERV   CHAR NOT NULL," +
          "OBSERV       LONG CHAR," +
          "PIE1         LONG CHAR," +
          "PIE2         LONG CHAR," +
          "MAILTEXT     LONG CHAR," +
          "IMPRESORA    CHAR(30)," +
          "DUPLEX       BIT NOT NULL," +
          "PAGMARSUP    INTEGER NOT NULL," +
          "PAGMARIZQ    INTEGER NOT NULL," +
          "PAGMARINF    INTEGER NOT NULL," +
          "PAGMARDER    INTEGER NOT NULL," +
          "COLORORG     BIT NOT NULL," +
          "COLORCOP     BIT NOT NULL," +
          "PRIMARY KEY (CODIGO)," +
          "FOREIGN KEY (ARTIDIOMA) REFERENCES IDIOMAS," +
          "FOREIGN KEY (IMAGENFONDO) REFERENCES LOGOTIPOS," +
          "FOREIGN KEY (LOGOTIPO) REFERENCES LOGOTIPOS," +
          "FOREIGN KEY (MEMBRETE) REFERENCES MEMBRETES," +
          "UNIQUE (NOMBRE,CODIGO))");
    }
  }
}
