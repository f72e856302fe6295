package app.sales;

import java.awt.Color;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;

/**
 * Parameters for sales by period. The result is detailed by hour band (H) or by weekday (D).
 */
class PeriodSalesParams extends FilterDialog {
  // Campos de edición del almacén y la caja seleccionados:
  private TextField warehouseFilter = new NumberField(3);
  private TextField warehouseNameFilter = new TextField(40);
  private TextField registerFilter = new NumberField(2);
  private TextField registerNameFilter = new TextField(30);
  // Representan las fechas del intervalo a consultar:
  private DateField dateFromFilter = new DateField();
  private DateField dateToFilter = new DateField();
  private CheckBox includeNotes = new CheckBox("Incluir notas");
  private ChoiceField detailFilter = new ChoiceField(false);
  private AmountField documentColor = new AmountField();
  private AmountField unitsColor = new AmountField();
  private AmountField ticketColor = new AmountField();

  final PeriodSalesReport report;

  /**
   * Inicializa los campos y propiedades de la pantalla de configuración del informe de
   * ventas por periodo.
   * 
   * @param report El objeto {@link PeriodSalesReport} al que se asocia el objeto.
   */
  public PeriodSalesParams(PeriodSalesReport report) {
    super(report);
    this.report = report;
    detailFilter.reset();
    detailFilter.addOption("Franja horaria", "H");
    detailFilter.addOption("Días de la semana", "D");
    addFilters();
    buildLayout();
  }

  private void addFilters() {
    FieldMap params = getParams();
    // Asociamos los parámetros para la consulta de los datos:
    params.put("ALMACEN", warehouseFilter);
    params.put("A.NOMBRE", warehouseNameFilter);
    params.put("CAJA", registerFilter);
    params.put("C.NOMBRE", registerNameFilter);
    params.put("FECHAINI", dateFromFilter);
    params.put("FECHAFIN", dateToFilter);
    params.put("NOTAS", includeNotes);
    params.put("DETALLE", detailFilter);
    params.put("COLORDOC", documentColor);
    params.put("COLORUDS", unitsColor);
    params.put("COLORTIC", ticketColor);
    // Completamos la información de los campos asociando el nombre del almacén y de la caja:
    bindLookup(warehouseFilter, warehouseNameFilter, "ALMACENES", "Almacén");
    FieldMap registerParams = new FieldMap();
    registerParams.put("ALMACEN", warehouseFilter);
    registerParams.put("NUMERO", registerFilter);
    registerParams.put("NOMBRE", registerNameFilter);
    bindCompositeLookup("ALMACEN,NUMERO", registerParams, "CAJASPV", "Caja");
    bindCompositeKey("NUMERO", registerParams, "CAJASPV");
    // Instalamos los manejadores para validar los parámetros:
    addValidator(warehouseFilter, "Almacén");
    addValidator(registerFilter, "Caja");
    // Ponemos como intervalo inicial el año en curso:
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.set(Calendar.DATE, 1);
    calendar.set(Calendar.MONTH, 0);
    setValue(dateFromFilter, new XDate(calendar));
    calendar.set(Calendar.MONTH, 11);
    calendar.set(Calendar.DATE, 31);
    setValue(dateToFilter, new XDate(calendar));
    // Por defecto se incluyen las notas:
    setDefault(includeNotes, true);
    // Definimos los colores iniciales:
    setDefault(documentColor, new Color(0xbfdfff).getRGB());
    setDefault(unitsColor, new Color(0xffdfbf).getRGB());
    setDefault(ticketColor, new Color(0xdfbfdf).getRGB());
    useColorEditor(documentColor);
    useColorEditor(unitsColor);
    useColorEditor(ticketColor);
  }

  private void buildLayout() {
    FormLayoutPanel form = new FormLayoutPanel();
    form.addLookupRow("Almacén:", warehouseFilter, warehouseNameFilter);
    form.addLookupRow("Caja:", registerFilter, registerNameFilter);
    form.addRow("Fecha inicio:", dateFromFilter);
    form.addToRow(" Fin:", dateToFilter);
    form.addGap(4);
    form.addRow("", includeNotes);
    form.addGap(4);
    form.addRow("Detalle:", detailFilter);
    form.addGap(4);
    form.addRow("Documentos:", documentColor);
    form.addToRow(" Unidades:", unitsColor);
    form.addToRow(" Importes:", ticketColor);
    form.addGap(4);
    form.addRow("Destino:", report.destinationSelector(true));
    getContentPane().add(form);
  }
}
