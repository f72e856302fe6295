/*
 * Editable follow-up entries for the selected contract, stored per contract and line and listed
 * newest first beside an edit form. The constructor sizes the fields, then binds them to columns
 * and sets defaults, the required operator and the two lookups, and then defines the list columns.
 * buildPanel combines the list and the form in a split pane in which the list takes all extra
 * space.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Seguimiento del contrato.
 * 
 * Tabla: CTOSSEGUI
 */
class FollowUpPanel extends BaseAccessPanel {

	final ContractForm owner;
	private TextField dateField = new DateField();
	private TextField operatorField;
	private TextField operatorDescField;
	private TextField typeField;
	private TextField typeLabelField;
	private TextAreaPanel notesField;

	FollowUpPanel(ContractForm owner) {
		super(owner, "CTOSSEGUI", "Seguimiento");
		this.owner = owner;
		// The operator code width follows the company's configured operator length, which is the
		// same width the list column uses.
		operatorField = new NumberField(owner.company.getOperatorLength());
		operatorDescField = new TextField(40);
		typeField = new NumberField(3);
		typeLabelField = new TextField(28);
		notesField = new TextAreaPanel(2, 2);
		setupFields();
		setupQuery();
	}

	private void setupFields() {
		FieldMap fields = getFields();
		fields.addField("CONTRATO");
		fields.addField("LINEA");
		fields.bind("OPERARIO", operatorField);
		fields.bind("FECHA", dateField);
		fields.bind("SEGTIPO", typeField);
		fields.bind("OBSERV", notesField);
		setKey("CONTRATO,LINEA");
		setMaster(owner.contracts);
		// New entries start with the current date, and an entry cannot be saved without an
		// operator.
		setDefault(dateField, XDate.CURRENT);
		setRequired(operatorField, "Operario");
		BindingHelper.bindLookup(this, operatorField, operatorDescField, "OPERARIOS", "Operario");
		addLookup(typeField, typeLabelField, "SEGTIPOS", "Concepto");
	}

	private void setupQuery() {
		ColumnSet query = getColumns();
		query.addDateSorted("FECHA", "Fecha", "CONTRATO DESC,FECHA DESC,LINEA DESC");
		query.addNumber("OPERARIO", " Operario ", owner.company.getOperatorLength());
		query.addNumber("SEGTIPO", " C. ", 3);
		query.addHidden("OBSERV");
		// OBSERV is loaded hidden and shown again through a computed long-text column of width 40
		// that returns the raw value.
		query.addComputedLongText("Observaciones", 40, (row) -> {
			return row.getValue("OBSERV");
		});
	}

	final JComponent buildPanel() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new FormBorder());
		panel.addRow("Fecha:", dateField);
		panel.addPair("Operario:", operatorField, operatorDescField);
		panel.addPair("Concepto:", typeField, typeLabelField);
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(panel, BorderLayout.NORTH);
		panel2.add(notesField, BorderLayout.CENTER);
		SplitPane split = new SplitPane(true, getColumns(), panel2);
		// A resize weight of 1.0 gives all extra space to the list, so the form keeps its
		// preferred size.
		split.setResizeWeight(1.0);
		return split;
	}
}
