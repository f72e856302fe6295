/*
 * Checks the sales domain helpers against fixed inputs: tax id checks and the person or company
 * split, due date schedules, the next document number under a key, and the reports' type filter
 * used as a table function in SQL. Both database tests set bd4.data to the JUnit temporary folder
 * before opening a connection, so their databases sit there. Each uses its own database name, so
 * their tables never meet. The type filter test must register TIPOS_COMPROBAR with the driver
 * before preparing SQL that names it.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import data.jdbc.ConnectionBase;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import lib.util.XArray;
import lib.util.XDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the domain classes written for the first commit's callers. */
class DomainRulesTest
{
	/**
	 * Static, so one folder serves every test of the class.
	 */
	@TempDir
	static Path folder;

	@Test
	void taxIdsAreCheckedAndTellPersonsFromCompanies()
	{
		// Each valid and invalid pair differs only in its last character, so the checker tests
		// that character against the rest. Ids that begin with a digit, with X and with B are all
		// accepted.
		assertTrue(TaxIdChecker.isValid("12345678Z"));
		assertFalse(TaxIdChecker.isValid("12345678A"));
		assertTrue(TaxIdChecker.isValid("X1234567L"));
		assertTrue(TaxIdChecker.isValid("B12345674"));
		assertFalse(TaxIdChecker.isValid("B12345675"));
		// Lower case is accepted, and null gives false instead of an exception.
		assertTrue(TaxIdChecker.isNaturalPerson("x1234567l"));
		assertFalse(TaxIdChecker.isNaturalPerson("B12345674"));
		assertFalse(TaxIdChecker.isNaturalPerson(null));
	}

	@Test
	void dueDatesSplitTheTotalAndSkipFixedDaysAndVacations()
	{
		// Three terms in "30,60,90" give three dues. The 100.00 total splits as 33.34 for the
		// first due and 33.33 for the last, so the first due takes the odd cent. With every later
		// argument null, the first due falls exactly 30 days after the start.
		XArray dues = DueDateCalculator.calculate(new XDate(20240115), new BigDecimal("100.00"), 1, "30,60,90",
				null, null, null, null, null, null, null, null, null, null);
		assertEquals(3, dues.size());
		assertEquals(20240214, ((XDate) ((XArray) dues.get(0)).get(0)).getInt());
		assertEquals(new BigDecimal("33.34"), ((XArray) dues.get(0)).get(1));
		assertEquals(new BigDecimal("33.33"), ((XArray) dues.get(2)).get(1));
		// Day 25 fixed, vacation 1 August to 31 August: 30 days from 10 July is 9 August, the fixed
		// day makes it 25 August, the vacation 1 September.
		XArray one = DueDateCalculator.calculate(new XDate(20240710), new BigDecimal("10"), 1, "30",
				1, 8, 31, 8, null, null, null, null, 25, null);
		assertEquals(20240901, ((XDate) ((XArray) one.get(0)).get(0)).getInt());
		// An empty term list still gives one due, dated on the start date itself.
		assertEquals(20240710, ((XDate) ((XArray) DueDateCalculator.calculate(new XDate(20240710),
				BigDecimal.TEN, 1, "", null, null, null, null, null, null, null, null, null, null).get(0)).get(0)).getInt());
	}

	@Test
	void nextNumberIsTheLastUnderTheKeyPlusOne() throws Exception
	{
		System.setProperty("bd4.data", folder.toString());
		try (Connection c = ConnectionBase.openConnection("localhost/numbers", "DBA");
				Statement s = c.createStatement())
		{
			s.executeUpdate("CREATE TABLE DOCS (ANYO INTEGER, SERIE CHAR(2), NUMERO INTEGER)");
			// Under the key (2024,'A') the highest number is 7. The 'B' row and the 2023 row must
			// not count.
			s.executeUpdate("INSERT INTO DOCS VALUES (2024,'A',1),(2024,'A',7),(2024,'B',3),(2023,'A',9)");
			NextNumberFinder finder = new NextNumberFinder();
			finder.setConnection(c);
			// 7 + 1 gives 8. In the next line the key (2025,'A') has no rows, so the answer is 1.
			assertEquals(8, finder.nextNumber(true, "DOCS", "ANYO,SERIE,NUMERO", XArray.valueOf(2024, "A")));
			assertEquals(1, finder.nextNumber(false, "DOCS", "ANYO,SERIE,NUMERO", XArray.valueOf(2025, "A")));
		}
	}

	@Test
	void typeFilterOfTheReportsIncludesOrExcludesByClassification() throws Exception
	{
		System.setProperty("bd4.data", folder.toString());
		data.jdbc.XDriver.register("TIPOS_COMPROBAR", TypesCheck.class);
		try (Connection c = ConnectionBase.openConnection("localhost/types", "DBA");
				Statement s = c.createStatement())
		{
			s.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER)");
			s.executeUpdate("CREATE TABLE CLITIPOS (CLIENTE INTEGER, TIPO INTEGER)");
			s.executeUpdate("INSERT INTO CLIENTES VALUES (1),(2),(3)");
			// Client 1 has type 5, client 2 has type 6, and client 3 has no type row. Including
			// [5] keeps only 1. Excluding [5] keeps 2 and also 3, so a client with no
			// classification passes the exclude filter.
			s.executeUpdate("INSERT INTO CLITIPOS VALUES (1,5),(2,6)");
			// As the sales reports write it.
			String sql = "SELECT CODIGO FROM CLIENTES,TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CODIGO,?,?) "
					+ "WHERE TIPOS_COMPROBAR ORDER BY CODIGO";
			for (boolean include : new boolean[] {true, false})
				try (java.sql.PreparedStatement q = c.prepareStatement(sql))
				{
					q.setObject(1, include);
					q.setObject(2, XArray.valueOf(5));
					java.sql.ResultSet rs = q.executeQuery();
					StringBuilder codes = new StringBuilder();
					while (rs.next())
						codes.append(rs.getInt(1));
					assertEquals(include ? "1" : "23", codes.toString());
				}
		}
	}
}
