/*
 * Declares an empty package-private helper class in the sales package.
 */
package app.sales;

class PackingListHelper {
}
