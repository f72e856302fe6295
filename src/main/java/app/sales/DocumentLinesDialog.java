/*
 * Abstract base for dialogs that take checked lines of the owner's current budget into another
 * document, either a new one or an existing one named by the header key. The constructor builds
 * the PRESUPLIN line table. Each subclass constructor must then assign number and newCheck before
 * calling setupFields and buildPanel, because both use those fields. Selecting a row shows its
 * notes and, when serials are enabled, fills the article and numbering holders that the serial
 * field reads. Accept while in the table confirms the dialog, and collectLineKeys hands the
 * checked lines to each subclass's generate.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XArray;

abstract class DocumentLinesDialog extends BaseDialog {

	/**
	 * The budget panel whose current keys select the lines loaded on each reset.
	 */
	final QuoteBasePanel owner;
	protected DateField date = new DateField();
	protected TextField number;
	/**
	 * Null until a subclass constructor assigns it; setupFields adds listeners to it, so it must
	 * exist before that call.
	 */
	protected CheckBox newCheck;
	protected ColumnSet lines;
	/**
	 * Filled from the selected row and handed to the serial field on attach, so the field knows
	 * that row's article and numbering type.
	 */
	private ObjectHolder article = new MutableValueHolder(), numbering = new MutableValueHolder();
	/**
	 * Warehouse given to the serial field. Subclasses set its default or replace it with a field
	 * of their own before setupFields.
	 */
	protected ObjectHolder warehouse = new MutableValueHolder();
	private SerialField serial;
	/**
	 * Used only when a serial field exists; it is passed on attach and lets markSerialRequired
	 * prefill "*".
	 */
	private boolean serialRequired;
	private TextAreaPanel observations = new TextAreaPanel(2, 2),
		internalObservations = new TextAreaPanel(2, 2);

	/**
	 * The serial flag decides whether a serial field exists at all. buildLines runs inside this
	 * constructor, before the subclass's own field initializers and before number and newCheck are
	 * assigned.
	 */
	DocumentLinesDialog(QuoteBasePanel owner, String title, boolean serial, boolean serialRequired) {
		super(owner.getOwnerWindow(), "Presupuestos - " + title);
		this.owner = owner;
		setFixedSize(false);
		setResizable(true);
		if (serial) {
			this.serial = new SerialField();
			// Disabled until a row whose article has a numbering type is selected.
			this.serial.setEnabled(false);
			this.serial.setRequired(false);
			this.serialRequired = serialRequired;
		}
		buildLines();
	}

	/**
	 * Must run after number and newCheck are set, since it registers listeners and a validator on
	 * them.
	 */
	protected void setupFields() {
		if (this.serial != null)
			this.serial.attach(this, article, numbering, warehouse, serialRequired);
		observations.setEditable(false);
		internalObservations.setEditable(false);
		newCheck.addItemListener(event -> {setNewMode(newCheck.isSelected());});
		// Number may be empty only when newCheck is ticked and number is a NumberField. For
		// example, with the box unticked and no number, validation fails with "Número"; with it
		// ticked, a blank NumberField passes.
		addValidator(number, () -> {
			if (number.getObject() == null && (!newCheck.isSelected()
				|| !(number instanceof NumberField))) {
				throw new ValidationException("N\u00famero");
			}
		});
		// Auto advance is switched off here, and the key listener below moves the focus to the
		// line table on a plain Enter when there are rows.
		newCheck.setAutoAdvance(false);
		newCheck.addKeyListener(new EnterKeyAdapter(this));
	}

	/** Unticked, the lines go to the document that the key names, which must then exist. */
	@Override
	protected boolean isNewRecord() {
		return newCheck.isSelected();
	}

	/**
	 * Only acts when number is a NumberField. A new document enables the date and clears and
	 * disables the number; an existing one disables the date and moves the focus to the number.
	 */
	protected void setNewMode(boolean selected) {
		if (number instanceof NumberField) {
			date.setEnabled(selected);
			number.setEnabled(!selected);
			if (selected)
				number.setValue(null);
			else
				FormUtils.focus(number);
		}
	}

	/**
	 * Lines are keyed by ANYO,SERIE,NUMERO,LINEA of PRESUPLIN. The trailing comma lets each column
	 * append its own field to pk_list.
	 */
	private void buildLines() {
		String pk_list = "ANYO,SERIE,NUMERO,";
		// 7, 3 and true go unchanged to ColumnSet as keyColumns, keyRowCount and checkAttributes.
		// The table sends each validateLine call back to this dialog.
		lines = new DocumentLinesTable(
			this, 7, connectionForLines(), "PRESUPLIN", pk_list+"LINEA", 3, true
		);
		lines.addColumn("LINEA", " L\u00ednea ", 4, pk_list+"LINEA");
		lines.addLookupColumn("ARTICULO", "Art\u00edculo", 15, pk_list+"ARTICULO,LINEA");
		lines.addJoin("ARTICULO", "CODIGO", "ARTICULOS");
		lines.includeField("NOMBRE");
		lines.includeField("ARTICULOS.NOMBRE");
		// With serials, the article's serial type is joined to learn its numbering, and #ARTSERIE
		// holds the serial entered for each line.
		if (serial != null) {
			lines.addJoin("ARTICULOS.SERTIP", "CODIGO", "ARTSERTIP");
			lines.includeField("ARTSERTIP.NUMERACION");
			lines.includeField("#ARTSERIE");
		}
		// The article's name, or the line's own name when there is no article
		lines.addComputedColumn("Descripci\u00f3n", 35, (fields) -> {
			Object desc1 = fields.get("ARTICULOS.NOMBRE");
			return desc1 == null ? fields.get("NOMBRE") : desc1;
		});
		ScaledNumberField.addTableColumn(
			lines, "UNIDADES", " Unidades ", 6, owner.session
		);
		lines.includeField("PRECIO");
		lines.includeField("DESCUENTO");
		lines.includeField("OBSERV");
		lines.includeField("OBSINT");
		// Net value from PRECIO and DESCUENTO through ArticlePricing.applyDiscount, shown 8 wide
		// with 2 decimals.
		lines.addComputedNumberColumn("Neto", 8, 2, (fields) -> {
			return ArticlePricing.applyDiscount(
				fields.getDecimal("PRECIO"), fields.getDecimal("DESCUENTO")
			);
		});
		// The hook runs before finishSetup and the filter, and during the base constructor, so an
		// override cannot rely on subclass fields yet.
		onLinesBuilt();
		lines.finishSetup();
		// Only rows whose CANON is null are listed.
		lines.addFilter("CANON=NULL");
		lines.setEditMode(false);
		// On each row change, the notes tabs show that row's notes. With serials, the holders take
		// its article and numbering, and the serial field is enabled only if a numbering exists.
		// The field shows the stored serial only when the row is checked.
		lines.setRowListener(() -> {
			FieldMap r = lines.getCurrentRow();
			observations.setObject(r.get("OBSERV"));
			internalObservations.setObject(r.get("OBSINT"));
			if (serial != null) {
				article.setObject(r.get("ARTICULO"));
				numbering.setObject(r.get("ARTSERTIP.NUMERACION"));
				serial.setEnabled(numbering.getObject() != null);
				if (lines.isChecked(r))
					serial.setValue(r.get("#ARTSERIE"));
				else
					serial.setValue(null);
			}
		});
	}

	/**
	 * Reached through DocumentLinesTable. It returns false only for an unassigned line that needs
	 * a serial, so the focus goes to the serial field instead. An assigned serial line also goes
	 * there, and any other line moves to the next row. removeAll skips all of this and accepts.
	 */
	boolean validateLine(FieldMap fields, boolean assigned, boolean removeAll) {
		if (!removeAll) {
			// Lines of serial-numbered articles move the focus to the serial field
			if (!assigned && serial != null && serial.isEnabled()) {
				markSerialRequired();
				return false;
			} else if (assigned && serial != null && serial.isEnabled()) {
				markSerialRequired();
			} else {
				// Posted to the event queue, so the move to the next row happens after the current
				// event is handled.
				EventQueue.invokeLater(lines::nextRow);
			}
		}
		return true;
	}

	/**
	 * With serialRequired set, an empty serial on a line whose numbering is "A" or "T" is
	 * prefilled with "*". In every case the focus moves to the serial field later.
	 */
	private void markSerialRequired() {
		Object na = numbering.getObject();
		if (serialRequired && serial.getObject() == null
			&& ("A".equals(na) || "T".equals(na))) {
			serial.setValue("*");
		}
		FormUtils.focusLater(2, serial);
	}

	protected void onLinesBuilt() {
	}

	/**
	 * The serial panel exists only with serials, placed above the notes tabs. The lines and notes
	 * share a split pane below the subclass header.
	 */
	protected void buildPanel() {
		FormPanel2 serialPanel = null;
		if (serial != null) {
			addDependent(serial);
			serialPanel = new FormPanel2();
			serialPanel.setBorder(new FormBorder());
			serialPanel.addDecoratedRow("Nº de serie del artículo:", serial, AppIcons.FIELD_ICON);
		}
		TabbedPane tab = new TabbedPane();
		tab.addTab("Observaciones", observations);
		tab.addTab("Observaciones internas", this.internalObservations);
		JPanel notes = new JPanel(new BorderLayout());
		notes.add(tab, "Center");
		if (serialPanel != null)
			notes.add(serialPanel, "North");
		SplitPane split = new SplitPane(true, lines, notes);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createHeader(), "North");
		panel.add(split, "Center");
		getContentPane().add(panel);
	}

	/**
	 * Subclass header holding the target document's key fields and newCheck.
	 */
	protected abstract JComponent createHeader();

	// Each checked line as its number, or "number:serial" when a serial number was entered
	protected XArray collectLineKeys() {
		XArray keys = new XArray();
		for (FieldMap r : lines.getCheckedRows()) {
			Integer ln = r.getInteger("LINEA");
			String snValue = serial == null ? null : r.getString("#ARTSERIE");
			if (snValue == null)
				keys.add(ln);
			else keys.add(ln + ":" + snValue);
		}
		return keys;
	}

	@Override
	public void reset() {
		// Reloads the lines for the budget the owner is showing, then returns to new mode with the
		// serial and notes cleared before the base reset runs.
		lines.clearRows();
		lines.load(owner.budgetForm.getKeys());
		newCheck.setSelected(true);
		clearSerial();
		FormUtils.focus(getFocusField());
		super.reset();
	}

	@Override
	public void clearForm()
		throws ValidationException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		super.clearForm();
		// Unloading the table and clearing the notes are deferred until after the base clear has
		// run.
		FormUtils.runLater(2, () -> {
			lines.unload();
			lines.resetSelection();
			observations.setObject(null);
			internalObservations.setObject(null);
		});
	}

	private void clearSerial() {
		observations.setObject(null);
		internalObservations.setObject(null);
		if (serial != null) {
			serial.setValue(null);
			serial.setEnabled(false);
		}
	}

	@Override
	public boolean canClose() {
		if (lines.hasRows() && (serial != null && serial.hasFocus()
			|| observations.hasFocus() || internalObservations.hasFocus())) {
			lines.focusTable();
			return false;
		} else if (lines.isTableFocused()) {
			FormUtils.focus(getFocusField());
			lines.resetSelection();
			clearSerial();
			return false;
		} else
			return super.canClose();
	}

	@Override
	public void accept()
		throws EOFException, FileNotFoundException, InterruptedIOException,
		UnsupportedEncodingException, SocketException, SQLException {
		// With no lines loaded, accept does nothing.
		if (!lines.hasRows())
			return;
		if (lines.isTableFocused()) {
			super.accept();
			setConfirmed(true);
			setVisible(false);
		} else if (serial != null && serial.hasFocus()) {
			String s = serial.getTextValue();
			if (s == null)
				lines.setChecked(false);
			else {
				serial.validateSerial();
				lines.getCurrentRow().put("#ARTSERIE", s);
				lines.setChecked(true);
			}
			lines.nextRow();
		} else
			lines.focusTable();
	}

}
