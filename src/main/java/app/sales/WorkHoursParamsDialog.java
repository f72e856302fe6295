/*
 * Parameter dialog for the operator hours report. It creates the input fields, registers them in
 * the field map under the keys the report reads, wires code-to-name lookups and date validation,
 * and lays everything out in a form panel. The constructor runs defineFields before layoutFields
 * and uses the report to size the operator field and to build the destination choice.
 */
package app.sales;

import java.sql.SQLException;

import lib.util.DefaultChainedValueHolder;

class WorkHoursParamsDialog extends FilterDialog {
	private TextField operarioNameField, departmentField, departmentNameField;
	private TextField operarioField;
	private DateField startDateField, endDateField;
	private CheckBox valueCheck, detailCheck;
	private ChoiceField destinationField;
	final OperarioHoursReport report;

	WorkHoursParamsDialog(OperarioHoursReport report) {
		super(report);
		this.report = report;
		this.operarioField= new NumberField(report.context.operarioDigits());
		this.operarioNameField = new TextField(40);
		this.departmentField = new TextField(2);
		this.departmentNameField = new TextField(30);
		this.startDateField = new DateField();
		this.endDateField = new DateField();
		valueCheck = new CheckBox("Valorar");
		detailCheck = new CheckBox("Detallar por día");
		destinationField = report.createDestinationField(true);
		defineFields();
		layoutFields();
	}

	private void defineFields() {
		FieldMap params = getFieldMap();
		params.put("FECHAINI",startDateField);
		params.put("FECHAFIN",endDateField);
		params.put("OPERARIO",operarioField);
		params.put("O.NOMBRE",operarioNameField);
		params.put("DEPARTAMENTO",departmentField);
		params.put("D.NOMBRE",departmentNameField);
		params.put("VALORAR",valueCheck);
		params.put("DETALLAR",detailCheck);
		// Entering an operator code fills its name from OPERARIOS, and the chained filter below
		// restricts the operator lookup by the entered department.
		BindingHelper.bind(this,operarioField,operarioNameField,
				"OPERARIOS","Operario");
		FieldMap chainMap = new FieldMap();
		chainMap.put("CODIGO",operarioField);
		chainMap.put("DEPARTAMENTO", new DefaultChainedValueHolder(departmentField));
		bindLookupFilter("CODIGO", chainMap, "OPERARIOS");
		bindLookup(departmentField,departmentNameField,"DEPARTAMENTOS",
				"Departamento");
		addRequiredDate(startDateField,"Fecha inicio");
		addRequiredDate(endDateField,"Fecha fin");
		// Rejects a start date later than the end date by throwing an SQLException. Equal dates
		// pass, since only a positive comparison throws.
		addValidator(() -> {
			if(startDateField.getDate().compareTo(endDateField.getDate()) > 0) {
				throw new SQLException("La fecha de inicio debe ser anterior o igual a la de fin.");
			}
		});
	}

	private void layoutFields() {
		FormPanel2 panel = new FormPanel2();
		panel.addRow("Fecha inicio:", startDateField);
		panel.addLabel("  Fin:");
		panel.addField(endDateField);
		panel.addRow("Operario:", operarioField, operarioNameField);
		panel.addRow("Departamento:", departmentField, departmentNameField);
		panel.addGap(4);
		panel.addRow("", valueCheck);
		panel.addRow("", detailCheck);
		panel.addGap(4);
		panel.addRow("Destino:", destinationField);
		getContentPane().add(panel);
	}
}
