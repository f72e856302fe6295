package app.sales;

/**
 * Class with no members.
 */
class EmptyBlock {
}

// end of file

// package:    apl
// file:       EmptyBlock.java
