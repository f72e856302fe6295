package app.sales;

/**
 * Empty class with no members.
 * Empty package-private class.
 */
class Placeholder {
}
