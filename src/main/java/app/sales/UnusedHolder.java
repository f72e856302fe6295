package app.sales;

/**
 * Has no members and no behaviour.
 */
class UnusedHolder {}
