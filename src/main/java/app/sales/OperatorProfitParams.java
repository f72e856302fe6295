/*
 * Builds the parameter dialog for the operator profit report. Each input is stored in the dialog's
 * FieldMap under the same keys that OperatorProfitReport and OperatorProfitPage read: FECHAINI,
 * FECHAFIN, OPERARIO, DEPARTAMENTO, IMPBRUTOS and BENEFVENT. The constructor creates every field
 * first, then buildFields registers keys, code lookups and checks, and layoutFields places the
 * fields in a form panel.
 */
package app.sales;

import lib.util.DefaultChainedValueHolder;

import java.sql.SQLException;

/**
 * Diálogo de parámetros del informe de beneficios por operario.
 */
class OperatorProfitParams extends FilterDialog {
	private TextField operatorField, operatorNameField;
	private TextField departmentField, departmentNameField;
	private DateField dateStartField, dateEndField;

	private CheckBox grossAmountsOption, profitOnSalesOption;
	final OperatorProfitReport owner;

	/**
	 * Crea el diálogo con los campos de fechas, operario, departamento
	 * y opciones.
	 */
	OperatorProfitParams(OperatorProfitReport owner) {
		super(owner);
		this.owner = owner;
		// The operator code field is sized by the session's code length, the same length used for
		// the report's OPERARIO column.
		operatorField = new NumberField(owner.operator.codeLength());
		operatorNameField = new TextField(40);
		departmentField = new TextField(2);
		departmentNameField = new TextField(30);
		dateStartField = new DateField();
		dateEndField = new DateField();
		grossAmountsOption = new CheckBox("Calcular importes brutos");
		profitOnSalesOption = new CheckBox("Beneficio sobre ventas");
		buildFields();
		layoutFields();
	}

	private void buildFields()
	{
		FieldMap fields = getFields();

		fields.put("FECHAINI", dateStartField);
		fields.put("FECHAFIN", dateEndField);
		fields.put("OPERARIO", operatorField);
		fields.put("O.NOMBRE", operatorNameField);
		fields.put("DEPARTAMENTO", departmentField);
		fields.put("D.NOMBRE", departmentNameField);
		fields.put("IMPBRUTOS", grossAmountsOption);
		fields.put("BENEFVENT", profitOnSalesOption);

		BindingHelper.bind(this, operatorField, operatorNameField, "OPERARIOS", "Operario");

		// The OPERARIOS lookup gets its code from the operator field and its DEPARTAMENTO value
		// through a holder wrapping the department field.
		FieldMap hComponentes = new FieldMap();

		hComponentes.put("CODIGO", operatorField);
		hComponentes
			.put("DEPARTAMENTO", new DefaultChainedValueHolder(departmentField));
		addLookup("CODIGO", hComponentes, "OPERARIOS");
		bindCode(departmentField, departmentNameField, "DEPARTAMENTOS", "Departamento");

		addRequired(dateStartField, "Fecha inicio");
		addRequired(dateEndField, "Fecha fin");
		// Runs after the required checks. A start date later than the end date, for example 10 May
		// against 1 May, gives compareTo > 0 and fails with the SQLException message.
		addValidator(() -> {
			try {
				if (dateStartField.getValue().compareTo(dateEndField.getValue()) > 0)
					throw new SQLException("La fecha de inicio "
						+ "debe ser anterior o igual a la de fin.");
			} catch (Throwable t) {
				// The caught Throwable, including that SQLException, leaves the lambda unchanged
				// through rethrow.
				throw rethrow(t);
			}
		});
	}

	private void layoutFields()
	{
		FormPanel2 ejecutor = new FormPanel2();
		ejecutor.addRow("Fecha inicio:", dateStartField);
		ejecutor.addLabel("  Fin:");
		ejecutor.addField(dateEndField);
		ejecutor.addCodeRow("Operario:", operatorField, operatorNameField);
		ejecutor.addCodeRow("Departamento:", departmentField, departmentNameField);
		ejecutor.addRow("", grossAmountsOption);
		ejecutor.addRow("", profitOnSalesOption);
		getContentPane().add(ejecutor);
	}

	/** Relanza cualquier excepción sin declararla. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any Throwable is thrown as it is. The
		// RuntimeException return type lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
