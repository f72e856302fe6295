package app.sales;

/**
 * Finds the font style that a page format names by its style name (NORMAL, SMALL...); an
 * unknown or empty name gives the normal style.
 */
public final class FontResolver {

  private FontResolver() {
  }

  public static FontStyle resolveFont(String name) {
    if (name != null && !name.isBlank())
      try {
        Object o = FontStyle.class.getField(name.trim().toUpperCase()).get(null);
        if (o instanceof FontStyle)
          return (FontStyle) o;
      } catch (ReflectiveOperationException x) {
        // Not a style name: the normal style is used.
      }
    return FontStyle.NORMAL;
  }
}
