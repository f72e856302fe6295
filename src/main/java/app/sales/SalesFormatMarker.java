/*
 * Declares an empty package-private class with no members or behavior.
 */
package app.sales;

class SalesFormatMarker {
}
