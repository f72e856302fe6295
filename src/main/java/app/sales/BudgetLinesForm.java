/*
 * Edits the lines of the budget shown in the owner's budget form. Each line has an article or a
 * free description, units, boxes, a price, three discounts, a VAT type, flags and two notes.
 * initialize runs addFields, buildEditors, bindListeners and buildColumns in that order. When the
 * article code changes, an ArticleLoader fills holders and price fields. When the code is
 * committed, onArticleCommitted compares it with lastArticle and only then reloads the VAT type
 * and the description. afterLoad copies the budget total into the header form, and a popup menu
 * copies lines, recalculates canons or shows recent sales.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JComponent;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.XArray;

import lombok.SneakyThrows;

public class BudgetLinesForm extends BaseAccessPanel {
	
	protected TextField lineNumber = new NumberField(4);
	protected TextField article = new TextField(15);
	protected TextField description = new DeferredEnableField(45, article);
	/**
	 * The VAT field gets its rate from taxRate, which reads the header's VAT lines first.
	 */
	protected VatRateField taxType = new VatRateField(this::taxRate);
	protected DecimalField units;
	protected NumberField boxes;
	protected DecimalField price;
	protected DecimalField discount1, discount2, discount3;
	/**
	 * DESCUENTO is bound to this group built from the three discount fields, while DTO1 to DTO3
	 * are also bound one by one.
	 */
	protected ObjectHolder discount;
	/**
	 * Holds the article code whose details were last applied. A commit that leaves the code equal
	 * to this value skips the reload.
	 */
	protected MutableValueHolder lastArticle;
	/**
	 * These holders are filled from the article row by the loader and the lookup. They are never
	 * laid out in the form.
	 */
	protected MutableValueHolder articleName;
	protected MutableValueHolder fallbackTaxType;
	protected MutableValueHolder unitsPerBox;
	private CheckBox invisible;
	protected TextAreaPanel notes, internalNotes;
	/**
	 * Set from CANONES on each load and returned by hasCanons.
	 */
	private boolean canons;
	
	private PopupMenu menu;
	private ListingWindow salesView;
	
	final QuoteBasePanel owner;

	protected BudgetLinesForm(QuoteBasePanel owner, boolean build) {
		super(owner, "PRESUPLIN", "Líneas");
		this.owner = owner;
		units = new ScaledNumberField(6, owner.session);
		boxes = new NumberField(6, false);
		price = new DecimalField(6, false);
		discount1 = new DecimalField(4, 2, false);
		discount2 = new DecimalField(4, 2, false);
		discount3 = new DecimalField(4, 2, false);
		discount = new DiscountGroup(discount1, discount2, discount3);
		lastArticle = new MutableValueHolder();
		articleName = new MutableValueHolder();
		fallbackTaxType = new MutableValueHolder();
		unitsPerBox = new MutableValueHolder();
		invisible = new CheckBox("Invisible");
		notes = new TextAreaPanel();
		internalNotes = new TextAreaPanel();
		setAuditable(true);
		setFormName("FRM_PRESUPLIN");
		// With build false nothing is wired here, so a subclass must call initialize itself once
		// its own fields exist.
		if (build) initialize();
	}
	
	protected void initialize() {
		addFields(fieldMap());
		buildEditors();
		bindListeners();
		buildColumns();
	}
	
	/**
	 * ANYO, SERIE, NUMERO and CANON are added by name without an editor.
	 */
	protected void addFields(FieldMap fields) {
		fields.add("ANYO");
		fields.add("SERIE");
		fields.add("NUMERO");
		fields.add("ARTICULO", article);
		fields.add("LINEA", lineNumber);
		fields.add("NOMBRE", description);
		fields.add("UNIDADES", units);
		fields.add("CAJAS", boxes);
		fields.add("PRECIO", price);
		fields.add("DESCUENTO", discount);
		fields.add("DTO1", discount1);
		fields.add("DTO2", discount2);
		fields.add("DTO3", discount3);
		fields.add("TIPOIVA", taxType);
		fields.add("CANON");
		fields.add("INVISIBLE", invisible);
		fields.add("OBSERV", notes);
		fields.add("OBSINT", internalNotes);
	}

	protected void buildEditors() {
		setLineKey("ANYO,SERIE,NUMERO,LINEA");
		setMaster(owner.budgetForm);
		// Maps article-table columns to this form's fields and holders for the ArticleLoader. It
		// also carries price and discounts, so a changed article can overwrite them.
		FieldMap articleFields = new FieldMap();
		articleFields.add("CODIGO", article);
		articleFields.add("NOMBRE", articleName);
		articleFields.add("TIPOIVA", fallbackTaxType);
		articleFields.add("UNICAJA", unitsPerBox);
		articleFields.add("PRECIO", price);
		articleFields.add("DESCUENTO", discount);
		articleFields.add("DTO1", discount1);
		articleFields.add("DTO2", discount2);
		articleFields.add("DTO3", discount3);
		FieldMap headerFields = owner.budgetForm.fieldMap();
		// The loader also gets the header's client field and its CAMBIO, TARIFA, DESCUENTO and
		// TARIFACLI fields. The "C" argument and null are passed as they stand.
		onChange(article, new ArticleLoader(this, articleFields,
				"C", owner.budgetForm.client, headerFields.getField("CAMBIO"),
				null, headerFields.getField("TARIFA"), headerFields.getField("DESCUENTO"),
				headerFields.getField("TARIFACLI")));
		// The lookup map carries only code, name, VAT type and units per box, with no price or
		// discounts.
		FieldMap lookupFields = new FieldMap();
		lookupFields.add("CODIGO", article);
		lookupFields.add("NOMBRE", articleName);
		lookupFields.add("TIPOIVA", fallbackTaxType);
		lookupFields.add("UNICAJA", unitsPerBox);
		addLookup("CODIGO", lookupFields, "ARTICULOS", "Artículo");
		setMinimum(units, Numbers.ZERO, "Unidades");
		setMinimum(price, Numbers.ZERO, "Precio");
		setMinimum(discount1, Numbers.ZERO);
		setMinimum(discount2, Numbers.ZERO);
		setMinimum(discount3, Numbers.ZERO);
		// Resetting the form sets lastArticle to null, so the next commit of any article reloads
		// its details.
		setResetValue((ObjectHolder)lastArticle, (Object)null);
		// When the owner does not allow changing conditions, price and all three discounts stay
		// read-only.
		if (!owner.canChangeConditions()) {
			setFieldEnabled(price, false);
			setFieldEnabled(discount1, false);
			setFieldEnabled(discount2, false);
			setFieldEnabled(discount3, false);
		}
	}

	protected void bindListeners() {
		new LineBinder(this, owner.session, units, boxes, unitsPerBox);
		// A line needs either an article or a description, and it fails only when both are null.
		addValidator(description, () -> {
			if (article.getObject() == null && description.getObject() == null)
				throw new ValidationException("Descripción");
		});
		// Zero units are rejected only on article lines, so a line with just a description may
		// keep zero units.
		addValidator(units, () -> {
			if (units.getDecimal().signum() == 0 && article.getObject() != null)
				throw new SQLException("El número de unidades debe ser distinto de cero");
		});
		onChange(article, this::onArticleChanged);
		onCommit(article, this::onArticleCommitted);
		article.setAutoAdvance(false);
		// Leaving an empty article field sends focus to the description. Otherwise
		// description.transferFocus moves focus past the description, which is disabled while an
		// article is set. The handler always returns true.
		article.setAdvanceHandler((focused) -> {
			if (focused) {
				if (article.getObject() == null) FormUtils.requestFocus(description);
				else description.transferFocus();
			}
			return true;
		});
	}

	protected void buildColumns() {
		ColumnSet columns = createColumns(9);
		columns.addNumber("LINEA", " Línea ", 4, "ANYO,SERIE,NUMERO,LINEA");
		columns.addCode("ARTICULO", "Artículo", 15, "ANYO,SERIE,NUMERO,ARTICULO,LINEA");
		// The description column prefers the article name held under this key and falls back to
		// the stored NOMBRE when that value is null.
		String articleNameKey = keyOf(articleName);
		columns.addComputedText("Descripción", 30, (row) -> {
			Object value = row.getValue(articleNameKey);
			return value == null? row.getValue("NOMBRE"): value;
		});
		columns.addComputed("T", 1, (row) -> {
			// Shows "i" for invisible lines and otherwise the raw CANON value.
			return row.getBoolean("INVISIBLE")? "i": row.getString("CANON");
		});
		ScaledNumberField.addTableColumn(columns, "UNIDADES", " Unidades ", 6, owner.session);
		// Neto and Total are computed per row by ArticlePricing from PRECIO and DESCUENTO, and
		// Total also uses UNIDADES.
		columns.addDecimal("Neto", 8, 2, (row) -> {
			return ArticlePricing.applyDiscount(row.getDecimal("PRECIO"),
					row.getDecimal("DESCUENTO"));
		});
		columns.addDecimal("Total", 9, 2, (row) -> {
			return ArticlePricing.applyDiscountTotal(row.getDecimal("UNIDADES"),
					row.getDecimal("PRECIO"), row.getDecimal("DESCUENTO"));
		});
	}

	/**
	 * Clearing the article enables the description, forgets lastArticle, and disables and zeroes
	 * the boxes. A non-null code only keeps the description disabled.
	 */
	protected void onArticleChanged() {
		Object value = article.getObject();
		setFieldEnabled(description, value == null);
		if (value == null) {
			lastArticle.setObject(null);
			setFieldEnabled(boxes, false);
			boxes.setObject((Object)Integer.valueOf(0));
		}
	}
	
	protected void onArticleCommitted() {
		// Recommitting the same code does nothing. As a result, a description typed over the
		// article name is not overwritten again.
		if (!ObjectEquality.isEqual(article.getObject(), lastArticle.getObject())) {
			updateTaxType();
			loadArticleDetails();
		}
	}

	/**
	 * If the article is set but no name was loaded, the code counts as unknown and lastArticle
	 * becomes null, so the next commit tries again. For example, an article named "Bolt" with
	 * UNICAJA 12 gives the description "Bolt" and enabled boxes, while a null UNICAJA gives
	 * disabled boxes set to 0.
	 */
	protected void loadArticleDetails() {
		Object articleValue = article.getObject();
		BigDecimal unitsPerBoxValue = (BigDecimal)unitsPerBox.getObject();
		if (articleValue != null) {
			Object articleNameValue = articleName.getObject();
			if (articleNameValue != null) description.setObject(articleNameValue);
			else articleValue = null;
		}
		lastArticle.setObject(articleValue);
		setFieldEnabled(boxes, unitsPerBoxValue != null);
		if (unitsPerBoxValue == null) boxes.setObject((Object)Integer.valueOf(0));
	}

	@Override
	public void refresh() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		super.refresh();
		// Runs after super.refresh so that the VAT type follows the header's VAT flag as it was
		// just reloaded.
		updateTaxType();
	}
	
	private void updateTaxType() {
		Boolean taxEnabled = (Boolean)owner.budgetForm.vat.getObject();
		// Only an explicit false clears the VAT type, and a null flag is treated as VAT enabled.
		if (taxEnabled != null && !taxEnabled) taxType.setValue(null);
		else {
			// The article's VAT type once the article is known, else the default one
			Integer taxTypeCode = (article.getObject() == null ||
					articleName.getObject() == null)?
						Integer.valueOf(owner.session.defaultTaxType()):
						(Integer)fallbackTaxType.getObject();
			taxType.setValue(taxTypeCode);
		}
	}
	
	private BigDecimal taxRate(int taxTypeCode) {
		// Codes start at 1, so code 2 reads vatLines[1]. When that header line holds null, the
		// rate comes from the session's tax type table.
		BigDecimal result = (BigDecimal)owner.budgetForm.vatLines[taxTypeCode - 1].getObject();
		if (result == null)
			result = owner.appSession.taxTypes().get(taxTypeCode).rate();
		return result;
	}
	
	final JComponent buildContent() {
		TabbedPane tabs = new TabbedPane();
		tabs.addTab("Datos", buildLinesPanel());
		tabs.addTab("Observaciones", notes);
		tabs.addTab("Obs. internas", internalNotes);
		// setFieldEnabled is applied to the tab container itself as well as to the fields.
		setFieldEnabled(tabs, true);
		SplitPane splitPane = new SplitPane(true, getColumns(), tabs);
		splitPane.setResizeWeight(1.0);
		return splitPane;
	}
	
	protected FormPanel2 buildLinesPanel() {
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addRow("Línea:", lineNumber);
		form.addLabel(" Artículo:");
		form.addField(article);
		form.addLabel(" Descripción:");
		form.addField(description);
		form.addGap(2);
		form.addRow("Cajas:", boxes);
		form.addLabel(" Unidades:");
		form.addField(units);
		if (!owner.canChangeConditions()) {
			form.addIcon(AppIcons.LOCK);
			owner.markRestricted(new JComponent[]{units});
		}
		form.addLabel(" Precio:");
		form.addField(price);
		form.addLabel(" Dtos:");
		form.addField(discount1);
		form.addField(discount2);
		form.addField(discount3);
		if (owner.canChangeConditions()) {
			form.addIcon(AppIcons.LOCK);
			owner.markRestricted(new JComponent[]{discount3});
		}
		form.addLabel(" IVA:");
		form.addField(taxType);
		// The "%" label follows the VAT field, which means it shows a rate.
		form.addLabel("%");
		form.addField(invisible);
		return form;
	}

	@Override
	protected void afterLoad(ResultSet set, String type)
			throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		super.afterLoad(set, type);
		// The budget total comes from the line result set. It is written to the header field and
		// to its saved map, so the saved value matches the one shown.
		BigDecimal total = set.getBigDecimal("TOTAL");
		owner.budgetForm.total.setObject(total);
		owner.budgetForm.getSavedFieldMap().put("TOTAL", total);
		canons = set.getBoolean("CANONES");
	}

	@Override
	protected boolean hasCanons() {
		return canons;
	}
	
	@Override
	@SneakyThrows
	public void afterShow() throws ValidationException,
			EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// Runs through execute, because loadArticleDetails is called here outside the commit
		// listener. Afterwards the description is enabled only when there is no article.
		execute(this::loadArticleDetails);
		setFieldEnabled(description, article.getObject() == null);
	}
	
	@Override
	public void showMenu() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		// The menu is built once and reused, but the sales-history item is re-enabled on each
		// popup according to whether an article is set.
		if (menu == null) {
			menu = new PopupMenu(getApp(), "Presupuestos - Menú");
			buildMenu(menu);
		}
		menu.setItemEnabled("Consultar últimas ventas", article.getObject() != null);
		Object selected = menu.popup();
		// The popup returns the item text, so the labels in buildMenu and in runMenuAction's cases
		// must match exactly. An unmatched label throws AssertionError.
		if (selected != null) runMenuAction((String)selected);
	}
	
	protected void buildMenu(PopupMenu menu) {
		menu.addItem("Copiar líneas de otro presupuesto");
		menu.addItem("Recalcular cánones");
		menu.addItem("Consultar últimas ventas");
	}
	
	@SneakyThrows
	protected void runMenuAction(String action)
			throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		switch (action) {
			case "Copiar líneas de otro presupuesto":
				copyLines();
				break;
			case "Recalcular cánones":
				// A local copy of the owner is captured by the lambda.
				QuoteBasePanel owner = this.owner;
				execute(() -> {
					owner.updateLines();
				});
				// The grid is reloaded after the update so the recalculated lines show.
				reloadRows();
				break;
			case "Consultar últimas ventas":
				showSalesHistory();
				break;
			default:
				throw new AssertionError();
		}
	}
	
	protected void copyLines() throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		// The dialog is created once, kept on the owner, and shared by later calls.
		if (owner.copyLinesDialog == null)
			owner.copyLinesDialog = new CopyLinesDialog(owner);
		owner.copyLinesDialog.showDialog();
		if (!owner.copyLinesDialog.isAccepted()) return;
		execute(() -> {
			// The source budget's year, series and number are appended after whatever
			// buildMenuArray put in the array, before the update runs. try-with-resources closes
			// the statement.
			try (PreparedStatement statement = owner.prepareMenuStatement("COPIAR")) {
				XArray array = owner.buildMenuArray(statement);
				array.add(owner.copyLinesDialog.year.getObject());
				array.add(owner.copyLinesDialog.series.getObject());
				array.add(owner.copyLinesDialog.number.getObject());
				statement.executeUpdate();
			}
		});
		// The grid is reloaded so the copied lines appear.
		reloadRows();
	}
	
	private void showSalesHistory() throws ValidationException,
			EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// The window is created once and reused. It gets the header client, the article, the price
		// and the three discount fields.
		if (salesView == null)
			salesView = new ListingWindow(getApp(), owner.session, true);
		salesView.showSale((Integer)owner.budgetForm.client.getObject(), article, price,
				discount1, discount2, discount3);
	}

}
