/*
 * Turns a set of selected supplier delivery notes into a received purchase invoice. loadEntries
 * sends the notes to the outer frame's receive procedure, which returns summed amounts and
 * supplier defaults. The user then edits amounts, the VAT series and payment data, while
 * recalculateAmounts keeps discounts, tax bases, VAT, surcharges, withholding and totals in step
 * through a key-to-field map and a snapshot of its last values. performAction takes up to three
 * steps, chosen by the selected tab: confirm due dates, confirm the base breakdown, then save
 * through the same procedure and notify the purchase invoice window. canClose steps back from the
 * confirmation tabs instead of closing.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.XDate;

import lombok.SneakyThrows;

/**
 * Reads the supplier, preset amounts, retention values, due dates and attachment from
 * outerFrame.panel, and reads the data source, purchase settings and receive procedure name from
 * outerFrame, so it needs the outer frame set up before construction.
 */
class PurchaseInvoiceFrame extends BaseDialog {
	TextField ledgerAccountField;
	private TextField ledgerAccountCodeField;
	private TextAreaPanel supplierNoteField;
	MutableValueHolder currencyCodeField;
	private NumberField currencyField;
	private TextField currencyNameField;
	private DateField exchangeRateField;
	DateField invoiceIssueDateField;
	TextField invoiceNumberField;
	private TextField paymentMethodField;
	private TextField paymentMethodNameField;
	/**
	 * Filled by the payment-method lookup from its TIPO and DIASVEN columns and by loadEntries;
	 * showDueDates passes both to DueDateCalculator.
	 */
	private MutableValueHolder paymentTypeField;
	private MutableValueHolder paymentDaysField;
	/**
	 * Loaded from DFPAGO1 and DFPAGO2 in loadEntries. They go both to DueDateCalculator and,
	 * unchanged, to the save arguments.
	 */
	private Integer dueDate1;
	private Integer dueDate2;
	private DateField invoiceDateField;
	private TextField ivaRecordNumberField;
	private TextField ivaSeriesField;
	private TextField ivaSeriesNameField;
	/**
	 * Series attributes filled by the IVASSOP lookup (TIPOFAC, TIPOPER, ISP, DOCAUTO). They drive
	 * the series checks, the rectify tab, the amount used for due dates and whether an invoice
	 * number is required.
	 */
	private MutableValueHolder invoiceTypeField;
	private MutableValueHolder operationTypeField;
	private MutableValueHolder reverseChargeField;
	private MutableValueHolder autoDocumentField;
	/**
	 * One field per VAT column 1 to 4, filled from the series' IVAPOR1 to IVAPOR4. ivaPercent
	 * reads these, so VAT amounts use the series' rates rather than the settings' rates.
	 */
	private VatAmountField[] ivaRateFields;
	/**
	 * Last series that passed the series verifier in full. The verifier returns early on a repeat,
	 * and loadEntries and discardChanges reset it to null so the next check runs completely.
	 */
	private Object lastSeries;
	private TextField counterpartAccountField;
	private TextField counterpartNameField;
	private TextField imputationField;
	private TextField imputationNameField;
	private DecimalField exchangeRateValueField;
	private DecimalField discountCommercialField;
	private DecimalField discountSpecialField;
	private DecimalField discountPaymentField;
	private DecimalField grossBaseXField;
	private DecimalField grossBase1Field;
	private DecimalField grossBase2Field;
	private DecimalField grossBase3Field;
	private DecimalField grossBase4Field;
	private DecimalField commercialDiscountXField;
	private DecimalField commercialDiscount1Field;
	private DecimalField commercialDiscount2Field;
	private DecimalField commercialDiscount3Field;
	private DecimalField commercialDiscount4Field;
	private DecimalField specialDiscountXField;
	private DecimalField specialDiscount1Field;
	private DecimalField specialDiscount2Field;
	private DecimalField specialDiscount3Field;
	private DecimalField specialDiscount4Field;
	private DecimalField paymentDiscountXField;
	private DecimalField paymentDiscount1Field;
	private DecimalField paymentDiscount2Field;
	private DecimalField paymentDiscount3Field;
	private DecimalField paymentDiscount4Field;
	private DecimalField financeChargeField;
	private DecimalField expensesField;
	private DecimalField miscExpensesField;
	/**
	 * Points at one of the five shipping fields, chosen by applyIvaTypes. loadEntries writes the
	 * loaded PORTES amount into it, and the save arguments and shipping verifiers read it. It
	 * stays null until applyIvaTypes has run.
	 */
	private DecimalField selectedShippingField;
	private DecimalField shippingXField;
	private DecimalField shipping1Field;
	private DecimalField shipping2Field;
	private DecimalField shipping3Field;
	private DecimalField shipping4Field;
	/**
	 * The packaging counterpart of selectedShippingField: chosen by applyIvaTypes, loaded from
	 * EMBALAJES, and read by the save arguments and packaging verifiers.
	 */
	private DecimalField selectedPackagingField;
	private DecimalField packagingXField;
	private DecimalField packaging1Field;
	private DecimalField packaging2Field;
	private DecimalField packaging3Field;
	private DecimalField packaging4Field;
	private DecimalField taxBaseXField;
	private DecimalField taxBase1Field;
	private DecimalField taxBase2Field;
	private DecimalField taxBase3Field;
	private DecimalField taxBase4Field;
	private DecimalField vatAmount1Field;
	private DecimalField vatAmount2Field;
	private DecimalField vatAmount3Field;
	private DecimalField vatAmount4Field;
	private DecimalField surcharge1Field;
	private DecimalField surcharge2Field;
	private DecimalField surcharge3Field;
	private DecimalField surcharge4Field;
	private DecimalField withholdingBaseField;
	private DecimalField withholdingPercentField;
	private DecimalField withholdingAmountField;
	private DecimalField totalInvoiceField;
	private DecimalField totalPayableField;
	private DecimalField dueTotalField;
	private DecimalField dueSumField;
	private DecimalField dueRemainderField;
	private CheckBox autoNumberCheck;
	private CheckBox postEntryCheck;
	private CheckBox postPaymentsCheck;
	private CheckBox confirmDueCheck;
	private CheckBox confirmBreakdownCheck;
	private CheckBox updateCostPricesCheck;
	private CheckBox updateSalePricesCheck;
	private CheckBox confirmChangesCheck;
	private CheckBox shippingIncludedField;
	private CheckBox packagingIncludedField;
	/**
	 * VAT column (1 to 4) for shipping and for packaging, taken from the purchase settings. Both
	 * are null when the loaded entries carry no VAT, and applyIvaTypes then uses the exempt X
	 * column. Both are sent in the save arguments.
	 */
	private Integer ivaTypeIndex;
	private Integer recargoTypeIndex;
	private TextAreaPanel rectifiedInvoicesList;
	private TextAreaPanel rectifyReasonField;
	private TextAreaPanel observationsField;
	private TabbedPane tabbedPane;
	/**
	 * Tab indices captured in buildLayout. Tabs below firstDueTab are the editing tabs;
	 * firstDueTab and above are the confirmation tabs. performAction, discardChanges, canClose and
	 * the form verifier test against these indices.
	 */
	private int firstRectifyTab;
	private int firstDueTab;
	/**
	 * amountsBinding maps amount keys to fields. amountsSnapshot holds each key's value as of the
	 * last recalculation, so a derived amount is recomputed only when one of its inputs differs
	 * from the snapshot. Results the user typed by hand stay until an input changes.
	 */
	private FieldMap amountsBinding;
	private FieldMap amountsSnapshot;
	private CodeTable dueDatesTable;
	private BreakdownEditor breakdownPanel;
	/**
	 * One 9-value row per entry, built by loadEntries and passed unchanged to every procedure call
	 * until the next load.
	 */
	private XArray breakdownRows;
	/**
	 * Percentage derived by applyFinanceCharge. While PGASFIN still equals it, recalculateAmounts
	 * keeps the preset expense amount instead of recomputing it from the percentage.
	 */
	private BigDecimal finalFinanceCharge;
	final InvoiceReceiptFrame outerFrame;

	/**
	 * Creates the fields, then runs initAmountBindings (which also fills ivaRateFields through
	 * loadIvaSeriesData), the listeners, the dues table and the breakdown editor. buildLayout must
	 * come last because it places ivaRateFields, dueDatesTable and breakdownPanel, which must
	 * already exist.
	 */
	PurchaseInvoiceFrame(InvoiceReceiptFrame outer, AppContext context) {
		super(context, "Recepción Factura");
		this.outerFrame = outer;
		// Width follows the supplier code length from the data source.
		ledgerAccountField = new NumberField(outerFrame.dataSource.getSupplierCodeLength());
		ledgerAccountCodeField = new TextField(40);
		supplierNoteField = new TextAreaPanel();
		currencyCodeField = new MutableValueHolder();
		currencyField = new NumberField(2);
		currencyNameField = new TextField(20);
		exchangeRateField = new DateField();
		invoiceIssueDateField = new DateField();
		invoiceNumberField = new TextField(20, true);
		paymentMethodField = new NumberField(2);
		paymentMethodNameField = new TextField(30);
		paymentTypeField = new MutableValueHolder();
		paymentDaysField = new MutableValueHolder();
		invoiceDateField = new DateField();
		ivaRecordNumberField = new NumberField(6);
		ivaSeriesField = new TextField(2);
		ivaSeriesNameField = new TextField(30);
		invoiceTypeField = new MutableValueHolder();
		operationTypeField = new MutableValueHolder();
		reverseChargeField = new MutableValueHolder();
		autoDocumentField = new MutableValueHolder();
		// Only the array is created here. Its elements are built in loadIvaSeriesData, because
		// each takes its starting rate from the accounting settings.
		ivaRateFields = new VatAmountField[4];
		counterpartAccountField = new AccountField(outerFrame.dataSource);
		counterpartNameField = new TextField(30);
		imputationField = new TextField(4);
		imputationNameField = new TextField(30);
		exchangeRateValueField = new DecimalField(9, 6, false);
		discountCommercialField = new DecimalField(4, 2, false);
		discountSpecialField = new DecimalField(4, 2, false);
		discountPaymentField = new DecimalField(4, 2, false);
		grossBaseXField = new DecimalField(9, 2);
		grossBase1Field = new DecimalField(9, 2);
		grossBase2Field = new DecimalField(9, 2);
		grossBase3Field = new DecimalField(9, 2);
		grossBase4Field = new DecimalField(9, 2);
		commercialDiscountXField = new DecimalField(9, 2);
		commercialDiscount1Field = new DecimalField(9, 2);
		commercialDiscount2Field = new DecimalField(9, 2);
		commercialDiscount3Field = new DecimalField(9, 2);
		commercialDiscount4Field = new DecimalField(9, 2);
		specialDiscountXField = new DecimalField(9, 2);
		specialDiscount1Field = new DecimalField(9, 2);
		specialDiscount2Field = new DecimalField(9, 2);
		specialDiscount3Field = new DecimalField(9, 2);
		specialDiscount4Field = new DecimalField(9, 2);
		paymentDiscountXField = new DecimalField(9, 2);
		paymentDiscount1Field = new DecimalField(9, 2);
		paymentDiscount2Field = new DecimalField(9, 2);
		paymentDiscount3Field = new DecimalField(9, 2);
		paymentDiscount4Field = new DecimalField(9, 2);
		financeChargeField = new DecimalField(4, 2, false);
		// A supplier without financing charges (PGASFIN empty) gives the invoice none: zero.
		financeChargeField.setNullable(false);
		expensesField = new DecimalField(9, 2);
		miscExpensesField = new DecimalField(8, 2, false);
		shippingXField = new DecimalField(9, 2);
		shipping1Field = new DecimalField(9, 2);
		shipping2Field = new DecimalField(9, 2);
		shipping3Field = new DecimalField(9, 2);
		shipping4Field = new DecimalField(9, 2);
		packagingXField = new DecimalField(9, 2);
		packaging1Field = new DecimalField(9, 2);
		packaging2Field = new DecimalField(9, 2);
		packaging3Field = new DecimalField(9, 2);
		packaging4Field = new DecimalField(9, 2);
		taxBaseXField = new DecimalField(9, 2);
		taxBase1Field = new DecimalField(9, 2);
		taxBase2Field = new DecimalField(9, 2);
		taxBase3Field = new DecimalField(9, 2);
		taxBase4Field = new DecimalField(9, 2);
		vatAmount1Field = new DecimalField(9, 2);
		vatAmount2Field = new DecimalField(9, 2);
		vatAmount3Field = new DecimalField(9, 2);
		vatAmount4Field = new DecimalField(9, 2);
		surcharge1Field = new DecimalField(9, 2);
		surcharge2Field = new DecimalField(9, 2);
		surcharge3Field = new DecimalField(9, 2);
		surcharge4Field = new DecimalField(9, 2);
		withholdingBaseField = new DecimalField(9, 2);
		withholdingPercentField = new DecimalField(4, 2, false);
		withholdingAmountField = new DecimalField(9, 2);
		totalInvoiceField = new DecimalField(9, 2);
		totalPayableField = new DecimalField(9, 2);
		dueTotalField = new DecimalField(9, 2);
		dueSumField = new DecimalField(9, 2);
		dueRemainderField = new DecimalField(9, 2);
		autoNumberCheck = new CheckBox("Numeración de IVA automática");
		postEntryCheck = new CheckBox("Registrar asiento");
		postPaymentsCheck = new CheckBox("Registrar pagos");
		confirmDueCheck = new CheckBox("Confirmar vencimientos");
		confirmBreakdownCheck = new CheckBox("Confirmar desglose");
		updateCostPricesCheck = new CheckBox("Actualizar precios de coste");
		updateSalePricesCheck = new CheckBox("Actualizar precios de venta");
		confirmChangesCheck = new CheckBox("Confirmar cambios");
		shippingIncludedField = new CheckBox("Incluidos");
		packagingIncludedField = new CheckBox("Incluidos");
		rectifiedInvoicesList = new TextAreaPanel();
		rectifyReasonField = new TextAreaPanel();
		observationsField = new TextAreaPanel();
		tabbedPane = new TabbedPane();
		breakdownRows = new XArray();
		setResizable(true);
		setAutoClear(false);
		initAmountBindings();
		initListeners();
		initDueDatesTable();
		// breakdownPanel stays null when accounting is off. Every use either checks for null or
		// sits behind the same session check: performAction only reaches saveBreakdown with
		// accounting enabled.
		if (Session.isAccountingEnabled()) {
			breakdownPanel = new BreakdownEditor(getApplication(),
					outerFrame.dataSource, counterpartAccountField,
					imputationField);
		}
		buildLayout();
	}

	/**
	 * Binds every amount key that the formulas in recalculateAmounts name, snapshots them, and
	 * hooks recalculation to each bound field. It then sets initial, reset and required values,
	 * the verifiers and the payment and series lookups.
	 */
	private void initAmountBindings() {
		amountsBinding = new FieldMap();
		amountsBinding.bind("BRUTOX", grossBaseXField);
		amountsBinding.bind("BRUTO1", grossBase1Field);
		amountsBinding.bind("BRUTO2", grossBase2Field);
		amountsBinding.bind("BRUTO3", grossBase3Field);
		amountsBinding.bind("BRUTO4", grossBase4Field);
		amountsBinding.bind("DTOCOM", discountCommercialField);
		amountsBinding.bind("IDCOMX", commercialDiscountXField);
		amountsBinding.bind("IDCOM1", commercialDiscount1Field);
		amountsBinding.bind("IDCOM2", commercialDiscount2Field);
		amountsBinding.bind("IDCOM3", commercialDiscount3Field);
		amountsBinding.bind("IDCOM4", commercialDiscount4Field);
		amountsBinding.bind("DTOESP", discountSpecialField);
		amountsBinding.bind("IDESPX", specialDiscountXField);
		amountsBinding.bind("IDESP1", specialDiscount1Field);
		amountsBinding.bind("IDESP2", specialDiscount2Field);
		amountsBinding.bind("IDESP3", specialDiscount3Field);
		amountsBinding.bind("IDESP4", specialDiscount4Field);
		amountsBinding.bind("DTOPPAG", discountPaymentField);
		amountsBinding.bind("IDPPAGX", paymentDiscountXField);
		amountsBinding.bind("IDPPAG1", paymentDiscount1Field);
		amountsBinding.bind("IDPPAG2", paymentDiscount2Field);
		amountsBinding.bind("IDPPAG3", paymentDiscount3Field);
		amountsBinding.bind("IDPPAG4", paymentDiscount4Field);
		amountsBinding.bind("PGASFIN", financeChargeField);
		amountsBinding.bind("GASTOSF", expensesField);
		amountsBinding.bind("GASTOSMC", miscExpensesField);
		amountsBinding.bind("PORTESI", shippingIncludedField);
		amountsBinding.bind("PORTESX", shippingXField);
		amountsBinding.bind("PORTES1", shipping1Field);
		amountsBinding.bind("PORTES2", shipping2Field);
		amountsBinding.bind("PORTES3", shipping3Field);
		amountsBinding.bind("PORTES4", shipping4Field);
		amountsBinding.bind("EMBALAJESI", packagingIncludedField);
		amountsBinding.bind("EMBALAJESX", packagingXField);
		amountsBinding.bind("EMBALAJES1", packaging1Field);
		amountsBinding.bind("EMBALAJES2", packaging2Field);
		amountsBinding.bind("EMBALAJES3", packaging3Field);
		amountsBinding.bind("EMBALAJES4", packaging4Field);
		amountsBinding.bind("BIMX", taxBaseXField);
		amountsBinding.bind("BIM1", taxBase1Field);
		amountsBinding.bind("BIM2", taxBase2Field);
		amountsBinding.bind("BIM3", taxBase3Field);
		amountsBinding.bind("BIM4", taxBase4Field);
		amountsBinding.bind("IVAIMP1", vatAmount1Field);
		amountsBinding.bind("IVAIMP2", vatAmount2Field);
		amountsBinding.bind("IVAIMP3", vatAmount3Field);
		amountsBinding.bind("IVAIMP4", vatAmount4Field);
		amountsBinding.bind("RECIMP1", surcharge1Field);
		amountsBinding.bind("RECIMP2", surcharge2Field);
		amountsBinding.bind("RECIMP3", surcharge3Field);
		amountsBinding.bind("RECIMP4", surcharge4Field);
		amountsBinding.bind("BASERET", withholdingBaseField);
		amountsBinding.bind("PORRET", withholdingPercentField);
		amountsBinding.bind("IMPRET", withholdingAmountField);
		// Taken after all binds so the snapshot holds the same keys as the binding.
		amountsSnapshot = amountsBinding.copy();
		ThrowingRunnable recalc = this::recalculateAmounts;

		// Indices are 1-based. Every bound field, derived ones included, triggers a recalculation.
		// For example, typing over IVAIMP1 reruns it, but computeVatAmount leaves IVAIMP1 alone
		// because BIM1 has not changed, while the total picks up the new amount.
		for (int index = 1; index <= amountsBinding.getCount(); index++) {
			addChangeListener(amountsBinding.getField(index), recalc);
		}

		// Automatic numbering starts ticked and the record number starts empty; the series and
		// date verifiers fill the number in.
		setInitialValue(autoNumberCheck, Boolean.valueOf(true));
		setInitialValue((ObjectHolder) ivaRecordNumberField, (Object) null);
		setResetValue(grossBaseXField, Numbers.ZERO);
		setResetValue(grossBase1Field, Numbers.ZERO);
		setResetValue(grossBase2Field, Numbers.ZERO);
		setResetValue(grossBase3Field, Numbers.ZERO);
		setResetValue(grossBase4Field, Numbers.ZERO);
		setResetValue(discountCommercialField, Numbers.ZERO);
		setResetValue(discountSpecialField, Numbers.ZERO);
		setResetValue(discountPaymentField, Numbers.ZERO);
		setResetValue(commercialDiscountXField, Numbers.ZERO);
		setResetValue(commercialDiscount1Field, Numbers.ZERO);
		setResetValue(commercialDiscount2Field, Numbers.ZERO);
		setResetValue(commercialDiscount3Field, Numbers.ZERO);
		setResetValue(commercialDiscount4Field, Numbers.ZERO);
		setResetValue(specialDiscountXField, Numbers.ZERO);
		setResetValue(specialDiscount1Field, Numbers.ZERO);
		setResetValue(specialDiscount2Field, Numbers.ZERO);
		setResetValue(specialDiscount3Field, Numbers.ZERO);
		setResetValue(specialDiscount4Field, Numbers.ZERO);
		setResetValue(paymentDiscountXField, Numbers.ZERO);
		setResetValue(paymentDiscount1Field, Numbers.ZERO);
		setResetValue(paymentDiscount2Field, Numbers.ZERO);
		setResetValue(paymentDiscount3Field, Numbers.ZERO);
		setResetValue(paymentDiscount4Field, Numbers.ZERO);
		setResetValue(financeChargeField, Numbers.ZERO);
		setResetValue(expensesField, Numbers.ZERO);
		setResetValue(miscExpensesField, Numbers.ZERO);
		setResetValue(taxBaseXField, Numbers.ZERO);
		setResetValue(taxBase1Field, Numbers.ZERO);
		setResetValue(taxBase2Field, Numbers.ZERO);
		setResetValue(taxBase3Field, Numbers.ZERO);
		setResetValue(taxBase4Field, Numbers.ZERO);
		setResetValue(vatAmount1Field, Numbers.ZERO);
		setResetValue(vatAmount2Field, Numbers.ZERO);
		setResetValue(vatAmount3Field, Numbers.ZERO);
		setResetValue(vatAmount4Field, Numbers.ZERO);
		// Surcharge reset values are set only when surcharges are enabled. When they are disabled,
		// computeSurcharge writes zero on every recalculation anyway.
		if (outerFrame.dataSource.getAccountingSettings().isSurchargeEnabled()) {
			setResetValue(surcharge1Field, Numbers.ZERO);
			setResetValue(surcharge2Field, Numbers.ZERO);
			setResetValue(surcharge3Field, Numbers.ZERO);
			setResetValue(surcharge4Field, Numbers.ZERO);
		}

		// Withholding reset values come from the outer panel rather than zero.
		setResetValue(withholdingBaseField, outerFrame.panel.retentionBase);
		setResetValue(withholdingPercentField, outerFrame.panel.retentionPercent);
		setResetValue(withholdingAmountField, outerFrame.panel.retentionAmount);
		addShippingVerifier(shippingXField);
		addShippingVerifier(shipping1Field);
		addShippingVerifier(shipping2Field);
		addShippingVerifier(shipping3Field);
		addShippingVerifier(shipping4Field);
		addPackagingVerifier(packagingXField);
		addPackagingVerifier(packaging1Field);
		addPackagingVerifier(packaging2Field);
		addPackagingVerifier(packaging3Field);
		addPackagingVerifier(packaging4Field);
		// The invoice number is required unless the selected series has DOCAUTO set, in which case
		// updateDocNumberState disables and clears it.
		addVerifier(this.invoiceNumberField, () -> {
			Boolean object = (Boolean) autoDocumentField.getObject();
			if (object != null && object.booleanValue()) {
				return;
			}

			if (this.invoiceNumberField.getObject() == null) {
				throw new ValidationException("Nº de factura");
			}
		});
		setResetValue(invoiceIssueDateField, outerFrame.panel.invoiceDate);
		setRequired(invoiceIssueDateField, "Fecha de factura");
		setInitialValue(this.invoiceNumberField, outerFrame.panel.invoiceNumber);
		setRequired(exchangeRateValueField, "Cambio");
		setResetValue(invoiceDateField, XDate.CURRENT);
		// The default comes from defaultSeriesSupplier, which is evaluated each time it is asked
		// for, so it follows the panel's current series.
		setRequiredWithDefault(ivaSeriesField, defaultSeriesSupplier(), "Serie de IVA");
		setRequired(paymentMethodField, "Forma de pago");
		if (Session.isAccountingEnabled()) {
			setRequired(counterpartAccountField, "Contrapartida");
			setInitialValue(counterpartAccountField, currencyCodeField);
		}

		Settings settings = outerFrame.dataSource.getAccountingSettings();
		PurchaseSettings purchaseSettings = outerFrame.purchases.getSettings();
		// Checkbox defaults come from the accounting settings and the purchase settings.
		setInitialValue(postEntryCheck, Boolean.valueOf(settings.isPostEntryDefault()));
		setInitialValue(updateCostPricesCheck, Boolean.valueOf(purchaseSettings.isApplyCosts()));
		setInitialValue(updateSalePricesCheck, Boolean.valueOf(purchaseSettings.isApplySales()));
		setInitialValue(confirmChangesCheck, Boolean.valueOf(purchaseSettings.isConfirmPurchase()));
		boolean postPayments = settings.isPostPaymentsDefault();
		setInitialValue(postPaymentsCheck, Boolean.valueOf(postPayments));
		// Confirming due dates defaults to ticked only when posting payments is also the default
		// and the isConfirmSale purchase setting is true.
		setInitialValue(confirmDueCheck, Boolean.valueOf(postPayments && purchaseSettings.isConfirmSale()));
		// Matches the postPaymentsCheck listener, which only reacts to later changes, so the
		// initial state has to be set here.
		confirmDueCheck.setEnabled(postPayments);
		setInitialValue(confirmBreakdownCheck, Boolean.valueOf(purchaseSettings.isConfirmDisposal()));
		setInitialValue(shippingIncludedField, Boolean.valueOf(true));
		setInitialValue(packagingIncludedField, Boolean.valueOf(true));
		setInitialValue(dueRemainderField, Numbers.ZERO);
		setInitialValue((ObjectHolder) observationsField, (Object) null);
		// The payment-method lookup also fills the type and days fields that showDueDates uses.
		FieldMap paymentFields = new FieldMap();
		paymentFields.bind("CODIGO", paymentMethodField);
		paymentFields.bind("NOMBRE", paymentMethodNameField);
		paymentFields.bind("TIPO", paymentTypeField);
		paymentFields.bind("DIASVEN", paymentDaysField);
		addLookup("CODIGO", paymentFields, "FORMASPAGO", "Forma de pago");
		// Must run before buildLayout, which places the rate fields this call creates.
		loadIvaSeriesData();
		if (Session.isAccountingEnabled()) {
			AccountSelector.install(this, counterpartAccountField,
					counterpartNameField, imputationField, "Cuenta");
			addCodeLookup(imputationField, imputationNameField, "IMPUTACIONES",
					"Imputación");
		}

		// When numbering is automatic, each date change fetches the next record number for that
		// date's fiscal year and the current series. The notice shows the number as fiscal year,
		// series and number whenever there was no number before or the number changed.
		addVerifier(invoiceDateField, () -> {
			XDate date = invoiceDateField.getDate();
			String s = ivaSeriesField.getString();
			if (date == null || s == null) {
				return;
			}

			if (autoNumberCheck.isSelected()) {
				Integer year = outerFrame.dataSource.getFiscalYear(date);
				Integer object = (Integer) this.ivaRecordNumberField.getObject();
				this.ivaRecordNumberField.setObject(nextRecordNumber(date, s));
				if (object == null || !object.equals(this.ivaRecordNumberField.getObject())) {
					Dialogs.showNotice(this, "Atención",
							"Se ha recalculado el número del registro de IVA: " + year +
							"-" + s + "." + this.ivaRecordNumberField.getObject(),
							"Aceptar", Dialogs.WARNING);
				}
			}
		});
		// Runs the full series check only when the series differs from lastSeries. The checks are:
		// recalculation, invoice-type and operation-type rules, the latest registration date for
		// the series, record numbering and document-number state.
		addVerifier(ivaSeriesField, () -> {
			try {
				String s = ivaSeriesField.getString();
				if (s != null && s.equals(lastSeries)) {
					return;
				}

				// Clears the snapshot before recalculating so amounts are compared against an
				// emptied baseline. computeVatAmount also recomputes when the snapshot's BIM value
				// is null, so VAT follows the new series' rates.
				amountsSnapshot.clear();
				recalculateAmounts();
				if (s == null) {
					lastSeries = null;
					return;
				}

				// A series whose TIPOFAC is X is rejected with the message shown.
				if (invoiceTypeField.getObject().equals("X")) {
					throw new SQLException("La serie de IVA no debe ser de tipo 'rectificada'.");
				}

				// Runs before the amount checks so the rectify fields match the new series even
				// when a check below throws.
				updateRectifyEnabled();
				// For operation type I, the exempt base (BIMX), financial expenses (GASTOSF) and
				// withholding amount must all be zero. Reverse-charge series only require zero
				// withholding.
				if (operationTypeField.getObject().equals("I")) {
					if (taxBaseXField.getDecimal().signum() != 0 || expensesField.getDecimal().signum() != 0 ||
							withholdingAmountField.getDecimal().signum() != 0) {
						throw new SQLException("La serie de IVA es intracomunitaria. La base exenta, los gastos financieros y el importe de retención, deben ser 0.");
					}
				}

				Boolean object = (Boolean) reverseChargeField.getObject();
				if (object != null && object.booleanValue() && withholdingAmountField.getDecimal().signum() != 0) {
					throw new SQLException("La serie de IVA es Inversión del sujeto pasivo. El importe de retención debe ser 0.");
				}

				// Selects registration dates for the series in descending order. With a fetch size
				// of 1 and a single next(), only the newest row is used.
				PreparedStatement statement = getConnection()
						.prepareStatement(
								"SELECT FECHAREG FROM IVASOP ORDER BY SERIE DESC,FECHAREG DESC,ANYO DESC,NUMERO DESC INDEX SERIE=?");

				Throwable primaryError = null;

				XDate date;
				try {
					statement.setFetchSize(1);
					statement.setObject(1, s);
					ResultSet set = statement.executeQuery();
					// If the series has no registrations yet, the invoice date becomes a new
					// XDate.
					date = set.next() ? (XDate) set.getObject("FECHAREG") : new XDate();
					invoiceDateField.setObject((Object) date);
				} catch (Throwable error) {
					primaryError = error;
					throw error;
				} finally {
					if (statement != null) {
						if (primaryError != null) {
							try {
								statement.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							statement.close();
						}
					}
				}

				// Numbering uses the date just set, not the date shown before the series changed.
				if (autoNumberCheck.isSelected()) {
					this.ivaRecordNumberField.setObject(nextRecordNumber(date, s));
				}

				updateDocNumberState();
				// Set only after every check has passed, so a throw leaves lastSeries as it was
				// and the next verification repeats the checks.
				lastSeries = s;
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
		addVerifier(ivaRecordNumberField, () -> {
			if (!autoNumberCheck.isSelected() && ivaRecordNumberField.getObject() == null) {
				throw new ValidationException("Nº de registro de IVA");
			}
		});
		// On the dues tab, the form cannot be accepted until the due amounts add up exactly to the
		// target, meaning dueRemainderField equals zero.
		addFormVerifier(() -> {
			try {
				if (tabbedPane.getSelectedIndex() == firstDueTab
						&& !ObjectEquality.isEqual(dueRemainderField.getObject(), Numbers.ZERO)) {
					throw new SQLException("La suma de los importes de los vencimientos no coincide con el total a pagar.");
				}
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
		// The rectified-invoice list is required only while it is enabled, which
		// updateRectifyEnabled allows for series of type R.
		addVerifier(rectifiedInvoicesList, () -> {
			try {
				if (rectifiedInvoicesList.isEnabled() && rectifiedInvoicesList.getObject() == null) {
					throw new SQLException("Es necesario introducir el documento de la factura rectificada.");
				}
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
	}

	/**
	 * A series that generates its own document number locks the invoice number field and clears
	 * it, so the save arguments send null in its place.
	 */
	private void updateDocNumberState() {
		Boolean object = (Boolean) autoDocumentField.getObject();
		if (object != null && object.booleanValue()) {
			invoiceNumberField.setEnabled(false);
			invoiceNumberField.setObject((Object) null);
		} else {
			invoiceNumberField.setEnabled(true);
		}
	}

	/**
	 * Prefers the series chosen on the outer panel and falls back to the purchase settings'
	 * default series. loadEntries also sends this value to the procedure.
	 */
	private ObjectHolder defaultSeriesSupplier() {
		return () -> {
			String s = outerFrame.panel.ivaSeries;
			if (s == null) {
				s = outerFrame.purchases.getSettings().getDefaultSeries();
			}

			return s;
		};
	}

	/**
	 * Builds the IVASSOP lookup keyed on CODIGO. It fills the series name, the four attributes, a
	 * PreferredValueEditor on the counterpart account for CONTRAP, and the four VAT rate fields.
	 */
	private void loadIvaSeriesData() {
		Settings settings = outerFrame.dataSource.getAccountingSettings();
		FieldMap seriesFields = new FieldMap();
		seriesFields.bind("CODIGO", ivaSeriesField);
		seriesFields.bind("NOMBRE", ivaSeriesNameField);
		seriesFields.bind("TIPOFAC", invoiceTypeField);
		seriesFields.bind("TIPOPER", operationTypeField);
		seriesFields.bind("ISP", reverseChargeField);
		seriesFields.bind("DOCAUTO", autoDocumentField);
		seriesFields.bind("CONTRAP", new PreferredValueEditor(this,
				counterpartAccountField, null));

		for (int index = 1; index <= 4; index++) {
			// Each rate field starts at the settings' VAT percent for its column; the lookup
			// overwrites it with the series' IVAPOR value.
			ivaRateFields[index - 1] = new VatAmountField(settings.getVatRate(index).getVatPercent());
			seriesFields.bind("IVAPOR" + index, ivaRateFields[index - 1]);
		}

		addLookup("CODIGO", seriesFields, "IVASSOP", "Serie");
	}

	/**
	 * index runs 1 to 4, matching the VAT columns; the rate comes from the series-filled field.
	 */
	private BigDecimal ivaPercent(int index) {
		return ivaRateFields[index - 1].getAmount();
	}

	/**
	 * Unlike ivaPercent, the surcharge rate always comes from the accounting settings, never from
	 * the series.
	 */
	private BigDecimal recargoPercent(int index) {
		return outerFrame.dataSource.getAccountingSettings().getVatRate(index).getSurchargePercent();
	}

	/**
	 * Asks GET_COLAUTO for the IVASOP key columns ANYO, SERIE and NUMERO, with key values of the
	 * fiscal year of the given date and the series. It returns the first column of the single
	 * result row as the record number.
	 */
	private Integer nextRecordNumber(XDate date, String s) {
		try {
			XArray array = new XArray(2);
			array.add(Integer.valueOf(outerFrame.dataSource.getFiscalYear(date)));
			array.add(s);
			PreparedStatement statement = getConnection()
					.prepareStatement("CALL GET_COLAUTO(?,?,?,?)");

			Throwable primaryError = null;

			try {
				int index = 1;
				statement.setObject(index++, Boolean.valueOf(false));
				statement.setObject(index++, "IVASOP");
				statement.setObject(index++, "ANYO,SERIE,NUMERO");
				statement.setObject(index++, array);
				ResultSet set = statement.executeQuery();
				// Only the first row is read; the call is expected to return one row.
				set.next();
				return (Integer) set.getObject(1);
			} catch (Throwable error) {
				primaryError = error;
				throw error;
			} finally {
				if (statement != null) {
					if (primaryError != null) {
						try {
							statement.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						statement.close();
					}
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Only invoice type R enables the rectified list, the reason and the rectify tab. Any other
	 * type also clears both fields so stale rectify data is not saved.
	 */
	private void updateRectifyEnabled() {
		boolean equals = "R".equals(invoiceTypeField.getObject());
		rectifiedInvoicesList.setEnabled(equals);
		rectifyReasonField.setEnabled(equals);
		tabbedPane.setEnabledAt(firstRectifyTab, equals);
		if (!equals) {
			rectifiedInvoicesList.setObject((Object) null);
			rectifyReasonField.setObject((Object) null);
		}
	}

	/**
	 * Acts only on the editing tabs; on a confirmation tab it does nothing. It clears due dates
	 * and breakdown, restores initial values, re-fires the series and date so their handlers run
	 * on the restored values, then recalculates everything.
	 */
	@Override
	public void discardChanges()
			throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		if (tabbedPane.getSelectedIndex() < firstDueTab) {
			// Nulling lastSeries makes the re-fired series verifier run its full check instead of
			// returning early.
			lastSeries = null;
			dueDatesTable.clear();
			if (breakdownPanel != null) {
				breakdownPanel.clear();
			}

			super.discardChanges();
			if (ivaSeriesField.getObject() != null) {
				ivaSeriesField.fireValueChanged(true);
			}

			invoiceDateField.fireValueChanged(true);
			// Clearing the snapshot makes this recalculation treat every amount as changed.
			amountsSnapshot.clear();
			recalculateAmounts();
			FormUtils.focus(grossBaseXField);
		}
	}

	private void initListeners() {
		// Toggling automatic numbering clears the number; ticked, it takes the series' next number for
		// the date shown, as the series verifier skips a series it has already verified.
		autoNumberCheck.addItemListener(event -> {
			boolean selected = autoNumberCheck.isSelected();
			ivaRecordNumberField.setEnabled(!selected);
			ivaRecordNumberField.setObject((Object) null);
			if (ivaSeriesField.getObject() != null) {
				ivaSeriesField.fireValueChanged(true);
				if (selected && invoiceDateField.getDate() != null)
					ivaRecordNumberField.setObject(nextRecordNumber(invoiceDateField.getDate(), ivaSeriesField.getString()));
			}
		});
		// Ties the currency, the invoice date and the two exchange-rate fields together.
		new ExchangeRateLinker(this, currencyField, invoiceDateField,
				exchangeRateValueField, exchangeRateField);
		// These fields are only displayed; code fills them.
		ivaRecordNumberField.setEnabled(false);
		ledgerAccountField.setEnabled(false);
		ledgerAccountCodeField.setEnabled(false);
		supplierNoteField.setEnabled(false);
		currencyField.setEnabled(false);
		currencyNameField.setEnabled(false);
		exchangeRateField.setEnabled(false);
		// Shipping and packaging amounts cannot be edited here. Their verifiers check isEnabled
		// first, so they never fail while the fields stay disabled.
		shippingXField.setEnabled(false);
		shipping1Field.setEnabled(false);
		shipping2Field.setEnabled(false);
		shipping3Field.setEnabled(false);
		shipping4Field.setEnabled(false);
		packagingXField.setEnabled(false);
		packaging1Field.setEnabled(false);
		packaging2Field.setEnabled(false);
		packaging3Field.setEnabled(false);
		packaging4Field.setEnabled(false);
		if (!outerFrame.dataSource.getAccountingSettings().isSurchargeEnabled()) {
			surcharge1Field.setEnabled(false);
			surcharge2Field.setEnabled(false);
			surcharge3Field.setEnabled(false);
			surcharge4Field.setEnabled(false);
		}

		totalInvoiceField.setEnabled(false);
		totalPayableField.setEnabled(false);
		dueTotalField.setEnabled(false);
		dueSumField.setEnabled(false);
		dueRemainderField.setEnabled(false);
		// Confirming due dates only makes sense when payments are posted. Unticking posting also
		// unticks and disables the confirmation.
		postPaymentsCheck.addItemListener(event -> {
			boolean selected = postPaymentsCheck.isSelected();
			confirmDueCheck.setEnabled(selected);
			if (!selected) {
				confirmDueCheck.setSelected(false);
			}
		});
		// Sync once now because the listener only reacts to later changes.
		updatePriceCheckboxes();
		ItemListener listener = event -> updatePriceCheckboxes();
		updateCostPricesCheck.addItemListener(listener);
		updateSalePricesCheck.addItemListener(listener);
		confirmChangesCheck.addItemListener(listener);
	}

	/**
	 * Updating sale prices and confirming changes both depend on updating cost prices. Unticking
	 * cost prices unticks and disables the other two.
	 */
	private void updatePriceCheckboxes() {
		boolean selected = updateCostPricesCheck.isSelected();
		updateSalePricesCheck.setEnabled(selected);
		confirmChangesCheck.setEnabled(selected);
		if (!selected) {
			updateSalePricesCheck.setSelected(false);
			confirmChangesCheck.setSelected(false);
		}
	}

	/**
	 * Two columns, date and amount. Any edit recomputes the totals shown beside the table.
	 */
	private void initDueDatesTable() {
		dueDatesTable = new CodeTable(getApplication());
		dueDatesTable.addColumn("FECHA", "Fecha");
		dueDatesTable.addDecimalColumn("IMPORTE", "Importe", 12, 2);
		dueDatesTable.setChangeListener(this::recalculateDueTotals);
		dueDatesTable.build();
	}

	private BigDecimal sumBaseAmounts() {
		String object = (String) operationTypeField.getObject();
		boolean booleanValue = (Boolean) reverseChargeField.getObject();
		if (!"I".equals(object) && !booleanValue) {
			assert "N".equals(object) || "X".equals(object);

			return totalPayableField.getDecimal();
		} else {
			return taxBaseXField.getDecimal().add(taxBase1Field.getDecimal()).add(taxBase2Field.getDecimal())
					.add(taxBase3Field.getDecimal()).add(taxBase4Field.getDecimal());
		}
	}

	/**
	 * Example: a target of 121.00 with rows of 60.00 and 50.00 shows a sum of 110.00 and a
	 * remainder of 11.00, which blocks the form verifier until the rows match. Rows without an
	 * amount are skipped.
	 */
	private void recalculateDueTotals() {
		BigDecimal decimal = sumBaseAmounts();
		BigDecimal sum = Numbers.ZERO;
		int rowCount = dueDatesTable.getRowCount();

		for (int index = 0; index < rowCount; index++) {
			// Cells are read with column 1 as FECHA and column 2 as IMPORTE, the order in which
			// the columns were added.
			BigDecimal decimal1 = (BigDecimal) dueDatesTable.getCell(index, 2);
			if (decimal1 != null) {
				sum = sum.add(decimal1);
			}
		}

		dueTotalField.setObject((Object) decimal);
		dueSumField.setObject((Object) sum);
		dueRemainderField.setObject((Object) decimal.subtract(sum));
	}

	/**
	 * Returns null rather than an empty array when the table has no rows, for example when due
	 * dates were never confirmed. Otherwise each row becomes a date-and-amount pair.
	 */
	private XArray buildDueDateRows() {
		int rowCount = dueDatesTable.getRowCount();
		if (rowCount == 0) {
			return null;
		} else {
			XArray array = new XArray(rowCount);

			for (int index = 0; index < rowCount; index++) {
				XArray array1 = new XArray(2);
				array1.add(dueDatesTable.getCell(index, 1));
				array1.add(dueDatesTable.getCell(index, 2));
				array.add(array1);
			}

			return array;
		}
	}

	/**
	 * Breakdown rows are sent only when accounting is on and confirming the breakdown is ticked.
	 * Whether an entry is posted is passed on to getRows.
	 */
	private XArray buildBreakdownArray() {
		return breakdownPanel == null || !confirmBreakdownCheck.isSelected() ? null
				: breakdownPanel.getRows(postEntryCheck.isSelected());
	}

	/**
	 * Lays out the supplier header above the tabs. The tabs are amounts, data, rectify,
	 * observations, supplier notes, due dates and, with accounting, breakdown. Both confirmation
	 * tabs start disabled, and the breakdown tab sits after firstDueTab.
	 */
	private void buildLayout() {
		FormPanel2 dataForm = new FormPanel2();
		dataForm.setBorder(new FormBorder());
		dataForm.addRow("Nº de factura:", invoiceNumberField);
		dataForm.addLabel(" Fecha:");
		dataForm.addComponent(invoiceIssueDateField);
		dataForm.addGap(4);
		dataForm.addRow("", autoNumberCheck);
		dataForm.addPairRow("Serie de IVA:", ivaSeriesField, ivaSeriesNameField);
		dataForm.addRow("Nº de registro:", ivaRecordNumberField);
		dataForm.addLabel(" Fecha:");
		dataForm.addComponent(invoiceDateField);
		dataForm.addGap(4);
		dataForm.addPairRow("Moneda:", currencyField, currencyNameField);
		dataForm.addPairRow("Cambio:", exchangeRateValueField, exchangeRateField);
		if (Session.isAccountingEnabled()) {
			dataForm.addGap(4);
			dataForm.addPairRow("Contrapartida:", counterpartAccountField, counterpartNameField);
			dataForm.addPairRow("Imputación:", imputationField, imputationNameField);
		}

		dataForm.addGap(4);
		dataForm.addPairRow("Forma de pago:", paymentMethodField, paymentMethodNameField);
		dataForm.addRow("Otros gastos:", miscExpensesField);
		dataForm.addComponent(outerFrame.dataSource.getInfoPanel());
		FormPanel2 ivaForm = new FormPanel2();
		ivaForm.setBorder(new FormBorder());
		ivaForm.addTitle("Registro de IVA");
		ivaForm.addGap(4);
		if (Session.isAccountingEnabled()) {
			ivaForm.addFullRow(postEntryCheck);
		}

		ivaForm.addFullRow(postPaymentsCheck);
		ivaForm.addFullRow(confirmDueCheck);
		if (Session.isAccountingEnabled()) {
			ivaForm.addFullRow(confirmBreakdownCheck);
		}

		FormPanel2 pricesForm = new FormPanel2();
		pricesForm.setBorder(new FormBorder());
		pricesForm.addTitle("Precios de artículos");
		pricesForm.addGap(4);
		pricesForm.addFullRow(updateCostPricesCheck);
		pricesForm.addFullRow(updateSalePricesCheck);
		pricesForm.addFullRow(confirmChangesCheck);
		pricesForm.setIcon(AppIcons.ARTICLES);
		setLastComponents((JComponent) confirmChangesCheck);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(ivaForm, "North");
		panel.add(pricesForm, "Center");
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(dataForm, "West");
		panel1.add(panel, "Center");
		FormPanel2 supplierForm = new FormPanel2();
		supplierForm.setBorder(new FormBorder());
		supplierForm.addPairRow("Proveedor:", ledgerAccountField, ledgerAccountCodeField);
		JPanel panel2 = new JPanel(new BorderLayout());
		shippingIncludedField.setBorder(new EmptyBorder(1, 0, 1, 11));
		panel2.add(shippingIncludedField, "West");
		panel2.add(new JLabel("Portes:", 4));
		JPanel panel3 = new JPanel(new BorderLayout());
		packagingIncludedField.setBorder(new EmptyBorder(1, 0, 1, 11));
		panel3.add(packagingIncludedField, "West");
		panel3.add(new JLabel("Embalajes:", 4));
		FormPanel2 amountsGrid = new FormPanel2();
		amountsGrid.startGrid();
		amountsGrid.addLabelCell("", 3, 2, 0);
		amountsGrid.addHeaderCell("Exento", 2, 2);

		for (int index = 0; index < 4; index++) {
			amountsGrid.addCell(ivaRateFields[index], 2, 2);
		}

		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Importes brutos:", 4), 3, 2, 2);
		amountsGrid.addCell(grossBaseXField, 1, 1);
		amountsGrid.addCell(grossBase1Field, 1, 1);
		amountsGrid.addCell(grossBase2Field, 1, 1);
		amountsGrid.addCell(grossBase3Field, 1, 1);
		amountsGrid.addCell(grossBase4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Dto. comercial:", 4), 2, 2, 0);
		amountsGrid.addCell(discountCommercialField, 1, 1);
		amountsGrid.addCell(commercialDiscountXField, 1, 1);
		amountsGrid.addCell(commercialDiscount1Field, 1, 1);
		amountsGrid.addCell(commercialDiscount2Field, 1, 1);
		amountsGrid.addCell(commercialDiscount3Field, 1, 1);
		amountsGrid.addCell(commercialDiscount4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Dto. especial:", 4), 2, 2, 0);
		amountsGrid.addCell(discountSpecialField, 1, 1);
		amountsGrid.addCell(specialDiscountXField, 1, 1);
		amountsGrid.addCell(specialDiscount1Field, 1, 1);
		amountsGrid.addCell(specialDiscount2Field, 1, 1);
		amountsGrid.addCell(specialDiscount3Field, 1, 1);
		amountsGrid.addCell(specialDiscount4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel(" D. pronto pago:", 4), 2, 2, 2);
		amountsGrid.addCell(discountPaymentField, 1, 1);
		amountsGrid.addCell(paymentDiscountXField, 1, 1);
		amountsGrid.addCell(paymentDiscount1Field, 1, 2);
		amountsGrid.addCell(paymentDiscount2Field, 1, 2);
		amountsGrid.addCell(paymentDiscount3Field, 1, 2);
		amountsGrid.addCell(paymentDiscount4Field, 2, 2);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Gastos finan:", 4), 2, 2, 2);
		amountsGrid.addCell(financeChargeField, 1, 2);
		amountsGrid.addCell(expensesField, 2, 1);
		amountsGrid.addLabelCell("", 4, 2, 2);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(panel2, 3, 2, 2);
		amountsGrid.addCell(shippingXField, 1, 1);
		amountsGrid.addCell(shipping1Field, 1, 1);
		amountsGrid.addCell(shipping2Field, 1, 1);
		amountsGrid.addCell(shipping3Field, 1, 1);
		amountsGrid.addCell(shipping4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(panel3, 3, 2, 2);
		amountsGrid.addCell(packagingXField, 1, 1);
		amountsGrid.addCell(packaging1Field, 1, 1);
		amountsGrid.addCell(packaging2Field, 1, 1);
		amountsGrid.addCell(packaging3Field, 1, 1);
		amountsGrid.addCell(packaging4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Bases imponibles:", 4), 3, 2, 2);
		amountsGrid.addCell(taxBaseXField, 1, 2);
		amountsGrid.addCell(taxBase1Field, 1, 1);
		amountsGrid.addCell(taxBase2Field, 1, 1);
		amountsGrid.addCell(taxBase3Field, 1, 1);
		amountsGrid.addCell(taxBase4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Importes de IVA:", 4), 4, 2, 0);
		amountsGrid.addCell(vatAmount1Field, 1, 1);
		amountsGrid.addCell(vatAmount2Field, 1, 1);
		amountsGrid.addCell(vatAmount3Field, 1, 1);
		amountsGrid.addCell(vatAmount4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Importes de recargo de equivalencia:", 4), 4, 2, 2);
		amountsGrid.addCell(surcharge1Field, 1, 2);
		amountsGrid.addCell(surcharge2Field, 1, 2);
		amountsGrid.addCell(surcharge3Field, 1, 2);
		amountsGrid.addCell(surcharge4Field, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addLabelCell("", 3, 2, 0);
		amountsGrid.addHeaderCell("Base", 2, 2);
		amountsGrid.addHeaderCell("%", 2, 2);
		amountsGrid.addHeaderCell("Importe", 2, 2);
		JLabel label = new JLabel("Total factura:", 4);
		label.setFont(FormUtils.BOLD_FONT);
		amountsGrid.addCell(label, 2, 0);
		amountsGrid.addCell(totalInvoiceField, 2, 1);
		amountsGrid.newLine();
		amountsGrid.addSpanCell(new JLabel("Retención:", 4), 3, 2, 2);
		amountsGrid.addCell(withholdingBaseField, 1, 2);
		amountsGrid.addCell(withholdingPercentField, 1, 2);
		amountsGrid.addCell(withholdingAmountField, 2, 2);
		amountsGrid.addCell(new JLabel("Total a pagar:", 4), 2, 2);
		amountsGrid.addCell(totalPayableField, 2, 2);
		FormUtils.linkFocus(vatAmount3Field, surcharge1Field, withholdingBaseField, invoiceNumberField);
		FormUtils.linkFocus(withholdingAmountField, new JComponent[] { invoiceNumberField });
		FormPanel2 dueTotalsForm = new FormPanel2();
		dueTotalsForm.setBorder(new EmptyBorder(10, 10, 10, 10));
		dueTotalsForm.addRow("Total a pagar:", dueTotalField);
		dueTotalsForm.addRow("Total vencimientos:", dueSumField);
		dueTotalsForm.addRow("Resto:", dueRemainderField);
		JPanel panel4 = new JPanel(new BorderLayout());
		panel4.setBorder(new EmptyBorder(2, 2, 2, 2));
		panel4.add(dueDatesTable, "West");
		panel4.add(dueTotalsForm, "Center");
		tabbedPane.add("Importes", amountsGrid);
		tabbedPane.add("Datos", panel1);
		// Read before adding, so it is the new tab's own index.
		firstRectifyTab = tabbedPane.getTabCount();
		tabbedPane.add("Rectificativa", buildRectifyPanel());
		tabbedPane.add("Observ.", observationsField);
		tabbedPane.add("Obs. proveedor", supplierNoteField);
		// The due-dates tab index; anything added later, such as the breakdown tab, has a higher
		// index.
		firstDueTab = tabbedPane.getTabCount();
		tabbedPane.add("Vtos.", panel4);
		tabbedPane.setEnabledAt(firstDueTab, false);
		if (Session.isAccountingEnabled()) {
			tabbedPane.add("Desglose", breakdownPanel.getPanel());
			tabbedPane.setEnabledAt(tabbedPane.getTabCount() - 1, false);
		}

		JPanel panel5 = new JPanel(new BorderLayout());
		panel5.add(supplierForm, "North");
		panel5.add(tabbedPane, "Center");
		getContentPane().add(panel5);
	}

	/**
	 * Rectified invoices above the reason, with the top pane taking 20% of any extra space.
	 */
	private JComponent buildRectifyPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new FormBorder("Facturas rectificadas:"));
		panel.add(rectifiedInvoicesList);
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.setBorder(new FormBorder("Motivo de la rectificación:"));
		panel1.add(rectifyReasonField);
		SplitPane split = new SplitPane(true, panel, panel1);
		split.setResizeWeight(0.2);
		return split;
	}

	/**
	 * Chooses the step from the selected tab. On an editing tab with due confirmation ticked, it
	 * shows the due dates. Otherwise, with accounting and breakdown confirmation, up to the dues
	 * tab, it shows the breakdown. In every other case it saves and closes. With both
	 * confirmations ticked, three actions are needed to save.
	 */
	@Override @SneakyThrows
	public void performAction()
			throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		if (tabbedPane.getSelectedIndex() < firstDueTab && confirmDueCheck.isSelected()) {
			showDueDates();
		} else if (Session.isAccountingEnabled() && confirmBreakdownCheck.isSelected()
				&& tabbedPane.getSelectedIndex() <= firstDueTab) {
			saveBreakdown();
		} else {
			// Re-enables and resets the tabs before saving so the form is back in its editing
			// state.
			setSaving(true);
			tabbedPane.setEnabled(true);
			tabbedPane.setSelectedIndex(0);
			setTitle("Compras - Recepción de facturas");
			saveInvoice();
			closeForm();
		}
	}

	/**
	 * Uses the due dates preset on the panel when present; otherwise it computes them from the
	 * issue date, the amount from sumBaseAmounts and the payment method's type (0 for a method
	 * without one) and days.
	 */
	private void showDueDates() throws SQLException {
		ArrayList list = new ArrayList<>();
		if (outerFrame.panel.dueDates == null) {
			for (XArray array : (Iterable<XArray>) DueDateCalculator.calculate(invoiceIssueDateField.getDate(),
					sumBaseAmounts(), paymentTypeField.getObject() == null ? 0 : ((Integer) paymentTypeField.getObject())
							.intValue(),
					(String) paymentDaysField.getObject(), null, null, null, null, null, null, null, null, dueDate1, dueDate2)) {
				FieldMap row = dueDatesTable.newRow();
				row.set("FECHA", array.get(0));
				row.set("IMPORTE", array.get(1));
				list.add(row);
			}
		} else {
			for (Map.Entry entry : (Set<Map.Entry>) outerFrame.panel.dueDates
					.entrySet()) {
				FieldMap row = dueDatesTable.newRow();
				row.set("FECHA", entry.getKey());
				row.set("IMPORTE", entry.getValue());
				list.add(row);
			}
		}

		// Replaces whatever rows the table held with the computed or preset ones.
		dueDatesTable.setRows(list);
		recalculateDueTotals();
		// Disabling the tab pane keeps the user on the confirmation until they act or step back
		// through canClose.
		tabbedPane.setEnabled(false);
		FormUtils.focus(dueDatesTable);
		setTitle(
				"Compras - Recepción de facturas - Confirmar vencimientos");
	}

	/**
	 * Runs the receive procedure in DESGLOSE mode with the supplier, the entry rows and the
	 * current save arguments. It loads each returned row into the breakdown editor and totals
	 * their IMPORTE values, committing inside the transaction.
	 */
	private void saveBreakdown()
			throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		ArrayList list = new ArrayList<>();
		// A holder, because the lambda can only pass the sum out through an effectively final
		// reference.
		MutableValueHolder total = new MutableValueHolder(Numbers.ZERO);
		performTransaction(() -> {
			try {
				PreparedStatement statement = getConnection()
						.prepareStatement(
								"CALL " + outerFrame.receiveProcedure + " (?,?,?,?)");

				Throwable primaryError = null;

				try {
					int index = 1;
					statement.setObject(index++,
							outerFrame.panel.supplierCodeField.getObject());
					statement.setObject(index++, breakdownRows);
					statement.setObject(index++, "DESGLOSE");
					statement.setObject(index++, buildSaveArguments());
					ResultSet set = statement.executeQuery();
					BigDecimal sum = Numbers.ZERO;

					while (set.next()) {
						FieldMap row = breakdownPanel.newRow();
						row.load(set);
						list.add(row);
						sum = sum.add(row.getDecimal("IMPORTE"));
					}

					total.setObject(sum);
					getConnection().commit();
				} catch (Throwable error) {
					primaryError = error;
					throw error;
				} finally {
					if (statement != null) {
						if (primaryError != null) {
							try {
								statement.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							statement.close();
						}
					}
				}
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
		// The editor is filled only after the transaction has finished without throwing.
		breakdownPanel.setTotal((BigDecimal) total.getObject());
		breakdownPanel.setRows(list);
		tabbedPane.setEnabled(false);
		FormUtils.focus(breakdownPanel.getTable());
		setTitle("Compras - Recepción de facturas - Confirmar desglose de bases");
	}

	/**
	 * Closing from a confirmation tab steps back to editing and returns false, so only a close
	 * from an editing tab actually closes the dialog.
	 */
	@Override
	public boolean canClose() {
		if (tabbedPane.getSelectedIndex() >= firstDueTab) {
			tabbedPane.setEnabled(true);
			FormUtils.focus(grossBaseXField);
			setTitle("Compras - Recepción de facturas");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Rejects an empty selection. It then rebuilds breakdownRows from the entries and runs the
	 * procedure in SUMA mode with the default series to load amounts, currency, counterpart,
	 * payment and discount data. It finally resets, recalculates and shows the dialog.
	 */
	@SneakyThrows
	void loadEntries(ArrayList list)
			throws EOFException, FileNotFoundException,
			InterruptedIOException, UnsupportedEncodingException,
			SocketException, SQLException {
		if (list.isEmpty()) {
			throw new SQLException("No se ha seleccionado ningún albarán.");
		} else {
			lastSeries = null;
			dueDatesTable.clear();
			if (breakdownPanel != null) {
				breakdownPanel.clear();
			}

			performTransaction(() -> {
				try {
					breakdownRows.clear();

					for (FieldMap entry : (ArrayList<FieldMap>) list) {
						// The nine values per row go in a fixed order that the procedure reads by
						// position.
						XArray array = new XArray(9);
						breakdownRows.add(array);
						array.add(entry.get("FECHA"));
						array.add(entry.get("NUMERO"));
						array.add(entry.get("FORMAPAGO"));
						array.add(entry.get("DTOCOM"));
						array.add(entry.get("DTOESP"));
						array.add(entry.get("DTOPPAG"));
						array.add(entry.get("PORTES"));
						array.add(entry.get("EMBALAJES"));
						array.add(entry.get("TOTALBARAN"));
					}

					PreparedStatement statement = getConnection().prepareStatement(
							"CALL " + outerFrame.receiveProcedure + " (?,?,?,?)");
					Throwable primaryError = null;

					try {
						int index = 1;
						statement.setObject(index++,
								outerFrame.panel.supplierCodeField.getObject());
						statement.setObject(index++, breakdownRows);
						statement.setObject(index++, "SUMA");
						statement.setObject(index++, defaultSeriesSupplier().getObject());
						ResultSet set = statement.executeQuery();
						set.next();
						// Must run before PORTES and EMBALAJES are loaded below, because it
						// chooses which field selectedShippingField and selectedPackagingField
						// point at.
						applyIvaTypes(set);
						ledgerAccountField.setObject(outerFrame.panel.supplierCodeField
								.getObject());
						ledgerAccountCodeField.setObject(outerFrame.panel.supplierNameField
								.getObject());
						supplierNoteField.setObject(outerFrame.panel.supplierNotesField
								.getObject());
						currencyCodeField.setObject(outerFrame.panel.supplierCounterpartField.getObject());
						Integer object = (Integer) set.getObject("MONEDA");
						currencyField.setObject((Object) object);
						currencyNameField.setObject(set.getObject("M.NOMBRE"));
						exchangeRateField.setObject((Object) null);
						// Currency code 1 gets a fixed, locked rate of 1. Any other currency
						// starts with an empty rate that the user must enter, since the rate is
						// required.
						if (object.intValue() == 1) {
							exchangeRateValueField
									.setObject((Object) BigDecimal.valueOf(1L));
							exchangeRateValueField.setEnabled(false);
						} else {
							exchangeRateValueField.setObject((Object) null);
							exchangeRateValueField.setEnabled(true);
						}

						// setAndNotify records each loaded value as the initial value, so the
						// discardChanges call below restores these values instead of blanks.
						setAndNotify(counterpartAccountField, set.getObject("CONTRAP"));
						setAndNotify(counterpartNameField, set.getObject("C.NOMBRE"));
						setAndNotify(imputationField, set.getObject("IMPUTACION"));
						setAndNotify(imputationNameField, set.getObject("I.NOMBRE"));
						setAndNotify(paymentMethodField, set.getObject("FORMAPAGO"));
						setAndNotify(paymentMethodNameField, set.getObject("F.NOMBRE"));
						setAndNotify(paymentTypeField, set.getObject("F.TIPO"));
						setAndNotify(paymentDaysField, set.getObject("DIASVEN"));
						dueDate1 = (Integer) set.getObject("DFPAGO1");
						dueDate2 = (Integer) set.getObject("DFPAGO2");
						setAndNotify(discountCommercialField, set.getObject("DTOCOM"));
						setAndNotify(discountSpecialField, set.getObject("DTOESP"));
						setAndNotify(discountPaymentField, set.getObject("DTOPPAG"));
						setAndNotify(financeChargeField, set.getObject("PGASFIN"));
						setAndNotify(grossBaseXField, set.getObject("BRUTOX"));
						setAndNotify(grossBase1Field, set.getObject("BRUTO1"));
						setAndNotify(grossBase2Field, set.getObject("BRUTO2"));
						setAndNotify(grossBase3Field, set.getObject("BRUTO3"));
						setAndNotify(grossBase4Field, set.getObject("BRUTO4"));
						setAndNotify(selectedShippingField, set.getObject("PORTES"));
						setAndNotify(selectedPackagingField, set.getObject("EMBALAJES"));
						setAndNotify(withholdingPercentField, set.getObject("RETENCION"));
						getConnection().commit();
					} catch (Throwable error) {
						primaryError = error;
						throw error;
					} finally {
						if (statement != null) {
							if (primaryError != null) {
								try {
									statement.close();
								} catch (Throwable closeError) {
									primaryError.addSuppressed(closeError);
								}
							} else {
								statement.close();
							}
						}
					}
				} catch (Throwable thrown) {
					throw sneakyThrow(thrown);
				}
			});
			updateRectifyEnabled();
			tabbedPane.setEnabled(true);
			tabbedPane.setSelectedIndex(0);
			setTitle("Compras - Recepción de facturas");
			updateRetentionFields();
			// A finance-expense amount preset on the panel is turned into a percentage before the
			// form is reset.
			if (outerFrame.panel.financeExpenses != null) {
				applyFinanceCharge();
			}

			// Restores the initial values recorded above, re-runs the series and date handlers and
			// recalculates from scratch.
			discardChanges();
			showDialog();
		}
	}

	/**
	 * Sets PGASFIN to 100 so GASTOSF becomes the full net amount, then derives the percentage that
	 * yields the preset expense. Example: a net of 700.00 and an expense of 10.00 give 1000 / 700
	 * = 1.43, and GASTOSF keeps 10.00 rather than 700 × 1.43 / 100 = 10.01.
	 */
	private void applyFinanceCharge() {
		setAndNotify(financeChargeField, Numbers.HUNDRED);
		recalculateAmounts();
		BigDecimal decimal = expensesField.getDecimal();
		this.finalFinanceCharge = Numbers.HUNDRED
				.multiply(outerFrame.panel.financeExpenses)
				.divide(decimal, 2, RoundingMode.HALF_UP);
		setAndNotify(financeChargeField, this.finalFinanceCharge);
		setAndNotify(expensesField, outerFrame.panel.financeExpenses);
	}

	/**
	 * Withholding can be edited only when the outer panel has a retention value; otherwise all
	 * three withholding fields are locked at zero.
	 */
	private void updateRetentionFields() {
		boolean enabled = outerFrame.panel.retentionField.getObject() != null;
		withholdingBaseField.setEnabled(enabled);
		withholdingPercentField.setEnabled(enabled);
		withholdingAmountField.setEnabled(enabled);
		if (!enabled) {
			setAndNotify(withholdingBaseField, Numbers.ZERO);
			setAndNotify(withholdingPercentField, Numbers.ZERO);
			setAndNotify(withholdingAmountField, Numbers.ZERO);
		}
	}

	/**
	 * Builds the 80 positional values the receive procedure reads: amounts, discounts, shipping
	 * and packaging choices, bases, rates, VAT and surcharge data, withholding, document data,
	 * options, registration, accounts, payment, due days and rectify and observation texts. The
	 * order must not change.
	 */
	private XArray buildSaveArguments() {
		XArray array = new XArray();
		array.add(grossBaseXField.getObject());
		array.add(grossBase1Field.getObject());
		array.add(grossBase2Field.getObject());
		array.add(grossBase3Field.getObject());
		array.add(grossBase4Field.getObject());
		array.add(discountCommercialField.getObject());
		array.add(discountSpecialField.getObject());
		array.add(discountPaymentField.getObject());
		array.add(financeChargeField.getObject());
		array.add(exchangeRateValueField.getObject());
		array.add(commercialDiscountXField.getObject());
		array.add(commercialDiscount1Field.getObject());
		array.add(commercialDiscount2Field.getObject());
		array.add(commercialDiscount3Field.getObject());
		array.add(commercialDiscount4Field.getObject());
		array.add(specialDiscountXField.getObject());
		array.add(specialDiscount1Field.getObject());
		array.add(specialDiscount2Field.getObject());
		array.add(specialDiscount3Field.getObject());
		array.add(specialDiscount4Field.getObject());
		array.add(paymentDiscountXField.getObject());
		array.add(paymentDiscount1Field.getObject());
		array.add(paymentDiscount2Field.getObject());
		array.add(paymentDiscount3Field.getObject());
		array.add(paymentDiscount4Field.getObject());
		array.add(expensesField.getObject());
		array.add(miscExpensesField.getObject());
		array.add(selectedShippingField.getObject());
		array.add(shippingIncludedField.getObject());
		array.add(ivaTypeIndex);
		array.add(selectedPackagingField.getObject());
		array.add(packagingIncludedField.getObject());
		array.add(recargoTypeIndex);
		array.add(taxBaseXField.getObject());
		array.add(taxBase1Field.getObject());
		array.add(taxBase2Field.getObject());
		array.add(taxBase3Field.getObject());
		array.add(taxBase4Field.getObject());

		for (int index = 1; index <= 4; index++) {
			array.add(ivaPercent(index));
		}

		array.add(vatAmount1Field.getObject());
		array.add(vatAmount2Field.getObject());
		array.add(vatAmount3Field.getObject());
		array.add(vatAmount4Field.getObject());
		boolean surchargeEnabled = outerFrame.dataSource.getAccountingSettings().isSurchargeEnabled();
		array.add(amountIfTaxed(surchargeEnabled, taxBase1Field, surcharge1Field));
		array.add(amountIfTaxed(surchargeEnabled, taxBase2Field, surcharge2Field));
		array.add(amountIfTaxed(surchargeEnabled, taxBase3Field, surcharge3Field));
		array.add(amountIfTaxed(surchargeEnabled, taxBase4Field, surcharge4Field));

		for (int index = 1; index <= 4; index++) {
			// With surcharges disabled, these four rate slots carry the VAT rates, and the
			// surcharge amounts that follow are zero.
			array.add(surchargeEnabled ? recargoPercent(index) : ivaPercent(index));
		}

		array.add(surchargeEnabled ? surcharge1Field.getObject() : Numbers.ZERO);
		array.add(surchargeEnabled ? surcharge2Field.getObject() : Numbers.ZERO);
		array.add(surchargeEnabled ? surcharge3Field.getObject() : Numbers.ZERO);
		array.add(surchargeEnabled ? surcharge4Field.getObject() : Numbers.ZERO);
		array.add(withholdingBaseField.getObject());
		array.add(withholdingPercentField.getObject());
		array.add(withholdingAmountField.getObject());
		array.add(invoiceIssueDateField.getObject());
		array.add(invoiceNumberField.getObject());
		array.add(updateCostPricesCheck.getObject());
		array.add(updateSalePricesCheck.getObject());
		array.add(confirmChangesCheck.getObject());
		array.add(Session.isAccountingEnabled() ? postEntryCheck.getObject() : null);
		array.add(postPaymentsCheck.getObject());
		XDate date = invoiceDateField.getDate();
		array.add(Integer.valueOf(outerFrame.dataSource.getFiscalYear(date)));
		array.add(ivaSeriesField.getObject());
		array.add(ivaRecordNumberField.getObject());
		array.add(date);
		array.add(counterpartAccountField.getObject());
		array.add(imputationField.getObject());
		array.add(paymentMethodField.getObject());
		array.add(dueDate1);
		array.add(dueDate2);
		array.add(rectifiedInvoicesList.getObject());
		array.add(rectifyReasonField.getObject());
		array.add(observationsField.getObject());
		return array;
	}

	/**
	 * Sends a base only when surcharges are enabled and that column has a surcharge. Example: BIM2
	 * 300.00 with RECIMP2 15.60 sends 300.00; with RECIMP2 0 it sends zero.
	 */
	private BigDecimal amountIfTaxed(boolean enabled, DecimalField base, DecimalField surcharge) {
		return enabled && surcharge.getDecimal().signum() != 0 ? base.getDecimal() : Numbers.ZERO;
	}

	/**
	 * Saves through the receive procedure with supplier, entry rows, save arguments, due rows,
	 * breakdown rows and attachment. It then warns about a renumbered record, shows any date error
	 * from ERRORFECHA and passes the result to the COMFACTURAS window.
	 */
	private void saveInvoice()
			throws ValidationException, EOFException,
			FileNotFoundException, InterruptedIOException,
			UnsupportedEncodingException, SocketException {
		// One-element arrays carry the procedure's results out of the transaction lambda.
		String[] invoiceNumbers = new String[1];
		Integer[] ivaNumbers = new Integer[1];
		String[] errorMessages = new String[1];
		performTransaction(() -> {
			try {
				PreparedStatement statement = getConnection()
						.prepareStatement(
								"CALL " + outerFrame.receiveProcedure
										+ " (?,?,?,?,?,?)");

				Throwable primaryError = null;

				try {
					// The attachment stream is opened inside the statement's block and closed
					// before the statement, once the query has read it.
					InputStream stream = openAttachment();
					Throwable streamError = null;

					try {
						int index = 1;
						statement.setObject(index++,
								ledgerAccountField.getObject());
						statement.setObject(index++, breakdownRows);
						statement.setObject(index++, buildSaveArguments());
						statement.setObject(index++, buildDueDateRows());
						statement.setObject(index++, buildBreakdownArray());
						statement.setObject(index++, attachmentArgs(stream));
						ResultSet set = statement.executeQuery();
						set.next();
						invoiceNumbers[0] = set.getString("FACNUMERO");
						ivaNumbers[0] = (Integer) set.getObject("IVANUMERO");
						errorMessages[0] = set.getString("ERRORFECHA");
					} catch (Throwable error) {
						streamError = error;
						throw error;
					} finally {
						if (stream != null) {
							if (streamError != null) {
								try {
									stream.close();
								} catch (Throwable closeError) {
									streamError.addSuppressed(closeError);
								}
							} else {
								stream.close();
							}
						}
					}
				} catch (Throwable error) {
					primaryError = error;
					throw error;
				} finally {
					if (statement != null) {
						if (primaryError != null) {
							try {
								statement.close();
							} catch (Throwable closeError) {
								primaryError.addSuppressed(closeError);
							}
						} else {
							statement.close();
						}
					}
				}
			} catch (Throwable thrown) {
				throw sneakyThrow(thrown);
			}
		});
		// The procedure may assign a different record number than the one shown, for example when
		// another invoice took it first; the user is told the number actually used.
		if (!ObjectEquality.isEqual(ivaNumbers[0], this.ivaRecordNumberField.getObject())) {
			String s = outerFrame.dataSource.getFiscalYear(invoiceDateField.getDate()) +
					"-" + ivaSeriesField.getString() + "." + ivaNumbers[0];
			Dialogs.showMessage(this, "Atención",
					"Se ha recalculado el número del registro de IVA: " + s,
					"Aceptar", Dialogs.WARNING);
		}

		if (errorMessages[0] != null) {
			Dialogs.showMessage(this, "Atención", errorMessages[0], "Aceptar", Dialogs.ERROR);
		}

		((PurchaseInvoiceWindow) getApplication().getWindow("COMFACTURAS")).invoiceReceived(
				(Integer) ledgerAccountField.getObject(), invoiceIssueDateField.getDate(),
				invoiceNumbers[0], miscExpensesField.getDecimal(),
				updateCostPricesCheck.isSelected(),
				updateSalePricesCheck.isSelected(),
				confirmChangesCheck.isSelected());
	}

	/**
	 * Shipping and packaging go into the VAT columns set in the purchase settings, or both into
	 * the exempt X column when the result's IVA flag is false. Example: a shipping index of 2
	 * points selectedShippingField at shipping2Field. Any index outside 0 to 4 throws.
	 */
	private void applyIvaTypes(ResultSet set) throws SQLException {
		ivaTypeIndex = outerFrame.purchases.getSettings().getShippingVatIndex();
		recargoTypeIndex = outerFrame.purchases.getSettings().getPackagingVatIndex();
		if (!set.getBoolean("IVA")) {
			recargoTypeIndex = null;
			ivaTypeIndex = null;
		}

		switch (ivaTypeIndex == null ? 0 : ivaTypeIndex.intValue()) {
			case 0:
				selectedShippingField = shippingXField;
				break;
			case 1:
				selectedShippingField = shipping1Field;
				break;
			case 2:
				selectedShippingField = shipping2Field;
				break;
			case 3:
				selectedShippingField = shipping3Field;
				break;
			case 4:
				selectedShippingField = shipping4Field;
				break;
			default:
				throw new SQLException();
		}

		// Clears every shipping field, both value and initial value, so only the chosen field
		// holds the loaded amount.
		setAndNotify(shippingXField, null);
		setAndNotify(shipping1Field, null);
		setAndNotify(shipping2Field, null);
		setAndNotify(shipping3Field, null);
		setAndNotify(shipping4Field, null);
		switch (recargoTypeIndex == null ? 0 : recargoTypeIndex.intValue()) {
			case 0:
				selectedPackagingField = packagingXField;
				break;
			case 1:
				selectedPackagingField = packaging1Field;
				break;
			case 2:
				selectedPackagingField = packaging2Field;
				break;
			case 3:
				selectedPackagingField = packaging3Field;
				break;
			case 4:
				selectedPackagingField = packaging4Field;
				break;
			default:
				throw new SQLException();
		}

		setAndNotify(packagingXField, null);
		setAndNotify(packaging1Field, null);
		setAndNotify(packaging2Field, null);
		setAndNotify(packaging3Field, null);
		setAndNotify(packaging4Field, null);
	}

	/**
	 * Sets both the current and the initial value, so a later discard restores this value.
	 */
	private void setAndNotify(ObjectHolder holder, Object value) {
		holder.setObject(value);
		setInitialValue(holder, value);
	}

	/**
	 * Guards each shipping column while the field is enabled; the error is raised when the chosen
	 * shipping field is empty.
	 */
	private void addShippingVerifier(DecimalField field) {
		addVerifier(field, () -> {
			if (field.isEnabled() && selectedShippingField.getObject() == null) {
				throw new ValidationException("Portes");
			}
		});
	}

	private void addPackagingVerifier(DecimalField field) {
		addVerifier(field, () -> {
			if (field.isEnabled() && selectedPackagingField.getObject() == null) {
				throw new ValidationException("Embalajes");
			}
		});
	}

	/**
	 * Runs the discount chain per column, financial expenses, tax bases, VAT, surcharge,
	 * withholding and totals in that order, each step reading the results before it. It ends by
	 * copying every value into the snapshot, which becomes the baseline for the next change.
	 */
	private void recalculateAmounts() {
		for (String s : new String[] { "X", "1", "2", "3", "4" }) {
			String s1 = "BRUTO" + s;
			String s2 = "IDCOM" + s;
			String s3 = "IDESP" + s;
			String s4 = "IDPPAG" + s;
			// Each discount applies to what the previous one left. Example: BRUTO1 200.00 with a
			// 10% commercial, 5% special and 2% prompt-payment discount gives IDCOM1 20.00, IDESP1
			// 9.00 (5% of 180.00) and IDPPAG1 3.42 (2% of 171.00).
			this.computeDiscount("+" + s1, "DTOCOM", s2);
			this.computeDiscount("+" + s1 + "-" + s2, "DTOESP", s3);
			this.computeDiscount("+" + s1 + "-" + s2 + "-" + s3, "DTOPPAG", s4);
		}

		// Keeps the preset expense amount while PGASFIN still equals the percentage
		// applyFinanceCharge derived; any other percentage recomputes GASTOSF from the net of all
		// columns.
		if (this.finalFinanceCharge != null
				&& this.finalFinanceCharge.compareTo(this.financeChargeField.getDecimal()) == 0) {
			this.expensesField.setObject((Object) outerFrame.panel.financeExpenses);
		} else {
			this.computeDiscount(
					"+BRUTOX +BRUTO1 +BRUTO2 +BRUTO3 +BRUTO4 -IDCOMX -IDCOM1 -IDCOM2 -IDCOM3 -IDCOM4 -IDESPX -IDESP1 -IDESP2 -IDESP3 -IDESP4 -IDPPAGX -IDPPAG1 -IDPPAG2 -IDPPAG3 -IDPPAG4",
					"PGASFIN", "GASTOSF");
		}

		// Must run before the tax-base formulas so a toggled included flag counts as a change in
		// the amounts those formulas read.
		this.resetIfIncludedChanged("PORTES");
		this.resetIfIncludedChanged("EMBALAJES");
		// Only the exempt base BIMX includes the financial expenses GASTOSF.
		this.updateFromFormula(this.taxBaseXField,
				"+BRUTOX -IDCOMX -IDESPX -IDPPAGX+GASTOSF +PORTESX +EMBALAJESX");
		this.updateFromFormula(this.taxBase1Field,
				"+BRUTO1 -IDCOM1 -IDESP1 -IDPPAG1+PORTES1 +EMBALAJES1");
		this.updateFromFormula(this.taxBase2Field,
				"+BRUTO2 -IDCOM2 -IDESP2 -IDPPAG2+PORTES2 +EMBALAJES2");
		this.updateFromFormula(this.taxBase3Field,
				"+BRUTO3 -IDCOM3 -IDESP3 -IDPPAG3+PORTES3 +EMBALAJES3");
		this.updateFromFormula(this.taxBase4Field,
				"+BRUTO4 -IDCOM4 -IDESP4 -IDPPAG4+PORTES4 +EMBALAJES4");

		for (int index = 1; index <= 4; index++) {
			this.computeVatAmount(index);
			this.computeSurcharge(index);
		}

		// IMPRET is recomputed only when BASERET or PORRET changed, so a typed withholding amount
		// survives other edits.
		this.computePercentAmount("BASERET", "PORRET", "IMPRET");
		this.updateFromFormula(this.totalInvoiceField,
				"+BIMX +BIM1 +BIM2 +BIM3 +BIM4+IVAIMP1 +IVAIMP2 +IVAIMP3 +IVAIMP4+RECIMP1 +RECIMP2 +RECIMP3 +RECIMP4");
		// Total payable is always recomputed and is not a bound key, so it never enters the
		// snapshot.
		this.totalPayableField.setObject(
				this.totalInvoiceField.getDecimal().subtract(this.withholdingAmountField.getDecimal()));
		this.amountsSnapshot.copyFrom(this.amountsBinding);
	}

	/**
	 * Sets the third key to the first key times the second key's percent when either input changed
	 * since the snapshot.
	 */
	private void computePercentAmount(String s, String s1, String s2) {
		if (!this.amountsBinding.areUnchanged(this.amountsSnapshot, s, s1)) {
			BigDecimal decimal = this.multiplyPercent(this.lookupAmount(s),
					this.lookupAmount(s1));
			this.amountsBinding.set(s2, decimal);
		}
	}

	/**
	 * Always evaluates the base formula, then rewrites the discount amount only when the base or
	 * the percentage changed, so a typed discount amount survives unrelated edits.
	 */
	private void computeDiscount(String s, String s1, String s2) {
		MutableValueHolder base = new MutableValueHolder();
		if (this.applyFormula(base, s, true)
				|| !this.amountsBinding.isUnchanged(this.amountsSnapshot, s1)) {
			BigDecimal object = (BigDecimal) base.getObject();
			BigDecimal decimal = this.lookupAmount(s1);
			this.amountsBinding.set(s2, this.multiplyPercent(object, decimal));
		}
	}

	/**
	 * Rounds to two decimals, half up; a null input gives zero. Example: 33.33 at 21% is 6.9993,
	 * stored as 7.00.
	 */
	private BigDecimal multiplyPercent(BigDecimal decimal, BigDecimal decimal1) {
		BigDecimal result = Numbers.ZERO;
		if (decimal != null && decimal1 != null) {
			result = decimal.multiply(decimal1).divide(Numbers.HUNDRED, 2,
					RoundingMode.HALF_UP);
		}

		return result;
	}

	// When the "included" flag changed, forget the stored amounts so they are recalculated.
	private void resetIfIncludedChanged(String s) {
		if (!this.amountsBinding.isUnchanged(this.amountsSnapshot, s + "I")) {
			// Nulling the snapshot entries makes every shipping or packaging key look changed.
			// Example: unticking the included flag makes lookupAmount read those amounts as zero,
			// and the bases drop them on this pass.
			for (String s1 : new String[] { "X", "1", "2", "3", "4" }) {
				this.amountsSnapshot.set(s + s1, (Object) null);
			}
		}
	}

	/**
	 * Unforced, so the target keeps its current value when none of the formula's operands changed.
	 */
	private void updateFromFormula(ObjectHolder holder, String formula) {
		this.applyFormula(holder, formula, false);
	}

	// Evaluates a "+A -B" formula over the bound amounts; stores the result when an operand changed or when forced.
	private boolean applyFormula(ObjectHolder holder, String formula, boolean force) {
		boolean changed = false;
		BigDecimal decimal = BigDecimal.valueOf(0L);
		// The delimiters are returned as tokens, so tokens alternate between operator and operand.
		// Every operand must be preceded by + or -; spaces are trimmed. Example: "+BRUTO1 -IDCOM1"
		// with 200.00 and 20.00 gives 180.00.
		StringTokenizer tokenizer = new StringTokenizer(formula, "+-",
				true);

		while (tokenizer.hasMoreTokens()) {
			String operator = tokenizer.nextToken().trim();
			String operand = tokenizer.nextToken().trim();
			if (!this.amountsBinding.isUnchanged(this.amountsSnapshot, operand)) {
				changed = true;
			}

			BigDecimal decimal1 = this.lookupAmount(operand);
			if (operator.equals("+")) {
				decimal = decimal.add(decimal1);
			} else {
				if (!operator.equals("-")) {
					throw new AssertionError();
				}

				decimal = decimal.subtract(decimal1);
			}
		}

		if (changed || force) {
			holder.setObject(decimal);
		}

		return changed;
	}

	/**
	 * Recomputes IVAIMP for a column when its base changed or the snapshot has no base yet, using
	 * the series rate for that column.
	 */
	private void computeVatAmount(int index) {
		String s = "BIM" + index;
		if (!this.amountsBinding.isUnchanged(this.amountsSnapshot, s)
				|| this.amountsSnapshot.isNull(s)) {
			BigDecimal decimal = this.lookupAmount(s);
			BigDecimal decimal1 = this.ivaPercent(index);
			this.amountsBinding.set("IVAIMP" + index,
					this.multiplyPercent(decimal, decimal1));
		}
	}

	/**
	 * With surcharges disabled the amount is forced to zero on every pass; otherwise it follows
	 * the base at the settings' surcharge rate.
	 */
	private void computeSurcharge(int index) {
		if (!outerFrame.dataSource.getAccountingSettings().isSurchargeEnabled()) {
			this.amountsBinding.set("RECIMP" + index, Numbers.ZERO);
		} else {
			String s = "BIM" + index;
			if (!this.amountsBinding.isUnchanged(this.amountsSnapshot, s)
					|| this.amountsSnapshot.isNull(s)) {
				BigDecimal decimal = this.lookupAmount(s);
				BigDecimal decimal1 = this.recargoPercent(index);
				this.amountsBinding.set("RECIMP" + index,
						this.multiplyPercent(decimal, decimal1));
			}
		}
	}

	/**
	 * Shipping and packaging keys read as zero while their included box is unticked, and any empty
	 * field reads as zero, so formulas never see null.
	 */
	private BigDecimal lookupAmount(String s) {
		if (s.startsWith("PORTES") && !this.shippingIncludedField.isSelected()
				|| s.startsWith("EMBALAJES")
						&& !this.packagingIncludedField.isSelected()) {
			return Numbers.ZERO;
		} else {
			BigDecimal decimal = this.amountsBinding.getDecimal(s);
			return decimal == null ? Numbers.ZERO : decimal;
		}
	}

	/**
	 * No attachment on the outer panel means no stream.
	 */
	private InputStream openAttachment() throws FileNotFoundException {
		return outerFrame.panel.attachmentFile == null ? null : new FileInputStream(outerFrame.panel.attachmentFile);
	}

	/**
	 * Sends the file name, its length narrowed to int, and the open stream; returns null when
	 * there is no attachment.
	 */
	private XArray attachmentArgs(InputStream stream) {
		if (outerFrame.panel.attachmentFile == null) {
			return null;
		} else {
			XArray array = new XArray();
			array.add(outerFrame.panel.attachmentFile.getName());
			array.add(Integer.valueOf((int) outerFrame.panel.attachmentFile.length()));
			array.add(stream);
			return array;
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
