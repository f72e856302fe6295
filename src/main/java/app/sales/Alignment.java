package app.sales;

/** Horizontal alignment of text in a printed cell. */
public enum Alignment {
  LEFT, CENTER, RIGHT
}
