/*
 * Form that collects a company code and the name of a database to import, both required, and
 * starts the import task after the user confirms. The company code is looked up in EMPRESAS to
 * fill the read-only description beside it.
 */
package app.sales;

class ImportDatabaseForm extends BaseWindow2
{
  private TextField companyCode;
  private TextField companyDesc;
  private TextField databaseName;
  final ImportDatabaseDialog owner;

  ImportDatabaseForm(ImportDatabaseDialog owner)
  {
    super(owner);
    this.owner = owner;
    companyCode = new CodeField(4);
    companyDesc = new TextField(40);
    databaseName = new TextField(40);
    FieldMap params = getFieldMap();
    params.bind("EMPRESA", companyCode);
    params.bind("NOMBRE", databaseName);
    linkCodeLookup(companyCode, companyDesc, "EMPRESAS", "Empresa");
    String label = "Nombre de la base de datos a importar";
    requireField(companyCode, "Empresa");
    requireField(databaseName, label);
    FormPanel panel = new FormPanel();
    panel.addCell("Empresa:");
    panel.addCell(companyCode);
    panel.append(companyDesc);
    panel.addCell(label + ":");
    panel.addCell(databaseName);
    getContentPane().add(panel);
  }


  @Override
  public void onAccept()
  {
    // If the user answers "No", the form stays open with its values. On "Sí" the dialog closes
    // first, and then ImportBdTask is created with the two field values.
    if (!Dialogs.confirm(getParentWindow(), owner.getTitle(), "Se va a proceder a la importación de una base de datos.\n\n" + "La base de datos a importar debe estar actualizada a la misma versión que el programa.\n\n" + "¿ Desea continuar ?", "Sí", "No", Dialogs.QUESTION))
      return;
    closeDialog();
    new ImportBdTask(this, companyCode.getObject(), databaseName.getObject());
  }
}
