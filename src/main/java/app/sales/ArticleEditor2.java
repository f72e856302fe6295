/*
 * Defines the article maintenance form. It binds its fields to ARTICULOS columns and to family,
 * VAT, series, warehouse and account lookups, then lays them out as nested tabs that depend on the
 * owner's permissions. The constructor creates the fields and the choice options.
 * configureBindings then maps the columns and attaches the validator, the listeners and the price
 * handlers. buildMainTabs builds the panels. The sale prices are kept in step with costs, margins
 * and VAT through the snapshot map: each recalculation compares the current record with it and
 * then overwrites it. While a new article is being inserted, entering a family copies that
 * family's defaults into the form. A context menu opens reports, related forms and a duplication
 * dialog for the current article.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;

/*
 * Esta clase define los campos del formulario de artículos incluyendo los del
 * panel especializado, y actualiza el panel general según selecciones
 * realizadas en los campos de tipo de IVA, precio de coste y margenes.
 */
public class ArticleEditor2 extends BaseForm {

	/**
	 * Key column CODIGO; its value also feeds the warehouse select, the report ranges and the
	 * duplication dialog.
	 */
	protected TextField code = new TextField(15); // Código.
	protected TextField name = new TextField(45); // Nombre.
	protected TextField family = new TextField(10); // Familia.
	protected TextField familyName = new TextField(30); // Familia - nombre asociado.
	/**
	 * Filled only through the family lookup. The article's own DESCUENTO columns are mapped to
	 * articleDiscounts.
	 */
	protected DecimalField[] familyDiscounts = new DecimalField[5]; // 5 Descuentos de familia.
	protected NumberField vatType = new NumberField(1); // Tipo de IVA.
	protected DecimalField vatPercent = new DecimalField(2, -1, false); // Porcentaje de IVA.
	protected DecimalField grossCost = new DecimalField(6, false); // Coste bruto.
	protected DecimalField fixedCost = new DecimalField(6, false); // Coste fijo.
	/**
	 * Read-only sum of COSTEBRUTO and COSTEFIJO. It is not mapped to any column in fillFormFields
	 * and is refreshed on load and whenever a tariff is recomputed.
	 */
	protected DecimalField costPrice = new DecimalField(6); // Coste bruto + coste fijo.
	protected NumberField costDecimals = new NumberField(1, false); // Nº de decimales para precios de coste.
	protected NumberField priceDecimals = new NumberField(1, false); // Nº de decimales para precios de venta.
	protected DecimalField[] margins = new DecimalField[5]; // 5 Margenes.
	protected DecimalField[] salePrices = new DecimalField[5]; // 5 Precios de venta.
	/**
	 * Bound to PVENTAIVA. recalculatePrices writes it with two decimals whatever priceDecimals
	 * holds, and the menu action that computes tariff 1 from it works the other way.
	 */
	protected DecimalField priceWithVat = new DecimalField(9, 2, false); // Precio 1 con IVA incluido.
	protected DecimalField[] articleDiscounts = new DecimalField[5]; // 5 Descuentos de articulo.
	protected TextField unitOfMeasure; // Unidad de medida.
	protected TextField labelFormat; // Formato de etiqueta.
	protected TextField labelFormatName; // Formato de etiqueta (nombre).
	protected TextField labelCopies; // Número de etiquetas (para imprimir).
	protected TextField labelItemCount; // Número de artículos.
	protected ChoiceField labelType; // Tipo de etiqueta (según unidades o cajas).
	protected DecimalField unitsPerBox; // Unidades por caja.
	protected DecimalField weight; // Peso.
	protected DecimalField volume; // Volumen.
	protected DecimalField minimumOrder; // Pedido mínimo.
	protected TextField barcode; // Código de barras.
	protected DecimalField stockUnits; // Stock en unidades.
	protected NumberField stockBoxes; // Stock en cajas.
	/**
	 * Display only: configureBindings marks it and serveUnits as not stored and gives both an
	 * initial value of zero.
	 */
	private DecimalField receiveUnits; // Unidades pendientes de recibir.
	private DecimalField serveUnits; // Unidades pendientes de servir.
	protected TextField lastPurchaseSupplier; // Ultima compra - Proveedor.
	protected TextField lastPurchaseName; // Último proveedor - nombre.
	protected TextField lastPurchaseDate; // Ultima compra - fecha.
	protected TextField lastPurchasePrice; // Ultima compra - precio.
	protected TextField lastPurchaseDiscount; // Ultima compra - descuento.
	protected TextField lastPurchaseNet; // Ultima compra - neto.
	protected TextField serialType; // Código de tipo de serie.
	protected TextField serialName; // Nombre del tipo de serie.
	protected MutableValueHolder serialNumbering; // String "Numeración".
	protected TextField expiryMonths; // Meses para caducidad
	protected TextField commission; // Comisión.
	protected TextField bossCommission; // Comisión del jefe de zona.
	protected TextField salesAccount; // Cuenta contable de ventas.
	protected TextField salesAccountName; // Cuenta contable de ventas (nombre).
	protected TextField salesRefundAccount; // Cuenta contable de abonos de ventas.
	protected TextField salesRefundAccountName; // Cuenta contable de abonos de ventas (nombre).
	protected TextField purchasesAccount; // Cuenta contable de compras.
	protected TextField purchasesAccountName; // Cuenta contable de compras (nombre).
	protected TextField purchasesRefundAccount; // Cuenta contable de abonos de compras.
	protected TextField purchasesRefundAccountName; // Cuenta contable de abonos de compras (nombre).
	protected TextAreaPanel description; // Descripción.
	protected TextAreaPanel labelNote; // Nota para etiquetas.
	protected TextAreaPanel observations; // Observaciones.
	protected CheckBox hideInSearch; // Ocultar en busqueda.
	protected CheckBox salesMargins; // Los porcentajes de margen se basan en el precio de venta.
	protected CheckBox equivalenceSurcharge; // Usar recargo de equivalencia en este artículo.
	protected CheckBox manualCostUpdate; // Actualización manual del precio de coste.
	protected ChoiceField boxManagement; // Gestión de cajas: sí, automática, no.
	protected ChoiceField stockManagement; // Gestión de stock: sí, no, sí con negativo.

	// Privados
	ObjectHolder unitBox; // Unidades por caja (columna UNICAJA).
	/**
	 * Holds the price-related column values as they were after the last clean load or
	 * recalculation. Comparing against it decides which prices get recomputed.
	 */
	private FieldMap snapshot; // Objeto para guardar copia de datos.
	/**
	 * Built on the first openMenu call and reused afterwards; only the enabled state of its items
	 * changes between calls.
	 */
	private PopupMenu menu; // Menú de componente.
	/**
	 * Created on the first duplication request and reused; handleMenuAction sets its source code
	 * every time before showing it.
	 */
	private ArticleDuplicateDialog duplicator;

	/**
	 * Parent editor. It supplies the article settings, session info, permission checks, the other
	 * tab pages and the focus-end registration used while building panels.
	 */
	final ArticleEditor owner;

	/**
	 * When load is false, the fields, options and box listener are still created, but
	 * configureBindings is not called. In that case no column mapping, lookup, validator or price
	 * handler is attached.
	 */
	protected ArticleEditor2(ArticleEditor owner, boolean load) {
	// Atributos.
		super(owner, "ARTICULOS", "Art\u00edculos");
		this.owner = owner;

		unitOfMeasure = new TextField(owner.article.getMeasureWeight());
		labelFormat = new NumberField(2);
		labelFormatName = new TextField(40);
		labelCopies = new NumberField(4, false);
		labelItemCount = new NumberField(4, false);
		labelType = new ChoiceField(false);
		unitsPerBox = new ScaledNumberField(6, owner.article, false);
		weight = new DecimalField(12, 6, false);
		volume = new DecimalField(12, 6, false);
		minimumOrder = new ScaledNumberField(6, owner.article, false);
		barcode = new TextField(15, true);
		stockUnits = new ScaledNumberField(8, owner.article);
		stockBoxes = new NumberField(9);
		receiveUnits = new ScaledNumberField(6, owner.article);
		serveUnits = new ScaledNumberField(6, owner.article);
		lastPurchaseSupplier = new NumberField(owner.sessionInfo.getSupplierCodeLength());
		lastPurchaseName = new TextField(30);
		lastPurchaseDate = new DateField();
		lastPurchasePrice = new DecimalField(6, false);
		lastPurchaseDiscount = new DecimalField(4, 2, false);
		lastPurchaseNet = new DecimalField(9, 2, false);
		serialType = new NumberField(2);
		serialName = new TextField(22);
		serialNumbering = new MutableValueHolder();
		expiryMonths = new NumberField(3);
		commission = new DecimalField(4, 2, false);
		bossCommission = new DecimalField(4, 2, false);
		salesAccount = new AccountField(owner.sessionInfo);
		salesAccountName = new TextField(40);
		salesRefundAccount = new AccountField(owner.sessionInfo);
		salesRefundAccountName = new TextField(40);
		purchasesAccount = new AccountField(owner.sessionInfo);
		purchasesAccountName = new TextField(40);
		purchasesRefundAccount = new AccountField(owner.sessionInfo);
		purchasesRefundAccountName = new TextField(40);
		description = new TextAreaPanel();
		labelNote = new TextAreaPanel();
		observations = new TextAreaPanel();
		hideInSearch = new CheckBox("Ocultar en b\u00fasquedas");
		salesMargins = new CheckBox("M\u00e1rgenes sobre venta");
		equivalenceSurcharge = new CheckBox("Recargo de equivalencia");
		manualCostUpdate = new CheckBox("Actualizaci\u00f3n manual de coste");
		boxManagement = new ChoiceField(false);
		stockManagement = new ChoiceField(false);
		unitBox = new SignedQuantityAdapter(this);
		snapshot = new FieldMap();
		// Formulario.
		setFormName("FRM_ARTICULOS");
		setDeleteAllowed(true);
		setInsertAllowed(true);
		setPrintAllowed(true);
		// Tipo de etiquetas.
		labelType.clearOptions();
		labelType.addOption("Unidades", "U");
		labelType.addOption("Cajas", "C");
		// Gestión de cajas.
		boxManagement.addOption("S\u00ed", Boolean.valueOf(true));
		// Sí stores true, Automática stores null and No stores false. Both the listener below and
		// the unitsPerBox edit handler rely on this mapping.
		boxManagement.add("Autom\u00e1tica", null);
		boxManagement.addOption("No", Boolean.valueOf(false));
		// Keeps unitsPerBox consistent with the choice. Automática (null) or Sí enable the field
		// and give it zero if it is empty; for example, switching from No to Automática turns an
		// empty field into 0. No disables the field and empties it.
		boxManagement.addChangeListener((ChangeListener) (event) -> {
			Boolean choice = (Boolean) boxManagement.getObject();
			unitsPerBox.setEnabled(choice == null || choice.booleanValue());
			if (choice != null && !choice.booleanValue()) {
				unitsPerBox.setValue((Object) null);
			} else if (unitsPerBox.getObject() == null) {
				unitsPerBox.setValue((Object) Numbers.ZERO);
			}
		});
		// Gestión de stock.
		stockManagement.addOption("S\u00ed", Boolean.valueOf(false));
		// Unlike box management, here Sí stores false, Permitir negativo stores true and No stores
		// null, as written to PSTOCKN.
		stockManagement.addOption("Permitir negativo", Boolean.valueOf(true));
		stockManagement.add("No", null);
		// Otros campos.
		for (int i = 0; i < 5; i++) {
			// Index i ties the five tariffs together: margins[i], salePrices[i] and
			// articleDiscounts[i] map to the MARGEN, PVENTA and DESCUENTO columns numbered i+1.
			margins[i] = new DecimalField(5, 2, false);
			salePrices[i] = new DecimalField(6, false);
			articleDiscounts[i] = new DecimalField(4, 2, false);
			familyDiscounts[i] = new DecimalField(4, 2, false);
		}
		// These fields only display values from the load listener or the warehouse select, so the
		// user cannot edit them.
		costPrice.setEnabled(false);
		stockUnits.setEnabled(false);
		stockBoxes.setEnabled(false);
		lastPurchaseSupplier.setEnabled(false);
		lastPurchaseName.setEnabled(false);
		lastPurchaseDate.setEnabled(false);
		lastPurchasePrice.setEnabled(false);
		lastPurchaseDiscount.setEnabled(false);
		lastPurchaseNet.setEnabled(false);
		if (load) {
			configureBindings();
		}
	}

	// Métodos.
	protected void configureBindings() {
	// Vincula los campos.
		// Conserva cópia de datos para recalcular precios.
		snapshot.addKey("TIPOIVA");
		// Only these keys take part in the price comparisons: VAT type, sale scale,
		// margins-on-sale flag, both costs, and the five margins and prices.
		snapshot.addKey("ESCALAV");
		snapshot.addKey("MARGENV");
		snapshot.addKey("COSTEBRUTO");
		snapshot.addKey("COSTEFIJO");
		for (int i = 1; i <= 5; i++) {
			snapshot.addKey("MARGEN" + i);
			snapshot.addKey("PVENTA" + i);
		}
		// Asocia columnas y campos.
		fillFormFields(getRecord());

		// CODIGO locates records. The search list covers code, name and barcode.
		setKeyColumn("CODIGO");

		setSearchColumns("CODIGO,NOMBRE,CBARRAS");

		setRequired(name, "Nombre");

		setRequired(family, "Familia");

		setEmptyValue(grossCost, Numbers.ZERO);

		setEmptyValue(fixedCost, Numbers.ZERO);

		setEmptyValue(priceWithVat, Numbers.ZERO);

		for (int i = 1; i <= 5; i++) {
			setColumnEmptyValue("PVENTA" + i, Numbers.ZERO);
		}

		setEmptyValue(labelCopies, Integer.valueOf(0));

		setEmptyValue(labelItemCount, Integer.valueOf(0));

		setEmptyValue(weight, Numbers.ZERO);

		setEmptyValue(volume, Numbers.ZERO);

		// WSTOCK (NOT NULL) of a new article comes from the web parameters, as FRM_ARTICULOS sets it.
		setColumnEmptyValue("WSTOCK", (java.util.function.Supplier<Boolean>) this::webStock);

		// Because Permitir negativo is the option that carries true, a new article starts with
		// that option selected.
		setInitialValue(stockManagement, Boolean.valueOf(true));

		setInitialValue(equivalenceSurcharge, Boolean.valueOf(true));

		setRequired(costDecimals, "N\u00ba decimales en precios de coste");

		setRequired(priceDecimals, "N\u00ba decimales en precios de venta");

		setInitialValue(receiveUnits, Numbers.ZERO);

		setInitialValue(serveUnits, Numbers.ZERO);

		setStored(receiveUnits, false);

		setStored(serveUnits, false);

		setInitialValue(stockUnits, Numbers.ZERO);

		setInitialValue(stockBoxes, Integer.valueOf(0));

		// The last-purchase fields start empty for a new article; the warehouse select below fills
		// them for an existing one.
		setInitialValue((ObjectHolder) lastPurchaseSupplier, (Object) null);

		setInitialValue((ObjectHolder) lastPurchaseName, (Object) null);

		setInitialValue((ObjectHolder) lastPurchaseDate, (Object) null);

		setInitialValue((ObjectHolder) lastPurchasePrice, (Object) null);

		setInitialValue((ObjectHolder) lastPurchaseDiscount, (Object) null);

		setInitialValue((ObjectHolder) lastPurchaseNet, (Object) null);

		// Family data is pulled in when the family is committed by Enter or Tab (the handler's
		// argument); a click elsewhere accepts it without querying.
		family.setValidator((Function<Boolean, Boolean>) valid -> !valid.booleanValue()
				|| loadArticleData());

		// Familia/Descuentos/Etiqueta:
		FieldMap familyFields = new FieldMap();
		// The family lookup fills the family name, the family discounts and the label format. The
		// family defaults for margins, VAT and the rest come separately from loadArticleData, and
		// only while inserting.
		familyFields.put("CODIGO", family);
		familyFields.put("NOMBRE", familyName);
		familyFields.put("FORARTICETIQ", new DefaultChainedValueHolder(labelFormat));
		for (int n = 0; n < familyDiscounts.length; n++) { // 5 descuentos de familia.
			familyFields.put("DESCUENTO" + (n + 1), familyDiscounts[n]);
		}
		addLookup("CODIGO", familyFields, "FAMILIAS", "Familia");
		addCodeLookup(labelFormat, labelFormatName, "FORARTICETIQ", "Formato de etiqueta");

		// Tipo de serie / numeración:
		FieldMap serialFields = new FieldMap();
		serialFields.put("CODIGO", serialType);
		serialFields.put("NOMBRE", serialName);
		// NUMERACION goes into a value holder rather than a field, so it travels with the series
		// type without being laid out in any panel.
		serialFields.put("NUMERACION", serialNumbering);
		addLookup("CODIGO", serialFields, "ARTSERTIP", "Tipo de serie");

		// Tipo de IVA / Porcentaje:
		FieldMap vatFields = new FieldMap();
		vatFields.put("CODIGO", vatType);
		vatFields.put("PORCENT", vatPercent);
		addLookup("CODIGO", vatFields, "IVATIPOS", "Tipo IVA");
		// A new article starts with the owner's default VAT type and its percent; choosing a
		// family while inserting replaces both.
		setInitialValue(vatType, Integer.valueOf(owner.article.getDefaultVatType()));
		setInitialValue(vatPercent, owner.article.getIvaPercent());

		// Almacen:
		FieldMap warehouseFields = new FieldMap();
		warehouseFields.put("ARTICULO", code);
		warehouseFields.put("STOCKUNI", stockUnits);
		warehouseFields.put("STOCKCAJ", stockBoxes);
		warehouseFields.put("UCPROVEEDOR", lastPurchaseSupplier);
		warehouseFields.put("UCNOMBRE", lastPurchaseName);
		warehouseFields.put("UCFECHA", lastPurchaseDate);
		warehouseFields.put("UCPRECIO", lastPurchasePrice);
		warehouseFields.put("UCDESCUENTO", lastPurchaseDiscount);
		warehouseFields.put("UCNETO", lastPurchaseNet);
		// Rows of ALMACEN_SELECT whose ARTICULO matches the article code fill the read-only stock
		// and last-purchase fields.
		addSelect("ARTICULO", warehouseFields, "ALMACEN_SELECT");

		// Cuentas:
		if (Session.hasAccounting()) {
			AccountSelector.bind(this, salesAccount, salesAccountName, "Cuenta de ventas");
			AccountSelector.bind(this, salesRefundAccount, salesRefundAccountName, "Cuenta de abonos de ventas");
			AccountSelector.bind(this, purchasesAccount, purchasesAccountName, "Cuenta de Compras");
			AccountSelector.bind(this, purchasesRefundAccount, purchasesRefundAccountName, "Cuenta de abonos de compras");
		}

		// Guarda una copia de los datos y muestra los costes sumados en costPrice.
		addLoadListener(() -> {
			// The snapshot is refreshed only when the loaded record equals the saved one, that is,
			// before any edit; after that it follows the recalculations. Example: loading a gross
			// cost of 10.00 and a fixed cost of 2.00 shows 12.00 in costPrice.
			FieldMap row = getRecord();
			if (row.equals(getSavedRecord())) {
				snapshot.copyFrom(row);
			}
			costPrice.setValue((Object) row.getDecimal("COSTEBRUTO").add(row.getDecimal("COSTEFIJO")));
		});

		// Si se modifican campos, recalcula los precios.
		ThrowingRunnable priceUpdater;
		// A change to the scale, the margins-on-sale flag, the VAT type, either cost, any margin
		// or tariff 1 reruns the whole recalculation, and the snapshot then decides which prices
		// change. Tariffs 2 to 5 have no handler, so editing them by hand recalculates nothing.
		priceUpdater = this::recalculatePrices;
		addChangeHandler(priceDecimals, priceUpdater);
		addChangeHandler(salesMargins, priceUpdater);
		addChangeHandler(vatType, priceUpdater);
		addChangeHandler(grossCost, priceUpdater);
		addChangeHandler(fixedCost, priceUpdater);
		addChangeHandler(salePrices[0], priceUpdater);
		DecimalField[] marginFields = this.margins;
		for (DecimalField field : marginFields) {
			addChangeHandler(field, priceUpdater);
		}

		// The series column of the warehouse page is hidden while the article has no series type.
		// WarehouseStockPage has no series column (series stock is on its own tabs): nothing to hide.

		addEditHandler(unitsPerBox, () -> {
			// Works in reverse to the box listener: emptying unitsPerBox selects No, and entering
			// zero selects Sí. Any other number leaves the choice unchanged.
			if (unitsPerBox.getBigDecimal() == null) {
				boxManagement.setValue(Boolean.valueOf(false));
			} else if (unitsPerBox.getBigDecimal().signum() == 0) {
				boxManagement.setValue(Boolean.valueOf(true));
			}
		});
	}

	/**
	 * Maps each stored column to its field; configureBindings passes the form record here, so the
	 * record's keys come from this list.
	 */
	protected void fillFormFields(FieldMap fields) {
		fields.put("CODIGO", this.code);
		fields.put("NOMBRE", this.name);
		fields.put("FAMILIA", this.family);
		fields.put("OCULTO", this.hideInSearch);
		fields.put("TIPOIVA", this.vatType);
		fields.put("COSTEBRUTO", this.grossCost);
		fields.put("COSTEFIJO", this.fixedCost);
		fields.put("COSTEMANUAL", this.manualCostUpdate);
		fields.put("ESCALAC", this.costDecimals);
		fields.put("ESCALAV", this.priceDecimals);
		fields.put("MARGENV", this.salesMargins);
		for (int i = 1; i <= 5; ++i) {
			fields.put("MARGEN" + i, this.margins[i - 1]);
			fields.put("PVENTA" + i, this.salePrices[i - 1]);
			fields.put("DESCUENTO" + i, this.articleDiscounts[i - 1]);
		}
		fields.put("PVENTAIVA", this.priceWithVat);
		fields.put("MEDIDA", this.unitOfMeasure);
		fields.put("FORARTICETIQ", this.labelFormat);
		fields.put("FETIQN", this.labelCopies);
		fields.put("FETIQD", this.labelItemCount);
		fields.put("FETIQT", this.labelType);
		fields.put("UNICAJA", this.unitBox);
		fields.put("PESO", this.weight);
		fields.put("VOLUMEN", this.volume);
		fields.put("REQUIV", this.equivalenceSurcharge);
		fields.put("PSTOCKN", this.stockManagement);
		fields.put("CBARRAS", this.barcode);
		fields.put("COMPEDMINIMO", this.minimumOrder);
		fields.put("PDTRECUNI", this.receiveUnits);
		fields.put("PDTSERUNI", this.serveUnits);
		fields.put("SERTIP", this.serialType);
		fields.put("CADUCIDAD", this.expiryMonths);
		fields.put("COMISION", this.commission);
		fields.put("COMISIONJ", this.bossCommission);
		fields.put("DESCRIP", this.description);
		fields.put("ETIQUETA", this.labelNote);
		fields.put("OBSERV", this.observations);
		// WSTOCK has a key but no field, so its value is whatever the record holds. For a new
		// article it is the webStock supplier set as its empty value.
		fields.addKey("WSTOCK");
		if (Session.hasAccounting()) {
			fields.put("VENTAS", this.salesAccount);
			fields.put("ABVENTAS", this.salesRefundAccount);
			fields.put("COMPRAS", this.purchasesAccount);
			fields.put("ABCOMPRAS", this.purchasesRefundAccount);
		}
	}

	// Componentes.
	protected void buildMainTabs() {
	// Construye las pestañas del formulario principal.

		// Permisos:
		boolean canViewPrices = owner.canViewPrices();

		// Página de otros:
		TabbedPane otherTabs = new TabbedPane();
		otherTabs.addTab("Clasificaci\u00f3n", owner.costPage.getPanel());
		otherTabs.addTab("Idiomas", owner.languagePage.getPanel());
		otherTabs.addTab("C\u00e1nones", owner.extraPage.createPanel());
		otherTabs.addTab("C. barras", owner.barcodePage.getPanel());

		// Página de datos:
		TabbedPane dataTabs = new TabbedPane();
		// Users without the price permission get the simplified general panel and no +Datos tab,
		// so margins, tariffs and discounts are not laid out for them.
		dataTabs.addTab("General", canViewPrices ? buildGeneralPanel() : buildSimpleGeneralPanel());
		// Hook called right after the General tab is added. By default it links focus from tariff
		// 5 to the unit of measure.
		linkSalesFields(dataTabs);
		if (canViewPrices) {
			dataTabs.addTab("+Datos", buildDiscountPanel());
		}
		dataTabs.addTab("Otros", otherTabs);
		dataTabs.addTab("Etiqueta", buildLabelPanel());
		if (Session.hasAccounting()) {
			dataTabs.addTab("Cuentas", buildAccountsPanel());
		}
		dataTabs.addTab("Foto", owner.totals);

		// Página de almacén.
		TabbedPane warehouseTabs = new TabbedPane();
		warehouseTabs.addTab("Almacenes", owner.warehousePage.getPanel());
		warehouseTabs.addTab(" Series ", owner.commissionPage.createPanel());
		warehouseTabs.addTab("Series / almac\u00e9n", owner.tradePage.createPanel());

		// Formulario principal:
		TabbedPane mainTabs = new TabbedPane();
		mainTabs.addTab("Datos", dataTabs);
		mainTabs.addTab("Almac\u00e9n", warehouseTabs);
		mainTabs.addTab("Descripci\u00f3n", description);
		mainTabs.addTab("Documentos", owner.reportPanel.getTablePanel());
		mainTabs.addTab("Observaciones", observations);
		getContentPanel().add(buildHeaderPanel(), "North");
		getContentPanel().add(mainTabs, "Center");
		FormUtils.linkFocus(family, new JComponent[] { vatType });
	}

	protected void linkSalesFields(TabbedPane tabs) {
		// Once all sales fields layed out:
		FormUtils.linkFocus(salePrices[4], new JComponent[] { unitOfMeasure });
	}

	protected JComponent buildHeaderPanel() {
	// Construye panel de cabecera del formulario principal.
		FormPanel codeForm = new FormPanel();
		codeForm.setBorder(new FormBorder());
		codeForm.addField("C\u00f3digo:", this.code);
		codeForm.addGap();
		codeForm.addField("Stock cajas:", this.stockBoxes);
		codeForm.addGap();
		codeForm.addField("Stock unidades:", this.stockUnits);
		// Runs between the stock units and the barcode, so an override can put extra header fields
		// at that point.
		addHeaderExtras(codeForm);
		codeForm.addGap();
		codeForm.addField("C\u00f3digo de barras:", this.barcode);
		FormPanel2 nameForm = new FormPanel2();
		nameForm.setBorder(new FormBorder());
		nameForm.addFieldWithSuffix("Nombre:", this.name, "  ");
		nameForm.addFieldPair("Familia:", this.family, this.familyName);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(codeForm, "North");
		panel.add(nameForm, "Center");
		return panel;
	}

	/**
	 * Empty by default; an override adds fields to the code row of the header.
	 */
	protected void addHeaderExtras(FormPanel form) {
	}

	/**
	 * Full general panel: the VAT and cost form with the tariff table to its right, and the
	 * pending-units and last-purchase panel beneath them.
	 */
	protected JComponent buildGeneralPanel() {
	// Construye panel de formulario general del formulario principal.

		FormPanel2 taxForm = buildTaxPanel();
		JComponent priceTable = buildPriceTable();
		JComponent purchasePanel = buildPurchasePanel();

		JPanel top = new JPanel(new BorderLayout());
		top.add(taxForm, "Center");
		top.add(priceTable, "East");

		JPanel root = new JPanel(new BorderLayout());
		root.add(top, "North");
		root.add(purchasePanel, "Center");

		return root;
	}

	protected FormPanel2 buildTaxPanel() {
	// panel de IVA.
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addFieldPair("Tipo de IVA:", this.vatType, this.vatPercent);
		form.addText("%");
		// Cost lines appear only with the cost permission, with costPrice shown as their sum.
		if (owner.canViewCosts()) {
			form.addSpace(4);
			form.addLine("Coste bruto:", this.grossCost);
			form.addLine("Coste fijo:", this.fixedCost);
			form.addLine("Precio de coste:", this.costPrice);
		}
		form.addSpace(4);
		form.addFieldWithSuffix("N\u00ba de decimales:", this.costDecimals, "en precios de coste");
		form.addFieldWithSuffix("''  :", this.priceDecimals, "en precios de venta");
		return form;
	}

	/**
	 * Grid of tariff rows. With the cost permission, an extra top row holds the margins-on-sale
	 * check box, and a margin column sits between the tariff number and the price. The
	 * VAT-inclusive price row follows tariff 1.
	 */
	private JComponent buildPriceTable() {
	// Crea tabla de tarifas.
		boolean costsVisible = owner.canViewCosts();
		FormPanel2 table = new FormPanel2(FormPanel2.GRID);
		table.beginGrid();
		if (costsVisible) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(new EmptyBorder(2, 3, 2, 2));
			panel.add(this.salesMargins, "Center");
			table.addSpanningCell(panel, 3, 2, 2);
			table.nextRow();
		}
		table.addTextCell("  Tarifa  ", 2, 2);
		if (costsVisible) {
			table.addTextCell(" % Margen ", 2, 2);
		}
		table.addTextCell(" Precio de venta ", 2, 2);
		table.nextRow();
		table.addTextCell("1", 2, 2);
		if (costsVisible) {
			table.addComponentCell(this.margins[0], 1, 2);
		}
		table.addComponentCell(this.salePrices[0], 2, 1);
		table.nextRow();
		// Without the margin column this row has a single label cell instead of two, so the price
		// stays in the price column.
		if (costsVisible) {
			table.addTextCell("1", 2, 2);
			table.addTextCell(" IVA incluido: ", 2, 2);
		} else {
			table.addTextCell(" 1, IVA incluido ", 2, 2);
		}
		table.addComponentCell(this.priceWithVat, 2, 1);
		table.nextRow();
		table.addTextCell("2", 2, 2);
		if (costsVisible) {
			table.addComponentCell(this.margins[1], 1, 1);
		}
		table.addComponentCell(this.salePrices[1], 2, 1);
		table.nextRow();
		table.addTextCell("3", 2, 2);
		if (costsVisible) {
			table.addComponentCell(this.margins[2], 1, 1);
		}
		table.addComponentCell(this.salePrices[2], 2, 1);
		table.nextRow();
		table.addTextCell("4", 2, 2);
		if (costsVisible) {
			table.addComponentCell(this.margins[3], 1, 1);
		}
		table.addComponentCell(this.salePrices[3], 2, 1);
		table.nextRow();
		table.addTextCell("5", 2, 2);
		if (costsVisible) {
			table.addComponentCell(this.margins[4], 1, 2);
		}
		table.addComponentCell(this.salePrices[4], 2, 2);
		return table;
	}

	private JComponent buildStockPanel() {
	// Panel de pedientes en stock.
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addTitle("Unidades pendientes", 2);
		form.nextRow();
		form.addLine("Recibir:", this.receiveUnits);
		form.addLine("Servir:", this.serveUnits);
		return form;
	}

	private JComponent buildPurchasePanel() {
	// Panel de última compra.
		FormPanel2 form = new FormPanel2();
		// With the cost permission, the last purchase shows date, price, discount and net in
		// columns; without it, only the date and the supplier appear.
		if (owner.canViewCosts()) {
			form.setBorder(new FormBorder());
			form.addColumnText("\u00daltima compra:  ");
			form.addColumnText("Precio:");
			form.addColumnText("% Dto:");
			form.addTextLine("Neto:");
			form.addColumnComponent(this.lastPurchaseDate);
			form.addColumnComponent(this.lastPurchasePrice);
			form.addText("");
			form.addColumnComponent(this.lastPurchaseDiscount);
			form.addText("");
			form.addComponentLine(this.lastPurchaseNet);
			form.addFieldPairSpan("Proveedor:", this.lastPurchaseSupplier, this.lastPurchaseName, 3);
		} else {
			form.setBorder(new FormBorder());
			form.addLine("\u00daltima compra:", this.lastPurchaseDate);
			form.addFieldPair("Proveedor:", this.lastPurchaseSupplier, this.lastPurchaseName);
		}
		JPanel panel = new JPanel(new BorderLayout());
		// The pending-units panel sits on the left in both layouts.
		panel.add(buildStockPanel(), "West");
		panel.add(form, "Center");
		return panel;
	}

	// Panel inferior de página de etiquetas.
	private JComponent buildLabelPanel() {
	// Panel de etiquetas.

		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addFieldPair("Formato:", this.labelFormat, this.labelFormatName);
		form.addLine("N\u00ba de etiquetas:", this.labelCopies);
		form.addText("  N\u00ba de art\u00edculos:");
		form.addComponent(this.labelItemCount);
		form.addText("  Tipo:");
		form.addComponent(this.labelType);

		SplitPanel container = new SplitPanel(true);
		container.add(form);
		container.add(new JLabel(" Observaciones:"));
		container.add(this.labelNote, 1);
		return container;
	}

	/**
	 * The +Datos page: check boxes on top, article discounts on the left, family discounts beside
	 * them, and the measures form to the left of all three.
	 */
	private JComponent buildDiscountPanel() {
	// Crea página de descuentos.

		// Chequeos:
		FormPanel2 checks = new FormPanel2();
		checks.setBorder(new FormBorder());
		checks.addComponentLine(equivalenceSurcharge);
		checks.addComponentLine(manualCostUpdate);
		checks.addComponentLine(hideInSearch);

		// Descuentos por artículo:
		FormPanel2 articleForm = new FormPanel2();
		articleForm.setBorder(new FormBorder("Descuentos"));
		articleForm.addBlankRow();
		articleForm.addTextLine("Art\u00edculo");
		for (int i = 0; i < articleDiscounts.length; i++) {
			articleForm.addFieldWithSuffix((i+1) + ":", this.articleDiscounts[i], "%");
		}
		articleForm.addIcon(AppIcons.END);
		// Registers the last article discount as a focus end with the owner; buildAccountsPanel
		// does the same with its last account field.
		owner.setFocusEnd(new JComponent[] { this.articleDiscounts[this.articleDiscounts.length - 1] });

		// Descuentos por familia:
		FormPanel2 familyForm = new FormPanel2();
		familyForm.setBorder(new FormBorder("Descuentos"));
		familyForm.addBlankRow();
		familyForm.addTextLine("Familia");
		for (int i = 0; i < familyDiscounts.length; i++) {
			familyForm.addFieldWithSuffix((i+1) + ":", this.familyDiscounts[i], "%");
		}

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(checks, "North");
		panel.add(articleForm, "West");
		panel.add(familyForm, "Center");

		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(buildMeasurePanel(), "West");
		panel1.add(panel, "Center");

		return panel1;
	}

	/* Cuando no procede se usa un panel general simplificado. */

	private JComponent buildSimpleGeneralPanel() {
	// Construye panel de formulario general simplificado.
	// El permiso establece si se usan precios de coste y de venta.
		FormPanel2 form = new FormPanel2();
		// Simplified general panel for users without the price permission: VAT, equivalence
		// surcharge and pending units, next to the same measures form.
		form.setBorder(new FormBorder());
		form.addFieldPair("Tipo de IVA:", this.vatType, this.vatPercent);
		form.addSpace(4);
		form.addWideComponent(this.equivalenceSurcharge, 2);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, "North");
		panel.add(buildStockPanel(), "Center");

		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(buildMeasurePanel(), "West");
		panel1.add(panel, "Center");
		return panel1;
	}

	/**
	 * Called from either buildDiscountPanel or buildSimpleGeneralPanel, and buildMainTabs runs
	 * only one of the two, so these fields are laid out once.
	 */
	protected FormPanel2 buildMeasurePanel() {
	// Formulario medidas usado por panel y descuentos.
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addFieldWithSuffix("Unidad de medida:", this.unitOfMeasure, "(nombre)");
		form.addSpace(4);
		form.addLine("Gesti\u00f3n de cajas:", this.boxManagement);
		form.addLine("Unidades por caja:", this.unitsPerBox);
		form.addSpace(4);
		form.addFieldWithSuffix("Peso:", this.weight, "Kg");
		form.addFieldWithSuffix("Volumen:", this.volume, "dm3");
		form.addSpace(4);
		form.addLine("Gesti\u00f3n de stock:", this.stockManagement);
		form.addSpace(4);
		form.addFieldPair("Control por series:", this.serialType, this.serialName);
		form.addFieldWithSuffix("Caducidad series:", this.expiryMonths, "meses");
		form.addLine("Pedido m\u00ednimo:", this.minimumOrder);
		form.addText("unidades compra");
		// The commission fields are laid out only with the commission permission, but they stay
		// bound to their columns either way.
		if (owner.canViewCommissions()) {
			form.addFieldWithSuffix("% Comisi\u00f3n:", this.commission, " Jefe zona:");
			form.addComponent(this.bossCommission);
			form.addText("%");
		}
		return form;
	}

	/**
	 * Built only when accounting is enabled. Its last field is registered as a focus end, as the
	 * last article discount is.
	 */
	protected JComponent buildAccountsPanel() {
	// Configura panel de cuentas contables.
		FormPanel2 form = new FormPanel2();
		form.setBorder(new FormBorder());
		form.addFieldPair("Ventas:", this.salesAccount, this.salesAccountName);
		form.addFieldPair("Abonos  '' :", this.salesRefundAccount, this.salesRefundAccountName);
		form.addFieldPair("Compras:", this.purchasesAccount, this.purchasesAccountName);
		form.addFieldPair("Abonos  '' :", this.purchasesRefundAccount, this.purchasesRefundAccountName);
		form.addIcon(AppIcons.END);
		owner.setFocusEnd(new JComponent[] { this.purchasesRefundAccount });
		return form;
	}

	// Métodos auxiliares.
	private void recalculatePrices() {
	// Método auxiliar para recalcular precios.
		// Si medio de cálculo cambia, invalida todos los precios.
		// Por cada margen.
		// Precio con IVA incluido.
		// Actualiza copia.
		FieldMap current = getRecord();
		// A change of sale scale or of the margins-on-sale flag clears the snapshot values. The
		// per-tariff checks then find differences, so each tariff is recomputed from cost and
		// margin.
		if (!ObjectEquality.isEqual(current.get("ESCALAV"), snapshot.get("ESCALAV"))
				|| !ObjectEquality.isEqual(current.get("MARGENV"), snapshot.get("MARGENV"))) {
			snapshot.clearValues();
		}
		// All five tariffs are processed before tariff 1 is read below, so the VAT-inclusive price
		// follows tariff 1 as just recomputed.
		for (int i = 1; i <= 5; i++) {
			recalculateSalePrice(i);
		}
		BigDecimal salePrice1 = current.getDecimal("PVENTA1");
		// The VAT-inclusive price is rebuilt only when the VAT type or tariff 1 differs from the
		// snapshot, and an empty tariff 1 gives zero. Example: tariff 1 at 12.50 with a percent of
		// 21 is passed as addVat(12.50, 21, 2).
		if (!ObjectEquality.isEqual(current.get("TIPOIVA"), snapshot.get("TIPOIVA"))
				|| !ObjectEquality.isEqual(salePrice1, snapshot.getDecimal("PVENTA1"))) {
			BigDecimal vatRate = (BigDecimal) this.vatPercent.getObject();
			priceWithVat.setValue(salePrice1 == null ? (Object) Numbers.ZERO : (Object) ArticlePricing.addVat(salePrice1, vatRate, 2));
		}
		// Saving the current values means the next call recomputes only what has changed since
		// this one.
		snapshot.copyFrom(current);
	}

	/**
	 * Recomputes tariff index (1 to 5) only when the sale scale, either cost or that tariff's
	 * margin differs from the snapshot. A change to the price alone does not trigger it.
	 */
	private void recalculateSalePrice(int index) {
	// Método auxiliar para recalcular precio de venta.
		FieldMap current = getRecord();
		Integer scale = (Integer) this.priceDecimals.getObject();
		BigDecimal grossCostValue = current.getDecimal("COSTEBRUTO");
		BigDecimal fixedCostValue = current.getDecimal("COSTEFIJO");
		BigDecimal marginValue = current.getDecimal("MARGEN" + index);
		if (!ObjectEquality.isEqual(scale, snapshot.get("ESCALAV"))
				|| !ObjectEquality.isEqual(grossCostValue, snapshot.get("COSTEBRUTO"))
				|| !ObjectEquality.isEqual(fixedCostValue, snapshot.get("COSTEFIJO"))
				|| !ObjectEquality.isEqual(marginValue, snapshot.get("MARGEN" + index))) {
			// The summed cost is also shown in costPrice. Example: gross 10.00 and fixed 2.00 give
			// 12.00; with margin 25 and scale 2, computePrice receives the margins-on-sale flag,
			// 2, 12.00, 25 and the tariff's current price.
			BigDecimal totalCost = grossCostValue.add(fixedCostValue);
			this.costPrice.setValue((Object) totalCost);
			// Without a sale scale the tariff is set to zero instead of being computed.
			if (scale == null) {
				current.put("PVENTA" + index, Numbers.ZERO);
			} else {
				current.put("PVENTA" + index,
						ArticlePricing.computePrice(this.salesMargins.isSelected(), scale.intValue(), totalCost,
								marginValue, current.getDecimal("PVENTA" + index)));
			}
		}
	}

	/** Whether the web controls the stock of a new article: PARWEB says so, true without it. */
	@lombok.SneakyThrows
	Boolean webStock() {
		// Reads row 1 of PARWEB. With no row the result is true; otherwise the STOCK column
		// decides. SneakyThrows lets an SQLException leave this method without being declared.
		try (PreparedStatement statement = getConnection().prepareStatement("SELECT STOCK FROM PARWEB WHERE CODIGO=1");
				ResultSet resultSet = statement.executeQuery()) {
			return !resultSet.next() || resultSet.getBoolean("STOCK");
		}
	}

	/**
	 * Copies the chosen family's defaults into the form and recalculates prices, but only while
	 * inserting; for an existing article it returns true and changes nothing. Any exception or
	 * assertion error is shown to the user and gives false, which the family validator returns as
	 * its own result.
	 */
	protected boolean loadArticleData() {
	// Asigna datos de familia al artículo:
		if (!isInserting()) {
			return true;
		}
		try {
			runWithConnection(() -> {
				// Consulta datos de la familia:
				try (PreparedStatement statement = getConnection().prepareStatement(
						"SELECT MARGEN1,MARGEN2,MARGEN3,MARGEN4,MARGEN5,MARGENV,MEDIDA,FETIQN,FETIQD,FETIQT,REQUIV,PSTOCKN,ESCALAC,ESCALAV,COSTEMANUAL,TIPOIVA,I.PORCENT,TIPOIVA,I.PORCENT,SERTIP,S.NOMBRE,S.NUMERACION,CADUCIDAD FROM FAMILIAS,IVATIPOS I,ARTSERTIP S WHERE CODIGO=? AND TIPOIVA=I.CODIGO AND SERTIP=S.CODIGO")) {
					// The family code is joined with the VAT and series types. If the family or
					// either related type has no matching row, the query returns no row, the form
					// stays unchanged, and true is still returned.
					statement.setObject(1, family.getObject());
					ResultSet resultSet = statement.executeQuery();
					if (resultSet.next()) {
						// Actualiza márgenes.
						for (int i = 0; i < 5; i++) {
							// Every value, starting with margin i+1 into margins[i], is set before
							// recalculatePrices runs, so it sees the complete set of family
							// defaults.
							margins[i].setValue(resultSet.getObject("MARGEN" + (i + 1)));
						}
						salesMargins.setValue(resultSet.getObject("MARGENV"));
						unitOfMeasure.setValue(resultSet.getObject("MEDIDA"));
						labelCopies.setValue(resultSet.getObject("FETIQN"));
						labelItemCount.setValue(resultSet.getObject("FETIQD"));
						labelType.setValue(resultSet.getObject("FETIQT"));
						equivalenceSurcharge.setValue(resultSet.getObject("REQUIV"));
						stockManagement.setValue(resultSet.getObject("PSTOCKN"));
						costDecimals.setValue(resultSet.getObject("ESCALAC"));
						priceDecimals.setValue(resultSet.getObject("ESCALAV"));
						manualCostUpdate.setValue(resultSet.getObject("COSTEMANUAL"));
						vatType.setValue(resultSet.getObject("TIPOIVA"));
						vatPercent.setValue(resultSet.getObject("I.PORCENT"));
						serialType.setValue(resultSet.getObject("SERTIP"));
						serialName.setValue(resultSet.getObject("S.NOMBRE"));
						serialNumbering.setObject(resultSet.getObject("S.NUMERACION"));
						expiryMonths.setValue(resultSet.getObject("CADUCIDAD"));
						recalculatePrices();
					}
				}
			});
			return true;
		} catch (AssertionError | Exception ex) {
			showError(ex);
			return false;
		}
	}

	// MenuContextual:
	@Override
	public void openMenu() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
	// Muestra componente menu de opciones de este formulario.
		if (menu == null) { // Solo la primera vez.
			// Built only once, with the items from fillMenu.
			menu = new PopupMenu(getContext(), "Art\u00edculos - Menu");
			fillMenu(menu);
		}
		// Items that need a saved article are disabled while inserting or when the form is empty.
		// The supplier-reference search and the tariff-from-VAT action stay enabled.
		boolean enabled = !isInserting() && !isBlank(); // Definido artículo.
		menu.setItemEnabled("Consumo de clientes por art\u00edculo", enabled);
		menu.setItemEnabled("Tarifas especiales por art\u00edculo", enabled);
		menu.setItemEnabled("Consumo de proveedores por art\u00edculo", enabled);
		menu.setItemEnabled("Tarifas de proveedores por art\u00edculo", enabled);
		menu.setItemEnabled("Listado de inventario por proveedor", enabled);
		menu.setItemEnabled("Duplicar art\u00edculo", enabled);
		// The chosen item's label goes straight to handleMenuAction.
		handleMenuAction(menu.showMenu());
	}

	/**
	 * Dispatches on the item label, so each text here must match the one added in fillMenu
	 * exactly. Any other value is expected to be null, as the final assertion states.
	 */
	protected void handleMenuAction(Object action) throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
	// Atiende acción seleccionada.
		AppContext context = getContext();
		if ("B\u00fasqueda por referencias de proveedores".equals(action)) {
			searchSupplierReferences();
		} else if ("Consumo de clientes por art\u00edculo".equals(action)) {
			// Lístado consumo de clientes por artículo.
			ReportBase report = context.getReport("ArticConsumoCli");
			// Each report is limited to this article by giving ARTINI and ARTFIN the same code
			// after the parameter form has been cleared.
			FieldMap params = report.getParamForm().getRecord();
			report.getParamForm().clearFields();
			params.put("ARTINI", code.getObject());
			params.put("ARTFIN", code.getObject());
			report.launch(params);
		} else if ("Tarifas especiales por art\u00edculo".equals(action)) {
			// Formulario tarifas especiales por artículo.
			context.openForm("TarifasArt", new FieldMap("ARTICULO").put("ARTICULO", code.getObject()));
		} else if ("Consumo de proveedores por art\u00edculo".equals(action)) {
			// Lístado consumo de proveedores por artículo.
			ReportBase report = context.getReport("ArticConsumoPro");
			FieldMap params = report.getParamForm().getRecord();
			report.getParamForm().clearFields();
			params.put("ARTINI", code.getObject());
			params.put("ARTFIN", code.getObject());
			report.launch(params);
		} else if ("Tarifas de proveedores por art\u00edculo".equals(action)) {
			// Formulario tarifas de proveedores por artículo.
			context.openForm("TARIFASPRO", new FieldMap("ARTICULO").put("ARTICULO", code.getObject()));
		} else if ("Listado de inventario por proveedor".equals(action)) {
			// Listado de inventario por proveedor.
			ReportBase report = context.getReport("ProInventario");
			FieldMap params = report.getParamForm().getRecord();
			report.getParamForm().clearFields();
			params.put("ARTINI", code.getObject());
			params.put("ARTFIN", code.getObject());
			params.put("ARTINI_NOM", name.getObject());
			params.put("ARTFIN_NOM", name.getObject());
			report.launch(params);
		} else if ("Calcular tarifa 1 desde IVA incluido".equals(action)) {
			// Derives tariff 1 from the VAT-inclusive price at the sale scale, and does nothing if
			// the scale, the price or the VAT percent is empty. Example: 15.13 at 21 with scale 2
			// is passed as removeVat(15.13, 21, 2).
			Integer scale = (Integer) this.priceDecimals.getObject();
			BigDecimal priceValue = (BigDecimal) this.priceWithVat.getObject();
			BigDecimal vatRate = (BigDecimal) this.vatPercent.getObject();
			if (scale != null && priceValue != null && vatRate != null) {
				this.salePrices[0].setValue((Object) ArticlePricing.removeVat(priceValue, vatRate, scale.intValue()));
			}
		} else if ("Duplicar art\u00edculo".equals(action)) {

			// Crea formulario de duplicación de artículos (una sola vez).
			if (duplicator == null) {
				// Created on first use only; later requests reuse the same dialog.
				duplicator = new ArticleDuplicateDialog(owner);
			}
			// Rellena su código origen y muestra
			duplicator.sourceCode.setValue(code.getObject());
			duplicator.showDialog();
		} else {
			// Si ninguna de las anteriores, operación nula.
			assert action == null;
		}
	}

	/**
	 * Opens the supplier-references lookup on REFERENCIA. When the user accepts a row, its
	 * ARTICULO becomes the code and the form moves to that article.
	 */
	private void searchSupplierReferences() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
	// Busca un artículo que contenga una referencia.
		FormDescriptor descriptor = getContext().getDescriptor("ReferenciasProveedores");
		descriptor.setup("REFERENCIA", new FieldMap("REFERENCIA", "ARTICULO", "PROVEEDOR"), true);
		FieldMap row = descriptor.getSelectedRow();
		if (descriptor.isAccepted() && row != null) {
			code.setValue(row.get("ARTICULO"));
			locate(getFieldMap());
		}
	}

	/** Comprueba un código nuevo de artículo: que se haya dado y que no exista ya. */
	void saveFields(FieldMap fields) throws SQLException {
		// Rejects a missing code and a code already present in ARTICULOS, each as an SQLException
		// carrying a message for the user; it writes nothing.
		Object newCode = fields.get("CODIGO");
		if (newCode == null)
			throw new SQLException("Es necesario introducir el código del artículo.");
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT CODIGO FROM ARTICULOS WHERE CODIGO=?")) {
			ps.setObject(1, newCode);
			if (ps.executeQuery().next())
				throw new SQLException("Ya existe el artículo " + newCode + ".");
		}
	}

	/**
	 * These texts are also the keys that openMenu and handleMenuAction compare against.
	 */
	protected void fillMenu(PopupMenu menu) {
	// Opciones del menú de opciones de formulario maestro.
		menu.addItem("B\u00fasqueda por referencias de proveedores");
		menu.addItem("Consumo de clientes por art\u00edculo");
		menu.addItem("Tarifas especiales por art\u00edculo");
		menu.addItem("Consumo de proveedores por art\u00edculo");
		menu.addItem("Tarifas de proveedores por art\u00edculo");
		menu.addItem("Listado de inventario por proveedor");
		menu.addItem("Calcular tarifa 1 desde IVA incluido");
		menu.addItem("Duplicar art\u00edculo");
	}

	/**
	 * Launches the movements report for the current article only when one is loaded and not being
	 * inserted; otherwise it does nothing.
	 */
	@Override
	public void openMovements() throws EOFException, FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException, SQLException {
	// Activa lístado de movimientos.
		if (!isBlank() && !isInserting()) {
			// Lístado "Movimientos por artículo"
			ReportBase report = getContext().getReport("AlmMovimientos");
			FieldMap params = report.getParamForm().getRecord();
			report.getParamForm().clearFields();
			params.put("ARTINI", code.getObject());
			params.put("ARTFIN", code.getObject());
			report.launch(params);
		}
	}
}
