package app.sales;

/**
 * Empty class with no members.
 */
class PriceCheckStub {

} // class PriceCheckStub
