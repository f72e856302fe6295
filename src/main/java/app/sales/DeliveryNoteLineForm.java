/*
 * Edits the lines of a purchase delivery note whose header form belongs to the owner window. The
 * field map ties line columns to editors. stockHelper carries the serial together with expiry and
 * location; the ARTSERIES lookup fills those two through handlers that copy into the visible
 * fields. save refuses any change once the header has an invoice date, drops the supplier
 * reference when it equals the remembered default, and writes expiry and location explicitly.
 * Loading a line also pushes the note total and available risk into the header form. The popup
 * menu runs stored procedure calls inside transactions and reloads the lines afterwards.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import lib.util.MutableValueHolder;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Purchase delivery note line form.
 */
public class DeliveryNoteLineForm extends DeliveryLineEditor {

	private PopupMenu menu;
	/**
	 * Set from the CANONES column in loadRecord and returned by isCanones.
	 */
	private boolean canones;
	/**
	 * Last supplier reference that was saved non-null; it refills serialField when that field is
	 * cleared on a line with an article.
	 */
	private MutableValueHolder defaultSerial;
	protected DateField expiryDate = new DateField();
	TextField location = new TextField(10, true);
	/**
	 * These holders receive the CADUCIDAD and UBICACION values from the ARTSERIES lookup and copy
	 * them into expiryDate and location.
	 */
	private MutableValueHolder expiryHandler = new ExpiryDateHandler(this);
	private MutableValueHolder locationHandler = new LocationHandler(this);

	final PurchaseDeliveryNotesWindow owner;

	protected DeliveryNoteLineForm(PurchaseDeliveryNotesWindow bg, boolean lazy) {
		super(bg);
		owner = bg;
		setFormCode("FRM_COMALBLIN");
		setAutoInit(true);
		serialField = new TextField(15);
		defaultSerial = new MutableValueHolder();
		reference = new MutableValueHolder();
		netCheckBox = new CheckBox("Neto:");
		stockHelper.addField("CADUCIDAD", expiryDate);
		stockHelper.addField("UBICACION", location);
		stockHelper.addField(expiryDate);
		stockHelper.addField(location);
		// With lazy true, initialize runs immediately.
		if (lazy)
			initialize();
	}

	/** Adds data fields mapping to the given field map. */
	@Override
	protected void addLineFields(FieldMap fmap) {
		// The note key columns have no editor of their own; they repeat the header's key, and
		// defineColumns reads the supplier from the PROVEEDOR holder.
		fmap.addField("PROVEEDOR");
		fmap.addField("FECHA");
		fmap.addField("NUMERO");
		fmap.addField("ARTICULO", articleCode);
		fmap.addField("LINEA", lineNumber);
		fmap.addField("NOMBRE", description);
		fmap.addField("ALMACEN", warehouse);
		// The same stockHelper is mapped as SERIE in the ARTSERIES lookup, so picking a serial
		// drives that lookup.
		fmap.addField("ARTSERIE", stockHelper);
		fmap.addField("UNIDADES", unitQuantity);
		fmap.addField("CAJAS", boxQuantity);
		fmap.addField("PRECIO", priceField);
		fmap.addField("DESCUENTO", discountField);
		fmap.addField("DTO1", discount1Field);
		fmap.addField("DTO2", discount2Field);
		fmap.addField("DTO3", discount3Field);
		fmap.addField("NETO", netCheckBox);
		fmap.addField("TIPOIVA", ivaCombo);
		fmap.addField("PEDANYO", fromOrder);
		fmap.addField("PEDSERIE", orderSeries);
		fmap.addField("PEDNUMERO", orderNumber);
		fmap.addField("PEDLINEA", orderLine);
		fmap.addField("OBSERV", observations);
	}

	/**
	 * Initializes the components of this form.
	 */
	@Override
	protected void initialize() {
		super.initialize();

		final FieldMap fmap = new FieldMap();
		fmap.addField("ARTICULO", articleCode);
		fmap.addField("SERIE", stockHelper);
		fmap.addField("CADUCIDAD", expiryHandler);
		fmap.addField("UBICACION", locationHandler);
		// Keyed on article plus serial; choosing a serial with stored expiry and location fills
		// both fields through the handlers.
		addDetailLookup("ARTICULO,SERIE", fmap, "ARTSERIES");
	}

	// ----------------------------------------------------------------------

	/**
	 * Sets key fields, header form and default values.
	 */
	@Override
	protected void defineColumns() {
		// The header key PROVEEDOR,FECHA,NUMERO plus LINEA, so each line is unique within its
		// note.
		setKeyFields("PROVEEDOR,FECHA,NUMERO,LINEA");
		setMaster(owner.deliveryNotes);

		supplier = createFieldMap().holder("PROVEEDOR");
		setDefaultValue(warehouse, owner.session.getDefaults().getValue());
		setDefaultValue(netCheckBox, Boolean.TRUE);
		setDefaultValue(serialField, (Object) null);

		super.defineColumns();
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();

		// Clearing the reference on a line with an article restores the default; for example, with
		// default R1, emptying the field shows R1 again. With no article the field stays empty.
		addChangeListener(serialField, () -> {
			if (articleCode.getObject() != null && serialField.getObject() == null) {
				serialField.setObject(defaultSerial.getObject());
			}
		});
		// A line of an article stores no name of its own (NOMBRE): the article's is shown.
		addLoadListener(() -> {
			if (articleCode.getObject() != null)
				description.setObject(articleName.getObject());
		});
	}

	/**
	 * Sets the table columns for the list view.
	 */
	@Override
	protected void setupLines() {
		final ColumnSet columns = createColumnSet(7);
		columns.addColumn("LINEA", " Línea ", 4, "PROVEEDOR,FECHA,NUMERO,LINEA");
		columns.addKeyColumn("ARTICULO", "Artículo", 15, "PROVEEDOR,FECHA,NUMERO,ARTICULO,LINEA");
		final String descriptionKey = lookupName(articleName);
		// The description column is computed per row from the article lookup value, falling back
		// to NOMBRE.
		columns.addTextColumn("Descripción", 31, g -> {
			Object value = g.getValue(descriptionKey);
			// The article's name, else (a line without an article) the line's own NOMBRE.
			return value == null ? g.getValue("NOMBRE") : value;
		});
		columns.addKeyColumn("CANON", "C", 1);
		ColumnFactory.addTableColumn(columns, "UNIDADES", " Unidades ", 6, owner.params);
		// Neto is the unit price after DESCUENTO, and Total also takes UNIDADES into account; both
		// are computed by ArticlePricing.
		columns.addFunctionColumn("Neto", 8, 2, g -> ArticlePricing.applyDiscount(
				g.getDecimal("PRECIO"), g.getDecimal("DESCUENTO")));
		columns.addFunctionColumn("Total", 9, 2, g -> ArticlePricing.applyDiscountTotal(
				g.getDecimal("UNIDADES"), g.getDecimal("PRECIO"), g.getDecimal("DESCUENTO")));
		// True when the row has no PEDANYO value.
		columns.addFunctionColumn("P", g -> !g.isSet("PEDANYO"));
	}

	/**
	 * Returns the CANONES flag of the loaded record.
	 */
	@Override
	protected boolean isCanones() {
		return canones;
	}

	@Override
	public void save() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		try {
			// A line of an invoiced note may not save any changed field. Unlike the header, no
			// fields are exempt. changedFields(getSavedFieldMap()) yields the changed field names,
			// those of a new line too.
			if (owner.deliveryNotes.invoiceDate.getObject() != null) {
				final java.util.List<String> fieldNames = createFieldMap().changedFields(getSavedFieldMap());
				if (!fieldNames.isEmpty())
					throw new SQLException("En los albaranes facturados sólo se permite modificar" +
							" datos que no afecten a la factura.");
				// An unchanged line has nothing to write (FRM_COMALBLIN refuses any write to an invoiced
				// note's lines).
				if (!isNewRecord())
					return;
			}
			// A reference equal to the default is stored as null. With default R1, leaving R1
			// saves REFERENCIA null; typing R2 saves R2, and R2 then becomes the default.
			Object value = serialField.getObject();
			if (value != null && value.equals(defaultSerial.getObject()))
				value = null;
			setValue("REFERENCIA", value);
			// With no serial, expiry and location are cleared so that stale values are not saved.
			if (stockHelper.getObject() == null) {
				expiryDate.setObject((Object) null);
				location.setObject((Object) null);
			}

			final XDate expiry = expiryDate.getDate();
			// Each value goes both to its handler, which writes it back into the visible field,
			// and to the record through setValue.
			expiryHandler.setObject(expiry);
			setValue("CADUCIDAD", expiry);
			final String loc = location.getText();
			locationHandler.setObject(loc);
			setValue("UBICACION", (Object) loc);
			super.save();

			// Remembers the saved reference as the new default.
			if (value != null) {
				// Reached only when super.save did not throw.
				defaultSerial.setObject(value);
			}
		} catch (Throwable e) {
			// Every throwable is rethrown unchanged, including the SQLException raised for
			// invoiced notes.
			throw sneakyThrow(e);
		}
	}

	@Override
	protected void loadRecord(ResultSet rset, String key) throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		super.loadRecord(rset, key);
		// The line result set also carries the note's TOTALBARAN and RIESGODISP, which are shown
		// in the header form after each load.
		owner.deliveryNotes.totalField.setObject((Object) rset.getBigDecimal("TOTALBARAN"));
		owner.deliveryNotes.documentsPanel.setObject((Object) rset.getBigDecimal("RIESGODISP"));
		canones = rset.getBoolean("CANONES");
	}

	/** Shows the line menu. */
	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// The menu is built once on first use; only its enabled and visible state is updated on
		// later calls.
		if (menu == null) {
			menu = new PopupMenu(getAppContext(), "Compras - Albaranes - Menú");
			buildMenu(menu);
		}
		updateMenuState(menu);
		handleMenuAction((String) menu.show());
	}

	/**
	 * Updates the menu contents.
	 */
	protected void updateMenuState(PopupMenu popup) {
		// The reference search is enabled only while the article code field has focus, since it
		// writes the chosen article into that field.
		menu.setItemEnabled("Artículos por referencia de proveedor", articleCode.isFocusOwner());
		menu.setItemVisible("Artículos por referencia de proveedor");
	}

	/**
	 * Adds the items of the popup menu.
	 */
	protected void buildMenu(PopupMenu popup) {
		popup.addItem("Artículos por referencia de proveedor");
		popup.addItem("Generar etiquetas de artículos");
		popup.addItem("Recalcular cánones");
	}

	/**
	 * Handles action in the popup menu.
	 */
	@SneakyThrows
	protected void handleMenuAction(String item)
			throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
		// Dispatches on the returned label; any other value is expected to be null, which is
		// checked only when assertions are enabled.
		if ("Artículos por referencia de proveedor".equals(item)) {
			openArticleRefs();
		} else if ("Generar etiquetas de artículos".equals(item)) {
			generateLabels();
		} else if ("Recalcular cánones".equals(item)) {
			recalculateCanones();
		} else
			assert item == null;
	}

	/**
	 * Opens existing article to supplier references.
	 */
	protected void openArticleRefs() {
		// The descriptor is filtered by the header's supplier; the article is taken only when a
		// row was selected and is not null.
		final FormDescriptor dialog = getAppContext().getDescriptor("ArticulosRefProveedor");
		final FieldMap pmap = new FieldMap("PROVEEDOR", "REFERENCIA", "ARTICULO");
		pmap.set("PROVEEDOR",
				owner.deliveryNotes.partyCodeField.getObject());
		dialog.open("REFERENCIA", pmap, true);
		final FieldMap record = dialog.getSelectedRow();
		if (dialog.isSelected() && record != null)
			articleCode.setObject(record.getValue("ARTICULO"));
	}

	/**
	 * Generates article labels for the current note.
	 */
	private void generateLabels() throws ValidationException,
			EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// The note key (supplier, date, number) from this form's map is passed as one array, with
		// action ARTICETIQ; checked exceptions inside the lambda go out through sneakyThrow.
		runInTransaction(() -> {
			try {
				final FieldMap fmap = createFieldMap();
				final XArray filter = new XArray();
				filter.add(fmap.getValue("PROVEEDOR"));
				filter.add(fmap.getValue("FECHA"));
				filter.add(fmap.getValue("NUMERO"));
				try (PreparedStatement stmt = getConnection().prepareStatement("CALL FRM_COMALBARANES (?,?)")) {
					stmt.setObject(1, "ARTICETIQ");
					stmt.setObject(2, filter);
					stmt.executeUpdate();
				}
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		});
	}

	/**
	 * Recalcula cánones.
	 */
	private void recalculateCanones() throws EOFException,
			FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		// Nothing runs unless the user confirms.
		if (!Dialogs.confirm(owner, owner.getTitle(),
				"¿Desea recalcular los cánones del albarán?", "Sí", "No", Dialogs.QUESTION))
			return;
		runInTransaction(() -> {
			try {
				// The key is read from the header form's fields, in the same supplier, date,
				// number order.
				try (PreparedStatement stmt = getConnection().prepareStatement("CALL FRM_COMALBLIN('CANONES',?)")) {
					final XArray arg = new XArray();
					arg.add(owner.deliveryNotes.partyCodeField.getObject());
					arg.add(owner.deliveryNotes.issueDateField.getObject());
					arg.add(owner.deliveryNotes.numero.getObject()); // note number
					stmt.setObject(1, arg);
					stmt.executeUpdate();
				}
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		});
		// Runs after the transaction, so the recalculated lines are reloaded into the list.
		refreshLines();
	}

	@Override
	protected void addExtraFields(FormPanel2 fp) {
		fp.addRow(" Alm:", warehouse);
		fp.addRow(" Ref. pro:", serialField);
		fp.addRow(" Caducidad:", expiryDate);
		fp.addRow(" Ubicación:", location);
		fp.addRow(AppIcons.ROW_ICON);
		fp.addGap(2);
		fp.addRow("Pedido:", fromOrder, orderSeries, 3);
		fp.addRow(orderNumber);
		fp.addRow(orderLine);
		// The owner gets the line editors, presumably for further setup of its own.
		owner.addLineExtraFields(location, expiryDate, serialField, netCheckBox, discount3Field,
				discount2Field, discount1Field, priceField, unitQuantity);
	}

	/** Rethrows any exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Same unchecked rethrow as in the header form: the throwable escapes unchanged and the
		// method never returns.
		throw (T) thrown;
	}
}
