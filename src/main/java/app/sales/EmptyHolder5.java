/*
 * Declares an empty package-private class that has no fields or methods.
 */
package app.sales;

class EmptyHolder5 {
}
