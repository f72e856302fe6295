/*
 * Empty package-private class; it declares no fields, methods or constructors.
 */
package app.sales;

class SpareHolderD {
}
