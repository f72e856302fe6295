package app.sales;

/**
 * The tax identification type and number of a party, with its country: a Spanish party (country
 * ES or none) has a NIF, a foreign one a tax number of its country.
 */
public final class TaxIdPairField {

  /** Types of tax identification, as stored in TIPONIF. */
  private static final int NIF = 1;
  private static final int VAT_NUMBER = 2;

  private TaxIdPairField() {
  }

  public static TaxIdTypeField createTypeField() {
    TaxIdTypeField f = new TaxIdTypeField();
    f.addOption("NIF", NIF);
    f.addOption("NIF-IVA", VAT_NUMBER);
    f.addOption("Pasaporte", 3);
    f.addOption("Documento oficial del país", 4);
    f.addOption("Certificado de residencia", 5);
    f.addOption("Otro documento", 6);
    return f;
  }

  /**
   * When the country code changes, a Spanish code gives the NIF type and a foreign one turns a
   * NIF type into the VAT number type.
   */
  public static void bind(Object form, TaxIdTypeField type, NifField number, TextField countryCode, TextField country) {
    countryCode.addValidator(advance -> {
      Object code = countryCode.getObject();
      if (code == null || "ES".equals(code))
        type.setObject(NIF);
      else if (Integer.valueOf(NIF).equals(type.getObject()))
        type.setObject(VAT_NUMBER);
      return true;
    });
  }
}
