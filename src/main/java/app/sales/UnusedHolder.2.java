package app.sales;

/**
 * Holds no state or behavior.
 */
class UnusedHolder { }
