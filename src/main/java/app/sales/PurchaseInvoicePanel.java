/*
 * Edits purchase invoices in COMFACTURAS, keyed by supplier, date and number, where most fields
 * are read-only. The constructor maps the invoice columns and links two tables: the VAT register
 * IVASOP through the shared year, series and number holders, and PROVEEDORES through the supplier
 * code. recalculateTotals spreads portes and packing into per-rate cells and derives the taxable
 * total, the invoice total and the payable amount. buildLayout arranges all of this, together with
 * the owner window's list and grid panels, in tabs. Deletion runs a stored procedure, and the
 * action button opens a three-option menu.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.PreparedStatement;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;
import lombok.SneakyThrows;

    class PurchaseInvoicePanel extends BaseForm  {

	private TextField supplierCodeField,
	    supplierNameField, currencyNameField;
	private TextField currencyCodeField;
	private DateField dateField;
	private TextField numberField;
	/**
	 * Each shows one of the four VAT rates from the company settings and heads a per-rate column
	 * of the totals grid.
	 */
	private VatAmountField vatRate1Field, vatRate2Field,
	    vatRate3Field, vatRate4Field;
	private DecimalField commercialDiscountField, specialDiscountField;
	private DecimalField paymentDiscountField, financeChargeField;
	private DecimalField exchangeRateField, grossTotalField, gross1Field,
	    gross2Field, gross3Field, gross4Field,
	    commercialTotalField, commercial1Field, commercial2Field, commercial3Field, commercial4Field,
	    specialTotalField, special1Field, special2Field, special3Field,
	    special4Field,
	    paymentTotalField, payment1Field, payment2Field, payment3Field, payment4Field,
	    financeExpensesField;
	/**
	 * Five cells each: index 0 takes the amount when no VAT type is set, and indexes 1 to 4 take
	 * it for the matching VAT type. recalculateTotals clears every cell and fills one per array.
	 */
	private DecimalField[] portesByRate, packingByRate;
	private DecimalField taxableTotalField,
	    taxableBase1Field, taxableBase2Field,
	    taxableBase3Field, taxableBase4Field,
	    vatAmount1Field, vatAmount2Field, vatAmount3Field, vatAmount4Field,
	    surcharge1Field, surcharge2Field, surcharge3Field, surcharge4Field,
	    retentionBaseField, retentionPercentField, retentionAmountField,
	    totalInvoiceField, totalPayableField;
	/**
	 * Not placed in the layout; recalculateTotals adds them to the invoice total unless the
	 * settings exclude surcharge bases.
	 */
	private MutableValueHolder surchargeBase1Field, surchargeBase2Field,
	    surchargeBase3Field, surchargeBase4Field;
	/**
	 * Hold the record's PORTES, EMBALAJES and their VAT type indexes. They are not placed in the
	 * layout; recalculateTotals copies the amounts into portesByRate and packingByRate.
	 */
	private MutableValueHolder portesField, packingField,
	    portesVatIndexField, packingVatIndexField;
	/**
	 * Exempt base from the VAT register; added to financeExpensesField, it gives
	 * taxableTotalField.
	 */
	private MutableValueHolder exemptBaseField;
	/**
	 * Mapped to the GASTOSMC column; unlike most fields here, it has package access.
	 */
	MutableValueHolder expenseField;
	private CheckBox includedPortesCheck, includedPackingCheck;
	private TextField vatYearField, vatSeriesField, vatNumberField;
	private TextField registerDateField;
	private TextAreaPanel observationField;
	private TextField paymentFormField, paymentFormsField;

	/**
	 * Created on the first performAction and reused, so the three options are added only once.
	 */
	private PopupMenu menuPopup;
	final PurchaseInvoiceWindow owner;

	PurchaseInvoicePanel (PurchaseInvoiceWindow window)  {
	    super (window, "COMFACTURAS", "Compras - Facturas");
	    owner = window;
	    supplierCodeField = new NumberField (owner.company.getCodeLength ());
	    supplierNameField = new TextField (40);
	    currencyCodeField = new NumberField (2);
	    currencyNameField = new TextField (16);
	    dateField = new DateField ();
	    numberField = new TextField (20);

	    commercialDiscountField = new DecimalField (4, 2);
	    specialDiscountField = new DecimalField (4, 2);
	    paymentDiscountField = new DecimalField (4, 2);
	    financeChargeField = new DecimalField (4, 2);
	    exchangeRateField = new DecimalField (9, 6);

	    grossTotalField = new DecimalField (9, 2);
	    gross1Field = new DecimalField (9, 2);
	    gross2Field = new DecimalField (9, 2);
	    gross3Field = new DecimalField (9, 2);
	    gross4Field = new DecimalField (9, 2);

	    commercialTotalField = new DecimalField (9, 2);
	    commercial1Field = new DecimalField (9, 2);
	    commercial2Field = new DecimalField (9, 2);
	    commercial3Field = new DecimalField (9, 2);
	    commercial4Field = new DecimalField (9, 2);

	    specialTotalField = new DecimalField (9, 2);
	    special1Field = new DecimalField (9, 2);
	    special2Field = new DecimalField (9, 2);
	    special3Field = new DecimalField (9, 2);
	    special4Field = new DecimalField (9, 2);

	    paymentTotalField = new DecimalField (9, 2);
	    payment1Field = new DecimalField (9, 2);
	    payment2Field = new DecimalField (9, 2);
	    payment3Field = new DecimalField (9, 2);
	    payment4Field = new DecimalField (9, 2);

	    financeExpensesField = new DecimalField (9, 2);
	    // Only the arrays are created here; their cells are created further down, after the
	    // settings are read.
	    portesByRate = new DecimalField[5];
	    packingByRate = new DecimalField[5];
	    taxableTotalField = new DecimalField (9,2);

	    taxableBase1Field = new DecimalField (9, 2);
	    taxableBase2Field = new DecimalField (9, 2);
	    taxableBase3Field = new DecimalField (9, 2);
	    taxableBase4Field = new DecimalField (9, 2);
	    vatAmount1Field = new DecimalField (9, 2);
	    vatAmount2Field = new DecimalField (9, 2);
	    vatAmount3Field = new DecimalField (9, 2);
	    vatAmount4Field = new DecimalField (9, 2);


	    surcharge1Field = new DecimalField (9,2);
	    surcharge2Field = new DecimalField(9, 2);
	    surcharge3Field = new DecimalField (9, 2);
	    surcharge4Field =  new DecimalField (9,2);


	    retentionBaseField = new DecimalField (9, 2);
	    retentionPercentField = new DecimalField (4, 2);
	    retentionAmountField =  new DecimalField (9, 2);


	    totalInvoiceField = new DecimalField (9, 2);
	    totalPayableField =  new  DecimalField (9, 2);

	    surchargeBase1Field = new MutableValueHolder();
	    surchargeBase2Field = new MutableValueHolder();
	    surchargeBase3Field = new MutableValueHolder();
	    surchargeBase4Field = new MutableValueHolder();

	    portesField = new MutableValueHolder();
	    packingField = new MutableValueHolder();
	    portesVatIndexField = new MutableValueHolder();
	    packingVatIndexField = new MutableValueHolder();
	    exemptBaseField = new    MutableValueHolder();
	    expenseField = new MutableValueHolder();
	    includedPortesCheck = new CheckBox("Incluidos");
	    includedPackingCheck = new CheckBox("Incluidos");
	    vatYearField = new NumberField(4);
	    vatSeriesField = new TextField(2);
	    vatNumberField      = new NumberField(6);
	    registerDateField = new DateField();
	    observationField = new TextAreaPanel();
	    paymentFormField = new NumberField (2);
	    paymentFormsField  = new TextField(30);
	    setDeleteEnabled (false);
	    setActionEnabled (true);
	    // The rates of VAT types 1 to 4, in that order, become the four rate fields.
	    Settings settings = window.company.getSettings ();
	    vatRate1Field = new VatAmountField(settings.getVatType (1).getRate ());
	    vatRate2Field = new VatAmountField(settings.getVatType (2).getRate ());
	    vatRate3Field = new VatAmountField(settings.getVatType (3).getRate ());
	    vatRate4Field = new VatAmountField(settings.getVatType (4).getRate ());
	    // n runs from 0 to 4 inclusive to fill all five cells of each array; recalculateTotals and
	    // buildLayout read every one.
	    for (int n = 0; n <= 4; ++ n) {
		portesByRate[n] = new DecimalField (9, 2);
		packingByRate[n] = new DecimalField (9, 2);
	    }
	    // Registers the invoice columns, starting with the three key columns; the read-only loop
	    // below picks holders by position.
	    FieldMap fields = getFields ();
	    fields.put ("PROVEEDOR", supplierCodeField);
	    fields.put ("FECHA", dateField);
	    fields.put ("NUMERO", numberField);
	    fields.put ("DTOCOM", commercialDiscountField)  ;
	    fields.put ("DTOESP", specialDiscountField);
	    fields.put ("DTOPPAG", paymentDiscountField)   ;
	    fields.put ("PGASFIN", financeChargeField)   ;
	    fields.put ("PORTES", portesField);
	    fields.put ("PORTESI", includedPortesCheck);
	    fields.put ("EMBALAJES", packingField);
	    fields.put ("EMBALAJESI", includedPackingCheck);
	    fields.put ("IVAPORTES", portesVatIndexField);
	    fields.put ("IVAEMBAL", packingVatIndexField);
	    fields.put ("BRUTOX", grossTotalField)         ;
	    fields.put ("BRUTO1", gross1Field)          ;
	    fields.put ("BRUTO2", gross2Field)          ;
	    fields.put ("BRUTO3", gross3Field)          ;
	    fields.put ("BRUTO4", gross4Field)          ;
	    fields.put ("IDCOMX", commercialTotalField)    ;
	    fields.put ("IDCOM1", commercial1Field)     ;
	    fields.put ("IDCOM2", commercial2Field)     ;
	    fields.put ("IDCOM3", commercial3Field)     ;
	    fields.put ("IDCOM4", commercial4Field)     ;
	    fields.put ("IDESPX", specialTotalField)     ;
	    fields.put ("IDESP1", special1Field)      ;
	    fields.put ("IDESP2", special2Field)     ;
	    fields.put ("IDESP3", special3Field)      ;
	    fields.put ("IDESP4", special4Field)      ;
	    fields.put ("IDPPAGX", paymentTotalField);
	    fields.put ("IDPPAG1", payment1Field);
	    fields.put ("IDPPAG2", payment2Field);
	    fields.put ("IDPPAG3", payment3Field);
	    fields.put ("IDPPAG4", payment4Field);
	    fields.put("GASTOSMC", expenseField);
	    fields.put ("IVAANYO", vatYearField);
	    fields.put ("IVASERIE", vatSeriesField);
	    fields.put ("IVANUMERO", vatNumberField);
	    fields.put ("OBSERV", observationField);
	    setKeyColumns ("PROVEEDOR,FECHA,NUMERO");
	    setListColumns ("PROVEEDOR,FECHA,NUMERO");
	    // Holders from position 4 through fields.count() become read-only when they are Swing
	    // components; the rest are left as they are.
	    for (int i = 4; i <= fields.count (); ++i) {
		ObjectHolder vh = fields.holderAt (i);
		if (vh instanceof JComponent) setEditable ((JComponent) vh, false);
	    }
	    // Observations stay editable, whatever the loop above did to them.
	    setEditable (observationField, true);
	    // vatYearField, vatSeriesField and vatNumberField sit both in the invoice map, as IVAANYO,
	    // IVASERIE and IVANUMERO, and here as ANYO, SERIE and NUMERO, the key of the linked IVASOP
	    // record. The same holders therefore carry the link.
	    FieldMap vatFields  = new FieldMap();
	    vatFields.put ("ANYO", vatYearField);
	    vatFields.put ("SERIE", vatSeriesField);
	    vatFields.put ("NUMERO", vatNumberField);
	    vatFields.put ("FECHAREG", registerDateField);
	    vatFields.put ("GASTOSF", financeExpensesField);
	    vatFields.put ("BASERET", retentionBaseField);
	    vatFields.put ("PORRET", retentionPercentField);
	    vatFields.put ("IMPRET", retentionAmountField);
	    vatFields.put ("BASEEX", exemptBaseField);
	    vatFields.put ("IVAPOR1", vatRate1Field);
	    vatFields.put ("IVAPOR2", vatRate2Field);
	    vatFields.put ("IVAPOR3", vatRate3Field);
	    vatFields.put ("IVAPOR4", vatRate4Field);
	    vatFields.put ("IVABIM1", taxableBase1Field);
	    vatFields.put ("IVABIM2", taxableBase2Field);
	    vatFields.put ("IVABIM3", taxableBase3Field);
	    vatFields.put ("IVABIM4", taxableBase4Field);
	    vatFields.put ("IVAIMP1", vatAmount1Field);
	    vatFields.put ("IVAIMP2", vatAmount2Field);
	    vatFields.put ("IVAIMP3", vatAmount3Field);
	    vatFields.put ("IVAIMP4", vatAmount4Field);
	    vatFields.put ("RECBIM1", surchargeBase1Field);
	    vatFields.put ("RECBIM2", surchargeBase2Field);
	    vatFields.put ("RECBIM3", surchargeBase3Field);
	    vatFields.put ("RECBIM4", surchargeBase4Field);
	    vatFields.put ("RECIMP1", surcharge1Field);
	    vatFields.put ("RECIMP2", surcharge2Field);
	    vatFields.put ("RECIMP3", surcharge3Field);
	    vatFields.put ("RECIMP4", surcharge4Field);
	    vatFields.put ("CAMBIO",   exchangeRateField);
	    vatFields.put("FORMAPAGO" , paymentFormField);
	    addLinkedTable ("ANYO,SERIE,NUMERO", vatFields, "IVASOP");
	    // Pairs the payment form code with its FORMASPAGO name field.
	    addCodeLookup (paymentFormField, paymentFormsField, "FORMASPAGO");
	    BindingHelper.bindLookupName (this, "PROVEEDOR", supplierNameField,
			       "PROVEEDORES",  "Proveedor");
	    // supplierCodeField is shared as CODIGO, so the linked PROVEEDORES record follows the
	    // invoice's supplier. currencyCodeField is mapped to its MONEDA column, and the next line
	    // pairs that code with its MONEDAS name.
	    FieldMap supplierMap = new FieldMap ();
	    supplierMap.put ("CODIGO", supplierCodeField);
	    supplierMap.put ("MONEDA", currencyCodeField);
	    addLinkedTable ("CODIGO", supplierMap, "PROVEEDORES", "Proveedor");
	    addCodeLookup (currencyCodeField, currencyNameField, "MONEDAS");
	    // Their empty value is null and they are read-only, because recalculateTotals writes them.
	    TextField[] computedFields = new TextField[] {
		taxableTotalField, totalInvoiceField, totalPayableField,
		surcharge1Field, surcharge2Field, surcharge3Field, surcharge4Field };
            // The DecimalField arrays fit in a TextField[][] because Java arrays are covariant.
            for (TextField[] nxf: new TextField[][] {
                    computedFields, portesByRate, packingByRate }) {
                for (TextField xf: nxf) {
                    setEmptyValue ((ObjectHolder) xf, (Object) null);
                    setEditable (xf, false);
                }
            }
	}

	/**
	 * Derives the display cells from values already in the holders. The holders must contain
	 * BigDecimal amounts and Integer indexes, or the casts below fail.
	 */
	@Override
	public void recalculateTotals ()  {
	    BigDecimal exempt = (BigDecimal) exemptBaseField.getObject ();
	    BigDecimal expenses = financeExpensesField.getDecimal ();
	    // Example: an exempt base of 80.00 and finance expenses of 25.00 give 105.00. If either is
	    // missing, the taxable total is empty and adds nothing below.
	    taxableTotalField.setObject (exempt == null || expenses == null ? null : exempt.add (expenses));
	    // All ten cells are cleared first, so an amount from the previous record or VAT type does
	    // not remain beside the new one.
	    for (int n = 0; n <= 4; ++ n) {
		portesByRate[n].setObject (null);
		packingByRate[n].setObject (null);
	    }
	    // portes and packing go to the column of their VAT type
	    BigDecimal portes = (BigDecimal) portesField.getObject ();
	    Integer portesVatIndex = (Integer) portesVatIndexField.getObject ();
	    // Example: IVAPORTES 2 puts the portes amount in portesByRate[2], and no index puts it in
	    // cell 0. An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	    portesByRate[portesVatIndex == null ? 0 : portesVatIndex.intValue ()].setObject (portes);
	    BigDecimal packing = (BigDecimal) packingField.getObject ();
	    Integer packingVatIndex = (Integer) packingVatIndexField.getObject ();
	    packingByRate[packingVatIndex == null ? 0 : packingVatIndex.intValue ()].setObject (packing);
	    // Starts at zero and only grows, so total is never null, and missing cells simply add
	    // nothing.
	    BigDecimal total = Numbers.ZERO;
	    // Example: taxable total 105.00, base 1 of 100.00 and VAT 1 of 21.00 give 226.00. An empty
	    // amount (an invoice without VAT record) adds nothing.
	    for (ObjectHolder xf: new ObjectHolder[] {
		    taxableTotalField,
		    taxableBase1Field, taxableBase2Field, taxableBase3Field, taxableBase4Field,
		    vatAmount1Field, vatAmount2Field, vatAmount3Field, vatAmount4Field,
		    surcharge1Field, surcharge2Field, surcharge3Field, surcharge4Field,
		    })
		if (xf.getObject () != null)
		    total = total.add ((BigDecimal) xf.getObject ());
	    // Example: a surcharge base 1 of 100.00 turns the earlier 226.00 into 326.00, unless the
	    // settings exclude surcharge bases.
	    if (! owner.company.getSettings ().excludesSurchargeBases ())
		for (MutableValueHolder basef: new MutableValueHolder[] {
			surchargeBase1Field, surchargeBase2Field, surchargeBase3Field, surchargeBase4Field})
		    if (basef.getObject () != null)
			total = total.add ((BigDecimal) basef.getObject ());
	    totalInvoiceField.setDecimal (total);
	    // Since total cannot be null here, only a missing retention empties the total payable.
	    BigDecimal retamount = retentionAmountField.getDecimal ();
	    // Example: total 226.00 minus retention 15.00 gives 211.00 payable. This is empty if
	    // either value is missing.
	    totalPayableField.setDecimal (total == null || retamount == null ? null : total.subtract (retamount));
	}

	/**
	 * Builds the visible form: a top area with the supplier key, the VAT register and payment
	 * form, and the currency and rate, with tabs below it. It reads owner.summary and
	 * owner.ivaGrid, so both must exist before it runs.
	 */
	final void buildLayout ()  {
	    FormPanel supplierPanel = new FormPanel ();
	    supplierPanel.setBorder      (new FormBorder ());
	    supplierPanel.addPairRow  ("Proveedor:", supplierCodeField, supplierNameField);
	    supplierPanel.newLine  ();
	    supplierPanel.addRow  ("Fecha:", dateField);
	    supplierPanel.addRow  ("N\u00famero:", numberField);

	    FormPanel2 vatPanel = new FormPanel2();
	    vatPanel.setBorder(new FormBorder());
	    // Year and series share one labelled row, and the number and register date are appended to
	    // the same row.
	    vatPanel.addPairRow ("Registro de IVA:", vatYearField, vatSeriesField);
	    vatPanel.append (vatNumberField);
	    vatPanel.append (registerDateField);
	    vatPanel.addPairRow ("Forma de pago:", paymentFormField, paymentFormsField);

	    FormPanel2 currencyPanel = new FormPanel2();
	    currencyPanel.setBorder(new FormBorder());
	    currencyPanel.addPairRow ("Moneda:", currencyCodeField, currencyNameField);
	    currencyPanel.addRow ("Cambio:", exchangeRateField);
	    JPanel bottomPanel = new JPanel (new BorderLayout ());
	    bottomPanel.add (vatPanel, BorderLayout.WEST);
	    bottomPanel.add (currencyPanel, BorderLayout.CENTER);

	    JPanel topPanel = new JPanel (new BorderLayout ());
	    topPanel.add (supplierPanel, BorderLayout.NORTH);
	    topPanel.add (bottomPanel, BorderLayout.CENTER);
	    // The Incluidos box sits left of the Portes label, with right padding between them; the
	    // packing row below is built the same way.
	    JPanel portesLabelPanel = new JPanel (new BorderLayout ());
	    includedPortesCheck.setBorder (new EmptyBorder (1, 0, 1, 11));
	    portesLabelPanel.add (includedPortesCheck, BorderLayout.WEST);
	    portesLabelPanel.add (new JLabel ("Portes:", JLabel.RIGHT));

	    JPanel packingLabelPanel = new JPanel (new BorderLayout ());
	    includedPackingCheck.setBorder (new EmptyBorder (1, 0, 1, 11));
	    packingLabelPanel.add (includedPackingCheck, BorderLayout.WEST);
	    packingLabelPanel.add (new JLabel ("Embalajes:", JLabel.RIGHT));

	    // The totals grid is filled row by row. The header names an exempt column and the four VAT
	    // rates. The gross, discount, portes, packing and taxable rows give their label, sometimes
	    // a percentage, then a total or index-0 cell and the four per-rate cells in that order.
	    // The VAT and surcharge rows have only the four per-rate cells.
	    FormPanel2 totalsPanel = new FormPanel2 ();
	    totalsPanel.startGrid ();
	    totalsPanel.addCell ("", 3, 2, 0);
	    totalsPanel.addCell ("Exento", 2, 2);
	    totalsPanel.addCell (vatRate1Field, 2, 2);
	    totalsPanel.addCell (vatRate2Field, 2, 2);
	    totalsPanel.addCell (vatRate3Field, 2, 2);
	    totalsPanel.addCell (vatRate4Field, 2, 2);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel ("Importes brutos:", JLabel.RIGHT), 3, 2, 2);
	    totalsPanel.addCell (grossTotalField, 1, 1);
	    totalsPanel.addCell (gross1Field, 1, 1);
	    totalsPanel.addCell (gross2Field, 1, 1);
	    totalsPanel.addCell (gross3Field, 1, 1);
	    totalsPanel.addCell (gross4Field, 2, 1);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel ("Dto. comercial:", JLabel.RIGHT), 2, 2, 0);
	    totalsPanel.addCell (commercialDiscountField, 1, 1);
	    totalsPanel.addCell (commercialTotalField, 1, 1);
	    totalsPanel.addCell (commercial1Field, 1, 1);
	    totalsPanel.addCell (commercial2Field, 1, 1);
	    totalsPanel.addCell (commercial3Field, 1, 1);
	    totalsPanel.addCell (commercial4Field, 2, 1);
	    totalsPanel.nextRow ();

	    totalsPanel.addCell (new JLabel ("Dto. especial:", JLabel.RIGHT), 2, 2, 0);
	    totalsPanel.addCell (specialDiscountField, 1, 1);
	    totalsPanel.addCell (specialTotalField, 1, 1);
	    totalsPanel.addCell (special1Field, 1, 1);
	    totalsPanel.addCell (special2Field, 1, 1);
	    totalsPanel.addCell (special3Field, 1, 1);
	    totalsPanel.addCell (special4Field, 2, 1);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel (" D. pronto pago:", JLabel.RIGHT), 2, 2, 2);
	    totalsPanel.addCell (paymentDiscountField, 1, 1);
	    totalsPanel.addCell (paymentTotalField, 1, 1);
	    totalsPanel.addCell (payment1Field, 1, 2);
	    totalsPanel.addCell (payment2Field, 1, 2);
	    totalsPanel.addCell (payment3Field, 1, 2);
	    totalsPanel.addCell (payment4Field, 2, 2);

	    totalsPanel.nextRow ();
	    // Finance charges have only a percentage and one amount; the empty cell fills the rest of
	    // the row.
	    totalsPanel.addCell (new JLabel ("Gastos finan:", JLabel.RIGHT), 2, 2, 2);
	    totalsPanel.addCell (financeChargeField, 1, 2);
	    totalsPanel.addCell (financeExpensesField, 2, 1);
	    totalsPanel.addCell ("", 4, 2, 2);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (portesLabelPanel, 3, 2, 2);
	    totalsPanel.addCell (portesByRate[0], 1, 1);
	    totalsPanel.addCell (portesByRate[1], 1, 1);
	    totalsPanel.addCell (portesByRate[2], 1, 1);
	    totalsPanel.addCell (portesByRate[3], 1, 1);
	    totalsPanel.addCell (portesByRate[4], 2, 1);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (packingLabelPanel, 3, 2, 2);
	    totalsPanel.addCell (packingByRate[0], 1, 1);
	    totalsPanel.addCell (packingByRate[1], 1, 1);
	    totalsPanel.addCell (packingByRate[2], 1, 1);
	    totalsPanel.addCell (packingByRate[3], 1, 1);
	    totalsPanel.addCell (packingByRate[4], 2, 1);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel ("Bases imponibles:", JLabel.RIGHT), 3, 2, 2);
	    totalsPanel.addCell (taxableTotalField, 1, 2);
	    totalsPanel.addCell (taxableBase1Field, 1, 1);
	    totalsPanel.addCell (taxableBase2Field, 1, 1);
	    totalsPanel.addCell (taxableBase3Field, 1, 1);
	    totalsPanel.addCell (taxableBase4Field, 2, 1);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel ("Importes de IVA:", JLabel.RIGHT), 4, 2, 0);
	    totalsPanel.addCell (vatAmount1Field, 1, 1);
	    totalsPanel.addCell (vatAmount2Field, 1, 1);
	    totalsPanel.addCell (vatAmount3Field, 1, 1);
	    totalsPanel.addCell (vatAmount4Field, 2, 1);

	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel ("Importes de recargo de equivalencia:", JLabel.RIGHT), 4, 2, 2);
	    totalsPanel.addCell (surcharge1Field, 1, 2);
	    totalsPanel.addCell (surcharge2Field, 1, 2);
	    totalsPanel.addCell (surcharge3Field, 1, 2);
	    totalsPanel.addCell (surcharge4Field, 2, 1);

	    // A second header for the retention row below, with the invoice total on the same row in
	    // the emphasis font.
	    totalsPanel.nextRow ();
	    totalsPanel.addCell ("", 3, 2, 0);
	    totalsPanel.addCell ("Base", 2, 2);
	    totalsPanel.addCell ("%", 2, 2);
	    totalsPanel.addCell ("Importe", 2, 2);
	    JLabel totalLabel = new JLabel ("Total factura:", JLabel.RIGHT);
	    totalLabel.setFont (FormUtils.EMPHASIS_FONT);
	    totalsPanel.addCell (totalLabel, 2, 0);
	    totalsPanel.addCell (totalInvoiceField, 2, 1);

	    // Retention base, percentage and amount, then the total payable that recalculateTotals
	    // derives from the invoice total and the retention amount.
	    totalsPanel.nextRow ();
	    totalsPanel.addCell (new JLabel ("Retenci\u00f3n:", JLabel.RIGHT), 3, 2, 2);
	    totalsPanel.addCell (retentionBaseField, 1, 2);
	    totalsPanel.addCell (retentionPercentField, 1, 2);
	    totalsPanel.addCell (retentionAmountField, 2 , 2);
	    totalsPanel.addCell (new JLabel ("Total a pagar:", JLabel.RIGHT), 2, 2);
	    totalsPanel.addCell (totalPayableField, 2, 2);

	    // The tabs are the totals grid, the owner's summary list panel, the observations and the
	    // owner's VAT grid panel.
	    TabbedPane tabs = new TabbedPane ();
	    tabs.addTab ("Datos", totalsPanel);
	    tabs.addTab ("Albaranes", owner.summary.getListPanel ());
	    tabs.addTab ("Observaciones", observationField);
	    tabs.addTab ("Documentos", owner.ivaGrid.getPanel ());

	    JPanel outerPanel = new JPanel (new BorderLayout ());
	    outerPanel.add (topPanel, BorderLayout.NORTH);
	    outerPanel.add (tabs, BorderLayout.CENTER);
	    getContentPanel ().add (outerPanel);
	}

	@Override
	@SneakyThrows
	public void deleteRecord ()   {
	    try  (PreparedStatement statement = getConnection ().prepareStatement ("CALL COMFACTURAS_DELETE (?,?,?)")) {
		int k = 1;
		statement.setObject (k++, supplierCodeField.getObject ());
		statement.setObject (k++, dateField.getObject ());
		statement.setObject (k++, numberField.getObject ());
		statement.executeUpdate ();
	    }
	}

	/**
	 * Needs the full key: if the supplier, date or number is missing, it returns without showing
	 * the menu.
	 */
	@Override
	public void performAction ()  {
	    Integer supplierCode = (Integer) supplierCodeField.getObject ();
	    XDate date = dateField.getDate ();
	    String number = numberField.getTrimmedText ();
	    if (supplierCode == null || date == null || number == null) return;
	    final String vatOption  = "Consultar el registro de IVA";
	    final String pricesOption = "Actualizar los precios de los art\u00edculos";
	    final String mailOption = "Enviar la factura por e-mail";
	    if (menuPopup == null) {
		menuPopup = new PopupMenu (getApplication (), owner.getTitle () + " - Men\u00fa");
		menuPopup.addOption (vatOption);
		menuPopup.addOption (pricesOption);
		menuPopup.addOption (mailOption);
	    }
	    Object answer = menuPopup.choose ();
	    // Comparing from the constant side copes with a null answer, and any other answer does
	    // nothing. The price update goes to the owner with the invoice key, and the mail task
	    // receives the form's current values.
	    if (vatOption.equals (answer) ) openVatRegister ();
	    else if (pricesOption.equals (answer)) owner.updatePrices (supplierCode, date, number);
	    else if (mailOption.equals (answer)) getApplication ().runTask ("MailComFacturas", getCurrentValues ());
	}

	/**
	 * Opens the IVASOP window with the invoice's VAT register key, under the column names that
	 * table uses.
	 */
	private void openVatRegister () {
	    FieldMap fields = new FieldMap ();
	    fields.put ("ANYO", vatYearField);
	    fields.put ("SERIE", vatSeriesField);
	    fields.put ("NUMERO", vatNumberField);
	    getApplication ().openWindow ("IVASOP", fields);
	}
    }
