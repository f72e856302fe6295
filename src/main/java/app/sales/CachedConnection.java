/*
 * Holds one lazily opened database connection and its ticket submitter for a key, and serves as a
 * node of ConnectionCache's doubly linked list. submit opens the connection on first use with
 * auto-commit off and reuses it afterwards. close releases the submitter and then the connection
 * and resets both fields, so a later submit opens a fresh pair.
 */
package app.sales;

import data.jdbc.ConnectionBase;
import java.sql.Connection;
import java.sql.SQLException;

final class CachedConnection implements AutoCloseable {
    /**
     * Key used both for the cache map and as the name passed to ConnectionBase.openConnection.
     */
    final String key;
    Connection connection;
    private TbaiTicketSender submitter;
    long lastUsed;
    /**
     * lastUsed, prev and next are written only by ConnectionCache, under its lock.
     */
    CachedConnection prev;
    CachedConnection next;

    CachedConnection(String key) {
        this.key = key;
    }

    final String submit(Integer code) throws SQLException {
        // The connection is opened lazily on first use
        if (this.submitter == null) {
            this.connection = ConnectionBase.openConnection(this.key, "DBA");
            // With auto-commit off, TicketBaiSender.send has to commit after each submit.
            this.connection.setAutoCommit(false);
            (this.submitter = new TbaiTicketSender()).setConnection(this.connection);
        }

        return this.submitter.send(code);
    }

    @Override
    public void close() throws SQLException {
        // Both fields are cleared before anything is closed. The connection is still closed in the
        // outer finally when closing the submitter throws, and a failure from that close is then
        // added as suppressed.
        Connection connection = this.connection;
        Throwable error = null;

        try {
            TbaiTicketSender submitter = this.submitter;
            Throwable submitterError = null;

            try {
                this.connection = null;
                this.submitter = null;
            } catch (Throwable e) {
                submitterError = e;
                throw e;
            } finally {
                if (submitter != null) {
                    if (submitterError != null) {
                        try {
                            submitter.close();
                        } catch (Throwable suppressed) {
                            submitterError.addSuppressed(suppressed);
                        }
                    } else {
                        submitter.close();
                    }
                }

            }
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (connection != null) {
                if (error != null) {
                    try {
                        connection.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                } else {
                    connection.close();
                }
            }

        }
    }

    @Override
    public String toString() {
        return this.key;
    }
}
