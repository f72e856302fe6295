/*
 * Form for a record of the dialog's noteTable, shown inside a DeliveryNoteDialog. The constructor
 * only creates the widgets and registers the form as the dialog's details. setupPanels then wires
 * them: the party label and current-date default, the detail total TOTALBARAN, budget, project and
 * currency lookups, zero and one defaults, and the condition fields. The payment form and the
 * three discounts are locked when the dialog reports that conditions may not change.
 */
package app.sales;

import lib.util.MutableValueHolder;
import lib.util.ObjectHolder;
import lib.util.XDate;

public class PurchaseForm extends BaseForm3  {
	
	protected NumberField            		partyCodeField;
	protected TextField                 	referenceField;
	protected TextField               		paymentTermField;
	protected MutableValueHolder		    supplierField;
	protected MutableValueHolder            currencyField;
	protected MutableValueHolder			branchField;
	protected MutableValueHolder			deliveryField;
	protected MutableValueHolder			noteField;
	protected MutableValueHolder			budgetField;
	protected MutableValueHolder			projectField;
	protected MutableValueHolder			auxiliaryField;
	protected DateField    					issueDateField;
	protected TextField             		yearField;
	protected TextField						seriesField;
	protected TextField						numberField;
	protected TextField						budgetDateField;
	protected TextField          			projectCodeField;
	protected TextField             		projectNameField;

	protected TextField            			paymentFormField;

	protected TextField                 	docLabelField;
	protected DecimalField                	discountField1;
	protected DecimalField                	discountField2;
	protected DecimalField                	discountField3;
	protected DecimalField                	totalField;
	protected TextField             		taxField;
	protected TextField            			installmentField;
	protected DecimalField					chargeField1;
	protected DecimalField					chargeField2;
	protected TextAreaPanel        			observationField;
	protected TotalsField          			documentsPanel;
	// Moneda del proveedor o cliente y su nombre; cambio del albarán y fecha del cambio (sólo se muestra).
	protected NumberField					currencyCombo;
	protected TextField						currencyLabel;
	protected DecimalField					exchangeField;
	protected TextField						exchangeLabel;

	/**
	 * Four holders, each created at the end of the constructor, so no slot is null afterwards.
	 */
	protected MutableValueHolder            tabFields[];
	
    final DeliveryNoteDialog owner;

    /**
     * p2 and p3 pass straight to the base form; the parent table is always the dialog's noteTable.
     */
    protected PurchaseForm (DeliveryNoteDialog dialog, String title, int p2, boolean p3)   {
	    super (dialog, dialog.noteTable, title, p2, p3);
	    owner = dialog;
	    
	    partyCodeField             = new NumberField (owner.session.getCodeLength ());
	    referenceField        = new TextField   (30);
	    paymentTermField      = new DecimalField(9,2);
	    supplierField         = new MutableValueHolder();
	    currencyField      	  = new MutableValueHolder();
	    branchField        	  = new MutableValueHolder();
	    deliveryField  		  = new MutableValueHolder();
	    noteField      		  = new MutableValueHolder();
	    issueDateField        = new DateField   ();
	    yearField             = new NumberField (4);
	    seriesField       	  = new TextField(2);
	    numberField       	  = new NumberField (6);
	    budgetDateField 		      = new DateField   ();
	    projectCodeField      = new NumberField (6);
	    projectNameField      = new TextField   (30);
	    paymentFormField      = new NumberField (2, false);
	    discountField1        = new DecimalField(4,2,false);
	    discountField2        = new DecimalField(4,2,false);
	    discountField3        = new DecimalField(4,2,false);
	    totalField      	  = new DecimalField(9,2);
	    taxField    		  = new NumberField (2);
	    installmentField      = new TextField   (26);
	    chargeField1          = new DecimalField(8,2);
	    chargeField2      	  = new DecimalField(8,2);
	    observationField      = new TextAreaPanel ();
	    documentsPanel        = new TotalsField ();
	    currencyCombo         = new NumberField (2);
	    currencyLabel         = new TextField   (20);
	    exchangeField         = new DecimalField(9,6);
	    exchangeLabel         = new DateField   ();
	    tabFields             = new MutableValueHolder[4];

	    settabCodeEdit (true);
	    dialog.details = this;
	    // dialog.type must be non-null here; for "COMPRAS" the document label is 26 wide,
	    // otherwise 30.
	    docLabelField  = new TextField (dialog.type.equals ("COMPRAS") ? 26 : 30);
	    for (int k = 0 ; k < tabFields.length; k++) tabFields[k] = new MutableValueHolder();
    }

    /**
     * Wires the widgets the constructor created to labels, lookups, defaults and rules. It reads
     * the dialog's partyLabel and asks canChangeConditions once, at the end.
     */
    protected void setupPanels () {
		bindLabel (partyCodeField, owner.partyLabel);
		setDefault ((ObjectHolder) issueDateField, (Object) XDate.CURRENT);
		linkFields ((ObjectHolder) partyCodeField, (ObjectHolder) issueDateField);
	
		// The note total is not typed in: it is bound to the TOTALBARAN total of the detail lines,
		// is read-only, and shows zero when empty.
		getDetailTotals ().bind ("TOTALBARAN", totalField);
		setEditable (totalField, false);
		setEmptyValue (totalField, Numbers.ZERO);

		// The budget reference is keyed by year, series and number; the date field is mapped as
		// well.
		FieldMap budgetPanel = new FieldMap();
		budgetPanel.put ("ANYO", yearField);
		budgetPanel.put ("SERIE", seriesField);
		budgetPanel.put ("NUMERO", numberField);
		budgetPanel.put ("FECHA", budgetDateField);

		addReferenceTable ("ANYO,SERIE,NUMERO", budgetPanel, "PRESUPUESTOS", "Presupuesto");
		addTitledLookup (projectCodeField, projectNameField, "PROYECTOS", "Proyecto");

		// The currency comes from the supplier or client; it and its name are only shown.
		addTitledLookup (currencyCombo, currencyLabel, "MONEDAS", "Moneda");
		// Only the currency code, its name and the rate date are locked; exchangeField itself
		// stays editable.
		setEditable (currencyCombo, false);
		setEditable (currencyLabel, false);
		setEditable (exchangeLabel, false);

		setRequired (paymentFormField, "Forma de Pago");

	    setDefault(discountField1, Numbers.ZERO);
	    setDefault(discountField2, Numbers.ZERO);
	    setDefault(discountField3, Numbers.ZERO);
	    setDefault(chargeField1,  Numbers.ZERO);
	    setDefault(chargeField2,  Numbers.ZERO);
	    // A new note starts at the rate of the company's own currency.
	    setDefault(exchangeField, Numbers.ONE);
	    
	    // Five condition fields are registered; the permission check below locks four of them and
	    // leaves taxField editable.
	    addConditionField(paymentFormField);
	    addConditionField(discountField1);
	    addConditionField(discountField2);
	    addConditionField(discountField3);
	    addConditionField(taxField);

		if (! owner.canChangeConditions())  {
		    setEditable(paymentFormField,false);
		    setEditable(discountField1,false);
		    setEditable(discountField2,false);
		    setEditable(discountField3,false);
		}
	}
}
