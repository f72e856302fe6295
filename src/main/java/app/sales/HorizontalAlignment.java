package app.sales;

/** Other name of the {@link Alignment} values, used by some pages. */
public final class HorizontalAlignment {

  public static final Alignment LEFT = Alignment.LEFT;
  public static final Alignment CENTER = Alignment.CENTER;
  public static final Alignment RIGHT = Alignment.RIGHT;

  private HorizontalAlignment() {
  }
}
