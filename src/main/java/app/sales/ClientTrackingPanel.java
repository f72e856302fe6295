/*
 * Lists and edits the OPERCLISEG follow-up entries of the client shown in the owner window's
 * editor, newest first. The constructor creates the operator, concept and notes fields, binds them
 * to columns and lookups, and then defines the list columns. createEditor lays those same fields
 * under the list in a split pane, so it needs the constructor to have run first.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Follow-up of a possible client of an operator (OPERCLISEG), keyed by client and line, newest
 * first.
 */
class ClientTrackingPanel extends BaseAccessPanel {

	final OperatorClientsWindow owner;
	private TextField dateField = new DateField();
	private TextField operatorField;
	private TextField operatorDescField;
	private TextField typeField;
	private TextField typeLabelField;
	private TextAreaPanel notesField;

	ClientTrackingPanel(OperatorClientsWindow owner) {
		super(owner, "OPERCLISEG", "Seguimiento");
		this.owner = owner;
		// The operator field and its list column are both sized by owner.operator's code length,
		// so they stay the same width.
		operatorField = new NumberField(owner.operator.getCodeLength());
		operatorDescField = new TextField(40);
		typeField = new NumberField(3);
		typeLabelField = new TextField(28);
		notesField = new TextAreaPanel(2, 2);
		bindTrackingFields();
		buildTrackingColumns();
	}

	private void bindTrackingFields() {
		FieldMap fields = getFields();
		fields.addField("CLIENTE");
		fields.addField("LINEA");
		fields.bind("OPERARIO", operatorField);
		fields.bind("FECHA", dateField);
		fields.bind("SEGTIPO", typeField);
		fields.bind("OBSERV", notesField);
		setKey("CLIENTE,LINEA");
		setMasterColumn(owner.editor, "CODIGO");
		setDefault(dateField, XDate.CURRENT);
		setRequired(operatorField, "Operario");
		BindingHelper.bindLookup(this, operatorField, operatorDescField, "OPERARIOS", "Operario");
		addLookup(typeField, typeLabelField, "SEGTIPOS", "Concepto");
	}

	private void buildTrackingColumns() {
		ColumnSet query = getColumns();
		// Sorting by client, date and line, each descending, puts a client's newest entry first;
		// entries on the same date fall back to the higher line.
		query.addDateSorted("FECHA", "Fecha", "CLIENTE DESC,FECHA DESC,LINEA DESC");
		query.addNumber("OPERARIO", " Operario ", owner.operator.getCodeLength());
		query.addNumber("SEGTIPO", " C. ", 3);
		// OBSERV is added hidden so that each row carries the notes that the computed
		// Observaciones column shows.
		query.addHidden("OBSERV");
		query.addComputedLongText("Observaciones", 40, (row) -> {
			return row.getValue("OBSERV");
		});
	}

	final JComponent createEditor() {
		FormPanel panel = new FormPanel();
		panel.setBorder(new FormBorder());
		panel.addRow("Fecha:", dateField);
		panel.addPair("Operario:", operatorField, operatorDescField);
		panel.addPair("Concepto:", typeField, typeLabelField);
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.add(panel, BorderLayout.NORTH);
		panel2.add(notesField, BorderLayout.CENTER);
		// The list takes the extra space; the edit panel keeps its size.
		SplitPane split = new SplitPane(true, getColumns(), panel2);
		split.setResizeWeight(1.0);
		return split;
	}
}
