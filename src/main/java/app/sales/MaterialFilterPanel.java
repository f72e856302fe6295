/*
 * Collects the filters of the material report: date range, department, client, project, reason,
 * task and job states, each bound under the key that MaterialReport.buildQuery and
 * JobSummaryReport read, plus the output destination field supplied by the report. Code fields are
 * paired with name fields through lookups, and the pending and in-progress states start checked.
 * All fields exist before binding, and binding comes before the layout that places them.
 */
package app.sales;

class MaterialFilterPanel
  extends FilterDialog {

  private TextField startDate = new DateField();
  private TextField endDate = new DateField();
  private TextField departmentCode = new TextField(2);
  private TextField departmentName = new TextField(30);
  /**
   * Created in the constructor because the client field takes its size from owner.parameters.
   */
  private TextField clientCode;
  private TextField clientName;
  private TextField projectCode;
  private TextField projectName;
  private TextField reasonCode;
  private TextField reasonName;
  private TextField taskCode;
  private TextField taskName;
  private CheckBox pendingBox;
  private CheckBox inProgressBox;
  private CheckBox finishedBox;
  private CheckBox invoicedBox;
  private CheckBox cancelledBox;

  final MaterialReport owner;

  //////////////////////////////////////////////////////////////////
  MaterialFilterPanel (MaterialReport owner) {

    super(owner);
    this.owner = owner;

    clientCode = new NumberField(owner.parameters.getCompanyCode());
    clientName = new TextField(40);
    projectCode = new NumberField(6);
    projectName = new TextField(40);
    reasonCode = new NumberField(2);
    reasonName = new TextField(30);
    taskCode = new TextField(10);
    taskName = new TextField(30);
    pendingBox = new CheckBox("Pendiente");
    inProgressBox = new CheckBox("En curso");
    finishedBox = new CheckBox("Finalizado");
    invoicedBox = new CheckBox("Facturado");
    cancelledBox = new CheckBox("Anulado");

    // The keys bound here, such as SITUACIONF, must match those the report reads and the ones
    // situationCodes forms from its state characters.
    FieldMap sf = getFields();

    bindFilters(sf);
    addLookups();
    buildLayout();
  }

  private void bindFilters(FieldMap sf) {

    sf.bind("FECHAINI", startDate);
    sf.bind("FECHAFIN", endDate);
    sf.bind("DEPARTAMENTO", departmentCode);
    sf.bind("D.NOMBRE", departmentName);
    sf.bind("CLIENTE", clientCode);
    sf.bind("C.NOMBRE", clientName);
    sf.bind("PROYECTO", projectCode);
    sf.bind("P.NOMBRE", projectName);
    sf.bind("MOTIVANUL", reasonCode);
    sf.bind("M.NOMBRE", reasonName);
    sf.bind("TAREA", taskCode);
    sf.bind("T.NOMBRE", taskName);
    sf.bind("SITUACION0", pendingBox);
    sf.bind("SITUACION1", inProgressBox);
    sf.bind("SITUACION2", finishedBox);
    sf.bind("SITUACIONF", invoicedBox);
    sf.bind("SITUACION3", cancelledBox);
  }

  private void addLookups() {

    addLookup(departmentCode, departmentName, "DEPARTAMENTOS", "Departamento");
    BindingHelper.addLookup(this, clientCode, clientName, "CLIENTES", "Cliente");
    addLookup(projectCode, projectName, "PROYECTOS", "Proyecto");
    addLookup(reasonCode, reasonName, "MOTIVANUL", "Motivo");
    addLookup(taskCode, taskName, "TAREAS", "Tarea");

    // Pending and in-progress start checked, so at least one state is selected by default, which
    // situationCodes requires.
    setDefault(pendingBox, Boolean.TRUE);
    setDefault(inProgressBox, Boolean.TRUE);
  }

  private void buildLayout() {

    FormPanel2 fp = new FormPanel2();
    fp.addLine("Fecha inicio:", startDate);
    fp.addField(" Fin:", endDate);
    fp.addPair("Departamento:", departmentCode, departmentName);
    fp.addPair("Cliente:", clientCode, clientName);
    fp.addPair("Proyecto:", projectCode, projectName);
    fp.addPair("Motivo:", reasonCode, reasonName);
    fp.addPair("Tarea:", taskCode, taskName);
    fp.addGap(4);
    fp.addPair("Situación:", pendingBox, inProgressBox);
    fp.addField(finishedBox);
    fp.addField(invoicedBox);
    fp.addField(cancelledBox);
    fp.addGap(4);
    fp.addLine("Destino:", owner.getDestinationField(true));
    getContentPane().add(fp);
  }
}
