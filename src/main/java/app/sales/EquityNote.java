/*
 * Builds note 8 of the annual report, on equity. Four texts are added in order, each stored in its
 * own report field, then one panel lists eight equity rows and a total, each row with current and
 * previous values. Only after the panel is added are the two totals tied to their rows through
 * report.addSum, one call per column.
 */
package app.sales;

class EquityNote extends NoteSection {

  final AnnualReport report;

  EquityNote(AnnualReport report) {
    super(report, "8. Fondos propios");
    this.report = report;

    // Each addText call takes an identifier string, a heading and the prose body, and its result
    // is kept on the report.
    report.authorizedCapitalText = addText("CapitalAutorizado",
        "8.1. Importe del capital autorizado por la junta de accionistas",
      "No existen otros instrumentos de patrimonio distintos del capital de la sociedad.\n\n"+
      "No existen circunstancias específicas que restrinjan la disponibilidad de las reservas."
    );
    report.ownSharesText = addText("AccionesPropias",
        "8.2. Acciones propias",
      "No existen acciones propias."
    );
    report.revaluationReserveText = addText("ReservaRevalorizacion",
        "8.3. Reserva de revalorización",
      "No se ha realizado ningún movimiento de la reserva de revalorización durante el ejercicio."
    );

    report.equityMovementText = addText("MovimientoFondosPropios",
        "8.4. Movimiento en las cuentas de fondos propios",
        "El movimiento habido en las cuentas de fondos propios durante el ejercicio ha sido el siguiente:"
    );

    // The rows follow the same order as the summed arrays below; the total is last in the panel
    // but first in each array.
    final var panel = createPanel();
    addHeading(panel, "Fondos propios");
    addRow(panel, "Capital:", report.capitalCurrent, report.capitalPrevious);
    addRow(panel, "Prima de emisión:", report.sharePremiumCurrent, report.sharePremiumPrevious);
    addRow(panel, "Reservas:", report.reservesCurrent, report.reservesPrevious);
    addRow(panel, "Acciones y participaciones en patrimonio propias:", report.treasurySharesCurrent, report.treasurySharesPrevious);
    addRow(panel, "Resultados de ejercicios anteriores:", report.priorYearsResultsCurrent, report.priorYearsResultsPrevious);
    addRow(panel, "Otras aportaciones de socios:", report.otherPartnerContributionsCurrent, report.otherPartnerContributionsPrevious);
    addRow(panel, "Resultado del ejercicio:", report.yearResultCurrent, report.yearResultPrevious);
    addRow(panel, "Dividendo a cuenta:", report.interimDividendCurrent, report.interimDividendPrevious);
    addRow(panel, "TOTAL:", report.equityTotalCurrent, report.equityTotalPrevious);
    addPanel(panel);

    // the first field holds the sum of the remaining ones
    report.addSum(
        new DecimalField[]{report.equityTotalCurrent, report.capitalCurrent, report.sharePremiumCurrent, report.reservesCurrent, report.treasurySharesCurrent, report.priorYearsResultsCurrent, report.otherPartnerContributionsCurrent, report.yearResultCurrent, report.interimDividendCurrent}
    );
    // Example: capital 60, reserves 30, year result 15 and an interim dividend of -5 give a total
    // of 100; since the rows are simply summed, the interim dividend lowers the total only when
    // entered as a negative number.
    report.addSum(
        new DecimalField[]{report.equityTotalPrevious, report.capitalPrevious, report.sharePremiumPrevious, report.reservesPrevious, report.treasurySharesPrevious, report.priorYearsResultsPrevious, report.otherPartnerContributionsPrevious, report.yearResultPrevious, report.interimDividendPrevious}
    );
  }
}
