/*
 * Read-only grid of the recipients of the selected mail log entry, keyed by log code plus contact
 * type and contact code, with the contact name joined from CONTACTOS. Acting on a row opens the
 * form that matches the contact's type.
 */
package app.sales;

class MailRecipientsWindow extends BaseAccessPanel
{
  final MailModule module;

  MailRecipientsWindow(MailModule parent)
  {
    super(parent, "ENVIOMAILDIR", "Destinatarios");
    module = parent;

    setRowInsertAllowed(false);
    setRowDeleteAllowed(false);
    setReadOnly(true);

    initFields();
    buildColumns();
  }

  private void initFields()
  {
    ParamSet params = getRecord();

    params.add("CODIGO");
    params.add("CONTIP");
    params.add("CONCOD");
    setKeyFields("CODIGO,CONTIP,CONCOD");
    // Rows are tied to module.mailLog as their master, so the list follows the log entry that is
    // shown.
    setMaster(module.mailLog);
  }

  private void buildColumns()
  {
    ColumnSet columns = createColumns(9);

    columns.addHidden("CODIGO");
    columns.addHidden("CONTIP");
    columns.addEditorColumn("CONCOD", " Código ",
      module.contacts.createEditor(), "CODIGO,CONTIP,CONCOD");
    // Joins CONTIP,CONCOD to TIPO,CODIGO of CONTACTOS under the alias C, which lets the next
    // column read C.NOMBREF.
    columns.addJoin("CONTIP,CONCOD",
      "TIPO,CODIGO", "CONTACTOS C");
    columns.addColumn("C.NOMBREF", "Nombre", 20);
    columns.addUpdatableColumn("EMAIL",
        "e-mail", 25, "CODIGO,EMAIL,CONTIP,CONCOD");
    columns.addCheckColumn("ENVIADO",
      " Enviado ", "CODIGO,ENVIADO,CONTIP,CONCOD");
  }

  @Override
  public void performAction()
  {
    if (isEmptyRecord())
      return;
    String type = getRecord().getString("CONTIP");
    Integer code = getRecord().getInteger("CONCOD");

    ParamSet params = new ParamSet("TIPO", "CODIGO");
    params.put("TIPO", type);
    params.put("CODIGO", code);

    // Each type letter selects one target form. A null type fails in the String switch with a
    // NullPointerException, and any other letter raises an AssertionError.
    switch (type)
    {
      case "C":
        getContext().openForm("CLIENTES", params);
        break;
      case "P":
        getContext().openForm("PROVEEDORES", params);
        break;
      case "A":
        getContext().openForm("ACREEDORES", params);
        break;
      case "B":
        getContext().openForm("BANCOS", params);
        break;
      case "R":
        getContext().openForm("REPRESENTANTES", params);
        break;
      case "O":
        getContext().openForm("OPERARIOS", params);
        break;
      case "X":
        getContext().openForm("CONTACTOS", params);
        break;
      default:
        throw new AssertionError();
    }
  }
}
