/*
 * Declares an empty package-private class with no members.
 */
package lib.util;

class ExpressionPlaceholder {

}
