/*
 * Empty package-private class with no fields or methods.
 */
package lib.util;

class Placeholder {

}
