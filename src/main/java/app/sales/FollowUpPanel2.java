/*
 * Builds the follow-up tab over table CONTACTOSEG. The constructor binds form fields to columns,
 * ties the rows to the contact shown, and sets up the lookups, the default date, the required
 * operator and the list columns. buildPanel places the same field objects in a flat or a stacked
 * layout above the notes area, then splits the result against the list panel.
 */
package app.sales;

import java.awt.BorderLayout;
import java.lang.ref.WeakReference;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.XDate;

/**
 * Panel de seguimiento de contactos (tabla CONTACTOSEG).
 */
public class FollowUpPanel2 extends BaseAccessPanel {

	/**
	 * Weak, so the panel does not keep its window alive; once the window has been collected,
	 * getOwnerWindow returns null.
	 */
	private WeakReference ownerRef;
	private TextField dateField = new DateField();
	private TextField operatorField;
	private TextField operatorName = new TextField(40);
	private TextField conceptField = new NumberField(3);
	private TextField conceptName = new TextField(30);
	private TextAreaPanel grid = new TextAreaPanel(2, 2);

	public FollowUpPanel2(BaseWindow owner, AppSession session, Session params) {

		super(owner, "CONTACTOSEG", "Seguimiento");
		this.ownerRef = new WeakReference(owner);
		// The operator code width comes from the session parameters, which is why this field is
		// created here and not where it is declared.
		this.operatorField = new NumberField(params.getCodeLength());
		initLayout(session);
		configureGrid(params);
	}

	private void initLayout(AppSession session) {
		FieldMap values = getFieldMap();
		values.add("CONTIP");
		values.add("CONCOD");
		values.add("LINEA");
		values.add("OPERARIO", operatorField);
		values.add("FECHA", dateField);
		values.add("SEGTIPO", conceptField);
		values.add("OBSERV", grid);
		setKeyFields("CONTIP,CONCOD,LINEA");
		// The rows follow the contact shown: its type and code.
		setMaster(session, "TIPO,CODIGO");
		BindingHelper.bindLookup(this, operatorField, operatorName, "OPERARIOS", "Operario");
		addLookup(conceptField, conceptName, "SEGTIPOS", "Concepto");
		setDefault(dateField, XDate.CURRENT);
		setRequired(operatorField, "Operario");
	}

	private void configureGrid(Session params) {
		ColumnSet cols = createColumns(7);
		cols.setFrozenCount(4);
		// Rows sort newest first within each contact, because the order runs descending on the key
		// columns with FECHA ahead of LINEA.
		cols.addSorted("FECHA", "Fecha", "CONTIP DESC,CONCOD DESC,FECHA DESC,LINEA DESC");
		cols.addLookupColumn("OPERARIO", " Operario ", params.getCodeLength());
		cols.addLookupColumn("SEGTIPO", " C. ", 3);
		cols.addColumn("OBSERV");
		// The Descripción column shows each row's raw OBSERV value, read from that row's field
		// map.
		cols.addComputed("Descripción", 30, (Function<FieldMap, Object>) map -> map.get("OBSERV"));
	}

	public JComponent createSummaryPanel() {
		return buildPanel(false);
	}

	public JComponent createDetailPanel() {
		return buildPanel(true);
	}

	/** The panel that getPanel() shows (a supplier's or a seller's Seguim. tab): the detail panel. */
	@Override
	JComponent createContent() {
		return createDetailPanel();
	}

	/**
	 * With flat true (the detail layout), the date gets a wide row and a gap of two units comes
	 * before Concepto; with false, the three rows are stacked plainly.
	 */
	private JComponent buildPanel(boolean flat) {
		FormPanel2 card = new FormPanel2();
		card.setBorder(new FormBorder());
		if (flat) {
			card.addWideRow("Fecha:",  dateField);
			card.addRow("  Operario:", operatorField, operatorName);
			card.addSpacing(2);
			card.addRow("  Concepto:", conceptField, conceptName);
		} else {
			card.addRow("Fecha:",     dateField);
			card.addRow("Operario:",    operatorField, operatorName);
			card.addRow("Concepto:",  conceptField, conceptName);
		}
		JPanel main = new JPanel(new BorderLayout());
		main.add(card, BorderLayout.NORTH);
		main.add(grid, BorderLayout.CENTER);
		// The list panel goes first in the split, and the form with its notes goes second.
		SplitPane2 panel = new SplitPane2(true, getListPanel(), main);
		panel.setResizeWeight(1.0);
		return panel;
	}

	@Override
	public BaseWindow getOwnerWindow() {
		return (BaseWindow) ownerRef.get();
	}
}
