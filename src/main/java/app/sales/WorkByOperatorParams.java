/*
 * Builds the filter dialog for the work-by-operator listing entirely in its constructor. It
 * creates the fields and registers them under the keys that WorkByOperatorReport.buildQuery and
 * WorkByOperatorView read. It then binds each code to its lookup table and lays out one form with
 * the owner's destination field. Each code field is paired with a name field, which the view
 * prints in its filter summary.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;

class WorkByOperatorParams extends FilterDialog {

	private DateField dateFrom = new DateField();
	private DateField dateTo = new DateField();
	private TextField operatorField;
	private TextField operatorName;
	private TextField departmentField;
	private TextField departmentName;
	private TextField clientField;
	private TextField clientName;
	private TextField projectField;
	private TextField projectName;
	private TextField reasonField;
	private TextField reasonName;
	private TextField taskField;
	private TextField taskName;
	
	final WorkByOperatorReport owner;
	
	WorkByOperatorParams(WorkByOperatorReport r) {
		super(r);
		this.owner = r;

		// These fields are created after owner is assigned because the operator and client widths
		// come from the report's code length; registration and bindings happen before layout.
		operatorField = new NumberField(owner.context.getCodeLength());
		operatorName = new TextField(40);
		departmentField = new TextField(2);
		departmentName = new TextField(30);
		clientField = new NumberField(owner.context.getCodeLength());
		clientName = new TextField(40);
		projectField = new NumberField(6);
		projectName = new TextField(40);
		reasonField = new NumberField(2);
		reasonName = new TextField(30);
		taskField = new TextField(10);
		taskName = new TextField(30);
		
		addInputs();
		buildLayout();
	}
	
	

	private void addInputs() {
		
		// Each name field is registered right after its code, under the prefixed key the view
		// reads, e.g. O.NOMBRE for the operator.
		FieldMap f = getFields();
		f.add("FECHAINI", dateFrom);
		f.add("FECHAFIN", dateTo);
		f.add("OPERARIO", operatorField);
		f.add("O.NOMBRE", operatorName);
		f.add("DEPARTAMENTO", departmentField);
		f.add("D.NOMBRE", departmentName);
		f.add("CLIENTE", clientField);
		f.add("C.NOMBRE", clientName);
		f.add("PROYECTO", projectField);
		f.add("P.NOMBRE", projectName);
		f.add("MOTIVANUL", reasonField);
		f.add("M.NOMBRE", reasonName);
		f.add("TAREA", taskField);
		f.add("T.NOMBRE", taskName);

		BindingHelper.bindContact(this, operatorField, operatorName, "OPERARIOS", "Operario");	
		// A second map binds the operator code as CODIGO of OPERARIOS, with departmentField
		// wrapped in a DefaultChainedValueHolder under DEPARTAMENTO, linking the department field
		// to that operator record.
		FieldMap d = new FieldMap();
		d.add("CODIGO", operatorField);
		d.add("DEPARTAMENTO", new DefaultChainedValueHolder(departmentField));			
		bindKey("CODIGO", d, "OPERARIOS");
		bindCodeName(departmentField, departmentName, "DEPARTAMENTOS", "Departamento");
		BindingHelper.bindContact(this, clientField, clientName, "CLIENTES", "Cliente");
		bindCodeName(projectField, projectName, "PROYECTOS", "Proyecto");
		bindCodeName(reasonField, reasonName, "MOTIVANUL", "Motivo");
		bindCodeName(taskField, taskName, "TAREAS", "Tarea");

	}
	
	
	private void buildLayout() {
		
		FormPanel2 p = new FormPanel2();
		p.addRow("Fecha inicio:", dateFrom);
		p.addLabel("  Fin:");
		p.addField(dateTo);
		p.addCodeRow("Operario:", operatorField, operatorName);
		p.addCodeRow("Departamento:", departmentField, departmentName);
		p.addCodeRow("Cliente:", clientField, clientName);
		p.addCodeRow("Proyecto:", projectField, projectName);
		p.addCodeRow("Motivo:", reasonField, reasonName);
		p.addCodeRow("Tarea:", taskField, taskName);
		p.addSpace(4);
		p.addRow("Destino:", owner.getDestinationField(true));
		getContentPane().add(p);
		
	}

}
