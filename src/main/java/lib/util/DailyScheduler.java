/*
 * Starts daily tasks that keep rescheduling themselves until cancel clears the active flag they
 * all read.
 */
package lib.util;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DailyScheduler
{
	final AtomicBoolean active = new AtomicBoolean(true);

	public void schedule(XTime time, Runnable task)
	{
		new DailyTask(this, time, task).scheduleNext();
	}

	public void cancel()
	{
		active.set(false);
	}
}
