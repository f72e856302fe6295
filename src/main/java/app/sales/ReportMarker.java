package app.sales;

/**
 * Empty class with no members.
 * Has no members; it serves only as a type.
 */
class ReportMarker {
}
