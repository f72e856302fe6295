/*
 * Shows and edits the follow-up entries of the budget selected in the owner's budget form. Each
 * entry has a date, an operator, a follow-up type and notes, and each code field has a text field
 * beside it that shows the looked-up name. The constructor creates every editor before it calls
 * buildEditors and buildColumns, because both of them bind those fields. buildContent later puts
 * the row grid above the edit panel.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

class BudgetFollowUpForm extends BaseAccessPanel {
	
	private TextField date;
	private TextField operator, operatorLookup;
	private TextField followType, followTypeLookup;
	private TextAreaPanel notes;
	
	final QuoteBasePanel owner;

	BudgetFollowUpForm(QuoteBasePanel owner) {
		super(owner, "PRESUPSEGUI", "Seguimiento");
		this.owner = owner;
		date = new DateField();
		operator = new NumberField(owner.appSession.operatorDigits());
		operatorLookup = new TextField(39);
		followType = new NumberField(3);
		followTypeLookup = new TextField(28);
		notes = new TextAreaPanel(2, 2);
		// The editors are assigned just above because buildEditors binds them by reference, and a
		// null field at that point would be registered as null.
		buildEditors();
		buildColumns();
	}
	
	private void buildEditors() {
		FieldMap fields = fieldMap();
		fields.add("ANYO");
		fields.add("SERIE");
		fields.add("NUMERO");
		fields.add("LINEA");
		fields.add("OPERARIO", operator);
		fields.add("FECHA", date);
		fields.add("SEGTIPO", followType);
		fields.add("OBSERV", notes);
		// ANYO, SERIE and NUMERO are added by name with no editor, so LINEA is the only key column
		// the user can see.
		setKey("ANYO,SERIE,NUMERO,LINEA");
		setMaster(owner.budgetForm);
		// A new entry starts with the current date.
		setDefault(date, XDate.CURRENT);
		setFieldName(operator, "Operario");
		Lookups.bind(this, operator, operatorLookup, "OPERARIOS", "Operario");
		addNameLookup(followType, followTypeLookup, "SEGTIPOS", "Concepto");
	}
	
	private void buildColumns() {
		ColumnSet columns = getColumns();
		// This sort string lists the rows of one budget newest first, with LINEA breaking ties on
		// the same date.
		columns.addDate("FECHA", "Fecha",
				"ANYO DESC,SERIE DESC,NUMERO DESC,FECHA DESC,LINEA DESC");
		columns.addNumber("OPERARIO", " Operario ", owner.appSession.operatorDigits());
		columns.addNumber("SEGTIPO", " C. ", 3);
		// OBSERV has to stay as a hidden column, because the computed "Observaciones" column below
		// reads its value from each row.
		columns.addHidden("OBSERV");
		columns.addComputedText("Observaciones", 40, (row) -> {
			return row.getValue("OBSERV");
		});
	}
	
	final JComponent buildContent() {
		FormPanel form = new FormPanel();
		form.setBorder(new FormBorder());
		form.addRow("Fecha:", date);
		form.addRow("Operario:", operator, operatorLookup);
		form.addRow("Concepto:", followType, followTypeLookup);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(notes, BorderLayout.CENTER);
		SplitPane splitPane = new SplitPane(true, getColumns(), panel);
		// A weight of 1.0 gives all extra height to the grid, so the edit panel keeps its
		// preferred size.
		splitPane.setResizeWeight(1.0);
		return splitPane;
	}

}
