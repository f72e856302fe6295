package app.sales;

import java.time.MonthDay;

import lib.util.ThrowingRunnable;

/**
 * The check of a vacation period given as start day and month and end day and month: either all
 * four are empty or all four form real days of the year. On failure the form is told where to
 * put the focus.
 */
class VacationRange implements ThrowingRunnable {

	private final NumberField startDay, startMonth, endDay, endMonth;
	private final Runnable onError;

	VacationRange(NumberField startDay, NumberField startMonth, NumberField endDay, NumberField endMonth, Runnable onError) {
		this.startDay = startDay;
		this.startMonth = startMonth;
		this.endDay = endDay;
		this.endMonth = endMonth;
		this.onError = onError;
	}

	@Override
	public void run() throws ValidationException {
		Integer[] v = { startDay.getValue(), startMonth.getValue(), endDay.getValue(), endMonth.getValue() };
		int empty = 0;
		for (Integer i : v)
			if (i == null) empty++;
		if (empty == 4) return;
		if (empty > 0 || !isDay(v[0], v[1]) || !isDay(v[2], v[3])) {
			onError.run();
			throw new ValidationException("El periodo de vacaciones no es correcto.");
		}
	}

	private static boolean isDay(int day, int month) {
		// February 29 counts: the period repeats every year, leap years included.
		try {
			MonthDay.of(month, day);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
