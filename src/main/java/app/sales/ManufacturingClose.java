package app.sales;

import data.jdbc.ConnectionBase;
import data.jdbc.SQLRow;

import java.sql.SQLException;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Marks a list of manufacturing orders as closed with a given end date, refusing any whose state
 * is no longer 1.
 */
public class ManufacturingClose extends ConnectionBase
{
	// Estados
	private ManufacturingOrder helper;

	@Override
	public void run(XArray params) throws SQLException
	{
		XDate closeDate;
		XArray orders;

		// Obtener parámetros
		Iterator iterator = params.iterator();
		closeDate = XDate.get(iterator.next());
		orders = (XArray) iterator.next();
		assert !iterator.hasNext();

		// Obtener objeto helper
		if (helper == null)
		{
			helper = createHelper();
			helper.copyFrom(this);
		}

		// Cerrar todas las fabricaciones de la lista
		helper.openQuery();
		// helper.openQuery() is called once for the whole list; an exception on any order stops the
		// loop and leaves later orders untouched.
		for (XArray order: (Iterable<XArray>) orders)
		{
			Iterator		keyIterator;
			Integer		year, nformFab;
			String		series;
			SQLRow		header;

			// Extraer PK
			keyIterator	= order.iterator();
			year		= (Integer) keyIterator.next();
			series		= (String) keyIterator.next();
			nformFab	= (Integer) keyIterator.next();
			assert !keyIterator.hasNext();

			// Leer registro de fabricación para comprobar estado
			helper.seek(year, series, nformFab);
			header = helper.getRow();
			// Situation must still be 1 at read time; any other value aborts so an order changed
			// elsewhere is not overwritten.
			if (!header.getString("SITUACION").equals("1"))
				throw new SQLException("La fabricación ha cambiado: "+year+"."+series+"."+nformFab);

			// ¡Cerrar!
			header.set("SITUACION", "2");
			header.set("FECHAFIN", closeDate);

			// Guardar registro
			helper.update();
		}
	}
	
	// helper methods
	protected ManufacturingOrder createHelper()
	{
		return new ManufacturingOrder();
	}

	@Override
	public void close() throws SQLException
	{
		closeResource(helper);
	}
}
