/*
 * Asks for the balance type. On generate, it lets the user pick an XML target file and starts the
 * Model 200 export task for the owner window's company.
 */
package app.sales;

class Model200Dialog extends BaseWindow2 {
	
	private ChoiceField balanceTypeCombo = new ChoiceField(false);

	final Model200Window owner;
	
	Model200Dialog(Model200Window owner) {
		super(owner);

		this.owner = owner;
		
		// The two real items carry the codes 1 and 3, and the chosen code is passed to the export
		// as the balance type.
		balanceTypeCombo.addEmptyItem();
		balanceTypeCombo.addItem("Abreviado", Integer.valueOf(1));
		balanceTypeCombo.addItem("PYMES", Integer.valueOf(3));

		FormPanel2 p = new FormPanel2();
		p.addRow("Tipo de balance:", balanceTypeCombo);

		getContentPane().add(p);
	}
	
	@Override 
	public void generate() {

		ExportDialog d = new ExportDialog();
		d.setDescription("Modelo 200");
		d.setFileName("Modelo200_" + owner.company.getYear() + ".xml");
		d.setExtension("xml");

		// The task is created only when the user confirms a file; the suggested name is built from
		// the company's fiscal year.
		if (d.choose(getOwnerWindow()))
			new Model200XmlTask(owner, (Integer) 
					balanceTypeCombo.getObject(), d.getFile());
	}
}
