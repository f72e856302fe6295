/*
 * Creates the schema for a web shop: a menu switch in PARVENTAS, the PARWEB settings table, a
 * category tree in WCATEGORIAS, and WARTICULOS, which places articles in categories. The steps run
 * in this order on one statement closed in finally. WARTICULOS must come after WCATEGORIAS because
 * its foreign key refers to that table.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class CreateWebCatalogTables extends MigrationStep {

	@Override public void apply() throws SQLException {
		Statement st=createStatement();
		try {
			addWebMenuColumn(st);
			createWebTable(st);
			createCategoriesTable(st);
			createArticlesTable(st);
		} finally {
			st.close();
		}
	}
	
	private void addWebMenuColumn(Statement st) throws SQLException {
		// The new column is NOT NULL, so existing rows are set to FALSE right after it is added,
		// which leaves the web menu off.
		st.executeUpdate("ALTER TABLE PARVENTAS (ADD 11 MENUWEB BIT NOT NULL)");
		st.executeUpdate("COMMENT ON PARVENTAS.MENUWEB IS 'Activar el menú de configuración de la web'");
		st.executeUpdate("UPDATE PARVENTAS SET MENUWEB=FALSE");
	}
	
	private void createWebTable(Statement st) throws SQLException {
		// PARWEB's foreign keys require LOGOTIPOS, VENPEDSER and CLIENTEST to exist. Only the mail
		// BCC, port, security, user, password and signature columns and the four long texts WEB,
		// CONTACTO, COOKIES and PIE may be null.
		st.executeUpdate("CREATE TABLE PARWEB ("
				+"CODIGO    INTEGER NOT NULL,"
				+"LASTMOD   BIGINT NOT NULL,"
				+"TITULO    CHAR(40) NOT NULL,"
				+"LOGOTIPO  INTEGER NOT NULL,"
				+"LOGOALTO  INTEGER NOT NULL,"
				+"LOGOFONDO INTEGER NOT NULL,"
				+"LOGOCOLOR INTEGER NOT NULL,"
				+"MAILFROM  CHAR(120) NOT NULL,"
				+"MAILBCC   CHAR(120),"
				+"MAILSMTP  CHAR(40) NOT NULL,"
				+"MAILPORT  INTEGER,"
				+"MAILSECUR CHAR,"
				+"MAILTRUST BIT NOT NULL,"
				+"MAILUSER  CHAR(40),"
				+"MAILPASS  LONG BINARY,"
				+"MAILFIRMA LONG CHAR,"
				+"TIPOCLI   INTEGER NOT NULL,"
				+"PEDSERIE  CHAR(2) NOT NULL,"
				+"WEB       LONG CHAR,"
				+"CONTACTO  LONG CHAR,"
				+"COOKIES   LONG CHAR,"
				+"PIE       LONG CHAR,"
				+"PRIMARY KEY (CODIGO),"
				+"FOREIGN KEY (LOGOTIPO) REFERENCES LOGOTIPOS,"
				+"FOREIGN KEY (PEDSERIE) REFERENCES VENPEDSER,"
				+"FOREIGN KEY (TIPOCLI) REFERENCES CLIENTEST)");
		st.executeUpdate("COMMENT ON PARWEB.TITULO IS 'Título de la página web'");
		st.executeUpdate("COMMENT ON PARWEB.LASTMOD IS 'Hora de modificación en milisegundos desde 1970'");
		st.executeUpdate("COMMENT ON PARWEB.LOGOTIPO IS 'Logotipo de la cabecera de la página web'");
		st.executeUpdate("COMMENT ON PARWEB.LOGOALTO IS 'Altura del logotipo en píxels'");
		st.executeUpdate("COMMENT ON PARWEB.LOGOFONDO IS 'Color de fondo del área del logotipo'");
		st.executeUpdate("COMMENT ON PARWEB.LOGOCOLOR IS 'Color de primer plano en el área del logotipo'");
		st.executeUpdate("COMMENT ON PARWEB.MAILSECUR IS 'T:TLS, S:SSL'");
		st.executeUpdate("COMMENT ON PARWEB.MAILTRUST IS 'Comprobar certificado'");
		st.executeUpdate("COMMENT ON PARWEB.MAILFIRMA IS 'Texto de la firma en el e-mail'");
		st.executeUpdate("COMMENT ON PARWEB.WEB IS 'Dirección de la página web'");
		st.executeUpdate("COMMENT ON PARWEB.CONTACTO IS 'Texto de la página de contacto'");
		st.executeUpdate("COMMENT ON PARWEB.COOKIES IS 'Texto de la política de cookies'");
		st.executeUpdate("COMMENT ON PARWEB.PIE IS 'Pie de las páginas en Markdown/HTML'");
	}

	private void createCategoriesTable(Statement st) throws SQLException {
		// PADRE refers back to WCATEGORIAS and is nullable, so categories form a tree whose
		// top-level rows have no parent.
		st.executeUpdate("CREATE TABLE WCATEGORIAS ("
				+"CODIGO   INTEGER NOT NULL,"
				+"NOMBRE   CHAR(40) NOT NULL,"
				+"PADRE    INTEGER,"
				+"DETALLES LONG CHAR,"
				+"PRIMARY KEY (CODIGO),"
				+"FOREIGN KEY (PADRE) REFERENCES WCATEGORIAS,"
				+"UNIQUE (NOMBRE,CODIGO),"
				+"UNIQUE (PADRE,CODIGO),"
				+"UNIQUE (PADRE,NOMBRE,CODIGO))");
		st.executeUpdate("COMMENT ON WCATEGORIAS.DETALLES IS 'Detalles en Markdown/HTML'");
	}
	
	private void createArticlesTable(Statement st) throws SQLException {
		// The key (CATEGORIA, ARTICULO) lets an article sit in several categories but only once in
		// each, and LINEA must be unique within a category. Deleting an article or a category
		// cascades to these rows.
		st.executeUpdate("CREATE TABLE WARTICULOS ("
				+"CATEGORIA INTEGER NOT NULL,"
				+"ARTICULO  CHAR(15) NOT NULL,"
				+"LINEA     INTEGER NOT NULL,"
				+"PRIMARY KEY (CATEGORIA,ARTICULO),"
				+"FOREIGN KEY (ARTICULO) REFERENCES ARTICULOS ON DELETE CASCADE,"
				+"FOREIGN KEY (CATEGORIA) REFERENCES WCATEGORIAS ON DELETE CASCADE,"
				+"UNIQUE (CATEGORIA,LINEA))");
	}

}
