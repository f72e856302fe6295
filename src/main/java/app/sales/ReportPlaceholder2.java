/*
 * Declares an empty package-private class in the sales package, with no members.
 */
package app.sales;

class ReportPlaceholder2 { }
