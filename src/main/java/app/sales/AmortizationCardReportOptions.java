/*
 * Builds the filter dialog for the amortization card report. Type, code, acquisition date range
 * and situation are registered as report parameters. A lookup, a search and a grid are tied to the
 * type and code fields. Everything is then laid out in a two-part panel.
 */
package app.sales;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JPanel;

class AmortizationCardReportOptions extends FilterDialog {
	private TextField typeField = new NumberField(2);
	private TextField typeName = new TextField(40);
	private TextField codeField;
	private TextField codeName;
	private DateField startDate, endDate;
	private ChoiceField situation;
	final AmortizationCardReport owner;
	AmortizationCardReportOptions(AmortizationCardReport owner) {
		super(owner);
		this.owner = owner;
		// The code field's width follows the session's code length, read through the owner
		// report's context.
		codeField = new NumberField(owner.context.getCodeLength());
		codeName = new TextField(40);
		startDate = new DateField();
		endDate = new DateField();
		situation = new ChoiceField("Situación");
		// Each option's second argument is a condition on FECHAFIN and FECHABAJ. For example, En
		// curso requires both to be null, and Bajas en activo only requires FECHABAJ to be set.
		situation.addOption("En curso", "FECHAFIN=NULL AND FECHABAJ=NULL");
		situation.addOption("Finalizadas", "FECHAFIN<>NULL AND FECHABAJ=NULL");
		situation.addOption("Bajas en activo", "FECHABAJ<>NULL");
		
		FieldMap parm = createParams();
		parm.put("TIPO", typeField);
		parm.put("CODIGO", codeField);
		parm.put("FECHAINI", startDate);
		parm.put("FECHAFIN", endDate);
		parm.put("SITUACION", situation);
		
		// A code given without a type is rejected, since the search identifies records by type and
		// code together. A type alone, or neither field, passes.
		addValidation(codeField, ()->{
			if (typeField.getObject() == null && codeField.getObject() != null)
				throw new SQLException("Si se especifica el código también hay que indicar el tipo de amortización.");
		});
		
		addLookup(typeField, typeName, "AMORTIP", "Tipo de Amortización");

		// The search and the grid share typeField and codeField with the report parameters, and
		// the search uses TIPO and CODIGO together as its key.
		FieldMap srchParams = new FieldMap();
		srchParams.put("TIPO", typeField);
		srchParams.put("CODIGO", codeField);
		srchParams.put("NOMBRE", codeName);
		addSearch("TIPO,CODIGO", srchParams, "AMORTIZ", "Amortización");
		addGrid("CODIGO", srchParams, "AMORTIZ");
		
		FormPanel2 p1 = new FormPanel2();
		p1.setBorder(new FormBorder());
		p1.addPair("Tipo:", typeField, typeName);
		p1.addPair("Código:", codeField, codeName);
		
		FormPanel2 p2 = new FormPanel2();
		p2.setBorder(new FormBorder("Fecha de adquisición"));
		p2.addGap(2);
		p2.addLabeledShort("Inicio:", startDate);
		p2.addLabeledShort(" Fin:", endDate);
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(p2, BorderLayout.WEST);
		p.add(situation, BorderLayout.CENTER);
		
		JPanel sel = new JPanel(new BorderLayout());
		sel.add(p1, BorderLayout.NORTH);
		sel.add(p, BorderLayout.CENTER);
		getContentPane().add(sel);
	}
}
