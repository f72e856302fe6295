package app.sales;

/**
 * Tax identification number (NIF, CIF, NIE or a foreign number): upper case, no spaces.
 */
public class NifField extends TextField {

  public NifField() {
    super(15, true);
  }
}
