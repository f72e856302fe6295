/*
 * Builds note 10 of the annual report, on income and expenses, in three parts: revenue, supplies
 * and social charges. Each part adds a text stored on the report and then its own panel. Revenue
 * and supplies each end in a total row tied to its rows by report.addSum, once per column. The
 * social charges table has one row and no total.
 */
package app.sales;

class IncomeAndExpensesNote extends NoteSection {

  final AnnualReport report;

  IncomeAndExpensesNote(AnnualReport report) {
    super(report, "10. Ingresos y gastos");
    this.report = report;

    report.revenueText = addText("CifraNegocios",
      "10.1. Cifra de negocios",
      "la distribución del importe neto de la cifra de negocios correspondiente al ejercicio\u00a0actual y "+
      "al anterior distribuida por categorías de actividades es la siguiente."
    );

    // Declared with var and not final, because the variable is reassigned to a new panel for each
    // of the three tables.
    var panel = createPanel();
    addHeading(panel, "Cifra de negocios");
    addRow(panel, "Ventas de mercaderías:", report.goodsSalesCurrent, report.goodsSalesPrevious);
    addRow(panel, "Prestación de servicios:", report.servicesCurrent, report.servicesPrevious);
    // Example: goods sales 800 and services 200 give a revenue total of 1000 in that column.
    addRow(panel, "Total:", report.revenueTotalCurrent, report.revenueTotalPrevious);
    // the first field holds the sum of the remaining ones
    report.addSum(
        new DecimalField[]{report.revenueTotalCurrent, report.goodsSalesCurrent, report.servicesCurrent}
    );
    report.addSum(
        new DecimalField[]{report.revenueTotalPrevious, report.goodsSalesPrevious, report.servicesPrevious}
    );
    addPanel(panel);

    report.suppliesText = addText("Aprovisionamientos",
      "10.2. Aprovisionamientos",
      "El desglose de las partidas de aprovisionamiento, distinguiendo entre compras y variación de "+
      "existencias, es el siguiente."
    );

    // A fresh panel, so the supplies rows do not join the revenue table already added.
    panel = createPanel();
    addHeading(panel, "Aprovisionamientos");
    addRow(panel, "Compras de mercaderías:", report.goodsPurchasesCurrent, report.goodsPurchasesPrevious);
    addRow(panel, "Compras de otros aprovisionamientos:", report.otherSuppliesPurchasesCurrent, report.otherSuppliesPurchasesPrevious);
    addRow(panel, "Variación de existencias:", report.inventoryChangeCurrent, report.inventoryChangePrevious);
    addRow(panel, "Trabajos realizados por otras empresas:", report.subcontractedWorkCurrent, report.subcontractedWorkPrevious);
    addRow(panel, "Total:", report.suppliesTotalCurrent, report.suppliesTotalPrevious);
    addPanel(panel);
    // Example: goods purchases 70, other supplies 10, inventory change -5 and subcontracted work
    // 25 give a supplies total of 100; the inventory change adds with whatever sign it holds.
    report.addSum(
        new DecimalField[]{report.suppliesTotalCurrent, report.goodsPurchasesCurrent, report.otherSuppliesPurchasesCurrent, report.inventoryChangeCurrent, report.subcontractedWorkCurrent}
    );
    report.addSum(
        new DecimalField[]{report.suppliesTotalPrevious, report.goodsPurchasesPrevious, report.otherSuppliesPurchasesPrevious, report.inventoryChangePrevious, report.subcontractedWorkPrevious}
    );

    report.socialChargesText = addText("CargasSociales",
      "10.3. Cargas sociales",
      "El saldo de la cuenta \"cargas sociales\" presenta la siguiente composición."
    );

    panel = createPanel();
    addHeading(panel, "Cargas sociales");
    addRow(panel, "Seguridad social a cargo de la empresa:", report.socialSecurityCurrent, report.socialSecurityPrevious);
    // With one row and no addSum, nothing in this table is computed.
    addPanel(panel);
  }
}
