/*
 * Builds note 5 of the annual report, on intangible assets, tangible assets and real-estate
 * investments. After an intro text, one panel holds nine blocks. Each asset kind gets a gross cost
 * block, an amortization block and an impairment block. Each block runs from an opening balance
 * through movement rows to a closing balance, in current and previous columns. Right after a
 * block's rows, the closing fields of both columns are tied to that block's opening and movement
 * fields through report.addSum. The panel is added once all nine blocks are in, followed by three
 * more texts stored on the report.
 */
package app.sales;

class TangibleAssetsNote extends NoteSection {

  final AnnualReport report;

  TangibleAssetsNote(AnnualReport report) {
    super(report, "5. Inmovilizado material, intangible e inversiones inmobiliarias");
    this.report = report;

    // Stored on the report like every other text of this note.
    report.fixedAssetMovementsText = addText("EstadoMovInmovMatIntInvInmob",
        "5.1. Estado de movimientos del inmovilizado material, intangible e inversiones inmobiliarias",
        "Los movimientos durante el ejercicio de cada uno de estos epígrafes y de sus correspondientes "+
        "amortizaciones acumuladas y correcciones valorativas por deterioro de valor acumuladas se resumen "+
        "en las siguientes tablas."
    );

    // A single panel holds all nine blocks below, so the addSpacing calls are the only separation
    // between them.
    final var panel = createPanel();

    addHeading(panel, "Inmovilizado intangible");
    // The closing row of this block is the sum target; it adds this opening row and the three
    // movement rows, each with the sign it holds.
    addRow(panel, "SALDO INICIAL BRUTO:", report.intangibleOpeningCurrent, report.intangibleOpeningPrevious);
    addRow(panel, "(+) Entradas:", report.intangibleAdditionsCurrent, report.intangibleAdditionsPrevious);
    addRow(panel, "(+) Correcciones de valor por actualización:", report.intangibleRevaluationsCurrent, report.intangibleRevaluationsPrevious);
    // The "(-)" in the label is only text; the closing balance adds this row like the others, so a
    // disposal lowers it only when stored as a negative value.
    addRow(panel, "(-) Salidas:", report.intangibleDisposalsCurrent, report.intangibleDisposalsPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.intangibleClosingCurrent, report.intangibleClosingPrevious);
    // A spacing of 3 follows every block except the last one in the panel.
    addSpacing(panel, 3);
    // the first field holds the sum of the remaining ones
    report.addSum(
        new DecimalField[]{report.intangibleClosingCurrent, report.intangibleOpeningCurrent, report.intangibleAdditionsCurrent, report.intangibleRevaluationsCurrent, report.intangibleDisposalsCurrent}
    );
    // Worked example for one column: opening 1000, entries 200, revaluations 0 and disposals -150
    // give a closing gross balance of 1050.
    report.addSum(
        new DecimalField[]{report.intangibleClosingPrevious, report.intangibleOpeningPrevious, report.intangibleAdditionsPrevious, report.intangibleRevaluationsPrevious, report.intangibleDisposalsPrevious}
    );

    // Amortization blocks have one row more than the cost blocks, so their arrays hold six fields:
    // the closing balance first, then the opening balance and four movements.
    addHeading(panel, "Amortización inmovilizado intangible");
    addRow(panel, "SALDO INICIAL BRUTO:", report.intangibleAmortizationOpeningCurrent, report.intangibleAmortizationOpeningPrevious);
    addRow(panel, "(+) Aumento por dotaciones:", report.intangibleAmortizationChargesCurrent, report.intangibleAmortizationChargesPrevious);
    addRow(panel, "(+) Aum. amort. acum. por efecto de actualización:", report.intangibleAmortizationRevaluationsCurrent, report.intangibleAmortizationRevaluationsPrevious);
    addRow(panel, "(+) Aumentos por adquisiciones o traspasos:", report.intangibleAmortizationAcquisitionsCurrent, report.intangibleAmortizationAcquisitionsPrevious);
    addRow(panel, "(-) Disminuciones por salidas, bajas y traspasos:", report.intangibleAmortizationDecreasesCurrent, report.intangibleAmortizationDecreasesPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.intangibleAmortizationClosingCurrent, report.intangibleAmortizationClosingPrevious);
    addSpacing(panel, 3);
    // Example: opening 300, charges 100, revaluation effect 0, acquisitions 20 and decreases -50
    // give a closing amortization of 370.
    report.addSum(
        new DecimalField[]{report.intangibleAmortizationClosingCurrent, report.intangibleAmortizationOpeningCurrent, report.intangibleAmortizationChargesCurrent, report.intangibleAmortizationRevaluationsCurrent, report.intangibleAmortizationAcquisitionsCurrent, report.intangibleAmortizationDecreasesCurrent}
    );
    report.addSum(
        new DecimalField[]{report.intangibleAmortizationClosingPrevious, report.intangibleAmortizationOpeningPrevious, report.intangibleAmortizationChargesPrevious, report.intangibleAmortizationRevaluationsPrevious, report.intangibleAmortizationAcquisitionsPrevious, report.intangibleAmortizationDecreasesPrevious}
    );

    // Impairment blocks list reversals and decreases as separate rows, and both enter the sum
    // exactly as the increases do.
    addHeading(panel, "Deterioro inmovilizado intangible");
    addRow(panel, "SALDO INICIAL BRUTO:", report.intangibleImpairmentOpeningCurrent, report.intangibleImpairmentOpeningPrevious);
    addRow(panel, "(+) Correcciones valorativas por deterioro:", report.intangibleImpairmentCorrectionsCurrent, report.intangibleImpairmentCorrectionsPrevious);
    addRow(panel, "(-) Reversión de correc. valorativas por deterioro:", report.intangibleImpairmentReversalsCurrent, report.intangibleImpairmentReversalsPrevious);
    addRow(panel, "(-) Disminuciones por salidas, bajas o traspasos:", report.intangibleImpairmentDecreasesCurrent, report.intangibleImpairmentDecreasesPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.intangibleImpairmentClosingCurrent, report.intangibleImpairmentClosingPrevious);
    addSpacing(panel, 3);
    // Example: opening 40, corrections 10, reversals -5 and decreases -15 give a closing
    // impairment of 30.
    report.addSum(
        new DecimalField[]{report.intangibleImpairmentClosingCurrent, report.intangibleImpairmentOpeningCurrent, report.intangibleImpairmentCorrectionsCurrent, report.intangibleImpairmentReversalsCurrent, report.intangibleImpairmentDecreasesCurrent}
    );
    report.addSum(
        new DecimalField[]{report.intangibleImpairmentClosingPrevious, report.intangibleImpairmentOpeningPrevious, report.intangibleImpairmentCorrectionsPrevious, report.intangibleImpairmentReversalsPrevious, report.intangibleImpairmentDecreasesPrevious}
    );

    // The three-block pattern repeats for tangible assets with their own fields; the fields shown
    // in a block's rows must be the ones named in its arrays, or a row would appear without
    // feeding its closing balance.
    addHeading(panel, "Inmovilizado material");
    addRow(panel, "SALDO INICIAL BRUTO:", report.tangibleOpeningCurrent, report.tangibleOpeningPrevious);
    addRow(panel, "(+) Entradas:", report.tangibleAdditionsCurrent, report.tangibleAdditionsPrevious);
    addRow(panel, "(+) Correcciones de valor por actualización:", report.tangibleRevaluationsCurrent, report.tangibleRevaluationsPrevious);
    addRow(panel, "(-) Salidas:", report.tangibleDisposalsCurrent, report.tangibleDisposalsPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.tangibleClosingCurrent, report.tangibleClosingPrevious);
    addSpacing(panel, 3);
    // The closing field must stay first in each array; putting the opening field first would make
    // the opening balance the computed value instead.
    report.addSum(
        new DecimalField[]{report.tangibleClosingCurrent, report.tangibleOpeningCurrent, report.tangibleAdditionsCurrent, report.tangibleRevaluationsCurrent, report.tangibleDisposalsCurrent}
    );
    report.addSum(
        new DecimalField[]{report.tangibleClosingPrevious, report.tangibleOpeningPrevious, report.tangibleAdditionsPrevious, report.tangibleRevaluationsPrevious, report.tangibleDisposalsPrevious}
    );

    // Six-field arrays again, matching the opening row and four movement rows of this amortization
    // block.
    addHeading(panel, "Amortización inmovilizado material");
    addRow(panel, "SALDO INICIAL BRUTO:", report.tangibleAmortizationOpeningCurrent, report.tangibleAmortizationOpeningPrevious);
    addRow(panel, "(+) Aumento por dotaciones:", report.tangibleAmortizationChargesCurrent, report.tangibleAmortizationChargesPrevious);
    addRow(panel, "(+) Aum. amort. acum. por efecto de actualización:", report.tangibleAmortizationRevaluationsCurrent, report.tangibleAmortizationRevaluationsPrevious);
    addRow(panel, "(+) Aumentos por adquisiciones o traspasos:", report.tangibleAmortizationAcquisitionsCurrent, report.tangibleAmortizationAcquisitionsPrevious);
    addRow(panel, "(-) Disminuciones por salidas, bajas y traspasos:", report.tangibleAmortizationDecreasesCurrent, report.tangibleAmortizationDecreasesPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.tangibleAmortizationClosingCurrent, report.tangibleAmortizationClosingPrevious);
    addSpacing(panel, 3);
    report.addSum(
        new DecimalField[]{report.tangibleAmortizationClosingCurrent, report.tangibleAmortizationOpeningCurrent, report.tangibleAmortizationChargesCurrent, report.tangibleAmortizationRevaluationsCurrent, report.tangibleAmortizationAcquisitionsCurrent, report.tangibleAmortizationDecreasesCurrent}
    );
    report.addSum(
        new DecimalField[]{report.tangibleAmortizationClosingPrevious, report.tangibleAmortizationOpeningPrevious, report.tangibleAmortizationChargesPrevious, report.tangibleAmortizationRevaluationsPrevious, report.tangibleAmortizationAcquisitionsPrevious, report.tangibleAmortizationDecreasesPrevious}
    );

    // Tangible impairment keeps the five-row layout and the five-field sum per column used for
    // intangible impairment.
    addHeading(panel, "Deterioro inmovilizado material");
    addRow(panel, "SALDO INICIAL BRUTO:", report.tangibleImpairmentOpeningCurrent, report.tangibleImpairmentOpeningPrevious);
    addRow(panel, "(+) Correcciones valorativas por deterioro:", report.tangibleImpairmentCorrectionsCurrent, report.tangibleImpairmentCorrectionsPrevious);
    addRow(panel, "(-) Reversión de correc. valorativas por deterioro:", report.tangibleImpairmentReversalsCurrent, report.tangibleImpairmentReversalsPrevious);
    addRow(panel, "(-) Disminuciones por salidas, bajas o traspasos:", report.tangibleImpairmentDecreasesCurrent, report.tangibleImpairmentDecreasesPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.tangibleImpairmentClosingCurrent, report.tangibleImpairmentClosingPrevious);
    addSpacing(panel, 3);
    report.addSum(
        new DecimalField[]{report.tangibleImpairmentClosingCurrent, report.tangibleImpairmentOpeningCurrent, report.tangibleImpairmentCorrectionsCurrent, report.tangibleImpairmentReversalsCurrent, report.tangibleImpairmentDecreasesCurrent}
    );
    report.addSum(
        new DecimalField[]{report.tangibleImpairmentClosingPrevious, report.tangibleImpairmentOpeningPrevious, report.tangibleImpairmentCorrectionsPrevious, report.tangibleImpairmentReversalsPrevious, report.tangibleImpairmentDecreasesPrevious}
    );

    // Real-estate investments follow the same cost, amortization and impairment pattern with their
    // own fields.
    addHeading(panel, "Inversiones inmobiliarias");
    addRow(panel, "SALDO INICIAL BRUTO:", report.realEstateOpeningCurrent, report.realEstateOpeningPrevious);
    addRow(panel, "(+) Entradas:", report.realEstateAdditionsCurrent, report.realEstateAdditionsPrevious);
    addRow(panel, "(+) Correcciones de valor por actualización:", report.realEstateRevaluationsCurrent, report.realEstateRevaluationsPrevious);
    addRow(panel, "(-) Salidas:", report.realEstateDisposalsCurrent, report.realEstateDisposalsPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.realEstateClosingCurrent, report.realEstateClosingPrevious);
    addSpacing(panel, 3);
    report.addSum(
        new DecimalField[]{report.realEstateClosingCurrent, report.realEstateOpeningCurrent, report.realEstateAdditionsCurrent, report.realEstateRevaluationsCurrent, report.realEstateDisposalsCurrent}
    );
    report.addSum(
        new DecimalField[]{report.realEstateClosingPrevious, report.realEstateOpeningPrevious, report.realEstateAdditionsPrevious, report.realEstateRevaluationsPrevious, report.realEstateDisposalsPrevious}
    );

    // Same six-field amortization layout as the two earlier amortization blocks.
    addHeading(panel, "Amortización inversiones inmobiliarias");
    addRow(panel, "SALDO INICIAL BRUTO:", report.realEstateAmortizationOpeningCurrent, report.realEstateAmortizationOpeningPrevious);
    addRow(panel, "(+) Aumento por dotaciones:", report.realEstateAmortizationChargesCurrent, report.realEstateAmortizationChargesPrevious);
    addRow(panel, "(+) Aum. amort. acum. por efecto de actualización:", report.realEstateAmortizationRevaluationsCurrent, report.realEstateAmortizationRevaluationsPrevious);
    addRow(panel, "(+) Aumentos por adquisiciones o traspasos:", report.realEstateAmortizationAcquisitionsCurrent, report.realEstateAmortizationAcquisitionsPrevious);
    addRow(panel, "(-) Disminuciones por salidas, bajas y traspasos:", report.realEstateAmortizationDecreasesCurrent, report.realEstateAmortizationDecreasesPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.realEstateAmortizationClosingCurrent, report.realEstateAmortizationClosingPrevious);
    addSpacing(panel, 3);
    report.addSum(
        new DecimalField[]{report.realEstateAmortizationClosingCurrent, report.realEstateAmortizationOpeningCurrent, report.realEstateAmortizationChargesCurrent, report.realEstateAmortizationRevaluationsCurrent, report.realEstateAmortizationAcquisitionsCurrent, report.realEstateAmortizationDecreasesCurrent}
    );
    report.addSum(
        new DecimalField[]{report.realEstateAmortizationClosingPrevious, report.realEstateAmortizationOpeningPrevious, report.realEstateAmortizationChargesPrevious, report.realEstateAmortizationRevaluationsPrevious, report.realEstateAmortizationAcquisitionsPrevious, report.realEstateAmortizationDecreasesPrevious}
    );

    addHeading(panel, "Deterioro inversiones inmobiliarias");
    addRow(panel, "SALDO INICIAL BRUTO:", report.realEstateImpairmentOpeningCurrent, report.realEstateImpairmentOpeningPrevious);
    addRow(panel, "(+) Correcciones valorativas por deterioro:", report.realEstateImpairmentCorrectionsCurrent, report.realEstateImpairmentCorrectionsPrevious);
    addRow(panel, "(-) Reversión de correc. valorativas por deterioro:", report.realEstateImpairmentReversalsCurrent, report.realEstateImpairmentReversalsPrevious);
    addRow(panel, "(-) Disminuciones por salidas, bajas o traspasos:", report.realEstateImpairmentDecreasesCurrent, report.realEstateImpairmentDecreasesPrevious);
    addRow(panel, "SALDO FINAL BRUTO:", report.realEstateImpairmentClosingCurrent, report.realEstateImpairmentClosingPrevious);
    // No addSpacing follows this block because it is the last one before the panel is added.
    report.addSum(
        new DecimalField[]{report.realEstateImpairmentClosingCurrent, report.realEstateImpairmentOpeningCurrent, report.realEstateImpairmentCorrectionsCurrent, report.realEstateImpairmentReversalsCurrent, report.realEstateImpairmentDecreasesCurrent}
    );
    // With this call, all eighteen addSum calls of the note are registered, two per block across
    // the nine blocks.
    report.addSum(
        new DecimalField[]{report.realEstateImpairmentClosingPrevious, report.realEstateImpairmentOpeningPrevious, report.realEstateImpairmentCorrectionsPrevious, report.realEstateImpairmentReversalsPrevious, report.realEstateImpairmentDecreasesPrevious}
    );

    // Added only after every block and its sums are in place.
    addPanel(panel);

    // These two texts are created on the report and passed to addItem directly, unlike the addText
    // calls around them; either way the object ends up in a report field.
    addItem(report.realEstateDetailText = report.createText("DetalleInvInmob", "Inversiones inmobiliarias",
        "No hay inversiones inmobiliarias en el balance."));
    addItem(report.significantHeadingText = report.createText("EpigrafeSignificativo", "Epígrafe significativo",
        "No existe ningún epígrafe significativo, ni por su naturaleza, ni por su importe, y por tanto, "+
        "no se adjunta información adicional."));
    // Closing text of the note, numbered 5.2, placed after the panel and the two unnumbered texts
    // above.
    report.financeLeasesText = addText("ArrendamientosFinancieros",
        "5.2. Arrendamientos financieros y otras operaciones de naturaleza similar sobre activos no corrientes",
        "La sociedad no posee arrendamientos financieros ni otras operaciones de naturaleza similar "+
        "sobre activos no corrientes."
    );
  }
}
