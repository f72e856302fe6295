/*
 * A Runnable whose run loop submits queued ticket codes through per-key cached connections and
 * keeps a failure report per key. enqueue adds work and wakes the loop. run takes tickets one at a
 * time, evicts idle connections and calls send. A failed send stores a report, drops that key's
 * queued tickets and blocks further enqueues for the key until clearRejection. If the loop itself
 * throws, the service is marked down for good, the queue is emptied and all cached connections are
 * closed, and the other methods then report the stored cause.
 */
package app.sales;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import lib.util.ConditionLock;
import lib.util.LockProvider;

final class TicketBaiSender implements Runnable {
    private final ConnectionCache cache = new ConnectionCache();
    /**
     * Maps a key to its failure report; enqueue refuses any key present here.
     */
    private final HashMap errors = new HashMap();
    private final LinkedList queue = new LinkedList();
    private final LockProvider lock = new LockProvider();
    /**
     * Cleared only when run fails and never set back to true.
     */
    private boolean running = true;
    private Throwable failure;

    public void run() {
        try {
            while (true) {
                PendingTicket ticket = null;

                while (ticket == null) {
                    ConditionLock lock = this.lock.lock();
                    Throwable error = null;

                    try {
                        if (this.queue.isEmpty()) {
                            // Waits up to 600000 ms for the signal from enqueue. A wakeup with an
                            // empty queue just loops and checks again.
                            lock.awaitMillis(600000L);
                        } else {
                            ticket = (PendingTicket) this.queue.removeFirst();
                        }
                    } catch (Throwable e) {
                        error = e;
                        throw e;
                    } finally {
                        if (lock != null) {
                            if (error != null) {
                                try {
                                    lock.close();
                                } catch (Throwable suppressed) {
                                    error.addSuppressed(suppressed);
                                }
                            } else {
                                lock.close();
                            }
                        }

                    }

                    // Eviction runs outside the sender lock after every wait or dequeue, so idle
                    // connections get closed even when no tickets arrive.
                    this.cache.evictExpired();
                }

                this.send(ticket);
            }
        } catch (Throwable cause) {
            // Any Throwable escaping the loop, including one from evictExpired or from
            // recordFailure inside send, stops the service. The cause is kept for
            // serviceDownMessage and the queued tickets are discarded.
            ConditionLock lock = this.lock.lock();
            Throwable error = null;

            try {
                this.running = false;
                this.failure = cause;
                this.queue.clear();
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (lock != null) {
                    if (error != null) {
                        try {
                            lock.close();
                        } catch (Throwable suppressed) {
                            error.addSuppressed(suppressed);
                        }
                    } else {
                        lock.close();
                    }
                }

            }
        } finally {
            this.cache.clear();
        }

    }

    /**
     * A null from submit counts as a rejection and is turned into an SQLException naming the
     * ticket, so it follows the same path as any other failure. The commit in finally runs whether
     * submit returned or threw, so the submitter's work is committed before the failure is
     * recorded. AssertionError is also caught, so an unknown TIPO is recorded for the key instead
     * of stopping the loop.
     */
    private void send(PendingTicket ticket) throws SQLException {
        try {
            CachedConnection entry = this.cache.get(ticket.key);

            try {
                if (entry.submit(ticket.code) == null) {
                    String description = this.describeTicket(entry.connection, ticket.code);
                    throw new SQLException("Se ha rechazado " + description + ".");
                }
            } finally {
                entry.connection.commit();
            }

        } catch (AssertionError | Exception e) {
            this.recordFailure(ticket.key, e);
        }
    }

    /**
     * Looks the ticket up by CODIGO and builds ANYO-ALMACEN.CAJA.NUMERO after a prefix chosen by
     * TIPO. For example, TIPO T with 5, 1, 2 and 45 gives "el ticket 5-1.2.45".
     */
    private String describeTicket(Connection connection, Integer code) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("SELECT ANYO,ALMACEN,CAJA,TIPO,NUMERO FROM TICKETS WHERE CODIGO=?");
        Throwable error = null;

        try {
            statement.setObject(1, code);
            ResultSet result = statement.executeQuery();
            result.next();
            StringBuilder builder = new StringBuilder();
            switch (result.getString("TIPO")) {
                case "F":
                    builder.append("la factura ");
                    break;
                case "T":
                    builder.append("el ticket ");
                    break;
                default:
                    // Any other TIPO raises AssertionError, which send records as the key's
                    // failure.
                    throw new AssertionError();
            }

            builder.append(result.getObject("ANYO")).append('-');
            builder.append(result.getObject("ALMACEN")).append('.');
            builder.append(result.getObject("CAJA")).append('.');
            builder.append(result.getObject("NUMERO"));
            return builder.toString();
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (statement != null) {
                if (error != null) {
                    try {
                        statement.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                } else {
                    statement.close();
                }
            }

        }
    }

    // Stores the error for the key and drops its queued tickets
    private void recordFailure(String key, Throwable cause) throws SQLException {
        String message = cause.getMessage();
        if (message == null) {
            message = cause.toString();
        }

        // The report is the message, a #StackTrace# marker line and the full trace, and it is
        // built before the lock is taken.
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writer.println(message);
        writer.println("#StackTrace#");
        cause.printStackTrace(writer);
        String report = stringWriter.toString();
        ConditionLock lock = this.lock.lock();
        Throwable error = null;

        try {
            // Removing the cache entry closes its connection. All three steps run under the lock,
            // so enqueue cannot add a ticket for this key between storing the error and purging
            // the queue.
            this.cache.remove(key);
            this.errors.put(key, report);
            Iterator iterator = this.queue.iterator();

            while (iterator.hasNext()) {
                PendingTicket ticket = (PendingTicket) iterator.next();
                if (ticket.key.equals(key)) {
                    iterator.remove();
                }
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                } else {
                    lock.close();
                }
            }

        }

    }

    /**
     * While running, returns the stored report, or null when the key has none. Once the service is
     * down, every key gets the service-down message.
     */
    String getError(String key) {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;

        String message;
        try {
            message = this.running ? (String) this.errors.get(key) : this.serviceDownMessage();
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                } else {
                    lock.close();
                }
            }

        }

        return message;
    }

    void enqueue(String key, Integer code) {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;

        try {
            // Tickets are dropped silently while the service is down or the key has a recorded
            // error.
            if (this.running && !this.errors.containsKey(key)) {
                this.queue.add(new PendingTicket(key, code));
                lock.signalAll();
            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                } else {
                    lock.close();
                }
            }

        }

    }

    /**
     * Returns false when the key already has a cache entry. Otherwise it creates an unopened
     * entry, removes any stored error so enqueue accepts the key again, and returns true. It
     * throws while the service is down, and the cache calls take the cache's own lock inside this
     * one.
     */
    final boolean clearRejection(String key) throws SQLException {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;

        boolean result;
        try {
            if (!this.running) {
                throw new SQLException(this.serviceDownMessage());
            }

            if (this.cache.contains(key)) {
                result = false;
                return result;
            }

            this.cache.get(key);
            this.errors.remove(key);
            result = true;
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                } else {
                    lock.close();
                }
            }

        }

        return result;
    }

    /**
     * Builds the fixed inactive-service line, followed by the marker and the stored failure's
     * stack trace when there is one; both callers hold the lock.
     */
    private String serviceDownMessage() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writer.println("ERROR: el servicio de envío a TicketBAI está inactivo.");
        if (this.failure != null) {
            writer.println("#StackTrace#");
            this.failure.printStackTrace(writer);
        }

        return stringWriter.toString();
    }
}
