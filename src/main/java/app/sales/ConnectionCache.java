/*
 * Keeps CachedConnection entries by key in a HashMap and also threads them on a doubly linked list
 * ordered by last use, so expiry only has to look at the oldest end. get creates or refreshes an
 * entry and moves it to the newest end. remove and evictExpired unlink an entry and close it, and
 * clear closes everything. Every method takes the same LockProvider lock, so the map, the list
 * ends and the entry links change together, and entries are closed while that lock is held.
 */
package app.sales;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import lib.util.ConditionLock;
import lib.util.LockProvider;

class ConnectionCache {
    private final LockProvider lock = new LockProvider();
    /**
     * Raw map from key String to CachedConnection, kept holding the same entries as the list.
     */
    private final HashMap entries = new HashMap();
    // Doubly linked list ordered by last use: oldest -> ... -> newest
    private CachedConnection newest;
    /**
     * Both ends are null when the cache is empty, and a single entry is both oldest and newest.
     */
    private CachedConnection oldest;

    /**
     * True for any entry, opened or not; TicketBaiSender.clearRejection uses this to refuse a key
     * that already has an entry.
     */
    final boolean contains(String key) {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;
        try {
            return this.entries.containsKey(key);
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
     * Always returns an entry, creating an unopened one for a new key, and stamps lastUsed with
     * the current time. Because each stamped entry becomes newest, lastUsed rises from oldest to
     * newest as long as the clock does not go back.
     */
    final CachedConnection get(String key) {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;
        try {
            CachedConnection entry = (CachedConnection)this.entries.get(key);
            if (entry == null) {
                entry = new CachedConnection(key);
                this.entries.put(key, entry);
                entry.prev = this.newest;
                // The new entry is appended at the newest end, and on an empty cache it also
                // becomes oldest.
                this.newest = this.newest == null ? (this.oldest = entry) : (this.newest.next = entry);
            } else if (entry != this.newest) {
                // Move the entry to the newest end of the list
                entry.next.prev = entry.prev;
                // Since entry is not newest, its next is non-null; an oldest entry has no prev, so
                // only the oldest pointer moves. For example, with A, B, C from oldest and get(A),
                // B becomes oldest with no prev and A is linked after C.
                if (entry == this.oldest) {
                    this.oldest = entry.next;
                } else {
                    entry.prev.next = entry.next;
                }
                entry.next = null;
                entry.prev = this.newest;
                // Chained assignment: the old newest first links forward to entry, then entry
                // becomes newest.
                this.newest = this.newest.next = entry;
            }
            entry.lastUsed = System.currentTimeMillis();
            return entry;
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
     * Expects the key to be cached. It unlinks the entry and closes it in the finally, even if
     * unlinking throws.
     */
    final void remove(String key) throws SQLException {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;

        try {
            CachedConnection entry = (CachedConnection)this.entries.remove(key);

            Throwable entryError = null;
            try {
                assert entry.key.equals(key);

                // Each end is handled separately. A sole entry leaves both newest and oldest null,
                // while a middle entry gets its two neighbours linked to each other.
                if (this.newest == entry) {
                    this.newest = entry.prev;
                } else {
                    entry.next.prev = entry.prev;
                }

                if (this.oldest == entry) {
                    this.oldest = entry.next;
                } else {
                    entry.prev.next = entry.next;
                }

                entry.prev = entry.next = null;
            } catch (Throwable e) {
                entryError = e;
                throw e;
            } finally {
                if (entry != null) {
                    if (entryError != null) {
                        try {
                            entry.close();
                        } catch (Throwable suppressed) {
                            entryError.addSuppressed(suppressed);
                        }
                    } else {
                        entry.close();
                    }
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

    // Closes connections that have been idle for more than ten minutes
    final void evictExpired() throws SQLException {
        ConditionLock lock = this.lock.lock();
        Throwable error = null;

        try {
            // Entries stamped more than 600000 ms earlier expire. For example, at time 1,000,000
            // the deadline is 400,000, so an entry used at 399,999 is evicted and one used at
            // 400,000 stays.
            long deadline = System.currentTimeMillis() - 600000L;

            // Because the list is ordered by lastUsed, the scan stops at the first entry that is
            // still fresh.
            while (this.oldest != null && this.oldest.lastUsed < deadline) {
                CachedConnection entry = this.oldest;

                Throwable entryError = null;
                try {
                    // Map and list must agree; a mismatch raises AssertionError whether or not
                    // assertions are enabled.
                    if (entry != this.entries.remove(entry.key)) {
                        throw new AssertionError();
                    }

                    this.oldest = entry.next;
                    entry.next = null;
                    assert entry.prev == null;
                    // Evicting the last entry empties both ends.
                    if (this.oldest == null) {
                        this.newest = null;
                    } else {
                        this.oldest.prev = null;
                    }
                } catch (Throwable e) {
                    entryError = e;
                    throw e;
                } finally {
                    if (entry != null) {
                        if (entryError != null) {
                            try {
                                entry.close();
                            } catch (Throwable suppressed) {
                                entryError.addSuppressed(suppressed);
                            }
                        } else {
                            entry.close();
                        }
                    }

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
     * Closes every entry and swallows the SQLException of each close so the rest still get closed.
     * The outer finally empties the map and both ends even if locking or iterating throws.
     */
    final void clear() {
        try {
            ConditionLock lock = this.lock.lock();
            Throwable error = null;

            try {
                Iterator iterator = this.entries.values().iterator();

                while(iterator.hasNext()) {
                    CachedConnection entry = (CachedConnection)iterator.next();

                    try {
                        entry.prev = entry.next = null;
                        entry.close();
                    } catch (SQLException ignored) {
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
        } finally {
            this.entries.clear();
            this.oldest = this.newest = null;
        }

    }

}
