/*
 * Builds note 13 of the annual report. It adds an average-employment text, then a small table
 * whose header shows the report period's year and the year before. A description text and four
 * fixed texts numbered 13.2 to 13.5 follow. Each text is stored in a field of the report, and the
 * table's single row has no sum.
 */
package app.sales;

class OtherInformationNote extends NoteSection {

  final AnnualReport report;

  OtherInformationNote(AnnualReport report) {
    super(report, "13. Otra información");
    this.report = report;

    report.averageEmploymentText = addText("EmpleoMedio", "13.1. Empleo medio",
        "Número medio de personas empleadas en el curso del ejercicio.");

    // Both years come from report.context.period, so the header follows the report's period; a
    // period year of Y gives columns Y and Y-1.
    final int year = report.context.period.getYear();
    final int previousYear = report.context.period.getYear() - 1;

    // header row: empty cell, current year, previous year
    var panel = createPanel();
    // The blank label fills the row-label column, so the two year labels sit above the current and
    // previous value columns.
    addColumnLabel(panel, "");
    addColumnLabel(panel, Integer.toString(year));
    addColumnLabel(panel, Integer.toString(previousYear));
    // Ends the header row so the data row starts below it.
    panel.nextRow();
    addRow(panel, "Total empleo medio:", report.averageEmploymentTotalCurrent, report.averageEmploymentTotalPrevious);
    addPanel(panel);

    // The text is created on the report and then added, the same two steps addText covers, written
    // inline.
    addItem(report.averageEmploymentDescText = report.createText(
        "EmpleoMedioDesc",
        "Descripción del empleo medio",
        ""
    ));

    report.offBalanceAgreementsText = addText("AcuerdosEmpresa", "13.2.",
        "No existen acuerdos de la empresa que no figuren en el balance, ni sobre los que no se haya "+
        "incorporado información en otro apartado de la memoria."
    );
    report.financialCommitmentsText = addText("CompromisosFinancieros", "13.3.",
        "No existen compromisos financieros, garantías o contingencias que no figuren en el balance.");
    report.subsequentEventsText = addText("ConsecuenciasFinancieras", "13.4.",
        "No existe ninguna consecuencia financiera de importancia significativa que se produzca tras "+
        "la fecha de cierre del balance que no se refleje en la cuenta de pérdidas y ganancias "+
        "o en el balance."
    );
    report.additionalInfoText = addText("InformacionAdicional", "13.5.", "No existe ninguna información adicional.");
  }
}
