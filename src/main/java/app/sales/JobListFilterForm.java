/*
 * Builds the filter dialog for the job list report. The constructor only creates the widgets, and
 * the report must then call buildForm, which registers each widget under its parameter key, wires
 * the code lookups, sets default checks and arranges the layout. The keys registered here are the
 * names JobListReport reads when it builds the procedure parameters. Whether the valuation option
 * is shown and pre-checked depends on the owner's sales-valuation session flag.
 */
package app.sales;

import java.awt.BorderLayout;

import lib.util.ChainedValueHolder;
import lib.util.DefaultChainedValueHolder;

class JobListFilterForm extends FilterDialog
{
  private TextField yearField=new NumberField(4);
  private TextField departmentField=new TextField(2);
  private TextField departmentNameField=new TextField(30);
  private TextField numberField=new NumberField(6);
  private TextField responsibleField, responsibleNameField;
  private TextField clientField, clientNameField;
  private TextField projectField, projectNameField;
  private TextField startDateField, endDateField;
  private TextField finishStartField, finishEndField;
  private TextField invoiceStartField, invoiceEndField;
  private TextField detailStartField, detailEndField;
  private TextField reasonField;
  private TextField reasonNameField;
  private TextField taskField, taskNameField;
  private CheckBox pendingBox, inProgressBox, finishedBox, invoicedBox, cancelledBox;
  private CheckBox showNotesBox, detailMaterialBox, detailLaborBox, valueBox, separatePagesBox;
  private ChoiceField orderField, signedField;
  
  final JobListReport owner;
  
  JobListFilterForm(JobListReport owner)
  {
    super(owner);
    this.owner=owner;
    
    // Responsible and client code fields take their width from the owner's general parameters, so
    // they match the configured code length.
    responsibleField=new NumberField(owner.calendar.getCodeLength());
    responsibleNameField=new TextField(40);
    clientField=new NumberField(owner.calendar.getCodeLength());
    clientNameField=new TextField(40);
    projectField=new NumberField(6);
    projectNameField=new TextField(40);
    
    startDateField=new DateField();
    endDateField=new DateField();
    finishStartField=new DateField();
    finishEndField=new DateField();
    invoiceStartField=new DateField();
    invoiceEndField=new DateField();
    detailStartField=new DateField();
    detailEndField=new DateField();
    
    reasonField=new NumberField(2);
    reasonNameField=new TextField(30);
    taskField=new TextField(10);
    taskNameField=new TextField(30);
    pendingBox=new CheckBox("Pendiente");
    inProgressBox=new CheckBox("En curso");
    finishedBox=new CheckBox("Finalizado");
    invoicedBox=new CheckBox("Facturado");
    cancelledBox=new CheckBox("Anulado");
    
    showNotesBox=new CheckBox("Mostrar observaciones");
    detailMaterialBox=new CheckBox("Detallar material");
    detailLaborBox=new CheckBox("Detallar mano de obra");
    valueBox=new CheckBox("Valorar");
    separatePagesBox=new CheckBox("Separar páginas por trabajos");
    
    // The ordering choice starts with a blank entry before the number and client options; the
    // signed choice has no blank entry, only true and false.
    orderField=new ChoiceField(false);
    signedField=new ChoiceField(false);
    orderField.addBlank();
    orderField.addOption("Número", "NUMERO");
    orderField.addOption("Cliente", "CLIENTE");
    signedField.addOption("Firmados", true);
    signedField.addOption("No firmados", false);
  }
  
  /**
   * Registration comes first, then the lookups and defaults, then the layout; JobListReport calls
   * this right after construction.
   */
  final void buildForm()
  { putFields(newFieldMap()); addLookups(); layoutForm(); }
  
  /**
   * Each key here must match the key read in JobListReport.buildParams, or that filter reaches the
   * procedure empty.
   */
  private void putFields(FieldMap fields)
  {
    fields.put("ANYO", yearField);
    fields.put("DEPARTAMENTO", departmentField);
    fields.put("D.NOMBRE", departmentNameField);
    fields.put("NUMERO", numberField);
    fields.put("RESPONSABLE", responsibleField);
    fields.put("R.NOMBRE", responsibleNameField);
    fields.put("CLIENTE", clientField);
    fields.put("C.NOMBRE", clientNameField);
    fields.put("PROYECTO", projectField);
    fields.put("P.NOMBRE", projectNameField);
    
    fields.put("REGINI", startDateField);
    fields.put("REGFIN", endDateField);
    fields.put("FININI", finishStartField);
    fields.put("FINFIN", finishEndField);
    fields.put("FACINI", invoiceStartField);
    fields.put("FACFIN", invoiceEndField);
    fields.put("DETINI", detailStartField);
    fields.put("DETFIN", detailEndField);
    
    fields.put("MOTIVANUL", reasonField);
    fields.put("M.NOMBRE", reasonNameField);
    fields.put("TAREA", taskField);
    fields.put("T.NOMBRE", taskNameField);
    // The suffixes 0, 1, 2, F and 3 are the codes buildParams joins into the SITUACION string, in
    // that order.
    fields.put("SITUACION0", pendingBox);
    fields.put("SITUACION1", inProgressBox);
    fields.put("SITUACION2", finishedBox);
    fields.put("SITUACIONF", invoicedBox);
    fields.put("SITUACION3", cancelledBox);
    fields.put("FIRMADOS", signedField);
    
    fields.put("OBSERV", showNotesBox);
    fields.put("DETMAT", detailMaterialBox);
    fields.put("DETMOB", detailLaborBox);
    fields.put("VALORAR", valueBox);
    fields.put("PAGSEPAR", separatePagesBox);
    fields.put("ORDEN", orderField);
  }
  
  private void addLookups()
  {
    // Binds the responsible code to its name against the OPERARIOS table; the extra lookup below
    // adds the department, chained from the department field, to the responsible code.
    BindingHelper.bind(this, responsibleField, responsibleNameField,
    "OPERARIOS", "Responsable");
    
    FieldMap params=new FieldMap();
    params.put("CODIGO", responsibleField);
    params.put("DEPARTAMENTO", new DefaultChainedValueHolder(departmentField));
    addLookup("CODIGO", params, "OPERARIOS");
    
    // The job is looked up by year and number as a key, and by year, department and number as a
    // full lookup, both sharing one parameter map.
    params=new FieldMap();
    params.put("ANYO", yearField);
    params.put("DEPARTAMENTO", new ChainedValueHolder(departmentField));
    params.put("NUMERO", numberField);
    addKeyLookup("ANYO,NUMERO", params, "TRABAJOS");
    addLookup("ANYO,DEPARTAMENTO,NUMERO", params, "TRABAJOS", "Trabajo");
    
    addPairLookup(departmentField, departmentNameField, "DEPARTAMENTOS", "Departamento");
    addPairLookup(reasonField, reasonNameField, "MOTIVANUL", "Motivo");
    addPairLookup(taskField, taskNameField, "TAREAS", "Tarea");
    BindingHelper.bind(this, clientField, clientNameField,
    "CLIENTES", "Cliente");
    addPairLookup(projectField, projectNameField, "PROYECTOS", "Proyecto");
    
    // Pending and show-notes start checked, so a fresh form passes at least one situation and does
    // not fail the "select at least one situation" check.
    setChecked(pendingBox, true);
    setChecked(showNotesBox, true);
    // The valuation box is pre-checked only when sales valuation is enabled for the session.
    if (owner.isSalesValued())
    setChecked(valueBox, true);
  }
  
  private void layoutForm()
  {
    FormPanel formPanel;
    FormPanel2 form2;
    
    // Year, department and number sit in their own panel, nested as the first row of the main
    // form.
    formPanel=new FormPanel();
    formPanel.addField("Año:", yearField);
    formPanel.nextRow();
    formPanel.addFields("Departamento:", departmentField, departmentNameField);
    formPanel.nextRow();
    formPanel.addField("Número:", numberField);
    
    // Option checkboxes are laid out in two columns, with a spacer label between the left and
    // right items.
    FormPanel2 form=new FormPanel2();
    form.add(signedField);
    form.addLabel("    ");
    form.addComponent(detailMaterialBox);
    form.add(showNotesBox);
    form.addLabel("    ");
    form.addComponent(detailLaborBox);
    form.add(separatePagesBox);
    form.addLabel("    ");
    // Without sales valuation the box is not placed at all and a break keeps the layout aligned;
    // it stays registered and unchecked.
    if (owner.isSalesValued())
    form.add(valueBox); else form.addBreak();
    
    // The main bordered form holds the job key, the party filters, ordering, situation boxes,
    // reason, task and the options block, separated by gaps.
    form2=new FormPanel2();
    form2.setBorder(new FormBorder());
    form2.addRow("", formPanel);
    
    form2.addGap(6);
    form2.addRow("Responsable:", responsibleField, responsibleNameField);
    form2.addRow("Cliente:", clientField, clientNameField);
    form2.addRow("Proyecto:", projectField, projectNameField);
    
    form2.addGap(6);
    form2.addRow("Ordenación:", orderField);
    
    form2.addGap(6);
    // Pending and in progress share the labelled row; the other three situation boxes are added
    // after them.
    form2.addRow("Situación:", pendingBox, inProgressBox);
    form2.addField(finishedBox);
    form2.addField(invoicedBox);
    form2.addField(cancelledBox);
    
    form2.addGap(6);
    form2.addRow("Motivo:", reasonField, reasonNameField);
    form2.addRow("Tarea:", taskField, taskNameField);
    form2.addGap(6);
    form2.addRow("", form);
    
    FormPanel2 panel=new FormPanel2();
    panel.setBorder(new FormBorder("Fecha trabajo"));
    panel.addRow("Inicio:", startDateField);
    panel.addRow("Fin:", endDateField);
    
    FormPanel2 panel2=new FormPanel2();
    panel2.setBorder(new FormBorder("Fecha finalización"));
    panel2.addRow("Inicio:", finishStartField);
    panel2.addRow("Fin:", finishEndField);
    
    FormPanel2 panel3=new FormPanel2();
    panel3.setBorder(new FormBorder("Fecha factura"));
    panel3.addRow("Inicio:", invoiceStartField);
    panel3.addRow("Fin:", invoiceEndField);
    
    FormPanel2 panel4=new FormPanel2();
    panel4.setBorder(new FormBorder("Fecha detalle"));
    panel4.addRow("Inicio:", detailStartField);
    panel4.addRow("Fin:", detailEndField);
    
    // The four date ranges (job, finishing, invoice and detail) are placed side by side with an
    // equal weight of 1 each.
    SplitPanel splitPanel=new SplitPanel(false);
    splitPanel.add(panel, 1); splitPanel.add(panel2, 1);
    splitPanel.add(panel3, 1); splitPanel.add(panel4, 1);
    
    // The filter form goes at the top of the dialog and the date ranges fill the center.
    getContentPane().add(form2, BorderLayout.NORTH);
    getContentPane().add(splitPanel, BorderLayout.CENTER);
  }
}
