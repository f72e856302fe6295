/*
 * Builds note 12 of the annual report from a single related-party text, stored in
 * report.relatedPartyText and added to the section.
 */
package app.sales;

class RelatedPartyNote extends NoteSection {

  final AnnualReport report;

  RelatedPartyNote(AnnualReport report) {
    super(report, "12. Operaciones con partes vinculadas");
    this.report = report;

    addItem(report.relatedPartyText = report.createText("OperPartesVinculadas",
      "Operaciones con partes vinculadas",
      "No existen operaciones con partes vinculadas distintas a las habituales de la empresa y valoradas a valor de mercado."
    ));
  }
}
