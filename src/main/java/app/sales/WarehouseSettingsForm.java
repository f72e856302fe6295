package app.sales;

import java.sql.SQLException;

/**
 * Formulario de parámetros de gestión.
 */
class WarehouseSettingsForm extends BaseConfigDialog {
  /** Tipo de IVA por defecto. */
  private NumberField ivaTypeField = new NumberField(1);
  /**
   * Holds the VAT percentage, filled through the IVATIPOS lookup below; it is not a column of
   * PARGEST.
   */
  private DecimalField ivaDescField = new DecimalField(4, 2);

  /** Número de decimales en los precios de coste. */
  private NumberField decimalsCostField = new NumberField(1, false);

  /** Número de decimales en los precios de venta. */
  private NumberField decimalsSalesField = new NumberField(1, false);

  /** Número de decimales en las unidades en los artículos. */
  private NumberField decimalsUnitsField = new NumberField(1, false);

  /** Tamaño de la medida en los artículos. */
  private NumberField measureSizeField = new NumberField(2, false);

  /** Fecha de bloqueo de almacén. */
  private DateField lockDateField = new DateField();

  /** Días permitidos hacia atrás a partir de la fecha actual. */
  private NumberField allowedDaysField = new NumberField(3, false);

  /** Días permitidos a partir de la fecha actual. */
  private NumberField backDaysField = new NumberField(3, false);

  /** Búsqueda de artículos por código. */
  private CheckBox searchByCodeCheck = new CheckBox("B\u00fasqueda de art\u00edculos por c\u00f3digo");

  /** El diálogo padre. */
  final ShippingConfigForm parentDialog;

  /**
   * El constructor.
   */
  WarehouseSettingsForm(ShippingConfigForm parentDialog) {
    super(parentDialog, "PARGEST",
      "Configuraci\u00f3n de almac\u00e9n");

    this.parentDialog = parentDialog;

    setEditable(true);

    buildFields();
    buildLayout();
  }

  /**
   * Construye y dispone los campos del diálogo.
   */
  private void buildFields() {
    FieldMap fields = getFieldMap();
    fields.add("CODIGO");
    fields.put("TIPOIVA", ivaTypeField);
    fields.put("ESCALAC", decimalsCostField);
    fields.put("ESCALAV", decimalsSalesField);
    fields.put("ESCALAU", decimalsUnitsField);
    fields.put("MEDIDAW", measureSizeField);
    fields.put("BUSCODART", searchByCodeCheck);
    fields.put("FECHABLOQ", lockDateField);
    fields.put("FECHATRAS", allowedDaysField);
    fields.put("FECHADIAS", backDaysField);

    // PARGEST is keyed by CODIGO, so the form edits one row.
    setKeyFields("CODIGO");

    FieldMap ivaFields = new FieldMap();
    ivaFields.put("CODIGO", ivaTypeField);
    ivaFields.put("PORCENT", ivaDescField);
    // Looks up the VAT type in IVATIPOS and fills in both the code and its percentage.
    addLookup("CODIGO", ivaFields,
	"IVATIPOS", "Tipo de IVA por defecto");

    setDefault(decimalsCostField, 2);
    setDefault(decimalsSalesField, 2);
    // A new record defaults to 0 unit decimals.
    setDefault(decimalsUnitsField, (Integer) 0);
    // The check allows 0 to 3 unit decimals; anything else is rejected with an SQLException.
    addValidation(decimalsUnitsField, () -> {
      int d = (Integer) decimalsUnitsField.getObject();
      if (d < 0 || d > 3) {
	throw new SQLException("El n\u00famero de decimales en las unidades de los art\u00edculos debe estar entre 0 y 3.");
      }
    });
    setDefault(measureSizeField, (Integer) 3);
    // The measure size must be 3 to 10 characters, and 3 is also the default.
    addValidation(measureSizeField, () -> {
      int m = (Integer) measureSizeField.getObject();
      if (m < 3 || m > 10) {
	throw new SQLException("El n\u00famero de caracteres en la medida de los art\u00edculos debe estar entre 3 y 10.");
      }
    });
  }

  /*
   * Construye el layout del panel.
   */
  private void buildLayout() {
    FormPanel2 p0 = new FormPanel2();
    p0.addRow("Tipo de IVA por defecto:",
	 ivaTypeField, ivaDescField);
    p0.addRow("%");
    p0.addRow("N\u00ba de decimales:",
	 decimalsCostField, "en precios de coste");
    p0.addRow("''  :",
	 decimalsSalesField, "en precios de venta");
    p0.addRow("''  :",
	 decimalsUnitsField, "en unidades de art\u00edculos");
    p0.addRow("Tama\u00f1o de medida de art\u00edculos:",
	 measureSizeField, "caracteres");
    p0.addRow("", searchByCodeCheck);
    p0.addGap(4);
    p0.addRow("Fecha de bloqueo de almac\u00e9n:", lockDateField);
    p0.addRow("D\u00edas permitidos:",
	 allowedDaysField, "hacia atr\u00e1s a partir de la fecha actual");
    p0.addRow("''  :",
	 backDaysField, "a partir de la fecha actual");

    getContentPanel().add(p0);
  }

  @Override
  public void update() throws java.io.EOFException, java.io.FileNotFoundException, java.io.InterruptedIOException,
      java.io.UnsupportedEncodingException, java.net.SocketException, java.sql.SQLException {
    // The save stops when fewer unit decimals are not confirmed.
    if (confirmUnitScale())
      super.update();
  }

  private boolean confirmUnitScale() {
    Integer d = decimalsUnitsField.getInteger();
    // Compares against the ESCALAU value read through getCurrentFieldMap(), so it can tell a lowered decimal
    // count.
    Integer p = (Integer) getCurrentFieldMap().getValue("ESCALAU");
    String question =
	"Ha seleccionado un n\u00famero de decimales para las unidades de art\u00edculos infe" +
	"rior al anterior.\n\n\u00bfDesea continuar?";

    // Lowering the unit decimals asks for confirmation; the save stops if the user says No. A null
    // on either side skips the question.
    if (d != null && p != null && d.intValue() < p.intValue() &&
	!Dialogs.confirm(parentDialog, "Configuraci\u00f3n de almac\u00e9n",
		question, "S\u00ed", "No", Dialogs.QUESTION)) {
      return false;
    }
    
    return true;
  }
}
