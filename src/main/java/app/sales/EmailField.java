package app.sales;

/**
 * E-mail address field: lower and upper case are kept, and several addresses may be given
 * separated by ';' or ','. An address without a name, an '@' and a domain with a dot is refused.
 */
public class EmailField extends TextField {

  private final String name;

  /**
   * @param owner the form of the field
   * @param name what the field holds, for the error message
   */
  public EmailField(Object owner, String name) {
    super(40);
    this.name = name;
    setUppercase(false);
    setLimitLength(false);
  }

  @Override
  protected Object parse(String text) {
    Object v = super.parse(text);
    if (v != null)
      for (String a : ((String) v).split("[;,]"))
        if (!a.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+"))
          throw new IllegalArgumentException("El " + name + " no es válido: " + a.trim());
    return v;
  }
}
