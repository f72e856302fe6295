/*
 * Builds the "company activity" text of the annual report from the report's identification fields.
 * Any field that is null is replaced by an upper-case placeholder. The constructor registers the
 * panel with the report under a key and then composes the first text. buildDescription can be
 * called again to rebuild the content from the current field values.
 */
package app.sales;

final class ActivityPanel extends TextSection {
	final AnnualReport owner;

	ActivityPanel(AnnualReport owner) {
		super(owner, "Actividad de la empresa");
		
		this.owner = owner;

		// The owner field must already be set at this point, because buildDescription reads every
		// value through it.
		owner.registerText("TextoActividad", this);
		buildDescription();
	}

	@Override
	public void buildDescription() {

		StringBuilder s = new StringBuilder();
		s.append("La presente memoria ha sido efectuada por la empresa ");
		// Each value is read twice, once for the null test and once to append it. A null NIF, for
		// example, appends the placeholder "NIF".
		s.append(owner.companyName.getString() == null ? "RAZÓN SOCIAL" : owner.companyName.getString());
		s.append(" con NIF ");
		s.append(owner.nif.getString() == null ? "NIF" : owner.nif.getString());
		s.append(", con domicilio en ");
		s.append(owner.address.getString() == null ? "DOMICILIO" : owner.address.getString());
		s.append(", municipio de ");
		s.append(owner.municipality.getString() == null ? "MUNICIPIO" : owner.municipality.getString());
		s.append(", provincia de ");
		s.append(owner.province.getString() == null ? "PROVINCIA" : owner.province.getString());
		s.append(".\n\n");
		// The registry text is a content field read with getContent rather than getString, and it
		// gets its own paragraph.
		s.append(owner.registryText.getContent() == null ?
				"REGISTRO MERCANTIL" : owner.registryText.getContent());
		s.append("\n\n");
		s.append("La empresa está dada de alta en CNAE nº ");
		s.append(owner.cnaeCode.getString() == null ? "XXXX" : owner.cnaeCode.getString());
		s.append(".\n");
		s.append("Siendo su actividad principal: ");
		s.append(owner.mainActivity.getString() == null ? "ACTIVIDAD PRINCIPAL" : owner.mainActivity.getString());
		s.append("\n\n");
		s.append("La sociedad no dispone de ningún otro centro ");
		s.append("de trabajo que el identificado anteriormente.");

		// The whole assembled text becomes the section content in one call.
		setContent(s.toString());
	}

}
