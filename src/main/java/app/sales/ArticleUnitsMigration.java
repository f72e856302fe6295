package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sustituye el importe de IVAREPLIN por unidades y precio, y añade las columnas
 * correspondientes en FORIVAREP
 */
public class ArticleUnitsMigration extends MigrationStep
{
	public ArticleUnitsMigration()
	{
	}

	/* (non-Javadoc)
	 * @see app.sales.MigrationStep#migrate()
	 */
	@Override
	public void migrate() throws SQLException
	{
		try (Statement st = createStatement())
		{
			addUnitColumns(st);
			addFlagColumns(st);
		}
	}

	/**
	 * Añade las columnas UNIDADES y PRECIO en IVAREPLIN y elimina IMPORTE
	 * 
	 * @param st
	 * @throws SQLException
	 */
	private void addUnitColumns(Statement st) throws SQLException
	{
		// Columns are added before IMPORTE is dropped, because the UPDATE below still reads
		// IMPORTE to seed PRECIO.
		st.executeUpdate("ALTER TABLE IVAREPLIN "
				+ "(ADD 5 UNIDADES DECIMAL,"
				+ "ADD 6 PRECIO   DECIMAL)");

		// UNIDADES=1 and PRECIO=IMPORTE keep each line's total unchanged: 1 × 25.50 still gives
		// 25.50.
		st.executeUpdate("UPDATE IVAREPLIN "
				+ "SET UNIDADES=1,PRECIO=IMPORTE");

		st.executeUpdate("ALTER TABLE IVAREPLIN "
				+ "(DROP IMPORTE)");
	}

	/**
	 * Añade el indicador de visualización de las nuevas columnas
	 * 
	 * @param st
	 * @throws SQLException
	 */
	private void addFlagColumns(Statement st) throws SQLException
	{
		// The columns are NOT NULL, so the UPDATE below gives every existing row a value right
		// away.
		st.executeUpdate("ALTER TABLE FORIVAREP "
				+ "(ADD 29 XUNIDADES BIT NOT NULL,"
				+ "ADD 30 XPRECIO   BIT NOT NULL,"
				+ "ADD 10 UNIDADES  CHAR(30) NOT NULL,"
				+ "ADD 11 PRECIO    CHAR(30) NOT NULL)");

		// Both flags start FALSE, so the new columns stay hidden until someone turns them on. The
		// texts are the default captions.
		st.executeUpdate("UPDATE FORIVAREP "
				+ "SET XUNIDADES=FALSE,"
				+ "XPRECIO=FALSE,"
				+ "UNIDADES='Unidades',"
				+ "PRECIO='Precio'");

	}

}
