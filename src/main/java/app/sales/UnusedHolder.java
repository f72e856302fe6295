package app.sales;

/**
 * Has no members and no behaviour.
 * Holds no state or behavior.
 */
class UnusedHolder {}
