package app.sales;

/**
 * Has no members; it serves only as a type.
 */
class ReportMarker {
}
