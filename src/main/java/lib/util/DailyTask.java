/*
 * Runs a task every day at a fixed hour, minute and second. After each run, even one that throws,
 * it computes the delay to the next occurrence and hands itself to TaskTimer.scheduleOnce, but
 * only while the owning scheduler is still active.
 */
package lib.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

class DailyTask implements Runnable
{
	final DailyScheduler owner;
	private final GregorianCalendar calendar;
	private final int hour, minute, second;
	private final Runnable task;

	DailyTask(DailyScheduler owner, XTime hora, Runnable task)
	{
		this.owner = owner;
		calendar = new GregorianCalendar();
		hour = hora.getHora();
		minute = hora.getMinuto();
		second = hora.getSegundo();
		this.task = task;
	}

	final void scheduleNext()
	{
		if (owner.active.get())
			TaskTimer.scheduleOnce(millisUntilNext(), this);
	}

	/**
	 * @return ms hasta la próxima ejecución
	 */
	private long millisUntilNext()
	{
		long now = System.currentTimeMillis();
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		long next = calendar.getTimeInMillis();
		// If today's occurrence is now or already past, the calendar moves one day ahead, so the
		// next run is tomorrow.
		if (next <= now)
		{
			calendar.add(Calendar.DATE, 1);
			next = calendar.getTimeInMillis();
		}
		return next - now;
	}

	public void run()
	{
		try
		{
			task.run();
		}
		finally
		{
			scheduleNext();
		}
	}
}
