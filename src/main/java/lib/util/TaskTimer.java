/*
 * Runs a task on its own daemon thread, either once after a delay or repeatedly. nextTime holds
 * when the last run finished, or a start offset. The loop sleeps until nextTime plus period, runs
 * the task, then stamps nextTime with the current time, so each period counts from the end of the
 * previous run. cancel clears running and interrupts the sleep, while setNextTime and resetTimer
 * move the next run.
 */
package lib.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class TaskTimer {
  private final long period;
  private final Runnable task;
  private final Thread thread;
  private final AtomicBoolean running;
  private final AtomicLong nextTime;

  private TaskTimer(long delay, long period, Runnable task) {
    super();

    long currentTime = System.currentTimeMillis();

    if (delay < 0)
      throw new IllegalArgumentException("'delay' < 0");

    // Rejects a delay whose sum with the current time overflows past Long.MAX_VALUE.
    if (delay + currentTime < 0)
      throw new IllegalArgumentException("'delay' demasiado grande");

    if (task == null)
      throw new NullPointerException("'task' null");

    this.running = new AtomicBoolean(true);
    // Stored one period early because the loop adds period back, so the first run falls at
    // currentTime + delay.
    this.nextTime = new AtomicLong(currentTime + delay - period);
    this.period = period;
    this.task = task;
    this.thread = ThreadSupport.startThread(this::loop);
  }

  public static TaskTimer scheduleOnce(long delay, Runnable task) {
    return new TaskTimer(delay, 0, task);
  }

  public static TaskTimer schedulePeriodic(long delay, long period, Runnable task) {
    if (period <= 0)
      throw new IllegalArgumentException("'period' <= 0");

    return new TaskTimer(delay, period, task);
  }

  public void cancel() {
    running.set(false);
    thread.interrupt();
  }

  // restarts the period count from now
  public void resetTimer() {
    setNextTime(System.currentTimeMillis());
  }

  public void setNextTime(long time) {
    nextTime.set(time);
  }

  private long getNextTime() {
    return nextTime.get();
  }

  private void loop() {
    try {
      while (true) {
        if (running.get()) {
          long currentTime = System.currentTimeMillis();
          long nextTime = getNextTime() + period;

          if (nextTime > currentTime) {
            Thread.sleep(nextTime - currentTime);
            continue;
          }
        }

        // Checked again so a timer cancelled before the wait stops without running the task.
        if (!running.get())
          break;

        task.run();
        resetTimer();

        // A one-shot timer has period 0 and stops after its single run.
        if (period == 0)
          break;
      }
    }
    catch (InterruptedException ignore) {
      // cancelled
    }
  }
}
