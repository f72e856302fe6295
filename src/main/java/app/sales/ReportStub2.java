package app.sales;

/**
 * Empty class with no members.
 */
class ReportStub2 {

} // class ReportStub2
