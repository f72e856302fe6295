/*
 * Declares no members, so it holds no state and has no behavior.
 */
package app.sales;

class EmptyHolder2 {
}
