/*
 * Serves pending sales-order lines: the header picks an order, save loads its unserved lines into
 * the grid, and the Datos tab edits the current line's units, boxes, serial, price and discounts.
 * save branches by state: while the header is edited it loads lines, in list mode it serves the
 * selected rows, otherwise it writes the form back into the current row. Serving runs the
 * context's serveLines in a transaction, opening the header panel unless line-by-line mode already
 * holds a delivery-note number. The context's lastLine, lastAmount, lastUnits and serviceNumber
 * carry state between row preparation, the served-units column and repeated serves.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lib.util.ChainedValueHolder;
import lib.util.ConstantValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;
import lombok.SneakyThrows;

@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class ServeOrderFrame extends BaseWindow2 {
	// Owning service window; it also holds the session state (lastLine, lastAmount, serviceNumber
	// and the series fields) that this frame reads and resets.
	final OrderServiceFrame context;
	protected TextField customerCode, customerName, year, series, number, warehouse;
	// Holders feeding serialField and stockAllocator with the current line's article, box size
	// (ARTICULOS.UNICAJA) and serial numbering (ARTSERTIP.NUMERACION); loadLine fills them and
	// clearFields empties them.
	private MutableValueHolder articleCode, boxSize, numbering;
	private SerialField serialField;
	// Read-only running total of the amounts being served, kept by updateTotal or, in line-by-line
	// mode, read back by reloadTotal.
	DecimalField totalField;
	private NumberField boxCount;
	private DecimalField unitsField, priceField, discount1Field, discount2Field, discount3Field;
	// Combined value of the three discount fields; save stores it in DESCUENTO, which is the
	// discount updateTotal applies.
	private ObjectHolder discountCombined;
	// Line-by-line mode: a saved line is served at once, and later serves reuse the delivery-note
	// number kept in context.serviceNumber.
	CheckBox serveLineByLine;
	private CheckBox cancelRemainder;
	private TextAreaPanel notesField, internalNotesField;
	private LineBinder stockAllocator;
	private ColumnSet linesGrid;
	private TabbedPane tabbedPane;

	protected ServeOrderFrame(OrderServiceFrame context, boolean init) {
		super(context);
		this.context = context;

		customerCode = new NumberField(context.config.customerCodeLength());
		customerName = new TextField(40);
		year = new NumberField(4);
		series = new TextField(2);
		number = new NumberField(6);
		warehouse = new NumberField(4);
		articleCode = new MutableValueHolder();
		boxSize = new MutableValueHolder();
		numbering = new MutableValueHolder();
		this.serialField = new SerialField();
		totalField = new DecimalField(9, 2);
		boxCount = new NumberField(6);
		unitsField = new ScaledNumberField(6, context.session);
		priceField = new DecimalField(6, false);
		discount1Field = new DecimalField(4, 2, false);
		discount2Field = new DecimalField(4, 2, false);
		discount3Field = new DecimalField(4, 2, false);
		this.discountCombined = new DiscountGroup(discount1Field, discount2Field, discount3Field);
		serveLineByLine = new CheckBox("Servir l\u00ednea a l\u00ednea en mismo albar\u00e1n");
		cancelRemainder = new CheckBox("Anular resto");
		notesField = new TextAreaPanel();
		this.internalNotesField = new TextAreaPanel();
		tabbedPane = new TabbedPane();

		context.linesPanel = this;

		setResizable(true);
		setDiscardEnabled(true);
		setRefreshEnabled(true);

		// When init is false nothing is built yet, and initialize must be called later.
		if (init) {
			initialize();
		}
	}

	// setupLines must create linesGrid before buildLayout places it; setFieldsEnabled(false,
	// false) leaves the detail form empty and locked until an order's lines are loaded.
	protected void initialize() {
		disableNoteTabs();
		setupHeader();
		setupLines();
		setFieldsEnabled(false, false);
		buildLayout();
		FormUtils.requestFocus(3, customerCode);
	}
	
	private void disableNoteTabs() {
		notesField.setEnabled(false);
		internalNotesField.setEnabled(false);
		tabbedPane.setEnabled(false);
	}

	private void setupHeader() {
		// The customer lookup fills the name; the first search offers only unserved orders from
		// VenPedidosPdtes, keyed by customer, year, series and number.
		BindingHelper.bindCodeName(this, customerCode, customerName, "CLIENTES", "Cliente");
		FieldMap g = new FieldMap();
		g.put("SERVIDO", new ConstantValueHolder(false));
		g.put("CLIENTE", customerCode);
		g.put("ANYO", year);
		g.put("SERIE", series);
		g.put("NUMERO", number);
		addViewSearch("CLIENTE,ANYO,SERIE,NUMERO", g, "VenPedidosPdtes");
		g = new FieldMap();
		g.put("ANYO", year);
		g.put("SERIE", series);
		g.put("NUMERO", number);
		g.put("CLIENTE", new ChainedValueHolder(customerCode));
		addTableSearch("ANYO,SERIE,NUMERO", g, "VENPEDIDOS", "Pedido");
		addCodeLookup(warehouse, "ALMACENES", "Almac\u00e9n");
		// Year defaults to the configured year of today's date; series and number have no default
		// and must be typed.
		setDefaultValue(year, Integer.valueOf(context.config.yearOf(new XDate())));
		setRequired(series, "Serie");
		setRequired(number, "N\u00famero");
		setDefaultValue(warehouse, context.session.getDefaults().getWarehouse());
		addKeyField(customerCode);
		addKeyField(year);
		addKeyField(series);
		
		totalField.setEnabled(false);
		totalField.setValue((Object) Numbers.ZERO);

		// Serial input depends on the article, numbering and warehouse holders that loadLine
		// fills; stockAllocator links units, box count and box size in the detail form.
		serialField.attach(this, articleCode, numbering, warehouse, false);
		stockAllocator = new LineBinder(this, context.session, unitsField, boxCount, boxSize);
	}

	private void setupLines() {
		// Nine fixed rows over VENPEDLIN with LINEA as line-number column; inserting is turned off
		// so only the loaded order lines can be served.
		linesGrid = new OrderLineGrid(this, 9, getConnection(), "VENPEDLIN", "LINEA", 4, true);
		linesGrid.setInsertAllowed(false);
		// Both key columns index by order, then SERVIDO, then line or article, matching the ANYO,
		// SERIE, NUMERO, SERVIDO filter that save loads with.
		linesGrid.addKeyColumn("LINEA", " L\u00ednea ", 4, "ANYO,SERIE,NUMERO,SERVIDO,LINEA");
		linesGrid.addIndexedColumn("ARTICULO", "Art\u00edculo", 15, "ANYO,SERIE,NUMERO,SERVIDO,ARTICULO,LINEA");
		linesGrid.addJoin("ARTICULO", "CODIGO", "ARTICULOS");
		linesGrid.addField("NOMBRE");
		linesGrid.addField("ARTICULOS.NOMBRE");
		linesGrid.addField("ARTICULOS.SERTIP");
		linesGrid.addField("ARTICULOS.UNICAJA");
		// The serial-type join yields ARTSERTIP.NUMERACION, which decides whether serialField is
		// enabled.
		linesGrid.addJoin("ARTICULOS.SERTIP", "CODIGO", "ARTSERTIP");
		linesGrid.addField("ARTSERTIP.NUMERACION");
		
		// Prefers the article master's name and falls back to the line's own NOMBRE when no
		// article is joined.
		linesGrid.addComputedColumn("Descripci\u00f3n", 30,
			line -> {
				Object o = line.get("ARTICULOS.NOMBRE");
				return o != null ? o : line.get("NOMBRE");
			}
		);
		linesGrid.addColumn("ARTSERIE", "Serie", 15);
		linesGrid.addField("UNIDADES");
		linesGrid.addField("UNISERVIDO");
		linesGrid.addField("UNIANULADO");
		ScaledNumberField.addTableColumnFn(linesGrid, " U. pdtes. ", 6, context.session,
				line -> context.pendingUnits(line));
		// Columns a subclass adds land between the pending and served columns.
		customizeLines(linesGrid);
		// In line-by-line mode the current row, once it is the context's lastLine, shows what was
		// served since it was prepared: lastAmount minus what is still pending, e.g. 10 prepared
		// and 4 pending gives 6. Every other case shows the quantity to serve.
		ScaledNumberField.addTableColumnFn(linesGrid, "U. serv.", 6, context.session,
			line -> {
				if (linesGrid.isCurrent(line) && context.lastAmount != null &&
					context.lastLine != null && serveLineByLine.isSelected() &&
					context.lastLine.equals(line.get("LINEA"))) {
					return context.lastAmount.subtract(
						context.pendingUnits(line));
				}
				return line.getDecimal("#UNISERVIDO");
			}
		);
		linesGrid.addField("PRECIO");
		linesGrid.addField("DESCUENTO");
		linesGrid.addField("DTO1");
		linesGrid.addField("DTO2");
		linesGrid.addField("DTO3");
		linesGrid.addField("OBSERV");
		linesGrid.addField("OBSINT");
		// The '#' fields hold the quantities and choices being prepared for serving:
		// applyLineQuantities fills them from the row and save overwrites them from the detail
		// form.
		linesGrid.addField("#ARTSERIE");
		linesGrid.addField("#UNISERVIDO");
		linesGrid.addField("#CAJSERVIDO");
		linesGrid.addField("#ANULARRESTO");
		linesGrid.build();
		// On each move, a row with a quantity to serve loads into the detail form and any other
		// row clears it; boxes are editable only when the article has a box size. loadLine runs
		// before setFieldsEnabled so the serial check sees the new numbering.
		linesGrid.setRowListener(() -> {
			FieldMap line = linesGrid.getCurrentRow();
			boolean pending = !line.isNull("#UNISERVIDO");
			BigDecimal decimal = line.getDecimal("ARTICULOS.UNICAJA");
			if (pending) loadLine(line); else clearFields();
			setFieldsEnabled(pending, decimal != null);
		});
	}
	
	protected void customizeLines(ColumnSet grid) { // template method pattern
		// noop, to be overridden in subclass, if any
	}

	private void buildLayout() {
		FormPanel2 l = new FormPanel2();
		l.setBorder(new FormBorder());
		l.addLabeled("", serveLineByLine);
		l.addHeader("A\u00f1o: ");
		l.addHeader("S: ");
		l.addHeader("N\u00ba: ");
		l.addHeader("Almac\u00e9n:  ");
		l.addLastHeader("Total servido:");
		l.addLabeled("Cliente:", customerCode);
		l.addField(customerName);
		l.addText(" ");
		l.addColumnField(year);
		l.addText("");
		l.addColumnField(series);
		l.addText("");
		l.addColumnField(number);
		l.addText(" ");
		l.addColumnField(warehouse);
		l.addIcon(AppIcons.BLANK);
		l.addText(" ");
		l.addColumnField(totalField);
		setCommitFields(new JComponent[] {
			warehouse
		});
		// Enter in the header's last field is its Aceptar: the order's lines load.
		warehouse.addActionListener(e -> EventQueue.invokeLater(this::acceptPressed));
		FormPanel f = new FormPanel();	
		f.setBorder(new FormBorder());
		f.addRow("Precio:", priceField);
		f.nextRow();
		f.addRow("% Descuentos:", discount1Field, discount2Field, discount3Field);
		f.nextRow();
		f.addRow("Serie:", serialField);
		f.nextRow();
		f.addRow("Cajas:", boxCount);
		f.nextRow();
		f.addRow("Unidades:", unitsField, new JLabel(AppIcons.BLANK));
		f.nextRow();
		f.addRow("", cancelRemainder);
		setCommitFields(new JComponent[] {
			unitsField
		});

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(l, BorderLayout.NORTH);		
		panel.add(linesGrid, BorderLayout.CENTER);
		tabbedPane.addTab("Datos", f);
		tabbedPane.addTab("Observaciones", notesField);
		tabbedPane.addTab("Obs. internas", internalNotesField);
		SplitPane split = new SplitPane(true, panel, tabbedPane);
		split.setResizeWeight(1);
		getContentPane().add(split);
	}

	@Override
	@SneakyThrows
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// While the header is being typed, save loads the order instead of serving anything.
		if (isEditingHeader()) {
			FieldMap g = new FieldMap();
			g.put("SERVIDO", new ConstantValueHolder(false));
			g.put("ANYO", year);
			g.put("SERIE", series);
			g.put("NUMERO", number);
			// Only lines of the chosen order with SERVIDO false and a null CANON are loaded.
			linesGrid.setFilter("CANON=NULL");
			linesGrid.load("LINEA", g);
			totalField.setValue((Object) Numbers.ZERO);
			// Clears the previous order's session state so no line, amount or delivery-note number
			// carries over into this order.
			context.lastSeries = null;
			context.lastSeriesText = null;
			context.serviceNumber = null;
			context.lastLine = null;
			context.lastUnits = null;
			context.lastAmount = null;
			// With lines loaded the header locks and the list takes the focus; an order with
			// nothing pending is reported through the thrown SQLException.
			if (linesGrid.hasRows()) {
				showLinesTitle();
				customerCode.setEnabled(false);
				year.setEnabled(false);
				series.setEnabled(false);
				number.setEnabled(false);
				warehouse.setEnabled(false);
				serveLineByLine.setEnabled(false);
				tabbedPane.setEnabled(true);
			} else {
				throw new SQLException("No hay l\u00edneas pendientes en el pedido");
			}
		} else if (linesGrid.isInListMode()) {
			// List mode serves every selected row, but a row whose article has a serial type must
			// have its serial first.
			ArrayList<FieldMap> selectedLines = linesGrid.getSelectedRows();
			if (selectedLines.isEmpty()) {
				throw new SQLException("No se ha seleccionado ninguna l\u00ednea.");
			}
			for (FieldMap line : selectedLines) {
				if (line.get("#ARTSERIE") == null && line.get("ARTICULOS.SERTIP") != null) {
					throw new SQLException(
						"Es necesario introducir la serie del art\u00edculo '" +
						line.get("ARTICULO") + "' en la l\u00ednea " + line.get("LINEA"));
				}
			}
			// Line-by-line with an existing delivery note reuses its number and skips the header
			// dialog; otherwise the header panel must be accepted before anything is served.
			if (serveLineByLine.isSelected() && context.serviceNumber != null) {
				context.headerPanel.number.setValue(context.serviceNumber);
				serveLines(selectedLines);
			} else {
				context.headerPanel.open();
				if (context.headerPanel.isAccepted()) {
					serveLines(selectedLines);
				}
			}
		} else if (linesGrid.hasRows()) {
			// Detail form: the edited values go back into the current row.
			BigDecimal decimal = valueOrZero(unitsField);
			Integer boxes = (Integer) boxCount.getObject();
			if (boxes == null) {
				boxes = Integer.valueOf(0);
			}
			// Zero units and zero boxes unselect the row instead of saving it.
			if (decimal.signum() == 0 && boxes.intValue() == 0) {
				linesGrid.setRowSelected(false);
			} else {
				serialField.validateSerial();
				FieldMap g = linesGrid.getCurrentRow();
				// The row's old amount leaves the total before the new one is added: 5 units at
				// 10.00 without discount changed to 3 subtracts 50.00 and adds 30.00. In
				// line-by-line mode both calls return at once.
				updateTotal(g.getDecimal("#UNISERVIDO").negate(), g.getDecimal("PRECIO"), g.getDecimal("DESCUENTO"), true);
				BigDecimal decimal1 = valueOrZero(priceField);
				BigDecimal discount = (BigDecimal) discountCombined.getObject();
				g.put("#ARTSERIE", serialField.getObject());
				g.put("#UNISERVIDO", decimal);
				g.put("#CAJSERVIDO", boxes);
				g.put("PRECIO", decimal1);
				g.put("DESCUENTO", discount);
				g.put("DTO1", valueOrZero(discount1Field));
				g.put("DTO2", valueOrZero(discount2Field));
				g.put("DTO3", valueOrZero(discount3Field));
				g.put("#ANULARRESTO", cancelRemainder.getObject());
				updateTotal(decimal, decimal1, discount, true);
				linesGrid.updateCurrentRow();
			}
			// Outside line-by-line, or with nothing selected, the cursor moves to the next row; in
			// line-by-line the selected row is served at once, asking for the delivery-note header
			// only while no number is held.
			ArrayList<FieldMap> selectedLines = linesGrid.getSelectedRows();
			if (selectedLines.isEmpty() || !serveLineByLine.isSelected()) {
				linesGrid.moveToNextRow();
			} else {
				if (context.serviceNumber == null) {
					context.headerPanel.open();
					if (context.headerPanel.isAccepted()) {
						serveLines(selectedLines);
					}
				} else {
					context.headerPanel.number.setValue(context.serviceNumber);
					serveLines(selectedLines);
				}
			}
		} else {
			resetForm(true);
		}
	}
	
	@Override
	public boolean confirmClose() {
		// Closing steps back instead of closing: list mode or an empty grid resets the form, the
		// detail form returns focus to the list, and only header editing lets the window close.
		if (isEditingHeader()) {
			return true;
		}
		if (linesGrid.isInListMode()) {
			resetForm(false);
		} else if (linesGrid.hasRows()) {
			linesGrid.focusList();
		} else {
			resetForm(false);
		}
		return false;
	}
	
	private void resetForm(boolean clearNumber) {
		// Unlocks the header, forgets the delivery-note number and drops it from the checkbox
		// label, so the next serve asks for a header again.
		setTitle("Ventas - Servicio de pedidos");
		customerCode.setEnabled(true);
		year.setEnabled(true);
		series.setEnabled(true);
		number.setEnabled(true);
		warehouse.setEnabled(true);
		serveLineByLine.setEnabled(true);
		serveLineByLine.setText("Servir l\u00ednea a l\u00ednea en mismo albar\u00e1n");
		context.serviceNumber = null;
		FormUtils.moveFocus(number);
		if (clearNumber) {
			number.setValue((Object) null);
		}
		linesGrid.clear();
		notesField.setObject((Object) null);
		internalNotesField.setObject((Object) null);
		totalField.setValue((Object) Numbers.ZERO);
		tabbedPane.setEnabled(false);
		setFieldsEnabled(false, false);
	}
	
	// b enables the line fields and stocked also gates the box count; price and discounts further
	// need CAMBIAR_CONDICIONES_VENTAS, and the serial a numbering type already in its holder.
	// Disabling also clears the form.
	private void setFieldsEnabled(boolean b, boolean stocked) {
		unitsField.setEnabled(b);
		boxCount.setEnabled(b && stocked);
		boolean priceEnabled = b && getApplication().getUser().hasPermission("CAMBIAR_CONDICIONES_VENTAS");
		priceField.setEnabled(priceEnabled);
		discount1Field.setEnabled(priceEnabled);
		discount2Field.setEnabled(priceEnabled);
		discount3Field.setEnabled(priceEnabled);
		serialField.setEnabled(b && numbering.getObject() != null);
		cancelRemainder.setEnabled(b);
		if (!b) {
			clearFields();
		}
	}

	// The box count is derived by StockLookup from the units, the box size and the row's
	// #CAJSERVIDO.
	private void loadLine(FieldMap g) {
		BigDecimal units = g.getDecimal("#UNISERVIDO");
		BigDecimal unitsPerBox = g.getDecimal("ARTICULOS.UNICAJA");
		int boxCount = StockLookup.boxCountOrZero(units, unitsPerBox, g.getInt("#CAJSERVIDO"));
		articleCode.setObject(g.get("ARTICULO"));
		numbering.setObject(g.get("ARTSERTIP.NUMERACION"));
		serialField.setValue(g.get("#ARTSERIE"));
		priceField.setValue(g.get("PRECIO"));
		discount1Field.setValue(g.get("DTO1"));
		discount2Field.setValue(g.get("DTO2"));
		discount3Field.setValue(g.get("DTO3"));
		unitsField.setValue((Object) units);
		boxSize.setObject(unitsPerBox);
		stockAllocator.setValue(boxCount);
		cancelRemainder.setValue(g.get("#ANULARRESTO"));
		notesField.setObject(g.get("OBSERV"));
		internalNotesField.setObject(g.get("OBSINT"));
	}
	
	// Empties every detail holder and field; cancelRemainder goes back to false rather than null.
	private void clearFields() {
		articleCode.setObject(null);
		numbering.setObject(null);
		serialField.setValue((Object) null);
		priceField.setValue((Object) null);
		discount1Field.setValue((Object) null);
		discount2Field.setValue((Object) null);
		discount3Field.setValue((Object) null);
		unitsField.setValue((Object) null);
		boxSize.setObject(null);
		stockAllocator.setValue(null);
		cancelRemainder.setValue(false);
		notesField.setObject((Object) null);
		internalNotesField.setObject((Object) null);
	}

	@Override
	public void discard() throws SQLException {
		// In list mode discard offers to select every line; elsewhere it opens the last delivery
		// note.
		if (linesGrid.isInListMode()) {
			confirmSelectAllLines();
		} else {
			openDeliveryNote();
		}
	}

	public void openDeliveryNote() {
		// Opens only after a serve has left a delivery-note number copy, keyed with the context's
		// lastNumber and lastNumberText.
		if (context.serviceNumberCopy != null) {
			FieldMap keys = new FieldMap("ANYO","SERIE","NUMERO");
			keys.put("ANYO", context.lastNumber);
			keys.put("SERIE", context.lastNumberText);
			keys.put("NUMERO", context.serviceNumberCopy);
			getApplication().openRecord("VENALBARANES", keys);
		}
	}

	public void confirmSelectAllLines() throws SQLException {
		// Only outside line-by-line mode; the total restarts at zero and the form is disabled
		// before every row is selected.
		if (!serveLineByLine.isSelected() && linesGrid.hasRows()) {
			if (!Dialogs.confirm(this, "Ventas - Servicio de pedidos", "\u00bfDesea seleccionar todas las l\u00edneas?",
				"S\u00ed", "No", Dialogs.QUESTION)) {
				return;
			}
			totalField.setValue((Object) Numbers.ZERO);
			setFieldsEnabled(false, false);
			linesGrid.selectAll();
			if (linesGrid.hasRows()) {
				showLinesTitle();
			} else {
				throw new SQLException("No hay l\u00edneas pendientes en el pedido");
			}
		}
	}

	// An empty numeric field counts as zero.
	private BigDecimal valueOrZero(DecimalField field) {
		BigDecimal decimal = field.getDecimal();
		return decimal == null ? Numbers.ZERO : decimal;
	}
	
	private void focusNextEmpty() {
		// Focus goes to the first input still needed: the serial when required and empty, the
		// units when the article has no box size, otherwise the box count.
		if (serialField.isEnabled() && serialField.getObject() == null) {
			FormUtils.requestFocus(2, serialField);
		} else if (boxSize.getObject() == null) {
			FormUtils.requestFocus(2, unitsField);
		} else {
			FormUtils.requestFocus(2, boxCount);
		}
	}
	
	// Called through OrderLineGrid. In line-by-line mode a second selection is refused with false.
	// Selecting prepares and loads the row; a line with no article and zero units is passed over
	// by moving on after the current event. Unselecting removes the row's amount from the total
	// and returns true, while a plain move onto an unselected row enables the form and returns
	// false.
	boolean processLine(FieldMap g, boolean selectionMode, boolean selected) {
		if (selectionMode && serveLineByLine.isSelected() && linesGrid.hasSelection()) {
			return false;
		}
		BigDecimal unitsPerBox = g.getDecimal("ARTICULOS.UNICAJA");
		if (selectionMode) {
			applyLineQuantities(g);
			loadLine(g);
			setFieldsEnabled(true, unitsPerBox != null);
			if (!selected) {
				// lines without article and without units are skipped
				boolean bulk = g.isNull("ARTICULO") && g.getDecimal("UNIDADES").signum() == 0;
				if (bulk) {
					EventQueue.invokeLater(linesGrid::moveToNextRow);
				} else {
					focusNextEmpty();
				}
			}
			return true;
		}
		if (selected) {
			updateTotal(g.getDecimal("#UNISERVIDO").negate(), g.getDecimal("PRECIO"), g.getDecimal("DESCUENTO"), true);
			setFieldsEnabled(false, unitsPerBox != null);
			return true;
		}
		setFieldsEnabled(true, unitsPerBox != null);
		focusNextEmpty();
		return false;
	}

	// The quantity is the row's pending units. A line number not seen last becomes lastLine, with
	// that quantity as lastAmount and lastUnits cleared; when the same line returns, a smaller
	// lastUnits caps it, e.g. 8 pending and lastUnits 5 gives 5. Boxes follow from the quantity
	// and box size, a line with no article and zero units is marked to cancel its remainder, and
	// the amount joins the total.
	void applyLineQuantities(FieldMap g) {
		String articleCode = g.getString("ARTICULO");
		Integer lineNumber = (Integer) g.get("LINEA");
		BigDecimal units = g.getDecimal("UNIDADES");
		BigDecimal unitsPerBox = g.getDecimal("ARTICULOS.UNICAJA");
		BigDecimal pending = computeServed(g);
		if (context.lastLine == null || !context.lastLine.equals(lineNumber)) {
			context.lastLine = lineNumber;
			context.lastAmount = pending;
			context.lastUnits = null;
		} else if (context.lastUnits != null && context.lastUnits.compareTo(pending) < 0) {
			pending = context.lastUnits;
		}
		g.put("#ARTSERIE", g.get("ARTSERIE"));
		g.put("#UNISERVIDO", pending);
		g.put("#CAJSERVIDO", StockLookup.boxCountAbsOrZero(pending, unitsPerBox, Integer.valueOf(0)));
		g.put("#ANULARRESTO", articleCode == null && units.signum() == 0);
		updateTotal(pending, g.getDecimal("PRECIO"), g.getDecimal("DESCUENTO"), true);
	}

	// Subclass hook; by default the pending units reported by the context.
	protected BigDecimal computeServed(FieldMap g) {
		return context.pendingUnits(g);
	}

	// Adds units × price × (100 − discount) / 100, rounded half-up to two decimals: 3 × 12.50 × 90
	// / 100 = 33.75; negative units subtract. With b true the update is skipped in line-by-line
	// mode, and serveLines passes false to add a served line there.
	private void updateTotal(BigDecimal units, BigDecimal price, BigDecimal discount, boolean b) {
		if (b && serveLineByLine.isSelected()) {
			return;
		}
		BigDecimal decimal = units.multiply(price).multiply(Numbers.HUNDRED.subtract(discount)).divide(
			Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
		totalField.setValue((Object) totalField.getDecimal().add(decimal));
	}

	private void serveLines(ArrayList<FieldMap> lines) throws ValidationException, EOFException, FileNotFoundException,
		InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The context writes the served lines in one transaction; the reload then prepares every
		// remaining row again through prepareLine.
		runInTransaction(() -> context.serveLines(getConnection(), lines));
		linesGrid.reload();
		String extra = "";
		// In line-by-line mode the label names the delivery note being filled, and one served
		// line's amount is added even though updateTotal skips line-by-line otherwise.
		boolean keepSelection = serveLineByLine.isSelected();
		if (keepSelection) {
			if (context.serviceNumber != null) {
				extra = ":  " + context.lastSeries + "." + context.lastSeriesText + "." + context.serviceNumber;
			}
			if (lines.size() == 1) {
				FieldMap result = lines.get(0);
				updateTotal(result.getDecimal("#UNISERVIDO"), result.getDecimal("PRECIO"), result.getDecimal("DESCUENTO"), false);
			}
		} else {
			// The reload added every row left to the total: it counts again only the rows still marked.
			totalField.setValue((Object) Numbers.ZERO);
			for (FieldMap line : linesGrid.getSelectedRows()) {
				updateTotal(line.getDecimal("#UNISERVIDO"), line.getDecimal("PRECIO"), line.getDecimal("DESCUENTO"), true);
			}
		}
		serveLineByLine.setText("Servir l\u00ednea a l\u00ednea en mismo albar\u00e1n" + extra);
		if (linesGrid.hasRows()) {
			// If the served line is still pending, it stays selected for further quantities.
			// Otherwise the session's reference amount is dropped. The served line is the one passed
			// (context.lastLine names the last row that the reload prepared).
			if (keepSelection &&
				lines.get(0).get("LINEA").equals(linesGrid.getCurrentRow().get("LINEA"))) {
				linesGrid.setRowSelected(true);
				focusNextEmpty();
			} else {
				context.lastAmount = null;
				showLinesTitle();
			}
		} else {
			resetForm(true);
		}
	}
	
	// Returns focus to the line list and marks the title as the lines stage.
	private void showLinesTitle() {
		linesGrid.focusList();
		setTitle("Ventas - Servicio de pedidos - L\u00edneas");
	}

	@Override
	public void refresh() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// The grid reloads before the base refresh; with rows left the detail form is locked, with
		// none the form resets for a new order.
		linesGrid.reload();
		super.refresh();
		if (linesGrid.hasRows()) {
			linesGrid.restoreFocus();
			setFieldsEnabled(false, false);
		} else {
			resetForm(true);
		}
	}
	
	@Override
	@SneakyThrows
	public void reloadTotal() {
		// Line-by-line only, once a delivery note is known: the total becomes its stored
		// TOTALBARAN. If the note is not found the total zeroes and serviceNumber is forgotten, so
		// the next serve opens the header panel again.
		if (serveLineByLine.isSelected() &&
			context.lastSeries != null && context.lastSeriesText != null && context.serviceNumber != null) {
			try (PreparedStatement stmt = getConnection().prepareStatement(
				"SELECT TOTALBARAN FROM VENALBARANES WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
				stmt.setObject(1, context.lastSeries);
				stmt.setObject(2, context.lastSeriesText);
				stmt.setObject(3, context.serviceNumber);
				ResultSet rset = stmt.executeQuery();
				if (rset.next()) {
					totalField.setValue(rset.getObject(1));
				} else {
					totalField.setValue((Object) Numbers.ZERO);
					context.serviceNumber = null;
				}
			}
		}
	}
	
	// true while the header is being typed: no lines loaded yet (a Tab out of Almacén leaves the
	// focus in the empty grid), or one of the header fields owns the focus
	private boolean isEditingHeader() {
		return !linesGrid.hasRows() || serveLineByLine.isFocusOwner() || customerCode.isFocusOwner() ||
			year.isFocusOwner() || series.isFocusOwner() || number.isFocusOwner() || warehouse.isFocusOwner();
	}

	@Override
	public void resetFocus() {
		// Only while the header is unlocked: the order number clears and focus returns to the
		// customer.
		if (customerCode.isEnabled()) {
			number.setValue((Object) null);
			FormUtils.setInitialFocus(customerCode);
		}
	}
}
