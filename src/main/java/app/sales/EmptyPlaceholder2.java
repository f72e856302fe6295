/*
 * A package-level class with no members or behaviour.
 */
package app.sales;

class EmptyPlaceholder2 { }
