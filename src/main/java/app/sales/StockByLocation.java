/*
 * Lists stock for one warehouse, either one line per article with its family (ordered by code or
 * name) or one line per stored location (ordered by location), optionally expanded into serial
 * lines. run reads the parameters, releases the previous queries, builds the row type and opens
 * one of the two main queries. nextRow then walks that query one article per call. When serial
 * mode is on, it interleaves the lines of a per-article serial query. The row object, boxSize and
 * serialQuery are shared by nextRow and nextSerial, so serial lines reuse the article columns
 * already written into the row.
 */
package app.sales;

import data.jdbc.SQLQuery;
import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.XArray;

public class StockByLocation extends TypedConnection
{
	// Estados
	private SQLQuery				stockQuery;
    private SQLQuery				locationQuery;
    private SQLQuery				serialQuery;
    private PreparedStatement	locationStatement;
	/**
	 * One row object is refilled and returned by every nextRow call, so callers must read it
	 * before the next call; its columns depend on the ordering chosen in run.
	 */
	private SQLRow					row;
	private Integer				warehouse;
    /**
     * Units per box of the article last read by nextRow, kept as a field so nextSerial can compute
     * box counts for that article's serials.
     */
    private BigDecimal			boxSize;

	// Parámetros
	private boolean				serialMode;
	private boolean				showHidden;
	/**
	 * Three-state filter: true keeps articles with a serial type, false keeps those without one,
	 * and null applies no filter.
	 */
	private Boolean				serialTracked;

    @Override
    public void run(XArray params) throws SQLException
	{
		String				minCode, maxCode, familyCode, orderBy;
		Boolean				filterSerial;
		XArray				typeFilters;

		// Recibir parámetros
		Iterator iterator = params.iterator();
		// Parameters are positional and must arrive in exactly this order; a value of the wrong
		// type fails its cast.
		minCode		= (String) iterator.next();
		maxCode		= (String) iterator.next();
		familyCode	= (String) iterator.next();
		warehouse	= (Integer) iterator.next();
		showHidden	= (Boolean) iterator.next();
		serialMode	= (Boolean) iterator.next();
		serialTracked = (Boolean) iterator.next();
		orderBy		= (String) iterator.next();
		filterSerial = (Boolean) iterator.next();
		typeFilters = (XArray) iterator.next();
		assert !iterator.hasNext();

		// Liberar recursos internos
		close();

		// Crear tipo de registro
        buildRowType(orderBy);

		// Ejecutar consulta principal
		if (orderBy.equals("CODIGO") || orderBy.equals("NOMBRE"))
			buildStockQuery(minCode, maxCode, familyCode, orderBy, filterSerial, typeFilters);
        else if (orderBy.equals("UBICACION"))
            buildLocationQuery(minCode, maxCode, familyCode, filterSerial, typeFilters);
	}

    /**
     * FAMILIA and F.NOMBRE exist only for the code and name orderings; any other ordering gets the
     * six remaining columns.
     */
    private void buildRowType(String orderBy)
	{
		SQLRowType type;

		type = new SQLRowType();
		if (orderBy.equals("CODIGO") || orderBy.equals("NOMBRE"))
		{
			type.add("FAMILIA", Types.CHAR);
			type.add("F.NOMBRE", Types.CHAR);
		}
		type.add("CODIGO", Types.CHAR);
		type.add("NOMBRE", Types.CHAR);
		type.add("UBICACION", Types.CHAR);
		type.add("SERIE", Types.CHAR);
		type.add("STOCKCAJ", Types.INTEGER);
		type.add("STOCKUNI", Types.DECIMAL);
		row = newRowOf(type);
	}

    /**
     * Placeholders are bound in the order they appear in the text: warehouse, then the two
     * type-filter values, then the collected WHERE and INDEX values.
     */
    private void buildStockQuery(String minCode,  String maxCode, String familyCode,
								 String orderBy, Boolean filterSerial, XArray typeFilters)
		throws SQLException
	{
		String			sql;
		StringBuilder	buf;
		ArrayList<String>	index;
		ArrayList<String>	values;
		int				param;

		// Construir consulta principal
		values = new ArrayList<String>();
		buf = new StringBuilder();
		buf.append("SELECT FAMILIA,F.NOMBRE,CODIGO,NOMBRE,");
		buf.append("UNICAJA,OCULTO,A.STOCKCAJ,A.STOCKUNI ");
		buf.append("FROM ARTICULOS,FAMILIAS F");
		buf.append(",STOCK_CALCULAR (CODIGO,?) A");
		if (typeFilters != null)
		{
			buf.append(",TIPOS_COMPROBAR ");
			buf.append("('ARTTIPOS','ARTICULO',CODIGO,?,?)");
		}
		buf.append(" WHERE FAMILIA=F.CODIGO AND PSTOCKN<>NULL");
		if (!showHidden)
			buf.append(" AND NOT OCULTO");
		// Ordering by name inside one family puts the code range in WHERE; in every other case it
		// becomes INDEX bounds below. The two conditions are complementary, so the range is
		// applied exactly once.
		if (orderBy.equals("NOMBRE") && familyCode != null)
		{
			if (minCode != null)
			{
				buf.append(" AND CODIGO>=?");
				values.add(minCode);
			}
			if (maxCode != null)
			{
				buf.append(" AND CODIGO<=?");
				values.add(maxCode);
			}
		}
		if (typeFilters != null)
			buf.append(" AND TIPOS_COMPROBAR");
		// In serial mode no stock filter is added here; nextRow decides instead, after checking
		// for serials.
		if (!serialMode)
		{
			if (showHidden)
				buf.append(" AND (A.STOCKUNI<>0 OR NOT OCULTO)");
			else
				buf.append(" AND A.STOCKUNI>0");
		}

		// Filtrado por tipo de serie
		if (serialTracked != null)
		{
			if (serialTracked == true)
				buf.append(" AND SERTIP<>NULL");
			else
				buf.append(" AND SERTIP=NULL");
		}

		buf.append(" ORDER BY FAMILIA,");
		if (orderBy.equals("NOMBRE"))
			buf.append("NOMBRE,");
		buf.append("CODIGO");

		// Construir condiciones INDEX
		index = new ArrayList<String>();
		// Example: orderBy CODIGO, family F1, minimum A, no maximum and no type filters gives "
		// INDEX FAMILIA=?,CODIGO>?" with parameters warehouse, F1, A.
		if (familyCode != null)
		{
			index.add("FAMILIA=?");
			values.add(familyCode);
		}
        // As INDEX keys the range bounds (CODIGO>? and CODIGO<?) are inclusive, like the
        // WHERE bounds above, so the endpoint codes are included in this path.
        if (orderBy.equals("CODIGO") || familyCode == null)
		{
			if (minCode != null)
			{
				index.add("CODIGO>?");
				values.add(minCode);
			}
			if (maxCode != null)
			{
				index.add("CODIGO<?");
				values.add(maxCode);
			}
		}
		for (int i = 0; i < index.size(); i++)
		{
			buf.append(i == 0? " INDEX " : ",");
			buf.append(index.get(i));
		}

		// Ejecutar consulta
		sql = buf.toString();
		stockQuery = newQuery(sql);

		// Establecer parámetros
		param = 1;
		stockQuery.set(param++, warehouse);
		if (typeFilters != null)
		{
			stockQuery.set (param++, filterSerial);
			stockQuery.set (param++, typeFilters);
		}
		// The WHERE range values were added to the list before the INDEX values, matching their
		// order in the SQL text.
		for (String value : values)
			stockQuery.set(param++, value);
		stockQuery.run();

		// Construir consulta de ubicaciones
		sql = "SELECT UBICACION FROM ARTICALM WHERE ARTICULO=? AND ALMACEN=?";
		locationStatement = prepareStatement2(sql);
		// The warehouse is bound once here; the article code in slot 1 is rebound for each row in
		// nextRow.
		locationStatement.setObject(2, warehouse);
	}
    
    private void buildLocationQuery(String minCode, String maxCode, String familyCode,
									Boolean filterSerial, XArray typeFilters)
    {
		String			sql;
		StringBuilder	buf;

		// Construir consulta principal
		buf = new StringBuilder();
		buf.append("SELECT ARTICULO,A.NOMBRE,A.UNICAJA,A.OCULTO,");
		buf.append("STOCKUNI,STOCKCAJ,UBICACION ");
		buf.append("FROM ARTICALM,ARTICULOS A");
		if (typeFilters != null)
		{
			buf.append(",TIPOS_COMPROBAR ");
			buf.append("('ARTTIPOS','ARTICULO',ARTICULO,?,?)");
		}
		buf.append(" WHERE ARTICULO=A.CODIGO AND A.PSTOCKN<>NULL");
		if (minCode != null)
			buf.append(" AND ARTICULO>=?");
		if (maxCode != null)
			buf.append(" AND ARTICULO<=?");
		if (familyCode != null)
			buf.append(" AND A.FAMILIA=?");
		if (typeFilters != null)
			buf.append(" AND TIPOS_COMPROBAR");
		if (!serialMode)
		{
			if (showHidden)
				buf.append(" AND (STOCKUNI<>0 OR NOT A.OCULTO)");
			else
				buf.append(" AND STOCKUNI>0");
		}
		buf.append(" ORDER BY ALMACEN,UBICACION,ARTICULO");
		// The warehouse is written into the SQL text instead of being bound, so parameter
		// numbering starts with the type-filter values.
		buf.append(" INDEX ALMACEN="+warehouse);		

		// Ejecutar consulta
		sql = buf.toString();
		locationQuery = newQuery(sql);

		// Inicializar parámetros
		int param = 1;
		if (typeFilters != null)
		{
			locationQuery.set (param++, filterSerial);
			locationQuery.set (param++, typeFilters);
		}
		// The binding order follows the order in which the WHERE conditions were appended above.
		if (minCode != null)
			locationQuery.set (param++, minCode);
		if (maxCode != null)
			locationQuery.set (param++, maxCode);
		if (familyCode != null)
			locationQuery.set (param++, familyCode);
		locationQuery.run();
    }
    
    private void loadSerials(String code)
    {
    	String			sql;
		StringBuilder	buf;

		// Ejecutar consulta
		if (serialQuery == null)
		{
			// Construir consulta
			buf = new StringBuilder();
			// The serial query is built once per run, because close clears it. The showHidden
			// filter is fixed when it is built, and only the code and warehouse are rebound for
			// each article.
			buf.append("SELECT SERIE,STOCKUNI,STOCKCAJ FROM ARTSERALM ");
			if (!showHidden)			
				buf.append("WHERE STOCKUNI<>0 ");
			buf.append("ORDER BY ARTICULO,ALMACEN,SERIE ");
			buf.append("INDEX ARTICULO=?,ALMACEN=?");
			sql = buf.toString();
			serialQuery = newQuery(sql);
		}

		// Establecer parámetros
		serialQuery.set(1, code);
		serialQuery.set(2, warehouse);

		// Obtener resultados
		serialQuery.run();
	}

    /**
     * Each call first returns any serial line still pending from the previous article, then reads
     * one article from whichever main query is open. It returns null when neither query is open or
     * both are exhausted.
     */
    @Override
    public SQLRow nextRow() throws SQLException
	{
		ResultSet			results;
        String				location, code;
        BigDecimal			units;
		boolean				leftover;
        Integer				boxes;

		// Consulta por código o nombre
		if (stockQuery != null)
		{
			// New serial pending?
			if (nextSerial())
				return row;

			// Iterate main rows
			while (stockQuery.hasNext())
			{
				// Obtener datos del artículo
				boxSize		= stockQuery.getBigDecimal("UNICAJA");
				code		= stockQuery.getString("CODIGO");
				leftover	= stockQuery.getBoolean("OCULTO");

				// Obtener ubicación
				locationStatement.setObject(1, code);
				results = locationStatement.executeQuery();
				// Only the first ARTICALM location for the article and warehouse is used; if there
				// is none, the location is null.
				location = results.next()? results.getString("UBICACION") : null;

				// Obtener unidades y cajas
				units		= stockQuery.getBigDecimal("A.STOCKUNI");
				// Box count stays null when the article has no box size.
				boxes		= boxSize == null ?	null : Integer.valueOf(stockQuery.getInt("A.STOCKCAJ"));

				// Escribir fila principal
				row.set("FAMILIA", stockQuery);
				row.set("F.NOMBRE", stockQuery);
				row.set("CODIGO", code);
				row.set("NOMBRE", stockQuery);
				row.set("UBICACION", location);
				row.setNull("SERIE");
				row.set("STOCKCAJ", boxes);
				row.set("STOCKUNI", units);
				stockQuery.next();

				// Expand serials
				if (serialMode)
				{
					// If a serial exists, nextSerial overwrites SERIE, STOCKCAJ and STOCKUNI in
					// this row, so the returned line carries that serial with the article's code,
					// name and location; later serials come on following calls.
					loadSerials(code);

					// Empty row?
					if (!nextSerial())
					{
						// Without serials, a zero-stock article is skipped unless hidden rows are
						// shown and it is not hidden. Example: showHidden true, units 0 and OCULTO
						// false keeps the line; with OCULTO true it is skipped.
						if (showHidden && units.signum() == 0 && leftover || !showHidden && units.signum() == 0)
							continue;
					}
				}
				return row;
			}
		}
        else if (locationQuery != null)
        {
        	// Serial lines
        	if (nextSerial())
				return row;

        	while (locationQuery.hasNext())
        	{
				boxSize = locationQuery.getBigDecimal("A.UNICAJA");
				code = locationQuery.getString("ARTICULO");
				units = locationQuery.getBigDecimal("STOCKUNI");
				boxes = locationQuery.getInt("STOCKCAJ");
				leftover = locationQuery.getBoolean("A.OCULTO");
				
				// Escribir fila
				row.set("CODIGO", code);
				row.set("NOMBRE", locationQuery,"A.NOMBRE");
				row.set("UBICACION", locationQuery);
				row.setNull("SERIE");
				// Here the box count is derived through StockLookup.boxCount from units, box size
				// and the stored boxes.
				row.set("STOCKCAJ", StockLookup.boxCount(units, boxSize, boxes));
				row.set("STOCKUNI", units);
				locationQuery.next();

				// Expand serials
				if (serialMode)
				{
					loadSerials(code);

					// Empty row?
					if (!nextSerial())
					{
						if (showHidden && units.signum() == 0 && leftover || !showHidden && units.signum() == 0)
							continue;
					}
				}
				return row;
			}
		}
		return null;
	}

    	// Generar lineas de detalle al expandir líneas principales
 	public boolean nextSerial()
	{
		// Returns false without touching the row outside serial mode, before any loadSerials call,
		// or once the serials are used up. Otherwise it writes the current serial's columns, using
		// the boxSize of the article last read, and advances the serial query.
		BigDecimal			units;
		int				boxes;

		// ¿Modo serie?
		if (!serialMode || serialQuery == null || !serialQuery.hasNext())
			return false;

		// Expandir línea serie
		units	= serialQuery.getBigDecimal("STOCKUNI");
		boxes	= serialQuery.getInt("STOCKCAJ");

		// Escribir
		row.set("SERIE", serialQuery);
		row.set("STOCKCAJ", StockLookup.boxCount(units, boxSize, boxes));
		row.set("STOCKUNI",serialQuery);
		serialQuery.next();
		return true;
	}

    @Override
    public void close() throws SQLException
	{
		// Clearing every query makes nextRow return null until run opens new ones, and forces
		// loadSerials to rebuild; row and warehouse keep their values.
		closeResource(stockQuery);
		stockQuery = null;
        closeResource(locationQuery);
        locationQuery = null;
        closeResource(serialQuery);
        serialQuery = null;
        closeResource(locationStatement);
        locationStatement = null;
        boxSize = null;
	}
}
