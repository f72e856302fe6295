/*
 * Builds note 11 of the annual report as one editable text block, created under its key with a
 * default wording, and stores it on the report.
 */
package app.sales;

final class GrantsPanel extends NoteSection {

	GrantsPanel(AnnualReport owner) {
		super(owner, "11. Subvenciones, donaciones y legados");

		addBlock(owner.grantsText = owner.createText("Subvenciones", "Subvenciones, donaciones " +
				"y legados",
				"Durante el ejercicio actual no se han recibido subvenciones, " +
				"donaciones ni legados."));
	}
}
