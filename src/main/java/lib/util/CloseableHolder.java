/*
 * Owns at most one AutoCloseable, which can be swapped or dropped before close. Close shuts the
 * held resource and then forgets it.
 */
package lib.util;

import java.io.IOException;
import java.sql.SQLException;

public class CloseableHolder implements AutoCloseable {
	private AutoCloseable resource;

	public CloseableHolder() {

	}

	public CloseableHolder(AutoCloseable resource) {
		this.resource = resource;
	}

	public void setResource(AutoCloseable resource) {
		this.resource = resource;
	}

	public void clearResource() {
		resource = null;
	}

	@Override
	public void close() throws IOException, SQLException {
		try {

			if (resource != null) {
				try {
					resource.close();
				} finally {
					// Cleared in finally, so a second close does nothing even when the first close
					// threw.
					resource = null;
				}
			}
		} catch (Throwable cause) {
			// Any throwable is rethrown unchanged, checked or not, without being wrapped.
			throw sneakyThrow(cause);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
		throw (T) cause;
	}
}
