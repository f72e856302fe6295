/*
 * Runs a dialog that turns a selection of delivery notes and jobs into a manual sales invoice,
 * first as a preview and then as a posting. saveInvoice packs the selection into positional arrays
 * and sends them to a stored procedure named by the outer form with an empty third argument; it
 * loads the proposed customer, series, payment terms and gross amounts from the returned row, then
 * opens the dialog. Whenever the discount, finance or withholding inputs or the series change,
 * recalculateAmounts derives the cascaded discounts, tax bases, VAT, surcharge and totals. It uses
 * invoiceValues and the originalValues snapshot to recompute only what changed. accept can first
 * stop on a due-dates tab for confirmation; it then calls the same procedure with a full
 * positional array to post the invoice and reads back the assigned number.
 */
package app.sales;

import java.awt.BorderLayout;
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
import java.util.StringTokenizer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.ConstantValueHolder;
import lib.util.DefaultChainedValueHolder;
import lib.util.MutableValueHolder;
import lib.util.ObjectEquality;
import lib.util.ObjectHolder;
import lib.util.ThrowingRunnable;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

import lombok.SneakyThrows;

/**
 * Holds all form state as fields, so the methods share it rather than pass values around.
 * saveInvoice fills the fields from the preview row, recalculateAmounts keeps the derived amounts
 * consistent, and recalculateTotals reads everything back into the posting array.
 */
class SalesInvoiceForm2 extends BaseDialog {
	private TextField customerBalanceField;
	private TextField customerNoteField;
	private TextAreaPanel observationsArea;
	private TextField customerField;
	private TextField customerNameField;
	private DateField invoiceDateField;
	private TimeField invoiceTimeField;
	private ObjectHolder yearField;
	private TextField seriesField;
	private TextField seriesNameField;
	/**
	 * Series type from the series catalog (TIPOFAC) or the preview row. "R" switches on the
	 * correction tab and fields, "X" is rejected by the series validator, and "N" triggers the
	 * sign check in accept.
	 */
	private MutableValueHolder seriesTypeField;
	/**
	 * One rate field per VAT column; element i-1 belongs to column i. Its amount is the percentage
	 * that computeVatAmount applies to that column's tax base.
	 */
	private VatAmountField[] vatRateFields;
	private NumberField invoiceNumberField;
	/**
	 * Bound as CONTIP in the IVAREP lookup keyed by year, series and number. Any non-null value
	 * makes the number validator report the invoice as already existing.
	 */
	private MutableValueHolder duplicateNumberField;
	private NumberField currencyField;
	private TextField currencyNameField;
	private DateField exchangeRateField;
	private TextField paymentMethodField;
	private TextField paymentMethodNameField;
	/**
	 * Payment type and the due-day string from the payment method. accept passes both to
	 * DueDateCalculator, with a null type sent as 0.
	 */
	private MutableValueHolder paymentTypeField;
	private MutableValueHolder paymentDaysField;
	/**
	 * Taken from REQUIV in the preview row. When false, every surcharge amount is forced to zero
	 * and the surcharge bases are sent as zero when posting.
	 */
	private boolean equivalenceSurcharge;
	/**
	 * Taken from POSITIVO in the preview row. accept uses it only for the optional warning that
	 * suggests a rectifying series.
	 */
	private boolean positiveTotal;
	/**
	 * These ten holders are filled by the customer lookup and by the preview row. accept passes
	 * them to DueDateCalculator in this same order, each initial/final day/month pair first and
	 * then the two fixed days.
	 */
	private MutableValueHolder dueDateInitialDay1;
	private MutableValueHolder dueDateInitialMonth1;
	private MutableValueHolder dueDateFinalDay1;
	private MutableValueHolder dueDateFinalMonth1;
	private MutableValueHolder dueDateInitialDay2;
	private MutableValueHolder dueDateInitialMonth2;
	private MutableValueHolder dueDateFinalDay2;
	private MutableValueHolder dueDateFinalMonth2;
	private MutableValueHolder dueDateFixedDay1;
	private MutableValueHolder dueDateFixedDay2;
	private TextField counterpartAccountField;
	private TextField counterpartNameField;
	private TextField imputationField;
	private TextField imputationNameField;
	private DecimalField exchangeRateInput;
	private DecimalField commercialDiscountField;
	private DecimalField specialDiscountField;
	private DecimalField promptPaymentDiscountField;
	private DecimalField grossAmountX;
	private DecimalField grossAmount1;
	private DecimalField grossAmount2;
	private DecimalField grossAmount3;
	private DecimalField grossAmount4;
	private DecimalField commercialDiscountX;
	private DecimalField commercialDiscount1;
	private DecimalField commercialDiscount2;
	private DecimalField commercialDiscount3;
	private DecimalField commercialDiscount4;
	private DecimalField specialDiscountX;
	private DecimalField specialDiscount1;
	private DecimalField specialDiscount2;
	private DecimalField specialDiscount3;
	private DecimalField specialDiscount4;
	private DecimalField promptPaymentX;
	private DecimalField promptPayment1;
	private DecimalField promptPayment2;
	private DecimalField promptPayment3;
	private DecimalField promptPayment4;
	private DecimalField financeRateField;
	private DecimalField financeExpenseField;
	private DecimalField shippingX;
	private DecimalField shipping1;
	private DecimalField shipping2;
	private DecimalField shipping3;
	private DecimalField shipping4;
	private DecimalField packagingX;
	private DecimalField packaging1;
	private DecimalField packaging2;
	private DecimalField packaging3;
	private DecimalField packaging4;
	private DecimalField taxBaseX;
	private DecimalField taxBase1;
	private DecimalField taxBase2;
	private DecimalField taxBase3;
	private DecimalField taxBase4;
	private DecimalField vatAmount1;
	private DecimalField vatAmount2;
	private DecimalField vatAmount3;
	private DecimalField vatAmount4;
	private DecimalField surcharge1;
	private DecimalField surcharge2;
	private DecimalField surcharge3;
	private DecimalField surcharge4;
	private DecimalField withholdingBaseField;
	private DecimalField withholdingRateField;
	private DecimalField withholdingAmountField;
	private DecimalField invoiceTotalField;
	private DecimalField totalToPayField;
	private DecimalField dueDatesTotalField;
	private DecimalField dueDatesSumField;
	private DecimalField remainderField;
	private CheckBox autoNumberingCheck;
	private CheckBox postEntryCheck;
	private CheckBox postCollectionsCheck;
	private CheckBox confirmDueDatesCheck;
	/**
	 * VAT column (0 for the exempt X column, 1 to 4 otherwise) that receives shipping and
	 * packaging. It is null when the preview row's IVA flag is false, and it is sent as-is in the
	 * posting array.
	 */
	private Integer shippingTier;
	private Integer packagingTier;
	private CodeTable rectifiedInvoicesTable;
	private TextAreaPanel correctionReasonField;
	private TextAreaPanel internalObservationsField;
	private TabbedPane mainTabs;
	/**
	 * Tab positions captured while the tabs are added. Despite its name, observationsTabIndex
	 * points at the "Vencimientos" due-dates tab, and several methods test it to tell whether the
	 * confirmation step is active.
	 */
	private int correctionTabIndex;
	private int observationsTabIndex;
	/**
	 * Maps the procedure's column names to the amount fields, plus two groups of slots with no
	 * field (BRUREC and RECBIM). Every formula and rate lookup in recalculateAmounts reads its
	 * operands through these names.
	 */
	private FieldMap invoiceValues;
	/**
	 * Snapshot of invoiceValues taken at the end of each recalculation. Comparing against it tells
	 * each step whether its operands moved. Clearing it makes every value look changed, so the
	 * next pass recomputes everything.
	 */
	private FieldMap originalValues;
	/**
	 * Series code seen by the last recalculation. The series validator compares against it to
	 * detect a real series change.
	 */
	private String originalSeries;
	private CodeTable dueDatesTable;
	/**
	 * Positional rows built from the selected delivery notes and jobs. They are sent as the first
	 * two procedure arguments in both the preview and the posting calls.
	 */
	private XArray batchHeaderRows;
	private XArray batchDetailRows;
	/**
	 * Every column the preview row returns after FACTURATOT, kept in column order and appended to
	 * the posting array between the internal observations and the due dates.
	 */
	private XArray totalInvoiceRows;
	final ManualInvoicingDialog outerForm;
	/**
	 * Points at whichever shipping or packaging column field applyVatSettings selected.
	 * saveInvoice writes PORTES/EMBALAJES into it and recalculateTotals reads it back.
	 */
	private DecimalField shippingSelected;
	private DecimalField packagingSelected;

	/**
	 * Creates every field before the set-up calls, because those calls reference the fields. The
	 * set-up order matters: bindVatSeries (called from buildValueBindings) creates vatRateFields,
	 * the two table builders create the tables, and buildLayout places all of them and records the
	 * tab indexes.
	 */
	SalesInvoiceForm2(ManualInvoicingDialog outerForm, AppContext context) {
		super(context, "Recepción Factura");
		this.outerForm = outerForm;
		this.customerBalanceField = new NumberField(outerForm.dataSource.getCustomerCodeLength());
		this.customerNoteField = new TextField(40);
		this.observationsArea = new TextAreaPanel();
		this.customerField = new NumberField(outerForm.dataSource.getCustomerCodeLength());
		this.customerNameField = new TextField(40);
		this.invoiceDateField = new DateField();
		this.invoiceTimeField = new TimeField();
		// Derives the fiscal year from the invoice date each time it is read, so it always follows
		// the date field. It yields null while no date is entered.
		this.yearField = () -> {
			XDate date = invoiceDateField.getDate();
			return date == null ? null : outerForm.dataSource.getYear(date);
		};
		this.seriesField = new TextField(2);
		this.seriesNameField = new TextField(30);
		this.seriesTypeField = new MutableValueHolder();
		this.vatRateFields = new VatAmountField[4];
		this.invoiceNumberField = new NumberField(6);
		this.duplicateNumberField = new MutableValueHolder();
		this.currencyField = new NumberField(2);
		this.currencyNameField = new TextField(20);
		this.exchangeRateField = new DateField();
		this.paymentMethodField = new NumberField(2);
		this.paymentMethodNameField = new TextField(30);
		this.paymentTypeField = new MutableValueHolder();
		this.paymentDaysField = new MutableValueHolder();
		this.dueDateInitialDay1 = new MutableValueHolder();
		this.dueDateInitialMonth1 = new MutableValueHolder();
		this.dueDateFinalDay1 = new MutableValueHolder();
		this.dueDateFinalMonth1 = new MutableValueHolder();
		this.dueDateInitialDay2 = new MutableValueHolder();
		this.dueDateInitialMonth2 = new MutableValueHolder();
		this.dueDateFinalDay2 = new MutableValueHolder();
		this.dueDateFinalMonth2 = new MutableValueHolder();
		this.dueDateFixedDay1 = new MutableValueHolder();
		this.dueDateFixedDay2 = new MutableValueHolder();
		this.counterpartAccountField = new AccountField(outerForm.dataSource);
		this.counterpartNameField = new TextField(40);
		this.imputationField = new TextField(4);
		this.imputationNameField = new TextField(30);
		this.exchangeRateInput = new DecimalField(9, 6, false);
		this.commercialDiscountField = new DecimalField(4, 2, false);
		this.specialDiscountField = new DecimalField(4, 2, false);
		this.promptPaymentDiscountField = new DecimalField(4, 2, false);
		this.grossAmountX = new DecimalField(9, 2);
		this.grossAmount1 = new DecimalField(9, 2);
		this.grossAmount2 = new DecimalField(9, 2);
		this.grossAmount3 = new DecimalField(9, 2);
		this.grossAmount4 = new DecimalField(9, 2);
		this.commercialDiscountX = new DecimalField(9, 2);
		this.commercialDiscount1 = new DecimalField(9, 2);
		this.commercialDiscount2 = new DecimalField(9, 2);
		this.commercialDiscount3 = new DecimalField(9, 2);
		this.commercialDiscount4 = new DecimalField(9, 2);
		this.specialDiscountX = new DecimalField(9, 2);
		this.specialDiscount1 = new DecimalField(9, 2);
		this.specialDiscount2 = new DecimalField(9, 2);
		this.specialDiscount3 = new DecimalField(9, 2);
		this.specialDiscount4 = new DecimalField(9, 2);
		this.promptPaymentX = new DecimalField(9, 2);
		this.promptPayment1 = new DecimalField(9, 2);
		this.promptPayment2 = new DecimalField(9, 2);
		this.promptPayment3 = new DecimalField(9, 2);
		this.promptPayment4 = new DecimalField(9, 2);
		this.financeRateField = new DecimalField(4, 2, false);
		this.financeExpenseField = new DecimalField(9, 2);
		this.shippingX = new DecimalField(9, 2);
		this.shipping1 = new DecimalField(9, 2);
		this.shipping2 = new DecimalField(9, 2);
		this.shipping3 = new DecimalField(9, 2);
		this.shipping4 = new DecimalField(9, 2);
		this.packagingX = new DecimalField(9, 2);
		this.packaging1 = new DecimalField(9, 2);
		this.packaging2 = new DecimalField(9, 2);
		this.packaging3 = new DecimalField(9, 2);
		this.packaging4 = new DecimalField(9, 2);
		this.taxBaseX = new DecimalField(9, 2);
		this.taxBase1 = new DecimalField(9, 2);
		this.taxBase2 = new DecimalField(9, 2);
		this.taxBase3 = new DecimalField(9, 2);
		this.taxBase4 = new DecimalField(9, 2);
		this.vatAmount1 = new DecimalField(9, 2);
		this.vatAmount2 = new DecimalField(9, 2);
		this.vatAmount3 = new DecimalField(9, 2);
		this.vatAmount4 = new DecimalField(9, 2);
		this.surcharge1 = new DecimalField(9, 2);
		this.surcharge2 = new DecimalField(9, 2);
		this.surcharge3 = new DecimalField(9, 2);
		this.surcharge4 = new DecimalField(9, 2);
		this.withholdingBaseField = new DecimalField(9, 2);
		this.withholdingRateField = new DecimalField(4, 2, false);
		this.withholdingAmountField = new DecimalField(9, 2);
		this.invoiceTotalField = new DecimalField(9, 2);
		this.totalToPayField = new DecimalField(9, 2);
		this.dueDatesTotalField = new DecimalField(9, 2);
		this.dueDatesSumField = new DecimalField(9, 2);
		this.remainderField = new DecimalField(9, 2);
		this.autoNumberingCheck = new CheckBox("Numeración automática");
		this.postEntryCheck = new CheckBox("Registrar asiento");
		this.postCollectionsCheck = new CheckBox("Registrar cobros");
		this.confirmDueDatesCheck = new CheckBox("Confirmar vencimientos");
		this.correctionReasonField = new TextAreaPanel();
		this.internalObservationsField = new TextAreaPanel();
		this.mainTabs = new TabbedPane();
		this.batchHeaderRows = new XArray();
		this.batchDetailRows = new XArray();
		this.totalInvoiceRows = new XArray();
		// With auto-close off, the dialog stays open after accept until closeForm is called
		// explicitly.
		this.setResizable(true);
		this.setAutoClose(false);
		this.buildValueBindings();
		this.addListeners();
		this.initDueDatesTable();
		this.initRectifiedTable();
		this.buildLayout();
	}

	private void buildValueBindings() {
		// Keys are column names of the procedure result. The same names appear as operands in the
		// formula strings of recalculateAmounts, so renaming one here breaks those formulas.
		this.invoiceValues = new FieldMap();
		this.invoiceValues.add("BRUTOX", this.grossAmountX);
		this.invoiceValues.add("BRUTO1", this.grossAmount1);
		this.invoiceValues.add("BRUTO2", this.grossAmount2);
		this.invoiceValues.add("BRUTO3", this.grossAmount3);
		this.invoiceValues.add("BRUTO4", this.grossAmount4);
		// Slots hold gross amounts per VAT column that are subject to equivalence surcharge.
		// saveInvoice fills them straight from the preview row, and no field displays them.
		this.invoiceValues.addSlot("BRUREC1");
		this.invoiceValues.addSlot("BRUREC2");
		this.invoiceValues.addSlot("BRUREC3");
		this.invoiceValues.addSlot("BRUREC4");
		this.invoiceValues.add("DTOCOM", this.commercialDiscountField);
		this.invoiceValues.add("IDCOMX", this.commercialDiscountX);
		this.invoiceValues.add("IDCOM1", this.commercialDiscount1);
		this.invoiceValues.add("IDCOM2", this.commercialDiscount2);
		this.invoiceValues.add("IDCOM3", this.commercialDiscount3);
		this.invoiceValues.add("IDCOM4", this.commercialDiscount4);
		this.invoiceValues.add("DTOESP", this.specialDiscountField);
		this.invoiceValues.add("IDESPX", this.specialDiscountX);
		this.invoiceValues.add("IDESP1", this.specialDiscount1);
		this.invoiceValues.add("IDESP2", this.specialDiscount2);
		this.invoiceValues.add("IDESP3", this.specialDiscount3);
		this.invoiceValues.add("IDESP4", this.specialDiscount4);
		this.invoiceValues.add("DTOPPAG", this.promptPaymentDiscountField);
		this.invoiceValues.add("IDPPAGX", this.promptPaymentX);
		this.invoiceValues.add("IDPPAG1", this.promptPayment1);
		this.invoiceValues.add("IDPPAG2", this.promptPayment2);
		this.invoiceValues.add("IDPPAG3", this.promptPayment3);
		this.invoiceValues.add("IDPPAG4", this.promptPayment4);
		this.invoiceValues.add("PGASFIN", this.financeRateField);
		this.invoiceValues.add("GASTOSF", this.financeExpenseField);
		this.invoiceValues.add("PORTESX", this.shippingX);
		this.invoiceValues.add("PORTES1", this.shipping1);
		this.invoiceValues.add("PORTES2", this.shipping2);
		this.invoiceValues.add("PORTES3", this.shipping3);
		this.invoiceValues.add("PORTES4", this.shipping4);
		this.invoiceValues.add("EMBALAJESX", this.packagingX);
		this.invoiceValues.add("EMBALAJES1", this.packaging1);
		this.invoiceValues.add("EMBALAJES2", this.packaging2);
		this.invoiceValues.add("EMBALAJES3", this.packaging3);
		this.invoiceValues.add("EMBALAJES4", this.packaging4);
		this.invoiceValues.add("BIMX", this.taxBaseX);
		this.invoiceValues.add("BIM1", this.taxBase1);
		this.invoiceValues.add("BIM2", this.taxBase2);
		this.invoiceValues.add("BIM3", this.taxBase3);
		this.invoiceValues.add("BIM4", this.taxBase4);
		this.invoiceValues.add("IVAIMP1", this.vatAmount1);
		this.invoiceValues.add("IVAIMP2", this.vatAmount2);
		this.invoiceValues.add("IVAIMP3", this.vatAmount3);
		this.invoiceValues.add("IVAIMP4", this.vatAmount4);
		this.invoiceValues.addSlot("RECBIM1");
		this.invoiceValues.addSlot("RECBIM2");
		this.invoiceValues.addSlot("RECBIM3");
		this.invoiceValues.addSlot("RECBIM4");
		this.invoiceValues.add("RECIMP1", this.surcharge1);
		this.invoiceValues.add("RECIMP2", this.surcharge2);
		this.invoiceValues.add("RECIMP3", this.surcharge3);
		this.invoiceValues.add("RECIMP4", this.surcharge4);
		this.invoiceValues.add("BASERET", this.withholdingBaseField);
		this.invoiceValues.add("PORRET", this.withholdingRateField);
		this.invoiceValues.add("IMPRET", this.withholdingAmountField);
		// Takes the first snapshot now, so later comparisons have a structure with the same keys.
		this.originalValues = this.invoiceValues.copy();
		// FieldMap positions are 1-based here. Every bound field that is a Swing component becomes
		// read-only; the loop below re-enables only the user inputs.
		for (int index = 1; index <= this.invoiceValues.size(); ++index) {
			ObjectHolder item = this.invoiceValues.getHolder(index);
			if (item instanceof JComponent) {
				((JComponent) item).setEnabled(false);
			}
		}
		this.invoiceTotalField.setEnabled(false);
		this.totalToPayField.setEnabled(false);
		ThrowingRunnable recalcAction = this::recalculateAmounts;
		// These six inputs are the only editable amounts. Editing any of them reruns the full
		// recalculation. The withholding base is also a formula target, so a manual value stays
		// only until a tax base changes.
		for (TextField field : new TextField[]{this.commercialDiscountField, this.specialDiscountField, this.promptPaymentDiscountField, this.financeRateField, this.withholdingBaseField, this.withholdingRateField}) {
			field.setEnabled(true);
			this.addChangeListener(field, recalcAction);
		}
		// Zero defaults keep the cascaded discount and finance computations from multiplying by a
		// missing rate.
		this.setDefaultValue(this.commercialDiscountField, Numbers.ZERO);
		this.setDefaultValue(this.specialDiscountField, Numbers.ZERO);
		this.setDefaultValue(this.promptPaymentDiscountField, Numbers.ZERO);
		this.setDefaultValue(this.financeRateField, Numbers.ZERO);
		this.setInitialValue(this.autoNumberingCheck, true);
		this.setRequired(this.seriesField, "Serie de IVA");
		this.setDefaultValue(this.invoiceDateField, XDate.CURRENT);
		this.setDefaultValue(this.invoiceTimeField, XTime.CURRENT);
		this.setRequired(this.exchangeRateInput, "Cambio");
		this.setRequired(this.paymentMethodField, "Forma de pago");
		// The counterpart account is mandatory only when accounting is active; without accounting
		// it stays optional and is never bound to the account selector.
		if (Session.hasAccounting()) {
			this.setRequired(this.counterpartAccountField, "Contrapartida");
		}
		Settings settings = this.outerForm.dataSource.getSettings();
		this.setInitialValue(this.postEntryCheck, settings.isPostEntry());
		this.setDefaultValue(this.withholdingBaseField, Numbers.ZERO);
		this.setDefaultValue(this.withholdingRateField, settings.getWithholdingRate());
		this.setDefaultValue(this.withholdingAmountField, Numbers.ZERO);
		boolean collectionsEnabled = settings.isPostCollections();
		this.setInitialValue(this.postCollectionsCheck, collectionsEnabled);
		// Confirming due dates is only possible when collections are posted, so it starts
		// unchecked and disabled whenever the collections setting is off.
		this.setInitialValue(this.confirmDueDatesCheck, collectionsEnabled && this.outerForm.context.getOptions().isConfirmDueDates());
		this.confirmDueDatesCheck.setEnabled(collectionsEnabled);
		this.setInitialValue(this.remainderField, Numbers.ZERO);
		this.setInitialValue((ObjectHolder) this.internalObservationsField, null);
		// Looks up an existing invoice by year, series and number. The CONTIP result is what the
		// number validator checks for duplicates.
		FieldMap serieFields = new FieldMap();
		serieFields.add("ANYO", this.yearField);
		serieFields.add("SERIE", this.seriesField);
		serieFields.add("NUMERO", this.invoiceNumberField);
		serieFields.add("CONTIP", this.duplicateNumberField);
		this.bindLookup("ANYO,SERIE,NUMERO", serieFields, "IVAREP");
		FieldMap paymentFields = new FieldMap();
		paymentFields.add("CODIGO", this.paymentMethodField);
		paymentFields.add("NOMBRE", this.paymentMethodNameField);
		paymentFields.add("TIPO", this.paymentTypeField);
		paymentFields.add("DIASVEN", this.paymentDaysField);
		this.bindCatalogLookup("CODIGO", paymentFields, "FORMASPAGO", "Forma de pago");
		this.bindVatSeries();
		if (Session.hasAccounting()) {
			AccountSelector.bind(this, this.counterpartAccountField, this.counterpartNameField, this.imputationField, "Cuenta");
			this.bindCodeName(this.imputationField, this.imputationNameField, "IMPUTACIONES", "Imputación");
		}
		this.setRequired(this.customerField, "Cliente a facturar");
		// The constant "C" is shared by the customer and contact lookups as the TIPO key, so both
		// resolve customer records.
		ConstantValueHolder clientTypeHolder = new ConstantValueHolder("C");
		FieldMap customerFields = new FieldMap();
		customerFields.add("CODIGO", this.customerField);
		customerFields.add("TIPO", clientTypeHolder);
		// Customer withholding rate flows into withholdingRateField, with the settings rate as the
		// fallback.
		customerFields.add("PORRET", new DefaultChainedValueHolder(this.withholdingRateField, settings.getWithholdingRate()));
		customerFields.add("VACINID1", this.dueDateInitialDay1);
		customerFields.add("VACINIM1", this.dueDateInitialMonth1);
		customerFields.add("VACFIND1", this.dueDateFinalDay1);
		customerFields.add("VACFINM1", this.dueDateFinalMonth1);
		customerFields.add("VACINID2", this.dueDateInitialDay2);
		customerFields.add("VACINIM2", this.dueDateInitialMonth2);
		customerFields.add("VACFIND2", this.dueDateFinalDay2);
		customerFields.add("VACFINM2", this.dueDateFinalMonth2);
		customerFields.add("DFPAGO1", this.dueDateFixedDay1);
		customerFields.add("DFPAGO2", this.dueDateFixedDay2);
		this.bindEntityLookup("CODIGO", customerFields, "CLIENTES", "Cliente a facturar");
		FieldMap contactFields = new FieldMap();
		contactFields.add("TIPO", clientTypeHolder);
		contactFields.add("CODIGO", this.customerField);
		contactFields.add("NOMBREF", this.customerNameField);
		this.bindLookup("TIPO,CODIGO", contactFields, "CONTACTOS");
		this.bindLinkedLookup("CODIGO", contactFields, "CLIENTES");
		// Runs when the series is validated. A changed series clears the snapshot and
		// recalculates, so VAT bases are treated as changed and VAT is recomputed with the new
		// series rates.
		this.addValidator(this.seriesField, () -> {
			String serie = seriesField.getStringValue();
			if (!ObjectEquality.isEqual(serie, originalSeries)) {
				originalValues.clearValues();
				recalculateAmounts();
			}
			if (serie == null) {
				return;
			}
			// A null series returned above, so the type is only inspected once a series is
			// entered.
			if (seriesTypeField.getObject().equals("X")) {
				throw new SQLException("La serie de IVA no debe ser de tipo 'rectificada'.");
			}
			refreshCorrectionState();
		});
		// A number is required only when automatic numbering is off. A duplicate is reported as
		// year-series.number, built from the current field values.
		this.addValidator(this.invoiceNumberField, () -> {
			if (!autoNumberingCheck.isSelected() && invoiceNumberField.getObject() == null) {
				throw new ValidationException("Nº de factura");
			}
			if (duplicateNumberField.getObject() != null) {
				String invoiceLabel = yearField.getObject() + "-" + seriesField.getObject() + "." + invoiceNumberField.getObject();
				throw new SQLException("Ya existe la factura: " + invoiceLabel);
			}
		});
		// Applies to the whole form. On the due-dates tab the due amounts must add up exactly to
		// the total to pay, and a correction invoice needs at least one rectified invoice row.
		this.addFormValidator(() -> {
			if (mainTabs.getSelectedIndex() == observationsTabIndex && !ObjectEquality.isEqual(remainderField.getObject(), Numbers.ZERO)) {
				throw new SQLException("La suma de los importes de los vencimientos no coincide con el total a pagar.");
			}
			if (correctionReasonField.isEnabled() && rectifiedInvoicesTable.getRowCount() == 0) {
				throw new SQLException("Es necesario indicar las facturas rectificadas.");
			}
		});
	}

	private void bindVatSeries() {
		Settings settings = this.outerForm.dataSource.getSettings();
		FieldMap serieFields = new FieldMap();
		serieFields.add("CODIGO", this.seriesField);
		serieFields.add("NOMBRE", this.seriesNameField);
		serieFields.add("TIPOFAC", this.seriesTypeField);
		// The series' counterpart account is chained into the counterpart field, with no fallback
		// value.
		serieFields.add("CONTRAP", new DefaultChainedValueHolder(this.counterpartAccountField, null));
		// Each rate field starts at the settings rate for its VAT type and is then overwritten by
		// the series' IVAPOR1 to IVAPOR4 columns when the series is looked up.
		for (int index = 1; index <= 4; ++index) {
			this.vatRateFields[index - 1] = new VatAmountField(settings.getVatType(index).getRate());
			serieFields.add("IVAPOR" + index, this.vatRateFields[index - 1]);
		}
		this.bindCatalogLookup("CODIGO", serieFields, "IVASREP", "Serie de IVA");
	}

	/**
	 * Despite the name, returns the VAT percentage held in the rate field of column index (1 to
	 * 4). The caller must pass 1 to 4, or the array index fails.
	 */
	private BigDecimal vatBase(int index) {
		return this.vatRateFields[index - 1].getAmount();
	}

	/**
	 * Returns the settings surcharge percentage for VAT type index. It does not depend on the
	 * series.
	 */
	private BigDecimal vatRate(int index) {
		return this.outerForm.dataSource.getSettings().getVatType(index).getSurchargeRate();
	}

	/**
	 * Keeps the correction tab, reason text and rectified table in step with the series type,
	 * where only "R" enables them.
	 */
	private void refreshCorrectionState() {
		boolean equals = "R".equals(this.seriesTypeField.getObject());
		// The default reason is inserted only on the transition from disabled to enabled, so a
		// reason the user already typed is not overwritten on later validations.
		if (equals && !this.correctionReasonField.isEnabled()) {
			this.correctionReasonField.setObject((Object) this.outerForm.dataSource.getSettings().getCorrectionReason());
		}
		this.correctionReasonField.setEnabled(equals);
		this.rectifiedInvoicesTable.setEnabled(equals);
		this.mainTabs.setEnabledAt(this.correctionTabIndex, equals);
		// Leaving correction mode drops any rectified rows and the reason, so none are sent when
		// posting.
		if (!equals) {
			this.rectifiedInvoicesTable.clearRows();
			this.correctionReasonField.setObject(null);
		}
	}

	/**
	 * Does nothing while the due-dates tab is selected, so the confirmation step keeps its rows.
	 * Otherwise it restores the initial values, clears the snapshot and series memory so
	 * recalculateAmounts rebuilds every derived amount, and focuses the first discount rate.
	 */
	@Override
	public void resetForm() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		if (this.mainTabs.getSelectedIndex() != this.observationsTabIndex) {
			this.dueDatesTable.clearRows();
			super.resetForm();
			// The series and date are flagged as changed so their dependent handling runs again
			// after the reset; an empty series is left alone.
			if (this.seriesField.getObject() != null) {
				this.seriesField.setChanged(true);
			}
			this.invoiceDateField.setChanged(true);
			this.originalValues.clearValues();
			this.originalSeries = null;
			this.recalculateAmounts();
			FormUtils.focus(this.commercialDiscountField);
		}
	}

	/**
	 * Wires the listeners that couple check boxes to the fields they govern and locks the fields
	 * that only the preview fills.
	 */
	private void addListeners() {
		this.autoNumberingCheck.addItemListener(event -> {
			boolean selected = this.autoNumberingCheck.isSelected();
			this.invoiceNumberField.setEnabled(!selected);
			if (selected) {
				this.invoiceNumberField.setObject(null);
			} else {
				// Switching to manual numbering flags the series as changed, presumably so the
				// invoice number is checked again.
				this.seriesField.setChanged(true);
			}
		});
		// Constructed only for its effect of linking currency, invoice date, exchange rate and
		// rate date. The instance is not kept.
		new ExchangeRateLinker(this, this.currencyField, this.invoiceDateField, this.exchangeRateInput, this.exchangeRateField);
		this.invoiceNumberField.setEnabled(false);
		this.customerBalanceField.setEnabled(false);
		this.customerNoteField.setEnabled(false);
		this.observationsArea.setEnabled(false);
		this.currencyField.setEnabled(false);
		this.currencyNameField.setEnabled(false);
		this.exchangeRateField.setEnabled(false);
		// Keeps the invariant that due dates can only be confirmed while collections are posted.
		// Unchecking collections also unchecks confirmation.
		this.postCollectionsCheck.addItemListener(event -> {
			boolean selected = this.postCollectionsCheck.isSelected();
			this.confirmDueDatesCheck.setEnabled(selected);
			if (!selected) {
				this.confirmDueDatesCheck.setSelected(false);
			}
		});
	}

	private void initDueDatesTable() {
		// Column positions are 1-based: 1 is the date and 2 the amount, matching getCell in
		// recalculateDueDates and collectDueDates.
		CodeTable table = this.dueDatesTable = new CodeTable(this.getDataContext());
		table.addDateColumn("FECHA", "Fecha");
		table.addDecimalColumn("IMPORTE", "Importe", 12, 2);
		// Every table edit recomputes the totals shown beside it, which the form validator checks
		// through remainderField.
		table.setChangeAction(this::recalculateDueDates);
		this.dueDatesTable.build();
	}

	private void recalculateDueDates() {
		// Empty amount cells are skipped. For example, a total to pay of 100.00 with rows of 60.00
		// and 30.00 gives a sum of 90.00 and a remainder of 10.00, which blocks the form validator
		// until it reaches zero.
		BigDecimal totalToPay = this.totalToPayField.getDecimal();
		BigDecimal sum = Numbers.ZERO;
		int rowCount = this.dueDatesTable.getRowCount();
		for (int index = 0; index < rowCount; ++index) {
			BigDecimal value = (BigDecimal) this.dueDatesTable.getCell(index, 2);
			if (value != null) {
				sum = sum.add(value);
			}
		}
		this.dueDatesTotalField.setObject((Object) totalToPay);
		this.dueDatesSumField.setObject((Object) sum);
		this.remainderField.setObject((Object) totalToPay.subtract(sum));
	}

	/**
	 * Returns null, not an empty array, when there are no rows. The posting array therefore
	 * carries null when due dates were not confirmed.
	 */
	private XArray collectDueDates() {
		int rowCount = this.dueDatesTable.getRowCount();
		if (rowCount == 0) {
			return null;
		}
		XArray array = new XArray(rowCount);
		for (int index = 0; index < rowCount; ++index) {
			XArray array1 = new XArray(2);
			array1.add(this.dueDatesTable.getCell(index, 1));
			array1.add(this.dueDatesTable.getCell(index, 2));
			array.add(array1);
		}
		return array;
	}

	private void initRectifiedTable() {
		this.rectifiedInvoicesTable = new CodeTable(this.getDataContext());
		this.rectifiedInvoicesTable.addNumberColumn("ANYO", "Año", 4);
		this.rectifiedInvoicesTable.addTextColumn("SERIE", "S", 2);
		this.rectifiedInvoicesTable.addNumberColumn("NUMERO", "Nº", 6);
		// Each row binds its year, series and number against IVAREP with a mandatory lookup. The
		// function's return value is unused, so it returns null.
		this.rectifiedInvoicesTable.setRowLookup((Function<FieldMap, Object>) rowFields -> {
			this.rectifiedInvoicesTable.bindLookup("ANYO,SERIE,NUMERO", rowFields, "IVAREP", "Factura rectificada", true);
			return null;
		});
	}

	private XArray collectRectifiedInvoices() {
		int rowCount = this.rectifiedInvoicesTable.getRowCount();
		// Unlike collectDueDates, always returns an array, empty when there are no rows.
		XArray array = new XArray(rowCount);
		for (int index = 0; index < rowCount; ++index) {
			XArray array1 = new XArray(3);
			array1.add(this.rectifiedInvoicesTable.getColumnValue(index, "ANYO"));
			array1.add(this.rectifiedInvoicesTable.getColumnValue(index, "SERIE"));
			array1.add(this.rectifiedInvoicesTable.getColumnValue(index, "NUMERO"));
			array.add(array1);
		}
		return array;
	}

	/**
	 * Builds the header, currency and register panels, the amounts grid and the tab set. The tab
	 * order fixes the indexes stored in correctionTabIndex and observationsTabIndex.
	 */
	private void buildLayout() {
		FormPanel2 headerPanel = new FormPanel2();
		headerPanel.setBorder(new FormBorder());
		headerPanel.addLine("", this.autoNumberingCheck);
		headerPanel.addCodeLine("Serie de IVA:", this.seriesField, this.seriesNameField);
		headerPanel.addLine("Fecha de factura:", this.invoiceDateField);
		headerPanel.append(" Hora:", this.invoiceTimeField);
		headerPanel.addLine("Nº de factura:", this.invoiceNumberField);
		FormPanel2 currencyPanel = new FormPanel2();
		currencyPanel.setBorder(new FormBorder());
		currencyPanel.addCodeLine("Moneda:", this.currencyField, this.currencyNameField);
		// With accounting, the exchange rate shares a line with the currency and the counterpart
		// and imputation lines are added. Without accounting those fields are never placed, and a
		// gap keeps the spacing.
		if (Session.hasAccounting()) {
			currencyPanel.appendLabel(" Cambio:");
			currencyPanel.appendComponent(this.exchangeRateInput);
			currencyPanel.appendComponent(this.exchangeRateField);
			currencyPanel.addCodeLine("Contrapartida:", this.counterpartAccountField, this.counterpartNameField);
			currencyPanel.addCodeLine("Imputación:", this.imputationField, this.imputationNameField);
		} else {
			currencyPanel.addCodeLine("Cambio:", this.exchangeRateInput, this.exchangeRateField);
			currencyPanel.addGap(4);
		}
		currencyPanel.addCodeLine("Forma de pago:", this.paymentMethodField, this.paymentMethodNameField);
		currencyPanel.addCodeLine("Cliente a facturar:", this.customerField, this.customerNameField);
		currencyPanel.setIcon(AppIcons.FORM);
		this.setFocusField(this.customerField);
		FormPanel2 registerPanel = new FormPanel2();
		registerPanel.setBorder(new FormBorder());
		registerPanel.addTitle("Registro de IVA");
		registerPanel.addGap(4);
		if (Session.hasAccounting()) {
			registerPanel.addComponentLine(this.postEntryCheck);
		}
		registerPanel.addComponentLine(this.postCollectionsCheck);
		registerPanel.addComponentLine(this.confirmDueDatesCheck);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(headerPanel, "West");
		panel.add(registerPanel, "Center");
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(panel, "North");
		panel1.add(currencyPanel, "Center");
		FormPanel2 customerPanel = new FormPanel2();
		customerPanel.setBorder(new FormBorder());
		customerPanel.addCodeLine("Cliente:", this.customerBalanceField, this.customerNoteField);
		FormPanel2 amountsPanel = new FormPanel2();
		amountsPanel.startGrid();
		// Grid columns run blank label, exempt "Exento" (the X fields), then VAT columns 1 to 4,
		// each headed by its rate field. Every amount row below uses that same column order.
		amountsPanel.addPaddedTextCell("", 2, 2, 0);
		amountsPanel.addTextCell("Exento", 2, 2);
		for (int index = 0; index < 4; ++index) {
			amountsPanel.addCell(this.vatRateFields[index], 2, 2);
		}
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Importes brutos:", 4), 2, 2, 2);
		amountsPanel.addCell(this.grossAmountX, 1, 1);
		amountsPanel.addCell(this.grossAmount1, 1, 1);
		amountsPanel.addCell(this.grossAmount2, 1, 1);
		amountsPanel.addCell(this.grossAmount3, 1, 1);
		amountsPanel.addCell(this.grossAmount4, 2, 1);
		amountsPanel.nextRow();
		amountsPanel.addCell(new JLabel("Dto. comercial:", 4), 2, 0);
		amountsPanel.addCell(this.commercialDiscountField, 1, 1);
		amountsPanel.addCell(this.commercialDiscountX, 1, 1);
		amountsPanel.addCell(this.commercialDiscount1, 1, 1);
		amountsPanel.addCell(this.commercialDiscount2, 1, 1);
		amountsPanel.addCell(this.commercialDiscount3, 1, 1);
		amountsPanel.addCell(this.commercialDiscount4, 2, 1);
		amountsPanel.nextRow();
		amountsPanel.addCell(new JLabel("Dto. especial:", 4), 2, 0);
		amountsPanel.addCell(this.specialDiscountField, 1, 1);
		amountsPanel.addCell(this.specialDiscountX, 1, 1);
		amountsPanel.addCell(this.specialDiscount1, 1, 1);
		amountsPanel.addCell(this.specialDiscount2, 1, 1);
		amountsPanel.addCell(this.specialDiscount3, 1, 1);
		amountsPanel.addCell(this.specialDiscount4, 2, 1);
		amountsPanel.nextRow();
		amountsPanel.addCell(new JLabel(" D. pronto pago:", 4), 2, 2);
		amountsPanel.addCell(this.promptPaymentDiscountField, 1, 1);
		amountsPanel.addCell(this.promptPaymentX, 1, 1);
		amountsPanel.addCell(this.promptPayment1, 1, 2);
		amountsPanel.addCell(this.promptPayment2, 1, 2);
		amountsPanel.addCell(this.promptPayment3, 1, 2);
		amountsPanel.addCell(this.promptPayment4, 2, 2);
		amountsPanel.nextRow();
		amountsPanel.addCell(new JLabel("Gastos finan:", 4), 2, 2);
		amountsPanel.addCell(this.financeRateField, 1, 2);
		amountsPanel.addCell(this.financeExpenseField, 2, 1);
		amountsPanel.addPaddedTextCell("", 4, 2, 2);
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Portes:", 4), 2, 2, 2);
		amountsPanel.addCell(this.shippingX, 1, 1);
		amountsPanel.addCell(this.shipping1, 1, 1);
		amountsPanel.addCell(this.shipping2, 1, 1);
		amountsPanel.addCell(this.shipping3, 1, 1);
		amountsPanel.addCell(this.shipping4, 2, 1);
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Embalajes:", 4), 2, 2, 2);
		amountsPanel.addCell(this.packagingX, 1, 2);
		amountsPanel.addCell(this.packaging1, 1, 2);
		amountsPanel.addCell(this.packaging2, 1, 2);
		amountsPanel.addCell(this.packaging3, 1, 2);
		amountsPanel.addCell(this.packaging4, 2, 2);
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Bases imponibles:", 4), 2, 2, 2);
		amountsPanel.addCell(this.taxBaseX, 1, 2);
		amountsPanel.addCell(this.taxBase1, 1, 2);
		amountsPanel.addCell(this.taxBase2, 1, 2);
		amountsPanel.addCell(this.taxBase3, 1, 2);
		amountsPanel.addCell(this.taxBase4, 2, 2);
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Importes de IVA:", 4), 3, 2, 0);
		amountsPanel.addCell(this.vatAmount1, 1, 1);
		amountsPanel.addCell(this.vatAmount2, 1, 1);
		amountsPanel.addCell(this.vatAmount3, 2, 1);
		amountsPanel.addCell(this.vatAmount4, 2, 1);
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Importes de recargo de equivalencia:", 4), 3, 2, 2);
		amountsPanel.addCell(this.surcharge1, 1, 2);
		amountsPanel.addCell(this.surcharge2, 1, 2);
		amountsPanel.addCell(this.surcharge3, 2, 2);
		amountsPanel.addCell(this.surcharge4, 2, 2);
		amountsPanel.nextRow();
		amountsPanel.addPaddedTextCell("", 2, 2, 0);
		amountsPanel.addTextCell("Base", 2, 2);
		amountsPanel.addTextCell("%", 2, 2);
		amountsPanel.addTextCell("Importe", 2, 2);
		JLabel label = new JLabel("Total factura:", 4);
		label.setFont(FormUtils.BOLD_FONT);
		amountsPanel.addCell(label, 2, 0);
		amountsPanel.addCell(this.invoiceTotalField, 2, 1);
		amountsPanel.nextRow();
		amountsPanel.addPaddedCell(new JLabel("Retención:", 4), 2, 2, 2);
		amountsPanel.addCell(this.withholdingBaseField, 1, 2);
		amountsPanel.addCell(this.withholdingRateField, 1, 2);
		amountsPanel.addCell(this.withholdingAmountField, 2, 2);
		amountsPanel.addCell(new JLabel("Total a pagar:", 4), 2, 2);
		amountsPanel.addCell(this.totalToPayField, 2, 2);
		FormUtils.linkFocus(this.withholdingRateField, new JComponent[]{this.invoiceDateField});
		FormPanel2 totalsPanel = new FormPanel2();
		totalsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		totalsPanel.addLine("Total a pagar:", this.dueDatesTotalField);
		totalsPanel.addLine("Total vencimientos:", this.dueDatesSumField);
		totalsPanel.addLine("Resto:", this.remainderField);
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(new EmptyBorder(2, 2, 2, 2));
		panel2.add(this.dueDatesTable, "West");
		panel2.add(totalsPanel, "Center");
		this.mainTabs.add("Importes", amountsPanel);
		this.mainTabs.add("Datos", panel1);
		// The count is read before adding, so it equals the index of the tab added next.
		this.correctionTabIndex = this.mainTabs.getTabCount();
		this.mainTabs.add("Rectificativa", this.buildCorrectionPanel());
		this.mainTabs.add("Observ.", this.internalObservationsField);
		this.mainTabs.add("Obs. cliente", this.observationsArea);
		this.observationsTabIndex = this.mainTabs.getTabCount();
		this.mainTabs.add("Vencimientos", panel2);
		// The due-dates tab stays disabled; accept only reaches it through the confirmation step.
		this.mainTabs.setEnabledAt(this.observationsTabIndex, false);
		JPanel panel3 = new JPanel(new BorderLayout());
		panel3.add(customerPanel, "North");
		panel3.add(this.mainTabs, "Center");
		this.getContentPane().add(panel3);
	}

	/**
	 * Places the rectified invoices table on the left and the correction reason on the right, each
	 * under its own caption.
	 */
	private JComponent buildCorrectionPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(0, 0, 1, 0));
		panel.add(new JLabel(" Facturas rectificadas:"), "North");
		panel.add(this.rectifiedInvoicesTable, "Center");
		JPanel panel1 = new JPanel(new BorderLayout());
		panel1.add(new JLabel(" Motivo de la rectificación:"), "North");
		panel1.add(this.correctionReasonField, "Center");
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(new EmptyBorder(4, 0, 0, 0));
		panel2.add(panel, "West");
		panel2.add(panel1, "Center");
		return panel2;
	}

	/**
	 * Accept is a two-step action when due-date confirmation is on. The first call fills the
	 * due-dates table with a computed proposal and leaves the dialog open with the tabs disabled.
	 * The second call, made while the due-dates tab is selected, goes to the else branch, posts
	 * the invoice and closes.
	 */
	@Override @SneakyThrows
	public void accept() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if (this.mainTabs.getSelectedIndex() != this.observationsTabIndex && this.confirmDueDatesCheck.isSelected()) {
			// Fill the due dates tab with the computed proposal and let the user confirm it
			XArray array = DueDateCalculator.calculate(this.invoiceDateField.getDate(), this.totalToPayField.getDecimal(), this.paymentTypeField.getObject() == null ? 0 : ((Integer) this.paymentTypeField.getObject()).intValue(), (String) this.paymentDaysField.getObject(), (Integer) this.dueDateInitialDay1.getObject(), (Integer) this.dueDateInitialMonth1.getObject(), (Integer) this.dueDateFinalDay1.getObject(), (Integer) this.dueDateFinalMonth1.getObject(), (Integer) this.dueDateInitialDay2.getObject(), (Integer) this.dueDateInitialMonth2.getObject(), (Integer) this.dueDateFinalDay2.getObject(), (Integer) this.dueDateFinalMonth2.getObject(), (Integer) this.dueDateFixedDay1.getObject(), (Integer) this.dueDateFixedDay2.getObject());
			// Each proposal row is read as date at position 0 and amount at position 1.
			ArrayList list = new ArrayList(array.size());
			for (XArray array1 : (Iterable<XArray>) array) {
				FieldMap batchRow = this.dueDatesTable.newRow();
				batchRow.put("FECHA", array1.get(0));
				batchRow.put("IMPORTE", array1.get(1));
				list.add(batchRow);
			}
			this.dueDatesTable.setRows(list);
			// Disabling the tab pane keeps the user on the confirmation step until canClose or the
			// posting path re-enables it.
			this.mainTabs.setEnabled(false);
			FormUtils.focus(this.dueDatesTable);
			this.setTitle("Ventas - Facturación manual - Confirmar vencimientos");
		} else {
			// The warning appears only when the check setting is on, the preview row did not
			// report a positive total, the series type is "N" and the invoice total is not zero.
			// Answering "No" returns and leaves the dialog open.
			if (this.outerForm.dataSource.getSettings().isCheckRectifying() && !this.positiveTotal && this.seriesTypeField.getObject().equals("N") && this.invoiceTotalField.getDecimal().compareTo(Numbers.ZERO) != 0 && !Dialogs.confirm(this, "Ventas - Facturación manual", "La serie de IVA debería ser de tipo 'rectificativa' porque todas las líneas de albarán tienen importe menor a cero.\n\n¿Desea continuar?", "Sí", "No", Dialogs.QUESTION)) {
				return;
			}
			this.setBusy(true);
			this.mainTabs.setEnabled(true);
			this.mainTabs.setSelectedIndex(0);
			this.setTitle("Ventas - Facturación manual");
			// Posting happens here, before closing. An exception from recalculateTotals
			// propagates, and closeForm is then not reached.
			this.recalculateTotals();
			this.closeForm();
		}
	}

	@Override
	public boolean canClose() {
		// Closing from the due-dates step only backs out of confirmation: the tabs are re-enabled,
		// focus goes to the first discount rate and the dialog stays open.
		if (this.mainTabs.getSelectedIndex() == this.observationsTabIndex) {
			this.mainTabs.setEnabled(true);
			FormUtils.focus(this.commercialDiscountField);
			this.setTitle("Ventas - Facturación manual");
			return false;
		}
		return true;
	}

	/**
	 * The first list holds delivery note headers and the second job rows, and at least one must be
	 * non-empty. The method runs the preview call, loads the result into the form, sets correction
	 * mode from the list pane's invoice type, then resets and shows the dialog.
	 */
	@SneakyThrows
	void saveInvoice(ArrayList list, ArrayList list1) throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if (list.isEmpty() && list1.isEmpty()) {
			throw new SQLException("No se ha seleccionado albaranes ni trabajos.");
		}
		// Copies the customer code, name and notes shown in the list pane into the read-only
		// header fields.
		this.customerBalanceField.setObject(this.outerForm.listPane.clientCode.getObject());
		this.customerNoteField.setObject(this.outerForm.listPane.clientName.getObject());
		this.observationsArea.setObject(this.outerForm.listPane.clientNotes.getObject());
		this.dueDatesTable.clearRows();
		this.fillBatchHeaders(list);
		this.fillBatchDetails(list1);
		this.runInTransaction(() -> {
			// The procedure name comes from the outer form. A null third argument asks for the
			// preview row, while recalculateTotals passes the filled posting array instead.
			try (PreparedStatement statement = this.getConnection().prepareStatement("CALL " + this.outerForm.getCode() + " (?,?,?)")) {
				statement.setObject(1, this.batchHeaderRows);
				statement.setObject(2, this.batchDetailRows);
				statement.setObject(3, null);
				ResultSet set = statement.executeQuery();
				set.next();
				// Must run before the PORTES/EMBALAJES lines further down, because it chooses
				// which field shippingSelected and packagingSelected point at.
				this.applyVatSettings(set);
				this.applyCurrency(set);
				// setFieldValue also registers each value as the initial value, so the resetForm
				// call at the end keeps these loaded values and does not clear them.
				this.setFieldValue(this.customerField, set.getObject("CLIENTE"));
				this.setFieldValue(this.customerNameField, set.getObject("C.NOMBREF"));
				this.setFieldValue(this.withholdingRateField, set.getObject("PORRET"));
				this.equivalenceSurcharge = set.getBoolean("REQUIV");
				this.positiveTotal = set.getBoolean("POSITIVO");
				this.setFieldValue(this.seriesField, set.getObject("SERIE"));
				this.setFieldValue(this.seriesNameField, set.getObject("S.NOMBRE"));
				this.setFieldValue(this.seriesTypeField, set.getObject("S.TIPOFAC"));
				this.setFieldValue(this.counterpartAccountField, set.getObject("S.CONTRAP"));
				this.setFieldValue(this.counterpartNameField, set.getObject("SC.NOMBRE"));
				this.setFieldValue(this.imputationField, set.getObject("IMPUTACION"));
				this.setFieldValue(this.imputationNameField, set.getObject("I.NOMBRE"));
				for (int index = 1; index <= 4; ++index) {
					this.setFieldValue(this.vatRateFields[index - 1], set.getObject("IVAPOR" + index));
				}
				this.setFieldValue(this.paymentMethodField, set.getObject("FORMAPAGO"));
				this.setFieldValue(this.paymentMethodNameField, set.getObject("F.NOMBRE"));
				this.setFieldValue(this.paymentTypeField, set.getObject("F.TIPO"));
				this.setFieldValue(this.paymentDaysField, set.getObject("DIASVEN"));
				this.setFieldValue(this.dueDateInitialDay1, set.getObject("VACINID1"));
				this.setFieldValue(this.dueDateInitialMonth1, set.getObject("VACINIM1"));
				this.setFieldValue(this.dueDateFinalDay1, set.getObject("VACFIND1"));
				this.setFieldValue(this.dueDateFinalMonth1, set.getObject("VACFINM1"));
				this.setFieldValue(this.dueDateInitialDay2, set.getObject("VACINID2"));
				this.setFieldValue(this.dueDateInitialMonth2, set.getObject("VACINIM2"));
				this.setFieldValue(this.dueDateFinalDay2, set.getObject("VACFIND2"));
				this.setFieldValue(this.dueDateFinalMonth2, set.getObject("VACFINM2"));
				this.setFieldValue(this.dueDateFixedDay1, set.getObject("DFPAGO1"));
				this.setFieldValue(this.dueDateFixedDay2, set.getObject("DFPAGO2"));
				this.setFieldValue(this.commercialDiscountField, set.getObject("DTOCOM"));
				this.setFieldValue(this.specialDiscountField, set.getObject("DTOESP"));
				this.setFieldValue(this.promptPaymentDiscountField, set.getObject("DTOPPAG"));
				this.setFieldValue(this.financeRateField, set.getObject("PGASFIN"));
				this.setFieldValue(this.grossAmountX, set.getObject("BRUTOX"));
				this.setFieldValue(this.grossAmount1, set.getObject("BRUTO1"));
				this.setFieldValue(this.grossAmount2, set.getObject("BRUTO2"));
				this.setFieldValue(this.grossAmount3, set.getObject("BRUTO3"));
				this.setFieldValue(this.grossAmount4, set.getObject("BRUTO4"));
				// The surcharge gross amounts go straight into their slots because no field is
				// bound to them.
				for (int index = 1; index <= 4; ++index) {
					this.invoiceValues.put("BRUREC" + index, set.getObject("BRUREC" + index));
				}
				this.setFieldValue(this.shippingSelected, set.getObject("PORTES"));
				this.setFieldValue(this.packagingSelected, set.getObject("EMBALAJES"));
				// Columns after FACTURATOT are passed back unchanged when the invoice is saved
				int column = set.findColumn("FACTURATOT") + 1;
				int columnCount = set.getMetaData().getColumnCount();
				this.totalInvoiceRows.clear();
				for (int columnIndex = column; columnIndex <= columnCount; ++columnIndex) {
					this.totalInvoiceRows.add(set.getObject(columnIndex));
				}
				// Commits inside the block, after all values are read, so the preview call's work
				// is made permanent before the dialog opens.
				this.getConnection().commit();
			}
		});
		// Correction mode follows the invoice type chosen in the list pane. The rectified rows are
		// always cleared, so each preview starts without any.
		boolean equals = "R".equals(this.outerForm.listPane.invoiceType.getObject());
		if (equals) {
			this.correctionReasonField.setObject((Object) this.outerForm.dataSource.getSettings().getCorrectionReason());
		} else {
			this.correctionReasonField.setObject(null);
		}
		this.correctionReasonField.setEnabled(equals);
		this.rectifiedInvoicesTable.setEnabled(equals);
		this.rectifiedInvoicesTable.clearRows();
		this.mainTabs.setEnabledAt(this.correctionTabIndex, equals);
		this.mainTabs.setEnabled(true);
		this.mainTabs.setSelectedIndex(0);
		this.setTitle("Ventas - Facturación manual");
		// The reset clears the snapshot, so the recalculation inside it derives every discount,
		// base, VAT and total from the values just loaded before the dialog is shown.
		this.resetForm();
		this.showDialog();
	}

	/**
	 * Each delivery note becomes one row of eleven values in a fixed order, which is the
	 * positional layout the procedure reads.
	 */
	private void fillBatchHeaders(ArrayList list) {
		this.batchHeaderRows.clear();
		for (FieldMap batchHeader : (ArrayList<FieldMap>) list) {
			XArray array = new XArray(11);
			this.batchHeaderRows.add(array);
			array.add(batchHeader.getValue("ANYO"));
			array.add(batchHeader.getValue("SERIE"));
			array.add(batchHeader.getValue("NUMERO"));
			array.add(batchHeader.getValue("CLIENTE"));
			array.add(batchHeader.getValue("FORMAPAGO"));
			array.add(batchHeader.getValue("DTOCOM"));
			array.add(batchHeader.getValue("DTOESP"));
			array.add(batchHeader.getValue("DTOPPAG"));
			array.add(batchHeader.getValue("PORTES"));
			array.add(batchHeader.getValue("EMBALAJES"));
			array.add(batchHeader.getValue("TOTALBARAN"));
		}
	}

	/**
	 * Each job becomes one row of fourteen values in the order added below. The procedure reads
	 * them by position, so the order must not change.
	 */
	private void fillBatchDetails(ArrayList list) {
		this.batchDetailRows.clear();
		for (FieldMap batchDetail : (ArrayList<FieldMap>) list) {
			XArray array = new XArray(11);
			this.batchDetailRows.add(array);
			array.add(batchDetail.getValue("ANYO"));
			array.add(batchDetail.getValue("DEPARTAMENTO"));
			array.add(batchDetail.getValue("NUMERO"));
			array.add(batchDetail.getValue("CLIENTE"));
			array.add(batchDetail.getValue("FORMAPAGO"));
			array.add(batchDetail.getValue("DTOCOM"));
			array.add(batchDetail.getValue("DTOESP"));
			array.add(batchDetail.getValue("DTOPPAG"));
			array.add(batchDetail.getValue("IVAFIJO"));
			array.add(batchDetail.getValue("IMPORTEFAC"));
			array.add(batchDetail.getValue("TOTALMAT"));
			array.add(batchDetail.getValue("TOTALMOB"));
			array.add(batchDetail.getValue("PREFACMAT"));
			array.add(batchDetail.getValue("PREFACMOB"));
		}
	}

	/**
	 * Builds the posting array in the exact positional order the procedure expects and calls it
	 * inside a transaction. It then warns when the returned invoice number differs from the one
	 * typed in.
	 */
	private void recalculateTotals() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		// A one-element array carries the number out of the lambda, because locals captured by a
		// lambda must be effectively final.
		Integer[] integers = new Integer[1];
		this.runInTransaction(() -> {
			XArray array = new XArray();
			array.add(this.yearField.getObject());
			array.add(this.seriesField.getObject());
			array.add(this.invoiceNumberField.getObject());
			array.add(this.invoiceDateField.getObject());
			array.add(this.invoiceTimeField.getObject());
			array.add(this.customerField.getObject());
			array.add(this.commercialDiscountField.getObject());
			array.add(this.specialDiscountField.getObject());
			array.add(this.promptPaymentDiscountField.getObject());
			array.add(this.financeRateField.getObject());
			array.add(this.exchangeRateInput.getObject());
			array.add(this.shippingSelected.getObject());
			array.add(this.shippingTier);
			array.add(this.packagingSelected.getObject());
			array.add(this.packagingTier);
			array.add(this.grossAmountX.getDecimal());
			array.add(this.grossAmount1.getObject());
			array.add(this.grossAmount2.getObject());
			array.add(this.grossAmount3.getObject());
			array.add(this.grossAmount4.getObject());
			// Each discount kind is sent as one total across the exempt column and all four VAT
			// columns, not per column.
			array.add(this.commercialDiscountX.getDecimal().add(this.commercialDiscount1.getDecimal()).add(this.commercialDiscount2.getDecimal()).add(this.commercialDiscount3.getDecimal()).add(this.commercialDiscount4.getDecimal()));
			array.add(this.specialDiscountX.getDecimal().add(this.specialDiscount1.getDecimal()).add(this.specialDiscount2.getDecimal()).add(this.specialDiscount3.getDecimal()).add(this.specialDiscount4.getDecimal()));
			array.add(this.promptPaymentX.getDecimal().add(this.promptPayment1.getDecimal()).add(this.promptPayment2.getDecimal()).add(this.promptPayment3.getDecimal()).add(this.promptPayment4.getDecimal()));
			array.add(this.financeExpenseField.getObject());
			array.add(this.taxBaseX.getObject());
			array.add(this.taxBase1.getObject());
			array.add(this.taxBase2.getObject());
			array.add(this.taxBase3.getObject());
			array.add(this.taxBase4.getObject());
			for (int index = 1; index <= 4; ++index) {
				array.add(this.vatBase(index));
			}
			array.add(this.vatAmount1.getObject());
			array.add(this.vatAmount2.getObject());
			array.add(this.vatAmount3.getObject());
			array.add(this.vatAmount4.getObject());
			// Without equivalence surcharge the four surcharge bases are sent as zero, whatever
			// the RECBIM slots contain.
			array.add(this.equivalenceSurcharge ? this.readAmount("RECBIM1") : Numbers.ZERO);
			array.add(this.equivalenceSurcharge ? this.readAmount("RECBIM2") : Numbers.ZERO);
			array.add(this.equivalenceSurcharge ? this.readAmount("RECBIM3") : Numbers.ZERO);
			array.add(this.equivalenceSurcharge ? this.readAmount("RECBIM4") : Numbers.ZERO);
			for (int index = 1; index <= 4; ++index) {
				array.add(this.vatRate(index));
			}
			array.add(this.surcharge1.getObject());
			array.add(this.surcharge2.getObject());
			array.add(this.surcharge3.getObject());
			array.add(this.surcharge4.getObject());
			array.add(this.withholdingBaseField.getObject());
			array.add(this.withholdingRateField.getObject());
			array.add(this.withholdingAmountField.getObject());
			// Without accounting the post-entry flag is sent as null; the check box is then never
			// shown either.
			array.add(Session.hasAccounting() ? this.postEntryCheck.getObject() : null);
			array.add(this.postCollectionsCheck.getObject());
			array.add(this.counterpartAccountField.getObject());
			array.add(this.imputationField.getObject());
			array.add(this.paymentMethodField.getObject());
			array.add(this.dueDateFixedDay1.getObject());
			array.add(this.dueDateFixedDay2.getObject());
			array.add(this.correctionReasonField.getObject());
			array.add(this.internalObservationsField.getObject());
			// The columns saved from the preview row go in here, before the due dates and
			// rectified invoices, keeping every later position fixed.
			array.addAll(this.totalInvoiceRows);
			array.add(this.collectDueDates());
			array.add(this.collectRectifiedInvoices());
			try (PreparedStatement statement = this.getConnection().prepareStatement("CALL " + this.outerForm.getCode() + " (?,?,?)")) {
				statement.setObject(1, this.batchHeaderRows);
				statement.setObject(2, this.batchDetailRows);
				statement.setObject(3, array);
				ResultSet set = statement.executeQuery();
				set.next();
				integers[0] = (Integer) set.getObject("NUMERO");
			}
		});
		// With automatic numbering the field is empty and no warning appears. A typed number is
		// reported when the procedure assigned another one.
		Integer object = (Integer) this.invoiceNumberField.getObject();
		if (object != null && !object.equals(integers[0])) {
			String invoiceLabel = this.yearField.getObject() + "-" + this.seriesField.getObject() + "." + integers[0];
			Dialogs.showMessage(this, "Atención", "Se ha recalculado el número de factura: " + invoiceLabel, "Aceptar", Dialogs.WARNING);
		}
	}

	// Selects the shipping and packaging fields of the configured VAT column and clears them all
	private void applyVatSettings(ResultSet set) throws SQLException {
		// Tiers come from the options and apply only when the preview row's IVA flag is true;
		// otherwise both fall back to the exempt column.
		this.shippingTier = this.outerForm.context.getOptions().getShippingVatType();
		this.packagingTier = this.outerForm.context.getOptions().getPackagingVatType();
		if (!set.getBoolean("IVA")) {
			this.packagingTier = null;
			this.shippingTier = null;
		}
		switch (this.shippingTier == null ? 0 : this.shippingTier) {
			case 0:
				this.shippingSelected = this.shippingX;
				break;
			case 1:
				this.shippingSelected = this.shipping1;
				break;
			case 2:
				this.shippingSelected = this.shipping2;
				break;
			case 3:
				this.shippingSelected = this.shipping3;
				break;
			case 4:
				this.shippingSelected = this.shipping4;
				break;
			// A configured tier outside 0 to 4 aborts the preview with an exception that has no
			// message.
			default:
				throw new SQLException();
		}
		// Going through setFieldValue clears the initial values as well, so only the column chosen
		// above receives the preview amount later.
		this.setFieldValue(this.shippingX, null);
		this.setFieldValue(this.shipping1, null);
		this.setFieldValue(this.shipping2, null);
		this.setFieldValue(this.shipping3, null);
		this.setFieldValue(this.shipping4, null);
		switch (this.packagingTier == null ? 0 : this.packagingTier) {
			case 0:
				this.packagingSelected = this.packagingX;
				break;
			case 1:
				this.packagingSelected = this.packaging1;
				break;
			case 2:
				this.packagingSelected = this.packaging2;
				break;
			case 3:
				this.packagingSelected = this.packaging3;
				break;
			case 4:
				this.packagingSelected = this.packaging4;
				break;
			default:
				throw new SQLException();
		}
		this.setFieldValue(this.packagingX, null);
		this.setFieldValue(this.packaging1, null);
		this.setFieldValue(this.packaging2, null);
		this.setFieldValue(this.packaging3, null);
		this.setFieldValue(this.packaging4, null);
	}

	/**
	 * Loads the currency from the preview row and clears the rate date. The exchange rate is then
	 * fixed or left for the user, depending on the currency code.
	 */
	private void applyCurrency(ResultSet set) throws SQLException {
		Integer object = (Integer) set.getObject("MONEDA");
		this.currencyField.setObject(object);
		this.currencyNameField.setObject(set.getObject("M.NOMBRE"));
		this.exchangeRateField.setObject(null);
		// For currency code 1 the rate is fixed at one and locked. For any other code the rate is
		// blanked and must be entered, because the field is required.
		if (object == 1) {
			this.exchangeRateInput.setObject(Numbers.ONE);
			this.exchangeRateInput.setEnabled(false);
		} else {
			this.exchangeRateInput.setObject(null);
			this.exchangeRateInput.setEnabled(true);
		}
	}

	/**
	 * Sets both the current value and the registered initial value, so a form reset returns to
	 * this value and not to empty.
	 */
	private void setFieldValue(ObjectHolder target, Object value) {
		target.setObject(value);
		this.setInitialValue(target, value);
	}

	/**
	 * Recalculates in dependency order: column discounts, surcharge bases, finance expense, tax
	 * bases, VAT and surcharge, withholding, then totals. The snapshot is refreshed only at the
	 * end, so a value changed early in the pass still counts as changed for the later steps.
	 */
	private void recalculateAmounts() {
		for (String code : new String[]{"X", "1", "2", "3", "4"}) {
			String grossKey = "BRUTO" + code;
			String commercialKey = "IDCOM" + code;
			String specialKey = "IDESP" + code;
			String promptKey = "IDPPAG" + code;
			// Discounts cascade: each one applies to what the previous ones left. For gross
			// 1000.00 with rates 10, 5 and 2, the commercial discount is 100.00, the special
			// discount is 900.00 × 5% = 45.00, and the prompt payment discount is 855.00 × 2% =
			// 17.10.
			this.computeDiscountedSum("+" + grossKey, "DTOCOM", commercialKey);
			this.computeDiscountedSum("+" + grossKey + "-" + commercialKey, "DTOESP", specialKey);
			this.computeDiscountedSum("+" + grossKey + "-" + commercialKey + "-" + specialKey, "DTOPPAG", promptKey);
		}
		// Surcharge bases are always recomputed: the surcharge gross goes through the same
		// three-step cascade, then the shipping and packaging of that VAT column are added.
		for (int index = 1; index <= 4; ++index) {
			BigDecimal decimal = this.readAmount("BRUREC" + index);
			BigDecimal decimal1 = multiplyRounded(decimal, this.readAmount("DTOCOM"));
			BigDecimal decimal2 = decimal.subtract(decimal1);
			BigDecimal decimal3 = multiplyRounded(decimal2, this.readAmount("DTOESP"));
			BigDecimal decimal4 = decimal2.subtract(decimal3);
			BigDecimal decimal5 = multiplyRounded(decimal4, this.readAmount("DTOPPAG"));
			BigDecimal decimal6 = decimal4.subtract(decimal5);
			BigDecimal decimal7 = decimal6
				.add(this.readAmount("PORTES" + index))
				.add(this.readAmount("EMBALAJES" + index));
			this.invoiceValues.put("RECBIM" + index, decimal7);
		}
		// Finance expense is the net amount over all columns (gross minus the three discounts)
		// times the finance rate. It is added only to the exempt tax base.
		this.computeDiscountedSum("+BRUTOX +BRUTO1 +BRUTO2 +BRUTO3 +BRUTO4 -IDCOMX -IDCOM1 -IDCOM2 -IDCOM3 -IDCOM4 -IDESPX -IDESP1 -IDESP2 -IDESP3 -IDESP4 -IDPPAGX -IDPPAG1 -IDPPAG2 -IDPPAG3 -IDPPAG4", "PGASFIN", "GASTOSF");
		// Tax base per column is gross minus its three discounts plus shipping and packaging. With
		// the example above and no extras, column 1 gives 837.90.
		this.applyFormula(this.taxBaseX, "+BRUTOX -IDCOMX -IDESPX -IDPPAGX+GASTOSF +PORTESX +EMBALAJESX");
		this.applyFormula(this.taxBase1, "+BRUTO1 -IDCOM1 -IDESP1 -IDPPAG1+PORTES1 +EMBALAJES1");
		this.applyFormula(this.taxBase2, "+BRUTO2 -IDCOM2 -IDESP2 -IDPPAG2+PORTES2 +EMBALAJES2");
		this.applyFormula(this.taxBase3, "+BRUTO3 -IDCOM3 -IDESP3 -IDPPAG3+PORTES3 +EMBALAJES3");
		this.applyFormula(this.taxBase4, "+BRUTO4 -IDCOM4 -IDESP4 -IDPPAG4+PORTES4 +EMBALAJES4");
		for (int index = 1; index <= 4; ++index) {
			this.computeVatAmount(index);
			this.computeSurchargeAmount(index);
		}
		// Withholding base is the sum of all five tax bases. It is reassigned only when one of
		// them changed, so a manual edit stays until then.
		this.applyFormula(this.withholdingBaseField, "+BIMX +BIM1 +BIM2 +BIM3 +BIM4");
		// Withholding amount is recomputed only when its base or rate changed. For example, 837.90
		// at 15 gives 125.69 after rounding half up.
		this.computeSum("BASERET", "PORRET", "IMPRET");
		this.applyFormula(this.invoiceTotalField, "+BIMX +BIM1 +BIM2 +BIM3 +BIM4+IVAIMP1 +IVAIMP2 +IVAIMP3 +IVAIMP4+RECIMP1 +RECIMP2 +RECIMP3 +RECIMP4");
		// Continuing the example with VAT at 21 (175.96) and no surcharge, the invoice total is
		// 1013.86 and the total to pay is 1013.86 − 125.69 = 888.17.
		this.totalToPayField.setValue(this.invoiceTotalField.getDecimal().subtract(this.withholdingAmountField.getDecimal()));
		// Records this pass as the baseline for the next one, so untouched values are not
		// recomputed.
		this.originalValues.copyFrom(this.invoiceValues);
		this.originalSeries = this.seriesField.getStringValue();
	}

	/**
	 * Puts first × second / 100 into target, but only when either operand differs from the
	 * snapshot. Otherwise the target keeps its current value.
	 */
	private void computeSum(String first, String second, String target) {
		String[] keys = {first, second};
		if (!this.invoiceValues.sameValues(this.originalValues, keys)) {
			this.invoiceValues.put(target, multiplyRounded(this.readAmount(first), this.readAmount(second)));
		}
	}

	/**
	 * Evaluates the base formula, which assigns its sum to a scratch holder every time. The target
	 * gets base × rate / 100 only when a base operand or the discount rate changed since the
	 * snapshot.
	 */
	private void computeDiscountedSum(String base, String discountField, String target) {
		MutableValueHolder discount = new MutableValueHolder();
		if (this.evaluateFormula(discount, base, true) || !ObjectEquality.isEqual(this.invoiceValues.getValue(discountField), this.originalValues.getValue(discountField))) {
			BigDecimal discountValue = (BigDecimal) discount.getObject();
			this.invoiceValues.put(target, multiplyRounded(discountValue, this.readAmount(discountField)));
		}
	}

	/**
	 * Returns a × b / 100 rounded half up to two decimals, or zero when either side is null.
	 * Example: 837.90 × 21 = 17595.90, divided by 100 gives 175.959, which rounds to 175.96.
	 */
	private BigDecimal multiplyRounded(BigDecimal decimal, BigDecimal decimal1) {
		BigDecimal result = Numbers.ZERO;
		if (decimal != null && decimal1 != null) {
			result = decimal.multiply(decimal1).divide(Numbers.HUNDRED, 2, RoundingMode.HALF_UP);
		}
		return result;
	}

	/**
	 * Assigns the formula's sum to target only when one of its operands changed since the
	 * snapshot.
	 */
	private void applyFormula(ObjectHolder target, String formula) {
		this.evaluateFormula(target, formula, false);
	}

	// Sums the "+NAME" / "-NAME" terms; assigns the result when an operand changed or when forced
	private boolean evaluateFormula(ObjectHolder target, String formula, boolean forceAssign) {
		BigDecimal sum = Numbers.ZERO;
		boolean changed = false;
		// The delimiters are returned as tokens, so tokens alternate operator and operand.
		// Surrounding spaces are trimmed. Each formula must start with a sign; a leading operand
		// without one reaches the assertion below.
		StringTokenizer tokenizer = new StringTokenizer(formula, "+-", true);
		while (tokenizer.hasMoreTokens()) {
			String operator = tokenizer.nextToken().trim();
			String operand = tokenizer.nextToken().trim();
			// A single operand that differs from the snapshot is enough to mark the whole formula
			// as changed. The sum is always computed from every operand.
			if (!ObjectEquality.isEqual(this.invoiceValues.getValue(operand), this.originalValues.getValue(operand))) {
				changed = true;
			}
			BigDecimal decimal = this.readAmount(operand);
			if (operator.equals("+")) {
				sum = sum.add(decimal);
			} else {
				if (!operator.equals("-")) {
					throw new AssertionError();
				}
				sum = sum.subtract(decimal);
			}
		}
		// When nothing changed and assignment is not forced, the target keeps its previous value,
		// even if the computed sum would differ.
		if (changed || forceAssign) {
			target.setObject(sum);
		}
		return changed;
	}

	/**
	 * VAT for a column is its tax base times that column's rate field, recomputed only when the
	 * base differs from the snapshot. A series change clears the snapshot, which forces the new
	 * rates to apply.
	 */
	private void computeVatAmount(int index) {
		String baseName = "BIM" + index;
		if (ObjectEquality.isEqual(this.invoiceValues.getValue(baseName), this.originalValues.getValue(baseName))) {
			return;
		}
		BigDecimal decimal = this.readAmount(baseName);
		this.invoiceValues.put("IVAIMP" + index, multiplyRounded(decimal, this.vatBase(index)));
	}

	private void computeSurchargeAmount(int index) {
		// Without equivalence surcharge every surcharge amount is reset to zero on every pass,
		// whatever the bases hold.
		if (!this.equivalenceSurcharge) {
			this.invoiceValues.put("RECIMP" + index, Numbers.ZERO);
			return;
		}
		String recBase = "RECBIM" + index;
		// The surcharge is recomputed only when that column's surcharge base moved; the rate comes
		// from the settings, not from the series.
		if (ObjectEquality.isEqual(this.invoiceValues.getValue(recBase), this.originalValues.getValue(recBase))) {
			return;
		}
		BigDecimal decimal = this.readAmount(recBase);
		this.invoiceValues.put("RECIMP" + index, multiplyRounded(decimal, this.vatRate(index)));
	}

	/**
	 * Missing or null values read as zero, so formulas and rate products treat an empty slot as
	 * 0.00.
	 */
	private BigDecimal readAmount(String name) {
		BigDecimal decimal = this.invoiceValues.getDecimal(name);
		return decimal == null ? Numbers.ZERO : decimal;
	}
}
