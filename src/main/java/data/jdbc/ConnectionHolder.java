package data.jdbc;

import java.sql.Connection;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reserves a connection for the current thread until close, so that the statements of a block
 * are not mixed with those of another thread on the same connection. Reservations nest within a
 * thread.
 */
public final class ConnectionHolder implements AutoCloseable
{
	private static final WeakHashMap<Connection, ReentrantLock> locks = new WeakHashMap<>();

	private final ReentrantLock lock;

	public ConnectionHolder( Connection connection ) {
		synchronized( locks ) {
			lock = locks.computeIfAbsent( connection, c -> new ReentrantLock() );
		}
		lock.lock();
	}

	@Override
	public void close() {
		lock.unlock();
	}
}
