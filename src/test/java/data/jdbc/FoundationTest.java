/*
 * Exercises the row layer through small subclasses: Lines declares its columns from a text list in
 * run and yields rows from nextRow until it returns null, which execute and fetchRow drive, while
 * TwoPass picks its row type from the arguments of each execute. Standalone SQLRow and SQLRowType
 * checks cover typed setters, defaults, ordering and equality, and ObjectEquality is checked on
 * decimals, byte arrays and nulls.
 */
package data.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;

import lib.util.ObjectEquality;
import lib.util.XArray;

import org.junit.jupiter.api.Test;

/**
 * Rows laid out by their row type, the column definitions of procedures that hand back rows, and
 * value equality.
 */
class FoundationTest
{
	/** A procedure that hands back rows defined by a column list, as the engine reads them. */
	static class Lines extends TypedConnection
	{
		/**
		 * Rows still to hand back: nextRow gives left 2, then 1, then null, so each Lines yields
		 * two rows.
		 */
		private int left = 2;

		@Override
		public void run(XArray args)
		{
			defineColumns("CODIGO INTEGER, NOMBRE CHAR, IMPORTE DECIMAL");
		}

		@Override
		public SQLRow nextRow()
		{
			if (left == 0)
				return null;
			SQLRow row = newRow();
			// The lower-case name still reaches CODIGO, since the test reads 2 back through
			// "CODIGO".
			row.set("codigo", left);
			row.set("NOMBRE", "Línea " + left);
			row.set("IMPORTE", new BigDecimal("1.50"));
			left--;
			return row;
		}
	}

	@Test
	void procedureHandsBackTypedRows() throws Exception
	{
		Lines lines = new Lines();
		lines.execute(new XArray());
		SQLRowType type = lines.getRowType();
		assertEquals("CODIGO,NOMBRE,IMPORTE", type.enumColumns());
		// Column indexes start at 1: column 3 is IMPORTE, and getString(2) below reads NOMBRE.
		assertEquals(Types.DECIMAL, type.getType(3));
		SQLRow first = lines.fetchRow();
		assertEquals(2, first.getInt("CODIGO"));
		assertEquals("Línea 2", first.getString(2));
		// compareTo is used because BigDecimal.equals would tell 1.5 from 1.50 by their scale.
		assertEquals(0, new BigDecimal("1.5").compareTo(first.getBigDecimal("IMPORTE")));
		lines.fetchRow();
		// The second fetch took the row with left 1; now left is 0, so null comes back.
		assertNull(lines.fetchRow());
	}

	@Test
	void rowChecksValuesAgainstColumnTypes()
	{
		SQLRowType type = new SQLRowType();
		type.add("N", Types.BIGINT);
		type.add("C", Types.CHAR);
		type.add("D", Types.DECIMAL, BigDecimal.ZERO);
		SQLRow row = new SQLRow(type);
		row.set("N", 5);
		// An int set into a BIGINT column reads back as a Long.
		assertEquals(Long.valueOf(5), row.getLong("N"));
		row.set("C", 'x');
		assertEquals('x', row.getChar("C"));
		row.set("D", BigDecimal.TEN);
		assertThrows(AssertionError.class, () -> row.set("D", "10"));
		// The refused String left the earlier TEN in place; setDefaults then puts back the ZERO
		// given at add.
		assertEquals(BigDecimal.TEN, row.get("D"));
		row.setDefaults();
		assertEquals(BigDecimal.ZERO, row.get("D"));
		assertThrows(AssertionError.class, () -> row.get("NONE"));
		// A row built on the type closes it.
		assertThrows(AssertionError.class, () -> type.add("E", Types.INTEGER));
	}

	@Test
	void rowsCompareColumnByColumn()
	{
		SQLRowType type = new SQLRowType();
		type.add("NOMBRE", Types.CHAR);
		type.add("IMPORTE", Types.DECIMAL);
		SQLRow a = new SQLRow(type);
		SQLRow b = new SQLRow(type);
		a.set("NOMBRE", "ANA");
		b.set("NOMBRE", "ANA  ");
		a.set("IMPORTE", new BigDecimal("1.0"));
		b.set("IMPORTE", new BigDecimal("1.00"));
		// Trailing spaces of CHAR values and the scale of decimals do not count in the order.
		assertEquals(0, a.compareTo(b));
		b.setNull("IMPORTE");
		// A null IMPORTE sorts before 1.0, so b comes first.
		assertTrue(b.compareTo(a) < 0);
		b.set("NOMBRE", "ANA");
		b.set("IMPORTE", new BigDecimal("1.00"));
		assertEquals(a, b);
		// Equality also ignores the 1.0 against 1.00 scale, and no column is reported as
		// different.
		assertTrue(a.getDifferentColumns(b).isEmpty());
	}

	@Test
	void defineColumnsRejectsBadDefinitions()
	{
		Lines lines = new Lines();
		lines.defineColumns("A INTEGER");
		SQLRowType before = lines.getRowType();
		// Each bad list throws and leaves the type of the first call in place, as the assertSame
		// checks.
		assertThrows(RuntimeException.class, () -> lines.defineColumns("A INTEGER, B VARCHAR"));
		assertThrows(RuntimeException.class, () -> lines.defineColumns("A INTEGER, B"));
		assertThrows(RuntimeException.class, () -> lines.defineColumns("A integer"));
		assertSame(before, lines.getRowType());
	}

	/** A two-pass report: the first call fills, the second hands back rows. */
	static class TwoPass extends RowSource
	{
		static final SQLRowType TYPE = new SQLRowType();
		static {
			TYPE.add("X", Types.INTEGER);
		}
		boolean filled;

		@Override
		public SQLRowType getRowType(XArray args)
		{
			// The arguments pick the type: none gives the one-column TYPE, any gives
			// EMPTY_ROW_TYPE with no columns.
			return args.isEmpty() ? TYPE : EMPTY_ROW_TYPE;
		}

		@Override
		public void run(XArray args)
		{
			// Here the first execute, with a filter, counts as the first pass and the second, with
			// no arguments, does not.
			if (isFirstPass())
				filled = true;
		}

		@Override
		public SQLRow nextRow()
		{
			return null;
		}
	}

	@Test
	void rowSourceTakesTheTypeOfThePass() throws Exception
	{
		TwoPass report = new TwoPass();
		XArray filters = new XArray();
		filters.add("CLIENTE");
		report.execute(filters);
		assertTrue(report.filled);
		assertEquals(0, report.getRowType().getColumnCount());
		report.filled = false;
		report.execute(new XArray());
		assertFalse(report.filled);
		assertSame(TwoPass.TYPE, report.getRowType());
	}

	@Test
	void valuesAreEqualByValue()
	{
		assertTrue(ObjectEquality.isEqual(new BigDecimal("2.50"), new BigDecimal("2.5")));
		assertTrue(ObjectEquality.isEqual(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
		assertFalse(ObjectEquality.isEqual(null, ""));
		assertTrue(ObjectEquality.isEqualArrays(new Object[] { null, new BigDecimal("1") },
			new Object[] { null, new BigDecimal("1.0") }));
		// A BigDecimal against an Integer throws ClassCastException rather than giving false.
		assertThrows(ClassCastException.class, () -> ObjectEquality.isEqual(BigDecimal.ONE, 1));
	}
}
