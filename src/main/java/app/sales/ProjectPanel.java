/*
 * Window that holds one ProjectForm and the tabs attached to it, all sharing the company session
 * from which they read code lengths. createTabs builds the header form first, because each tab's
 * constructor passes projectForm to setMaster. It then builds the tabs, and only after that lays
 * out the form, which reads them. buildTable separately describes the project list, showing client
 * names and leaving out hidden projects.
 */
package app.sales;

/**
 * Ventana de proyectos (PROYECTOS).
 */
public class ProjectPanel extends BaseWindow {
  Session company;
  ProjectForm projectForm;
  ExpensesTab expensesTab;
  FollowUpTab followUpTab;
  PurchaseOrdersTab purchaseOrdersTab;
  PurchaseDeliveryNotesTab purchaseDeliveryTab;
  QuotesTab quotesTab;
  SalesOrderForm salesOrdersTab;
  SalesDeliveryNoteForm salesDeliveryTab;
  ContractsTab contractsTab;
  NoticesTab noticesTab;
  JobsTab jobsTab;
  ActionBar documentsTab;

  /**
   * El constructor.
   */
  public ProjectPanel(AppContext aContext, Session aCompany) {
    super(aContext);

    setResizable(true);

    // company must be set before createTabs runs, because the tab constructors read its code
    // length.
    company = aCompany;

    createTabs();
  }

  protected void createTabs() {
    projectForm = new ProjectForm(this);
    expensesTab = new ExpensesTab(this);
    followUpTab = new FollowUpTab(this);
    purchaseOrdersTab = new PurchaseOrdersTab(this);
    purchaseDeliveryTab = new PurchaseDeliveryNotesTab(this);
    quotesTab = new QuotesTab(this);
    salesOrdersTab = new SalesOrderForm(this);
    salesDeliveryTab = new SalesDeliveryNoteForm(this);
    contractsTab = new ContractsTab(this);
    noticesTab = new NoticesTab(this);
    jobsTab = new JobsTab(this);
    documentsTab = new ActionBar(this, projectForm);

    // This call must follow every tab constructor, since the layout reads their fields; afterwards
    // the header form is given no master of its own.
    projectForm.buildLayout();
    projectForm.setMaster(null);
  }

  /**
   * Construye la tabla de proyectos.
   */
  public static FormDescriptor buildTable(
		AppContext context, Session company) {
    FormDescriptor table = new FormDescriptor(
      context, "Proyectos", "PROYECTOS", "CODIGO");

    table.addSortableColumn("CODIGO", "C\u00f3digo", 6, "CODIGO");
    // Rows with equal names are then ordered by code; the client column below is ordered the same
    // way.
    table.addSortableColumn("NOMBRE", "Descripci\u00f3n", 30, "NOMBRE,CODIGO");

    table.addSortableColumn("CLIENTE", "", company.getCodeLength(), "CLIENTE,CODIGO");
    // Reaching the client name takes two joins: CLIENTES, aliased C, supplies the client's TIPO,
    // and then CONTACTOS, aliased CX, is matched on that TIPO and the client code to reach
    // NOMBREF.
    table.addJoinOrColumn("CLIENTE", "CODIGO", "CLIENTES C");
    table.addField("C.TIPO");
    table.addJoinOrColumn("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS CX");
    table.addColumn("CX.NOMBREF", "Cliente", 30);

    table.addLookup("C.TIPO,CLIENTE,CX.NOMBREF",
      	    "TIPO,CODIGO,NOMBREF", context.findListing("CLIENTES"), new Object[] { "C" });

    // Leaves out projects whose OCULTO flag was set in ProjectForm.
    table.addCondition("NOT OCULTO");

    return table;
  }
}
