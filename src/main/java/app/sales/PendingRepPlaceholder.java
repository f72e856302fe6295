/*
 * Empty package-private class with no fields or methods.
 */
package app.sales;

class PendingRepPlaceholder
{
}
