/*
 * Immutable pair of a cache key and the ticket code queued for it.
 */
package app.sales;

final class PendingTicket {
    final String key;
    final Integer code;

    PendingTicket(String key, Integer code) {
        this.key = key;
        this.code = code;
    }
}
