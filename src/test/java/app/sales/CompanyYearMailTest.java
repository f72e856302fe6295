/*
 * Builds company (EMPRESAS), year (BDDATOS) and access (ACCESOS) tables in a temporary base
 * database, then checks the base_year_company name that BaseFrame2.yearDatabase returns for an
 * administrator and a plain user, with and without fact.empresa and fact.ejercicio set.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.jdbc.ConnectionBase;

/**
 * The company and year that the main frame opens (the mail rules are tested in lib.util's
 * SmtpSessionTest).
 */
class CompanyYearMailTest
{
	@TempDir
	static Path dir;

	@Test
	void opensTheCompanyMeantInItsLastYearOpenToTheUser() throws Exception
	{
		System.setProperty("bd4.data", dir.toString());
		ProcedureRegistry.registerProcedures();
		try (Connection c = ConnectionBase.openConnection("localhost/base", "DBA");
			Statement st = c.createStatement())
		{
			st.executeUpdate("CREATE TABLE EMPRESAS (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), PRIMARY KEY (CODIGO))");
			st.executeUpdate("CREATE TABLE BDDATOS (EMPRESA INTEGER NOT NULL, ANYO INTEGER NOT NULL, PRIMARY KEY (EMPRESA,ANYO))");
			st.executeUpdate("CREATE TABLE ACCESOS (USUARIO CHAR(20) NOT NULL, EMPRESA INTEGER NOT NULL, ANYO INTEGER NOT NULL, "
				+ "PRIMARY KEY (USUARIO,EMPRESA,ANYO))");
			st.executeUpdate("INSERT INTO EMPRESAS VALUES (1,'Primera'),(2,'Segunda')");
			st.executeUpdate("INSERT INTO BDDATOS VALUES (1,2026),(2,2025),(2,2026)");
			st.executeUpdate("INSERT INTO ACCESOS VALUES ('DBA',1,2026),('DBA',2,2025)");
			UserRights admin = new UserRights("DBA", true, new HashSet<>());
			UserRights user = new UserRights("DBA", false, new HashSet<>());
			// With no properties set the result is company 1, whose only year is 2026.
			assertEquals("localhost/base_2026_1", BaseFrame2.yearDatabase(c, "localhost/base", admin));
			System.setProperty("fact.empresa", "2");
			try
			{
				assertEquals("localhost/base_2026_2", BaseFrame2.yearDatabase(c, "localhost/base", admin));
				// The user's only ACCESOS row for company 2 is 2025, so that year is opened
				// although the administrator got 2026.
				assertEquals("localhost/base_2025_2", BaseFrame2.yearDatabase(c, "localhost/base", user));
				System.setProperty("fact.ejercicio", "2025");
				// With fact.ejercicio set, the administrator gets 2025 instead of the 2026
				// returned above.
				assertEquals("localhost/base_2025_2", BaseFrame2.yearDatabase(c, "localhost/base", admin));
			}
			finally
			{
				// Cleared even on failure, so later tests in the same JVM don't inherit this
				// company and year.
				System.clearProperty("fact.empresa");
				System.clearProperty("fact.ejercicio");
			}
		}
	}
}
