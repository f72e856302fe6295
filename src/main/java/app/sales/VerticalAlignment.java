package app.sales;

/** Vertical alignment of text in a printed cell. */
public enum VerticalAlignment {
  TOP, CENTER, BOTTOM
}
