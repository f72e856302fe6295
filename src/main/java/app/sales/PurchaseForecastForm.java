/*
 * Window for purchase forecasts that stores the company session and the management parameters,
 * then creates a ForecastEditor for them; it also supplies the COMPREVISION list descriptor.
 */
package app.sales;

public class PurchaseForecastForm extends BaseWindow {

  Session company;
  ManagementParams parameters;

  public PurchaseForecastForm(AppContext appContext, ManagementParams params) {
    super(appContext);
    // Both fields are assigned before the editor is created because its constructor reads
    // owner.company and owner.parameters.
    this.company = params.getGeneralParams();
    this.parameters = params;
    new ForecastEditor(this);
  }

  public static FormDescriptor createForecastTable(AppContext appContext, ManagementParams params) {
    FormDescriptor form = new FormDescriptor(appContext, "Previsiones de compra", "COMPREVISION",
        "CODIGO");
    form.addSortedNumberColumn("CODIGO", "Código", 6, "CODIGO");
    // Sorting on article orders rows by article, then supplier, then code.
    form.addSortedTextColumn("ARTICULO", "", 15, "ARTICULO,PROVEEDOR,CODIGO");
    form.addJoin("ARTICULO", "CODIGO", "ARTICULOS A");
    form.addNameColumn("A.NOMBRE", "Artículo", 35);
    ScaledNumberField.addGridColumn(form, "UNIDADES", " Unidades ", 8, params);
    form.addSortedNumberColumn("PROVEEDOR", " Proveedor ", params.getCompanyCode(),
        "PROVEEDOR,ARTICULO,CODIGO");
    form.addDateColumn("FECHA", "Fecha");

    form.addLookup("ARTICULO", "CODIGO", appContext.findDescriptor("ARTICULOS"), new Object[0]);

    form.addJoin("PROVEEDOR", "CODIGO", "PROVEEDORES P");
    // Filters on the joined supplier's TIPO, which the supplier lookup below fills together with
    // the code.
    form.addFilter("P.TIPO");

    form.addLookup("P.TIPO,PROVEEDOR", "TIPO,CODIGO", appContext.findDescriptor("PROVEEDORES"),
        new Object[] {"P"});
    return form;
  }

}
