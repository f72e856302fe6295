/*
 * Package-private class with no fields or methods.
 */
package app.sales;

class InvoiceUnit {
}
