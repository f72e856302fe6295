/*
 * Declares an empty package-private class with no members.
 */
package data.jdbc;

class NullHelper
{
}
