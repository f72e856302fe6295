/*
 * Contract for executing Runnable commands and reporting whether the runner is active.
 */
package lib.util;

public interface TaskRunner {
	void execute(Runnable cmd);

	boolean isRunning();
}
