/*
 * Builds the filter dialog for DateOffsetReport. It binds the year, series, party and two date
 * ranges to the filter map. Its lookups take their table and label from the owner, so one dialog
 * serves both purchases and sales. It also sets the default year and lays out the form.
 */
package app.sales;

import lib.util.XDate;

class DateOffsetFilter extends FilterDialog
{
	//	Campos
	
	private NumberField yearField = new NumberField(4);
	private TextField seriesField = new TextField(2);
	private TextField seriesNameField = new TextField(30);
	private TextField partyField, partyNameField;
	private DateField orderStartField, orderEndField;
	private DateField serviceStartField, serviceEndField;
	
	
	//	Propiedades
	
	final DateOffsetReport owner;


	//	CONSTRUCTOR
	
	DateOffsetFilter(DateOffsetReport np)
	{
		super(np);
		owner = np;
		// Created here rather than in a field initializer because the width comes from owner,
		// which is null until the line above runs.
		partyField = new NumberField(owner.filter.getCompanyCode());
		partyNameField = new TextField(40);
		orderStartField = new DateField();
		orderEndField = new DateField();
		serviceStartField = new DateField();
		serviceEndField = new DateField();

		addFilterFields();
		buildLayout();
	}

	
	//	Enlaza los campos con el mapa de filtros
	
	private void addFilterFields()
	{
	// createQuery in DateOffsetReport reads this map by position, with valueAt 1 to 7, so keep
	// this bind order in step with it.
	FieldMap map = fieldMap();
			map.bind("ANYO", yearField);
			map.bind("SERIE", seriesField);
			map.bind("SUJETO", partyField);
			map.bind("SERVINI", serviceStartField);
			map.bind("SERVFIN", serviceEndField);
			map.bind("FECHAINI", orderStartField);
			map.bind("FECHAFIN", orderEndField);
			map.bind("NOMBRE", partyNameField);
		
		BindingHelper.bindLookup
			(this, partyField, partyNameField, owner.partyTable, owner.partyLabel);

		bindLookup(seriesField, 
		  seriesNameField, owner.orderTable, "Serie");
		// The default year comes from the general parameters' yearOf applied to the current date.
		setDefault(yearField,
					  Integer.valueOf(owner.filter.getGeneralParams().yearOf(new XDate())));
	}


	//	Genera el diálogo
	
	private void buildLayout()
	{
	FormPanel2 panel = new FormPanel2();
		panel.addRow("Año:", yearField);
		panel.addPair("Serie:", seriesField, seriesNameField);
		panel.addPair(owner.partyLabel + ":", partyField, partyNameField);
		panel.addRow("Fecha de servicio inicio:", serviceStartField); 
		panel.addLabel("  Fin:"); panel.addField(serviceEndField);
		panel.addRow("Fecha de pedido inicio:", orderStartField);
		panel.addLabel("  Fin:"); 
		panel.addField(orderEndField);
		getContentPane().add(panel);
	}


}
