package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import lib.util.XArray;

/**
 * Recomputes the five tariff prices and the tariff-1 price with VAT for every article of a family
 * from its cost and the family margins.
 */
public class FamilyPriceUpdate extends ConnectionBase
{
	// Estados
	private PreparedStatement familyQuery, articleQuery, updateStatement;
	
	// Datos constantes
	private static final SQLRowType rowType = new SQLRowType();
	static
	{
		rowType.add("MARGENV", Types.BIT);
		rowType.add("PVENTAIVA", Types.DECIMAL);
		// Column order matters: writeRow binds SET columns in this order and needs CODIGO last for
		// the WHERE placeholder.
		for (int type = 1; type <= 5; type++)
		{
			rowType.add("MARGEN" + type, Types.DECIMAL);
			rowType.add("PVENTA" + type, Types.DECIMAL);
		}
		rowType.add("CODIGO", Types.CHAR);
	}

	@Override
	public void run(XArray params) throws SQLException
	{
		assert params.size() == 1;
		updatePrices ((String) params.get(0));
	}

	// Regenerar precios de artículos afectados por una familia de artículos
	private void updatePrices (String code) throws SQLException
	{
		ResultSet		article, family;
		SQLRow			row;

		// Obtener datos de la familia
		family = queryFamily(code);

		// Analizar todos los artículos de la familia
		article = queryArticles(code);

		// Crear fila auxiliar
		row = new SQLRow(rowType);

		// Analizar
		while (article.next())
		{
			// Rellenar precios en fila
			computePrices (row, article, family);

			// Escribir fila en artículo actual
			writeRow(row);
		}
	}

	// helper methods
	private ResultSet queryFamily (String code) throws SQLException
	{
		String sql;

		if (familyQuery == null)
		{
			sql = "SELECT MARGENV,MARGEN1,MARGEN2,MARGEN3,MARGEN4,MARGEN5"+" FROM FAMILIAS WHERE CODIGO=?";
			familyQuery = prepareStatement2(sql);
		}
		familyQuery.setObject(1, code);
		ResultSet rs = familyQuery.executeQuery();
		// The result of next() is ignored; a missing family leaves the cursor off a row and
		// reading it fails later.
		rs.next();
		return rs;
	}

	private ResultSet queryArticles (String familyCode) throws SQLException
	{
		String sql;

		if (articleQuery == null)
		{
			// Obtener artículos de la familia
			sql = "SELECT CODIGO,COSTEFIJO,COSTEBRUTO,"+
							"ESCALAV,IVA.PORCENT,"+
							"PVENTA1,PVENTA2,PVENTA3,PVENTA4,PVENTA5,PVENTAIVA"+
							" FROM ARTICULOS,IVATIPOS IVA"+
							" WHERE TIPOIVA=IVA.CODIGO"+
							" ORDER BY FAMILIA,CODIGO"+
							" INDEX FAMILIA=?";
			articleQuery = prepareStatement2(sql);
		}
		articleQuery.setObject(1, familyCode);
		return articleQuery.executeQuery();
	}

	private void computePrices (SQLRow row, ResultSet article, ResultSet family) throws SQLException
	{
		BigDecimal costRaw, vatRate, margin, margin1, priceVat;
		boolean marginVat;
		int scale;

		// Extraer datos del artículo
		costRaw = article.getBigDecimal ("COSTEFIJO").add(article.getBigDecimal("COSTEBRUTO"));
		scale	= article.getInt ("ESCALAV");

		// Obtener tipo de margen de la familia
		marginVat	= family.getBoolean("MARGENV");

		// Modificar cada PVM si procede
		row.set("CODIGO", article);
		row.set("MARGENV", marginVat);
		for (int type = 1; type <= 5; type++)
		{
			// Escribir margen de la tarifa
			margin = family.getBigDecimal("MARGEN"+type);
			row.set("MARGEN"+type, margin);

			// Obtener nuevo precio de venta de la tarifa para el artículo
			row.set ("PVENTA"+type,
						ArticlePricing.computePrice (marginVat, scale, costRaw,
																			margin, article.getBigDecimal("PVENTA"+type)));
		}

		// Obtener precio con IVA de la tarifa 1 del artículo
		margin1		= row.getBigDecimal("PVENTA1");
		priceVat	= article.getBigDecimal("PVENTAIVA");
		// The VAT price is recalculated only when tariff 1 changed, so a manually set PVENTAIVA
		// survives when the price is unchanged. A null new tariff-1 price gives zero.
		if (!valuesEqual (margin1, article.getBigDecimal("PVENTA1")))
		{
			vatRate		= article.getBigDecimal("IVA.PORCENT");
			priceVat = margin1 == null ? Numbers.ZERO : ArticlePricing.addVat(margin1, vatRate, 2);
		}
		row.set("PVENTAIVA", priceVat);
	}

	private void writeRow (SQLRow row) throws SQLException
	{
		int columnCount;
		StringBuilder buf;

		// Ejecutar sentencia
		assert rowType == row.getType();
		columnCount = rowType.getColumnCount();
		// CODIGO must be the last column: the SET loop stops before it and its value fills the
		// final WHERE placeholder.
		assert columnCount == rowType.getId("CODIGO");
		if (updateStatement == null)
		{
			// Construir sentencia preparada
			buf = new StringBuilder();
			buf.append("UPDATE ARTICULOS SET ");
			for (int column = 1; column < columnCount; column++)
				buf.append(rowType.getName(column)+"=?,");
			// Removes the trailing comma from the last SET assignment.
			buf.setLength(buf.length()-1);
			buf.append(" WHERE CODIGO=?");

			// Crear sentencia
			updateStatement = prepareStatement2(buf.toString());
		}

		// Rellenar todos los campos
		for (int column = 1; column <= columnCount; column++)
			updateStatement.setObject(column, row.get(column));

		// Comprobar que la actualización sea válida
		if (updateStatement.executeUpdate() == 0)
			throw new SQLException("No se ha podido actualizar el artículo "+row.get("CODIGO")+".");
	}

	// Liberar recursos
	@Override
	public void close() throws SQLException
	{
		closeResource(familyQuery);
		familyQuery = null;
		closeResource(articleQuery);
		articleQuery = null;
		closeResource(updateStatement);
		updateStatement = null;
	}
}
