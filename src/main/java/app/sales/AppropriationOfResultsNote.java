/*
 * Builds note 3 of the annual report, on how the year's result is appropriated; the constructor
 * does all the work. It adds an intro text, then one panel with two blocks of rows, each row
 * holding a current and a previous value, and then a closing text on dividend limits. Both texts
 * are stored in fields of the shared AnnualReport. Each block's total field is tied to that
 * block's rows through report.addSum, once per column.
 */
package app.sales;

class AppropriationOfResultsNote extends NoteSection {

  final AnnualReport report;

  AppropriationOfResultsNote(AnnualReport report) {
    // The numbered heading goes to the parent constructor along with the report; the report is
    // also kept in this class's own field.
    super(report, "3. Aplicación de resultados");
    this.report = report;

    // The assignment expression yields the created text, so the same object is stored in
    // report.appropriationText and passed to addItem.
    addItem(report.appropriationText = report.createText("AplicacionResultados", "Aplicación de resultados",
        "La propuesta de aplicación del resultado del ejercicio formulada por los administradores de la sociedad y que se someterá "+
        "a la aprobación de la junta general de accionistas es la siguiente, según los criterios contables aplicados en relación "+
        "con las diferentes partidas."));

    // This one panel holds both blocks, and it is added only after both blocks and their four sums
    // are in place.
    final var panel = createPanel();

    addHeading(panel, "Bases de reparto");
    addRow(panel, "Saldo de la cuenta de pérdidas y ganancias:", report.baseProfitAndLossCurrent, report.baseProfitAndLossPrevious);
    addRow(panel, "Remanente:", report.baseRemainderCurrent, report.baseRemainderPrevious);
    addRow(panel, "Reservas voluntarias:", report.baseVoluntaryReservesCurrent, report.baseVoluntaryReservesPrevious);
    addRow(panel, "Otras reservas de libre disposición:", report.baseOtherFreeReservesCurrent, report.baseOtherFreeReservesPrevious);
    addRow(panel, "TOTAL:", report.baseTotalCurrent, report.baseTotalPrevious);
    // the first field holds the sum of the remaining ones
    report.addSum(
        new DecimalField[]{report.baseTotalCurrent, report.baseProfitAndLossCurrent, report.baseRemainderCurrent, report.baseVoluntaryReservesCurrent, report.baseOtherFreeReservesCurrent}
    );
    // The previous-year column gets its own array, and the two arrays share no field, so current
    // and previous totals are kept apart.
    report.addSum(
        new DecimalField[]{report.baseTotalPrevious, report.baseProfitAndLossPrevious, report.baseRemainderPrevious, report.baseVoluntaryReservesPrevious, report.baseOtherFreeReservesPrevious}
    );

    // A spacing of 3 separates the base block from the application block inside the same panel.
    addSpacing(panel, 3);

    addHeading(panel, "Aplicación");
    addRow(panel, "A reserva legal:", report.toLegalReserveCurrent, report.toLegalReservePrevious);
    addRow(panel, "A reservas especiales:", report.toSpecialReservesCurrent, report.toSpecialReservesPrevious);
    addRow(panel, "A reservas voluntarias:", report.toVoluntaryReservesCurrent, report.toVoluntaryReservesPrevious);
    addRow(panel, "A dividendos:", report.toDividendsCurrent, report.toDividendsPrevious);
    addRow(panel, "A remanente y otros:", report.toRemainderCurrent, report.toRemainderPrevious);
    addRow(panel, "A compensación de pérdidas de años anteriores:", report.toLossCompensationCurrent, report.toLossCompensationPrevious);
    addRow(panel, "TOTAL:", report.applicationTotalCurrent, report.applicationTotalPrevious);
    // Example for one column: legal reserve 10, dividends 50 and remainder 40, with the other rows
    // at 0, give an application total of 100; no sum links this total to the base total.
    report.addSum(
        new DecimalField[]{report.applicationTotalCurrent, report.toLegalReserveCurrent, report.toSpecialReservesCurrent, report.toVoluntaryReservesCurrent, report.toDividendsCurrent, report.toRemainderCurrent, report.toLossCompensationCurrent}
    );
    report.addSum(
        new DecimalField[]{report.applicationTotalPrevious, report.toLegalReservePrevious, report.toSpecialReservesPrevious, report.toVoluntaryReservesPrevious, report.toDividendsPrevious, report.toRemainderPrevious, report.toLossCompensationPrevious}
    );

    addPanel(panel);

    // Added after the panel, so it follows the tables in the section's item order; the report
    // keeps it in dividendLimitationsText.
    addItem(report.dividendLimitationsText = report.createText(
        "LimitacionesDividendos",
        "Limitaciones a la distribución de dividendos",
        "No existen limitaciones a la distribución de dividendos.\n\n"+
        "No existen dividendos a cuenta entregados en el ejercicio."
    ));
  }
}
