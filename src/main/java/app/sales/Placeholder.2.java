package app.sales;

/**
 * Empty package-private class.
 */
class Placeholder {}
