package app.sales;

import java.awt.BorderLayout;

/**
 * Formulario de parámetros del TPV.
 */
public class PosSettingsForm extends BaseWindow {
  /** Concepto de cobro en efectivo. */
  private TextField cashConceptCode = new NumberField(3);
  private TextField cashConceptDesc = new TextField(15);

  /** Concepto de cobro con tarjeta. */
  private TextField cardConceptCode = new NumberField(3);
  private TextField cardConceptDesc = new TextField(15);

  /** Concepto de cobros y pagos varios. */
  private TextField miscConceptCode = new NumberField(3);
  private TextField miscConceptDesc = new TextField(15);

  /** Concepto de cierre. */
  private TextField closeConceptCode = new NumberField(3);
  private TextField closeConceptDesc = new TextField(15);

  /** Serie del albarán de canje. */
  private TextField exchangeNoteSeries = new TextField(2);
  private TextField exchangeNoteSeriesDesc = new TextField(30);

  /** Serie de la factura canjeada. */
  private TextField rectifiedInvoiceSeries = new TextField(2);
  private TextField rectifiedInvoiceSeriesDesc = new TextField(30);

  /**
   * El constructor.
   */
  public PosSettingsForm(AppContext context) {
    super(context);
    
    buildPosConcepts();
    buildSettingsPanels();
  }

  /**
   * Construye el diálogo de conceptos del TPV.
   */
  private void buildPosConcepts() {
    BaseConfigDialog dialog = new BaseConfigDialog(
      this, "PARTPV", "Par\u00e1metros del punto de venta");
    // Calls e(true) on the dialog before its fields are added.
    dialog.e(true);

    FieldMap fields = dialog.getFieldMap();
    fields.add("CODIGO");
    fields.put("CONEFECTIVO", cashConceptCode);
    fields.put("CONTARJETA", cardConceptCode);
    fields.put("CONVARIOS", miscConceptCode);
    fields.put("CONCIERRE", closeConceptCode);
    fields.put("ALBSCANJE", exchangeNoteSeries);
    fields.put("IVASCANJEADA", rectifiedInvoiceSeries);

    // PARTPV is keyed by CODIGO, so it holds one row.
    dialog.setKeyFields("CODIGO");

    String fieldLabel = "Concepto de cobro en efectivo";

    dialog.addNameLookup(
	cashConceptCode, cashConceptDesc,
	"CONCONT", fieldLabel);

    // All four concepts look up CONCONT; each is bound to the lookup and then given its label by
    // setLabel(...).
    dialog.setLabel(cashConceptCode, fieldLabel);

    fieldLabel = "Concepto de cobro con tarjeta";

    dialog.addNameLookup(
	cardConceptCode, cardConceptDesc,
	"CONCONT", fieldLabel);

    dialog.setLabel(cardConceptCode, fieldLabel);

    fieldLabel = "Concepto de cobros y pagos varios";

    dialog.addNameLookup(
	miscConceptCode, miscConceptDesc,
	"CONCONT", fieldLabel);

    dialog.setLabel(miscConceptCode, fieldLabel);

    fieldLabel = "Concepto de cierre";

    dialog.addNameLookup(
	closeConceptCode, closeConceptDesc,
	"CONCONT", fieldLabel);

    dialog.setLabel(closeConceptCode, fieldLabel);

    // Unlike the concepts, the series fields get only the lookup and no setLabel(...) call.
    dialog.addNameLookup(
	exchangeNoteSeries, exchangeNoteSeriesDesc,
	"VENSERIES", "Serie del albar\u00e1n de canje");

    dialog.addNameLookup(
	rectifiedInvoiceSeries, rectifiedInvoiceSeriesDesc,
	"IVASREP", "Serie de la factura canjeada");
  }

  /**
   * Construye los paneles de parámetros de configuración.
   */
  private void buildSettingsPanels() {
    // The concept panel is added only when Session.hasAccounting() is true; the series panel is always added.
    if (Session.hasAccounting()) {
      FormPanel2 p1 = new FormPanel2();
      p1.setBorder(new FormBorder());

      p1.addRow("Concepto de cobro en efectivo:",
	   cashConceptCode, cashConceptDesc);

      p1.addRow("Concepto de cobro con tarjeta:",
	   cardConceptCode, cardConceptDesc);

      p1.addRow("Concepto de cobros y pagos varios:",
	   miscConceptCode, miscConceptDesc);

      p1.addRow("Concepto de cierre:",
	   closeConceptCode, closeConceptDesc);

      getContentPane().add(p1, BorderLayout.NORTH);
    }

    // Facturas recapitulativas.
    FormPanel2 p2 = new FormPanel2();
    p2.setBorder(new FormBorder("Facturas recapitulativas"));

    p2.addRow("Serie de albar\u00e1n de canje:",
	 exchangeNoteSeries, exchangeNoteSeriesDesc);

    p2.addRow("Serie de factura canjeada:",
	 rectifiedInvoiceSeries, rectifiedInvoiceSeriesDesc);

    getContentPane().add(p2, BorderLayout.CENTER);
  }
}
