package app.sales;

import data.jdbc.SQLRow;
import data.jdbc.SQLRowType;
import data.jdbc.TypedConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

/**
 * Answers whether a date is a holiday: Sunday always, Saturday when the PARTRAB flag says so,
 * otherwise any date listed in FESTIVOS.
 */
public class HolidayCalendar extends TypedConnection
{
	// Estados
	private PreparedStatement holidayStatement;
	private GregorianCalendar calendar = new GregorianCalendar();
	private Boolean saturdayFestive;
	private boolean hasPending;
	private final SQLRow row = newRowOf(rowType);
	private static final SQLRowType rowType = new SQLRowType();
	static
	{
		rowType.add("FESTIVO", Types.BIT);
	}

	@Override
	public void run(XArray params) throws SQLException
	{
		assert params.size() == 1;
		queueHoliday(isHoliday (XDate.get(params.get(0)), null));
	}

	// Indica si la fecha está declarada como festiva
	public boolean isHoliday (XDate date, Set holidays) throws SQLException
	{
		int weekday;

		// Domingo es siempre festivo
		calendar.setTime(date);
		weekday = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		if (weekday == GregorianCalendar.SUNDAY)
			return true;

		// Cargar flag de sábado festivo
		if (saturdayFestive == null)
			loadSaturdayFlag();
		// Auto-unboxing throws if SABADOFEST is null.
		if (saturdayFestive && weekday == GregorianCalendar.SATURDAY)
			return true;

		// Buscar día en el conjunto
		if (holidays == null)
		{
			// Ejecutar consulta una a una
			if (holidayStatement == null)
			{
				// Construir nueva query
				String sql = "SELECT FECHA FROM FESTIVOS WHERE FECHA=?";
				this.holidayStatement = prepareStatement2(sql);
			}

			// Ejecutar consulta
			holidayStatement.setObject(1, date);
			ResultSet rs = holidayStatement.executeQuery();
			return rs.next() ? true : false;
		}
		else
			// Buscar en el conjunto recibido
			return holidays.contains(date);
	}

	// Consulta todos los días festivos en una rango
	public Set queryHolidays (XDate minDate, XDate maxDate) throws SQLException
	{
		Set holidays = new HashSet();
		// The INDEX bounds are inclusive, so holidays falling exactly on minDate or maxDate are
		// returned.
		String sql = "SELECT FECHA FROM FESTIVOS ORDER BY FECHA INDEX FECHA>?,FECHA<?";
		PreparedStatement statement = prepareStatement2(sql);
		statement.setObject(1, minDate);
		statement.setObject(2, maxDate);
		ResultSet rs = statement.executeQuery();
		while (rs.next())
			holidays.add((XDate) rs.getObject(1));
		statement.close();

		// Devolver resultado
		return holidays;
	}

	// Carga si el sábado se considera festivo
	private void loadSaturdayFlag() throws SQLException
	{
		Statement statement;
		ResultSet rs;

		// Leer tabla PARTRAB
		statement = createStatement2();
		try
		{
			rs = statement.executeQuery("SELECT SABADOFEST FROM PARTRAB WHERE CODIGO=1");
			rs.next();
			saturdayFestive = (Boolean) rs.getObject("SABADOFEST");
		}
		finally
		{
			statement.close();
		}
	}

	private void queueHoliday (boolean holiday)
	{
		row.set("FESTIVO", holiday);
		hasPending = true;
	}

	/**
	 * Returns the queued result once and then null, so each run() yields exactly one row.
	 */
	@Override
	public SQLRow nextRow()
	{
		boolean pending = hasPending;
		hasPending = false;
		return pending ? row : null;
	}

	@Override
	public void close() throws SQLException
	{
		// Liberar recursos
		saturdayFestive = null;
		closeResource(holidayStatement);
		holidayStatement = null;
	}
}
