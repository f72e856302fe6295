package app.sales;

/**
 * Rules of the Spanish tax identification numbers (NIF): DNI, NIE, the K/L/M numbers of natural
 * persons and the CIF of legal persons.
 */
public final class TaxIdChecker {

  private static final String DNI_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";
  private static final String CIF_LETTERS = "JABCDEFGHI";

  private TaxIdChecker() {
  }

  /**
   * A DNI, a NIE or a K/L/M number is a natural person's; a CIF or anything else is not.
   */
  public static boolean isNaturalPerson(String taxId) {
    String s = normalize(taxId);
    if (s.isEmpty())
      return false;
    char c = s.charAt(0);
    return Character.isDigit(c) || "XYZKLM".indexOf(c) >= 0;
  }

  /**
   * Whether the number has a valid form and control character.
   */
  public static boolean isValid(String taxId) {
    String s = normalize(taxId);
    if (s.length() != 9 || !digits(s, 1, 8))
      return false;
    char first = s.charAt(0), last = s.charAt(8);
    if (Character.isDigit(first) || "XYZKLM".indexOf(first) >= 0) {
      String number = "XYZ".indexOf(first) >= 0 ? "XYZ".indexOf(first) + s.substring(1, 8)
          : Character.isDigit(first) ? s.substring(0, 8) : s.substring(1, 8);
      if (!digits(number, 0, number.length()))
        return false;
      return DNI_LETTERS.charAt(Integer.parseInt(number) % 23) == last;
    }
    if ("ABCDEFGHJNPQRSUVW".indexOf(first) < 0)
      return false;
    int sum = 0;
    for (int i = 1; i < 8; i++) {
      int d = s.charAt(i) - '0';
      if (i % 2 == 1) {
        d *= 2;
        d = d / 10 + d % 10;
      }
      sum += d;
    }
    int control = (10 - sum % 10) % 10;
    return last == (char) ('0' + control) || last == CIF_LETTERS.charAt(control);
  }

  private static String normalize(String taxId) {
    return taxId == null ? "" : taxId.replace(" ", "").replace("-", "").trim().toUpperCase();
  }

  private static boolean digits(String s, int from, int to) {
    for (int i = from; i < to; i++)
      if (!Character.isDigit(s.charAt(i)))
        return false;
    return true;
  }
}
