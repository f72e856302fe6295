package app.sales;

/**
 * Declares no members; it only adds a type name to the package.
 */
class EmptyHolderB2 {}
