package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import data.jdbc.ConnectionBase;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Gestiona los registros del movimiento de almacén para artículos
 */
public class StockMovementWriter extends ConnectionBase
{
	private PreparedStatement lockArticalmStmt, lockArticacumStmt;
	private PreparedStatement selectArticuloStmt, selectStockStmt, updateArticalmStmt, insertArticalmStmt, selectAcumStmt, updateAcumStmt, insertAcumStmt;
	private PreparedStatement selectSerieStmt, updateSerieStmt, insertSerieStmt;
	private PreparedStatement pendingStmt;

	private ArrayList yearsToAdd = new ArrayList(); // Array de Integers

	private NumberSequencer periodHelper;
	private GregorianCalendar calendar;
	private XDate blockDate;
	private Integer backDays, forwardDays;

	/* (non-Javadoc)
	 * @see data.jdbc.ConnectionBase#run(lib.util.XArray)
	 */
	@Override
	public void run(XArray args) throws SQLException
	{
		Iterator it = args.iterator();
		String tipo = (String)it.next();
		String articulo = (String)it.next();
		String serie = (String)it.next();
		// The arguments must come in this exact order and with these types. Unboxing a null
		// Boolean here throws an exception.
		boolean serieControlada = (Boolean)it.next();
		Integer almacen = (Integer)it.next();
		XDate fecha = XDate.get(it.next());
		BigDecimal unidades = (BigDecimal)it.next();
		Integer cajas = (Integer)it.next();
		boolean compruebaStock = (Boolean)it.next();
		assert !it.hasNext();

		registerMovement(tipo, articulo, serie, serieControlada, almacen, fecha, unidades, cajas, compruebaStock);
	}
	
	/**
	 * Bloquea las tablas de movimiento de almacén exclusivamente
	 * 
	 * @throws SQLException 
	 */
	public void lockTables() throws SQLException {
		if (lockArticalmStmt == null) 
			lockArticalmStmt = prepareStatement2("LOCK TABLE ARTICALM IN EXCLUSIVE MODE");
		if (lockArticacumStmt == null)
			lockArticacumStmt = prepareStatement2("LOCK TABLE ARTICACUM IN EXCLUSIVE MODE");

		// Both tables are locked in the same order every time, which helps avoid deadlocks between
		// writers.
		lockArticalmStmt.executeUpdate();
		lockArticacumStmt.executeUpdate();
	}

	/**
	 * Registra un movimiento en las tablas de histórico, acumulado y serie
	 * 
	 * @param tipo 				Tipo del movimiento
	 * @param articulo 			Código del artículo
	 * @param serie				Número de serie asociado
	 * @param serieControlada	<code>true</code> si el artículo tiene control de número de series activado.
	 * @param almacen			Código del almacén
	 * @param fecha				Fecha del movimiento
	 * @param unidades			Cantidad del movimieno
	 * @param cajas				Cantidad de cajas
	 * @param compruebaStock	<code>true</code> para comprobar el stock en el almacén
	 * @throws SQLException 
	 */
	public void registerMovement(String tipo, String articulo, String serie, boolean serieControlada, Integer almacen, XDate fecha, BigDecimal unidades, Integer cajas, boolean compruebaStock) throws SQLException
	{
		// A movement with zero units and zero boxes changes nothing, so no checks or writes are
		// done for it.
		if (unidades.signum() == 0 &&
				cajas.intValue() == 0)
			return;

		// Check: PSTOCKN
		// We need to fetch SERTIP to tell if an article has a serie
		if (selectArticuloStmt == null)
			selectArticuloStmt = prepareStatement2("SELECT PSTOCKN,SERTIP "+
					"FROM ARTICULOS WHERE CODIGO=?");
		selectArticuloStmt.setObject(1, articulo);
		ResultSet rs = selectArticuloStmt.executeQuery();
		// This assumes the article exists. If it doesn't, the read from the result set fails.
		rs.next();
		// Artículos sin control de stock
		Boolean pstockn = (Boolean)rs.getObject("PSTOCKN");
		// A null PSTOCKN marks an article with no stock tracking. For those, the date locks are
		// skipped too.
		if (pstockn == null)
			return;

		// The date locks are checked before any write, so a locked date leaves every table
		// untouched.
		checkDateLocks(fecha);

		Integer sertip = (Integer)rs.getObject("SERTIP");
		updateArticleStock(tipo, articulo, serie, serieControlada, almacen, unidades, cajas, compruebaStock, pstockn.booleanValue(), sertip);
		updateAnnualStock(tipo, articulo, almacen, getYear(fecha), unidades, cajas);
		if (serie != null)
			updateSerialStock(tipo, articulo, serie, almacen, fecha, unidades, cajas, compruebaStock, pstockn.booleanValue());

	}

	/**
	 * Comprueba si una fecha está bloqueada en las tablas de control del almacén
	 * 
	 * @param fecha	Fecha en cuestión
	 * @throws SQLException
	 */
	private void checkDateLocks(XDate fecha) throws SQLException
	{
		// PARGEST is read only once per writer, on the first call. Later changes to it are not
		// seen.
		if (calendar == null)
		{
			try (Statement qs = createStatement2())
			{
				ResultSet rs = qs.executeQuery("SELECT FECHABLOQ,FECHATRAS,FECHADIAS FROM PARGEST WHERE CODIGO=1");
				rs.next();
				blockDate = (XDate)rs.getObject("FECHABLOQ");
				backDays = (Integer)rs.getObject("FECHATRAS");
				forwardDays = (Integer)rs.getObject("FECHADIAS");
			}

			calendar = new GregorianCalendar();
		}

		// The block date itself is locked as well: the movement must be strictly after it.
		if (blockDate != null)
			if (fecha.compareTo(blockDate) <= 0)
				throw new SQLException("El almacén está bloqueado hasta la fecha "+blockDate.getDMY()+ '.');

		if (backDays != null)
		{
			// The window is measured from today each time. With backDays=30 on 31 March, dates
			// before 1 March are rejected.
			XDate now = new XDate();
			calendar.setTime(now);
			calendar.add(Calendar.DATE, -backDays.intValue());
			if (fecha.compareTo(new XDate(calendar)) < 0)
				throw new SQLException("El almacén está bloqueado hacia atras "+backDays+" días desde la fecha actual.");
		}

		if (forwardDays != null)
		{
			XDate now = new XDate();
			calendar.setTime(now);
			calendar.add(Calendar.DATE, forwardDays);
			if (fecha.compareTo(new XDate(calendar)) > 0)
				throw new SQLException("El almacén está bloqueado a partir de "+forwardDays+" días desde la fecha actual.");
		}
	}

	/**
	 * Devuelve el año europeo correspondiente a una fecha
	 * 
	 * @param date	Fecha en cuestión
	 * @return	Año europeo
	 * @throws SQLException
	 */
	private Integer getYear(XDate date) throws SQLException
	{
		if (periodHelper == null)
		{
			periodHelper = new NumberSequencer();
			periodHelper.copyFrom(this);
		}

		return periodHelper.yearOf(date);
	}

	/**
	 * Actualiza el stock de artículos
	 *  
	 * @param tipo 				Tipo del movimiento
	 * @param articulo 			Código del artículo
	 * @param serie				Número de serie asociado
	 * @param serieControlada	<code>true</code> si el artículo tiene control de número de series activado.
	 * @param almacen			Código del almacén
	 * @param unidades			Cantidad del movimieno
	 * @param cajas				Cantidad de cajas
	 * @param compruebaStock	<code>true</code> para comprobar el stock en el almacén
	 * @param pstockn			Indica si el artículo no lleva control de stock
	 * @param sertip			Indica si el artículo tiene control por series
	 * @throws SQLException
	 */
	private void updateArticleStock(String tipo, String articulo, String serie, boolean serieControlada, Integer almacen, BigDecimal unidades, Integer cajas, boolean compruebaStock, boolean pstockn, Integer sertip) throws SQLException
	{
		if (updateArticalmStmt == null)
			updateArticalmStmt = prepareStatement2("UPDATE ARTICALM SET STOCKUNI=STOCKUNI+?,STOCKCAJ=STOCKCAJ+? "+
					"WHERE ARTICULO=? AND ALMACEN=?");
		// The update is tried first. An insert happens only when no ARTICALM row exists for this
		// article and warehouse.
		int nrows = bindStockUpdate(updateArticalmStmt, tipo, articulo, almacen, unidades, cajas);

		if (nrows == 0) // No row found
		{
			if (insertArticalmStmt == null)
				insertArticalmStmt = prepareInsert("ARTICALM","STOCKUNI","STOCKCAJ","ARTICULO","ALMACEN");
			bindStockUpdate(insertArticalmStmt, tipo, articulo, almacen, unidades, cajas);
		}

		// Check: SERTIP, PSTOCKN, STOCKUNI
		if (serieControlada || compruebaStock)
		{
			// SERTIP decides whether a serial is required: with null, no serial is allowed;
			// otherwise a serial is mandatory.
			if (serieControlada)
			{
				if (sertip == null)
				{
					if (serie != null)
						throw new SQLException("El artículo '"+articulo+"' no tiene control por series, por tanto, no se puede indicar una serie.");
				}
				else
				{
					if (serie == null)
						throw new SQLException("El artículo '"+articulo+"' tiene control por series, por tanto, es necesario indicar una serie.");
				}
			}

			if (compruebaStock)
			{
				if (!pstockn)
				{
					// Tras actualizar el stock de algunos artículos en almacener, comprueba si no hay stock suficiente en casos pertinentes
					ResultSet rs = queryStock(articulo, almacen);
					BigDecimal stock = rs.getBigDecimal("STOCKUNI");
					if (stock.signum() < 0)
						throw new SQLException("No hay stock suficiente del artículo '"+articulo+"'.");
				}
			}
		}

	}

	/**
	 * Actualiza los datos de stock para un almacen concreto
	 * 
	 * @param ps 			Consulta preparada para actualizar el stock
	 * @param tipo 			Tipo del movimiento
	 * @param articulo 		Código del artículo afectado
	 * @param almacen		Código del almacén afectado
	 * @param unidades 		Unidades cambiadas
	 * @param cajas			Cajas cambiadas
	 * @return				<code>0</code> si el stock de tal almacen no se actualiza
	 * @throws SQLException
	 */
	private int bindStockUpdate(PreparedStatement ps, String tipo, String articulo, Integer almacen, BigDecimal unidades, Integer cajas) throws SQLException
	{
		// Outgoing types are stored with a negative sign. For example, a sale of 3 units adds -3.
		if (tipo.equals("VENTAS") ||
				tipo.equals("FABSAL") ||
				tipo.equals("TRASPSAL"))
		{
			// Cantidades negativas para salida del stock
			unidades = unidades.negate();
			// Unboxing here fails if cajas is null.
			cajas = -(cajas.intValue());
		}
		else
			if (tipo.equals("COMPRAS") ||
					tipo.equals("AJUSTES") ||
					tipo.equals("FABENT") ||
					tipo.equals("TRASPENT"))
			{
				// OK, ya las tenemos en positivo
			}
			else
				throw new SQLException(); // "Internal error"

		int ix = 1;
		ps.setObject(ix++, unidades);
		ps.setObject(ix++, cajas);
		ps.setObject(ix++, articulo);
		ps.setObject(ix++, almacen);

		// The insert uses the same bind order as the update, so the column order in prepareInsert
		// must match it.
		return ps.executeUpdate();
	}

	/**
	 * Actualiza el histórico anual de movimientos para un artículo y almacén concreto
	 * 
	 * @param tipo 			Tipo del movimiento
	 * @param articulo 		Código del artículo afectado
	 * @param almacen		Código del almacén afectado
	 * @param anyo 
	 * @param unidades 		Unidades cambiadas
	 * @param cajas			Cajas cambiadas
	 * @throws SQLException
	 */
	private void updateAnnualStock(String tipo, String articulo, Integer almacen, Integer anyo, BigDecimal unidades, Integer cajas) throws SQLException
	{
		// Change sign of unidades for the following types:
		BigDecimal mUnidades = unidades;
		// mUnidades and mCajas are the signed change to stock. The columns for each movement type
		// store the amounts unsigned.
		int mCajas = cajas;
		if (tipo.equals("VENTAS") ||
				tipo.equals("FABSAL") ||
				tipo.equals("TRASPSAL"))
		{
			mUnidades = unidades.negate();
			mCajas = -(cajas.intValue());
		}

		// The INDEX clause reads only the years after anyo for this article and warehouse, in
		// ascending order.
		if (selectAcumStmt == null)
			selectAcumStmt = prepareStatement2("SELECT ANYO,STKINIU,STKINIC "+
					"FROM ARTICACUM "+
					"ORDER BY ARTICULO,ALMACEN,ANYO "+
					"INDEX ARTICULO=?,ALMACEN=?,ANYO>?");

		selectAcumStmt.setObject(1, articulo);
		selectAcumStmt.setObject(2, almacen);
		selectAcumStmt.setObject(3, anyo);
		ResultSet rs = selectAcumStmt.executeQuery();

		yearsToAdd.clear(); // Array de años que habrá que actualizar después el año actual
		BigDecimal stckU = Numbers.ZERO;
		int stckC = 0;
		if (rs.next())
		{
			// A year later than anyo exists. Its opening stock was already counted, so it becomes
			// the opening stock for anyo.
			if (anyo.intValue() < rs.getInt("ANYO")) // Si es un ejercicio previo al más nuevo...
			{
				yearsToAdd.add((Integer)rs.getObject("ANYO")); // A actualizar después
				stckU = rs.getBigDecimal("STKINIU"); // Stock inicial siguiente
				stckC = ((Integer)rs.getObject("STKINIC")).intValue();
			}

			while (rs.next())
			{
				yearsToAdd.add((Integer)rs.getObject("ANYO"));
			}
		}
		else
		{
			// Si no hay... calcula el stock inicial a partir de ARTICALM menos...
			ResultSet rs2 = queryStock(articulo, almacen);
			stckU = rs2.getBigDecimal("STOCKUNI").subtract(mUnidades);
			stckC = rs2.getInt("STOCKCAJ") - mCajas;
		}

		// Actualiza el año actual
		if (updateAcumStmt == null)
			updateAcumStmt = prepareStatement2("UPDATE ARTICACUM SET "
					+"STKINIU=STKINIU+?,"
					+"STKINIC=STKINIC+?,"
					+"COMPRASU=COMPRASU+?,"
					+"COMPRASC=COMPRASC+?,"
					+"VENTASU=VENTASU+?,"
					+"VENTASC=VENTASC+?,"
					+"AJUSTESU=AJUSTESU+?,"
					+"AJUSTESC=AJUSTESC+?,"
					+"FABENTU=FABENTU+?,"
					+"FABENTC=FABENTC+?,"
					+"FABSALU=FABSALU+?,"
					+"FABSALC=FABSALC+?,"
					+"TRASPENTU=TRASPENTU+?,"
					+"TRASPENTC=TRASPENTC+?,"
					+"TRASPSALU=TRASPSALU+?,"
					+"TRASPSALC=TRASPSALC+? "
					+"WHERE ARTICULO=? AND ALMACEN=? AND ANYO=?");


		// The opening stock is added as zero here, so an existing row's opening stock is left as
		// it was.
		int nrows = bindAnnualUpdate(updateAcumStmt, tipo, articulo, almacen, anyo, 
				Numbers.ZERO, 0, unidades, cajas);


		if (nrows == 0)
		{
			if (insertAcumStmt == null)
				insertAcumStmt = prepareInsert("ARTICACUM",
						"STKINIU","STKINIC",
						"COMPRASU","COMPRASC",
						"VENTASU","VENTASC",
						"AJUSTESU","AJUSTESC",
						"FABENTU","FABENTC",
						"FABSALU","FABSALC",
						"TRASPENTU","TRASPENTC",
						"TRASPSALU","TRASPSALC",
						"ARTICULO","ALMACEN","ANYO");

			// A new row for the year gets the opening stock worked out above, plus the movement
			// amounts.
			bindAnnualUpdate(insertAcumStmt, tipo, articulo, almacen, anyo, stckU, stckC, 
					unidades, cajas);
		}

		// Every later year already on file gets its opening stock moved by this movement's signed
		// change.
		Iterator it = yearsToAdd.iterator();
		while (it.hasNext())
		{
			int nrows2 = bindAnnualUpdate(updateAcumStmt, tipo, articulo, almacen, (Integer)it.next(), 
					mUnidades, mCajas, Numbers.ZERO, 0);

			// These rows were just read, so finding none to update means an inconsistent state.
			if (nrows2 == 0)
				throw new SQLException();
		}

	}

	/**
	 * Actualiza los datos de un histórico anual
	 * 
	 * @param ps 			Consulta preparada para actualizar el histórico anual
	 * @param tipo 			Tipo del movimiento
	 * @param articulo 		Código del artículo afectado
	 * @param almacen		Código del almacén afectado
	 * @param anyo 
	 * @param stckU 		Stock de unidades inicial
	 * @param stckC 		Stock de cajas inicial
	 * @param unidades 		Unidades cambiadas
	 * @param cajas			Cajas cambiadas
	 * @return				<code>0</code> si el stock anual del artículo no se actualiza
	 * @throws SQLException
	 */
	private int bindAnnualUpdate(PreparedStatement ps, String tipo, String articulo, Integer almacen, Integer anyo, 
			BigDecimal stckU, Integer stckC, BigDecimal unidades, Integer cajas) throws SQLException
	{
		// The bind order must follow the column order in the UPDATE and the INSERT: two stocks,
		// fourteen counters, then the key.
		int ix = 1;
		ps.setObject(ix++, stckU);
		ps.setObject(ix++, stckC);

		// Set the correct value to the field type
		boolean flag = tipo.equals("COMPRAS");
		// Only the counter for this movement's type gets the amount. The other counters get zero.
		ps.setObject(ix++, flag?unidades:Numbers.ZERO);
		ps.setObject(ix++, flag?cajas:0);
		flag = tipo.equals("VENTAS");
		ps.setObject(ix++, flag?unidades:Numbers.ZERO); // VENTASU
		ps.setObject(ix++, flag?cajas:0); // VENTASC
		flag = tipo.equals("AJUSTES");
		ps.setObject(ix++, flag?unidades:Numbers.ZERO); // AJUSTESU
		ps.setObject(ix++, flag?cajas:0); // AJUSTESC
		flag = tipo.equals("FABENT");
		ps.setObject(ix++, flag?unidades:Numbers.ZERO); // FABENTU
		ps.setObject(ix++, flag?cajas:0); // FABENTC
		flag = tipo.equals("FABSAL");
		ps.setObject(ix++, flag?unidades:Numbers.ZERO); // FABSALU
		ps.setObject(ix++, flag?cajas:0); // FABSALC
		flag = tipo.equals("TRASPENT");
		ps.setObject(ix++, flag?unidades:Numbers.ZERO); // TRASPENTU
		ps.setObject(ix++, flag?cajas:0); // TRASPENTC
		flag = tipo.equals("TRASPSAL");
		ps.setObject(ix++, flag?unidades:Numbers.ZERO); // TRASPSALU
		ps.setObject(ix++, flag?cajas:0); // TRASPSALC

		// WHERE fields
		ps.setObject(ix++, articulo);
		ps.setObject(ix++, almacen);
		ps.setObject(ix++, anyo);

		flag = (tipo.equals("COMPRAS") ||
				tipo.equals("VENTAS") ||
				tipo.equals("AJUSTES") ||
				tipo.equals("FABENT") ||
				tipo.equals("FABSAL") ||
				tipo.equals("TRASPENT") ||
				tipo.equals("TRASPSAL"));
		// The type is checked after binding but before the statement runs, so an unknown type
		// writes nothing.
		if (!flag)
			throw new SQLException(); // "Internal error"

		return ps.executeUpdate();
	}

	/**
	 * Obtiene las columnas <code>STOCKUNI</code> y <code>STOCKCAJ</code> del stock para un almacén
	 * 
	 * @param articulo	Código del artículo
	 * @param almacen	Código del almacén
	 * @return	{@link ResultSet} con las columnas seleccionadas
	 * @throws SQLException
	 */
	private ResultSet queryStock(String articulo, Integer almacen) throws SQLException
	{
		// The read is done with SELECT EXCLUSIVE. This assumes the row exists: the update or
		// insert ran first, or the caller ensured it.
		if (selectStockStmt == null)
			selectStockStmt = prepareStatement2("SELECT EXCLUSIVE STOCKUNI,STOCKCAJ "+
					"FROM ARTICALM WHERE ARTICULO=? AND ALMACEN=?");
		selectStockStmt.setObject(1, articulo);
		selectStockStmt.setObject(2, almacen);
		ResultSet rs = selectStockStmt.executeQuery();
		rs.next();
		return rs;
	}

	/**
	 * Actualiza el stock de las series
	 * 
	 * @param tipo 				Tipo del movimiento
	 * @param articulo 			Código del artículo afectado
	 * @param serie				Número de serie asociado
	 * @param almacen			Código del almacén
	 * @param fecha				Fecha del movimiento
	 * @param unidades			Cantidad del movimieno
	 * @param cajas				Cantidad de cajas
	 * @param compruebaStock	<code>true</code> para comprobar el stock en el almacén
	 * @param pstockn			Indica si el artículo no lleva control de stock
	 * @throws SQLException
	 */
	private void updateSerialStock(String tipo, String articulo, String serie, Integer almacen, XDate fecha, BigDecimal unidades, Integer cajas, boolean compruebaStock, boolean pstockn) throws SQLException
	{
		if (tipo.equals("VENTAS") ||
				tipo.equals("FABSAL") ||
				tipo.equals("TRASPSAL"))
		{
			// Nada: no necesitamos la fecha de entrada
			fecha = null;
			// Cantidades negativas para salida del stock
			unidades = unidades.negate();
			cajas = -(cajas.intValue());
		}
		else
			if (tipo.equals("COMPRAS") ||
					tipo.equals("FABENT") ||
					tipo.equals("TRASPENT"))
			{
				// A negative entry would otherwise set an entry date, so the date is left
				// unchanged.
				if (unidades.signum() < 0) // If negative then never add to FECHAENT
					fecha = null;
			}
			else
				if (tipo.equals("AJUSTES"))
				{
					// Los ajustes no establecen FECHAENT
					fecha = null;
				}
				else
					throw new SQLException(); // Internal error

		if (selectSerieStmt == null)
			selectSerieStmt = prepareStatement2("SELECT EXCLUSIVE FECHAENT,STOCKUNI,STOCKCAJ "+
					"FROM ARTSERALM WHERE ARTICULO=? AND SERIE=? AND ALMACEN=?");
		BigDecimal stckU = unidades;
		Integer stckC = cajas;

		selectSerieStmt.setObject(1, articulo);
		selectSerieStmt.setObject(2, serie);
		selectSerieStmt.setObject(3, almacen);

		ResultSet rs = selectSerieStmt.executeQuery();

		// The new stock is the current serial stock plus the signed change. With no row, it is the
		// change alone.
		if (rs.next()) // Update
		{			
			stckU = unidades.add(rs.getBigDecimal("STOCKUNI"));
			stckC = cajas + rs.getInt("STOCKCAJ");

			XDate fecha2 = (XDate)rs.getObject("FECHAENT");
			// Solo modifica FECHAENT si la nueva fecha es posterior
			if (fecha2 != null &&
					(fecha == null || // Si se pretende no modificar/establecer fecha,
							fecha.compareTo(fecha2) < 0)) // o si la fecha es anterior
			{
				fecha = fecha2; // Usa la fecha antigua
			}

			if (updateSerieStmt == null)
				updateSerieStmt = prepareStatement2("UPDATE ARTSERALM SET FECHAENT=?,CEROUNI=?,STOCKUNI=?,STOCKCAJ=? "+
						"WHERE ARTICULO=? AND SERIE=? AND ALMACEN=?");
			bindSerialStock(updateSerieStmt, articulo, serie, almacen, fecha, stckU, stckC);
		}
		else // Insert
		{
			if (insertSerieStmt == null)
				insertSerieStmt = prepareInsert("ARTSERALM",
						"FECHAENT","CEROUNI","STOCKUNI","STOCKCAJ",
						"ARTICULO","SERIE","ALMACEN");

			bindSerialStock(insertSerieStmt, articulo, serie, almacen, fecha, stckU, stckC);
		}

		// Tras actualizar el stock de algunos artículos en almacener, comprueba si no hay stock suficiente en casos pertinentes        	
		if (compruebaStock)
		{
			if (!pstockn)
			{
				// The check uses the value just written, so the change is already applied when the
				// exception is thrown.
				if (stckU.signum() < 0)
					throw new SQLException("No hay stock suficiente del artículo '"+articulo+"' con la serie '"+
							serie+"' en el almacén "+almacen);
			}
		}
	}

	/**
	 * Actualiza los datos del stock por número de serie
	 * 
	 * @param ps 			Consulta preparada para actualizar el stock por número de serie
	 * @param articulo 		Código del artículo
	 * @param serie			Número de serie asociado
	 * @param almacen		Código del almacén
	 * @param fecha			Fecha del movimiento
	 * @param stckU			Unidades en stock
	 * @param stckC			Cajas en stock
	 * @throws SQLException
	 */
	private void bindSerialStock(PreparedStatement ps, String articulo, String serie, Integer almacen, XDate fecha, BigDecimal stckU, Integer stckC) throws SQLException
	{
		int ix = 1;
		ps.setObject(ix++, fecha);
		// CEROUNI is true when the serial's unit stock is exactly zero.
		ps.setObject(ix++, stckU.signum() == 0);
		ps.setObject(ix++, stckU);
		ps.setObject(ix++, stckC);
		ps.setObject(ix++, articulo);
		ps.setObject(ix++, serie);
		ps.setObject(ix++, almacen);
		// No row affected means the update or insert failed to match.
		if (ps.executeUpdate() == 0)
			throw new SQLException(); // "Internal error"
	}

	/**
	 * Cierra todas las consultas preparadas y libera los recursos
	 * 
	 * @throws SQLException
	 */
	@Override
	public void close() throws SQLException
	{
		// Each field is set to null after closing, so the next use prepares the statement again.
		closeResource(lockArticalmStmt);
		lockArticalmStmt = null;
		closeResource(lockArticacumStmt);
		lockArticacumStmt = null;
		closeResource(selectArticuloStmt);
		selectArticuloStmt = null;
		closeResource(selectStockStmt);
		selectStockStmt = null;
		closeResource(updateArticalmStmt);
		updateArticalmStmt = null;
		closeResource(insertArticalmStmt);
		insertArticalmStmt = null;
		closeResource(selectAcumStmt);
		selectAcumStmt = null;
		closeResource(updateAcumStmt);
		updateAcumStmt = null;
		closeResource(insertAcumStmt);
		insertAcumStmt = null;
		closeResource(updateSerieStmt);
		updateSerieStmt = null;
		closeResource(insertSerieStmt);
		insertSerieStmt = null;
		closeResource(pendingStmt);
		pendingStmt = null;
		closeResource(selectSerieStmt);
		selectSerieStmt = null;
		// periodHelper is closed but keeps its reference, so later calls to getYear reuse the
		// closed object.
		closeResource(periodHelper);
	}

}
