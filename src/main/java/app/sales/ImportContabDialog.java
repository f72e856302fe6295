/*
 * Form that takes a management company code, shown beside its name from EMPRESAS, and the name of
 * an accounting database. Once the user confirms, the window closes and an ImportContabTask starts
 * with both values.
 */
package app.sales;

class ImportContabDialog extends BaseWindow2
{
	final ImportContabAction action;
	private TextField companyCode = new NumberField(4);
	private TextField companyLookup = new TextField(40);
	private TextField accountingDbName = new TextField(40);
	/**
	 * @param action 
	 */
	ImportContabDialog(ImportContabAction action)
	{
		super(action);
		this.action = action;

		FieldMap map = getFieldMap();
		// The keys EMPRESA and NOMBRE tie the fields into the window's field map.
		map.bind("EMPRESA", companyCode);
		map.bind("NOMBRE", accountingDbName);

		addLookup(companyCode, companyLookup, "EMPRESAS", "Empresa");

		String name = "Nombre de la base de datos de contabilidad";

		setFieldName(companyCode,"Empresa");
		setFieldName(accountingDbName,name);

		FormPanel2 form = new FormPanel2();
		form.addLabel("Empresa de gestión:");
		form.addField(companyCode);
		form.appendField(companyLookup);
		form.addLabel(name+":");
		form.addField(accountingDbName);
		getContentPane().add(form);

	}

	/* (non-Javadoc)
	 * @see app.sales.BaseWindow2#execute()
	 */
	@Override
	public void execute()
	{
		// Nothing happens unless the user answers Sí.
		if (Dialogs.ask(getApplication(),action.getCaption(),
				"Se va a proceder a la actualización del ejercicio de contabilidad y a la creación de un ejercicio de gestión a partir del primero.\n" +
						"\n"+
						"Es muy importante tener guardada una copia de seguridad de la base de datos de contabilidad para que este proceso sea reversible.\n"+
						"\n" +
						"¿ Desea continuar ?",
						"Sí","No", Dialogs.QUESTION))
		{
			closeWindow();
			// Both values are passed untyped; the task casts them to Integer and String.
			new ImportContabTask(this, companyCode.getObject(),accountingDbName.getObject());
		}
	}

}
